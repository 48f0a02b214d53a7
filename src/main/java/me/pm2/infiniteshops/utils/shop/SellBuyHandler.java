/*
 * Handles a single shop click from a player. The constructor does all the work: it picks a path
 * from the item type (item, command, enchantment, button, filler) and the GUI action, then runs
 * the steps in a fixed order. That order is stock or sell-limit check, price from getPrice,
 * seasonal adjustment, discounts or tax, moving money or items, then dynamic price, stock
 * counters, shopper-rank points, logging and a sound. Each path may first reserve network-wide
 * stock, and the paymentTaken flag tells the finally blocks whether to give that reservation back.
 * The rank benefit and the tax-skip flag are static, so every construction overwrites them for all
 * later calls.
 */
package me.pm2.infiniteshops.utils.shop;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.Settings;
import me.pm2.infiniteshops.currency.CurrencyManager;
import me.pm2.infiniteshops.discount.DynamicPricing;
import me.pm2.infiniteshops.discount.ItemDiscount;
import me.pm2.infiniteshops.discount.StackDiscount;
import me.pm2.infiniteshops.handlers.AndHandler;
import me.pm2.infiniteshops.handlers.CurrencyHandler;
import me.pm2.infiniteshops.handlers.ExperienceHandler;
import me.pm2.infiniteshops.handlers.ItemHandler;
import me.pm2.infiniteshops.handlers.VaultHandler;
import me.pm2.infiniteshops.interfaces.externalhooks.RealisticSeasonsIntegration;
import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.multipliers.Multipliers;
import me.pm2.infiniteshops.shopper_rank.Benefits;
import me.pm2.infiniteshops.shopper_rank.Requirement;
import me.pm2.infiniteshops.shopper_rank.ShopperPlayer;
import me.pm2.infiniteshops.shopper_rank.ShopperRank;
import me.pm2.infiniteshops.shopper_rank.ShopperRankLoad;
import me.pm2.infiniteshops.shops.enums.GUIActions;
import me.pm2.infiniteshops.shops.enums.ItemType;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.shops.gui.ShopCategory.Prices;
import me.pm2.infiniteshops.shops.gui.ShopInventory;
import me.pm2.infiniteshops.shops.tax.TaxManager;
import me.pm2.infiniteshops.shops.tax.Taxes;
import me.pm2.infiniteshops.storage.ShopCategoriesStorage;
import me.pm2.infiniteshops.storage.network.NetworkStock;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.SoundUtils;
import me.pm2.infiniteshops.utils.builder.Parser;
import me.pm2.infiniteshops.utils.feature.Features;
import me.pm2.infiniteshops.utils.logging.TransactionLogger;
import me.pm2.infiniteshops.utils.managers.Eval;
import me.pm2.infiniteshops.utils.managers.Time;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * Has no public methods except the static price and tax helpers. A new handler is built for each
 * click, and its constructor completes the whole transaction before returning.
 */
public class SellBuyHandler {

    /**
     * Static so that the static helpers getPrice and getTax can reach the plugin. The constructor
     * assigns it again, so later code uses the instance that is current when a click happens.
     */
    private static InfiniteShops infiniteShops = InfiniteShops.getInstance();
    /**
     * Set from each constructor call. getTax skips taxes entirely when it is true, and because the
     * field is static, later static calls to getTax see the value left by the most recent handler.
     */
    private static boolean ignored;
    /**
     * True only when dynamic pricing is enabled and the item has a dynamic pricing entry for the
     * side of this action. increaseBuyPrice and decreaseSellPrice return at once when it is false.
     */
    private final boolean dynamic;
    private final boolean isShopperRank;
    private VaultHandler vaultHandler;
    private ExperienceHandler experienceHandler;
    private ItemHandler itemHandler;
    private CurrencyHandler currencyHandler;
    private AndHandler andHandler;
    private TransactionLogger transactionLogger;
    private RealisticSeasonsIntegration seasonsIntegration;
    /**
     * This field, requirement and benefit are null whenever the shopper-rank feature is off.
     * handleShopperRank checks isShopperRank before it dereferences them.
     */
    private final @Nullable ShopperPlayer shopperPlayer;
    private final @Nullable Requirement requirement;
    /**
     * Static, and replaced on every construction. getTax reads it for the tax-reduce benefit, and
     * handleBenefit and discount read it for the random-item and discount benefits.
     */
    private static @Nullable Benefits benefit = null;
    /**
     * This and the three flags below decide whether the inventory closes after a sell, a buy, a
     * sell-all or an error. setupHandlers loads them from the close section of the config.
     */
    private boolean sell_close;
    private boolean buy_close;
    private boolean sell_all_close;
    private boolean error_close;
    
    /**
     * Starts false for each handler and is set to true right after money or items change hands.
     * The finally blocks hand reserved network stock back only while it is still false, so a
     * failed or aborted transaction frees its reservation.
     */
    private boolean paymentTaken;

    /**
     * Has to run before any check in the constructor, because the error paths read error_close and
     * the buy and sell paths use the handlers stored here. The casts expect each close setting to
     * come back from getConfigValue as a Boolean.
     */
    private void setupHandlers() {
        this.vaultHandler = infiniteShops.getEconomyHandler();
        this.experienceHandler = infiniteShops.getExperienceHandler();
        this.itemHandler = infiniteShops.getItemHandler();
        this.currencyHandler = infiniteShops.getManager(CurrencyHandler.class);
        this.andHandler = infiniteShops.getAndHandler();
        this.transactionLogger = infiniteShops.getManager(TransactionLogger.class);
        this.seasonsIntegration = infiniteShops.getManager(RealisticSeasonsIntegration.class);

        this.sell_close = (boolean) infiniteShops.getSettings().getConfigValue("close.sell", boolean.class);
        this.buy_close = (boolean) infiniteShops.getSettings().getConfigValue("close.buy", boolean.class);
        this.sell_all_close = (boolean) infiniteShops.getSettings().getConfigValue("close.sellall", boolean.class);
        this.error_close = (boolean) infiniteShops.getSettings().getConfigValue("close.error", boolean.class);
    }

    /**
     * The ignored argument makes getTax skip taxes. The hand argument is passed down to the item
     * withdrawals and tells them where to take items from.
     */
    public SellBuyHandler(Player player, ShopCategory.ShopItemWrapper shopItemWrapper, GUIActions guiActions, boolean ignored, boolean hand) {
        SellBuyHandler.ignored = ignored;
        infiniteShops = InfiniteShops.getInstance();
        
        setupHandlers();
        
        // Builds the key for stock, sell-limit and network lookups. It is "category;name" when the
        // item has a category and the bare name otherwise. checkStock and canSell build the same
        // key again, so all three must keep the same format.
        String id = shopItemWrapper.getShopCategoryId() != null ? shopItemWrapper.getShopCategoryId() + ";" + shopItemWrapper.getName() : shopItemWrapper.getName();

        // Any action whose name contains "SELL" (SELL, SELL_ALL, SELL_STACK_n) checks the sell
        // pricing entry. Every other action, BUY_STACK_n included, checks the buy entry.
        this.dynamic = Features.DYNAMIC_PRICING.getValue() && (guiActions.toString().contains("SELL")
                ?
                shopItemWrapper.getDynamicPricing("sell") != null
                :
                shopItemWrapper.getDynamicPricing("buy") != null);

        this.isShopperRank = Features.SHOPPER_RANK.getValue();
        // When the feature is on, this expects player data with a shopper player and a rank for
        // its rank id. The requirement and benefit that apply are the ones for the player's
        // current level.
        this.shopperPlayer = !isShopperRank ? null : infiniteShops.getPlayerManager().getPlayerData(player).getShopperPlayer();
        @Nullable ShopperRank shopperRank = !isShopperRank ? null : infiniteShops.getManager(ShopperRankLoad.class).getShopperRank(shopperPlayer.getShopperRankId());
        this.requirement = !isShopperRank ? null : shopperRank.getRequirement(shopperPlayer.getCurrentLevel());
        benefit = !isShopperRank ? null : shopperRank.getBenefit(shopperPlayer.getCurrentLevel());

        // Index 0 multiplies sell prices and index 1 divides buy prices, as getPrice uses them.
        double[] multiplier = Multipliers.getMultiplierSafe(infiniteShops, player);

        // Exit and back only close the inventory. They are handled after the rank and multiplier
        // lookups above, so those lookups still run for them.
        if (guiActions.equals(GUIActions.EXIT) || guiActions.equals(GUIActions.BACK)) {
            player.closeInventory();
            return;
        }

        // The purchase requirements apply to BUY and to every stack buy before the type switch, so
        // they cover command and enchantment buys as well as items.
        if ((guiActions == GUIActions.BUY || guiActions.name().startsWith("BUY_STACK_"))
                && !PurchaseRequirements.canBuy(player, shopItemWrapper)) {
            SoundUtils.playSnd(player, "error");
            if (error_close) player.closeInventory();
            return;
        }

        ItemDiscount itemDiscount = infiniteShops.getManager(ItemDiscount.class);

        ShopCategory.Prices prices = shopItemWrapper.getPrices();
        // A missing price block or eco type ends the click with no message or sound.
        if (prices == null) return;
        if (prices.getEcoType() == null) return;
        EcoType ecoType = prices.getEcoType();


        // Stack actions are named with a trailing count, such as BUY_STACK_2 and SELL_STACK_3.
        // parseIntStack turns that count into a number of items.
        boolean isStackBuy = guiActions.toString().startsWith("BUY_STACK_");
        boolean isStackSell = guiActions.toString().startsWith("SELL_STACK_");

        if (shopItemWrapper.getItemType() == null) return;
        ItemType type = shopItemWrapper.getItemType();

        switch (type) {
            case ITEM -> {
                if (shopItemWrapper.getItem() == null) return;
                // Cloned so that the setAmount calls below change only this copy and never the
                // shop's template item.
                ItemStack item = shopItemWrapper.getItem().clone();

                if (isStackBuy) {
                    if (prices.getBuyPrice() == null) return;
                    // The amount is 64 times the count in the action name, so BUY_STACK_3 gives
                    // 192 items.
                    int stackAmount = parseIntStack(guiActions.toString());
                    Object[] stock;
                    // With network stock, the amount is reserved in the shared store before
                    // payment, and stock becomes {false} so that increaseSell leaves the local
                    // stock counter alone. Without it, the local counter is checked and the result
                    // is kept for increaseSell.
                    if (networkLimited(shopItemWrapper)) {
                        if (!networkReserve(player, shopItemWrapper, id, stackAmount, type)) return;
                        stock = new Object[] { false };
                    } else {
                        stock = checkStock(shopItemWrapper, stackAmount);
                        if (!checkOnStock(stock, type, player, shopItemWrapper, id)) return;
                    }
                    try {
                        // The defaultAmount and currentAmount of 1 price a single unit, and
                        // passing the action makes getPrice multiply by the stack size. For
                        // example, a Vault buy price of 2.0 with BUY_STACK_2 and multiplier[1] of
                        // 1 gives 2.0 × 128 = 256.0.
                        Object price = getPrice(ecoType, prices, multiplier, 1, 1, true, guiActions);
                        price = applySeasonalPricing(player, price, item, true);
                        // Set after pricing so that handleBuy's stack-discount tier and the items
                        // given both use the full stack amount.
                        item.setAmount(stackAmount);
                        // handleBuy checks the balance, applies discounts, charges the player and
                        // hands over the items. It returns false only when the player cannot pay.
                        if (handleBuy(player, ecoType, price, item, shopItemWrapper.getLevel(), hand)) {
                            // The charged price is passed as the amount. extractAmount turns it
                            // into a whole number that scales the dynamic price change.
                            increaseBuyPrice(shopItemWrapper, price);
                            increaseSell(stock, shopItemWrapper, id, stackAmount);
                            logTransaction(player, item, price, ecoType, true, shopItemWrapper);
                            SoundUtils.playSnd(player, "buy");
                        } else {
                            SoundUtils.playSnd(player, "error");
                        }
                    } finally {
                        // This runs even if handleBuy throws. When the payment never happened, the
                        // reserved network stock goes back to the shared store.
                        if (!paymentTaken && networkLimited(shopItemWrapper)) {
                            networkRelease(shopItemWrapper, id, stackAmount);
                        }
                    }
                    if (buy_close) player.closeInventory();
                } else if (isStackSell) {
                    int sellAmount = parseIntStack(guiActions.toString());
                    Object[] canSell;
                    // With a network sell limit, canSell is {false} and the reservation is made
                    // further down, only after the player is known to hold the items.
                    if (networkLimitedSell(shopItemWrapper)) {
                        canSell = new Object[] { false };
                    } else {
                        canSell = canSell(shopItemWrapper, sellAmount);
                        if (!checkCanSell(canSell, player, shopItemWrapper, id)) return;
                    }
                    Object price = getPrice(ecoType, prices, multiplier, 1, 1, false, guiActions);
                    price = applySeasonalPricing(player, price, item, false);
                    item.setAmount(sellAmount);
                    // The item check runs before the network reservation, so a player without the
                    // items never takes up shared sell allowance.
                    if (!checkForItem(player, item, sellAmount)) return;
                    if (networkLimitedSell(shopItemWrapper) && !networkReserveSell(player, shopItemWrapper, id, sellAmount)) return;
                    try {
                        if (handleSell(player, ecoType, price, item, shopItemWrapper.getLevel(), hand)) {
                            decreaseSellPrice(shopItemWrapper, price);
                            setCurrentSellStock(shopItemWrapper, canSell, id);
                            increaseStock(shopItemWrapper, id, item.getAmount());
                            logTransaction(player, item, price, ecoType, false, shopItemWrapper);
                            SoundUtils.playSnd(player, "sell");
                        } else {
                            SoundUtils.playSnd(player, "error");
                        }
                    } finally {
                        // Releasing uses addSell, which gives the reserved sell allowance back
                        // when the sale did not go through.
                        if (!paymentTaken && networkLimitedSell(shopItemWrapper)) {
                            networkReleaseSell(shopItemWrapper, id, sellAmount);
                        }
                    }
                    if (sell_close) player.closeInventory();
                } else {
                    // Any action containing "BUY" counts as a buy here. Everything else, SELL_ALL
                    // included, is priced on the sell side.
                    boolean buying = guiActions.toString().contains("BUY");

                    // An item needs either a single price or a price list for the side in use.
                    // Otherwise the click only plays the error sound.
                    if ((buying && prices.getBuyPrice() == null && prices.getBuyList() == null) ||
                            (!buying && prices.getSellPrice() == null && prices.getSellList() == null)) {
                        SoundUtils.playSnd(player, "error");
                        return;
                    }

                    // The unit price is scaled by the template's amount. For a 16-item template
                    // with a buy price of 0.5 and multiplier[1] of 1, the result is 0.5 × 16 =
                    // 8.0. No action is passed, so no stack factor applies.
                    Object price = getPrice(ecoType, prices, multiplier, 1, item.getAmount(), buying, null);
                    
                    switch (guiActions) {
                        case BUY -> {
                            int buyAmount = item.getAmount();
                            Object[] stock;
                            if (networkLimited(shopItemWrapper)) {
                                if (!networkReserve(player, shopItemWrapper, id, buyAmount, type)) return;
                                stock = new Object[] { false };
                            } else {
                                stock = checkStock(shopItemWrapper, buyAmount);
                                if (!checkOnStock(stock, type, player, shopItemWrapper, id)) return;
                            }
                            try {
                                // The buy uses the template item itself, not the clone. handleBuy
                                // gives out the template with its configured amount, and that
                                // amount also chose the discount tiers.
                                price = applySeasonalPricing(player, price, shopItemWrapper.getItem(), true);
                                if (handleBuy(player, ecoType, price, shopItemWrapper.getItem(), shopItemWrapper.getLevel(), hand)) {
                                    increaseBuyPrice(shopItemWrapper, price);
                                    increaseSell(stock, shopItemWrapper, id, buyAmount);
                                    logTransaction(player, shopItemWrapper.getItem(), price, ecoType, true, shopItemWrapper);
                                    SoundUtils.playSnd(player, "buy");
                                } else {
                                    SoundUtils.playSnd(player, "error");
                                }
                            } finally {
                                if (!paymentTaken && networkLimited(shopItemWrapper)) {
                                    networkRelease(shopItemWrapper, id, buyAmount);
                                }
                            }
                            if (buy_close) {
                                player.closeInventory();
                                // Closing the inventory also clears this player's pending
                                // multiple-selection entry.
                                ShopCategoriesStorage.shopsMultipleSelection.remove(player.getUniqueId());
                            }
                        }
                        case SELL_ALL -> {
                            Object[] canSell;
                            if (networkLimitedSell(shopItemWrapper)) {
                                canSell = new Object[] { false };
                            } else {
                                // The sell limit is checked against the amount the player holds,
                                // which is the amount sell all removes.
                                canSell = canSell(shopItemWrapper, itemHandler.getItem(player, item));
                                if (!checkCanSell(canSell, player, shopItemWrapper, id)) return;
                            }
                            
                            // A player holding none of the item gets no message. The click just
                            // ends.
                            if (!itemHandler.hasItem(player, item, 1)) return;
                            int itemAmount = itemHandler.getItem(player, item);
                            item.setAmount(itemAmount);
                            // The price is worked out again for the whole held amount. With 100
                            // items, a sell price of 0.25 and multiplier[0] of 1.5, the Vault
                            // price is 0.25 × 100 × 1.5 = 37.5.
                            price = getPrice(ecoType, prices, multiplier, 1, itemAmount, false, null);
                            price = applySeasonalPricing(player, price, item, false);
                            // The shared sell allowance is reserved for the full held amount only
                            // after the price is known, and it is released in the finally block if
                            // the sale fails.
                            if (networkLimitedSell(shopItemWrapper) && !networkReserveSell(player, shopItemWrapper, id, itemAmount)) return;
                            try {
                                if (handleSell(player, ecoType, price, item, shopItemWrapper.getLevel(), hand)) {
                                    decreaseSellPrice(shopItemWrapper, price);
                                    setCurrentSellStock(shopItemWrapper, canSell, id);
                                    increaseStock(shopItemWrapper, id, itemAmount);
                                    logTransaction(player, item, price, ecoType, false, shopItemWrapper);
                                    SoundUtils.playSnd(player, "sellall");
                                } else {
                                    SoundUtils.playSnd(player, "error");
                                }
                            } finally {
                                if (!paymentTaken && networkLimitedSell(shopItemWrapper)) {
                                    networkReleaseSell(shopItemWrapper, id, itemAmount);
                                }
                            }
                            if (sell_all_close) player.closeInventory();
                        }
                        case SELL -> {
                            int sellAmount = item.getAmount();
                            Object[] canSell;
                            if (networkLimitedSell(shopItemWrapper)) {
                                canSell = new Object[] { false };
                            } else {
                                // The sell limit is checked against the template's amount, which
                                // is the amount this SELL removes.
                                canSell = canSell(shopItemWrapper, sellAmount);
                                if (!checkCanSell(canSell, player, shopItemWrapper, id)) return;
                            }
                            
                            if (!checkForItem(player, item, sellAmount)) return;
                            if (networkLimitedSell(shopItemWrapper) && !networkReserveSell(player, shopItemWrapper, id, sellAmount)) return;
                            try {
                                // The seasonal adjustment is applied inside the try block, so an
                                // exception here still releases the reserved sell allowance.
                                price = applySeasonalPricing(player, price, item, false);
                                if (handleSell(player, ecoType, price, item, shopItemWrapper.getLevel(), hand)) {
                                    decreaseSellPrice(shopItemWrapper, price);
                                    setCurrentSellStock(shopItemWrapper, canSell, id);
                                    increaseStock(shopItemWrapper, id, item.getAmount());
                                    logTransaction(player, item, price, ecoType, false, shopItemWrapper);
                                    SoundUtils.playSnd(player, "sell");
                                } else {
                                    SoundUtils.playSnd(player, "error");
                                }
                            } finally {
                                if (!paymentTaken && networkLimitedSell(shopItemWrapper)) {
                                    networkReleaseSell(shopItemWrapper, id, sellAmount);
                                }
                            }
                            if (sell_close) {
                                player.closeInventory();
                                ShopCategoriesStorage.shopsMultipleSelection.remove(player.getUniqueId());
                            }
                        }
                        // Other actions on an ITEM entry do nothing.
                        default -> {
                        }
                    }
                }
            }
            case COMMAND -> {
                // Commands can only be bought. Any other action gets the invalid-action message.
                if (guiActions != GUIActions.BUY) {
                    sendMessage(player, Message.COMMAND_INVALID_ACTION.getMsg());
                    if (error_close) player.closeInventory();
                } else {
                    // Commands check the local stock counter for one unit only. This path never
                    // uses network reservations.
                    Object[] stock = checkStock(shopItemWrapper, 1);
                    if (!checkOnStock(stock, type, player, shopItemWrapper, id)) return;
                    Object price = getPrice(ecoType, shopItemWrapper.getPrices(), multiplier, 1, 1, true, null);
                    price = applySeasonalPricing(player, price, shopItemWrapper.getDisplayItem(), true);
                    // When the player cannot pay, this returns without a message. The shortfall
                    // message is sent only on the handleBuy path.
                    if (!priceCheck(player, ecoType, price, shopItemWrapper.getLevel())) return;
                    
                    // item discounts
                    Object[] discount = getItemDiscount(itemDiscount, ecoType, price, 1);
                    // Every discount helper returns {applied, percent, resulting price}. Elements
                    // 0 and 1 are read through toString so that both boolean and number values
                    // parse.
                    boolean itemDiscountApplied = Boolean.parseBoolean(discount[0].toString());
                    double itemDiscounted = Double.parseDouble(discount[1].toString());

                    // shopper rank discount
                    Object[] shopperDiscount = discount(ecoType, price, 1);
                    boolean shopperDiscountApplied = Boolean.parseBoolean(shopperDiscount[0].toString());
                    double shopperDiscounted = Double.parseDouble(shopperDiscount[1].toString());
                    
                    // item discount takes priority over the shopper rank discount
                    if (itemDiscountApplied) {
                        price = discount[2];
                    } else if (shopperDiscountApplied) {
                        // The shopper-rank price is used only when it is lower than the current
                        // price.
                        price = ((Number) price).doubleValue() > ((Number) shopperDiscount[2]).doubleValue() ?
                                shopperDiscount[2]
                                :
                                price;
                        // itemDiscounted now carries the shopper percent, so the discount line
                        // below reports whichever discount was used.
                        itemDiscounted = shopperDiscounted;
                    }
                    
                    // The player is charged before the commands run. The returned list of
                    // replacements can be changed, so the discount placeholder is added to it
                    // before the message is sent.
                    Object[] withdraw = withdrawAndMessage(player, ecoType, shopItemWrapper.getDisplayItem(), 1, price, true, shopItemWrapper.getLevel(), hand);
                    String msg = withdraw[0].toString();
                    @SuppressWarnings("unchecked") List<String> replaces = (List<String>) withdraw[1];

                    if (itemDiscounted != 0) {
                        msg += Message.DISCOUNT_APPLIED.getMsg();
                        replaces.add("%discount%;" + itemDiscounted);
                    }
                    
                    // The benefit roll and the rank points happen before the commands run. Passing
                    // a null item makes handleShopperRank count the purchase as one unit.
                    handleBenefit(player);
                    handleShopperRank(null, GUIActions.BUY, price, ecoType, type);
                    // The command purchase counts as one unit for both the dynamic price step and
                    // the sell-limit counter.
                    if (executeCommands(player, shopItemWrapper.getCommand())) {
                        increaseBuyPrice(shopItemWrapper, 1);
                        increaseSell(stock, shopItemWrapper, id, 1);
                        sendMessage(player, msg, replaces.toArray(new String[0]));
                        logTransaction(player, shopItemWrapper.getDisplayItem(), price, ecoType, true, shopItemWrapper);
                        SoundUtils.playSnd(player, "buy");
                    }
                    else SoundUtils.playSnd(player, "error");
                    
                    if (buy_close) {
                        player.closeInventory();
                        ShopCategoriesStorage.shopsMultipleSelection.remove(player.getUniqueId());
                    }
                }
            }
            case ENCHANT -> {
                // checkItem picks the item in the main hand, or the off hand when the main hand is
                // empty. Element 1 holds that item's current enchantments.
                Object[] check = checkItem(player);
                if (check[0] == null) {
                    sendMessage(player, Message.ENCHANT_INVALID_ITEM.getMsg());
                    if (error_close) player.closeInventory();
                } else {
                    ItemStack item = (ItemStack) check[0];
                    @SuppressWarnings("unchecked") Map<Enchantment, Integer> enchants = (Map<Enchantment, Integer>) check[1];

                    Enchantment currentEnchant = shopItemWrapper.getEnchantment();
                    int enchantLevel = shopItemWrapper.getEnchantLevel();

                    switch (guiActions) {
                        case BUY -> {
                            Object[] stock;
                            // With network stock, the reservation waits until the enchantment
                            // checks and discounts below are done. Until then stock stays {false}.
                            if (networkLimited(shopItemWrapper)) {
                                stock = new Object[] { false };
                            } else {
                                stock = checkStock(shopItemWrapper, 1);
                                if (!checkOnStock(stock, type, player, shopItemWrapper, id)) return;   
                            }

                            // Rejected only when the item already has this enchantment at the
                            // offered level or higher. A lower level can be upgraded.
                            if (enchants.containsKey(currentEnchant) && enchants.get(currentEnchant) >= enchantLevel) {
                                sendMessage(player, Message.ENCHANT_ALREADY_ON_ITEM.getMsg());
                                if (error_close) player.closeInventory();
                                SoundUtils.playSnd(player, "error");
                                return;
                            }

                            // Unless the entry allows illegal stacks, the enchantment has to
                            // accept the held item's type.
                            if (!shopItemWrapper.isAllowedIllegalStacks() && !currentEnchant.canEnchantItem(item)) {
                                sendMessage(player, Message.ENCHANT_CANT_APPLY.getMsg());
                                if (error_close) player.closeInventory();
                                SoundUtils.playSnd(player, "error");
                                return;
                            }
                            
                            Object price = getPrice(ecoType, shopItemWrapper.getPrices(), multiplier, 1, 1, true, null);
                            price = applySeasonalPricing(player, price, item, true);
                            
                            if (!priceCheck(player, ecoType, price, shopItemWrapper.getLevel())) return;
                            
                            // item discounts
                            Object[] discount = getItemDiscount(itemDiscount, ecoType, price, 1);
                            boolean itemDiscountApplied = Boolean.parseBoolean(discount[0].toString());
                            double itemDiscounted = Double.parseDouble(discount[1].toString());
                            
                            // shopper rank discount
                            Object[] shopperDiscount = discount(ecoType, price, 1);
                            boolean shopperDiscountApplied = Boolean.parseBoolean(shopperDiscount[0].toString());
                            double shopperDiscounted = Double.parseDouble(shopperDiscount[1].toString());
                            
                            // item discount takes priority over the shopper rank discount
                            if (itemDiscountApplied) {
                                price = discount[2];
                            } else if (shopperDiscountApplied) {
                                price = ((Number) price).doubleValue() > ((Number) shopperDiscount[2]).doubleValue() ?
                                        shopperDiscount[2]
                                        :
                                        price;
                                itemDiscounted = shopperDiscounted;
                            }

                            // The one-unit reservation comes last, right before payment, so every
                            // rejection above leaves the shared stock untouched.
                            if (networkLimited(shopItemWrapper)) {
                                if (!networkReserve(player, shopItemWrapper, id, 1, type)) return;
                            }
                            try {
                                Object[] withdraw = withdrawAndMessage(player, ecoType, shopItemWrapper.getDisplayItem(), 1, price, true, shopItemWrapper.getLevel(), hand);
                                // Set right after the charge, so an exception while the
                                // enchantment is applied or the message is sent keeps the
                                // reservation in place.
                                paymentTaken = true;
                                String msg = withdraw[0].toString();
                                @SuppressWarnings("unchecked") List<String> replaces = (List<String>) withdraw[1];

                                if (itemDiscounted != 0) {
                                    msg += Message.DISCOUNT_APPLIED.getMsg();
                                    replaces.add("%discount%;" + itemDiscounted);
                                }
                                
                                handleBenefit(player);
                                handleShopperRank(null, GUIActions.BUY, price, ecoType, type);
                                // addUnsafeEnchantment skips Bukkit's level and item-type checks,
                                // so the configured level is applied as it is.
                                item.addUnsafeEnchantment(currentEnchant, enchantLevel);
                                sendMessage(player, msg, replaces.toArray(new String[0]));
                                increaseBuyPrice(shopItemWrapper, price);
                                increaseSell(stock, shopItemWrapper, id, 1);
                                logTransaction(player, item, price, ecoType, true, shopItemWrapper);
                                if (buy_close) {
                                    player.closeInventory();
                                    ShopCategoriesStorage.shopsMultipleSelection.remove(player.getUniqueId());
                                }
                                SoundUtils.playSnd(player, "buy");
                            } finally {
                                if (!paymentTaken && networkLimited(shopItemWrapper)) {
                                    networkRelease(shopItemWrapper, id, 1);
                                }
                            }
                        }
                        case SELL -> {
                            // Selling needs the enchantment on the held item at any level. The
                            // placeholder shows the enchantment key in lower case with underscores
                            // turned into spaces.
                            if (!enchants.containsKey(currentEnchant)) {
                                sendMessage(player, Message.ENCHANT_NOT_ON_ITEM.getMsg(), "%enchant%;" + currentEnchant.getKey().getKey().toLowerCase().replaceAll("_", " "));
                                if (error_close) player.closeInventory();
                                SoundUtils.playSnd(player, "error");
                                return;
                            }

                            Object[] canSell;
                            if (networkLimitedSell(shopItemWrapper)) {
                                canSell = new Object[] { false };
                            } else {
                                canSell = canSell(shopItemWrapper, 1);
                                if (!checkCanSell(canSell, player, shopItemWrapper, id)) return;
                            }

                            if (networkLimitedSell(shopItemWrapper) && !networkReserveSell(player, shopItemWrapper, id, 1)) return;
                            try {
                                // defaultAmount is the configured level and currentAmount is the
                                // level on the item, so the price scales with the level sold. With
                                // a configured level 4, a sell price of 100, level 2 on the item
                                // and multiplier[0] of 1, the Vault price is 100 / 4 × 2 = 50.0.
                                Object price = getPrice(ecoType, prices, multiplier, enchantLevel, item.getEnchantmentLevel(currentEnchant), false, null);
                                price = applySeasonalPricing(player, price, item, false);
                                
                                // taxes
                                Object[] taxes = getTax(player, ecoType, price, shopItemWrapper.getLevel());
                                // getTax returns {tax or null, price after tax}. The taxed price
                                // replaces the original only when a tax applied.
                                @Nullable Taxes tax = (Taxes) taxes[0];
                                if (tax != null) {
                                    price = taxes[1];
                                }

                                // The Enchantment object is passed instead of an ItemStack, so the
                                // display name comes from the enchantment key. A false isBuy means
                                // the player is paid.
                                Object[] give = withdrawAndMessage(player, ecoType, currentEnchant, item.getEnchantmentLevel(currentEnchant), price, false, shopItemWrapper.getLevel(), hand);
                                paymentTaken = true;
                                String msg = give[0].toString();
                                @SuppressWarnings("unchecked") List<String> replaces = (List<String>) give[1];
                                // An enchanted book becomes a plain book. Any other item just
                                // loses this enchantment.
                                if (item.getType() == Material.ENCHANTED_BOOK) {
                                    item.setType(Material.BOOK);
                                } else {
                                    item.removeEnchantment(currentEnchant);
                                }

                                if (tax != null) {
                                    msg += Message.TAX_PAID.getMsg();
                                    replaces.add("%tax%;" + tax.getTaxString());
                                }

                                handleBenefit(player);
                                handleShopperRank(null, GUIActions.SELL, price, ecoType, type);
                                sendMessage(player, msg, replaces.toArray(new String[0]));
                                decreaseSellPrice(shopItemWrapper, price);
                                setCurrentSellStock(shopItemWrapper, canSell, id);
                                increaseStock(shopItemWrapper, id, 1);
                                logTransaction(player, item, price, ecoType, false, shopItemWrapper);
                                if (sell_close) {
                                    player.closeInventory();
                                    ShopCategoriesStorage.shopsMultipleSelection.remove(player.getUniqueId());
                                }
                                SoundUtils.playSnd(player, "sell");
                            } finally {
                                if (!paymentTaken && networkLimitedSell(shopItemWrapper)) {
                                    networkReleaseSell(shopItemWrapper, id, 1);
                                }
                            }
                        }
                        default -> {
                            // Enchantment entries support only BUY and SELL.
                            sendMessage(player, Message.ENCHANT_INVALID_ACTION.getMsg());
                            if (error_close) player.closeInventory();
                            SoundUtils.playSnd(player, "error");
                        }
                    }
                }
            }
            case BUTTON -> {
                // Buttons and fillers cannot be bought or sold. This branch and the next one only
                // report the invalid action.
                sendMessage(player, Message.BUTTON_INVALID_ACTION.getMsg());
                if (error_close) player.closeInventory();
                SoundUtils.playSnd(player, "error");
            }
            case FILLER -> {
                sendMessage(player, Message.FILLER_INVALID_ACTION.getMsg());
                if (error_close) player.closeInventory();
                SoundUtils.playSnd(player, "error");
            }
        }
    }

    /**
     * Rolls a number in [0, 100) and gives a random item when the roll is at or below the
     * benefit's chance. A chance of 25 gives an item on about a quarter of transactions. A missing
     * chance or item list disables the benefit.
     */
    private void handleBenefit(Player player) {
        if (benefit != null && benefit.getBenefitType() == Benefits.BenefitType.RANDOM_ITEM) {
            double chance = generateChance();
            if (benefit.getChance() == null || benefit.getRandomItems() == null) return;
            if (chance <= benefit.getChance()) {
                benefit.giveItem(player);
            }
        }
    }

    /**
     * Returns {applied, percent, price}. The rank discount needs a DISCOUNT benefit, a successful
     * roll and a Vault or EXP price. The percent becomes a fraction with four decimals: 19.99 at
     * 15% is 19.99 − 2.9985 = 16.9915, stored as 16.99. When the discount applies, the price is
     * always a Double.
     */
    private Object[] discount(EcoType ecoType, Object price, int amount) {
        Object[] obj = new Object[] { false, 0.0, price };
        if (benefit != null && benefit.getBenefitType() == Benefits.BenefitType.DISCOUNT ) {
            if (benefit.getChance() == null) return obj;
            double chance = generateChance();
            if (chance <= benefit.getChance()) {
                
                if (ecoType != EcoType.VAULT && ecoType != EcoType.EXP) return obj;
                
                BigDecimal priceValue = new BigDecimal(price.toString());
                BigDecimal discountDecimal = BigDecimal.valueOf(benefit.getValue())
                                                      .divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP);
                priceValue = priceValue.subtract(priceValue.multiply(discountDecimal));
                
                price = priceValue.setScale(2, RoundingMode.HALF_UP).doubleValue();
                return new Object[] { true, benefit.getValue(), price };
            }
        } else {
            return obj;
        }
        return obj;
    }
    
    /**
     * Applies only to amounts of 64 or fewer. The chance and percent come from ItemDiscount for
     * the exact amount. For Vault and EXP the returned price is rounded to two decimals even when
     * no discount applies, and other eco types keep the price unchanged.
     */
    private Object[] getItemDiscount(ItemDiscount itemDiscount, EcoType ecoType, Object price, int amount) {
        boolean itemDiscountApplied = false;
        double itemDiscounted = 0;

        if (!Features.ITEM_DISCOUNT.getValue()) return new Object[] { false, 0.0, price };
        
        if (ecoType == EcoType.VAULT || ecoType == EcoType.EXP) {
            BigDecimal priceValue = new BigDecimal(price.toString());
            if (itemDiscount != null && amount <= 64) {
                double value = itemDiscount.getChance(amount);
                double chance = generateChance();
                if (value >= chance) {
                    itemDiscountApplied = true;
                    double discount = itemDiscount.getDiscount(amount);
                    itemDiscounted = discount;
                    BigDecimal discountDecimal = BigDecimal.valueOf(discount)
                                                          .divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP);
                    priceValue = priceValue.subtract(priceValue.multiply(discountDecimal));
                }
            }
            price = priceValue.setScale(2, RoundingMode.HALF_UP).doubleValue();
        }

        return new Object[] { itemDiscountApplied, itemDiscounted, price };
    }

    /**
     * Applies only to amounts above 64. The tier is the number of whole stacks, so 192 items is
     * tier 3 and 100 items is tier 1. The tier's chance is compared with a roll in [0, 100), and
     * the percent is taken off with the same rounding as getItemDiscount.
     */
    private Object[] getStackDiscount(StackDiscount stackDiscount, EcoType ecoType, Object price, int amount) {
        boolean stackDiscountApplied = false;
        double stackDiscounted = 0;

        if (!Features.STACK_DISCOUNT.getValue()) return new Object[] { false, 0.0, price };

        if (ecoType == EcoType.VAULT || ecoType == EcoType.EXP) {
            BigDecimal priceValue = new BigDecimal(price.toString());
            if (stackDiscount != null && amount > 64) {
                int multiplier = amount / 64;
                double value = stackDiscount.getChance(multiplier);
                double chance = generateChance();
                if (value >= chance) {
                    stackDiscountApplied = true;
                    double discount = stackDiscount.getDiscount(multiplier);
                    stackDiscounted = discount;
                    BigDecimal discountDecimal = BigDecimal.valueOf(discount)
                                                          .divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP);
                    priceValue = priceValue.subtract(priceValue.multiply(discountDecimal));
                }
            }
            price = priceValue.setScale(2, RoundingMode.HALF_UP).doubleValue();
        }

        return new Object[] { stackDiscountApplied, stackDiscounted, price };
    }
    
    /**
     * Returns a Double for Vault, an Integer for EXP and the currency types, an ItemStack for
     * ITEM, a list of priced copies for AND, and null for any other type or a missing AND list.
     * Buy prices are divided by multiplier[1] and sell prices multiplied by multiplier[0]. Item
     * prices ignore the multipliers.
     */
    @Nullable
    public static Object getPrice(EcoType ecoType, ShopCategory.Prices prices, double[] multiplier, int defaultAmount, int currentAmount, boolean isBuy, @Nullable GUIActions actions) {
        // Stack actions multiply the price by their item count, so BUY_STACK_2 gives 128. All
        // other actions, and a null action, use 1.
        int fromGui = actions != null ? (actions.toString().contains("STACK") ? parseIntStack(actions.toString()) : 1) : 1; // stack size if applicable
        
        Object price = switch (ecoType) {
            // For example, a buy price of 10.0 with defaultAmount 1, currentAmount 16 and
            // multiplier[1] of 2 gives 10.0 × 16 / 2 = 80.0.
            case VAULT -> isBuy ?
                    (((prices.getBuyPrice() / defaultAmount) * currentAmount) * fromGui) / multiplier[1]
                    : ((prices.getSellPrice() / defaultAmount) * currentAmount) * fromGui * multiplier[0];

            // The cast to int drops the fraction after the multiplier is applied. A sell price of
            // 3 for 5 units at 1.3 gives 19.5, which becomes 19.
            case EXP, CUSTOM, TOKENENCHANT, PLAYERPOINTS -> isBuy ?
                    (int) ((((prices.getBuyPrice() / defaultAmount) * currentAmount) * fromGui) / multiplier[1])
                    : (int) ((((prices.getSellPrice() / defaultAmount) * currentAmount) * fromGui) * multiplier[0]);

            // The item count is rounded up, so a buy price of 2.5 per unit for 3 units needs 8
            // items. The price material becomes a new ItemStack with that amount.
            case ITEM -> {
                ItemStack materialPrice = new ItemStack(prices.getMaterial());
                materialPrice.setAmount(Integer.parseInt(String.format("%.0f", Math.ceil(isBuy ?
                                                                ((prices.getBuyPrice() / defaultAmount) * currentAmount) * fromGui
                                                                :
                                                                ((prices.getSellPrice() / defaultAmount) * currentAmount) * fromGui)
                                                        )));
                yield materialPrice;
            }
            // Each entry is copied and priced again through this same method, with its own eco
            // type and the same amounts, multipliers and action. The computed value goes into the
            // copy's buy or sell field, so the configured entries keep their base prices.
            case AND -> {
                List<Prices> newPrices = new ArrayList<>();

                List<Prices> targetList = isBuy ? prices.getBuyList() : prices.getSellList();
                if (targetList == null) yield null;
                
                for (Prices p : targetList) {
                    Prices copy = new Prices();
                    copy.setEcoType(p.getEcoType());
                    copy.setBuyPrice(p.getBuyPrice());
                    copy.setSellPrice(p.getSellPrice());
                    copy.setMaterial(p.getMaterial());
                    copy.setBuyList(p.getBuyList());
                    copy.setSellList(p.getSellList());

                    @Nullable Object calcPrice = getPrice(p.getEcoType(), p, multiplier, defaultAmount, currentAmount, isBuy, actions);

                    // Item prices are stored as their item count. Entries of any other eco type
                    // keep the price copied from the original entry.
                    switch (copy.getEcoType()) {
                        case VAULT, EXP, CUSTOM, TOKENENCHANT, PLAYERPOINTS -> {
                            Double value = calcPrice instanceof Number ? ((Number) calcPrice).doubleValue() : null;
                            if (isBuy) copy.setBuyPrice(value);
                            else copy.setSellPrice(value);
                        }
                        case ITEM -> {
                            Double value = calcPrice instanceof ItemStack ? (double) ((ItemStack) calcPrice).getAmount() : null;
                            if (isBuy) copy.setBuyPrice(value);
                            else copy.setSellPrice(value);
                        }
                    }

                    newPrices.add(copy);
                }

                yield newPrices;
            }
            default -> null;
        };
        
        return price;
    }

    /**
     * Balance is checked against the undiscounted price. On failure the shortfall message is sent.
     * All three discounts roll on their own chance, but only the first that applies is used, in
     * the order stack, item, shopper rank.
     */
    private boolean handleBuy(Player player, EcoType ecoType, Object price, ItemStack itemStack, @Nullable Boolean isLevel, boolean hand) {
        if (!priceCheck(player, ecoType, price, isLevel)) {
            sendMessage(player, ecoType, price, isLevel);
            if (error_close) player.closeInventory();
            return false;
        }
        
        // stack discounts
        Object[] stackDiscount = getStackDiscount(infiniteShops.getManager(StackDiscount.class), ecoType, price, itemStack.getAmount());
        // item discounts
        Object[] itemDiscount = getItemDiscount(infiniteShops.getManager(ItemDiscount.class), ecoType, price, itemStack.getAmount());
        
        boolean stackDiscountApplied = Boolean.parseBoolean(stackDiscount[0].toString());
        double stackDiscounted = Double.parseDouble(stackDiscount[1].toString());
        
        boolean itemDiscountApplied = Boolean.parseBoolean(itemDiscount[0].toString());
        double itemDiscounted = Double.parseDouble(itemDiscount[1].toString());

        // shopper rank discount
        Object[] shopperDiscount = discount(ecoType, price, itemStack.getAmount());
        boolean shopperDiscountApplied = Boolean.parseBoolean(shopperDiscount[0].toString());
        double shopperDiscounted = Double.parseDouble(shopperDiscount[1].toString());
        
        // stack discount first, then item discount, then shopper rank discount
        if (stackDiscountApplied) {
            price = stackDiscount[2];
        } else if (itemDiscountApplied) {
            price = itemDiscount[2];
        } else if (shopperDiscountApplied) {
            price = ((Number) price).doubleValue() > ((Number) shopperDiscount[2]).doubleValue() ?
                    shopperDiscount[2]
                    :
                    price;
            // The shopper discount is recorded in the stack-discount fields so that the single
            // discount line below reports its percent.
            stackDiscounted = shopperDiscounted;
            stackDiscountApplied = true;
        }

        Object[] withdraw = withdrawAndMessage(player, ecoType, itemStack, itemStack.getAmount(), price, true, isLevel, hand);
        // Set right after the withdrawal, before the items are given, so the caller's finally
        // block keeps the network reservation even if a later step throws.
        paymentTaken = true;
        String msg = withdraw[0].toString();
        @SuppressWarnings("unchecked") List<String> replaces = (List<String>) withdraw[1];
        
        if (stackDiscountApplied || itemDiscountApplied) {
            msg += Message.DISCOUNT_APPLIED.getMsg();
            replaces.add("%discount%;" + (stackDiscountApplied ? stackDiscounted : itemDiscounted));
        }
        
        // Rank points use the final, discounted price and the amount bought.
        handleShopperRank(itemStack, GUIActions.BUY, price, ecoType, ItemType.ITEM);
        sendMessage(player, msg, replaces.toArray(new String[0]));
        // Items are handed over only after payment and the confirmation message.
        itemHandler.giveItem(player, itemStack, itemStack.getAmount());
        
        handleBenefit(player);
        
        return true;
    }

    /**
     * Does nothing when the feature is off. Points are an amount divided by the requirement's
     * amount and rounded: buying 64 items against a requirement amount of 16 gives 4 points. For
     * SPEND and GAIN the price supplies the amount instead of the item count.
     */
    private void handleShopperRank(ItemStack itemStack, GUIActions action, Object price, EcoType ecoType, ItemType itemType) {
        if (!isShopperRank) return;
        
        if (action.toString().contains("BUY")) {
            switch (requirement.getRequirementType()) {
                case BUY, SELL_BUY -> {
                    // A null item, as with commands and enchantments, counts as one unit.
                    int points =  (int) Math.round((itemStack != null ? itemStack.getAmount() : 1) / requirement.getAmount());
                    shopperPlayer.addPoints(points);
                }
                case SPEND -> {
                    switch (ecoType) {
                        case VAULT, EXP, CUSTOM, TOKENENCHANT, PLAYERPOINTS -> {
                            int points =  (int) Math.round(((Number) price).doubleValue() / requirement.getAmount());
                            shopperPlayer.addPoints(points);
                        }
                        case ITEM -> {
                            int points =  (int) Math.round(((ItemStack) price).getAmount() / requirement.getAmount());
                            shopperPlayer.addPoints(points);
                        }
                        case AND -> {
                            // AND prices call this method once per entry, passing that entry as
                            // the price together with its own eco type.
                            @SuppressWarnings("unchecked") List<Prices> prices = (List<Prices>) price;
                            for (Prices p : prices) {
                                handleShopperRank(itemStack, GUIActions.BUY, p, p.getEcoType(), itemType);
                            }
                        }
                    }
                }
                case BUY_TYPE -> {
                    // Command, button and enchantment purchases never count toward material
                    // requirements. Other purchases count only when the item's material matches
                    // the requirement.
                    List<ItemType> itemTypes = Arrays.asList(ItemType.COMMAND, ItemType.BUTTON, ItemType.ENCHANT);
                    if (itemTypes.contains(itemType)) return;
                    
                    if (itemStack.getType() == requirement.getMaterial()) {
                        int points =  (int) Math.round(itemStack.getAmount() / requirement.getAmount());
                        shopperPlayer.addPoints(points);
                    }
                }
            }
        } else if (action.toString().contains("SELL")) {
            switch (requirement.getRequirementType()) {
                case SELL_BUY, SELL -> {
                    int points =  (int) Math.round((itemStack != null ? itemStack.getAmount() : 1) / requirement.getAmount());
                    shopperPlayer.addPoints(points);
                }
                case GAIN -> {
                    switch (ecoType) {
                        case VAULT, EXP, CUSTOM, TOKENENCHANT, PLAYERPOINTS -> {
                            int points =  (int) Math.round(((Number) price).doubleValue() / requirement.getAmount());
                            shopperPlayer.addPoints(points);
                        }
                        case ITEM -> {
                            int points =  (int) Math.round(((ItemStack) price).getAmount() / requirement.getAmount());
                            shopperPlayer.addPoints(points);
                        }
                        case AND -> {
                            @SuppressWarnings("unchecked") List<Prices> prices = (List<Prices>) price;
                            for (Prices p : prices) {
                                handleShopperRank(itemStack, GUIActions.SELL, p, p.getEcoType(), itemType);
                            }
                        }
                    }
                }
                case SELL_TYPE -> {
                    List<ItemType> itemTypes = Arrays.asList(ItemType.COMMAND, ItemType.BUTTON, ItemType.ENCHANT);
                    if (itemTypes.contains(itemType)) return;
                    
                    if (itemStack.getType() == requirement.getMaterial()) {
                        int points =  (int) Math.round(itemStack.getAmount() / requirement.getAmount());
                        shopperPlayer.addPoints(points);
                    }
                }
            }   
        }
    }

    /**
     * The checks run in order: null price, none held, too few held, currency plugin not enabled.
     * Each failure sends its own message and returns false before anything changes. After that,
     * tax is deducted, the items are removed and the player is paid.
     */
    private boolean handleSell(Player player, EcoType ecoType, Object price, ItemStack itemStack, @Nullable Boolean isLevel, boolean hand) {
        if (price == null) return false;
        
        if (itemHandler.getItem(player, itemStack) == 0) {
            Message.sendMessage(player, Message.ITEM_NOT_FOUND, ecoType, "%materialType%;" + Parser.parseMaterial(itemStack.getType()));
            if (error_close) player.closeInventory();
            return false;
        }

        if (!itemHandler.hasItem(player, itemStack, itemStack.getAmount())) {
            // The shortfall is the requested amount minus the held amount. Asking for 64 while
            // holding 40 shows a short of 24.
            Message.sendMessage(player, Message.ITEM_NOT_ENOUGH, ecoType, "%amount%;" + itemStack.getAmount(),
                    "%short%;" + (itemStack.getAmount() - itemHandler.getItem(player, itemStack)));
            if (error_close) player.closeInventory();
            return false;
        }

        if ((ecoType == EcoType.CUSTOM || ecoType == EcoType.TOKENENCHANT || ecoType == EcoType.PLAYERPOINTS)
                && (infiniteShops.getCurrencyManager(ecoType.name()) == null || currencyHandler == null)) {
            Message.sendMessage(player, Message.CURRENCY_NOT_ENABLED, "%currency%;" + ecoType.name().toLowerCase());
            if (error_close) player.closeInventory();
            return false;
        }

        // taxes
        Object[] taxes = getTax(player, ecoType, price, isLevel);
        @Nullable Taxes tax = (Taxes) taxes[0];
        if (tax != null) {
            price = taxes[1];
        }
        
        // The items are removed before the payout, and paymentTaken is set between the two steps.
        // An exception during the payout therefore keeps the reservation, since the items are
        // already gone.
        itemHandler.withdrawItem(player, itemStack, itemStack.getAmount(), hand);
        paymentTaken = true;
        Object[] give = withdrawAndMessage(player, ecoType, itemStack, itemStack.getAmount(), price, false, isLevel, hand);
        String msg = give[0].toString();
        @SuppressWarnings("unchecked") List<String> replaces = (List<String>) give[1];
        
        if (tax != null) {
            msg += Message.TAX_PAID.getMsg();
            replaces.add("%tax%;" + tax.getTaxString());
        }

        // Rank points are based on the taxed price, the amount the player actually receives.
        handleShopperRank(itemStack, GUIActions.SELL, price, ecoType, ItemType.ITEM);
        sendMessage(player, msg, replaces.toArray(new String[0]));

        handleBenefit(player);
        
        return true;
    }

    /**
     * Accepts a list of commands or a single value turned into a string. Each command has %player%
     * replaced by the player's name and runs from the console, and the method returns true either
     * way.
     */
    private boolean executeCommands(Player player, Object commands) {
        if (commands instanceof List) {
            for (String s : (List<String>) commands) {
                String cmd;
                cmd = s;
                cmd = cmd.replaceAll("%player%", player.getName());
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
            }
        } else {
            String cmd = commands.toString();
            cmd = cmd.replaceAll("%player%", player.getName());
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        }

        return true;
    }

    @SuppressWarnings("unchecked")
    private Object[] withdrawAndMessage(Player player, EcoType ecoType, Object itemStack, int amount, Object price, boolean isBuy, @Nullable Boolean isLevel, boolean hand) {
        String msg = "";
        List<String> replaces = new ArrayList<>();

        // An ItemStack shows its custom display name when it has one, and its parsed material
        // otherwise. An Enchantment shows its key in lower case with spaces.
        String displayName = itemStack instanceof ItemStack ?
                (((ItemStack) itemStack).getItemMeta() != null && ((ItemStack) itemStack).getItemMeta().hasDisplayName()
                        ?
                        ((ItemStack) itemStack).getItemMeta().getDisplayName()
                        :
                        Parser.parseMaterial(((ItemStack) itemStack).getType()))
                :
                ((Enchantment) itemStack).getKey().getKey().toLowerCase().replaceAll("_", " ");
        
        replaces.add("%materialType%;" + displayName);
        replaces.add("%amount%;" + amount);

        switch (ecoType) {
            case VAULT -> {
                if (isBuy) {
                    // These casts need the price object to be a Double for Vault and an Integer
                    // for the currency types, which is what getPrice produces for each type.
                    vaultHandler.withdraw(player, (double) price);
                    msg = Message.ECONOMY_MONEY_TAKEN.getMsg();
                } else {
                    vaultHandler.deposit(player, (double) price);
                    msg = Message.ITEM_TAKEN.getMsg();
                }
                replaces.add("%price%;" + Eval.round((double) price));
            }
            case EXP -> {
                if (isBuy) {
                    experienceHandler.withdrawExperience(player, ((Number) price).intValue(), isLevel);
                    msg = Message.ECONOMY_EXPERIENCE_TAKEN.getMsg();
                } else {
                    experienceHandler.addExperience(player, ((Number) price).intValue(), isLevel);
                    msg = Message.ITEM_TAKEN.getMsg();
                }
                // The %L% and %P% markers after %ecoType% tell the eco-type parser whether to show
                // levels or points.
                msg = msg.replace("%ecoType%", isLevel ? "%ecoType%%L%" : "%ecoType%%P%");
                replaces.add("%price%;" + ((Number) price).intValue());
            }
            case CUSTOM, TOKENENCHANT, PLAYERPOINTS -> {
                if (isBuy) {
                    currencyHandler.withdrawCurrency(player, ecoType, ((Integer) price).intValue());
                    msg = Message.CURRENCY_ITEMS_BOUGHT.getMsg();
                } else {
                    currencyHandler.giveCurrency(player, ecoType, ((Integer) price).intValue());
                    msg = Message.CURRENCY_ITEMS_SOLD.getMsg();
                }

                CurrencyManager manager = infiniteShops.getCurrencyManager(ecoType.name());
                if (manager != null) {
                    // The symbol is added twice because each replacement fills only the first
                    // occurrence, so two %symbol% placeholders in a message each need their own
                    // entry.
                    replaces.add("%prefix%;" + manager.prefix());
                    replaces.add("%symbol%;" + manager.symbol());
                    replaces.add("%symbol%;" + manager.symbol());
                }

                replaces.add("%price%;" + price);
            }
            case ITEM -> {
                if (isBuy) {
                    itemHandler.withdrawItem(player, (ItemStack) price, ((ItemStack) price).getAmount(), hand);
                    msg = Message.ECONOMY_ITEMS_TAKEN.getMsg();
                } else {
                    itemHandler.giveItem(player, (ItemStack) price, ((ItemStack) price).getAmount());
                    msg = Message.ECONOMY_ITEMS_SOLD.getMsg();
                }

                replaces.add("%priceItem%;" + ((ItemStack) price).getType().toString().toLowerCase().replaceAll("_", " "));
                replaces.add("%price%;" + ((ItemStack) price).getAmount());
            }
            case AND -> {
                if (isBuy) {
                    andHandler.withdrawBoth(player, (List<Prices>) price, true, isLevel);
                    msg = Message.ECONOMY_AND_TYPE_TAKEN.getMsg();
                } else {
                    andHandler.giveBoth(player, (List<Prices>) price, false, isLevel);
                    msg = Message.ECONOMY_AND_TYPE_GIVEN.getMsg();
                }

                // For each AND entry, the first remaining %ecoType% is replaced with "%price%"
                // plus that type's unit, and the next %price% pair then fills in the amount. A
                // message with two %ecoType% placeholders therefore shows each entry's amount and
                // unit in list order. Item entries add a %priceItem% placeholder instead of a
                // price.
                for (Prices p : (List<Prices>) price) {
                    if (p.getEcoType() == null) continue;
                    EcoType eco = p.getEcoType();

                    switch (eco) {
                        case VAULT -> {
                            String tempMessage = Parser.parseEcoType(EcoType.VAULT, "%ecoType%");
                            replaces.add("%ecoType%;%price%" + tempMessage);
                            replaces.add("%price%;" + (isBuy ? parseDouble(p.getBuyPrice()) : parseDouble(p.getSellPrice())));
                        }
                        case EXP -> {
                            String tempMessage = Parser.parseEcoType(EcoType.EXP, "%ecoType%" + (isLevel ? "%L%" : "%P%"));
                            replaces.add("%ecoType%;%price%" + tempMessage);
                            replaces.add("%price%;" + (isBuy ? parseInt(p.getBuyPrice()) : parseInt(p.getSellPrice())));
                        }
                        case CUSTOM, TOKENENCHANT, PLAYERPOINTS -> {
                            CurrencyManager manager = infiniteShops.getCurrencyManager(eco.name());
                            replaces.add("%ecoType%;%price%" + manager.symbol());
                            replaces.add("%price%;" + (isBuy ? parseInt(p.getBuyPrice()) : parseInt(p.getSellPrice())));
                        }
                        case ITEM -> {
                            String tempMessage = Parser.parseEcoType(EcoType.ITEM, "%ecoType%");
                            replaces.add("%ecoType%;%price%" + tempMessage + " %priceItem%");
                            replaces.add("%priceItem%;" + p.getMaterial().toString().toLowerCase().replaceAll("_", " "));
                        }
                    }
                }
            }
        }
        
        // The placeholders are filled before the eco type is parsed, so the markers added above
        // are still there for the parser to resolve.
        msg = replace(msg, replaces.toArray(new String[0]));
        
        return new Object[] { Parser.parseEcoType(ecoType, msg, false), replaces };
    }

    /**
     * Reports whether the player can pay the price for the given eco type, without sending a
     * message, except when a currency plugin is not enabled. AND prices go to the AND handler, and
     * any other eco type returns false.
     */
    private boolean priceCheck(Player player, EcoType ecoType, Object price, @Nullable Boolean isLevel) {
        return switch (ecoType) {
            case VAULT -> infiniteShops.getEconomyHandler().hasMoney(player, (double) price);
            case EXP -> infiniteShops.getExperienceHandler().hasExperience(player, (int) price, isLevel);
            case CUSTOM, TOKENENCHANT, PLAYERPOINTS -> {
                if (infiniteShops.getCurrencyManager(ecoType.name()) == null) {
                    Message.sendMessage(player, Message.CURRENCY_NOT_ENABLED, "%currency%;" + ecoType.name().toLowerCase());
                    if (error_close) player.closeInventory();
                    yield false;
                }
                yield infiniteShops.getManager(CurrencyHandler.class).hasCurrency(player, ecoType, ((Integer) price).intValue());
            }
            case ITEM -> infiniteShops.getItemHandler().hasItem(player, (ItemStack) price, ((ItemStack) price).getAmount());
            case AND -> infiniteShops.getAndHandler().hasBoth(player, (List<Prices>) price, true, isLevel);
            default -> false;
        };
    }

    /**
     * When local stock is tracked (stock[0] true), the stored stock becomes stock[4], which is the
     * available amount minus the amount bought, so 50 available minus 16 bought stores 34. A new
     * reset window starts if none exists or the old one has ended. The sell-limit counter is then
     * raised on every path.
     */
    private void increaseSell(Object[] stock, ShopCategory.ShopItemWrapper shopItemWrapper, String id, int amount) {
        if (Boolean.parseBoolean(String.valueOf(stock[0]))) {
            shopItemWrapper.setCurrentStock(id, (int) stock[4]);
            Long currentTime = shopItemWrapper.getCurrentTime(id);
            long now = System.currentTimeMillis();
            long resetTimeMs = (shopItemWrapper.getResetTime() * 1000L);
            if (currentTime == null || now >= currentTime + resetTimeMs) {
                shopItemWrapper.setCurrentTime(id, now);
            }
        }
        increaseSell(shopItemWrapper, id, amount);
    }

    /**
     * Reads the canSell layout {tracked, exhausted, available, shortfall, remaining}. An exhausted
     * limit is refused either way. The message includes the time left only while the current reset
     * window is still running.
     */
    private boolean checkCanSell(Object[] canSell, Player player, ShopCategory.ShopItemWrapper shopItemWrapper, String id) {
        if(Boolean.parseBoolean(String.valueOf(canSell[0]))) {
            if (Boolean.parseBoolean(String.valueOf(canSell[1])) && shopItemWrapper.getCurrentSellTime(id) != null) {
                if (System.currentTimeMillis() > shopItemWrapper.getCurrentSellTime(id) + shopItemWrapper.getSellResetTime() * 1000L) {
                    Message.sendMessage(player, Message.BUY_OUT_WITHOUT_TIME, "%amount%;" + canSell[2], "%short%;" + canSell[3]);
                    if (error_close) player.closeInventory();
                    return false;
                } else {
                    Message.sendMessage(player, Message.BUY_OUT, "%amount%;" + canSell[2], "%time%;" + parseSellTime(id, shopItemWrapper.getSellResetTime()), "%short%;" + canSell[3]);
                    if (error_close) player.closeInventory();
                    return false;
                }
            } else if (Boolean.parseBoolean(String.valueOf(canSell[1])) && shopItemWrapper.getCurrentSellTime(id) == null) {
                Message.sendMessage(player, Message.BUY_OUT_WITHOUT_TIME, "%amount%;" + canSell[2], "%short%;" + canSell[3]);
                if (error_close) player.closeInventory();
                return false;
            }
        }
        return true;
    }

    /**
     * Same decision as checkCanSell, but for buy stock and with a sold-out message that fits the
     * item type.
     */
    private boolean checkOnStock(Object[] stock, ItemType itemType, Player player, ShopCategory.ShopItemWrapper shopItemWrapper, String id) {
        if (Boolean.parseBoolean(stock[0].toString())) {
            if (Boolean.parseBoolean(stock[1].toString()) && shopItemWrapper.getCurrentTime(id) != null) {
                if (System.currentTimeMillis() > shopItemWrapper.getCurrentTime(id) + shopItemWrapper.getResetTime() * 1000L) {
                    // no time
                    sendMessage(player, getSoldOutMessage(itemType, true), "%amount%;" + stock[2], "%short%;" + stock[3]);
                    if (error_close) player.closeInventory();
                    return false;
                } else {
                    sendMessage(player, getSoldOutMessage(itemType, false), "%amount%;" + stock[2], "%time%;" + parseTime(id, shopItemWrapper.getResetTime()), "%short%;" + stock[3]);
                    if (error_close) player.closeInventory();
                    return false;
                }
            } else if (Boolean.parseBoolean(String.valueOf(stock[1])) && shopItemWrapper.getCurrentTime(id) == null) {
                sendMessage(player, getSoldOutMessage(itemType, true), "%amount%;" + stock[2], "%short%;" + stock[3]);
                if (error_close) player.closeInventory();
                return false;
            }
        }
        return true;
    }

    /**
     * Items and AND entries share the item text. Commands and enchantments have their own. Any
     * other type gets an empty message.
     */
    private String getSoldOutMessage(ItemType type, boolean without) {
        switch (type) {
            case ITEM, AND -> {
                if (without) return Message.SOLD_OUT_WITHOUT_TIME.getMsg();
                else return Message.SOLD_OUT.getMsg();
            }
            case COMMAND -> {
                if (without) return Message.SOLD_OUT_COMMAND_WITHOUT_TIME.getMsg();
                else return Message.SOLD_OUT_COMMAND.getMsg();
            }
            case ENCHANT -> {
                if (without) return Message.SOLD_OUT_ENCHANT_WITHOUT_TIME.getMsg();
                else return Message.SOLD_OUT_ENCHANT.getMsg();
            }
            default -> {
                return "";
            }
        }
    }

    /**
     * Does nothing when the sell limit is not tracked. Otherwise it stores canSell[4], the
     * allowance left after this sale, and starts a new sell window if none exists or the old one
     * has ended.
     */
    private void setCurrentSellStock(ShopCategory.ShopItemWrapper shopItemWrapper, Object[] canSell, String id) {
        if (!Boolean.parseBoolean(String.valueOf(canSell[0]))) return;
        shopItemWrapper.setCurrentSellStock(id, (int) canSell[4]);
        Long currentTime = shopItemWrapper.getCurrentSellTime(id);
        long now = System.currentTimeMillis();
        long resetTimeMillis = shopItemWrapper.getSellResetTime() * 1000L;
        if (currentTime == null || now >= currentTime + resetTimeMillis) {
            shopItemWrapper.setSellCurrentTime(id, now);
        }
    }

    /**
     * Selling adds stock back only when limited stock and the increase-on-selling option are both
     * on and the item has stock settings. The local counter has no upper limit, so 34 plus 16 sold
     * becomes 50 even when the default stock is lower.
     */
    private void increaseStock(ShopCategory.ShopItemWrapper item, String id, int amount) {
        if (!increaseOnSell()) return;
        if (!hasStock(item)) {
            return;
        }

        if (networkLimited(item)) {
            // In network mode the shared store holds the real count. A non-negative result is
            // copied into the local counter, and a negative one leaves it unchanged.
            NetworkStock ns = infiniteShops.getSqLiteHandler().getNetworkStock();
            if (ns != null) {
                int remaining = ns.addStock(id, amount, item.getDefaultStock());
                if (remaining >= 0) item.setCurrentStock(id, remaining);
            }
            return;
        }

        int currentStock = item.getCurrentStock(id) != null ? item.getCurrentStock(id) : item.getDefaultStock();
        item.setCurrentStock(id, (currentStock + amount));
        Long currentTime = item.getCurrentTime(id);
        long now = System.currentTimeMillis();
        if (currentTime == null || now >= currentTime + (item.getResetTime() * 1000)) {
            item.setCurrentTime(id, now);
        }
    }

    /**
     * The pricing array is {isPercentage, isDouble, value}. A percentage change is base × value /
     * 100 × amount, so a base of 10 at 5% with amount 3 gives 1.5. Buying raises the buy price and
     * lowers the sell price by that same amount.
     */
    private void increaseBuyPrice(ShopCategory.ShopItemWrapper item, Object amount) {
        if (!dynamic || item.getDynamicPricing("buy") == null || item.getPrices() == null) return;
        Object[] pricing = item.getDynamicPricing("buy");
        boolean isPercentage = Boolean.parseBoolean(pricing[0].toString());
        boolean isDouble = Boolean.parseBoolean(pricing[1].toString());
        double priceValue = isDouble ? Double.parseDouble(pricing[2].toString()) : Integer.parseInt(pricing[2].toString());

        if (item.getPrices().getBuyPrice() != null) {
            double basePrice = item.getPrices().getBuyPrice();
            int amt = extractAmount(amount);
            double modified = calculateModifiedPrice(basePrice, priceValue, amt, isPercentage);
            updatePrices(item, -modified, modified);
        } else if (item.getPrices().getBuyList() != null) {
            List<ShopCategory.Prices> buyList = item.getPrices().getBuyList();
            for (int i = 0; i < buyList.size(); i++) {
                ShopCategory.Prices priceEntry = buyList.get(i);
                Double basePrice = priceEntry.getBuyPrice();
                if (basePrice != null) {
                    Object subAmount = extractSubAmount(amount, priceEntry.getEcoType());
                    int amt = extractAmount(subAmount);
                    double modified = calculateModifiedPrice(basePrice, priceValue, amt, isPercentage);
                    updatePricesForIndex(item, i, -modified, modified);
                }
            }
        }
    }

    /**
     * The mirror of increaseBuyPrice: selling lowers the sell price and raises the buy price by
     * the same computed amount.
     */
    private void decreaseSellPrice(ShopCategory.ShopItemWrapper item, Object amount) {
        if (!dynamic || item.getDynamicPricing("sell") == null || item.getPrices() == null) return;
        Object[] pricing = item.getDynamicPricing("sell");
        boolean isPercentage = Boolean.parseBoolean(pricing[0].toString());
        boolean isDouble = Boolean.parseBoolean(pricing[1].toString());
        double priceValue = isDouble ? Double.parseDouble(pricing[2].toString()) : Integer.parseInt(pricing[2].toString());

        if (item.getPrices().getSellPrice() != null) {
            double basePrice = item.getPrices().getSellPrice();
            int amt = extractAmount(amount);
            double modified = calculateModifiedPrice(basePrice, priceValue, amt, isPercentage);
            updatePrices(item, modified, -modified);
        } else if (item.getPrices().getSellList() != null) {
            List<ShopCategory.Prices> sellList = item.getPrices().getSellList();
            for (int i = 0; i < sellList.size(); i++) {
                ShopCategory.Prices priceEntry = sellList.get(i);
                Double basePrice = priceEntry.getSellPrice();
                if (basePrice != null) {
                    Object subAmount = extractSubSellAmount(amount, priceEntry.getEcoType());
                    int amt = extractAmount(subAmount);
                    double modified = calculateModifiedPrice(basePrice, priceValue, amt, isPercentage);
                    updatePricesForIndex(item, i, modified, -modified);
                }
            }
        }
    }

    /**
     * A Double is rounded, so 37.5 becomes 38. Null and any other type count as 1.
     */
    private int extractAmount(Object amount) {
        if (amount instanceof Integer) return (int) amount;
        if (amount instanceof Double) return (int) Math.round((double) amount);
        if (amount instanceof ItemStack) return ((ItemStack) amount).getAmount();
        return 1;
    }

    /**
     * Returns the buy price of the first charged entry with the same eco type, or null when the
     * list has none or the value is not a list.
     */
    private @Nullable Object extractSubAmount(Object amount, EcoType ecoType) {
        if (amount instanceof List) {
            for (Object obj : (List<?>) amount) {
                if (obj instanceof ShopCategory.Prices && ((ShopCategory.Prices) obj).getEcoType() == ecoType) {
                    return ((ShopCategory.Prices) obj).getBuyPrice();
                }
            }
        }
        return null;
    }

    private @Nullable Object extractSubSellAmount(Object amount, EcoType ecoType) {
        if (amount instanceof List) {
            for (Object obj : (List<?>) amount) {
                if (obj instanceof ShopCategory.Prices && ((ShopCategory.Prices) obj).getEcoType() == ecoType) {
                    return ((ShopCategory.Prices) obj).getSellPrice();
                }
            }
        }
        return null;
    }

    /**
     * A flat change is value × amount, so a value of 0.2 over 5 units gives 1.0.
     */
    private double calculateModifiedPrice(double basePrice, double priceValue, int amount, boolean isPercentage) {
        if (isPercentage) {
            return (basePrice * priceValue / 100.0) * amount;
        } else {
            return priceValue * amount;
        }
    }

    /**
     * Writes the same change to this item's copy in every stored shop inventory and in the main
     * shop inventory, so every view shows the updated price. This expects every inventory to
     * contain the item's category and name.
     */
    private void updatePrices(ShopCategory.ShopItemWrapper item, double sellMod, double buyMod) {
        String categoryId = item.getShopCategoryId();
        String name = item.getName();

        for (ShopInventory inv : infiniteShops.getShopCategoriesStorage().getShopInventories().values()) {
            ShopCategory.ShopItemWrapper shopItem = inv.getShopCategory(categoryId).getByName(name);
            shopItem.getPrices().setBuyPriceIncrease(buyMod);
            shopItem.getPrices().setSellPriceDecrease(sellMod);
        }
        ShopCategory.ShopItemWrapper selfItem = infiniteShops.getShopInventory().getShopCategory(categoryId).getByName(name);
        selfItem.getPrices().setBuyPriceIncrease(buyMod);
        selfItem.getPrices().setSellPriceDecrease(sellMod);

        if (networkDynamic(item)) {
            NetworkStock ns = infiniteShops.getSqLiteHandler().getNetworkStock();
            // In network mode the change is also recorded under "category;name" with the
            // dynamic-pricing reset time.
            if (ns != null) ns.addDynamic(categoryId + ";" + name, buyMod, sellMod, infiniteShops.getManager(DynamicPricing.class).resetTime());
        }
    }

    /**
     * Works like updatePrices but for one entry of the price lists. Each list is bounds-checked on
     * its own. Network records use "category;name#index" to keep entries apart.
     */
    private void updatePricesForIndex(ShopCategory.ShopItemWrapper item, int index, double sellMod, double buyMod) {
        String categoryId = item.getShopCategoryId();
        String name = item.getName();

        for (ShopInventory inv : infiniteShops.getShopCategoriesStorage().getShopInventories().values()) {
            ShopCategory.ShopItemWrapper shopItem = inv.getShopCategory(categoryId).getByName(name);
            List<ShopCategory.Prices> buyList = shopItem.getPrices().getBuyList();
            if (buyList != null && index < buyList.size()) buyList.get(index).setBuyPriceIncrease(buyMod);
            List<ShopCategory.Prices> sellList = shopItem.getPrices().getSellList();
            if (sellList != null && index < sellList.size() && sellList.get(index) != null) sellList.get(index).setSellPriceDecrease(sellMod);
        }
        ShopCategory.ShopItemWrapper selfItem = infiniteShops.getShopInventory().getShopCategory(categoryId).getByName(name);
        if (selfItem.getPrices().getBuyList() != null && index < selfItem.getPrices().getBuyList().size())
            selfItem.getPrices().getBuyList().get(index).setBuyPriceIncrease(buyMod);
        if (selfItem.getPrices().getSellList() != null && index < selfItem.getPrices().getSellList().size() && selfItem.getPrices().getSellList().get(index) != null)
            selfItem.getPrices().getSellList().get(index).setSellPriceDecrease(sellMod);

        if (networkDynamic(item)) {
            NetworkStock ns = infiniteShops.getSqLiteHandler().getNetworkStock();
            if (ns != null) ns.addDynamic(categoryId + ";" + name + "#" + index, buyMod, sellMod, infiniteShops.getManager(DynamicPricing.class).resetTime());
        }
    }

    private boolean networkDynamic(ShopCategory.ShopItemWrapper item) {
        return infiniteShops.getSqLiteHandler().isNetworkActive()
                && Features.DYNAMIC_PRICING.getValue()
                && item.getShopCategoryId() != null;
    }

    /**
     * Buying raises the remaining sell allowance by the amount bought, but only when limited sell
     * and its increase-on-buying option are both on.
     */
    private void increaseSell(ShopCategory.ShopItemWrapper item, String id, int amount) {
        if (!Features.LIMITED_SELL.getValue()
                || !(boolean) infiniteShops.getSettings()
                .getConfigValue("limited_sell.increase_sell_on_buying", Boolean.class)) {
            return;
        }

        if (networkLimitedSell(item)) {
            NetworkStock ns = infiniteShops.getSqLiteHandler().getNetworkStock();
            if (ns != null) {
                int remaining = ns.addSell(id, amount, item.getSellStock());
                if (remaining >= 0) item.setCurrentSellStock(id, remaining);
            }
            return;
        }

        int currentStock = item.getCurrentSellStock(id) != null ? item.getCurrentSellStock(id) : item.getSellStock();
        item.setCurrentSellStock(id, currentStock + amount);
        Long time = item.getCurrentSellTime(id);
        long now = System.currentTimeMillis();
        if (time == null || now >= item.getSellResetTime() * 1000L + time) {
            item.setSellCurrentTime(id, now);
        }
    }

    /**
     * Returns {tax or null, price after tax}. It applies only to Vault and EXP, when the taxes
     * feature is active and taxes are not being skipped. A 10% tax on 200.0 leaves 180.0. A
     * TAX_REDUCE benefit of 50 gives back half of the tax, leaving 190.0, and records a new rate
     * of 5 on the cloned Taxes.
     */
    public static Object[] getTax(Player player, EcoType ecoType, Object price, @Nullable Boolean isLevel) {
        @Nullable Taxes tax = null;

        if (ecoType != EcoType.VAULT && ecoType != EcoType.EXP) return new Object[] { null, price };

        if (infiniteShops.getFeatureManager().containFeature("taxes") && !ignored) {
            @Nullable Taxes resolved = TaxManager.getTaxSafe(infiniteShops, player, ecoType, Boolean.TRUE.equals(isLevel) ? "levels" : "points");
            // setTaxValue further down is called on this clone, not on the instance that
            // TaxManager returned.
            if (resolved != null) tax = (Taxes) resolved.clone();
        }
        
        if (tax != null) {
            
            // A Vault price must be a Double and an EXP price an Integer here, matching what
            // getPrice returns.
            double rawPrice = ecoType == EcoType.VAULT ? (double) price : ((int) price);
            double rawTaxRate = tax.getTax();
            
            BigDecimal base = BigDecimal.valueOf(rawPrice);
            BigDecimal rate = BigDecimal.valueOf(rawTaxRate);
            BigDecimal hundred = BigDecimal.valueOf(100);
            BigDecimal taxAmount = base.multiply(rate).divide(hundred, 10, RoundingMode.HALF_UP);
            BigDecimal finalAmount = base.subtract(taxAmount);
            
            // checks for tax reduce benefit
            if (benefit != null && benefit.getBenefitType() == Benefits.BenefitType.TAX_REDUCE) {
                Double chance = benefit.getChance();
                if (chance != null && generateChance() <= chance) {
                    BigDecimal benefitRate = BigDecimal.valueOf(benefit.getValue());
                    BigDecimal discount = taxAmount.multiply(benefitRate).divide(hundred, 10, RoundingMode.HALF_UP);
                    
                    finalAmount = finalAmount.add(discount);
                    
                    BigDecimal reducedTax = taxAmount.subtract(discount);
                    BigDecimal newTaxRate = reducedTax.multiply(hundred).divide(base, 10, RoundingMode.HALF_UP);
                    
                    tax.setTaxValue(newTaxRate.doubleValue());
                }
            }
            
            switch (ecoType) {
                case VAULT -> price = finalAmount.setScale(2, RoundingMode.HALF_UP).doubleValue();
                // EXP prices go back to whole numbers, rounded half up: 17.5 becomes 18.
                case EXP -> price = finalAmount.setScale(0, RoundingMode.HALF_UP).intValue();
            }
        }

        return new Object[] { tax, price };
    }

    /**
     * The remaining time is the stored start plus the reset seconds minus now, and it is read from
     * the SQLite handler, not from the wrapper. With no stored start the result is 0 and the text
     * reads "invalid time".
     */
    private String parseTime(String id, @Nullable Integer resetTime) {
        Long baseTime = infiniteShops.getSqLiteHandler().getTime(id);
        long remaining = (baseTime != null ? (baseTime + resetTime * 1000L) - System.currentTimeMillis() : 0);
        return remaining == 0 ? "invalid time" : Time.processTime(remaining);
    }

    private String parseSellTime(String id, @Nullable Integer sellResetTime) {
        Long baseTime = infiniteShops.getSqLiteHandler().getSellTime(id);
        long remaining = (baseTime != null ? (baseTime + sellResetTime * 1000L) - System.currentTimeMillis() : 0);
        return remaining == 0 ? "invalid time" : Time.processTime(remaining);
    }

    private boolean increaseOnSell() {
        Settings settings = infiniteShops.getSettings();
        return Features.LIMITED_STOCK.getValue()
                && (boolean) settings.getConfigValue("limited_stock.increase_stock_on_selling", Boolean.class);
    }

    /**
     * Returns {false} when stock is not tracked. Otherwise it returns {true, soldOut, available,
     * shortfall, available − amount}, after first resetting the stock to the default if the window
     * has ended. With 10 available and 64 asked for, the result is {true, true, 10, 54, −54}.
     */
    private Object[] checkStock(ShopCategory.ShopItemWrapper item, int amount) {
        if (!Features.LIMITED_STOCK.getValue()) return new Object[] { false };

        String id = item.getShopCategoryId() != null ? item.getShopCategoryId() + ";" + item.getName() : item.getName();
        if (!hasStock(item)) {
            return new Object[] { false };
        }

        if (item.getCurrentStock(id) != null && item.getCurrentTime(id) != null) {
            Integer reset = item.getResetTime();
            if (reset != null && System.currentTimeMillis() >= item.getCurrentTime(id) + (reset * 1000L)) {
                item.setCurrentStock(id, item.getDefaultStock());
            }
        }

        int available = item.getCurrentStock(id) != null ? item.getCurrentStock(id) : item.getDefaultStock();
        boolean soldOut = available < amount;
        int shortfall = soldOut ? amount - available : 0;
        return new Object[]{ true, soldOut, available, shortfall, available - amount };
    }

    /**
     * Same layout and reset rule as checkStock, but for the sell allowance and its reset time.
     */
    private Object[] canSell(ShopCategory.ShopItemWrapper item, int amount) {
        if (!Features.LIMITED_SELL.getValue()) return new Object[] { false };

        String id = item.getShopCategoryId() != null ? item.getShopCategoryId() + ";" + item.getName() : item.getName();
        if (!hasLimitedSell(item)) {
            return new Object[] { false };
        }

        if (item.getCurrentSellStock(id) != null && item.getCurrentSellTime(id) != null) {
            Integer reset = item.getSellResetTime();
            if (reset != null && System.currentTimeMillis() >= item.getCurrentSellTime(id) + (reset * 1000L)) {
                item.setCurrentSellStock(id, item.getSellStock());
            }
        }

        int available = item.getCurrentSellStock(id) != null ? item.getCurrentSellStock(id) : item.getSellStock();
        boolean soldOut = available < amount;
        int shortfall = soldOut ? amount - available : 0;
        return new Object[]{ true, soldOut, available, shortfall, available - amount };
    }

    private boolean hasLimitedSell(ShopCategory.ShopItemWrapper shopItemWrapper) {
        return shopItemWrapper.getSellStock() != null && shopItemWrapper.getSellResetTime() != null;
    }

    private boolean hasStock(ShopCategory.ShopItemWrapper shopItemWrapper) {
        return shopItemWrapper.getDefaultStock() != null && shopItemWrapper.getResetTime() != null;
    }

    /**
     * Shared stock needs the SQLite network to be active, limited stock to be on, a category id,
     * and both stock settings on the item.
     */
    private boolean networkLimited(ShopCategory.ShopItemWrapper item) {
        return infiniteShops.getSqLiteHandler().isNetworkActive()
                && Features.LIMITED_STOCK.getValue()
                && item.getShopCategoryId() != null
                && hasStock(item);
    }

    /**
     * With no network store this returns true and leaves the stock alone. A negative result from
     * tryConsume means there is not enough shared stock and the player gets a sold-out message.
     * Otherwise the local counter is set to the shared remainder.
     */
    private boolean networkReserve(Player player, ShopCategory.ShopItemWrapper item, String id, int amount, ItemType type) {
        NetworkStock ns = infiniteShops.getSqLiteHandler().getNetworkStock();
        if (ns == null) return true;
        int remaining = ns.tryConsume(id, amount, item.getDefaultStock(), item.getResetTime());
        if (remaining < 0) {
            sendMessage(player, getSoldOutMessage(type, true), "%amount%;0", "%short%;" + amount);
            if (error_close) player.closeInventory();
            return false;
        }
        item.setCurrentStock(id, remaining);
        return true;
    }

    /**
     * Gives a reservation back. A negative result leaves the local counter unchanged.
     */
    private void networkRelease(ShopCategory.ShopItemWrapper item, String id, int amount) {
        NetworkStock ns = infiniteShops.getSqLiteHandler().getNetworkStock();
        if (ns == null) return;
        int remaining = ns.releaseStock(id, amount);
        if (remaining >= 0) item.setCurrentStock(id, remaining);
    }

    private boolean networkLimitedSell(ShopCategory.ShopItemWrapper item) {
        return infiniteShops.getSqLiteHandler().isNetworkActive()
                && Features.LIMITED_SELL.getValue()
                && item.getShopCategoryId() != null
                && hasLimitedSell(item);
    }

    /**
     * Works like networkReserve but with the shared sell allowance and its reset time.
     */
    private boolean networkReserveSell(Player player, ShopCategory.ShopItemWrapper item, String id, int amount) {
        NetworkStock ns = infiniteShops.getSqLiteHandler().getNetworkStock();
        if (ns == null) return true;
        int remaining = ns.trySell(id, amount, item.getSellStock(), item.getSellResetTime());
        if (remaining < 0) {
            Message.sendMessage(player, Message.BUY_OUT_WITHOUT_TIME, "%amount%;0", "%short%;" + amount);
            if (error_close) player.closeInventory();
            return false;
        }
        item.setCurrentSellStock(id, remaining);
        return true;
    }

    /**
     * Gives a sell reservation back with addSell, the same call that raises the allowance after a
     * buy.
     */
    private void networkReleaseSell(ShopCategory.ShopItemWrapper item, String id, int amount) {
        NetworkStock ns = infiniteShops.getSqLiteHandler().getNetworkStock();
        if (ns == null) return;
        int remaining = ns.addSell(id, amount, item.getSellStock());
        if (remaining >= 0) item.setCurrentSellStock(id, remaining);
    }

    /**
     * Takes the third underscore-separated part and multiplies it by 64, so "SELL_STACK_2" gives
     * 128. A name without a numeric third part throws.
     */
    private static int parseIntStack(String value) {
        return Integer.parseInt(value.split("_")[2]) * 64;
    }

    /**
     * Returns 0.0 for a missing price so the message still shows a number.
     */
    private double parseDouble(@Nullable Double value) {
        if (value == null) return 0.0;
        return Eval.round(value);
    }

    /**
     * Rounds half up through the format: 2.5 becomes 3. Returns 0 for a missing price.
     */
    private int parseInt(@Nullable Double value) {
        if (value == null) return 0;
        return Integer.parseInt(String.format("%.0f", value));
    }

    private void sendMessage(Player player, String msg, String... replaces) {
        msg = replace(msg, replaces);
        player.sendMessage(ColorUtils.format(msg));
    }

    /**
     * Each replacement is "placeholder;value" and fills only the first occurrence; text after a
     * second ";" in the value is dropped. The value is inserted literally.
     */
    private String replace(String msg, String... replaces) {
        for (String replace : replaces) {
            String[] split = replace.split(";");
            msg = msg.replaceFirst(Pattern.quote(split[0]), Matcher.quoteReplacement(split[1]));
        }
        return msg;
    }

    /**
     * Gives a value in [0, 100), so a chance of 100 always passes and a chance of 0 passes only on
     * an exact 0.0.
     */
    private static double generateChance() {
        return ThreadLocalRandom.current().nextDouble(0, 100);
    }

    /**
     * Sends the not-enough-items message and closes on error when the player holds fewer than the
     * given amount. The shortfall is the item's amount minus the held count.
     */
    private boolean checkForItem(Player player, ItemStack item, int amount) {
        boolean has = itemHandler.hasItem(player, item.clone(), amount);
        if (!has) {
            Message.sendMessage(player, Message.ECONOMY_NOT_ENOUGH_ITEM, "%amount%;" + item.getAmount(),
                    "%type%;" + Parser.parseMaterial(item.getType()),
                    "%short%;" + (item.getAmount() - itemHandler.getItem(player, item)));
            if (error_close) player.closeInventory();
        }

        return has;
    }

    /**
     * Uses the main hand when both hands hold something and falls back to the off hand only when
     * the main hand is empty. When both are empty, it returns {null, null}.
     */
    private Object[] checkItem(Player player) {
        ItemStack mainHandItem = player.getInventory().getItemInMainHand();
        ItemStack offHandItem = player.getInventory().getItemInOffHand();
        ItemStack usedItem = null;

        if (!mainHandItem.getType().isAir() && !offHandItem.getType().isAir()) {
            usedItem = mainHandItem;
        } else if (mainHandItem.getType().isAir() && !offHandItem.getType().isAir()) {
            usedItem = offHandItem;
        } else if (!mainHandItem.getType().isAir() && offHandItem.getType().isAir()) {
            usedItem = mainHandItem;
        }

        return new Object[]{usedItem, usedItem != null ? usedItem.getEnchantments() : null};
    }

    /**
     * Builds the shortfall message for each eco type. The short value is always the price minus
     * what the player has, so a price of 50.0 against a balance of 32.5 shows 17.5.
     */
    private void sendMessage(Player player, EcoType ecoType, Object price, @Nullable Boolean isLevel) {
        String msg = "";
        List<String> replaces = new ArrayList<>();
        switch (ecoType) {
            case VAULT -> {
                VaultHandler eco = infiniteShops.getEconomyHandler();
                msg = Message.ECONOMY_NOT_ENOUGH_MONEY.getMsg();
                replaces.add("%money%;" + Eval.round((double) price));
                replaces.add("%short%;" + Eval.round((double) price - eco.balance(player)));
            }
            case EXP -> {
                ExperienceHandler exp = infiniteShops.getExperienceHandler();
                msg = Message.ECONOMY_NOT_ENOUGH_EXPERIENCE.getMsg();
                msg = msg.replace("%ecoType%", isLevel ? "%ecoType%%L%" : "%ecoType%%P%");
                replaces.add("%price%;" + ((int) price));
                replaces.add("%short%;" + (((int) price) - exp.getExperience(player, isLevel)));
            }
            case CUSTOM, TOKENENCHANT, PLAYERPOINTS -> {
                CurrencyManager manager = infiniteShops.getCurrencyManager(ecoType.name());
                msg = Message.CURRENCY_NOT_ENOUGH.getMsg();
                replaces.add("%amount%;" + manager.balance(player));
                replaces.add("%short%;" + (((int) price) - manager.balance(player)));
                replaces.add("%symbol%;" + manager.symbol());
                replaces.add("%symbol%;" + manager.symbol());
                replaces.add("%prefix%;" + manager.prefix());
            }
            case ITEM -> {
                ItemHandler item = infiniteShops.getItemHandler();
                msg = Message.ECONOMY_NOT_ENOUGH_ITEM.getMsg();
                replaces.add("%amount%;" + ((ItemStack) price).getAmount());
                replaces.add("%short%;" + (((ItemStack) price).getAmount() - item.getItem(player, (ItemStack) price)));
                replaces.add("%type%;" + ((ItemStack) price).getType().toString().toLowerCase().replaceAll("_", " "));
                replaces.add("%type%;" + ((ItemStack) price).getType().toString().toLowerCase().replaceAll("_", " "));
            }
            case AND -> {
                AndHandler and = infiniteShops.getAndHandler();
                // For AND prices the AND handler works out which eco type is short and by how
                // much, and this method calls itself with that type and amount.
                Object[] check = and.getShort(player, (List<Prices>) price, true, isLevel);
                sendMessage(player, EcoType.valueOf(check[0].toString()), check[1], isLevel);
            }
        }

        // Filled first, then parsed like withdrawAndMessage, so the %L%/%P% markers are resolved.
        msg = Parser.parseEcoType(ecoType, replace(msg, replaces.toArray(new String[0])), false);
        sendMessage(player, msg);
        if (error_close) player.closeInventory();
    }
    
    /**
     * Returns the price unchanged when the seasons integration is missing or disabled. Integer
     * prices are rounded back to whole numbers, so 15 adjusted to 16.4 becomes 16. List entries
     * are changed in place. Those entries are the copies made by getPrice, and ItemStack prices
     * are never adjusted.
     */
    private Object applySeasonalPricing(Player player, Object price, ItemStack item, boolean isBuying) {
        if (seasonsIntegration == null || !seasonsIntegration.isEnabled()) {
            return price;
        }
        
        if (price instanceof Double) {
            return seasonsIntegration.applySeasonalPricing(player, (double) price, item, isBuying);
        } else if (price instanceof Integer) {
            double adjustedPrice = seasonsIntegration.applySeasonalPricing(player, ((Integer) price).doubleValue(), item, isBuying);
            return (int) Math.round(adjustedPrice);
        } else if (price instanceof List) {
            @SuppressWarnings("unchecked")
            List<ShopCategory.Prices> priceList = (List<ShopCategory.Prices>) price;
            for (ShopCategory.Prices p : priceList) {
                if (p.getBuyPrice() != null && isBuying) {
                    double adjusted = seasonsIntegration.applySeasonalPricing(player, p.getBuyPrice(), item, true);
                    p.setBuyPrice(adjusted);
                } else if (p.getSellPrice() != null && !isBuying) {
                    double adjusted = seasonsIntegration.applySeasonalPricing(player, p.getSellPrice(), item, false);
                    p.setSellPrice(adjusted);
                }
            }
        }
        
        return price;
    }
    
    /**
     * Turns the price into one number for the log. An ItemStack logs its amount, with its material
     * as the currency. A price list logs the sum of the relevant side as "Mixed". Nothing is
     * logged when no logger is registered.
     */
    private void logTransaction(Player player, ItemStack item, Object price, EcoType ecoType, boolean isBuy, ShopCategory.ShopItemWrapper shopItemWrapper) {
        if (transactionLogger == null) return;
        
        String currency = getCurrencyName(ecoType);
        double priceValue = 0.0;
        
        if (price instanceof Double) {
            priceValue = (double) price;
        } else if (price instanceof Integer) {
            priceValue = ((Integer) price).doubleValue();
        } else if (price instanceof ItemStack) {
            priceValue = ((ItemStack) price).getAmount();
            currency = ((ItemStack) price).getType().name();
        } else if (price instanceof List) {
            @SuppressWarnings("unchecked")
            List<ShopCategory.Prices> priceList = (List<ShopCategory.Prices>) price;
            for (ShopCategory.Prices p : priceList) {
                if (isBuy && p.getBuyPrice() != null) {
                    priceValue += p.getBuyPrice();
                } else if (!isBuy && p.getSellPrice() != null) {
                    priceValue += p.getSellPrice();
                }
            }
            currency = "Mixed";
        }
        
        String shopInfo = shopItemWrapper.getShopCategoryId() != null ? 
            "Category: " + shopItemWrapper.getShopCategoryId() : 
            "Server Shop";
            
        if (isBuy) {
            transactionLogger.logBuy(player, item, priceValue, currency, shopInfo);
        } else {
            transactionLogger.logSell(player, null, item, priceValue, currency, shopInfo);
        }
    }
    
    /**
     * Currency types use the plugin's symbol when its manager exists and fall back to the enum
     * name otherwise.
     */
    private String getCurrencyName(EcoType ecoType) {
        if (ecoType == null) return "Unknown";
        
        switch (ecoType) {
            case VAULT:
                return "Vault";
            case EXP:
                return "Experience";
            case CUSTOM:
            case TOKENENCHANT:
            case PLAYERPOINTS:
                CurrencyManager manager = infiniteShops.getCurrencyManager(ecoType.name());
                return manager != null ? manager.symbol() : ecoType.name();
            case ITEM:
                return "Items";
            case AND:
                return "Multiple";
            case OR:
                return "Choice";
            default:
                return ecoType.name();
        }
    }
}
