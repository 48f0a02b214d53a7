// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit;

public interface Tag<T extends Keyed> extends Keyed {
    String REGISTRY_DAMAGE_TYPES = "damage_types";
}
