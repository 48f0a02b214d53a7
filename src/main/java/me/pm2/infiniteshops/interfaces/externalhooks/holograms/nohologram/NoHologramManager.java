/*
 * Supplies a hologram manager that shows nothing. Both factory methods return one shared Hologram
 * whose operations all do nothing; its id is empty and its line list is empty. Code that asks for
 * a hologram can therefore make the same calls whether or not anything is displayed.
 */
package me.pm2.infiniteshops.interfaces.externalhooks.holograms.nohologram;

import java.util.Collections;
import java.util.List;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.interfaces.externalhooks.holograms.Hologram;
import me.pm2.infiniteshops.interfaces.externalhooks.holograms.HologramManager;

import org.bukkit.Location;

public class NoHologramManager extends HologramManager {

	private final Hologram noHologram;
	
	public NoHologramManager(InfiniteShops instance) {
		super(instance);
		// This one instance is built once and returned by every newHologram call, so the location
		// and id passed there are ignored.
		noHologram = new Hologram(instance, null) {
			
			@Override
			public void setLines(String... lines) {
				
			}
			
			@Override
			public void addLine(String line) {
				
			}

			@Override
			public void setLine(int i, String line) {

			}

			@Override
			public void delete() {

			}

			@Override
			public void clearLines() {

			}

			@Override
			public void move(double offset) {

			}

			@Override
			public void move(Location location) {

			}

			@Override
			public String getId() {
				return "";
			}

			@Override
			public List<String> getLines() {
				// Collections.emptyList is immutable, so a caller that tries to add to the
				// returned list gets UnsupportedOperationException.
				return Collections.emptyList();
			}
		};
	}

	@Override
	public Hologram newHologram(Location location) {
		return noHologram;
	}
	
	@Override
	public Hologram newHologram(String id, Location location) {
		return noHologram;
	}

}
