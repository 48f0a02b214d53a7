// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface Block {
    Material getType();

    void setType(Material type);

    BlockData getBlockData();

    BlockState getState();

    Block getRelative(BlockFace face);

    Location getLocation();

    boolean isPassable();
}
