/*
 * Drives the shop menus by clicks and commands and checks titles, button slots, Vault money,
 * inventory counts and chat. Buttons are found by display name through slotNamed, and shop items
 * are clicked by raw slot. Several tests append YAML to a shop file or splice text into config.yml
 * between two boots. That text must match the file's indentation for the plug-in to read it as
 * intended. In the default blocks shop, stone sits in slot 10, buys for 2.0 and sells for 0.5
 * each.
 */
package me.pm2.infiniteshops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.plugins.VaultPlugin;

class ShopGuiTest extends StandinTest {

    private String title() {
        // Titles are compared with colour codes removed.
        return ChatColor.stripColor(driver.player("Alice").getOpenInventory().getTitle());
    }

    private void click(String name, ClickType type) {
        int slot = slotNamed("Alice", name);
        // The failure message names the button and the open title, so it shows which menu was open
        // when a name was missing.
        assertTrue(slot >= 0, name + " in " + title());
        driver.click("Alice", slot, type);
    }

    private void clickItem(int slot, ClickType type) {
        driver.click("Alice", slot, type);
    }

    private int count(Material material) {
        int amount = 0;
        for (ItemStack item : driver.player("Alice").getInventory().getContents()) {
            if (item != null && item.getType() == material) amount += item.getAmount();
        }
        return amount;
    }

    private double money() {
        return VaultPlugin.balance(driver.player("Alice"));
    }

    /** Boots once for the default files, appends the text to a data file, and boots again. */
    private void bootWith(String file, String text) throws Exception {
        boot();
        driver.stop();
        Files.writeString(dataFile(file).toPath(), text, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        boot();
        driver.join("Alice", false);
    }

    @Test
    void menusOpenAndTheirButtonsNavigate() throws Exception {
        boot();
        driver.join("Alice", false);
        driver.command("Alice", "/shop");
        // The main menu has no Back button.
        assertEquals(-1, slotNamed("Alice", "Back"));
        click("Blocks", ClickType.LEFT);
        assertEquals("Blocks", title());
        click("Back", ClickType.LEFT);
        assertEquals("Shop", title());

        driver.command("Alice", "/infiniteshops ores");
        assertEquals("Ores", title());
        driver.command("Alice", "/shop blocks");
        click("Close", ClickType.LEFT);
        // A crafting top view means no shop menu is left open.
        assertEquals(InventoryType.CRAFTING, top("Alice").getType());

        driver.command("Alice", "/shop nosuch");
        // An unknown shop name gives the usage text instead of opening anything.
        assertTrue(said("Alice").contains("Usage: /shop [shop name]"));
    }

    @Test
    void pageButtonsAndCategoryPermissions() throws Exception {
        // Appends a two-space-indented button to blocks.yml that opens the menu named blocks2,
        // whose title is More Blocks.
        bootWith("shops/blocks.yml", "  next:\n    itemType: BUTTON\n    display_item:\n      material: ARROW\n"
                + "      name: Next\n    button:\n      action: OPEN_MENU\n      value: blocks2\n    slot: 25\n");
        driver.command("Alice", "/shop blocks");
        click("Next", ClickType.LEFT);
        assertEquals("More Blocks", title());

        // permission and replacer are written at the top level of blocks.yml, then the server
        // restarts to read them.
        Files.writeString(dataFile("shops/blocks.yml").toPath(), "permission: shop.blocks\nreplacer:\n  material: BARRIER\n",
                StandardOpenOption.APPEND);
        driver.stop();
        boot();
        driver.join("Alice", false);
        driver.command("Alice", "/shop blocks");
        assertTrue(said("Alice").contains("You don't have permission to open this shop!"));
        driver.command("Alice", "/shop");
        // Without the permission, no slot in the main menu carries the Blocks name.
        assertEquals(-1, slotNamed("Alice", "Blocks"));
        driver.perm("Alice", "shop.blocks", true);
        driver.command("Alice", "/shop blocks");
        assertEquals("Blocks", title());
    }

    @Test
    void leftClickBuysThroughTheBuyAndStackMenus() throws Exception {
        boot();
        driver.join("Alice", false);
        VaultPlugin.setBalance(driver.player("Alice"), 300);
        driver.command("Alice", "/shop blocks");
        // A left click on stone opens its buy view, where +8 and +1 raise the amount from 1 to 10,
        // and slot 13 confirms.
        clickItem(10, ClickType.LEFT);
        assertEquals("Buy stone", title());
        click("+8", ClickType.LEFT);
        click("+1", ClickType.LEFT);
        clickItem(13, ClickType.LEFT);
        // 10 stone at 2.0 cost 20.0, taking 300 down to 280, and the buy view stays open with its
        // buttons.
        assertEquals(280.0, money());
        assertTrue(slotNamed("Alice", "+8") >= 0);
        assertEquals(10, count(Material.STONE));

        click("Buy stacks", ClickType.LEFT);
        click("2 stack(s)", ClickType.LEFT);
        // Two stacks are 128 stone for 256.0, leaving 24.0 and 10 + 128 = 138 stone.
        assertEquals(24.0, money());
        assertEquals(138, count(Material.STONE));
        click("2 stack(s)", ClickType.LEFT);
        assertEquals(24.0, money());
        // The repeat fails: 256.0 is needed and Alice is 256.0 − 24.0 = 232.0 short, so nothing
        // changes.
        assertTrue(said("Alice").contains("You do not have enough money, you need 256.0$ and are 232.0$ short."));
    }

    @Test
    void rightClickSellsAndShiftRightSellsAll() throws Exception {
        boot();
        driver.join("Alice", false);
        driver.command("Alice", "/shop blocks");
        clickItem(10, ClickType.RIGHT);
        assertEquals("Sell stone", title());
        // With no stone, selling the default amount of 1 fails with the shortfall message.
        clickItem(13, ClickType.LEFT);
        assertTrue(said("Alice").contains("you need 1 stone and are 1 stone short"));

        driver.give("Alice", Material.STONE, 100);
        // A shift-click on raw slot 54 must leave all 100 stone with Alice.
        driver.click("Alice", 54, ClickType.SHIFT_LEFT);
        assertEquals(100, count(Material.STONE));
        click("+32", ClickType.LEFT);
        // +32 makes 33 stone, 16.5 at 0.5 each; one stack of 64 then adds 32.0, leaving 3 stone.
        clickItem(13, ClickType.LEFT);
        assertEquals(16.5, money());
        click("Sell stacks", ClickType.LEFT);
        click("1 stack(s)", ClickType.LEFT);
        assertEquals(48.5, money());
        driver.close("Alice");
        // Each close brings back the previous menu two ticks later: first the sell view, then
        // Blocks.
        driver.tick(2);
        assertEquals("Sell stone", title());
        driver.close("Alice");
        driver.tick(2);
        assertEquals("Blocks", title());
        assertTrue(slotNamed("Alice", "Close") >= 0);

        clickItem(10, ClickType.SHIFT_RIGHT);
        // Shift-right on the shop item sells the last 3 stone for 1.5 and keeps the Blocks menu
        // open.
        assertEquals(50.0, money());
        assertEquals(0, count(Material.STONE));
        assertTrue(slotNamed("Alice", "Close") >= 0);
    }

    @Test
    void shiftRightSellsABundleEntryPerItem() throws Exception {
        // An emerald entry sold in bundles of 16 for 32, so 2.0 per emerald.
        bootWith("shops/gems.yml", "name: Gems\nsize: 3\ncategory_display_item: EMERALD\nitems:\n  emerald:\n    itemType: ITEM\n"
                + "    display_item:\n      material: EMERALD\n    item:\n      material: EMERALD\n      amount: 16\n"
                + "    shop:\n      ecoType: VAULT\n      buyPrice: 64\n      sellPrice: 32\n    slot: 10\n");
        driver.give("Alice", Material.EMERALD, 63);
        driver.command("Alice", "/shop gems");
        clickItem(10, ClickType.SHIFT_RIGHT);
        // All 63 emeralds sell for 63 × 2.0 = 126.0, including the 15 that don't fill a bundle.
        assertEquals(126.0, money());
        assertEquals(0, count(Material.EMERALD));
    }

    @Test
    void anItemWhoseNameHoldsADollarSignIsBought() throws Exception {
        // The bought item's name holds a dollar sign followed by a digit, and the purchase message
        // must print it unchanged.
        bootWith("shops/bills.yml", "name: Bills\nsize: 3\ncategory_display_item: PAPER\nitems:\n  bill:\n    itemType: ITEM\n"
                + "    display_item:\n      material: PAPER\n    item:\n      material: PAPER\n      name: 'Bill $5'\n"
                + "    shop:\n      ecoType: VAULT\n      buyPrice: 10\n    slot: 10\n");
        VaultPlugin.setBalance(driver.player("Alice"), 100);
        driver.command("Alice", "/shop bills");
        clickItem(10, ClickType.LEFT);
        clickItem(13, ClickType.LEFT);
        // 100 minus the buy price of 10 leaves 90, for one paper.
        assertEquals(90.0, money());
        assertEquals(1, count(Material.PAPER));
        assertTrue(said("Alice").contains("Bill $5"));
    }

    @Test
    void anEnchantIsNotSoldOverAHigherLevelOfIt() throws Exception {
        boot();
        driver.join("Alice", false);
        VaultPlugin.setBalance(driver.player("Alice"), 1000);
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        // The held sword already carries Sharpness 3; clicking the enchantment shop's first entry
        // must leave that level and charge nothing.
        sword.addUnsafeEnchantment(Enchantment.SHARPNESS, 3);
        driver.player("Alice").getInventory().setItemInMainHand(sword);
        driver.command("Alice", "/shop enchantment");
        clickItem(10, ClickType.LEFT);
        assertEquals(3, driver.player("Alice").getInventory().getItemInMainHand().getEnchantmentLevel(Enchantment.SHARPNESS));
        assertEquals(1000.0, money());
    }

    @Test
    void searchButtonPromptsAndListsMatches() throws Exception {
        boot();
        driver.stop();
        // Splices a search button under buttons: in config.yml, placed in the last slot of every
        // category.
        String config = Files.readString(dataFile("config.yml").toPath()).replace("buttons:\n",
                "buttons:\n  search:\n    display_item: COMPASS\n    name: Search\n    slot: 'LAST'\n    action: SEARCH\n    categories: ALL\n");
        Files.writeString(dataFile("config.yml").toPath(), config);
        boot();
        driver.join("Alice", false);
        driver.command("Alice", "/shop");
        click("Search", ClickType.LEFT);
        assertTrue(said("Alice").contains("Type your search in chat"));
        // Typing cancel ends the prompt without searching.
        driver.chat("Alice", "cancel");
        assertTrue(said("Alice").contains("Search cancelled."));

        driver.command("Alice", "/shop armor");
        click("Search", ClickType.LEFT);
        driver.chat("Alice", "ingot");
        // A tick passes before the results view is checked.
        driver.tick(1);
        assertEquals("Search: ingot", title());
        assertEquals(Material.IRON_INGOT, top("Alice").getItem(10).getType());
        assertEquals(Material.GOLD_INGOT, top("Alice").getItem(11).getType());
        // The search text is taken by the prompt and not broadcast as chat.
        assertFalse(said("Alice").contains("<Alice> ingot"));
        clickItem(10, ClickType.LEFT);
        // Clicking a result opens the same buy view as clicking it from its category.
        assertEquals("Buy iron ingot", title());
    }

    @Test
    void aButtonForOneCategoryKeepsTheCategorysOtherButtons() throws Exception {
        boot();
        driver.stop();
        // Inserts an ore_close button just before the top-level actions key, indented into the
        // section above it and limited to the ores category at slot 10.
        String config = Files.readString(dataFile("config.yml").toPath()).replace("\nactions:\n",
                "\n  ore_close:\n    display_item: EMERALD\n    name: Ore close\n    slot: 'LAST'\n    action: CLOSE\n    categories:\n      ores: 10\nactions:\n");
        Files.writeString(dataFile("config.yml").toPath(), config);
        boot();
        driver.join("Alice", false);
        driver.command("Alice", "/shop ores");
        // The ores-only button takes slot 10, while Back and Close keep slots 18 and 22.
        assertEquals(10, slotNamed("Alice", "Ore close"));
        assertEquals(18, slotNamed("Alice", "Back"));
        assertEquals(22, slotNamed("Alice", "Close"));
    }

    @Test
    void experiencePricesUseLevels() throws Exception {
        // ecoType EXP with a price of 5L charges levels.
        bootWith("shops/xp.yml", "name: XP\nsize: 3\ncategory_display_item: EXPERIENCE_BOTTLE\nitems:\n  bottle:\n"
                + "    itemType: ITEM\n    display_item:\n      material: EXPERIENCE_BOTTLE\n    item:\n"
                + "      material: EXPERIENCE_BOTTLE\n    shop:\n      ecoType: EXP\n      buyPrice: 5L\n    slot: 10\n");
        driver.player("Alice").setLevel(7);
        driver.command("Alice", "/shop xp");
        clickItem(10, ClickType.LEFT);
        clickItem(13, ClickType.LEFT);
        // 7 levels minus 5 leaves 2, and one bottle is received.
        assertEquals(2, driver.player("Alice").getLevel());
        assertEquals(1, count(Material.EXPERIENCE_BOTTLE));
        clickItem(13, ClickType.LEFT);
        // The second buy needs 5 levels with only 2 left, so Alice is 3 short; the extra argument
        // prints the chat if the check fails.
        assertTrue(said("Alice").contains("you need 5 XPL and are 3 XPL short."), said("Alice"));
    }
}
