// Stand-in server (standin): the registries of keyed values (Registry.X, Bukkit.getRegistry, Bukkit.getTag) and their values.
package standin;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.MusicInstrument;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.banner.PatternType;
import org.bukkit.damage.DamageType;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.trim.TrimMaterial;
import org.bukkit.inventory.meta.trim.TrimPattern;
import org.bukkit.potion.PotionEffectType;

public final class Registries {
    private static final Map<Class<?>, Registry<?>> REGISTRIES = new ConcurrentHashMap<>();

    private Registries() {
    }

    /**
     * The registry of a keyed type: an enum's constants, or the public static constants the type declares
     * (Enchantment, PotionEffectType, Sound, Attribute, DamageType, ...), by key. Bukkit.getRegistry(Class) calls this.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Keyed> Registry<T> of(Class<T> type) {
        Registry<?> registry = REGISTRIES.get(type);
        if (registry != null) return (Registry<T>) registry;
        Map<NamespacedKey, T> values = new LinkedHashMap<>();
        if (type.isEnum()) {
            for (T value : type.getEnumConstants()) values.put(value.getKey(), value);
        } else {
            for (Field field : type.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) && Modifier.isPublic(mod) && type.isAssignableFrom(field.getType())) {
                    try {
                        T value = (T) field.get(null);
                        values.put(value.getKey(), value);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        // Built outside the map: making a registry first loads the Registry interface, whose constants are registries.
        REGISTRIES.putIfAbsent(type, new SimpleRegistry<>(values));
        return (Registry<T>) REGISTRIES.get(type);
    }

    /** The value whose constant name or key is given (e.g. "ENTITY_PLAYER_LEVELUP"); else IllegalArgumentException. */
    public static <T extends Keyed> T byName(Class<T> type, String name) {
        for (T value : of(type)) {
            if (((Entry) value).name().equals(name)) return value;
        }
        NamespacedKey key = NamespacedKey.fromString(name.toLowerCase(Locale.ROOT));
        T value = key == null ? null : of(type).get(key);
        if (value == null) throw new IllegalArgumentException("No constant " + type.getName() + "." + name);
        return value;
    }

    /**
     * A tag of a registry, e.g. ("damage_types", minecraft:is_fire, DamageType.class); null when unknown. The same
     * tag object each time. Bukkit.getTag(String, NamespacedKey, Class) calls this.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Keyed> Tag<T> tag(String registry, NamespacedKey key, Class<T> type) {
        // Only the damage-type tags listed below are known, so every block, item or other registry
        // tag gives null here, unlike Bukkit, whose getTag also returns tags of registries such as
        // blocks and items.
        if (!Tag.REGISTRY_DAMAGE_TYPES.equals(registry) || type != DamageType.class || key == null
                || !DAMAGE_TYPE_TAGS.contains(key.toString())) {
            return null;
        }
        return (Tag<T>) TAGS.computeIfAbsent(key, TagImpl::new);
    }

    private static final Map<NamespacedKey, Tag<?>> TAGS = new ConcurrentHashMap<>();
    private static final Set<String> DAMAGE_TYPE_TAGS = Set.of("minecraft:is_fire", "minecraft:is_explosion", "minecraft:is_fall",
            "minecraft:is_projectile", "minecraft:is_lightning", "minecraft:is_freezing", "minecraft:is_drowning", "minecraft:bypasses_armor",
            "minecraft:bypasses_invulnerability", "minecraft:bypasses_effects", "minecraft:no_knockback", "minecraft:witch_resistant_to");

    public static Sound sound(String name, String key) {
        return new SoundImpl(name, NamespacedKey.minecraft(key));
    }

    public static Attribute attribute(String key) {
        return new AttributeImpl(NamespacedKey.minecraft(key));
    }

    public static DamageType damageType(String key) {
        return new DamageTypeImpl(NamespacedKey.minecraft(key));
    }

    public static PatternType patternType(String key) {
        return new PatternTypeImpl(NamespacedKey.minecraft(key));
    }

    public static TrimPattern trimPattern(String key) {
        return new TrimPatternImpl(NamespacedKey.minecraft(key));
    }

    public static TrimMaterial trimMaterial(String key) {
        return new TrimMaterialImpl(NamespacedKey.minecraft(key));
    }

    public static MusicInstrument instrument(String key) {
        return new InstrumentImpl(NamespacedKey.minecraft(key));
    }

    public static Enchantment enchantment(String key, String legacyName, int maxLevel, String target) {
        return new EnchantmentImpl(NamespacedKey.minecraft(key), legacyName, maxLevel, target);
    }

    public static PotionEffectType effect(String key, String legacyName) {
        return new EffectImpl(NamespacedKey.minecraft(key), legacyName);
    }

    /** A registry over a fixed map of values. */
    public static final class SimpleRegistry<T extends Keyed> implements Registry<T> {
        private final Map<NamespacedKey, T> values;

        SimpleRegistry(Map<NamespacedKey, T> values) {
            this.values = values;
        }

        @Override
        public T get(NamespacedKey key) {
            return values.get(key);
        }

        @Override
        public Stream<T> stream() {
            return values.values().stream();
        }

        @Override
        public Iterator<T> iterator() {
            return values.values().iterator();
        }
    }

    /** A keyed value with its constant name (the upper-cased key unless given). */
    public static class Entry implements Keyed {
        private final NamespacedKey key;
        private final String name;

        Entry(String name, NamespacedKey key) {
            this.key = key;
            this.name = name != null ? name : key.getKey().toUpperCase(Locale.ROOT);
        }

        @Override
        public NamespacedKey getKey() {
            return key;
        }

        public String name() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static final class SoundImpl extends Entry implements Sound {
        SoundImpl(String name, NamespacedKey key) {
            super(name, key);
        }
    }

    public static final class AttributeImpl extends Entry implements Attribute {
        AttributeImpl(NamespacedKey key) {
            super(null, key);
        }
    }

    public static final class DamageTypeImpl extends Entry implements DamageType {
        DamageTypeImpl(NamespacedKey key) {
            super(null, key);
        }
    }

    public static final class PatternTypeImpl extends Entry implements PatternType {
        PatternTypeImpl(NamespacedKey key) {
            super(null, key);
        }
    }

    public static final class TrimPatternImpl extends Entry implements TrimPattern {
        TrimPatternImpl(NamespacedKey key) {
            super(null, key);
        }
    }

    public static final class TrimMaterialImpl extends Entry implements TrimMaterial {
        TrimMaterialImpl(NamespacedKey key) {
            super(null, key);
        }
    }

    public static final class TagImpl<T extends Keyed> extends Entry implements Tag<T> {
        TagImpl(NamespacedKey key) {
            super(null, key);
        }
    }

    public static final class InstrumentImpl extends MusicInstrument {
        private final NamespacedKey key;

        InstrumentImpl(NamespacedKey key) {
            this.key = key;
        }

        @Override
        public NamespacedKey getKey() {
            return key;
        }

        @Override
        public String toString() {
            return key.toString();
        }
    }

    public static final class EffectImpl extends PotionEffectType {
        private final NamespacedKey key;
        private final String legacyName;

        EffectImpl(NamespacedKey key, String legacyName) {
            this.key = key;
            this.legacyName = legacyName;
        }

        @Override
        public NamespacedKey getKey() {
            return key;
        }

        public String legacyName() {
            return legacyName;
        }

        @Override
        public String toString() {
            return key.getKey().toUpperCase(Locale.ROOT);
        }
    }

    public static final class EnchantmentImpl extends Enchantment {
        private final NamespacedKey key;
        private final String legacyName;
        private final int maxLevel;
        private final String target;

        EnchantmentImpl(NamespacedKey key, String legacyName, int maxLevel, String target) {
            this.key = key;
            this.legacyName = legacyName;
            this.maxLevel = maxLevel;
            this.target = target;
        }

        @Override
        public NamespacedKey getKey() {
            return key;
        }

        public String legacyName() {
            return legacyName;
        }

        @Override
        public int getMaxLevel() {
            return maxLevel;
        }

        @Override
        public boolean canEnchantItem(ItemStack item) {
            return item != null && fits(target, item.getType());
        }

        @Override
        public String toString() {
            return key.getKey().toUpperCase(Locale.ROOT);
        }
    }

    /** Whether a material is among an enchantment's supported items. */
    private static boolean fits(String target, Material material) {
        String n = material.name();
        boolean helmet = n.endsWith("_HELMET");
        boolean chest = n.endsWith("_CHESTPLATE");
        boolean legs = n.endsWith("_LEGGINGS");
        boolean feet = n.endsWith("_BOOTS");
        boolean armor = helmet || chest || legs || feet;
        boolean sword = n.endsWith("_SWORD");
        boolean axe = n.endsWith("_AXE");
        boolean miningTool = n.endsWith("_PICKAXE") || n.endsWith("_SHOVEL") || axe || n.endsWith("_HOE");
        switch (target) {
            case "armor": return armor;
            case "head": return helmet;
            case "legs": return legs;
            case "feet": return feet;
            case "equippable": return armor || n.equals("ELYTRA") || n.equals("CARVED_PUMPKIN") || n.endsWith("_HEAD") || n.endsWith("_SKULL");
            case "sharp": return sword || axe;
            case "weapon": return sword || axe || n.equals("MACE");
            case "sword": return sword;
            case "fire_aspect": return sword || n.equals("MACE");
            case "mining": return miningTool || n.equals("SHEARS");
            case "mining_loot": return miningTool;
            case "bow": return n.equals("BOW");
            case "crossbow": return n.equals("CROSSBOW");
            case "trident": return n.equals("TRIDENT");
            case "fishing": return n.equals("FISHING_ROD");
            case "mace": return n.equals("MACE");
            case "vanishable":
                if (n.equals("COMPASS") || n.equals("CARVED_PUMPKIN") || n.endsWith("_HEAD") || n.endsWith("_SKULL")) return true;
                return fits("durability", material);
            case "durability":
                return armor || sword || miningTool || n.matches("BOW|CROSSBOW|TRIDENT|FISHING_ROD|SHEARS|FLINT_AND_STEEL|SHIELD|ELYTRA"
                        + "|CARROT_ON_A_STICK|WARPED_FUNGUS_ON_A_STICK|BRUSH|MACE");
            default:
                return false;
        }
    }
}
