/*
 * Turns one named feature on or off after a series of checks: the TOGGLE permission, a name that
 * matches a Features entry with a loaded FeatureInterface, and, for premium features, the premium
 * edition. The remaining checks and the toggle itself run inside the callback given to
 * requiredPluginEnabled, where the required plugin must be enabled and any required feature must
 * be on. Turning a feature off also switches off and unloads every enabled feature that
 * getFeatures returns for it, then lists them to the sender.
 */
package me.pm2.infiniteshops.commands.sub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import me.pm2.infiniteshops.EditionManager;
import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.utils.feature.FeatureInterface;
import me.pm2.infiniteshops.utils.feature.Features;

import org.bukkit.command.CommandSender;

public class ToggleSubCommand extends SubCommand {

    private final InfiniteShops infiniteShops;

    public ToggleSubCommand(InfiniteShops infiniteShops) {
        // Declares a minimum of one argument, which checkUsage enforces; execute reads args[0]
        // without its own length check.
        super("toggle", 1, "&fUsage: &c/infiniteshops toggle <feature>", getPermission("TOGGLE"), "t", "tgl");
        this.infiniteShops = infiniteShops;
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {

        if(!hasPermission(sender, "TOGGLE")) {
            Message.sendMessage(sender, Message.NO_PERMISSION);
            return false;
        }

        // Resolves the feature from its formatted name; an unknown name yields null.
        Features features = Features.getFromNameFormated(args[0]);

        if(features == null) {
            Message.sendMessage(sender, Message.INVALID_FEATURE);
            return false;
        }

        // A Features entry without a registered FeatureInterface is reported as invalid, just like
        // an unknown name.
        FeatureInterface featureInterface = infiniteShops.getFeatureManager().getFeature(features.nameFormated());

        if(featureInterface == null) {
            Message.sendMessage(sender, Message.INVALID_FEATURE);
            return false;
        }

        // This message is built here rather than taken from Message, and is sent without colour
        // formatting, using section-sign colour codes directly.
        if(features.isPremium() && !EditionManager.isPremium()) {
            sender.sendMessage("§c[InfiniteShops] §fThe feature '" +
                    features.nameFormated() + "' requires InfiniteShops Premium.");
            return false;
        }

        featureInterface.requiredPluginEnabled(isEnabled -> {

            if(!isEnabled) {
                // Placeholder arguments are passed as key;value pairs.
                Message.sendMessage(sender, Message.FEATURE_NOT_IMPLEMENTED,
                        "%plugin%;" + featureInterface.requiredPlugin());
                return;
            }

            if(featureInterface.requiredFeature() != null && !featureInterface.requiredFeature().getValue()) {
                Message.sendMessage(sender, Message.FEATURE_NOT_ENABLED,
                        "%feature%;" + featureInterface.requiredFeature().nameFormated());
                return;
            }

            featureInterface.toggleFeature();

            // Read after toggleFeature, so the status shows the new state.
            String status = features.getValue() ?
                    Message.ENABLED.getMsg() :
                    Message.DISABLED.getMsg();

            Message.sendMessage(sender, Message.FEATURE_TOGGLE,
                    "%feature%;" + featureInterface.featureName(),
                    "%status%;" + status
            );

            // Only turning a feature off cascades; turning one on leaves the features that depend
            // on it unchanged.
            if(!features.getValue()) {

                List<FeatureInterface> dependentFeatures =
                        infiniteShops.getFeatureManager().getFeatures(features);
                // Features already off were never loaded, so there is nothing to unload.
                dependentFeatures.removeIf(feature -> !feature.feature().getValue());

                if(dependentFeatures.isEmpty()) return;

                List<String> disabledFeatures = new ArrayList<>();

                for(FeatureInterface feature : dependentFeatures) {
                    disabledFeatures.add(feature.feature().nameFormated());
                    feature.feature().setValue(false);
                    feature.unloadFeature();
                }

                // List.toString with the brackets removed joins the names, so a list [A, B] is
                // shown as A, B.
                Message.sendMessage(sender, Message.FEATURES_DISABLED_DEPENDING,
                        "%feature%;" + featureInterface.featureName(),
                        "%features%;" + disabledFeatures.toString().replace("[", "").replace("]", "")
                );
            }
        });

        // Returns false at once; any result message comes from the callback.
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, String[] args) {

        if(!hasPermission(sender, "TOGGLE"))
            return Collections.emptyList();

        // Premium features are hidden unless the premium edition is active, and names are kept
        // only if they start with the first argument, matched case-sensitively.
        return Arrays.stream(Features.values())
                .filter(f -> !f.isPremium() || EditionManager.isPremium())
                .map(Features::nameFormated)
                .filter(m -> m.startsWith(args[0]))
                .collect(Collectors.toList());
    }
}
