package me.pm2.infiniteshops.currency.utils;

import me.pm2.infiniteshops.InfiniteShops;

import org.bukkit.inventory.ItemStack;

/**
 * Pairs an item template with the currency value it stands for and the name of the currency
 * manager it belongs to.
 */
public class CurrencyItem {

    private final ItemStack itemStack;
    private final int value;
    private final String currencyManager;

    /**
     * Init the item as currency
     *
     * @param itemStack Item stack
     * @param value     Item amount/ balance
     */
    public CurrencyItem(ItemStack itemStack, int value, String currencyManager) {
        this.itemStack = itemStack;
        this.value = value;
        this.currencyManager = currencyManager;
    }

    /**
     * Get item stack including the NBT tag of currency
     *
     * @return Item stack including the NBT tag of currency
     */
    public ItemStack getItemStack() {
        // Each call writes the value and manager tags onto the same stored stack and returns that
        // instance, not a copy, so every caller shares it.
        InfiniteShops.getInstance().getNbtUtils().setCurrencyValue(itemStack, value);
        InfiniteShops.getInstance().getNbtUtils().setCurrencyManager(itemStack, currencyManager);
        return itemStack;
    }

    public int getValue() {
        return value;
    }

}
