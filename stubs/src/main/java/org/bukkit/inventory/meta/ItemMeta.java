// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.inventory.meta;

import com.google.common.collect.Multimap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.damage.DamageType;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.components.BlocksAttacksComponent;
import org.bukkit.inventory.meta.components.EquippableComponent;
import org.bukkit.inventory.meta.components.FoodComponent;
import org.bukkit.inventory.meta.components.JukeboxPlayableComponent;
import org.bukkit.inventory.meta.components.ToolComponent;
import org.bukkit.inventory.meta.components.UseCooldownComponent;
import org.bukkit.inventory.meta.components.WeaponComponent;
import org.bukkit.inventory.meta.components.consumable.ConsumableComponent;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends Cloneable, PersistentDataHolder, ConfigurationSerializable {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    boolean hasItemName();

    String getItemName();

    void setItemName(String name);

    boolean hasLocalizedName();

    String getLocalizedName();

    void setLocalizedName(String name);

    boolean hasLore();

    List<String> getLore();

    void setLore(List<String> lore);

    boolean hasCustomModelData();

    int getCustomModelData();

    void setCustomModelData(Integer data);

    boolean hasEnchantable();

    int getEnchantable();

    void setEnchantable(Integer enchantable);

    boolean hasEnchants();

    int getEnchantLevel(Enchantment ench);

    Map<Enchantment, Integer> getEnchants();

    boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);

    boolean removeEnchant(Enchantment ench);

    void addItemFlags(ItemFlag... itemFlags);

    void removeItemFlags(ItemFlag... itemFlags);

    Set<ItemFlag> getItemFlags();

    boolean isHideTooltip();

    void setHideTooltip(boolean hideTooltip);

    boolean hasTooltipStyle();

    NamespacedKey getTooltipStyle();

    void setTooltipStyle(NamespacedKey tooltipStyle);

    boolean hasItemModel();

    NamespacedKey getItemModel();

    void setItemModel(NamespacedKey itemModel);

    boolean isUnbreakable();

    void setUnbreakable(boolean unbreakable);

    boolean hasEnchantmentGlintOverride();

    void setEnchantmentGlintOverride(Boolean override);

    boolean isGlider();

    void setGlider(boolean glider);

    boolean isFireResistant();

    void setFireResistant(boolean fireResistant);

    boolean hasDamageResistant();

    Tag<DamageType> getDamageResistant();

    void setDamageResistant(Tag<DamageType> tag);

    boolean hasMaxStackSize();

    int getMaxStackSize();

    void setMaxStackSize(Integer max);

    boolean hasRarity();

    ItemRarity getRarity();

    void setRarity(ItemRarity rarity);

    boolean hasUseRemainder();

    ItemStack getUseRemainder();

    void setUseRemainder(ItemStack remainder);

    boolean hasUseCooldown();

    UseCooldownComponent getUseCooldown();

    void setUseCooldown(UseCooldownComponent cooldown);

    boolean hasFood();

    FoodComponent getFood();

    void setFood(FoodComponent food);

    boolean hasConsumable();

    ConsumableComponent getConsumable();

    void setConsumable(ConsumableComponent consumable);

    boolean hasTool();

    ToolComponent getTool();

    void setTool(ToolComponent tool);

    boolean hasWeapon();

    WeaponComponent getWeapon();

    void setWeapon(WeaponComponent weapon);

    boolean hasBlocksAttacks();

    BlocksAttacksComponent getBlocksAttacks();

    void setBlocksAttacks(BlocksAttacksComponent blocksAttacks);

    boolean hasEquippable();

    EquippableComponent getEquippable();

    void setEquippable(EquippableComponent equippable);

    boolean hasJukeboxPlayable();

    JukeboxPlayableComponent getJukeboxPlayable();

    void setJukeboxPlayable(JukeboxPlayableComponent jukeboxPlayable);

    boolean hasBreakSound();

    Sound getBreakSound();

    void setBreakSound(Sound sound);

    boolean hasAttributeModifiers();

    Multimap<Attribute, AttributeModifier> getAttributeModifiers();

    boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier);

    ItemMeta clone();
}
