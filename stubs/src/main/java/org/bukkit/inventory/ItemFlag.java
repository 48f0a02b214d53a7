// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS, HIDE_ATTRIBUTES, HIDE_UNBREAKABLE, HIDE_DESTROYS, HIDE_PLACED_ON, HIDE_ADDITIONAL_TOOLTIP, HIDE_DYE,
    HIDE_ARMOR_TRIM, HIDE_STORED_ENCHANTS, HIDE_TOOLTIP_DISPLAY
}
