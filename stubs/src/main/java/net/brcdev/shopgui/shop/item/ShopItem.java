// Stand-in for ShopGUIPlus (net.brcdev.shopgui): only the members this plug-in calls.
package net.brcdev.shopgui.shop.item;

import org.bukkit.inventory.ItemStack;

public class ShopItem {
    private final String id;
    private final ShopItemType type;
    private final ItemStack item;
    private final double buyPrice;
    private final double sellPrice;
    private final int slot;

    public ShopItem(String id, ShopItemType type, ItemStack item, double buyPrice, double sellPrice, int slot) {
        this.id = id;
        this.type = type;
        this.item = item;
        this.buyPrice = buyPrice;
        this.sellPrice = sellPrice;
        this.slot = slot;
    }

    public String getId() {
        return id;
    }

    public ShopItemType getType() {
        return type;
    }

    public ItemStack getItem() {
        return item.clone();
    }

    /** The buy price; -1 when the item can't be bought. */
    public double getBuyPrice() {
        return buyPrice;
    }

    /** The sell price; -1 when the item can't be sold. */
    public double getSellPrice() {
        return sellPrice;
    }

    public int getSlot() {
        return slot;
    }
}
