// Stand-in for PlayerPoints (org.black_ixx.playerpoints): only the members this plug-in calls.
package org.black_ixx.playerpoints;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class PlayerPoints extends JavaPlugin {
    private final PlayerPointsAPI api = new PlayerPointsAPI();

    /** The loaded PlayerPoints plug-in, or null. */
    public static PlayerPoints getInstance() {
        return (PlayerPoints) Bukkit.getPluginManager().getPlugin("PlayerPoints");
    }

    public PlayerPointsAPI getAPI() {
        return api;
    }
}
