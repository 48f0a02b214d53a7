/*
 * Runs the daily shop feature. When the DAILY_SHOP flag is on, loadFeature publishes a new
 * DailyShopManager on the plugin, registers a DailyShopListener and binds the dailyshop command.
 * unloadFeature acts only with the flag off: it shuts down whatever manager the plugin holds,
 * clears it, unloads the stored listener and unregisters the command. toggleFeature flips the flag
 * before calling either one.
 */
package me.pm2.infiniteshops.utils.feature.features;

import java.util.Objects;
import java.util.function.Consumer;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.dailyshop.DailyShopCommand;
import me.pm2.infiniteshops.dailyshop.DailyShopListener;
import me.pm2.infiniteshops.dailyshop.DailyShopManager;
import me.pm2.infiniteshops.utils.feature.FeatureInterface;
import me.pm2.infiniteshops.utils.feature.Features;
import me.pm2.infiniteshops.utils.managers.CommandUtils;

import org.jetbrains.annotations.Nullable;

public class DailyShopFeature implements FeatureInterface {
    private final InfiniteShops infiniteShops;
    private final String name;
    @Nullable
    private final Features requiredFeature;
    @Nullable
    private final String requiredPlugin;
    private final Features feature;
    /**
     * Holds the listener from the last load so that unloadFeature removes that exact instance.
     */
    private DailyShopListener dailyShopListener;

    public DailyShopFeature(InfiniteShops infiniteShops, String name) {
        this.infiniteShops = infiniteShops;
        this.name = name;
        this.requiredFeature = null;
        this.requiredPlugin = null;
        this.feature = Features.DAILY_SHOP;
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
    public void loadFeature() {
        if (!feature.getValue()) {
            return;
        }

        // Unlike the listener, the manager is not kept in a field. The plugin's object registry is
        // its only holder, and unloadFeature fetches it from there.
        DailyShopManager dailyShopManager = new DailyShopManager(infiniteShops);

        infiniteShops.setObject(DailyShopManager.class, dailyShopManager);

        dailyShopListener = new DailyShopListener(infiniteShops);

        infiniteShops.loadListener(dailyShopListener);
        // requireNonNull throws NullPointerException when the plugin declares no dailyshop
        // command, leaving the manager and listener registered.
        Objects.requireNonNull(infiniteShops.getCommand("dailyshop")).setExecutor(new DailyShopCommand(infiniteShops));
        Objects.requireNonNull(infiniteShops.getCommand("dailyshop")).setTabCompleter(new DailyShopCommand(infiniteShops));
    }

    @Override
    public void unloadFeature() {
        if (feature.getValue()) {
            return;
        }

        // A null result skips shutdown but still clears the slot and removes the listener and
        // command.
        DailyShopManager manager = infiniteShops.getManager(DailyShopManager.class);
        if (manager != null) {
            manager.shutdown();
        }

        infiniteShops.setObject(DailyShopManager.class, null);

        infiniteShops.unloadListener(dailyShopListener);
        CommandUtils.unregisterCommand("dailyshop");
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
    public Features requiredFeature() {
        return requiredFeature;
    }

    @Override
    @Nullable
    public String requiredPlugin() {
        return requiredPlugin;
    }

    @Override
    public void setFeature(boolean feature) {
        // Only the config value is written, as "true" or "false". Nothing is loaded or unloaded
        // here.
        this.feature.setConfigValue(String.valueOf(feature));
    }
}
