package me.pm2.infiniteshops.players;

import java.sql.ResultSet;
import java.sql.SQLException;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.interfaces.externalhooks.holograms.Hologram;
import me.pm2.infiniteshops.interfaces.sqlite.SQLite;

import org.bukkit.Bukkit;
import org.bukkit.Location;

/**
 * This class is used to manage the data of holograms
 *
 */
public class HologramsDataManager {

    private final SQLite sqlite;
    private final InfiniteShops infiniteShops;

    public HologramsDataManager(InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;
        this.sqlite = new SQLite(infiniteShops, "holograms_locations.db");
    }

    /**
     * Load data from the database
     */
    public void load() {
        try {
            sqlite.create("holograms", "id TEXT PRIMARY KEY, location TEXT", true);
            ResultSet set = sqlite.getConnection().get().prepareStatement("SELECT * FROM holograms").executeQuery();
            while (set.next()) {
                String id = set.getString("id");
                String location = set.getString("location");
                // Break it into: world, x, y, z
                String[] parts = location.split(" ");

                // Only create holograms in loaded worlds to avoid NPE
                if (Bukkit.getWorld(parts[0]) == null) {
                    infiniteShops.getLogger().warning("[InfiniteShops] Skipping hologram '" + id + "': world '" + parts[0] + "' is not loaded.");
                    continue;
                }

                // Stored coordinates use '#' in place of the decimal point, so "world 10#5 64#0
                // -3#25" reads back as x=10.5, y=64.0, z=-3.25. A row with fewer than four
                // space-separated parts, or a world name containing a space, fails here with an
                // unchecked exception.
                Location loc = new Location(
                        Bukkit.getWorld(parts[0]),
                        Double.parseDouble(parts[1].replaceAll("#", ".")),
                        Double.parseDouble(parts[2].replaceAll("#", ".")),
                        Double.parseDouble(parts[3].replaceAll("#", "."))
                );
                // Holograms are rebuilt only from rows whose world is loaded; a skipped row stays
                // in the table, because unload() only replaces rows by id and never deletes them.
                infiniteShops.getHologramManager().newHologram(id, loc);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Save the locations of all holograms in loaded worlds to the database
     *
     */
    public void unload() {
        for (Hologram hologram : infiniteShops.getHologramManager().getHolograms()) {
            if (hologram.getLocation() == null || hologram.getLocation().getWorld() == null)
                continue;

            try {
                // REPLACE keys on the id primary key, so saving twice overwrites the row instead
                // of duplicating it. Holograms with no location or no world are left out of this
                // pass.
                sqlite.replace("holograms", "id, location", "'" + escape(hologram.getId()) + "', '" + escape(locToString(hologram.getLocation())) + "'");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Get a string (to store in the database) from a location
     *
     */
    private String locToString(Location location) {
        // The inverse of the parsing in load(): '.' becomes '#' and parts are joined by single
        // spaces, so the world name must not contain a space.
        return location.getWorld().getName() + " "
                + String.valueOf(location.getX()).replace(".", "#") + " "
                + String.valueOf(location.getY()).replace(".", "#") + " "
                + String.valueOf(location.getZ()).replace(".", "#");
    }

    // Doubles single quotes so a value can't break out of the SQL string literal
    private static String escape(String value) {
        // A null value is passed through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

}
