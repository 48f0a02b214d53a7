// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

public interface Container extends TileState, InventoryHolder {
}
