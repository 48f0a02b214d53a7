// Stand-in for ProtocolLib (com.comphenix.protocol): only the members this plug-in calls.
package com.comphenix.protocol.events;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.BlockPosition;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.Pair;
import com.comphenix.protocol.wrappers.WrappedDataValue;
import com.comphenix.protocol.wrappers.WrappedWatchableObject;

import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;

/** A packet: its type and, per kind of field, the values written by index. */
public class PacketContainer {
    private final PacketType type;
    private final Map<String, StructureModifier<?>> modifiers = new LinkedHashMap<>();

    public PacketContainer(PacketType type) {
        this.type = type;
    }

    public PacketType getType() {
        return type;
    }

    @SuppressWarnings("unchecked")
    private <T> StructureModifier<T> modifier(String kind) {
        // Any kind is created empty on first use, so every getter works on any packet type here,
        // unlike ProtocolLib, whose modifiers match the packet's real fields.
        return (StructureModifier<T>) modifiers.computeIfAbsent(kind, k -> new StructureModifier<>());
    }

    /** Every field, whatever its type. */
    public StructureModifier<Object> getModifier() {
        return modifier("fields");
    }

    public StructureModifier<Integer> getIntegers() {
        return modifier("integers");
    }

    public StructureModifier<Double> getDoubles() {
        return modifier("doubles");
    }

    public StructureModifier<UUID> getUUIDs() {
        return modifier("uuids");
    }

    public StructureModifier<String[]> getStringArrays() {
        return modifier("stringArrays");
    }

    public StructureModifier<EntityType> getEntityTypeModifier() {
        return modifier("entityTypes");
    }

    public StructureModifier<BlockPosition> getBlockPositionModifier() {
        return modifier("blockPositions");
    }

    public StructureModifier<ItemStack> getItemModifier() {
        return modifier("items");
    }

    public StructureModifier<EnumWrappers.ItemSlot> getItemSlots() {
        return modifier("itemSlots");
    }

    public StructureModifier<List<Pair<EnumWrappers.ItemSlot, ItemStack>>> getSlotStackPairLists() {
        return modifier("slotStackPairs");
    }

    public StructureModifier<List<WrappedWatchableObject>> getWatchableCollectionModifier() {
        return modifier("watchables");
    }

    public StructureModifier<List<WrappedDataValue>> getDataValueCollectionModifier() {
        return modifier("dataValues");
    }

    /** The fields of this exact class, e.g. List.class. */
    public <T> StructureModifier<T> getSpecificModifier(Class<T> type) {
        return modifier(type.getSimpleName());
    }

    /** The fields of this enum class; index tells which of the packet's fields of that class is meant. */
    public <T extends Enum<T>> StructureModifier<T> getEnumModifier(Class<T> enumClass, int index) {
        // The index is ignored in this stub, so all fields of one enum class share one modifier;
        // ProtocolLib uses it to pick which field of that class is meant.
        return modifier(enumClass.getSimpleName());
    }

    /** The type name and, per kind of field, the values written, e.g. {@code ENTITY_METADATA integers=[5] ...}. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(type.name());
        modifiers.forEach((kind, modifier) -> {
            if (modifier.size() == 0) {
                return;
            }
            List<String> values = new ArrayList<>();
            for (Object value : modifier.getValues()) {
                values.add(value instanceof Object[] ? Arrays.deepToString((Object[]) value)
                        : value instanceof int[] ? Arrays.toString((int[]) value) : String.valueOf(value));
            }
            text.append(' ').append(kind).append('=').append(values);
        });
        return text.toString();
    }
}
