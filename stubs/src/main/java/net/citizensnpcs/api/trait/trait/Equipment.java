// Stand-in for Citizens (net.citizensnpcs): only the members this plug-in calls.
package net.citizensnpcs.api.trait.trait;

import java.util.EnumMap;
import java.util.Map;

import net.citizensnpcs.api.trait.Trait;
import net.citizensnpcs.api.trait.TraitName;

import org.bukkit.inventory.ItemStack;

/** The items an NPC wears and holds. */
@TraitName("equipment")
public class Equipment extends Trait {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

    public Equipment() {
        super("equipment");
    }

    /** The item in that slot, or null when the slot was never set. */
    public ItemStack get(EquipmentSlot slot) {
        return equipment.get(slot);
    }

    public void set(EquipmentSlot slot, ItemStack item) {
        equipment.put(slot, item);
    }

    public enum EquipmentSlot {
        HAND, HELMET, CHESTPLATE, LEGGINGS, BOOTS, OFF_HAND, BODY
    }
}
