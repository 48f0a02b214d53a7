/*
 * Adjusts shop prices by the current in-game season, using per-season multipliers read from
 * seasonal_prices.yml in the plugin's data folder, which is written with defaults when absent.
 * initialize enables the hook when the feature flag allows it and registers this listener. enable
 * and reload fill seasonConfigs and seasonalModifiers, keyed by the upper-case names SPRING,
 * SUMMER, AUTUMN and WINTER. Pricing goes through applySeasonalPricing, which asks
 * getSeasonalModifier for a combined multiplier based on currentSeason. currentSeason is refreshed
 * either by throttled polling of the seasons API or at once by its change event, and prices stay
 * unchanged while the hook is disabled.
 */
package me.pm2.infiniteshops.interfaces.externalhooks;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import me.casperge.realisticseasons.api.SeasonChangeEvent;
import me.casperge.realisticseasons.api.SeasonsAPI;
import me.casperge.realisticseasons.season.Season;
import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.utils.ChatUtils;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.feature.Features;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.inventory.ItemStack;

public class RealisticSeasonsIntegration implements Listener {
    private final InfiniteShops plugin;
    private boolean enabled = false;
    private SeasonsAPI seasonsAPI;

    /**
     * Per-season item multipliers keyed by season name; a season whose file section has no items
     * block gets no entry here, and lookups treat that as no item modifiers.
     */
    private final Map<String, Map<Material, Double>> seasonalModifiers = new ConcurrentHashMap<>();
    /**
     * Global multiplier and optional special event per season; after loadSeasonalConfig each of
     * the four seasons has an entry, either from the file or a neutral default.
     */
    private final Map<String, SeasonConfig> seasonConfigs = new ConcurrentHashMap<>();
    /**
     * Starts at SPRING and is replaced only by updateCurrentSeason or handleSeasonChange; API
     * values have FALL renamed to AUTUMN so they match the config keys.
     */
    private String currentSeason = "SPRING";
    /**
     * Zero, so the first poll while enabled is not throttled.
     */
    private long lastSeasonCheck = 0;
    /**
     * Five minutes in milliseconds between season polls made by updateCurrentSeason.
     */
    private static final long SEASON_CHECK_INTERVAL = 300000;

    private final File configFile;

    /**
     * Running totals reported by saveStatistics and getStatus; only calls made while enabled with
     * a positive base price are counted.
     */
    private long totalTransactions = 0;
    private double totalSeasonalAdjustment = 0;

    public RealisticSeasonsIntegration(InfiniteShops plugin) {
        this.plugin = plugin;
        this.configFile = new File(plugin.getDataFolder(), "seasonal_prices.yml");
    }

    /**
     * The listener is registered only when the feature is available, so plugin enable/disable and
     * season change events are never received otherwise.
     */
    public void initialize() {
        if (isRealisticSeasonsAvailable()) {
            enable();
            Bukkit.getPluginManager().registerEvents(this, plugin);
        } else {
            ChatUtils.log("&7RealisticSeasons not found - seasonal pricing disabled");
        }
    }

    /**
     * The guard makes a repeat call, such as the delayed one from onPluginEnable, do nothing once
     * enabled. Any exception while fetching the API or reading config leaves the hook disabled.
     */
    private void enable() {
        if (!enabled) {
            try {
                seasonsAPI = SeasonsAPI.getInstance();
                loadSeasonalConfig();
                updateCurrentSeason();
                enabled = true;
                ChatUtils.logWithoutError("&a✓ RealisticSeasons integration enabled!");
                ChatUtils.logWithoutError("  &7- Current season: &e" + currentSeason);
                ChatUtils.logWithoutError("  &7- Loaded &e" + getTotalModifiers() + "&7 seasonal modifiers");
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to enable RealisticSeasons integration", e);
                enabled = false;
            }
        }
    }

    /**
     * Logs statistics first, then clears both maps and drops the API reference; the transaction
     * counters are not reset.
     */
    public void disable() {
        if (enabled) {
            saveStatistics();
            seasonalModifiers.clear();
            seasonConfigs.clear();
            seasonsAPI = null;
            enabled = false;
            ChatUtils.log("&eRealisticSeasons integration disabled");
        }
    }

    /**
     * Rebuilds both maps from the file even when disabled; only the season refresh is skipped
     * then, and that refresh is itself throttled by the five-minute interval.
     */
    public void reload() {
        ChatUtils.logWithoutError("&eReloading RealisticSeasons integration...");

        seasonalModifiers.clear();
        seasonConfigs.clear();
        loadSeasonalConfig();

        if (enabled) {
            updateCurrentSeason();
            ChatUtils.logWithoutError("&aRealisticSeasons integration reloaded successfully");
        }
    }

    private boolean isRealisticSeasonsAvailable() {
        return Features.REALISTIC_SEASON.getValue();
    }

    /**
     * Matches the exact plugin name and defers enable by 20 ticks through the scheduler, so the
     * API is fetched in a later task rather than during the enable event itself.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPluginEnable(PluginEnableEvent event) {
        if (event.getPlugin().getName().equals("RealisticSeasons") && !enabled) {
            ChatUtils.logWithoutError("&eDetected RealisticSeasons enable - initializing integration...");
            Bukkit.getScheduler().runTaskLater(plugin, this::enable, 20L);
        }
    }

    /**
     * Tears down when the seasons plugin is disabled; afterwards enabled is false and prices pass
     * through unchanged.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPluginDisable(PluginDisableEvent event) {
        if (event.getPlugin().getName().equals("RealisticSeasons") && enabled) {
            ChatUtils.log("&eDetected RealisticSeasons disable - removing integration...");
            disable();
        }
    }

    /**
     * Writes the default file first when absent, then reads it; any season missing from the file
     * is logged and gets a neutral default, so seasonConfigs ends with all four keys.
     */
    private void loadSeasonalConfig() {
        if (!configFile.exists()) {
            createDefaultSeasonalConfig();
        }

        YamlConfiguration seasonalConfig = YamlConfiguration.loadConfiguration(configFile);

        for (String season : new String[]{"SPRING", "SUMMER", "AUTUMN", "WINTER"}) {
            ConfigurationSection seasonSection = seasonalConfig.getConfigurationSection("seasons." + season);
            if (seasonSection != null) {
                loadSeasonConfig(season, seasonSection);
            } else {
                ChatUtils.log("&cMissing configuration for season: " + season);
                createDefaultSeasonConfig(season);
            }
        }
    }

    /**
     * Builds one season from its section: global_modifier defaults to 1.0, each item key is
     * resolved with Material.matchMaterial, and unknown names or values outside the range are
     * logged and skipped. Example: WHEAT: 1.2 is stored, while WHEAT: 0 or WHEAT: 12 is dropped.
     */
    private void loadSeasonConfig(String season, ConfigurationSection section) {
        SeasonConfig config = new SeasonConfig();
        config.globalModifier = section.getDouble("global_modifier", 1.0);

        ConfigurationSection items = section.getConfigurationSection("items");
        if (items != null) {
            Map<Material, Double> itemModifiers = new HashMap<>();

            for (String key : items.getKeys(false)) {
                try {
                    Material material = Material.matchMaterial(key);
                    if (material == null) {
                        ChatUtils.log("&cInvalid material in seasonal config: " + key);
                        continue;
                    }
                    double modifier = items.getDouble(key);

                    // Accepted range is above 0 up to and including 10.0.
                    if (modifier <= 0 || modifier > 10.0) {
                        ChatUtils.log("&cInvalid modifier for " + key + " in " + season + ": " + modifier);
                        continue;
                    }

                    itemModifiers.put(material, modifier);
                } catch (IllegalArgumentException e) {
                    ChatUtils.log("&cInvalid material in seasonal config: " + key);
                }
            }

            // Stored only when an items section exists; otherwise the season has no entry in
            // seasonalModifiers.
            seasonalModifiers.put(season, itemModifiers);
        }

        // Without a special_event section the season keeps hasEvent false, eventModifier 1.0 and
        // an empty message.
        ConfigurationSection eventSection = section.getConfigurationSection("special_event");
        if (eventSection != null) {
            config.hasEvent = eventSection.getBoolean("enabled", false);
            config.eventModifier = eventSection.getDouble("modifier", 1.0);
            config.eventMessage = eventSection.getString("message", "");
        }

        seasonConfigs.put(season, config);
    }

    /**
     * Neutral fallback: global 1.0, no event and an empty item map, so every item in that season
     * prices at base.
     */
    private void createDefaultSeasonConfig(String season) {
        SeasonConfig config = new SeasonConfig();
        config.globalModifier = 1.0;
        seasonConfigs.put(season, config);
        seasonalModifiers.put(season, new HashMap<>());
    }

    /**
     * A failed save is only logged; loading then proceeds with whatever the file read returns.
     */
    private void createDefaultSeasonalConfig() {
        YamlConfiguration config = new YamlConfiguration();

        config.options().header(
                "InfiniteShops Seasonal Pricing Configuration\n" +
                        "Modifiers are multipliers: 1.0 = normal price, 1.5 = 50% more expensive, 0.5 = 50% cheaper\n" +
                        "For buying: higher modifier = more expensive for players\n" +
                        "For selling: higher modifier = players get more money"
        );

        config.set("seasons.SPRING.global_modifier", 1.0);
        config.set("seasons.SPRING.items.WHEAT", 1.2);
        config.set("seasons.SPRING.items.CARROT", 1.15);
        config.set("seasons.SPRING.items.POTATO", 1.15);
        config.set("seasons.SPRING.items.BEETROOT", 1.10);
        config.set("seasons.SPRING.items.MELON_SLICE", 0.80);
        config.set("seasons.SPRING.special_event.enabled", false);

        config.set("seasons.SUMMER.global_modifier", 1.05);
        config.set("seasons.SUMMER.items.MELON_SLICE", 1.30);
        config.set("seasons.SUMMER.items.MELON", 1.25);
        config.set("seasons.SUMMER.items.PUMPKIN", 0.70);
        config.set("seasons.SUMMER.items.ICE", 1.50);
        config.set("seasons.SUMMER.items.PACKED_ICE", 1.50);
        config.set("seasons.SUMMER.items.BLUE_ICE", 1.60);
        config.set("seasons.SUMMER.special_event.enabled", true);
        config.set("seasons.SUMMER.special_event.modifier", 1.10);
        config.set("seasons.SUMMER.special_event.message", "&6☀ Summer Sale! 10% bonus on all sales!");

        config.set("seasons.AUTUMN.global_modifier", 1.10);
        config.set("seasons.AUTUMN.items.PUMPKIN", 1.40);
        config.set("seasons.AUTUMN.items.APPLE", 1.30);
        config.set("seasons.AUTUMN.items.WHEAT", 1.25);
        config.set("seasons.AUTUMN.items.HAY_BLOCK", 1.20);
        config.set("seasons.AUTUMN.items.GOLDEN_APPLE", 1.15);
        config.set("seasons.AUTUMN.special_event.enabled", false);

        config.set("seasons.WINTER.global_modifier", 0.95);
        config.set("seasons.WINTER.items.SNOWBALL", 1.50);
        config.set("seasons.WINTER.items.SNOW_BLOCK", 1.50);
        config.set("seasons.WINTER.items.ICE", 1.20);
        config.set("seasons.WINTER.items.PACKED_ICE", 1.25);
        config.set("seasons.WINTER.items.COAL", 1.30);
        config.set("seasons.WINTER.items.COAL_BLOCK", 1.30);
        config.set("seasons.WINTER.items.LEATHER", 1.20);
        config.set("seasons.WINTER.special_event.enabled", true);
        config.set("seasons.WINTER.special_event.modifier", 1.15);
        config.set("seasons.WINTER.special_event.message", "&b❄ Winter Festival! Extra 15% on heating materials!");

        try {
            config.save(configFile);
            ChatUtils.logWithoutError("&aCreated default seasonal configuration file");
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save seasonal config", e);
        }
    }

    /**
     * Multiplies the global, item and event factors for currentSeason. Example with default SUMMER
     * values and a melon slice: 1.05 × 1.30 × 1.10 = 1.5015; an item without its own entry gets
     * 1.05 × 1.10 = 1.155. Returns 1.0 when disabled, when the item is null or when the season has
     * no config.
     */
    public double getSeasonalModifier(ItemStack item) {
        if (!enabled || item == null) {
            return 1.0;
        }

        // May poll the API here, so a price lookup can be the call that notices a season change.
        updateCurrentSeason();

        SeasonConfig config = seasonConfigs.get(currentSeason);
        if (config == null) {
            return 1.0;
        }

        double modifier = config.globalModifier;

        Map<Material, Double> itemModifiers = seasonalModifiers.get(currentSeason);
        if (itemModifiers != null && itemModifiers.containsKey(item.getType())) {
            modifier *= itemModifiers.get(item.getType());
        }

        if (config.hasEvent) {
            modifier *= config.eventModifier;
        }

        return modifier;
    }

    /**
     * Uses the same multiplier for buying and selling, so a value above 1 raises buy prices and
     * sell payouts alike. Non-positive prices are returned untouched and not counted.
     */
    public double applySeasonalPricing(Player player, double basePrice, ItemStack item, boolean isBuying) {
        if (!enabled || basePrice <= 0) {
            return basePrice;
        }

        double modifier = getSeasonalModifier(item);
        double adjustedPrice = basePrice * modifier;

        totalTransactions++;
        // Signed: increases add and reductions subtract, so the total can be negative.
        totalSeasonalAdjustment += (adjustedPrice - basePrice);

        // Players are told only when the price moves by more than 10 percent. Default WINTER for
        // an unlisted item gives 0.95 × 1.15 = 1.0925 and stays silent, while coal gives 0.95 ×
        // 1.30 × 1.15 ≈ 1.42 and sends a message.
        if (Math.abs(modifier - 1.0) > 0.1) {
            notifySeasonalPricing(player, modifier, isBuying);
        }

        return adjustedPrice;
    }

    /**
     * When the season's event is enabled with a non-empty message, that message replaces the
     * percentage notice.
     */
    private void notifySeasonalPricing(Player player, double modifier, boolean isBuying) {
        if (player == null) return;

        SeasonConfig config = seasonConfigs.get(currentSeason);

        if (config != null && config.hasEvent && !config.eventMessage.isEmpty()) {
            player.sendMessage(ColorUtils.format(config.eventMessage));
        } else {
            // Rounded absolute percent: 1.42025 gives 42 and 0.80 gives 20; the change word
            // carries the direction.
            int percentage = Math.abs((int) Math.round((modifier - 1.0) * 100));
            String change;

            // For a buyer a multiplier above 1 means a higher cost, for a seller a higher payout,
            // hence the different words.
            if (isBuying) {
                change = modifier > 1.0 ? Message.MORE_EXPENSIVE.getMsg() : Message.CHEAPER.getMsg();
            } else {
                change = modifier > 1.0 ? Message.BETTER.getMsg() : Message.WORSE.getMsg();
            }

            // Placeholders are passed as "token;value" strings.
            Message.sendMessage(player, Message.REALISTIC_SEASON_PRICE_NOTIFICATION,
                    "%season%;" + formatSeasonName(currentSeason),
                    "%percentage%;" + percentage,
                    "%change%;" + change);
        }
    }

    /**
     * Returns without touching lastSeasonCheck when disabled or when less than
     * SEASON_CHECK_INTERVAL has passed since the last check.
     */
    private void updateCurrentSeason() {
        if (!enabled || seasonsAPI == null) {
            return;
        }

        long now = System.currentTimeMillis();
        if (now - lastSeasonCheck < SEASON_CHECK_INTERVAL) {
            return;
        }

        try {
            // Only the first world in the server's list is consulted; an empty list throws and
            // lands in the date fallback below.
            World world = plugin.getServer().getWorlds().get(0);
            if (world != null) {
                Season season = seasonsAPI.getSeason(world);
                if (season != null) {
                    String newSeason = season.name().toUpperCase();

                    if (newSeason.equals("FALL")) {
                        newSeason = "AUTUMN";
                    }

                    if (!newSeason.equals(currentSeason)) {
                        String oldSeason = currentSeason;
                        currentSeason = newSeason;
                        ChatUtils.logWithoutError("&eSeason changed from " + oldSeason + " to " + currentSeason);
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to update season from API", e);
            // On any failure the season is taken from the server's calendar month instead.
            currentSeason = calculateSeasonFromDate();
        }

        // Set after success and failure alike, so a failing API is retried at most once per
        // interval.
        lastSeasonCheck = now;
    }

    /**
     * Fixed month bands: March to May spring, June to August summer, September to November autumn;
     * December, January and February fall through to winter. Example: month 12 gives WINTER.
     */
    private String calculateSeasonFromDate() {
        int month = LocalDate.now().getMonthValue();

        if (month >= 3 && month <= 5) return "SPRING";
        if (month >= 6 && month <= 8) return "SUMMER";
        if (month >= 9 && month <= 11) return "AUTUMN";
        return "WINTER";
    }

    /**
     * Applies the new season immediately instead of waiting for the next poll.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onSeasonChange(SeasonChangeEvent event) {
        if (!enabled) return;

        handleSeasonChange(event.getNewSeason());
    }

    /**
     * Normalizes FALL to AUTUMN and resets lastSeasonCheck, so the next poll waits a full interval
     * after this change.
     */
    private void handleSeasonChange(Season newSeason) {
        String seasonName = newSeason.name().toUpperCase();
        if (seasonName.equals("FALL")) seasonName = "AUTUMN";

        currentSeason = seasonName;
        lastSeasonCheck = System.currentTimeMillis();

        SeasonConfig config = seasonConfigs.get(currentSeason);

        // A season with an enabled special event announces the event; otherwise the plain change
        // is broadcast with the formatted name.
        if (config != null && config.hasEvent) {
            Message.broadcast(Message.REALISTIC_SEASON_EVENT);
        } else {
            Message.broadcast(Message.REALISTIC_SEASON_CHANGED, "%season%;" + formatSeasonName(currentSeason));
        }

        ChatUtils.logWithoutError("&aSeason changed to " + currentSeason);
    }

    /**
     * Title-cases a season key, e.g. AUTUMN becomes Autumn.
     */
    private String formatSeasonName(String season) {
        return season.substring(0, 1).toUpperCase() + season.substring(1).toLowerCase();
    }

    /**
     * May trigger a poll before returning.
     */
    public String getCurrentSeason() {
        updateCurrentSeason();
        return currentSeason;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sum of item entries over all seasons; with the default file and every material name
     * recognized this is 5 + 6 + 5 + 7 = 23.
     */
    private int getTotalModifiers() {
        int count = 0;
        for (Map<Material, Double> modifiers : seasonalModifiers.values()) {
            count += modifiers.size();
        }
        return count;
    }

    /**
     * Only logs the counters and writes nothing to disk; nothing is logged when no transaction was
     * counted.
     */
    private void saveStatistics() {
        if (totalTransactions > 0) {
            ChatUtils.logWithoutError(String.format(
                    "&7Seasonal pricing statistics: %d transactions, %.2f total adjustment",
                    totalTransactions, totalSeasonalAdjustment
            ));
        }
    }

    /**
     * Color codes are resolved by ColorUtils; the season shown is the cached value, with no fresh
     * poll.
     */
    public String getStatus() {
        if (!enabled) {
            return "&cDisabled";
        }

        StringBuilder status = new StringBuilder();
        status.append("&aEnabled\n");
        status.append("  &7Current Season: &e").append(formatSeasonName(currentSeason)).append("\n");
        status.append("  &7Total Modifiers: &e").append(getTotalModifiers()).append("\n");
        status.append("  &7Transactions: &e").append(totalTransactions);

        SeasonConfig config = seasonConfigs.get(currentSeason);
        if (config != null && config.hasEvent) {
            status.append("\n  &7Special Event: &a✓");
        }

        return ColorUtils.format(status.toString());
    }

    /**
     * Per-season settings with neutral defaults, so any part missing from a season's config leaves
     * prices unmodified for that part.
     */
    private static class SeasonConfig {
        double globalModifier = 1.0;
        boolean hasEvent = false;
        double eventModifier = 1.0;
        String eventMessage = "";
    }
}
