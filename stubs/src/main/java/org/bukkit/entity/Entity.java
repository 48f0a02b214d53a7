// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataHolder;

public interface Entity extends CommandSender, PersistentDataHolder {
    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    int getEntityId();

    UUID getUniqueId();

    EntityType getType();

    BlockFace getFacing();

    void remove();

    void setGravity(boolean gravity);

    void setInvulnerable(boolean flag);

    void setSilent(boolean flag);
}
