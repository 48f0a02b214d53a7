package me.pm2.infiniteshops.utils.managers;

import org.bukkit.Bukkit;

public class VersionUtils {

    private VersionUtils() { }

    /**
     * The Minecraft version of the server, e.g. "1.21" out of "1.21-R0.1-SNAPSHOT".
     */
    public static String getServerVersion() {
        // A version with no '-' is returned whole.
        return Bukkit.getBukkitVersion().split("-")[0];
    }
}
