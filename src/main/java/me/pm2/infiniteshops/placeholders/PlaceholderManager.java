/*
 * Registers PlaceholderAPI expansions when the PlaceholderAPI plugin is loaded. It always
 * registers one InfiniteShopsPlaceholder, plus one CurrencyPlaceholder for each optional currency
 * whose placeholder name has been set and whose currency manager exists. The setters must run
 * before loadPlaceholders or registerCurrencyPlaceholders; otherwise the names stay empty and
 * those currencies are skipped.
 */
package me.pm2.infiniteshops.placeholders;

import me.pm2.infiniteshops.InfiniteShops;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class PlaceholderManager {

    private final InfiniteShops infiniteShops;
    /**
     * An empty string marks a placeholder name as not set, which makes registration skip that
     * currency.
     */
    private String custom_currency_placeholder;
    private String player_points_placeholder;
    private String tokens_enchant_placeholder;

    public PlaceholderManager(InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;
        this.custom_currency_placeholder = "";
        this.player_points_placeholder = "";
        this.tokens_enchant_placeholder = "";
    }

    public void loadPlaceholders() {
        Plugin pl = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");

        // Without PlaceholderAPI loaded, nothing at all is registered.
        if (pl == null) return;

        // The per-currency expansions are registered before the main one.
        registerCurrencyPlaceholders();

        InfiniteShopsPlaceholder map = new InfiniteShopsPlaceholder(infiniteShops);

        map.register();
    }

    public void registerCurrencyPlaceholders() {
        Plugin pl = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");

        // The check is repeated because this public method can also be called on its own.
        if (pl == null) return;

        // A currency expansion needs both a non-empty name and a registered manager; the same rule
        // applies to the two blocks below.
        if (!custom_currency_placeholder.equalsIgnoreCase("") &&
                infiniteShops.getCurrencyManager("CUSTOM") != null) {
            new CurrencyPlaceholder(infiniteShops.getCurrencyManager("CUSTOM"),
                    custom_currency_placeholder).register();
        }

        if (!player_points_placeholder.equalsIgnoreCase("") &&
                infiniteShops.getCurrencyManager("PLAYERPOINTS") != null) {
            new CurrencyPlaceholder(infiniteShops.getCurrencyManager("PLAYERPOINTS"),
                    player_points_placeholder).register();
        }

        if (!tokens_enchant_placeholder.equalsIgnoreCase("") &&
                infiniteShops.getCurrencyManager("TOKENENCHANT") != null) {
            new CurrencyPlaceholder(infiniteShops.getCurrencyManager("TOKENENCHANT"),
                    tokens_enchant_placeholder).register();
        }
    }

    public void setCustomCurrencyPlaceholder(String custom_currency_placeholder) {
        this.custom_currency_placeholder = custom_currency_placeholder;
    }

    public void setPlayerPointsPlaceholder(String player_points_placeholder) {
        this.player_points_placeholder = player_points_placeholder;
    }

    public void setTokensEnchantPlaceholder(String tokens_enchant_placeholder) {
        this.tokens_enchant_placeholder = tokens_enchant_placeholder;
    }
}
