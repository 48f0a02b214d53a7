/*
 * Runs the custom currencies feature. With the CUSTOM_CURRENCIES flag on, loadFeature publishes a
 * new CurrencyLoad and CurrencyHandler on the plugin and registers a CurrencyListener. With the
 * flag off, unloadFeature unregisters every command name that CurrencyLoad recorded, empties the
 * plugin's currency manager collection, clears both shared objects and unloads the listener.
 * toggleFeature sets the flag before dispatching.
 */
package me.pm2.infiniteshops.utils.feature.features;

import java.util.function.Consumer;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.currency.CurrencyLoad;
import me.pm2.infiniteshops.handlers.CurrencyHandler;
import me.pm2.infiniteshops.listeners.CurrencyListener;
import me.pm2.infiniteshops.utils.feature.FeatureInterface;
import me.pm2.infiniteshops.utils.feature.Features;
import me.pm2.infiniteshops.utils.managers.CommandUtils;

import org.jetbrains.annotations.Nullable;

public class CustomCurrenciesFeature implements FeatureInterface {

    private final InfiniteShops infiniteShops;

    private final String name;

    @Nullable
    private final Features requiredFeature;

    @Nullable
    private final String requiredPlugin;

    private final Features feature;

    private CurrencyListener currencyListener;
    /**
     * Held so that unloadFeature can reach the command names gathered by this instance.
     * unloadFeature reads it without a null check, so loadFeature has to have run first.
     */
    private CurrencyLoad currencyLoad;

    public CustomCurrenciesFeature(InfiniteShops infiniteShops, String name) {
        this.infiniteShops = infiniteShops;
        this.name = name;
        this.requiredFeature = null;
        this.requiredPlugin = null;
        this.feature = Features.CUSTOM_CURRENCIES;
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

        // CurrencyLoad is registered before the handler and listener are constructed, so it is
        // already available from the plugin when they are built.
        currencyLoad = new CurrencyLoad(infiniteShops);
        infiniteShops.setObject(CurrencyLoad.class, currencyLoad);

        CurrencyHandler currencyHandler = new CurrencyHandler(infiniteShops);
        infiniteShops.setObject(CurrencyHandler.class, currencyHandler);

        currencyListener = new CurrencyListener(infiniteShops);
        infiniteShops.loadListener(currencyListener);
    }

    @Override
    public void unloadFeature() {
        if (feature.getValue()) {
            return;
        }

        // Each recorded command name is unregistered in turn. An empty list skips the loop.
        if (!currencyLoad.commands.isEmpty()) {
            for (String s : currencyLoad.commands) {
                CommandUtils.unregisterCommand(s);
            }
        }

        // Empties the collection returned by getCurrenciesManagers, so no currency manager remains
        // after the unload.
        infiniteShops.getCurrenciesManagers().clear();
        infiniteShops.setObject(CurrencyLoad.class, null);
        infiniteShops.setObject(CurrencyHandler.class, null);

        infiniteShops.unloadListener(currencyListener);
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
        // Stores "true" or "false" in config without calling loadFeature or unloadFeature.
        this.feature.setConfigValue(String.valueOf(feature));
    }
}
