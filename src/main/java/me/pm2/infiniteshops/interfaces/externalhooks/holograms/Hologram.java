/*
 * Defines the common contract that each hologram backend implements, so shop code can set, read
 * and move text lines without knowing which plugin draws them. The base keeps the plugin instance
 * and the current location, which subclasses update when they move.
 */
package me.pm2.infiniteshops.interfaces.externalhooks.holograms;

import java.util.List;

import me.pm2.infiniteshops.InfiniteShops;

import org.bukkit.Location;

public abstract class Hologram {

    protected final InfiniteShops instance;
    protected Location location;

    public Hologram(InfiniteShops instance, Location location) {
        this.instance = instance;
        this.location = location;
    }

    /**
     * The id argument is not stored here; each subclass keeps its own id field.
     */
    public Hologram(InfiniteShops instance, String id, Location location) {
        this.instance = instance;
        this.location = location;
    }

    public abstract void setLines(String... lines);

    public abstract void addLine(String line);

    public abstract void setLine(int i, String line);

    public abstract void delete();

    public abstract void clearLines();

    public abstract String getId();

    public abstract List<String> getLines();

    public abstract void move(double offset);

    public abstract void move(Location location);

    public Location getLocation() {
        return location;
    }

}
