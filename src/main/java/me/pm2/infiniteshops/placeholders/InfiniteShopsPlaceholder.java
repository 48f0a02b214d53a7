/*
 * Resolves PlaceholderAPI placeholders under the "infiniteshops" identifier for an online player.
 * onRequest splits the parameter text on underscores and dispatches on the first token to balance,
 * leaderboard, rank, currency-info, black market, daily shop, season, multiplier and shopper-rank
 * lookups. Whatever no branch answers gets the configured invalid-placeholder message. The
 * leaderboard and rank lookups share one per-currency cache of sorted balances, which whichever
 * request finds it stale rebuilds at most once per minute. Balance lookups try an EcoType constant
 * name first and fall back to the raw upper-cased currency key.
 */
package me.pm2.infiniteshops.placeholders;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.blackmarket.BlackMarketManager;
import me.pm2.infiniteshops.currency.CurrencyManager;
import me.pm2.infiniteshops.dailyshop.DailyShopManager;
import me.pm2.infiniteshops.interfaces.externalhooks.RealisticSeasonsIntegration;
import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.multipliers.Multipliers;
import me.pm2.infiniteshops.players.PlayerDataManager;
import me.pm2.infiniteshops.players.PlayerManager;
import me.pm2.infiniteshops.shopper_rank.ShopperPlayer;
import me.pm2.infiniteshops.shopper_rank.ShopperRank;
import me.pm2.infiniteshops.shopper_rank.ShopperRankLoad;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.MaterialUtils;
import me.pm2.infiniteshops.utils.feature.Features;
import me.pm2.infiniteshops.utils.managers.Eval;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InfiniteShopsPlaceholder extends PlaceholderExpansion {

    private final InfiniteShops infiniteShops;

    /**
     * Maps a currency key to its players' entries sorted by balance, highest first, holding only
     * positive balances; updateLeaderboardCache replaces the whole map on each rebuild.
     */
    private final Map<String, List<Map.Entry<UUID, Integer>>> leaderboardCache = new HashMap<>();
    /**
     * Starting at zero makes the first leaderboard or rank request rebuild the cache, because the
     * current time minus zero always exceeds CACHE_DURATION.
     */
    private long lastCacheUpdate = 0;
    /**
     * Leaderboard and rank results can therefore lag real balances by up to this long.
     */
    private static final long CACHE_DURATION = 60000; // 1 minuto em millisegundos

    public InfiniteShopsPlaceholder(InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "infiniteshops";
    }

    @Override
    public @NotNull String getAuthor() {
        return "PM2";
    }

    @Override
    public @NotNull String getVersion() {
        return "1.0.0";
    }

    @Override
    public boolean persist() {
        // Returning true asks PlaceholderAPI to keep this expansion registered when PlaceholderAPI
        // reloads.
        return true;
    }

    /**
     * Resolves the requested placeholder for an online player.
     * If it does not find what to return, it returns the invalid placeholder message.
     *
     * @param offlinePlayer The player the placeholder is requested for; it must be online.
     * @param params        The placeholder text after the identifier.
     * @return String value of the information we want to return.
     */
    @Override
    public String onRequest(OfflinePlayer offlinePlayer, @NotNull String params) {

        // A null player, or one who is not online, gets the invalid-placeholder message and no
        // lookup is done.
        if (offlinePlayer != null && offlinePlayer.getPlayer() != null) {

            // Parameters with no underscore match no branch, so a bare "balance" yields the
            // invalid-placeholder message.
            if (params.contains("_")) {

                // String.split drops trailing empty tokens, so "balance_" becomes just ["balance"]
                // and fails every length check below.
                String[] parts = params.split("_");

                // BALANCES
                if (parts[0].equalsIgnoreCase("balance") && parts.length >= 2
                        && !(parts.length >= 3 && parts[1].equalsIgnoreCase("formatted"))) {
                    // The guard above sends balance_formatted_<type> to the next branch, but a
                    // bare "balance_formatted" has only two parts and lands here with currency
                    // FORMATTED.
                    String currencyType = parts[1].toUpperCase();
                    return getBalance(offlinePlayer, currencyType);
                }

                // FORMATTED BALANCES
                if (parts.length >= 3 && parts[0].equalsIgnoreCase("balance") && parts[1].equalsIgnoreCase("formatted")) {
                    // For example, "balance_formatted_coins" gives currency COINS.
                    String currencyType = parts[2].toUpperCase();
                    return getFormattedBalance(offlinePlayer, currencyType);
                }

                // LEADERBOARDS
                if (parts[0].equalsIgnoreCase("top") && parts.length >= 4) {
                    // Shape is top_<currency>_<position>_<type>; "top_custom_3_balance_formatted"
                    // gives currency CUSTOM, position 3 and type "balance_formatted".
                    String currencyType = parts[1].toUpperCase();
                    try {
                        // A non-numeric position falls through the later branches, none of which
                        // start with "top", and ends at the invalid-placeholder message.
                        int position = Integer.parseInt(parts[2]);
                        // O tipo pode conter "_" (ex.: balance_formatted)
                        String type = String.join("_", Arrays.copyOfRange(parts, 3, parts.length));
                        return getLeaderboardEntry(currencyType, position, type);
                    } catch (NumberFormatException ignored) {
                        // Continua para o fallback se o parse falhar
                    }
                }

                // PLAYER RANK
                if (parts[0].equalsIgnoreCase("rank") && parts.length >= 2) {
                    String currencyType = parts[1].toUpperCase();
                    // The rank is the player's 1-based place in the cached leaderboard for this
                    // currency.
                    return getPlayerRank(offlinePlayer, currencyType);
                }

                // CURRENCY SYMBOL/PREFIX
                if (parts[0].equalsIgnoreCase("symbol") && parts.length >= 2) {
                    String currencyType = parts[1].toUpperCase();
                    // Symbol and prefix use the upper-cased key directly, without the EcoType
                    // lookup the balance branches do.
                    return getCurrencySymbol(currencyType);
                }

                if (parts[0].equalsIgnoreCase("prefix") && parts.length >= 2) {
                    String currencyType = parts[1].toUpperCase();
                    return getCurrencyPrefix(currencyType);
                }

                // CHECK IF CURRENCY IS ENABLED
                if (parts[0].equalsIgnoreCase("has") && parts.length >= 3 && parts[1].equalsIgnoreCase("currency")) {
                    String currencyType = parts[2].toUpperCase();
                    // Reports only whether a currency manager is registered under the key.
                    return hasCurrency(currencyType) ? "true" : "false";
                }

                // BLACKMARKET EVENT
                if (parts[0].equalsIgnoreCase("blackmarket") && parts.length >= 2) {
                    // Joins every token after the first so that multi-word keys such as
                    // "current_item" match. An unknown key leaves the switch and ends at the
                    // invalid-placeholder message.
                    switch (String.join("_", Arrays.copyOfRange(parts, 1, parts.length)).toLowerCase()) {
                        case "active":
                            return infiniteShops.getManager(BlackMarketManager.class) != null &&
                                    infiniteShops.getManager(BlackMarketManager.class).isEventActive() ? "true" : "false";
                        case "timeleft":
                            return infiniteShops.getManager(BlackMarketManager.class) != null &&
                                    infiniteShops.getManager(BlackMarketManager.class).isEventActive() ?
                                    formatTime(infiniteShops.getManager(BlackMarketManager.class).getTimeLeft()) : "0";
                        case "current_item":
                            if (infiniteShops.getManager(BlackMarketManager.class) != null &&
                                    infiniteShops.getManager(BlackMarketManager.class).getCurrentItem() != null) {
                                return infiniteShops.getManager(BlackMarketManager.class).getCurrentItem().getDisplayName();
                            }
                            return "None";
                        case "item_index":
                            return infiniteShops.getManager(BlackMarketManager.class) != null ?
                                    String.valueOf(infiniteShops.getManager(BlackMarketManager.class).getCurrentItemIndex()) : "0";
                        case "total_items":
                            return infiniteShops.getManager(BlackMarketManager.class) != null ?
                                    String.valueOf(infiniteShops.getManager(BlackMarketManager.class).getTotalItems()) : "0";
                    }
                }

                // DAILYSHOP ITEMS
                if (parts[0].equalsIgnoreCase("dailyshop") && parts.length >= 2) {
                    switch (String.join("_", Arrays.copyOfRange(parts, 1, parts.length)).toLowerCase()) {
                        case "enabled":
                            // Reports true only when both the manager exists and the feature flag
                            // is on.
                            return infiniteShops.getManager(DailyShopManager.class) != null &&
                                    Features.DAILY_SHOP.getValue() ? "true" : "false";
                        case "next_daily_reset":
                            if (infiniteShops.getManager(DailyShopManager.class) != null) {
                                LocalDateTime nextReset = infiniteShops.getManager(DailyShopManager.class).getNextDailyReset();
                                // until() truncates to whole minutes, so a reset 90 seconds away
                                // gives 1 ("1m"), and a reset already passed gives zero or less
                                // ("Now!").
                                long minutesUntil = LocalDateTime.now().until(nextReset, ChronoUnit.MINUTES);
                                return formatTimeUntil(minutesUntil);
                            }
                            return "N/A";
                        case "next_weekly_reset":
                            if (infiniteShops.getManager(DailyShopManager.class) != null) {
                                LocalDateTime nextReset = infiniteShops.getManager(DailyShopManager.class).getNextWeeklyReset();
                                long minutesUntil = LocalDateTime.now().until(nextReset, ChronoUnit.MINUTES);
                                return formatTimeUntil(minutesUntil);
                            }
                            return "N/A";
                        case "daily_items":
                            if (infiniteShops.getManager(DailyShopManager.class) != null) {
                                return String.valueOf(infiniteShops.getManager(DailyShopManager.class).getDailyItemCount());
                            }
                            return "0";
                        case "weekly_items":
                            if (infiniteShops.getManager(DailyShopManager.class) != null) {
                                return String.valueOf(infiniteShops.getManager(DailyShopManager.class).getWeeklyItemCount());
                            }
                            return "0";
                    }
                }

                // REALISTIC SEASONS PLACEHOLDERS
                if (parts[0].equalsIgnoreCase("season")) {
                    @Nullable
                    RealisticSeasonsIntegration integration = infiniteShops
                            .getManager(RealisticSeasonsIntegration.class);

                    if (integration == null || !integration.isEnabled()) {
                        // With the integration missing or disabled, "season_enabled" reports
                        // "false" and every other season key reports "N/A".
                        return parts.length >= 2 && parts[1].equalsIgnoreCase("enabled") ? "false" : "N/A";
                    }

                    if (parts.length >= 2) {
                        // Unknown season subkeys leave the switch and end at the
                        // invalid-placeholder message.
                        switch (parts[1].toLowerCase()) {
                            case "current":
                                return integration.getCurrentSeason();

                            case "enabled":
                                return "true";

                            case "modifier":
                                if (parts.length >= 3) {
                                    try {
                                        // Any exception while resolving the material name or
                                        // computing the modifier returns "1.0".
                                        Material mat = MaterialUtils.preventValue(parts[2].toUpperCase());
                                        ItemStack item = new ItemStack(mat);
                                        double modifier = integration.getSeasonalModifier(item);
                                        return Eval.round(modifier) + "";
                                    } catch (Exception e) {
                                        return "1.0";
                                    }
                                }
                                return "1.0";
                        }
                    }
                }

                // MULTIPLIERS PLACEHOLDERS
                if (parts[0].equalsIgnoreCase("multiplier")) {
                    // With the feature off, every multiplier placeholder answers "1.0", whatever
                    // its subkey.
                    if (!Features.MULTIPLIERS.getValue()) return "1.0";

                    // %infiniteshops_multiplier_sell%
                    // %infiniteshops_multiplier_buy%
                    // %infiniteshops_multiplier_both%
                    if (parts.length >= 2) {
                        // Index 0 holds the sell multiplier and index 1 the buy multiplier, as the
                        // cases below read them.
                        double[] multipliers = Multipliers.getMultiplierSafe(infiniteShops, offlinePlayer.getUniqueId());

                        switch (parts[1].toLowerCase()) {
                            case "sell":
                                return Eval.round(multipliers[0]) + "";

                            case "buy":
                                return Eval.round(multipliers[1]) + "";

                            case "both":
                                // Two decimals each, so 1.5 and 1.0 give "1.50x/1.00x".
                                // String.format uses the default locale, which may print a comma
                                // as the decimal separator.
                                return String.format("%.2fx/%.2fx", multipliers[0], multipliers[1]);
                        }
                    }
                }

                // SHOPPER RANK
                //
                // Base: %infiniteshops_shopperrank_<current|level|points|progress|...>%
                // Requer: Features.SHOPPER_RANK ativo
                //
                // Retornos principais:
                //  - current                : Identificador do rank atual (string).
                //  - level                 : Nível atual do jogador dentro do rank (int).
                //  - points                 : Pontos atuais do jogador no rank (int).
                //  - progress               : Progresso textual no formato "atual/necessário".
                //  - progress_percent      : Progresso percentual com uma casa decimal.
                //  - next_level_points     : Pontos atuais/necessários para o nível atual ("X/Y").
                //
                // Exemplos:
                //  - %infiniteshops_shopperrank_current%
                //  - %infiniteshops_shopperrank_progress%
                //  - %infiniteshops_shopperrank_progress_percent%
                //  - %infiniteshops_shopperrank_next_level_points%
                //
                if (parts[0].equalsIgnoreCase("shopperrank")) {
                    // With the feature off, these placeholders render as an empty string rather
                    // than the invalid-placeholder message.
                    if (!Features.SHOPPER_RANK.getValue()) return "";

                    // %infiniteshops_shopperrank_current%        - ID do rank atual
                    // %infiniteshops_shopperrank_level%          - Nível atual
                    // %infiniteshops_shopperrank_points%         - Pontos atuais
                    // %infiniteshops_shopperrank_progress%       - Progresso texto (X/Y)
                    // %infiniteshops_shopperrank_progress_percent%
                    // %infiniteshops_shopperrank_next_level_points%
                    if (infiniteShops.getManager(ShopperRankLoad.class) != null && parts.length >= 2) {
                        PlayerDataManager playerData = infiniteShops.getPlayerManager().getPlayerData(offlinePlayer.getUniqueId());
                        // When the player has no shopper data, the lookup falls through to the
                        // invalid-placeholder message.
                        ShopperPlayer shopperPlayer = playerData.getShopperPlayer();

                        if (shopperPlayer != null) {
                            // Joining the remaining tokens lets "progress_percent" and
                            // "next_level_points" match as single keys.
                            switch (String.join("_", Arrays.copyOfRange(parts, 1, parts.length)).toLowerCase()) {
                                case "current":
                                    return shopperPlayer.getShopperRankId();

                                case "level":
                                    return String.valueOf(shopperPlayer.getCurrentLevel());

                                case "points":
                                    return String.valueOf(shopperPlayer.getCurrentPoints());

                                case "progress":
                                    return shopperPlayer.getProgress();

                                case "progress_percent":
                                    ShopperRank rank = infiniteShops.getManager(ShopperRankLoad.class)
                                            .getShopperRank(shopperPlayer.getShopperRankId());
                                    if (rank != null) {
                                        int required = rank.getRequiredPoints(shopperPlayer.getCurrentLevel());
                                        int current = shopperPlayer.getCurrentPoints();
                                        // The points needed for the current level come from the
                                        // rank definition; 45 points of 60 required gives 75.0,
                                        // printed as "75.0%".
                                        double percent = (double) current / required * 100;
                                        return String.format("%.1f%%", percent);
                                    }
                                    return "0%";

                                case "next_level_points":
                                    @Nullable
                                    ShopperRank shopperRank = infiniteShops.getManager(ShopperRankLoad.class).getShopperRank(shopperPlayer.getShopperRankId());
                                    if (shopperRank != null) {
                                        int required = shopperRank.getRequiredPoints(shopperPlayer.getCurrentLevel());
                                        // Prints the same two numbers as a fraction, for example
                                        // "45/60".
                                        return shopperPlayer.getCurrentPoints() + "/" + required;
                                    }
                                    return "0/0";
                            }
                        }
                    }
                }
            }

            // Reached when the parameters contain an underscore but no branch returned, including
            // switches with no matching case.
            return ColorUtils.format(Message.INVALID_PLACEHOLDER.getMsg());
        }

        return ColorUtils.format(Message.INVALID_PLACEHOLDER.getMsg());
    }

    /**
     * Obtém o saldo de um jogador.
     */
    private String getBalance(OfflinePlayer player, String currencyType) {
        try {
            // valueOf needs an exact constant name, which is why callers upper-case the key. A
            // name that is not a constant throws IllegalArgumentException and is retried below as
            // a raw key.
            EcoType ecoType = EcoType.valueOf(currencyType);
            CurrencyManager manager = infiniteShops.getCurrencyManager(ecoType.toString());
            if (manager == null) {
                return "0";
            }
            return String.valueOf(manager.balance(player.getUniqueId()));
        } catch (IllegalArgumentException ignored) {
            // Handles keys outside the enum, such as CUSTOM, by looking them up directly.
            CurrencyManager manager = infiniteShops.getCurrencyManager(currencyType);
            if (manager != null) {
                return String.valueOf(manager.balance(player.getUniqueId()));
            }
            return "0";
        }
    }

    /**
     * Obtém o saldo formatado com símbolo de um jogador.
     */
    private String getFormattedBalance(OfflinePlayer player, String currencyType) {
        try {
            EcoType ecoType = EcoType.valueOf(currencyType);
            CurrencyManager manager = infiniteShops.getCurrencyManager(ecoType.toString());
            if (manager == null) {
                return "N/A";
            }
            int balance = manager.balance(player.getUniqueId());
            // Prefix, balance and symbol are joined with no spacing; prefix "$", balance 250 and
            // an empty symbol give "$250".
            return manager.prefix() + balance + manager.symbol();
        } catch (IllegalArgumentException ignored) {
            CurrencyManager manager = infiniteShops.getCurrencyManager(currencyType);
            if (manager != null) {
                int balance = manager.balance(player.getUniqueId());
                return manager.prefix() + balance + manager.symbol();
            }
            return "N/A";
        }
    }

    /**
     * Obtém uma entrada do leaderboard.
     */
    private String getLeaderboardEntry(String currencyType, int position, String type) {
        // Refreshing first means the answer reflects balances at most one cache period old.
        updateLeaderboardCache();

        List<Map.Entry<UUID, Integer>> leaderboard = leaderboardCache.get(currencyType);
        // Positions are 1-based. An unknown currency or an out-of-range position gives "---" for
        // the name type and "0" for every other type.
        if (leaderboard == null || position < 1 || position > leaderboard.size()) {
            return type.equalsIgnoreCase("name") ? "---" : "0";
        }

        Map.Entry<UUID, Integer> entry = leaderboard.get(position - 1);

        if (type.equalsIgnoreCase("name")) {
            // A UUID the server has never seen may have no stored name, so "Unknown" is returned
            // in that case.
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(entry.getKey());
            return offlinePlayer.getName() != null ? offlinePlayer.getName() : "Unknown";
        } else if (type.equalsIgnoreCase("balance")) {
            return String.valueOf(entry.getValue());
        } else if (type.equalsIgnoreCase("balance_formatted")) {
            CurrencyManager manager = infiniteShops.getCurrencyManager(currencyType);
            if (manager != null) {
                return manager.prefix() + entry.getValue() + manager.symbol();
            }
            // Without a manager for the key, the formatted type falls back to the plain number.
            return String.valueOf(entry.getValue());
        }

        // A type other than name, balance or balance_formatted yields an empty string.
        return "";
    }

    /**
     * Atualiza o cache do leaderboard para todas as moedas.
     */
    private void updateLeaderboardCache() {
        long currentTime = System.currentTimeMillis();
        // Within the window, the cached lists are reused as they are, even if balances have
        // changed since.
        if ((currentTime - lastCacheUpdate) < CACHE_DURATION) {
            return; // Cache ainda válido
        }

        // Clearing first means a currency whose manager is gone gets no list, and lookups for it
        // return their defaults.
        leaderboardCache.clear();

        // Atualiza o cache de todas as moedas do enum
        for (EcoType ecoType : EcoType.values()) {
            // updateCurrencyLeaderboard skips any enum currency that has no registered manager.
            updateCurrencyLeaderboard(ecoType.toString());
        }

        // Atualiza o cache de todas as moedas customizadas
        if (infiniteShops.getCurrencyManager("CUSTOM") != null) {
            updateCurrencyLeaderboard("CUSTOM");
        }
        if (infiniteShops.getCurrencyManager("PLAYERPOINTS") != null) {
            updateCurrencyLeaderboard("PLAYERPOINTS");
        }
        if (infiniteShops.getCurrencyManager("TOKENENCHANT") != null) {
            updateCurrencyLeaderboard("TOKENENCHANT");
        }

        // The stamp is the time taken before the rebuild, so the next window is measured from when
        // the rebuild started.
        lastCacheUpdate = currentTime;
    }

    /**
     * Atualiza o leaderboard de uma moeda específica.
     */
    private void updateCurrencyLeaderboard(String currencyType) {
        CurrencyManager manager = infiniteShops.getCurrencyManager(currencyType);
        if (manager == null) return;

        Map<UUID, Integer> balances = new HashMap<>();

        // Percorre todos os jogadores conhecidos pelo PlayerManager
        PlayerManager playerManager = infiniteShops.getPlayerManager();
        // Each rebuild makes one balance call per known player, for every currency that has a
        // manager.
        for (UUID uuid : playerManager.getUUIDs()) {
            int balance = manager.balance(uuid);
            // Zero and negative balances are left out, so those players have no leaderboard
            // position and their rank reads "N/A".
            if (balance > 0) {
                balances.put(uuid, balance);
            }
        }

        // Ordena por saldo (maior para menor)
        List<Map.Entry<UUID, Integer>> sorted = balances.entrySet().stream()
                .sorted(Map.Entry.<UUID, Integer>comparingByValue().reversed())
                .collect(Collectors.toList());

        leaderboardCache.put(currencyType, sorted);
    }

    /**
     * Obtém o ranking de um jogador em uma moeda.
     */
    private String getPlayerRank(OfflinePlayer player, String currencyType) {
        updateLeaderboardCache();

        List<Map.Entry<UUID, Integer>> leaderboard = leaderboardCache.get(currencyType);
        if (leaderboard == null) return "N/A";

        // A linear scan; the 1-based index of the first entry with the player's UUID is the rank.
        for (int i = 0; i < leaderboard.size(); i++) {
            if (leaderboard.get(i).getKey().equals(player.getUniqueId())) {
                return String.valueOf(i + 1);
            }
        }

        return "N/A";
    }

    /**
     * Obtém o símbolo da moeda.
     */
    private String getCurrencySymbol(String currencyType) {
        try {
            // Any exception from the lookup is also answered with an empty string.
            CurrencyManager manager = infiniteShops.getCurrencyManager(currencyType);
            if (manager == null) {
                return "";
            }
            return manager.symbol();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Obtém o prefixo da moeda.
     */
    private String getCurrencyPrefix(String currencyType) {
        try {
            CurrencyManager manager = infiniteShops.getCurrencyManager(currencyType);
            if (manager == null) {
                return "";
            }
            return manager.prefix();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Verifica se uma moeda está habilitada.
     */
    private boolean hasCurrency(String currencyType) {
        // A currency counts as enabled simply because a manager is registered under its key.
        return infiniteShops.getCurrencyManager(currencyType) != null;
    }

    /**
     * Formata tempo em segundos para formato legível.
     */
    private String formatTime(long seconds) {
        // Zero or negative input gives "0s". For example, 3725 seconds gives 1 hour, 125 % 60...
        // that is, 2 minutes and 5 seconds, printed as "1h 2m 5s".
        if (seconds <= 0) return "0s";

        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;

        // Only the leading zero units are dropped, so 3605 seconds prints "1h 0m 5s".
        if (hours > 0) {
            return String.format("%dh %dm %ds", hours, minutes, secs);
        } else if (minutes > 0) {
            return String.format("%dm %ds", minutes, secs);
        } else {
            return String.format("%ds", secs);
        }
    }

    /**
     * Formata o tempo restante em minutos até um reset.
     */
    private String formatTimeUntil(long minutes) {
        // Zero or negative minutes means the reset is due, shown as "Now!". For example, 1500
        // minutes gives 1 day, 1 hour and 0 minutes, printed as "1d 1h 0m".
        if (minutes <= 0) return "Now!";

        long days = minutes / 1440;
        long hours = (minutes % 1440) / 60;
        long mins = minutes % 60;

        if (days > 0) {
            return String.format("%dd %dh %dm", days, hours, mins);
        } else if (hours > 0) {
            return String.format("%dh %dm", hours, mins);
        } else {
            return String.format("%dm", mins);
        }
    }
}
