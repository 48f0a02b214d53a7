/*
 * Builds a 27-slot menu at construction in a fixed order: glass in every slot, then the five
 * setting buttons, then the back arrow. The current values come from the DailyShopManager's player
 * data for this player's UUID. handleClick takes a slot index of this inventory, flips the
 * matching boolean, saves and redraws the buttons. The back slot instead hands the player to a new
 * DailyShopMainMenu without saving. One instance serves one player and keeps its inventory for
 * reuse.
 */
package me.pm2.infiniteshops.dailyshop;

import java.util.ArrayList;
import java.util.List;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.SoundUtils;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Chest menu of one player's daily shop settings. Each button switches one setting of the
 * player's data and saves it at once; the button shows lime dye when on and gray dye when off.
 */
public class SettingsGUI implements InventoryHolder {

    private final InfiniteShops plugin;
    private final Player player;
    private final DailyShopManager manager;
    private final Inventory inventory;

    /**
     * Three rows of nine: slots 11 to 15 are the middle five of the second row, with 13 at its
     * centre, and 22 is the centre of the bottom row.
     */
    private static final int INVENTORY_SIZE = 27;
    private static final int NOTIFICATIONS_SLOT = 11;
    private static final int AUTO_OPEN_SLOT = 12;
    private static final int SOUND_EFFECTS_SLOT = 13;
    private static final int WISHLIST_ALERTS_SLOT = 14;
    private static final int FLASH_SALE_ALERTS_SLOT = 15;
    private static final int BACK_SLOT = 22;

    public SettingsGUI(InfiniteShops plugin, Player player) {
        this.plugin = plugin;
        this.player = player;
        this.manager = plugin.getManager(DailyShopManager.class);
        this.inventory = Bukkit.createInventory(this, INVENTORY_SIZE, ColorUtils.format("&cShop Settings"));

        setupGUI();
    }

    /**
     * Order matters: fillBorder covers every slot, so the buttons have to come after it or glass
     * would hide them.
     */
    private void setupGUI() {
        fillBorder();
        addSettingButtons();
        addBackButton();
    }

    /**
     * Every slot gets glass; the setting and back buttons are written over afterwards.
     */
    private void fillBorder() {
        Material borderMat = DailyShopMainMenu.parseMaterial(manager.getBorderMaterial(), Material.BLACK_STAINED_GLASS_PANE);
        ItemStack borderGlass = DailyShopMainMenu.createItem(borderMat, "&8", null);

        for (int i = 0; i < INVENTORY_SIZE; i++) {
            inventory.setItem(i, borderGlass);
        }
    }

    /**
     * Reads the player data on every call, so a redraw after a click shows the new values.
     */
    private void addSettingButtons() {
        DailyShopPlayerData playerData = manager.getPlayerData(player.getUniqueId());

        addSettingButton(NOTIFICATIONS_SLOT, "Notifications", playerData.isNotifications(),
                "&7Shop messages such as", "&7wishlist alerts");
        addSettingButton(AUTO_OPEN_SLOT, "Auto Open", playerData.isAutoOpen(),
                "&7Open the shop when", "&7new items arrive");
        addSettingButton(SOUND_EFFECTS_SLOT, "Sound Effects", playerData.isSoundEffects(),
                "&7Play sounds for", "&7shop alerts");
        addSettingButton(WISHLIST_ALERTS_SLOT, "Wishlist Alerts", playerData.isWishlistAlerts(),
                "&7Tell me when a wishlist", "&7item is in the shop");
        addSettingButton(FLASH_SALE_ALERTS_SLOT, "Flash Sale Alerts", playerData.isFlashSaleAlerts(),
                "&7Tell me when a", "&7flash sale starts");
    }

    /**
     * Icon, title mark and status line all follow the enabled flag; for example, enabled true with
     * the name Auto Open gives lime dye titled "&a&l✔ Auto Open" and the line "&7Status:
     * &aEnabled".
     */
    private void addSettingButton(int slot, String name, boolean enabled, String line1, String line2) {
        List<String> lore = new ArrayList<>();
        lore.add(line1);
        lore.add(line2);
        lore.add("");
        lore.add("&7Status: " + (enabled ? "&aEnabled" : "&cDisabled"));
        lore.add("");
        lore.add("&e▸ Click to toggle");

        ItemStack button = DailyShopMainMenu.createItem(enabled ? Material.LIME_DYE : Material.GRAY_DYE,
                (enabled ? "&a&l✔ " : "&c&l✖ ") + name, lore);
        inventory.setItem(slot, button);
    }

    private void addBackButton() {
        List<String> lore = new ArrayList<>();
        lore.add("&7Return to the shop");
        lore.add("");
        lore.add("&e▸ Click to go back");

        ItemStack back = DailyShopMainMenu.createItem(Material.ARROW, "&e&lBack", lore);
        inventory.setItem(BACK_SLOT, back);
    }

    /**
     * Each case flips the value it reads from freshly fetched player data; for example, clicking
     * slot 13 with sound effects on turns them off, saves, and redraws slot 13 as gray dye with a
     * disabled status.
     */
    public void handleClick(int slot) {
        DailyShopPlayerData playerData = manager.getPlayerData(player.getUniqueId());

        switch (slot) {
            case BACK_SLOT:
                // The menu is closed before the main menu is opened, and the return below skips
                // the save and redraw.
                player.closeInventory();
                new DailyShopMainMenu(plugin, player).open();
                return;

            case NOTIFICATIONS_SLOT:
                playerData.setNotifications(!playerData.isNotifications());
                break;

            case AUTO_OPEN_SLOT:
                playerData.setAutoOpen(!playerData.isAutoOpen());
                break;

            case SOUND_EFFECTS_SLOT:
                playerData.setSoundEffects(!playerData.isSoundEffects());
                break;

            case WISHLIST_ALERTS_SLOT:
                playerData.setWishlistAlerts(!playerData.isWishlistAlerts());
                break;

            case FLASH_SALE_ALERTS_SLOT:
                playerData.setFlashSaleAlerts(!playerData.isFlashSaleAlerts());
                break;

            // Glass or any slot without a button only plays the click sound; nothing is changed or
            // saved.
            default:
                // Border
                SoundUtils.playSnd(player, "daily_shop_click");
                return;
        }

        // Only a setting click gets here: save it and redraw the buttons.
        manager.savePlayerData(player.getUniqueId());
        // Rewrites only the five setting slots of the same inventory, so the open view shows the
        // new state without reopening.
        addSettingButtons();
        SoundUtils.playSnd(player, "daily_shop_click");
    }

    public void open() {
        player.openInventory(inventory);
        SoundUtils.playSnd(player, "daily_shop_open");
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
