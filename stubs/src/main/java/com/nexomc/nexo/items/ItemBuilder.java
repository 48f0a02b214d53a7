// Stand-in for Nexo (com.nexomc.nexo): only the members this plug-in calls.
package com.nexomc.nexo.items;

import org.bukkit.inventory.ItemStack;

public class ItemBuilder {
    private final ItemStack item;

    public ItemBuilder(ItemStack item) {
        this.item = item;
    }

    /** A new copy of the item. */
    public ItemStack build() {
        return item.clone();
    }
}
