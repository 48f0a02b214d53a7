// Stand-in for ProtocolLib (com.comphenix.protocol): only the members this plug-in calls.
package com.comphenix.protocol.wrappers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.inventory.ItemStack;

/** An entity's data values by index (the form sent before 1.19). */
public class WrappedDataWatcher {
    private final Map<Integer, WrappedWatchableObject> objects = new TreeMap<>();

    public WrappedDataWatcher() {
    }

    public void setObject(int index, Serializer serializer, Object value) {
        setObject(index, serializer, value, false);
    }

    /** update only matters for a watcher bound to a live entity, which a stand-in watcher never is. */
    public void setObject(int index, Serializer serializer, Object value, boolean update) {
        // The serializer is dropped here, while ProtocolLib keeps it with the value.
        objects.put(index, new WrappedWatchableObject(index, value));
    }

    public List<WrappedWatchableObject> getWatchableObjects() {
        return new ArrayList<>(objects.values());
    }

    /** How a value of one type is written into entity data. */
    public static class Serializer {
        private final Class<?> type;
        private final boolean optional;

        public Serializer(Class<?> type, boolean optional) {
            this.type = type;
            this.optional = optional;
        }

        @Override
        public String toString() {
            return optional ? "Optional<" + type.getSimpleName() + ">" : type.getSimpleName();
        }
    }

    public static class Registry {
        private Registry() {
        }

        public static Serializer get(Class<?> type) {
            return new Serializer(type, false);
        }

        public static Serializer getChatComponentSerializer(boolean optional) {
            return new Serializer(BaseComponent.class, optional);
        }

        public static Serializer getItemStackSerializer(boolean optional) {
            return new Serializer(ItemStack.class, optional);
        }
    }
}
