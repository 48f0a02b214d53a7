/*
 * Holds one black market entry: a reward, a display item, a base price and an optional permission,
 * and hands the reward to a buyer. giveToPlayer uses one reward source, chosen in order: a
 * concrete item stack, else console commands, else an item looked up by name in a shop category.
 * The display item supplies the name used in the purchase message, and the GUI builds its lore on
 * top of it.
 */
package me.pm2.infiniteshops.blackmarket;

import java.util.List;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.shops.gui.ShopCategory;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class BlackMarketItem {
    private final InfiniteShops plugin;
    private String id;
    private ItemStack itemStack;
    /**
     * Used only for showing the entry and naming it. It is never given to the player.
     */
    private ItemStack displayItem;
    private List<String> commands;
    private String shopCategory;
    private String shopItem;
    /**
     * getPrice returns this unchanged.
     */
    private double basePrice;
    private String permission;

    public BlackMarketItem(InfiniteShops plugin) {
        this.plugin = plugin;
    }

    /**
     * A missing permission returns before any reward and before the purchase message. Otherwise
     * the purchase message at the end is sent whichever branch ran, including when the shop lookup
     * finds nothing.
     */
    public void giveToPlayer(Player player) {
        if (permission != null && !player.hasPermission(permission)) {
            Message.sendMessage(player, Message.NO_PERMISSION);
            return;
        }
        if (itemStack != null) {
            // With no free slot the whole stack is dropped at the player's feet. With free slots,
            // any overflow that addItem leaves is dropped there too.
            if (player.getInventory().firstEmpty() != -1) {
                // addItem returns the amounts it could not fit, and each of those is dropped at
                // the player's location.
                player.getInventory().addItem(itemStack.clone()).values().forEach(left -> player.getWorld().dropItem(player.getLocation(), left));
            } else {
                player.getWorld().dropItem(player.getLocation(), itemStack.clone());
                Message.sendMessage(player, Message.FULL_INVENTORY);
            }
        } else if (commands != null && !commands.isEmpty()) {
            for (String command : commands) {
                // Every %player% is replaced with the buyer's name, and each command runs as the
                // console, in list order.
                String parsed = command.replace("%player%", player.getName());
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsed);
            }
        } else if (shopCategory != null && shopItem != null) {
            ShopCategory category = plugin.getShopInventory().getShopCategory(shopCategory);
            if (category != null) {
                ShopCategory.ShopItemWrapper wrapper = category.getByName(shopItem);
                if (wrapper != null && wrapper.getItem() != null) {
                    // The clone keeps the shop's stored item from being handed out and changed.
                    ItemStack item = wrapper.getItem().clone();
                    if (player.getInventory().firstEmpty() != -1) {
                        player.getInventory().addItem(item).values().forEach(left -> player.getWorld().dropItem(player.getLocation(), left));
                    } else {
                        player.getWorld().dropItem(player.getLocation(), item);
                        Message.sendMessage(player, Message.FULL_INVENTORY);
                    }
                }
            }
        }
        // The display name fills the %item% placeholder of the purchase message.
        Message.sendMessage(player, Message.BLACK_MARKET_PURCHASED, "%item%;" + getDisplayName());
    }

    public double getPrice() {
        return basePrice;
    }

    /**
     * Uses the display item's custom name if it has one, then the material enum name, and "Unknown
     * Item" when there is no display item.
     */
    public String getDisplayName() {
        if (displayItem != null && displayItem.hasItemMeta()) {
            ItemMeta meta = displayItem.getItemMeta();
            if (meta != null && meta.hasDisplayName()) {
                return meta.getDisplayName();
            }
        }
        return displayItem != null ? displayItem.getType().toString() : "Unknown Item";
    }

    public void setId(String id) { this.id = id; }
    public void setItemStack(ItemStack itemStack) { this.itemStack = itemStack; }
    public void setDisplayItem(ItemStack displayItem) { this.displayItem = displayItem; }
    public void setCommands(List<String> commands) { this.commands = commands; }
    public void setShopCategory(String shopCategory) { this.shopCategory = shopCategory; }
    public void setShopItem(String shopItem) { this.shopItem = shopItem; }
    public void setBasePrice(double basePrice) { this.basePrice = basePrice; }
    public void setPermission(String permission) { this.permission = permission; }

    public String getId() { return id; }
    public ItemStack getItemStack() { return itemStack; }
    public ItemStack getDisplayItem() { return displayItem; }
    public List<String> getCommands() { return commands; }
    public String getShopCategory() { return shopCategory; }
    public String getShopItem() { return shopItem; }
    public String getPermission() { return permission; }
}
