// Stand-in for DecentHolograms (eu.decentsoftware.holograms): only the members this plug-in calls.
package eu.decentsoftware.holograms.api;

import java.util.List;

import eu.decentsoftware.holograms.api.holograms.Hologram;
import eu.decentsoftware.holograms.api.holograms.HologramLine;
import eu.decentsoftware.holograms.api.holograms.HologramPage;

import org.bukkit.Location;

import standin.plugins.DecentHologramsPlugin;

public final class DHAPI {
    private DHAPI() {
    }

    /** Creates and registers a hologram; a hologram of that name must not exist yet. */
    public static Hologram createHologram(String name, Location location, boolean saveToFile) {
        return createHologram(name, location, saveToFile, List.of());
    }

    public static Hologram createHologram(String name, Location location, boolean saveToFile, List<String> lines) {
        DecentHologramsPlugin plugin = DecentHologramsPlugin.get();
        if (plugin.hologram(name) != null) {
            throw new IllegalArgumentException("Hologram with that name already exists!");
        }
        Hologram hologram = new Hologram(name, location, saveToFile);
        for (String line : lines) {
            hologram.getPage(0).getLines().add(new HologramLine(line));
        }
        plugin.register(name, hologram);
        if (saveToFile) {
            hologram.save();
        }
        return hologram;
    }

    /** The registered hologram of that name, or null. */
    public static Hologram getHologram(String name) {
        return DecentHologramsPlugin.get().hologram(name);
    }

    public static HologramLine addHologramLine(Hologram hologram, String content) {
        HologramLine line = new HologramLine(content);
        hologram.getPage(0).getLines().add(line);
        return line;
    }

    /** Replaces the text of an existing line of the first page. */
    public static HologramLine setHologramLine(Hologram hologram, int index, String content) {
        HologramPage page = hologram.getPage(0);
        if (index < 0 || index >= page.getLines().size()) {
            throw new IllegalArgumentException("Given line index is out of bounds for the hologram page!");
        }
        HologramLine line = new HologramLine(content);
        page.getLines().set(index, line);
        return line;
    }
}
