/*
 * Boots, reloads and shuts down the InfiniteShops Bukkit plugin, and holds the managers the rest
 * of the plugin reaches through this object or the static instance. onEnable calls load, which
 * builds file handlers, SQLite, settings, commands, placeholders and player data, then hands
 * control to checkAndLoad; that waits for any installed ItemsAdder, Nexo or Oraxen to enable
 * before a callback creates the shop inventory (and, on premium, the editor and custom items) and
 * calls initializeOthers. initializeOthers loads features, economy handlers, the hologram
 * integration, listeners and converters, and only then sets isLoaded. Many getters return null
 * until the step that fills their field has run. onDisable saves player, stock and hologram data
 * and closes plugin GUIs; reload runs onDisable, clears static caches and re-enters onEnable
 * without registering listeners again.
 */
package me.pm2.infiniteshops;

import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import me.pm2.infiniteshops.commands.InfiniteShopsCommand;
import me.pm2.infiniteshops.converter.ConverterManager;
import me.pm2.infiniteshops.converter.EconomyShopGuiFreeConverter;
import me.pm2.infiniteshops.converter.EssentialsWorthConverter;
import me.pm2.infiniteshops.converter.ShopGuiConverter;
import me.pm2.infiniteshops.currency.CurrencyManager;
import me.pm2.infiniteshops.handlers.AndHandler;
import me.pm2.infiniteshops.handlers.ExperienceHandler;
import me.pm2.infiniteshops.handlers.ItemHandler;
import me.pm2.infiniteshops.handlers.VaultHandler;
import me.pm2.infiniteshops.interfaces.externalhooks.holograms.HologramManager;
import me.pm2.infiniteshops.interfaces.externalhooks.holograms.cmiholograms.CMIManager;
import me.pm2.infiniteshops.interfaces.externalhooks.holograms.decentholograms.DecentHologramManager;
import me.pm2.infiniteshops.interfaces.externalhooks.holograms.holographicdisplays.HDHologramManager;
import me.pm2.infiniteshops.interfaces.externalhooks.holograms.nohologram.NoHologramManager;
import me.pm2.infiniteshops.interfaces.files.FileHandler;
import me.pm2.infiniteshops.listeners.ShopEditorListeners;
import me.pm2.infiniteshops.listeners.inventory.InventoryListenerBugs;
import me.pm2.infiniteshops.listeners.inventory.InventoryListeners;
import me.pm2.infiniteshops.listeners.protocollib.PlayerConnectionListener;
import me.pm2.infiniteshops.listeners.protocollib.PlayerLookEntityListener;
import me.pm2.infiniteshops.listeners.signs.SignLookListener;
import me.pm2.infiniteshops.placeholders.PlaceholderManager;
import me.pm2.infiniteshops.players.HologramsDataManager;
import me.pm2.infiniteshops.players.PlayerManager;
import me.pm2.infiniteshops.shops.editor.ShopEditor;
import me.pm2.infiniteshops.shops.gui.ShopInventory;
import me.pm2.infiniteshops.shops.search.SearchManager;
import me.pm2.infiniteshops.storage.SQLiteHandler;
import me.pm2.infiniteshops.storage.ShopCategoriesStorage;
import me.pm2.infiniteshops.utils.ChatUtils;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.feature.FeatureManager;
import me.pm2.infiniteshops.utils.feature.Features;
import me.pm2.infiniteshops.utils.filehandler.FileHandlers;
import me.pm2.infiniteshops.utils.managers.DebugUtils;
import me.pm2.infiniteshops.utils.managers.NBTUtils;
import me.pm2.infiniteshops.utils.managers.ReflectionUtilities;
import me.pm2.infiniteshops.utils.managers.Utils;
import me.pm2.infiniteshops.utils.nbtapi.utils.MinecraftVersion;

import net.brcdev.shopgui.ShopGuiPlugin;
import net.brcdev.shopgui.ShopGuiPlusApi;

import org.bstats.bukkit.MetricsLite;
import org.bukkit.Bukkit;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.Nullable;

/**
 * Extends JavaPlugin, so Bukkit calls onEnable and onDisable; getInstance only returns a value
 * after onEnable has stored this object.
 */
public class InfiniteShops extends JavaPlugin {

    /**
     * Keys are plugin names and also the accepted values of the hologram handler setting; lookups
     * are case-sensitive. Each class must have a public constructor taking InfiniteShops, because
     * searchForHologramPlugin builds it reflectively.
     */
    private final Map<String, Class<? extends HologramManager>> SUPPORTED_HOLOGRAM_HANDLERS = new HashMap<String, Class<? extends HologramManager>>() {
        {
            put("DecentHolograms", DecentHologramManager.class);
            put("HolographicDisplays", HDHologramManager.class);
            put("CMI", CMIManager.class);
        }
    };
    /**
     * Keys are lowercase ids such as "shopguiplus"; getConverter does an exact lookup, so callers
     * must pass the lowercase form.
     */
    private final Map<String, ConverterManager> SUPPORTED_CONVERTERS = new HashMap<>();
    /**
     * Set once the delayed second hologram search has run; it isn't reset by reload, so later
     * reloads skip that delayed search.
     */
    private boolean hasAttemptedReload = false;
    private Settings settings;
    private HologramManager hologramManager;
    private HologramsDataManager hologramsDataManager;
    private VaultHandler vaultHandler;
    private ExperienceHandler experienceHandler;
    private ItemHandler itemHandler;
    private AndHandler andHandler;
    /**
     * Set from outside through setBukkitTask; stopRun cancels it and reload clears it.
     */
    private BukkitTask bukkitTask;
    /**
     * Created once and kept across reloads, because load only builds it when still null.
     */
    private MetricsLite metricsLite = null;
    private DebugUtils debugUtils = null;
    private ShopCategoriesStorage shopCategoriesStorage;
    private ShopInventory shopInventory;
    private NBTUtils nbtUtils;
    private SQLiteHandler sqLiteHandler;
    private ShopEditor shopEditor;
    /**
     * Typed as Object and cast back in getProtocolManager.
     */
    private Object protocolManager;
    private PlayerLookEntityListener playerLookEntity;
    private SignLookListener signLook;
    private FileHandlers fileHandlers;
    /**
     * Replaced by an empty list on every load, so currency managers added before a reload are
     * dropped.
     */
    private List<CurrencyManager> currencyManager;
    private PlayerManager playerManager;
    private Object shopGuiPlusApi;
    // Held as Object and resolved reflectively, so the EconomyShopGUI classes
    // aren't needed when the plugin is absent.
    private Object economyShopGUI;
    private PlaceholderManager placeholderManager;
    private me.pm2.infiniteshops.utils.Permissions permissions;
    private FeatureManager featureManager;
    private PlayerConnectionListener playerConnection;
    private InventoryListeners inventoryListeners;
    private ShopEditorListeners shopEditorListeners;
    private InventoryListenerBugs inventoryListenersBugs;
    private ClassManager classManager;
    /**
     * Static reference assigned in onEnable(boolean), so it stays null before the first enable and
     * is reassigned on each reload.
     */
    private static InfiniteShops instance;
    /**
     * False from the start of load until initializeOthers finishes, and again from the start of
     * onDisable.
     */
    private boolean isLoaded;
    private InfiniteShopsCommand infiniteShopsCommand;
    private me.pm2.infiniteshops.shops.search.SearchManager searchManager;
    private me.pm2.infiniteshops.listeners.SearchListener searchListener;

    @Override
    public void onEnable() {
        // Bukkit's own enable path always registers listeners; reload calls the overload with
        // false instead.
        onEnable(true);
    }

    public void onEnable(boolean register) {
        instance = this;
        // Fetched again on every enable, including the one reload triggers.
        this.protocolManager = ProtocolLibrary.getProtocolManager();
        // The first argument is always true from here, so the pause notices in load aren't printed
        // on this path.
        load(true, register);
    }

    public void load(boolean load, boolean register) {
        // A fresh class manager on every load, so objects stored through setObject before a reload
        // are lost.
        classManager = new ClassManager();
        isLoaded = false;
        // Boot banner showing the edition and the version.
        getLogger().info("InfiniteShops " + me.pm2.infiniteshops.EditionManager.getEdition() + " v" + getDescription().getVersion());
        // When the server runs a Minecraft version the bundled NBT-API doesn't
        // map yet, the newest code paths are used; tell the operator at boot.
        if (me.pm2.infiniteshops.utils.nbtapi.utils.MinecraftVersion.getVersion()
                == me.pm2.infiniteshops.utils.nbtapi.utils.MinecraftVersion.UNKNOWN) {
            getLogger().info("[InfiniteShops] This Minecraft version isn't explicitly mapped by the bundled NBT-API yet, so " +
                    "the plugin is running in forward-compatible mode (newest code paths). This is expected on a brand-new server " +
                    "version; update NBT-API once a build for it ships if any NBT-dependent feature misbehaves.");
        }

        // Metrics are only started on 1.8 R3 or newer; older servers keep metricsLite null, which
        // initializeOthers logs as disabled.
        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_8_R3)) {
            if (metricsLite == null) {
                metricsLite = new MetricsLite(this, 5642);
            }
        }

        if (debugUtils == null) {
            debugUtils = new DebugUtils(this);
        }

        // Save the config
        reloadConfig();
        // reloadConfig reads config.yml from disk first; saveDefaultConfig then writes the bundled
        // default only when no file exists yet.
        saveDefaultConfig();

        fileHandlers = new FileHandlers(this);
        sqLiteHandler = new SQLiteHandler(this);

        // Files must be loaded before handleEditionTransition, which reads and rewrites the config
        // through fileHandlers.
        fileHandlers.loadFiles();
        permissions = new me.pm2.infiniteshops.utils.Permissions(this);

        // Detect FREE/PREMIUM transition
        handleEditionTransition();

        // The load flag only decides whether these two notices are printed; the steps below run
        // either way.
        if (!load) {
            ChatUtils.logWithoutError(ColorUtils.format("&6[InfiniteShops] &fInitialization paused for InfiniteShops to check for dependencies."));
            ChatUtils.logWithoutError(ColorUtils.format("&6[InfiniteShops] &fMaximum pause is set to 1 minute and 30 seconds, please wait!"));
        }

        nbtUtils = new NBTUtils();
        placeholderManager = new PlaceholderManager(this);
        setSettings(new Settings(this));
        // loadSettings and load both run before commands, features and placeholders are set up
        // below.
        getSettings().loadSettings();
        getSettings().load();
        currencyManager = new ArrayList<>();

        registerCommands();
        getSettings().registerSell(this);
        featureManager = new FeatureManager(this);
        placeholderManager.loadPlaceholders();
        playerManager = new PlayerManager(this);
        // The data handler needs its manager linked before load runs.
        playerManager.getDataHandler().setDataManager(playerManager);
        playerManager.getDataHandler().load();
        shopCategoriesStorage = new ShopCategoriesStorage();

        // The Boolean passed to this callback is ignored. Loading goes on both when all detected
        // item plugins enabled in time and when the wait gave up, in which case the list is empty.
        // The callback runs on the main thread: checkAndLoad's final check is a sync task.
        checkAndLoad((consumer, list) -> {
            // Custom items and the shop editor are premium-only.
            if (EditionManager.isPremium()) {
                // load the custom items of the detected item plugins
                if (!list.isEmpty()) {
                    // Each name is one of "ItemsAdder", "Nexo" or "Oraxen", added by checkAndLoad
                    // only for plugins that enabled within the wait.
                    for (String s : list) {
                        getSettings().loadCustomItems(s);
                    }
                }
                // register the shop editor
                this.shopEditor = new ShopEditor(this);
            }
            // Runs on both editions, after any custom items are loaded.
            me.pm2.infiniteshops.currency.FreePlayerPointsLoader.register(this);
            // register the shopInventory
            this.shopInventory = new ShopInventory(this);
            // Carries the register flag through, so a reload skips registerAll.
            initializeOthers(register);
        });
    }

    private void initializeOthers(boolean register) {
        // Created before features load and before any hologram plugin search.
        playerLookEntity = new PlayerLookEntityListener();
        featureManager.loadFeatures();
        featureManager.loadEnabledFeatures();
        placeholderManager.registerCurrencyPlaceholders();

        // initialize the saved global holograms
        me.pm2.infiniteshops.storage.SQLiteHandler.loadGlobalHolograms();

        // Loading the sign look distance
        signLook = new SignLookListener(this);
        // Loading the vault handler; dropped when Vault isn't enabled.
        vaultHandler = new VaultHandler(this);
        // When Vault isn't enabled, getEconomyHandler returns null, so callers must check it
        // before use.
        if (!vaultHandler.isVaultEnabled()) {
            vaultHandler = null;
        }
        // Loading the experience handler
        experienceHandler = new ExperienceHandler();
        itemHandler = new ItemHandler(this);
        andHandler = new AndHandler(this);

        // search after holograms
        try {
            // Reflection failures are only printed; loading goes on, leaving hologramManager as it
            // was and hologramsDataManager not rebuilt.
            searchForHologramPlugin();
        } catch (InvocationTargetException | NoSuchMethodException | InstantiationException
                | IllegalAccessException e) {
            e.printStackTrace();
        }

        // register the listeners
        if (register) {
            // Skipped on reload, so the listener objects and searchManager from the first enable
            // stay in place.
            registerAll();
        }

        // Recorded after the hologram search, which has already put its own "Hologram Plugin"
        // entry into the same info map.
        getSettings().getInfoToLog().put("Metrics", metricsLite == null ? "&cdisabled" : "&aenabled");
        // When no hologram plugin was found at startup, search again shortly
        // after, in case the hologram plugin loaded after this one.
        if (!hasAttemptedReload) {
            // 40 ticks is two seconds at the normal 20 ticks per second. The retry only runs when
            // the first search wrote "None" for the hologram plugin; finding one leaves
            // hasAttemptedReload false.
            Bukkit.getScheduler().runTaskLater(this, () -> {
                if (getSettings().getInfoToLog().containsKey("Hologram Plugin")
                        && getSettings().getInfoToLog().get("Hologram Plugin").equalsIgnoreCase("None")) {
                    hasAttemptedReload = true;
                    ChatUtils.log("&e[InfiniteShops] No hologram plugin was found. In the off-chance that this is because the " +
                            "hologram plugin opted to ignore the softdepend and loaded after InfiniteShops, the plugin will try to search " +
                            "for a hologram plugin.");
                    try {
                        // A second search replaces hologramManager and builds and loads a new
                        // hologramsDataManager.
                        searchForHologramPlugin();
                    } catch (InvocationTargetException | NoSuchMethodException | InstantiationException
                            | IllegalAccessException e1) {
                        e1.printStackTrace();
                    }
                }
            }, 40L);
        }

        // register apis
        registerAPIs();

        // isLoaded can be true while converter registration is still pending on the async polls.
        isLoaded = true;
    }

    private void checkAndLoad(BiConsumer<Boolean, List<String>> consumer) {
        // Index 0 is ItemsAdder, 1 Nexo and 2 Oraxen, in every array below. A non-null getPlugin
        // only means the plugin is installed, not yet enabled, which is why the tasks below poll.
        boolean[] dependencies = new boolean[]{
                Bukkit.getPluginManager().getPlugin("ItemsAdder") != null,
                Bukkit.getPluginManager().getPlugin("Nexo") != null,
                Bukkit.getPluginManager().getPlugin("Oraxen") != null
        };
        boolean hasAny = false;
        for (boolean b : dependencies) {
            if (b) {
                hasAny = true;
                break;
            }
        }
        AtomicInteger itemsAdderChecks = new AtomicInteger(0);
        AtomicInteger nexoChecks = new AtomicInteger(0);
        AtomicInteger oraxenChecks = new AtomicInteger(0);
        AtomicInteger totalChecks = new AtomicInteger(0);
        // With none of the three installed the callback runs right away on the calling thread, so
        // the rest of loading happens inside onEnable.
        if (!hasAny) {
            consumer.accept(true, Collections.emptyList());
            return;
        }
        List<String> dependency = new ArrayList<>();
        // Flags for plugins that aren't installed are set true below, so the watcher only waits on
        // installed ones.
        boolean[] loadedDependencies = new boolean[]{
                false, false, false
        };
        // Polls every 10 ticks. On enable it records the name and stops; after 60 failed polls,
        // 600 ticks or 30 seconds at 20 TPS, it stops with the flag false. Example: ItemsAdder
        // enabling 3 seconds in is seen on the 6th poll.
        if (dependencies[0]) {
            new BukkitRunnable() {
                @Override
                public void run() {
                    if (Bukkit.getPluginManager().isPluginEnabled("ItemsAdder")) {
                        cancel();
                        loadedDependencies[0] = true;
                        dependency.add("ItemsAdder");
                    } else {
                        itemsAdderChecks.getAndIncrement();
                        if (itemsAdderChecks.get() >= 60) {
                            cancel();
                            loadedDependencies[0] = false;
                        }
                    }
                }
            }.runTaskTimerAsynchronously(this, 10L, 10L);
        } else {
            loadedDependencies[0] = true;
        }
        // Same polling and 60-poll limit as the ItemsAdder task, for Nexo.
        if (dependencies[1]) {
            new BukkitRunnable() {
                @Override
                public void run() {
                    if (Bukkit.getPluginManager().isPluginEnabled("Nexo")) {
                        cancel();
                        loadedDependencies[1] = true;
                        dependency.add("Nexo");
                    } else {
                        nexoChecks.getAndIncrement();
                        if (nexoChecks.get() >= 60) {
                            cancel();
                            loadedDependencies[1] = false;
                        }
                    }
                }
            }.runTaskTimerAsynchronously(this, 10L, 10L);
        } else {
            loadedDependencies[1] = true;
        }
        // Same polling and 60-poll limit as the ItemsAdder task, for Oraxen.
        if (dependencies[2]) {
            new BukkitRunnable() {
                @Override
                public void run() {
                    if (Bukkit.getPluginManager().isPluginEnabled("Oraxen")) {
                        cancel();
                        loadedDependencies[2] = true;
                        dependency.add("Oraxen");
                    } else {
                        oraxenChecks.getAndIncrement();
                        if (oraxenChecks.get() >= 60) {
                            cancel();
                            loadedDependencies[2] = false;
                        }
                    }
                }
            }.runTaskTimerAsynchronously(this, 10L, 10L);
        } else {
            loadedDependencies[2] = true;
        }
        // Watches the flags at the same 10-tick rhythm. When all are true it hands over the names
        // collected so far; after 60 polls with a flag still false it gives up and passes an empty
        // list, so no custom items load even from plugins that did enable.
        new BukkitRunnable() {
            @Override
            public void run() {
                boolean hasFalse = false;
                for (boolean b : loadedDependencies) {
                    if (!b) {
                        hasFalse = true;
                        break;
                    }
                }
                // Example: only Nexo installed, enabled 2 seconds in; its task sets flag 1 on its
                // 4th poll, and the next watcher poll finds all three true and passes ["Nexo"].
                if (!hasFalse) {
                    cancel();
                    consumer.accept(true, dependency);
                } else {
                    totalChecks.getAndIncrement();
                    if (totalChecks.get() >= 60) {
                        cancel();
                        consumer.accept(false, Collections.emptyList());
                    }
                }
            }
        }.runTaskTimer(this, 10L, 10L);
    }

    public ProtocolManager getProtocolManager() {
        // Cast back from the Object field set in onEnable.
        return (ProtocolManager) protocolManager;
    }

    public ShopCategoriesStorage getShopCategoriesStorage() {
        return shopCategoriesStorage;
    }

    public ShopInventory getShopInventory() {
        return shopInventory;
    }

    public NBTUtils getNbtUtils() {
        return nbtUtils;
    }

    public PlayerLookEntityListener getPlayerLookEntity() {
        return playerLookEntity;
    }

    public ShopEditor getShopEditor() {
        // Null on the free edition and until the dependency wait ends.
        return shopEditor;
    }

    public SearchManager getSearchManager() {
        // Null until registerAll has run; set only when listeners are registered.
        return searchManager;
    }

    public SignLookListener getSignLook() {
        return signLook;
    }

    public me.pm2.infiniteshops.utils.Permissions getPermissions() {
        return permissions;
    }

    public FeatureManager getFeatureManager() {
        return featureManager;
    }

    @Override
    public void onDisable() {
        // Cleared first, so code checking isLoaded treats the plugin as unavailable during
        // teardown.
        isLoaded = false;
        // Only servers older than 1.14 R1 save the class manager's NBT utils file here.
        if (!MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_14_R1)) {
            if (classManager != null && classManager.getNbtUtilsFile() != null) {
                classManager.getNbtUtilsFile().saveAll();
            }
        }
        if (playerManager != null) {
            // Player data is saved before the editor, features and holograms are unloaded.
            playerManager.getDataHandler().saveAll();
        }
        if (shopEditor != null) {
            shopEditor.unload();
        }
        if (featureManager != null) {
            featureManager.unloadFeatures();
        }
        if (playerLookEntity != null) {
            playerLookEntity.destroyHolograms();
        }
        // Close any open plugin inventory
        java.util.List<Class<? extends org.bukkit.inventory.InventoryHolder>> holders =
                java.util.Arrays.asList(
                        me.pm2.infiniteshops.blackmarket.BlackMarketGUI.class,
                        me.pm2.infiniteshops.dailyshop.DailyShopMainMenu.class,
                        me.pm2.infiniteshops.dailyshop.DailyShopPurchaseGUI.class,
                        me.pm2.infiniteshops.dailyshop.LoyaltyRewardsGUI.class,
                        me.pm2.infiniteshops.dailyshop.PreviewGUI.class,
                        me.pm2.infiniteshops.dailyshop.SettingsGUI.class,
                        me.pm2.infiniteshops.dailyshop.WishlistGUI.class,
                        me.pm2.infiniteshops.shops.editor.ShopEditor.class,
                        me.pm2.infiniteshops.shops.gamble.GambleInventory.class,
                        me.pm2.infiniteshops.shops.gui.GambleManager.class,
                        me.pm2.infiniteshops.shops.gui.NPCInventory.class,
                        me.pm2.infiniteshops.shops.gui.ShopInventory.class,
                        me.pm2.infiniteshops.shops.gui.SignShopDisposal.class,
                        me.pm2.infiniteshops.shops.gui.SellGUIInventory.class
                );
        // For every online player the top inventory's holder is tested against each listed class;
        // once one matches the player is closed out, and the following checks see the new top
        // inventory.
        Bukkit.getOnlinePlayers().forEach(p -> holders.forEach(h -> {
            InventoryHolder holder = me.pm2.infiniteshops.utils.managers.CompatibilityUtils.getTopInventory(p).getHolder();
            if (h.isInstance(holder)) {
                p.closeInventory();
            }
        }));

        // Closing the SQL connection
        me.pm2.infiniteshops.interfaces.sql.SQLQueryThread.stopRun();
        me.pm2.infiniteshops.interfaces.sql.SQLQueryThread.clearQuery();
        if (sqLiteHandler != null) {
            // The saves reopen the shared connection, so it is closed after them.
            sqLiteHandler.saveLimitedStocks();
            sqLiteHandler.saveLimitedSellStocks();
            sqLiteHandler.saveGlobalHolograms();
            sqLiteHandler.closeConnection();
        }
        // save the holograms
        if (hologramsDataManager != null) {
            // Runs last, after the SQLite connection is closed.
            hologramsDataManager.unload();
        }
    }

    public void registerAPIs() {
        // The ShopGUIPlus converter is keyed "shopguiplus" and only added once the plugin reports
        // enabled.
        checkForManager("ShopGUIPlus", consumer -> {
            this.shopGuiPlusApi = consumer ? ShopGuiPlusApi.getPlugin() : null;
            if (shopGuiPlusApi != null) {
                SUPPORTED_CONVERTERS.put("shopguiplus", new ShopGuiConverter("ShopGUIPlus"));
            }
        });
        checkForManager("EconomyShopGUI-Premium", consumer -> {
            // Resolving can still fail after the plugin enables; a null result registers no
            // converter.
            this.economyShopGUI = consumer ? resolveEconomyShopGui() : null;
            if (economyShopGUI != null) {
                // The premium converter is only available on the premium edition.
                me.pm2.infiniteshops.converter.ConverterManager premiumConverter =
                        createPremiumEsguiConverter();
                if (premiumConverter != null) {
                    // Absent on the free edition or when the premium converter class can't be
                    // built, so getConverter("economyshopgui-premium") then returns null.
                    SUPPORTED_CONVERTERS.put("economyshopgui-premium", premiumConverter);
                }
            }
        });
        // Converters that are always registered
        SUPPORTED_CONVERTERS.put("economyshopgui", new EconomyShopGuiFreeConverter("EconomyShopGUI"));
        SUPPORTED_CONVERTERS.put("essentialsworth", new EssentialsWorthConverter("EssentialsWorth"));
    }

    private void checkForManager(String plugin, Consumer<Boolean> consumer) {
        // When the plugin isn't installed the callback receives false at once on the calling
        // thread.
        if (Bukkit.getPluginManager().getPlugin(plugin) == null) {
            Bukkit.getLogger().info("[InfiniteShops] " + plugin + " not found, skipping integration...");
            consumer.accept(false);
            return;
        }
        // Polls every 10 ticks off the main thread until the plugin reports enabled, with no cap
        // on attempts, then calls back with true from that async thread.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (Bukkit.getPluginManager().isPluginEnabled(plugin)) {
                    cancel();
                    Bukkit.getLogger().info("[InfiniteShops] Found " + plugin + ", start initializing...");
                    consumer.accept(true);
                }
            }
        }.runTaskTimerAsynchronously(this, 10, 10);
    }

    public ConverterManager getConverter(String converter) {
        // Exact key match: "shopguiplus" finds the converter, "ShopGUIPlus" returns null.
        return SUPPORTED_CONVERTERS.get(converter);
    }

    public void reload() {
        ChatUtils.logWithoutError("Disabling...");
        // Runs the full shutdown, including closing plugin GUIs and the SQLite connection, before
        // anything is rebuilt.
        onDisable();
        // Every file handle is dropped; load builds new FileHandlers, and getFileHandlers and
        // getSettings return null until it does.
        fileHandlers.setMessageFile(null);
        fileHandlers.setCurrencyFile(null);
        fileHandlers.setNPCFile(null);
        setSettings(null);
        fileHandlers.setDataFile(null);
        fileHandlers.setSqlFile(null);
        fileHandlers.setSignFile(null);
        fileHandlers.setGambleFile(null);
        this.fileHandlers = null;
        // Static caches outlive this object across a reload, so they are cleared here or they
        // would hold values from the old config.
        FileHandler.clearLoaded();
        ReflectionUtilities.clearLoaded();
        Utils.setCachedParticleDistance(-1);
        // Cancels the externally set task before its reference is cleared.
        stopRun();
        setBukkitTask(null);
        SettingsValue.clearCache();
        ChatUtils.logWithoutError("Enabling InfiniteShops");
        // Restarted because onDisable stopped it, and it must run before load uses SQLite again.
        me.pm2.infiniteshops.interfaces.sql.SQLQueryThread.startRun();
        // False keeps the listeners of the first enable and skips creating new ones.
        onEnable(false);
    }

    private void handleEditionTransition() {
        // Marker file holding the edition of the previous start, lowercased.
        File editionFile = new File(getDataFolder(), ".edition");
        // A missing or unreadable marker counts as "unknown", so a first
        // premium start isn't treated as an upgrade from free.
        String previousEdition;
        if (editionFile.exists()) {
            try {
                // trim drops a trailing newline or spaces, so a file reading "free" plus a newline
                // still compares equal to "free".
                previousEdition = new String(java.nio.file.Files.readAllBytes(editionFile.toPath())).trim();
            } catch (Exception ignored) {
                previousEdition = "unknown";
            }
        } else {
            previousEdition = "unknown";
        }
        // Lowercased so the marker written below matches the "free" and "premium" literals on the
        // next start.
        String currentEdition = me.pm2.infiniteshops.EditionManager.getEdition().toLowerCase();

        // Upgrade: FREE -> PREMIUM (silent for unknown -> Premium = first install)
        if ("free".equals(previousEdition) && me.pm2.infiniteshops.EditionManager.isPremium()) {
            getLogger().info("========================================");
            getLogger().info("  Upgrade to InfiniteShops Premium detected!");
            getLogger().info("  Enabling premium features...");
            getLogger().info("========================================");
            try {
                org.bukkit.configuration.file.YamlConfiguration yml =
                    (org.bukkit.configuration.file.YamlConfiguration) fileHandlers.getConfigFile().get();
                java.io.File configFile = fileHandlers.getConfigFile().getDataFile();
                boolean changed = false;
                for (Features feature : Features.values()) {
                    if (feature.isPremium()) {
                        String key = "features." + feature.nameFormated();
                        if (!yml.contains(key)) {
                            yml.set(key, feature.getDefaultValue());
                            getLogger().info("  Enabled: " + feature.nameFormated());
                            changed = true;
                        }
                    }
                }
                if (changed) {
                    // Written only when at least one key was added, so an unchanged config file
                    // isn't rewritten.
                    yml.save(configFile);
                }
            } catch (Exception e) {
                getLogger().warning("Could not auto-enable premium features: " + e.getMessage());
            }
        }

        // Downgrade notice: Premium -> FREE (never a first-install path)
        if ("premium".equals(previousEdition) && !me.pm2.infiniteshops.EditionManager.isPremium()) {
            getLogger().info("========================================");
            getLogger().info("  InfiniteShops Free edition detected.");
            getLogger().info("  Premium features disabled.");
            getLogger().info("  Your data is preserved for future re-upgrade.");
            getLogger().info("========================================");
        }

        // Write current edition marker
        try {
            // The marker is rewritten on every start, so a transition message appears only once
            // per edition change; write errors are ignored.
            if (!editionFile.getParentFile().exists()) {
                editionFile.getParentFile().mkdirs();
            }
            java.nio.file.Files.write(editionFile.toPath(), currentEdition.getBytes());
        } catch (Exception ignored) {}
    }

    public void registerCommands() {
        infiniteShopsCommand = new InfiniteShopsCommand(this);
        // getCommand returns null when the command isn't declared in plugin.yml; requireNonNull
        // then throws and load stops here. One object serves as executor and tab completer for
        // both commands.
        Objects.requireNonNull(getCommand("infiniteshops")).setExecutor(infiniteShopsCommand);
        Objects.requireNonNull(getCommand("infiniteshops")).setTabCompleter(infiniteShopsCommand);
        Objects.requireNonNull(getCommand("shop")).setExecutor(infiniteShopsCommand);
        Objects.requireNonNull(getCommand("shop")).setTabCompleter(infiniteShopsCommand);
    }

    public InfiniteShopsCommand getShopsCommand() {
        return infiniteShopsCommand;
    }

    /**
     * Method used to register all listeners for the plugin
     */
    public void registerAll() {
        // These instances are kept in fields so unregisterListeners can remove the same objects
        // later.
        playerConnection = new PlayerConnectionListener(this);
        inventoryListeners = new InventoryListeners(this);
        inventoryListenersBugs = new InventoryListenerBugs();
        registerListener(playerConnection);
        registerListener(inventoryListeners);
        // The shop editor listeners are premium-only.
        if (EditionManager.isPremium()) {
            // Left null on the free edition, which unregisterListeners checks before unloading.
            shopEditorListeners = new ShopEditorListeners(this);
            registerListener(shopEditorListeners);
        }
        registerListener(inventoryListenersBugs);
        // The sell GUI listener isn't kept in a field, so unregisterListeners can't remove it.
        registerListener(new me.pm2.infiniteshops.listeners.SellGUIListener(this));
        // The search manager is created here rather than in load, and is shared with the search
        // listener.
        searchManager = new me.pm2.infiniteshops.shops.search.SearchManager(this);
        searchListener = new me.pm2.infiniteshops.listeners.SearchListener(this, searchManager);
        registerListener(searchListener);
    }

    /**
     * Method used to unregister all listeners for the plugin
     */
    public void unregisterListeners() {
        // Assumes registerAll has run; the two optional listeners are guarded against null.
        unloadListener(playerConnection);
        unloadListener(inventoryListeners);
        if (shopEditorListeners != null) {
            unloadListener(shopEditorListeners);
        }
        unloadListener(inventoryListenersBugs);
        if (searchListener != null) {
            unloadListener(searchListener);
        }
    }

    /**
     * Method used to register a listener provided to this class
     *
     * @param listener The listener you plan to provide
     */
    public void registerListener(Listener listener) {
        Bukkit.getPluginManager().registerEvents(listener, this);
    }

    public void addCurrencyManager(CurrencyManager currencyManager) {
        // Adds to the list created in load, so calling this before load has run throws a
        // NullPointerException.
        this.currencyManager.add(currencyManager);
    }

    public CurrencyManager getCurrencyManager(String name) {
        for (CurrencyManager currManager : currencyManager) {
            // Matching ignores case and returns the first match in insertion order, or null when
            // no manager has that name.
            if (currManager.getName().equalsIgnoreCase(name)) {
                return currManager;
            }
        }
        return null;
    }

    public List<CurrencyManager> getCurrenciesManagers() {
        return currencyManager;
    }

    public FileHandlers getFileHandlers() {
        return fileHandlers;
    }

    public PlayerManager getPlayerManager() {
        return playerManager;
    }

    public ShopGuiPlugin getShopGuiPlusApi() {
        // Null when ShopGUIPlus isn't installed or hasn't enabled yet.
        return (ShopGuiPlugin) shopGuiPlusApi;
    }

    public Object getEconomyShopGUI() {
        return economyShopGUI;
    }

    /**
     * Looks up the EconomyShopGUI instance reflectively. Returns null when it
     * can't be resolved.
     */
    private Object resolveEconomyShopGui() {
        try {
            Class<?> apiCls = Class.forName("me.gypopo.economyshopgui.EconomyShopGUI");
            // getInstance is called as a static method, so the receiver is null; Throwable is
            // caught so a missing class or linkage error also yields null.
            return apiCls.getMethod("getInstance").invoke(null);
        } catch (Throwable t) {
            // The EconomyShopGUI API isn't available; skip the integration.
            return null;
        }
    }

    /**
     * Creates the EconomyShopGUI-Premium converter reflectively. Returns null on
     * the free edition or when the converter class can't be loaded.
     */
    private me.pm2.infiniteshops.converter.ConverterManager createPremiumEsguiConverter() {
        // The free edition never loads the premium converter class.
        if (!EditionManager.isPremium()) return null;
        try {
            Class<?> converterCls = Class.forName(
                    "me.pm2.infiniteshops.premium.converter.EconomyShopGuiConverter"
            );
            // The converter needs a public constructor taking one String; a missing constructor, a
            // failed cast or any other error returns null.
            java.lang.reflect.Constructor<?> ctor = converterCls.getConstructor(String.class);
            return (me.pm2.infiniteshops.converter.ConverterManager)
                    ctor.newInstance("EconomyShopGUI-Premium");
        } catch (Throwable t) {
            return null;
        }
    }

    public PlaceholderManager getPlaceholderManager() {
        return placeholderManager;
    }

    /**
     * Method used to set an object to our classManager
     *
     * @param searchedClass The class you are wanting to use to search for when getting
     * @param setValue      The instance of the class you are storing in classManager
     */
    public void setObject(Class<?> searchedClass, @Nullable Object setValue) {
        // Needs classManager, which load creates; each load starts with an empty class manager.
        classManager.setObject(searchedClass, setValue);
    }

    /**
     * Method used to get an object that is inside our classManager
     *
     * @param typeClass The class you are wanting to grab from
     * @return returns the object as a whole so you can casually check for it
     */
    @Nullable
    public <T> T getManager(Class<T> typeClass) {
        // Returns null when nothing was stored for that class.
        return classManager.getManager(typeClass);
    }

    /**
     * Method used to load a listener that is provided to us
     *
     * @param listenerClass The listener class you plan to load
     */
    public void loadListener(Object listenerClass) {
        // The argument must be a Listener, otherwise the cast throws ClassCastException.
        Bukkit.getPluginManager().registerEvents((Listener) listenerClass, this);
    }

    /**
     * Method used to unload a listener that we are going to unload
     *
     * @param listenerClass unregister a listener that is provided
     */
    public void unloadListener(Object listenerClass) {
        HandlerList.unregisterAll((Listener) listenerClass);
    }

    private boolean canInitHologramHandler(String hologramHandler) {
        // Names are case-sensitive: "decentholograms" isn't found, only "DecentHolograms".
        if (!SUPPORTED_HOLOGRAM_HANDLERS.containsKey(hologramHandler)) {
            return false;
        }
        if (!Utils.isPLInstalled(hologramHandler)) {
            return false;
        }
        // Records the handler in the info log as a side effect, so a later matching handler
        // overwrites this entry.
        Utils.addToInfoLog(this, "Hologram Plugin", hologramHandler);
        return true;
    }

    private String attemptInitSupportedHologramHandlers() throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        String initializedHologramHandler = null;
        // When several supported hologram plugins are installed, the one visited last wins; the
        // map is a HashMap, so that order isn't the order of the put calls.
        for (String hologramHandler : SUPPORTED_HOLOGRAM_HANDLERS.keySet()) {
            if (canInitHologramHandler(hologramHandler)) {
                initializedHologramHandler = hologramHandler;
            }
        }
        if (initializedHologramHandler == null) {
            ChatUtils.log("&e[InfiniteShops] You don't have any supported hologram handlers installed!");
        }
        return initializedHologramHandler;
    }

    private void searchForHologramPlugin() throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        // A blank or missing setting means automatic detection among the supported plugins.
        String configuredHologramHandler = (String) SettingsValue.HOLOGRAM_HANDLER.getValue(this);
        String currentHologramHandler;
        if (configuredHologramHandler == null || configuredHologramHandler.trim().isEmpty()) {
            currentHologramHandler = attemptInitSupportedHologramHandlers();
        } else {
            if (canInitHologramHandler(configuredHologramHandler)) {
                currentHologramHandler = configuredHologramHandler;
            } else {
                // A configured name that isn't a map key or isn't installed falls back to
                // automatic detection after these messages.
                ChatUtils.log("&e[InfiniteShops] There was something wrong with your hologram handler configuration. The hologram " +
                        "handler (" + configuredHologramHandler + ") could not be found. Is the hologram handler installed & is supported?");
                ChatUtils.log("&b[InfiniteShops] Attempting to find support hologram handler.");
                currentHologramHandler = attemptInitSupportedHologramHandlers();
            }
        }
        if (currentHologramHandler == null || currentHologramHandler.trim().isEmpty()) {
            // The "None" entry is what the delayed retry in initializeOthers checks for.
            Utils.addToInfoLog(this, "Hologram Plugin", "None");
            hologramManager = new NoHologramManager(this);
        } else {
            ChatUtils.logWithoutError("&b[InfiniteShops] Hologram handler: &f" + currentHologramHandler);
            Class<? extends HologramManager> clazz = SUPPORTED_HOLOGRAM_HANDLERS.get(currentHologramHandler);
            // Reflection errors propagate to the caller, which only prints them; hologramManager
            // then keeps its earlier value and hologramsDataManager isn't rebuilt.
            Constructor<? extends HologramManager> constructor = clazz.getConstructor(InfiniteShops.class);
            hologramManager = constructor.newInstance(this);
        }
        // Every successful search builds and loads a fresh hologramsDataManager, replacing any
        // from an earlier search.
        hologramsDataManager = new HologramsDataManager(this);
        hologramsDataManager.load();
    }

    public void stopRun() {
        if (bukkitTask != null) {
            // Cancelling is skipped for a task that is already cancelled; a null task is ignored.
            if (!bukkitTask.isCancelled()) {
                bukkitTask.cancel();
            }
        }
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public DebugUtils getDebugUtils() {
        return debugUtils;
    }

    public void setBukkitTask(BukkitTask bukkitTask) {
        this.bukkitTask = bukkitTask;
    }

    public SQLiteHandler getSqLiteHandler() {
        return sqLiteHandler;
    }

    public HologramManager getHologramManager() {
        return hologramManager;
    }

    public VaultHandler getEconomyHandler() {
        // Null when Vault wasn't enabled during initializeOthers.
        return vaultHandler;
    }

    public ExperienceHandler getExperienceHandler() {
        return experienceHandler;
    }

    public ItemHandler getItemHandler() {
        return itemHandler;
    }

    public AndHandler getAndHandler() {
        return andHandler;
    }

    public boolean isParticlesEnabled() {
        // Always true; no setting is consulted.
        return true;
    }

    public static InfiniteShops getInstance() {
        return instance;
    }

    public ClassManager getClassManager() {
        return classManager;
    }

    public HologramsDataManager getHologramsDataManager() {
        return hologramsDataManager;
    }

    public boolean isLoaded() {
        // True only after initializeOthers has finished, which can happen up to 30 seconds after
        // enable while item plugins are awaited.
        return isLoaded;
    }

    public void setShopInventory(ShopInventory shopInventory) {
        // Replaces the instance the dependency callback created in load.
        this.shopInventory = shopInventory;
    }
}
