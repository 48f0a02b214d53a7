/*
 * Runs the black market feature. When the BLACK_MARKET flag is on, loadFeature builds one
 * BlackMarketManager, publishes it on the plugin with setObject, registers a listener that shares
 * it, and binds the blackmarket command to it. unloadFeature undoes each step, but only once the
 * flag is off. toggleFeature flips the flag first and then dispatches, and both methods depend on
 * that order because they check the flag before doing anything.
 */
package me.pm2.infiniteshops.utils.feature.features;

import java.util.Objects;
import java.util.function.Consumer;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.blackmarket.BlackMarketCommand;
import me.pm2.infiniteshops.blackmarket.BlackMarketListener;
import me.pm2.infiniteshops.blackmarket.BlackMarketManager;
import me.pm2.infiniteshops.utils.feature.FeatureInterface;
import me.pm2.infiniteshops.utils.feature.Features;
import me.pm2.infiniteshops.utils.managers.CommandUtils;

import org.jetbrains.annotations.Nullable;

public class BlackMarketFeature implements FeatureInterface {
    private final String name;
    private final InfiniteShops infiniteShops;
    @Nullable
    private final Features requiredFeature;
    @Nullable
    private final String requiredPlugin;
    private final Features feature;

    /**
     * Kept so that unloadFeature unloads the same listener instance that loadFeature registered.
     * It stays null until the first load.
     */
    private BlackMarketListener blackMarketListener;

    public BlackMarketFeature(InfiniteShops infiniteShops, String name) {
        this.infiniteShops = infiniteShops;
        this.name = name;
        this.requiredFeature = null;
        this.requiredPlugin = null;
        this.feature = Features.BLACK_MARKET;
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

        BlackMarketManager blackMarketManager = new BlackMarketManager(infiniteShops);

        blackMarketListener = new BlackMarketListener(infiniteShops, blackMarketManager);

        infiniteShops.setObject(BlackMarketManager.class, blackMarketManager);
        infiniteShops.loadListener(blackMarketListener);
        // requireNonNull throws NullPointerException if getCommand finds no blackmarket command
        // declared for the plugin. By then the manager and listener are already registered.
        Objects.requireNonNull(infiniteShops.getCommand("blackmarket")).setExecutor(new BlackMarketCommand(infiniteShops, blackMarketManager));
        Objects.requireNonNull(infiniteShops.getCommand("blackmarket")).setTabCompleter(new BlackMarketCommand(infiniteShops, blackMarketManager));
    }

    @Override
    public void unloadFeature() {
        if (feature.getValue()) {
            return;
        }

        // The manager is read back from the plugin instead of from a field, and the null check
        // covers the case where none was ever registered.
        BlackMarketManager manager = infiniteShops.getManager(BlackMarketManager.class);
        if (manager != null) {
            manager.shutdown();
        }

        infiniteShops.setObject(BlackMarketManager.class, null);

        infiniteShops.unloadListener(blackMarketListener);
        CommandUtils.unregisterCommand("blackmarket");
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
        // Writes the string form, so false becomes "false". It neither loads nor unloads anything.
        this.feature.setConfigValue(String.valueOf(feature));
    }
}
