/*
 * Resolves material names to Bukkit Material constants after upper-casing them. Unknown names do
 * not throw: they fall back to a random material or to DIAMOND, depending on the method, and the
 * first and last methods also log the bad name.
 */
package me.pm2.infiniteshops.utils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.bukkit.Material;

public class MaterialUtils {

    /**
     * An unknown name is logged under the config path and passed to the one-argument version,
     * which picks a random material.
     */
    public static Material valueOf(String path, String material) {
        material = material.toUpperCase();
        try {
            return Material.valueOf(material);
        } catch (IllegalArgumentException e) {
            ChatUtils.logFailed(path, "Invalid material found: " + material + " returning a random material!");
            return valueOf(material);
        }
    }

    public static Material valueOf(String material) {
        material = material.toUpperCase();
        try {
            return Material.valueOf(material);
        } catch (IllegalArgumentException e) {
            // Fallback picks at random from all Material constants.
            List<Material> materials = Arrays.stream(Material.values()).collect(Collectors.toList());
            return materials.get(materials.size() == 1 ? 0 : ThreadLocalRandom.current().nextInt(0, materials.size() - 1));
        }
    }

    public static Material preventValue(String material) {
        material = material.toUpperCase();
        try {
            return Material.valueOf(material);
        } catch (IllegalArgumentException e) {
            // Goes through the deduplicating log, so the same bad name prints once.
            ChatUtils.log("&cInvalid material found: " + material + " returning a diamond!");
            return Material.DIAMOND;
        }
    }
}
