// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface BlockState {
    Block getBlock();

    Material getType();

    BlockData getBlockData();

    Location getLocation();

    boolean update();

    boolean update(boolean force, boolean applyPhysics);
}
