// Stand-in for DecentHolograms (eu.decentsoftware.holograms): only the members this plug-in calls.
package eu.decentsoftware.holograms.api.holograms;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import standin.plugins.DecentHologramsPlugin;

public class Hologram {
    private final String name;
    private final boolean saveToFile;
    private final List<HologramPage> pages = new CopyOnWriteArrayList<>();
    private final Map<UUID, List<String>> shown = new ConcurrentHashMap<>();
    private Location location;

    public Hologram(String name, Location location, boolean saveToFile) {
        this.name = name;
        this.location = location.clone();
        this.saveToFile = saveToFile;
        pages.add(new HologramPage());
    }

    public void setLocation(Location location) {
        this.location = location.clone();
    }

    public List<HologramPage> getPages() {
        return pages;
    }

    public HologramPage getPage(int index) {
        return pages.get(index);
    }

    /** Shows the hologram's current lines to a player. */
    public void update(Player player) {
        // This only records every page's lines per player; DecentHolograms shows the player's
        // current page on their client.
        List<String> lines = new ArrayList<>();
        for (HologramPage page : pages) {
            page.getLines().forEach(line -> lines.add(line.getText()));
        }
        shown.put(player.getUniqueId(), lines);
    }

    /** Writes the hologram to DecentHolograms' files when it was created to be saved. */
    public void save() {
        if (saveToFile) {
            List<String> lines = new ArrayList<>();
            pages.get(0).getLines().forEach(line -> lines.add(line.getText()));
            DecentHologramsPlugin.get().save(name, location, lines);
        }
    }

    /** Unregisters the hologram and removes its file. */
    public void delete() {
        DecentHologramsPlugin.get().remove(name);
        shown.clear();
    }
}
