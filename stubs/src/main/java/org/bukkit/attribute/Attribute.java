// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.attribute;

import org.bukkit.Keyed;

import standin.Registries;

public interface Attribute extends Keyed {
    Attribute ARMOR = Registries.attribute("armor");
    Attribute ARMOR_TOUGHNESS = Registries.attribute("armor_toughness");
    Attribute ATTACK_DAMAGE = Registries.attribute("attack_damage");
    Attribute ATTACK_KNOCKBACK = Registries.attribute("attack_knockback");
    Attribute ATTACK_SPEED = Registries.attribute("attack_speed");
    Attribute BLOCK_BREAK_SPEED = Registries.attribute("block_break_speed");
    Attribute BLOCK_INTERACTION_RANGE = Registries.attribute("block_interaction_range");
    Attribute BURNING_TIME = Registries.attribute("burning_time");
    Attribute ENTITY_INTERACTION_RANGE = Registries.attribute("entity_interaction_range");
    Attribute EXPLOSION_KNOCKBACK_RESISTANCE = Registries.attribute("explosion_knockback_resistance");
    Attribute FALL_DAMAGE_MULTIPLIER = Registries.attribute("fall_damage_multiplier");
    Attribute FLYING_SPEED = Registries.attribute("flying_speed");
    Attribute FOLLOW_RANGE = Registries.attribute("follow_range");
    Attribute GRAVITY = Registries.attribute("gravity");
    Attribute JUMP_STRENGTH = Registries.attribute("jump_strength");
    Attribute KNOCKBACK_RESISTANCE = Registries.attribute("knockback_resistance");
    Attribute LUCK = Registries.attribute("luck");
    Attribute MAX_ABSORPTION = Registries.attribute("max_absorption");
    Attribute MAX_HEALTH = Registries.attribute("max_health");
    Attribute MINING_EFFICIENCY = Registries.attribute("mining_efficiency");
    Attribute MOVEMENT_EFFICIENCY = Registries.attribute("movement_efficiency");
    Attribute MOVEMENT_SPEED = Registries.attribute("movement_speed");
    Attribute OXYGEN_BONUS = Registries.attribute("oxygen_bonus");
    Attribute SAFE_FALL_DISTANCE = Registries.attribute("safe_fall_distance");
    Attribute SCALE = Registries.attribute("scale");
    Attribute SNEAKING_SPEED = Registries.attribute("sneaking_speed");
    Attribute SPAWN_REINFORCEMENTS = Registries.attribute("spawn_reinforcements");
    Attribute STEP_HEIGHT = Registries.attribute("step_height");
    Attribute SUBMERGED_MINING_SPEED = Registries.attribute("submerged_mining_speed");
    Attribute SWEEPING_DAMAGE_RATIO = Registries.attribute("sweeping_damage_ratio");
    Attribute TEMPT_RANGE = Registries.attribute("tempt_range");
    Attribute WATER_MOVEMENT_EFFICIENCY = Registries.attribute("water_movement_efficiency");

    /**
     * By constant name or key ("MAX_HEALTH", "max_health"); the pre-1.21.3 names with a GENERIC_/PLAYER_/ZOMBIE_
     * prefix are accepted too. Unknown names throw IllegalArgumentException.
     */
    static Attribute valueOf(String name) {
        return Registries.byName(Attribute.class, name.replaceFirst("^(?i)(GENERIC|PLAYER|ZOMBIE|HORSE)_", ""));
    }
}
