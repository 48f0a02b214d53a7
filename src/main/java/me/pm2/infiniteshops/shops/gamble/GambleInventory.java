/*
 * A Bukkit InventoryHolder type for gamble inventories; its getInventory returns null rather than
 * an inventory.
 */
package me.pm2.infiniteshops.shops.gamble;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

public class GambleInventory implements InventoryHolder {
    @Override
    public @NotNull Inventory getInventory() {
        return null;
    }
}
