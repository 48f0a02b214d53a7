package me.pm2.infiniteshops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import me.pm2.infiniteshops.commands.sub.EditorSubCommand;
import me.pm2.infiniteshops.listeners.ShopEditorListeners;
import me.pm2.infiniteshops.shops.editor.ShopEditor;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

/** The Premium shop editor, wired as InfiniteShops does once the edition check has passed. */
class EditorTest extends StandinTest {

    private void bootEditor() throws Exception {
        boot();
        // The editor is put into the plugin's private field and its listener and subcommand are
        // registered by hand, the way the plugin does it in the Premium edition.
        Field field = InfiniteShops.class.getDeclaredField("shopEditor");
        field.setAccessible(true);
        field.set(plugin(), new ShopEditor(plugin()));
        plugin().registerListener(new ShopEditorListeners(plugin()));
        plugin().getShopsCommand().registerSubCommand(new EditorSubCommand(plugin()));
        driver.join("Alice", true);
    }

    private void click(String... names) {
        for (String name : names) {
            int slot = slotNamed("Alice", name);
            // Fails with the missing name instead of clicking slot -1.
            assertTrue(slot >= 0, name + " not in view");
            driver.click("Alice", slot, ClickType.LEFT);
        }
    }

    /**
     * Chat input is handled over later ticks, so each call waits the given number before the next
     * click.
     */
    private void type(String text, int ticks) {
        driver.chat("Alice", text);
        driver.tick(ticks);
    }

    private YamlConfiguration ores() {
        return YamlConfiguration.loadConfiguration(dataFile("shops/ores.yml"));
    }

    private void openCoal() {
        driver.command("Alice", "/is editor");
        click("Edit category", "Ores", "Edit items");
        // The item list is filled two ticks after it opens; clicking by name before then would
        // find nothing.
        driver.tick(2);
        click("coal");
    }

    @Test
    void changesAnItemPriceAndSavesTheCategoryFile() throws Exception {
        bootEditor();
        openCoal();
        click("Set EcoType", "Set Buy Price");
        type("abc", 2);
        assertTrue(said("Alice").contains("This value is an invalid double"));
        type("50", 2);
        click("Save EcoType", "Save Item", "Back", "Save category");

        assertTrue(said("Alice").contains("Shop category with id ores has been saved!"));
        assertEquals(50.0, ores().getDouble("items.coal.shop.buyPrice"));
        // Saving must update both the category file and the category already loaded.
        assertEquals(50.0, plugin().getShopInventory().getShopCategory("ores").getItem("coal").getPrices().getBuyPrice());
    }

    @Test
    void setsLimitedStockAndLimitedSellOfAnItem() throws Exception {
        bootEditor();
        openCoal();
        click("Set limited stock", "Set limited stock amount");
        // 0 is refused, and the next input must still be taken as the amount.
        type("0", 1);
        assertTrue(said("Alice").contains("This number is invalid or lower than 1 (0)"));
        // Each wait must cover the editor's return to a view with the next button, since click
        // fails when a name is not shown.
        type("10", 45);
        click("Set reset time");
        type("3600", 45);
        click("Set limited sell", "Set limited sell amount");
        type("5", 105);
        click("Set limited sell reset time");
        type("60", 105);
        click("Save Item", "Back", "Save category");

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
        // Slot 0 of the main menu holds a filler.
        driver.click("Alice", 0, ClickType.LEFT);
        click("Delete current filler");
        driver.close("Alice");
        driver.command("Alice", "/is editor");
        // The removal survives closing the editor and is only written by Save changes.
        click("Edit main page", "Save changes");

        driver.command("Alice", "/shop");
        assertNull(top("Alice").getItem(0));
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, top("Alice").getItem(1).getType());
        // The categories keep their slots while slot 1 keeps its filler.
        assertEquals(21, slotNamed("Alice", "Ores"));
        assertEquals(10, slotNamed("Alice", "Armor"));
    }

    @Test
    void editorCommandRules() throws Exception {
        bootEditor();
        driver.join("Bob", false);
        driver.command("Bob", "/is editor");
        assertTrue(said("Bob").contains("You don't have permission!"));
        // Alice holds nothing, so add_item is refused.
        driver.command("Alice", "/is editor add_item ores");
        driver.command("Alice", "/is editor remove_item nope coal");
        driver.command("Alice", "/is editor remove_item ores zzz");
        String said = said("Alice");
        assertTrue(said.contains("You don't have any item in your main or off hand!"));
        assertTrue(said.contains("Invalid category specified!"));
        assertTrue(said.contains("No items with id zzz found into shop category ores"));

        driver.command("Alice", "/is editor remove_item ores coal");
        assertFalse(ores().contains("items.coal"));
        // 'ingot' matches several items, so a chooser opens instead of removing one.
        driver.command("Alice", "/is editor remove_item ores ingot");
        String view = String.join("\n", driver.inv("Alice"));
        assertTrue(view.contains("Choose item to remove") && view.contains("IRON_INGOT") && view.contains("GOLD_INGOT"));
    }
}
