// Stand-in for ShopGUIPlus (net.brcdev.shopgui): only the members this plug-in calls.
package net.brcdev.shopgui.shop;

import java.util.List;

import net.brcdev.shopgui.shop.item.ShopItem;

import org.bukkit.inventory.ItemStack;

public class Shop {
    private final String id;
    private final int size;
    private final ItemStack fillItem;
    private final List<ShopItem> shopItems;

    public Shop(String id, int size, ItemStack fillItem, List<ShopItem> shopItems) {
        this.id = id;
        this.size = size;
        this.fillItem = fillItem;
        this.shopItems = shopItems;
    }

    public String getId() {
        return id;
    }

    public int getSize() {
        return size;
    }

    /** The item filling the empty slots, or null. */
    public ItemStack getFillItem() {
        return fillItem;
    }

    public List<ShopItem> getShopItems() {
        return shopItems;
    }
}
