package me.pm2.infiniteshops;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import standin.Driver;
import standin.StandinPlayer;

/**
 * Boots the stand-in server in a temporary folder with the plug-in from the build, as a server owner
 * would run it, and stops it after each test.
 */
public abstract class StandinTest {
    /**
     * A fresh folder per test, so files written by one test never reach another.
     */
    @TempDir
    protected Path folder;
    protected Driver driver;

    /** Starts the server with ProtocolLib, Vault and the named stand-in plug-ins. */
    protected Driver boot(String... with) throws Exception {
        // ProtocolLib and Vault always load; extra plug-ins are added by name.
        List<String> plugins = new java.util.ArrayList<>(List.of("ProtocolLib", "Vault"));
        plugins.addAll(List.of(with));
        // Loads the plug-in from target/classes, so the build must compile it first.
        driver = Driver.boot(folder.toFile(), new File("target/classes"), plugins);
        // Runs 20 ticks so tasks scheduled at start-up have run before the test acts.
        driver.tick(20);
        return driver;
    }

    @AfterEach
    void stopServer() {
        // Null when a test already stopped the server and cleared the field.
        if (driver != null) {
            driver.stop();
        }
    }

    protected InfiniteShops plugin() {
        return (InfiniteShops) driver.plugin("InfiniteShops");
    }

    protected File dataFile(String path) {
        return new File(plugin().getDataFolder(), path);
    }

    protected Inventory top(String player) {
        return driver.player(player).getOpenInventory().getTopInventory();
    }

    /** The slot of the first item in the open view whose display name holds the text, or -1. */
    protected int slotNamed(String player, String name) {
        Inventory top = top(player);
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            // Matches the quoted name, so "Blocks" does not match "More Blocks".
            if (item != null && Driver.describe(item).contains("\"" + name + "\"")) {
                return slot;
            }
        }
        return -1;
    }

    /** Everything the player was sent, colour codes removed. */
    protected String said(String player) {
        StandinPlayer p = driver.player(player);
        StringBuilder out = new StringBuilder();
        p.messages().forEach(m -> out.append(org.bukkit.ChatColor.stripColor(m)).append('\n'));
        return out.toString();
    }
}
