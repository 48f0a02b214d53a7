package me.pm2.infiniteshops.interfaces.sql;

import java.sql.PreparedStatement;

import me.pm2.infiniteshops.InfiniteShops;

/**
 * The MySQL twin of SQLite, used for player data when store-data is MYSQL. The connection is
 * opened again once when a call finds it closed.
 */
public class SQL {

    private final SQLConnection connection;
    private final InfiniteShops instance;

    public SQL(InfiniteShops instance, String ip, String dbName, String port, String user, String password) {
        this.instance = instance;
        // The URL is built the same way as NetworkDb's, including its timeouts.
        this.connection = new SQLConnection(instance,
                "jdbc:mysql://" + ip + ":" + port + "/" + dbName
                        + "?useSSL=false&connectTimeout=5000&socketTimeout=15000",
                user, password);
    }

    /**
     * With uniqueUuid a unique index on the uuid column is added; on later starts the index exists
     * already and that error is ignored.
     */
    public void create(String table, String columns, boolean uniqueUuid) {
        instance.getDebugUtils().log("create() - CALL", this.getClass());
        // If the connection is closed it is opened again once; when that fails the table is not
        // created and only the open failure is logged.
        if (!this.connection.isOpen() && !this.connection.open()) {
            return;
        }
        try (PreparedStatement ps = this.connection.get().prepareStatement("CREATE TABLE IF NOT EXISTS " + table + " (" + columns + ")")) {
            ps.executeUpdate();
        } catch (Exception e) {
            instance.getDebugUtils().log("create() - Exception", this.getClass());
            e.printStackTrace();
            // Without the table the index can't be made, so that step is skipped.
            return;
        }
        if (uniqueUuid) {
            // The index name is fixed as idx_uuid for every table, and any error of this statement
            // is dropped, not only the one for an existing index.
            try (PreparedStatement ps = this.connection.get().prepareStatement("CREATE UNIQUE INDEX idx_uuid ON " + table + " (uuid)")) {
                ps.executeUpdate();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * values is the caller's ready VALUES list, already quoted and escaped (SQLDataHandler).
     */
    public void replace(String table, String columns, String values) {
        if (!this.connection.isOpen() && !this.connection.open()) {
            return;
        }
        // With the unique uuid index, MySQL's REPLACE deletes the row holding the same uuid before
        // inserting, so each player keeps one row.
        try (PreparedStatement ps = this.connection.get().prepareStatement("REPLACE INTO " + table + " (" + columns + ") VALUES (" + values + ")")) {
            ps.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public SQLConnection getConnection() {
        return connection;
    }

}
