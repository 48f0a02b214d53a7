// Stand-in for Oraxen (io.th0rgal.oraxen): only the members this plug-in calls.
package io.th0rgal.oraxen.items;

import org.bukkit.inventory.ItemStack;

public class ItemBuilder {
    private final String itemName;
    private final ItemStack item;

    public ItemBuilder(String itemName, ItemStack item) {
        this.itemName = itemName;
        this.item = item;
    }

    public String getItemName() {
        return itemName;
    }

    /** A new copy of the item. */
    public ItemStack build() {
        return item.clone();
    }
}
