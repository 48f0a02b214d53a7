/*
 * Builds a "sell" or "buy" stack menu for one shop item from a YAML menu file. Each configured
 * entry becomes a copy of the shop item's display stack, with its material, amount, name, lore and
 * click-action tags taken from the config. The constructor first derives per-unit prices, then
 * loadInventory reads the file chosen by the selection string. Lore price placeholders are
 * computed as per-unit price times 64 times the entry's amount, then adjusted by tax and the
 * player's multipliers. When a player is given, the instance is stored in
 * ShopCategoriesStorage.multipleStack under that player's UUID.
 */
package me.pm2.infiniteshops.shops.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.multipliers.Multipliers;
import me.pm2.infiniteshops.shops.enums.GUIActions;
import me.pm2.infiniteshops.shops.tax.TaxManager;
import me.pm2.infiniteshops.shops.tax.Taxes;
import me.pm2.infiniteshops.storage.ShopCategoriesStorage;
import me.pm2.infiniteshops.utils.ChatUtils;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.feature.Features;
import me.pm2.infiniteshops.utils.managers.Eval;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ShopStackMultipleSelect {

    /**
     * Kept for its level flag, which picks the EXP tax key and the %ecoType% suffix while lore is
     * built.
     */
    private final ShopCategory.ShopItemWrapper itemWrapper;

    private Inventory inv;
    private final InfiniteShops plugin = InfiniteShops.getInstance();
    private final String selection;
    /**
     * Template for every menu item; its NBT category and shop-item tags are copied onto action
     * buttons.
     */
    private final ItemStack display;
    /**
     * Its amount divides the wrapper's prices into per-unit values, and its type and display name
     * fill %materialType%.
     */
    private final ItemStack itemStack;
    /**
     * Per-unit prices; stays null when the wrapper has no prices.
     */
    private ShopCategory.Prices prices;
    /**
     * Slot count after rows are converted, compared against every configured slot.
     */
    private int size;
    @Nullable
    private final Player player;
    @Nullable
    private final String categoryId;

    public ShopStackMultipleSelect(String selection, ShopCategory.ShopItemWrapper itemWrapper, @Nullable Player player, @Nullable String categoryId){
        this.itemWrapper = itemWrapper;
        this.selection = selection;
        this.player = player;
        this.categoryId = categoryId;
        display = itemWrapper.getDisplayItem().clone();
        itemStack = itemWrapper.getItem().clone();
        // Must come after itemStack is assigned, because getPrices divides by that stack's amount.
        if(itemWrapper.getPrices() != null) prices = getPrices(itemWrapper);

        YamlConfiguration yml;
        // The match is case-sensitive; any other selection builds no inventory, leaving inv null.
        switch (selection){
            case "sell":
                yml = (YamlConfiguration) plugin.getFileHandlers().getSellStackFile().get();
                loadInventory(yml, "sellStackMenu");
                break;
            case "buy":
                yml = (YamlConfiguration) plugin.getFileHandlers().getBuyStackFile().get();
                loadInventory(yml, "buyStackMenu");
                break;
        }
        // Registration happens even if loading logged an error and produced no inventory.
        if(player != null) ShopCategoriesStorage.multipleStack.put(player.getUniqueId(), this);
    }

    /**
     * Turns stack prices into per-item prices, e.g. a sell price of 32 on a wrapper item of amount
     * 16 becomes 2. Eco type and material are copied unchanged, and null prices stay null.
     */
    private ShopCategory.@NotNull Prices getPrices(ShopCategory.ShopItemWrapper itemWrapper) {
        ShopCategory.Prices price = new ShopCategory.Prices();
        price.setSellPrice(itemWrapper.getPrices().getSellPrice() != null ? itemWrapper.getPrices().getSellPrice() / itemStack.getAmount() : null);
        price.setBuyPrice(itemWrapper.getPrices().getBuyPrice() != null ? itemWrapper.getPrices().getBuyPrice() / itemStack.getAmount() : null);
        price.setEcoType(itemWrapper.getPrices().getEcoType() != null ? itemWrapper.getPrices().getEcoType() : null);
        price.setMaterial(itemWrapper.getPrices().getMaterial() != null ? itemWrapper.getPrices().getMaterial() : null);
        return price;
    }

    /**
     * A missing name, size or inventory section logs a failure and returns before the inventory is
     * created, so inv stays null.
     */
    private void loadInventory(YamlConfiguration yml, String stackMenu) {
        if(yml.get("name") == null){
            ChatUtils.logFailLoad(stackMenu, "name", "Please insert a valid menu name");
            return;
        }

        if(yml.get("size") == null){
            ChatUtils.logFailLoad(stackMenu, "size","Please specify a valid size between 1 and 6 or multiple of 9");
            return;
        }

        if(yml.get("inventory") == null){
            ChatUtils.logFailLoad(stackMenu, "inventory","Please specify a valid configuration section called inventory");
            return;
        }


        String name = yml.getString("name");
        // Uses the item's custom display name if it has one, otherwise its lowercase material name
        // with underscores turned into spaces, e.g. DIAMOND_SWORD gives "diamond sword".
        if(name.contains("%materialType%"))
            name = name.replace("%materialType%", itemStack.hasItemMeta() && itemStack.getItemMeta() != null && itemStack.getItemMeta().hasDisplayName() ? itemStack.getItemMeta().getDisplayName() : itemStack.getType().toString().toLowerCase().replace("_", " "));

        int size;
        try{
            // Going through String.valueOf accepts the size whether the YAML holds it as a number
            // or as a string.
            size = Integer.parseInt(String.valueOf(yml.get("size")));
        }catch (NumberFormatException e) {
            ChatUtils.logFailLoad(stackMenu, "size","Please specify a valid size between 1 and 6 or multiple of 9");
            return;
        }

        // Values 1 to 6 count as rows and are multiplied by 9 (3 becomes 27). Any other value is
        // kept only if divisible by 9, so 27 stays 27 and 10 is rejected.
        if(size > 6 || size <= 0){
            if(size % 9 != 0) {
                ChatUtils.logFailLoad(stackMenu, "size","Please add a valid GUI size, between 1-6 or multiple of 9");
                return;
            }
        }else{
            size *= 9;
        }

        // Index 0 multiplies sell prices and index 1 divides buy prices in the lore below.
        double[] multiplier = Multipliers.getMultiplierSafe(plugin, player);

        this.size = size;
        inv = Bukkit.createInventory(plugin.getShopInventory(), size, ColorUtils.format(name));

        // Each key under "inventory" describes one item; a return inside this lambda skips only
        // that entry.
        yml.getConfigurationSection("inventory").getKeys(false).forEach(i -> {
            String p = "inventory." + i + ".";
            if(yml.get(p + "material") == null) {
                ChatUtils.logFailLoad(stackMenu, p + "material","Please specify a valid material ID");
                return;
            }

            Material material;
            // The literal "%materialType%" makes the button use the shop item's own material.
            if(yml.getString(p + "material").equalsIgnoreCase("%materialType%")) material = itemStack.getType();
            else{
                try {
                    material = Material.valueOf(yml.getString(p + "material"));
                } catch (IllegalArgumentException e) {
                    ChatUtils.logFailLoad(stackMenu, p + "material","Please specify a valid material ID");
                    return;
                }
            }

            int amount;
            // The amount defaults to 1; a non-numeric amount is logged but the item is still built
            // with 1.
            if(yml.get(p + "amount") == null){
                amount = 1;
            } else {
                try {
                    amount = Integer.parseInt(String.valueOf(yml.get(p + "amount")));
                } catch (NumberFormatException e) {
                    amount = 1;
                    ChatUtils.logFailLoad(stackMenu, p + "amount","Please specify a valid amount");
                }
            }

            // Cloning the display item keeps its meta and NBT; only type and amount are
            // overwritten.
            ItemStack item = display.clone();

            item.setType(material);
            item.setAmount(amount);

            ItemMeta meta = item.getItemMeta();
            // Without a configured name the display name is cleared to null.
            meta.setDisplayName(yml.get(p + "name") != null ? ColorUtils.format(yml.getString(p + "name")) : null);

            boolean present = plugin.getFeatureManager().containFeature("taxes");
            // The tax suffix is appended to price lines only when the taxes feature flag is on,
            // the feature is registered and taxes.hidden is false.
            String taxLore = Features.TAXES.getValue() && present && !(boolean) plugin.getSettings().getConfigValue("taxes.hidden", Boolean.class) ? plugin.getSettings().getConfigValue("taxes.tax_lore", String.class).toString() : "";

            if(yml.get(p + "lore") != null){
                final YamlConfiguration config = (YamlConfiguration) plugin.getFileHandlers().getConfigFile().get();
                final List<String> parsedLore = new ArrayList<>();
                // Effectively-final copy so the lore lambda can read the amount.
                int finalAmount = amount;
                yml.getStringList(p + "lore").forEach(m -> {
                    if(m.contains("%price%")){
                        // The sell total is per-unit price × 64 × amount: a per-unit price of 2
                        // with amount 3 gives 384.
                        if(selection.equalsIgnoreCase("sell") && prices.getSellPrice() != null) {
                            if (prices.getEcoType() == EcoType.EXP) {
                                // EXP taxes are looked up under "levels" or "points" depending on
                                // the wrapper's level flag.
                                @Nullable Taxes tax = present ? TaxManager.getTaxSafe(plugin, player, EcoType.EXP, itemWrapper.getLevel() ? "levels" : "points") : null;
                                if (tax != null) {
                                    double totalPriceItems = prices.getSellPrice() * 64 * finalAmount;
                                    // The tax percentage is removed before the multiplier: 384 at
                                    // 10% tax becomes 384 − 38.4 = 345.6, then it is multiplied by
                                    // multiplier[0] and shown with no decimals.
                                    double price = totalPriceItems - (totalPriceItems * tax.getTax()) / 100;
                                    m += taxLore;
                                    m = m.replace("%price%", String.format("%.0f", price * multiplier[0]));
                                    if(m.contains("%tax%")) m = m.replace("%tax%", tax.getTaxString());
                                } else {
                                    m = m.replace("%price%", String.format("%.0f", prices.getSellPrice() * 64 * finalAmount * multiplier[0]));
                                }
                            }else if (prices.getEcoType() == EcoType.VAULT) {
                                @Nullable Taxes tax = present ? TaxManager.getTaxSafe(plugin, player, EcoType.VAULT, null) : null;
                                if (tax != null) {
                                    double totalPriceItems = prices.getSellPrice() * 64 * finalAmount;
                                    double price = totalPriceItems - (totalPriceItems * tax.getTax()) / 100;
                                    m += taxLore;
                                    // Unlike EXP, VAULT prices go through Eval.round rather than
                                    // whole-number formatting.
                                    m = m.replace("%price%", Eval.round(price * multiplier[0]) + "");
                                    if(m.contains("%tax%")) m = m.replace("%tax%", tax.getTaxString());
                                } else {
                                    m = m.replace("%price%", Eval.round(prices.getSellPrice() * 64 * finalAmount * multiplier[0]) + "");
                                }
                            } else if(prices.getEcoType() != EcoType.CUSTOM && prices.getEcoType() != EcoType.PLAYERPOINTS && prices.getEcoType() != EcoType.TOKENENCHANT){
                                // Eco types other than CUSTOM, PLAYERPOINTS and TOKENENCHANT here
                                // show a rounded count plus the lowercase price material, e.g.
                                // "128 gold ingot", with no tax or multiplier.
                                m = m.replace("%price%", (int) Math.round((prices.getSellPrice() * 64 * finalAmount)) + " " + (prices.getMaterial().toString().toLowerCase().replaceAll("_", " ")));
                            } else {
                                // CUSTOM, PLAYERPOINTS and TOKENENCHANT show a whole number with
                                // no tax or multiplier.
                                m = m.replace("%price%", String.format("%.0f", prices.getSellPrice() * 64 * finalAmount));
                            }
                        }
                        // Buy prices never get tax; EXP and VAULT are divided by multiplier[1]
                        // instead.
                        if(selection.equalsIgnoreCase("buy") && prices.getBuyPrice() != null){
                            if(prices.getEcoType() == EcoType.EXP){
                                m = m.replace("%price%", String.format("%.0f", prices.getBuyPrice() * 64 * finalAmount / multiplier[1]));
                            }else if (prices.getEcoType() == EcoType.VAULT) {
                                m = m.replace("%price%", Eval.round(prices.getBuyPrice() * 64 * finalAmount / multiplier[1]) + "");
                            } else if(prices.getEcoType() != EcoType.CUSTOM && prices.getEcoType() != EcoType.PLAYERPOINTS && prices.getEcoType() != EcoType.TOKENENCHANT){
                                m = m.replace("%price%", (int) Math.round((prices.getBuyPrice() * 64 * finalAmount)) + " " + (prices.getMaterial().toString().toLowerCase().replaceAll("_", " ")));
                            } else {
                                m = m.replace("%price%", String.format("%.0f", prices.getBuyPrice() * 64 * finalAmount));
                            }
                        }
                    }
                    // Unlike the title, the material name here keeps its underscores.
                    if(m.contains("%materialType%"))
                        m = m.replace("%materialType%", itemStack.hasItemMeta() && itemStack.getItemMeta() != null && itemStack.getItemMeta().hasDisplayName() ? itemStack.getItemMeta().getDisplayName() : itemStack.getType().toString().toLowerCase());

                    // %ecoType% is replaced only when the config maps this eco type. EXP first
                    // gains a %L% or %P% suffix; that token survives the next replacement and is
                    // resolved by the placeholder pass below.
                    if(m.contains("%ecoType%") && prices.getEcoType() != null && config.get("shop.ecoType_placeholders") != null && config.get("shop.ecoType_placeholders." + prices.getEcoType()) != null) {
                        if(prices.getEcoType() == EcoType.EXP) m = m.replaceAll("%ecoType%", itemWrapper.getLevel() ? "%ecoType%%L%" : "%ecoType%%P%");
                        m = m.replace("%ecoType%", Objects.requireNonNull(config.getString("shop.ecoType_placeholders." + prices.getEcoType())));
                    }

                    // resolve remaining placeholders from the config, drop unknown ones
                    final String regex = "%[^%]+%";
                    final Pattern pattern = Pattern.compile(regex);
                    final Matcher matcher = pattern.matcher(m);

                    // The matcher scans the string as it was before this loop. Each found token is
                    // replaced with its shop.placeholders value or removed, and text inserted by a
                    // replacement is not scanned again.
                    while (matcher.find()) {
                        if (config.get("shop.placeholders." + matcher.group()) != null){
                            m = m.replace(matcher.group(), Objects.requireNonNull(config.getString("shop.placeholders." + matcher.group())));
                        }else m = m.replace(matcher.group(), "");
                    }
                    parsedLore.add(ColorUtils.format(m));
                });

                // An empty lore list sets the lore to null rather than to an empty list.
                meta.setLore(!parsedLore.isEmpty() ? parsedLore : null);
            }

            item.setItemMeta(meta);

            if(yml.get(p + "action") != null){
                GUIActions guiActions;
                try{
                    guiActions = GUIActions.valueOf(yml.getString(p + "action"));
                }catch (IllegalArgumentException e){
                    // An unknown action name skips the whole entry, so that item is never placed.
                    ChatUtils.logFailLoad(stackMenu, p + "action","Please specify a valid GUI Action " + Arrays.toString(Arrays.stream(GUIActions.values()).toArray()));
                    return;
                }

                plugin.getNbtUtils().setClickAction(item, guiActions);

                // BACK and EXIT buttons receive only the category tag; BUY_STACK_ and SELL_STACK_
                // buttons also receive the shop-item tag. Both tags are read from the display
                // item.
                if (guiActions.equals(GUIActions.BACK) || guiActions.equals(GUIActions.EXIT)) {
                    plugin.getNbtUtils().setShopItemCategory(item, plugin.getNbtUtils().getShopItemCategory(display));
                } else if (guiActions.toString().startsWith("BUY_STACK_")) {
                    plugin.getNbtUtils().setShopItemCategory(item, plugin.getNbtUtils().getShopItemCategory(display));
                    plugin.getNbtUtils().setShopItem(item, plugin.getNbtUtils().getShopItem(display));
                } else if (guiActions.toString().startsWith("SELL_STACK_")) {
                    plugin.getNbtUtils().setShopItemCategory(item, plugin.getNbtUtils().getShopItemCategory(display));
                    plugin.getNbtUtils().setShopItem(item, plugin.getNbtUtils().getShopItem(display));
                }
            }

            if(yml.get(p + "slot") != null){
                if(yml.get(p + "slot") instanceof List<?>){
                    ((List<?>) yml.get(p + "slot")).forEach(elem -> {
                        int slot;
                        try{
                            slot = Integer.parseInt(String.valueOf(elem));
                        }catch (NumberFormatException e){
                            ChatUtils.logFailLoad(stackMenu, p + "slot","Please modify a value into the array, invalid value " + elem);
                            return;
                        }

                        // An out-of-range slot is logged, and the item then goes to the first free
                        // slot through addItem.
                        if(slot >= this.size){
                            ChatUtils.logFailLoad(stackMenu, p + "slot","Please specify a slot lower than the size of the menu " + slot + " > " + this.size);
                            inv.addItem(item);
                        }else{
                            inv.setItem(slot, item);
                        }
                    });

                }else{
                    boolean isInt = true;
                    int slot =0;
                    // A single non-numeric slot leaves the item unplaced, without a log message.
                    try { slot = Integer.parseInt(String.valueOf(yml.get(p + "slot"))); } catch (NumberFormatException e) { isInt = false; }
                    if(isInt){
                        if(slot >= this.size){
                            ChatUtils.logFailLoad(stackMenu, p + "slot","Please specify a slot lower than the size of the menu " + slot + " > " + this.size);
                            inv.addItem(item);
                        }else{
                            inv.setItem(slot, item);
                        }
                    }
                }
            }else{
                // Entries without a slot fill the first free position, so their order follows the
                // config keys.
                inv.addItem(item);
            }

        });
    }

    /**
     * Returns null when loading stopped early or the selection matched neither menu type.
     */
    public Inventory getInventory() {
        return inv;
    }

    @Nullable
    public String getCategoryId() {
        return categoryId;
    }
}
