/*
 * Supplies CMI-backed holograms to the shared manager. Both factory methods construct a
 * CMIHologram and add it to the inherited list, so lookup by id and deletion through the manager
 * can find it.
 */
package me.pm2.infiniteshops.interfaces.externalhooks.holograms.cmiholograms;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.interfaces.externalhooks.holograms.Hologram;
import me.pm2.infiniteshops.interfaces.externalhooks.holograms.HologramManager;

import org.bukkit.Location;

public class CMIManager extends HologramManager {

	public CMIManager(InfiniteShops instance) {
		super(instance);
	}

	@Override
	public Hologram newHologram(Location location) {
		Hologram hologram = new CMIHologram(instance, location);
		holograms.add(hologram);
		return hologram;
	}

	@Override
	public Hologram newHologram(String id, Location location) {
		// This path reuses an existing CMI hologram of that name when one exists.
		Hologram hologram = new CMIHologram(instance, id, location);
		holograms.add(hologram);
		return hologram;
	}

}
