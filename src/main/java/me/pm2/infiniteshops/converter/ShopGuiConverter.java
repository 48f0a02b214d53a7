/*
 * Converts the shops read through the ShopGuiPlugin API into ShopCategory objects. Each Shop's
 * items are mapped by type, given Vault prices and written out with toFile, and a filler item
 * takes every slot that no item uses. Category name, material, lore and main-menu slot come from
 * the shopMenuItems section of the source main config through findFirst. Per-item commands,
 * enchantments, links and permissions come from each shop's own YAML file through findValue. When
 * copyMain is set, the main menu is rebuilt as rows of nine letters, saved into the settings and
 * reloaded into the shop inventory.
 */
package me.pm2.infiniteshops.converter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.shops.enums.ButtonAction;
import me.pm2.infiniteshops.shops.enums.ItemType;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.shops.gui.ShopCategory.Prices;
import me.pm2.infiniteshops.shops.gui.ShopCategory.ShopItemWrapper;
import me.pm2.infiniteshops.shops.gui.ShopInventory;
import me.pm2.infiniteshops.utils.ChatUtils;
import me.pm2.infiniteshops.utils.MaterialUtils;
import me.pm2.infiniteshops.utils.enchant.EnchantParser;
import me.pm2.infiniteshops.utils.managers.LetterGenerator;
import me.pm2.infiniteshops.utils.managers.PathResolver;

import net.brcdev.shopgui.ShopGuiPlugin;
import net.brcdev.shopgui.exception.shop.ShopsNotLoadedException;
import net.brcdev.shopgui.shop.Shop;
import net.brcdev.shopgui.shop.item.ShopItem;
import net.brcdev.shopgui.shop.item.ShopItemType;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.jetbrains.annotations.Nullable;

/**
 * Represent a converter for ShopGUI Plus
 */
public class ShopGuiConverter extends ConverterManager {
    /**
     * The {@link ShopGuiPlugin} instance
     */
    private final ShopGuiPlugin shopGuiPlugin;
    /**
     * The converter name
     */
    private final String name;

    /**
     * Creates a new converter
     *
     * @param name The converter name
     */
    public ShopGuiConverter(String name) {
        // The API handle is taken from the plugin instance once, here, and reused by every convert
        // call.
        this.shopGuiPlugin = instance.getShopGuiPlusApi();
        this.name = name;
    }


    /**
     * Convert to InfiniteShops shops file
     *
     * @param copyMain true if the main shop must be converted, false otherwise
     */
    @Override
    public void convert(boolean copyMain) {
        try {
            // If this throws ShopsNotLoadedException, control jumps to the catch at the end before
            // any category is built or written.
            Set<Shop> shops = shopGuiPlugin.getShopManager().getShops();
            // The cast lets findFirst read the shopMenuItems section; a main config of another
            // FileConfiguration type would fail here.
            YamlConfiguration yml = (YamlConfiguration) shopGuiPlugin.getConfigMain().getConfig();
            // Keyed by main-menu slot, so two shops with the same slot leave only the one put
            // last.
            Map<Integer, ShopCategory> shopMain = new HashMap<>();
            // Without a configured fill material, the main-menu filler falls back to
            // getRandomMaterial.
            Material shopMenuFillItem = yml.get("shopMenuFillItem.material") == null ? getRandomMaterial() :
                    MaterialUtils.valueOf("shopMenuFillItem.material", yml.getString("shopMenuFillItem.material"));


            for (Shop shop : shops) {
                final ShopCategory shopCategory = new ShopCategory(shop.getId());

                // Each lookup uses the shopMenuItems entry whose shop field equals this shop id,
                // ignoring case; otherwise the value comes from compare for the requested type.
                shopCategory.setName(cast(findFirst(yml, shop.getId(), "item.name", String.class), String.class));
                shopCategory.setMaterial(cast(findFirst(yml, shop.getId(), "item.material", Material.class), Material.class));
                shopCategory.setSize(shop.getSize());
                shopCategory.setLore(cast(findFirst(yml, shop.getId(), "item.lore", List.class), List.class));

                // The category's main-menu slot, used later as its key in shopMain.
                final Integer slot = cast(findFirst(yml, shop.getId(), "slot", Integer.class), Integer.class);
                // Collects every slot taken by a converted item, so the filler can take the rest.
                final List<Integer> slots = new ArrayList<>();

                for (ShopItem shopItem : shop.getShopItems()) {
                    // Source types with no mapping are dropped, so their slots stay free and can
                    // go to the filler.
                    final @Nullable ItemType itemType = getItemType(shopItem.getType());
                    if (itemType == null) {
                        continue;
                    }

                    // Every converted item keeps the source id and material, and its full stack as
                    // the display item.
                    final ShopItemWrapper shopItemWrapper = new ShopItemWrapper(shopItem.getId(), itemType, shopItem.getItem().getType());
                    shopItemWrapper.setDisplayItem(shopItem.getItem());

                    // The switch covers all four types that getItemType can return, so no default
                    // branch is needed.
                    switch (itemType) {
                        case ITEM -> shopItemWrapper.setItem(shopItem.getItem());
                        // findValue reads the shop's own file and returns the value under this
                        // shopItem's entry of the items section.
                        case COMMAND -> shopItemWrapper.setCommand(cast(findValue(shop.getId(), shopItem.getId(), "commands", List.class), List.class));
                        case ENCHANT -> {
                            shopItemWrapper.setEnchantment(cast(findValue(shop.getId(), shopItem.getId(), "enchantment", Enchantment.class), Enchantment.class));
                            shopItemWrapper.setEnchantLevel(cast(findValue(shop.getId(), shopItem.getId(), "enchantmentLevel", Integer.class), Integer.class));
                        }
                        case BUTTON -> {
                            // Shop links become buttons that open the menu named by link.shop in
                            // the shop's file.
                            shopItemWrapper.setButtonAction(ButtonAction.OPEN_MENU);
                            shopItemWrapper.setButtonValue(cast(findValue(shop.getId(), shopItem.getId(), "link.shop", String.class), String.class));
                        }
                    }
                    // Permission is read for every converted type; like each findValue call, this
                    // reloads the shop's YAML file from disk.
                    shopItemWrapper.setPermission(cast(findValue(shop.getId(), shopItem.getId(), "permission", String.class), String.class));

                    shopItemWrapper.setShopCategoryId(shopCategory.getId());
                    shopItemWrapper.setSlot(shopItem.getSlot());
                    slots.add(shopItem.getSlot());

                    final Prices prices = new Prices();
                    // Every price is set to the Vault economy, whatever the source item uses.
                    prices.setEcoType(EcoType.VAULT);
                    // A source price of -1 is stored as null; for example, buy 10 and sell -1 give
                    // a buy price of 10 and no sell price.
                    prices.setBuyPrice(shopItem.getBuyPrice() != -1 ? shopItem.getBuyPrice() : null);
                    prices.setSellPrice(shopItem.getSellPrice() != -1 ? shopItem.getSellPrice() : null);
                    shopItemWrapper.setPrices(prices);

                    shopCategory.addItem(shopItemWrapper);
                }


                // The filler is one wrapper with the id filler that holds every free slot.
                if (shop.getFillItem() != null) {
                    final ShopItemWrapper fillerItem = new ShopItemWrapper("filler", ItemType.FILLER, shop.getFillItem().getType());
                    fillerItem.setDisplayItem(shop.getFillItem());

                    final List<Integer> fillerSlots = new ArrayList<>();
                    // Slots from 0 to size - 1 that are not in slots go to the filler; for
                    // example, size 27 with items in 0 and 13 gives it 25 slots.
                    for (int i = 0; i < shop.getSize(); i++) {
                        if (!slots.contains(i)) {
                            fillerSlots.add(i);
                        }
                    }
                    fillerItem.setSlot(fillerSlots);

                    shopCategory.addItem(fillerItem);
                }

                // Each category is written as soon as it is built, before the main menu is
                // touched, and is then registered under its slot.
                shopCategory.toFile(null);
                shopMain.put(slot, shopCategory);
            }

            if (copyMain) {
                // Category storage is closed in both branches before the settings or the inventory
                // are changed.
                instance.getShopCategoriesStorage().removeAndClose();

                String p = "inventory.";
                // Defaults to 27 when shopMenuSize is absent and is stored as rows; 27 / 9 = 3,
                // and any remainder past a multiple of nine is lost.
                int size = yml.get("shopMenuSize") != null ? yml.getInt("shopMenuSize") : 27;

                // Size
                instance.getSettings().setSettings(p + "size", size / 9);

                // Menu
                List<String> menu = new ArrayList<>();
                Map<Character, String> categories = new HashMap<>();
                // Letters
                final String fillerLetter = LetterGenerator.getRandom(null);
                // For size 27 and a category at slot 10, row 1 gets that category's letter at
                // column 1; categories at slots at or beyond size are never placed.
                for (int i = 0; i < (size / 9); i++) {
                    StringBuilder s = new StringBuilder();
                    for (int j = 0; j < 9; j++) {
                        int current = i * 9 + j;
                        if (shopMain.get(current) != null) {
                            // The letters already assigned and the filler letter are passed
                            // in, and only the first character of the result is used as the
                            // category key.
                            List<Character> used = new ArrayList<>(categories.keySet());
                            used.add(fillerLetter.charAt(0));
                            String randomCat = LetterGenerator.getRandom(used);
                            s.append(randomCat);
                            categories.put(randomCat.charAt(0), shopMain.get(current).getId());
                        } else {
                            s.append(fillerLetter);
                        }
                    }
                    menu.add(s.toString());
                }
                // Clear menu
                instance.getSettings().setSettings(p + "menu", null);
                // Set menu
                instance.getSettings().setSettings(p + "menu", menu);

                // Clear data from file
                instance.getSettings().setSettings(p + "categories", null);
                // Set categories
                for (Map.Entry<Character, String> values : categories.entrySet()) {
                    // Each category is stored as categories.<letter> with its id as value,
                    // matching the letters placed in the menu rows.
                    instance.getSettings().setSettings(p + "categories." + values.getKey().toString(), values.getValue());
                }


                instance.getSettings().setSettings(p + "replaces", null);
                // The filler letter maps to the material name from the main config, or to the
                // random fallback chosen above.
                instance.getSettings().setSettings(p + "replaces." + fillerLetter, shopMenuFillItem.toString());

                // Save
                instance.getFileHandlers().getConfigFile().save();

                // Load shop inventory
                instance.getShopInventory().getInventory().clear();
                // These run after the save, on a cleared inventory, in the order categories,
                // layout, buttons.
                instance.getShopInventory().loadCategories();
                instance.getShopInventory().loadShopInventory();
                instance.getShopInventory().loadButtons();
            } else {
                // Without the main menu the shop inventory is still rebuilt, so the new
                // categories are loaded.
                instance.getShopCategoriesStorage().removeAndClose();
                // A fresh ShopInventory replaces the current one, and the main menu settings are
                // left as they were.
                instance.setShopInventory(new ShopInventory(instance));
            }
        } catch (ShopsNotLoadedException e) {
            // The failure is only logged; convert returns normally and the caller gets no error.
            ChatUtils.log("Failed to read shops from ShopGUIPlus! " + e.getMessage());
        }
    }

    /**
     * Get the converter name
     *
     * @return The converter name
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Find the first value with the specified path in the shopMenuItems section
     *
     * @param yml          The YamlConfiguration
     * @param shopCategory The shopCategory
     * @param path         The path
     * @param classValue   The class value
     * @return The value
     */
    private Object findFirst(YamlConfiguration yml, String shopCategory, String path, Class<?> classValue) {
        // Returns compare(classValue) when shopMenuItems is missing or is not a section, and also
        // when no entry matches.
        if (yml.get("shopMenuItems") == null || !(yml.get("shopMenuItems") instanceof ConfigurationSection)) {
            return compare(classValue);
        }

        for (String key : yml.getConfigurationSection("shopMenuItems").getKeys(false)) {
            // Entries without a shop field are skipped, as are those whose shop differs from the
            // id ignoring case.
            if (yml.get("shopMenuItems." + key + ".shop") == null || !yml.getString("shopMenuItems." + key + ".shop").equalsIgnoreCase(shopCategory)) {
                continue;
            }
            // The first matching entry decides: a missing path returns the fallback at once,
            // without trying later entries.
            if (yml.get("shopMenuItems." + key + "." + path) == null) {
                return compare(classValue);
            }
            // If classValue is none of Material, List, String or Integer, or a supertype of one,
            // the loop goes on to the next entry and ends at the fallback.
            if (classValue.isAssignableFrom(Material.class)) {
                return MaterialUtils.valueOf("shopMenuItems." + key + "." + path, yml.getString("shopMenuItems." + key + "." + path));
            }
            if (classValue.isAssignableFrom(List.class)) {
                return yml.getStringList("shopMenuItems." + key + "." + path);
            }
            if (classValue.isAssignableFrom(String.class)) {
                return yml.getString("shopMenuItems." + key + "." + path);
            }
            if (classValue.isAssignableFrom(Integer.class)) {
                return yml.getInt("shopMenuItems." + key + "." + path);
            }
        }

        return compare(classValue);
    }

    /**
     * Find the value with the specified path in the items section of the shop file
     *
     * @param shopCategory The shopCategory
     * @param itemId       The id of the item in the items section
     * @param path         The path
     * @param classValue   The class value
     * @return The value
     */
    private Object findValue(String shopCategory, String itemId, String path, Class<?> classValue) {
        // The file is ShopGUIPlus/shops/<id>.yml resolved by PathResolver; its top-level key must
        // equal the shop id for anything to be found.
        final YamlConfiguration yml = YamlConfiguration.loadConfiguration(PathResolver.resolvePath("ShopGUIPlus", "shops", shopCategory + ".yml").toFile());
        if (yml.get(shopCategory + ".items") == null || !(yml.get(shopCategory + ".items") instanceof ConfigurationSection)) {
            return compare(classValue);
        }

        // A missing value for this item falls back to compare(classValue), as does any type not
        // handled below.
        if (yml.get(shopCategory + ".items." + itemId + "." + path) == null) {
            return compare(classValue);
        }

        if (classValue.isAssignableFrom(List.class)) {
            return yml.getStringList(shopCategory + ".items." + itemId + "." + path);
        }
        if (classValue.isAssignableFrom(String.class)) {
            return yml.getString(shopCategory + ".items." + itemId + "." + path);
        }
        if (classValue.isAssignableFrom(Integer.class)) {
            return yml.getInt(shopCategory + ".items." + itemId + "." + path);
        }
        if (classValue.isAssignableFrom(Enchantment.class)) {
            // Enchantments are read as a string and resolved through EnchantParser.
            return EnchantParser.getEnchant(yml.getString(shopCategory + ".items." + itemId + "." + path));
        }

        return compare(classValue);
    }

    /**
     * Get the ItemType equivalent for a ShopGUI Plus shop item type
     *
     * @param shopItemType The ShopItemType
     * @return The corresponding ItemType, or null if there is none
     */
    @Nullable
    private ItemType getItemType(ShopItemType shopItemType) {
        // DUMMY and PERMISSION items become plain ITEM; every other source type yields null and is
        // skipped by convert.
        return switch (shopItemType) {
            case DUMMY, PERMISSION, ITEM -> ItemType.ITEM;
            case COMMAND -> ItemType.COMMAND;
            case ENCHANTMENT -> ItemType.ENCHANT;
            case SHOP_LINK -> ItemType.BUTTON;
            default -> null;
        };
    }
}
