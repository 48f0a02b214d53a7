/*
 * Runs a rotating shop with a daily and a weekly section, where each player's offer is drawn from
 * a seed built from their UUID, the date or week start, and fixed salts, then cached under that
 * seed. Settings, item pools and saved state come from three YAML files in the dailyshop folder.
 * Per-player records are cached in memory and written back into one shared data document, which a
 * timer saves to disk only after it has been marked dirty. A one-minute timer detects day and week
 * rollovers and resets purchase counts and global stock. processPurchase runs limits, pricing,
 * discounts, payment, delivery, logging and loyalty rewards in order.
 */
package me.pm2.infiniteshops.dailyshop;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.interfaces.externalhooks.RealisticSeasonsIntegration;
import me.pm2.infiniteshops.storage.network.NetworkStock;
import me.pm2.infiniteshops.utils.ChatUtils;
import me.pm2.infiniteshops.utils.SoundUtils;
import me.pm2.infiniteshops.utils.logging.TransactionLogger;
import me.pm2.infiniteshops.utils.managers.Eval;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Both timers are started with runTaskTimer, so rollover checks and flushes run on the server
 * thread. Only the file write inside flushSave runs on another thread, and it works from a string
 * snapshot rather than the live data document.
 */
public class DailyShopManager {

    private final InfiniteShops plugin;
    private final File configFile;
    private final File dataFile;
    private final File itemPoolFile;

    /**
     * Several methods read keys from this object on every call instead of using the cached fields
     * below. Those settings follow whatever loadConfiguration last loaded, while the cached fields
     * change only when loadConfiguration runs again.
     */
    private YamlConfiguration config;
    /**
     * One document holds the state dates, local global stock, claimed milestones and every
     * player's record. Writers only change it in memory and mark it dirty, and flushSave or
     * flushSaveSync persist it.
     */
    private YamlConfiguration data;

    /**
     * Holds filtered pool entries plus any special items. loadItemPool clears and refills it, so a
     * reload never duplicates entries.
     */
    private final List<DailyShopItem> dailyItemPool;
    private final List<DailyShopItem> weeklyItemPool;
    private final List<DailyShopMultiplier> dailyShopMultipliers;
    /**
     * Filled on demand by getPlayerData and loadPlayerData, and no method here removes entries.
     * Rollovers clear the purchase maps of every entry, including players who are offline.
     */
    private final Map<UUID, DailyShopPlayerData> playerDataCache;

    private BukkitTask refreshTask;
    /**
     * Set by saveData and markDirty, and cleared by flushSave just before it writes. That keeps
     * flushes cheap when nothing changed.
     */
    private final AtomicBoolean saveDirty = new AtomicBoolean(false);
    /**
     * Stays true while an asynchronous write is pending, so the next timer tick cannot start a
     * second, overlapping write of the same file.
     */
    private final AtomicBoolean saveInProgress = new AtomicBoolean(false);
    private BukkitTask saveTask;

    private boolean asyncSaveEnabled;
    private int cacheMaxSize;
    /**
     * Keyed only by the seed from computeSeed, so any two requests with the same seed share one
     * entry. Values are unmodifiable lists, and callers always receive a fresh ArrayList copy. The
     * cache is cleared on rollover, manual refresh and reload, and trimmed when it reaches
     * cacheMaxSize.
     */
    private final ConcurrentHashMap<Long, List<DailyShopItem>> rotationCache = new ConcurrentHashMap<>();

    /**
     * Maps item id to units already used while network stock is active. applyNetworkDaily replaces
     * the contents wholesale, and getGlobalStock reads from here instead of the data file in that
     * mode.
     */
    private final Map<String, Integer> networkDailyCache = new ConcurrentHashMap<>();

    /**
     * Marks the day the current daily state belongs to. It is null until loaded from
     * state.last_daily_date or set by the first rollover check, and savePlayerData stamps stored
     * daily purchases with it.
     */
    private LocalDate lastCheckedDate;
    /**
     * Same role for the weekly section. It holds the week-start date computed with previousOrSame
     * on the configured reset day.
     */
    private LocalDate lastCheckedWeekStart;

    /**
     * XORed into every seed. Changing selection.override_salt reshuffles all daily, weekly and
     * flash-sale rolls for every player at once.
     */
    private int overrideSalt;

    /**
     * After loadConfiguration's checks, 1 <= min <= max holds for both the daily and the weekly
     * pair.
     */
    private int dailyItemCountMin;
    private int dailyItemCountMax;
    private int weeklyItemCountMin;
    private int weeklyItemCountMax;
    private String timezone;
    private boolean broadcastRefresh;
    private boolean useRaritySystem;
    private boolean useDynamicPricing;
    private double dynamicPriceMultiplier;
    private boolean personalAlerts;
    private boolean firstPurchaseEnabled;
    private double weeklyFirstPurchaseDiscount;
    private boolean happyHourGlobal;
    private boolean happyHourStackable;
    private boolean loyaltyWeekendBonus;
    private boolean loyaltyHappyHourBonus;
    private String currencyType;
    private boolean resetPricesOnRotation;
    /**
     * Keys are stored upper-cased so applyRarityMultiplier can look up any rarity spelling after
     * upper-casing it.
     */
    private Map<String, Double> rarityMultiplierMap;
    private String borderMaterial;
    private String dividerMaterial;
    private String dailyHeaderMaterial;
    private String weeklyHeaderMaterial;
    private String timerMaterial;
    private String timerFormat;
    private String weeklyTimerFormat;
    private boolean showTimers;
    private boolean showLimits;
    private boolean showGlobalStock;
    private boolean showRarityBackground;
    private boolean glowEnabled;
    private boolean particlesEnabled;
    private int guiUpdateRate;
    private boolean autoRefreshGui;
    private boolean useWeightSystem;
    private boolean preventDuplicates;
    private List<String> dailyCategories;
    private List<String> dailyExcludedItems;
    private int dailyMinPoolSize;
    private int dailyMaxItemWeight;
    private List<String> weeklyCategories;
    private List<String> weeklyExcludedItems;
    private int weeklyMinPoolSize;
    private int weeklyMaxItemWeight;

    /**
     * Builds all three file handles under the same dailyshop subfolder of the plugin data folder,
     * then loads everything and starts both timers.
     */
    public DailyShopManager(InfiniteShops plugin) {
        this.plugin = plugin;
        this.configFile = new File(plugin.getDataFolder() + File.separator + "dailyshop", "daily-shop.yml");
        this.dataFile = new File(plugin.getDataFolder() + File.separator + "dailyshop", "daily-shop-data.yml");
        this.itemPoolFile = new File(plugin.getDataFolder() + File.separator + "dailyshop", "item_pool.yml");
        this.dailyItemPool = new ArrayList<>();
        this.weeklyItemPool = new ArrayList<>();
        this.dailyShopMultipliers = new ArrayList<>();
        this.playerDataCache = new ConcurrentHashMap<>();

        // Order matters. The config must load first because overrideSalt, the pool filters and the
        // save interval read it. Pools and saved state are loaded before the timers start, so the
        // first rollover check sees them.
        loadConfiguration();
        overrideSalt = config.getInt("selection.override_salt", 0);
        loadItemPool();
        loadMultipliers();
        loadData();
        loadCurrentItems();
        startRefreshTask();
        startSaveTask();
    }

    /**
     * Writes a default file when none exists, then loads the config and copies validated values
     * into fields. reload calls it again, so every field assignment here must tolerate running
     * more than once.
     */
    private void loadConfiguration() {
        if (!configFile.exists()) {
            try {
                configFile.getParentFile().mkdirs();
                configFile.createNewFile();

                YamlConfiguration defaultConfig = new YamlConfiguration();

                // The default writes the count as a plain integer, which takes the isInt branch
                // below. A section with min and max keys is the other accepted form.
                defaultConfig.set("layout.daily_items_count", 4);
                defaultConfig.set("layout.weekly_items_count", 8);
                defaultConfig.set("layout.title", "&8Daily & Weekly Shop");
                defaultConfig.set("layout.size", 54);
                defaultConfig.set("layout.confirm_purchase", false);
                defaultConfig.set("layout.show_rarity_background", true);

                defaultConfig.set("timing.timezone", "UTC");
                defaultConfig.set("timing.daily_reset_time", "00:00");
                defaultConfig.set("timing.weekly_reset_day", "MONDAY");
                defaultConfig.set("timing.weekly_reset_time", "00:00");

                defaultConfig.set("display.show_rarity", true);
                defaultConfig.set("display.show_timers", true);
                defaultConfig.set("display.show_limits", true);
                defaultConfig.set("display.show_global_stock", true);
                defaultConfig.set("display.timer_format.daily", "{hours}h {minutes}m {seconds}s");
                defaultConfig.set("display.timer_format.weekly", "{days}d {hours}h {minutes}m {seconds}s");

                defaultConfig.set("pricing.dynamic_pricing", false);
                defaultConfig.set("pricing.price_increase", 5.0);
                defaultConfig.set("pricing.max_price_multiplier", 2.0);

                defaultConfig.set("notifications.broadcast_reset", true);

                defaultConfig.set("sounds.enabled", true);
                defaultConfig.set("sounds.purchase_success", "ENTITY_PLAYER_LEVELUP");

                defaultConfig.set("features.loyalty.enabled", true);
                defaultConfig.set("features.loyalty.points_per_purchase", 1);
                defaultConfig.set("features.loyalty.double_points_weekend", false);
                defaultConfig.set("features.loyalty.happy_hour_bonus", false);
                defaultConfig.set("features.loyalty.auto_claim_rewards", true);

                defaultConfig.set("limits.multipliers.vip.enabled", true);
                defaultConfig.set("limits.multipliers.vip.permission", "infiniteshops.dailyshop.vip");
                defaultConfig.set("limits.multipliers.vip.multiplier", 1.2);
                defaultConfig.set("limits.multipliers.vip_plus.enabled", true);
                defaultConfig.set("limits.multipliers.vip_plus.permission", "infiniteshops.dailyshop.vip_plus");
                defaultConfig.set("limits.multipliers.vip_plus.multiplier", 1.5);
                defaultConfig.set("limits.multipliers.mvp.enabled", true);
                defaultConfig.set("limits.multipliers.mvp.permission", "infiniteshops.dailyshop.mvp");
                defaultConfig.set("limits.multipliers.mvp.multiplier", 2.0);
                defaultConfig.set("limits.multipliers.mvp++.enabled", true);
                defaultConfig.set("limits.multipliers.mvp++.permission", "infiniteshops.dailyshop.mvp++");
                defaultConfig.set("limits.multipliers.mvp++.multiplier", 3.0);

                defaultConfig.set("config_version", 2);
                defaultConfig.save(configFile);
                plugin.getLogger().info("Created default daily-shop.yml configuration");
            } catch (IOException e) {
                plugin.getLogger().severe("Failed to create daily-shop.yml: " + e.getMessage());
            }
        }

        // Loaded even when creating the default failed. Each getter below passes its own default,
        // so keys absent from the file fall back individually.
        config = YamlConfiguration.loadConfiguration(configFile);

        // A version below 2 only logs a warning. Nothing in the file is migrated, and missing keys
        // fall back to the defaults given in the lookups.
        int configVersion = config.getInt("config_version", 0);
        if (configVersion < 2) {
            plugin.getLogger().warning("==============================================");
            plugin.getLogger().warning("[DailyShop] Config is from an older version!");
            plugin.getLogger().warning("[DailyShop] New features will use default settings.");
            plugin.getLogger().warning("[DailyShop] Delete daily-shop.yml and restart to");
            plugin.getLogger().warning("[DailyShop] get the new config with all options,");
            plugin.getLogger().warning("[DailyShop] or manually add the missing keys.");
            plugin.getLogger().warning("==============================================");
        }

        // isInt tells "daily_items_count: 4", which sets a fixed count, from a section such as min
        // 3 and max 6, which lets getItemsForPlayerInternal draw a count of 3 to 6 per seed.
        if (config.isInt("layout.daily_items_count")) {
            int count = config.getInt("layout.daily_items_count", 4);
            dailyItemCountMin = count;
            dailyItemCountMax = count;
        } else {
            dailyItemCountMin = config.getInt("layout.daily_items_count.min", 4);
            dailyItemCountMax = config.getInt("layout.daily_items_count.max", 4);
        }

        if (config.isInt("layout.weekly_items_count")) {
            int count = config.getInt("layout.weekly_items_count", 8);
            weeklyItemCountMin = count;
            weeklyItemCountMax = count;
        } else {
            weeklyItemCountMin = config.getInt("layout.weekly_items_count.min", 8);
            weeklyItemCountMax = config.getInt("layout.weekly_items_count.max", 8);
        }

        // Clamps in order. For example, min 0 and max -1 becomes min 1, and the next check then
        // raises max to 1, so a range is never empty.
        if (dailyItemCountMin < 1) {
            plugin.getLogger().warning("[DailyShop] daily_items_count.min must be >= 1, setting to 1");
            dailyItemCountMin = 1;
        }
        if (dailyItemCountMax < dailyItemCountMin) {
            plugin.getLogger().warning("[DailyShop] daily_items_count.max must be >= min, setting max = min");
            dailyItemCountMax = dailyItemCountMin;
        }
        if (weeklyItemCountMin < 1) {
            plugin.getLogger().warning("[DailyShop] weekly_items_count.min must be >= 1, setting to 1");
            weeklyItemCountMin = 1;
        }
        if (weeklyItemCountMax < weeklyItemCountMin) {
            plugin.getLogger().warning("[DailyShop] weekly_items_count.max must be >= min, setting max = min");
            weeklyItemCountMax = weeklyItemCountMin;
        }

        plugin.getLogger().info("Daily Shop: Loading " + dailyItemCountMin + "-" + dailyItemCountMax + " daily items and " + weeklyItemCountMin + "-" + weeklyItemCountMax + " weekly items");

        timezone = config.getString("timing.timezone", "UTC");
        try {
            // This call only validates the zone. Later code calls ZoneId.of(timezone) again each
            // time, so replacing the field with "UTC" here keeps those calls from throwing.
            java.time.ZoneId.of(timezone);
        } catch (Exception e) {
            plugin.getLogger().warning("[DailyShop] Invalid timezone '" + timezone + "', defaulting to UTC");
            timezone = "UTC";
        }

        String resetTimeStr = config.getString("timing.daily_reset_time", "00:00");
        try {
            // Checks only that the parts parse as integers. Range checks happen later in
            // parseResetTime. The fallback is set in memory only and is not written back to the
            // file.
            String[] parts = resetTimeStr.split(":");
            Integer.parseInt(parts[0]);
            if (parts.length > 1) Integer.parseInt(parts[1]);
        } catch (Exception e) {
            plugin.getLogger().warning("[DailyShop] Invalid daily_reset_time '" + resetTimeStr + "', defaulting to 00:00");
            config.set("timing.daily_reset_time", "00:00");
        }

        String resetDayStr = config.getString("timing.weekly_reset_day", "MONDAY");
        try {
            // The day name is upper-cased first, so "monday" is accepted. As with the reset time,
            // the fallback changes only the in-memory config.
            DayOfWeek.valueOf(resetDayStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("[DailyShop] Invalid weekly_reset_day '" + resetDayStr + "', defaulting to MONDAY");
            config.set("timing.weekly_reset_day", "MONDAY");
        }
        broadcastRefresh = config.getBoolean("notifications.broadcast_reset", true);
        useRaritySystem = config.getBoolean("display.show_rarity", true);
        useDynamicPricing = config.getBoolean("pricing.dynamic_pricing", false);
        dynamicPriceMultiplier = config.getDouble("pricing.max_price_multiplier", 2.0);
        personalAlerts = config.getBoolean("notifications.personal_alerts", true);
        firstPurchaseEnabled = config.getBoolean("features.first_purchase.enabled", true);
        // The value is a percentage, so 10 means 10 % off. getFirstPurchaseDiscount(false) returns
        // it.
        weeklyFirstPurchaseDiscount = config.getDouble("features.first_purchase.weekly_discount", 10);
        happyHourGlobal = config.getBoolean("features.happy_hours.global", true);
        happyHourStackable = config.getBoolean("features.happy_hours.stackable", false);
        loyaltyWeekendBonus = config.getBoolean("features.loyalty.double_points_weekend", false);
        loyaltyHappyHourBonus = config.getBoolean("features.loyalty.happy_hour_bonus", false);
        currencyType = config.getString("pricing.currency_type", "VAULT");
        resetPricesOnRotation = config.getBoolean("pricing.reset_on_rotation", true);

        // A new map is built on every load, so rarities removed from the file stop applying after
        // a reload. Rarities not listed fall back to ShopRarity in applyRarityMultiplier.
        rarityMultiplierMap = new HashMap<>();
        ConfigurationSection rarityMultipliers = config.getConfigurationSection("pricing.rarity_multipliers");
        if (rarityMultipliers != null) {
            for (String rarityName : rarityMultipliers.getKeys(false)) {
                double mult = rarityMultipliers.getDouble(rarityName, 1.0);
                rarityMultiplierMap.put(rarityName.toUpperCase(), mult);
            }
        }

        // An empty list from getStringList means no restriction. applyPoolFilters skips the
        // category and exclusion steps when their list is empty.
        dailyCategories = config.getStringList("selection.daily_items.categories");
        dailyExcludedItems = config.getStringList("selection.daily_items.excluded_items");
        dailyMinPoolSize = config.getInt("selection.daily_items.min_pool_size", 10);
        dailyMaxItemWeight = config.getInt("selection.daily_items.max_item_weight", 100);

        weeklyCategories = config.getStringList("selection.weekly_items.categories");
        weeklyExcludedItems = config.getStringList("selection.weekly_items.excluded_items");
        weeklyMinPoolSize = config.getInt("selection.weekly_items.min_pool_size", 20);
        weeklyMaxItemWeight = config.getInt("selection.weekly_items.max_item_weight", 100);

        borderMaterial = config.getString("gui.border.material", "BLACK_STAINED_GLASS_PANE");
        dividerMaterial = config.getString("gui.divider.material", "GRAY_STAINED_GLASS_PANE");
        dailyHeaderMaterial = config.getString("gui.daily_header.material", "CLOCK");
        weeklyHeaderMaterial = config.getString("gui.weekly_header.material", "NETHER_STAR");
        timerMaterial = config.getString("gui.timer.material", "COMPASS");
        timerFormat = config.getString("display.timer_format.daily", "{hours}h {minutes}m {seconds}s");
        weeklyTimerFormat = config.getString("display.timer_format.weekly", "{days}d {hours}h {minutes}m {seconds}s");
        showTimers = config.getBoolean("display.show_timers", true);
        showLimits = config.getBoolean("display.show_limits", true);
        showGlobalStock = config.getBoolean("display.show_global_stock", false);
        showRarityBackground = config.getBoolean("layout.show_rarity_background", true);
        glowEnabled = config.getBoolean("display.glow_rare_items", true);
        particlesEnabled = config.getBoolean("display.legendary_particles", false);
        guiUpdateRate = config.getInt("performance.update_rate", 20);
        autoRefreshGui = config.getBoolean("timing.auto_refresh_gui", true);
        useWeightSystem = config.getBoolean("item_pool.use_weight_system", true);
        preventDuplicates = config.getBoolean("item_pool.prevent_duplicates", true);
        asyncSaveEnabled = config.getBoolean("performance.async_save", true);
        // Caps the number of seed entries kept in rotationCache before half of them are evicted.
        cacheMaxSize = config.getInt("performance.cache_max_size", 500);
    }

    /**
     * Creates a default pool file on first run, then rebuilds both pools from the daily_items,
     * weekly_items and special_items sections of item_pool.yml.
     */
    private void loadItemPool() {
        if (!itemPoolFile.exists()) {
            try {
                itemPoolFile.getParentFile().mkdirs();
                itemPoolFile.createNewFile();

                YamlConfiguration defaultPool = new YamlConfiguration();

                // Each row holds id, material, amount, display name, price, weight, rarity and max
                // purchases, in that order. The amount, price, weight and max-purchase columns are
                // parsed as numbers below, so they must stay numeric strings.
                String[][] dailyItems = {
                        {"arrow_bundle", "ARROW", "64", "&eArcher's Bundle", "50", "28", "COMMON", "5"},
                        {"ender_pearl_stack", "ENDER_PEARL", "16", "&5Ender Pearl Stack", "130", "20", "UNCOMMON", "3"},
                        {"firework_fuel", "FIREWORK_ROCKET", "64", "&c&lRocket Fuel Pack", "225", "18", "UNCOMMON", "3"},
                        {"steak_supply", "COOKED_BEEF", "64", "&6Steak Supply Crate", "300", "35", "COMMON", "5"},
                        {"nametag_pack", "NAME_TAG", "8", "&eNametag Pack", "400", "25", "COMMON", "3"},
                        {"saddle_pack", "SADDLE", "1", "&6Horse Tamer Kit", "400", "15", "UNCOMMON", "2"},
                        {"building_blocks_pack", "QUARTZ_BLOCK", "64", "&fBuilder's Pack", "500", "30", "COMMON", "5"},
                        {"speed_potion_set", "POTION", "5", "&bSpeed Potion Set", "500", "25", "UNCOMMON", "2"},
                        {"fortune_book", "ENCHANTED_BOOK", "1", "&b&lFortune III Book", "700", "10", "RARE", "1"},
                        {"silk_touch_book", "ENCHANTED_BOOK", "1", "&b&lSilk Touch Book", "700", "10", "RARE", "1"},
                        {"strength_potions", "POTION", "5", "&c&lStrength Potion Pack", "800", "18", "UNCOMMON", "2"},
                        {"iron_armor_deal", "IRON_CHESTPLATE", "1", "&f&lIron Armor Set", "1000", "22", "COMMON", "2"},
                        {"golden_apple_bundle", "GOLDEN_APPLE", "16", "&6Golden Apple Bundle", "1000", "20", "UNCOMMON", "3"},
                        {"protection_book", "ENCHANTED_BOOK", "1", "&aProtection IV Book", "1050", "12", "RARE", "2"},
                        {"diamond_sword_special", "DIAMOND_SWORD", "1", "&b&lDaily Diamond Sword", "1200", "10", "RARE", "1"},
                        {"mending_book", "ENCHANTED_BOOK", "1", "&a&lMending Book", "1400", "8", "RARE", "1"},
                        {"diamond_pickaxe_deal", "DIAMOND_PICKAXE", "1", "&b&lMiner's Best Friend", "1500", "12", "RARE", "1"},
                        {"redstone_kit", "REDSTONE_BLOCK", "16", "&4Redstone Engineer Kit", "1500", "20", "UNCOMMON", "3"},
                        {"xp_bottle_crate", "EXPERIENCE_BOTTLE", "64", "&a&lXP Bottle Crate", "1500", "15", "UNCOMMON", "3"},
                        {"mystery_box", "ENDER_CHEST", "1", "&5&lMystery Box", "2000", "15", "EPIC", "1"},
                        {"vip_rank_1day", "NAME_TAG", "1", "&e&lVIP Rank (1 Day)", "7500", "5", "LEGENDARY", "1"},
                        {"spawner_cow", "SPAWNER", "1", "&eCow Spawner", "10000", "3", "LEGENDARY", "1"}
                };

                for (String[] item : dailyItems) {
                    defaultPool.set("daily_items." + item[0] + ".type", "ITEM");
                    defaultPool.set("daily_items." + item[0] + ".material", item[1]);
                    defaultPool.set("daily_items." + item[0] + ".amount", Integer.parseInt(item[2]));
                    defaultPool.set("daily_items." + item[0] + ".name", item[3]);
                    defaultPool.set("daily_items." + item[0] + ".price", Double.parseDouble(item[4]));
                    defaultPool.set("daily_items." + item[0] + ".weight", Integer.parseInt(item[5]));
                    defaultPool.set("daily_items." + item[0] + ".rarity", item[6]);
                    defaultPool.set("daily_items." + item[0] + ".max_purchases", Integer.parseInt(item[7]));
                }

                String[][] weeklyItems = {
                        {"end_crystal_set", "END_CRYSTAL", "4", "&d&lEnd Crystal Set", "300", "7", "EPIC", "1"},
                        {"conduit_kit", "CONDUIT", "1", "&3&lConduit Power Setup", "500", "5", "EPIC", "1"},
                        {"enchantment_table_setup", "ENCHANTING_TABLE", "1", "&5Complete Enchanting Setup", "550", "12", "RARE", "1"},
                        {"god_apple_bundle", "ENCHANTED_GOLDEN_APPLE", "3", "&6&lGod Apple Triple Pack", "575", "3", "LEGENDARY", "1"},
                        {"ender_chest_bundle", "ENDER_CHEST", "4", "&5Ender Chest Pack", "1500", "10", "RARE", "2"},
                        {"villager_egg_set", "VILLAGER_SPAWN_EGG", "3", "&aVillager Eggs", "3000", "10", "RARE", "2"},
                        {"shulker_box_set", "SHULKER_BOX", "5", "&5Shulker Box Set", "3000", "8", "EPIC", "2"},
                        {"trident_enchanted", "TRIDENT", "1", "&3&lPoseidon's Trident", "3000", "5", "EPIC", "1"},
                        {"netherite_pickaxe_maxed", "NETHERITE_PICKAXE", "1", "&4&lNetherite Excavator", "4500", "2", "LEGENDARY", "1"},
                        {"totem_of_undying", "TOTEM_OF_UNDYING", "1", "&6&lTotem of Undying", "5000", "6", "EPIC", "2"},
                        {"wither_skulls", "WITHER_SKELETON_SKULL", "3", "&8&lWither Skull Trio", "5000", "5", "EPIC", "1"},
                        {"netherite_sword_godly", "NETHERITE_SWORD", "1", "&4&lGodslayer Blade", "5500", "1", "LEGENDARY", "1"},
                        {"diamond_armor_set", "DIAMOND_CHESTPLATE", "1", "&b&lEnchanted Diamond Armor", "7500", "4", "LEGENDARY", "1"},
                        {"netherite_upgrade", "NETHERITE_INGOT", "1", "&4&lNetherite Upgrade", "12000", "5", "LEGENDARY", "1"},
                        {"beacon_kit", "BEACON", "1", "&b&lBeacon Kit", "14000", "4", "EPIC", "1"},
                        {"skeleton_spawner", "SPAWNER", "1", "&e&lSkeleton Spawner", "15000", "4", "LEGENDARY", "1"},
                        {"elytra_wings", "ELYTRA", "1", "&d&lMagic Wings", "20000", "3", "LEGENDARY", "1"},
                        {"mega_exp_boost", "EXPERIENCE_BOTTLE", "1", "&a&lMega EXP Boost (1 Week)", "35000", "2", "LEGENDARY", "1"},
                        {"mvp_rank_7day", "NETHER_STAR", "1", "&6&lMVP Rank (7 Days)", "40000", "1", "LEGENDARY", "1"},
                        {"crushing_mace_legendary", "MACE", "1", "&4&lThe Skullcrusher", "18000", "1", "LEGENDARY", "1"}
                };

                for (String[] item : weeklyItems) {
                    defaultPool.set("weekly_items." + item[0] + ".type", "ITEM");
                    defaultPool.set("weekly_items." + item[0] + ".material", item[1]);
                    defaultPool.set("weekly_items." + item[0] + ".amount", Integer.parseInt(item[2]));
                    defaultPool.set("weekly_items." + item[0] + ".name", item[3]);
                    defaultPool.set("weekly_items." + item[0] + ".price", Double.parseDouble(item[4]));
                    defaultPool.set("weekly_items." + item[0] + ".weight", Integer.parseInt(item[5]));
                    defaultPool.set("weekly_items." + item[0] + ".rarity", item[6]);
                    defaultPool.set("weekly_items." + item[0] + ".max_purchases", Integer.parseInt(item[7]));
                }

                defaultPool.save(itemPoolFile);
                plugin.getLogger().info("Created default item_pool.yml with " + dailyItems.length + " daily and " + weeklyItems.length + " weekly items");
            } catch (IOException e) {
                plugin.getLogger().severe("Failed to create item_pool.yml: " + e.getMessage());
            }
        }

        // Re-read from disk whether or not defaults were just written. Both pools are cleared
        // first so that reload does not append duplicates.
        YamlConfiguration itemPool = YamlConfiguration.loadConfiguration(itemPoolFile);
        dailyItemPool.clear();
        weeklyItemPool.clear();

        ConfigurationSection dailySection = itemPool.getConfigurationSection("daily_items");
        if (dailySection != null) {
            for (String key : dailySection.getKeys(false)) {
                ConfigurationSection itemSection = dailySection.getConfigurationSection(key);
                if (itemSection != null) {
                    // The section key becomes the item id. Other methods match against that id for
                    // purchases, wishlists, exclusions, stock and flash sales.
                    DailyShopItem item = DailyShopItem.fromConfig(plugin, key, itemSection);
                    dailyItemPool.add(item);
                }
            }
        }

        ConfigurationSection weeklySection = itemPool.getConfigurationSection("weekly_items");
        if (weeklySection != null) {
            for (String key : weeklySection.getKeys(false)) {
                ConfigurationSection itemSection = weeklySection.getConfigurationSection(key);
                if (itemSection != null) {
                    DailyShopItem item = DailyShopItem.fromConfig(plugin, key, itemSection);
                    weeklyItemPool.add(item);
                }
            }
        }

        // Filters run only on the daily_items and weekly_items entries. Special items are added
        // afterwards, so they bypass categories, exclusions, the weight cap and the size warning.
        applyPoolFilters(dailyItemPool, dailyCategories, dailyExcludedItems, dailyMaxItemWeight, dailyMinPoolSize, "daily");
        applyPoolFilters(weeklyItemPool, weeklyCategories, weeklyExcludedItems, weeklyMaxItemWeight, weeklyMinPoolSize, "weekly");

        // Load special items from item_pool.special_items
        // These get added to daily or weekly pool based on their "pool" field
        ConfigurationSection specialItems = itemPool.getConfigurationSection("special_items");
        if (specialItems != null && !specialItems.getKeys(false).isEmpty()) {
            for (String key : specialItems.getKeys(false)) {
                ConfigurationSection itemSection = specialItems.getConfigurationSection(key);
                if (itemSection != null) {
                    DailyShopItem item = DailyShopItem.fromConfig(plugin, key, itemSection);
                    // The pool value is compared case-insensitively to "weekly". Anything else,
                    // including a missing key, puts the item in the daily pool.
                    String pool_type = itemSection.getString("pool", "daily");
                    if ("weekly".equalsIgnoreCase(pool_type)) {
                        weeklyItemPool.add(item);
                    } else {
                        dailyItemPool.add(item);
                    }
                }
            }
            // Counts every key in the section, including keys that were not sub-sections and so
            // were skipped above.
            plugin.getLogger().info("[DailyShop] Loaded " + specialItems.getKeys(false).size()
                + " special items from item_pool.special_items");
        }
    }

    /**
     * Narrows a pool in place. With a category list of [tools], any item whose category is null,
     * empty or not "tools" is removed. Excluded ids are then dropped. Weights above maxWeight are
     * lowered on the shared item objects, so with a cap of 100 a weight of 150 becomes 100. A pool
     * below minPoolSize only triggers a warning.
     */
    private void applyPoolFilters(List<DailyShopItem> pool, List<String> categories, List<String> excludedItems, int maxWeight, int minPoolSize, String poolName) {
        if (categories != null && !categories.isEmpty()) {
            pool.removeIf(poolItem -> {
                String cat = poolItem.getCategory();
                return cat == null || cat.isEmpty() || !categories.contains(cat);
            });
        }

        if (excludedItems != null && !excludedItems.isEmpty()) {
            pool.removeIf(poolItem -> excludedItems.contains(poolItem.getId()));
        }

        for (DailyShopItem item : pool) {
            if (item.getWeight() > maxWeight) {
                item.setWeight(maxWeight);
            }
        }

        if (pool.size() < minPoolSize) {
            plugin.getLogger().warning("[DailyShop] " + poolName + " pool has only " + pool.size() + " items (minimum recommended: " + minPoolSize + ")");
        }
    }

    /**
     * Turns each enabled rank under limits.multipliers into a DailyShopMultiplier. The list is
     * only appended to, and in this class only the constructor calls this method, so entries load
     * once per instance.
     */
    private void loadMultipliers() {
        ConfigurationSection multipliersSection = config.getConfigurationSection("limits.multipliers");
        if (multipliersSection == null)
            return;

        for (String key : multipliersSection.getKeys(false)) {
            ConfigurationSection rankConfiguration = multipliersSection.getConfigurationSection(key);
            if (rankConfiguration == null)
                continue;

            // enabled is compared as text, so both a YAML boolean true and the string "true"
            // count. A missing key leaves the rank disabled.
            boolean enabled = rankConfiguration.get("enabled") != null && Objects.requireNonNull(rankConfiguration.getString("enabled")).equalsIgnoreCase("true");

            if (!enabled)
                continue;

            if (rankConfiguration.get("permission") == null) {
                ChatUtils.logFailed("multipliers." + key + ".permission", "Found that multipliers for " + key + " is enabled, but permission is null!");
                continue;
            }

            if (rankConfiguration.get("multiplier") == null) {
                ChatUtils.logFailed("multipliers." + key + ".multiplier", "Found that multipliers for " + key + " is enabled, but multiplier value is null!");
                continue;
            }

            String permission = rankConfiguration.getString("permission");
            double multiplier;
            try {
                // Parsed from the string form so a quoted number also works. A value that is not a
                // number logs a message and skips only this rank.
                multiplier = Double.parseDouble(Objects.requireNonNull(rankConfiguration.getString("multiplier")));
            } catch (NumberFormatException e) {
                ChatUtils.logFailed("multipliers." + key + ".multiplier", "Invalid number found at loading multipliers, skipping " + key + "...");
                continue;
            }

            dailyShopMultipliers.add(new DailyShopMultiplier(permission, multiplier));
        }
    }

    /**
     * Loads the saved state document and restores the two rollover dates from it.
     */
    private void loadData() {
        if (!dataFile.exists()) {
            // saveData only marks the document dirty. The file itself is created at the next
            // flush.
            data = new YamlConfiguration();
            // Mark dirty so the data file is written on the next flush
            saveData();
        } else {
            data = YamlConfiguration.loadConfiguration(dataFile);
        }

        // An empty string means no date was recorded. A date that fails to parse also leaves the
        // field null, so the next checkDateRollover initializes it without triggering any reset.
        String dailyDateStr = data.getString("state.last_daily_date", "");
        if (!dailyDateStr.isEmpty()) {
            try {
                lastCheckedDate = LocalDate.parse(dailyDateStr);
            } catch (Exception e) {
                plugin.getLogger().warning("[DailyShop] Failed to parse last_daily_date '" + dailyDateStr + "': " + e.getMessage());
                lastCheckedDate = null;
            }
        }

        String weeklyDateStr = data.getString("state.last_weekly_start", "");
        if (!weeklyDateStr.isEmpty()) {
            try {
                lastCheckedWeekStart = LocalDate.parse(weeklyDateStr);
            } catch (Exception e) {
                plugin.getLogger().warning("[DailyShop] Failed to parse last_weekly_start '" + weeklyDateStr + "': " + e.getMessage());
                lastCheckedWeekStart = null;
            }
        }
    }

    /**
     * Only warns about empty pools. Rotations are built lazily per player and date in
     * getItemsForPlayerInternal.
     */
    private void loadCurrentItems() {
        if (dailyItemPool == null || dailyItemPool.isEmpty()) {
            plugin.getLogger().warning("[DailyShop] Daily item pool is empty!");
        }

        if (weeklyItemPool == null || weeklyItemPool.isEmpty()) {
            plugin.getLogger().warning("[DailyShop] Weekly item pool is empty!");
        }

        // Items are generated on-demand via getItemsForPlayerInternal()
        // No need to restore cached items from data file
    }

    /**
     * Linear search by exact id. Returns null when no pool item matches.
     */
    private DailyShopItem findItemById(String id, List<DailyShopItem> pool) {
        return pool.stream()
                .filter(item -> item.getId().equals(id))
                .findFirst()
                .orElse(null);
    }

    /**
     * After a 20-tick delay, checks for rollover every 1200 ticks, which is one minute at 20 ticks
     * per second. Any existing timer is cancelled first, so repeated calls never leave two checks
     * running.
     */
    private void startRefreshTask() {
        if (refreshTask != null) {
            refreshTask.cancel();
        }

        refreshTask = plugin.getServer().getScheduler().runTaskTimer(plugin, this::checkDateRollover, 20L, 1200L);
    }

    /**
     * The interval is given in seconds and converted to ticks, so the default 30 becomes 600 ticks
     * for both the first delay and the period.
     */
    private void startSaveTask() {
        if (saveTask != null) {
            saveTask.cancel();
        }
        int saveIntervalSeconds = config.getInt("performance.save_interval_seconds", 30);
        long intervalTicks = saveIntervalSeconds * 20L;
        saveTask = plugin.getServer().getScheduler().runTaskTimer(plugin, this::flushSave, intervalTicks, intervalTicks);
    }

    /**
     * Runs on the save timer. Nothing happens unless the document is dirty and no earlier write is
     * still pending.
     */
    private void flushSave() {
        if (!saveDirty.get() || saveInProgress.get()) return;
        saveInProgress.set(true);
        // Dirty is cleared before the write. Edits made while an async write runs set it again,
        // and the next tick saves them.
        saveDirty.set(false);

        // The two rollover dates are copied into the document at flush time. Code that changes
        // them only needs to call saveData.
        if (lastCheckedDate != null) {
            data.set("state.last_daily_date", lastCheckedDate.toString());
        }
        if (lastCheckedWeekStart != null) {
            data.set("state.last_weekly_start", lastCheckedWeekStart.toString());
        }

        if (asyncSaveEnabled) {
            // Serialize on main thread - avoids thread-safety issues with non-thread-safe YamlConfiguration
            String snapshot = data.saveToString();
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    Files.write(dataFile.toPath(), snapshot.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    plugin.getLogger().severe("Failed to save daily shop data (async): " + e.getMessage());
                } finally {
                    // The flag is released only after the write finishes. Until then, later ticks
                    // return early and leave the dirty flag set, so no change is lost.
                    saveInProgress.set(false);
                }
            });
        } else {
            try {
                data.save(dataFile);
            } catch (IOException e) {
                plugin.getLogger().severe("Failed to save daily shop data: " + e.getMessage());
            } finally {
                saveInProgress.set(false);
            }
        }
    }

    /**
     * Always writes on the calling thread, whatever async_save says, and then resets both flags.
     * shutdown uses it so the file is complete before the plugin stops.
     */
    private void flushSaveSync() {
        if (lastCheckedDate != null) data.set("state.last_daily_date", lastCheckedDate.toString());
        if (lastCheckedWeekStart != null) data.set("state.last_weekly_start", lastCheckedWeekStart.toString());
        try {
            data.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save daily shop data (shutdown): " + e.getMessage());
        }
        saveDirty.set(false);
        saveInProgress.set(false);
    }

    /**
     * For every item in the given pool, resets the network counter when network mode is active,
     * and always removes the local global_stock entry. The next purchase then counts from zero.
     */
    private void clearGlobalStock(List<DailyShopItem> pool) {
        for (DailyShopItem item : pool) {
            if (networkDaily()) {
                NetworkStock ns = plugin.getSqLiteHandler().getNetworkStock();
                if (ns != null) ns.resetDailyStock(item.getId());
            }
            data.set("global_stock." + item.getId(), null);
        }
    }

    /**
     * The refresh timer calls this method. It compares today and this week's start in the
     * configured zone against the stored dates and performs at most one daily and one weekly reset
     * per call.
     */
    private void checkDateRollover() {
        // Rollover follows the calendar date in the configured zone. The daily_reset_time and
        // weekly_reset_time settings are read only by the countdown methods getNextDailyReset and
        // getNextWeeklyReset.
        LocalDate today = LocalDate.now(ZoneId.of(timezone));

        String resetDayStr = config.getString("timing.weekly_reset_day", "MONDAY");
        DayOfWeek resetDay;
        try {
            resetDay = DayOfWeek.valueOf(resetDayStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("[DailyShop] Invalid weekly_reset_day '" + resetDayStr + "', defaulting to MONDAY");
            resetDay = DayOfWeek.MONDAY;
        }
        // previousOrSame gives the most recent reset day on or before today. With reset day
        // MONDAY, a Wednesday maps to that week's Monday, and a Monday maps to itself.
        LocalDate todayWeekStart = today.with(TemporalAdjusters.previousOrSame(resetDay));

        // First run - initialize dates without triggering resets
        if (lastCheckedDate == null) {
            lastCheckedDate = today;
            lastCheckedWeekStart = todayWeekStart;
            saveData();
            return;
        }

        // Any date change triggers a reset, including a backward change if the clock or timezone
        // moves. Days skipped while the server was down collapse into a single reset.
        if (!lastCheckedDate.equals(today)) {
            rotationCache.clear();

            // Only cached players are cleared here. Players loaded later lose stale daily
            // purchases through the date stamp check in loadPlayerData.
            for (DailyShopPlayerData playerData : playerDataCache.values()) {
                playerData.getDailyPurchases().clear();
            }

            if (broadcastRefresh) {
                Message.broadcast(Message.DAILY_SHOP_RESET_DAILY);
            }

            // Sends wishlist alerts based on today's seeds. Seeds depend on the date, so the new
            // day's rotation is used even though lastCheckedDate is updated only afterwards.
            checkWishlistNotifications();
            clearGlobalStock(dailyItemPool);
            lastCheckedDate = today;
            saveData();
        }

        // A null stored week start also triggers the weekly reset, so the weekly branch cannot be
        // skipped after a partial load.
        if (lastCheckedWeekStart == null || !lastCheckedWeekStart.equals(todayWeekStart)) {
            for (DailyShopPlayerData playerData : playerDataCache.values()) {
                playerData.getWeeklyPurchases().clear();
            }

            if (broadcastRefresh) {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    Message.sendMessage(p, Message.DAILY_SHOP_RESET_WEEKLY);
                }
            }
            clearGlobalStock(weeklyItemPool);
            lastCheckedWeekStart = todayWeekStart;
            saveData();
        }
    }

    /**
     * Forces the daily reset effects now: it clears cached rotations, daily purchase counts and
     * daily global stock, and broadcasts. Rotations depend only on the seed, so the same date
     * still yields the same items after this call.
     */
    public void refreshDailyItems() {
        rotationCache.clear();
        lastCheckedDate = LocalDate.now(ZoneId.of(timezone));

        for (DailyShopPlayerData playerData : playerDataCache.values()) {
            playerData.getDailyPurchases().clear();
        }

        if (broadcastRefresh) {
            Message.broadcast(Message.DAILY_SHOP_RESET_DAILY);
        }

        clearGlobalStock(dailyItemPool);
        saveData();
    }

    /**
     * Weekly counterpart of refreshDailyItems. It recomputes the week start, clears weekly
     * purchases and weekly stock, and messages online players. The weekly rotation itself stays
     * the same until the week start or the salt changes.
     */
    public void refreshWeeklyItems() {
        rotationCache.clear();
        String resetDayStr = config.getString("timing.weekly_reset_day", "MONDAY");
        DayOfWeek resetDay;
        try {
            resetDay = DayOfWeek.valueOf(resetDayStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("[DailyShop] Invalid weekly_reset_day '" + resetDayStr + "', defaulting to MONDAY");
            resetDay = DayOfWeek.MONDAY;
        }
        lastCheckedWeekStart = LocalDate.now(ZoneId.of(timezone)).with(TemporalAdjusters.previousOrSame(resetDay));

        for (DailyShopPlayerData playerData : playerDataCache.values()) {
            playerData.getWeeklyPurchases().clear();
        }

        if (broadcastRefresh) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                Message.sendMessage(p, Message.DAILY_SHOP_RESET_WEEKLY);
            }
        }

        clearGlobalStock(weeklyItemPool);
        saveData();
    }


    /**
     * Draws without replacement, since each pick is removed from the working copy before the next
     * one. For example, a count of 5 from a 3-item pool returns all 3 items and logs a warning.
     */
    private List<DailyShopItem> selectWeightedItems(List<DailyShopItem> pool, int count, Random rng) {
        List<DailyShopItem> selected = new ArrayList<>();
        List<DailyShopItem> available = new ArrayList<>(pool);

        int itemsToSelect = Math.min(count, available.size());

        for (int i = 0; i < itemsToSelect && !available.isEmpty(); i++) {
            DailyShopItem item = selectWeightedRandom(available, rng);
            if (item != null) {
                selected.add(item);
                available.remove(item);
            }
        }

        // The warning compares against the requested count. getItemsForPlayerInternal already caps
        // the count at the pool size, so from that path this fires only when a pick returns null.
        if (selected.size() < count) {
            plugin.getLogger().warning("Could only select " + selected.size() + " items out of requested " + count + ". Pool size: " + pool.size());
        }

        return selected;
    }

    /**
     * Cumulative-weight roulette. With weights 5, 3 and 2 the total is 10. A roll of 6 fails the
     * first item (6 < 5 is false) and stops at the second (6 < 8). A total of zero or less falls
     * back to a uniform pick.
     */
    private DailyShopItem selectWeightedRandom(List<DailyShopItem> items, Random rng) {
        if (items.isEmpty()) return null;

        int totalWeight = items.stream().mapToInt(DailyShopItem::getWeight).sum();
        if (totalWeight <= 0) return items.get(rng.nextInt(items.size()));

        int random = rng.nextInt(totalWeight);
        int currentWeight = 0;

        for (DailyShopItem item : items) {
            currentWeight += item.getWeight();
            if (random < currentWeight) {
                return item;
            }
        }

        // Returned only if the cumulative loop never passes the roll, for example when some
        // weights are negative.
        return items.get(items.size() - 1);
    }

    /**
     * The method name is upper-cased, so "weighted" also works. An unknown name falls to the
     * weighted branch, and that branch becomes a plain shuffle when item_pool.use_weight_system is
     * false.
     */
    private List<DailyShopItem> selectItems(List<DailyShopItem> pool, int count, String method, Random rng, boolean isDaily) {
        switch (method.toUpperCase()) {
            case "RANDOM":
                return selectRandomItems(pool, count, rng);
            case "SEQUENTIAL":
                return selectSequentialItems(pool, count);
            case "CURATED":
                return selectCuratedItems(pool, count, isDaily, rng);
            case "WEIGHTED":
            default:
                if (!useWeightSystem) {
                    return selectRandomItems(pool, count, rng);
                }
                return selectWeightedItems(new ArrayList<>(pool), count, rng);
        }
    }

    /**
     * Shuffles a copy with the seeded RNG and takes the first count items. The same seed therefore
     * always gives the same order.
     */
    private List<DailyShopItem> selectRandomItems(List<DailyShopItem> pool, int count, Random rng) {
        List<DailyShopItem> available = new ArrayList<>(pool);
        Collections.shuffle(available, rng);
        return new ArrayList<>(available.subList(0, Math.min(count, available.size())));
    }

    /**
     * Round-robin over the pool sorted by id, with the RNG and player both ignored. With 7 items
     * and epoch day 100, the offset is 100 % 7 = 2, so a count of 3 yields the items at indices 2,
     * 3 and 4.
     */
    private List<DailyShopItem> selectSequentialItems(List<DailyShopItem> pool, int count) {
        if (pool.isEmpty()) return new ArrayList<>();
        // Use a simple rotation: pick items in round-robin order starting from a daily offset
        List<DailyShopItem> sorted = new ArrayList<>(pool);
        sorted.sort(Comparator.comparing(DailyShopItem::getId)); // deterministic order
        // The offset comes from the current clock date, so every player and every requested date
        // gets the same items on a given day.
        LocalDate today = LocalDate.now(ZoneId.of(timezone));
        int offset = (int) (today.toEpochDay() % sorted.size());
        // Dates before the epoch have negative epoch days. Java's remainder is then negative, so
        // the pool size is added back.
        if (offset < 0) offset += sorted.size();
        List<DailyShopItem> result = new ArrayList<>();
        for (int i = 0; i < Math.min(count, sorted.size()); i++) {
            result.add(sorted.get((offset + i) % sorted.size()));
        }
        return result;
    }

    /**
     * Takes ids from the curated list in list order, keeping only those present in the pool and
     * stopping at count. Any shortfall is filled with weighted picks from the rest. Ids listed
     * twice are added twice.
     */
    private List<DailyShopItem> selectCuratedItems(List<DailyShopItem> pool, int count, boolean isDaily, Random rng) {
        // Read curated item IDs from config: selection.curated_daily_items / curated_weekly_items
        String configKey = isDaily ? "selection.curated_daily_items" : "selection.curated_weekly_items";
        List<String> curatedIds = config.getStringList(configKey);
        if (curatedIds == null || curatedIds.isEmpty()) {
            // Fallback to weighted if no curated list is defined
            return selectWeightedItems(new ArrayList<>(pool), count, rng);
        }
        // Build a lookup map from pool
        Map<String, DailyShopItem> poolMap = new HashMap<>();
        for (DailyShopItem item : pool) {
            poolMap.put(item.getId(), item);
        }
        // Select curated items that exist in the pool
        List<DailyShopItem> result = new ArrayList<>();
        for (String id : curatedIds) {
            DailyShopItem item = poolMap.get(id);
            if (item != null && result.size() < count) {
                result.add(item);
            }
        }
        // If we didn't have enough curated items, fill remainder with weighted
        if (result.size() < count) {
            List<DailyShopItem> remaining = new ArrayList<>(pool);
            remaining.removeAll(result);
            List<DailyShopItem> extra = selectWeightedItems(remaining, count - result.size(), rng);
            result.addAll(extra);
        }
        return result;
    }

    /**
     * Combines player, period and section into one long with XOR. For the daily section the period
     * is the epoch day itself. For the weekly section it is the epoch day of the week start, so
     * every day in that week gives the same seed.
     */
    private long computeSeed(UUID player, LocalDate date, boolean isDaily) {
        long uuidBits = 0L;
        if (player != null) {
            // XOR folds the UUID's two halves into 64 bits. A null player contributes 0, so all
            // null-player requests share seeds.
            uuidBits = player.getMostSignificantBits() ^ player.getLeastSignificantBits();
        }
        long datePart;
        if (isDaily) {
            datePart = date.toEpochDay();
        } else {
            String resetDayStr = config.getString("timing.weekly_reset_day", "MONDAY");
            DayOfWeek resetDay;
            try {
                resetDay = DayOfWeek.valueOf(resetDayStr.toUpperCase());
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("[DailyShop] Invalid weekly_reset_day '" + resetDayStr + "' in computeSeed, defaulting to MONDAY");
                resetDay = DayOfWeek.MONDAY;
            }
            datePart = date.with(TemporalAdjusters.previousOrSame(resetDay)).toEpochDay();
        }
        // The two fixed salts keep the daily and weekly seeds apart for the same player and date.
        long typeSalt = isDaily ? 893200L : 70462L;
        return uuidBits ^ datePart ^ typeSalt ^ (long) overrideSalt;
    }

    /**
     * If the selection has no LEGENDARY or MYTHIC item and the full pool has one, the selection's
     * lowest-weight entry is swapped for a random one of those. The weekly_items guarantee flag
     * governs both sections, because this runs for daily and weekly rotations alike.
     */
    private List<DailyShopItem> applyLegendaryGuarantee(List<DailyShopItem> items, List<DailyShopItem> pool, Random rng) {
        if (!config.getBoolean("selection.weekly_items.guarantee_legendary", true)) return items;
        if (items.isEmpty()) return items;

        // Check if any item in the selection is LEGENDARY or MYTHIC
        boolean hasLegendary = false;
        for (DailyShopItem item : items) {
            if ("LEGENDARY".equalsIgnoreCase(item.getRarity()) || "MYTHIC".equalsIgnoreCase(item.getRarity())) {
                hasLegendary = true;
                break;
            }
        }

        if (hasLegendary) return items;

        // No legendary found - collect legendary or mythic candidates from the pool
        List<DailyShopItem> legendaries = new ArrayList<>();
        for (DailyShopItem item : pool) {
            if ("LEGENDARY".equalsIgnoreCase(item.getRarity()) || "MYTHIC".equalsIgnoreCase(item.getRarity())) {
                legendaries.add(item);
            }
        }

        if (legendaries.isEmpty()) return items;

        // Replace the item with the lowest weight
        int lowestIdx = 0;
        int lowestWeight = Integer.MAX_VALUE;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getWeight() < lowestWeight) {
                lowestWeight = items.get(i).getWeight();
                lowestIdx = i;
            }
        }

        // Candidates come from the unfiltered pool, so the added item may be one that the repeat
        // cooldown had excluded.
        DailyShopItem legendary = legendaries.get(rng.nextInt(legendaries.size()));
        List<DailyShopItem> result = new ArrayList<>(items);
        result.set(lowestIdx, legendary);
        return result;
    }

    /**
     * Removes items that appeared in this player's rotations over the previous item_cooldown_days
     * days. Each past rotation is rebuilt from its seed, with the rotation cache answering
     * repeats. The RNG parameter is not drawn from here.
     */
    private List<DailyShopItem> applyRepeatCooldown(List<DailyShopItem> pool, UUID playerId, boolean isDaily, LocalDate date, Random rng, boolean skipCooldown) {
        if (skipCooldown || !config.getBoolean("selection.prevent_repeats", true)) return pool;

        int cooldownDays = config.getInt("selection.item_cooldown_days", 3);
        boolean separateCooldowns = config.getBoolean("selection.separate_cooldowns", true);

        // Collect excluded item IDs from the last N days
        Set<String> excluded = new HashSet<>();
        for (int d = 1; d <= cooldownDays; d++) {
            LocalDate pastDate = date.minusDays(d);
            if (separateCooldowns) {
                // Only check same section
                List<DailyShopItem> pastItems = getItemsForPlayerInternal(playerId, isDaily, pastDate, true);
                for (DailyShopItem item : pastItems) {
                    excluded.add(item.getId());
                }
            } else {
                // Check both sections
                List<DailyShopItem> pastDaily = getItemsForPlayerInternal(playerId, true, pastDate, true);
                List<DailyShopItem> pastWeekly = getItemsForPlayerInternal(playerId, false, pastDate, true);
                for (DailyShopItem item : pastDaily) excluded.add(item.getId());
                for (DailyShopItem item : pastWeekly) excluded.add(item.getId());
            }
        }

        if (excluded.isEmpty()) return pool;

        List<DailyShopItem> filtered = new ArrayList<>();
        for (DailyShopItem item : pool) {
            if (!excluded.contains(item.getId())) filtered.add(item);
        }

        // Fallback: if filtering leaves too few items, use full pool
        int maxCount = isDaily ? dailyItemCountMax : weeklyItemCountMax;
        if (filtered.size() < maxCount) return pool;

        return filtered;
    }

    /**
     * Parses "H:mm" into hour and minute. "7" means 07:00, and an out-of-range value such as
     * "25:10" or an unparsable one becomes 00:00.
     */
    private int[] parseResetTime(String configKey) {
        String value = config.getString(configKey, "00:00");
        try {
            String[] parts = value.split(":");
            int hour = Integer.parseInt(parts[0].trim());
            int minute = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
                return new int[]{0, 0};
            }
            return new int[]{hour, minute};
        } catch (Exception e) {
            return new int[]{0, 0};
        }
    }

    /**
     * Returns today's reset time if it is still ahead, otherwise the same time tomorrow. With a
     * 06:30 reset, 05:00 gives today 06:30 and 07:00 gives tomorrow 06:30.
     */
    public LocalDateTime getNextDailyReset() {
        ZoneId zoneId = ZoneId.of(timezone);
        LocalDateTime now = LocalDateTime.now(zoneId);
        int[] resetTime = parseResetTime("timing.daily_reset_time");

        LocalDateTime todayReset = now.toLocalDate().atTime(resetTime[0], resetTime[1]);
        if (now.isBefore(todayReset)) {
            return todayReset;
        }
        return todayReset.plusDays(1);
    }

    /**
     * Moves to the reset day on or after today, at the reset time. If that moment has already
     * passed, it adds a week. With Monday 00:00, calling at Monday 10:00 returns the following
     * Monday.
     */
    public LocalDateTime getNextWeeklyReset() {
        ZoneId zoneId = ZoneId.of(timezone);
        LocalDateTime now = LocalDateTime.now(zoneId);
        String resetDay = config.getString("timing.weekly_reset_day", "MONDAY");
        int[] resetTime = parseResetTime("timing.weekly_reset_time");

        DayOfWeek dow;
        try {
            dow = DayOfWeek.valueOf(resetDay.toUpperCase());
        } catch (IllegalArgumentException e) {
            dow = DayOfWeek.MONDAY;
        }

        LocalDateTime thisWeekReset = now.with(TemporalAdjusters.nextOrSame(dow))
                .withHour(resetTime[0])
                .withMinute(resetTime[1])
                .withSecond(0)
                .withNano(0);

        if (now.isAfter(thisWeekReset) || now.isEqual(thisWeekReset)) {
            return thisWeekReset.plusWeeks(1);
        }
        return thisWeekReset;
    }

    public boolean isDynamicPricing() {
        return useDynamicPricing;
    }

    /**
     * Raises the price linearly per earlier purchase, up to a cap. With a base of 100, a 5 %
     * increase and a purchaseCount of 3, the multiplier is 1.15 and the price 115. With a 2.0 cap,
     * the multiplier stops rising at purchase 20.
     */
    public double calculateDynamicPrice(DailyShopItem item, int purchaseCount) {
        if (!isDynamicPricing()) return item.getPrice();

        double basePrice = item.getPrice();
        double increasePercent = config.getDouble("pricing.price_increase", 5.0);
        double maxMultiplier = config.getDouble("pricing.max_price_multiplier", 2.0);

        double multiplier = 1.0 + (purchaseCount * increasePercent / 100.0);
        multiplier = Math.min(multiplier, maxMultiplier);

        return basePrice * multiplier;
    }

    /**
     * A rarity listed under pricing.rarity_multipliers takes precedence. Otherwise ShopRarity
     * decides, and a null rarity leaves the price unchanged.
     */
    public double applyRarityMultiplier(DailyShopItem item, double basePrice) {
        String rarity = item.getRarity();
        if (rarity == null) return basePrice;

        Double configMultiplier = rarityMultiplierMap.get(rarity.toUpperCase());
        if (configMultiplier != null) {
            return basePrice * configMultiplier;
        }

        return basePrice * ShopRarity.fromString(rarity).getPriceMultiplier();
    }

    /**
     * Both the global switch and a positive per-item limit are needed. A limit of 0 means the item
     * has no shared cap.
     */
    public boolean hasGlobalLimit(DailyShopItem item) {
        return config.getBoolean("limits.global.enabled", false) &&
                item.getGlobalLimit() > 0;
    }

    /**
     * Returns units already sold this period, not units left. processPurchase compares sold plus
     * requested against the limit.
     */
    public int getGlobalStock(DailyShopItem item) {
        if (networkDaily()) {
            Integer used = networkDailyCache.get(item.getId());
            return used != null ? used : 0;
        }
        return data.getInt("global_stock." + item.getId(), 0);
    }

    private boolean networkDaily() {
        return plugin.getSqLiteHandler().isNetworkActive();
    }

    /**
     * Mirrors the given map exactly. If the cache holds a=2 and b=5 and the update is a=3, the
     * result is a=3, with b removed and so reading as 0.
     */
    public void applyNetworkDaily(Map<String, Integer> used) {
        networkDailyCache.putAll(used);
        networkDailyCache.keySet().retainAll(used.keySet());
    }

    /**
     * Returns false when no economy handler exists, so purchases are refused rather than given
     * away.
     */
    public boolean canAfford(Player player, double price) {
        if (plugin.getEconomyHandler() != null) {
            return plugin.getEconomyHandler().hasMoney(player, price);
        }
        return false;
    }

    public boolean isConfirmPurchaseEnabled() {
        return config.getBoolean("layout.confirm_purchase", false);
    }

    /**
     * Returns a new list, so callers cannot change the pool itself, but they share the same item
     * objects.
     */
    public List<DailyShopItem> getDailyItemPool() {
        return new ArrayList<>(dailyItemPool);
    }

    public List<DailyShopItem> getWeeklyItemPool() {
        return new ArrayList<>(weeklyItemPool);
    }

    /**
     * Adds or removes the item on the player's wishlist and saves their record. Adding is refused
     * once the list holds 20 ids.
     */
    public void toggleWishlist(Player player, DailyShopItem item) {
        DailyShopPlayerData playerData = getPlayerData(player.getUniqueId());

        if (playerData.isInWishlist(item.getId())) {
            playerData.removeFromWishlist(item.getId());
            Message.sendMessage(player, Message.WISHLIST_ITEM_REMOVED, "%item%;" + item.getName());
        } else {
            if (playerData.getWishlist().size() >= 20) {
                Message.sendMessage(player, Message.WISHLIST_FULL);
                return;
            }
            playerData.addToWishlist(item.getId());
            Message.sendMessage(player, Message.WISHLIST_ITEM_ADDED, "%item%;" + item.getName());
        }

        savePlayerData(player.getUniqueId());
    }

    /**
     * Runs at daily rollover. For each online player who has both notifications and wishlist
     * alerts on, it lists wishlisted items in today's rotations and plays a sound if they have
     * sound effects enabled.
     */
    public void checkWishlistNotifications() {
        if (!personalAlerts) return;

        for (Player player : Bukkit.getOnlinePlayers()) {
            DailyShopPlayerData playerData = getPlayerData(player.getUniqueId());

            if (!playerData.isNotifications() || !playerData.isWishlistAlerts()) continue;

            List<String> availableWishlistItems = getStrings(playerData, player.getUniqueId());

            if (!availableWishlistItems.isEmpty()) {
                Message.MessageList.sendMessage(player, Message.MessageList.WISHLIST_ALERT);
                for (String itemName : availableWishlistItems) {
                    Message.sendMessage(player, Message.WISHLIST_ITEM_AVAILABLE, "%item%;" + itemName);
                }
                Message.sendMessage(player, Message.DAILY_SHOP_VISIT);

                if (playerData.isSoundEffects()) {
                    SoundUtils.playSound(player, "ENTITY_PLAYER_LEVELUP", 1.0f, 1.5f);
                }
            }
        }
    }

    /**
     * Collects display names of wishlisted ids found in the player's current daily rotation and
     * then the weekly one. An id present in both appears twice.
     */
    @NotNull
    private List<String> getStrings(DailyShopPlayerData playerData, UUID playerId) {
        List<String> wishlist = playerData.getWishlist();
        List<String> availableWishlistItems = new ArrayList<>();

        for (DailyShopItem item : getItemsForPlayer(playerId, true)) {
            if (wishlist.contains(item.getId())) {
                availableWishlistItems.add(item.getName());
            }
        }

        for (DailyShopItem item : getItemsForPlayer(playerId, false)) {
            if (wishlist.contains(item.getId())) {
                availableWishlistItems.add(item.getName());
            }
        }
        return availableWishlistItems;
    }

    /**
     * Runs one purchase in a fixed order: per-player limit, local global limit, price sum,
     * seasonal pricing, discounts, funds check, network stock, then withdraw and give. After that
     * it logs and records the purchase, updates stock and loyalty, and saves. Any failed check
     * sends a message and returns false before money moves.
     */
    public boolean processPurchase(Player player, DailyShopItem item, int amount, boolean isDaily) {
        DailyShopPlayerData playerData = getPlayerData(player.getUniqueId());

        Map<String, Integer> purchases = isDaily ? playerData.getDailyPurchases() : playerData.getWeeklyPurchases();
        int currentPurchases = purchases.getOrDefault(item.getId(), 0);

        // A maxPurchases of zero or less means no per-player limit. With a max of 3 and 2 already
        // bought, asking for 2 fails because 4 > 3.
        if (item.getMaxPurchases() > 0 && (currentPurchases + amount) > item.getMaxPurchases()) {
            Message.sendMessage(player, Message.DAILY_SHOP_ITEM_LIMIT_PURCHASE,
                    "%current%;" + currentPurchases,
                    "%max%;" + item.getMaxPurchases());
            return false;
        }

        // The local counter is checked only outside network mode. In network mode the stock is
        // consumed through NetworkStock after the funds check instead.
        if (!networkDaily() && hasGlobalLimit(item)) {
            int globalStock = getGlobalStock(item);
            if ((globalStock + amount) > item.getGlobalLimit()) {
                Message.sendMessage(player, Message.DAILY_SHOP_GLOBAL_LIMIT_PURCHASE,
                        "%current%;" + globalStock,
                        "%max%;" + item.getGlobalLimit());
                return false;
            }
        }

        double basePrice = 0;

        // Each unit is priced at its own position in the count. With 2 already bought and an
        // amount of 3, it sums the dynamic prices for counts 2, 3 and 4.
        for (int i = 0; i < amount; i++) {
            if (isDynamicPricing()) {
                basePrice += calculateDynamicPrice(item, currentPurchases + i);
            } else {
                basePrice += item.getPrice();
            }
        }

        double totalPrice = basePrice;

        // The seasonal adjustment replaces the whole summed price and needs an ItemStack to price
        // against.
        @Nullable RealisticSeasonsIntegration realisticSeasonsIntegration = plugin.getManager(RealisticSeasonsIntegration.class);
        if (realisticSeasonsIntegration != null && realisticSeasonsIntegration.isEnabled() && item.getItemStack() != null) {
            totalPrice = realisticSeasonsIntegration.applySeasonalPricing(player, basePrice, item.getItemStack(), true);
        }

        // Discounts apply after seasonal pricing, so percentage discounts act on the seasonal
        // total.
        totalPrice = applyDiscounts(player, totalPrice, item);

        if (!canAfford(player, totalPrice)) {
            Message.sendMessage(player, Message.DAILY_SHOP_INSUFFICIENT_FUNDS,
                    "%price%;" + Eval.round(totalPrice),
                    "%balance%;" + plugin.getEconomyHandler().balance(player));
            return false;
        }

        // Network stock is consumed only after funds are confirmed, so a player who cannot pay
        // never uses up shared stock.
        if (networkDaily() && hasGlobalLimit(item)) {
            NetworkStock ns = plugin.getSqLiteHandler().getNetworkStock();
            if (ns != null && !ns.tryDailyConsume(item.getId(), amount, item.getGlobalLimit())) {
                Message.sendMessage(player, Message.DAILY_SHOP_GLOBAL_LIMIT_PURCHASE,
                        "%current%;" + getGlobalStock(item),
                        "%max%;" + item.getGlobalLimit());
                return false;
            }
        }

        plugin.getEconomyHandler().withdraw(player, totalPrice);

        item.give(player, amount);

        // Log the transaction
        @Nullable TransactionLogger transactionLogger = plugin.getManager(TransactionLogger.class);
        // Logged only when the item has an ItemStack. The logged price is the final discounted
        // total.
        if (transactionLogger != null && item.getItemStack() != null) {
            String shopInfo = String.format("Daily Shop (%s) - %s",
                isDaily ? "Daily" : "Weekly",
                item.getName());

            transactionLogger.logBuy(
                player,
                item.getItemStack(),
                totalPrice,
                "Vault",
                shopInfo
            );
        }

        // Counts units. These counts feed the limit check above and are cleared at rollover.
        purchases.merge(item.getId(), amount, Integer::sum);
        // History is added after applyDiscounts has already checked isFirstPurchaseToday, so this
        // purchase itself still received the first-purchase discount.
        playerData.addPurchaseHistory(new PurchaseRecord(item.getId(), amount, totalPrice, System.currentTimeMillis()));

        if (!networkDaily() && hasGlobalLimit(item)) {
            // The current count is read before the update, so buying 2 when 5 are sold stores 7.
            data.set("global_stock." + item.getId(), getGlobalStock(item) + amount);
            saveData();
        }

        // totalPurchases counts purchase actions, not units. A 3-unit purchase adds 1.
        playerData.setTotalPurchases(playerData.getTotalPurchases() + 1);
        playerData.setTotalSpent(playerData.getTotalSpent() + totalPrice);

        // Award loyalty points
        if (config.getBoolean("features.loyalty.enabled", true)) {
            int pointsPerPurchase = config.getInt("features.loyalty.points_per_purchase", 1);

            // The bonuses multiply together. One base point becomes 2 on a weekend and 4 on a
            // weekend during happy hour.
            if (loyaltyWeekendBonus) {
                DayOfWeek day = LocalDate.now(ZoneId.of(timezone)).getDayOfWeek();
                if (day == DayOfWeek.SATURDAY || day == DayOfWeek.SUNDAY) {
                    pointsPerPurchase *= 2;
                }
            }

            if (loyaltyHappyHourBonus && isHappyHour()) {
                pointsPerPurchase *= 2;
            }

            playerData.addLoyaltyPoints(pointsPerPurchase);

            checkLoyaltyMilestones(player, playerData);
        }

        Message.sendMessage(player, Message.DAILY_SHOP_PURCHASE_SUCCESS,
                "%item%;" + item.getName(),
                "%amount%;" + amount,
                "%price%;" + Eval.round(totalPrice));

        if (playerData.isSoundEffects()) {
            SoundUtils.playSnd(player, "buy");
        }

        // Saving updates the in-memory document and marks it dirty. The file is written by the
        // next flush.
        savePlayerData(player.getUniqueId());

        return true;
    }

    /**
     * Rewards every loyalty milestone the player has reached but not yet claimed, using the
     * claimed list kept in the data document.
     */
    private void checkLoyaltyMilestones(Player player, DailyShopPlayerData playerData) {
        int points = playerData.getLoyaltyPoints();
        // milestones[i] pairs with commands[i], so both arrays must keep the same length and
        // order. loadPlayerData repeats the same thresholds for its migration.
        int[] milestones = {10, 25, 50, 100, 200, 500, 1000, 2500};

        String[] commands = {
                "crate give %player% common 1",
                "crate give %player% rare 1",
                "crate give %player% epic 1",
                "crate give %player% legendary 1",
                "eco give %player% 5000",
                "lp user %player% parent addtemp vip 3d",
                "crate give %player% mystery 3",
                "lp user %player% meta set title &6&lShop Master"
        };

        String claimedPath = "players." + player.getUniqueId() + ".claimed_milestones";
        List<Integer> claimedMilestones = data.getIntegerList(claimedPath);

        for (int i = 0; i < milestones.length; i++) {
            int milestone = milestones[i];

            // One purchase can cross several milestones. With 30 points and only 10 claimed, just
            // the 25 reward runs, because 30 is below 50.
            if (points >= milestone && !claimedMilestones.contains(milestone)) {
                String command = commands[i].replace("%player%", player.getName());

                try {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                } catch (Exception e) {
                    plugin.getLogger().warning("[DailyShop] Milestone reward command failed: " + command + " \u2014 " + e.getMessage());
                }

                // The milestone is marked claimed even if its command threw, so a failing reward
                // is not retried.
                claimedMilestones.add(milestone);

                Message.MessageList.sendMessage(player,
                        Message.MessageList.MILESTONE_REACHED,
                        "%milestone%;" + milestone);

                {
                    SoundUtils.playSound(player, "UI_TOAST_CHALLANGE_COMPLETE");
                    player.getWorld().spawn(player.getLocation(), Firework.class, fw -> {
                        FireworkMeta meta = fw.getFireworkMeta();
                        meta.addEffect(FireworkEffect.builder()
                            .withColor(Color.YELLOW)
                            .with(FireworkEffect.Type.STAR)
                            .withFlicker()
                            .build());
                        meta.setPower(1);
                        fw.setFireworkMeta(meta);
                    });
                }
            }
        }

        // Written back every time, even when nothing new was claimed, which marks the document
        // dirty after each loyalty award.
        data.set(claimedPath, claimedMilestones);
        saveData();
    }

    /**
     * Applies happy hour and first-purchase discounts, then any flash sale, then divides by the
     * rank multiplier. With a price of 100, happy hour 20 % and first purchase 30 %: stacking
     * gives 100 × 0.8 × 0.7 = 56, while not stacking gives 100 × 0.7 = 70. A 10 % flash sale then
     * gives 63, and a 1.5 multiplier gives 42.
     */
    public double applyDiscounts(Player player, double price, DailyShopItem item) {
        double finalPrice = price;

        boolean happyHourActive = isHappyHour();
        double happyHourDiscount = happyHourActive ? getHappyHourDiscount() : 0.0;

        boolean firstPurchaseActive = isFirstPurchaseToday(player.getUniqueId());
        double firstPurchaseDiscount = firstPurchaseActive ? getFirstPurchaseDiscount() : 0.0;

        if (happyHourStackable) {
            if (happyHourActive) {
                finalPrice *= (1.0 - (happyHourDiscount / 100.0));
            }
            if (firstPurchaseActive) {
                finalPrice *= (1.0 - (firstPurchaseDiscount / 100.0));
            }
        } else {
            if (happyHourActive && firstPurchaseActive) {
                // Use the larger discount
                double largerDiscount = Math.max(happyHourDiscount, firstPurchaseDiscount);
                finalPrice *= (1.0 - (largerDiscount / 100.0));
            } else if (happyHourActive) {
                finalPrice *= (1.0 - (happyHourDiscount / 100.0));
            } else if (firstPurchaseActive) {
                finalPrice *= (1.0 - (firstPurchaseDiscount / 100.0));
            }
        }

        // Check flash sales for this specific item
        Double flashDiscount = getFlashSalesForPlayer(player.getUniqueId(), true).get(item.getId());
        // The daily section's flash sale is checked first. The weekly one applies only when the
        // item has none in today's daily rotation.
        if (flashDiscount == null) {
            flashDiscount = getFlashSalesForPlayer(player.getUniqueId(), false).get(item.getId());
        }
        if (flashDiscount != null) {
            finalPrice *= (1.0 - (flashDiscount / 100.0));
        }

        // Because the multiplier divides the price, a rank with 2.0 pays half and a rank with 1.0
        // pays full price.
        double multiplier = checkForMultiplier(player);
        finalPrice /= multiplier;

        // A lower bound of 0.01 keeps stacked discounts from producing a free or negative price.
        return Math.max(finalPrice, 0.01);
    }

    /**
     * Returns the highest multiplier among the ranks whose permission the player holds, or 1.0 if
     * none apply. The order of the configured ranks does not affect the result.
     */
    private double checkForMultiplier(Player player) {
        if (dailyShopMultipliers.isEmpty()) return 1.0;

        double lastMultiplier = 1.0;

        for (DailyShopMultiplier dailyShopMultiplier : dailyShopMultipliers) {
            if ((lastMultiplier < dailyShopMultiplier.getMultiplier()) &&
                    player.hasPermission(dailyShopMultiplier.getPermission())) {
                lastMultiplier = dailyShopMultiplier.getMultiplier();
            }
        }

        return lastMultiplier;
    }

    public boolean isHappyHourEnabled() {
        return config.getBoolean("features.happy_hours.enabled", false);
    }

    public boolean isCurrentlyHappyHour() {
        return isHappyHour();
    }

    /**
     * The version without arguments always returns the daily first-purchase percentage.
     * applyDiscounts uses it for weekly items too.
     */
    public double getFirstPurchaseDiscount() {
        return config.getDouble("features.first_purchase.daily_discount", 20.0);
    }

    public double getFirstPurchaseDiscount(boolean isDaily) {
        if (isDaily) {
            return config.getDouble("features.first_purchase.daily_discount", 20.0);
        } else {
            return weeklyFirstPurchaseDiscount;
        }
    }

    /**
     * True when the current local time lies strictly inside any configured start-end window, with
     * both ends excluded. A window must start before it ends on the same day, so one such as 22:00
     * to 02:00 never matches.
     */
    private boolean isHappyHour() {
        if (!config.getBoolean("features.happy_hours.enabled", false)) return false;

        LocalTime now = LocalTime.now(ZoneId.of(timezone));
        ConfigurationSection times = config.getConfigurationSection("features.happy_hours.times");

        if (times != null) {
            for (String key : times.getKeys(false)) {
                String start = times.getString(key + ".start");
                String end = times.getString(key + ".end");

                if (start != null && end != null) {
                    // LocalTime.parse expects ISO times such as "18:00". A malformed value throws
                    // a DateTimeParseException from here.
                    LocalTime startTime = LocalTime.parse(start);
                    LocalTime endTime = LocalTime.parse(end);

                    if (now.isAfter(startTime) && now.isBefore(endTime)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns the discount of the first window, in key order, that contains the current time,
     * defaulting to 20 when that window has no discount key. It returns 0 outside every window.
     */
    private double getHappyHourDiscount() {
        LocalTime now = LocalTime.now(ZoneId.of(timezone));
        ConfigurationSection times = config.getConfigurationSection("features.happy_hours.times");

        if (times != null) {
            for (String key : times.getKeys(false)) {
                String start = times.getString(key + ".start");
                String end = times.getString(key + ".end");

                if (start != null && end != null) {
                    LocalTime startTime = LocalTime.parse(start);
                    LocalTime endTime = LocalTime.parse(end);

                    if (now.isAfter(startTime) && now.isBefore(endTime)) {
                        return times.getDouble(key + ".discount", 20.0);
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Reads the flash_sales section of the data document by item id, which is separate from the
     * seeded per-player sales in getFlashSalesForPlayer.
     */
    private boolean isFlashSaleItem(DailyShopItem item) {
        return data.contains("flash_sales." + item.getId());
    }

    private double getFlashSaleDiscount(DailyShopItem item) {
        return data.getDouble("flash_sales." + item.getId() + ".discount", 0);
    }

    /**
     * Uses today's date in the configured zone.
     */
    public Map<String, Double> getFlashSalesForPlayer(UUID playerId, boolean isDaily) {
        return getFlashSalesForPlayer(playerId, isDaily, LocalDate.now(ZoneId.of(timezone)));
    }

    /**
     * Rolls per item over the player's rotation for that date. The seed is the rotation seed XORed
     * with a fixed constant, so results repeat for the same player and date without matching the
     * selection rolls.
     */
    public Map<String, Double> getFlashSalesForPlayer(UUID playerId, boolean isDaily, LocalDate date) {
        Map<String, Double> sales = new HashMap<>();

        if (!config.getBoolean("features.flash_sales.enabled", false)) return sales;

        double chance = config.getDouble("features.flash_sales.chance_per_item", 0.05);
        int minDiscount = config.getInt("features.flash_sales.min_discount", 10);
        int maxDiscount = config.getInt("features.flash_sales.max_discount", 50);

        long flashSeed = computeSeed(playerId, date, isDaily) ^ 0xF1A50L;
        Random rng = new Random(flashSeed);

        List<DailyShopItem> items = getItemsForPlayer(playerId, isDaily, date);
        for (DailyShopItem item : items) {
            // Both the chance roll and the discount roll are drawn for every item, so each item's
            // outcome depends only on its position in the rotation. With min 10 and max 50, the
            // bound is 41 and discounts range from 10 to 50. A max below min yields exactly min.
            double saleRoll = rng.nextDouble();
            int bound = maxDiscount - minDiscount + 1;
            int discount = minDiscount + (bound > 0 ? rng.nextInt(bound) : 0);

            if (saleRoll < chance) {
                sales.put(item.getId(), (double) discount);
            }
        }

        return sales;
    }

    /**
     * True when first-purchase offers are enabled and the player has no recorded purchase on
     * today's local date.
     */
    private boolean isFirstPurchaseToday(UUID playerId) {
        if (!firstPurchaseEnabled) return false;
        DailyShopPlayerData playerData = getPlayerData(playerId);

        LocalDate today = LocalDate.now(ZoneId.of(timezone));
        LocalDate lastPurchase = playerData.getLastPurchaseDate(ZoneId.of(timezone));

        return lastPurchase == null || !lastPurchase.equals(today);
    }

    /**
     * Records what the player has now seen: today's date from the clock, and the stored week
     * start, or today if that is still unset. hasNewItems compares against these values.
     */
    public void markItemsSeen(UUID playerId) {
        DailyShopPlayerData playerData = getPlayerData(playerId);
        String today = LocalDate.now(ZoneId.of(timezone)).toString();
        String weekStart = lastCheckedWeekStart != null ? lastCheckedWeekStart.toString() : today;
        playerData.setLastSeenDailyDate(today);
        playerData.setLastSeenWeeklyDate(weekStart);
        savePlayerData(playerId);
    }

    /**
     * Reports new items when the seen markers differ from the stored rollover dates. A null
     * marker, or a null rollover date, also counts as new.
     */
    public boolean hasNewItems(UUID playerId) {
        DailyShopPlayerData playerData = getPlayerData(playerId);
        String lastSeenDaily = playerData.getLastSeenDailyDate();
        String currentDaily = lastCheckedDate != null ? lastCheckedDate.toString() : null;
        if (lastSeenDaily == null || !lastSeenDaily.equals(currentDaily)) return true;

        String lastSeenWeekly = playerData.getLastSeenWeeklyDate();
        String currentWeekly = lastCheckedWeekStart != null ? lastCheckedWeekStart.toString() : null;
        if (lastSeenWeekly == null || !lastSeenWeekly.equals(currentWeekly)) return true;

        return false;
    }

    /**
     * Looks only at end_time values in the data document's flash_sales section. An entry ending
     * after the current epoch millisecond counts as active.
     */
    public boolean hasActiveFlashSale() {
        ConfigurationSection flashSales = data.getConfigurationSection("flash_sales");
        if (flashSales == null) return false;

        long now = System.currentTimeMillis();
        for (String key : flashSales.getKeys(false)) {
            long endTime = flashSales.getLong(key + ".end_time", 0);
            if (endTime > now) return true;
        }
        return false;
    }

    /**
     * Loads on a cache miss, so callers always receive a record. A player with no saved data gets
     * a fresh one with default settings.
     */
    public DailyShopPlayerData getPlayerData(UUID playerId) {
        if (!playerDataCache.containsKey(playerId)) {
            loadPlayerData(playerId);
        }
        return playerDataCache.get(playerId);
    }

    /**
     * Rebuilds the cached record from the data document, replacing the cached object and any
     * changes not yet written by savePlayerData.
     */
    public void reloadPlayerData(UUID playerId) {
        loadPlayerData(playerId);
    }

    /**
     * Reads one player's section into a new record and caches it. Stored purchase counts are kept
     * only if their date stamps match the current rollover dates.
     */
    public void loadPlayerData(UUID playerId) {
        DailyShopPlayerData playerData = new DailyShopPlayerData(playerId);

        String path = "players." + playerId;
        if (data.contains(path)) {
            playerData.setTotalPurchases(data.getInt(path + ".total_purchases", 0));
            playerData.setTotalSpent(data.getDouble(path + ".total_spent", 0));
            playerData.setLoyaltyPoints(data.getInt(path + ".loyalty_points", 0));

            ConfigurationSection dailySection = data.getConfigurationSection(path + ".daily_purchases.items");
            if (dailySection != null) {
                for (String itemId : dailySection.getKeys(false)) {
                    playerData.getDailyPurchases().put(itemId, dailySection.getInt(itemId));
                }
            }

            ConfigurationSection weeklySection = data.getConfigurationSection(path + ".weekly_purchases.items");
            if (weeklySection != null) {
                for (String itemId : weeklySection.getKeys(false)) {
                    playerData.getWeeklyPurchases().put(itemId, weeklySection.getInt(itemId));
                }
            }

            // Check if stored daily purchase date is still current
            String purchaseDailyDate = data.getString(path + ".daily_purchases.date", "");
            // With purchases stamped on one date and lastCheckedDate now the next day, the daily
            // counts are cleared. If either date is missing, the stored counts are kept as they
            // are.
            if (!purchaseDailyDate.isEmpty() && lastCheckedDate != null) {
                try {
                    LocalDate purchaseDate = LocalDate.parse(purchaseDailyDate);
                    if (!purchaseDate.equals(lastCheckedDate)) {
                        playerData.getDailyPurchases().clear();
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("[DailyShop] Failed to parse daily_purchases.date for " + playerId + ": " + e.getMessage());
                    playerData.getDailyPurchases().clear();
                }
            }

            // Check if stored weekly purchase week is still current
            String purchaseWeeklyDate = data.getString(path + ".weekly_purchases.week_start", "");
            // Same rule for the weekly section, which compares week-start dates rather than days.
            if (!purchaseWeeklyDate.isEmpty() && lastCheckedWeekStart != null) {
                try {
                    LocalDate weekStart = LocalDate.parse(purchaseWeeklyDate);
                    if (!weekStart.equals(lastCheckedWeekStart)) {
                        playerData.getWeeklyPurchases().clear();
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("[DailyShop] Failed to parse weekly_purchases.week_start for " + playerId + ": " + e.getMessage());
                    playerData.getWeeklyPurchases().clear();
                }
            }

            playerData.setWishlistAlerts(data.getBoolean(path + ".settings.wishlist_alerts", true));
            playerData.setFlashSaleAlerts(data.getBoolean(path + ".settings.flash_sale_alerts", true));
            playerData.setNotifications(data.getBoolean(path + ".settings.notifications", true));
            playerData.setAutoOpen(data.getBoolean(path + ".settings.auto_open", false));
            playerData.setSoundEffects(data.getBoolean(path + ".settings.sound_effects", true));

            playerData.setLastSeenDailyDate(data.getString(path + ".last_seen_daily_date", null));
            playerData.setLastSeenWeeklyDate(data.getString(path + ".last_seen_weekly_date", null));

            List<String> wishlist = data.getStringList(path + ".wishlist");
            if (wishlist != null && !wishlist.isEmpty()) {
                playerData.getWishlist().addAll(wishlist);
            }

            // History is stored newest first. Reversing it and adding each record to the front
            // rebuilds the same newest-first order.
            List<String> history = data.getStringList(path + ".history");
            // Stored newest first and addPurchaseHistory adds at the front, so read oldest first.
            Collections.reverse(history);
            for (String record : history) {
                PurchaseRecord pr = PurchaseRecord.fromConfigString(record);
                if (pr != null) {
                    playerData.addPurchaseHistory(pr);
                }
            }

            // Migration: if loyaltyPoints > 0 but no claimed_milestones key exists, pre-claim milestones
            String claimedPath = path + ".claimed_milestones";
            // Older records have points but no claimed list, so milestones already passed are
            // marked claimed and are not rewarded again. With 60 points, 10, 25 and 50 are
            // pre-claimed.
            if (playerData.getLoyaltyPoints() > 0 && !data.contains(claimedPath)) {
                int[] milestones = {10, 25, 50, 100, 200, 500, 1000, 2500};
                List<Integer> preClaimed = new ArrayList<>();
                for (int milestone : milestones) {
                    if (playerData.getLoyaltyPoints() >= milestone) {
                        preClaimed.add(milestone);
                    }
                }
                if (!preClaimed.isEmpty()) {
                    data.set(claimedPath, preClaimed);
                    saveData();
                    plugin.getLogger().info("[DailyShop] Migration: pre-claimed " + preClaimed.size() + " milestones for player " + playerId + " (loyalty points: " + playerData.getLoyaltyPoints() + ")");
                }
            }
        }

        // Cached even when the document has no record, so new players get default settings until
        // they are saved.
        playerDataCache.put(playerId, playerData);
    }

    /**
     * Writes the cached record back into the data document and marks it dirty. A player who is not
     * cached is left untouched.
     */
    public void savePlayerData(UUID playerId) {
        DailyShopPlayerData playerData = playerDataCache.get(playerId);
        if (playerData == null) return;

        String path = "players." + playerId;

        // The name comes from Bukkit's offline player lookup and can be null for a player the
        // server has never seen.
        data.set(path + ".name", Bukkit.getOfflinePlayer(playerId).getName());
        data.set(path + ".last_seen", System.currentTimeMillis());

        data.set(path + ".total_purchases", playerData.getTotalPurchases());
        data.set(path + ".total_spent", playerData.getTotalSpent());
        data.set(path + ".loyalty_points", playerData.getLoyaltyPoints());

        // Clear before writing so stale keys from previous records don't persist
        data.set(path + ".daily_purchases.items", null);
        // Save the date for the daily purchases
        if (lastCheckedDate != null) {
            // Purchases are stamped with the current rollover dates, which loadPlayerData later
            // compares to decide whether the counts still apply.
            data.set(path + ".daily_purchases.date", lastCheckedDate.toString());
        }
        for (Map.Entry<String, Integer> entry : playerData.getDailyPurchases().entrySet()) {
            data.set(path + ".daily_purchases.items." + entry.getKey(), entry.getValue());
        }

        data.set(path + ".weekly_purchases.items", null);
        // Save the week start date for weekly purchases
        if (lastCheckedWeekStart != null) {
            data.set(path + ".weekly_purchases.week_start", lastCheckedWeekStart.toString());
        }
        for (Map.Entry<String, Integer> entry : playerData.getWeeklyPurchases().entrySet()) {
            data.set(path + ".weekly_purchases.items." + entry.getKey(), entry.getValue());
        }

        data.set(path + ".settings.wishlist_alerts", playerData.isWishlistAlerts());
        data.set(path + ".settings.flash_sale_alerts", playerData.isFlashSaleAlerts());
        data.set(path + ".settings.notifications", playerData.isNotifications());
        data.set(path + ".settings.auto_open", playerData.isAutoOpen());
        data.set(path + ".settings.sound_effects", playerData.isSoundEffects());

        data.set(path + ".last_seen_daily_date", playerData.getLastSeenDailyDate());
        data.set(path + ".last_seen_weekly_date", playerData.getLastSeenWeeklyDate());

        data.set(path + ".wishlist", new ArrayList<>(playerData.getWishlist()));

        // Keeps the first 100 records, which are the newest because the list is newest first.
        List<String> history = playerData.getPurchaseHistory().stream()
                .limit(100)
                .map(PurchaseRecord::toConfigString)
                .collect(Collectors.toList());
        data.set(path + ".history", history);

        saveData();
    }

    /**
     * Marks the document dirty only. The write happens on the next save tick, or at shutdown.
     */
    private void saveData() {
        saveDirty.set(true);
    }

    public void markDirty() {
        saveDirty.set(true);
    }

    /**
     * Clears cached rotations and re-reads the config, pools and saved state. It leaves the
     * multiplier list, the timers and the save interval as they were set at construction.
     */
    public void reload() {
        rotationCache.clear();
        loadConfiguration();
        loadItemPool();
        loadData();
        loadCurrentItems();
    }

    /**
     * Stops both timers, writes every cached player into the document, and then saves
     * synchronously.
     */
    public void shutdown() {
        if (refreshTask != null) {
            refreshTask.cancel();
        }
        if (saveTask != null) {
            saveTask.cancel();
        }

        for (UUID playerId : playerDataCache.keySet()) {
            savePlayerData(playerId);
        }

        flushSaveSync();
    }


    /**
     * Returns a new empty list. Rotations are per player and come from getItemsForPlayer.
     */
    public List<DailyShopItem> getCurrentDailyItems() {
        return new ArrayList<>();
    }

    public List<DailyShopItem> getCurrentWeeklyItems() {
        return new ArrayList<>();
    }

    /**
     * Uses today's date in the configured zone.
     */
    public List<DailyShopItem> getItemsForPlayer(UUID playerId, boolean isDaily) {
        LocalDate today = LocalDate.now(ZoneId.of(timezone));
        return getItemsForPlayer(playerId, isDaily, today);
    }

    public List<DailyShopItem> getItemsForPlayer(UUID playerId, boolean isDaily, LocalDate date) {
        return getItemsForPlayerInternal(playerId, isDaily, date, false);
    }

    /**
     * Builds, or fetches from cache, the rotation for one player, section and date. The steps are:
     * seed, count, repeat cooldown, configured selection method, legendary guarantee, then
     * caching.
     */
    private List<DailyShopItem> getItemsForPlayerInternal(UUID playerId, boolean isDaily, LocalDate date, boolean skipCooldown) {
        long seed = computeSeed(playerId, date, isDaily);

        List<DailyShopItem> cached = rotationCache.get(seed);
        // A cache hit returns a copy, so callers may modify their list without affecting later
        // requests.
        if (cached != null) return new ArrayList<>(cached);

        Random rng = new Random(seed);
        List<DailyShopItem> pool = isDaily ? dailyItemPool : weeklyItemPool;
        int count;
        if (isDaily) {
            // The count is drawn from the seeded RNG, so it is stable per seed. With min 3 and max
            // 5, the result is 3 + nextInt(3), between 3 and 5.
            count = (dailyItemCountMin == dailyItemCountMax) ? dailyItemCountMin
                    : dailyItemCountMin + rng.nextInt(dailyItemCountMax - dailyItemCountMin + 1);
        } else {
            count = (weeklyItemCountMin == weeklyItemCountMax) ? weeklyItemCountMin
                    : weeklyItemCountMin + rng.nextInt(weeklyItemCountMax - weeklyItemCountMin + 1);
        }

        // The RNG draws always run in the same order: count, then selection, then the legendary
        // pick. Reordering them changes every player's rotation.
        if (pool == null || pool.isEmpty()) return new ArrayList<>();

        // Apply repeat cooldown
        List<DailyShopItem> effectivePool = applyRepeatCooldown(new ArrayList<>(pool), playerId, isDaily, date, rng, skipCooldown);

        // Use configured selection method
        String method = isDaily
                ? config.getString("selection.daily_selection_method", "WEIGHTED")
                : config.getString("selection.weekly_selection_method", "WEIGHTED");
        // The count is capped at the filtered pool size, so selectors are never asked for more
        // items than exist.
        List<DailyShopItem> items = selectItems(effectivePool, Math.min(count, effectivePool.size()), method, rng, isDaily);

        // Guarantee at least one legendary or mythic item when enabled
        items = applyLegendaryGuarantee(items, pool, rng);

        // When full, removes half of the entries in the map's iteration order, which does not
        // follow insertion order. With 500 entries, 250 are dropped before the new one is added.
        if (rotationCache.size() >= cacheMaxSize) {
            // Evict half the entries
            Iterator<Long> it = rotationCache.keySet().iterator();
            for (int toRemove = rotationCache.size() / 2; it.hasNext() && toRemove > 0; toRemove--) {
                it.next();
                it.remove();
            }
        }
        // Stored as an unmodifiable view so that no later caller can change what other players or
        // later calls receive.
        rotationCache.put(seed, Collections.unmodifiableList(items));
        return new ArrayList<>(items);
    }

    public String getTitle() {
        return config.getString("layout.title", "&8Daily & Weekly Shop");
    }

    /**
     * Returns the maximum. With a min-max range, an actual rotation can hold fewer items.
     */
    public int getDailyItemCount() {
        return dailyItemCountMax;
    }

    public int getWeeklyItemCount() {
        return weeklyItemCountMax;
    }

    /**
     * The zone id string, already replaced by "UTC" if the configured value failed validation.
     */
    public String getTimezone() {
        return timezone;
    }

    /**
     * Read from the config on each call rather than cached.
     */
    public boolean isLoyaltyAutoClaimEnabled() {
        return config.getBoolean("features.loyalty.auto_claim_rewards", true);
    }

    /**
     * Material names are returned exactly as configured. This class does not check them against
     * real materials.
     */
    public String getBorderMaterial() {
        return borderMaterial;
    }

    public String getDividerMaterial() {
        return dividerMaterial;
    }

    public String getDailyHeaderMaterial() {
        return dailyHeaderMaterial;
    }

    public String getWeeklyHeaderMaterial() {
        return weeklyHeaderMaterial;
    }

    public String getTimerMaterial() {
        return timerMaterial;
    }

    public String getTimerFormat() {
        return timerFormat;
    }

    public String getWeeklyTimerFormat() {
        return weeklyTimerFormat;
    }

    public boolean isShowTimers() {
        return showTimers;
    }

    public boolean isShowLimits() {
        return showLimits;
    }

    public boolean isShowGlobalStock() {
        return showGlobalStock;
    }

    public boolean isShowRarityBackground() {
        return showRarityBackground;
    }

    public boolean isGlowEnabled() {
        return glowEnabled;
    }

    public boolean isParticlesEnabled() {
        return particlesEnabled;
    }

    /**
     * A value in ticks per the default of 20, read from performance.update_rate.
     */
    public int getGuiUpdateRate() {
        return guiUpdateRate;
    }

    public boolean isAutoRefreshGui() {
        return autoRefreshGui;
    }

    public boolean isUseWeightSystem() {
        return useWeightSystem;
    }

    public boolean isPreventDuplicates() {
        return preventDuplicates;
    }

    public boolean isSoundsEnabled() {
        return config.getBoolean("sounds.enabled", true);
    }

    /**
     * Read from the sounds section under the key auto_open_on_new, with false as the default.
     */
    public boolean isAutoOpenOnNew() {
        return config.getBoolean("sounds.auto_open_on_new", false);
    }

}
