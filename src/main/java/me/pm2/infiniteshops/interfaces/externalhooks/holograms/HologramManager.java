/*
 * Tracks the holograms created through one backend and finds or removes them by id. Subclasses
 * build backend-specific holograms in newHologram and add them to the shared list; createHologram
 * relies on that, since it only delegates.
 */
package me.pm2.infiniteshops.interfaces.externalhooks.holograms;

import java.util.ArrayList;
import java.util.List;

import me.pm2.infiniteshops.InfiniteShops;

import org.bukkit.Location;

public abstract class HologramManager {

    protected final InfiniteShops instance;
    /**
     * Live list shared with subclasses; getHolograms hands out this same list, not a copy.
     */
    protected List<Hologram> holograms;

    public HologramManager(InfiniteShops instance) {
        this.instance = instance;
        holograms = new ArrayList<>();
    }

    public Hologram createHologram(Location location) {
        Hologram hologram = newHologram(location);
        return hologram;
    }

    public abstract Hologram newHologram(Location location);

    public abstract Hologram newHologram(String id, Location location);

    public void deleteHologram(Hologram hologram) {
        if (hologram != null) {
            hologram.delete();
        }
        // Runs even for null; removing null from the ArrayList simply returns false.
        holograms.remove(hologram);
    }

    public List<Hologram> getHolograms() {
        return holograms;
    }

    public Hologram getHologram(String id) {
        for (Hologram hologram : holograms) {
            // Matching ignores case and the first match wins; null comes back when nothing
            // matches.
            if (hologram.getId().equalsIgnoreCase(id)) {
                return hologram;
            }
        }
        return null;
    }

}
