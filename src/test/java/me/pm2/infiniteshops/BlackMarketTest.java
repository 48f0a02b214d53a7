/*
 * Checks the black market: opening by itself on a full-moon night, buying an item, one purchase
 * per player per event, staying shut on other nights and days, refusing a purchase the balance
 * cannot cover, and the admin start, stop, status and toggle sub-commands. Each test writes its
 * own blackmarket.yml, boots, and joins Alice as admin and Bob as player; money is read and set
 * through VaultPlugin.
 */
package me.pm2.infiniteshops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;
import standin.Driver;
import standin.plugins.VaultPlugin;

class BlackMarketTest extends StandinTest {

    /**
     * The slot clicked to buy; the offered item itself shows in slot 13.
     */
    private static final int PURCHASE = 22;

    /** The same sword for 1000 under two ids, so every event offers the same item. */
    private void bootWithItems(int perEvent) throws Exception {
        // Written before boot so the plug-in reads these two items when it loads.
        Path file = folder.resolve("plugins/InfiniteShops/blackmarket/blackmarket.yml");
        Files.createDirectories(file.getParent());
        // With auto_open_gui true, Bob's top inventory holds the market without Bob running
        // /blackmarket.
        Files.writeString(file, String.join("\n", "enabled: true", "auto_open_gui: true", "item_duration: 30",
                "items_per_event: " + perEvent, "items:", "  sword:", "    type: ITEM", "    price: 1000",
                "    item: {material: DIAMOND_SWORD, amount: 1, name: '&6Night Blade'}", "  blade:", "    type: ITEM",
                "    price: 1000", "    item: {material: DIAMOND_SWORD, amount: 1, name: '&6Night Blade'}") + "\n");
        boot();
        driver.join("Alice", true);
        driver.join("Bob", false);
    }

    private String run(String player, String line) {
        driver.player(player).messages().clear();
        driver.command(player, line);
        return said(player);
    }

    private double money(String player) {
        return VaultPlugin.balance(driver.player(player));
    }

    @Test
    void opensOnAFullMoonNightAndSellsEachItemOnce() throws Exception {
        bootWithItems(1);
        VaultPlugin.setBalance(driver.player("Bob"), 1500);
        // Day 8 is a full moon; 14000 is night.
        driver.time("world", 8 * 24000 + 14000);
        // The 20 ticks let the server notice the night; the opening message is checked right
        // after.
        driver.tick(20);

        assertTrue(said("Bob").contains("The Black Market has opened"));
        assertEquals(Material.DIAMOND_SWORD, top("Bob").getItem(13).getType());
        driver.click("Bob", PURCHASE, ClickType.LEFT);
        // 1500 minus the 1000 price leaves 500.
        assertEquals(500, money("Bob"), 0.001);
        assertTrue(driver.player("Bob").getInventory().contains(Material.DIAMOND_SWORD));
        assertTrue(said("Alice").contains("Bob purchased Night Blade"));

        // A second click charges nothing; the slot now reads Spectating.
        driver.click("Bob", PURCHASE, ClickType.LEFT);
        assertEquals(500, money("Bob"), 0.001);
        assertTrue(Driver.describe(top("Bob").getItem(PURCHASE)).contains("Spectating"));

        // The only item's time runs out, which ends the event.
        driver.tick(31 * 20);
        assertTrue(said("Bob").contains("The Black Market has closed"));
        assertTrue(run("Bob", "/blackmarket").contains("not open right now"));
    }

    @Test
    void aPlayerBuysOnlyOneItemPerEvent() throws Exception {
        // With two items per event, the second comes round when the first runs out.
        bootWithItems(2);
        VaultPlugin.setBalance(driver.player("Bob"), 5000);
        driver.command("Alice", "/blackmarket start");
        driver.click("Bob", PURCHASE, ClickType.LEFT);
        // The first item's time runs out and the second comes round.
        driver.tick(31 * 20);
        // "#2/2" shows the second of two items is now offered.
        assertTrue(run("Alice", "/blackmarket status").contains("#2/2"));
        driver.click("Bob", PURCHASE, ClickType.LEFT);
        // 5000 minus one 1000 purchase is 4000, so the second click was not charged.
        assertEquals(4000, money("Bob"), 0.001);
        assertTrue(Driver.describe(top("Bob").getItem(PURCHASE)).contains("Spectating"));
    }

    @Test
    void stayClosedOtherNightsAndRefuseWhatCannotBePaid() throws Exception {
        bootWithItems(1);
        // Day 3 at night and day 8 at time 1000 both stay shut; opening needs the full-moon day
        // and night together.
        driver.time("world", 3 * 24000 + 14000);
        driver.tick(40);
        assertTrue(run("Bob", "/blackmarket").contains("not open right now"));
        driver.time("world", 8 * 24000 + 1000);
        driver.tick(40);
        assertTrue(run("Bob", "/blackmarket").contains("not open right now"));

        // 10 is far below the 1000 price.
        VaultPlugin.setBalance(driver.player("Bob"), 10);
        driver.command("Alice", "/blackmarket start");
        driver.command("Bob", "/blackmarket");
        // Cleared after opening, so the refusal can only come from the click.
        driver.player("Bob").messages().clear();
        driver.click("Bob", PURCHASE, ClickType.LEFT);
        assertTrue(said("Bob").contains("don't have enough money"));
        assertEquals(10, money("Bob"), 0.001);
        assertFalse(driver.player("Bob").getInventory().contains(Material.DIAMOND_SWORD));
    }

    @Test
    void adminStartStopStatusAndToggle() throws Exception {
        bootWithItems(1);
        assertTrue(run("Bob", "/blackmarket start").contains("You don't have permission"));
        assertTrue(run("Alice", "/blackmarket status").contains("No Black Market event is active"));
        run("Alice", "/blackmarket start");
        // A second start while an event runs is refused.
        assertTrue(run("Alice", "/blackmarket start").contains("already"));
        // "#1/1" because items_per_event is 1.
        assertTrue(run("Alice", "/blackmarket status").contains("#1/1"));
        assertTrue(run("Alice", "/blackmarket stop").contains("closed"));
        // A second stop finds nothing to close.
        assertTrue(run("Alice", "/blackmarket stop").contains("No Black Market event is active"));

        // Disabled this way, even the full-moon night below leaves the market shut.
        assertTrue(run("Alice", "/blackmarket toggle enabled").contains("disabled"));
        driver.time("world", 8 * 24000 + 14000);
        driver.tick(40);
        assertTrue(run("Bob", "/blackmarket").contains("not open right now"));
        // toggle without a key answers with its usage.
        assertTrue(run("Alice", "/blackmarket toggle").contains("Usage: /blackmarket toggle"));
    }
}
