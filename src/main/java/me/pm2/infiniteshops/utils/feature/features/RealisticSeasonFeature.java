/*
 * Feature toggle for a season integration that depends on the external plugin named in
 * requiredPlugin. Loading creates a RealisticSeasonsIntegration, initializes it, and registers it
 * on the plugin. Unloading disables that same instance and clears the registration.
 * requiredPluginEnabled reports through its consumer after polling on the scheduler. toggleFeature
 * flips the flag before dispatching, because load and unload each act only when the flag matches
 * their direction.
 */
package me.pm2.infiniteshops.utils.feature.features;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.interfaces.externalhooks.RealisticSeasonsIntegration;
import me.pm2.infiniteshops.utils.feature.FeatureInterface;
import me.pm2.infiniteshops.utils.feature.Features;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitRunnable;
import org.jetbrains.annotations.Nullable;

public class RealisticSeasonFeature implements FeatureInterface {

    private final InfiniteShops infiniteShops;
    private final String name;

    @Nullable
    private final Features requiredFeature;
    @Nullable
    private final String requiredPlugin;

    private final Features feature;

    /**
     * Kept from loadFeature so that unloadFeature disables the very instance that was initialized.
     */
    private RealisticSeasonsIntegration realisticSeasonsIntegration;

    public RealisticSeasonFeature(InfiniteShops infiniteShops, String name) {
        this.infiniteShops = infiniteShops;
        this.name = name;
        this.requiredFeature = null;
        this.requiredPlugin = "RealisticSeasons";
        this.feature = Features.REALISTIC_SEASON;
    }

    @Override
    public String featureName() {
        return name;
    }

    @Override
    public Features feature() {
        return feature;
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
        realisticSeasonsIntegration = new RealisticSeasonsIntegration(infiniteShops);
        // The integration is initialized before it is registered, so it is never registered
        // uninitialized.
        realisticSeasonsIntegration.initialize();
        infiniteShops.setObject(RealisticSeasonsIntegration.class, realisticSeasonsIntegration);
    }

    @Override
    public void unloadFeature() {
        if (feature.getValue()) return;
        // Relies on the instance stored by loadFeature, so a prior load on this object is needed.
        realisticSeasonsIntegration.disable();
        infiniteShops.setObject(RealisticSeasonsIntegration.class, null);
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
        assert requiredPlugin != null;
        // If the plugin is not installed, the answer is false at once and no task is scheduled.
        if (Bukkit.getPluginManager().getPlugin(requiredPlugin) == null) {
            consumer.accept(false);
            return;
        }
        // Counts failed polls. The task starts after 10 ticks and repeats every 10, so it gives up
        // at the 60th miss, tick 600, about 30 seconds at 20 ticks per second.
        AtomicInteger citizensChecks = new AtomicInteger(0);
        new BukkitRunnable() {
            @Override
            public void run() {
                // A missing API class ends polling immediately with false instead of waiting out
                // the count.
                try {
                    Class.forName("me.casperge.realisticseasons.Version");
                } catch (Exception e) {
                    cancel();
                    consumer.accept(false);
                    return;
                }
                // The task cancels itself before each final answer, so the consumer receives one
                // result only.
                if (Bukkit.getPluginManager().isPluginEnabled(requiredPlugin)) {
                    cancel();
                    consumer.accept(true);
                } else {
                    citizensChecks.getAndIncrement();
                    if (citizensChecks.get() >= 60) {
                        cancel();
                        consumer.accept(false);
                    }
                }
            }
        }.runTaskTimer(infiniteShops, 10L, 10L);
    }

    @Override
    public void setFeature(boolean feature) {
        // Only the config value changes here; nothing is loaded or unloaded.
        this.feature.setConfigValue(String.valueOf(feature));
    }
}
