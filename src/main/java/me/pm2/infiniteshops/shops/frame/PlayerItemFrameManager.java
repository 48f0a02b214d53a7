/*
 * Loads two things from config.yml when constructed: a map from click kinds to SELL or BUY
 * actions, each with an optional identifier and description, and a custom item frame stack with a
 * shaped crafting recipe that produces it. The recipe settings go through a chain of checks, and
 * any failure logs through ChatUtils.logFailLoad and stops loading, leaving the stack and recipe
 * null. A recipe that passes is registered with the server on the main thread and shown to players
 * already online. Setting keys are built with semicolons between parts and read through
 * Settings.getConfigValue.
 */
package me.pm2.infiniteshops.shops.frame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Settings;
import me.pm2.infiniteshops.shops.enums.ClickAction;
import me.pm2.infiniteshops.shops.enums.GUIActions;
import me.pm2.infiniteshops.utils.ChatUtils;
import me.pm2.infiniteshops.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.Nullable;

public class PlayerItemFrameManager {

    private final InfiniteShops infiniteShops;
    /**
     * Filled once by loadPlayerShopActions with only the entries that parsed fully, one per click
     * kind, since keys come from a YAML section's key set.
     */
    private final Map<ClickAction, PlayerItemFrameShopActionWrapper> player_shop_actions;
    /**
     * Both remain null unless loadShopItemFrame reaches its end; nothing reloads them after
     * construction.
     */
    private ItemStack playerShopItemFrame;
    private ShapedRecipe shopItemFrameRecipe;

    public PlayerItemFrameManager(InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;
        player_shop_actions = new HashMap<>();
        // Both loaders run inside the constructor, so the plugin's config file handler, settings,
        // NBT utilities and class manager must already be available when this object is created.
        loadPlayerShopActions();
        loadShopItemFrame();
    }

    /**
     * Each key under player_shop_actions must be an exact, case-sensitive ClickAction name, and
     * its action must be SELL or BUY. Any failure logs and skips only that key. Example: RIGHT
     * with action SELL becomes RIGHT mapped to SELL, while a key spelled right is logged and
     * dropped.
     */
    private void loadPlayerShopActions() {
        YamlConfiguration yml = (YamlConfiguration) infiniteShops.getFileHandlers().getConfigFile().get();
        // With no section the map stays empty and every lookup returns null.
        if (yml.getConfigurationSection("player_shop_actions") == null) return;
        yml.getConfigurationSection("player_shop_actions").getKeys(false).forEach(actions -> {
            ClickAction clickAction;
            try {
                clickAction  = ClickAction.valueOf(actions);
            } catch (IllegalArgumentException e){
                ChatUtils.logFailLoad("config.yml","player_shop_actions." + actions,"Please specify a valid ClickAction " + Arrays.toString(ClickAction.values()));
                // Returning from the lambda ends only this key's iteration, not the whole load.
                return;
            }
            GUIActions guiActions;
            try {
                // A missing action makes getString return null, and valueOf(null) throws
                // NullPointerException, which the catch below handles like an unknown action.
                guiActions = GUIActions.valueOf(yml.getString("player_shop_actions." + actions + ".action"));
            } catch (IllegalArgumentException | NullPointerException e){
                ChatUtils.logFailLoad("config.yml","player_shop_actions." + actions + ".action","Please specify a valid GUIAction [SELL,BUY]");
                return;
            }
            // Valid constants other than SELL and BUY, such as SELL_ALL, are rejected here with
            // the same message as an unknown name.
            if (guiActions != GUIActions.SELL && guiActions != GUIActions.BUY){
                ChatUtils.logFailLoad("config.yml","player_shop_actions." + actions + ".action","Please specify a valid GUIAction [SELL,BUY]");
                return;
            }
            // Identifier and description are optional and stay null when their keys are absent.
            @Nullable String identifier = yml.get("player_shop_actions." + actions + ".identifier") != null ? yml.getString("player_shop_actions." + actions + ".identifier") : null;
            @Nullable String description = yml.get("player_shop_actions." + actions + ".description") != null ? yml.getString("player_shop_actions." + actions + ".description") : null;

            player_shop_actions.put(clickAction,new PlayerItemFrameShopActionWrapper(guiActions,identifier,description));
        });
    }

    /**
     * Checks that the recipe is enabled, that the recipe list, replacer section and result section
     * exist, that the result material is not empty, that every row has exactly three characters
     * and that every character has a replacer entry. Only then does it build the result stack,
     * turn the rows into a shape and ingredient map, and register the recipe.
     */
    private void loadShopItemFrame(){
        final String p = "player_item_frame;recipe;";
        final Settings settings = infiniteShops.getSettings();
        boolean recipeShopItemFrameEnabled = (boolean) settings.getConfigValue(p + "enabled",Boolean.class);
        // When disabled, neither the stack nor the recipe exists, so nothing is registered.
        if (!recipeShopItemFrameEnabled){
            playerShopItemFrame = null;
            shopItemFrameRecipe = null;
            return;
        }
        if (settings.getConfigValue(p + "recipe",List.class).isEmpty() || settings.getConfigValue(p + "replacer",ConfigurationSection.class) == null){
            ChatUtils.logFailLoad("config.yml","player_item_frame.recipe.recipe || player_item_frame.recipe.replacer","Please add missing recipe or replacer into it's missing config type, recipe disabled!");
            playerShopItemFrame = null;
            shopItemFrameRecipe = null;
            return;
        }
        // From here on, failures return without assigning, so the fields keep their initial null,
        // because this method runs only from the constructor.
        if (settings.getConfigValue(p + "result",ConfigurationSection.class) == null){
            ChatUtils.logFailLoad("config.yml","player_item_frame.recipe.result","Can't load a recipe without a valid result!");
            return;
        }
        if (settings.getConfigValue(p + "result;material",String.class).toString().equalsIgnoreCase("")){
            ChatUtils.logFailLoad("config.yml","player_item_frame.recipe.result","Please add a valid material (ITEM_FRAME, GLOW_ITEM_FRAME)");
            return;
        }
        if (settings.getConfigValue(p + "result;material",String.class).toString().equalsIgnoreCase("ITEM_FRAME") && settings.getConfigValue(p + "result;material",String.class).toString().equalsIgnoreCase("GLOW_ITEM_FRAME")){
            ChatUtils.logFailLoad("config.yml","player_item_frame.recipe.result","Please add a valid material (ITEM_FRAME, GLOW_ITEM_FRAME)");
            return;
        }
        if (settings.getConfigValue(p + "recipe", List.class).isEmpty()){
            ChatUtils.logFailLoad("config.yml",p + "recipe","Please add a list with a valid recipe");
            return;
        }
        if (settings.getConfigValue(p + "result",ConfigurationSection.class) == null){
            ChatUtils.logFailLoad("config.yml",p + "result","Please make a valid ConfigurationSection");
            return;
        }
        if (settings.getConfigValue(p + "replacer",ConfigurationSection.class) == null){
            ChatUtils.logFailLoad("config.yml",p + "replacer","Please make a valid ConfigurationSection");
            return;
        }
        // This is an unchecked cast, and the loops below treat every entry as a string.
        List<String> recipe = settings.getConfigValue(p + "recipe",List.class);
        boolean notEnough = false;
        int line = 0;
        for (String s : recipe) {
            if (notEnough)continue;
            line++;
            if (s.length() != 3)notEnough = true;
        }
        if (notEnough){
            ChatUtils.logFailLoad("config.yml",p + "recipe","Line " + line + " has more or less than 3 chars!");
            return;
        }
        // The atomic holders let the lambda below update state. They record the first character
        // whose replacer value is empty, and once one is found, later characters are skipped.
        AtomicBoolean notFound = new AtomicBoolean(false);
        AtomicReference<String> c = new AtomicReference<>();
        for (String s : recipe) {
            // split("") yields one string per character, so row IXI looks up replacer keys I, X
            // and I.
            Arrays.stream(s.split("")).forEach(character -> {
                if (notFound.get())return;
                if (settings.getConfigValue(p + "replacer;" + character,String.class).toString().equalsIgnoreCase("")){
                    c.set(character);
                    notFound.set(true);
                }
            });
        }
        if (notFound.get()){
            ChatUtils.logFailLoad("config.yml",p + "replacer." + c.get(),"Please add a valid material value, or remove char " + c.get() + " from recipe list!");
            return;
        }
        // The result material must be exactly ITEM_FRAME or GLOW_ITEM_FRAME. Because valueOf is
        // case-sensitive, glow_item_frame, an unknown name or any other material all fall back to
        // ITEM_FRAME without a log.
        ItemStack item = new ItemStack(Material.ITEM_FRAME);
        Material material = null;
        try {
            material = Material.valueOf(settings.getConfigValue(p + "result;material",String.class).toString());
        } catch (IllegalArgumentException e){
        }
        if (material == null || !material.equals(Material.ITEM_FRAME) && !material.equals(Material.GLOW_ITEM_FRAME)){
            material = Material.ITEM_FRAME;
        }
        item.setType(material);
        String name = settings.getConfigValue(p + "result;name",String.class).toString();
        ItemMeta meta = item.getItemMeta();
        @Nullable List<String> lore = settings.getConfigValue(p + "result;lore",List.class);
        // The amount is set on the stack as read, with no range check.
        int amount = (int) settings.getConfigValue(p + "result;amount",Integer.class);
        // Assertions run only when enabled; without them, a null meta fails on the next line
        // instead.
        assert meta != null;
        meta.setDisplayName(ColorUtils.format(name));
        meta.setLore(lore != null ? ColorUtils.format(lore) : null);
        item.setAmount(amount);
        item.setItemMeta(meta);
        // setPlayerShop is applied before the stack is stored and handed to the recipe, so the
        // recipe result carries its changes.
        infiniteShops.getNbtUtils().setPlayerShop(item);
        playerShopItemFrame = item;
        // The key is fixed in the minecraft namespace and is what addRecipe later uses to show
        // this recipe to players.
        ShapedRecipe shapedRecipe = new ShapedRecipe(NamespacedKey.minecraft("player_item_frame_shop"),item);
        List<String> newRecipe = new ArrayList<>();
        int recipeLine = 0;
        Map<Character, Material> characterMap = new HashMap<>();
        for (String s : recipe) {
            String shape = s;
            for (int i = 0; i < 3; i++) {
                char character = s.charAt(i);
                Material m;
                try {
                    m = Material.valueOf(settings.getConfigValue(p + "replacer;" + character,String.class).toString());
                } catch (IllegalArgumentException e){
                    m = null;
                }
                if (m == null){
                    // characters without a valid material become empty slots
                    shape = shape.replace(String.valueOf(character), " ");
                } else {
                    characterMap.put(character,m);
                }
            }
            newRecipe.add(shape);
            recipeLine++;
        }
        // Only the first three rows become the shape, and missing rows are padded with three
        // spaces each.
        shapedRecipe.shape(new String[]{!newRecipe.isEmpty() ? newRecipe.get(0) : "   ", newRecipe.size() >= 2 ? newRecipe.get(1) : "   ", newRecipe.size() >= 3 ? newRecipe.get(2) : "   "});
        // Every character in characterMap still occurs in the shape, since only characters without
        // a material were replaced; setIngredient requires the character to be in the shape.
        characterMap.forEach(shapedRecipe::setIngredient);
        shopItemFrameRecipe = shapedRecipe;

        // Server registration is done on the main thread; from any other thread it is scheduled to
        // run there through the Bukkit scheduler.
        if (Bukkit.isPrimaryThread()){
            addRecipe(shapedRecipe);
        } else {
            Bukkit.getScheduler().runTask(infiniteShops,() -> {
                addRecipe(shapedRecipe);
            });
        }
    }

    /**
     * Registers the recipe with the server, then handles each online player. It adds the recipe
     * through the recipe utilities when the class manager reports no native method, and unlocks it
     * with discoverRecipe or shows it through displayRecipe. Players who join later are not
     * handled here.
     */
    private void addRecipe(ShapedRecipe shapedRecipe){
        Bukkit.getServer().addRecipe(shapedRecipe);
        if (!Bukkit.getOnlinePlayers().isEmpty()){
            Bukkit.getOnlinePlayers().forEach(player -> {
                // servers without the native method need the recipe registered through the recipe utilities
                if (!infiniteShops.getClassManager().hasMethod()){
                    // Reads the field rather than the parameter; the field is assigned before this
                    // method is called or scheduled, so both hold the same recipe.
                    infiniteShops.getClassManager().getRecipesUtils().addRecipe(player,shopItemFrameRecipe.getKey());
                }
                if (infiniteShops.getClassManager().hasDiscover()){
                    player.discoverRecipe(shopItemFrameRecipe.getKey());
                } else {
                    infiniteShops.getClassManager().getRecipesUtils().displayRecipe(player,shopItemFrameRecipe.getKey(),true);
                }
            });
        }
    }

    /**
     * Returns null for click kinds without a valid entry.
     */
    public PlayerItemFrameShopActionWrapper getPlayerItemFrameShopActionWrapper(ClickAction clickAction) {
        return player_shop_actions.get(clickAction);
    }

    /**
     * Returns a copy of the keys, so changes to the list don't reach the map.
     */
    public List<ClickAction> getClickActions() {
        return new ArrayList<>(player_shop_actions.keySet());
    }

    /**
     * Null when the click kind has no entry; otherwise always SELL or BUY, as the loader enforces.
     */
    public @Nullable GUIActions getPlayerGUIActions(ClickAction clickAction){
        if (player_shop_actions.get(clickAction) == null)return null;
        return player_shop_actions.get(clickAction).guiActions;
    }

    /**
     * Null when the recipe is disabled or its config failed a check.
     */
    public ItemStack getPlayerShopItemFrame() {
        return playerShopItemFrame;
    }

    public @Nullable ShapedRecipe getShopItemFrameRecipe() {
        return shopItemFrameRecipe;
    }

    /**
     * One parsed action entry; identifier and description are null when their config keys are
     * absent.
     */
    public static class PlayerItemFrameShopActionWrapper {
        public GUIActions guiActions;
        public @Nullable String identifier;
        public @Nullable String description;

        public PlayerItemFrameShopActionWrapper(GUIActions guiActions, @Nullable String identifier, @Nullable String description) {
            this.guiActions = guiActions;
            this.identifier = identifier;
            this.description = description;
        }

        public GUIActions guiActions() {
            return guiActions;
        }

        public @Nullable String identifier() {
            return identifier;
        }

        public @Nullable String description() {
            return description;
        }
    }
}
