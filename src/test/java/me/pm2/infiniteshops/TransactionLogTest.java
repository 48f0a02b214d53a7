/*
 * Drives a booted server through the test driver to check that shop sales and purchases reach the
 * log files and, once configured, the DiscordSRV channel. It also checks that /transactionlog
 * reports status, runs test entries and toggles each output, and that switching the feature off
 * stops file logging. The last test checks the content view of a player shop item frame. Log and
 * Discord text are read by polling helpers that return whatever is there after about five seconds.
 * The Discord test boots, stops, edits config.yml and boots again so the plug-in reads the edited
 * settings.
 */
package me.pm2.infiniteshops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import me.pm2.infiniteshops.commands.sub.ContentViewSubCommand;
import me.pm2.infiniteshops.shops.editor.ShopEditor;
import me.pm2.infiniteshops.shops.gui.PlayerShopItemFrame;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.plugins.DiscordSRVPlugin;

class TransactionLogTest extends StandinTest {

    /** The log files' text once it holds the expected text (they are written off the main thread). */
    private String log(String expected) throws Exception {
        // Polls up to 100 times at 50 ms, about five seconds, re-reading every file in the logs
        // folder on each pass; if the text never appears, the last read is returned and the
        // caller's assertion fails.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 100 && text.indexOf(expected) < 0; i++) {
            Thread.sleep(50);
            // Cleared each pass so the builder holds only the files' current contents, not copies
            // from earlier passes.
            text.setLength(0);
            File[] files = dataFile("logs").listFiles();
            // listFiles gives null while the logs folder does not exist yet, which is read here as
            // no files.
            for (File file : files == null ? new File[0] : files) {
                text.append(Files.readString(file.toPath()));
            }
        }
        return text.toString();
    }

    private String discord(String expected) throws Exception {
        // Same five-second polling as log, over every message DiscordSRV was given so far.
        for (int i = 0; i < 100 && !DiscordSRVPlugin.messages().toString().contains(expected); i++) {
            Thread.sleep(50);
        }
        return DiscordSRVPlugin.messages().toString();
    }

    /**
     * Puts 4 stone in Alice's hand and sells all 4; the logs expect this sale as 4x stone for 2.0
     * in category blocks.
     */
    private void sellStone() {
        driver.hand("Alice", Material.STONE, 4);
        driver.command("Alice", "/sell hand 4");
    }

    @Test
    void aSaleAndAPurchaseAreLogged() throws Exception {
        boot();
        driver.join("Alice", false);
        sellStone();
        // Set after joining so Alice can pay the 50.0 that the purchase below is logged at.
        standin.plugins.VaultPlugin.setBalance(driver.player("Alice"), 100);
        driver.command("Alice", "/shop armor");
        // The two slots, in order, are expected to buy one iron helmet, as the BUY line asserted
        // below shows.
        driver.click("Alice", 10, org.bukkit.event.inventory.ClickType.LEFT);
        driver.click("Alice", 13, org.bukkit.event.inventory.ClickType.LEFT);
        // Waits for the purchase, made after the sale, then checks both lines in the same text.
        String log = log("BUY");
        assertTrue(log.contains("] Alice SELL 4x stone for 2.0 Vault Category: blocks"));
        assertTrue(log.contains("] Alice BUY 1x iron helmet for 50.0 Vault Category: armor"));
    }

    @Test
    void theCommandShowsStatusTestsAndToggles() throws Exception {
        boot();
        // Alice joins with true and Bob with false; only Bob is refused the command.
        driver.join("Alice", true);
        driver.join("Bob", false);
        driver.command("Bob", "/transactionlog status");
        assertTrue(said("Bob").contains("You don't have permission!"));
        driver.console("transactionlog test buy");
        assertTrue(driver.server().console().messages().toString().contains("only by players"));

        driver.command("Alice", "/transactionlog status");
        // x is not a test type, which gives the Invalid test type! reply checked further down.
        driver.command("Alice", "/transactionlog test x");
        driver.command("Alice", "/transactionlog test sell");
        assertTrue(log("SELL").contains("] Alice SELL 5x diamond for 75.0 Vault Test Shop Sale"));
        // File logging is off only around this stone sale, so the later test buy is logged while
        // the sale must not be.
        driver.command("Alice", "/transactionlog toggle file");
        sellStone();
        driver.command("Alice", "/transactionlog toggle file");
        driver.command("Alice", "/transactionlog test buy");
        assertFalse(log("BUY").contains("stone"));
        // Discord is switched on without DiscordSRV installed, so status reports it as not
        // available and warns about the missing channel ID, and the toggle is saved to config.yml.
        driver.command("Alice", "/transactionlog toggle discord");
        driver.command("Alice", "/transactionlog status");
        // Read once, then checked for the replies to every Alice command since the status call
        // above.
        String said = said("Alice");
        assertTrue(said.contains("File Logging: enabled\nDiscord Logging: disabled\nDiscordSRV Plugin: not available"));
        assertTrue(said.contains("Invalid test type!"));
        assertTrue(said.contains("File logging disabled!"));
        assertTrue(said.contains("Discord logging enabled!"));
        assertTrue(said.contains("Discord Logging: enabled"));
        assertTrue(said.contains("Discord logging is enabled but DiscordSRV is not available!"));
        assertTrue(said.contains("Discord channel ID is not configured!"));
        assertEquals(Boolean.TRUE, YamlConfiguration.loadConfiguration(dataFile("config.yml")).get("transaction-logging.discord.enabled"));
    }

    @Test
    void discordSrvGetsTheTransactionsWhenConfigured() throws Exception {
        boot("DiscordSRV");
        // Stopping writes nothing over the edit below, and the second boot reads channel 1234 and
        // the enabled flag at start.
        driver.stop();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        config.set("transaction-logging.discord.enabled", true);
        config.set("transaction-logging.discord.channel-id", "1234");
        config.save(dataFile("config.yml"));

        boot("DiscordSRV");
        driver.join("Alice", true);
        sellStone();
        // With no embed setting written, the sale is sent as an embed to channel 1234.
        assertTrue(discord("Sale").contains("[discord #1234] [embed] Shop Transaction | Player: Alice | Action: Sale | Item: 4x stone"));

        // Turning embeds off and reloading without a restart makes the next sale plain text
        // starting with **SELL**.
        config.set("transaction-logging.discord.embed.enabled", false);
        config.save(dataFile("config.yml"));
        driver.command("Alice", "/transactionlog reload");
        sellStone();
        assertTrue(discord("**SELL**").contains("[discord #1234] **SELL** | Alice sold 4x stone for 2.0 Vault Category: blocks"));
    }

    @Test
    void turningTheFeatureOffStopsTheLog() throws Exception {
        boot();
        driver.join("Alice", true);
        // With the whole feature off, status prints no File Logging line; switching it back on
        // before the test buy shows the stone sale was never written.
        driver.command("Alice", "/infiniteshops toggle transaction-logging");
        sellStone();
        driver.command("Alice", "/transactionlog status");
        assertFalse(said("Alice").contains("File Logging"));
        driver.command("Alice", "/infiniteshops toggle transaction-logging");
        driver.command("Alice", "/transactionlog test buy");
        assertFalse(log("BUY").contains("stone"));
        assertTrue(said("Alice").contains("Test buy transaction logged!"));
    }

    @Test
    void contentViewShowsTheItemOfTheLookedAtPlayerShopFrame() throws Exception {
        boot();
        driver.join("Alice", false);
        // What the Premium start and the player-frame-shop feature set up.
        Field editor = InfiniteShops.class.getDeclaredField("shopEditor");
        // setAccessible lets the test write the field whatever access it is declared with.
        editor.setAccessible(true);
        editor.set(plugin(), new ShopEditor(plugin()));
        plugin().getShopsCommand().registerSubCommand(new ContentViewSubCommand(plugin()));

        driver.command("Alice", "/infiniteshops content");
        // Run before any frame exists, so the command refuses.
        assertTrue(said("Alice").contains("You need to look at a PlayerShopItemFrame!"));

        driver.server().world("world").blockAt(0, 64, 3).setType(Material.STONE);
        // The frame's entity id is returned, and the loop below finds the ItemFrame by it; if none
        // matches, frame stays null and setItem throws.
        int id = driver.frame("Alice", 0, 64, 3, BlockFace.NORTH);
        ItemFrame frame = null;
        for (Entity entity : driver.server().world("world").getEntities()) {
            if (entity.getEntityId() == id) frame = (ItemFrame) entity;
        }
        frame.setItem(new ItemStack(Material.DIAMOND));
        // Two calls mark the frame: first as a player shop, then with a PlayerShopItemFrame owned
        // by Alice.
        plugin().getNbtUtils().setPlayerShop(frame);
        plugin().getNbtUtils().setPlayerShop(new PlayerShopItemFrame(driver.player("Alice").getUniqueId()), frame);
        driver.look("Alice", 0, 64, 3);
        driver.tick(2);
        driver.command("Alice", "/infiniteshops content");
        // The view puts the frame's item in slot 22 and a gray glass pane in slot 0.
        assertEquals(Material.DIAMOND, top("Alice").getItem(22).getType());
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, top("Alice").getItem(0).getType());
    }
}
