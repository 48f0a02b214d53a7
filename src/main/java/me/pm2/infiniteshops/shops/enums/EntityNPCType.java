package me.pm2.infiniteshops.shops.enums;

import org.bukkit.entity.EntityType;

/**
 * NPC entity types, each named like its EntityType, with the head shown for it in the NPC menus
 * and its standing height in blocks. The heads are the MHF_ player heads Mojang made for mobs;
 * types without one show MHF_Question.
 */
public enum EntityNPCType {

    PLAYER("MHF_Steve", 1.8),
    ZOMBIE("MHF_Zombie", 1.95),
    /**
     * A null head falls back to DEFAULT_HEAD in getFromName.
     */
    HUSK(null, 1.95),
    DROWNED(null, 1.95),
    ZOMBIE_VILLAGER(null, 1.95),
    ZOMBIFIED_PIGLIN("MHF_PigZombie", 1.95),
    SKELETON("MHF_Skeleton", 1.99),
    STRAY(null, 1.99),
    BOGGED(null, 1.99),
    WITHER_SKELETON("MHF_WSkeleton", 2.4),
    CREEPER("MHF_Creeper", 1.7),
    SPIDER("MHF_Spider", 0.9),
    CAVE_SPIDER("MHF_CaveSpider", 0.5),
    ENDERMAN("MHF_Enderman", 2.9),
    BLAZE("MHF_Blaze", 1.8),
    GHAST("MHF_Ghast", 4.0),
    IRON_GOLEM("MHF_Golem", 2.7),
    SNOW_GOLEM(null, 1.9),
    SLIME("MHF_Slime", 2.08),
    MAGMA_CUBE("MHF_LavaSlime", 2.08),
    COW("MHF_Cow", 1.4),
    MOOSHROOM("MHF_MushroomCow", 1.4),
    PIG("MHF_Pig", 0.9),
    SHEEP("MHF_Sheep", 1.3),
    CHICKEN("MHF_Chicken", 0.7),
    SQUID("MHF_Squid", 0.8),
    GLOW_SQUID(null, 0.8),
    OCELOT("MHF_Ocelot", 0.7),
    CAT(null, 0.7),
    VILLAGER("MHF_Villager", 1.95),
    WANDERING_TRADER(null, 1.95),
    WITCH(null, 1.95),
    PILLAGER(null, 1.95),
    VINDICATOR(null, 1.95),
    EVOKER(null, 1.95),
    ILLUSIONER(null, 1.95),
    PIGLIN(null, 1.95),
    PIGLIN_BRUTE(null, 1.95),
    HORSE(null, 1.6),
    DONKEY(null, 1.5),
    MULE(null, 1.6),
    SKELETON_HORSE(null, 1.6),
    ZOMBIE_HORSE(null, 1.6),
    LLAMA(null, 1.87),
    TRADER_LLAMA(null, 1.87),
    WOLF(null, 0.85),
    FOX(null, 0.7),
    RABBIT(null, 0.5),
    PARROT(null, 0.9),
    BAT(null, 0.9),
    BEE(null, 0.6),
    POLAR_BEAR(null, 1.4),
    PANDA(null, 1.25),
    GOAT(null, 1.3),
    CAMEL(null, 2.375),
    SNIFFER(null, 1.75),
    ARMADILLO(null, 0.65),
    FROG(null, 0.5),
    TADPOLE(null, 0.3),
    AXOLOTL(null, 0.42),
    ALLAY(null, 0.6),
    VEX(null, 0.8),
    TURTLE(null, 0.4),
    DOLPHIN(null, 0.6),
    COD(null, 0.3),
    SALMON(null, 0.4),
    PUFFERFISH(null, 0.7),
    TROPICAL_FISH(null, 0.4),
    GUARDIAN(null, 0.85),
    ELDER_GUARDIAN(null, 2.0),
    SHULKER(null, 1.0),
    ENDERMITE(null, 0.3),
    SILVERFISH(null, 0.3),
    PHANTOM(null, 0.5),
    RAVAGER(null, 2.2),
    HOGLIN(null, 1.4),
    ZOGLIN(null, 1.4),
    STRIDER(null, 1.7),
    WARDEN(null, 2.9),
    BREEZE(null, 1.77),
    WITHER(null, 3.5),
    ENDER_DRAGON(null, 8.0);

    private static final String DEFAULT_HEAD = "MHF_Question";
    /**
     * Used for a type not listed here.
     */
    private static final double DEFAULT_HEIGHT = 2.0;
    /**
     * Space left between the top of the entity and the hologram.
     */
    private static final double MARGIN = 0.5;

    private final String head;
    private final double height;

    EntityNPCType(String head, double height) {
        this.head = head;
        this.height = height;
    }

    /**
     * The head for this mob type, as a player name that ItemBuilder.asHead takes.
     */
    public static String getFromName(EntityType type) {
        // The lookup uses the EntityType's constant name, so a type not listed here gets the
        // default head.
        return getFromName(type.name());
    }

    /**
     * Takes an EntityType name, or a spawn egg name without "_SPAWN_EGG".
     */
    public static String getFromName(String name) {
        // The name is upper-cased before the lookup, so "zombie" and "ZOMBIE" both find ZOMBIE. A
        // spawn egg name must have "_SPAWN_EGG" removed first.
        final EntityNPCType npcType = find(name);
        return npcType == null || npcType.head == null ? DEFAULT_HEAD : npcType.head;
    }

    /**
     * How far above the NPC's feet its hologram goes: the entity's height plus a small margin.
     */
    public static double getFrom(EntityType type) {
        final EntityNPCType npcType = find(type.name());
        // ZOMBIE gives 1.95 + 0.5 = 2.45. A type not listed gives 2.0 + 0.5 = 2.5.
        return (npcType == null ? DEFAULT_HEIGHT : npcType.height) + MARGIN;
    }

    private static EntityNPCType find(String name) {
        try {
            // An unknown name returns null instead of throwing, and both callers turn null into a
            // default.
            return EntityNPCType.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
