// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.block;

import java.util.List;

import org.bukkit.DyeColor;
import org.bukkit.block.banner.Pattern;

public interface Banner extends TileState {
    DyeColor getBaseColor();

    void setBaseColor(DyeColor color);

    List<Pattern> getPatterns();

    void setPatterns(List<Pattern> patterns);

    Pattern getPattern(int i);
}
