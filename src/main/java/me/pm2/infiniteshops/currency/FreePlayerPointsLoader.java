/*
 * Registration runs only after the edition, plugin-presence and duplicate checks pass. It then
 * builds a CurrencyPlayerPointsManager and gives it a prefix and symbol from the currency file or
 * the defaults. Next it creates a CurrencyHandler if none exists, registers the manager, and
 * passes the configured placeholder prefix to the placeholder manager. Any Throwable raised along
 * the way is caught and logged as a warning.
 */
package me.pm2.infiniteshops.currency;

import me.pm2.infiniteshops.EditionManager;
import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.handlers.CurrencyHandler;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Registers {@link CurrencyPlayerPointsManager} as a currency on the Free edition
 * when {@code PlayerPoints} is installed.
 * <p>
 * Does nothing on Premium, when PlayerPoints isn't present, or when a
 * {@code PLAYERPOINTS} currency is already registered.
 */
public final class FreePlayerPointsLoader {

    /**
     * Used when the currency file is missing or has no placeholders.PLAYERPOINTS values.
     */
    private static final String DEFAULT_PREFIX = "&7[&6PlayerPoints&7]&f ";
    private static final String DEFAULT_SYMBOL = "PP";

    private FreePlayerPointsLoader() {
    }

    public static void register(InfiniteShops plugin) {
        if (EditionManager.isPremium()) {
            return;
        }
        if (Bukkit.getPluginManager().getPlugin("PlayerPoints") == null) {
            return;
        }
        if (plugin.getCurrencyManager("PLAYERPOINTS") != null) {
            return; // already registered
        }
        try {
            CurrencyManager manager = new CurrencyPlayerPointsManager();
            // If the loaded file is null, the prefix, symbol and placeholder prefix all fall back
            // to their defaults below.
            YamlConfiguration currencies = (YamlConfiguration) plugin.getFileHandlers().getCurrencyFile().get();

            String prefix = currencies != null
                    ? currencies.getString("placeholders.PLAYERPOINTS.prefix", DEFAULT_PREFIX)
                    : DEFAULT_PREFIX;
            String symbol = currencies != null
                    ? currencies.getString("placeholders.PLAYERPOINTS.symbol", DEFAULT_SYMBOL)
                    : DEFAULT_SYMBOL;
            // A second null guard, so neither the prefix nor the symbol is ever set to null.
            manager.setPrefix(prefix != null ? prefix : DEFAULT_PREFIX);
            manager.setSymbol(symbol != null ? symbol : DEFAULT_SYMBOL);

            // A handler is created only when none is registered; an existing one is reused.
            if (plugin.getManager(CurrencyHandler.class) == null) {
                plugin.setObject(CurrencyHandler.class, new CurrencyHandler(plugin));
            }
            plugin.addCurrencyManager(manager);

            // Placeholder prefix from the PLAYERPOINTS currency entry, "pp" by default
            plugin.getPlaceholderManager().setPlayerPointsPlaceholder(findPlaceholderPrefix(currencies));

            Bukkit.getLogger().info("[InfiniteShops] PlayerPoints detected — PLAYERPOINTS is enabled as a Free-edition currency.");
        } catch (Throwable t) {
            Bukkit.getLogger().warning("[InfiniteShops] Could not enable the PLAYERPOINTS currency for Free: " + t.getMessage());
        }
    }

    /**
     * Scans the currency section for entries whose type equals PLAYERPOINTS, ignoring case, and
     * returns the first non-empty placeholder_prefix it finds. Matching entries with a missing or
     * empty prefix are skipped. For example, currency.points with type "playerpoints" and
     * placeholder_prefix "pts" yields "pts"; finding nothing yields "pp".
     */
    private static String findPlaceholderPrefix(YamlConfiguration currencies) {
        if (currencies == null) {
            return "pp";
        }
        ConfigurationSection section = currencies.getConfigurationSection("currency");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                if ("PLAYERPOINTS".equalsIgnoreCase(currencies.getString("currency." + key + ".type"))) {
                    String prefix = currencies.getString("currency." + key + ".placeholder_prefix");
                    if (prefix != null && !prefix.isEmpty()) {
                        return prefix;
                    }
                }
            }
        }
        return "pp";
    }
}
