/*
 * Holds the plugin's shop features and drives their lifecycle. loadFeatures builds the fixed list,
 * loadEnabledFeatures decides for each feature whether to call loadFeature, and unloadFeatures
 * switches off and unloads those whose flag is on. Loading is gated by the required plugin, the
 * premium edition and an optional parent feature, all read through Features values. The lookup
 * methods search the same list by name or by parent. A failure in one feature is logged and does
 * not stop the others.
 */
package me.pm2.infiniteshops.utils.feature;

import java.util.ArrayList;
import java.util.List;

import me.pm2.infiniteshops.EditionManager;
import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.utils.ChatUtils;
import me.pm2.infiniteshops.utils.feature.features.BlackMarketFeature;
import me.pm2.infiniteshops.utils.feature.features.CustomCurrenciesFeature;
import me.pm2.infiniteshops.utils.feature.features.DailyShopFeature;
import me.pm2.infiniteshops.utils.feature.features.DynamicPricingFeature;
import me.pm2.infiniteshops.utils.feature.features.FrameShopFeature;
import me.pm2.infiniteshops.utils.feature.features.GambleFeature;
import me.pm2.infiniteshops.utils.feature.features.ItemDiscountFeature;
import me.pm2.infiniteshops.utils.feature.features.LimitedSellFeature;
import me.pm2.infiniteshops.utils.feature.features.LimitedStockFeature;
import me.pm2.infiniteshops.utils.feature.features.MultipliersFeature;
import me.pm2.infiniteshops.utils.feature.features.NPCFeature;
import me.pm2.infiniteshops.utils.feature.features.PlayerFrameShopFeature;
import me.pm2.infiniteshops.utils.feature.features.RealisticSeasonFeature;
import me.pm2.infiniteshops.utils.feature.features.ShopperRankFeature;
import me.pm2.infiniteshops.utils.feature.features.SignFeature;
import me.pm2.infiniteshops.utils.feature.features.StackDiscountFeature;
import me.pm2.infiniteshops.utils.feature.features.TaxesFeature;
import me.pm2.infiniteshops.utils.feature.features.TransactionLoggingFeature;

public class FeatureManager {

    private final InfiniteShops infiniteShops;
    /**
     * Filled only by loadFeatures; the other methods iterate it in insertion order.
     */
    private final List<FeatureInterface> features;

    public FeatureManager(InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;
        this.features = new ArrayList<>();
    }

    /**
     * Adds one instance per feature, each named the way Features.nameFormated spells its constant;
     * each call appends new instances to the existing list.
     */
    public void loadFeatures() {
        features.add(new BlackMarketFeature(infiniteShops, "black-market"));
        features.add(new DailyShopFeature(infiniteShops, "daily-shop"));
        features.add(new CustomCurrenciesFeature(infiniteShops, "custom-currencies"));
        features.add(new GambleFeature(infiniteShops, "gamble"));
        features.add(new MultipliersFeature(infiniteShops, "multipliers"));
        features.add(new SignFeature(infiniteShops, "sign"));
        features.add(new ShopperRankFeature(infiniteShops, "shopper-rank"));
        features.add(new ItemDiscountFeature(infiniteShops, "item-discount"));
        features.add(new StackDiscountFeature(infiniteShops, "stack-discount"));
        features.add(new TaxesFeature(infiniteShops, "taxes"));
        features.add(new DynamicPricingFeature(infiniteShops, "dynamic-pricing"));
        features.add(new FrameShopFeature(infiniteShops, "frame-shop"));
        features.add(new PlayerFrameShopFeature(infiniteShops, "player-frame-shop"));
        features.add(new LimitedStockFeature(infiniteShops, "limited-stock"));
        features.add(new LimitedSellFeature(infiniteShops, "limited-sell"));
        features.add(new NPCFeature(infiniteShops, "npc"));
        features.add(new RealisticSeasonFeature(infiniteShops, "realistic-season"));
        features.add(new TransactionLoggingFeature(infiniteShops, "transaction-logging"));
    }

    public void loadEnabledFeatures() {
        for (FeatureInterface feature : features) {
            try {
                // The decision happens inside the callback. A missing plugin stores false through
                // Features.setValue, which also writes the config file. A premium feature on the
                // free edition is logged and skipped. A feature with a parent loads only while the
                // parent's value is true; a feature without one loads directly.
                feature.requiredPluginEnabled(isEnabled -> {
                    if (!isEnabled) {
                        feature.feature().setValue(false);
                        return;
                    }
                    // Skipped premium features keep their stored value, since setValue is not
                    // called on this path.
                    if (feature.feature().isPremium() && !EditionManager.isPremium()) {
                        ChatUtils.logWithoutError("&7[InfiniteShops] Feature '" + feature.featureName() + "' requires InfiniteShops Premium. Skipped.");
                        return;
                    }
                    if (feature.requiredFeature() != null) {
                        // The parent is judged by its config value, not by whether its own
                        // loadFeature ran, so list order does not affect this check.
                        if (feature.requiredFeature().getValue()) {
                            feature.loadFeature();
                        }
                    } else {
                        feature.loadFeature();
                    }
                });
            } catch (Throwable t) {
                ChatUtils.log("&c[InfiniteShops] Feature '" + feature.featureName() + "' failed to load and will be skipped:");
                t.printStackTrace();
            }
        }
    }

    public void unloadFeatures() {
        for (FeatureInterface feature : features) {
            // A feature whose flag is already off is treated as not loaded; the others get their
            // flag cleared through setFeature before unloadFeature runs.
            if (!feature.feature().getValue()) continue;
            try {
                feature.setFeature(false);
                feature.unloadFeature();
            } catch (Throwable t) {
                ChatUtils.log("&c[InfiniteShops] Feature '" + feature.featureName() + "' failed to unload cleanly:");
                t.printStackTrace();
            }
        }
    }

    /**
     * The name match ignores case, so "Black-Market" finds the "black-market" feature.
     */
    public boolean containFeature(String name) {
        for (FeatureInterface feature : features) {
            if (feature.featureName().equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /**
     * Returns the first feature whose name matches ignoring case, or null when none does.
     */
    public FeatureInterface getFeature(String feature) {
        for (FeatureInterface f : features) {
            if (f.featureName().equalsIgnoreCase(feature)) return f;
        }
        return null;
    }

    /**
     * Collects the features that declare the given constant as their parent, comparing formatted
     * names. Features without a parent never match, and the result is an empty list when nothing
     * depends on the given feature.
     */
    public List<FeatureInterface> getFeatures(Features features) {
        List<FeatureInterface> feature = new ArrayList<>();
        for (FeatureInterface f : this.features) {
            if (f.requiredFeature() != null) {
                if (f.requiredFeature().nameFormated().equalsIgnoreCase(features.nameFormated())) {
                    feature.add(f);
                }
            }
        }
        return feature;
    }
}
