// Stand-in for PlayerPoints (org.black_ixx.playerpoints): only the members this plug-in calls.
package org.black_ixx.playerpoints;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.black_ixx.playerpoints.models.SortedPlayer;
import org.bukkit.Bukkit;

/** Points per player UUID, held in memory; a player never given points has 0. */
public class PlayerPointsAPI {
    private final Map<UUID, Integer> points = new ConcurrentHashMap<>();

    public int look(UUID playerId) {
        return points.getOrDefault(playerId, 0);
    }

    public boolean give(UUID playerId, int amount) {
        points.merge(playerId, amount, Integer::sum);
        // Always true here; PlayerPoints returns false when its change event is cancelled.
        return true;
    }

    public boolean set(UUID playerId, int amount) {
        points.put(playerId, amount);
        return true;
    }

    /** Every player with points, the most points first. */
    public List<SortedPlayer> getTopSortedPoints() {
        List<SortedPlayer> top = new ArrayList<>();
        points.forEach((id, amount) -> top.add(new SortedPlayer(id, Bukkit.getOfflinePlayer(id).getName(), amount)));
        top.sort((a, b) -> Integer.compare(b.getPoints(), a.getPoints()));
        return top;
    }
}
