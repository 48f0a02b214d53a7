/*
 * Lets a player search the shop through chat and shows the hits in a chest. openSearch adds the
 * player's id to awaitingInput, and runSearch later clears that id and builds a 54-slot chest
 * whose holder is the player's ShopInventory. runSearch walks every category and keeps only ITEM
 * and ENCHANT entries that have a display item and that the player has permission for. Such an
 * entry is a hit when its category's id or name contains the query, or when matches() finds the
 * query in its name, material, display name or lore, always ignoring case. At most 28 hits are
 * shown, each a clone of the display item tagged with NBT.
 */
package me.pm2.infiniteshops.shops.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.shops.enums.ItemType;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.shops.gui.ShopInventory;
import me.pm2.infiniteshops.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Lets a player search the shop by typing a query in chat. The player is
 * prompted, the next query is matched against the shop items, and the
 * results are shown in a chest inventory held by the player's shop GUI.
 */
public class SearchManager {

    private final InfiniteShops plugin;

    /** Players currently being prompted for a search query in chat. */
    private final Set<UUID> awaitingInput = ConcurrentHashMap.newKeySet();

    /** Slots that hold results (4 rows of 7 between the borders). */
    private static final List<Integer> CONTENT_SLOTS = Arrays.asList(
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    );

    public SearchManager(InfiniteShops plugin) {
        this.plugin = plugin;
    }

    /* -------------------------------------------------------------------- */
    /* State                                                                */
    /* -------------------------------------------------------------------- */

    public boolean isAwaitingInput(Player player) {
        return awaitingInput.contains(player.getUniqueId());
    }

    public void clearInput(Player player) {
        awaitingInput.remove(player.getUniqueId());
    }

    /* -------------------------------------------------------------------- */
    /* Prompting                                                            */
    /* -------------------------------------------------------------------- */

    /** Starts a search: closes the GUI and waits for the next chat message. */
    public void openSearch(Player player) {
        // The flag stays set until runSearch or clearInput removes it.
        awaitingInput.add(player.getUniqueId());
        player.closeInventory();
        player.sendMessage(ColorUtils.format(
                "&aType your search in chat &7(item name, material, lore or category)&a, or type &ccancel&a."));
    }

    /* -------------------------------------------------------------------- */
    /* Searching                                                            */
    /* -------------------------------------------------------------------- */

    public void runSearch(Player player, String query) {
        // The flag is cleared before any lookup, so the next chat line is not read as a query even
        // if the rest of the search throws.
        awaitingInput.remove(player.getUniqueId());
        // The query is lowercased once here because contains() lowercases only the haystack.
        String q = query.toLowerCase();

        ShopInventory shopInventory = plugin.getShopCategoriesStorage().getShopInventory(player);
        // When the player has no shop GUI yet, one is created and stored, then read back so the
        // chest's holder is the stored instance.
        if (shopInventory == null) {
            plugin.getShopCategoriesStorage().addShopInventory(player, new ShopInventory(plugin, player));
            shopInventory = plugin.getShopCategoriesStorage().getShopInventory(player);
        }

        // The title shows the query as typed, not the lowercased copy.
        Inventory inv = Bukkit.createInventory(shopInventory,
                54, ColorUtils.format("&8Search: " + query));

        int placed = 0;
        boolean truncated = false;

        // The label lets the slot-limit check leave both loops at once.
        outer:
        for (ShopCategory category : shopInventory.getShopCategories()) {
            if (category.getItems().isEmpty()) continue;

            // A category hit admits every eligible item in that category without per-item checks;
            // for example, "ore" matching a category named "Ores" lists all of its items.
            boolean categoryMatch = contains(category.getId(), q)
                    || contains(strip(category.getName()), q);

            for (ShopCategory.ShopItemWrapper item : category.getItems()) {
                ItemType type = item.getItemType();
                if (type != ItemType.ITEM && type != ItemType.ENCHANT) continue;
                if (item.getDisplayItem() == null) continue;
                if (!item.hasPermission(player)) continue;

                boolean matched = categoryMatch || matches(item, q);
                if (!matched) continue;

                // This runs only when a 29th hit turns up. With 28 placed, the next hit sets
                // truncated, so the notice appears only when hits really overflowed.
                if (placed >= CONTENT_SLOTS.size()) {
                    truncated = true;
                    break outer;
                }

                // The clone keeps the NBT tags off the stored display item.
                ItemStack display = item.getDisplayItem().clone();
                // Register NBT identifiers so the click handler can route it
                // exactly like an item in the normal GUI.
                plugin.getNbtUtils().setShopItemCategory(display, category.getId());
                plugin.getNbtUtils().setShopItem(display, item.getName());
                // placed indexes CONTENT_SLOTS; for example, the eighth hit (placed 7) goes to
                // slot 19, the start of the second content row.
                inv.setItem(CONTENT_SLOTS.get(placed), display);
                placed++;
            }
        }

        // Slot 22 is the middle of the third row, and slot 49 is the middle of the bottom row.
        if (placed == 0) {
            inv.setItem(22, named(Material.BARRIER, "&cNo results",
                    "&7Nothing matched \"" + query + "\"."));
        } else if (truncated) {
            inv.setItem(49, named(Material.PAPER, "&eShowing first " + placed + " results",
                    "&7Refine your search to see more."));
        }

        player.openInventory(inv);
    }

    /* -------------------------------------------------------------------- */
    /* Matching                                                             */
    /* -------------------------------------------------------------------- */

    private boolean matches(ShopCategory.ShopItemWrapper item, String q) {
        // 1. The shop item's name.
        if (contains(item.getName(), q)) return true;

        // 2. The material of the item, or of the display item if there is none.
        ItemStack base = item.getItem() != null ? item.getItem() : item.getDisplayItem();
        // This matches the Material constant name, such as DIAMOND_SWORD, so "sword" matches but
        // "diamond sword" does not, because of the underscore.
        if (base != null && contains(base.getType().name(), q)) return true;

        // 3. The display item's name and lore.
        ItemStack display = item.getDisplayItem();
        if (display != null && display.hasItemMeta()) {
            ItemMeta meta = display.getItemMeta();
            if (meta != null) {
                // Colour codes are stripped first so they cannot split a word and block a match.
                if (meta.hasDisplayName() && contains(strip(meta.getDisplayName()), q)) return true;
                if (meta.hasLore() && meta.getLore() != null) {
                    for (String line : meta.getLore()) {
                        if (contains(strip(line), q)) return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean contains(String haystack, String needleLower) {
        // A null haystack never matches.
        return haystack != null && haystack.toLowerCase().contains(needleLower);
    }

    private String strip(String s) {
        // Null is passed through so contains() can reject it.
        return s == null ? null : ChatColor.stripColor(s);
    }

    /* -------------------------------------------------------------------- */
    /* Helpers                                                              */
    /* -------------------------------------------------------------------- */

    private ItemStack named(Material material, String name, String... lore) {
        // When getItemMeta returns null, the bare item is returned with no name or lore.
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ColorUtils.format(name));
            if (lore.length > 0) {
                List<String> loreList = new ArrayList<>();
                for (String line : lore) loreList.add(ColorUtils.format(line));
                meta.setLore(loreList);
            }
            item.setItemMeta(meta);
        }
        return item;
    }
}
