package me.pm2.infiniteshops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class StartTest extends StandinTest {

    @Test
    void startsOpensTheMainMenuAndStops() throws Exception {
        boot();
        assertTrue(plugin().isEnabled());
        assertTrue(dataFile("config.yml").isFile());
        assertTrue(dataFile("shops/armor.yml").isFile());
        assertTrue(me.pm2.infiniteshops.utils.feature.Features.SIGN.getValue());

        driver.join("Alice", false);
        driver.command("Alice", "/shop");
        assertTrue(slotNamed("Alice", "Armor") >= 0);
        assertTrue(slotNamed("Alice", "Redstone") >= 0);

        driver.stop();
        assertFalse(plugin().isEnabled());
        driver = null;
    }

    @Test
    void firstStartWithoutFeaturesWritesAndLoadsThem() throws Exception {
        boot();
        driver.stop();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        config.set("features", null);
        config.save(dataFile("config.yml"));

        boot();
        assertTrue(me.pm2.infiniteshops.utils.feature.Features.SIGN.getValue());
        assertEquals(Boolean.TRUE, YamlConfiguration.loadConfiguration(dataFile("config.yml")).get("features.sign"));
    }
}
