// Stand-in server (standin): item metas, one class per meta interface, chosen by material; all values kept by name.
package standin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import me.pm2.infiniteshops.utils.nbtapi.NBTCompound;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.DyeColor;
import org.bukkit.FireworkEffect;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.MusicInstrument;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.banner.Pattern;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.damage.DamageType;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Axolotl;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TropicalFish;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.AxolotlBucketMeta;
import org.bukkit.inventory.meta.BannerMeta;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.inventory.meta.CrossbowMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.FireworkEffectMeta;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.KnowledgeBookMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.inventory.meta.MusicInstrumentMeta;
import org.bukkit.inventory.meta.OminousBottleMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.Repairable;
import org.bukkit.inventory.meta.ShieldMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.inventory.meta.SpawnEggMeta;
import org.bukkit.inventory.meta.SuspiciousStewMeta;
import org.bukkit.inventory.meta.TropicalFishBucketMeta;
import org.bukkit.inventory.meta.WritableBookMeta;
import org.bukkit.inventory.meta.components.BlocksAttacksComponent;
import org.bukkit.inventory.meta.components.EquippableComponent;
import org.bukkit.inventory.meta.components.FoodComponent;
import org.bukkit.inventory.meta.components.JukeboxPlayableComponent;
import org.bukkit.inventory.meta.components.ToolComponent;
import org.bukkit.inventory.meta.components.UseCooldownComponent;
import org.bukkit.inventory.meta.components.WeaponComponent;
import org.bukkit.inventory.meta.components.consumable.ConsumableComponent;
import org.bukkit.inventory.meta.trim.ArmorTrim;
import org.bukkit.inventory.meta.trim.TrimMaterial;
import org.bukkit.inventory.meta.trim.TrimPattern;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;

/**
 * The base meta (name, lore, enchants, flags, attributes, components, ...; also Damageable and Repairable, as on a
 * real server) keeps every value in one map by its serialized name; the subclasses add their own values to it. Beside
 * it: the persistent data container, and the NBT stand-in's hidden tag compound and data-component compound.
 */
public class StandinItemMeta implements ItemMeta, Damageable, Repairable {
    /** The value names every meta type has (kept when an item changes to a type with another meta class). */
    private static final Set<String> BASE_KEYS = Set.of("display-name", "item-name", "loc-name", "lore", "custom-model-data",
            "enchantable", "enchants", "ItemFlags", "hide-tool-tip", "tooltip-style", "item-model", "Unbreakable",
            "enchantment-glint-override", "glider", "fire-resistant", "damage-resistant", "max-stack-size", "rarity",
            "use-remainder", "use-cooldown", "food", "consumable", "tool", "weapon", "blocks-attacks", "equippable",
            "jukebox-playable", "break-sound", "attribute-modifiers", "Damage", "repair-cost");

    private final String metaType;
    protected Map<String, Object> data = new LinkedHashMap<>();
    private StandinPersistentData persistentData = new StandinPersistentData();
    private NBTCompound nbt = new NBTCompound();
    private NBTCompound components = new NBTCompound();

    public StandinItemMeta() {
        this("UNSPECIFIC");
    }

    protected StandinItemMeta(String metaType) {
        this.metaType = metaType;
    }

    /** A new, empty meta of the type the material uses; null for air. */
    public static ItemMeta forMaterial(Material material) {
        if (material == null || material.isAir()) return null;
        String n = material.name();
        if (n.equals("POTION") || n.equals("SPLASH_POTION") || n.equals("LINGERING_POTION") || n.equals("TIPPED_ARROW")) return new Potion();
        if ((n.endsWith("_HEAD") || n.endsWith("_SKULL")) && !n.contains("_WALL_") && !n.equals("PISTON_HEAD")) return new Skull();
        if (n.endsWith("_BANNER") && !n.endsWith("_WALL_BANNER")) return new Banner();
        if (n.equals("SHIELD")) return new Shield();
        if (n.startsWith("LEATHER_") && n.matches(".*_(HELMET|CHESTPLATE|LEGGINGS|BOOTS)")) return new LeatherArmor();
        if (n.matches(".*_(HELMET|CHESTPLATE|LEGGINGS|BOOTS)")) return new Armor();
        if (n.equals("LEATHER_HORSE_ARMOR") || n.equals("WOLF_ARMOR")) return new LeatherArmor();
        if (n.endsWith("_SHULKER_BOX") || n.matches("SHULKER_BOX|CHEST|TRAPPED_CHEST|BARREL|SPAWNER|FURNACE|BLAST_FURNACE|SMOKER|HOPPER"
                + "|DROPPER|DISPENSER|BEEHIVE|BEE_NEST|BREWING_STAND|LECTERN|JUKEBOX|TRIAL_SPAWNER|VAULT|CRAFTER|DECORATED_POT")) {
            return new BlockStateItem(material);
        }
        switch (n) {
            case "ENCHANTED_BOOK": return new EnchantmentStorage();
            case "FIREWORK_ROCKET": return new Firework();
            case "FIREWORK_STAR": return new FireworkStar();
            case "WRITABLE_BOOK": return new WritableBook();
            case "WRITTEN_BOOK": return new Book();
            case "FILLED_MAP": return new MapItem();
            case "COMPASS": return new Compass();
            case "CROSSBOW": return new Crossbow();
            case "AXOLOTL_BUCKET": return new AxolotlBucket();
            case "TROPICAL_FISH_BUCKET": return new TropicalFishBucket();
            case "SUSPICIOUS_STEW": return new SuspiciousStew();
            case "OMINOUS_BOTTLE": return new OminousBottle();
            case "GOAT_HORN": return new MusicInstrumentItem();
            case "KNOWLEDGE_BOOK": return new KnowledgeBook();
            default:
                if (n.equals("BUNDLE") || n.endsWith("_BUNDLE")) return new Bundle();
                if (n.endsWith("_SPAWN_EGG")) return new SpawnEgg();
                return new StandinItemMeta();
        }
    }

    private static final Map<String, Supplier<StandinItemMeta>> BY_TYPE = new LinkedHashMap<>();

    static {
        for (Supplier<StandinItemMeta> s : List.<Supplier<StandinItemMeta>>of(StandinItemMeta::new, Potion::new, Skull::new,
                Banner::new, Shield::new, LeatherArmor::new, Armor::new, BlockStateItem::new, EnchantmentStorage::new, Firework::new,
                FireworkStar::new, WritableBook::new, Book::new, MapItem::new, Compass::new, Crossbow::new, AxolotlBucket::new,
                TropicalFishBucket::new, SuspiciousStew::new, OminousBottle::new, MusicInstrumentItem::new, KnowledgeBook::new,
                Bundle::new, SpawnEgg::new)) {
            BY_TYPE.put(s.get().metaType, s);
        }
    }

    /**
     * The meta as the material needs it: a copy of it when its class fits the material, else a new meta of the
     * material's type holding its common values; null for air.
     */
    public static ItemMeta asMetaFor(ItemMeta meta, Material material) {
        StandinItemMeta target = (StandinItemMeta) forMaterial(material);
        // A null meta gives the material's new empty meta here, while Bukkit's item factory throws
        // IllegalArgumentException for any meta it did not create, null included.
        if (target == null || meta == null) return target;
        StandinItemMeta source = (StandinItemMeta) meta;
        if (source.sameKind(target)) return source.clone();
        StandinItemMeta copy = source.clone();
        copy.data.forEach((k, v) -> {
            if (BASE_KEYS.contains(k)) target.data.put(k, v);
        });
        target.persistentData = copy.persistentData;
        target.nbt = copy.nbt;
        target.components = copy.components;
        return target;
    }

    /** Whether a meta of this kind fits where the other is needed as it is. */
    protected boolean sameKind(StandinItemMeta other) {
        return getClass() == other.getClass();
    }

    /** The NBT stand-in's tags of this item (live). */
    public NBTCompound nbt() {
        return nbt;
    }

    /** The NBT stand-in's data components of this item (live). */
    public NBTCompound components() {
        return components;
    }

    /** True when no value is set. */
    public boolean isEmpty() {
        return data.isEmpty() && persistentData.isEmpty() && nbt.isEmpty() && components.isEmpty();
    }

    // ---- value helpers ----

    protected Object get(String key) {
        return data.get(key);
    }

    /** Stores the value; null, false-for-flags (pass null), and empty collections remove it. */
    protected void put(String key, Object value) {
        if (value == null || value instanceof Collection && ((Collection<?>) value).isEmpty()
                || value instanceof Map && ((Map<?, ?>) value).isEmpty() || value instanceof Multimap && ((Multimap<?, ?>) value).isEmpty()) {
            data.remove(key);
        } else {
            data.put(key, value);
        }
    }

    protected boolean has(String key) {
        return data.containsKey(key);
    }

    protected boolean flag(String key) {
        return Boolean.TRUE.equals(data.get(key));
    }

    protected int number(String key, int def) {
        Object v = data.get(key);
        return v instanceof Number ? ((Number) v).intValue() : def;
    }

    protected Object required(String key) {
        if (!data.containsKey(key)) throw new IllegalStateException("No " + key + " set: check the has-method first");
        return data.get(key);
    }

    @SuppressWarnings("unchecked")
    protected <T> List<T> list(String key) {
        Object v = data.get(key);
        return v == null ? new ArrayList<>() : (List<T>) copyValue(v);
    }

    @SuppressWarnings("unchecked")
    protected <K, V> Map<K, V> map(String key) {
        Object v = data.get(key);
        return v == null ? new LinkedHashMap<>() : (Map<K, V>) copyValue(v);
    }

    /** A copy of a stored value, deep for collections and items. */
    private static Object copyValue(Object v) {
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) v) list.add(copyValue(o));
            return list;
        }
        if (v instanceof Set) return new LinkedHashSet<>((Set<?>) v);
        if (v instanceof Map) return new LinkedHashMap<>((Map<?, ?>) v);
        if (v instanceof Multimap) return LinkedHashMultimap.create((Multimap<?, ?>) v);
        if (v instanceof ItemStack) return ((ItemStack) v).clone();
        if (v instanceof Location) return ((Location) v).clone();
        return v;
    }

    // ---- ItemMeta ----

    @Override
    public boolean hasDisplayName() {
        return has("display-name");
    }

    @Override
    public String getDisplayName() {
        return has("display-name") ? (String) get("display-name") : "";
    }

    @Override
    public void setDisplayName(String name) {
        put("display-name", name);
    }

    @Override
    public boolean hasItemName() {
        return has("item-name");
    }

    @Override
    public String getItemName() {
        return has("item-name") ? (String) get("item-name") : "";
    }

    @Override
    public void setItemName(String name) {
        put("item-name", name);
    }

    @Override
    public boolean hasLocalizedName() {
        return has("loc-name");
    }

    @Override
    public String getLocalizedName() {
        return has("loc-name") ? (String) get("loc-name") : "";
    }

    @Override
    public void setLocalizedName(String name) {
        put("loc-name", name);
    }

    @Override
    public boolean hasLore() {
        return has("lore");
    }

    @Override
    public List<String> getLore() {
        return has("lore") ? list("lore") : null;
    }

    @Override
    public void setLore(List<String> lore) {
        put("lore", lore == null ? null : new ArrayList<>(lore));
    }

    @Override
    public boolean hasCustomModelData() {
        return has("custom-model-data");
    }

    @Override
    public int getCustomModelData() {
        return (Integer) required("custom-model-data");
    }

    @Override
    public void setCustomModelData(Integer data) {
        put("custom-model-data", data);
    }

    @Override
    public boolean hasEnchantable() {
        return has("enchantable");
    }

    @Override
    public int getEnchantable() {
        return (Integer) required("enchantable");
    }

    @Override
    public void setEnchantable(Integer enchantable) {
        if (enchantable != null && enchantable <= 0) throw new IllegalArgumentException("Enchantability must be positive");
        put("enchantable", enchantable);
    }

    @Override
    public boolean hasEnchants() {
        return has("enchants");
    }

    @Override
    public int getEnchantLevel(Enchantment ench) {
        return this.<Enchantment, Integer>map("enchants").getOrDefault(ench, 0);
    }

    /**
     * Returns a mutable copy, so changing it leaves this meta as it was. CraftBukkit returns an
     * immutable map instead, so code that edits the returned map works here but throws on a
     * server.
     */
    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return map("enchants");
    }

    /** Without ignoreLevelRestriction only levels 1 to the enchantment's maximum are taken. */
    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        return addTo("enchants", ench, level, ignoreLevelRestriction);
    }

    protected boolean addTo(String key, Enchantment ench, int level, boolean ignoreLevelRestriction) {
        if (ench == null) throw new IllegalArgumentException("Enchantment cannot be null");
        // Without the override, the lowest level taken here is 1, while CraftBukkit checks against
        // the enchantment's start level. The two agree when the start level is 1: for example,
        // level 0 is refused and false is returned.
        if (!ignoreLevelRestriction && (level < 1 || level > ench.getMaxLevel())) return false;
        Map<Enchantment, Integer> enchants = map(key);
        Integer old = enchants.put(ench, level);
        put(key, enchants);
        return old == null || old != level;
    }

    @Override
    public boolean removeEnchant(Enchantment ench) {
        Map<Enchantment, Integer> enchants = map("enchants");
        boolean removed = enchants.remove(ench) != null;
        put("enchants", enchants);
        return removed;
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        Set<ItemFlag> flags = getItemFlags();
        Collections.addAll(flags, itemFlags);
        put("ItemFlags", flags);
    }

    @Override
    public void removeItemFlags(ItemFlag... itemFlags) {
        Set<ItemFlag> flags = getItemFlags();
        for (ItemFlag flag : itemFlags) flags.remove(flag);
        put("ItemFlags", flags);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<ItemFlag> getItemFlags() {
        Object v = get("ItemFlags");
        return v == null ? new LinkedHashSet<>() : new LinkedHashSet<>((Set<ItemFlag>) v);
    }

    @Override
    public boolean isHideTooltip() {
        return flag("hide-tool-tip");
    }

    @Override
    public void setHideTooltip(boolean hideTooltip) {
        put("hide-tool-tip", hideTooltip ? true : null);
    }

    @Override
    public boolean hasTooltipStyle() {
        return has("tooltip-style");
    }

    @Override
    public NamespacedKey getTooltipStyle() {
        return (NamespacedKey) get("tooltip-style");
    }

    @Override
    public void setTooltipStyle(NamespacedKey tooltipStyle) {
        put("tooltip-style", tooltipStyle);
    }

    @Override
    public boolean hasItemModel() {
        return has("item-model");
    }

    @Override
    public NamespacedKey getItemModel() {
        return (NamespacedKey) get("item-model");
    }

    @Override
    public void setItemModel(NamespacedKey itemModel) {
        put("item-model", itemModel);
    }

    @Override
    public boolean isUnbreakable() {
        return flag("Unbreakable");
    }

    @Override
    public void setUnbreakable(boolean unbreakable) {
        put("Unbreakable", unbreakable ? true : null);
    }

    @Override
    public boolean hasEnchantmentGlintOverride() {
        return has("enchantment-glint-override");
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean override) {
        put("enchantment-glint-override", override);
    }

    @Override
    public boolean isGlider() {
        return flag("glider");
    }

    @Override
    public void setGlider(boolean glider) {
        put("glider", glider ? true : null);
    }

    @Override
    public boolean isFireResistant() {
        return flag("fire-resistant");
    }

    @Override
    public void setFireResistant(boolean fireResistant) {
        put("fire-resistant", fireResistant ? true : null);
    }

    @Override
    public boolean hasDamageResistant() {
        return has("damage-resistant");
    }

    @Override
    @SuppressWarnings("unchecked")
    public Tag<DamageType> getDamageResistant() {
        return (Tag<DamageType>) get("damage-resistant");
    }

    @Override
    public void setDamageResistant(Tag<DamageType> tag) {
        put("damage-resistant", tag);
    }

    @Override
    public boolean hasMaxStackSize() {
        return has("max-stack-size");
    }

    @Override
    public int getMaxStackSize() {
        return (Integer) required("max-stack-size");
    }

    @Override
    public void setMaxStackSize(Integer max) {
        if (max != null && (max < 1 || max > 99)) throw new IllegalArgumentException("Max stack size must be between 1 and 99");
        put("max-stack-size", max);
    }

    @Override
    public boolean hasRarity() {
        return has("rarity");
    }

    @Override
    public ItemRarity getRarity() {
        return (ItemRarity) required("rarity");
    }

    @Override
    public void setRarity(ItemRarity rarity) {
        put("rarity", rarity);
    }

    @Override
    public boolean hasUseRemainder() {
        return has("use-remainder");
    }

    @Override
    public ItemStack getUseRemainder() {
        return has("use-remainder") ? ((ItemStack) get("use-remainder")).clone() : null;
    }

    @Override
    public void setUseRemainder(ItemStack remainder) {
        put("use-remainder", remainder == null ? null : remainder.clone());
    }

    /**
     * Returns the stored component itself, not a copy, and the setters store the object they are
     * given. Changes made to a returned component therefore show in this meta at once.
     * CraftBukkit's getters and setters copy the component, so there a changed component has to be
     * set back to take effect.
     */
    private Object component(String key, Supplier<Object> empty) {
        return has(key) ? get(key) : empty.get();
    }

    @Override
    public boolean hasUseCooldown() {
        return has("use-cooldown");
    }

    @Override
    public UseCooldownComponent getUseCooldown() {
        return (UseCooldownComponent) component("use-cooldown", () -> new StandinComponent.UseCooldown(Map.of()));
    }

    @Override
    public void setUseCooldown(UseCooldownComponent cooldown) {
        put("use-cooldown", cooldown);
    }

    @Override
    public boolean hasFood() {
        return has("food");
    }

    @Override
    public FoodComponent getFood() {
        return (FoodComponent) component("food", () -> new StandinComponent.Food(Map.of()));
    }

    @Override
    public void setFood(FoodComponent food) {
        put("food", food);
    }

    @Override
    public boolean hasConsumable() {
        return has("consumable");
    }

    @Override
    public ConsumableComponent getConsumable() {
        return (ConsumableComponent) component("consumable", () -> new StandinComponent.Consumable(Map.of()));
    }

    @Override
    public void setConsumable(ConsumableComponent consumable) {
        put("consumable", consumable);
    }

    @Override
    public boolean hasTool() {
        return has("tool");
    }

    @Override
    public ToolComponent getTool() {
        return (ToolComponent) component("tool", () -> new StandinComponent.Tool(Map.of()));
    }

    @Override
    public void setTool(ToolComponent tool) {
        put("tool", tool);
    }

    @Override
    public boolean hasWeapon() {
        return has("weapon");
    }

    @Override
    public WeaponComponent getWeapon() {
        return (WeaponComponent) component("weapon", () -> new StandinComponent.Weapon(Map.of()));
    }

    @Override
    public void setWeapon(WeaponComponent weapon) {
        put("weapon", weapon);
    }

    @Override
    public boolean hasBlocksAttacks() {
        return has("blocks-attacks");
    }

    @Override
    public BlocksAttacksComponent getBlocksAttacks() {
        return (BlocksAttacksComponent) component("blocks-attacks", () -> new StandinComponent.BlocksAttacks(Map.of()));
    }

    @Override
    public void setBlocksAttacks(BlocksAttacksComponent blocksAttacks) {
        put("blocks-attacks", blocksAttacks);
    }

    @Override
    public boolean hasEquippable() {
        return has("equippable");
    }

    @Override
    public EquippableComponent getEquippable() {
        return (EquippableComponent) component("equippable", () -> new StandinComponent.Equippable(Map.of()));
    }

    @Override
    public void setEquippable(EquippableComponent equippable) {
        put("equippable", equippable);
    }

    @Override
    public boolean hasJukeboxPlayable() {
        return has("jukebox-playable");
    }

    @Override
    public JukeboxPlayableComponent getJukeboxPlayable() {
        return (JukeboxPlayableComponent) component("jukebox-playable", () -> new StandinComponent.JukeboxPlayable(Map.of()));
    }

    @Override
    public void setJukeboxPlayable(JukeboxPlayableComponent jukeboxPlayable) {
        put("jukebox-playable", jukeboxPlayable);
    }

    @Override
    public boolean hasBreakSound() {
        return has("break-sound");
    }

    @Override
    public Sound getBreakSound() {
        return (Sound) get("break-sound");
    }

    @Override
    public void setBreakSound(Sound sound) {
        put("break-sound", sound);
    }

    @Override
    public boolean hasAttributeModifiers() {
        return has("attribute-modifiers");
    }

    /** A copy of the modifiers by attribute, or null when there are none. */
    @Override
    @SuppressWarnings("unchecked")
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers() {
        // The copy is a mutable LinkedHashMultimap, while CraftBukkit returns an immutable
        // multimap. Both give null when no modifiers are set.
        return has("attribute-modifiers") ? (Multimap<Attribute, AttributeModifier>) copyValue(get("attribute-modifiers")) : null;
    }

    /** Adds the modifier unless one with the same key is already on that attribute. */
    @Override
    @SuppressWarnings("unchecked")
    public boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        Multimap<Attribute, AttributeModifier> modifiers = has("attribute-modifiers")
                ? (Multimap<Attribute, AttributeModifier>) copyValue(get("attribute-modifiers")) : LinkedHashMultimap.create();
        for (AttributeModifier m : modifiers.get(attribute)) {
            if (m.getKey().equals(modifier.getKey())) throw new IllegalArgumentException("Duplicate modifier key " + modifier.getKey());
        }
        boolean added = modifiers.put(attribute, modifier);
        put("attribute-modifiers", modifiers);
        return added;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }

    // ---- Damageable / Repairable ----

    @Override
    public boolean hasDamage() {
        return number("Damage", 0) > 0;
    }

    @Override
    public int getDamage() {
        return number("Damage", 0);
    }

    @Override
    public void setDamage(int damage) {
        put("Damage", damage > 0 ? damage : null);
    }

    @Override
    public boolean hasRepairCost() {
        return number("repair-cost", 0) > 0;
    }

    @Override
    public int getRepairCost() {
        return number("repair-cost", 0);
    }

    @Override
    public void setRepairCost(int cost) {
        put("repair-cost", cost > 0 ? cost : null);
    }

    // ---- copy, equality, serialization ----

    @Override
    public StandinItemMeta clone() {
        try {
            StandinItemMeta clone = (StandinItemMeta) super.clone();
            clone.data = new LinkedHashMap<>();
            data.forEach((k, v) -> clone.data.put(k, copyValue(v)));
            clone.persistentData = new StandinPersistentData(persistentData);
            clone.nbt = nbt.copy();
            clone.components = components.copy();
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || o.getClass() != getClass()) return false;
        StandinItemMeta m = (StandinItemMeta) o;
        return data.equals(m.data) && persistentData.equals(m.persistentData) && nbt.equals(m.nbt) && components.equals(m.components);
    }

    @Override
    public int hashCode() {
        return Objects.hash(metaType, data, persistentData, nbt, components);
    }

    @Override
    public String toString() {
        return metaType + "_META:" + serialize();
    }

    /**
     * The map form: "meta-type", each value by name in plain form (texts, numbers, lists and maps; items as their
     * serialize() maps), the persistent data as SNBT under "PublicBukkitValues", and the NBT stand-in's tags and
     * components as SNBT under "custom-nbt" and "nbt-components".
     */
    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("meta-type", metaType);
        data.forEach((k, v) -> {
            Object serial = toSerial(v);
            if (serial != null) map.put(k, serial);
        });
        if (!persistentData.isEmpty()) map.put("PublicBukkitValues", persistentData.nbt().toString());
        if (!nbt.isEmpty()) map.put("custom-nbt", nbt.toString());
        if (!components.isEmpty()) map.put("nbt-components", components.toString());
        return map;
    }

    /** Reads the serialize() form back into a meta of its "meta-type". */
    public static ItemMeta deserialize(Map<String, Object> map) {
        Supplier<StandinItemMeta> type = BY_TYPE.get(String.valueOf(map.getOrDefault("meta-type", "UNSPECIFIC")));
        StandinItemMeta meta = type == null ? new StandinItemMeta() : type.get();
        map.forEach((k, v) -> {
            switch (k) {
                case "==":
                case "meta-type":
                    break;
                case "PublicBukkitValues":
                    meta.persistentData.nbt().mergeCompound(NBTCompound.parse(v.toString()));
                    break;
                case "custom-nbt":
                    meta.nbt = NBTCompound.parse(v.toString());
                    break;
                case "nbt-components":
                    meta.components = NBTCompound.parse(v.toString());
                    break;
                default:
                    meta.readValue(k, v);
            }
        });
        return meta;
    }

    protected void readValue(String key, Object v) {
        data.put(key, fromSerial(key, v));
    }

    private static Object toSerial(Object v) {
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean) return v;
        if (v instanceof Enum) return ((Enum<?>) v).name();
        if (v instanceof NamespacedKey) return v.toString();
        if (v instanceof ItemStack) return ((ItemStack) v).serialize();
        if (v instanceof ArmorTrim) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("material", ((ArmorTrim) v).getMaterial().getKey().toString());
            map.put("pattern", ((ArmorTrim) v).getPattern().getKey().toString());
            return map;
        }
        if (v instanceof Multimap) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Multimap<?, ?>) v).asMap().forEach((k, mods) -> map.put(((Keyed) k).getKey().toString(), toSerial(mods)));
            return map;
        }
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) v) list.add(toSerial(o));
            return list;
        }
        if (v instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, val) -> map.put(k instanceof Keyed ? ((Keyed) k).getKey().toString() : String.valueOf(k), toSerial(val)));
            return map;
        }
        if (v instanceof ConfigurationSerializable) return toSerial(((ConfigurationSerializable) v).serialize());
        if (v instanceof Keyed) return ((Keyed) v).getKey().toString();
        if (v instanceof Location) {
            Location l = (Location) v;
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("world", l.getWorld() == null ? null : l.getWorld().getName());
            map.put("x", l.getX());
            map.put("y", l.getY());
            map.put("z", l.getZ());
            map.put("yaw", l.getYaw());
            map.put("pitch", l.getPitch());
            return map;
        }
        if (v instanceof OfflinePlayer) return ((OfflinePlayer) v).getUniqueId().toString();
        return null;
    }

    private static NamespacedKey key(Object v) {
        return NamespacedKey.fromString(v.toString().toLowerCase(Locale.ROOT));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object v) {
        return v instanceof ConfigurationSerializable ? ((ConfigurationSerializable) v).serialize() : (Map<String, Object>) v;
    }

    private static ItemStack item(Object v) {
        return v instanceof ItemStack ? (ItemStack) v : ItemStack.deserialize(asMap(v));
    }

    private static Color color(Object v) {
        return v instanceof Color ? (Color) v : Color.deserialize(asMap(v));
    }

    private static List<Object> listOf(Object v, java.util.function.Function<Object, Object> each) {
        List<Object> list = new ArrayList<>();
        for (Object o : (List<?>) v) list.add(each.apply(o));
        return list;
    }

    @SuppressWarnings("unchecked")
    private static Object fromSerial(String key, Object v) {
        switch (key) {
            case "enchants":
            case "stored-enchants": {
                Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
                asMap(v).forEach((k, level) -> enchants.put(Registries.of(Enchantment.class).get(key(k)), ((Number) level).intValue()));
                return enchants;
            }
            case "ItemFlags": {
                Set<ItemFlag> flags = new LinkedHashSet<>();
                for (Object o : (List<?>) v) flags.add(ItemFlag.valueOf(o.toString()));
                return flags;
            }
            case "attribute-modifiers": {
                Multimap<Attribute, AttributeModifier> modifiers = LinkedHashMultimap.create();
                asMap(v).forEach((k, mods) -> {
                    for (Object m : (List<?>) mods) {
                        modifiers.put(Registries.of(Attribute.class).get(key(k)),
                                m instanceof AttributeModifier ? (AttributeModifier) m : AttributeModifier.deserialize(asMap(m)));
                    }
                });
                return modifiers;
            }
            case "lore":
            case "pages":
                return listOf(v, String::valueOf);
            case "tooltip-style":
            case "item-model":
                return key(v);
            case "recipes":
                return listOf(v, StandinItemMeta::key);
            case "damage-resistant":
                return Registries.tag(Tag.REGISTRY_DAMAGE_TYPES, key(v), DamageType.class);
            case "rarity":
                return ItemRarity.valueOf(v.toString());
            case "use-remainder":
                return item(v);
            case "items":
            case "charged-projectiles":
                return listOf(v, StandinItemMeta::item);
            case "break-sound":
                return Registry.SOUNDS.get(key(v));
            case "use-cooldown":
                return new StandinComponent.UseCooldown(asMap(v));
            case "food":
                return new StandinComponent.Food(asMap(v));
            case "consumable":
                return new StandinComponent.Consumable(asMap(v));
            case "tool":
                return new StandinComponent.Tool(asMap(v));
            case "weapon":
                return new StandinComponent.Weapon(asMap(v));
            case "blocks-attacks":
                return new StandinComponent.BlocksAttacks(asMap(v));
            case "equippable":
                return new StandinComponent.Equippable(asMap(v));
            case "jukebox-playable":
                return new StandinComponent.JukeboxPlayable(asMap(v));
            case "base-potion":
                return PotionType.valueOf(v.toString());
            case "custom-color":
            case "map-color":
            case "color":
                return color(v);
            case "custom-effects":
                return listOf(v, o -> o instanceof PotionEffect ? o : new PotionEffect(asMap(o)));
            case "patterns":
                return listOf(v, o -> o instanceof Pattern ? o : new Pattern(asMap(o)));
            case "base-color":
            case "fish-body-color":
            case "fish-pattern-color":
                return DyeColor.valueOf(v.toString());
            case "trim": {
                Map<String, Object> trim = asMap(v);
                return new ArmorTrim(Registries.of(TrimMaterial.class).get(key(trim.get("material"))),
                        Registries.of(TrimPattern.class).get(key(trim.get("pattern"))));
            }
            case "variant":
                return Axolotl.Variant.valueOf(v.toString());
            case "fish-pattern":
                return TropicalFish.Pattern.valueOf(v.toString());
            case "firework-effects":
                return listOf(v, o -> o instanceof FireworkEffect ? o : FireworkEffect.deserialize(asMap(o)));
            case "firework-effect":
                return v instanceof FireworkEffect ? v : FireworkEffect.deserialize(asMap(v));
            case "spawned-type":
                return EntityType.valueOf(v.toString());
            case "instrument":
                return MusicInstrument.getByKey(key(v));
            case "lodestone": {
                Map<String, Object> l = asMap(v);
                return new Location(l.get("world") == null ? null : Bukkit.getWorld(l.get("world").toString()),
                        ((Number) l.get("x")).doubleValue(), ((Number) l.get("y")).doubleValue(), ((Number) l.get("z")).doubleValue(),
                        ((Number) l.get("yaw")).floatValue(), ((Number) l.get("pitch")).floatValue());
            }
            case "generation":
                return BookMeta.Generation.valueOf(v.toString());
            case "duration-scale":
                return ((Number) v).floatValue();
            case "owning-player":
                return Bukkit.getOfflinePlayer(UUID.fromString(v.toString()));
            default:
                return v;
        }
    }

    // ---- the meta subtypes ----

    /** Shared by potions and suspicious stews: one effect per type, replaced only with overwrite. */
    protected boolean addEffect(PotionEffect effect, boolean overwrite) {
        List<PotionEffect> effects = list("custom-effects");
        for (int i = 0; i < effects.size(); i++) {
            // Overwriting an effect with one of equal amplifier, duration and ambience still
            // returns true here. CraftBukkit's potion meta returns false in that case. A null
            // effect fails here with a NullPointerException, not CraftBukkit's
            // IllegalArgumentException.
            if (effects.get(i).getType().equals(effect.getType())) {
                if (!overwrite) return false;
                effects.set(i, effect);
                put("custom-effects", effects);
                return true;
            }
        }
        effects.add(effect);
        put("custom-effects", effects);
        return true;
    }

    public static class Potion extends StandinItemMeta implements PotionMeta {
        public Potion() {
            super("POTION");
        }

        @Override
        public void setBasePotionType(PotionType type) {
            put("base-potion", type);
        }

        @Override
        public PotionType getBasePotionType() {
            return (PotionType) get("base-potion");
        }

        @Override
        public boolean hasBasePotionType() {
            return has("base-potion");
        }

        @Override
        public boolean hasCustomEffects() {
            return has("custom-effects");
        }

        /**
         * The list is a mutable copy, while CraftBukkit returns an immutable list, which is empty
         * when no effects are set.
         */
        @Override
        public List<PotionEffect> getCustomEffects() {
            return list("custom-effects");
        }

        @Override
        public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
            return addEffect(effect, overwrite);
        }

        @Override
        public boolean hasColor() {
            return has("custom-color");
        }

        @Override
        public Color getColor() {
            return (Color) get("custom-color");
        }

        @Override
        public void setColor(Color color) {
            put("custom-color", color);
        }

        @Override
        public boolean hasCustomName() {
            return has("custom-name");
        }

        @Override
        public String getCustomName() {
            return (String) get("custom-name");
        }

        @Override
        public void setCustomName(String name) {
            put("custom-name", name);
        }

        @Override
        public boolean hasDurationScale() {
            return has("duration-scale");
        }

        @Override
        public float getDurationScale() {
            return has("duration-scale") ? (Float) get("duration-scale") : 1.0f;
        }

        @Override
        public void setDurationScale(float scale) {
            put("duration-scale", scale);
        }
    }

    public static class SuspiciousStew extends StandinItemMeta implements SuspiciousStewMeta {
        public SuspiciousStew() {
            super("SUSPICIOUS_STEW");
        }

        @Override
        public boolean hasCustomEffects() {
            return has("custom-effects");
        }

        @Override
        public List<PotionEffect> getCustomEffects() {
            return list("custom-effects");
        }

        @Override
        public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
            return addEffect(effect, overwrite);
        }
    }

    /**
     * A head. Its game profile (an authlib GameProfile, set by reflection as on a real server) is the field "profile";
     * it serializes as id, name and textures value under "skull-profile".
     */
    public static class Skull extends StandinItemMeta implements SkullMeta {
        private Object profile;

        public Skull() {
            super("SKULL");
        }

        @Override
        public String getOwner() {
            if (has("owner")) return (String) get("owner");
            return has("owning-player") ? ((OfflinePlayer) get("owning-player")).getName() : null;
        }

        @Override
        public boolean hasOwner() {
            return has("owner") || has("owning-player");
        }

        /**
         * No length check is made, so any name is stored and true is returned. CraftBukkit refuses
         * names longer than 16 characters with false and keeps the old owner.
         */
        @Override
        public boolean setOwner(String owner) {
            data.remove("owning-player");
            put("owner", owner);
            return true;
        }

        @Override
        public OfflinePlayer getOwningPlayer() {
            if (has("owning-player")) return (OfflinePlayer) get("owning-player");
            return has("owner") ? Bukkit.getOfflinePlayer((String) get("owner")) : null;
        }

        @Override
        public boolean setOwningPlayer(OfflinePlayer owner) {
            data.remove("owner");
            put("owning-player", owner);
            return true;
        }

        @Override
        public boolean isEmpty() {
            return super.isEmpty() && profile == null;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && Objects.equals(profile, ((Skull) o).profile);
        }

        @Override
        public int hashCode() {
            return super.hashCode() * 31 + Objects.hashCode(profile);
        }

        @Override
        public Map<String, Object> serialize() {
            Map<String, Object> map = super.serialize();
            if (profile != null) {
                Map<String, Object> p = new LinkedHashMap<>();
                p.put("id", String.valueOf(call(profile, "getId", "id")));
                p.put("name", call(profile, "getName", "name"));
                Object properties = call(profile, "getProperties", "properties");
                for (Object property : (Collection<?>) call(properties, "get", "get", "textures")) {
                    p.put("textures", call(property, "getValue", "value"));
                }
                map.put("skull-profile", p);
            }
            return map;
        }

        @Override
        protected void readValue(String key, Object v) {
            if (!key.equals("skull-profile")) {
                super.readValue(key, v);
                return;
            }
            Map<String, Object> p = asMap(v);
            try {
                Class<?> profileClass = Class.forName("com.mojang.authlib.GameProfile");
                Object gameProfile = profileClass.getConstructor(UUID.class, String.class)
                        .newInstance(UUID.fromString(p.get("id").toString()), p.get("name"));
                if (p.get("textures") != null) {
                    Object property = Class.forName("com.mojang.authlib.properties.Property").getConstructor(String.class, String.class)
                            .newInstance("textures", p.get("textures"));
                    Object properties = call(gameProfile, "getProperties", "properties");
                    properties.getClass().getMethod("put", Object.class, Object.class).invoke(properties, "textures", property);
                }
                profile = gameProfile;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot rebuild the head's game profile", e);
            }
        }

        /** Calls the first of the named methods the object has (with the given argument, if any). */
        private static Object call(Object target, String name, String alternative, Object... args) {
            for (Method m : target.getClass().getMethods()) {
                if ((m.getName().equals(name) || m.getName().equals(alternative)) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            throw new IllegalStateException("No " + name + " on " + target.getClass());
        }

        private static Object call(Object target, String name, String alternative) {
            return call(target, name, alternative, new Object[0]);
        }
    }

    public static class Banner extends StandinItemMeta implements BannerMeta {
        public Banner() {
            super("BANNER");
        }

        protected Banner(String metaType) {
            super(metaType);
        }

        @Override
        public List<Pattern> getPatterns() {
            return list("patterns");
        }

        @Override
        public void setPatterns(List<Pattern> patterns) {
            put("patterns", patterns == null ? null : new ArrayList<>(patterns));
        }

        @Override
        public Pattern getPattern(int i) {
            return this.<Pattern>list("patterns").get(i);
        }
    }

    public static class Shield extends Banner implements ShieldMeta {
        public Shield() {
            super("SHIELD");
        }

        @Override
        public DyeColor getBaseColor() {
            return (DyeColor) get("base-color");
        }

        @Override
        public void setBaseColor(DyeColor color) {
            put("base-color", color);
        }
    }

    public static class Armor extends StandinItemMeta implements ArmorMeta {
        public Armor() {
            super("ARMOR");
        }

        protected Armor(String metaType) {
            super(metaType);
        }

        @Override
        public boolean hasTrim() {
            return has("trim");
        }

        @Override
        public ArmorTrim getTrim() {
            return (ArmorTrim) get("trim");
        }

        @Override
        public void setTrim(ArmorTrim trim) {
            put("trim", trim);
        }
    }

    /** Leather armour: dyeable (default leather brown) and trimmable. */
    public static class LeatherArmor extends Armor implements LeatherArmorMeta {
        private static final Color DEFAULT_LEATHER_COLOR = Color.fromRGB(0xA06540);

        public LeatherArmor() {
            super("LEATHER_ARMOR");
        }

        @Override
        public Color getColor() {
            return has("color") ? (Color) get("color") : DEFAULT_LEATHER_COLOR;
        }

        @Override
        public void setColor(Color color) {
            put("color", DEFAULT_LEATHER_COLOR.equals(color) ? null : color);
        }
    }

    public static class EnchantmentStorage extends StandinItemMeta implements EnchantmentStorageMeta {
        public EnchantmentStorage() {
            super("ENCHANTED");
        }

        @Override
        public boolean hasStoredEnchants() {
            return has("stored-enchants");
        }

        @Override
        public Map<Enchantment, Integer> getStoredEnchants() {
            return map("stored-enchants");
        }

        @Override
        public boolean addStoredEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
            return addTo("stored-enchants", ench, level, ignoreLevelRestriction);
        }
    }

    public static class Firework extends StandinItemMeta implements FireworkMeta {
        public Firework() {
            super("FIREWORK");
        }

        @Override
        public void addEffect(FireworkEffect effect) {
            addEffects(List.of(effect));
        }

        @Override
        public void addEffects(FireworkEffect... effects) {
            addEffects(List.of(effects));
        }

        @Override
        public void addEffects(Iterable<FireworkEffect> effects) {
            List<FireworkEffect> list = getEffects();
            effects.forEach(list::add);
            put("firework-effects", list);
        }

        @Override
        public List<FireworkEffect> getEffects() {
            return list("firework-effects");
        }

        @Override
        public int getEffectsSize() {
            return getEffects().size();
        }

        @Override
        public boolean hasEffects() {
            return has("firework-effects");
        }

        @Override
        public int getPower() {
            return number("power", 0);
        }

        /** Flight power 0 to 255. */
        @Override
        public void setPower(int power) {
            if (power < 0 || power > 255) throw new IllegalArgumentException("Power must be between 0 and 255: " + power);
            put("power", power > 0 ? power : null);
        }
    }

    public static class FireworkStar extends StandinItemMeta implements FireworkEffectMeta {
        public FireworkStar() {
            super("FIREWORK_EFFECT");
        }

        @Override
        public void setEffect(FireworkEffect effect) {
            put("firework-effect", effect);
        }

        @Override
        public boolean hasEffect() {
            return has("firework-effect");
        }

        @Override
        public FireworkEffect getEffect() {
            return (FireworkEffect) get("firework-effect");
        }
    }

    public static class SpawnEgg extends StandinItemMeta implements SpawnEggMeta {
        public SpawnEgg() {
            super("SPAWN_EGG");
        }

        /**
         * Both methods just read and write the stored "spawned-type" value. On a current
         * CraftBukkit server they throw UnsupportedOperationException, because there the item type
         * decides the spawned entity.
         */
        @Override
        public EntityType getSpawnedType() {
            return (EntityType) get("spawned-type");
        }

        @Override
        public void setSpawnedType(EntityType type) {
            put("spawned-type", type);
        }
    }

    /**
     * Containers, spawners and other block entities as items. getBlockState gives a copy of the state set with
     * setBlockState, or a new state for the item's material (from the world stand-in) when none is set. A container
     * state's contents serialize under "block-items".
     */
    public static class BlockStateItem extends StandinItemMeta implements BlockStateMeta {
        private Material material;
        private StandinBlockState state;

        public BlockStateItem() {
            this(null);
        }

        public BlockStateItem(Material material) {
            super("TILE_ENTITY");
            this.material = material;
        }

        @Override
        public boolean hasBlockState() {
            return state != null;
        }

        @Override
        public BlockState getBlockState() {
            return state != null ? state.copy() : StandinBlockState.create(material);
        }

        @Override
        public void setBlockState(BlockState blockState) {
            state = blockState == null ? null : ((StandinBlockState) blockState).copy();
        }

        @Override
        protected boolean sameKind(StandinItemMeta other) {
            return super.sameKind(other) && material == ((BlockStateItem) other).material;
        }

        @Override
        public boolean isEmpty() {
            return super.isEmpty() && state == null;
        }

        /** The state's contents as serialized items (null slots kept), or null when it isn't a container. */
        private List<Object> items() {
            if (!(state instanceof Container)) return null;
            List<Object> items = new ArrayList<>();
            for (ItemStack item : ((Container) state).getInventory().getContents()) items.add(item == null ? null : item.serialize());
            return items;
        }

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) return false;
            BlockStateItem other = (BlockStateItem) o;
            return material == other.material && (state == null) == (other.state == null) && Objects.equals(items(), other.items());
        }

        @Override
        public int hashCode() {
            return super.hashCode() * 31 + Objects.hashCode(material);
        }

        @Override
        public Map<String, Object> serialize() {
            Map<String, Object> map = super.serialize();
            if (material != null) map.put("block-material", material.name());
            if (items() != null) map.put("block-items", items());
            return map;
        }

        @Override
        protected void readValue(String key, Object v) {
            if (key.equals("block-material")) {
                material = Material.valueOf(v.toString());
            } else if (key.equals("block-items")) {
                List<?> items = (List<?>) v;
                ItemStack[] contents = new ItemStack[items.size()];
                for (int i = 0; i < contents.length; i++) contents[i] = items.get(i) == null ? null : item(items.get(i));
                StandinBlockState blockState = StandinBlockState.create(material);
                ((Container) blockState).getInventory().setContents(contents);
                state = blockState;
            } else {
                super.readValue(key, v);
            }
        }
    }

    /** A book and quill: pages are numbered from 1. */
    public static class WritableBook extends StandinItemMeta implements WritableBookMeta {
        public WritableBook() {
            super("BOOK");
        }

        protected WritableBook(String metaType) {
            super(metaType);
        }

        @Override
        public boolean hasPages() {
            return has("pages");
        }

        @Override
        public String getPage(int page) {
            checkPage(page);
            return this.<String>list("pages").get(page - 1);
        }

        @Override
        public void setPage(int page, String text) {
            checkPage(page);
            List<String> pages = list("pages");
            pages.set(page - 1, text);
            put("pages", pages);
        }

        private void checkPage(int page) {
            if (page < 1 || page > getPageCount()) throw new IllegalArgumentException("Invalid page number " + page + "/" + getPageCount());
        }

        @Override
        public List<String> getPages() {
            return list("pages");
        }

        /**
         * Pages are stored exactly as given, nulls included, with no limit on their number or
         * length. CraftBukkit's book meta caps both and turns a null page into an empty one.
         */
        @Override
        public void setPages(List<String> pages) {
            put("pages", pages == null ? null : new ArrayList<>(pages));
        }

        private int getPageCount() {
            return getPages().size();
        }
    }

    public static class Book extends WritableBook implements BookMeta {
        public Book() {
            super("BOOK_SIGNED");
        }

        @Override
        public boolean hasTitle() {
            return has("title");
        }

        @Override
        public String getTitle() {
            return (String) get("title");
        }

        /** Titles are at most 32 characters; a longer one is refused. */
        @Override
        public boolean setTitle(String title) {
            if (title != null && title.length() > 32) return false;
            put("title", title);
            return true;
        }

        @Override
        public boolean hasAuthor() {
            return has("author");
        }

        @Override
        public String getAuthor() {
            return (String) get("author");
        }

        @Override
        public void setAuthor(String author) {
            put("author", author);
        }

        @Override
        public boolean hasGeneration() {
            return has("generation");
        }

        @Override
        public Generation getGeneration() {
            return (Generation) get("generation");
        }

        @Override
        public void setGeneration(Generation generation) {
            put("generation", generation);
        }
    }

    public static class MapItem extends StandinItemMeta implements MapMeta {
        public MapItem() {
            super("MAP");
        }

        @Override
        public boolean hasMapId() {
            return has("map-id");
        }

        @Override
        public int getMapId() {
            return (Integer) required("map-id");
        }

        @Override
        public void setMapId(int id) {
            put("map-id", id);
        }

        @Override
        public boolean isScaling() {
            return flag("scaling");
        }

        @Override
        public void setScaling(boolean value) {
            put("scaling", value ? true : null);
        }

        @Override
        public boolean hasLocationName() {
            return has("location-name");
        }

        @Override
        public String getLocationName() {
            return (String) get("location-name");
        }

        @Override
        public void setLocationName(String name) {
            put("location-name", name);
        }

        @Override
        public boolean hasColor() {
            return has("map-color");
        }

        @Override
        public Color getColor() {
            return (Color) get("map-color");
        }

        @Override
        public void setColor(Color color) {
            put("map-color", color);
        }
    }

    public static class Compass extends StandinItemMeta implements CompassMeta {
        public Compass() {
            super("COMPASS");
        }

        @Override
        public boolean hasLodestone() {
            return has("lodestone");
        }

        @Override
        public Location getLodestone() {
            return (Location) copyValue(get("lodestone"));
        }

        @Override
        public void setLodestone(Location lodestone) {
            put("lodestone", copyValue(lodestone));
        }

        @Override
        public boolean isLodestoneTracked() {
            return flag("lodestone-tracked");
        }

        @Override
        public void setLodestoneTracked(boolean tracked) {
            put("lodestone-tracked", tracked ? true : null);
        }
    }

    public static class Crossbow extends StandinItemMeta implements CrossbowMeta {
        public Crossbow() {
            super("CROSSBOW");
        }

        @Override
        public boolean hasChargedProjectiles() {
            return has("charged-projectiles");
        }

        @Override
        public List<ItemStack> getChargedProjectiles() {
            return list("charged-projectiles");
        }

        /**
         * Any items are taken here, nulls included. CraftBukkit refuses a null item and any item
         * that is not an arrow or a firework rocket, throwing IllegalArgumentException.
         */
        @Override
        public void setChargedProjectiles(List<ItemStack> projectiles) {
            put("charged-projectiles", projectiles == null ? null : copyValue(new ArrayList<>(projectiles)));
        }
    }

    public static class Bundle extends StandinItemMeta implements BundleMeta {
        public Bundle() {
            super("BUNDLE");
        }

        @Override
        public boolean hasItems() {
            return has("items");
        }

        @Override
        public List<ItemStack> getItems() {
            return list("items");
        }

        /**
         * Nulls and air are stored like any other item here, while CraftBukkit's bundle meta
         * refuses them with IllegalArgumentException.
         */
        @Override
        public void setItems(List<ItemStack> items) {
            put("items", items == null ? null : copyValue(new ArrayList<>(items)));
        }
    }

    public static class AxolotlBucket extends StandinItemMeta implements AxolotlBucketMeta {
        public AxolotlBucket() {
            super("AXOLOTL_BUCKET");
        }

        @Override
        public boolean hasVariant() {
            return has("variant");
        }

        @Override
        public Axolotl.Variant getVariant() {
            return (Axolotl.Variant) get("variant");
        }

        @Override
        public void setVariant(Axolotl.Variant variant) {
            put("variant", variant);
        }
    }

    /** The variant is pattern, body colour and pattern colour (KOB, WHITE, WHITE until set). */
    public static class TropicalFishBucket extends StandinItemMeta implements TropicalFishBucketMeta {
        public TropicalFishBucket() {
            super("TROPICAL_FISH_BUCKET");
        }

        @Override
        public DyeColor getPatternColor() {
            return has("fish-pattern-color") ? (DyeColor) get("fish-pattern-color") : DyeColor.WHITE;
        }

        @Override
        public void setPatternColor(DyeColor color) {
            put("fish-pattern-color", color);
        }

        @Override
        public DyeColor getBodyColor() {
            return has("fish-body-color") ? (DyeColor) get("fish-body-color") : DyeColor.WHITE;
        }

        @Override
        public void setBodyColor(DyeColor color) {
            put("fish-body-color", color);
        }

        @Override
        public TropicalFish.Pattern getPattern() {
            return has("fish-pattern") ? (TropicalFish.Pattern) get("fish-pattern") : TropicalFish.Pattern.KOB;
        }

        @Override
        public void setPattern(TropicalFish.Pattern pattern) {
            put("fish-pattern", pattern);
        }

        @Override
        public boolean hasVariant() {
            return has("fish-pattern") || has("fish-body-color") || has("fish-pattern-color");
        }
    }

    public static class OminousBottle extends StandinItemMeta implements OminousBottleMeta {
        public OminousBottle() {
            super("OMINOUS_BOTTLE");
        }

        @Override
        public boolean hasAmplifier() {
            return has("amplifier");
        }

        @Override
        public int getAmplifier() {
            return number("amplifier", 0);
        }

        /** Amplifier 0 to 4. */
        @Override
        public void setAmplifier(int amplifier) {
            if (amplifier < 0 || amplifier > 4) throw new IllegalArgumentException("Amplifier must be in range [0, 4]: " + amplifier);
            put("amplifier", amplifier);
        }
    }

    public static class MusicInstrumentItem extends StandinItemMeta implements MusicInstrumentMeta {
        public MusicInstrumentItem() {
            super("MUSIC_INSTRUMENT");
        }

        @Override
        public void setInstrument(MusicInstrument instrument) {
            put("instrument", instrument);
        }

        @Override
        public MusicInstrument getInstrument() {
            return (MusicInstrument) get("instrument");
        }
    }

    public static class KnowledgeBook extends StandinItemMeta implements KnowledgeBookMeta {
        public KnowledgeBook() {
            super("KNOWLEDGE_BOOK");
        }

        @Override
        public boolean hasRecipes() {
            return has("recipes");
        }

        @Override
        public List<NamespacedKey> getRecipes() {
            return list("recipes");
        }

        @Override
        public void addRecipe(NamespacedKey... recipes) {
            List<NamespacedKey> list = getRecipes();
            Collections.addAll(list, recipes);
            put("recipes", list);
        }
    }
}
