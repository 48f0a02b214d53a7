/*
 * Resolves a configured enchantment name to a Bukkit Enchantment. It first swaps in any
 * "enchants." placeholder value, then maps the name through the Enchants table to its old and new
 * names and tries the lookup that fits the server version. Servers up to MC1_21_R1 use
 * Enchantment.getByName, and newer ones use the Enchantment registry. A name that resolves to
 * nothing falls back to Unbreaking and logs a message. The same version split is used to list
 * every enchantment the running server knows.
 */
package me.pm2.infiniteshops.utils.enchant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.shops.sign.SignLoad;
import me.pm2.infiniteshops.utils.ChatUtils;
import me.pm2.infiniteshops.utils.nbtapi.utils.MinecraftVersion;

import org.bukkit.Bukkit;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.jetbrains.annotations.Nullable;

public class EnchantParser {

    public static Enchantment getEnchant(String enchant) {
        enchant = getByPlaceholders(enchant);
        // Only a prefixed name is uppercased here; unprefixed input keeps its case, which works
        // because the Enchants lookups ignore case.
        if (enchant.startsWith("minecraft:"))
            enchant = enchant.replace("minecraft:", "").toUpperCase();

        if (!MinecraftVersion.isNewerThan(MinecraftVersion.MC1_21_R1)) {
            @Nullable final Enchants ne = Enchants.getByNew(enchant);
            @Nullable final Enchants oe = Enchants.getByOld(enchant);
            @Nullable final String n = ne != null ? ne.getEnchantNew() : null;
            @Nullable final String o = oe != null ? oe.getEnchantOld() : null;
            // Because getByNew and getByOld each search both columns, n and o are null together
            // exactly when the input matches neither name of any constant; for example
            // "damage_all" gives n "SHARPNESS" and o "DAMAGE_ALL".
            if (n == null && o == null) {
                ChatUtils.log("&cFailed to get enchant value for " + enchant + " returning UNBREAKING as enchant!");
                return Enchantment.getByName(Enchants.UNBREAKING.getEnchantOld());
            }

            // Legacy servers try the old name first, the new name only if the old one is not found.
            try {
                return requireFound(Enchantment.getByName(o));
            } catch (IllegalArgumentException e) {
                try {
                    return requireFound(Enchantment.getByName(n));
                } catch (IllegalArgumentException exception) {
                    ChatUtils.log("&cFailed to get enchant value for " + enchant + " returning UNBREAKING as enchant!");
                    return Enchantment.getByName(Enchants.UNBREAKING.getEnchantOld());
                }
            }
        } else {
            @Nullable final Enchants ne = Enchants.getByNew(enchant);
            @Nullable final Enchants oe = Enchants.getByOld(enchant);
            @Nullable final String n = ne != null ? ne.getEnchantNew() : null;
            @Nullable final String o = oe != null ? oe.getEnchantOld() : null;
            if (n == null && o == null) {
                ChatUtils.log("&cFailed to get enchant value for " + enchant + " returning UNBREAKING as enchant!");
                return Enchantment.getByName(Enchants.UNBREAKING.getEnchantOld());
            }

            // Registry servers try the new name first, then the old one, and finally Unbreaking by
            // its new name.
            try {
                return requireFound(Bukkit.getRegistry(Enchantment.class).match(n));
            } catch (IllegalArgumentException e) {
                try {
                    return requireFound(Bukkit.getRegistry(Enchantment.class).match(o));
                } catch (IllegalArgumentException exception) {
                    ChatUtils.log("&cFailed to get enchant value for " + enchant + " returning UNBREAKING as enchant!");
                    return Bukkit.getRegistry(Enchantment.class).match(Enchants.UNBREAKING.getEnchantNew());
                }
            }
        }
    }

    /**
     * Turns a null lookup result into IllegalArgumentException so the nested try blocks in
     * getEnchant move on to the next candidate name.
     */
    private static Enchantment requireFound(@Nullable Enchantment enchantment) {
        if (enchantment == null)
            throw new IllegalArgumentException("Unknown enchantment");
        return enchantment;
    }

    /**
     * Builds a fresh list on each call, so callers may change it freely.
     */
    public static List<Enchantment> getEnchants() {
        final List<Enchantment> enchants = new ArrayList<>();
        if (!MinecraftVersion.isNewerThan(MinecraftVersion.MC1_21_R1)) {
            Collections.addAll(enchants, Enchantment.values());
        } else {
            Objects.requireNonNull(Bukkit.getRegistry(Enchantment.class)).stream()
                    .forEach(enchants::add);
        }
        return enchants;
    }

    /**
     * Replaces the value with the SignLoad placeholder stored under "enchants." plus the value;
     * for example, "sharp" is looked up as "enchants.sharp". The value comes back unchanged when
     * the SignLoad manager is absent or holds no such placeholder.
     */
    public static String getByPlaceholders(String value) {
        if (InfiniteShops.getInstance().getManager(SignLoad.class) == null) {
            return value;
        } else {
            if (InfiniteShops.getInstance().getManager(SignLoad.class).getPlaceholder("enchants." + value) != null) {
                value = String.valueOf(InfiniteShops.getInstance().getManager(SignLoad.class).getPlaceholder("enchants." + value));
            }
        }
        return value;
    }
}
