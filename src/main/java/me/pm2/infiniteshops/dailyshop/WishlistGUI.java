/*
 * Builds a 54-slot menu in a fixed order: glass everywhere, then the wishlisted items, then the
 * info, clear and back buttons. It uses the DailyShopManager's pools, rotations and player data
 * for this player's UUID. shownItems records which item went into which ITEM_SLOTS position, and
 * handleClick reads it back to turn a slot into an item. After a removal or a clear, refreshGUI
 * wipes and rebuilds the whole inventory, so every redraw reads the player data anew. The back
 * slot hands the player to a new DailyShopMainMenu.
 */
package me.pm2.infiniteshops.dailyshop;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.SoundUtils;
import me.pm2.infiniteshops.utils.managers.Eval;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Chest view of one player's wishlist. Each wishlisted id is looked up in the daily pool, then in
 * the weekly pool; ids found in neither are not shown. Items in the player's current daily or
 * weekly rotation are marked as on offer. Clicking an item removes it from the wishlist.
 */
public class WishlistGUI implements InventoryHolder {

    private final InfiniteShops plugin;
    private final Player player;
    private final DailyShopManager manager;
    private final Inventory inventory;

    /**
     * Six rows: slot 4 is the centre of the top row, 49 the centre of the bottom row and 50 just
     * right of it. EMPTY_SLOT 22 is also ITEM_SLOTS[10], but the placeholder is only drawn when no
     * item is shown, so the two never meet.
     */
    private static final int INVENTORY_SIZE = 54;
    private static final int INFO_SLOT = 4;
    private static final int EMPTY_SLOT = 22;
    private static final int BACK_SLOT = 49;
    private static final int CLEAR_SLOT = 50;

    /**
     * Rows 1-4, columns 1-7: 28 slots, more than the 20 ids a wishlist can hold. Index i of
     * shownItems is drawn in ITEM_SLOTS[i], and handleClick maps back the same way.
     */
    private static final int[] ITEM_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };

    /**
     * Rebuilt on each draw. Skipped ids take no position, so index i is the i-th item found, not
     * the i-th wishlist id; for example, wishlist [a, x, b] with x in neither pool draws a in slot
     * 10 and b in slot 11.
     */
    private final List<DailyShopItem> shownItems = new ArrayList<>();

    public WishlistGUI(InfiniteShops plugin, Player player) {
        this.plugin = plugin;
        this.player = player;
        this.manager = plugin.getManager(DailyShopManager.class);
        this.inventory = Bukkit.createInventory(this, INVENTORY_SIZE, ColorUtils.format("&dYour Wishlist"));

        setupGUI();
    }

    /**
     * The empty placeholder is drawn inside displayWishlistItems after the item slots were
     * cleared, and the buttons come last so glass never hides them.
     */
    private void setupGUI() {
        fillBorder();
        displayWishlistItems();
        addInfoButton();
        addClearButton();
        addBackButton();
    }

    /**
     * Every slot gets glass first, then the item slots are emptied; the info, clear and back
     * buttons are written over afterwards.
     */
    private void fillBorder() {
        Material borderMat = DailyShopMainMenu.parseMaterial(manager.getBorderMaterial(), Material.BLACK_STAINED_GLASS_PANE);
        ItemStack borderGlass = DailyShopMainMenu.createItem(borderMat, "&8", null);

        for (int i = 0; i < INVENTORY_SIZE; i++) {
            inventory.setItem(i, borderGlass);
        }

        for (int slot : ITEM_SLOTS) {
            inventory.setItem(slot, null);
        }
    }

    private void displayWishlistItems() {
        DailyShopPlayerData playerData = manager.getPlayerData(player.getUniqueId());
        List<DailyShopItem> dailyPool = manager.getDailyItemPool();
        List<DailyShopItem> weeklyPool = manager.getWeeklyItemPool();

        // Ids of everything in the player's current rotation, daily and weekly.
        Set<String> onOffer = new HashSet<>();
        for (DailyShopItem item : manager.getItemsForPlayer(player.getUniqueId(), true)) {
            onOffer.add(item.getId());
        }
        for (DailyShopItem item : manager.getItemsForPlayer(player.getUniqueId(), false)) {
            onOffer.add(item.getId());
        }

        shownItems.clear();

        for (String itemId : playerData.getWishlist()) {
            // Stops before ITEM_SLOTS[shownItems.size()] could index past the 28th slot.
            if (shownItems.size() >= ITEM_SLOTS.length) break;

            DailyShopItem item = findItem(dailyPool, itemId);
            // Taken before the weekly lookup, so an id found only in the weekly pool is marked
            // weekly, and an id in both pools is shown as daily.
            boolean isDaily = item != null;
            if (item == null) {
                item = findItem(weeklyPool, itemId);
            }
            if (item == null) continue;

            displayWishlistItem(ITEM_SLOTS[shownItems.size()], item, isDaily, onOffer.contains(itemId));
            shownItems.add(item);
        }

        if (shownItems.isEmpty()) {
            List<String> lore = new ArrayList<>();
            lore.add("&7You have no items");
            lore.add("&7in your wishlist");
            lore.add("");
            lore.add("&7Right-click an item in the");
            lore.add("&7shop to add it here");

            ItemStack empty = DailyShopMainMenu.createItem(Material.GRAY_STAINED_GLASS_PANE, "&7&lWishlist Empty", lore);
            inventory.setItem(EMPTY_SLOT, empty);
        }
    }

    /**
     * Linear scan by exact, case-sensitive id; the first match wins, and null means the id is
     * absent from the pool.
     */
    private DailyShopItem findItem(List<DailyShopItem> pool, String itemId) {
        for (DailyShopItem item : pool) {
            if (item.getId().equals(itemId)) {
                return item;
            }
        }
        return null;
    }

    private void displayWishlistItem(int slot, DailyShopItem item, boolean isDaily, boolean available) {
        // The clone keeps the added lore off the manager's shared display item.
        ItemStack display = item.getDisplayItem().clone();
        ItemMeta meta = display.getItemMeta();

        // With no item meta, the clone is shown without the added lore.
        if (meta != null) {
            // Works on a copy, so the meta's lore only changes at setLore.
            List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add("&7━━━━━━━━━━━━━━━━━");

            if (item.getRarity() != null) {
                lore.add(DailyShopMainMenu.getRarityDisplay(item.getRarity()));
                lore.add("");
            }

            lore.add("&7Price: &e$" + Eval.round(item.getPrice()));

            lore.add("");
            if (isDaily) {
                lore.add("&b◆ Daily Item");
            } else {
                lore.add("&6◆ Weekly Item");
            }

            lore.add("");
            if (available) {
                // On-offer status comes from the rotation ids gathered earlier and does not depend
                // on which pool the item was found in.
                lore.add("&a✔ In the shop now!");
            } else {
                lore.add("&7Not in the shop right now");
            }

            lore.add("");
            lore.add("&c▸ Click to remove");

            // Colour codes are applied to the whole list, the item's own lore lines included.
            meta.setLore(ColorUtils.format(lore));
            display.setItemMeta(meta);
        }

        inventory.setItem(slot, display);
    }

    private void addInfoButton() {
        DailyShopPlayerData playerData = manager.getPlayerData(player.getUniqueId());

        List<String> lore = new ArrayList<>();
        // The count is the size of the whole wishlist, so ids missing from both pools still count:
        // three ids with one unknown show 3/20 beside two items.
        lore.add("&7Items: &e" + playerData.getWishlist().size() + "&7/20");
        lore.add("");
        lore.add("&7You are told when a wishlist");
        lore.add("&7item appears in the shop");

        ItemStack info = DailyShopMainMenu.createItem(Material.HEART_OF_THE_SEA, "&d&lWishlist", lore);
        inventory.setItem(INFO_SLOT, info);
    }

    private void addClearButton() {
        List<String> lore = new ArrayList<>();
        lore.add("&7Remove every item");
        lore.add("&7from your wishlist");
        lore.add("");
        lore.add("&c▸ Click to clear");

        ItemStack clear = DailyShopMainMenu.createItem(Material.BARRIER, "&c&lClear Wishlist", lore);
        inventory.setItem(CLEAR_SLOT, clear);
    }

    private void addBackButton() {
        List<String> lore = new ArrayList<>();
        lore.add("&7Return to the shop");
        lore.add("");
        lore.add("&e▸ Click to go back");

        ItemStack back = DailyShopMainMenu.createItem(Material.ARROW, "&e&lBack", lore);
        inventory.setItem(BACK_SLOT, back);
    }

    public void handleClick(int slot) {
        switch (slot) {
            case BACK_SLOT:
                // Closes before opening the main menu, so the new menu takes the place of this
                // view.
                player.closeInventory();
                new DailyShopMainMenu(plugin, player).open();
                break;

            case CLEAR_SLOT:
                DailyShopPlayerData playerData = manager.getPlayerData(player.getUniqueId());

                // An empty wishlist gets a message and a click sound, with no save or redraw.
                if (playerData.getWishlist().isEmpty()) {
                    Message.sendMessage(player, Message.WISHLIST_ALREADY_EMPTY);
                    SoundUtils.playSnd(player, "daily_shop_click");
                    return;
                }

                // Empties the list getWishlist returns, then saves the player data before the menu
                // is rebuilt.
                playerData.getWishlist().clear();
                manager.savePlayerData(player.getUniqueId());
                Message.sendMessage(player, Message.WISHLIST_CLEAR);
                SoundUtils.playSnd(player, "wishlist_remove");
                refreshGUI();
                break;

            default:
                // Only positions that hold a shown item can match; with two items shown, a click
                // on slot 12 finds nothing and falls through to the click sound.
                for (int i = 0; i < ITEM_SLOTS.length && i < shownItems.size(); i++) {
                    if (ITEM_SLOTS[i] == slot) {
                        // The item is in the wishlist, so the toggle removes it; the manager sends
                        // the message and saves.
                        manager.toggleWishlist(player, shownItems.get(i));
                        SoundUtils.playSnd(player, "wishlist_remove");
                        refreshGUI();
                        return;
                    }
                }

                // Border or empty slot
                SoundUtils.playSnd(player, "daily_shop_click");
                break;
        }
    }

    /**
     * Cleared first so slots that lost their item do not keep old contents.
     */
    private void refreshGUI() {
        inventory.clear();
        setupGUI();
        // Asks the server to resend the player's inventory view after the rebuild.
        player.updateInventory();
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
