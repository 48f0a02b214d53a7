// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.inventory.meta;

import org.bukkit.Color;

public interface MapMeta extends ItemMeta {
    boolean hasMapId();

    int getMapId();

    void setMapId(int id);

    boolean isScaling();

    void setScaling(boolean value);

    boolean hasLocationName();

    String getLocationName();

    void setLocationName(String name);

    boolean hasColor();

    Color getColor();

    void setColor(Color color);
}
