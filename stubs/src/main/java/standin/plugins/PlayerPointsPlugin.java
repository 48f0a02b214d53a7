// Stand-in for PlayerPoints (org.black_ixx.playerpoints): the plug-in, in-memory points per player.
package standin.plugins;

import java.util.UUID;

import org.black_ixx.playerpoints.PlayerPoints;

public class PlayerPointsPlugin extends PlayerPoints {
    /** Launcher hook: the points of a player. */
    public static int points(UUID playerId) {
        return get().getAPI().look(playerId);
    }

    /** Launcher hook: sets the points of a player. */
    public static void setPoints(UUID playerId, int amount) {
        get().getAPI().set(playerId, amount);
    }

    static PlayerPointsPlugin get() {
        return StandinPlugins.loaded("PlayerPoints", PlayerPointsPlugin.class);
    }
}
