// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.inventory;

public enum ItemRarity {
    COMMON, UNCOMMON, RARE, EPIC
}
