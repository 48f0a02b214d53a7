/*
 * Exercises the sell commands and the sell GUI against a Vault balance, checking the money paid,
 * the items taken or returned and the messages sent. Stone sells for 0.5 each in the default shops
 * (4 stone pay 2.0), and many of the sums below build on that. Some tests boot once so the default
 * config and shop files exist, then stop and edit them through YamlConfiguration. They then boot
 * again, so the plug-in reads the changes at start.
 */
package me.pm2.infiniteshops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.StandinPlayer;
import standin.plugins.VaultPlugin;

class SellTest extends StandinTest {

    private StandinPlayer alice() {
        return driver.player("Alice");
    }

    /**
     * Sums the stacks of one material across every inventory slot, since a give may spread items
     * over several stacks.
     */
    private int count(Material material) {
        int amount = 0;
        for (ItemStack item : alice().getInventory().getContents()) {
            if (item != null && item.getType() == material) amount += item.getAmount();
        }
        return amount;
    }

    @Test
    void sellHandSellsTheHeldAmount() throws Exception {
        boot();
        driver.join("Alice", false);
        driver.hand("Alice", Material.STONE, 10);
        driver.command("Alice", "/sell hand 4");
        // 4 stone at 0.5 each pay 2.0 and leave 6 of the 10 in hand.
        assertEquals(2.0, VaultPlugin.balance(alice()));
        assertEquals(6, alice().getInventory().getItemInMainHand().getAmount());
        assertTrue(said("Alice").contains("You sold 4x stone and received 2.0$"));
    }

    @Test
    void sellAllAndSellallSellEverySellableItem() throws Exception {
        boot();
        driver.join("Alice", false);
        driver.give("Alice", Material.STONE, 64);
        driver.give("Alice", Material.IRON_HELMET, 2);
        driver.give("Alice", Material.BEDROCK, 1);
        driver.command("Alice", "/sell all");
        // 64 stone give 32.0, so the two helmets give the other 20.0; bedrock has no sell entry
        // and stays.
        assertEquals(52.0, VaultPlugin.balance(alice()));
        assertEquals(0, count(Material.STONE) + count(Material.IRON_HELMET));
        assertEquals(1, count(Material.BEDROCK));

        driver.give("Alice", Material.STONE, 10);
        driver.give("Alice", Material.GLASS, 4);
        driver.command("Alice", "/sell all stone");
        // The material filter sells only the 10 new stone, 5.0 more, and leaves the glass alone.
        assertEquals(57.0, VaultPlugin.balance(alice()));
        assertEquals(4, count(Material.GLASS));

        driver.command("Alice", "/sellall");
        // The glass then sells for 2.0, 0.5 each.
        assertEquals(59.0, VaultPlugin.balance(alice()));
        assertEquals(0, count(Material.GLASS));
    }

    @Test
    void sellGuiPaysForSellableItemsAndReturnsTheRest() throws Exception {
        boot();
        driver.join("Alice", false);
        driver.give("Alice", Material.STONE, 20);
        driver.give("Alice", Material.BEDROCK, 2);
        driver.command("Alice", "/sellgui");
        assertEquals(27, top("Alice").getSize());
        driver.put("Alice", 0, Material.STONE, 20);
        driver.put("Alice", 1, Material.BEDROCK, 2);
        driver.close("Alice");
        // Only the 20 stone are paid for, 10.0; the bedrock goes back to Alice on close, and the
        // message counts one item type.
        assertEquals(10.0, VaultPlugin.balance(alice()));
        assertEquals(0, count(Material.STONE));
        assertEquals(2, count(Material.BEDROCK));
        assertTrue(said("Alice").contains("Sold 1 item type(s) from the sell GUI."));

        driver.command("Alice", "/sellgui");
        driver.put("Alice", 0, Material.BEDROCK, 2);
        driver.close("Alice");
        assertEquals(2, count(Material.BEDROCK));
        // With nothing sellable inside, no money moves and the bedrock comes back.
        assertTrue(said("Alice").contains("No sellable items were found in the sell GUI. Items returned."));
    }

    @Test
    void sellGuiSellsWhatWasPutInAtTheEntrysPricePerItem() throws Exception {
        boot();
        driver.stop();
        YamlConfiguration ores = YamlConfiguration.loadConfiguration(dataFile("shops/ores.yml"));
        // Makes the diamond entry a bundle of 4, so the sell GUI has to split its price across
        // single diamonds.
        ores.set("items.diamond.item.amount", 4);
        ores.save(dataFile("shops/ores.yml"));

        boot();
        driver.join("Alice", false);
        driver.give("Alice", Material.DIAMOND, 5);
        driver.command("Alice", "/sellgui");
        driver.put("Alice", 0, Material.DIAMOND, 2);
        driver.close("Alice");
        // Two diamonds pay 12.5, or 6.25 each, a quarter of the 25.0 a full bundle of 4 is worth;
        // putting in fewer than a bundle doesn't stop the sale.
        assertEquals(12.5, VaultPlugin.balance(alice()));
        assertEquals(3, count(Material.DIAMOND));
    }

    @Test
    void sellGuiSellsThePartThatFitsBackIntoAFullInventory() throws Exception {
        boot();
        driver.join("Alice", false);
        driver.give("Alice", Material.STONE, 64);
        driver.command("Alice", "/sellgui");
        driver.put("Alice", 0, Material.STONE, 64);
        // 35 stacks of bedrock plus 30 stone leave no empty slot in Alice's inventory before the
        // GUI closes.
        driver.give("Alice", Material.BEDROCK, 35 * 64);
        driver.give("Alice", Material.STONE, 30);
        driver.close("Alice");
        // 17.0 at 0.5 each means 34 stone were sold; Alice ends with 60 stone, her 30 plus 30 that
        // came back.
        assertEquals(17.0, VaultPlugin.balance(alice()));
        assertEquals(60, count(Material.STONE));
    }

    @Test
    void sellCommandNamesAndTypeComeFromTheConfig() throws Exception {
        boot();
        driver.stop();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        // SUB_COMMAND moves sell under /infiniteshops, and the other keys rename sellall and
        // sellgui.
        config.set("sell_command_type", "SUB_COMMAND");
        config.set("sell_command", "vendre");
        config.set("sellall_command", "va");
        config.set("sellgui_command", "vg");
        config.set("sellgui_size", 20);
        config.save(dataFile("config.yml"));

        boot();
        driver.join("Alice", false);
        driver.hand("Alice", Material.STONE, 10);
        driver.command("Alice", "/sell hand 4");
        driver.command("Alice", "/sellall");
        // The old names no longer sell anything, so the balance stays at 0.0.
        assertEquals(0.0, VaultPlugin.balance(alice()));
        driver.command("Alice", "/infiniteshops vendre hand 4");
        assertEquals(2.0, VaultPlugin.balance(alice()));
        driver.command("Alice", "/va");
        // The renamed sell-all takes the 6 stone left in hand, 3.0 more.
        assertEquals(5.0, VaultPlugin.balance(alice()));
        driver.command("Alice", "/vg");
        // A configured size of 20 gives an 18-slot view, the multiple of 9 just below it.
        assertEquals(18, top("Alice").getSize());
    }

    @Test
    void sellRefusesWhatItCannotSell() throws Exception {
        boot();
        driver.join("Alice", false);
        // From the console the command is refused, because only players can sell.
        driver.console("sell hand 1");
        assertTrue(driver.server().console().messages().toString().contains("only by players"));

        // Each command from here should fail with its own message; all are checked together at the
        // end from the collected chat.
        driver.command("Alice", "/sell hand 1");
        driver.command("Alice", "/sell");
        driver.hand("Alice", Material.STONE, 10);
        // 11 is more than the 10 held, and x is not a number; both give the 1-to-10 range message,
        // which is why it must appear exactly twice.
        driver.command("Alice", "/sell hand 11");
        driver.command("Alice", "/sell hand x");
        driver.command("Alice", "/sell all diamond");
        driver.perm("Alice", "infiniteshops.sell", false);
        driver.command("Alice", "/sell hand 1");
        driver.command("Alice", "/sellgui");
        // Without infiniteshops.sell the GUI doesn't open, so the top view is still the player's
        // own crafting grid.
        assertEquals(InventoryType.CRAFTING, top("Alice").getType());
        driver.perm("Alice", "infiniteshops.sell", true);
        driver.hand("Alice", Material.BEDROCK, 1);
        driver.command("Alice", "/sell hand 1");
        driver.command("Alice", "/sell all");
        String said = said("Alice");
        assertTrue(said.contains("No item to sell in your hand"));
        assertTrue(said.contains("Valid usage: /sell hand <amount>"));
        assertTrue(said.contains("please specify an amount between 1 and 10"));
        // Splitting with limit -1 keeps trailing empty parts, so the number of pieces minus one is
        // the exact count of the phrase.
        assertEquals(2, said.split("between 1 and 10", -1).length - 1);
        assertTrue(said.contains("No items in your inventory matches material or item id diamond!"));
        assertTrue(said.contains("You don't have permission!"));
        assertTrue(said.contains("No valid category has your item listed for sell!"));
        assertTrue(said.contains("No items in your inventory matches with any shop item!"));
        assertFalse(said.contains("You sold"));
        assertEquals(0.0, VaultPlugin.balance(alice()));
    }

    @Test
    void perCategorySellPermissionsSkipClosedCategories() throws Exception {
        boot();
        driver.stop();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        // With per-category permissions on, the blocks category, where stone is listed, needs
        // test.blocks before it will sell.
        config.set("per_category_sell_permissions", true);
        config.save(dataFile("config.yml"));
        YamlConfiguration blocks = YamlConfiguration.loadConfiguration(dataFile("shops/blocks.yml"));
        blocks.set("permission", "test.blocks");
        blocks.save(dataFile("shops/blocks.yml"));

        boot();
        driver.join("Alice", false);
        driver.hand("Alice", Material.STONE, 10);
        driver.command("Alice", "/sell hand 4");
        driver.command("Alice", "/sell all");
        // Neither the hand sale nor sell all pays while the permission is missing.
        assertEquals(0.0, VaultPlugin.balance(alice()));
        driver.perm("Alice", "test.blocks", true);
        driver.command("Alice", "/sell hand 4");
        // Once the permission is granted, the same 4 stone sell for 2.0.
        assertEquals(2.0, VaultPlugin.balance(alice()));
    }
}
