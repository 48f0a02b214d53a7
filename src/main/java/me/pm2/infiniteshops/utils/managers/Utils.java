package me.pm2.infiniteshops.utils.managers;

import me.pm2.infiniteshops.InfiniteShops;

import org.bukkit.Bukkit;

public class Utils {

    /**
     * The particle distance last read from the config; -1 means it has to be read again.
     */
    private static int cachedParticleDistance = -1;

    private Utils() { }

    /**
     * Stores one line of the start-up info, e.g. "Server version" and "1.21"; an existing key is
     * replaced.
     */
    public static void addToInfoLog(InfiniteShops infiniteShops, String key, String value) {
        infiniteShops.getSettings().getInfoToLog().put(key, value);
    }

    /**
     * True when a plug-in of that name is enabled; one that is installed but not enabled yet
     * counts as missing.
     */
    public static boolean isPLInstalled(String plugin) {
        return Bukkit.getPluginManager().isPluginEnabled(plugin);
    }

    /**
     * Stored as given; per the field's rule, -1 sends the next read back to the config.
     */
    public static void setCachedParticleDistance(int particleDistance) {
        cachedParticleDistance = particleDistance;
    }
}
