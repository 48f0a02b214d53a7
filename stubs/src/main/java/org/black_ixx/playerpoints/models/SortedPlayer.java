// Stand-in for PlayerPoints (org.black_ixx.playerpoints): only the members this plug-in calls.
package org.black_ixx.playerpoints.models;

import java.util.UUID;

public class SortedPlayer {
    private final UUID uniqueId;
    private final String username;
    private final int points;

    public SortedPlayer(UUID uniqueId, String username, int points) {
        this.uniqueId = uniqueId;
        this.username = username;
        this.points = points;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getUsername() {
        return username;
    }

    public int getPoints() {
        return points;
    }
}
