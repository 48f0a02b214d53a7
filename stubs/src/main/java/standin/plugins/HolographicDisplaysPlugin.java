// Stand-in for HolographicDisplays 2 (com.gmail.filoghost.holographicdisplays): the plug-in, holograms in memory.
package standin.plugins;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.gmail.filoghost.holographicdisplays.api.Hologram;
import com.gmail.filoghost.holographicdisplays.api.line.HologramLine;
import com.gmail.filoghost.holographicdisplays.api.line.TextLine;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class HolographicDisplaysPlugin extends JavaPlugin {
    private final List<StandinHologram> holograms = new CopyOnWriteArrayList<>();

    public Hologram create(Plugin owner, Location location) {
        StandinHologram hologram = new StandinHologram(owner, location);
        holograms.add(hologram);
        return hologram;
    }

    public Collection<Hologram> holograms(Plugin owner) {
        List<Hologram> owned = new ArrayList<>();
        for (StandinHologram hologram : holograms) {
            if (hologram.owner == owner) {
                owned.add(hologram);
            }
        }
        return owned;
    }

    public static HolographicDisplaysPlugin get() {
        return StandinPlugins.loaded("HolographicDisplays", HolographicDisplaysPlugin.class);
    }

    /** A hologram: its owner, location and lines. */
    final class StandinHologram implements Hologram {
        private final Plugin owner;
        private final List<HologramLine> lines = new CopyOnWriteArrayList<>();
        private Location location;
        private boolean allowPlaceholders;

        StandinHologram(Plugin owner, Location location) {
            this.owner = owner;
            this.location = location.clone();
        }

        @Override
        public TextLine appendTextLine(String text) {
            StandinTextLine line = new StandinTextLine(text);
            lines.add(line);
            return line;
        }

        @Override
        public HologramLine getLine(int index) {
            return lines.get(index);
        }

        @Override
        public int size() {
            return lines.size();
        }

        @Override
        public void clearLines() {
            lines.clear();
        }

        @Override
        public void teleport(Location location) {
            this.location = location.clone();
        }

        @Override
        public Location getLocation() {
            return location.clone();
        }

        /**
         * The flag is only stored, so no placeholders in the lines are ever replaced, unlike
         * HolographicDisplays, which replaces them when the flag is on.
         */
        @Override
        public void setAllowPlaceholders(boolean allowPlaceholders) {
            this.allowPlaceholders = allowPlaceholders;
        }

        @Override
        public void delete() {
            holograms.remove(this);
        }
    }

    /** A text line of a hologram. */
    static final class StandinTextLine implements TextLine {
        private String text;

        StandinTextLine(String text) {
            this.text = text;
        }

        @Override
        public String getText() {
            return text;
        }

        @Override
        public void setText(String text) {
            this.text = text;
        }
    }
}
