/*
 * Feature toggle for multipliers. When it is enabled, it creates a Multipliers object, registers
 * it on the plugin, loads stored multipliers through SQLiteHandler, and adds a multipliers
 * sub-command to the shops command. Disabling saves the multipliers through the plugin's SQLite
 * handler, clears the registered object, and removes the sub-command by the name of the instance
 * kept from loading. Load and unload only act when the flag matches their direction, so
 * toggleFeature flips it first.
 */
package me.pm2.infiniteshops.utils.feature.features;

import java.util.function.Consumer;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.commands.sub.MultipliersSubCommand;
import me.pm2.infiniteshops.multipliers.Multipliers;
import me.pm2.infiniteshops.storage.SQLiteHandler;
import me.pm2.infiniteshops.utils.feature.FeatureInterface;
import me.pm2.infiniteshops.utils.feature.Features;

import org.jetbrains.annotations.Nullable;

public class MultipliersFeature implements FeatureInterface {

    private final InfiniteShops infiniteShops;
    private final String name;

    @Nullable
    private final Features requiredFeature;
    @Nullable
    private final String requiredPlugin;

    private final Features feature;

    /**
     * Set by loadFeature and read by unloadFeature, which therefore needs an earlier load on this
     * same object.
     */
    private MultipliersSubCommand multipliersSubCommand;

    public MultipliersFeature(InfiniteShops infiniteShops, String name) {
        this.infiniteShops = infiniteShops;
        this.name = name;
        this.requiredFeature = null;
        this.requiredPlugin = null;
        this.feature = Features.MULTIPLIERS;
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
        if (!feature.getValue()) return;
        Multipliers multipliers = new Multipliers(infiniteShops);
        infiniteShops.setObject(Multipliers.class, multipliers);
        SQLiteHandler.loadMultipliers();

        multipliersSubCommand = new MultipliersSubCommand(infiniteShops);
        infiniteShops.getShopsCommand().registerSubCommand(multipliersSubCommand);
    }

    @Override
    public void unloadFeature() {
        if (feature.getValue()) return;
        // Saves first, while the Multipliers object is still registered. The registration is
        // cleared only afterwards.
        infiniteShops.getSqLiteHandler().saveMultipliers();
        infiniteShops.setObject(Multipliers.class, null);
        // Unregisters by the name of the stored sub-command instance, so the name always matches
        // the one that was registered.
        infiniteShops.getShopsCommand().unregisterSubCommand(multipliersSubCommand.getName());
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
        // Only writes the string form to the config. The running feature is not loaded or unloaded
        // here.
        this.feature.setConfigValue(String.valueOf(feature));
    }
}
