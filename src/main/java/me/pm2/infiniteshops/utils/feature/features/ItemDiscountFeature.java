/*
 * Switches item discounts. It places a new ItemDiscount on the plugin with setObject when the
 * ITEM_DISCOUNT flag is on and sets that slot to null when the flag is off. It registers no
 * listeners or commands. toggleFeature flips the flag before calling load or unload.
 */
package me.pm2.infiniteshops.utils.feature.features;

import java.util.function.Consumer;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.discount.ItemDiscount;
import me.pm2.infiniteshops.utils.feature.FeatureInterface;
import me.pm2.infiniteshops.utils.feature.Features;

import org.jetbrains.annotations.Nullable;

public class ItemDiscountFeature implements FeatureInterface {
    private final InfiniteShops infiniteShops;

    private final String name;

    @Nullable
    private final Features requiredFeature;

    @Nullable
    private final String requiredPlugin;

    private final Features feature;

    public ItemDiscountFeature(InfiniteShops infiniteShops, String name) {
        this.infiniteShops = infiniteShops;
        this.name = name;
        this.requiredFeature = null;
        this.requiredPlugin = null;
        this.feature = Features.ITEM_DISCOUNT;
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

        // Each load builds a new ItemDiscount with no arguments rather than reusing an earlier
        // one.
        infiniteShops.setObject(ItemDiscount.class, new ItemDiscount());
    }

    @Override
    public void unloadFeature() {
        if (feature.getValue()) {
            // With the flag still on, the discount stays registered and the call does nothing.
            return;
        }

        infiniteShops.setObject(ItemDiscount.class, null);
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
        // No other plugin is needed, so the consumer is called at once with true.
        consumer.accept(true);
    }

    @Override
    public void setFeature(boolean feature) {
        // Writes "true" or "false" to config only. The registered ItemDiscount is left as it is.
        this.feature.setConfigValue(String.valueOf(feature));
    }
}
