package me.pm2.infiniteshops.shops.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.shops.gui.PlayerShopItemFrame;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.utils.managers.Eval;
import me.pm2.infiniteshops.utils.managers.Time;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ShopEditor implements InventoryHolder {

    private Inventory inv;
    private final InfiniteShops infiniteShops;

    /**
     * Opens the dynamic-price menu for the player's current shop item. If there is no current
     * item, no menu opens.
     */
    public void loadDynamicPricingCreator(Player player, String type) {

        ShopCategory.ShopItemWrapper shopItemWrapper = getShopItem(player);

        if (shopItemWrapper == null) {
            return;
        }

        inv = getBaseInventory("&a&lSet dynamic price");

        // The sell head gets only the sell lore and the buy head gets only the buy lore, because
        // the other argument is passed as null.
        ItemStack sell =  new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNGU0YjhiOGQyMzYyYzg2NGUwNjIzMDE0ODdkOTRkMzI3MmE2YjU3MGFmYmY4MGMyYzViMTQ4Yzk1NDU3OWQ0NiJ9fX0=")
                .withLore(getDynamicPricing(shopItemWrapper.getDynamicPricing("sell"), null)).withName("&cSet on sell").withAction("set_dynamic_on_sell" + (type.equalsIgnoreCase("selector") ? "_selector" : "")).toItem();
        ItemStack buy =  new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYjA1NmJjMTI0NGZjZmY5OTM0NGYxMmFiYTQyYWMyM2ZlZTZlZjZlMzM1MWQyN2QyNzNjMTU3MjUzMWYifX19")
                .withLore(getDynamicPricing(null, shopItemWrapper.getDynamicPricing("buy"))).withName("&cSet on buy").withAction("set_dynamic_on_buy" + (type.equalsIgnoreCase("selector") ? "_selector" : "")).toItem();
        // The back action ends in "_selector" for the selector flow and "_edit" otherwise. The
        // other actions get no suffix outside the selector flow.
        ItemStack back = new ItemBuilder(Material.BARRIER).withName("&cBack to ItemCreator").withAction("back_setup_item" + (type.equalsIgnoreCase("selector") ? "_selector" : "_edit")).toItem();

        // Slots 30 and 34 hold the sell and buy heads, and slot 8 holds the back button.
        inv.setItem(30, sell);
        inv.setItem(34, buy);
        inv.setItem(8, back);
        player.openInventory(inv);

    }

    /**
     * Opens the limited-stock menu. Each button's action gets "_selector" only when the type is
     * "selector", compared without regard to case.
     */
    public void setLimitedStock(Player player, String type) {

        inv = getBaseInventory("&a&lSet limited stock");

        ShopCategory.ShopItemWrapper shopItemWrapper = getShopItem(player);
        // The assert is checked only when assertions are enabled. The wrapper is dereferenced
        // immediately afterwards.
        assert shopItemWrapper != null;

        ItemStack limitedStock = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMzJkMjUwZjUzMzY0NDliMzJiZmU5OTBiZGZkMzA3YTFiMzlhZTVjYTA3ZTlhMTU5M2IxYmI2ZWQzM2VjMTRiYSJ9fX0=")
                .withAction("set_limited_stock" + (type.equalsIgnoreCase("selector") ? "_selector" : "")).withName("&cSet limited stock amount").withLore(shopItemWrapper.getDefaultStock() != null ? Arrays.asList("", "&fCurrent value: &c" + shopItemWrapper.getDefaultStock(), "") : null).toItem();
        ItemStack resetTime = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNDJkM2M3MWM5NjRmN2Y3MjAxYTA2MjNkZTFhN2FmZjQzYTE3MWNiZWE0NjVhNmVkYTRkYmM5MzM3YWQwYTQ5YiJ9fX0=")
                .withAction("set_limited_stock_reset_time" + (type.equalsIgnoreCase("selector") ? "_selector" : "")).withName("&cSet reset time").withLore(shopItemWrapper.getResetTime() != null ? Arrays.asList("", "&fCurrent value: &c" + Time.processTime(shopItemWrapper.getResetTime() * 1000L), "") : null).toItem();

        inv.setItem(30, limitedStock);
        inv.setItem(34, resetTime);
        player.openInventory(inv);

    }

    /**
     * Opens the limited-sell menu, with the same slots and suffix rule as the limited-stock menu.
     */
    public void setLimitedSell(Player player, String type) {

        inv = getBaseInventory("&a&lSet limited sell");

        ShopCategory.ShopItemWrapper shopItemWrapper = getShopItem(player);
        assert shopItemWrapper != null;

        ItemStack limitedSell = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYTIyNmY4YzkxZTVhOTJhZTljYzYyZWJhMTg0M2UzNzlmNmQ1Njc1NTczNDcwM2JiNjY0ZDVjMjFmMTBmNTNkMSJ9fX0=")
                .withAction("set_limited_sell_amount" + (type.equalsIgnoreCase("selector") ? "_selector" : "")).withName("&cSet limited sell amount").withLore(shopItemWrapper.getSellStock() != null ? Arrays.asList("", "&fCurrent value: &c" + shopItemWrapper.getSellStock(), "") : null).toItem();
        ItemStack sellResetTime = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZDIzODc3ZjlkYTFmYTczODBjYjRlMTMwM2VhZDIwODE2NDhlNTgxNmEwNWUxYWRkNTE0NzIwMmUxMTgzYWNjOCJ9fX0=")
                .withAction("set_limited_sell_reset_time" + (type.equalsIgnoreCase("selector") ? "_selector" : "")).withName("&cSet limited sell reset time").withLore(shopItemWrapper.getSellResetTime() != null ? Arrays.asList("", "&fCurrent value: &c" + shopItemWrapper.getSellResetTime(), "") : null).toItem();


        inv.setItem(30, limitedSell);
        inv.setItem(34, sellResetTime);
        player.openInventory(inv);

    }



    /**
     * Builds the "Current value" lore for a shop item's prices. The list always starts with a
     * blank line and the header, even when the eco type is null and nothing else follows.
     */
    @NotNull
    private List<String> getEcoType(ShopCategory.ShopItemWrapper shopItemWrapper, @Nullable String oneCategory, @Nullable Integer id) {

        List<String> ecoParsed = new ArrayList<>();
        ShopCategory.Prices price = shopItemWrapper.getPrices();

        @Nullable EcoType ecoType = price.getEcoType();
        @Nullable Double sellPrice = price.getDefaultSellPrice();
        @Nullable Double buyPrice = price.getDefaultBuyPrice();
        @Nullable Material material = price.getMaterial();
        @Nullable List<ShopCategory.Prices> sellList = price.getSellList();
        @Nullable List<ShopCategory.Prices> buyList = price.getBuyList();

        ecoParsed.add("");
        ecoParsed.add("&fCurrent value:");

        int currentId = 0;

        if (ecoType != null) {

            ecoParsed.add("");
            ecoParsed.add("&fEcoType: &c" + ecoType);

            // OR and AND types are shown as their sell and buy lists of sub-prices. Any other type
            // is shown as the single default buy and sell price together with its material.
            if (ecoType == EcoType.OR || ecoType == EcoType.AND) {

                // A null oneCategory shows both sides; "sell" or "buy", in any case, limits the
                // output to that side.
                if (oneCategory == null || oneCategory.equalsIgnoreCase("sell")) {

                    if (sellList != null) {

                        ecoParsed.add("");
                        ecoParsed.add("&f &f &fSellList:");

                        // With an id, only the entry at that position is listed; without one,
                        // every entry is listed with its own eco type and price.
                        for (ShopCategory.Prices sellPrices : sellList) {
                            if (id != null) {

                                currentId++;

                                if (id == currentId) {

                                    ecoParsed.add("");
                                    ecoParsed.add("&f &f &f EcoType: &a" + sellPrices.getEcoType());

                                    StringBuilder msg = new StringBuilder("&f &f &f price: &a");

                                    // The id counter runs across the sell list and then carries on
                                    // into the buy list, so with both lists shown, ids number the
                                    // sell entries first and the buy entries after them. For
                                    // example, with two sell entries, id 3 picks the first buy
                                    // entry.
                                    switch (Objects.requireNonNull(sellPrices.getEcoType())) {

                                        case VAULT: {
                                            // Only this filtered sell path rounds the VAULT amount
                                            // through Eval.round; the other VAULT branches append
                                            // the raw Double.
                                            msg.append(Eval.round(sellPrices.getDefaultSellPrice())).append("%ecoType%");
                                            break;
                                        }

                                        case ITEM: {
                                            // "%.0f" prints a whole number with no decimals, so
                                            // 12.6 shows as "13".
                                            msg.append(String.format("%.0f", sellPrices.getDefaultSellPrice())).append(" ").append(sellPrices.getMaterial());
                                            break;
                                        }

                                        case EXP: {
                                            msg.append(String.format("%.0f", sellPrices.getDefaultSellPrice())).append("%ecoType%");
                                            // EXP amounts end with "%L%" when the item counts
                                            // levels, otherwise with "%P%". replacer later
                                            // resolves these through shop.placeholders.
                                            if (shopItemWrapper.getLevel()) {
                                                msg.append("%L%");
                                            } else {
                                                msg.append("%P%");
                                            }
                                            break;
                                        }

                                        case TOKENENCHANT:
                                        case CUSTOM:
                                        case PLAYERPOINTS: {
                                            msg.append(String.format("%.0f", sellPrices.getDefaultSellPrice())).append("%ecoType%");
                                            break;
                                        }

                                    }

                                    ecoParsed.add(replacer(msg.toString(), sellPrices.getEcoType()));

                                }

                            } else {

                                ecoParsed.add("");
                                ecoParsed.add("&f &f &f EcoType: &a" + sellPrices.getEcoType());

                                StringBuilder msg = new StringBuilder("&f &f &f price: &a");

                                switch (Objects.requireNonNull(sellPrices.getEcoType())) {

                                    case VAULT: {
                                        msg.append(sellPrices.getDefaultSellPrice()).append("%ecoType%");
                                        break;
                                    }

                                    case ITEM: {
                                        msg.append(String.format("%.0f", sellPrices.getDefaultSellPrice())).append(" ").append(sellPrices.getMaterial());
                                        break;
                                    }

                                    case EXP: {
                                        msg.append(String.format("%.0f", sellPrices.getDefaultSellPrice())).append("%ecoType%").append(shopItemWrapper.getLevel() ? "%L%" : "%P%");
                                        break;
                                    }

                                    case TOKENENCHANT:
                                    case CUSTOM:
                                    case PLAYERPOINTS: {
                                        msg.append(String.format("%.0f", sellPrices.getDefaultSellPrice())).append("%ecoType%");
                                        break;
                                    }

                                }

                                ecoParsed.add(replacer(msg.toString(), sellPrices.getEcoType()));

                            }
                        }

                    }
                }

                if (oneCategory == null || oneCategory.equalsIgnoreCase("buy")) {

                    if (buyList != null) {

                        ecoParsed.add("");
                        ecoParsed.add("&f &f &fBuyList:");

                        for (ShopCategory.Prices buyPrices : buyList) {
                            if (id != null) {

                                currentId++;

                                if (id == currentId) {

                                    ecoParsed.add("");
                                    ecoParsed.add("&f &f &f EcoType: &a" + buyPrices.getEcoType());

                                    StringBuilder msg = new StringBuilder("&f &f &f price: &a");

                                    switch (Objects.requireNonNull(buyPrices.getEcoType())) {

                                        case VAULT: {
                                            msg.append(buyPrices.getDefaultBuyPrice()).append("%ecoType%");
                                            break;
                                        }

                                        case ITEM: {
                                            msg.append(String.format("%.0f", buyPrices.getDefaultBuyPrice())).append(" ").append(buyPrices.getMaterial());
                                            break;
                                        }

                                        case EXP: {
                                            msg.append(String.format("%.0f", buyPrices.getDefaultBuyPrice())).append("%ecoType%").append(shopItemWrapper.getLevel() ? "%L%" : "%P%");
                                            break;
                                        }

                                        case TOKENENCHANT:
                                        case CUSTOM:
                                        case PLAYERPOINTS: {
                                            msg.append(String.format("%.0f", buyPrices.getDefaultBuyPrice())).append("%ecoType%");
                                            break;
                                        }

                                    }

                                    ecoParsed.add(replacer(msg.toString(), buyPrices.getEcoType()));

                                }

                            } else {

                                ecoParsed.add("");
                                ecoParsed.add("&f &f &f EcoType: &a" + buyPrices.getEcoType());

                                StringBuilder msg = new StringBuilder("&f &f &f price: &a");

                                switch (Objects.requireNonNull(buyPrices.getEcoType())) {

                                    case VAULT: {
                                        msg.append(buyPrices.getDefaultBuyPrice()).append("%ecoType%");
                                        break;
                                    }

                                    case ITEM: {
                                        msg.append(String.format("%.0f", buyPrices.getDefaultBuyPrice())).append(" ").append(buyPrices.getMaterial());
                                        break;
                                    }

                                    case EXP: {
                                        msg.append(String.format("%.0f", buyPrices.getDefaultBuyPrice())).append("%ecoType%").append(shopItemWrapper.getLevel() ? "%L%" : "%P%");
                                        break;
                                    }

                                    case TOKENENCHANT:
                                    case CUSTOM:
                                    case PLAYERPOINTS: {
                                        msg.append(String.format("%.0f", buyPrices.getDefaultBuyPrice())).append("%ecoType%");
                                        break;
                                    }

                                }

                                ecoParsed.add(replacer(msg.toString(), buyPrices.getEcoType()));

                            }
                        }

                    }
                }

            } else {

                // In single-price mode, buy is listed before sell. List mode uses the opposite
                // order.
                if (oneCategory == null || oneCategory.equalsIgnoreCase("buy")) {
                    if (buyPrice != null) {

                        ecoParsed.add("");

                        StringBuilder msg = new StringBuilder("&f &f &f buyPrice: &c");

                        switch (Objects.requireNonNull(ecoType)) {

                            case VAULT: {
                                msg.append(buyPrice).append("%ecoType%");
                                break;
                            }

                            case ITEM: {
                                // Material names are shown with underscores turned to spaces, so
                                // GOLD_INGOT reads "GOLD INGOT". A missing material shows
                                // "Unknown".
                                msg.append(String.format("%.0f", buyPrice)).append(" ").append(material != null ? material.toString().replaceAll("_", " ") : "Unknown");
                                break;
                            }

                            case EXP: {
                                msg.append(String.format("%.0f", buyPrice)).append("%ecoType%").append(shopItemWrapper.getLevel() ? "%L%" : "%P%");
                                break;
                            }

                            case TOKENENCHANT:
                            case CUSTOM:
                            case PLAYERPOINTS: {
                                msg.append(String.format("%.0f", buyPrice)).append("%ecoType%");
                                break;
                            }

                        }

                        ecoParsed.add(replacer(msg.toString(), ecoType));

                    }
                }

                if (oneCategory == null || oneCategory.equalsIgnoreCase("sell")) {
                    if (sellPrice != null) {

                        ecoParsed.add("");

                        StringBuilder msg = new StringBuilder("&f &f &f sellPrice: &a");

                        switch (Objects.requireNonNull(ecoType)) {

                            case VAULT: {
                                msg.append(sellPrice).append("%ecoType%");
                                break;
                            }

                            case ITEM: {
                                msg.append(String.format("%.0f", sellPrice)).append(" ").append(material != null ? material.toString().replaceAll("_", " ") : "Unknown");
                                break;
                            }

                            case EXP: {
                                msg.append(String.format("%.0f", sellPrice)).append("%ecoType%").append(shopItemWrapper.getLevel() ? "%L%" : "%P%");
                                break;
                            }

                            case TOKENENCHANT:
                            case CUSTOM:
                            case PLAYERPOINTS: {
                                msg.append(String.format("%.0f", sellPrice)).append("%ecoType%");
                                break;
                            }

                        }

                        ecoParsed.add(replacer(msg.toString(), ecoType));

                    }
                }

            }

        }

        return ecoParsed;
    }

    /**
     * Player-shop variant. It shows one side only, so oneCategory must be non-null and be "buy" or
     * "sell"; any other value yields just the header lines.
     */
    @NotNull
    private List<String> getEcoType(PlayerShopItemFrame shopItemWrapper, String oneCategory) {

        List<String> ecoParsed = new ArrayList<>();
        ShopCategory.Prices price = shopItemWrapper.getPrices();

        // With no prices at all, an empty list is returned, without the header.
        if (price == null) {
            return ecoParsed;
        }

        @Nullable EcoType ecoType = price.getEcoType();
        @Nullable Double sellPrice = price.getDefaultSellPrice();
        @Nullable Double buyPrice = price.getDefaultBuyPrice();
        @Nullable Material material = price.getMaterial();

        ecoParsed.add("");
        ecoParsed.add("&fCurrent value:");

        if (ecoType != null) {

            ecoParsed.add("");
            ecoParsed.add("&fEcoType: &c" + ecoType);

            // The material label is computed once here because both sides use the same material.
            String str = material != null ? material.toString().replaceAll("_", " ") : "Unknown";

            if (oneCategory.equalsIgnoreCase("buy")) {
                if (buyPrice != null) {

                    ecoParsed.add("");

                    StringBuilder msg = new StringBuilder("&f &f &f buyPrice: &c");

                    switch (Objects.requireNonNull(ecoType)) {

                        case VAULT: {
                            msg.append(buyPrice).append("%ecoType%");
                            break;
                        }

                        case ITEM: {
                            msg.append(String.format("%.0f", buyPrice)).append(" ").append(str);
                            break;
                        }

                        case EXP: {
                            msg.append(String.format("%.0f", buyPrice)).append("%ecoType%").append(shopItemWrapper.isLevel() ? "%L%" : "%P%");
                            break;
                        }

                        case TOKENENCHANT:
                        case CUSTOM:
                        case PLAYERPOINTS: {
                            msg.append(String.format("%.0f", buyPrice)).append("%ecoType%");
                            break;
                        }

                    }

                    ecoParsed.add(replacer(msg.toString(), ecoType));

                }
            }

            if (oneCategory.equalsIgnoreCase("sell")) {
                if (sellPrice != null) {

                    ecoParsed.add("");

                    StringBuilder msg = new StringBuilder("&f &f &f sellPrice: &a");

                    switch (Objects.requireNonNull(ecoType)) {

                        case VAULT: {
                            msg.append(sellPrice).append("%ecoType%");
                            break;
                        }

                        case ITEM: {
                            msg.append(String.format("%.0f", sellPrice)).append(" ").append(str);
                            break;
                        }

                        case EXP: {
                            msg.append(String.format("%.0f", sellPrice)).append("%ecoType%").append(shopItemWrapper.isLevel() ? "%L%" : "%P%");
                            break;
                        }

                        case TOKENENCHANT:
                        case CUSTOM:
                        case PLAYERPOINTS: {
                            msg.append(String.format("%.0f", sellPrice)).append("%ecoType%");
                            break;
                        }

                    }

                    ecoParsed.add(replacer(msg.toString(), ecoType));

                }
            }

        }

        return ecoParsed;
    }

    /**
     * Resolves placeholders in a lore line from the config. Lines that lack "%ecoType%" are
     * returned unchanged, even if they hold other %...% tokens.
     */
    private String replacer(String message, EcoType ecoType) {

        YamlConfiguration config = (YamlConfiguration) infiniteShops.getFileHandlers().getConfigFile().get();

        if (message.contains("%ecoType%")) {

            // "%ecoType%" is replaced only when shop.ecoType_placeholders.<TYPE> exists. Otherwise
            // the token is left for the loop below, which looks it up under shop.placeholders or
            // removes it.
            if (config.get("shop.ecoType_placeholders." + ecoType) != null) {
                message = message.replace("%ecoType%", Objects.requireNonNull(config.getString("shop.ecoType_placeholders." + ecoType)));
            }

            // Matches any non-empty %...% token, such as "%L%". Each token's full text, percent
            // signs included, is used as the key under shop.placeholders.
            String regex = "%[^%]+%";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(message);

            // Each token found is replaced by its configured value, or removed when no value is
            // configured. For example, "5 XP%L%" becomes "5 XP" plus the value of
            // shop.placeholders.%L%, or just "5 XP" if that key is unset.
            while (matcher.find()) {

                if (config.get("shop.placeholders." + matcher.group()) != null) {
                    message = message.replace(matcher.group(), Objects.requireNonNull(config.getString("shop.placeholders." + matcher.group())));
                } else {
                    message = message.replace(matcher.group(), "");
                }

            }

        }

        return message;

    }

}
