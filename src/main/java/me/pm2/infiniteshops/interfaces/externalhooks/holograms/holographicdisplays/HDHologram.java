/*
 * Adapts a HolographicDisplays hologram owned by this plugin to the shared Hologram contract. Text
 * lines are tracked in a map from line index to TextLine, so setLine can edit one in place and
 * getLines can read them back. The id is kept only by this wrapper; reattaching to an existing
 * hologram works by matching its location instead.
 */
package me.pm2.infiniteshops.interfaces.externalhooks.holograms.holographicdisplays;

import com.gmail.filoghost.holographicdisplays.api.HologramsAPI;
import com.gmail.filoghost.holographicdisplays.api.line.TextLine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.interfaces.externalhooks.holograms.Hologram;

import org.bukkit.Location;

public class HDHologram extends Hologram {

    private final com.gmail.filoghost.holographicdisplays.api.Hologram hologram;
    /**
     * Holds text lines only; lines of other kinds are left out, so keys can skip indexes.
     */
    private final HashMap<Integer, TextLine> lines = new HashMap<>();
    private final String id;

    public HDHologram(InfiniteShops instance, Location location) {
        super(instance, location);
        hologram = HologramsAPI.createHologram(instance, location);
        // A random UUID string is kept as this wrapper's id; it is not passed to
        // HolographicDisplays.
        id = UUID.randomUUID().toString();
        hologram.teleport(location);
        hologram.setAllowPlaceholders(true);
    }

    public HDHologram(InfiniteShops instance, String id, Location location) {
        super(instance, location);
        this.id = id;

        // Element 0 holds a boolean and element 1 the hologram found. The flag is true when a
        // hologram is present, so nullHolo is true exactly when none exists yet.
        Object[] oldHolo = isHologramPresent(location);
        boolean nullHolo = !Boolean.parseBoolean(oldHolo[0].toString());

        hologram = nullHolo ? HologramsAPI.createHologram(instance, location)
                : (com.gmail.filoghost.holographicdisplays.api.Hologram) oldHolo[1];

        // Rebuilds the index map from a reused hologram; a newly created one starts empty, so the
        // loop then adds nothing.
        for (int i = 0; i < hologram.size(); i++) {
            if (hologram.getLine(i) instanceof TextLine) {
                lines.put(i, (TextLine) hologram.getLine(i));
            }
        }
        hologram.teleport(location);
        hologram.setAllowPlaceholders(true);
    }

    /**
     * Searches only holograms registered to this plugin and takes the first whose squared distance
     * is under 0.1, about 0.32 blocks: one 0.3 blocks away gives 0.09 and matches, one 0.4 away
     * gives 0.16 and does not.
     */
    private Object[] isHologramPresent(Location location) {
        for (com.gmail.filoghost.holographicdisplays.api.Hologram holo : HologramsAPI.getHolograms(instance)) {
            if (holo.getLocation().distanceSquared(location) < 0.1) {
                return new Object[]{true, holo};
            }
        }
        return new Object[]{false};
    }

    @Override
    public void setLines(String... lines) {
        this.clearLines();
        for (String line : lines) {
            this.addLine(line);
        }
    }

    @Override
    public void addLine(String line) {
        TextLine tl = hologram.appendTextLine(line);
        // After appending, the new line is the last one, so its index is size minus one, e.g. 2
        // for a third line.
        lines.put(hologram.size() - 1, tl);
    }

    @Override
    public void setLine(int i, String line) {
        // Only indexes present in the map are edited; any other index appends, so the line lands
        // at the end rather than at i.
        if (lines.containsKey(i)) {
            lines.get(i).setText(line);
        } else
            this.addLine(line);
    }

    @Override
    public void delete() {
        if (hologram != null) {
            hologram.delete();
        }
    }

    @Override
    public void clearLines() {
        hologram.clearLines();
        lines.clear();
    }

    @Override
    public void move(double offset) {
        // Location.add moves the stored location itself by offset, so later moves build on it.
        hologram.teleport(location.add(0, offset, 0));
    }

    @Override
    public void move(Location location) {
        hologram.teleport(location);
        this.location = location;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public List<String> getLines() {
        List<String> lines = new ArrayList<>();
        // Texts come from the tracked TextLines, so only text lines are returned.
        for (Map.Entry<Integer, TextLine> l : this.lines.entrySet()) {
            lines.add(l.getValue().getText());
        }
        return lines;
    }

}
