/*
 * Carries out one shop-sign interaction for a player, and all the work happens inside the
 * constructor. The constructor first rejects a sign whose type lacks the fields its branch needs.
 * It then reads the player's multipliers and branches on sign type, on currency (Vault money or
 * experience) and on action. Admin signs are priced through computePrice and applySeasonalPricing
 * and handed to the buy or sell handlers; these set the handled flag on success, which tells the
 * constructor to log the trade and play a sound. Player shops go through parseBuy and parseSell,
 * which move items and currency between the player and the owner's container. Free and disposal
 * signs only open an inventory.
 */
package me.pm2.infiniteshops.utils.shop;

import dev.lone.itemsadder.api.CustomStack;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.interfaces.externalhooks.RealisticSeasonsIntegration;
import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.multipliers.Multipliers;
import me.pm2.infiniteshops.shops.enums.SignAction;
import me.pm2.infiniteshops.shops.enums.SignType;
import me.pm2.infiniteshops.shops.gui.SignShopDisposal;
import me.pm2.infiniteshops.shops.sign.SignLoad;
import me.pm2.infiniteshops.shops.sign.SignShop;
import me.pm2.infiniteshops.utils.PremiumGate;
import me.pm2.infiniteshops.utils.SoundUtils;
import me.pm2.infiniteshops.utils.builder.Parser;
import me.pm2.infiniteshops.utils.logging.TransactionLogger;
import me.pm2.infiniteshops.utils.managers.ExperienceManager;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Container;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

import static me.pm2.infiniteshops.Message.ENCHANT_ALREADY_ON_ITEM;
import static me.pm2.infiniteshops.Message.ENCHANT_CANT_APPLY;
import static me.pm2.infiniteshops.Message.ENCHANT_INVALID_ITEM;
import static me.pm2.infiniteshops.Message.EXP_SHOP_OWNER_OFFLINE;
import static me.pm2.infiniteshops.Message.sendMessage;
import static me.pm2.infiniteshops.shops.enums.SignAction.BUY;
import static me.pm2.infiniteshops.shops.enums.SignAction.SELL;
import static me.pm2.infiniteshops.utils.ColorUtils.format;
import static me.pm2.infiniteshops.utils.builder.Parser.hasCustomModelData;
import static me.pm2.infiniteshops.utils.builder.Parser.parseEcoType;
import static me.pm2.infiniteshops.utils.managers.Eval.round;
import static org.bukkit.Material.AIR;

public class SellBuySignHandler {
    /**
     * Plugin singleton, read once in the constructor. Every economy, settings and manager lookup
     * in this class goes through it.
     */
    private final InfiniteShops infiniteShops;
    /**
     * Null when no TransactionLogger manager is registered. In that case logSignTransaction
     * returns at once, so trades still complete but nothing is recorded.
     */
    @Nullable
    private final TransactionLogger transactionLogger;
    /**
     * May be null. applySeasonalPricing checks it for null and for isEnabled before each use and
     * otherwise returns the price unchanged.
     */
    private final RealisticSeasonsIntegration seasonsIntegration;
    /**
     * Success flag shared between the constructor and the four admin handlers. It starts false for
     * each new instance and is set true only once payment or items have actually moved, so the
     * constructor logs and plays a sound only after a completed trade.
     */
    private boolean handled;

    /**
     * Runs the whole transaction at construction time; callers need nothing beyond the
     * constructor. A null shop does nothing. For example, an ADMIN_SHOP sign with a Vault currency
     * and the SELL action ends in sellEcoTypeHandler, then logs the sale and plays the sell sound.
     */
    public SellBuySignHandler(Player player, SignShop signShop, SignAction signAction, SignType signType) {
        infiniteShops = InfiniteShops.getInstance();
        transactionLogger = infiniteShops.getManager(TransactionLogger.class);
        seasonsIntegration = infiniteShops.getManager(RealisticSeasonsIntegration.class);

        if (signShop == null)
            return;

        {
            // Pre-check per sign type. Each case lists the fields its later branch reads, and any
            // missing one ends the interaction silently, with no message to the player. FREE and
            // DISPOSAL have no case here, so they always pass.
            boolean shouldReturn = false;
            switch (signType) {
                case ENCHANT -> {
                    if (signShop.getEnchantment() == null) shouldReturn = true;
                }
                case COMMAND -> {
                    // A command sign needs a non-empty command list and an executor; an executor
                    // of empty text counts as missing, in any letter case.
                    if (signShop.getCommands() == null || signShop.getCommands().isEmpty() || signShop.getCommandExecutor() == null || signShop.getCommandExecutor().equalsIgnoreCase(""))
                        shouldReturn = true;
                }
                case ADMIN_BUY -> {
                    if (signShop.getEcoType() == null || signShop.getBuyPrice() == null)
                        shouldReturn = true;
                }
                case ADMIN_SELL -> {
                    if (signShop.getEcoType() == null || signShop.getSellPrice() == null)
                        shouldReturn = true;
                }
                case ADMIN_SHOP -> {
                    if (signShop.getEcoType() == null || signShop.getBuyPrice() == null || signShop.getSellPrice() == null)
                        shouldReturn = true;
                }
                case PLAYER_BUY -> {
                    if (signShop.getEcoType() == null || signShop.getBuyPrice() == null || signShop.getContainerLocation() == null)
                        shouldReturn = true;
                }
                case PLAYER_SELL -> {
                    if (signShop.getEcoType() == null || signShop.getSellPrice() == null || signShop.getContainerLocation() == null)
                        shouldReturn = true;
                }
                case PLAYER_SHOP -> {
                    if (signShop.getEcoType() == null || signShop.getBuyPrice() == null || signShop.getSellPrice() == null || signShop.getContainerLocation() == null)
                        shouldReturn = true;
                }
            }
            if (shouldReturn) return;
        }

        assert signShop.getEcoType() != null;
        assert signShop.getMaterial() != null;

        // Multiplier pair consumed by computePrice: index 0 multiplies sell prices and index 1
        // divides buy prices.
        double[] multiplier = Multipliers.getMultiplierSafe(infiniteShops, player);

        switch (signType) {
            case ENCHANT -> {
                // An enchant sign with no currency or no buy price applies its enchantment for
                // free. The item must still pass canEnchant, and the trade is logged with price 0
                // and currency None.
                if (signShop.getEcoType() == null || signShop.getBuyPrice() == null) {
                    // The offhand item is used when it is not air, otherwise the main-hand item;
                    // canEnchant rejects a null or air result with its own message.
                    ItemStack item = getItemStack(player);
                    if (!canEnchant(player, signShop, item)) return;

                    assert item != null;
                    assert signShop.getEnchantment() != null;
                    assert signShop.getEnchantmentLevel() != null;

                    // addUnsafeEnchantment ignores the usual level and item-type limits, so the
                    // level stored on the sign is applied as is; canEnchant has already decided
                    // whether this item type is acceptable.
                    item.addUnsafeEnchantment(signShop.getEnchantment(), signShop.getEnchantmentLevel());
                    player.sendMessage(format(Message.ENCHANT_APPLIED.getMsg()));
                    logSignTransaction(player, item, 0, "None", true, signShop);
                    return;
                }

                switch (signShop.getEcoType()) {
                    case VAULT -> {
                        ItemStack item = getItemStack(player);
                        if (!canEnchant(player, signShop, item)) return;

                        // The buy price is divided by the buy multiplier and then passed through
                        // seasonal pricing; this final value is the one checked, withdrawn and
                        // logged.
                        double price = computePrice(signShop, BUY, multiplier, false, false);
                        price = applySeasonalPricing(player, price, item, true);

                        if (!infiniteShops.getEconomyHandler().hasMoney(player, price)) {
                            // %short% is the rounded gap between price and balance; a price of 25
                            // against a balance of 10.5 reports 14.5.
                            String msg = Message.ECONOMY_NOT_ENOUGH_MONEY.getMsg()
                                    .replace("%money%", "" + price)
                                    .replace("%short%", "" + round(price - infiniteShops.getEconomyHandler().balance(player)));

                            player.sendMessage(format(Parser.parseEcoType(signShop.getEcoType(), msg)));
                            return;
                        }

                        // Money is taken before the enchantment is applied. canEnchant has already
                        // run, so nothing after the withdrawal can refuse the item.
                        infiniteShops.getEconomyHandler().withdraw(player, price);

                        assert item != null;
                        assert signShop.getEnchantment() != null;
                        assert signShop.getEnchantmentLevel() != null;

                        item.addUnsafeEnchantment(signShop.getEnchantment(), signShop.getEnchantmentLevel());
                        player.sendMessage(format(Message.ENCHANT_APPLIED.getMsg()));
                        logSignTransaction(player, item, price, "Vault", true, signShop);
                        SoundUtils.playSnd(player, "sign_enchant");
                    }
                    case EXP -> {
                        ItemStack item = getItemStack(player);
                        if (!canEnchant(player, signShop, item)) return;

                        // Experience prices are rounded in computePrice and then turned into an
                        // int here. Seasonal pricing is not applied on this experience enchant
                        // path.
                        double _price = computePrice(signShop, BUY, multiplier, false, true);
                        int price = (int) Math.round(_price);
                        boolean isLevel = signShop.isLevel();
                        // isLevel chooses between whole levels and raw experience points. Level
                        // mode compares and subtracts player.getLevel() directly, so a price of 5
                        // removes exactly five levels.
                        if (isLevel) {
                            if (price > player.getLevel()) {
                                String msg = Message.ECONOMY_NOT_ENOUGH_EXPERIENCE.getMsg()
                                        .replace("%price%", "" + price)
                                        .replace("%short%", "" + (price - player.getLevel()))
                                        .replace("%ecoType%", "%L%%ecoType%");

                                player.sendMessage(format(Parser.parseEcoType(signShop.getEcoType(), msg, false)));
                                return;
                            }

                            player.setLevel(player.getLevel() - price);
                        } else {
                            // Point mode reads and writes the total through ExperienceManager, so
                            // the price is compared with all of the player's experience points
                            // rather than the level number.
                            ExperienceManager expManager = new ExperienceManager(player);
                            if (price > expManager.getTotalExperience()) {
                                String msg = Message.ECONOMY_NOT_ENOUGH_EXPERIENCE.getMsg()
                                        .replace("%price%", "" + price)
                                        .replace("%short%", "" + (price - expManager.getTotalExperience()))
                                        .replace("%ecoType%", "%P%%ecoType%");

                                player.sendMessage(format(Parser.parseEcoType(signShop.getEcoType(), msg, false)));
                                return;
                            }
                            expManager.setTotalExperience(expManager.getTotalExperience() - price);
                        }

                        assert item != null;
                        assert signShop.getEnchantment() != null;
                        assert signShop.getEnchantmentLevel() != null;

                        item.addUnsafeEnchantment(signShop.getEnchantment(), signShop.getEnchantmentLevel());
                        player.sendMessage(format(Message.ENCHANT_APPLIED.getMsg()));
                        logSignTransaction(player, item, price, signShop.isLevel() ? "EXP Levels" : "EXP Points", true, signShop);
                        SoundUtils.playSnd(player, "sign_enchant");
                    }
                }
            }
            case COMMAND -> {
                // Command signs are gated by PremiumGate first; when the check fails the method
                // returns before any price or command is touched.
                if (!PremiumGate.check(player, "Command signs")) return;

                // No currency and no buy price make the command sign free: the commands run once
                // and the trade is logged at price 0, with the sign material, or air when none is
                // set, as the logged item.
                if (signShop.getEcoType() == null && signShop.getBuyPrice() == null) {
                    if (signShop.getCommands() == null || signShop.getCommandExecutor() == null)
                        return;

                    dispatchCommands(signShop, player);
                    logSignTransaction(player, new ItemStack(signShop.getMaterial() == null ? AIR : signShop.getMaterial()), 0, "None", true, signShop);
                    return;
                }

                if (signShop.getEcoType() == null) return;
                switch (signShop.getEcoType()) {
                    case VAULT -> {
                        if (signShop.getBuyPrice() == null) return;

                        // This item only feeds seasonal pricing. It is the stored ItemStack when
                        // one exists, else one unit of the sign material.
                        double price = computePrice(signShop, BUY, multiplier, false, false);
                        ItemStack item = signShop.getItemStack() == null
                                ? new ItemStack(signShop.getMaterial(), 1)
                                : signShop.getItemStack();
                        price = applySeasonalPricing(player, price, item, true);
                        // The balance is checked against the seasonal price; on failure the
                        // shortfall is shown unrounded, so a price of 12.0 against a balance of
                        // 4.5 reports 7.5.
                        if (!infiniteShops.getEconomyHandler().hasMoney(player, price)) {
                            String msg = Message.ECONOMY_NOT_ENOUGH_MONEY.getMsg()
                                    .replace("%money%", "" + price)
                                    .replace("%short%", "" + (price - infiniteShops.getEconomyHandler().balance(player)));

                            player.sendMessage(format(Parser.parseEcoType(signShop.getEcoType(), msg)));
                            return;
                        }

                        // Only BUY completes a Vault command sign. SELL and SELL_ALL send the
                        // unsupported-action message with the sign type and action in lower case.
                        switch (signAction) {
                            case BUY -> {
                                // This branch charges the price checked above, including any
                                // seasonal adjustment.
                                double pr = price;

                                if (infiniteShops.getEconomyHandler().hasMoney(player, pr)) {
                                    infiniteShops.getEconomyHandler().withdraw(player, pr);
                                    // Each command has %player% replaced by the player's name. It
                                    // runs as the player when the executor is "player" in any
                                    // letter case, otherwise from the console, the same rule
                                    // dispatchCommands uses.
                                    signShop.getCommands().forEach(c -> {
                                        String command = c.replace("%player%", player.getName());
                                        if (signShop.getCommandExecutor().equalsIgnoreCase("player")) {
                                            Bukkit.getServer().dispatchCommand(player, command);
                                        } else {
                                            Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), command);
                                        }
                                    });

                                    String msg = Message.ECONOMY_MONEY_TAKEN.getMsg();
                                    // The message always reports an amount of 1 and uses the
                                    // sign's display line as the material, since a command
                                    // purchase has no item count.
                                    msg = msg.replace("%amount%", "1")
                                            .replace("%materialType%", signShop.getDisplayLine())
                                            .replace("%price%", "" + round(pr));

                                    player.sendMessage(format(Parser.parseEcoType(signShop.getEcoType(), msg)));
                                    SoundUtils.playSnd(player, "buy");
                                } else {
                                    String msg = Message.ECONOMY_NOT_ENOUGH_MONEY.getMsg();
                                    msg = msg.replace("%money%", "" + pr)
                                            .replace("%short%", "" + (pr - infiniteShops.getEconomyHandler().balance(player)));

                                    player.sendMessage(format(Parser.parseEcoType(signShop.getEcoType(), msg)));
                                }
                            }
                            case SELL, SELL_ALL -> player.sendMessage(format(Message.UNSUPPORTED_ACTION.getMsg()
                                    .replace("%signType%", signType.toString().toLowerCase())
                                    .replace("%action%", signAction.toString().toLowerCase())
                            ));
                        }
                    }
                    case EXP -> {
                        if (signShop.getBuyPrice() == null) return;

                        boolean isLevel = signShop.isLevel();
                        // Experience command signs round the buy price to a whole number and skip
                        // seasonal pricing, then charge levels or points before any command runs.
                        double _price = computePrice(signShop, BUY, multiplier, false, true);
                        int price = (int) Math.round(_price);

                        if (isLevel) {
                            if (player.getLevel() < price) {
                                String msg = Message.ECONOMY_NOT_ENOUGH_EXPERIENCE.getMsg()
                                        .replace("%price%", "" + price)
                                        .replace("%short%", "" + (price - player.getLevel()))
                                        .replace("%ecoType%", "%L%%ecoType%");

                                player.sendMessage(parseEcoType(signShop.getEcoType(), msg, false));
                                return;
                            }

                            player.setLevel(player.getLevel() - price);

                            String msg = Message.ECONOMY_EXPERIENCE_TAKEN.getMsg()
                                    .replace("%amount%", "1")
                                    .replace("%materialType%", signShop.getDisplayLine())
                                    .replace("%price%", "" + price)
                                    .replace("%ecoType%", "%L%%ecoType%");

                            player.sendMessage(format(parseEcoType(signShop.getEcoType(), msg, false)));
                        } else {
                            ExperienceManager expManager = new ExperienceManager(player);
                            if (expManager.getTotalExperience() < price) {
                                String msg = Message.ECONOMY_NOT_ENOUGH_EXPERIENCE.getMsg()
                                        .replace("%price%", "" + price)
                                        .replace("%short%", "" + (price - expManager.getTotalExperience()))
                                        .replace("%ecoType%", "%P%%ecoType%");

                                player.sendMessage(parseEcoType(signShop.getEcoType(), msg, false));
                                return;
                            }

                            expManager.setTotalExperience(expManager.getTotalExperience() - price);

                            String msg = Message.ECONOMY_EXPERIENCE_TAKEN.getMsg()
                                    .replace("%amount%", "1")
                                    .replace("%materialType%", signShop.getDisplayLine())
                                    .replace("%price%", "" + price)
                                    .replace("%ecoType%", "%P%%ecoType%");

                            player.sendMessage(format(parseEcoType(signShop.getEcoType(), msg, false)));
                        }

                        // Commands run only after the experience has been taken; every failed
                        // check above returns first, so no command runs for an unpaid click.
                        dispatchCommands(signShop, player);
                        ItemStack item = signShop.getItemStack() == null
                                ? new ItemStack(signShop.getMaterial(), 1)
                                : signShop.getItemStack();
                        logSignTransaction(player, item, price, signShop.isLevel() ? "EXP Levels" : "EXP Points", true, signShop);
                        SoundUtils.playSnd(player, "buy");
                    }
                }
            }
            case ADMIN_BUY -> {
                // Admin signs trade against an unlimited stock: there is no container, only the
                // buyer's payment and a new ItemStack of the sign's amount.
                switch (signShop.getEcoType()) {
                    case VAULT -> {
                        if (signAction == BUY) {
                            if (signShop.getBuyPrice() == null) return;

                            // computePrice receives the clicked action, which is BUY in this
                            // branch, so the stored buy price is divided by the buy multiplier.
                            double price = computePrice(signShop, signAction, multiplier, false, false);
                            ItemStack item = new ItemStack(signShop.getMaterial(), signShop.getAmount());
                            price = applySeasonalPricing(player, price, item, true);
                            // ecoTypeHandler checks the balance, withdraws, gives the stack and
                            // sets handled. On a short balance it only messages the player and
                            // handled stays false, so the log and sound below are skipped.
                            ecoTypeHandler(player, price, item, signShop.getEcoType(), signShop.getAmount());
                            if (!handled) return;
                            logSignTransaction(player, item, price, "Vault", true, signShop);
                            SoundUtils.playSnd(player, "buy");
                        } else {
                            // Any action other than BUY on a buy-only admin sign is answered with
                            // the unsupported-action message.
                            sendUnsupported(player, signType, signAction);
                        }
                    }
                    case EXP -> {
                        if (signAction == BUY) {
                            if (signShop.getBuyPrice() == null) return;
                            double price = computePrice(signShop, signAction, multiplier, false, true);
                            ItemStack item = new ItemStack(signShop.getMaterial(), signShop.getAmount());
                            price = applySeasonalPricing(player, price, item, true);
                            // expTypeHandler compares the price with the player's levels or
                            // points, subtracts it and gives the stack; like ecoTypeHandler it
                            // sets handled only on success.
                            expTypeHandler(player, price, item, signShop.getEcoType(), signShop.getAmount(), signShop.isLevel());
                            if (!handled) return;
                            logSignTransaction(player, item, price, signShop.isLevel() ? "EXP Levels" : "EXP Points", true, signShop);
                            SoundUtils.playSnd(player, "buy");
                        } else {
                            sendUnsupported(player, signType, signAction);
                        }
                    }
                }
            }
            case ADMIN_SELL -> {
                switch (signShop.getEcoType()) {
                    case VAULT -> {
                        switch (signAction) {
                            case BUY -> sendUnsupported(player, signType, signAction);
                            case SELL -> {
                                if (signShop.getSellPrice() == null) return;
                                // The whole bundle is priced as the sell price times the sell
                                // multiplier, then seasonal pricing is applied with isBuying
                                // false.
                                double price = computePrice(signShop, signAction, multiplier, false, false);
                                ItemStack item = new ItemStack(signShop.getMaterial(), signShop.getAmount());
                                price = applySeasonalPricing(player, price, item, false);
                                // sellEcoTypeHandler checks that the player holds the bundle
                                // amount, removes it and deposits. It receives the price for the
                                // full bundle and divides by the amount to get a unit price.
                                sellEcoTypeHandler(player, price, item, signShop.getEcoType(), signShop.getAmount());
                                if (!handled) return;
                                logSignTransaction(player, item, price, "Vault", false, signShop);
                                SoundUtils.playSnd(player, "sell");
                            }
                            case SELL_ALL -> {
                                if (signShop.getSellPrice() == null) return;
                                // SELL_ALL prices per unit: perUnitSell divides the bundle price
                                // by the sign's amount. A sell price of 8 for 16 items with a sell
                                // multiplier of 1 makes each item worth 0.5.
                                double unitPrice = computePrice(signShop, SELL, multiplier, true, false);
                                // The requirement of 2400 only makes checkAtLeast count; its pass
                                // or fail result is ignored and index 1, the counted amount,
                                // decides how many items are sold.
                                List<Object> check = checkAtLeast(player, new ItemStack(signShop.getMaterial(), 1), 2400);
                                int amount = Integer.parseInt(check.get(1).toString());

                                // Holding none of the material ends here with the not-found
                                // message, which names the material in lower case with underscores
                                // turned into spaces.
                                if (amount == 0) {
                                    player.sendMessage(format(Message.ITEM_NOT_FOUND.getMsg()
                                            .replace("%materialType%", signShop.getMaterial().toString().toLowerCase().replaceAll("_", " "))));
                                    return;
                                }

                                ItemStack item = new ItemStack(signShop.getMaterial(), amount);
                                // Seasonal pricing is applied to the total rather than per unit.
                                // With 40 items at 0.5 each, the total is 20 before any seasonal
                                // change.
                                double totalPrice = applySeasonalPricing(player, unitPrice * amount, item, false);
                                // A one-item template is passed with the counted amount, so the
                                // handler divides the total back into a unit price and pays for
                                // what it actually removes; 20 over 40 items gives 0.5 per item.
                                sellEcoTypeHandler(player, totalPrice, new ItemStack(signShop.getMaterial(), 1), signShop.getEcoType(), amount);
                                if (!handled) return;
                                logSignTransaction(player, item, totalPrice, "Vault", false, signShop);
                                SoundUtils.playSnd(player, "sellall");
                            }
                        }
                    }
                    case EXP -> {
                        switch (signAction) {
                            case BUY -> sendUnsupported(player, signType, signAction);
                            case SELL -> {
                                if (signShop.getSellPrice() == null) return;
                                // Experience sell prices are rounded to a whole number inside
                                // computePrice; seasonal pricing is applied to that rounded value
                                // afterwards.
                                double price = computePrice(signShop, signAction, multiplier, false, true);
                                ItemStack item = new ItemStack(signShop.getMaterial(), signShop.getAmount());
                                price = applySeasonalPricing(player, price, item, false);
                                // sellExpTypeHandler removes the bundle and pays in levels or
                                // points according to the sign's isLevel setting.
                                sellExpTypeHandler(player, price, item, signShop.getEcoType(), signShop.getAmount(), signShop.isLevel());
                                if (!handled) return;
                                logSignTransaction(player, item, price, signShop.isLevel() ? "EXP Levels" : "EXP Points", false, signShop);
                                SoundUtils.playSnd(player, "sell");
                            }
                            case SELL_ALL -> {
                                if (signShop.getSellPrice() == null) return;
                                // Here the rounding happens on the per-unit price. A bundle of 16
                                // selling for 8 experience gives Math.round(0.5) = 1 per item, so
                                // 40 items are priced at 40 before seasons.
                                double unitPrice = computePrice(signShop, SELL, multiplier, true, true);
                                List<Object> check = checkAtLeast(player, new ItemStack(signShop.getMaterial(), 1), 2400);
                                int amount = Integer.parseInt(check.get(1).toString());

                                if (amount == 0) {
                                    player.sendMessage(format(Message.ITEM_NOT_FOUND.getMsg()
                                            .replace("%materialType%", signShop.getMaterial().toString().toLowerCase().replaceAll("_", " "))));
                                    return;
                                }

                                ItemStack item = new ItemStack(signShop.getMaterial(), amount);
                                double totalPrice = applySeasonalPricing(player, unitPrice * amount, item, false);
                                sellExpTypeHandler(player, totalPrice, new ItemStack(signShop.getMaterial(), 1), signShop.getEcoType(), amount, signShop.isLevel());
                                if (!handled) return;
                                logSignTransaction(player, item, totalPrice, signShop.isLevel() ? "EXP Levels" : "EXP Points", false, signShop);
                                SoundUtils.playSnd(player, "sellall");
                            }
                        }
                    }
                }
            }
            // Admin shops accept all three actions; each one follows the same path as its
            // counterpart on the buy-only and sell-only admin signs above.
            case ADMIN_SHOP -> {
                switch (signShop.getEcoType()) {
                    case VAULT -> {
                        switch (signAction) {
                            case BUY -> {
                                if (signShop.getBuyPrice() == null) return;
                                double price = computePrice(signShop, signAction, multiplier, false, false);
                                ItemStack item = new ItemStack(signShop.getMaterial(), signShop.getAmount());
                                price = applySeasonalPricing(player, price, item, true);
                                ecoTypeHandler(player, price, item, signShop.getEcoType(), signShop.getAmount());
                                if (!handled) return;
                                logSignTransaction(player, item, price, "Vault", true, signShop);
                                SoundUtils.playSnd(player, "buy");
                            }
                            case SELL -> {
                                if (signShop.getSellPrice() == null) return;
                                double price = computePrice(signShop, signAction, multiplier, false, false);
                                ItemStack item = new ItemStack(signShop.getMaterial(), signShop.getAmount());
                                price = applySeasonalPricing(player, price, item, false);
                                sellEcoTypeHandler(player, price, item, signShop.getEcoType(), signShop.getAmount());
                                if (!handled) return;
                                logSignTransaction(player, item, price, "Vault", false, signShop);
                                SoundUtils.playSnd(player, "sell");
                            }
                            case SELL_ALL -> {
                                if (signShop.getSellPrice() == null) return;
                                double unitPrice = computePrice(signShop, SELL, multiplier, true, false);
                                List<Object> check = checkAtLeast(player, new ItemStack(signShop.getMaterial(), 1), 2400);
                                int amount = Integer.parseInt(check.get(1).toString());

                                if (amount == 0) {
                                    player.sendMessage(format(Message.ITEM_NOT_FOUND.getMsg()
                                            .replace("%materialType%", signShop.getMaterial().toString().toLowerCase().replaceAll("_", " "))));
                                    return;
                                }

                                ItemStack item = new ItemStack(signShop.getMaterial(), amount);
                                double totalPrice = applySeasonalPricing(player, unitPrice * amount, item, false);
                                sellEcoTypeHandler(player, totalPrice, new ItemStack(signShop.getMaterial(), 1), signShop.getEcoType(), amount);
                                if (!handled) return;
                                logSignTransaction(player, item, totalPrice, "Vault", false, signShop);
                                SoundUtils.playSnd(player, "sellall");
                            }
                        }
                    }
                    // Experience admin shop: the same three paths as the Vault case, charging or
                    // paying levels or points instead of money.
                    case EXP -> {
                        switch (signAction) {
                            case BUY -> {
                                if (signShop.getBuyPrice() == null) return;
                                double price = computePrice(signShop, signAction, multiplier, false, true);
                                ItemStack item = new ItemStack(signShop.getMaterial(), signShop.getAmount());
                                price = applySeasonalPricing(player, price, item, true);
                                expTypeHandler(player, price, item, signShop.getEcoType(), signShop.getAmount(), signShop.isLevel());
                                if (!handled) return;
                                logSignTransaction(player, item, price, signShop.isLevel() ? "EXP Levels" : "EXP Points", true, signShop);
                                SoundUtils.playSnd(player, "buy");
                            }
                            case SELL -> {
                                if (signShop.getSellPrice() == null) return;
                                double price = computePrice(signShop, signAction, multiplier, false, true);
                                ItemStack item = new ItemStack(signShop.getMaterial(), signShop.getAmount());
                                price = applySeasonalPricing(player, price, item, false);
                                sellExpTypeHandler(player, price, item, signShop.getEcoType(), signShop.getAmount(), signShop.isLevel());
                                if (!handled) return;
                                logSignTransaction(player, item, price, signShop.isLevel() ? "EXP Levels" : "EXP Points", false, signShop);
                                SoundUtils.playSnd(player, "sell");
                            }
                            case SELL_ALL -> {
                                if (signShop.getSellPrice() == null) return;
                                double unitPrice = computePrice(signShop, SELL, multiplier, true, true);
                                List<Object> check = checkAtLeast(player, new ItemStack(signShop.getMaterial(), 1), 2400);
                                int amount = Integer.parseInt(check.get(1).toString());

                                if (amount == 0) {
                                    player.sendMessage(format(Message.ITEM_NOT_FOUND.getMsg()
                                            .replace("%materialType%", signShop.getMaterial().toString().toLowerCase().replaceAll("_", " "))));
                                    return;
                                }

                                ItemStack item = new ItemStack(signShop.getMaterial(), amount);
                                double totalPrice = applySeasonalPricing(player, unitPrice * amount, item, false);
                                sellExpTypeHandler(player, totalPrice, new ItemStack(signShop.getMaterial(), 1), signShop.getEcoType(), amount, signShop.isLevel());
                                if (!handled) return;
                                logSignTransaction(player, item, totalPrice, signShop.isLevel() ? "EXP Levels" : "EXP Points", false, signShop);
                                SoundUtils.playSnd(player, "sellall");
                            }
                        }
                    }
                }
            }
            // Player shops trade against the owner's container. A shop missing its container or
            // owner is ignored, and the owner clicking their own sign does nothing.
            case PLAYER_SHOP, PLAYER_BUY, PLAYER_SELL -> {
                if (signShop.getContainerLocation() == null || signShop.getOwner() == null) return;
                if (player.getUniqueId().equals(signShop.getOwner())) return;

                // BUY goes to parseBuy and SELL to parseSell, each only when the matching price is
                // set. SELL_ALL has no player-shop handling and ends with no message.
                switch (signAction) {
                    case BUY -> {
                        if (signShop.getBuyPrice() == null) return;
                        parseBuy(player, signShop);
                    }
                    case SELL -> {
                        if (signShop.getSellPrice() == null) return;
                        parseSell(player, signShop);
                    }
                    case SELL_ALL -> {}
                }
            }
            case FREE -> {
                // A free sign needs a stored item or a material. The stored ItemStack takes
                // priority over the material for both the title and the contents.
                if (signShop.getItemStack() == null && signShop.getMaterial() == null) return;
                // The inventory has getRows() * 9 slots. The title is the SignLoad free title with
                // %material% replaced by the material name, underscores turned into spaces.
                Inventory inv = Bukkit.createInventory(null, signShop.getRows() * 9,
                        format(infiniteShops.getManager(SignLoad.class).getFreeTitle()
                                .replace("%material%", (signShop.getItemStack() != null
                                        ? signShop.getItemStack().getType()
                                        : signShop.getMaterial()).toString().replaceAll("_", " "))));

                // The stored stack is cloned before its amount is changed, so the sign's own
                // ItemStack keeps its amount.
                ItemStack item = signShop.getItemStack() == null
                        ? new ItemStack(signShop.getMaterial())
                        : signShop.getItemStack().clone();
                // Every slot gets a full stack: with 3 rows and a material that stacks to 64, the
                // player sees 27 stacks of 64.
                item.setAmount(item.getMaxStackSize());
                for (int i = 0; i < inv.getSize(); i++) {
                    inv.setItem(i, item);
                }
                player.openInventory(inv);
                // Free signs log the filled stack at price 0 with currency None.
                logSignTransaction(player, item, 0, "None", true, signShop);
                SoundUtils.playSnd(player, "buy");
            }
            case DISPOSAL -> {
                // Disposal signs only open the inventory that SignShopDisposal builds for this
                // player; nothing is priced or logged here.
                player.openInventory(infiniteShops.getManager(SignShopDisposal.class).getDisposal(player));
                SoundUtils.playSnd(player, "open");
            }
        }
    }

    /**
     * Fills %signType% and %action% through sendMessage's "key;value" argument form, both in lower
     * case.
     */
    private void sendUnsupported(Player player, SignType signType, SignAction action) {
        sendMessage(player, Message.UNSUPPORTED_ACTION, "%signType%;" + signType.toString().toLowerCase(), "%action%;" + action.toString().toLowerCase());
    }

    /**
     * Checks run in order: a held item that is not air, a configured enchantment and level, the
     * level already on the item, then whether the enchantment fits the item. Every failure except
     * the missing configuration sends its own message.
     */
    private boolean canEnchant(Player player, SignShop shop, @Nullable ItemStack item) {
        if (item == null || item.getType() == AIR) {
            sendMessage(player, ENCHANT_INVALID_ITEM);
            return false;
        }

        if (shop.getEnchantment() == null || shop.getEnchantmentLevel() == null)
            return false;

        // An item already holding the enchantment at the same or a higher level is refused. With
        // Sharpness 3 on a sword, a level 2 sign is refused and a level 4 sign is allowed, which
        // replaces the level.
        if (item.getEnchantments().containsKey(shop.getEnchantment()) && item.getEnchantmentLevel(shop.getEnchantment()) >= shop.getEnchantmentLevel()) {
            sendMessage(player, ENCHANT_ALREADY_ON_ITEM);
            return false;
        }

        // canEnchantItem is skipped when the sign allows illegal item stacks, so such a sign can
        // put its enchantment on any non-air item.
        if (!shop.allowEnchantIllegalItemStack() && !shop.getEnchantment().canEnchantItem(item)) {
            sendMessage(player, ENCHANT_CANT_APPLY);
            return false;
        }

        return true;
    }

    /**
     * Runs each command once in list order; a null command list or null executor does nothing.
     */
    private void dispatchCommands(SignShop signShop, Player player) {
        if (signShop.getCommands() == null || signShop.getCommandExecutor() == null)
            return;

        for (String c : signShop.getCommands()) {
            String cmd = c.replace("%player%", player.getName());

            // An executor of "player", in any letter case, runs the command as the clicking
            // player; any other value runs it from the console.
            if ("player".equalsIgnoreCase(signShop.getCommandExecutor())) {
                Bukkit.getServer().dispatchCommand(player, cmd);
            } else {
                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd);
            }
        }
    }

    /**
     * BUY divides the stored buy price by mult[1]; SELL multiplies the sell price by mult[0] and,
     * when perUnitSell is set, divides by the sign amount. isExp rounds the result with
     * Math.round. A buy price of 100 with mult[1] = 2 gives 50; a sell price of 9 for 4 items with
     * mult[0] = 1.5 gives 13.5, or 3.375 per unit, which rounds to 3 for experience.
     */
    private double computePrice(SignShop shop, SignAction action, double[] mult, boolean perUnitSell, boolean isExp) {
        double price;
        if (action == BUY) {
            // The stored price is unboxed here; every caller in this class checks getBuyPrice or
            // getSellPrice for null before calling.
            price = shop.getBuyPrice();
            price /= mult[1];
        } else {
            price = shop.getSellPrice();
            price *= mult[0];
            if (perUnitSell) price /= shop.getAmount();
        }

        if (isExp) price = Math.round(price);
        return price;
    }

    /**
     * The seasonal adjustment is used only when the integration exists, reports itself enabled and
     * an item is given; isBuying is passed through so the integration knows which side of the
     * trade the price belongs to.
     */
    private double applySeasonalPricing(Player player, double price, ItemStack item, boolean isBuying) {
        if (seasonsIntegration != null && seasonsIntegration.isEnabled() && item != null) {
            return seasonsIntegration.applySeasonalPricing(player, price, item, isBuying);
        }
        return price;
    }

    /**
     * Shops with an owner are logged as player-shop trades, with the owner passed along and named
     * in the shop text as "Sign Shop (Owner: <name>)"; admin signs get plain buy or sell entries.
     */
    private void logSignTransaction(Player player, ItemStack item, double price, String currency, boolean isBuy, SignShop signShop) {
        if (transactionLogger == null) return;

        String shopInfo = "Sign Shop";
        org.bukkit.OfflinePlayer shopOwner = null;
        if (signShop.getOwner() != null) {
            shopOwner = Bukkit.getOfflinePlayer(signShop.getOwner());
            shopInfo += " (Owner: " + shopOwner.getName() + ")";
        }

        // A null item is logged as one command block, so the logger never receives a null stack.
        if (item == null) {
            item = new ItemStack(Material.COMMAND_BLOCK, 1);
        }

        if (isBuy) {
            if (shopOwner != null) {
                transactionLogger.logPlayerShopBuy(player, shopOwner, item, price, currency, shopInfo);
            } else {
                transactionLogger.logBuy(player, item, price, currency, shopInfo);
            }
        } else {
            if (shopOwner != null) {
                transactionLogger.logPlayerShopSell(player, shopOwner, item, price, currency, shopInfo);
            } else {
                transactionLogger.logSell(player, null, item, price, currency, shopInfo);
            }
        }
    }

    /**
     * Returns the offhand item when it is not air, otherwise the main-hand item, which may itself
     * be air; null comes back only when the player has no equipment.
     */
    @Nullable
    private ItemStack getItemStack(Player player) {
        ItemStack itemStack = null;
        if (player.getEquipment() == null) return itemStack;
        if (player.getEquipment().getItemInOffHand().getType() != AIR) {
            itemStack = player.getEquipment().getItemInOffHand();
        } else {
            itemStack = player.getEquipment().getItemInMainHand();
        }
        return itemStack;
    }

    /**
     * Vault sell for admin signs: checkAtLeast decides whether the player holds enough, the
     * failure message depends on whether none or only some were found, and on success
     * withdrawItemsAndGive is given the unit price price / amount.
     */
    private void sellEcoTypeHandler(Player player, double price, ItemStack itemStack, EcoType ecoType, int amount) {
        List<Object> check = checkAtLeast(player, itemStack, amount);

        if (!Boolean.parseBoolean(String.valueOf(check.get(0)))) {
            int count = Integer.parseInt(check.get(1).toString());
            if (count == 0) {
                sendMessage(player, Message.ITEM_NOT_FOUND, "%materialType%;" + Parser.parseMaterial(itemStack.getType()));
            } else {
                // The shortfall is the amount needed minus what was counted; needing 16 and
                // holding 10 reports 6.
                sendMessage(player, Message.ECONOMY_NOT_ENOUGH_ITEM,
                        "%amount%;" + amount,
                        "%type%;" + Parser.parseMaterial(itemStack.getType()),
                        "%short%;" + (amount - Integer.parseInt(String.valueOf(check.get(1)))));
            }
            return;
        }

        // The unit price is multiplied back by the number actually removed, so a total of 20 for
        // 40 items is passed as 0.5 per unit.
        withdrawItemsAndGive(player, price / amount, itemStack, ecoType, amount, null);
        handled = true;
    }

    /**
     * Player sells to a shop owner, in this order: container space, player stock, owner payment,
     * then item transfer. The price is the sign's sell price as stored, with no multipliers or
     * seasonal pricing, and the owner pays it.
     */
    private void parseSell(Player player, SignShop signShop) {
        if (signShop.getOwner() == null || signShop.getContainerLocation() == null)
            return;
        if (signShop.getMaterial() == null)
            return;
        if (signShop.getEcoType() == null)
            return;

        // The block at the container location must be a Container; otherwise this cast throws
        // ClassCastException.
        Container container = (Container) signShop.getContainerLocation().getBlock().getState();
        OfflinePlayer owner = Bukkit.getOfflinePlayer(signShop.getOwner());
        ItemStack itemStack = new ItemStack(signShop.getMaterial(), signShop.getAmount());
        // Index 0 of checkContainer is the free room for this item; the sale stops when that is
        // less than one bundle.
        List<Object> check = checkContainer(container.getInventory(), itemStack);

        if (Integer.parseInt(check.get(0).toString()) < signShop.getAmount()) {
            sendMessage(player, Message.CONTAINER_OF_NOT_ENOUGH_SPACE,
                    "%owner%;" + owner.getName(),
                    "%status%;" + (owner.isOnline() ? Message.STATUS_ONLINE.getMsg() : Message.STATUS_OFFLINE.getMsg()));
            return;
        }

        // The player's stock is counted with the same metadata-lenient matching used for admin
        // sells.
        List<Object> checkPlayer = checkAtLeast(player, itemStack, signShop.getAmount());
        if (!Boolean.parseBoolean(String.valueOf(checkPlayer.get(0)))) {
            int count = Integer.parseInt(checkPlayer.get(1).toString());
            if (count == 0) {
                sendMessage(player, Message.ITEM_NOT_FOUND, "%materialType%;" + Parser.parseMaterial(signShop.getMaterial()));
            } else {
                sendMessage(player, Message.ECONOMY_NOT_ENOUGH_ITEM,
                        "%type%;" + Parser.parseMaterial(signShop.getMaterial()),
                        "%amount%;" + signShop.getAmount(),
                        "%short%;" + (signShop.getAmount() - count));
            }
            return;
        }

        assert signShop.getSellPrice() != null;
        switch (signShop.getEcoType()) {
            case VAULT -> {
                // Vault: the owner must afford the price, money moves from owner to player, and a
                // failure returns before any items move.
                double price = signShop.getSellPrice();
                if (infiniteShops.getEconomyHandler().hasMoney(owner.getUniqueId(), price)) {
                    infiniteShops.getEconomyHandler().withdraw(owner.getUniqueId(), price);
                    infiniteShops.getEconomyHandler().deposit(player, price);
                    sendMessage(player, Message.ITEM_SOLD, signShop.getEcoType(), "%amount%;" + signShop.getAmount(),
                            "%item%;" + Parser.parseMaterial(signShop.getMaterial()),
                            "%price%;" + price);
                    SoundUtils.playSnd(player, "sell");
                } else {
                    sendMessage(player, Message.OWNER_NOT_ENOUGH_MONEY);
                    return;
                }
            }
            case EXP -> {
                // Experience sells need the owner online, because the owner's levels or points are
                // read and changed on the live Player.
                if (!owner.isOnline()) {
                    sendMessage(player, EXP_SHOP_OWNER_OFFLINE,
                            "%owner%;" + owner.getName(),
                            "%status%;" + Message.STATUS_OFFLINE.getMsg());
                    return;
                }

                // "%.0f" rounds half up, so a stored price of 2.5 becomes 3 before the text is
                // parsed back to an int.
                int price = Integer.parseInt(String.format("%.0f", signShop.getSellPrice()));
                if (signShop.isLevel()) {
                    int ownerLevel = Objects.requireNonNull(owner.getPlayer()).getLevel();

                    if (ownerLevel < price) {
                        sendMessage(player, Message.OWNER_NOT_ENOUGH_EXP, signShop.getEcoType(),
                                "%type%;" + "%L%",
                                "%amount%;" + price,
                                "%owner%;" + owner.getName(),
                                "%short%;" + (price - ownerLevel));
                        return;
                    }
                    // Level mode moves whole levels straight from the owner to the seller.
                    owner.getPlayer().setLevel(ownerLevel - price);
                    player.setLevel(player.getLevel() + price);
                    sendMessage(player, Message.ITEM_SOLD, signShop.getEcoType(),
                            "%amount%;" + signShop.getAmount(),
                            "%item%;" + Parser.parseMaterial(signShop.getMaterial()),
                            "%price%;" + price,
                            "%ecoType%;" + "%L%%ecoType%");
                } else {
                    ExperienceManager ownerExpManager = new ExperienceManager(owner.getPlayer());
                    if (ownerExpManager.getTotalExperience() < price) {
                        sendMessage(player, Message.OWNER_NOT_ENOUGH_EXP, signShop.getEcoType(),
                                "%type%;" + "%P%",
                                "%amount%;" + price,
                                "%owner%;" + owner.getName(),
                                "%short%;" + (price - ownerExpManager.getTotalExperience()));
                        return;
                    }
                    // Point mode moves raw experience points through two ExperienceManager
                    // instances, one for each player.
                    ownerExpManager.setTotalExperience(ownerExpManager.getTotalExperience() - price);
                    ExperienceManager expManager = new ExperienceManager(player);
                    expManager.setTotalExperience(expManager.getTotalExperience() + price);

                    sendMessage(player, Message.ITEM_SOLD, signShop.getEcoType(),
                            "%amount%;" + signShop.getAmount(),
                            "%item%;" + Parser.parseMaterial(signShop.getMaterial()),
                            "%price%;" + price,
                            "%ecoType%;" + "%P%%ecoType%");
                }
                SoundUtils.playSnd(player, "sell");
            }
        }

        // Items are removed only after payment has succeeded. The removal loop matches stacks
        // as the stock check counted them and stops once the bundle amount is reached.
        AtomicInteger amountRemoved = new AtomicInteger();
        // AtomicInteger lets the lambda keep a running total. With a bundle of 10 and matching
        // stacks of 6 and 8, the first stack is emptied and the second drops to 4.
        Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull).forEach(i -> {
            if (amountRemoved.get() >= signShop.getAmount()) return;

            if (i.isSimilar(itemStack) || matchesIgnoringMeta(i, itemStack)) {
                if (amountRemoved.get() + i.getAmount() > signShop.getAmount()) {
                    i.setAmount(i.getAmount() - (signShop.getAmount() - amountRemoved.get()));
                    amountRemoved.set(amountRemoved.get() + (signShop.getAmount() - amountRemoved.get()));
                } else {
                    amountRemoved.set(amountRemoved.get() + i.getAmount());
                    i.setAmount(0);
                }
            }
        });

        // The container receives a fresh stack of the bundle amount; anything that does not fit is
        // dropped naturally at the player's location.
        HashMap<Integer, ItemStack> leftover = container.getInventory().addItem(itemStack);
        leftover.values().forEach(l -> player.getWorld().dropItemNaturally(player.getLocation(), l));
    }

    /**
     * Player buys from a shop owner's container, in this order: container stock, buyer payment and
     * owner credit, delivery to the buyer, then removal from the container. The price is the
     * sign's stored buy price, with no multipliers or seasonal pricing.
     */
    private void parseBuy(Player player, SignShop signShop) {
        if (signShop.getOwner() == null || signShop.getContainerLocation() == null)
            return;
        if (signShop.getMaterial() == null)
            return;
        if (signShop.getEcoType() == null)
            return;

        Container container = (Container) signShop.getContainerLocation().getBlock().getState();
        OfflinePlayer owner = Bukkit.getOfflinePlayer(signShop.getOwner());
        ItemStack itemStack = new ItemStack(signShop.getMaterial(), signShop.getAmount());
        // The container count uses isSimilar only, without the metadata leniency applied to player
        // inventories.
        List<Object> check = checkAtLeast(container.getInventory(), itemStack, signShop.getAmount());

        if (!Boolean.parseBoolean(String.valueOf(check.get(0)))) {
            int count = Integer.parseInt(check.get(1).toString());
            // An empty container and a partly stocked one get different messages; the partial one
            // names the owner, whether they are online, and how many items are missing.
            if (count == 0) {
                sendMessage(player, Message.CONTAINER_EMPTY);
            } else {
                sendMessage(player, Message.CONTAINER_NOT_ENOUGH,
                        "%owner%;" + owner.getName(),
                        "%status%;" + (owner.isOnline() ? Message.STATUS_ONLINE.getMsg() : Message.STATUS_OFFLINE.getMsg()),
                        "%short%;" + (signShop.getAmount() - count),
                        "%material%;" + Parser.parseMaterial(signShop.getMaterial()));
            }
            return;
        }

        assert signShop.getBuyPrice() != null;
        switch (signShop.getEcoType()) {
            case VAULT -> {
                double price = signShop.getBuyPrice();
                // The buyer pays first and the owner is credited by UUID; on a short balance the
                // rounded price and shortfall are reported and nothing moves.
                if (infiniteShops.getEconomyHandler().hasMoney(player, price)) {
                    infiniteShops.getEconomyHandler().withdraw(player, price);
                    infiniteShops.getEconomyHandler().deposit(owner.getUniqueId(), price);
                    sendMessage(player, Message.ECONOMY_MONEY_TAKEN, signShop.getEcoType(),
                            "%materialType%;" + Parser.parseMaterial(itemStack.getType()),
                            "%amount%;" + signShop.getAmount(),
                            "%price%;" + round(price));
                    SoundUtils.playSnd(player, "buy");
                } else {
                    sendMessage(player, Message.ECONOMY_NOT_ENOUGH_MONEY,
                            signShop.getEcoType(),
                            "%money%;" + round(price),
                            "%short%;" + round(price - infiniteShops.getEconomyHandler().balance(player)));
                    return;
                }
            }
            case EXP -> {
                // The stored buy price is rounded half up to an int, the same way parseSell rounds
                // its price.
                int price = Integer.parseInt(String.format("%.0f", signShop.getBuyPrice()));
                if (signShop.isLevel()) {
                    int playerLevel = player.getLevel();

                    if (playerLevel < price) {
                        sendMessage(player, Message.ECONOMY_NOT_ENOUGH_EXPERIENCE, signShop.getEcoType(),
                                "%price%;" + price,
                                "%short%;" + (price - playerLevel),
                                "%ecoType%;" + "%L%%ecoType%");
                        return;
                    }

                    player.setLevel(playerLevel - price);
                    sendMessage(player, Message.ECONOMY_EXPERIENCE_TAKEN, signShop.getEcoType(),
                            "%amount%;" + signShop.getAmount(),
                            "%materialType%;" + Parser.parseMaterial(signShop.getMaterial()),
                            "%price%;" + price,
                            "%ecoType%;" + "%L%%ecoType%");

                    // An online owner receives the levels at once; an offline owner's share goes
                    // to the SQLite handler with true marking levels, while the point branch below
                    // passes false.
                    if (owner.isOnline()) {
                        Objects.requireNonNull(owner.getPlayer()).setLevel(owner.getPlayer().getLevel() + price);
                    } else {
                        infiniteShops.getSqLiteHandler().addExp(owner.getUniqueId(), price, true);
                    }
                    SoundUtils.playSnd(player, "buy");
                } else {
                    ExperienceManager expManager = new ExperienceManager(player);

                    if (expManager.getTotalExperience() < price) {
                        sendMessage(player, Message.ECONOMY_NOT_ENOUGH_EXPERIENCE, signShop.getEcoType(),
                                "%price%;" + price,
                                "%short%;" + (price - expManager.getTotalExperience()),
                                "%ecoType%;" + "%P%%ecoType%");
                        return;
                    }

                    expManager.setTotalExperience(expManager.getTotalExperience() - price);
                    sendMessage(player, Message.ECONOMY_EXPERIENCE_TAKEN,
                            "%amount%;" + signShop.getAmount(),
                            "%materialType%;" + Parser.parseMaterial(signShop.getMaterial()),
                            "%price%;" + price,
                            "%ecoType%;" + "%P%%ecoType%");

                    if (owner.isOnline()) {
                        ExperienceManager ownerExpManager = new ExperienceManager(owner.getPlayer());
                        ownerExpManager.setTotalExperience(ownerExpManager.getTotalExperience() + price);
                    } else {
                        infiniteShops.getSqLiteHandler().addExp(owner.getUniqueId(), price, false);
                    }
                    SoundUtils.playSnd(player, "buy");
                }
            }
        }

        // firstEmpty only detects a completely full inventory. Any leftover from addItem is
        // dropped at the player's feet.
        if (player.getInventory().firstEmpty() == -1) {
            player.getWorld().dropItem(player.getLocation(), itemStack);
        } else {
            player.getInventory().addItem(itemStack).values().forEach(l -> player.getWorld().dropItem(player.getLocation(), l));
        }

        // Removes the bundle from the container by counting down from the bundle size; with 10
        // owed and matching stacks of 4 and 64, the first stack is emptied and the second drops to
        // 58.
        AtomicInteger amount = new AtomicInteger(itemStack.getAmount());
        Arrays.stream(container.getInventory().getContents()).filter(Objects::nonNull).forEach(m -> {
            if (amount.get() == 0) return;

            if (itemStack.isSimilar(m)) {
                if (m.getAmount() > amount.get()) {
                    m.setAmount(m.getAmount() - amount.get());
                    amount.set(0);
                } else {
                    amount.addAndGet(-m.getAmount());
                    m.setAmount(0);
                }
            }
        });
    }

    /**
     * Same flow as sellEcoTypeHandler, except that isLevel is passed on so the payout is made in
     * levels or points.
     */
    private void sellExpTypeHandler(Player player, double price, ItemStack itemStack, EcoType ecoType, int amount, boolean isLevel) {
        List<Object> check = checkAtLeast(player, itemStack, amount);

        if (!Boolean.parseBoolean(String.valueOf(check.get(0)))) {
            int count = Integer.parseInt(check.get(1).toString());
            if (count == 0) {
                sendMessage(player, Message.ITEM_NOT_FOUND, "%materialType%;" + Parser.parseMaterial(itemStack.getType()));
            } else {
                sendMessage(player, Message.ECONOMY_NOT_ENOUGH_ITEM,
                        "%amount%;" + amount,
                        "%type%;" + Parser.parseMaterial(itemStack.getType()),
                        "%short%;" + (amount - Integer.parseInt(String.valueOf(check.get(1)))));
            }
            return;
        }

        withdrawItemsAndGive(player, price / amount, itemStack, ecoType, amount, isLevel);
        handled = true;
    }

    /**
     * Takes up to amount matching items from the player by lowering the amounts of the stacks
     * returned by getContents, counting exact isSimilar matches and, when the setting allows,
     * metadata-lenient matches. It then pays the per-unit price times the number removed.
     */
    private void withdrawItemsAndGive(Player player, Double price, ItemStack itemStack, EcoType ecoType, int amount, @Nullable Boolean isLevel) {
        AtomicInteger amountRemoved = new AtomicInteger();
        Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull).forEach(i -> {
            if (amountRemoved.get() >= amount)
                return;

            // A stack larger than what is still owed is reduced by the remainder; otherwise it is
            // emptied and its whole amount added to the total, so removal never exceeds amount.
            if (i.isSimilar(itemStack)) {
                if (amountRemoved.get() + i.getAmount() > amount) {
                    i.setAmount(i.getAmount() - (amount - amountRemoved.get()));
                    amountRemoved.set(amountRemoved.get() + (amount - amountRemoved.get()));
                } else {
                    amountRemoved.set(amountRemoved.get() + i.getAmount());
                    i.setAmount(0);
                }
            } else {
                // This mirrors the metadata leniency in checkAtLeast, so the removal matches what
                // the earlier count accepted, including its custom model data rule.
                if (matchesIgnoringMeta(i, itemStack)) {
                    if (amountRemoved.get() + i.getAmount() > amount) {
                        i.setAmount(i.getAmount() - (amount - amountRemoved.get()));
                        amountRemoved.set(amountRemoved.get() + (amount - amountRemoved.get()));
                    } else {
                        amountRemoved.set(amountRemoved.get() + i.getAmount());
                        i.setAmount(0);
                    }
                }
            }
        });

        if (ecoType == EcoType.VAULT) {
            // The Vault payout is the rounded unit price times the items removed; 0.5 per item for
            // 40 items deposits 20.
            double sellPrice = round(price * amountRemoved.get());

            sendMessage(player, Message.ITEM_TAKEN, ecoType,
                    "%price%;" + sellPrice,
                    "%amount%;" + amountRemoved.get(),
                    "%materialType%;" + Parser.parseMaterial(itemStack.getType()));
            infiniteShops.getEconomyHandler().deposit(player, sellPrice);
        } else if (ecoType == EcoType.EXP) {
            // The experience payout is rounded half up to a whole number, so 1.5 per item for 3
            // items gives 4.5, paid as 5.
            int sellPrice = Integer.parseInt(String.format("%.0f", price * amountRemoved.get()));

            sendMessage(player, Message.ITEM_TAKEN, ecoType,
                    "%price%;" + sellPrice,
                    "%amount%;" + amountRemoved.get(),
                    "%materialType%;" + Parser.parseMaterial(itemStack.getType()),
                    "%ecoType%;" + (isLevel != null && isLevel ? "%L%%ecoType%" : (isLevel != null ? "%P%%ecoType%" : "")));

            // A null isLevel leaves %ecoType% blank and adds no experience; true adds levels and
            // false adds points through ExperienceManager.
            if (isLevel != null && isLevel) {
                player.setLevel(player.getLevel() + sellPrice);
            } else if (isLevel != null) {
                ExperienceManager expManager = new ExperienceManager(player);
                expManager.setTotalExperience(expManager.getTotalExperience() + sellPrice);
            }
        }
    }

    /**
     * Vault buy for admin signs: it checks the balance, withdraws, sets handled, delivers the
     * stack and confirms. A short balance sends the rounded shortfall and leaves handled false.
     */
    private void ecoTypeHandler(Player player, double price, ItemStack itemStack, EcoType ecoType, int amount) {
        if (!infiniteShops.getEconomyHandler().hasMoney(player, price)) {
            sendMessage(player, Message.ECONOMY_NOT_ENOUGH_MONEY, ecoType,
                    "%short%;" + round(getShort(price, infiniteShops.getEconomyHandler().balance(player))),
                    "%money%;" + round(price));
            return;
        }

        infiniteShops.getEconomyHandler().withdraw(player, price);
        // handled is set right after the withdrawal; the delivery below cannot fail, since
        // anything that does not fit is dropped on the ground.
        handled = true;
        // A full inventory drops the whole stack at the player's feet; otherwise addItem takes
        // what fits and any leftover is dropped.
        if (player.getInventory().firstEmpty() == -1) {
            player.getWorld().dropItem(player.getLocation(), itemStack);
        } else {
            player.getInventory().addItem(itemStack).values().forEach(l -> player.getWorld().dropItem(player.getLocation(), l));
        }
        sendMessage(player, Message.ECONOMY_MONEY_TAKEN, ecoType,
                "%amount%;" + amount,
                "%materialType%;" + Parser.parseMaterial(itemStack.getType()),
                "%price%;" + round(price));
    }

    /**
     * Experience buy for admin signs. The double price is compared directly with the level or
     * point total, and the subtraction is cast to int, which truncates; level 10 minus a price of
     * 3.7 leaves level 6.
     */
    private void expTypeHandler(Player player, double price, ItemStack itemStack, EcoType ecoType, int amount, boolean isLevel) {
        if (isLevel) {
            int playerLevel = player.getLevel();
            if (playerLevel < price) {
                sendMessage(player, Message.ECONOMY_NOT_ENOUGH_EXPERIENCE, ecoType,
                        "%price%;" + String.format("%.0f", price),
                        "%short%;" + String.format("%.0f", price - playerLevel),
                        "%ecoType%;" + "%L%%ecoType%");
                return;
            }
            player.setLevel((int) (playerLevel - price));
        } else {
            ExperienceManager expManager = new ExperienceManager(player);
            if (expManager.getTotalExperience() < price) {
                sendMessage(player, Message.ECONOMY_NOT_ENOUGH_EXPERIENCE, ecoType,
                        "%price%;" + String.format("%.0f", price),
                        "%short%;" + String.format("%.0f", price - expManager.getTotalExperience()),
                        "%ecoType%;" + "%P%%ecoType%");
                return;
            }
            expManager.setTotalExperience((int) (expManager.getTotalExperience() - price));
        }
        handled = true;
        if (player.getInventory().firstEmpty() == -1) {
            player.getWorld().dropItem(player.getLocation(), itemStack);
        } else {
            player.getInventory().addItem(itemStack).values().forEach(l -> player.getWorld().dropItem(player.getLocation(), l));
        }
        // The confirmation shows the price formatted with "%.0f" and puts %L% or %P% ahead of
        // %ecoType% to match the mode used above.
        sendMessage(player, Message.ECONOMY_EXPERIENCE_TAKEN, ecoType,
                "%amount%;" + amount,
                "%materialType%;" + Parser.parseMaterial(itemStack.getType()),
                "%price%;" + String.format("%.0f", price),
                "%ecoType%;" + (isLevel ? "%L%" : "%P%") + "%ecoType%");
    }

    /**
     * Shortfall as required minus owned; a price of 30 against a balance of 12 gives 18, and a
     * negative result would mean the player could afford it.
     */
    private double getShort(double amountRequired, double amountOwned) {
        return (amountOwned - amountRequired) * -1.0D;
    }

    /**
     * True only when ignore-metadata-on-sell is enabled, the materials match, and the stack either
     * has no meta, or Parser.hasCustomModelData() is false, or the stack carries no custom model
     * data. Both sell removal loops use it after an isSimilar miss.
     */
    private boolean matchesIgnoringMeta(ItemStack i, ItemStack item) {
        return (boolean) infiniteShops.getSettings().getConfigValue("shop.ignore-metadata-on-sell", Boolean.class)
                && (!i.hasItemMeta() || i.getItemMeta() == null || !hasCustomModelData() || !i.getItemMeta().hasCustomModelData())
                && i.getType().equals(item.getType());
    }

    // Returns [whether the player holds at least 'amount', counted amount]
    private List<Object> checkAtLeast(Player player, ItemStack itemStack, int amount) {
        // The template is cloned before setAmount, so the caller's stack keeps its own amount.
        ItemStack item = itemStack.clone();
        item.setAmount(1);
        int size = 0;

        for (ItemStack i : player.getInventory().getContents()) {
            if (i != null) {
                if (i.isSimilar(item)) {
                    size += i.getAmount();
                } else {
                    // On an isSimilar miss, the metadata setting picks the fallback. When it is
                    // on, any same-material stack counts unless the custom model data rule
                    // excludes it. When it is off, only an ItemsAdder CustomStack whose custom
                    // model data equals the template's counts.
                    if ((boolean) infiniteShops.getSettings().getConfigValue("shop.ignore-metadata-on-sell", Boolean.class)) {
                        if (!i.hasItemMeta() || i.getItemMeta() == null || !hasCustomModelData() || !i.getItemMeta().hasCustomModelData()) {
                            if (i.getType().equals(item.getType())) {
                                size += i.getAmount();
                            }
                        }
                    } else {
                        if (CustomStack.byItemStack(i) != null && hasCustomModelData() && item.getItemMeta() != null &&
                                item.getItemMeta().hasCustomModelData() &&
                                CustomStack.byItemStack(i).getItemStack().getItemMeta().getCustomModelData() ==
                                        item.getItemMeta().getCustomModelData()) {
                            size += i.getAmount();
                        }
                    }
                }
            }
        }

        // The list holds a Boolean then an Integer, and callers read both back by parsing their
        // text; holding 40 against a need of 16 returns [true, 40].
        return Arrays.asList(size >= amount, size);
    }

    /**
     * Container version: counts only stacks that are isSimilar to the template, with no metadata
     * or custom-item fallback.
     */
    private List<Object> checkAtLeast(Inventory inventory, ItemStack itemStack, int amount) {
        ItemStack item = itemStack.clone();
        item.setAmount(1);
        int size = 0;

        for (ItemStack i : inventory.getContents()) {
            if (i != null) {
                if (i.isSimilar(item)) {
                    size += i.getAmount();
                }
            }
        }

        return Arrays.asList(size >= amount, size);
    }

    // Returns [free space for the item, total capacity of the inventory]
    private List<Object> checkContainer(Inventory inventory, ItemStack itemStack) {
        ItemStack item = itemStack.clone();
        item.setAmount(1);
        int max = item.getMaxStackSize();
        int size = 0;

        // Free room is a full stack for each empty slot plus the unfilled part of each similar
        // stack; slots holding other items add nothing. A 27-slot chest with 3 stacks of 60 and 24
        // empty slots gives 24 * 64 + 3 * 4 = 1548 for a material that stacks to 64.
        for (ItemStack i : inventory.getContents()) {
            if (i == null) {
                size += max;
            } else {
                if (i.isSimilar(itemStack)) {
                    size += max - i.getAmount();
                }
            }
        }

        // The second element is slot count times max stack size, 1728 for that chest; parseSell
        // reads only the first element.
        return Arrays.asList(size, inventory.getSize() * max);
    }
}
