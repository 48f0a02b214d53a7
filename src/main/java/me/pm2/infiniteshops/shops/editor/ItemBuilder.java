/*
 * Builds Bukkit ItemStacks fluently: the constructors and the with/add methods fill fields, then
 * toItem or toClonedItem turn those fields into a stack. Plugin NBT tags (editor action, item
 * editor, special marker, NPC id) are written through the plugin's NBT helper first. After that
 * the meta is fetched, edited and set back, and enchantments are applied last. The ItemStack
 * constructor copies name, lore, head texture, model data and enchantments from an existing stack
 * so it can be rebuilt. toItem works on a copy of any stored item, while toClonedItem edits and
 * returns the stored item itself.
 */
package me.pm2.infiniteshops.shops.editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.builder.Parser;
import me.pm2.infiniteshops.utils.builder.SkullCreator;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.jetbrains.annotations.Nullable;

public class ItemBuilder {

    /**
     * Only used as the type of a fresh stack when no item is stored.
     */
    private final Material material;
    @Nullable
    private String name;
    private final List<String> lore;
    /**
     * Each of these is written as an NBT tag only when it is non-null.
     */
    @Nullable
    private String action, itemEditor;
    /**
     * Base stack set by asHead, clone or the ItemStack constructor; toItem copies it, toClonedItem
     * modifies it directly.
     */
    @Nullable
    private ItemStack item;

    @Nullable
    private Enchantment enchantment;

    @Nullable
    private Integer modelData;

    @Nullable
    private String specialNBT;

    /**
     * Head texture captured from skull meta; toItem uses it to rebuild player heads.
     */
    @Nullable
    private String b64;
    /**
     * 0 means no NPC id, so that tag is skipped.
     */
    private int id;
    /**
     * Level of the single enchantment field, 1 unless withEnchant sets it.
     */
    private Integer value;
    /**
     * 1 for the Material constructor, copied from the source stack otherwise.
     */
    private final int amount;
    private boolean hiddenAttribute;
    private Map<Enchantment, Integer> enchantmentsMap;


    public ItemBuilder(Material material) {
        this.material = material;
        this.name = null;
        this.lore = new ArrayList<>();
        this.action = null;
        this.item = null;
        this.itemEditor = null;
        this.amount = 1;
        this.enchantment = null;
        this.modelData = null;
        this.specialNBT = null;
        this.value = 1;
        this.enchantmentsMap = new HashMap<>();
        this.id = 0;
        this.hiddenAttribute = false;
    }

    public ItemBuilder(ItemStack itemStack) {
        this.material = itemStack.getType();
        this.item = itemStack;
        this.lore = new ArrayList<>();

        // Everything read from the meta is skipped when the stack has none.
        if (itemStack.getItemMeta() != null) {

            if (itemStack.getItemMeta() instanceof SkullMeta) {
                this.b64 = SkullCreator.getBase64((SkullMeta) itemStack.getItemMeta());
            }

            if (itemStack.getItemMeta().hasDisplayName()) {
                this.name = itemStack.getItemMeta().getDisplayName();
            } else {
                this.name = null;
            }

            if (itemStack.getItemMeta().hasLore() && itemStack.getItemMeta().getLore() != null) {
                this.lore.addAll(itemStack.getItemMeta().getLore());
            }

            // Model data is read only when Parser.hasCustomModelData() reports support; the same
            // check guards the write in toItem.
            if (Parser.hasCustomModelData() && itemStack.getItemMeta().hasCustomModelData()) {
                this.modelData = itemStack.getItemMeta().getCustomModelData();
            } else {
                this.modelData = null;
            }

            if (itemStack.getItemMeta().hasEnchants()) {
                this.enchantmentsMap = itemStack.getEnchantments();
            } else {
                this.enchantmentsMap = new HashMap<>();
            }

        }
        this.action = null;
        this.itemEditor = null;
        this.amount = itemStack.getAmount();
        this.enchantment = null;
        this.specialNBT = null;
        this.value = 1;
        this.id = 0;
        this.hiddenAttribute = false;
    }

    public ItemStack toItem() {
        // A stored item is cloned so repeated toItem calls do not change it; with no stored item a
        // one-item stack of the material is created.
        ItemStack itemstack = Optional.ofNullable(item != null ? item.clone() : null)
                .orElseGet(() -> new ItemStack(this.material));

        // With a captured texture, the stack is replaced by the head SkullCreator builds from it,
        // and every later step applies to that replacement.
        if (itemstack.getType() == Material.PLAYER_HEAD && this.b64 != null) {
            itemstack = SkullCreator.itemFromBase64(this.b64);
        }

        if (this.action != null) {
            InfiniteShops.getInstance().getNbtUtils().setShopEditorAction(itemstack, this.action);
        }

        if (this.itemEditor != null) {
            InfiniteShops.getInstance().getNbtUtils().setShopItemEditor(itemstack, this.itemEditor);
        }

        if (this.specialNBT != null) {
            InfiniteShops.getInstance().getNbtUtils().setSpecialNBT(itemstack, this.specialNBT);
        }

        if (id != 0) {
            InfiniteShops.getInstance().getNbtUtils().setNPCId(itemstack, id);
        }

        final ItemMeta itemMeta = itemstack.getItemMeta();
        // A stack without meta returns here, so name, lore, amount and enchantments are not
        // applied to it.
        if (itemMeta == null) {
            return itemstack;
        }
        if (this.hiddenAttribute) {
            itemMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            itemMeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);


            // The flag is looked up by name first, so the constant is only touched when the
            // running ItemFlag enum actually has it.
            if (enumExists(ItemFlag.class, "HIDE_TOOLTIP_DISPLAY")) {
                itemMeta.addItemFlags(ItemFlag.HIDE_TOOLTIP_DISPLAY);
            }
        }
        // With no name the display name becomes a single space, giving a blank title instead of
        // the item's default name.
        itemMeta.setDisplayName(this.name != null ? ColorUtils.format(this.name) : " ");
        // lore is final and set in both constructors, so a formatted list is always written; an
        // empty list replaces any lore the stack had.
        itemMeta.setLore(this.lore != null ? ColorUtils.format(this.lore) : null);

        if (this.modelData != null) {
            if (Parser.hasCustomModelData()) {
                itemMeta.setCustomModelData(this.modelData);
            }
        }
        itemstack.setItemMeta(itemMeta);
        itemstack.setAmount(this.amount);

        // Unsafe add accepts levels above the vanilla maximum and items that would not normally
        // take the enchantment.
        if (this.enchantment != null) {
            itemstack.addUnsafeEnchantment(this.enchantment, this.value);
        }

        if (!this.enchantmentsMap.isEmpty()) {
            itemstack.addUnsafeEnchantments(this.enchantmentsMap);
        }

        return itemstack;
    }

    public ItemBuilder asHead(@Nullable String b64) {
        if (b64 == null) {
            return this;
        }

        // Up to 16 characters is treated as a player name and anything longer as a base64 texture;
        // for example, a 10-character string goes to itemFromName.
        if (b64.length() <= 16) {
            this.item = SkullCreator.itemFromName(b64);
        } else {
            this.item = SkullCreator.itemFromBase64(b64);
        }

        return this;
    }

    public ItemBuilder clone(ItemStack itemStack) {
        if (itemStack == null) {
            return this;
        }

        this.item = itemStack.clone();
        return this;
    }

    /**
     * Works on the stored item in place rather than on a copy, so the caller and the builder share
     * the returned stack and repeated calls stack their changes. Unlike toItem, it neither
     * rebuilds heads from b64 nor sets model data.
     */
    public ItemStack toClonedItem() {

        if (item == null) {
            // The grass block is kept in item, so later calls reuse it.
            item = new ItemStack(Material.GRASS_BLOCK);
        }

        final ItemStack clone = this.item;


        if (this.action != null) {
            InfiniteShops.getInstance().getNbtUtils().setShopEditorAction(clone, this.action);
        }

        if (this.itemEditor != null) {
            InfiniteShops.getInstance().getNbtUtils().setShopItemEditor(clone, this.itemEditor);
        }

        if (this.specialNBT != null) {
            InfiniteShops.getInstance().getNbtUtils().setSpecialNBT(clone, this.specialNBT);
        }

        if (id != 0) {
            InfiniteShops.getInstance().getNbtUtils().setNPCId(clone, id);
        }

        final ItemMeta itemMeta = clone.getItemMeta();
        if (itemMeta == null) {
            return clone;
        }
        if (this.hiddenAttribute) {
            itemMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            itemMeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);

            if (enumExists(ItemFlag.class, "HIDE_TOOLTIP_DISPLAY")) {
                itemMeta.addItemFlags(ItemFlag.HIDE_TOOLTIP_DISPLAY);
            }
        }
        itemMeta.setDisplayName(this.name != null ? ColorUtils.format(this.name) : " ");
        itemMeta.setLore(this.lore != null ? ColorUtils.format(this.lore) : null);

        clone.setItemMeta(itemMeta);
        clone.setAmount(this.amount);

        if (this.enchantment != null) {
            clone.addUnsafeEnchantment(this.enchantment, value);
        }

        if (!this.enchantmentsMap.isEmpty()) {
            clone.addUnsafeEnchantments(this.enchantmentsMap);
        }
        return clone;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for an unknown name, which maps to false; a
     * null entry throws NullPointerException instead, which is not caught.
     */
    public static <T extends Enum<T>> boolean enumExists(Class<T> enumType, String entry) {
        try {
            Enum.valueOf(enumType, entry);
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * Passing null clears the name, which makes the built item show a blank title.
     */
    public ItemBuilder withName(final String name) {
        this.name = name;
        return this;
    }


    /**
     * Appends to the existing lore rather than replacing it; null is ignored.
     */
    public ItemBuilder withLore(@Nullable List<String> lore) {
        if (lore == null) {
            return this;
        }
        this.lore.addAll(lore);
        return this;
    }

    /**
     * Null is ignored, so an action set earlier cannot be cleared here.
     */
    public ItemBuilder withAction(@Nullable String action) {
        if (action == null) {
            return this;
        }
        this.action = action;
        return this;
    }

    /**
     * Unlike withAction this accepts null, which removes the item-editor tag from later builds.
     */
    public ItemBuilder withItemEditor(String action) {
        this.itemEditor = action;
        return this;
    }

    public ItemBuilder withNPCID(int id) {
        this.id = id;
        return this;
    }

    /**
     * Given lines come before parser lines, and both are appended after the lore already held; a
     * null list is skipped.
     */
    public ItemBuilder withLore(final List<String> givenLore, final List<String> parserLore) {
        final List<String> output = new ArrayList<>();

        if (givenLore != null) {
            output.addAll(givenLore);
        }

        if (parserLore != null) {
            output.addAll(parserLore);
        }

        this.lore.addAll(output);
        return this;
    }

    /**
     * Only one enchantment is held here, so a later call replaces both the enchantment and its
     * level; a null enchantment leaves both unchanged.
     */
    public ItemBuilder withEnchant(final Enchantment e, int i) {
        if (e == null) {
            return this;
        }

        this.enchantment = e;
        this.value = i;
        return this;
    }

    public ItemBuilder addLore(@Nullable List<String> strings) {
        if (strings == null) {
            return this;
        }

        this.lore.addAll(strings);
        return this;
    }

    /**
     * Sets the fixed special-marker value that the build methods write as NBT.
     */
    public ItemBuilder isSpecial() {
        this.specialNBT = "shop_creator";
        return this;
    }

    /**
     * One-way: nothing turns the hidden flags off again.
     */
    public ItemBuilder withHiddenAttribute() {
        this.hiddenAttribute = true;
        return this;
    }

}
