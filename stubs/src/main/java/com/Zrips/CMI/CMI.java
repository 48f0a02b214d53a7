// Stand-in for CMI (com.Zrips.CMI): only the members this plug-in calls.
package com.Zrips.CMI;

import com.Zrips.CMI.Modules.Holograms.HologramManager;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class CMI extends JavaPlugin {
    private final HologramManager hologramManager = new HologramManager(this);

    /** The loaded CMI plug-in, or null. */
    public static CMI getInstance() {
        return (CMI) Bukkit.getPluginManager().getPlugin("CMI");
    }

    public HologramManager getHologramManager() {
        return hologramManager;
    }
}
