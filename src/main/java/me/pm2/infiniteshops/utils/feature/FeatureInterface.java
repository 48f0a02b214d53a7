/*
 * Declares what each shop feature supplies: its name, its Features flag, an optional parent
 * feature and required plugin, load, unload and toggle hooks, and a callback reporting whether its
 * plugin is enabled.
 */
package me.pm2.infiniteshops.utils.feature;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public interface FeatureInterface {

    String featureName();

    Features feature();
    @Nullable
    Features requiredFeature();
    @Nullable
    String requiredPlugin();

    void loadFeature();

    void unloadFeature();

    void toggleFeature();

    void requiredPluginEnabled(Consumer<Boolean> result);

    void setFeature(boolean value);
}
