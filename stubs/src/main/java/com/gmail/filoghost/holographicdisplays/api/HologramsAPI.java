// Stand-in for HolographicDisplays 2 (com.gmail.filoghost.holographicdisplays): only the members this plug-in calls.
package com.gmail.filoghost.holographicdisplays.api;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

import standin.plugins.HolographicDisplaysPlugin;

public final class HologramsAPI {
    private HologramsAPI() {
    }

    /** Creates an empty hologram owned by a plug-in. */
    public static Hologram createHologram(Plugin plugin, Location location) {
        return HolographicDisplaysPlugin.get().create(plugin, location);
    }

    /** The holograms a plug-in created and hasn't deleted. */
    public static Collection<Hologram> getHolograms(Plugin plugin) {
        return HolographicDisplaysPlugin.get().holograms(plugin);
    }
}
