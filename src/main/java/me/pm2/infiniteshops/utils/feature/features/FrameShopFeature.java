/*
 * Runs the frame shop feature. When the FRAME_SHOP flag is on, loadFeature publishes a
 * ShopItemFrameManager, registers three listeners and adds a frame subcommand to the plugin's
 * shops command. Every created listener and the subcommand are kept in fields. This lets
 * unloadFeature, which acts only with the flag off, unload those same instances, clear the manager
 * and remove the subcommand by its name. toggleFeature flips the flag before dispatching.
 */
package me.pm2.infiniteshops.utils.feature.features;

import java.util.function.Consumer;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.commands.sub.FrameSubCommand;
import me.pm2.infiniteshops.listeners.ItemFramePlace;
import me.pm2.infiniteshops.listeners.ShopItemFrameListener;
import me.pm2.infiniteshops.listeners.protocollib.PlayerLookShopItemFrame;
import me.pm2.infiniteshops.shops.frame.ShopItemFrameManager;
import me.pm2.infiniteshops.utils.feature.FeatureInterface;
import me.pm2.infiniteshops.utils.feature.Features;

import org.jetbrains.annotations.Nullable;

public class FrameShopFeature implements FeatureInterface {
    private final InfiniteShops infiniteShops;
    private final String name;
    @Nullable
    private final Features requiredFeature;
    @Nullable
    private final String requiredPlugin;
    private final Features feature;

    /**
     * These four fields stay null until a load runs, and unloadFeature reads every one of them.
     */
    private ItemFramePlace itemFramePlace;
    private ShopItemFrameListener shopItemFrameListener;
    private FrameSubCommand frameSubCommand;
    private PlayerLookShopItemFrame playerLookShopItemFrame;

    public FrameShopFeature(InfiniteShops infiniteShops, String name) {
        this.infiniteShops = infiniteShops;
        this.name = name;
        this.requiredFeature = null;
        this.requiredPlugin = null;
        this.feature = Features.FRAME_SHOP;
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
        if (!feature.getValue()) {
            return;
        }

        // The manager is registered before the listeners are created, so it is already available
        // from the plugin when they are built.
        infiniteShops.setObject(ShopItemFrameManager.class, new ShopItemFrameManager(infiniteShops));
        itemFramePlace = new ItemFramePlace(infiniteShops);
        infiniteShops.loadListener(itemFramePlace);
        shopItemFrameListener = new ShopItemFrameListener(infiniteShops);
        infiniteShops.loadListener(shopItemFrameListener);
        // This listener is the only one constructed without the plugin reference.
        playerLookShopItemFrame = new PlayerLookShopItemFrame();
        infiniteShops.loadListener(playerLookShopItemFrame);
        frameSubCommand = new FrameSubCommand(infiniteShops);
        // The subcommand is attached to the existing shops command rather than registered as its
        // own command.
        infiniteShops.getShopsCommand().registerSubCommand(frameSubCommand);
    }

    @Override
    public void unloadFeature() {
        if (feature.getValue()) {
            return;
        }

        infiniteShops.setObject(ShopItemFrameManager.class, null);
        infiniteShops.unloadListener(itemFramePlace);
        infiniteShops.unloadListener(shopItemFrameListener);
        infiniteShops.unloadListener(playerLookShopItemFrame);
        // Removal goes by the name the subcommand reports, so the frame subcommand held from load
        // must still be set here.
        infiniteShops.getShopsCommand().unregisterSubCommand(frameSubCommand.getName());
    }

    @Override
    public void toggleFeature() {
        feature.setValue(!feature.getValue());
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
