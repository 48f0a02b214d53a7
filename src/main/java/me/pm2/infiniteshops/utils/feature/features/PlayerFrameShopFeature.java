/*
 * Feature toggle for item-frame player shops. Enabling builds a PlayerItemFrameManager, makes its
 * shop item frame recipe known to each online player, attaches three listeners, and adds a
 * content-view sub-command. Disabling reverses this: it hides the recipe from online players,
 * removes it from the server, clears the RecipesUtils and manager registrations, detaches the
 * listeners, and removes the sub-command. The plugin's class manager reports whether recipe
 * discovery and another method exist, and RecipesUtils stands in where they do not. Server-side
 * removal uses Bukkit.removeRecipe when present and otherwise reflection on the crafting manager.
 */
package me.pm2.infiniteshops.utils.feature.features;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.Consumer;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.commands.sub.ContentViewSubCommand;
import me.pm2.infiniteshops.listeners.PlayerShopItemFrameListener;
import me.pm2.infiniteshops.listeners.protocollib.PlayerItemFrameShopListener;
import me.pm2.infiniteshops.listeners.protocollib.PlayerLookPlayerShopListener;
import me.pm2.infiniteshops.shops.frame.PlayerItemFrameManager;
import me.pm2.infiniteshops.utils.RecipesUtils;
import me.pm2.infiniteshops.utils.feature.FeatureInterface;
import me.pm2.infiniteshops.utils.feature.Features;
import me.pm2.infiniteshops.utils.nbtapi.utils.MinecraftVersion;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.jetbrains.annotations.Nullable;

public class PlayerFrameShopFeature implements FeatureInterface {

    private final InfiniteShops infiniteShops;

    private final String name;
    @Nullable
    private final Features requiredFeature;
    @Nullable
    private final String requiredPlugin;
    private final Features feature;

    /**
     * These fields are set by loadFeature and read by unloadFeature, which therefore needs an
     * earlier load on this object.
     */
    private PlayerItemFrameManager playerItemFrameManager;
    private PlayerItemFrameShopListener playerItemFrameShopListener;
    private PlayerLookPlayerShopListener playerLookPlayerShopListener;
    private PlayerShopItemFrameListener playerShopItemFrameListener;

    private ContentViewSubCommand contentViewSubCommand;

    public PlayerFrameShopFeature(InfiniteShops infiniteShops, String name) {
        this.infiniteShops = infiniteShops;
        this.name = name;
        this.requiredFeature = null;
        this.requiredPlugin = null;
        this.feature = Features.PLAYER_FRAME_SHOP;
    }


    @Override
    public Features feature() {
        return feature;
    }

    @Override
    public String featureName() {
        return name;
    }

    @Override
    @Nullable
    public Features requiredFeature() {
        return requiredFeature;
    }

    @Override
    @Nullable
    public String requiredPlugin() {
        return requiredPlugin;
    }

    @Override
    public void loadFeature() {
        if (!feature.getValue()) return;

        // RecipesUtils is registered only when discovery or the other checked method is missing,
        // because only those branches below call getRecipesUtils.
        if (!infiniteShops.getClassManager().hasDiscover() || !infiniteShops.getClassManager().hasMethod()) {
            infiniteShops.setObject(RecipesUtils.class, new RecipesUtils(infiniteShops));
        }

        playerItemFrameManager = new PlayerItemFrameManager(infiniteShops);
        infiniteShops.setObject(PlayerItemFrameManager.class, playerItemFrameManager);

        // Without a recipe, players are shown nothing, but the listeners and the sub-command are
        // still loaded.
        if (playerItemFrameManager.getShopItemFrameRecipe() != null) {
            Bukkit.getOnlinePlayers().forEach(p -> {
                if (!infiniteShops.getClassManager().hasMethod()) {
                    infiniteShops.getClassManager().getRecipesUtils().addRecipe(p, playerItemFrameManager.getShopItemFrameRecipe().getKey());
                }

                // Servers with the discovery API use it directly. Otherwise RecipesUtils displays
                // the recipe, receiving true here and false when unloading.
                if (infiniteShops.getClassManager().hasDiscover()) {
                    p.discoverRecipe(playerItemFrameManager.getShopItemFrameRecipe().getKey());
                } else {
                    infiniteShops.getClassManager().getRecipesUtils().displayRecipe(p, playerItemFrameManager.getShopItemFrameRecipe().getKey(), true);
                }
            });
        }
        playerItemFrameShopListener = new PlayerItemFrameShopListener(infiniteShops);
        infiniteShops.loadListener(playerItemFrameShopListener);
        playerLookPlayerShopListener = new PlayerLookPlayerShopListener(infiniteShops);
        infiniteShops.loadListener(playerLookPlayerShopListener);
        playerShopItemFrameListener = new PlayerShopItemFrameListener(infiniteShops);
        infiniteShops.loadListener(playerShopItemFrameListener);
        contentViewSubCommand = new ContentViewSubCommand(infiniteShops);
        infiniteShops.getShopsCommand().registerSubCommand(contentViewSubCommand);
    }

    @Override
    public void unloadFeature() {
        if (feature.getValue()) return;
        // The recipe is hidden from players first and then removed from the server. Both steps run
        // before the manager is cleared, because each one reads the recipe key from it.
        if (playerItemFrameManager.getShopItemFrameRecipe() != null) {
            Bukkit.getOnlinePlayers().forEach(p -> {
                if (!infiniteShops.getClassManager().hasMethod()) {
                    infiniteShops.getClassManager().getRecipesUtils().addRecipe(p, playerItemFrameManager.getShopItemFrameRecipe().getKey());
                }

                if (infiniteShops.getClassManager().hasDiscover()) {
                    p.undiscoverRecipe(playerItemFrameManager.getShopItemFrameRecipe().getKey());
                } else {
                    infiniteShops.getClassManager().getRecipesUtils().displayRecipe(p, playerItemFrameManager.getShopItemFrameRecipe().getKey(), false);
                }
            });

            // hasRemove picks the Bukkit API when it exists and falls back to reflective removal
            // otherwise.
            if (!hasRemove()) {
                removeRecipe(playerItemFrameManager.getShopItemFrameRecipe().getKey());
            } else {
                Bukkit.removeRecipe(playerItemFrameManager.getShopItemFrameRecipe().getKey());
            }
        }

        // This registration is cleared whether or not loadFeature registered RecipesUtils.
        infiniteShops.setObject(RecipesUtils.class, null);
        infiniteShops.setObject(PlayerItemFrameManager.class, null);
        infiniteShops.unloadListener(playerItemFrameShopListener);
        infiniteShops.unloadListener(playerLookPlayerShopListener);
        infiniteShops.unloadListener(playerShopItemFrameListener);
        infiniteShops.getShopsCommand().unregisterSubCommand(contentViewSubCommand.getName());
    }

    /**
     * Asks reflection whether the Bukkit class declares removeRecipe(NamespacedKey).
     * NoSuchMethodException yields false.
     */
    private boolean hasRemove() {
        try {
            Bukkit.class.getDeclaredMethod("removeRecipe", NamespacedKey.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    // Removes the recipe straight from the server's crafting manager when Bukkit has no removeRecipe.
    private void removeRecipe(NamespacedKey key) {
        try {
            // Each "MC" in the version text is replaced by "v" to form the versioned package
            // segment used in both class names below.
            final String version = MinecraftVersion.getVersion().toString();
            final String v = version.replace("MC", "v");
            final Class<?> craftServer = Class.forName("org.bukkit.craftbukkit." + v + ".CraftServer");
            final Class<?> minecraftKeyCl = Class.forName("net.minecraft.server." + v + ".MinecraftKey");
            // Walks from the Bukkit server to the underlying server and on to its crafting
            // manager, each step through a public no-argument getter.
            final Object server = craftServer.cast(Bukkit.getServer());
            final Object mcServer = craftServer.getMethod("getServer").invoke(server);
            final Object craftingManager = mcServer.getClass().getMethod("getCraftingManager").invoke(mcServer);
            // The recipes field is read after forcing access. It is treated as a map whose values
            // are maps keyed by recipe key.
            final Field recipesField = craftingManager.getClass().getDeclaredField("recipes");
            recipesField.setAccessible(true);
            final Map<?, ?> recipesMap = ((Map<?, ?>) recipesField.get(craftingManager));
            final Constructor<?> keyCtor = minecraftKeyCl.getConstructor(String.class);
            final Object mcKey = keyCtor.newInstance(key.toString());

            // The key is removed from every inner map, so the recipe is dropped whichever map
            // holds it. Maps without the key are left unchanged.
            for (final Object value : recipesMap.values()) {
                @SuppressWarnings("unchecked") final Map<Object, Object> map = (Map<Object, Object>) value;
                map.remove(mcKey);
            }
        } catch (final ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void toggleFeature() {
        feature.setValue(!feature.getValue());
        // The guards in loadFeature and unloadFeature pass only after the flag matches the
        // direction, hence the flip comes first.
        if (feature.getValue()) {
            loadFeature();
        } else {
            unloadFeature();
        }
    }

    @Override
    public void requiredPluginEnabled(Consumer<Boolean> consumer) {
        consumer.accept(true);
    }

    @Override
    public void setFeature(boolean feature) {
        this.feature.setConfigValue(String.valueOf(feature));
    }
}
