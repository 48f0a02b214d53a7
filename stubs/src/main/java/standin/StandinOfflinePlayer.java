// Stand-in server (standin): a player known by UUID and name who is not online.
package standin;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class StandinOfflinePlayer implements OfflinePlayer {
    private final UUID uuid;
    private final String name;

    public StandinOfflinePlayer(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean hasPlayedBefore() {
        return StandinServer.get().hasJoinedBefore(uuid);
    }

    /** The player, if one with this UUID has joined since. */
    @Override
    public Player getPlayer() {
        for (StandinPlayer player : StandinServer.get().players()) {
            if (player.getUniqueId().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof OfflinePlayer && ((OfflinePlayer) obj).getUniqueId().equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}
