/*
 * Supplies HolographicDisplays-backed holograms to the shared manager. Both factory methods build
 * an HDHologram and add it to the inherited list; the id-based one attaches to an existing
 * hologram at the same spot when one is found, rather than matching by id.
 */
package me.pm2.infiniteshops.interfaces.externalhooks.holograms.holographicdisplays;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.interfaces.externalhooks.holograms.Hologram;
import me.pm2.infiniteshops.interfaces.externalhooks.holograms.HologramManager;

import org.bukkit.Location;

public class HDHologramManager extends HologramManager {

    public HDHologramManager(InfiniteShops instance) {
        super(instance);
    }

    @Override
    public Hologram newHologram(Location location) {
        Hologram hologram = new HDHologram(instance, location);
        holograms.add(hologram);
        return hologram;
    }

    @Override
    public Hologram newHologram(String id, Location location) {
        Hologram hologram = new HDHologram(instance, id, location);
        holograms.add(hologram);
        return hologram;
    }

}
