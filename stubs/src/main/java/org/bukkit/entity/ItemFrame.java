// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ItemFrame extends Hanging {
    ItemStack getItem();

    void setItem(ItemStack item);
}
