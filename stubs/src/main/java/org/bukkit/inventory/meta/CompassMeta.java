// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.inventory.meta;

import org.bukkit.Location;

public interface CompassMeta extends ItemMeta {
    boolean hasLodestone();

    Location getLodestone();

    void setLodestone(Location lodestone);

    boolean isLodestoneTracked();

    void setLodestoneTracked(boolean tracked);
}
