// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD, BODY;

    public EquipmentSlotGroup getGroup() {
        switch (this) {
            case HAND: return EquipmentSlotGroup.MAINHAND;
            case OFF_HAND: return EquipmentSlotGroup.OFFHAND;
            case FEET: return EquipmentSlotGroup.FEET;
            case LEGS: return EquipmentSlotGroup.LEGS;
            case CHEST: return EquipmentSlotGroup.CHEST;
            case HEAD: return EquipmentSlotGroup.HEAD;
            default: return EquipmentSlotGroup.BODY;
        }
    }
}
