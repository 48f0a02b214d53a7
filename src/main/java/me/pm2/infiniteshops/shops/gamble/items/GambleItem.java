/*
 * Pairs a fixed item stack with an optional chance value. The chance is null when built with the
 * one-argument constructor and can be replaced later. Nothing here checks its range.
 */
package me.pm2.infiniteshops.shops.gamble.items;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class GambleItem {

    private final ItemStack itemStack;
    private @Nullable Double chance;

    public GambleItem(ItemStack itemStack) {
        this.itemStack = itemStack;
        this.chance = null;
    }

    public GambleItem(ItemStack itemStack, @Nullable Double chance) {
        this.itemStack = itemStack;
        this.chance = chance;
    }


    public void setChance(@Nullable Double chance) {
        this.chance = chance;
    }

    public @Nullable Double getChance() {
        return chance;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }
}
