/*
 * Switches dynamic pricing. With the DYNAMIC_PRICING flag on, loadFeature registers a
 * DynamicPricing object, creates a Tasks instance and rebuilds the plugin's ShopInventory, then
 * calls removeAndClose on the category storage. With the flag off, unloadFeature removes
 * DynamicPricing, cancels that Tasks and runs the same rebuild.
 */
package me.pm2.infiniteshops.utils.feature.features;

import java.util.function.Consumer;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.discount.DynamicPricing;
import me.pm2.infiniteshops.shops.gui.ShopInventory;
import me.pm2.infiniteshops.tasks.Tasks;
import me.pm2.infiniteshops.utils.feature.FeatureInterface;
import me.pm2.infiniteshops.utils.feature.Features;

import org.jetbrains.annotations.Nullable;

public class DynamicPricingFeature implements FeatureInterface {
    private final InfiniteShops infiniteShops;
    private final String name;
    @Nullable
    private final Features requiredFeature;
    @Nullable
    private final String requiredPlugin;
    private final Features feature;

    /**
     * Kept so that unloadFeature cancels the same Tasks that loadFeature created. It is null
     * before the first load.
     */
    private Tasks tasks;

    public DynamicPricingFeature(InfiniteShops infiniteShops, String name) {
        this.infiniteShops = infiniteShops;
        this.name = name;
        this.requiredFeature = null;
        this.requiredPlugin = null;
        this.feature = Features.DYNAMIC_PRICING;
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

        // DynamicPricing is registered before the new ShopInventory is built, so it is available
        // from the plugin during that construction.
        infiniteShops.setObject(DynamicPricing.class, new DynamicPricing(infiniteShops));
        tasks = new Tasks(infiniteShops);

        infiniteShops.setShopInventory(new ShopInventory(infiniteShops));
        infiniteShops.getShopCategoriesStorage().removeAndClose();
    }

    @Override
    public void unloadFeature() {
        if (feature.getValue()) {
            return;
        }

        // Cleared before the rebuild below, so the new ShopInventory is created while no
        // DynamicPricing is registered.
        infiniteShops.setObject(DynamicPricing.class, null);
        tasks.cancelTask();

        // These are the same two steps as in loadFeature, so the shop inventory and category
        // storage are refreshed whichever way the flag changed.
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
        this.feature.setConfigValue(String.valueOf(feature));
    }
}
