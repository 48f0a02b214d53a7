package me.pm2.infiniteshops.storage.network;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.utils.ChatUtils;

/**
 * Cross-server ("network") limited-stock counters backed by a MySQL database (configured in
 * SQL.yml), so limited stock is shared across every server on the network.
 *
 * Decrements are guarded in a single UPDATE statement, so stock can never go below zero even
 * under cross-server concurrency. If MySQL is unreachable, operations return {@link #DB_ERROR}.
 */
public final class NetworkStock {

    /** Sentinel: shop really is sold out (stock or sell stock at 0). */
    public static final int SOLD_OUT = -1;
    /** Sentinel: the network DB call failed. */
    public static final int DB_ERROR = -2;

    /**
     * These name constants are unused; the statements below spell the table names out.
     */
    private static final String STOCK = "network_stock";
    private static final String SELL = "network_sell";
    private static final String DYN = "network_dynamic_price";
    private static final String DAILY = "network_daily_stock";
    /**
     * One hour in milliseconds; a second reset request within this window does nothing, so several
     * servers asking to reset the same day zero the counter only once.
     */
    private static final long DAILY_RESET_DEDUP_MS = 3600000L;

    private final NetworkDb db;

    public NetworkStock(InfiniteShops plugin) {
        this.db = new NetworkDb(plugin);
        if (db.isAvailable()) {
            createTables();
            ChatUtils.log("[InfiniteShops] network-sync: connected — limited stock is now"
                    + " shared across the network.");
        }
    }

    public boolean isActive() { return db.isAvailable(); }

    public void close() { db.close(); }

    private void createTables() {
        db.update(true, "CREATE TABLE IF NOT EXISTS network_stock ("
                + "id VARCHAR(191) PRIMARY KEY, stock INT NOT NULL, reset_at BIGINT NOT NULL)");
        db.update(true, "CREATE TABLE IF NOT EXISTS network_sell ("
                + "id VARCHAR(191) PRIMARY KEY, sell_stock INT NOT NULL, reset_at BIGINT NOT NULL)");
        // Volume-driven dynamic price modifiers.
        db.update(true, "CREATE TABLE IF NOT EXISTS network_dynamic_price ("
                + "id VARCHAR(191) PRIMARY KEY, buy_increase DOUBLE NOT NULL DEFAULT 0,"
                + " sell_decrease DOUBLE NOT NULL DEFAULT 0, last_update BIGINT NOT NULL)");
        // Daily trade counter checked against a global limit.
        db.update(true, "CREATE TABLE IF NOT EXISTS network_daily_stock ("
                + "id VARCHAR(191) PRIMARY KEY, used INT NOT NULL DEFAULT 0, reset_at BIGINT NOT NULL DEFAULT 0)");
    }

    /**
     * Daily trade count: atomically reserve amount against the global daily limit.
     * Returns true (and counts amount) iff used + amount <= limit. Limit-aware in one statement:
     * the UPDATE only fires while headroom remains, so concurrent buys can never exceed the limit.
     * The rollover happens separately in resetDailyStock.
     */
    public boolean tryDailyConsume(String id, int amount, int globalLimit) {
        // Seeds the row first, because the guarded UPDATE below cannot act on a missing row.
        if (db.update(true,
                "INSERT IGNORE INTO network_daily_stock (id, used, reset_at) VALUES (?, 0, 0)", id) < 0) return false;
        // The limit check and the increment are one statement. Example: with used 8 and a limit of
        // 10, a request for 3 matches no row and returns false, while a request for 2 brings used
        // to 10.
        int affected = db.update(true,
                "UPDATE network_daily_stock SET used = used + ?"
                        + " WHERE id = ? AND used + ? <= ?", amount, id, amount, globalLimit);
        // A database error (-1) also gives false, so a failure is treated as the limit being
        // reached.
        return affected > 0;
    }

    /** Zero the counter, unless it was already reset within the last hour. */
    public void resetDailyStock(String id) {
        // A new row starts with reset_at set to now, so the UPDATE below skips it on its first
        // call.
        db.update(true, "INSERT IGNORE INTO network_daily_stock (id, used, reset_at) VALUES (?, 0, UNIX_TIMESTAMP(NOW(3))*1000)", id);
        db.update(true,
                "UPDATE network_daily_stock SET used = 0, reset_at = UNIX_TIMESTAMP(NOW(3))*1000"
                        + " WHERE id = ? AND UNIX_TIMESTAMP(NOW(3))*1000 - reset_at >= ?",
                id, DAILY_RESET_DEDUP_MS);
    }

    /** Bulk-read daily counters → id -> used. Returns empty if unavailable. */
    public Map<String, Integer> readDaily() {
        Map<String, Integer> out = new HashMap<>();
        Connection c = db.read();
        if (c == null) return out;
        try (PreparedStatement ps = c.prepareStatement("SELECT id, used FROM network_daily_stock");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) out.put(rs.getString(1), rs.getInt(2));
        } catch (SQLException ignored) { }
        return out;
    }

    // ---- dynamic pricing ----

    private static final String NOW = "UNIX_TIMESTAMP(NOW(3))*1000";

    /** Add this trade's buy/sell modifier deltas to the shop's row. */
    public void addDynamic(String id, double buyMod, double sellMod, int resetSeconds) {
        // A stale row is dropped first, so its old sums are not revived. Seeding then adding keeps
        // concurrent first trades from colliding on a missing row; deltas accumulate until the
        // row goes stale.
        cleanupDynamic(resetSeconds);
        if (db.update(true,
                "INSERT IGNORE INTO network_dynamic_price (id, buy_increase, sell_decrease, last_update)"
                        + " VALUES (?, 0, 0, UNIX_TIMESTAMP(NOW(3))*1000)", id) < 0) return;
        db.update(true,
                "UPDATE network_dynamic_price SET buy_increase = buy_increase + ?,"
                        + " sell_decrease = sell_decrease + ?, last_update = UNIX_TIMESTAMP(NOW(3))*1000"
                        + " WHERE id = ?", buyMod, sellMod, id);
    }

    /** Modifiers of rows updated within resetSeconds, keyed by shop id. */
    public Map<String, double[]> readDynamic(int resetSeconds) {
        Map<String, double[]> out = new HashMap<>();
        Connection c = db.read();
        if (c == null) return out;
        // Stale rows are filtered out here as well, so cleanupDynamic is housekeeping and not
        // needed for correct reads.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT id, buy_increase, sell_decrease FROM network_dynamic_price"
                        + " WHERE UNIX_TIMESTAMP(NOW(3))*1000 - last_update < ?")) {
            // Widened to long before multiplying so large second counts do not overflow int.
            ps.setLong(1, (long) resetSeconds * 1000L);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.put(rs.getString(1), new double[]{rs.getDouble(2), rs.getDouble(3)});
            }
        } catch (SQLException ignored) { }
        return out;
    }

    /** Drop rows not updated within resetSeconds (housekeeping). */
    public void cleanupDynamic(int resetSeconds) {
        // Runs over the read connection.
        db.update(false,
                "DELETE FROM network_dynamic_price WHERE UNIX_TIMESTAMP(NOW(3))*1000 - last_update >= ?",
                (long) resetSeconds * 1000L);
    }

    /**
     * Atomically consume `amount` from the shared network stock. Returns the new stock if the
     * player gets the item, {@link #SOLD_OUT} if stock ran out, or {@link #DB_ERROR} if the
     * database call failed. Also performs the reset-after-timer replenishment.
     */
    public int tryConsume(String id, int amount, int defaultStock, int resetSeconds) {
        // Replenish first so the reset boosts the count before we take from it.
        if (replenishStock(id, defaultStock, resetSeconds) == DB_ERROR) return DB_ERROR;

        // The stock >= amount guard in the same UPDATE keeps stock from going negative even under
        // concurrent buys from several servers.
        int affected = db.update(true,
                "UPDATE network_stock SET stock = stock - ? WHERE id = ? AND stock >= ?",
                amount, id, amount);
        // Keeps database failure apart from sold out so a connection problem is never shown to
        // players as an empty shop.
        if (affected < 0) return DB_ERROR;     // MySQL hiccup — do NOT report sold out
        if (affected == 0) return SOLD_OUT;    // genuinely out of stock network-wide

        // The value is re-read in a second statement, so another server's trade in between can
        // change it; a missing value reads as 0.
        Integer remaining = db.queryInt(true, "SELECT stock FROM network_stock WHERE id = ?", id);
        return remaining != null ? remaining : 0;
    }

    /** Seed the row if absent; once resetSeconds has elapsed (or always, without a timer),
     *  set the counter back to defaultStock. Returns 0, or DB_ERROR if seeding failed. */
    private int replenishStock(String id, int defaultStock, int resetSeconds) {
        // Seed the row only if it's missing.
        if (db.update(true,
                "INSERT IGNORE INTO network_stock (id, stock, reset_at) VALUES (?, ?, UNIX_TIMESTAMP(NOW(3))*1000)",
                id, defaultStock) < 0) return DB_ERROR;
        // If the reset window elapsed, top back up.
        if (resetSeconds > 0) {
            // The refill only fires once a whole window has passed since reset_at, and that write
            // also restarts the window.
            db.update(true,
                    "UPDATE network_stock SET stock = ?, reset_at = UNIX_TIMESTAMP(NOW(3))*1000"
                            + " WHERE id = ? AND UNIX_TIMESTAMP(NOW(3))*1000 - reset_at >= ?",
                    defaultStock, id, (long) resetSeconds * 1000L);
        } else {
            // With no timer, stock is set back to the default before every purchase, so each
            // single purchase can take up to defaultStock.
            db.update(true, "UPDATE network_stock SET stock = ? WHERE id = ?", defaultStock, id);
        }
        return 0;
    }

    /** Give `amount` back to the shared stock. */
    public int releaseStock(String id, int amount) {
        // An id with no row updates nothing and still succeeds, so the re-read then gives 0.
        if (db.update(true, "UPDATE network_stock SET stock = stock + ? WHERE id = ?", amount, id) < 0)
            return DB_ERROR;
        Integer remaining = db.queryInt(true, "SELECT stock FROM network_stock WHERE id = ?", id);
        return remaining != null ? remaining : 0;
    }

    /** Add `amount` to the shared stock. Seeds the row if absent. */
    public int addStock(String id, int amount, int defaultStock) {
        // A new row starts at defaultStock and amount is added on top: default 64 plus 10 gives
        // 74.
        if (db.update(true,
                "INSERT IGNORE INTO network_stock (id, stock, reset_at) VALUES (?, ?, UNIX_TIMESTAMP(NOW(3))*1000)",
                id, defaultStock) < 0) return DB_ERROR;
        if (db.update(true, "UPDATE network_stock SET stock = stock + ? WHERE id = ?", amount, id) < 0)
            return DB_ERROR;
        Integer remaining = db.queryInt(true, "SELECT stock FROM network_stock WHERE id = ?", id);
        return remaining != null ? remaining : 0;
    }

    // ---- Limited sell stock ----------------------------------------------------------------
    // Same as tryConsume/addStock but against the network_sell table.

    /**
     * Atomically consume `amount` from the shared SELL stock when a player sells to the shop.
     * Returns the new sell stock, {@link #SOLD_OUT} if it ran out, or {@link #DB_ERROR} if the
     * database call failed. Replenishes on the reset timer first.
     */
    public int trySell(String id, int amount, int sellStock, int resetSeconds) {
        // Same pattern as tryConsume, inlined for network_sell; replenish failures after seeding
        // are ignored.
        if (db.update(true,
                "INSERT IGNORE INTO network_sell (id, sell_stock, reset_at) VALUES (?, ?, UNIX_TIMESTAMP(NOW(3))*1000)",
                id, sellStock) < 0) return DB_ERROR;
        if (resetSeconds > 0) {
            db.update(true,
                    "UPDATE network_sell SET sell_stock = ?, reset_at = UNIX_TIMESTAMP(NOW(3))*1000"
                            + " WHERE id = ? AND UNIX_TIMESTAMP(NOW(3))*1000 - reset_at >= ?",
                    sellStock, id, (long) resetSeconds * 1000L);
        } else {
            db.update(true, "UPDATE network_sell SET sell_stock = ? WHERE id = ?", sellStock, id);
        }

        int affected = db.update(true,
                "UPDATE network_sell SET sell_stock = sell_stock - ? WHERE id = ? AND sell_stock >= ?",
                amount, id, amount);
        if (affected < 0) return DB_ERROR;
        if (affected == 0) return SOLD_OUT;

        Integer remaining = db.queryInt(true, "SELECT sell_stock FROM network_sell WHERE id = ?", id);
        return remaining != null ? remaining : 0;
    }

    /** Add `amount` to the shared sell stock. Seeds the row if absent. */
    public int addSell(String id, int amount, int sellStock) {
        if (db.update(true,
                "INSERT IGNORE INTO network_sell (id, sell_stock, reset_at) VALUES (?, ?, UNIX_TIMESTAMP(NOW(3))*1000)",
                id, sellStock) < 0) return DB_ERROR;
        if (db.update(true, "UPDATE network_sell SET sell_stock = sell_stock + ? WHERE id = ?", amount, id) < 0)
            return DB_ERROR;
        Integer remaining = db.queryInt(true, "SELECT sell_stock FROM network_sell WHERE id = ?", id);
        return remaining != null ? remaining : 0;
    }

    /** Snapshot of the stock table → id -> current stock. Returns empty if unavailable. */
    public Map<String, Integer> readStock() { return readTable("network_stock", "stock"); }

    /** Snapshot of the sell-stock table → id -> current sell stock. See {@link #readStock()}. */
    public Map<String, Integer> readSell() { return readTable("network_sell", "sell_stock"); }

    /**
     * Table and column names are joined into the SQL text, so callers pass only fixed names; a
     * failure returns whatever rows were read so far.
     */
    private Map<String, Integer> readTable(String table, String valueColumn) {
        Map<String, Integer> out = new HashMap<>();
        Connection c = db.read();
        if (c == null) return out;
        try (PreparedStatement ps = c.prepareStatement("SELECT id, " + valueColumn + " FROM " + table);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) out.put(rs.getString(1), rs.getInt(2));
        } catch (SQLException ignored) { }
        return out;
    }
}
