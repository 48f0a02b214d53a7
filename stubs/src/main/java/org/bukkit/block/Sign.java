// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.Player;

public interface Sign extends TileState {
    void setLine(int index, String line);

    SignSide getSide(Side side);

    Side getTargetSide(Player player);
}
