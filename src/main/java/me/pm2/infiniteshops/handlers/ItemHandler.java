/*
 * Counts, removes and hands out item stacks in a player's inventory. Counting and removal match
 * each stack against the given item with isSimilar, which ignores stack size. When the config
 * value shop.ignore-metadata-on-sell is true, a stack that fails that test is compared again on
 * copies with display name and lore cleared. Removal either trims the held item or walks the
 * inventory in slot order until the amount is reached. Giving splits the amount into stacks of up
 * to 64 and drops any overflow at the player's location.
 */
package me.pm2.infiniteshops.handlers;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Settings;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.Nullable;

/**
 * ItemHandler handles common functions of items
 */
public class ItemHandler {
    /**
     * The metadata setting is looked up through this on each non-matching stack rather than being
     * cached here.
     */
    private final Settings settings;

    public ItemHandler(InfiniteShops infiniteShops) {
        this.settings = infiniteShops.getSettings();
    }

    /**
     * Checks if a player has an amount of an item
     * @param player player to check
     * @param itemStack item to check
     * @param amount amount to check
     * @return If player has amount
     */
    public boolean hasItem(Player player, ItemStack itemStack, int amount) {
        // hasItem is a threshold over getItem's total, so it shares getItem's matching rules.
        return getItem(player, itemStack) >= amount;
    }

    /**
     * Gets the amount of an item a player has
     * @param player player to check
     * @param itemStack item to check
     * @return The amount of item
     */
    public int getItem(Player player, ItemStack itemStack)
    {
        // A single-item copy used as the reference for the metadata-free comparison, which leaves
        // the given stack itself unchanged.
        ItemStack checkItem = itemStack.clone();
        checkItem.setAmount(1);
        int total = 0;

        // Empty slots are null in the contents array and are dropped before matching.
        final List<ItemStack> items = Arrays.stream(player.getInventory().getContents())
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        for (ItemStack item: items) {
            // isSimilar ignores the amount, so every matching stack adds its full count; e.g.
            // stacks of 64 and 10 give 74, and a check for 70 then passes.
            if (item.isSimilar(itemStack))
                total += item.getAmount();
            else
            if ((boolean) settings.getConfigValue("shop.ignore-metadata-on-sell", Boolean.class)) {
                // Name and lore are cleared on clones, so the player's real items keep them. Other
                // meta, such as enchantments, still has to match.
                ItemStack itemCopy = item.clone();
                ItemStack checkCopy = checkItem.clone();
                if (itemCopy.hasItemMeta()) {
                    ItemMeta meta = itemCopy.getItemMeta();
                    if (meta != null) {
                        meta.setDisplayName(null);
                        meta.setLore(null);
                        itemCopy.setItemMeta(meta);
                    }
                }
                if (checkCopy.hasItemMeta()) {
                    ItemMeta meta = checkCopy.getItemMeta();
                    if (meta != null) {
                        meta.setDisplayName(null);
                        meta.setLore(null);
                        checkCopy.setItemMeta(meta);
                    }
                }

                if (itemCopy.isSimilar(checkCopy))
                    total += item.getAmount();
            }
        }
        return total;
    }

    /**
     * Withdraws item from player
     * @param player player to withdraw from
     * @param itemStack item to withdraw
     * @param amount amount to withdraw
     * @param hand whether the item withdrawn must be in hand
     */
    public void withdrawItem(Player player, ItemStack itemStack, int amount, boolean hand) {
        // Hand mode takes up to amount from the held item, whatever its type, clamped so the count
        // never goes below zero. itemStack is not consulted here.
        if (hand) {
            ItemStack itemHand = getItemStack(player);
            if (itemHand != null)
                itemHand.setAmount(Math.max(0, itemHand.getAmount() - amount));
        }
        else {
            ItemStack checkItem = itemStack.clone();
            checkItem.setAmount(1);
            // Counts how many items have been taken so far, and the loop stops once this reaches
            // amount.
            int counted = 0;

            final List<ItemStack> items = Arrays.stream(player.getInventory().getContents())
                    .filter(Objects::nonNull).collect(Collectors.toList());

            for (ItemStack item : items)
                if (counted >= amount)
                    break;
                else
                    if (item.isSimilar(checkItem)) {
                        // A stack larger than what is still needed is only trimmed; e.g. amount 70
                        // with stacks of 64 then 10 empties the 64 and leaves 4 of the 10.
                        if (counted + item.getAmount() > amount) {
                            if (hand) {
                                ItemStack itemHand = getItemStack(player);
                                if (itemHand != null)
                                    itemHand.setAmount(itemHand.getAmount() - (amount - counted));
                            }
                            else
                                item.setAmount(item.getAmount() - (amount - counted));
                            // Setting counted to amount makes the next pass break out of the loop.
                            counted = amount;
                        }
                        else {
                            // A stack that fits entirely within the remainder is emptied.
                            counted += item.getAmount();
                            if (hand) {
                                ItemStack itemHand = getItemStack(player);
                                if (itemHand != null)
                                    itemHand.setAmount(0);
                            }
                            else item.setAmount(0);
                        }
                    }
                    else
                    if ((boolean) settings.getConfigValue("shop.ignore-metadata-on-sell", Boolean.class)) {
                        ItemStack itemCopy = item.clone();
                        ItemStack checkCopy = checkItem.clone();
                        if (itemCopy.hasItemMeta()) {
                            ItemMeta meta = itemCopy.getItemMeta();
                            if (meta != null) {
                                meta.setDisplayName(null);
                                meta.setLore(null);
                                itemCopy.setItemMeta(meta);
                            }
                        }
                        if (checkCopy.hasItemMeta()) {
                            ItemMeta meta = checkCopy.getItemMeta();
                            if (meta != null) {
                                meta.setDisplayName(null);
                                meta.setLore(null);
                                checkCopy.setItemMeta(meta);
                            }
                        }

                        // Applies the same partial and whole-stack taking as above to stacks that
                        // match only once name and lore are ignored.
                        if (itemCopy.isSimilar(checkCopy)) {
                            if (counted + item.getAmount() > amount) {
                                if (hand) {
                                    ItemStack itemHand = getItemStack(player);
                                    if (itemHand != null)
                                        itemHand.setAmount(itemHand.getAmount() - (amount - counted));
                                } else
                                    item.setAmount(item.getAmount() - (amount - counted));
                                counted = amount;
                            } else {
                                counted += item.getAmount();
                                if (hand) {
                                    ItemStack itemHand = getItemStack(player);
                                    if (itemHand != null)
                                        itemHand.setAmount(0);
                                }
                                else
                                    item.setAmount(0);
                            }
                        }
                    }
        }
    }

    /**
     * Gets the item a player is holding (priority: main hand, off hand)
     * @param player player in question
     * @return an item in hand
     */
    @Nullable
    private ItemStack getItemStack(Player player) {
        // The main hand wins when it holds anything, and the off hand is used only when the main
        // hand is air. Null means both hands are empty.
        if (player.getInventory().getItemInMainHand().getType() == Material.AIR) {
            if (player.getInventory().getItemInOffHand().getType() != Material.AIR)
                return player.getInventory().getItemInOffHand();
        }
        else {
            if (player.getInventory().getItemInOffHand().getType() == Material.AIR)
                return player.getInventory().getItemInMainHand();
            else
                return player.getInventory().getItemInMainHand();
        }
        return null;
    }

    /**
     * Gives item to a player
     * @param player player to give item to
     * @param itemStack item to give to player
     * @param amount amount to give to player
     */
    public void giveItem(Player player, ItemStack itemStack, int amount) {
        // right is the amount still to be given, so an amount of zero or less gives nothing.
        int right = amount;
        while (right > 0) {
            // Chunks of 64, e.g. 150 becomes 64, 64 and 22.
            int give = Math.min(right, 64);
            right -= give;
            ItemStack item = itemStack.clone();
            item.setAmount(give);
            // With no empty slot the whole chunk is dropped at the player's location. Otherwise
            // addItem returns whatever did not fit, and that part is dropped instead.
            if (player.getInventory().firstEmpty() == -1)
                player.getWorld().dropItem(player.getLocation(), item);
            else
                for (ItemStack i : player.getInventory().addItem(item).values())
                    player.getWorld().dropItem(player.getLocation(), i);
        }
    }
}
