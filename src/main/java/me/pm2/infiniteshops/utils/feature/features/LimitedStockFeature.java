/*
 * Feature toggle for limited stock, built the same way as the limited-sell toggle. Whenever the
 * state changes, it installs a new ShopInventory on the plugin and calls removeAndClose on the
 * shop categories storage. Each lifecycle method checks the flag against its own direction and
 * returns early on a mismatch. No dependency exists, so requiredPluginEnabled hands true to its
 * consumer immediately.
 */
package me.pm2.infiniteshops.utils.feature.features;

import java.util.function.Consumer;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.shops.gui.ShopInventory;
import me.pm2.infiniteshops.utils.feature.FeatureInterface;
import me.pm2.infiniteshops.utils.feature.Features;

import org.jetbrains.annotations.Nullable;

public class LimitedStockFeature implements FeatureInterface {

    private final InfiniteShops infiniteShops;
    private final String name;

    @Nullable
    private final Features requiredFeature;
    @Nullable
    private final String requiredPlugin;

    private final Features feature;

    public LimitedStockFeature(InfiniteShops infiniteShops, String name) {
        this.infiniteShops = infiniteShops;
        this.name = name;
        this.requiredFeature = null;
        this.requiredPlugin = null;
        this.feature = Features.LIMITED_STOCK;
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
        // Returns early while the feature is still on. It only rebuilds once toggleFeature has
        // switched the flag off.
        if (feature.getValue()) return;
        infiniteShops.setShopInventory(new ShopInventory(infiniteShops));
        infiniteShops.getShopCategoriesStorage().removeAndClose();
    }

    @Override
    public void toggleFeature() {
        // The flag is flipped before dispatching, so the guard in the chosen method sees the new
        // value and passes.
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
        // Stores the string form of the argument in the config and triggers no load or unload.
        this.feature.setConfigValue(String.valueOf(feature));
    }
}
