/*
 * Converts between shop item YAML sections and Bukkit ItemStacks, and builds the lore shown on
 * shop items. serializeItem reads a section into an ItemStack: material or custom item, amount,
 * skin, enchants, name, model data, lore, flags and attributes, then ParserMeta extras, NBT tags
 * and components. deserializeItem writes a stack back under a path, recursing through switchMeta
 * for nested items, and lays out tags and components the way serializeItem reads them. setLore
 * fills the configured lore templates with prices, taxes, multipliers, stock counts and
 * click-action lines, using getIncrease and parseEcoType for dynamic pricing and currency text.
 * Reflection helpers such as has, safeCastCheck, hasCustomModelData and hasCreature probe the
 * running server's API, so types or methods it lacks are skipped instead of throwing.
 */
package me.pm2.infiniteshops.utils.builder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Settings;
import me.pm2.infiniteshops.discount.DynamicPricing;
import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.multipliers.Multipliers;
import me.pm2.infiniteshops.shops.enums.ClickAction;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.shops.tax.TaxManager;
import me.pm2.infiniteshops.shops.tax.Taxes;
import me.pm2.infiniteshops.utils.ChatUtils;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.NamespacedKeyUtils;
import me.pm2.infiniteshops.utils.enchant.EnchantParser;
import me.pm2.infiniteshops.utils.feature.Features;
import me.pm2.infiniteshops.utils.managers.Eval;
import me.pm2.infiniteshops.utils.managers.LocationUtils;
import me.pm2.infiniteshops.utils.managers.NBTUtils;
import me.pm2.infiniteshops.utils.nbtapi.NBT;
import me.pm2.infiniteshops.utils.nbtapi.NBTCompound;
import me.pm2.infiniteshops.utils.nbtapi.NBTType;
import me.pm2.infiniteshops.utils.nbtapi.iface.ReadableNBT;
import me.pm2.infiniteshops.utils.nbtapi.utils.MinecraftVersion;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Banner;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.ShulkerBox;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemFlag;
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
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.spawner.Spawner;
import org.jetbrains.annotations.Nullable;

public class Parser {
    /**
     * Captured once when the class is first initialised. Several methods also call
     * InfiniteShops.getInstance() directly, and both are used to reach settings, managers and
     * currency managers.
     */
    private static final InfiniteShops plugin = InfiniteShops.getInstance();
    /**
     * Parse dynamic pricing increase
     *
     * @param prices the prices
     * @param value  the value either buy or sell
     * @param asInt  whether to parse the price as an int, like a material or a custom item
     * @return the dynamic price placeholder to parse
     */
    private static String getIncrease(@Nullable ShopCategory.Prices prices, String value, boolean asInt) {
        // Returns an empty suffix when the feature is off, the prices are absent or no
        // DynamicPricing manager is registered, so callers can always append the result.
        if (!Features.DYNAMIC_PRICING.getValue()) {
            return "";
        }
        if (prices == null) return "";
        DynamicPricing dp = plugin.getManager(DynamicPricing.class);
        if (dp == null) return "";
        // Any value other than "buy", compared case-insensitively, takes the sell branch.
        if (value.equalsIgnoreCase("buy")) {
            if (prices.getBuyPriceIncrease() == null) return "";
            double increased = prices.getBuyPriceIncrease();
            // In integer mode a change that rounds to zero shows nothing. For example, 0.4 formats
            // as "0", parses to 0 and returns empty, while 2.6 formats as "3" and goes on.
            if (asInt) {
                int price = Integer.parseInt(String.format("%.0f", increased));
                if (price == 0) {
                    return "";
                }
            }
            String s = asInt ? (String.format("%.0f", increased)) : (Eval.round(increased) + "");
            // A positive change uses the increase_buy template with an explicit plus sign, so 2.5
            // gives "+" followed by Eval.round(2.5). Zero or a negative value uses decrease_buy
            // with the number as formatted, which already carries its minus sign.
            if (increased > 0.0) {
                // An empty template counts as a disabled message, so nothing is appended.
                if (dp.placeholder("increase_buy").equalsIgnoreCase("")) return "";
                return dp.placeholder("increase_buy").replace("%price%", "+" + s);
            } else {
                if (dp.placeholder("decrease_buy").equalsIgnoreCase("")) return "";
                return dp.placeholder("decrease_buy").replace("%price%", s);
            }
        } else {
            if (prices.getSellPriceDecrease() == null) return "";
            // The stored sell decrease is negated before display. A decrease of 3 shows through
            // decrease_sell as -3, and a decrease of -1.5 shows through increase_sell as +1.5
            // after Eval.round.
            double increased = prices.getSellPriceDecrease() * -1;
            if (asInt) {
                int price = Integer.parseInt(String.format("%.0f", increased));
                if (price == 0) {
                    return "";
                }
            }
            String s = asInt ? (String.format("%.0f", increased)) : (Eval.round(increased) + "");
            if (increased > 0.0) {
                if (dp.placeholder("increase_sell").equalsIgnoreCase("")) return "";
                return dp.placeholder("increase_sell").replace("%price%", "+" + s);
            } else {
                if (dp.placeholder("decrease_sell").equalsIgnoreCase("")) return "";
                return dp.placeholder("decrease_sell").replace("%price%", s);
            }
        }
    }

    /**
     * Parses the currency placeholder and, unless ignoreValue is set, the other placeholders
     *
     * @param ecoType     the Eco Type
     * @param ignoreValue whether to skip parsing the other placeholders
     * @param string      The String
     * @return the string with the eco_type placeholders
     */
    public static String parseEcoType(EcoType ecoType, String string, boolean ignoreValue) {
        Settings settings = InfiniteShops.getInstance().getSettings();
        // Order of resolution for %ecoType%: a non-empty shop.ecoType_placeholders entry for this
        // type, then the registered currency manager's symbol, then the NOT_ENABLED text, and
        // otherwise nothing.
        if (string.contains("%ecoType%")) {
            if (!settings.getConfigValue("shop.ecoType_placeholders." + ecoType.toString(), String.class).toString().equalsIgnoreCase("")) {
                string = string.replace("%ecoType%", settings.getConfigValue("shop.ecoType_placeholders." + ecoType.toString().toUpperCase(), String.class).toString());
            } else if (plugin.getCurrencyManager(ecoType.toString()) != null) {
                string = string.replace("%ecoType%", plugin.getCurrencyManager(ecoType.toString()).symbol());
            } else if (!settings.getConfigValue("shop.ecoType_placeholders.NOT_ENABLED", String.class).toString().equalsIgnoreCase("")) {
                // ITEM prices never get the NOT_ENABLED text. setLore puts the material name next
                // to item prices instead.
                if (ecoType == EcoType.ITEM) {
                    string = string.replace("%ecoType%", "");
                } else {
                    string = string.replace("%ecoType%", settings.getConfigValue("shop.ecoType_placeholders.NOT_ENABLED", String.class).toString());
                }
            } else {
                string = string.replace("%ecoType%", "");
            }
        }
        // With ignoreValue false, every remaining %token% (no spaces or percent signs inside) is
        // looked up under shop.placeholders with the percent signs kept in the key, such as
        // shop.placeholders.%L%. It is removed when that value is empty.
        if (!ignoreValue) {
            String regex = "%[^%\\s]+%";
            Pattern pattern = Pattern.compile(regex);
            // The matcher scans the string as it was before the loop, and reassigning string does
            // not affect it. String.replace swaps every occurrence of a found token at once.
            Matcher matcher = pattern.matcher(string);
            while (matcher.find()) {
                if (!settings.getConfigValue("shop.placeholders." + matcher.group(), String.class).toString().equalsIgnoreCase("")) {
                    string = string.replace(matcher.group(), settings.getConfigValue("shop.placeholders." + matcher.group(), String.class).toString());
                } else {
                    string = string.replace(matcher.group(), "");
                }
            }
        }
        return string;
    }

    /**
     * Parses the currency placeholder but ignores the rest of the message
     *
     * @param ecoType     the Eco Type
     * @param string      The String
     * @return the string with the eco_type placeholders
     */
    public static String parseEcoType(EcoType ecoType, String string) {
        // Resolves %ecoType% the same way as the three-argument overload but leaves every other
        // token alone. setLore uses this form so its own placeholders survive until its final
        // pass.
        Settings settings = InfiniteShops.getInstance().getSettings();
        if (string.contains("%ecoType%")) {
            // The first lookup goes through getConfigValueWithNullType; the other lookups match
            // the three-argument overload.
            if (!settings.getConfigValueWithNullType("shop.ecoType_placeholders." + ecoType.toString(), String.class).toString().equalsIgnoreCase("")) {
                string = string.replace("%ecoType%", settings.getConfigValue("shop.ecoType_placeholders." + ecoType.toString().toUpperCase(), String.class).toString());
            } else if (plugin.getCurrencyManager(ecoType.toString()) != null) {
                string = string.replace("%ecoType%", plugin.getCurrencyManager(ecoType.toString()).symbol());
            } else if (!settings.getConfigValue("shop.ecoType_placeholders.NOT_ENABLED", String.class).toString().equalsIgnoreCase("")) {
                if (ecoType != EcoType.ITEM) {
                    string = string.replace("%ecoType%", settings.getConfigValue("shop.ecoType_placeholders.NOT_ENABLED", String.class).toString());
                } else {
                    string = string.replace("%ecoType%", "");
                }
            } else {
                string = string.replace("%ecoType%", "");
            }
        }
        return string;
    }

    public static List<String> getLore(ShopCategory.ShopItemWrapper itemWrapper, @Nullable Player player) {
        // The wrapper is deep-cloned because setLore writes the built lore back into the wrapper
        // it receives, so the caller's wrapper keeps its lore.
        ShopCategory.ShopItemWrapper shopItemWrapper = itemWrapper.deepClone();
        // shop_item_frame.popup_gui becomes isFrame. True makes setLore read the actions.
        // sections, false makes it read shop_item_frame.no_gui_actions.
        ItemStack item = setLore(shopItemWrapper, player, InfiniteShops.getInstance().getSettings().getConfigValue("shop_item_frame.popup_gui", Boolean.class));
        return Objects.requireNonNull(item.getItemMeta()).getLore();
    }

    /**
     * Sets the lore of the given item
     *
     * @param itemWrapper the custom item
     * @param player      the player
     * @param isFrame     whether it is in a frame
     * @return the item with the lore
     */
    public static ItemStack setLore(ShopCategory.ShopItemWrapper itemWrapper, @Nullable Player player, boolean isFrame) {
        InfiniteShops p = InfiniteShops.getInstance();
        ShopCategory.Prices prices = itemWrapper.getPrices();
        // multiplier[0] scales sell prices by multiplication and multiplier[1] scales buy prices
        // by division. For example, a buy price of 100 with multiplier[1] of 2 is shown as 50.
        double[] multiplier = Multipliers.getMultiplierSafe(plugin, player);
        Settings shopSettings = InfiniteShops.getInstance().getSettings();
        // Works on a clone, so the wrapper's display item is never changed; only the wrapper's
        // lore is updated at the end.
        ItemStack display = itemWrapper.getDisplayItem().clone();
        ItemMeta meta = display.getItemMeta();

        // With no prices, the cloned display item comes back with its lore untouched and the
        // wrapper's lore is not set.
        if (prices == null) return display;
        
        final boolean present = p.getFeatureManager().containFeature("taxes");
        // taxLore is appended to taxed price lines only when the taxes feature is on, the taxes
        // feature module is loaded and taxes.hidden is false. Otherwise it is empty.
        String taxLore = (Features.TAXES.getValue() && present && !((boolean) p.getSettings().getConfigValue("taxes.hidden", Boolean.class))) ? p.getSettings().getConfigValue("taxes.tax_lore", String.class).toString() : "";
        // The configured item_lore lines are appended after any lore the display item already
        // carries.
        List<String> lore = meta.getLore() != null ? meta.getLore() : new ArrayList<>();
        //parse lore based on config sell prices, buy prices, currency format, item lore
        shopSettings.getConfigValue("shop.item_lore", List.class).forEach((Consumer<String>) m -> {
            if (m.contains("%sellPrice%")) {
                if (prices.getSellPrice() != null) {
                    EcoType ec = itemWrapper.getPrices() != null ? itemWrapper.getPrices().getEcoType() : null;
                    // EXP single prices take the outer else branch. ITEM, CUSTOM, PLAYERPOINTS and
                    // TOKENENCHANT take the whole-number branch. Every other currency, VAULT among
                    // them, takes the taxed decimal branch.
                    if (ec == null || itemWrapper.getPrices().getSellPrice() == null || ec != EcoType.EXP) {
                        if (ec == null || itemWrapper.getPrices().getSellPrice() == null || !(ec == EcoType.ITEM || ec == EcoType.CUSTOM || ec == EcoType.PLAYERPOINTS || ec == EcoType.TOKENENCHANT)) {
                            // Taxes for this branch are always looked up as VAULT, whatever
                            // currency the price uses.
                            @Nullable Taxes tax = present ? TaxManager.getTaxSafe(p, player, EcoType.VAULT, null) : null;
                            if (tax != null) {
                                m = m + taxLore;
                                // The tax is a percentage taken off before the multiplier. A sell
                                // price of 100 at 10 percent tax gives 100 - 10 = 90, and with
                                // multiplier[0] of 1.5 the line shows Eval.round(135.0).
                                double price = prices.getSellPrice() - ((prices.getSellPrice() * tax.getTax()) / 100.0);
                                m = m.replace("%sellPrice%", Eval.round(price * multiplier[0]) + "");
                                if (m.contains("%tax%")) {
                                    m = m.replace("%tax%", tax.getTaxString());
                                }
                            } else {
                                m = m.replace("%sellPrice%", Eval.round(prices.getSellPrice() * multiplier[0]) + "");
                            }
                            // The dynamic pricing suffix goes on the end of the whole line, not
                            // next to the price.
                            m = parseEcoType(prices.getEcoType(), m) + getIncrease(prices, "sell", false);
                        } else {
                            // Whole-number currencies show the raw sell price with no decimals, no
                            // tax and no multiplier. ITEM adds the material name, so 5 with
                            // IRON_INGOT gives "5 iron ingot"; the other types leave a trailing
                            // space.
                            m = m.replace("%sellPrice%", String.format("%.0f", prices.getSellPrice()) + " " + (ec == EcoType.ITEM ? itemWrapper.getPrices().getMaterial().toString().toLowerCase().replaceAll("_", " ") : ""));
                            m = parseEcoType(prices.getEcoType(), m) + getIncrease(prices, "sell", true);
                        }
                    } else {
                        // A %L% or %P% marker is placed after the price placeholder so the final
                        // pass can fill it from shop.placeholders. The price then replaces
                        // %sellPrice%, leaving text such as "12%L%".
                        m = m.replace("%sellPrice%", itemWrapper.getLevel() ? "%sellPrice%%L%" : "%sellPrice%%P%");
                        // EXP taxes are looked up per unit, "levels" or "points", matching the
                        // marker chosen above.
                        @Nullable Taxes tax = present ? TaxManager.getTaxSafe(p, player, EcoType.EXP, itemWrapper.getLevel() ? "levels" : "points") : null;
                        if (tax != null) {
                            m = m + taxLore;
                            double price = prices.getSellPrice() - ((prices.getSellPrice() * tax.getTax()) / 100.0);
                            m = m.replace("%sellPrice%", String.format("%.0f", price * multiplier[0]));
                            if (m.contains("%tax%")) {
                                m = m.replace("%tax%", tax.getTaxString());
                            }
                        } else {
                            m = m.replace("%sellPrice%", String.format("%.0f", prices.getSellPrice() * multiplier[0]));
                        }
                        m = parseEcoType(prices.getEcoType(), m) + getIncrease(prices, "sell", false);
                    }
                } else {
                    // Without a single sell price, the line survives only for OR and AND prices
                    // that have a sell list; otherwise it is dropped.
                    if (prices.getEcoType() != EcoType.OR && prices.getEcoType() != EcoType.AND) return;
                    if (prices.getSellList() == null) return;
                    String special = m;
                    // special is the template without its "%sell%: " label. It is the segment
                    // repeated for every list entry after the first.
                    special = special.replace("%sell%: ", "");
                    int line = 1;
                    for (ShopCategory.Prices price : prices.getSellList()) {
                        EcoType sellListEcoType = price.getEcoType();
                        Double sellListPrice = price.getSellPrice();
                        if (line > 1) {
                            // Each later entry appends %operator% and a fresh copy of the segment,
                            // so the next replace of %sellPrice% only hits the new copy. For
                            // example, entries priced 10 and 5 give "...10...%operator%5...", and
                            // the operator is filled in further down.
                            m = m.concat("%operator%").concat(special);
                        }
                        // List entries must carry both a type and a sell price. These asserts
                        // check that only when assertions are enabled.
                        assert sellListPrice != null;
                        assert sellListEcoType != null;
                        // List sell prices are shown without tax or multiplier. EXP and the
                        // whole-number types format with no decimals, and VAULT goes through
                        // Eval.round.
                        switch (sellListEcoType) {
                            case EXP:
                                String unparsedExp = itemWrapper.getLevel() ? "%sellPrice%%L%" : "%sellPrice%%P%";
                                m = m.replace("%sellPrice%", unparsedExp);
                                m = m.replace("%sellPrice%", String.format("%.0f", sellListPrice));
                                m = parseEcoType(sellListEcoType, m) + getIncrease(price, "sell", false);
                                line++;
                                break;
                            case VAULT:
                                m = m.replace("%sellPrice%", Eval.round(sellListPrice) + "");
                                m = parseEcoType(sellListEcoType, m) + getIncrease(price, "sell", false);
                                line++;
                                break;
                            case ITEM:
                            case PLAYERPOINTS:
                            case CUSTOM:
                            case TOKENENCHANT:
                                if (sellListEcoType == EcoType.ITEM) {
                                    assert price.getMaterial() != null;
                                    m = m.replace("%sellPrice%", String.format("%.0f", sellListPrice) + " " + price.getMaterial().toString().toLowerCase().replaceAll("_", " "));
                                    m = parseEcoType(sellListEcoType, m) + getIncrease(price, "sell", true);
                                    line++;
                                } else {
                                    m = m.replace("%sellPrice%", String.format("%.0f", sellListPrice));
                                    m = parseEcoType(sellListEcoType, m) + getIncrease(price, "sell", true);
                                    line++;
                                }
                                break;
                        }
                    }
                }
            }
            if (m.contains("%buyPrice%")) {
                if (prices.getBuyPrice() != null) {
                    EcoType ec = itemWrapper.getPrices() != null ? itemWrapper.getPrices().getEcoType() : null;
                    // EXP buy prices are divided by multiplier[1] and shown with no decimals plus
                    // a %L% or %P% marker. No buy-price branch applies tax.
                    if (ec != null && itemWrapper.getPrices().getBuyPrice() != null && ec == EcoType.EXP) {
                        m = m.replace("%buyPrice%", itemWrapper.getLevel() ? "%buyPrice%%L%" : "%buyPrice%%P%");
                        m = m.replace("%buyPrice%", String.format("%.0f", prices.getBuyPrice() / multiplier[1]));
                        m = parseEcoType(prices.getEcoType(), m) + getIncrease(prices, "buy", false);
                    } else if (ec != null && itemWrapper.getPrices().getBuyPrice() != null && (ec == EcoType.ITEM || ec == EcoType.CUSTOM || ec == EcoType.PLAYERPOINTS || ec == EcoType.TOKENENCHANT)) {
                        m = parseEcoType(prices.getEcoType(), m) + getIncrease(prices, "buy", true);
                        m = m.replace("%buyPrice%", String.format("%.0f", prices.getBuyPrice()) + " " + (ec == EcoType.ITEM ? itemWrapper.getPrices().getMaterial().toString().toLowerCase().replaceAll("_", " ") : ""));
                    } else {
                        // All other currencies divide by multiplier[1] and round with Eval.round.
                        // parseEcoType only touches %ecoType%, so running it before the price
                        // replace gives the same text.
                        m = parseEcoType(prices.getEcoType(), m) + getIncrease(prices, "buy", false);
                        m = m.replace("%buyPrice%", Eval.round(prices.getBuyPrice() / multiplier[1]) + "");
                    }
                } else {
                    // Same list handling as the sell side, using the buy list and stripping
                    // "%buy%: ". EXP and VAULT list buy prices are divided by multiplier[1],
                    // unlike list sell prices.
                    if (prices.getEcoType() != EcoType.OR && prices.getEcoType() != EcoType.AND) return;
                    if (prices.getBuyList() == null) return;
                    String special = m;
                    special = special.replace("%buy%: ", "");
                    int line = 1;
                    for (ShopCategory.Prices price : prices.getBuyList()) {
                        EcoType buyListEcoType = price.getEcoType();
                        Double buyListPrice = price.getBuyPrice();
                        if (line > 1) {
                            m = m.concat("%operator%").concat(special);
                        }
                        assert buyListEcoType != null;
                        assert buyListPrice != null;
                        switch (buyListEcoType) {
                            case EXP:
                                String unparsedExp = itemWrapper.getLevel() ? "%buyPrice%%L%" : "%buyPrice%%P%";
                                m = m.replace("%buyPrice%", unparsedExp);
                                m = m.replace("%buyPrice%", String.format("%.0f", buyListPrice / multiplier[1]));
                                m = parseEcoType(buyListEcoType, m);
                                m = m + getIncrease(price, "buy", false);
                                line++;
                                break;
                            case VAULT:
                                m = parseEcoType(buyListEcoType, m);
                                m = m.replace("%buyPrice%", Eval.round(buyListPrice / multiplier[1]) + "");
                                m = m + getIncrease(price, "buy", false);
                                line++;
                                break;
                            case ITEM:
                            case PLAYERPOINTS:
                            case CUSTOM:
                            case TOKENENCHANT:
                                m = m.replace("%buyPrice%", String.format("%.0f", buyListPrice) + " " + (buyListEcoType == EcoType.ITEM ? price.getMaterial().toString().toLowerCase().replaceAll("_", " ") : ""));
                                m = parseEcoType(buyListEcoType, m);
                                m = m + getIncrease(price, "buy", true);
                                line++;
                                break;
                        }
                    }
                }
            }
            //shop.ecoType_placeholders.????_operator
            if ((prices.getEcoType() == EcoType.OR || prices.getEcoType() == EcoType.AND) && m.contains("%operator%")) {
                m = m.replace("%operator%", shopSettings.getConfigValue("shop.ecoType_placeholders." + prices.getEcoType().toString().toUpperCase() + "_OPERATOR", String.class).toString());
            }
            //%currentStock%
            if (m.contains("%currentStock%")) {
                // With limited stock off, a line asking for the stock is dropped rather than shown
                // with the raw token.
                if (!Features.LIMITED_STOCK.getValue()) {
                    return;
                }
                // Stock is keyed by "categoryId;name", or just the name when the wrapper has no
                // category id. The sell-stock, soldout and buyout checks below build the id the
                // same way.
                String id = itemWrapper.getShopCategoryId() != null ? itemWrapper.getShopCategoryId() + ";" + itemWrapper.getName() : itemWrapper.getName();

                // The current stock is preferred over the default stock. If neither exists the
                // line is dropped.
                if (itemWrapper.getCurrentStock(id) == null && itemWrapper.getDefaultStock() == null)
                    return;
                m = m.replace("%currentStock%", ((itemWrapper.getCurrentStock(id) == null) ? itemWrapper.getDefaultStock() : itemWrapper.getCurrentStock(id)) + "");
            }
            //%currentSellStock%
            if (m.contains("%currentSellStock%")) {
                if (!Features.LIMITED_SELL.getValue()) {
                    return;
                }
                // Lines showing sell stock are dropped for items that have neither a sell price
                // nor a sell list.
                if (prices.getSellPrice() == null && prices.getSellList() == null) return;
                String id = itemWrapper.getShopCategoryId() != null ? itemWrapper.getShopCategoryId() + ";" + itemWrapper.getName() : itemWrapper.getName();

                if (itemWrapper.getCurrentSellStock(id) == null && itemWrapper.getSellStock() == null)
                    return;
                m = m.replace("%currentSellStock%", ((itemWrapper.getCurrentSellStock(id) == null) ? itemWrapper.getSellStock() : itemWrapper.getCurrentSellStock(id)) + "");
            }
            //parse click actions
            String settingsPath = isFrame ? "actions." : "shop_item_frame.no_gui_actions.";
            if (m.contains("%actions%")) {
                // For OR prices, each click action configured under the OR section becomes its own
                // lore line. These lines are added before the template line itself.
                if (prices.getEcoType() == EcoType.OR) {
                    if (shopSettings.getConfigValueWithNullType(settingsPath + prices.getEcoType(), ConfigurationSection.class) != null) {
                        Arrays.stream(ClickAction.values()).forEach(clickAction -> {
                            String path = settingsPath + prices.getEcoType() + "." + clickAction + ".";
                            // An action whose name mentions sell (or buy) is skipped when the
                            // matching price list is missing, so only usable clicks are listed.
                            if (String.valueOf(shopSettings.getConfigValue(path + "action", String.class)).toLowerCase().contains("sell") && prices.getSellList() == null)
                                return;
                            if (String.valueOf(shopSettings.getConfigValue(path + "action", String.class)).toLowerCase().contains("buy") && prices.getBuyList() == null)
                                return;
                            // shop.actions is the template for one action line. An empty template
                            // skips the action entirely.
                            String string = !shopSettings.getConfigValue("shop.actions", String.class).toString().equalsIgnoreCase("") ? String.valueOf(shopSettings.getConfigValue("shop.actions", String.class)) : null;
                            if (string != null) {
                                if (string.contains("%action%")) {
                                    // If the template asks for %action% or %description% but the
                                    // action has no identifier or description, that action's line
                                    // is skipped.
                                    if (shopSettings.getConfigValue(path + "identifier", String.class).toString().equalsIgnoreCase(""))
                                        return;
                                    string = string.replace("%action%", String.valueOf(shopSettings.getConfigValue(path + "identifier", String.class)));
                                }
                                if (string.contains("%description%")) {
                                    if (shopSettings.getConfigValue(path + "description", String.class).toString().equalsIgnoreCase(""))
                                        return;
                                    string = string.replace("%description%", String.valueOf(shopSettings.getConfigValue(path + "description", String.class)));

                                    // %price% is filled only for action names containing _TYPE_
                                    // together with SELL or BUY; these show the price of one list
                                    // entry.
                                    if (string.contains("%price%") && !(shopSettings.getConfigValue(path + "action", String.class).toString().equalsIgnoreCase("")) && shopSettings.getConfigValue(path + "action", String.class).toString().contains("_TYPE_")) {
                                        if (shopSettings.getConfigValue(path + "action", String.class).toString().contains("SELL")) {
                                            int typeId;
                                            try {
                                                // The third underscore-separated part is the 1-based
                                                // index. "SELL_TYPE_2" splits into SELL, TYPE and 2
                                                // and selects list index 1. A non-number or an
                                                // out-of-range index skips the action.
                                                typeId = Integer.parseInt(shopSettings.getConfigValue(path + "action", String.class).toString().split("_")[2]);
                                            } catch (NumberFormatException e) {
                                                return;
                                            }
                                            ShopCategory.Prices price1;
                                            try {
                                                price1 = prices.getSellList().get(typeId - 1);
                                            } catch (IndexOutOfBoundsException e) {
                                                return;
                                            }
                                            // Only EXP, VAULT and ITEM entries fill %price%. VAULT
                                            // sell prices use multiplier[0] here, while EXP and
                                            // ITEM show the raw value.
                                            switch (price1.getEcoType()) {
                                                case EXP:
                                                    string = string.replace("%price%", itemWrapper.getLevel() ? "%price%%L%" : "%price%%P%");
                                                    string = string.replace("%price%", String.format("%.0f", price1.getSellPrice()));
                                                    break;
                                                case VAULT:
                                                    string = string.replace("%price%", Eval.round(price1.getSellPrice() * multiplier[0]) + "");
                                                    break;
                                                case ITEM:
                                                    string = string.replace("%price%", String.format("%.0f", price1.getSellPrice()) + " " + price1.getMaterial().toString().toLowerCase().replaceAll("_", " "));
                                                    break;
                                            }
                                            // Remaining tokens in the action line, such as the %L%
                                            // or %P% marker, are resolved from shop.placeholders
                                            // or removed.
                                            String regex1 = "%[^%\\s]+%";
                                            Pattern pattern1 = Pattern.compile(regex1);
                                            Matcher matcher1 = pattern1.matcher(string);
                                            while (matcher1.find()) {
                                                if (!shopSettings.getConfigValueWithNullType("shop.placeholders." + matcher1.group(), String.class).toString().equalsIgnoreCase("")) {
                                                    string = string.replace(matcher1.group(), String.valueOf(shopSettings.getConfigValue("shop.placeholders." + matcher1.group(), String.class)));
                                                } else {
                                                    string = string.replace(matcher1.group(), "");
                                                }
                                            }
                                        }
                                        if (shopSettings.getConfigValue(path + "action", String.class).toString().contains("BUY")) {
                                            int typeId;
                                            try {
                                                typeId = Integer.parseInt(shopSettings.getConfigValue(path + "action", String.class).toString().split("_")[2]);
                                            } catch (NumberFormatException e) {
                                                return;
                                            }
                                            ShopCategory.Prices price1;
                                            try {
                                                price1 = prices.getBuyList().get(typeId - 1);
                                            } catch (IndexOutOfBoundsException e) {
                                                return;
                                            }
                                            switch (price1.getEcoType()) {
                                                case EXP:
                                                    string = string.replace("%price%", itemWrapper.getLevel() ? "%price%%L%" : "%price%%P%");
                                                    string = string.replace("%price%", String.format("%.0f", price1.getBuyPrice()));
                                                    break;
                                                case VAULT:
                                                    // VAULT buy prices in action lines are shown without
                                                    // the multiplier.
                                                    string = string.replace("%price%", Eval.round(price1.getBuyPrice()) + "");
                                                    break;
                                                case ITEM:
                                                    string = string.replace("%price%", String.format("%.0f", price1.getBuyPrice()) + " " + price1.getMaterial().toString().toLowerCase().replaceAll("_", " "));
                                                    break;
                                            }
                                            String regex1 = "%[^%\\s]+%";
                                            Pattern pattern1 = Pattern.compile(regex1);
                                            Matcher matcher1 = pattern1.matcher(string);
                                            while (matcher1.find()) {
                                                if (!shopSettings.getConfigValue("shop.placeholders." + matcher1.group(), String.class).toString().equalsIgnoreCase("")) {
                                                    string = string.replace(matcher1.group(), String.valueOf(shopSettings.getConfigValue("shop.placeholders." + matcher1.group(), String.class)));
                                                } else {
                                                    string = string.replace(matcher1.group(), "");
                                                }
                                            }
                                        }
                                    }
                                }
                                lore.add(ColorUtils.format(string));
                            }
                        });
                    }
                }
                // AND actions are listed the same way, but no price is filled and no placeholder
                // pass runs on these lines.
                if (prices.getEcoType() == EcoType.AND) {
                    if (shopSettings.getConfigValue(settingsPath + prices.getEcoType(), ConfigurationSection.class) != null) {
                        Arrays.stream(ClickAction.values()).forEach(clickAction -> {
                            String path = settingsPath + prices.getEcoType() + "." + clickAction + ".";
                            if (String.valueOf(shopSettings.getConfigValue(path + "action", String.class)).toLowerCase().contains("sell") && prices.getSellList() == null)
                                return;
                            if (String.valueOf(shopSettings.getConfigValue(path + "action", String.class)).toLowerCase().contains("buy") && prices.getBuyList() == null)
                                return;
                            String string = !shopSettings.getConfigValue("shop.actions", String.class).toString().equalsIgnoreCase("") ? String.valueOf(shopSettings.getConfigValue("shop.actions", String.class)) : null;
                            if (string != null) {
                                if (string.contains("%action%")) {
                                    if (shopSettings.getConfigValue(path + "identifier", String.class).toString().equalsIgnoreCase(""))
                                        return;
                                    string = string.replace("%action%", String.valueOf(shopSettings.getConfigValue(path + "identifier", String.class)));
                                }
                                if (string.contains("%description%")) {
                                    if (shopSettings.getConfigValue(path + "description", String.class).toString().equalsIgnoreCase(""))
                                        return;
                                    string = string.replace("%description%", String.valueOf(shopSettings.getConfigValue(path + "description", String.class)));
                                }
                                lore.add(ColorUtils.format(string));
                            }
                        });
                    }
                }
                // Actions configured for the wrapper's item type are added last. When that section
                // exists, the lambda returns right after, so the template line itself, %actions%
                // token included, never reaches the lore.
                if (shopSettings.getConfigValueWithNullType(settingsPath + itemWrapper.getItemType(), ConfigurationSection.class) != null) {
                    Arrays.stream(ClickAction.values()).forEach(clickAction -> {
                        String path = settingsPath + itemWrapper.getItemType() + "." + clickAction + ".";
                        if (String.valueOf(shopSettings.getConfigValueWithNullType(path + "action", String.class)).toLowerCase().contains("sell") && (itemWrapper.getPrices() == null || itemWrapper.getPrices().getSellPrice() == null))
                            return;
                        if (String.valueOf(shopSettings.getConfigValueWithNullType(path + "action", String.class)).toLowerCase().contains("buy") && (itemWrapper.getPrices() == null || itemWrapper.getPrices().getBuyPrice() == null))
                            return;
                        String string = !shopSettings.getConfigValue("shop.actions", String.class).toString().equalsIgnoreCase("") ? String.valueOf(shopSettings.getConfigValue("shop.actions", String.class)) : null;
                        if (string != null) {
                            if (string.contains("%action%")) {
                                if (shopSettings.getConfigValueWithNullType(path + "identifier", String.class).toString().equalsIgnoreCase(""))
                                    return;
                                string = string.replace("%action%", String.valueOf(shopSettings.getConfigValue(path + "identifier", String.class)));
                            }
                            if (string.contains("%description%")) {
                                if (shopSettings.getConfigValue(path + "description", String.class).toString().equalsIgnoreCase(""))
                                    return;
                                string = string.replace("%description%", String.valueOf(shopSettings.getConfigValue(path + "description", String.class)));
                            }
                            lore.add(ColorUtils.format(string));
                        }
                    });
                    return;
                }
            }
            //%soldout%
            String regex = "%[^%\\s]+%";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(m);
            while (matcher.find()) {
                // A token containing soldout is removed while the item has stock left or no
                // current stock entry. At zero or below it falls through to the lookup, so its
                // configured text appears. With limited stock off it is always removed.
                if (matcher.group().contains("soldout")) {
                    if (Features.LIMITED_STOCK.getValue()) {
                        String id = itemWrapper.getShopCategoryId() != null ? itemWrapper.getShopCategoryId() + ";" + itemWrapper.getName() : itemWrapper.getName();
                        if (itemWrapper.getCurrentStock(id) == null || (itemWrapper.getCurrentStock(id) != null && itemWrapper.getCurrentStock(id) > 0)) {
                            m = m.replace(matcher.group(), "");
                            continue;
                        }
                    } else {
                        m = m.replace(matcher.group(), "");
                    }
                }
                // buyout tokens follow the same rule, using the current sell stock and the
                // LIMITED_SELL feature.
                if (matcher.group().contains("buyout")) {
                    if (Features.LIMITED_SELL.getValue()) {
                        String id = itemWrapper.getShopCategoryId() != null ? itemWrapper.getShopCategoryId() + ";" + itemWrapper.getName() : itemWrapper.getName();
                        if (itemWrapper.getCurrentSellStock(id) == null || (itemWrapper.getCurrentSellStock(id) != null && itemWrapper.getCurrentSellStock(id) > 0)) {
                            m = m.replace(matcher.group(), "");
                            continue;
                        }
                    } else {
                        m = m.replace(matcher.group(), "");
                    }
                }
                if (!shopSettings.getConfigValueWithNullType("shop.placeholders." + matcher.group(), String.class).toString().equalsIgnoreCase("")) {
                    m = m.replace(matcher.group(), String.valueOf(shopSettings.getConfigValue("shop.placeholders." + matcher.group(), String.class)));
                } else {
                    m = m.replace(matcher.group(), "");
                }
            }
            // ColorUtils.format runs on each finished line, so colour codes in templates and
            // placeholder values take effect.
            lore.add(ColorUtils.format(m));
        });
        // The new lore is stored on the wrapper as well as the display item. getLore passes in a
        // deep clone so its caller's wrapper is not changed.
        itemWrapper.setLore(lore);
        meta.setLore(lore);
        display.setItemMeta(meta);
        return display;
    }

    /**
     * Serialize list of ItemStack
     *
     * @param yml      the yml
     * @param fileName the file name
     * @param path     the path
     * @return the serialized list
     */
    public static List<ItemStack> serializeItems(YamlConfiguration yml, String fileName, String path) {
        // Reads each direct child of path, in key order, as one item through serializeItem. A
        // missing path yields an empty list, and a child that fails appears as the error item.
        List<ItemStack> items = new ArrayList<>();
        if (yml.get(path) == null) return items;
        for (String key : yml.getConfigurationSection(path).getKeys(false)) {
            items.add(serializeItem(yml, fileName, path + "." + key));
        }
        return items;
    }

    /**
     * Serialize ItemStack
     *
     * @param yml      the yml
     * @param fileName the fileName
     * @param path     the path to read
     * @return the serialized ItemStack
     */
    public static ItemStack serializeItem(YamlConfiguration yml, String fileName, String path) {
        // Returned in place of the item whenever a fatal problem is logged, so one bad entry shows
        // up as a paper named "Please see the console!" instead of stopping the load.
        ItemStack errorItem = new ItemStack(Material.PAPER);
        ItemMeta errorMeta = errorItem.getItemMeta();
        assert errorMeta != null;
        errorMeta.setDisplayName(ColorUtils.format("&cPlease see the console!"));
        errorItem.setItemMeta(errorMeta);

        //firstly check if materials are valid
        List<String> itemMaterial = Arrays.asList("type", "material", "display_item");
        String selection = ".type";
        for (String s : itemMaterial) {
            if (!getOrError(yml, fileName, path + "." + s, null)) {
                selection = s;
            }
        }
        // If none of those keys is present, the default selection points at no value, so this logs
        // the error and returns the error item.
        if (getOrError(yml, fileName, path + "." + selection, "Please set a valid material type!")) {
            return errorItem;
        }

        //material
        Integer customData = null;
        Material material;
        try {
            // Material.valueOf needs the exact enum name, such as DIAMOND_SWORD. Any other text is
            // tried as a custom item name from settings.
            material = Material.valueOf(yml.getString(path + "." + selection));
        } catch (IllegalArgumentException e) {
            if (!plugin.getSettings().isCustomItem(yml.getString(path + "." + selection))) {
                ChatUtils.logFailLoad(fileName, path + "." + selection, "Please set a valid material type!");
                return errorItem;
            }
            @Nullable ItemStack item = plugin.getSettings().getCustomItem(yml.getString(path + "." + selection));
            if (item == null) {
                ChatUtils.logFailLoad(fileName, path + "." + selection, "Please set a valid material type!");
                return errorItem;
            }
            material = item.getType();
            // A custom item's model data is kept only when the server supports custom model data
            // and the item has it. It is used below when the config has no custom_model_data.
            customData = (item.getItemMeta() != null && hasCustomModelData() && item.getItemMeta().hasCustomModelData()) ? item.getItemMeta().getCustomModelData() : null;
        }

        //amount
        int amount = Math.max((Integer) Eval.scanNumber(yml.getString(path + (".amount")), "int")[0], 1);
        ItemStack itemStack;
        // A skin builds a player head from the base64 texture instead, and that head does not take
        // the material or amount read above.
        if (yml.get(path + ".skin") != null) {
            itemStack = SkullCreator.itemFromBase64(yml.getString(path + ".skin"));
        } else {
            itemStack = new ItemStack(material, amount);
        }

        //enchants
        if (yml.get(path + ".enchants") != null && yml.get(path + ".enchants") instanceof ConfigurationSection) {
            Map<Enchantment, Integer> enchantments = new HashMap<>();
            for (String enchantKey : Objects.requireNonNull(yml.getConfigurationSection(path + ".enchants")).getKeys(false)) {
                // Entries missing enchant or level are logged and skipped. An enchant name that
                // EnchantParser cannot resolve fails the whole item with the error item.
                if (getOrError(yml, fileName, path + ".enchants." + enchantKey + ".enchant", "Please add a valid enchant!") || getOrError(yml, fileName, path + ".enchants." + enchantKey + ".level", "Please add a valid level!")) {
                    continue;
                }
                @Nullable Enchantment enchant = EnchantParser.getEnchant(yml.getString(path + ".enchants." + enchantKey + ".enchant"));
                if (enchant == null) {
                    ChatUtils.logFailLoad(fileName, path + ".enchants." + enchantKey + ".enchant", "Please add a valid enchant key!");
                    return errorItem;
                }
                // Levels below 1 become 1. addUnsafeEnchantments then accepts levels above the
                // normal maximum and enchants not normally allowed on the item.
                int level = Math.max(1, (Integer) Eval.scanNumber(yml.getString(path + ".enchants." + enchantKey + ".level"), "int")[0]);
                enchantments.put(enchant, level);
            }
            if (!enchantments.isEmpty()) {
                itemStack.addUnsafeEnchantments(enchantments);
            }
        }

        ItemMeta meta = itemStack.getItemMeta();
        assert meta != null;

        //display name
        meta.setDisplayName(yml.get(path + ".display_name") != null ? ColorUtils.format(yml.getString(path + ".display_name")) : (yml.get(path + ".name") != null ? ColorUtils.format(yml.getString(path + ".name")) : null));

        //custom model data
        if (hasCustomModelData()) {
            // An explicit custom_model_data wins; otherwise the custom item's value is used. That
            // value may be null, which clears the model data.
            meta.setCustomModelData(yml.get(path + ".custom_model_data") != null ? (Integer) Eval.scanNumber(String.valueOf(yml.get(path + ".custom_model_data")), "int")[0] : customData);
        }

        //lore
        if (yml.get(path + ".lore") != null && yml.get(path + ".lore") instanceof List) {
            List<String> lore = new ArrayList<>();
            yml.getStringList(path + ".lore").forEach(line -> {
                lore.add(ColorUtils.format(line));
            });
            meta.setLore(lore);
        }
        //item name
        if (ParserMeta.hasSetter(meta, "setItemName")) {
            meta.setItemName(yml.get(path + ".item_name") != null ? yml.getString(path + ".item_name") : null);
        }

        //item flags
        if (yml.get(path + ".item_flags") != null && yml.get(path + ".item_flags") instanceof List) {
            List<ItemFlag> flags = new ArrayList<>();
            // Each flag must be an exact ItemFlag name. Bad ones are logged and skipped without
            // failing the item.
            yml.getStringList(path + ".item_flags").forEach(itemFlag -> {
                try {
                    ItemFlag flag = ItemFlag.valueOf(itemFlag);
                    flags.add(flag);
                } catch (IllegalArgumentException e) {
                    ChatUtils.logFailLoad(fileName, path + ".item_flags." + itemFlag, "Please set a valid item flag value!");
                }
            });
            if (!flags.isEmpty()) {
                for (ItemFlag flag : flags) {
                    meta.addItemFlags(flag);
                }
            }
        }

        //attributes
        if (yml.get(path + ".attributes") != null && yml.get(path + ".attributes") instanceof ConfigurationSection) {
            for (String attribute : yml.getConfigurationSection(path + ".attributes").getKeys(false)) {
                // Each attribute entry needs attribute, operation and amount. A problem in one
                // entry is logged and only that entry is skipped.
                if (getOrError(yml, fileName, path + ".attributes." + attribute + ".attribute", "Please insert a valid attribute!")
                        || getOrError(yml, fileName, path + ".attributes." + attribute + ".operation", "Please add a valid operation! " + Arrays.toString(AttributeModifier.Operation.values()))
                        || getOrError(yml, fileName, path + ".attributes." + attribute + ".amount", "Please add a valid amount!")) {
                    continue;
                }
                Attribute attributeValue;
                try {
                    attributeValue = Attribute.valueOf(Objects.requireNonNull(yml.getString(path + ".attributes." + attribute + ".attribute")));
                } catch (IllegalArgumentException e) {
                    ChatUtils.logFailLoad(fileName, path + ".attributes." + attribute + ".attribute", "Please insert a valid attribute!");
                    continue;
                }
                AttributeModifier.Operation operation;
                try {
                    operation = AttributeModifier.Operation.valueOf(yml.getString(path + ".attributes." + attribute + ".operation"));
                } catch (IllegalArgumentException e) {
                    ChatUtils.logFailLoad(fileName, path + ".attributes." + attribute + ".operation", "Please add a valid operation! " + Arrays.toString(AttributeModifier.Operation.values()));
                    continue;
                }
                double amountValue = (double) Eval.scanNumber(yml.getString(path + ".attributes." + attribute + ".amount"), "double")[0];
                // Amounts must be strictly positive; 0 or a negative value is logged and the entry
                // skipped.
                if (amountValue <= 0) {
                    ChatUtils.logFailLoad(fileName, path + ".attributes." + attribute + ".amount", "Please insert a double greater than 0!");
                    continue;
                }
                // Servers below MC1_21_R1 build modifiers from uuid, name and an optional
                // equipment_slot. Newer ones need equipment_slot_group and a namespaced key
                // instead.
                if (!MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_21_R1)) {
                    if (getOrError(yml, fileName, path + ".attributes." + attribute + ".uuid", "Please delete this item, invalid UUID TYPE!")
                            || getOrError(yml, fileName, path + ".attributes." + attribute + ".name", "Please add a valid name!")) {
                        continue;
                    }
                    // uuid must be a standard UUID string, since UUID.fromString throws
                    // IllegalArgumentException for anything else.
                    UUID uuid = UUID.fromString(Objects.requireNonNull(yml.getString(path + ".attributes." + attribute + ".uuid")));
                    String name = yml.getString(path + ".attributes." + attribute + ".name");
                    assert name != null;
                    @Nullable EquipmentSlot equipmentSlot = yml.get(path + ".attributes." + attribute + ".equipment_slot") != null ? null : null;
                    // An invalid equipment_slot is logged, and the modifier is still added with a
                    // null slot.
                    if (yml.get(path + ".attributes." + attribute + ".equipment_slot") != null) {
                        try {
                            equipmentSlot = EquipmentSlot.valueOf(yml.getString(path + ".attributes." + attribute + ".equipment_slot"));
                        } catch (IllegalArgumentException e) {
                            ChatUtils.logFailLoad(fileName, path + ".attributes." + attribute + ".equipment_slot", "Not a valid EquipmentSlot, set as null!");
                        }
                    }
                    meta.addAttributeModifier(attributeValue, new AttributeModifier(uuid, name, amountValue, operation, equipmentSlot));
                } else {
                    if (getOrError(yml, fileName, path + ".attributes." + attribute + ".equipment_slot_group", "Please add a valid equipment slot group! " + Arrays.toString(new String[]{"HAND", "OFFHAND", "MAINHAND", "ANY", "ARMOR", "CHEST", "FEET", "HEAD", "LEGS"}))
                            || getOrError(yml, fileName, path + ".attributes." + attribute + ".namespaced", "Please add a valid namespaced key!")) {
                        continue;
                    }
                    String namespaced = yml.getString(path + ".attributes." + attribute + ".namespaced");
                    // EquipmentSlotGroup.getByName returns null for an unknown group name, which
                    // is logged and skips the entry.
                    EquipmentSlotGroup equipmentSlotGroup = EquipmentSlotGroup.getByName(Objects.requireNonNull(yml.getString(path + ".attributes." + attribute + ".equipment_slot_group")));
                    if (equipmentSlotGroup == null) {
                        ChatUtils.logFailLoad(fileName, path + ".attributes." + attribute + ".equipment_slot_group", "Please add a valid equipment slot group! " + Arrays.toString(new String[]{"HAND", "OFFHAND", "MAINHAND", "ANY", "ARMOR", "CHEST", "FEET", "HEAD", "LEGS"}));
                        continue;
                    }
                    assert namespaced != null;
                    // shouldContinue turns the namespaced text into a key through
                    // NamespacedKeyUtils.
                    NamespacedKey namespacedKey = shouldContinue(namespaced);
                    meta.addAttributeModifier(attributeValue, new AttributeModifier(namespacedKey, amountValue, operation, equipmentSlotGroup));
                }
            }
        }
        // The meta is written back before the ParserMeta and NBT steps, which work on the stack
        // itself.
        itemStack.setItemMeta(meta);

        // ParserMeta.configuration is static shared state. It is set to this file name right
        // before setMeta runs for the item.
        ParserMeta.configuration = fileName;
        ParserMeta.setMeta(itemStack, yml, path);

        //tags
        if (yml.get(path + ".tags") != null && yml.get(path + ".tags") instanceof ConfigurationSection) {
            for (String tagKey : Objects.requireNonNull(yml.getConfigurationSection(path + ".tags")).getKeys(false)) {
                if (getOrError(yml, fileName, path + ".tags." + tagKey + ".type", "Please set a valid NBTTagType!")) {
                    continue;
                }
                NBTType nbtType;
                try {
                    nbtType = NBTType.valueOf(yml.getString(path + ".tags." + tagKey + ".type"));
                } catch (IllegalArgumentException e) {
                    ChatUtils.logFailLoad(fileName, path + ".tags." + tagKey + ".type", "Please set a valid NBTTagType!");
                    continue;
                }
                for (String tag : Objects.requireNonNull(yml.getConfigurationSection(path + ".tags." + tagKey)).getKeys(false)) {
                    // The type key itself is skipped so it is not written as a tag.
                    if (tag.equalsIgnoreCase("type")) {
                        continue;
                    }
                    NBT.modify(itemStack, nbt -> {
                        switch (nbtType) {
                            case NBTTagByte:
                                // Byte, float and short values are read as int or double and
                                // narrowed. Double and int values go through Eval.scanNumber
                                // instead.
                                nbt.setByte(tag, (byte) yml.getInt(path + ".tags." + tagKey + "." + tag));
                                break;
                            case NBTTagByteArray: {
                                List<Byte> bytes = yml.getByteList(path + ".tags." + tagKey + "." + tag);
                                byte[] byteMap = new byte[bytes.size()];
                                for (int i = 0; i < bytes.size(); i++) {
                                    byteMap[i] = bytes.get(i);
                                }
                                nbt.setByteArray(tag, byteMap);
                                break;
                            }
                            case NBTTagDouble:
                                nbt.setDouble(tag, (double) Eval.scanNumber(yml.getString(path + ".tags." + tagKey + "." + tag), "double")[0]);
                                break;
                            case NBTTagFloat:
                                nbt.setFloat(tag, (float) yml.getDouble(path + ".tags." + tagKey + "." + tag));
                                break;
                            case NBTTagIntArray: {
                                List<Integer> integers = yml.getIntegerList(path + ".tags." + tagKey + "." + tag);
                                int[] integerMap = new int[integers.size()];
                                for (int i = 0; i < integers.size(); i++) {
                                    integerMap[i] = integers.get(i);
                                }
                                nbt.setIntArray(tag, integerMap);
                                break;
                            }
                            case NBTTagInt:
                                nbt.setInteger(tag, (int) Eval.scanNumber(yml.getString(path + ".tags." + tagKey + "." + tag), "int")[0]);
                                break;
                            case NBTTagLong:
                                nbt.setLong(tag, yml.getLong(path + ".tags." + tagKey + "." + tag));
                                break;
                            case NBTTagLongArray: {
                                List<Long> longs = yml.getLongList(path + ".tags." + tagKey + "." + tag);
                                long[] longMap = new long[longs.size()];
                                for (int i = 0; i < longs.size(); i++) {
                                    longMap[i] = longs.get(i);
                                }
                                nbt.setLongArray(tag, longMap);
                                break;
                            }
                            case NBTTagShort:
                                nbt.setShort(tag, (short) yml.getInt(path + ".tags." + tagKey + "." + tag));
                                break;
                            case NBTTagString:
                                nbt.setString(tag, yml.getString(path + ".tags." + tagKey + "." + tag));
                                break;
                            case NBTTagCompound:
                                ((NBTCompound) nbt.getOrCreateCompound(tag)).mergeCompound(NBT.parseNBT(yml.getString(path + ".tags." + tagKey + "." + tag)));
                                break;
                        }
                    });
                }
            }
        }

        // Components are applied last, after all meta and tag edits.
        applyNBTComponents(itemStack, yml, path + ".nbt_components");

        return itemStack;
    }
    
    @SuppressWarnings("unchecked")
    private static void applyNBTComponents(ItemStack itemStack, YamlConfiguration yml, String path) {
        // Does nothing unless path is a section. Each child key is a component id, as written by
        // parseComponents.
        if (!(yml.get(path) instanceof ConfigurationSection)) return;
        NBT.modifyComponents(itemStack, nbt -> {
            for (String key : ((ConfigurationSection) yml.get(path)).getKeys(false)) {
                String value = yml.getString(path + "." + key);
                if (value == null) continue;
                // Values wrapped in braces are treated as SNBT and merged into the component
                // compound. A parse failure prints to standard error and skips only that key. Any
                // other value is stored as a plain string.
                if (value.trim().startsWith("{") && value.trim().endsWith("}")) {
                    try {
                        NBTCompound nbtCompound = (NBTCompound) nbt.getOrCreateCompound(key);
                        nbtCompound.mergeCompound(NBT.parseNBT(value));
                    } catch (Exception e) {
                        System.err.println("Failed to parse compound NBT for key " + key + ": " + e.getMessage());
                    }
                } else {
                    nbt.setString(key, value);
                }
            }
        });
    }


    /**
     * Check if the object exists in the yml, error if not
     *
     * @param yml   the yml
     * @param error the error message to log, or null to log nothing
     * @return true if error
     */
    private static boolean getOrError(YamlConfiguration yml, String fileName, String path, @Nullable String error) {
        // Returns true when the value is missing, so callers use it as a skip or fail condition. A
        // null error turns it into a silent existence check.
        if (yml.get(path) == null) {
            if (error != null) {
                ChatUtils.logFailLoad(fileName, path, error);
            }
            return true;
        }
        return false;
    }

    private static NamespacedKey shouldContinue(String namespaced) {
        return NamespacedKeyUtils.getNamespacedKey(namespaced);
    }


    /**
     * Deserialize an Item Stack to a yml configuration
     *
     * @param yml       the yml
     * @param itemStack the itemStack
     */
    public static void deserializeItem(YamlConfiguration yml, String path, ItemStack itemStack) {
        // NBTUtils.checkAndRemove runs on the stack before anything is read, so every value
        // written below reflects what it leaves.
        new NBTUtils().checkAndRemove(itemStack);
        // p ends with a dot and every key below is appended to it. Nested items are written by
        // recursive calls with deeper paths.
        String p = path + ".";
        //type
        yml.set(p + "type", itemStack.getType().toString());
        //amount
        yml.set(p + "amount", itemStack.getAmount());
        //tags & components
        AtomicBoolean hasTags = new AtomicBoolean(false);
        AtomicBoolean hasComponents = new AtomicBoolean(false);
        // Only the top-level NBT and component keys are probed here, to decide whether parseTags
        // and parseComponents have anything to write.
        NBT.get(itemStack, nbt -> {
            hasTags.set(!nbt.getKeys().isEmpty());
        });
        // Components are read only on MC1_20_R4 or newer.
        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_20_R4)) {
            NBT.getComponents(itemStack, nbt -> {
                hasComponents.set(!nbt.getKeys().isEmpty());
            });
            if (hasComponents.get()) {
                parseComponents(yml, p, itemStack);
            }
        }
        //skull
        if (itemStack.getItemMeta() instanceof SkullMeta) {
            // The skin is stored as base64 so serializeItem can rebuild the head with
            // SkullCreator.
            yml.set(p + "skin", SkullCreator.getBase64((SkullMeta) itemStack.getItemMeta()));
        }
        if (hasTags.get()) {
            parseTags(yml, p, itemStack);
        }
        // switchMeta writes the type-specific data first. It may return early, but the general
        // meta below still runs.
        switchMeta(yml, p, itemStack.getItemMeta(), itemStack.getType());
        //parse meta
        if (checkEmptyOrNull(itemStack.hasItemMeta()) && checkEmptyOrNull(itemStack.getItemMeta())) {
            ItemMeta meta = itemStack.getItemMeta();
            //enchantments & Check if empty
            if (checkEmptyOrNull(meta.getEnchants())) {
                List<Enchantment> enchants = new ArrayList<>(meta.getEnchants().keySet());
                for (int i = 0; i < enchants.size(); i++) {
                    yml.set(p + "enchants." + i + ".enchant", enchants.get(i).getKey().getKey());
                    yml.set(p + "enchants." + i + ".level", meta.getEnchantLevel(enchants.get(i)));
                }
            }
            //attributes
            if (has(meta, "hasAttributeModifiers") && meta.hasAttributeModifiers()) {
                Map<?, ?> modifiers = Objects.requireNonNull(meta.getAttributeModifiers()).asMap();
                if (modifiers.isEmpty()) {
                    // An empty modifier map ends the whole method, so the remaining meta below is
                    // not written for that item.
                    return;
                }
                int i = 0;
                for (Map.Entry<?, ?> entry : modifiers.entrySet()) {
                    Object attribute = entry.getKey();
                    String attributeKey = extractAttributeKey(attribute);
                    yml.set(p + "attributes." + i + ".attribute", attributeKey);
                    Collection<?> mods = (Collection<?>) entry.getValue();
                    parseAttribute(yml, p + "attributes." + i, mods);
                    i++;
                }
            }
            //custom model data
            if (hasCustomModelData() && meta.hasCustomModelData()) {
                yml.set(p + "custom_model_data", meta.getCustomModelData());
            }
            //display name
            if (checkEmptyOrNull(meta.hasDisplayName())) {
                // Section signs are turned into & codes before saving, and serializeItem runs the
                // saved text through ColorUtils.format when loading.
                yml.set(p + "display_name", meta.getDisplayName().replace("§", "&"));
            }
            //lore
            if (checkEmptyOrNull(meta.hasLore())) {
                List<String> unparsedLore = new ArrayList<>();
                Objects.requireNonNull(meta.getLore()).forEach(m -> {
                    unparsedLore.add(m.replace("§", "&"));
                });
                yml.set(p + "lore", unparsedLore);
            }
            //item name
            if (has(meta, "hasItemName") && checkEmptyOrNull(meta.hasItemName())) {
                yml.set(p + "item_name", meta.getItemName());
            }
            //item flags
            if (!meta.getItemFlags().isEmpty()) {
                List<String> flags = new ArrayList<>();
                meta.getItemFlags().forEach(itemFlag -> {
                    flags.add(itemFlag.name());
                });
                yml.set(p + "item_flags", flags);
            }
            //list of persistent data
            if (has(meta, "getPersistentDataContainer") && checkEmptyOrNull(meta.getPersistentDataContainer())) {
                loopPersistent(yml, p, meta.getPersistentDataContainer());
            }
        }
    }
    private static String extractAttributeKey(Object attribute) {

        // Attribute with a getKey() returning a NamespacedKey
        try {
            // Reflection lets both forms of Attribute work. getKey() returns a NamespacedKey whose
            // own getKey() gives the part after the colon, so minecraft:foo gives foo. Any failure
            // falls back to toString().
            java.lang.reflect.Method getKey = attribute.getClass().getMethod("getKey");
            Object key = getKey.invoke(attribute); // NamespacedKey
            java.lang.reflect.Method get =
                key.getClass().getMethod("getKey");
            return (String) get.invoke(key);
        } catch (Exception ignored) {}

        // Fallback: toString()
        return attribute.toString();
    }
    private static void parseAttribute(YamlConfiguration yml, String path, Collection<?> modifiers) {
        for (Object mod : modifiers) {

            // A declared uuid field on the modifier's runtime class selects the uuid, name and
            // slot layout. Otherwise the modifier is read through the AttributeModifier API with
            // its namespaced key and slot group. Every modifier of one attribute goes to the same
            // path, so each later one replaces the values of the one before.
            if (getField(mod, "uuid") != null) {
                // modifier with a uuid field
                yml.set(path + ".uuid", getField(mod, "uuid").toString());
                yml.set(path + ".name", getField(mod, "name"));
                yml.set(path + ".amount", getField(mod, "amount"));
                yml.set(path + ".operation", getField(mod, "operation").toString());
                yml.set(path + ".equipment_slot",
                        getField(mod, "slot") != null
                                ? getField(mod, "slot").toString()
                                : null);
            } else {
                // modifier with a namespaced key and slot group
                AttributeModifier attribute = (AttributeModifier) mod;
                yml.set(path + ".uuid", attribute.getUniqueId().toString());
                yml.set(path + ".name", attribute.getName());
                yml.set(path + ".amount", attribute.getAmount());
                yml.set(path + ".operation", attribute.getOperation().toString());
                yml.set(path + ".namespaced", attribute.getKey().toString());
                yml.set(path + ".equipment_slot_group", attribute.getSlotGroup().toString());
            }
        }
    }
    /**
     * Looks only at fields declared on the object's own class, not inherited ones, and returns
     * null on any failure, so an absent field reads as null.
     */
    private static Object getField(Object obj, String field) {
        try {
            Field f = obj.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(obj);
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * True when the running API's ItemMeta has hasCustomModelData. Callers check this before
     * touching custom model data.
     */
    public static boolean hasCustomModelData() {
        try {
            ItemMeta.class.getMethod("hasCustomModelData");
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Each block tests the meta against a class name through safeCastCheck, so meta types absent
     * from the running server are skipped. Keys are appended to path, which already ends with a
     * dot.
     */
    private static void switchMeta(YamlConfiguration yml, String path, ItemMeta meta, Material material) {
        //armor
        if (safeCastCheck(meta, "org.bukkit.inventory.meta.ArmorMeta")) {
            ArmorMeta armorMeta = (ArmorMeta) meta;
            // has() calls the method and is true only when it returns Boolean true, so trim data
            // is written only when a trim is present.
            if (has(armorMeta, "hasTrim")) {
                yml.set(path + "armor_tags.trim_pattern", Objects.requireNonNull(armorMeta.getTrim()).getPattern().getKey().toString());
                yml.set(path + "armor_tags.trim_material", armorMeta.getTrim().getMaterial().getKey().toString());
            }
        }
        //axolotl
        if (safeCastCheck(meta, "org.bukkit.inventory.meta.AxolotlBucketMeta")) {
            AxolotlBucketMeta axolotlMeta = (AxolotlBucketMeta) meta;
            if (has(axolotlMeta, "hasVariant")) {
                yml.set(path + "axolotl_variant", axolotlMeta.getVariant().toString());
            }
        }
        //banner
        if (safeCastCheck(meta, "org.bukkit.inventory.meta.BannerMeta")) {
            BannerMeta bannerMeta = (BannerMeta) meta;
            // A banner meta with no patterns returns from the whole method, so the later sections
            // and meta_tags are not written.
            if (bannerMeta.getPatterns().isEmpty()) return;
            for (int i = 0; i < bannerMeta.getPatterns().size(); i++) {
                yml.set(path + "banner_tags." + i, bannerMeta.getPattern(i).serialize());
            }
        }
        //blockstate
        if (safeCastCheck(meta, "org.bukkit.inventory.meta.BlockStateMeta")) {
            BlockStateMeta blockStateMeta = (BlockStateMeta) meta;
            BlockState blockState = blockStateMeta.getBlockState();
            //banner
            if (safeCastCheck(blockState, "org.bukkit.block.Banner")) {
                Banner banner = (Banner) blockState;
                // Block-state banners store their base colour by enum name, followed by one
                // serialized map per pattern index.
                yml.set(path + "block_state_tags.banner.base_color", banner.getBaseColor().name());
                if (!banner.getPatterns().isEmpty()) {
                    for (int i = 0; i < banner.getPatterns().size(); i++) {
                        yml.set(path + "block_state_tags.banner." + i, banner.getPattern(i).serialize());
                    }
                }
            }
            //other container
            if (safeCastCheck(blockState, "org.bukkit.block.Container") && !safeCastCheck(blockState, "org.bukkit.block.ShulkerBox")) {
                Container container = (Container) blockState;
                ItemStack[] item = container.getInventory().getContents();
                // Empty slots are skipped. Each saved item records its slot index as position so
                // the slot layout can be rebuilt.
                for (int i = 0; i < item.length; i++) {
                    if (item[i] != null) {
                        deserializeItem(yml, path + "block_state_tags.container_items." + i, item[i]);
                        yml.set(path + "block_state_tags.container_items." + i + ".position", i);
                    }
                }
            }
            //shulker box
            if (safeCastCheck(blockState, "org.bukkit.block.ShulkerBox")) {
                ShulkerBox shulkerBox = (ShulkerBox) blockState;
                ItemStack[] contents = shulkerBox.getInventory().getContents();
                for (int i = 0; i < contents.length; i++) {
                    if (contents[i] != null) {
                        deserializeItem(yml, path + "block_state_tags.shulker_items." + i, contents[i]);
                        yml.set(path + "block_state_tags.shulker_items." + i + ".position", i);
                    }
                }
            }
            //spawner
            if (safeCastCheck(blockState, "org.bukkit.block.Spawner") || safeCastCheck(blockState, "org.bukkit.block.CreatureSpawner")) {
                // When org.bukkit.block.Spawner exists, the state is read through it; otherwise
                // through CreatureSpawner. The same keys are written either way.
                if (hasCreature()) {
                    Spawner spawner = (Spawner) blockState;
                    if (spawner.getSpawnedType() != null) {
                        yml.set(path + "block_state_tags.spawner.entity_type", spawner.getSpawnedType().name());
                    }
                    yml.set(path + "block_state_tags.spawner.min_spawn_delay", spawner.getMinSpawnDelay());
                    yml.set(path + "block_state_tags.spawner.max_spawn_delay", spawner.getMaxSpawnDelay());
                    yml.set(path + "block_state_tags.spawner.max_nearby_entities", spawner.getMaxNearbyEntities());
                    yml.set(path + "block_state_tags.spawner.spawn_count", spawner.getSpawnCount());
                } else {
                    CreatureSpawner spawner = (CreatureSpawner) blockState;
                    if (spawner.getSpawnedType() != null) {
                        yml.set(path + "block_state_tags.spawner.entity_type", spawner.getSpawnedType().name());
                    }
                    yml.set(path + "block_state_tags.spawner.min_spawn_delay", spawner.getMinSpawnDelay());
                    yml.set(path + "block_state_tags.spawner.max_spawn_delay", spawner.getMaxSpawnDelay());
                    yml.set(path + "block_state_tags.spawner.max_nearby_entities", spawner.getMaxNearbyEntities());
                    yml.set(path + "block_state_tags.spawner.spawn_count", spawner.getSpawnCount());
                }
            }
        }
        //book
        if (safeCastCheck(meta, "org.bukkit.inventory.meta.BookMeta")) {
            BookMeta bookMeta = (BookMeta) meta;
            if (has(bookMeta, "hasAuthor")) {
                yml.set(path + "book_tags.author", bookMeta.getAuthor());
            }
            if (has(bookMeta, "hasTitle")) {
                yml.set(path + "book_tags.title", bookMeta.getTitle());
            }
            if (has(bookMeta, "hasGeneration")) {
                yml.set(path + "book_tags.generation", Objects.requireNonNull(bookMeta.getGeneration()).name());
            }
            if (has(bookMeta, "hasPages")) {
                yml.set(path + "book_tags.pages", bookMeta.getPages());
            }
        }
        //bundle
        if (safeCastCheck(meta, "org.bukkit.inventory.meta.BundleMeta")) {
            BundleMeta bundleMeta = (BundleMeta) meta;
            if (has(bundleMeta, "hasItems")) {
                for (int i = 0; i < bundleMeta.getItems().size(); i++) {
                    if (bundleMeta.getItems().get(i) != null) {
                        deserializeItem(yml, path + "bundle_items." + i, bundleMeta.getItems().get(i));
                    }
                }
            }
        }
        //compass
        if (safeCastCheck(meta, "org.bukkit.inventory.meta.CompassMeta")) {
            CompassMeta compassMeta = (CompassMeta) meta;
            if (has(compassMeta, "hasLodestone")) {
                // The lodestone location is saved as text through LocationUtils.locToString. The
                // hasLodestone guard keeps requireNonNull from seeing null.
                yml.set(path + "compass_tags.lodestone_location", LocationUtils.locToString(Objects.requireNonNull(compassMeta.getLodestone())));
            }
            if (has(compassMeta, "isLodestoneTracked")) {
                yml.set(path + "compass_tags.lodestone_tracked", compassMeta.isLodestoneTracked());
            }
        }
        //crossbow
        if (safeCastCheck(meta, "org.bukkit.inventory.meta.CrossbowMeta")) {
            CrossbowMeta crossbowMeta = (CrossbowMeta) meta;
            if (has(crossbowMeta, "hasChargedProjectiles")) {
                for (int i = 0; i < crossbowMeta.getChargedProjectiles().size(); i++) {
                    deserializeItem(yml, path + "crossbow_tags." + i, crossbowMeta.getChargedProjectiles().get(i));
                }
            }
        }
        //damageable
        if (safeCastCheck(meta, "org.bukkit.inventory.meta.Damageable")) {
            Damageable damageable = (Damageable) meta;
            if (has(damageable, "hasDamage")) {
                yml.set(path + "damage", damageable.getDamage());
            }
        }
        //enchantment storage
        if (safeCastCheck(meta, "org.bukkit.inventory.meta.EnchantmentStorageMeta")) {
            EnchantmentStorageMeta enchantmentStorageMeta = (EnchantmentStorageMeta) meta;
            if (has(enchantmentStorageMeta, "hasStoredEnchants")) {
                // Stored enchants are numbered from 1 and keep the full namespaced key, while
                // regular enchants start at 0 and drop the namespace.
                int id = 1;
                for (Map.Entry<Enchantment, Integer> values : enchantmentStorageMeta.getStoredEnchants().entrySet()) {
                    yml.set(path + "stored_enchants." + id + ".enchant", values.getKey().getKey().toString());
                    yml.set(path + "stored_enchants." + id + ".level", values.getValue());
                    id++;
                }
            }
        }
        //firework effect
        if (safeCastCheck(meta, "org.bukkit.inventory.meta.FireworkEffectMeta")) {
            FireworkEffectMeta fireworkMeta = (FireworkEffectMeta) meta;
            if (has(fireworkMeta, "hasEffect")) {
                yml.set(path + "firework_effect_tags", Objects.requireNonNull(fireworkMeta.getEffect()).serialize());
            }
        }
        //firework
        if (safeCastCheck(meta, "org.bukkit.inventory.meta.FireworkMeta")) {
            FireworkMeta fireworkMeta = (FireworkMeta) meta;
            if (has(fireworkMeta, "hasEffects")) {
                for (int i = 0; i < fireworkMeta.getEffectsSize(); i++) {
                    yml.set(path + "firework_tags.effects." + i, fireworkMeta.getEffects().get(i).serialize());
                }
            }
            // Power is written for every firework, with or without effects.
            yml.set(path + "firework_tags.power", fireworkMeta.getPower());
        }
        //knowledge book
        if (safeCastCheck(meta, "org.bukkit.inventory.meta.KnowledgeBookMeta")) {
            KnowledgeBookMeta knowledgeMeta = (KnowledgeBookMeta) meta;
            if (has(knowledgeMeta, "hasRecipes")) {
                yml.set(path + "knowledge_tags", knowledgeMeta.getRecipes().stream().map(NamespacedKey::toString).collect(Collectors.toList()));
            }
        }
        //Leather Armor
        if (safeCastCheck(meta, "org.bukkit.inventory.meta.LeatherArmorMeta")) {
            LeatherArmorMeta leatherMeta = (LeatherArmorMeta) meta;
            // Leather colour is always written, as the map from Color.serialize.
            yml.set(path + "leather_armor_tags", leatherMeta.getColor().serialize());
        }
        //map
        if (safeCastCheck(meta, "org.bukkit.inventory.meta.MapMeta")) {
            MapMeta mapMeta = (MapMeta) meta;
            if (has(mapMeta, "hasMapId")) {
                yml.set(path + "map_tags.map_id", mapMeta.getMapId());
            }
            if (has(mapMeta, "isScaling")) {
                yml.set(path + "map_tags.scaling", mapMeta.isScaling());
            }
            if (has(mapMeta, "hasLocationName")) {
                yml.set(path + "map_tags.location_name", mapMeta.getLocationName());
            }
            if (has(mapMeta, "hasColor")) {
                yml.set(path + "map_tags.color", Objects.requireNonNull(mapMeta.getColor()).serialize());
            }
        }
        //music instrument
        if (safeCastCheck(meta, "org.bukkit.inventory.meta.MusicInstrumentMeta")) {
            MusicInstrumentMeta musicMeta = (MusicInstrumentMeta) meta;
            if (musicMeta.getInstrument() != null) {
                yml.set(path + "music_instrument", musicMeta.getInstrument().getKey().toString());
            }
        }
        //ominous bottle
        if (safeCastCheck(meta, "org.bukkit.inventory.meta.OminousBottleMeta")) {
            OminousBottleMeta ominousBottleMeta = (OminousBottleMeta) meta;
            if (has(ominousBottleMeta, "hasAmplifier")) {
                yml.set(path + "ominous_bottle_amplifier", ominousBottleMeta.getAmplifier());
            }
        }
        //shield
        if (safeCastCheck(meta, "org.bukkit.inventory.meta.ShieldMeta")) {
            ShieldMeta shieldMeta = (ShieldMeta) meta;
            if (shieldMeta.getBaseColor() != null) {
                yml.set(path + "shield_base_color", shieldMeta.getBaseColor().getColor().serialize());
            }
        }
        //potion
        if (safeCastCheck(meta, "org.bukkit.inventory.meta.PotionMeta")) {
            PotionMeta potionMeta = (PotionMeta) meta;
            if (has(potionMeta, "hasBasePotionType")) {
                // The base potion type is saved by its namespaced key text.
                yml.set(path + "potion_tags.base_potion", Objects.requireNonNull(potionMeta.getBasePotionType().getKey()).toString());
            }
            if (has(potionMeta, "hasColor")) {
                yml.set(path + "potion_tags.color", Objects.requireNonNull(potionMeta.getColor()).serialize());
            }
            if (has(potionMeta, "hasDurationScale")) {
                yml.set(path + "potion_tags.duration", potionMeta.getDurationScale());
            }
            if (has(potionMeta, "hasCustomName")) {
                yml.set(path + "potion_tags.name", potionMeta.getCustomName());
            }
            if (has(potionMeta, "hasCustomEffects")) {
                for (int i = 0; i < potionMeta.getCustomEffects().size(); i++) {
                    PotionEffect potionEffect = potionMeta.getCustomEffects().get(i);
                    yml.set(path + "potion_tags.custom_effects." + i, potionEffect.serialize());
                }
            }
        }
        //repair
        if (safeCastCheck(meta, "org.bukkit.inventory.meta.Repairable")) {
            Repairable repairable = (Repairable) meta;
            if (has(repairable, "hasRepairCost")) {
                yml.set(path + "repair_cost", repairable.getRepairCost());
            }
        }
        //suspicious stew
        if (safeCastCheck(meta, "org.bukkit.inventory.meta.SuspiciousStewMeta")) {
            SuspiciousStewMeta suspiciousMeta = (SuspiciousStewMeta) meta;
            if (has(suspiciousMeta, "hasCustomEffects")) {
                List<PotionEffect> potionEffects = suspiciousMeta.getCustomEffects();
                for (int i = 0; i < potionEffects.size(); i++) {
                    yml.set(path + "suspicious_stew_effects." + i, potionEffects.get(i).serialize());
                }
            }
        }
        //spawn egg
        if (safeCastCheck(meta, "org.bukkit.inventory.meta.SpawnEggMeta")) {
            // If the spawned type cannot be read, the method returns, so the remaining sections
            // and meta_tags are not written.
            try {
                SpawnEggMeta spawnEggMeta = (SpawnEggMeta) meta;
                if (spawnEggMeta.getSpawnedType() != null) {
                    yml.set(path + "spawn_egg_type", spawnEggMeta.getSpawnedType().name());
                }
            } catch (java.lang.UnsupportedOperationException ignored) {
                //spawned type can't be read, skip the remaining meta
                return;
            }
        }
        //tropical fish
        if (safeCastCheck(meta, "org.bukkit.inventory.meta.TropicalFishBucketMeta")) {
            TropicalFishBucketMeta tropicalMeta = (TropicalFishBucketMeta) meta;
            if (has(tropicalMeta, "hasVariant")) {
                yml.set(path + "tropical_fish_bucket_tags.pattern", tropicalMeta.getPattern().toString());
                yml.set(path + "tropical_fish_bucket_tags.body_color", tropicalMeta.getBodyColor().name());
                yml.set(path + "tropical_fish_bucket_tags.pattern_color", tropicalMeta.getPatternColor().name());
            }
        }
        //writable book
        if (safeCastCheck(meta, "org.bukkit.inventory.meta.WritableBookMeta")) {
            WritableBookMeta writableMeta = (WritableBookMeta) meta;
            if (has(writableMeta, "hasPages")) {
                for (int i = 0; i < writableMeta.getPages().size(); i++) {
                    // getPage is 1-based, so list index i is read as page i + 1 and stored under
                    // i.
                    yml.set(path + "writable_book_tags." + i, writableMeta.getPage(i + 1));
                }
            }
        }
        // Boolean flags are written as true only when set; an unset flag leaves no key.
        if (has(meta, "isUnbreakable")) {
            yml.set(path + "meta_tags.unbreakable", true);
        }
        if (has(meta, "isHideTooltip")) {
            yml.set(path + "meta_tags.hide_tool_tip", true);
        }
        if (has(meta, "isFireResistant")) {
            yml.set(path + "meta_tags.fire_resistant", true);
        }
        if (has(meta, "hasLocalizedName")) {
            yml.set(path + "meta_tags.localized_name", meta.getLocalizedName());
        }
        if (has(meta, "hasEnchantable")) {
            yml.set(path + "meta_tags.enchantable", meta.getEnchantable());
        }
        if (has(meta, "hasTooltipStyle")) {
            yml.set(path + "meta_tags.tooltip_style", Objects.requireNonNull(meta.getTooltipStyle()).toString());
        }
        if (has(meta, "hasItemModel")) {
            yml.set(path + "meta_tags.item_model", Objects.requireNonNull(meta.getItemModel()).toString());
        }
        if (has(meta, "hasEnchantmentGlintOverride")) {
            yml.set(path + "meta_tags.enchantment_glint_override", meta.hasEnchantmentGlintOverride());
        }
        if (has(meta, "isGlider")) {
            yml.set(path + "meta_tags.glider", meta.isGlider());
        }
        if (has(meta, "hasDamageResistant")) {
            yml.set(path + "meta_tags.damage_resistant", Objects.requireNonNull(meta.getDamageResistant()).getKey().toString());
        }
        if (has(meta, "hasMaxStackSize")) {
            yml.set(path + "meta_tags.max_stack_size", meta.getMaxStackSize());
        }
        if (has(meta, "hasRarity")) {
            yml.set(path + "meta_tags.rarity", meta.getRarity().toString());
        }
        if (has(meta, "hasUseRemainder")) {
            // The use-remainder item is written as a full nested item through deserializeItem.
            deserializeItem(yml, path + "meta_tags.use_remainder", meta.getUseRemainder());
        }
        if (has(meta, "hasUseCooldown")) {
            yml.set(path + "meta_tags.use_cooldown", meta.getUseCooldown().serialize());
        }
        if (has(meta, "hasFood")) {
            yml.set(path + "meta_tags.food_component", meta.getFood().serialize());
        }
        if (has(meta, "hasConsumable")) {
            yml.set(path + "meta_tags.consumable", meta.getConsumable().serialize());
        }
        if (has(meta, "hasTool")) {
            yml.set(path + "meta_tags.tool_component", meta.getTool().serialize());
        }
        if (has(meta, "hasWeapon")) {
            yml.set(path + "meta_tags.weapon_component", meta.getWeapon().serialize());
        }
        if (has(meta, "hasBlocksAttacks")) {
            yml.set(path + "meta_tags.blocks_attacks", meta.getBlocksAttacks().serialize());
        }
        if (has(meta, "hasEquippable")) {
            yml.set(path + "meta_tags.equippable", meta.getEquippable().serialize());
        }
        if (has(meta, "hasJukeboxPlayable")) {
            yml.set(path + "meta_tags.jukebox_playable_component", meta.getJukeboxPlayable().serialize());
        }
        if (has(meta, "hasBreakSound")) {
            yml.set(path + "meta_tags.break_sound", meta.getBreakSound().getKey().toString());
        }
    }

    /**
     * Calls a public no-argument method by name and is true only when it returns Boolean true. A
     * missing method, a non-Boolean result or any thrown exception gives false, so API absent from
     * the running server reads as false.
     */
    public static boolean has(Object instance, String methodName) {
        try {
            Method method = instance.getClass().getMethod(methodName);
            method.setAccessible(true);
            Object result = method.invoke(instance);
            return result instanceof Boolean && (Boolean) result;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only checks that the class has a public no-argument method of that name, declared or
     * inherited, without calling it.
     */
    public static boolean has(Class<?> clazz, String methodName) {
        try {
            clazz.getMethod(methodName);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Detects whether the Spawner interface exists on the running server.
     */
    public static boolean hasCreature() {
        try {
            Class.forName("org.bukkit.block.Spawner");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean safeCastCheck(Object instance, String className) {
        if (instance == null) {
            return false; // Early exit if instance is null
        }
        try {
            // Loads the class without initialising it, through the instance's class loader. A
            // class that is not found gives false instead of a cast error.
            Class<?> clazz = Class.forName(className, false, instance.getClass().getClassLoader());
            return clazz.isInstance(instance);
        } catch (Exception e) { // Catch any Exception including specific checks
            return false;
        }
    }

    /**
     * Parses the tags on an item
     *
     * @param yml       the yml
     * @param p         the path to set
     * @param itemStack the itemStack
     */
    private static void parseTags(YamlConfiguration yml, String p, ItemStack itemStack) {
        // Keys are collected first. Then each top-level key is written as tags.<i>.<key> with its
        // NBTType name in tags.<i>.type, the layout serializeItem reads.
        List<String> keys = new ArrayList<>();
        NBT.get(itemStack, nbt -> {
            keys.addAll(nbt.getKeys());
        });

        for (int i = 0; i < keys.size(); i++) {
            String id = keys.get(i);
            String path = p + "tags." + i + ".";
            ReadableNBT readableItemNBT = NBT.readNbt(itemStack);
            NBTType nbtType = readableItemNBT.getType(keys.get(i));
            switch (nbtType) {
                case NBTTagByte:
                    yml.set(path + id, readableItemNBT.getByte(id));
                    break;
                case NBTTagByteArray:
                    List<Byte> bytes = new ArrayList<>();
                    for (byte b : readableItemNBT.getByteArray(id)) {
                        bytes.add(b);
                    }
                    yml.set(path + id, bytes);
                    break;
                case NBTTagDouble:
                    yml.set(path + id, readableItemNBT.getDouble(id));
                    break;
                case NBTTagFloat:
                    yml.set(path + id, readableItemNBT.getFloat(id));
                    break;
                case NBTTagIntArray:
                    yml.set(path + id, readableItemNBT.getIntArray(id));
                    break;
                case NBTTagInt:
                    yml.set(path + id, readableItemNBT.getInteger(id));
                    break;
                case NBTTagLong:
                    yml.set(path + id, readableItemNBT.getLong(id));
                    break;
                case NBTTagLongArray:
                    yml.set(path + id, readableItemNBT.getLongArray(id));
                    break;
                case NBTTagShort:
                    yml.set(path + id, readableItemNBT.getShort(id));
                    break;
                case NBTTagString:
                    yml.set(path + id, readableItemNBT.getString(id));
                    break;
                case NBTTagCompound:
                    // Compounds are stored as their string form and read back with NBT.parseNBT.
                    yml.set(path + id, Objects.requireNonNull(readableItemNBT.getCompound(id)).toString());
                    break;
            }
            yml.set(path + "type", nbtType.toString());
        }
    }

    private static void parseComponents(YamlConfiguration yml, String path, ItemStack itemStack) {
        NBT.getComponents(itemStack, nbt -> {
            // Only the block entity data and base colour components are saved; no other component
            // is written.
            if (nbt.hasTag("minecraft:block_entity_data")) {
                NBTCompound compound = (NBTCompound) nbt.getCompound("minecraft:block_entity_data");
                // A missing compound ends the callback, so base_color is not checked either.
                if (compound == null) return;
                yml.set(path + "nbt_components.minecraft:block_entity_data", compound.toString());
            }
            if (nbt.hasTag("minecraft:base_color")) {
                String baseColor = nbt.getString("minecraft:base_color");
                yml.set(path + "nbt_components.minecraft:base_color", baseColor);
            }
        });
    }

    /**
     * Parses all persistent data from the item
     *
     * @param yml                     the yml to set
     * @param p                       the path to set
     * @param persistentDataContainer the persistentDataContainer
     */
    private static void loopPersistent(YamlConfiguration yml, String p, PersistentDataContainer persistentDataContainer) {
        if (has(persistentDataContainer, "getKeys")) {
            List<NamespacedKey> keys = new ArrayList<>(persistentDataContainer.getKeys());
            for (int i = 0; i < keys.size(); i++) {
                yml.set(p + "persistent_data." + i + ".namespace", keys.get(i).getNamespace() + ":" + keys.get(i).getKey());
                loopOverPersistentKey(yml, p + "persistent_data." + i + ".", keys.get(i), persistentDataContainer);
            }
        }
    }


    /**
     * Loop over all persistent data keys and find value
     *
     * @param yml                     the yml to set
     * @param p                       the path to set
     * @param namespacedKey           the namespacedKey to get
     * @param persistentDataContainer the persistentDataContainer
     */
    @SuppressWarnings("unchecked")
    private static void loopOverPersistentKey(YamlConfiguration yml, String p, NamespacedKey namespacedKey, PersistentDataContainer persistentDataContainer) {
        // Types are tried in this order, and the first one for which both has and get succeed is
        // stored. The label is the upper-cased simple name of the primitive type, so
        // java.lang.Integer gives INTEGER, and types sharing a primitive type get the same label.
        List<PersistentDataType> persistentDataTypes = new ArrayList<PersistentDataType>() {{
            add(PersistentDataType.BOOLEAN);
            add(PersistentDataType.BYTE);
            add(PersistentDataType.BYTE_ARRAY);
            add(PersistentDataType.DOUBLE);
            add(PersistentDataType.FLOAT);
            add(PersistentDataType.INTEGER);
            add(PersistentDataType.INTEGER_ARRAY);
            add(PersistentDataType.LONG);
            add(PersistentDataType.LONG_ARRAY);
            add(PersistentDataType.SHORT);
            add(PersistentDataType.STRING);
        }};

        // foundValue keeps later types from overwriting the first match.
        boolean foundValue = false;
        for (PersistentDataType persistent : persistentDataTypes) {
            if (!foundValue) {
                if (persistentDataContainer.has(namespacedKey, persistent) && persistentDataContainer.get(namespacedKey, persistent) != null) {
                    yml.set(p + "type", persistent.getPrimitiveType().toString().split("\\.")[persistent.getPrimitiveType().toString().split("\\.").length - 1].toUpperCase());
                    yml.set(p + "value", (persistentDataContainer.get(namespacedKey, persistent)));
                    foundValue = true;
                }
            }
        }
    }

    /**
     * Checks if the object is non-null, non-empty and not false
     *
     * @param object The object
     * @return true if it is not null, not an empty list and not false
     */
    private static boolean checkEmptyOrNull(Object object) {
        // Lists count as present when non-empty and Booleans when true. Anything else, including
        // an empty map, counts as present when non-null.
        if (object instanceof List) {
            return !((List<?>) object).isEmpty();
        }
        if (object instanceof Boolean) {
            return Boolean.parseBoolean(String.valueOf(object));
        }
        return object != null;
    }

    /**
     * Parses the given item into a readable string
     *
     * @param itemStack  the item stack
     * @param withAmount whether to add the amount as well
     * @return a readable item string
     */
    public static String parseDisplay(ItemStack itemStack, boolean withAmount) {
        // Prefers the display name. Without one, or without meta, the material name is lowercased
        // with underscores turned into spaces, so DIAMOND_SWORD with amount 3 and withAmount gives
        // "3x diamond sword".
        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            if (withAmount) {
                return (itemStack.getAmount() + "x " + itemStack.getType().toString().toLowerCase().replaceAll("_", " "));
            }
            return (itemStack.getType().toString().toLowerCase().replaceAll("_", " "));
        }
        if (meta.hasDisplayName()) {
            if (withAmount) {
                return (itemStack.getAmount() + "x " + meta.getDisplayName());
            }
            return (meta.getDisplayName());
        }
        if (withAmount) {
            return (itemStack.getAmount() + "x " + itemStack.getType().toString().toLowerCase().replaceAll("_", " "));
        }
        return (itemStack.getType().toString().toLowerCase().replaceAll("_", " "));
    }

    /**
     * Parses the Material into a readable string
     *
     * @param type the Material
     * @return a string
     */
    public static String parseMaterial(Material type) {
        // Same formatting as the fallback in parseDisplay: GOLDEN_APPLE gives "golden apple".
        return type.toString().toLowerCase().replaceAll("_", " ");
    }
}
