// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    int OUTSIDE = -999;

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    String getTitle();

    ItemStack getCursor();

    void setCursor(ItemStack item);

    Inventory getInventory(int rawSlot);

    int convertSlot(int rawSlot);
}
