// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.damage;

import org.bukkit.Keyed;

import standin.Registries;

public interface DamageType extends Keyed {
    DamageType IN_FIRE = Registries.damageType("in_fire");
    DamageType CAMPFIRE = Registries.damageType("campfire");
    DamageType LIGHTNING_BOLT = Registries.damageType("lightning_bolt");
    DamageType ON_FIRE = Registries.damageType("on_fire");
    DamageType LAVA = Registries.damageType("lava");
    DamageType HOT_FLOOR = Registries.damageType("hot_floor");
    DamageType IN_WALL = Registries.damageType("in_wall");
    DamageType CRAMMING = Registries.damageType("cramming");
    DamageType DROWN = Registries.damageType("drown");
    DamageType STARVE = Registries.damageType("starve");
    DamageType CACTUS = Registries.damageType("cactus");
    DamageType FALL = Registries.damageType("fall");
    DamageType ENDER_PEARL = Registries.damageType("ender_pearl");
    DamageType FLY_INTO_WALL = Registries.damageType("fly_into_wall");
    DamageType OUT_OF_WORLD = Registries.damageType("out_of_world");
    DamageType GENERIC = Registries.damageType("generic");
    DamageType MAGIC = Registries.damageType("magic");
    DamageType WITHER = Registries.damageType("wither");
    DamageType DRAGON_BREATH = Registries.damageType("dragon_breath");
    DamageType FREEZE = Registries.damageType("freeze");
    DamageType STALAGMITE = Registries.damageType("stalagmite");
    DamageType FALLING_BLOCK = Registries.damageType("falling_block");
    DamageType FALLING_ANVIL = Registries.damageType("falling_anvil");
    DamageType MOB_ATTACK = Registries.damageType("mob_attack");
    DamageType PLAYER_ATTACK = Registries.damageType("player_attack");
    DamageType ARROW = Registries.damageType("arrow");
    DamageType TRIDENT = Registries.damageType("trident");
    DamageType MOB_PROJECTILE = Registries.damageType("mob_projectile");
    DamageType FIREWORKS = Registries.damageType("fireworks");
    DamageType FIREBALL = Registries.damageType("fireball");
    DamageType UNATTRIBUTED_FIREBALL = Registries.damageType("unattributed_fireball");
    DamageType WITHER_SKULL = Registries.damageType("wither_skull");
    DamageType THROWN = Registries.damageType("thrown");
    DamageType EXPLOSION = Registries.damageType("explosion");
    DamageType PLAYER_EXPLOSION = Registries.damageType("player_explosion");
    DamageType SONIC_BOOM = Registries.damageType("sonic_boom");
    DamageType BAD_RESPAWN_POINT = Registries.damageType("bad_respawn_point");
}
