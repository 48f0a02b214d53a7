// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

import standin.StandinItemMeta;

public class ItemStack implements Cloneable, ConfigurationSerializable {
    private Material type = Material.AIR;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    /** Changes the type; the meta is turned into the new type's meta (its common values kept). */
    public void setType(Material type) {
        this.type = type;
        if (meta != null) meta = StandinItemMeta.asMetaFor(meta, type);
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** The meta's max stack size when it sets one, else the material's. */
    public int getMaxStackSize() {
        return meta != null && meta.hasMaxStackSize() ? meta.getMaxStackSize() : type.getMaxStackSize();
    }

    /** A copy of the meta (a new, empty one when none is set); null for air. */
    public ItemMeta getItemMeta() {
        return meta == null ? StandinItemMeta.forMaterial(type) : meta.clone();
    }

    public boolean hasItemMeta() {
        return meta != null && !((StandinItemMeta) meta).isEmpty();
    }

    /** Stores a copy of the meta, as this type's meta class; null clears it. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : StandinItemMeta.asMetaFor(itemMeta, type);
        return true;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? new LinkedHashMap<>() : meta.getEnchants();
    }

    public int getEnchantmentLevel(Enchantment ench) {
        return meta == null ? 0 : meta.getEnchantLevel(ench);
    }

    /** Adds the enchantment at any level, whatever the item. */
    public void addUnsafeEnchantment(Enchantment ench, int level) {
        ItemMeta itemMeta = getItemMeta();
        if (itemMeta == null) return;
        itemMeta.addEnchant(ench, level, true);
        setItemMeta(itemMeta);
    }

    public void addUnsafeEnchantments(Map<Enchantment, Integer> enchantments) {
        enchantments.forEach(this::addUnsafeEnchantment);
    }

    /** Removes the enchantment; returns its old level (0 if it had none). */
    public int removeEnchantment(Enchantment ench) {
        int level = getEnchantmentLevel(ench);
        if (level > 0) {
            ItemMeta itemMeta = getItemMeta();
            itemMeta.removeEnchant(ench);
            setItemMeta(itemMeta);
        }
        return level;
    }

    /** Same type and same meta (no meta counts as an empty one); the amount is not compared. */
    public boolean isSimilar(ItemStack stack) {
        if (stack == null) return false;
        if (stack == this) return true;
        if (type != stack.type || hasItemMeta() != stack.hasItemMeta()) return false;
        return !hasItemMeta() || meta.equals(stack.meta);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack && ((ItemStack) o).amount == amount && isSimilar((ItemStack) o);
    }

    @Override
    public int hashCode() {
        int hash = 31 * type.hashCode() + amount;
        return 31 * hash + (hasItemMeta() ? meta.hashCode() : 0);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack clone = (ItemStack) super.clone();
            clone.meta = meta == null ? null : meta.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type.name() + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }

    /** {"v": data version, "type": material name, "amount": n (left out when 1), "meta": the meta's map (when set)}. */
    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        // This data version is fixed; Bukkit writes the running server's data version here.
        map.put("v", 4189);
        map.put("type", type.name());
        if (amount != 1) map.put("amount", amount);
        if (hasItemMeta()) map.put("meta", meta.serialize());
        return map;
    }

    /** Reads the serialize() form; the meta may be a map or an ItemMeta. */
    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> args) {
        // The "v" entry is not read here, while Bukkit uses it to convert items saved at an older
        // data version.
        Material type = Material.matchMaterial(String.valueOf(args.get("type")));
        if (type == null) throw new IllegalArgumentException("Unknown item type: " + args.get("type"));
        ItemStack stack = new ItemStack(type, args.get("amount") instanceof Number ? ((Number) args.get("amount")).intValue() : 1);
        Object meta = args.get("meta");
        if (meta instanceof Map) {
            stack.setItemMeta(StandinItemMeta.deserialize((Map<String, Object>) meta));
        } else if (meta instanceof ItemMeta) {
            stack.setItemMeta((ItemMeta) meta);
        }
        return stack;
    }
}
