/*
 * Checks how buy and sell prices change with config discounts and with per-player multipliers set
 * by command. buyStoneThenStacks walks the blocks shop by fixed slots and button names, and money
 * reads a balance. The discount test rewrites config.yml between two boots, so the second server
 * reads the edited values.
 */
package me.pm2.infiniteshops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;
import standin.plugins.VaultPlugin;

class DiscountTest extends StandinTest {

    private double money(String player) {
        return VaultPlugin.balance(driver.player(player));
    }

    /** Opens the buy menu of stone, buys the shown amount, then the given number of stacks. */
    private void buyStoneThenStacks(String player, int stacks) {
        driver.command(player, "/shop blocks");
        driver.click(player, 10, ClickType.LEFT);
        driver.click(player, 13, ClickType.LEFT);
        driver.click(player, slotNamed(player, "Buy stacks"), ClickType.LEFT);
        driver.click(player, slotNamed(player, stacks + " stack(s)"), ClickType.LEFT);
    }

    @Test
    void itemAndStackDiscountsLowerBuyPrices() throws Exception {
        boot();
        driver.join("Alice", false);
        VaultPlugin.setBalance(driver.player("Alice"), 1000);
        buyStoneThenStacks("Alice", 2);
        // Without discounts one stone costs 2 and two stacks, 128 stone, cost 256, so 1000 - 2 -
        // 256 = 742 remains.
        assertEquals(1000 - 2 - 256, money("Alice"));
        assertFalse(said("Alice").contains("discount"));
        // The server is stopped so the config.yml written on the first boot can be edited and read
        // again on the next boot.
        driver.stop();

        // The chance goes from 0 to 100 and the stack term from 5 to 3 times %stack%. One stone
        // then costs 2 less 10% = 1.8, and 128 stone cost 256 less 3 x 2 = 6% = 240.64.
        String config = Files.readString(dataFile("config.yml").toPath())
                .replace("chance: '0'", "chance: '100'").replace("5 * %stack%", "3 * %stack%");
        Files.writeString(dataFile("config.yml").toPath(), config);
        boot();
        driver.join("Bob", false);
        VaultPlugin.setBalance(driver.player("Bob"), 1000);
        buyStoneThenStacks("Bob", 2);
        assertTrue(said("Bob").contains("You bought 1x stone and paid 1.8$ and got a discount of 10.0%"), said("Bob"));
        assertTrue(said("Bob").contains("You bought 128x stone and paid 240.64$ and got a discount of 6.0%"));
        assertEquals(1000 - 1.8 - 240.64, money("Bob"), 0.001);
    }

    @Test
    void multipliersChangePricesUntilRemoved() throws Exception {
        boot();
        driver.join("Alice", true);
        driver.join("Bob", false);
        // Base stone prices here are buy 2 and sell 0.5. A buy multiplier of 2 halves the buy
        // price to 1.0, and a sell multiplier of 2 doubles the sell price to 1.0.
        driver.command("Alice", "/infiniteshops multipliers add sell 2 Bob");
        driver.command("Alice", "/infiniteshops multipliers add buy 2 Bob");
        assertTrue(said("Bob").contains("You received a buy multiplier of 2.0x"));
        driver.give("Bob", Material.STONE, 4);
        driver.command("Bob", "/shop blocks");
        assertTrue(standin.Driver.describe(top("Bob").getItem(10)).contains("Buy: 1.0$, Sell: 1.0$"));
        // Shift-right sells all 4 stone at 1.0 each, for 4.0; buying one stone at 1.0 then leaves
        // 3.0.
        driver.click("Bob", 10, ClickType.SHIFT_RIGHT);
        assertEquals(4.0, money("Bob"));
        driver.click("Bob", 10, ClickType.LEFT);
        driver.click("Bob", 13, ClickType.LEFT);
        assertEquals(3.0, money("Bob"));

        // A lower sell multiplier than the one held is refused. Removing it restores the 0.5 sell
        // price, so selling the one stone bought gives 3.5.
        driver.command("Alice", "/infiniteshops multipliers add sell 1.5 Bob");
        assertTrue(said("Alice").contains("found that the player has a greater sell multiplier of 2.0"));
        driver.command("Alice", "/infiniteshops multipliers remove sell Bob");
        driver.command("Bob", "/shop blocks");
        driver.click("Bob", 10, ClickType.SHIFT_RIGHT);
        assertEquals(3.5, money("Bob"));

        // Refusals: the unknown type foo, and Nobody and the partial name Bo, which are rejected
        // as invalid players three times in all. 0.5 is below 1, and Bob lacks the permission.
        driver.command("Alice", "/infiniteshops multipliers add foo 2 Bob");
        driver.command("Alice", "/infiniteshops multipliers add sell 2 Nobody");
        driver.command("Alice", "/infiniteshops multipliers add sell 2 Bo");
        driver.command("Alice", "/infiniteshops multipliers remove sell Bo");
        driver.command("Alice", "/infiniteshops multipliers add sell 0.5 Bob");
        driver.command("Bob", "/infiniteshops multipliers add sell 2 Bob");
        String alice = said("Alice");
        assertTrue(alice.contains("Invalid multiplier type, please use SELL, BUY, ALL"));
        // With limit -1, split keeps trailing empty strings, so the number of pieces minus one
        // equals the number of occurrences.
        assertEquals(3, alice.split("This player is invalid or not online!", -1).length - 1);
        assertTrue(alice.contains("This number is invalid or lower than 1"));
        assertTrue(said("Bob").contains("You don't have permission!"));
    }
}
