// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.inventory.meta;

import org.bukkit.DyeColor;

public interface ShieldMeta extends BannerMeta {
    DyeColor getBaseColor();

    void setBaseColor(DyeColor color);
}
