// Stand-in for bStats (org.bstats.bukkit): only the members this plug-in calls; it sends nothing.
package org.bstats.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

public class MetricsLite {
    private final JavaPlugin plugin;
    private final int pluginId;

    /** Keeps the plug-in and its bStats id; the stand-in never collects or sends data. */
    public MetricsLite(JavaPlugin plugin, int pluginId) {
        this.plugin = plugin;
        this.pluginId = pluginId;
    }
}
