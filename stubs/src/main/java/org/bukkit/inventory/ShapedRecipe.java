// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack output;
    private String[] rows;
    private final Map<Character, ItemStack> ingredients = new HashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.output = result.clone();
    }

    /**
     * Accepts any rows; Bukkit throws IllegalArgumentException unless there are one to three rows,
     * each one to three characters long.
     */
    public ShapedRecipe shape(String... shape) {
        this.rows = shape.clone();
        ingredients.keySet().removeIf(c -> String.join("", rows).indexOf(c) < 0);
        return this;
    }

    public ShapedRecipe setIngredient(char key, Material ingredient) {
        if (rows == null || String.join("", rows).indexOf(key) < 0) {
            throw new IllegalArgumentException("Symbol does not appear in the shape: " + key);
        }
        ingredients.put(key, new ItemStack(ingredient));
        return this;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
