package me.pm2.infiniteshops.utils;

import me.pm2.infiniteshops.EditionManager;

import org.bukkit.command.CommandSender;

/**
 * Small helper that short-circuits premium-only paths for Free edition.
 */
public final class PremiumGate {

    private PremiumGate() {}

    /**
     * @return true if the premium feature may run; false if the user is on Free
     *         and should not see the feature. Also notifies the sender, if any.
     */
    public static boolean check(CommandSender sender, String featureName) {
        // The Premium edition always passes; a null sender simply receives no message.
        if (EditionManager.isPremium()) return true;
        if (sender != null) {
            sender.sendMessage("§c[InfiniteShops] §f" + featureName + " requires InfiniteShops Premium.");
        }
        return false;
    }

    /** Silent variant — logs only, no sender notification. */
    public static void logRequiresPremium(String featureName) {
        ChatUtils.log("[InfiniteShops] " + featureName + " requires InfiniteShops Premium.");
    }
}
