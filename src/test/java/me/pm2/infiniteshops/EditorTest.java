/*
 * Drives the shop editor on a simulated server through its menus and chat prompts, then checks
 * chat replies, the saved shops/ores.yml and the live state held by ShopEditor. bootEditor puts a
 * new ShopEditor into the plugin, registers the editor listeners and the editor subcommand, and
 * joins Alice; every test calls it (or boot) before anything else. click resolves each item name
 * against Alice's current view and left-clicks it, so one call can walk a chain of menus. type
 * sends chat and then advances ticks so the editor can handle the answer it is waiting for.
 */
package me.pm2.infiniteshops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import java.util.List;

import me.pm2.infiniteshops.commands.sub.EditorSubCommand;
import me.pm2.infiniteshops.listeners.ShopEditorListeners;
import me.pm2.infiniteshops.shops.editor.ShopEditor;
import me.pm2.infiniteshops.shops.gamble.GambleLoad;
import me.pm2.infiniteshops.shops.gamble.items.GambleItem;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The Premium shop editor, wired as InfiniteShops does once the edition check has passed. */
class EditorTest extends StandinTest {

    /**
     * boot() runs first because every later step reads plugin(). The shopEditor field is not
     * public, so it is written by reflection. The editor is stored before the listeners and the
     * subcommand are built, so it is already on the plugin when they are created.
     */
    private void bootEditor() throws Exception {
        boot();
        Field field = InfiniteShops.class.getDeclaredField("shopEditor");
        field.setAccessible(true);
        field.set(plugin(), new ShopEditor(plugin()));
        plugin().registerListener(new ShopEditorListeners(plugin()));
        plugin().getShopsCommand().registerSubCommand(new EditorSubCommand(plugin()));
        // The true flag is what separates Alice from Bob in editorCommandRules, where Bob joins
        // with false and is refused the editor.
        driver.join("Alice", true);
    }

    /**
     * Names are looked up one at a time after the previous click, because each click may open a
     * new view. A name that is not in the view makes slotNamed return a negative slot, and the
     * assertion then fails with that name.
     */
    private void click(String... names) {
        for (String name : names) {
            int slot = slotNamed("Alice", name);
            assertTrue(slot >= 0, name + " not in view");
            driver.click("Alice", slot, ClickType.LEFT);
        }
    }

    /**
     * The tick count is the time the editor is given to read the chat line before the test goes
     * on; each test picks its own count.
     */
    private void type(String text, int ticks) {
        driver.chat("Alice", text);
        driver.tick(ticks);
    }

    /**
     * Reloads the file from disk on every call, so it shows only what a save actually wrote.
     */
    private YamlConfiguration ores() {
        return YamlConfiguration.loadConfiguration(dataFile("shops/ores.yml"));
    }

    /**
     * The two ticks after "Edit items" let the item list open before "coal" is looked up in it.
     */
    private void openCoal() {
        driver.command("Alice", "/is editor");
        click("Edit category", "Ores", "Edit items");
        driver.tick(2);
        click("coal");
    }

    @Test
    void changesAnItemPriceAndSavesTheCategoryFile() throws Exception {
        bootEditor();
        openCoal();
        click("Set EcoType", "Set Buy Price");
        // A value that does not parse as a double is answered with an error, and the prompt stays
        // open, so the next line, 50, is still taken as the buy price.
        type("abc", 2);
        assertTrue(said("Alice").contains("This value is an invalid double"));
        type("50", 2);
        // The file and the live category are checked only after the whole chain: EcoType, item,
        // back to the category, then the category save.
        click("Save EcoType", "Save Item", "Back", "Save category");

        assertTrue(said("Alice").contains("Shop category with id ores has been saved!"));
        assertEquals(50.0, ores().getDouble("items.coal.shop.buyPrice"));
        // The new price must reach both the file on disk and the category held by the plugin's
        // shop inventory.
        assertEquals(50.0, plugin().getShopInventory().getShopCategory("ores").getItem("coal").getPrices().getBuyPrice());
    }

    @Test
    void setsLimitedStockAndLimitedSellOfAnItem() throws Exception {
        bootEditor();
        openCoal();
        click("Set limited stock", "Set limited stock amount");
        // Zero is refused because the amount must be at least 1, and the message shows the
        // rejected value in brackets.
        type("0", 1);
        assertTrue(said("Alice").contains("This number is invalid or lower than 1 (0)"));
        type("10", 45);
        click("Set reset time");
        type("3600", 45);
        click("Set limited sell", "Set limited sell amount");
        type("5", 105);
        click("Set limited sell reset time");
        type("60", 105);
        click("Save Item", "Back", "Save category");

        // Each typed value ends up under its own key below items.coal: limited_stock 10,
        // reset_time 3600, limited_sell 5 and sell_reset_time 60.
        YamlConfiguration ores = ores();
        assertEquals(10, ores.getInt("items.coal.limited_stock"));
        assertEquals(3600, ores.getInt("items.coal.reset_time"));
        assertEquals(5, ores.getInt("items.coal.limited_sell"));
        assertEquals(60, ores.getInt("items.coal.sell_reset_time"));
    }

    @Test
    void removingAFillerFromTheMainMenuKeepsItsCategories() throws Exception {
        bootEditor();
        driver.command("Alice", "/is editor");
        click("Edit main page", "Edit shop design");
        // The filler in slot 0 is clicked by its number; afterwards slot 0 must be empty in /shop
        // while slot 1 keeps its gray pane.
        driver.click("Alice", 0, ClickType.LEFT);
        click("Delete current filler");
        // The view is closed and the editor reopened before saving, which checks that the filler
        // deletion survives leaving the menu.
        driver.close("Alice");
        driver.command("Alice", "/is editor");
        click("Edit main page", "Save changes");

        driver.command("Alice", "/shop");
        assertNull(top("Alice").getItem(0));
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, top("Alice").getItem(1).getType());
        // The categories keep their slots, Ores at 21 and Armor at 10, after the filler is
        // removed.
        assertEquals(21, slotNamed("Alice", "Ores"));
        assertEquals(10, slotNamed("Alice", "Armor"));
    }

    @Test
    void editorCommandRules() throws Exception {
        bootEditor();
        driver.join("Bob", false);
        driver.command("Bob", "/is editor");
        assertTrue(said("Bob").contains("You don't have permission!"));
        // Alice holds nothing at this point, so add_item is refused with the empty-hand message;
        // the next two commands test an unknown category and an unknown item id.
        driver.command("Alice", "/is editor add_item ores");
        driver.command("Alice", "/is editor remove_item nope coal");
        driver.command("Alice", "/is editor remove_item ores zzz");
        String said = said("Alice");
        assertTrue(said.contains("You don't have any item in your main or off hand!"));
        assertTrue(said.contains("Invalid category specified!"));
        assertTrue(said.contains("No items with id zzz found into shop category ores"));

        // remove_item with an exact id writes the removal to ores.yml at once, with no save click
        // in the menu.
        driver.command("Alice", "/is editor remove_item ores coal");
        assertFalse(ores().contains("items.coal"));
        // "ingot" matches more than one item, so a chooser opens that lists both the iron and the
        // gold ingot.
        driver.command("Alice", "/is editor remove_item ores ingot");
        String view = String.join("\n", driver.inv("Alice"));
        assertTrue(view.contains("Choose item to remove") && view.contains("IRON_INGOT") && view.contains("GOLD_INGOT"));
    }

    @Test
    void categoryEditorShowsNoChangesAndEndsTheLoreEditorAsClicked() throws Exception {
        bootEditor();
        Player alice = driver.player("Alice");
        ShopEditor editor = plugin().getShopEditor();
        driver.command("Alice", "/is editor");
        click("Edit category", "Ores");
        // A category that has just been opened has nothing to undo.
        assertTrue(String.join("\n", driver.inv("Alice")).contains("No changes to reverse"));

        click("Set shop category lore");
        type("Rocks", 1);
        // Confirming stores the typed line, so the lore becomes ["Rocks"]; the later cancel must
        // leave it unchanged.
        driver.command("Alice", "/%secret_confirm_lore%");
        driver.tick(2);
        click("Set shop category lore");
        driver.command("Alice", "/%secret_cancel_lore%");
        driver.tick(2);
        assertEquals(List.of("Rocks"), editor.getFromCreator(alice).getLore());
        click("Set shop category lore");
        // Deleting clears the lore to null and also ends the chat task, so the later "hello" is
        // not read as input and hasTask turns false.
        driver.command("Alice", "/%secret_delete_lore%");
        driver.tick(2);
        type("hello", 2);
        assertFalse(editor.hasTask(alice));
        assertNull(editor.getFromCreator(alice).getLore());

        click("Edit items");
        driver.tick(2);
        // The same delete command must also end the lore task of an item's ItemStack editor.
        click("coal", "Set ItemStack", "Set lore");
        driver.command("Alice", "/%secret_delete_lore%");
        driver.tick(2);
        type("hello", 2);
        assertFalse(editor.hasTask(alice));
    }

    @Test
    void itemFrameSelectorSearchesByEcoTypeAndSetsASellPriceAndCommands() throws Exception {
        bootEditor();
        Player alice = driver.player("Alice");
        ShopEditor editor = plugin().getShopEditor();
        // Opens the category editor straight into the selector mode; the search view it reaches
        // must leave no chat task pending.
        editor.loadCategoryEditor(alice, 0, "selector");
        click("Search Item", "Search by EcoType");
        driver.tick(2);
        assertTrue(driver.inv("Alice").get(0).contains("Search by EcoType"), driver.inv("Alice").get(0));
        assertFalse(editor.hasTask(alice));

        ShopCategory.ShopItemWrapper item = plugin().getShopInventory().getShopCategory("ores").getItem("coal").deepClone();
        // The coal item becomes Alice's current shop item and a sell-price task is started for
        // her, so typing 7 sets only the sell price, while the buy price keeps its loaded 5.0.
        editor.addShopItem(alice, item);
        editor.addTask(alice, "set_sell_price_selector", 30);
        type("7", 2);
        assertEquals(7.0, item.getPrices().getSellPrice());
        assertEquals(5.0, item.getPrices().getBuyPrice());
        assertTrue(said("Alice").contains("has set as sell price for ShopItemFrame"), said("Alice"));

        editor.addTask(alice, "set_commands_selector", 30);
        // Each line typed while the task runs is collected as a command; cancelling ends the task
        // but keeps "say hi", and the later "hello" is ignored.
        type("say hi", 1);
        driver.command("Alice", "/%secret_cancel_lore%");
        driver.tick(2);
        type("hello", 2);
        assertFalse(editor.hasTask(alice));
        assertEquals(List.of("say hi"), editor.getShopItem(alice).getCommand());
    }

    @Test
    void importedStacksOfOtherAmountsKeepTheirOwnSlots() throws Exception {
        bootEditor();
        driver.place("Alice", Material.CHEST, 0, 64, 0, null);
        Container chest = (Container) driver.player("Alice").getWorld().getBlockAt(0, 64, 0).getState();
        // Slots 0 and 2 hold 64 emeralds and slot 1 holds 32. The import merges equal stacks into
        // one item with the slot list [0, 2], while the 32-stack stays a separate item on slot 1.
        // That is why slots collects plain Objects.
        chest.getInventory().setItem(0, new ItemStack(Material.EMERALD, 64));
        chest.getInventory().setItem(1, new ItemStack(Material.EMERALD, 32));
        chest.getInventory().setItem(2, new ItemStack(Material.EMERALD, 64));
        driver.command("Alice", "/is editor");
        click("Edit category", "Ores", "Edit items");
        driver.tick(2);
        click("Import items from Container");
        // Right-clicking the chest picks it as the source, and /%confirm% starts the import.
        driver.click("Alice", 0, 64, 0, true, false);
        driver.command("Alice", "/%confirm%");
        driver.tick(2);
        List<Object> slots = new java.util.ArrayList<>();
        plugin().getShopEditor().getFromCreator(driver.player("Alice")).getItems().stream()
                .filter(i -> i.getMaterial() == Material.EMERALD).forEach(i -> slots.add(i.getSlot()));
        assertEquals(List.of(List.of(0, 2), 1), slots);
    }

    @Test
    void gambleItemKeepsItsChanceAndEditsItsOwnLoreAndEnchants() throws Exception {
        bootEditor();
        Player alice = driver.player("Alice");
        // Alice stands two blocks south of the sign, which hangs on the north face of the chest,
        // and looks at it so that gamble create targets this sign.
        driver.tp("Alice", "world", 0.5, 64, -2.5, 0, 0);
        driver.place("Alice", Material.CHEST, 0, 64, 0, null);
        driver.place("Alice", Material.OAK_WALL_SIGN, 0, 64, -1, BlockFace.NORTH);
        driver.look("Alice", 0, 64, -1);
        driver.command("Alice", "/infiniteshops gamble create");
        // What a sneaking left-click on the sign does once the edition check has passed.
        plugin().getManager(GambleLoad.class).addGambleSign(alice, (Sign) alice.getWorld().getBlockAt(0, 64, -1).getState());
        // Opens the gamble settings menu directly, without going through a click on the sign.
        plugin().getShopEditor().loadGambleInventorySettings(alice);
        click("Gamble Shop Items", "Create item", "Set to APPLE", "Set chance");
        // The typed 40 becomes the item's chance of 40.0.
        type("40", 41);
        click("Set display name");
        type("Lucky", 2);
        GambleItem item = ShopEditorListeners.getGambleShop(alice).getLastItemCreated();
        assertEquals(40.0, item.getChance());

        click("Set lore");
        type("shiny", 1);
        // After /%secret_lore_no% and then the confirm, the typed "shiny" is not applied, and the
        // item has no lore.
        driver.command("Alice", "/%secret_lore_no%");
        driver.command("Alice", "/%secret_confirm_lore%");
        driver.tick(2);
        assertFalse(ShopEditorListeners.getGambleShop(alice).getLastItemCreated().getItemStack().getItemMeta().hasLore());

        click("Set enchants", "Enable mending");
        // Enabling mending asks for a level, here 2; disabling it afterwards must remove the
        // enchantment and lead back to the gamble item creator.
        type("2", 2);
        click("Disable mending");
        item = ShopEditorListeners.getGambleShop(alice).getLastItemCreated();
        assertFalse(item.getItemStack().getEnchantments().containsKey(Enchantment.MENDING));
        assertTrue(slotNamed("Alice", "Back to Gamble Item Creator") >= 0, String.join("\n", driver.inv("Alice")));
    }

    @Test
    void itemRemoverPagesBackToTheFirstPage() throws Exception {
        // The first boot creates the data files; the server is then stopped so the file can be
        // edited before the editor boot reads it.
        boot();
        driver.stop();
        StringBuilder extra = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            // Thirty STONE entries named extra_0 to extra_29 are appended with a two-space indent,
            // so they join the section that ends the file; the remover finding them under "extra"
            // shows that this section is the item list.
            extra.append("  extra_").append(i).append(":\n    itemType: ITEM\n    display_item:\n      material: STONE\n")
                    .append("    item:\n      material: STONE\n");
        }
        java.nio.file.Files.writeString(dataFile("shops/ores.yml").toPath(), extra, java.nio.file.StandardOpenOption.APPEND);
        bootEditor();
        driver.command("Alice", "/is editor remove_item ores extra");
        // With 30 matches the first page shows 28 and the next page shows the other 2; going back
        // must show the full first page again.
        assertEquals(28, top("Alice").all(Material.STONE).size());
        click("Next page");
        assertEquals(2, top("Alice").all(Material.STONE).size());
        click("Previous page");
        assertEquals(28, top("Alice").all(Material.STONE).size());
    }
}
