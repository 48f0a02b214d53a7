/*
 * Adapts a CMI hologram to the shared Hologram contract. Each instance wraps one CMI hologram
 * registered under its id, and each line or position change ends in updateAndSave, which refreshes
 * the display and saves CMI's hologram store.
 */
package me.pm2.infiniteshops.interfaces.externalhooks.holograms.cmiholograms;

import com.Zrips.CMI.CMI;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.interfaces.externalhooks.holograms.Hologram;

import net.Zrips.CMILib.Container.CMILocation;

import org.bukkit.Location;

public class CMIHologram extends Hologram {

	private final com.Zrips.CMI.Modules.Holograms.CMIHologram holo;
	private final String id;

	public CMIHologram(InfiniteShops instance, Location location) {
		super(instance, location);
		// A fresh random UUID string becomes both this wrapper's id and the CMI hologram name, so
		// getByName can find it later.
		UUID uuid = UUID.randomUUID();
		this.id = uuid.toString();
		holo = new com.Zrips.CMI.Modules.Holograms.CMIHologram(uuid.toString(), new CMILocation(location.getWorld(),
				location.getX(), location.getY(), location.getZ()));
		CMI.getInstance().getHologramManager().addHologram(holo);
		
		holo.update();
		holo.makePersistent();
	}

	public CMIHologram(InfiniteShops instance, String id, Location location) {
		super(instance, location);
		this.id = id;
		// Reuses a hologram CMI already knows under this name; only a newly built one is
		// registered and made persistent, while both paths are refreshed.
		boolean nullHologram = CMI.getInstance().getHologramManager().getByName(id) == null;
		this.holo = nullHologram
				? new com.Zrips.CMI.Modules.Holograms.CMIHologram(id,
						new CMILocation(location.getWorld(), location.getX(), location.getY(), location.getZ()))
				: CMI.getInstance().getHologramManager().getByName(id);
		if (nullHologram) {
			CMI.getInstance().getHologramManager().addHologram(holo);
			holo.makePersistent();
		}
		holo.update();
	}

	@Override
	public void setLines(String... lines) {
		holo.getLines().clear();
		holo.setLines(Arrays.asList(lines));
		updateAndSave();
	}

	@Override
	public void addLine(String line) {
		holo.getLines().add(line);
		updateAndSave();
	}

	@Override
	public void setLine(int i, String line) {
		// Replaces the line only when the index lies within the current list and that slot is not
		// null; otherwise the text is appended, so setLine(7, "x") on a 3-line hologram gives it a
		// fourth line.
		if (i >= 0 && i < holo.getLines().size() && holo.getLines().get(i) != null) {
			holo.getLines().set(i, line);
		} else
			this.addLine(line);

		updateAndSave();
	}

	@Override
	public void delete() {
		if (holo != null)
			holo.remove();
	}

	@Override
	public void clearLines() {
		holo.getLines().clear();
		updateAndSave();
	}
	
	@Override
	public void move(double offset) {
		// Bukkit's Location.add changes the stored location in place, so with y 64 and offset 1.5
		// the field itself becomes 65.5 before the move.
		holo.moveTo(location.add(0, offset, 0));
		updateAndSave();
	}

	@Override
	public void move(Location location) {
		holo.moveTo(location);
		// The new location object is kept as is, so later offset moves shift it.
		this.location = location;
		updateAndSave();
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public List<String> getLines() {
		return holo.getLines();
	}
	
	/**
	 * Called after every change so the displayed hologram and CMI's saved state stay in step.
	 */
	private void updateAndSave(){
		holo.update();
		CMI.getInstance().getHologramManager().save();
	}

}
