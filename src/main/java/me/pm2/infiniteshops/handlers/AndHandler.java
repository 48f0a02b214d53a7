/*
 * Checks, charges and pays out a list of shop prices, each tagged with an economy type, by routing
 * every price to the matching handler: Vault money, experience, inventory items or an external
 * currency through CurrencyHandler. The handlers are fetched from the plugin once, in the
 * constructor. Each method picks the buy or sell price from isBuy, and format rounds every
 * non-Vault amount to a whole number while Vault money keeps its decimal value. Null prices, or
 * prices with no eco type, are skipped in every method. hasBoth and getShort report whether the
 * player can pay, while withdrawBoth and giveBoth move the amounts without checking balances.
 */
package me.pm2.infiniteshops.handlers;

import com.google.common.primitives.Booleans;

import java.util.List;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.shops.gui.ShopCategory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * An AndHandler class for going through multiple checks per item
 * Ex: whether a player has item/vault, both item/vault, etc.
 */
public class AndHandler {
    /**
     * Kept after construction only to look up whether a currency manager is registered for an eco
     * type name.
     */
    private final InfiniteShops infiniteShops;
    private final VaultHandler vaultHandler;
    private final ExperienceHandler experienceHandler;
    private final ItemHandler itemHandler;
    private final CurrencyHandler currencyHandler;

    /**
     * Handlers are fetched once here, so the plugin must already have created them. The currency
     * handler may come back null, and every custom-currency branch below checks for that before
     * using it.
     */
    public AndHandler(InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;
        this.vaultHandler = infiniteShops.getEconomyHandler();
        this.experienceHandler = infiniteShops.getExperienceHandler();
        this.itemHandler = infiniteShops.getItemHandler();
        this.currencyHandler = infiniteShops.getManager(CurrencyHandler.class);
    }

    /**
     * Checks if a player has two different types of currency
     * @param player player to check
     * @param prices prices
     * @param isBuy whether player is buying
     * @return if player has both currencies
     */
    public boolean hasBoth(Player player, List<ShopCategory.Prices> prices, boolean isBuy,
                           @Nullable Boolean isLevel)
    {
        // One slot per usable price, filled in list order, and whatNow counts only prices that
        // pass the null check. A slot left unfilled stays false, so a list with fewer than two
        // usable prices gives false.
        boolean[] has = new boolean[2];
        int whatNow     = 0;
        for (ShopCategory.Prices price: prices) {
            if (price == null || price.getEcoType() == null)
                continue;
            switch (price.getEcoType()) {
                case VAULT:
                    // Vault money is compared as the raw double, so 12.5 stays 12.5 instead of
                    // being rounded like the other types.
                    has[whatNow] = vaultHandler.hasMoney(player, (isBuy ? price.getBuyPrice() : price.getSellPrice()));
                    break;
                case EXP:
                    // isLevel picks levels or total points, and a null isLevel makes the
                    // experience handler report false.
                    has[whatNow] = experienceHandler.hasExperience(player,
                            (isBuy ? format(price.getBuyPrice()) : format(price.getSellPrice())),
                            isLevel);
                    break;
                case ITEM:
                    assert price.getMaterial() != null;
                    // Inventory stacks are matched against a fresh stack of the material with
                    // default meta, and the count is passed separately.
                    has[whatNow] = itemHandler.hasItem(player,
                            new ItemStack(price.getMaterial()),
                            (isBuy ? format(price.getBuyPrice()) : format(price.getSellPrice())));
                    break;
                case CUSTOM:
                case TOKENENCHANT:
                case PLAYERPOINTS:
                    // A currency with no registered manager counts as not owned. A registered
                    // manager without a currency handler ends the whole check as false right away.
                    if (infiniteShops.getCurrencyManager(price.getEcoType().name()) != null) {
                        if (currencyHandler == null)
                            return false;

                        has[whatNow] = currencyHandler.hasCurrency(player,
                                price.getEcoType(),
                                (isBuy ? format(price.getBuyPrice()) : format(price.getSellPrice())));
                    }
                    else
                        has[whatNow] = false;
                    break;
            }
            whatNow++;
        }
        // True only when neither slot holds false.
        return !Booleans.contains(has, false);
    }

    /**
     * Checks if a player has two different types of currency
     * @param player player to check
     * @param prices prices
     * @param isBuy whether player is buying
     * @return an object array of what the player doesn't have
     */
    public Object[] getShort(Player player, List<ShopCategory.Prices> prices, boolean isBuy,
                           @Nullable Boolean isLevel)
    {
        // Walks the prices in list order and stops at the first one the player can't cover. Unlike
        // hasBoth, it has no fixed number of slots.
        for (ShopCategory.Prices price : prices) {
            if (price == null || price.getEcoType() == null)
                continue;
            switch (price.getEcoType()) {
                case VAULT:
                    // Returns the eco type and the unrounded Vault amount, e.g. {VAULT, 12.5}.
                    if (!vaultHandler.hasMoney(player, (isBuy ? price.getBuyPrice() : price.getSellPrice())))
                        return new Object[] {
                                EcoType.VAULT,
                                (isBuy ? price.getBuyPrice() : price.getSellPrice())
                        };
                    break;
                case EXP:
                    if (!experienceHandler.hasExperience(player,
                            (isBuy ? format(price.getBuyPrice()) : format(price.getSellPrice())),
                            isLevel))
                        return new Object[] {
                                EcoType.EXP,
                                (isBuy ? format(price.getBuyPrice()) : format(price.getSellPrice()))
                        };
                    break;
                case ITEM:
                    assert price.getMaterial() != null;
                    // The stack carries the rounded price as its amount, so the result holds both
                    // the material and how many are needed; e.g. a buy price of 3.6 gives a stack
                    // of 4.
                    ItemStack item = new ItemStack(price.getMaterial(),
                            (isBuy ? format(price.getBuyPrice()) : format(price.getSellPrice())));
                    if (!itemHandler.hasItem(player,
                            item,
                            (isBuy ? format(price.getBuyPrice()) : format(price.getSellPrice()))))
                        return new Object[] {
                                EcoType.ITEM,
                                item
                        };
                    break;
                case CUSTOM:
                case TOKENENCHANT:
                case PLAYERPOINTS:
                    // An unavailable currency is reported as short, with its rounded amount, even
                    // though its balance can't be checked.
                    if (currencyHandler == null || infiniteShops.getCurrencyManager(price.getEcoType().name()) == null) {
                        return new Object[] {
                                price.getEcoType(),
                                (isBuy ? format(price.getBuyPrice()) : format(price.getSellPrice()))
                        };
                    }

                    if (!currencyHandler.hasCurrency(player,
                            price.getEcoType(),
                            (isBuy ? format(price.getBuyPrice()) : format(price.getSellPrice()))))
                        return new Object[] {
                                price.getEcoType(),
                                (isBuy ? format(price.getBuyPrice()) : format(price.getSellPrice()))
                        };
                    break;
            }
        }
        // {0, 0} means every usable price is covered, whereas a shortfall always has an EcoType as
        // its first element.
        return new Object[] {0, 0};
    }

    /**
     * Withdraws from two currencies simultaneously
     * @param player target player
     * @param prices prices
     * @param isBuy whether to use buy or sell prices
     */
    public void withdrawBoth(Player player, List<ShopCategory.Prices> prices, boolean isBuy,
                             @Nullable Boolean isLevel)
    {
        // Takes each price in list order without checking balances, so the player's ability to pay
        // must be checked first with hasBoth or getShort. A currency with no manager or handler is
        // skipped silently.
        for (ShopCategory.Prices price : prices) {
            if (price == null || price.getEcoType() == null)
                continue;

            switch (price.getEcoType()) {
                case VAULT:
                    vaultHandler.withdraw(player,
                            (isBuy ? price.getBuyPrice() : price.getSellPrice()));
                    break;
                case EXP:
                    experienceHandler.withdrawExperience(player,
                            (isBuy ? format(price.getBuyPrice()) : format(price.getSellPrice())),
                            isLevel);
                    break;
                case ITEM:
                    assert price.getMaterial() != null;
                    // hand=false removes matching stacks from anywhere in the inventory rather
                    // than only from the held item.
                    itemHandler.withdrawItem(player,
                            new ItemStack(price.getMaterial()),
                            (isBuy ? format(price.getBuyPrice()) : format(price.getSellPrice())),
                            false);
                    break;
                case CUSTOM:
                case TOKENENCHANT:
                case PLAYERPOINTS:
                    if (infiniteShops.getCurrencyManager(price.getEcoType().name()) != null && currencyHandler != null)
                        currencyHandler.withdrawCurrency(player,
                                price.getEcoType(),
                                (isBuy ? format(price.getBuyPrice()) : format(price.getSellPrice())));
                    break;
            }
        }
    }

    /**
     * Gives out two currencies simultaneously
     * @param player target player
     * @param prices prices to use
     * @param isBuy whether to use buy price or sell price
     */
    public void giveBoth(Player player, List<ShopCategory.Prices> prices, boolean isBuy,
                             @Nullable Boolean isLevel)
    {
        // Mirrors withdrawBoth but pays each amount to the player instead, and unavailable custom
        // currencies are again skipped.
        for (ShopCategory.Prices price: prices) {
            if (price == null || price.getEcoType() == null)
                continue;

            switch (price.getEcoType()) {
                case VAULT:
                    vaultHandler.deposit(player,
                            (isBuy ? price.getBuyPrice() : price.getSellPrice()));
                    break;
                case EXP:
                    experienceHandler.addExperience(player,
                            (isBuy ? format(price.getBuyPrice()) : format(price.getSellPrice())),
                            isLevel);
                    break;
                case ITEM:
                    assert price.getMaterial() != null;
                    // giveItem splits the count into stacks of at most 64 and drops whatever does
                    // not fit.
                    itemHandler.giveItem(player,
                            new ItemStack(price.getMaterial()),
                            (isBuy ? format(price.getBuyPrice()) : format(price.getSellPrice())));
                    break;
                case CUSTOM:
                case TOKENENCHANT:
                case PLAYERPOINTS:
                    if (infiniteShops.getCurrencyManager(price.getEcoType().name()) != null && currencyHandler != null)
                        currencyHandler.giveCurrency(player,
                                price.getEcoType(),
                                (isBuy ? format(price.getBuyPrice()) : format(price.getSellPrice())));
                    break;
            }
        }
    }

    /**
     * Rounds half up to a whole number through %.0f, e.g. 2.5 to 3 and 2.4 to 2, and null becomes
     * 0. A value beyond the int range makes parseInt throw NumberFormatException.
     */
    private int format(@Nullable Double d) {
        if (d == null)
            return 0;

        return Integer.parseInt(String.format("%.0f", d));
    }
}
