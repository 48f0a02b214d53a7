// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.inventory.meta;

import org.bukkit.inventory.meta.trim.ArmorTrim;

public interface ArmorMeta extends ItemMeta {
    boolean hasTrim();

    ArmorTrim getTrim();

    void setTrim(ArmorTrim trim);
}
