/*
 * Tests shop item frames. hang gets a frame through the command, hangs it on a stone block's north
 * face, returns its entity id and aims Alice at it. frame finds that entity by id in her world,
 * and coal counts the coal she holds. Tests then bind the frame to a shop item by command. They
 * check a purchase on interact, a sale on hit, the price hologram sent as packets, and the
 * refusals.
 */
package me.pm2.infiniteshops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.junit.jupiter.api.Test;
import standin.plugins.VaultPlugin;

class FrameShopTest extends StandinTest {

    /** Alice takes a shop frame, hangs it on the north face of a stone block and looks at it. */
    private int hang(int x) {
        // The stone is at z 0, so its north face holds the frame at z -1. Alice stands at z -3.5
        // looking at that block, as the frame commands need a frame in sight.
        driver.place("Alice", Material.STONE, x, 64, 0, null);
        driver.command("Alice", "/infiniteshops frame");
        driver.click("Alice", x, 64, 0, true, false);
        int id = driver.frame("Alice", x, 64, 0, BlockFace.NORTH);
        driver.tp("Alice", "world", x + 0.5, 64, -3.5, 0, 0);
        driver.look("Alice", x, 64, -1);
        return id;
    }

    private ItemFrame frame(int id) {
        for (Entity entity : driver.player("Alice").getWorld().getEntities()) {
            if (entity.getEntityId() == id) return (ItemFrame) entity;
        }
        // Returns null when no entity has the id, which the removal check below depends on.
        return null;
    }

    private int coal() {
        return driver.player("Alice").getInventory().all(Material.COAL).values().stream().mapToInt(i -> i.getAmount()).sum();
    }

    @Test
    void frameShopBuysOnRightAndSellsOnLeftClick() throws Exception {
        boot();
        driver.join("Alice", true);
        VaultPlugin.setBalance(driver.player("Alice"), 100);
        int id = hang(0);
        // A new shop frame shows a player head until a shop item is set.
        assertEquals(Material.PLAYER_HEAD, frame(id).getItem().getType());
        driver.command("Alice", "/infiniteshops frame change ores coal");
        assertEquals(Material.COAL, frame(id).getItem().getType());
        // Interacting buys one coal for 5, leaving 95; hitting sells it back for 1, giving 96.
        driver.interact("Alice", id, false);
        assertEquals(95.0, VaultPlugin.balance(driver.player("Alice")));
        assertEquals(1, coal());
        driver.hit("Alice", id);
        assertEquals(96.0, VaultPlugin.balance(driver.player("Alice")));
        assertEquals(0, coal());
    }

    @Test
    void frameShopTradesABundleEntryAtItsOwnPrice() throws Exception {
        boot();
        // The shop file is written while the server is stopped, so the next boot loads it. Its
        // entry trades 16 emeralds for 64 to buy and 32 to sell.
        driver.stop();
        Files.writeString(dataFile("shops/gems.yml").toPath(), "name: Gems\nsize: 3\ncategory_display_item: EMERALD\nitems:\n  emerald:\n    itemType: ITEM\n"
                + "    display_item:\n      material: EMERALD\n    item:\n      material: EMERALD\n      amount: 16\n"
                + "    shop:\n      ecoType: VAULT\n      buyPrice: 64\n      sellPrice: 32\n    slot: 10\n");
        boot();
        driver.join("Alice", true);
        VaultPlugin.setBalance(driver.player("Alice"), 100);
        int id = hang(0);
        driver.command("Alice", "/infiniteshops frame change gems emerald");
        driver.interact("Alice", id, false);
        // The whole entry price is charged, not a per-item one: 100 - 64 = 36, then 36 + 32 = 68.
        assertEquals(36.0, VaultPlugin.balance(driver.player("Alice")));
        driver.hit("Alice", id);
        assertEquals(68.0, VaultPlugin.balance(driver.player("Alice")));
    }

    @Test
    void lookingAtAShopFrameShowsItsPricesUntilLookingAway() throws Exception {
        boot();
        driver.join("Alice", true);
        hang(0);
        driver.command("Alice", "/infiniteshops frame change ores coal");
        // Two ticks later the looked-at frame's prices reach Alice as armor stand packets. After
        // she moves away, two more ticks send an entity destroy.
        driver.tick(2);
        String packets = driver.packets("Alice").toString();
        assertTrue(packets.contains("ARMOR_STAND") && packets.contains("Buy: §a5.0$") && packets.contains("Sell: §c1.0$"), packets);
        assertTrue(packets.contains("Right-click §8» §7Buy"), packets);
        driver.tp("Alice", "world", 10, 64, 10, 0, 0);
        driver.tick(2);
        assertTrue(driver.packets("Alice").toString().contains("ENTITY_DESTROY"));
    }

    @Test
    void frameCommandsCheckPermissionTargetAndItem() throws Exception {
        boot();
        driver.join("Alice", true);
        driver.join("Bob", false);
        driver.command("Bob", "/infiniteshops frame");
        assertTrue(said("Bob").contains("You don't have permission"));
        // The refused command gives Bob no item frame either.
        assertFalse(driver.player("Bob").getInventory().contains(Material.ITEM_FRAME));
        driver.command("Alice", "/infiniteshops frame change ores coal");
        // Before any frame is hung Alice looks at none, so change is refused.
        assertTrue(said("Alice").contains("You are not looking at a ShopItemFrame"));


        int id = hang(0);
        driver.command("Alice", "/infiniteshops frame change nothing coal");
        driver.command("Alice", "/infiniteshops frame change ores nothing");
        assertTrue(said("Alice").contains("No shop category 'nothing'") && said("Alice").contains("No item 'nothing'"));
        driver.command("Alice", "/infiniteshops frame change ores coal");
        driver.interact("Alice", id, false);
        // Alice's balance was never set in this test, and the purchase is refused with no coal
        // given.
        assertTrue(said("Alice").contains("You do not have enough money"));
        assertEquals(0, coal());
        driver.command("Alice", "/infiniteshops frame remove");
        assertEquals(null, frame(id));

        // An ordinary item frame, not one from the command, is placed empty, with AIR as its item.
        driver.place("Alice", Material.STONE, 4, 64, 0, null);
        driver.hand("Alice", Material.ITEM_FRAME, 1);
        driver.click("Alice", 4, 64, 0, true, false);
        assertEquals(Material.AIR, frame(driver.frame("Alice", 4, 64, 0, BlockFace.NORTH)).getItem().getType());
    }
}
