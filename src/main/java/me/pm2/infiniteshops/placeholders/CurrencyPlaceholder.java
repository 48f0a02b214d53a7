/*
 * Adds PlaceholderAPI placeholders under a configurable identifier and answers them from a
 * CurrencyManager. "balance" gives the requesting online player's balance, "balance_<name>" gives
 * a named player's balance, "top_<n>" gives the n-th top balance and "top_<n>_name" gives its
 * owner. Any other input returns the formatted invalid-placeholder message. Because persist
 * returns true, PlaceholderAPI keeps the expansion registered across its reloads.
 */
package me.pm2.infiniteshops.placeholders;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.currency.CurrencyManager;
import me.pm2.infiniteshops.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

public class CurrencyPlaceholder extends PlaceholderExpansion {

    private final CurrencyManager currencyManager;
    private final String identifier;

    public CurrencyPlaceholder(CurrencyManager currencyManager, String placeholder) {
        this.currencyManager = currencyManager;
        this.identifier = placeholder;
    }

    @NotNull
    @Override
    public String getIdentifier() {
        return identifier;
    }

    @NotNull
    @Override
    public String getAuthor() {
        return "ExampleAuthor";
    }

    @NotNull
    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer offlinePlayer, @NotNull String params) {

        if (params.equalsIgnoreCase("balance")) {
            // The requester must be online; getPlayer is null for an offline player.
            if (offlinePlayer == null || offlinePlayer.getPlayer() == null) {
                return ColorUtils.format(Message.INVALID_PLACEHOLDER.getMsg());
            }
            return "" + currencyManager.balance(offlinePlayer.getUniqueId());
        }

        if (!params.contains("_")) {
            return ColorUtils.format(Message.INVALID_PLACEHOLDER.getMsg());
        }

        // The parts are split on underscores; balance_<name> uses everything after the first
        // underscore as the name, so names containing an underscore stay whole.
        String[] split = params.split("_");
        // Possible despite the underscore check: "balance_" splits to just ["balance"] because
        // split drops trailing empty strings.
        if (split.length < 2) {
            return ColorUtils.format(Message.INVALID_PLACEHOLDER.getMsg());
        }

        if (split[0].equalsIgnoreCase("balance")) {
            return "" + currencyManager.balance(Bukkit.getOfflinePlayer(params.substring(params.indexOf('_') + 1)).getUniqueId());
        } else if (split[0].equalsIgnoreCase("top")) {

            int x;

            try {
                // "top_3" gives 3; "top_abc" returns the invalid-number message instead.
                x = Integer.parseInt(split[1]);
            } catch (NumberFormatException e) {
                return ColorUtils.format(Message.INVALID_NUMBER_PLACEHOLDER.getMsg());
            }

            // "top_3" has two parts, so the third-ranked balance itself is returned.
            if (split.length < 3) {
                return "" + currencyManager.balanceTop(x);
            }

            // "top_3_name" returns the name; any other third part falls through to the invalid
            // message.
            if (split[2].equalsIgnoreCase("name")) {
                return currencyManager.topName(x);
            }
        }

        return ColorUtils.format(Message.INVALID_PLACEHOLDER.getMsg());
    }
}
