// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.inventory.ItemStack;

public interface CrossbowMeta extends ItemMeta {
    boolean hasChargedProjectiles();

    List<ItemStack> getChargedProjectiles();

    void setChargedProjectiles(List<ItemStack> projectiles);
}
