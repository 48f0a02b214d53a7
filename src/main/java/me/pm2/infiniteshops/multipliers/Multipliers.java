/*
 * Tracks timed sell and buy multipliers per player and combines them with a shopper-rank benefit
 * and permission-based discounts into a two-element array, index 0 for sell and 1 for buy.
 * addMultiplier builds a queue of timed entries per player UUID. getMultiplier reads the live
 * entries, drops expired ones and multiplies each by the rank benefit. The Player overload of
 * getMultiplier refreshes the per-player benefit cache, and the UUID overload loads that cached
 * benefit into the shared benefit field before parseMultiplier reads it. The static
 * getMultiplierSafe helpers return 1 for both sides when there is no player, the feature is off or
 * there is no manager.
 */
package me.pm2.infiniteshops.multipliers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.shopper_rank.Benefits;
import me.pm2.infiniteshops.shopper_rank.ShopperPlayer;
import me.pm2.infiniteshops.shopper_rank.ShopperRank;
import me.pm2.infiniteshops.shopper_rank.ShopperRankLoad;
import me.pm2.infiniteshops.utils.feature.Features;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class Multipliers {

    private final InfiniteShops infiniteShops;
    /**
     * One queue of timed entries per player; an entry stays until it expires and is pruned or is
     * removed by type.
     */
    private final Map<UUID, Queue<MultiplierWrapper>> multiplierMap;
    private int defaultTime;
    /**
     * Read once at construction, so a later change to the feature flag does not affect an existing
     * instance.
     */
    private final boolean isShopperRank;

    /**
     * Benefit that parseMultiplier reads; it is overwritten with the cached value on every
     * getMultiplier(UUID) call, so it always reflects the player last computed.
     */
    @Nullable
    private Benefits benefit;
    /**
     * Last benefit found for each player by getMultiplier(Player); it stays null for players never
     * seen there, which gives a factor of 1.
     */
    private final Map<UUID, Benefits> benefits = new HashMap<>();

    public Multipliers(InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;
        this.multiplierMap = new HashMap<>();
        this.isShopperRank = Features.SHOPPER_RANK.getValue();
        loadDefaultTime();
    }

    public List<String> getMultiplierPlayers() {
        List<String> list = new ArrayList<>();
        for (UUID uuid : multiplierMap.keySet()) {
            // Bukkit may return a null name for a player it has never seen, so the list can hold
            // nulls.
            list.add(Bukkit.getOfflinePlayer(uuid).getName());
        }
        return list;
    }

    private void loadDefaultTime() {
        YamlConfiguration yml = (YamlConfiguration) infiniteShops.getFileHandlers().getConfigFile().get();
        // A missing key falls back to 60 seconds.
        this.defaultTime = yml.get("default_multiplier_time") != null ? yml.getInt("default_multiplier_time") : 60;
    }

    /**
     * Add a multiplier to a player
     *
     * @param player Player to add multiplier for
     * @param multiplier Multiplier value (2.0 = Double, etc)
     * @param type Multiplier type (sell, buy, all)
     * @param time Time until multiplier expires (In seconds)
     */
    public void addMultiplier(Player player, double multiplier, String type, @Nullable Integer time) {
        addMultiplier(player.getUniqueId(), multiplier, type, time);
    }

    /**
     * A null time takes the default seconds. Times are stored in milliseconds, e.g. 30 becomes
     * 30000. For a player who already has a queue, a type with no entry in it gets one, and a
     * same-type entry with a lower multiplier is replaced; an equal or higher one is kept.
     */
    public void addMultiplier(UUID player, double multiplier, String type, @Nullable Integer time) {

        if (time == null) {
            time = defaultTime;
        }

        if (multiplierMap.get(player) != null) {
            Queue<MultiplierWrapper> multiplierWrapper = multiplierMap.get(player);
            // Expired entries are pruned first, so an expired entry of this type counts as absent
            // and is neither kept nor compared.
            multiplierWrapper.removeIf(mw -> System.currentTimeMillis() > mw.currentTime + mw.time);
            switch (type) {
                case "sell":
                    // A queue without an entry of this type (e.g. only a buy entry, or one that
                    // expired) gets one, as a new queue would.
                    if (multiplierWrapper.stream().noneMatch(mw -> mw.type.equalsIgnoreCase("sell"))) multiplierWrapper.add(new MultiplierWrapper(multiplier, type, time * 1000L, System.currentTimeMillis()));
                    // Example: the queue holds sell 1.5 and a call adds sell 2.0, so 1.5 is
                    // swapped for a fresh 2.0 entry whose timer restarts; a call with 1.2 instead
                    // leaves 1.5 and its timer untouched.
                    for (MultiplierWrapper mw : multiplierWrapper) {
                        if (mw.type.equalsIgnoreCase("sell") && mw.multiplier < multiplier) {
                            multiplierWrapper.remove(mw);
                            multiplierWrapper.add(new MultiplierWrapper(multiplier, type, time * 1000L, System.currentTimeMillis()));
                        }
                    }
                    break;
                case "buy":
                    if (multiplierWrapper.stream().noneMatch(mw -> mw.type.equalsIgnoreCase("buy"))) multiplierWrapper.add(new MultiplierWrapper(multiplier, type, time * 1000L, System.currentTimeMillis()));
                    for (MultiplierWrapper mw : multiplierWrapper) {
                        if (mw.type.equalsIgnoreCase("buy") && mw.multiplier < multiplier) {
                            multiplierWrapper.remove(mw);
                            multiplierWrapper.add(new MultiplierWrapper(multiplier, type, time * 1000L, System.currentTimeMillis()));
                        }
                    }
                    break;
                case "all":
                    // "all" is handled as a sell and a buy entry, each checked and upgraded on its
                    // own.
                    if (multiplierWrapper.stream().noneMatch(mw -> mw.type.equalsIgnoreCase("sell"))) multiplierWrapper.add(new MultiplierWrapper(multiplier, "sell", time * 1000L, System.currentTimeMillis()));
                    if (multiplierWrapper.stream().noneMatch(mw -> mw.type.equalsIgnoreCase("buy"))) multiplierWrapper.add(new MultiplierWrapper(multiplier, "buy", time * 1000L, System.currentTimeMillis()));
                    for (MultiplierWrapper mw : multiplierWrapper) {
                        if (mw.type.equalsIgnoreCase("sell") && mw.multiplier < multiplier) {
                            multiplierWrapper.remove(mw);
                            multiplierWrapper.add(new MultiplierWrapper(multiplier, "sell", time * 1000L, System.currentTimeMillis()));
                        }
                    }

                    for (MultiplierWrapper mw : multiplierWrapper) {
                        if (mw.type.equalsIgnoreCase("buy") && mw.multiplier < multiplier) {
                            multiplierWrapper.remove(mw);
                            multiplierWrapper.add(new MultiplierWrapper(multiplier, "buy", time * 1000L, System.currentTimeMillis()));
                        }
                    }
                    break;
                // Any other type string only causes the pruning above.
                default:
                    break;
            }

            multiplierMap.put(player, multiplierWrapper);

        } else {

            // A new queue stores whatever type string was passed; "all" becomes one sell and one
            // buy entry with the same value and duration.
            Queue<MultiplierWrapper> multiplierWrapper = new ConcurrentLinkedQueue<>();

            if (type.equalsIgnoreCase("all")) {
                multiplierWrapper.add(new MultiplierWrapper(multiplier, "sell", time * 1000L, System.currentTimeMillis()));
                multiplierWrapper.add(new MultiplierWrapper(multiplier, "buy", time * 1000L, System.currentTimeMillis()));
            } else {
                // The long literal makes the product long, so a large seconds count does not
                // overflow int.
                multiplierWrapper.add(new MultiplierWrapper(multiplier, type, time * 1000L, System.currentTimeMillis()));
            }

            multiplierMap.put(player, multiplierWrapper);

            getMultiplier(player);
        }
    }

    /**
     * Remove a multiplier from a player
     *
     * @param player Player to remove multiplier from
     * @param type Multiplier type (sell, buy, all)
     */
    public void removeMultiplier(Player player, String type) {
        removeMultiplier(player.getUniqueId(), type);
    }

    public void removeMultiplier(UUID player, String type) {

        // "all" discards the player's whole queue; any other type removes every entry of that
        // type, ignoring case.
        if (type.equalsIgnoreCase("all")) {
            multiplierMap.remove(player);
            return;
        }

        Queue<MultiplierWrapper> mw = multiplierMap.get(player);
        if (mw == null) {
            return;
        }
        mw.removeIf(multiplierWrapper -> multiplierWrapper.type.equalsIgnoreCase(type));
    }

    /**
     * Get multiplier for player in array [0] = sell, [1] = buy
     *
     * @param player Player to get multiplier from
     */
    public static double[] getMultiplierSafe(InfiniteShops plugin, @Nullable Player player) {
        // Neutral values: a factor of 1 leaves prices unchanged.
        double[] result = new double[]{1, 1};
        if (player == null) {
            return result;
        }
        if (Features.MULTIPLIERS.getValue()) {
            Multipliers m = plugin.getManager(Multipliers.class);
            if (m != null) {
                result = m.getMultiplier(player);
            }
        }
        // Discounts apply even when multipliers are disabled, on top of the neutral {1, 1}.
        return applyPermissionDiscount(plugin, player, result);
    }

    /**
     * Turns percentages from the "permission-discounts" list into factors and keeps the best sell
     * and best buy among the entries whose permission the player has. Buy 20% gives 1 / (1 - 0.2)
     * = 1.25, and sell 50% gives 1.5. The buy clamp at 95 caps the factor at 20. With stacking, a
     * base of 2.0 and sell 1.5 give 3.0; without it, the larger value, 2.0, is kept. The base
     * array is changed in place and also returned, and any exception returns it as it stands.
     */
    public static double[] applyPermissionDiscount(InfiniteShops plugin, org.bukkit.entity.Player player, double[] base) {
        try {
            org.bukkit.configuration.file.YamlConfiguration cfg = (org.bukkit.configuration.file.YamlConfiguration) plugin.getFileHandlers()
                    .getConfigFile()
                    .get();
            java.util.List<java.util.Map<?, ?>> entries = cfg.getMapList("permission-discounts");
            if (entries.isEmpty()) {
                return base;
            }
            double bestSell = 1.0;
            double bestBuy = 1.0;
            for (java.util.Map<?, ?> entry : entries) {
                Object perm = entry.get("permission");
                if (perm == null || !player.hasPermission(perm.toString())) continue;
                double buyPct = Math.max(0, Math.min(asDouble(entry.get("buy")), 95));
                double sellPct = Math.max(0, Math.min(asDouble(entry.get("sell")), 1000));
                bestBuy = Math.max(bestBuy, buyPct > 0 ? 1.0 / (1.0 - buyPct / 100.0) : 1.0);
                bestSell = Math.max(bestSell, 1.0 + sellPct / 100.0);
            }
            if (bestSell == 1.0 && bestBuy == 1.0) return base;
            boolean stack = cfg.getBoolean("permission-discounts-stack", false);
            base[0] = stack ? base[0] * bestSell : Math.max(base[0], bestSell);
            base[1] = stack ? base[1] * bestBuy : Math.max(base[1], bestBuy);
        } catch (Exception ignored) {}
        return base;
    }

    /**
     * Numbers are used directly, and text such as "12.5" is parsed; null or unparsable input gives
     * 0, which the callers treat as no discount.
     */
    private static double asDouble(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        try { return o == null ? 0 : Double.parseDouble(o.toString()); } catch (NumberFormatException e) { return 0; }
    }

    /**
     * Unlike the Player overload, no permission discounts are applied here, because a permission
     * check needs a Player.
     */
    public static double[] getMultiplierSafe(InfiniteShops plugin, @Nullable UUID uuid) {
        double[] defaults = new double[]{1, 1};
        if (uuid != null && Features.MULTIPLIERS.getValue()) {
            Multipliers m = plugin.getManager(Multipliers.class);
            return m != null ? m.getMultiplier(uuid) : defaults;
        }
        return defaults;
    }

    /**
     * Refreshes the cached shopper rank benefit for this player before computing. UUID-only calls
     * use the benefit last cached for that player.
     */
    public double[] getMultiplier(Player player) {

        if (isShopperRank) {
            @Nullable ShopperPlayer shopperPlayer = infiniteShops.getPlayerManager().getPlayerData(player).getShopperPlayer();
            @Nullable ShopperRankLoad shopperRankLoad = infiniteShops.getManager(ShopperRankLoad.class);
            @Nullable ShopperRank shopperRank = shopperPlayer != null && shopperRankLoad != null ? shopperRankLoad.getShopperRank(shopperPlayer.getShopperRankId()) : null;
            benefit = shopperRank != null ? shopperRank.getBenefit(shopperPlayer.getCurrentLevel()) : null;
            benefits.put(player.getUniqueId(), benefit);
        }

        return getMultiplier(player.getUniqueId());
    }

    /**
     * Example: a live sell entry of 2.0 with a cached MULTIPLIER benefit of 1.5 gives sell 3.0,
     * and buy with no entry gives 1.5. If several entries of one type are present, the last one in
     * queue order sets the value.
     */
    public double[] getMultiplier(UUID player) {
        benefit = benefits.get(player);
        if (multiplierMap.get(player) != null) {
            double[] returnValue = new double[2];

            // Iterates over a copy because removeMultiplier below changes the queue.
            List<MultiplierWrapper> mw = new ArrayList<>(multiplierMap.get(player));
            for (MultiplierWrapper multiplierWrapper : mw) {
                if (multiplierWrapper.type.equalsIgnoreCase("sell")) {
                    if (System.currentTimeMillis() > multiplierWrapper.currentTime + multiplierWrapper.time) {
                        // Removes every sell entry, not only this one, and falls back to the rank
                        // benefit alone.
                        removeMultiplier(player, "sell");
                        returnValue[0] = parseMultiplier();
                    } else {
                        returnValue[0] = multiplierWrapper.multiplier * parseMultiplier();
                    }
                }

                if (multiplierWrapper.type.equalsIgnoreCase("buy")) {
                    if (System.currentTimeMillis() > multiplierWrapper.currentTime + multiplierWrapper.time) {
                        removeMultiplier(player, "buy");
                        returnValue[1] = parseMultiplier();
                    } else {
                        returnValue[1] = multiplierWrapper.multiplier * parseMultiplier();
                    }
                }
            }

            // A zero means no entry of that type was seen, so that side takes the rank benefit
            // alone, as with no queue.
            returnValue[0] = (returnValue[0] != 0) ? returnValue[0] : parseMultiplier();
            returnValue[1] = (returnValue[1] != 0) ? returnValue[1] : parseMultiplier();

            return returnValue;
        } else {
            double[] value = new double[2];
            value[0] = parseMultiplier();
            value[1] = parseMultiplier();
            return value;
        }
    }

    /**
     * Only a benefit of type MULTIPLIER counts; any other type or no benefit gives 1, so the timed
     * multiplier is used unchanged.
     */
    private double parseMultiplier() {

        if (benefit != null) {
            if (benefit.getBenefitType() == Benefits.BenefitType.MULTIPLIER) {
                return benefit.getValue();
            }
        }

        return 1;
    }

    /**
     * Returns the live map, so callers' changes alter this instance's state.
     */
    public Map<UUID, Queue<MultiplierWrapper>> getMultiplierMap() {
        return multiplierMap;
    }

    public enum MultiplierType {
        SELL, BUY, ALL
    }

    /**
     * One timed multiplier: currentTime is the creation time in milliseconds and time is its
     * duration in milliseconds. It counts as expired once now > currentTime + time, e.g. an entry
     * created at 1000 with a duration of 30000 expires after 31000.
     */
    public static class MultiplierWrapper {

        public double multiplier;
        public String type;
        public long time;
        public long currentTime;

        public MultiplierWrapper(double multiplier, String type, long time, long currentTime) {
            this.multiplier = multiplier;
            this.type = type;
            this.time = time;
            this.currentTime = currentTime;
        }

        public long currentTime() {
            return currentTime;
        }

        public long time() {
            return time;
        }

        public double multiplier() {
            return multiplier;
        }

        public String type() {
            return type;
        }
    }
}
