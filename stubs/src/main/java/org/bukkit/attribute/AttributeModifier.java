// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.attribute;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EquipmentSlotGroup;

public class AttributeModifier implements ConfigurationSerializable {
    public enum Operation {
        ADD_NUMBER, ADD_SCALAR, MULTIPLY_SCALAR_1
    }

    private final NamespacedKey key;
    private final double amount;
    private final Operation operation;
    private final EquipmentSlotGroup slot;

    /** The pre-1.21 form: the key is minecraft:&lt;uuid&gt;, the name is dropped as in 1.21. */
    @Deprecated
    public AttributeModifier(UUID uuid, String name, double amount, Operation operation, EquipmentSlot slot) {
        this(NamespacedKey.minecraft(uuid.toString()), amount, operation, slot == null ? EquipmentSlotGroup.ANY : slot.getGroup());
    }

    public AttributeModifier(NamespacedKey key, double amount, Operation operation, EquipmentSlotGroup slot) {
        this.key = Objects.requireNonNull(key, "key");
        this.amount = amount;
        this.operation = Objects.requireNonNull(operation, "operation");
        this.slot = slot == null ? EquipmentSlotGroup.ANY : slot;
    }

    /** The uuid the key names, or one derived from the key text. */
    @Deprecated
    public UUID getUniqueId() {
        try {
            return UUID.fromString(key.getKey());
        } catch (IllegalArgumentException e) {
            return UUID.nameUUIDFromBytes(key.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Deprecated
    public String getName() {
        return key.getKey();
    }

    public NamespacedKey getKey() {
        return key;
    }

    public double getAmount() {
        return amount;
    }

    public Operation getOperation() {
        return operation;
    }

    public EquipmentSlotGroup getSlotGroup() {
        return slot;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("key", key.toString());
        map.put("amount", amount);
        map.put("operation", operation.name());
        map.put("slot", slot.toString());
        return map;
    }

    public static AttributeModifier deserialize(Map<String, Object> map) {
        EquipmentSlotGroup slot = map.get("slot") == null ? EquipmentSlotGroup.ANY : EquipmentSlotGroup.getByName(map.get("slot").toString());
        return new AttributeModifier(NamespacedKey.fromString(map.get("key").toString()), ((Number) map.get("amount")).doubleValue(),
                Operation.valueOf(map.get("operation").toString()), slot);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AttributeModifier)) return false;
        AttributeModifier m = (AttributeModifier) o;
        return key.equals(m.key) && amount == m.amount && operation == m.operation && slot.equals(m.slot);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, amount, operation, slot);
    }

    @Override
    public String toString() {
        return "AttributeModifier" + serialize();
    }
}
