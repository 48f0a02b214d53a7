package me.pm2.infiniteshops.storage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.shops.gui.ShopInventory;
import me.pm2.infiniteshops.shops.gui.ShopMultipleSelect;
import me.pm2.infiniteshops.shops.gui.ShopStackMultipleSelect;
import me.pm2.infiniteshops.utils.managers.CompatibilityUtils;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * The type Shop categories storage.
 * <p>
 * This class is used to store player open inventories and shop category
 */
public class ShopCategoriesStorage {

    /**
     * One ShopInventory per player, made on first access and kept until removeAndClose.
     */
    private final Map<UUID, ShopInventory> shopInventoryMap = new HashMap<>();
    /**
     * The static sets and maps are shared by every instance of this storage.
     */
    private static final HashSet<UUID> isFromFrame;

    public static Map<UUID, ShopMultipleSelect> shopsMultipleSelection;
    public static Map<UUID, String> shopCategory;
    public static Map<UUID, ShopStackMultipleSelect> multipleStack;

    static {
        isFromFrame = new HashSet<>();
        shopsMultipleSelection = new HashMap<>();
        shopCategory = new HashMap<>();
        multipleStack = new HashMap<>();
    }

    /**
     * Add player shop inventory.
     *
     * @param player        the player
     * @param shopInventory the shop inventory
     */
    public void addShopInventory(Player player, ShopInventory shopInventory) {
        shopInventoryMap.put(player.getUniqueId(), shopInventory);
    }

    /**
     * Gets player shop inventory.
     *
     * @param player the player
     * @return the player shop inventory
     */
    public ShopInventory getShopInventory(Player player) {
        // Lazily creates the inventory so this never returns null for a player.
        if (shopInventoryMap.get(player.getUniqueId()) == null) {
            shopInventoryMap.put(player.getUniqueId(), new ShopInventory(InfiniteShops.getInstance(), player));
        }
        return shopInventoryMap.get(player.getUniqueId());
    }

    /**
     * Gets shop inventories.
     *
     * @return the shop inventories
     */
    public Map<UUID, ShopInventory> getShopInventories() {
        return shopInventoryMap;
    }


    /**
     * Closes shop menus for online players, tells them, and empties all per-player state;
     * shopCategory is the one map left untouched.
     */
    public void removeAndClose() {
        for (Map.Entry<UUID, ShopInventory> values : shopInventoryMap.entrySet()) {
            // Entries for players who have gone offline are skipped here but still cleared below.
            if (Bukkit.getPlayer(values.getKey()) != null) {
                Player player = Bukkit.getPlayer(values.getKey());
                Inventory topInventory = CompatibilityUtils.getTopInventory(player);
                // A missing top inventory only skips the close and message; the player's state is
                // still cleared.
                if (topInventory == null) continue;
                if (topInventory.getHolder() instanceof ShopInventory) {
                    player.closeInventory();
                    Message.sendMessage(player, Message.CONVERTER_USED);
                }
            }
        }
        shopInventoryMap.clear();
        shopsMultipleSelection.clear();
        multipleStack.clear();
        isFromFrame.clear();
    }

    /**
     * Is from frame boolean.
     *
     * @param player the player
     * @return the boolean
     */
    public static boolean isFromFrame(Player player) {
        return isFromFrame.contains(player.getUniqueId());
    }

    /**
     * Add frame.
     *
     * @param player the player
     */
    public static void addFrame(Player player) {
        isFromFrame.add(player.getUniqueId());
    }

    /**
     * Remove frame.
     *
     * @param player the player
     */
    public static void removeFrame(Player player) {
        isFromFrame.remove(player.getUniqueId());
    }
}
