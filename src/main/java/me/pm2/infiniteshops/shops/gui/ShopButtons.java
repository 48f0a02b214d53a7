/*
 * Describes one configurable shop button: a material with optional coloured name and lore, a slot,
 * an ignore-main flag, an optional action with its value, and categories. Only the id and material
 * are fixed; the rest is filled in through setters after construction, and getDisplayItem builds a
 * fresh ItemStack from the current state on every call.
 */
package me.pm2.infiniteshops.shops.gui;

import java.util.ArrayList;
import java.util.List;

import me.pm2.infiniteshops.shops.enums.ButtonAction;
import me.pm2.infiniteshops.utils.ColorUtils;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.Nullable;

public class ShopButtons {

    private final String id;

    private final Material display_item;
    @Nullable
    private String display_name;
    @Nullable
    private List<String> lore;
    /**
     * Kept as Object and returned as is; this class never checks its type.
     */
    private Object slot;
    private boolean ignore_main;

    //action
    @Nullable
    private ButtonAction buttonAction;
    @Nullable
    private String buttonActionValue;

    // categories
    private Object categories;

    /**
     * Name, lore, action and action value start null and ignore_main false; categories is not set
     * here and stays null until setCategories.
     */
    public ShopButtons(String id, Material material, Object slot) {
        this.id = id;
        this.display_item = material;
        this.slot = slot;
        this.display_name = null;
        this.lore = null;
        this.ignore_main = false;
        this.buttonAction = null;
        this.buttonActionValue = null;
    }

    public String getId() {
        return id;
    }

    /**
     * Each call builds a new single item, so changes to the returned stack do not touch the
     * button.
     */
    public ItemStack getDisplayItem() {
        ItemStack item = new ItemStack(display_item);
        // Materials with no meta, such as air, are returned plain, without name or lore.
        if(item.getItemMeta() == null) return item;
        ItemMeta meta = item.getItemMeta();

        if(display_name != null) {
            meta.setDisplayName(ColorUtils.format(display_name));
        }
        if(lore != null) {
            List<String> parsedLore = new ArrayList<>();
            // Every lore line is colour-formatted into a new list, so the stored lore is left
            // unchanged.
            lore.forEach(s -> parsedLore.add(ColorUtils.format(s)));
            meta.setLore(parsedLore);
        }


        // getItemMeta hands back a copy, so the edited meta must be written back or the name and
        // lore would be lost.
        item.setItemMeta(meta);

        return item;
    }

    public void setDisplay_name(@Nullable String display_name) {
        this.display_name = display_name;
    }

    public void setLore(@Nullable List<String> lore) {
        this.lore = lore;
    }

    public void setSlot(Object slot) {
        this.slot = slot;
    }

    public void setIgnoreMain(boolean ignore_main) {
        this.ignore_main = ignore_main;
    }

    public void setButtonAction(@Nullable ButtonAction buttonAction) {
        this.buttonAction = buttonAction;
    }

    public void setButtonActionValue(@Nullable String buttonActionValue) {
        this.buttonActionValue = buttonActionValue;
    }

    public void setCategories(Object categories) {
        this.categories = categories;
    }

    public boolean ignore_main() {
        return ignore_main;
    }

    public Object getSlot() {
        return slot;
    }

    public Object getCategories() {
        return categories;
    }

    @Nullable
    public ButtonAction getButtonAction() {
        return this.buttonAction;
    }

    @Nullable
    public String getButtonActionValue() {
        return this.buttonActionValue;
    }
}
