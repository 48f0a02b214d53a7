// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.enchantments;

import org.bukkit.Keyed;
import org.bukkit.inventory.ItemStack;

import standin.Registries;

public abstract class Enchantment implements Keyed {
    public static final Enchantment PROTECTION = Registries.enchantment("protection", "PROTECTION_ENVIRONMENTAL", 4, "armor");
    public static final Enchantment FIRE_PROTECTION = Registries.enchantment("fire_protection", "PROTECTION_FIRE", 4, "armor");
    public static final Enchantment FEATHER_FALLING = Registries.enchantment("feather_falling", "PROTECTION_FALL", 4, "feet");
    public static final Enchantment BLAST_PROTECTION = Registries.enchantment("blast_protection", "PROTECTION_EXPLOSIONS", 4, "armor");
    public static final Enchantment PROJECTILE_PROTECTION = Registries.enchantment("projectile_protection", "PROTECTION_PROJECTILE", 4, "armor");
    public static final Enchantment RESPIRATION = Registries.enchantment("respiration", "OXYGEN", 3, "head");
    public static final Enchantment AQUA_AFFINITY = Registries.enchantment("aqua_affinity", "WATER_WORKER", 1, "head");
    public static final Enchantment THORNS = Registries.enchantment("thorns", "THORNS", 3, "armor");
    public static final Enchantment DEPTH_STRIDER = Registries.enchantment("depth_strider", "DEPTH_STRIDER", 3, "feet");
    public static final Enchantment FROST_WALKER = Registries.enchantment("frost_walker", "FROST_WALKER", 2, "feet");
    public static final Enchantment BINDING_CURSE = Registries.enchantment("binding_curse", "BINDING_CURSE", 1, "equippable");
    public static final Enchantment SHARPNESS = Registries.enchantment("sharpness", "DAMAGE_ALL", 5, "sharp");
    public static final Enchantment SMITE = Registries.enchantment("smite", "DAMAGE_UNDEAD", 5, "weapon");
    public static final Enchantment BANE_OF_ARTHROPODS = Registries.enchantment("bane_of_arthropods", "DAMAGE_ARTHROPODS", 5, "weapon");
    public static final Enchantment KNOCKBACK = Registries.enchantment("knockback", "KNOCKBACK", 2, "sword");
    public static final Enchantment FIRE_ASPECT = Registries.enchantment("fire_aspect", "FIRE_ASPECT", 2, "fire_aspect");
    public static final Enchantment LOOTING = Registries.enchantment("looting", "LOOT_BONUS_MOBS", 3, "sword");
    public static final Enchantment SWEEPING_EDGE = Registries.enchantment("sweeping_edge", "SWEEPING_EDGE", 3, "sword");
    public static final Enchantment EFFICIENCY = Registries.enchantment("efficiency", "DIG_SPEED", 5, "mining");
    public static final Enchantment SILK_TOUCH = Registries.enchantment("silk_touch", "SILK_TOUCH", 1, "mining_loot");
    public static final Enchantment UNBREAKING = Registries.enchantment("unbreaking", "DURABILITY", 3, "durability");
    public static final Enchantment FORTUNE = Registries.enchantment("fortune", "LOOT_BONUS_BLOCKS", 3, "mining_loot");
    public static final Enchantment POWER = Registries.enchantment("power", "ARROW_DAMAGE", 5, "bow");
    public static final Enchantment PUNCH = Registries.enchantment("punch", "ARROW_KNOCKBACK", 2, "bow");
    public static final Enchantment FLAME = Registries.enchantment("flame", "ARROW_FIRE", 1, "bow");
    public static final Enchantment INFINITY = Registries.enchantment("infinity", "ARROW_INFINITE", 1, "bow");
    public static final Enchantment LUCK_OF_THE_SEA = Registries.enchantment("luck_of_the_sea", "LUCK", 3, "fishing");
    public static final Enchantment LURE = Registries.enchantment("lure", "LURE", 3, "fishing");
    public static final Enchantment LOYALTY = Registries.enchantment("loyalty", "LOYALTY", 3, "trident");
    public static final Enchantment IMPALING = Registries.enchantment("impaling", "IMPALING", 5, "trident");
    public static final Enchantment RIPTIDE = Registries.enchantment("riptide", "RIPTIDE", 3, "trident");
    public static final Enchantment CHANNELING = Registries.enchantment("channeling", "CHANNELING", 1, "trident");
    public static final Enchantment MULTISHOT = Registries.enchantment("multishot", "MULTISHOT", 1, "crossbow");
    public static final Enchantment QUICK_CHARGE = Registries.enchantment("quick_charge", "QUICK_CHARGE", 3, "crossbow");
    public static final Enchantment PIERCING = Registries.enchantment("piercing", "PIERCING", 4, "crossbow");
    public static final Enchantment DENSITY = Registries.enchantment("density", "DENSITY", 5, "mace");
    public static final Enchantment BREACH = Registries.enchantment("breach", "BREACH", 4, "mace");
    public static final Enchantment WIND_BURST = Registries.enchantment("wind_burst", "WIND_BURST", 3, "mace");
    public static final Enchantment MENDING = Registries.enchantment("mending", "MENDING", 1, "durability");
    public static final Enchantment VANISHING_CURSE = Registries.enchantment("vanishing_curse", "VANISHING_CURSE", 1, "vanishable");
    public static final Enchantment SOUL_SPEED = Registries.enchantment("soul_speed", "SOUL_SPEED", 3, "feet");
    public static final Enchantment SWIFT_SNEAK = Registries.enchantment("swift_sneak", "SWIFT_SNEAK", 3, "legs");

    public abstract int getMaxLevel();

    /** Whether the enchantment applies to the item's type (e.g. SHARPNESS to swords and axes). */
    public abstract boolean canEnchantItem(ItemStack item);

    /** By current or pre-1.20.5 constant name ("SHARPNESS" or "DAMAGE_ALL"), or null. */
    public static Enchantment getByName(String name) {
        if (name == null) return null;
        for (Enchantment enchantment : values()) {
            if (enchantment.toString().equals(name) || ((Registries.EnchantmentImpl) enchantment).legacyName().equals(name)) {
                return enchantment;
            }
        }
        return null;
    }

    public static Enchantment[] values() {
        return Registries.of(Enchantment.class).stream().toArray(Enchantment[]::new);
    }
}
