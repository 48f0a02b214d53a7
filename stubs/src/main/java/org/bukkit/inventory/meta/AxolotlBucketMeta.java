// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.inventory.meta;

import org.bukkit.entity.Axolotl;

public interface AxolotlBucketMeta extends ItemMeta {
    boolean hasVariant();

    Axolotl.Variant getVariant();

    void setVariant(Axolotl.Variant variant);
}
