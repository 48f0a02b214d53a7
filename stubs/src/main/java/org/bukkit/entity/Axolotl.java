// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.entity;

public interface Axolotl extends Entity {
    enum Variant {
        LUCY, WILD, GOLD, CYAN, BLUE
    }
}
