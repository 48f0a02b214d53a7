/*
 * Feature toggle for limited selling that, on a change in either direction, swaps in a new
 * ShopInventory on the plugin and calls removeAndClose on the shop categories storage. Load and
 * unload do the same work but are guarded: load acts only while the flag is on, and unload only
 * while it is off. That is why toggleFeature flips the flag before dispatching. No other feature
 * or plugin is required, so the plugin check reports true at once.
 */
package me.pm2.infiniteshops.utils.feature.features;

import java.util.function.Consumer;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.shops.gui.ShopInventory;
import me.pm2.infiniteshops.utils.feature.FeatureInterface;
import me.pm2.infiniteshops.utils.feature.Features;

import org.jetbrains.annotations.Nullable;

public class LimitedSellFeature implements FeatureInterface {

    private final InfiniteShops infiniteShops;
    private final String name;

    @Nullable
    private final Features requiredFeature;
    @Nullable
    private final String requiredPlugin;

    private final Features feature;

    public LimitedSellFeature(InfiniteShops infiniteShops, String name) {
        this.infiniteShops = infiniteShops;
        this.name = name;
        this.requiredFeature = null;
        this.requiredPlugin = null;
        this.feature = Features.LIMITED_SELL;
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
        infiniteShops.setShopInventory(new ShopInventory(infiniteShops));
        infiniteShops.getShopCategoriesStorage().removeAndClose();
    }

    @Override
    public void unloadFeature() {
        // Does the same rebuild as loadFeature, but only once the flag has turned off.
        if (feature.getValue()) return;
        infiniteShops.setShopInventory(new ShopInventory(infiniteShops));
        infiniteShops.getShopCategoriesStorage().removeAndClose();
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
        // Only passes "true" or "false" to setConfigValue. Neither loadFeature nor unloadFeature
        // is called, so any running effect stays as it is.
        this.feature.setConfigValue(String.valueOf(feature));
    }
}
