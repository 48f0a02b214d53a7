/*
 * Checks that a first start writes the default files and features, that the main menu lists
 * categories, and that a hologram stored in the SQLite file is rebuilt at the next start.
 */
package me.pm2.infiniteshops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class StartTest extends StandinTest {

    @Test
    void startsOpensTheMainMenuAndStops() throws Exception {
        boot();
        assertTrue(plugin().isEnabled());
        assertTrue(dataFile("config.yml").isFile());
        assertTrue(dataFile("shops/armor.yml").isFile());
        // The sign feature is on after a default start.
        assertTrue(me.pm2.infiniteshops.utils.feature.Features.SIGN.getValue());

        driver.join("Alice", false);
        driver.command("Alice", "/shop");
        assertTrue(slotNamed("Alice", "Armor") >= 0);
        assertTrue(slotNamed("Alice", "Redstone") >= 0);

        driver.stop();
        assertFalse(plugin().isEnabled());
        // Cleared after this test's own stop, so the shared after-each cleanup doesn't stop the
        // server again.
        driver = null;
    }

    @Test
    void firstStartWithoutFeaturesWritesAndLoadsThem() throws Exception {
        boot();
        driver.stop();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        // Setting the section to null removes it, so the next boot finds no features at all.
        config.set("features", null);
        config.save(dataFile("config.yml"));

        boot();
        assertTrue(me.pm2.infiniteshops.utils.feature.Features.SIGN.getValue());
        // The boot fills in the feature and writes it back to the file as true.
        assertEquals(Boolean.TRUE, YamlConfiguration.loadConfiguration(dataFile("config.yml")).get("features.sign"));
    }

    @Test
    void aStoredHologramIsRebuiltAtStart() throws Exception {
        // The first boot creates holograms_locations.db with its holograms table.
        boot("HolographicDisplays");
        driver.stop();
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dataFile("holograms_locations.db"));
             PreparedStatement insert = db.prepareStatement("INSERT INTO holograms (id, location) VALUES (?, ?)")) {
            insert.setString(1, "h1");
            insert.setString(2, "world 0#5 64#0 0#5");
            insert.executeUpdate();
        }
        boot("HolographicDisplays");
        assertTrue(plugin().isEnabled());
        // Exactly the one inserted row comes back as a hologram.
        assertEquals(1, plugin().getHologramManager().getHolograms().size());
    }
}
