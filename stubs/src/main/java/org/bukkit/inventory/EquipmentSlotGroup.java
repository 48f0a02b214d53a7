// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class EquipmentSlotGroup {
    private static final Map<String, EquipmentSlotGroup> BY_NAME = new LinkedHashMap<>();

    public static final EquipmentSlotGroup ANY = new EquipmentSlotGroup("any");
    public static final EquipmentSlotGroup MAINHAND = new EquipmentSlotGroup("mainhand");
    public static final EquipmentSlotGroup OFFHAND = new EquipmentSlotGroup("offhand");
    public static final EquipmentSlotGroup HAND = new EquipmentSlotGroup("hand");
    public static final EquipmentSlotGroup FEET = new EquipmentSlotGroup("feet");
    public static final EquipmentSlotGroup LEGS = new EquipmentSlotGroup("legs");
    public static final EquipmentSlotGroup CHEST = new EquipmentSlotGroup("chest");
    public static final EquipmentSlotGroup HEAD = new EquipmentSlotGroup("head");
    public static final EquipmentSlotGroup ARMOR = new EquipmentSlotGroup("armor");
    public static final EquipmentSlotGroup BODY = new EquipmentSlotGroup("body");

    private final String name;

    private EquipmentSlotGroup(String name) {
        this.name = name;
        BY_NAME.put(name, this);
    }

    /** The group of that name in any case (e.g. "MAINHAND"), or null. */
    public static EquipmentSlotGroup getByName(String name) {
        return BY_NAME.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return name;
    }
}
