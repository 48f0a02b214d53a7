// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit;

public interface UnsafeValues {
    <T extends Keyed> T get(Registry<T> registry, NamespacedKey key);
}
