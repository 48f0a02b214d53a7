/*
 * Returns the PotionType whose key equals the key parsed from the string, or null if none matches.
 */
package me.pm2.infiniteshops.utils;

import org.bukkit.potion.PotionType;

public class PotionUtils {

    public static PotionType getPotionType(String key) {
        for (PotionType potionType : PotionType.values()) {
            if (potionType.getKey().equals(NamespacedKeyUtils.getNamespacedKey(key))) {
                return potionType;
            }
        }
        return null;
    }

}
