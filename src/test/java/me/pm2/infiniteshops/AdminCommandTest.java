/*
 * Drives the /infiniteshops admin command through the test driver's server: help and
 * permission-filtered tab completion, the info report, reloading messages.yml and config.yml,
 * toggling features with their commands, and the shopper rank sub-command once it has been added
 * by hand. Every test starts with boot2, and reads replies through run.
 */
package me.pm2.infiniteshops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.pm2.infiniteshops.commands.sub.RankSubCommand;
import me.pm2.infiniteshops.shopper_rank.ShopperPlayer;
import me.pm2.infiniteshops.shopper_rank.ShopperRankLoad;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class AdminCommandTest extends StandinTest {

    /**
     * The line is given without its leading slash; "is to" completing to only "toggle" shows that
     * "is" reaches the same command as "infiniteshops".
     */
    private List<String> tab(String player, String line) {
        return driver.server().getCommandMap().tabComplete(driver.player(player), line);
    }

    /** What the player was sent by the command alone. */
    private String run(String player, String line) {
        // Clearing first keeps join messages and earlier replies from satisfying an assertion.
        driver.player(player).messages().clear();
        driver.command(player, line);
        return said(player);
    }

    private void boot2() throws Exception {
        boot();
        // Alice joins with true and Bob with false; every permission refusal below is checked on
        // Bob, so Alice is the admin side.
        driver.join("Alice", true);
        driver.join("Bob", false);
    }

    @Test
    void helpTabCompletionAndTheMainMenu() throws Exception {
        boot2();
        String help = run("Alice", "/infiniteshops help");
        assertTrue(help.contains("/infiniteshops convert") && help.contains("/infiniteshops info"), help);

        assertTrue(tab("Alice", "infiniteshops ").containsAll(List.of("info", "reload", "convert", "toggle")));
        // Bob's list lacks reload, so sub-commands he may not use are not offered to him.
        assertFalse(tab("Bob", "infiniteshops ").contains("reload"));
        assertEquals(List.of("toggle"), tab("Alice", "is to"));
        assertEquals(List.of("black-market"), tab("Alice", "infiniteshops toggle bl"));
        // daily-shop is not offered after toggle, though typing it is still answered with the
        // Premium message checked further down.
        assertFalse(tab("Alice", "infiniteshops toggle ").contains("daily-shop"));

        driver.command("Bob", "/infiniteshops");
        // slotNamed gives -1 when no slot has that name, so this only checks that the menu Bob
        // opened holds an Armor entry.
        assertTrue(slotNamed("Bob", "Armor") >= 0);
    }

    @Test
    void infoReportsNoMissingKeysOnAFreshStart() throws Exception {
        boot2();
        // The report is read after the server has run for 60 ticks, not straight after boot.
        driver.tick(60);
        String info = run("Alice", "/infiniteshops info");
        // Either wording passes, so the check that matters is the next one: nothing failed to
        // load.
        assertTrue(info.contains("Errors info") || info.contains("No configuration errors"), info);
        assertFalse(info.contains("Failed to load"), info);
        assertTrue(run("Bob", "/infiniteshops info").contains("You don't have permission"));
    }

    @Test
    void reloadReadsTheFilesAndKeepsTheCommands() throws Exception {
        boot2();
        // Both files are changed on disk before reload, so the assertions below pass only if
        // reload reads them again.
        YamlConfiguration messages = YamlConfiguration.loadConfiguration(dataFile("messages.yml"));
        messages.set("no-permission", "Not for you");
        messages.save(dataFile("messages.yml"));
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        config.set("inventory.name", "&8Market");
        config.save(dataFile("config.yml"));

        assertTrue(run("Alice", "/infiniteshops reload").contains("reloaded successfully"));
        driver.tick(40);
        // Bob's refusal now carries the new no-permission text.
        assertTrue(run("Bob", "/infiniteshops reload").contains("Not for you"));
        driver.command("Bob", "/shop");
        // The title shows as "Market" in quotes, so the &8 code was not left in the text.
        assertTrue(driver.inv("Bob").get(0).contains("\"Market\""));
        assertTrue(slotNamed("Bob", "Armor") >= 0);
        // Commands of other features still answer after the reload.
        assertTrue(run("Alice", "/transactionlog status").contains("Transaction Logging Status"));
        assertTrue(run("Bob", "/blackmarket").contains("not open right now"));
    }

    @Test
    void toggleTurnsAFeatureAndItsCommandOffAndOn() throws Exception {
        boot2();
        assertTrue(run("Alice", "/infiniteshops toggle black-market").contains("black-market has been disabled"));
        assertFalse(run("Bob", "/blackmarket").contains("Black Market"));
        // Toggling is saved to config.yml, not only changed in memory.
        assertFalse(YamlConfiguration.loadConfiguration(dataFile("config.yml")).getBoolean("features.black-market"));
        assertTrue(run("Alice", "/infiniteshops toggle black-market").contains("black-market has been enabled"));
        // Turned back on, /blackmarket answers with its own text again.
        assertTrue(run("Bob", "/blackmarket").contains("not open right now"));

        // Shopper ranks depend on multipliers, but were never loaded on Free.
        assertTrue(run("Alice", "/infiniteshops toggle multipliers").contains("multipliers has been disabled"));
        // With multipliers off, the sub-command is no longer found and the general usage text
        // comes back.
        assertTrue(run("Alice", "/infiniteshops multipliers").contains("Usage: /shop"));

        assertTrue(run("Alice", "/infiniteshops toggle daily-shop").contains("requires InfiniteShops Premium"));
        assertTrue(run("Alice", "/infiniteshops toggle npc").contains("install Citizens"));
        assertTrue(run("Alice", "/infiniteshops toggle nothing").contains("feature is invalid"));
        assertTrue(run("Alice", "/infiniteshops toggle").contains("Usage"));
        assertTrue(run("Bob", "/infiniteshops toggle gamble").contains("You don't have permission"));
    }

    @Test
    void shopperRanksFromBehindTheGate() throws Exception {
        boot2();
        // Before RankSubCommand is registered, "rank info" gets the same general usage.
        assertTrue(run("Alice", "/infiniteshops rank info").contains("Usage: /shop"));

        // What ShopperRankFeature.loadFeature does once the Premium gate has passed.
        plugin().setObject(ShopperRankLoad.class, new ShopperRankLoad(plugin()));
        plugin().getShopsCommand().registerSubCommand(new RankSubCommand(plugin()));
        // Once ShopperRankLoad is set, the default rank file exists in the data folder.
        assertTrue(dataFile("shopper_ranks/novice_trader.yml").isFile());
        assertEquals(List.of("info"), tab("Bob", "infiniteshops rank "));
        assertTrue(run("Bob", "/infiniteshops rank").contains("Usage: /infiniteshops rank info"));
        assertTrue(run("Bob", "/infiniteshops rank info Alice").contains("You don't have permission"));
        assertTrue(run("Alice", "/infiniteshops rank info Nobody").contains("player"));

        ShopperPlayer bob = new ShopperPlayer(driver.player("Bob").getUniqueId());
        assertEquals("novice_trader", bob.getShopperRankId());
        assertEquals(1, bob.getCurrentLevel());
        // Cleared here so the advancement line can only come from addPoints.
        driver.player("Bob").messages().clear();
        bob.addPoints(100);
        // 100 points take Bob from level 1 to level 2.
        assertEquals(2, bob.getCurrentLevel());
        assertTrue(said("Bob").contains("advanced to Novice Trader II"), said("Bob"));
        assertFalse(run("Alice", "/infiniteshops info").contains("Failed to load"));
    }
}
