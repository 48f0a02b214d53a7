/*
 * Pairs each enchantment's current name (first field) with its legacy Bukkit constant name
 * (second), such as SHARPNESS and DAMAGE_ALL, so EnchantParser accepts either spelling on any
 * server version. Many entries use the same name in both columns. The two finders search both
 * columns and differ only in which column they check first.
 */
package me.pm2.infiniteshops.utils.enchant;

public enum Enchants {

    PROTECTION("PROTECTION", "PROTECTION_ENVIRONMENTAL"),
    FIRE_PROTECTION("FIRE_PROTECTION", "PROTECTION_FIRE"),
    FEATHER_FALLING("FEATHER_FALLING", "PROTECTION_FALL"),
    BLAST_PROTECTION("BLAST_PROTECTION", "PROTECTION_EXPLOSIONS"),
    PROJECTILE_PROTECTION("PROJECTILE_PROTECTION", "PROTECTION_PROJECTILE"),
    RESPIRATION("RESPIRATION", "OXYGEN"),
    AQUA_AFFINITY("AQUA_AFFINITY", "WATER_WORKER"),
    THORNS("THORNS", "THORNS"),
    DEPTH_STRIDER("DEPTH_STRIDER", "DEPTH_STRIDER"),
    FROST_WALKER("FROST_WALKER", "FROST_WALKER"),
    BINDING_CURSE("BINDING_CURSE", "BINDING_CURSE"),
    SHARPNESS("SHARPNESS", "DAMAGE_ALL"),
    SMITE("SMITE", "DAMAGE_UNDEAD"),
    BANE_OF_ARTHROPODS("BANE_OF_ARTHROPODS", "DAMAGE_ARTHROPODS"),
    KNOCKBACK("KNOCKBACK", "KNOCKBACK"),
    FIRE_ASPECT("FIRE_ASPECT", "FIRE_ASPECT"),
    LOOTING("LOOTING", "LOOT_BONUS_MOBS"),
    SWEEPING_EDGE("SWEEPING_EDGE", "SWEEPING_EDGE"),
    EFFICIENCY("EFFICIENCY", "DIG_SPEED"),
    SILK_TOUCH("SILK_TOUCH", "SILK_TOUCH"),
    UNBREAKING("UNBREAKING", "DURABILITY"),
    FORTUNE("FORTUNE", "LOOT_BONUS_BLOCKS"),
    POWER("POWER", "ARROW_DAMAGE"),
    PUNCH("PUNCH", "ARROW_KNOCKBACK"),
    FLAME("FLAME", "ARROW_FIRE"),
    INFINITY("INFINITY", "ARROW_INFINITE"),
    LUCK_OF_THE_SEA("LUCK_OF_THE_SEA", "LUCK"),
    LURE("LURE", "LURE"),
    LOYALTY("LOYALTY", "LOYALTY"),
    IMPALING("IMPALING", "IMPALING"),
    RIPTIDE("RIPTIDE", "RIPTIDE"),
    CHANNELING("CHANNELING", "CHANNELING"),
    MULTISHOT("MULTISHOT", "MULTISHOT"),
    QUICK_CHARGE("QUICK_CHARGE", "QUICK_CHARGE"),
    PIERCING("PIERCING", "PIERCING"),
    DENSITY("DENSITY", "DENSITY"),
    BREACH("BREACH", "BREACH"),
    WIND_BURST("WIND_BURST", "WIND_BURST"),
    LUNGE("LUNGE", "LUNGE"),
    MENDING("MENDING", "MENDING"),
    VANISHING_CURSE("VANISHING_CURSE", "VANISHING_CURSE"),
    SOUL_SPEED("SOUL_SPEED", "SOUL_SPEED"),
    SWIFT_SNEAK("SWIFT_SNEAK", "SWIFT_SNEAK");

    /**
     * Name passed to the Enchantment registry on servers newer than MC1_21_R1.
     */
    private final String enchantNew;
    /**
     * Name passed to Enchantment.getByName on servers up to MC1_21_R1, and also used for the
     * Unbreaking fallback there.
     */
    private final String enchantOld;

    Enchants(String enchantNew, String enchantOld) {
        this.enchantNew = enchantNew;
        this.enchantOld = enchantOld;
    }

    public String getEnchantNew() {
        return enchantNew;
    }

    public String getEnchantOld() {
        return enchantOld;
    }

    /**
     * Returns the constant whose new name equals the argument ignoring case, else the first whose
     * old name does, else null; for example, "durability" matches no new name and returns
     * UNBREAKING through the old-name loop.
     */
    public static Enchants getByNew(String enchantNew) {
        for (Enchants enchant : values()) {
            if (enchant.getEnchantNew().equalsIgnoreCase(enchantNew))
                return enchant;
        }
        for (Enchants enchant : values()) {
            if (enchant.getEnchantOld().equalsIgnoreCase(enchantNew))
                return enchant;
        }
        return null;
    }

    /**
     * Mirror of getByNew with old names checked first, so for any name in the table both finders
     * return a non-null constant.
     */
    public static Enchants getByOld(String enchantOld) {
        for (Enchants enchant : values()) {
            if (enchant.getEnchantOld().equalsIgnoreCase(enchantOld))
                return enchant;
        }
        for (Enchants enchant : values()) {
            if (enchant.getEnchantNew().equalsIgnoreCase(enchantOld))
                return enchant;
        }
        return null;
    }
}
