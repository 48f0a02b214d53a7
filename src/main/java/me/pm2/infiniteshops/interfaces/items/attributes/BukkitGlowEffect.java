/*
 * Gives an item the enchantment shimmer without an enchantment line. It adds a level-1 enchantment
 * looked up by name and hides enchants. remove() reverses both steps. Both methods change the
 * wrapped stack itself and return it.
 */
package me.pm2.infiniteshops.interfaces.items.attributes;

import me.pm2.infiniteshops.utils.enchant.EnchantParser;

import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class BukkitGlowEffect {

    private final ItemStack stack;

    public BukkitGlowEffect(ItemStack stack) {
        this.stack = stack;
    }

    public ItemStack apply() {
        // The enchantment goes on the stack before the meta is read, so the meta fetched next
        // already contains it and writing it back keeps it.
        stack.addUnsafeEnchantment(EnchantParser.getEnchant("AQUA_AFFINITY"), 1);
        ItemMeta im = stack.getItemMeta();
        im.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        stack.setItemMeta(im);
        return stack;
    }

    public ItemStack remove() {
        ItemMeta im = stack.getItemMeta();
        // Clearing the flag also makes any other enchantments on the item visible again.
        im.removeItemFlags(ItemFlag.HIDE_ENCHANTS);
        im.removeEnchant(EnchantParser.getEnchant("AQUA_AFFINITY"));
        stack.setItemMeta(im);
        return stack;
    }

}
