// Stand-in for ItemsAdder (dev.lone.itemsadder): only the members this plug-in calls.
package dev.lone.itemsadder.api;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

import standin.plugins.ItemsAdderPlugin;

/** A custom item: its "namespace:id" and its item, which carries the id in its persistent data. */
public class CustomStack {
    private final String namespacedId;
    private final ItemStack itemStack;

    public CustomStack(String namespacedId, ItemStack itemStack) {
        this.namespacedId = namespacedId;
        this.itemStack = itemStack;
    }

    /** The item registered under "namespace:id" (or under a plain id), or null. */
    public static CustomStack getInstance(String id) {
        Map<String, CustomStack> items = ItemsAdderPlugin.get().items();
        if (items.containsKey(id)) {
            return items.get(id);
        }
        for (CustomStack stack : items.values()) {
            if (stack.namespacedId.substring(stack.namespacedId.indexOf(':') + 1).equals(id)) {
                return stack;
            }
        }
        return null;
    }

    public static boolean isInRegistry(String id) {
        return getInstance(id) != null;
    }

    /** The custom item an item stack is, read from the id in its persistent data; null for other items. */
    public static CustomStack byItemStack(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        String id = meta.getPersistentDataContainer().get(ItemsAdderPlugin.ID_KEY, PersistentDataType.STRING);
        return id == null ? null : ItemsAdderPlugin.get().items().get(id);
    }

    public static Set<String> getNamespacedIdsInRegistry() {
        return new LinkedHashSet<>(ItemsAdderPlugin.get().items().keySet());
    }

    public String getNamespacedID() {
        return namespacedId;
    }

    public ItemStack getItemStack() {
        return itemStack.clone();
    }
}
