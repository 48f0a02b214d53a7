// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.potion;

import org.bukkit.Keyed;

import standin.Registries;

public abstract class PotionEffectType implements Keyed {
    public static final PotionEffectType SPEED = Registries.effect("speed", "SPEED");
    public static final PotionEffectType SLOWNESS = Registries.effect("slowness", "SLOW");
    public static final PotionEffectType HASTE = Registries.effect("haste", "FAST_DIGGING");
    public static final PotionEffectType MINING_FATIGUE = Registries.effect("mining_fatigue", "SLOW_DIGGING");
    public static final PotionEffectType STRENGTH = Registries.effect("strength", "INCREASE_DAMAGE");
    public static final PotionEffectType INSTANT_HEALTH = Registries.effect("instant_health", "HEAL");
    public static final PotionEffectType INSTANT_DAMAGE = Registries.effect("instant_damage", "HARM");
    public static final PotionEffectType JUMP_BOOST = Registries.effect("jump_boost", "JUMP");
    public static final PotionEffectType NAUSEA = Registries.effect("nausea", "CONFUSION");
    public static final PotionEffectType REGENERATION = Registries.effect("regeneration", "REGENERATION");
    public static final PotionEffectType RESISTANCE = Registries.effect("resistance", "DAMAGE_RESISTANCE");
    public static final PotionEffectType FIRE_RESISTANCE = Registries.effect("fire_resistance", "FIRE_RESISTANCE");
    public static final PotionEffectType WATER_BREATHING = Registries.effect("water_breathing", "WATER_BREATHING");
    public static final PotionEffectType INVISIBILITY = Registries.effect("invisibility", "INVISIBILITY");
    public static final PotionEffectType BLINDNESS = Registries.effect("blindness", "BLINDNESS");
    public static final PotionEffectType NIGHT_VISION = Registries.effect("night_vision", "NIGHT_VISION");
    public static final PotionEffectType HUNGER = Registries.effect("hunger", "HUNGER");
    public static final PotionEffectType WEAKNESS = Registries.effect("weakness", "WEAKNESS");
    public static final PotionEffectType POISON = Registries.effect("poison", "POISON");
    public static final PotionEffectType WITHER = Registries.effect("wither", "WITHER");
    public static final PotionEffectType HEALTH_BOOST = Registries.effect("health_boost", "HEALTH_BOOST");
    public static final PotionEffectType ABSORPTION = Registries.effect("absorption", "ABSORPTION");
    public static final PotionEffectType SATURATION = Registries.effect("saturation", "SATURATION");
    public static final PotionEffectType GLOWING = Registries.effect("glowing", "GLOWING");
    public static final PotionEffectType LEVITATION = Registries.effect("levitation", "LEVITATION");
    public static final PotionEffectType LUCK = Registries.effect("luck", "LUCK");
    public static final PotionEffectType UNLUCK = Registries.effect("unluck", "UNLUCK");
    public static final PotionEffectType SLOW_FALLING = Registries.effect("slow_falling", "SLOW_FALLING");
    public static final PotionEffectType CONDUIT_POWER = Registries.effect("conduit_power", "CONDUIT_POWER");
    public static final PotionEffectType DOLPHINS_GRACE = Registries.effect("dolphins_grace", "DOLPHINS_GRACE");
    public static final PotionEffectType BAD_OMEN = Registries.effect("bad_omen", "BAD_OMEN");
    public static final PotionEffectType HERO_OF_THE_VILLAGE = Registries.effect("hero_of_the_village", "HERO_OF_THE_VILLAGE");
    public static final PotionEffectType DARKNESS = Registries.effect("darkness", "DARKNESS");
    public static final PotionEffectType TRIAL_OMEN = Registries.effect("trial_omen", "TRIAL_OMEN");
    public static final PotionEffectType RAID_OMEN = Registries.effect("raid_omen", "RAID_OMEN");
    public static final PotionEffectType WIND_CHARGED = Registries.effect("wind_charged", "WIND_CHARGED");
    public static final PotionEffectType WEAVING = Registries.effect("weaving", "WEAVING");
    public static final PotionEffectType OOZING = Registries.effect("oozing", "OOZING");
    public static final PotionEffectType INFESTED = Registries.effect("infested", "INFESTED");

    /** By current or legacy constant name in any case ("SLOWNESS", "SLOW", "speed"), or null. */
    public static PotionEffectType getByName(String name) {
        // A null name gives null in this stub, unlike Bukkit, which rejects a null name with an
        // IllegalArgumentException.
        if (name == null) return null;
        for (PotionEffectType type : Registries.of(PotionEffectType.class)) {
            if (type.toString().equalsIgnoreCase(name) || ((Registries.EffectImpl) type).legacyName().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
