/*
 * Holds one merchant's name, display name, optional permission and trade recipes, and writes them
 * to a YAML file named after the merchant in the npcshop data folder. The display name is
 * colour-formatted when set, and the getter falls back to the name in red when none is set. toFile
 * clears the Items section and rewrites every recipe's ingredients and result under numbered keys.
 */
package me.pm2.infiniteshops.shops.gui;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.builder.Parser;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.jetbrains.annotations.Nullable;

public class NPCMerchant {

    private String name;
    private String displayName;
    private @Nullable String permission;
    private final List<MerchantRecipe> merchantRecipe;

    public NPCMerchant(String name) {
        this.name = name;
        merchantRecipe = new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public void setPermission(@Nullable String permission) {
        this.permission = permission;
    }

    public @Nullable String getPermission() {
        return permission;
    }

    /**
     * A merchant without a permission is open to every player.
     */
    public boolean hasPermission(Player player) {
        if(this.permission == null) {
            return true;
        }

        return player.hasPermission(permission);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = ColorUtils.format(displayName);
    }

    public String getDisplayName() {
        // The fallback is stored in the field, so later calls return it without rebuilding.
        if(displayName == null || displayName.equalsIgnoreCase("")) {
            displayName = ColorUtils.format("&c" + name);
        }

        return displayName;
    }

    public void addMerchantRecipe(MerchantRecipe merchantRecipe) {
        this.merchantRecipe.add(merchantRecipe);
    }

    public List<MerchantRecipe> getMerchantRecipe() {
        return this.merchantRecipe;
    }

    public void toFile() {
        if(!new File(InfiniteShops.getInstance().getDataFolder() + File.separator + "npcshop").exists()) {
            try {
                Files.createDirectories(Paths.get(InfiniteShops.getInstance().getDataFolder() + File.separator + "npcshop"));
            } catch (IOException e) {
                // Failure to create the folder is rethrown unchecked, so the save stops there.
                throw new RuntimeException(e);
            }
        }

        File file = new File(InfiniteShops.getInstance().getDataFolder() + File.separator + "npcshop", name + ".yml");
        // Loading the existing file keeps other keys, and clearing Items first stops recipes
        // dropped from the list from staying in the file.
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);

        yml.set("Items", null);
        // Section signs are turned back into & codes so the file holds the same form
        // setDisplayName takes.
        yml.set("display_name", displayName != null && !displayName.equalsIgnoreCase("") ? displayName.replace("§", "&") : "&c" + name);
        yml.set("permission", permission);

        // Recipe 0 with two ingredients writes Items.0.ingredients.0, Items.0.ingredients.1 and
        // Items.0.result.
        for(int i = 0; i < merchantRecipe.size(); i++) {
            List<ItemStack> ingredients = merchantRecipe.get(i).getIngredients();
            for(int j = 0; j < ingredients.size(); j++) {
                Parser.deserializeItem(yml, "Items." + i + ".ingredients." + j, ingredients.get(j));
            }

            Parser.deserializeItem(yml, "Items." + i + ".result", merchantRecipe.get(i).getResult());
        }

        try {
            yml.save(file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
