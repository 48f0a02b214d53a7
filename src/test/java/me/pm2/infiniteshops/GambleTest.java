/*
 * Tests gamble shops bound to wall signs. shopFile writes a shop's YAML before boot, and
 * gambleSign places a sign, on a chest when asked, then runs create while looking at it. Clicks on
 * the sign then play it or open its editor. Each play costs the file's price of 100, and balances
 * are traced through every play.
 */
package me.pm2.infiniteshops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.plugins.VaultPlugin;

class GambleTest extends StandinTest {

    /**
     * Writes a gamble shop file for the wall sign at x 64 -1, as a Free server owner configures one; its slot
     * machine animation is Premium, so the Free edition plays it as RANDOM.
     */
    private void shopFile(int x, String items) throws Exception {
        // The file name carries the sign's coordinates, so it matches the sign gambleSign places
        // at the same x.
        File file = folder.resolve("plugins/InfiniteShops/gamble/shops/world_" + x + "_64_-1.yml").toFile();
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "gamble_shop_animation:\n  animation_type: SLOT_MACHINE\n"
                + "  animation_id: slot_machine_1\nprice: 100\n" + items);
    }

    /** Places a wall sign (on a chest when asked) at x 64 -1 and runs the create command looking at it. */
    private void gambleSign(String player, int x, boolean chest) {
        // Alice stands at z -2.5 facing the sign at z -1, whose chest, when placed, is at z 0.
        driver.tp(player, "world", x + 0.5, 64, -2.5, 0, 0);
        if (chest) {
            driver.place(player, Material.CHEST, x, 64, 0, null);
        }
        driver.place(player, Material.OAK_WALL_SIGN, x, 64, -1, BlockFace.NORTH);
        driver.look(player, x, 64, -1);
        driver.command(player, "/infiniteshops gamble create");
    }

    private double money(String player) {
        return VaultPlugin.balance(driver.player(player));
    }

    @Test
    void randomShopTakesThePriceAndGivesThePrize() throws Exception {
        shopFile(0, "items:\n  '0':\n    material: DIAMOND\n    amount: 2\n    chance: 100\n");
        boot();
        driver.join("Alice", true);
        VaultPlugin.setBalance(driver.player("Alice"), 1000);
        driver.command("Alice", "/infiniteshops gamble");
        // The shop read from the file is listed as RANDOM before any sign is created.
        assertTrue(said("Alice").contains("world;0;64;-1 (RANDOM)"));
        gambleSign("Alice", 0, true);

        // A play costs 100, 1000 to 900, and with chance 100 always gives the 2 diamonds.
        driver.click("Alice", 0, 64, -1, true, false);
        assertEquals(900, money("Alice"));
        assertTrue(driver.player("Alice").getInventory().containsAtLeast(new ItemStack(Material.DIAMOND), 2));

        // This click opens the editor, which is refused without charging.
        driver.click("Alice", 0, 64, -1, false, true);
        assertEquals(900, money("Alice"));
        assertTrue(said("Alice").contains("gamble editor requires InfiniteShops Premium"));
        // 2 + 61 = 63 diamonds, and two more plays at 100 each add 4 for 67, leaving 700.
        driver.give("Alice", Material.DIAMOND, 61);
        driver.click("Alice", 0, 64, -1, true, false);
        driver.click("Alice", 0, 64, -1, true, false);
        assertTrue(driver.player("Alice").getInventory().containsAtLeast(new ItemStack(Material.DIAMOND), 67));

        // 36 stacks of stone fill the inventory, so the play still costs 100, 700 to 600, and the
        // prize is dropped as an item entity.
        driver.give("Alice", Material.STONE, 64 * 36);
        driver.click("Alice", 0, 64, -1, true, false);
        assertEquals(600, money("Alice"));
        assertTrue(driver.player("Alice").getWorld().getEntities().stream()
                .anyMatch(e -> e instanceof Item && ((Item) e).getItemStack().getType() == Material.DIAMOND));

        // A balance of 50 cannot pay 100; the message names the 50 short and nothing is taken.
        VaultPlugin.setBalance(driver.player("Alice"), 50);
        driver.click("Alice", 0, 64, -1, true, false);
        assertEquals(50, money("Alice"));
        assertTrue(said("Alice").contains("you need 100.0$ and are 50.0$ short"));
        driver.stop();
        assertTrue(folder.resolve("plugins/InfiniteShops/gamble/shops/world_0_64_-1.yml").toFile().exists());
    }

    @Test
    void createAndPlayRefusals() throws Exception {
        // A shop file at x 0 with no items.
        shopFile(0, "");
        boot();
        driver.join("Alice", true);
        driver.join("Bob", false);
        VaultPlugin.setBalance(driver.player("Alice"), 1000);
        gambleSign("Bob", 6, true);
        assertTrue(said("Bob").contains("You don't have permission!"));

        // The sign at x 3 has no chest behind it; then looking at z -3, where nothing was placed,
        // gives the wall sign message.
        gambleSign("Alice", 3, false);
        assertTrue(said("Alice").contains("This sign is not attached to a container!"));
        driver.look("Alice", 3, 64, -3);
        driver.command("Alice", "/infiniteshops gamble create");
        assertTrue(said("Alice").contains("You must look at a wall sign!"));

        // The sign at x 0 has an empty shop file and the one at x 6 has none, and each gives its
        // own message. Neither play charges, so 1000 remains.
        gambleSign("Alice", 0, true);
        driver.click("Alice", 0, 64, -1, true, false);
        assertTrue(said("Alice").contains("This gamble shop doesn't contains any items yet!"));
        gambleSign("Alice", 6, true);
        driver.click("Alice", 6, 64, -1, true, false);
        assertTrue(said("Alice").contains("This gamble shop has no items yet."));
        assertEquals(1000, money("Alice"));
    }
}
