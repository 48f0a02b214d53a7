// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.inventory.meta;

public interface OminousBottleMeta extends ItemMeta {
    boolean hasAmplifier();

    int getAmplifier();

    void setAmplifier(int amplifier);
}
