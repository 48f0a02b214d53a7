/*
 * Keeps the plugin's persistent data in one local SQLite file and holds limited buy and sell stock
 * counters in memory between saves. The constructor opens the shared static connection, creates
 * the tables and loads both stock maps, deleting each row as it is read. It then starts periodic
 * savers that empty a table and rewrite it from memory, and, when configured, an async refresher
 * that overwrites the maps from network-sync state. While network sync is active, or was active at
 * close, local stock saves are skipped. Experience owed from sales, multipliers, disposal
 * inventories and global hologram packets are stored and restored through the same connection, and
 * every query method calls connect() first.
 */
package me.pm2.infiniteshops.storage;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;

import it.unimi.dsi.fastutil.ints.IntList;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import me.pm2.infiniteshops.EditionManager;
import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.dailyshop.DailyShopManager;
import me.pm2.infiniteshops.discount.DynamicPricing;
import me.pm2.infiniteshops.multipliers.Multipliers;
import me.pm2.infiniteshops.shops.gui.SignShopDisposal;
import me.pm2.infiniteshops.storage.network.NetworkStock;
import me.pm2.infiniteshops.utils.ChatUtils;
import me.pm2.infiniteshops.utils.builder.Encrypt;
import me.pm2.infiniteshops.utils.feature.Features;
import me.pm2.infiniteshops.utils.managers.ExperienceManager;
import me.pm2.infiniteshops.utils.managers.LocationUtils;
import me.pm2.infiniteshops.utils.nbtapi.utils.MinecraftVersion;
import me.pm2.infiniteshops.utils.protocol.ProtocolPacketWrapper;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.block.Container;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.Nullable;

public class SQLiteHandler {

    /**
     * Static so the static load and save methods and the instance methods share one handle;
     * connect() opens it on first use and reopens it when it is null or closed.
     */
    private static Connection connection;
    // Serializes the periodic savers and the experience handling on the shared connection.
    private static final Object DB_LOCK = new Object();

    private final InfiniteShops infiniteShops;

    /**
     * Keyed by shop id. Entries are replaced with new objects rather than changed in place. Both
     * maps are written by the async network refresh and read by the stock getters, hence
     * concurrent maps.
     */
    private final Map<String, LimitedStocks> limitedStocks;
    private final Map<String, LimitedSell> limitedSells;

    /**
     * Timer handles are kept so that calling a scheduler method again cancels the previous timer
     * before starting a new one.
     */
    private BukkitTask tempSaveHolograms;
    /**
     * Static because loadGlobalHolograms is static and cancels its own previous pending run
     * through this handle.
     */
    private static BukkitTask loadGlobalHolograms;
    private BukkitTask tempSaveLimitedStocks;
    private BukkitTask tempSaveLimitedSellStock;

    // network-sync (Premium)
    @Nullable private NetworkStock networkStock;
    private BukkitTask networkRefresh;
    /**
     * Set by closeConnection before networkStock is cleared, so save calls made after close still
     * see that the network owned the counters and skip writing local values.
     */
    private boolean networkActiveAtClose;

    /**
     * Order matters: initDB connects and creates the tables before the loads read them, and the
     * loads fill the maps before the savers start. Loaded rows are deleted, so until the first
     * save they exist only in memory. Network sync is set up last, so its first refresh can
     * overwrite the counters that were just loaded.
     */
    public SQLiteHandler(InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;
        this.limitedStocks = new ConcurrentHashMap<>();
        this.limitedSells = new ConcurrentHashMap<>();
        initDB();
        loadLimitedStocks();
        loadLimitedSells();
        tempSaveLimitedStocks();
        tempSaveLimitedSellStock();
        tempSaveHolograms();
        setupNetworkSync();
    }

    /** Enables network sync when configured, Premium and reachable; otherwise stays in local mode. */
    private void setupNetworkSync() {
        // Missing keys fall back to defaults: sync is disabled and the refresh interval is 5
        // seconds.
        YamlConfiguration cfg = (YamlConfiguration) infiniteShops.getFileHandlers().getConfigFile().get();
        if (!cfg.getBoolean("network-sync.enabled", false)) return;
        if (!EditionManager.isPremium()) {
            ChatUtils.log("[InfiniteShops] network-sync is enabled but requires InfiniteShops Premium — running in local mode.");
            return;
        }
        // When the sync object is not active it is closed and never stored, so networkStock stays
        // null and isNetworkActive() returns false; the plugin then uses only the local tables.
        NetworkStock ns = new NetworkStock(infiniteShops);
        if (!ns.isActive()) {
            ns.close();
            return;
        }
        this.networkStock = ns;
        startNetworkRefresh(cfg.getInt("network-sync.refresh-seconds", 5));
    }

    private void startNetworkRefresh(int seconds) {
        if (networkRefresh != null) networkRefresh.cancel();
        // Converts seconds to server ticks at 20 per second, with a floor of one second. For
        // example, 5 gives 100 ticks, and 0 or a negative value gives 20 ticks.
        long period = Math.max(1, seconds) * 20L;
        // Runs off the main thread, first after one period and then every period.
        networkRefresh = new BukkitRunnable() {
            @Override
            public void run() {
                networkRefreshTask();
            }
        }.runTaskTimerAsynchronously(infiniteShops, period, period);
    }

    /** Off-thread: mirror the network stock/sell counters into the same maps the local path uses. */
    private void networkRefreshTask() {
        // Copied to a local so that closeConnection clearing the field during a run cannot cause a
        // null dereference partway through.
        NetworkStock ns = this.networkStock;
        if (ns == null || !ns.isActive()) return;
        // Every mirrored entry gets this moment as its time, replacing any stored time. Ids that
        // are absent from the network read keep their previous entries.
        long now = System.currentTimeMillis();
        Map<String, Integer> stock = ns.readStock();
        for (Map.Entry<String, Integer> e : stock.entrySet()) limitedStocks.put(e.getKey(), new LimitedStocks(e.getValue(), now));
        Map<String, Integer> sell = ns.readSell();
        for (Map.Entry<String, Integer> e : sell.entrySet()) limitedSells.put(e.getKey(), new LimitedSell(e.getValue(), now));
        // Dynamic pricing & daily-shop variants: mirror the shared network state as well.
        if (Features.DYNAMIC_PRICING.getValue()) {
            DynamicPricing dp = infiniteShops.getManager(DynamicPricing.class);
            if (dp != null) {
                // Both the read and the cleanup use the dynamic-pricing manager's reset time, and
                // the cleanup runs only after the values have been applied.
                dp.applyNetwork(ns.readDynamic(dp.resetTime()));
                ns.cleanupDynamic(dp.resetTime());
            }
        }
        // The daily shop is mirrored whether or not the dynamic-pricing feature is enabled, as
        // long as its manager exists.
        DailyShopManager dsm = infiniteShops.getManager(DailyShopManager.class);
        if (dsm != null) dsm.applyNetworkDaily(ns.readDaily());
    }

    /** The network sync, or {@code null} in local mode. */
    @Nullable
    public NetworkStock getNetworkStock() {
        return networkStock;
    }

    /**
     * Both conditions are needed: a stored sync object can still report that it is inactive.
     */
    public boolean isNetworkActive() {
        return networkStock != null && networkStock.isActive();
    }

    /**
     * Runs every 18000 ticks (15 minutes at 20 ticks per second), with the first run after one
     * full period. Before the plugin reports loaded, the work moves to the main thread; after that
     * it runs on the async timer thread.
     */
    private void tempSaveHolograms() {
        if (tempSaveHolograms != null) tempSaveHolograms.cancel();
        tempSaveHolograms = new BukkitRunnable() {
            @Override
            public void run() {
                if (!infiniteShops.isLoaded()) new BukkitRunnable() {
                    @Override
                    public void run() {
                        tempSaveHologramsTask();
                    }
                }.runTask(infiniteShops);
                else {
                    tempSaveHologramsTask();
                }
            }
        }.runTaskTimerAsynchronously(infiniteShops, 18000, 18000);
    }

    /**
     * Wipe and rewrite under DB_LOCK: the table is emptied, then saveGlobalHolograms inserts every
     * current entry. Because the table is empty at that point, its exists() check finds no rows
     * and takes the insert path for each id.
     */
    private void tempSaveHologramsTask() {
        synchronized (DB_LOCK) {
            connect();
            String select = "SELECT * FROM GlobalHolograms";
            String delete = "DELETE FROM GlobalHolograms";
            try {
                PreparedStatement selectStatement = connection.prepareStatement(select);
                // The select only decides whether a DELETE is needed, so an empty table skips the
                // delete.
                boolean shouldDelete = selectStatement.executeQuery().next();
                selectStatement.close();

                if (shouldDelete) {
                    PreparedStatement preparedStatement = connection.prepareStatement(delete);
                    preparedStatement.executeUpdate();
                    preparedStatement.close();
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            saveGlobalHolograms();
        }
    }

    /**
     * Static, so callers need no handler instance. It schedules one async run and cancels a
     * still-pending earlier run. The same loaded/not-loaded switch as the savers picks the thread.
     */
    public static void loadGlobalHolograms() {
        final InfiniteShops infiniteShops = InfiniteShops.getInstance();
        if (loadGlobalHolograms != null) loadGlobalHolograms.cancel();
        loadGlobalHolograms = new BukkitRunnable() {
            @Override
            public void run() {
                if (!infiniteShops.isLoaded()) new BukkitRunnable() {
                    @Override
                    public void run() {
                        loadGlobalHologramsTask();
                    }
                }.runTask(infiniteShops);
                else {
                    loadGlobalHologramsTask();
                }
            }
        }.runTaskAsynchronously(infiniteShops);
    }

    /**
     * Each row holds a location string as its id and joined packet strings as its data. The
     * container check is handed to checkForContainer, which schedules it on the main thread, so
     * the callback runs in a later task and not inside this loop.
     */
    private static void loadGlobalHologramsTask() {
        final InfiniteShops infiniteShops = InfiniteShops.getInstance();
        connect();
        String select = "SELECT * FROM GlobalHolograms";
        List<String> forDelete = new ArrayList<>();
        try {
            PreparedStatement selectStatement = connection.prepareStatement(select);
            ResultSet rs = selectStatement.executeQuery();

            while (rs.next()) {
                String id = rs.getString(1);
                String data = rs.getString(2);

                checkForContainer(id, isContainer -> {
                    if (!isContainer) forDelete.add(id);
                    else {
                        // The data is split on the literal separator that saveGlobalHolograms
                        // writes between packets. The plus signs are escaped on the next line
                        // because split takes a regex.
                        if (data.contains("---+++---")) {
                            String[] split = data.split("---\\+\\+\\+---");
                            for (String string : split) {
                                // Each piece is rebuilt into a wrapper from its string form, the
                                // same toString output that saveGlobalHolograms writes.
                                ProtocolPacketWrapper protocol = new ProtocolPacketWrapper(string);
                                // The first packet restored for an id creates that id's list, and
                                // later packets are appended to it.
                                if (infiniteShops.getPlayerLookEntity().getGlobalPackets().get(id) == null) {
                                    infiniteShops.getPlayerLookEntity().addGlobalHologram(id, new ArrayList<>(Collections.singleton(protocol)));
                                } else {
                                    infiniteShops.getPlayerLookEntity().getGlobalPackets().get(id).add(protocol);
                                }
                                if (!Bukkit.getOnlinePlayers().isEmpty()) {
                                    Bukkit.getOnlinePlayers().forEach(protocol::getByProtocolMethod);
                                }
                            }
                        }
                    }
                });
            }
            selectStatement.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        if (!forDelete.isEmpty()) deleteUnused(forDelete);
    }

    /**
     * For each id, the in-memory global hologram is removed before its row is deleted. One
     * prepared statement is created per id.
     */
    private static void deleteUnused(List<String> forDelete) {
        final InfiniteShops infiniteShops = InfiniteShops.getInstance();
        connect();
        String delete = "DELETE FROM GlobalHolograms WHERE id = ?";
        for (String s : forDelete) {
            if (infiniteShops.getPlayerLookEntity().getGlobalPackets().get(s) != null)
                infiniteShops.getPlayerLookEntity().removeGlobalHologram(s);
            try {
                PreparedStatement preparedStatement = connection.prepareStatement(delete);
                preparedStatement.setString(1, s);

                preparedStatement.executeUpdate();
                preparedStatement.close();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Block and chunk access is moved onto the main thread through the scheduler, so the callback
     * runs there as well. It receives false when the id does not parse to a location, the world is
     * missing, or the block is not a Container, and true otherwise. The chunk is force-loaded only
     * for the duration of the check.
     */
    private static void checkForContainer(String id, Consumer<Boolean> consumer) {
        final InfiniteShops infiniteShops = InfiniteShops.getInstance();
        Bukkit.getScheduler().runTask(infiniteShops, () -> {
            Location location = LocationUtils.stringToLoc(id);
            if (location == null || location.getWorld() == null) {
                consumer.accept(false);
                return;
            }

            setLoaded(location.getChunk(), true);

            // The chunk is released on both outcomes before the callback runs.
            if (!(location.getBlock().getState() instanceof Container)) {
                setLoaded(location.getChunk(), false);
                consumer.accept(false);
                return;
            }

            setLoaded(location.getChunk(), false);
            consumer.accept(true);
        });
    }

    /**
     * The reflection probe throws NoSuchMethodException on APIs without setForceLoaded. On those
     * servers the flag is passed to chunk.load instead.
     */
    private static void setLoaded(Chunk chunk, boolean loaded) {
        try {
            Chunk.class.getMethod("setForceLoaded", boolean.class);

            chunk.setForceLoaded(loaded);
        } catch (NoSuchMethodException e) {
            // Servers without setForceLoaded
            chunk.load(loaded);
        }
    }

    /**
     * Stock save every 18000 ticks, the same period as the hologram saver.
     */
    private void tempSaveLimitedStocks() {
        if (tempSaveLimitedStocks != null) tempSaveLimitedStocks.cancel();
        tempSaveLimitedStocks = new BukkitRunnable() {
            @Override
            public void run() {
                if (!infiniteShops.isLoaded()) new BukkitRunnable() {
                    @Override
                    public void run() {
                        tempSaveLimitedStocksTask();
                    }
                }.runTask(infiniteShops);
                else tempSaveLimitedStocksTask();
            }
        }.runTaskTimerAsynchronously(infiniteShops, 18000, 18000);
    }

    /**
     * The network check comes before taking the lock, so no database work is done while sync owns
     * the counters. Otherwise the table is emptied and saveLimitedStocks refills it, so the INSERT
     * OR IGNORE there meets no existing rows.
     */
    private void tempSaveLimitedStocksTask() {
        if (isNetworkActive()) return; // The network owns the counters; don't clobber them with local state.
        synchronized (DB_LOCK) {
            connect();
            String select = "SELECT * FROM LimitedStock";
            String delete = "DELETE FROM LimitedStock";
            try {
                PreparedStatement selectStatement = connection.prepareStatement(select);
                boolean shouldDelete = selectStatement.executeQuery().next();
                selectStatement.close();

                if (shouldDelete) {
                    PreparedStatement preparedStatement = connection.prepareStatement(delete);
                    preparedStatement.executeUpdate();
                    preparedStatement.close();
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            saveLimitedStocks();
        }
    }

    /**
     * Sell stock is saved far more often than buy stock: every 400 ticks, which is 20 seconds at
     * 20 ticks per second.
     */
    private void tempSaveLimitedSellStock() {
        if (tempSaveLimitedSellStock != null) tempSaveLimitedSellStock.cancel();
        tempSaveLimitedSellStock = new BukkitRunnable() {
            @Override
            public void run() {
                if (!infiniteShops.isLoaded()) new BukkitRunnable() {
                    @Override
                    public void run() {
                        tempSaveLimitedSellStockTask();
                    }
                }.runTask(infiniteShops);
                else tempSaveLimitedSellStockTask();
            }
        }.runTaskTimerAsynchronously(infiniteShops, 400, 400);
    }

    /**
     * Same wipe-and-rewrite sequence as tempSaveLimitedStocksTask, against the LimitedSell table.
     */
    private void tempSaveLimitedSellStockTask() {
        if (isNetworkActive()) return; // The network owns the counters; don't clobber them with local state.
        synchronized (DB_LOCK) {
            connect();
            String select = "SELECT * FROM LimitedSell";
            String delete = "DELETE FROM LimitedSell";
            try {
                PreparedStatement selectStatement = connection.prepareStatement(select);
                boolean shouldDelete = selectStatement.executeQuery().next();
                selectStatement.close();

                if (shouldDelete) {
                    PreparedStatement preparedStatement = connection.prepareStatement(delete);
                    preparedStatement.executeUpdate();
                    preparedStatement.close();
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            saveLimitedSellStocks();
        }
    }

    /**
     * The SQLite JDBC driver is loaded by class name, then a connection is opened to PluginData.db
     * inside the plugin's data folder. Failures surface as unchecked RuntimeExceptions.
     */
    private static void connect() {
        try {
            if (connection == null || connection.isClosed()) {
                Class.forName("org.sqlite.JDBC");
                connection = DriverManager.getConnection("jdbc:sqlite:" + InfiniteShops.getInstance().getDataFolder().getAbsolutePath() + "/PluginData.db");
            }
        } catch (SQLException | ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Order: record the network flag, stop the refresh timer, close the sync, then close SQL. A
     * later connect() from any save method reopens the SQL connection, but the stock savers return
     * early when the flag is set.
     */
    public void closeConnection() {
        // Remember that the network was active so the shutdown saves don't write local counters.
        if (isNetworkActive()) networkActiveAtClose = true;
        if (networkRefresh != null) {
            networkRefresh.cancel();
            networkRefresh = null;
        }
        if (networkStock != null) {
            networkStock.close();
            networkStock = null;
        }
        try {
            if (connection != null && !connection.isClosed()) connection.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates six tables only if they are missing, so existing data survives a restart. SQLite
     * accepts the untyped value and time columns in Multipliers.
     */
    private void initDB() {
        connect();
        try (Statement statement = connection.createStatement()){
            String createTable = "CREATE TABLE IF NOT EXISTS Multipliers (id VARCHAR(255) PRIMARY KEY, value, time)";
            statement.execute(createTable);
            String createPricesTable = "CREATE TABLE IF NOT EXISTS SellBuyHandler (uuid VARCHAR(255) PRIMARY KEY, exp_points INTEGER, exp_levels INTEGER)";
            statement.execute(createPricesTable);
            String createLimitedStockTable = "CREATE TABLE IF NOT EXISTS LimitedStock (id VARCHAR PRIMARY KEY, current_stock INTEGER, current_time LONG)";
            statement.execute(createLimitedStockTable);
            String createLimitedSellStockTable = "CREATE TABLE IF NOT EXISTS LimitedSell (id VARCHAR PRIMARY KEY, current_sell_stock INTEGER, current_sell_time LONG)";
            statement.execute(createLimitedSellStockTable);
            String createDisposalInventoryTable = "CREATE TABLE IF NOT EXISTS DisposalInventory (uuid VARCHAR PRIMARY KEY, inventory STRING, slots STRING)";
            statement.execute(createDisposalInventoryTable);
            String createGlobalHologramsTable = "CREATE TABLE IF NOT EXISTS GlobalHolograms (id VARCHAR PRIMARY KEY, data STRING)";
            statement.execute(createGlobalHologramsTable);

        } catch (SQLException e1) {
            throw new RuntimeException(e1);
        }
    }

    /**
     * Adds to the experience owed to a player, under DB_LOCK. The current value of the chosen
     * column is read first, then the row is updated or a new one is inserted. Example: with
     * exp_points 30 stored, addExp(uuid, 20, false) sets exp_points to 50.
     */
    public void addExp(UUID uuid, int exp, boolean isLevel) {
        synchronized (DB_LOCK) {
            connect();
            boolean isPresent = false;
            int experience = 0;
            String check = "SELECT * FROM SellBuyHandler WHERE uuid = '" + uuid.toString() + "';";
            try (Statement statement = connection.createStatement()) {
                ResultSet resultSet = statement.executeQuery(check);
                if (resultSet.next()) {
                    isPresent = true;
                    experience = resultSet.getInt(isLevel ? "exp_levels" : "exp_points");
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }

            // The flag picks which column the UPDATE touches; the INSERT supplies all three
            // columns by position: uuid, points, levels.
            String prepared = isPresent ? "UPDATE SellBuyHandler SET " + (isLevel ? "exp_levels" : "exp_points") + " = ? WHERE uuid = ?;" : "INSERT INTO SellBuyHandler VALUES(?, ?, ?);";

            try (PreparedStatement preparedStatement = connection.prepareStatement(prepared)) {
                if (isPresent) {
                    preparedStatement.setInt(1, experience + exp);
                    preparedStatement.setString(2, uuid.toString());
                } else {
                    preparedStatement.setString(1, uuid.toString());
                    preparedStatement.setInt(isLevel ? 3 : 2, exp);
                    preparedStatement.setInt(isLevel ? 3 : 2, exp);
                }
                preparedStatement.executeUpdate();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Pays out owed experience, under DB_LOCK. Example: with 50 points and 2 levels owed, a player
     * with 100 total experience at level 5 is set to 150 total experience, then 2 levels are added
     * to the resulting level. The message gets both values as placeholder;value pairs.
     */
    public void giveExp(Player player) {
        synchronized (DB_LOCK) {
            connect();
            boolean isPresent = false;
            int exp_levels = 0;
            int exp_points = 0;
            String check = "SELECT * FROM SellBuyHandler WHERE uuid = '" + player.getUniqueId() + "';";
            try (Statement statement = connection.createStatement()) {
                ResultSet resultSet = statement.executeQuery(check);
                if (resultSet.next()) {
                    isPresent = true;
                    exp_points = resultSet.getInt("exp_points");
                    exp_levels = resultSet.getInt("exp_levels");
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }

            if (isPresent) {
                final ExperienceManager expManager = new ExperienceManager(player);
                expManager.setTotalExperience(exp_points + expManager.getTotalExperience());
                player.setLevel(player.getLevel() + exp_levels);

                Message.sendMessage(player, Message.EXP_GIVEN_FROM_SELL, "%exp_levels%;" + exp_levels, "%exp_points%;" + exp_points);
                // The row is deleted only after payment, so the same amounts are not paid again on
                // the next call.
                String delete = "DELETE FROM SellBuyHandler WHERE uuid = '" + player.getUniqueId() + "';";
                try (PreparedStatement preparedStatement = connection.prepareStatement(delete)) {
                    preparedStatement.executeUpdate();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Returns quietly when no Multipliers manager exists. Row ids are a UUID string followed by
     * "sell" or "buy", as saveMultipliers writes them. A row whose UUID part does not parse throws
     * inside the per-row try, so it is logged and skipped.
     */
    public static void loadMultipliers() {
        final Multipliers multipliers = InfiniteShops.getInstance().getManager(Multipliers.class);
        if (multipliers == null) return;

        connect();
        String select = "SELECT * FROM Multipliers";
        try {
            PreparedStatement preparedStatement = connection.prepareStatement(select);
            ResultSet rs = preparedStatement.executeQuery();

            while (rs.next()) {
                String id = rs.getString(1);
                // One broken row must not abort loading every other row: skip it and keep going.
                try {
                    double value = rs.getDouble(2);
                    int time = rs.getInt(3);

                    // Each row is deleted before it is parsed, so malformed rows are also removed.
                    // Valid ones live only in the manager until saveMultipliers writes them again.
                    String remove = "DELETE FROM Multipliers WHERE id = ?";
                    PreparedStatement delete = connection.prepareStatement(remove);
                    delete.setString(1, id);

                    delete.executeUpdate();
                    delete.close();

                    // Skip rows whose id doesn't end in "sell"/"buy".
                    if (id != null && id.endsWith("sell")) {
                        // Stripping the suffix leaves the UUID string. For example, an id ending
                        // in "sell" yields the UUID text before that suffix.
                        multipliers.addMultiplier(UUID.fromString(id.replace("sell", "")), value, "sell", time);
                    } else if (id != null && id.endsWith("buy")) {
                        multipliers.addMultiplier(UUID.fromString(id.replace("buy", "")), value, "buy", time);
                    } else {
                        ChatUtils.log("&c[InfiniteShops] Skipping malformed Multipliers row id=" + id);
                    }
                } catch (Throwable rowError) {
                    ChatUtils.log("&c[InfiniteShops] Skipping bad Multipliers row id=" + id + ": " + rowError.getMessage());
                }
            }
            preparedStatement.close();
        } catch (SQLException e) {
            // A broken multipliers table must not abort enabling — log it and continue.
            ChatUtils.log("&c[InfiniteShops] Failed to load Multipliers from SQLite (continuing without):");
            e.printStackTrace();
        }
    }

    /**
     * Stores each multiplier's remaining seconds under the id uuid+type. INSERT OR IGNORE leaves
     * any existing row with the same id unchanged.
     */
    public void saveMultipliers() {
        Multipliers multipliers = infiniteShops.getManager(Multipliers.class);
        connect();

        long currentTime = System.currentTimeMillis();

        String insert = "INSERT OR IGNORE INTO Multipliers (id, value, time) VALUES (?,?,?);";
        multipliers.getMultiplierMap().forEach((uuid, multiplierMap) -> multiplierMap.forEach(mw -> {
            // Remaining seconds are the duration minus the time elapsed since the multiplier was
            // recorded, each part divided by 1000 separately. Example: a time of 60000 ms recorded
            // 10000 ms ago gives 60 + (-10) = 50. When 70000 ms have passed, the result is -10 and
            // the entry is skipped.
            int time = (int) ((mw.time() / 1000) + ((mw.currentTime() - currentTime) / 1000));

            // Skip already-expired multipliers so no entry is stored with a negative time.
            if (time < 0) return;

            String id = uuid.toString() + mw.type();
            double value = mw.multiplier();

            try {
                PreparedStatement preparedStatement = connection.prepareStatement(insert);
                preparedStatement.setString(1, id);
                preparedStatement.setDouble(2, value);
                preparedStatement.setInt(3, time);

                preparedStatement.executeUpdate();
                preparedStatement.close();

            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }));
    }

    /**
     * Iterates a copy of the map so that entries added by the async refresh during the loop do not
     * affect it. A null stock is written as 0 and a null time as now. Example: an entry with stock
     * 12 and no time gets 12 and the current milliseconds.
     */
    public void saveLimitedStocks() {
        if (isNetworkActive() || networkActiveAtClose) return; // counters live in the network sync.
        if (limitedStocks.isEmpty()) return; // nothing to write.
        connect();
        String insert = "INSERT OR IGNORE INTO LimitedStock (id, current_stock, current_time) VALUES (?,?,?);";

        new HashMap<>(limitedStocks).forEach((id, limitedStocks) -> {
            long current_time = limitedStocks.currentTime != null ? limitedStocks.currentTime : System.currentTimeMillis();
            int current_stock = limitedStocks.stock != null ? limitedStocks.stock : 0;
            try {
                PreparedStatement preparedStatement = connection.prepareStatement(insert);
                preparedStatement.setString(1, id);
                preparedStatement.setInt(2, current_stock);
                preparedStatement.setLong(3, current_time);
                preparedStatement.executeUpdate();
                preparedStatement.close();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Same rules as saveLimitedStocks, against LimitedSell: copy before iterating, null stock
     * becomes 0, null time becomes now.
     */
    public void saveLimitedSellStocks() {
        if (isNetworkActive() || networkActiveAtClose) return; // counters live in the network sync.
        if (limitedSells.isEmpty()) return; // nothing to write.
        connect();
        String insert = "INSERT OR IGNORE INTO LimitedSell (id, current_sell_stock, current_sell_time) VALUES (?,?,?);";

        new HashMap<>(limitedSells).forEach((id, limitedSell) -> {
            long current_sell_time = limitedSell.currentTime != null ? limitedSell.currentTime : System.currentTimeMillis();
            int current_sell_stock = limitedSell.sellStock != null ? limitedSell.sellStock : 0;
            try {
                PreparedStatement preparedStatement = connection.prepareStatement(insert);
                preparedStatement.setString(1, id);
                preparedStatement.setInt(2, current_sell_stock);
                preparedStatement.setLong(3, current_sell_time);
                preparedStatement.executeUpdate();
                preparedStatement.close();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Static. Each non-empty disposal inventory is stored as its non-null items in slot order plus
     * the list of their slots. Example: items in slots 0 and 5 give a two-element array and the
     * slot text "[0, 5]". Empty inventories are skipped, so the slot list written is never empty.
     */
    public static void saveDisposalInventories() {
        final InfiniteShops infiniteShops = InfiniteShops.getInstance();

        if (infiniteShops.getManager(SignShopDisposal.class).getDisposalInventories().isEmpty()) return;
        connect();
        String insert = "INSERT OR IGNORE INTO DisposalInventory (uuid, inventory, slots) VALUES (?,?,?);";
        infiniteShops.getManager(SignShopDisposal.class).getDisposalInventories().forEach((uuid, inventory) -> {

            if (inventory.isEmpty()) return;
            // Sized to the count of non-null items, so currentSerialized stays within the array
            // while the loop fills it.
            ItemStack[] itemStacks = new ItemStack[(int) Arrays.stream(inventory.getContents()).filter(Objects::nonNull).count()];
            int currentSerialized = 0;
            List<Integer> slots = new ArrayList<>();
            for (int i = 0; i < inventory.getSize(); i++) {
                if (inventory.getItem(i) != null) {
                    itemStacks[currentSerialized] = inventory.getItem(i);
                    currentSerialized++;
                    slots.add(i);
                }
            }
            String inventorySlots = Arrays.toString(slots.toArray());
            String itemsInventory = Encrypt.itemStackArrayToBase64(itemStacks);
            try {
                PreparedStatement preparedStatement = connection.prepareStatement(insert);
                preparedStatement.setString(1, uuid.toString());
                preparedStatement.setString(2, itemsInventory);
                preparedStatement.setString(3, inventorySlots);

                preparedStatement.executeUpdate();
                preparedStatement.close();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }

        });
    }

    /**
     * For each hologram id: joins the packet strings with the separator and collects distinct
     * entity ids. It sends an entity-destroy packet for those ids to every online player, then
     * updates the row if it exists or inserts it. Example: three packets with entity ids 7, 7 and
     * 8 give the data "a---+++---b---+++---c" and the ids [7, 8].
     */
    public void saveGlobalHolograms() {
        connect();
        String insert = "INSERT OR IGNORE INTO GlobalHolograms (id, data) VALUES (?,?);";
        String update = "UPDATE GlobalHolograms SET data = ? WHERE id = ?;";
        // Iterate all global hologram packet lists (id -> List<ProtocolPacketWrapper>).
        infiniteShops.getPlayerLookEntity().getGlobalPackets().forEach((id, list) -> {
            StringBuilder data = new StringBuilder();
            List<Integer> holo = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                data.append(list.get(i).toString());
                // No separator is appended after the last packet, so a list with one packet is
                // stored without any separator.
                if (i < list.size() - 1) data.append("---+++---");
                if (!holo.contains(list.get(i).getEntityId())) holo.add(list.get(i).getEntityId());
            }

            PacketContainer packet = infiniteShops.getProtocolManager().createPacket(PacketType.Play.Server.ENTITY_DESTROY);

            // The packet's first field holds an int[] before 1.17 and a fastutil IntList from 1.17
            // on. Writing the wrong type fails at runtime.
            if (!MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_17_R1)) {
                // Before 1.17: plain int array.
                int[] intArr = new int[holo.size()];
                for (int i = 0; i < holo.size(); i++) {
                    intArr[i] = holo.get(i);
                }
                packet.getModifier().write(0, intArr);
            } else {
                // 1.17+.
                int[] ids = holo.stream().mapToInt(Integer::intValue).toArray();
                IntList intArr = IntList.of(ids);
                packet.getModifier().write(0, intArr);
            }

            Bukkit.getOnlinePlayers().forEach((player) -> {
                infiniteShops.getProtocolManager().sendServerPacket(player, packet);
            });

            // An existing row gets its data replaced, because the INSERT OR IGNORE above would
            // leave it untouched.
            if (exists(id)) {
                try {
                    PreparedStatement preparedStatement = connection.prepareStatement(update);
                    preparedStatement.setString(1, data.toString());
                    preparedStatement.setString(2, id);

                    preparedStatement.executeUpdate();
                    preparedStatement.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            } else {
                try {
                    PreparedStatement preparedStatement = connection.prepareStatement(insert);
                    preparedStatement.setString(1, id);
                    preparedStatement.setString(2, data.toString());

                    preparedStatement.executeUpdate();
                    preparedStatement.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Returns false on a query error as well as when no row matches, so the caller then takes the
     * insert path.
     */
    private static boolean exists(String id) {
        connect();
        String select = "SELECT * FROM GlobalHolograms WHERE id = ?;";
        try {
            PreparedStatement statement = connection.prepareStatement(select);
            statement.setString(1, id);
            boolean exists = statement.executeQuery().next();
            statement.close();
            return exists;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Static. Example row: slot text "[0, 5]" has its brackets and spaces removed to give "0,5",
     * which splits into slots 0 and 5; item i of the decoded array goes into slot i. The parse
     * needs at least one slot, which holds for rows written by saveDisposalInventories. The whole
     * table is deleted only after every row has been applied.
     */
    public static void loadDisposalInventories() {
        connect();

        String select = "SELECT * FROM DisposalInventory";
        String delete = "DELETE FROM DisposalInventory";

        try {
            PreparedStatement preparedStatement = connection.prepareStatement(select);
            ResultSet rs = preparedStatement.executeQuery();

            while (rs.next()) {
                UUID uuid = UUID.fromString(rs.getString(1));
                ItemStack[] itemStacks = Encrypt.itemStackArrayFromBase64(rs.getString(2));
                List<Integer> slots = new ArrayList<>();
                String slotsData = rs.getString(3).replace("[", "").replace("]", "").replace(" ", "");
                String[] split = slotsData.split(",");
                Arrays.stream(split).forEach(s -> {
                    slots.add(Integer.parseInt(s));
                });
                Inventory disposal = InfiniteShops.getInstance().getManager(SignShopDisposal.class).getDisposal(uuid);
                for (int i = 0; i < slots.size(); i++) {
                    disposal.setItem(slots.get(i), itemStacks[i]);
                }
            }
            preparedStatement.close();

            PreparedStatement deleteStatement = connection.prepareStatement(delete);
            deleteStatement.executeUpdate();
            deleteStatement.close();
        } catch (SQLException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Moves every row into the map, deleting each one as it is read, so the stock lives only in
     * memory until the next save. A time stored as 0 is loaded as 0, not as null.
     */
    public void loadLimitedStocks() {
        connect();
        String select = "SELECT * FROM LimitedStock";
        try {
            PreparedStatement preparedStatement = connection.prepareStatement(select);
            ResultSet rs = preparedStatement.executeQuery();

            while (rs.next()) {
                String id = rs.getString(1);
                int stock = rs.getInt(2);
                long time = rs.getLong(3);

                String delete = "DELETE FROM LimitedStock WHERE id = ?";
                PreparedStatement deleteStatement = connection.prepareStatement(delete);
                deleteStatement.setString(1, id);
                deleteStatement.executeUpdate();
                deleteStatement.close();

                limitedStocks.put(id, new LimitedStocks(stock, time));
            }
            preparedStatement.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same load-and-delete pattern as loadLimitedStocks, filling the sell map.
     */
    private void loadLimitedSells() {
        connect();
        String select = "SELECT * FROM LimitedSell";
        try {
            PreparedStatement preparedStatement = connection.prepareStatement(select);
            ResultSet rs = preparedStatement.executeQuery();

            while (rs.next()) {
                String id = rs.getString(1);
                int sellStock = rs.getInt(2);
                long time = rs.getLong(3);

                String delete = "DELETE FROM LimitedSell WHERE id = ?";
                PreparedStatement deleteStatement = connection.prepareStatement(delete);
                deleteStatement.setString(1, id);
                deleteStatement.executeUpdate();
                deleteStatement.close();

                limitedSells.put(id, new LimitedSell(sellStock, time));
            }
            preparedStatement.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces the stock amount and keeps the existing time; a new id gets a null time.
     * notifyDestroyShop is called with the id after each change.
     */
    public void addItemsToStock(String id, Integer amount) {
        LimitedStocks limited = limitedStocks.getOrDefault(id, null);
        if (limited == null) limitedStocks.put(id, new LimitedStocks(amount, null));
        else limitedStocks.put(id, new LimitedStocks(amount, limited.currentTime));
        infiniteShops.getPlayerLookEntity().notifyDestroyShop(id);
    }

    /**
     * Same as addItemsToStock, against the sell map.
     */
    public void addItemsToLimitedSell(String id, Integer amount) {
        LimitedSell limitedSell = limitedSells.getOrDefault(id, null);
        if (limitedSell == null) limitedSells.put(id, new LimitedSell(amount, null));
        else limitedSells.put(id, new LimitedSell(amount, limitedSell.currentTime));
        infiniteShops.getPlayerLookEntity().notifyDestroyShop(id);
    }

    /**
     * Returns null both when the id has no entry and when only a time has been set for it.
     */
    @Nullable
    public Integer getItemsFromStock(String id) {
        LimitedStocks limited = limitedStocks.getOrDefault(id, null);
        if (limited == null) return null;
        return limited.stock != null ? limited.stock : null;
    }

    @Nullable
    public Integer getItemsFromLimitedStock(String id) {
        LimitedSell limitedSell = limitedSells.getOrDefault(id, null);
        if (limitedSell == null) return null;
        return limitedSell.sellStock != null ? limitedSell.sellStock : null;
    }

    /**
     * Replaces the time and keeps the existing stock; a new id gets a null stock, which the
     * getters report as null and the savers write as 0.
     */
    public void addTime(String id, Long time) {
        LimitedStocks limited = limitedStocks.getOrDefault(id, null);
        if (limited == null) limitedStocks.put(id, new LimitedStocks(null, time));
        else limitedStocks.put(id, new LimitedStocks(limited.stock, time));
    }

    /**
     * Same as addTime, against the sell map.
     */
    public void addSellTime(String id, Long time) {
        LimitedSell limitedSell = limitedSells.getOrDefault(id, null);
        if (limitedSell == null) limitedSells.put(id, new LimitedSell(null, time));
        else limitedSells.put(id, new LimitedSell(limitedSell.sellStock, time));
    }

    /**
     * Returns null when the id has no entry or when only a stock has been set for it.
     */
    @Nullable
    public Long getTime(String id) {
        LimitedStocks limited = limitedStocks.getOrDefault(id, null);
        if (limited == null) return null;
        return limited.currentTime != null ? limited.currentTime : null;
    }

    @Nullable
    public Long getSellTime(String id) {
        LimitedSell limitedSell = limitedSells.getOrDefault(id, null);
        if (limitedSell == null) return null;
        return limitedSell.currentTime != null ? limitedSell.currentTime : null;
    }

    // Either field may be null while only the stock or only the time has been set.
    @Nullable
    private static class LimitedStocks {
        @Nullable
        public Integer stock;
        @Nullable
        public Long currentTime;

        public LimitedStocks(@Nullable Integer stock, @Nullable Long currentTime) {
            this.stock = stock;
            this.currentTime = currentTime;
        }
    }

    /**
     * Same shape as LimitedStocks, holding the sell counter and its time.
     */
    @Nullable
    private static class LimitedSell {
        @Nullable
        public Integer sellStock;
        @Nullable
        public Long currentTime;

        public LimitedSell(@Nullable Integer sellStock, @Nullable Long currentTime) {
            this.sellStock = sellStock;
            this.currentTime = currentTime;
        }
    }
}
