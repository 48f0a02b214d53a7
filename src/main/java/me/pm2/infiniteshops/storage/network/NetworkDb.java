/*
 * Holds two JDBC connections to the MySQL database named in SQL.yml, one for writes and one for
 * reads, and reopens either one on demand when it is closed or stops answering. update and
 * queryInt run a prepared statement on the chosen connection and turn any failure into -1 or null,
 * so callers test return values instead of catching exceptions. Once close runs, or if the first
 * write connection could not be opened, those calls return their failure value.
 */
package me.pm2.infiniteshops.storage.network;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.utils.ChatUtils;

import org.bukkit.configuration.file.YamlConfiguration;

/** A small self-contained JDBC connection holder for the network (limited-stock) store, configured
 * from SQL.yml. If the driver or the database is unreachable the store simply stays unavailable. */
public final class NetworkDb {

    private final String url;
    private final String user;
    private final String pass;

    private Connection writeConn;
    private Connection readConn;
    /**
     * Set at construction and cleared by close. It is volatile so a close on another thread is
     * seen by get.
     */
    private volatile boolean available;
    /**
     * Shared by open and logErr, so only the first connection or query failure is ever logged.
     */
    private boolean warned;

    public NetworkDb(InfiniteShops plugin) {
        YamlConfiguration sql = (YamlConfiguration) plugin.getFileHandlers().getSqlFile().get();
        String host = sql.getString("database.ip");
        String name = sql.getString("database.name");
        String port = sql.getString("database.port");
        this.user = sql.getString("database.username");
        this.pass = sql.getString("database.password");
        // Connect timeout is 5 seconds and socket timeout 15 seconds, both in milliseconds.
        this.url = "jdbc:mysql://" + host + ":" + port + "/" + name
                + "?useSSL=false&connectTimeout=5000&socketTimeout=15000";

        // Load the first JDBC driver that is present
        for (String driver : new String[]{"com.mysql.cj.jdbc.Driver", "com.mysql.jdbc.Driver", "org.mariadb.jdbc.Driver"}) {
            // Loading stops at the first driver class found. If none loads,
            // DriverManager.getConnection fails in open and the store stays unavailable.
            try { Class.forName(driver); break; } catch (Throwable ignored) { }
        }

        writeConn = open();
        // Availability depends only on the write connection. A failed read open leaves readConn
        // null, and get reopens it later.
        this.available = writeConn != null;
        if (available) readConn = open();
    }

    public boolean isAvailable() { return available; }

    /** Connection for writes. */
    public Connection write() { return get(true); }

    /** Connection for reads. */
    public Connection read() { return get(false); }

    /**
     * Returns the affected row count, or -1 when no connection is available or the statement
     * fails.
     */
    public int update(boolean write, String sql, Object... params) {
        Connection conn = get(write);
        if (conn == null) return -1;
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            logErr(e);
            return -1;
        }
    }

    /**
     * Reads column 1 of the first row. Null means no row, no connection, or a failed query.
     */
    public Integer queryInt(boolean write, String sql, Object... params) {
        Connection conn = get(write);
        if (conn == null) return null;
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            }
        } catch (SQLException e) {
            logErr(e);
        }
        return null;
    }

    public void close() {
        // Cleared before the connections are closed so get stops handing them out.
        available = false;
        closeQuietly(writeConn);
        closeQuietly(readConn);
        writeConn = null;
        readConn = null;
    }

    private Connection get(boolean write) {
        if (!available) return null;
        try {
            Connection c = write ? writeConn : readConn;
            // A cached connection is reused only if it is open and answers isValid within 2
            // seconds. Otherwise a newly opened one replaces it in the matching field.
            if (c != null && !c.isClosed() && c.isValid(2)) return c;
            c = open();
            // Re-checks availability in case close ran while open was connecting, so a fresh
            // connection is not cached after shutdown.
            if (!available) { closeQuietly(c); return null; }
            if (write) writeConn = c; else readConn = c;
            return c;
        } catch (SQLException e) {
            // A failure in isClosed or isValid yields null, the same as an unavailable store.
            return null;
        }
    }

    private Connection open() {
        try {
            return DriverManager.getConnection(url, user, pass);
        } catch (Throwable t) {
            if (!warned) {
                warned = true;
                ChatUtils.log("[InfiniteShops] network-sync: could not connect to MySQL ("
                        + t.getMessage() + "). Sync disabled — check SQL.yml credentials and that a"
                        + " MySQL/MariaDB JDBC driver is present.");
            }
            return null;
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        // JDBC parameter indexes start at 1, so params[0] binds to the first '?'.
        for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
    }

    private void logErr(SQLException e) {
        if (!warned) {
            warned = true;
            ChatUtils.log("[InfiniteShops] network-sync: MySQL query failed (" + e.getMessage() + ").");
        }
    }

    private static void closeQuietly(Connection c) {
        try { if (c != null && !c.isClosed()) c.close(); } catch (SQLException ignored) { }
    }
}
