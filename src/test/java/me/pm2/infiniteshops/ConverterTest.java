/*
 * Exercises the shop converter command end to end. Each test writes another plugin's YAML under
 * the server's plugins folder, boots, and runs "/infiniteshops convert" as Alice. It then checks
 * the result through commands, menu clicks, balances and the import report in the data folder. The
 * helpers share the test's driver: write places files, which must happen before boot, and run
 * clears a player's messages so only one command's replies come back. item renders one slot of the
 * open top inventory as text.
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

class ConverterTest extends StandinTest {

    /**
     * Resolves the path under the plugins folder and creates any missing parent directories. It
     * then writes the lines joined by newlines with a final newline, replacing an existing file.
     */
    private void write(String path, String... lines) throws Exception {
        Path file = folder.resolve("plugins").resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, String.join("\n", lines) + "\n");
    }

    /**
     * Clearing first makes the returned text hold only the replies to this command, not everything
     * said to the player earlier in the test.
     */
    private String run(String player, String line) {
        driver.player(player).messages().clear();
        driver.command(player, line);
        return said(player);
    }

    /**
     * Gives the Driver's text form of the item in a slot of the player's open top inventory;
     * assertions match its material prefix and lore text.
     */
    private String item(String player, int slot) {
        return Driver.describe(top(player).getItem(slot));
    }

    @Test
    void shopGuiPlusShopsAndMainMenuAreConverted() throws Exception {
        // The main menu is 27 slots with a single button at slot 11, named Tools with lore Buy
        // tools, that links to the shop called tools.
        write("ShopGUIPlus/config.yml", "shopMenuSize: 27", "shopMenuFillItem:", "  material: BLACK_STAINED_GLASS_PANE",
                "shopMenuItems:", "  '1':", "    shop: tools", "    slot: 11",
                "    item: {material: IRON_PICKAXE, name: '&7Tools', lore: ['&fBuy tools']}");
        // Item 1 has both prices, item 2 has no sellPrice, and item 3 is a shop_link whose target
        // is tools again.
        write("ShopGUIPlus/shops/tools.yml", "tools:", "  size: 27", "  items:",
                "    '1': {type: item, item: {material: IRON_PICKAXE, quantity: 1}, buyPrice: 10, sellPrice: 2, slot: 0}",
                "    '2': {type: item, item: {material: IRON_SHOVEL, quantity: 1}, buyPrice: 5, slot: 1}",
                "    '3': {type: shop_link, item: {material: ARROW, quantity: 1, name: '&7Again'}, slot: 2, link: {shop: tools}}");
        // Booting with ShopGUIPlus starts that plugin as well; badConvertRequests shows that
        // without it this converter is reported invalid.
        boot("ShopGUIPlus");
        driver.join("Alice", true);
        // The converter is added once an async poll has seen ShopGUIPlus enabled.
        for (int i = 0; i < 100 && plugin().getConverter("shopguiplus") == null; i++) {
            Thread.sleep(50);
        }

        // Without the main menu, the new shop can be sold to at once.
        assertTrue(run("Alice", "/infiniteshops convert ShopGUIPlus").contains("ignoring main section"));
        // Selling one held pickaxe at the converted sellPrice of 2 must give a balance of exactly
        // 2.0, so Alice starts this test with none.
        driver.hand("Alice", Material.IRON_PICKAXE, 1);
        driver.command("Alice", "/sell hand 1");
        assertEquals(2.0, VaultPlugin.balance(driver.player("Alice")));

        // The trailing true also converts the main menu, so /shop now opens the converted 27-slot
        // menu with Tools at slot 11.
        assertTrue(run("Alice", "/infiniteshops convert ShopGUIPlus true").contains("with main menu too"));
        driver.command("Alice", "/shop");
        assertEquals(27, top("Alice").getSize());
        assertEquals(11, slotNamed("Alice", "Tools"));
        assertTrue(item("Alice", 11).contains("Buy tools"));
        // The click opens the tools shop, where the items keep their configured slots 0, 1 and 2.
        driver.click("Alice", 11, ClickType.LEFT);
        assertTrue(item("Alice", 0).startsWith("IRON_PICKAXE") && item("Alice", 0).contains("Buy: 10.0$"), item("Alice", 0));
        // Item 2 had no sellPrice, so its lore must show a buy price and no Sell line.
        assertTrue(item("Alice", 1).contains("Buy: 5.0$") && !item("Alice", 1).contains("Sell"), item("Alice", 1));
        // The link loads with its own item's target, not the first item's.
        assertEquals(2, slotNamed("Alice", "Again"));
    }

    /**
     * worth.yml lists three materials and bogusitem, which is not a material.
     */
    @Test
    void essentialsWorthBecomesASellShop() throws Exception {
        // A one-row page: its first slot holds the config's Back button.
        write("Essentials/worth.yml", "worth:", "  stone: 1", "  diamond: 100", "  cobblestone: 0.5", "  bogusitem: 3");
        boot();
        driver.join("Alice", true);
        assertTrue(run("Alice", "/infiniteshops convert essentialsworth").contains("ignoring main section"));
        driver.command("Alice", "/shop essentials_worth");
        // Diamond's worth of 100 becomes its sell price; a worth gives no buy price, so no Buy
        // line appears.
        assertTrue(item("Alice", 1).startsWith("DIAMOND") && item("Alice", 1).contains("Sell: 100.0$"), item("Alice", 1));
        assertFalse(item("Alice", 1).contains("Buy"));
        assertTrue(item("Alice", 2).startsWith("COBBLESTONE"));
        // The unknown name is skipped rather than failing the whole conversion, and is recorded in
        // import-report-essentialsworth.txt in the data folder.
        assertTrue(Files.readString(dataFile("import-report-essentialsworth.txt").toPath()).contains("Skipped 'bogusitem'"));
    }

    @Test
    void economyShopGuiSectionsAndMainMenuAreConverted() throws Exception {
        // The section file gives the Minerals main-menu button its slot 13. The shop file gives
        // one page of three rows: iron with buy and sell, gold with sell only, and NOT_A_THING,
        // which is no material.
        write("EconomyShopGUI/sections/Minerals.yml", "slot: 13", "title: '&bMinerals'", "economy: VAULT",
                "item: {material: DIAMOND_ORE, name: '&bMinerals'}");
        write("EconomyShopGUI/shops/Minerals.yml", "pages:", "  page1:", "    gui-rows: 3", "    items:",
                "      '1': {material: IRON_INGOT, buy: 20, sell: 4}", "      '2': {material: GOLD_INGOT, sell: 8}",
                "      '3': {material: NOT_A_THING, buy: 1}");
        boot();
        driver.join("Alice", true);
        assertTrue(run("Alice", "/infiniteshops convert EconomyShopGUI true").contains("with main menu too"));
        driver.command("Alice", "/shop");
        assertEquals(13, slotNamed("Alice", "Minerals"));
        driver.click("Alice", 13, ClickType.LEFT);
        assertTrue(item("Alice", 0).startsWith("IRON_INGOT") && item("Alice", 0).contains("Buy: 20.0$"), item("Alice", 0));
        assertTrue(item("Alice", 1).startsWith("GOLD_INGOT") && !item("Alice", 1).contains("Buy"), item("Alice", 1));
        // The invalid material is left out of the shop and named in the EconomyShopGUI import
        // report.
        assertTrue(Files.readString(dataFile("import-report-economyshopgui.txt").toPath()).contains("NOT_A_THING"));
    }

    /**
     * Covers the refusals. No argument lists the converters, and an unknown name is invalid.
     * ShopGUIPlus is invalid too, because its plugin was not booted here. Bob, joined with false
     * unlike Alice, lacks permission.
     */
    @Test
    void badConvertRequests() throws Exception {
        boot();
        driver.join("Alice", true);
        driver.join("Bob", false);
        assertTrue(run("Alice", "/infiniteshops convert").contains("Please choose one of these plugins"));
        assertTrue(run("Alice", "/infiniteshops convert nothing").contains("converter is invalid"));
        assertTrue(run("Alice", "/infiniteshops convert ShopGUIPlus").contains("converter is invalid"));
        assertTrue(run("Bob", "/infiniteshops convert essentialsworth").contains("You don't have permission"));
        // Without a worth.yml nothing is written.
        driver.command("Alice", "/infiniteshops convert essentialsworth");
        assertFalse(dataFile("shops/essentials_worth.yml").exists());
    }
}
