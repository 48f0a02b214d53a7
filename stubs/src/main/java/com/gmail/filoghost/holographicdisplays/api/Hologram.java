// Stand-in for HolographicDisplays 2 (com.gmail.filoghost.holographicdisplays): only the members this plug-in calls.
package com.gmail.filoghost.holographicdisplays.api;

import com.gmail.filoghost.holographicdisplays.api.line.HologramLine;
import com.gmail.filoghost.holographicdisplays.api.line.TextLine;

import org.bukkit.Location;

public interface Hologram {
    TextLine appendTextLine(String text);

    HologramLine getLine(int index);

    int size();

    void clearLines();

    void teleport(Location location);

    Location getLocation();

    void setAllowPlaceholders(boolean allowPlaceholders);

    void delete();
}
