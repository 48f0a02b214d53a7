/*
 * Builds the sell inventory, sized and titled from the plugin settings, with itself as holder so
 * the inventory can be traced back to it.
 */
package me.pm2.infiniteshops.shops.gui;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

public class SellGUIInventory implements InventoryHolder{

    private final Inventory inventory;

    public SellGUIInventory(InfiniteShops plugin) {
        int size = plugin.getSettings().getSellGuiSize();
        // Clamps to the 9 to 54 range Bukkit chest inventories accept, then rounds down to whole
        // rows: 20 becomes 18, 5 becomes 9, 60 becomes 54.
        if(size < 9) size = 9;
        if(size > 54) size = 54;
        size = (size / 9) * 9; // round down to a multiple of 9

        String title = ColorUtils.format(plugin.getSettings().getSellGuiTitle());

        inventory = Bukkit.createInventory(this, size, title);
    }

    @NotNull
    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
