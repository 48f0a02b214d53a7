/*
 * Owns the JDBC connection to one SQLite file inside the plugin data folder. It adds a .db suffix
 * to the name if needed and opens the connection as soon as it is constructed. open() can be
 * called again to replace the connection. isOpen() reports whether a connection exists and is not
 * closed.
 */
package me.pm2.infiniteshops.interfaces.sqlite;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

import me.pm2.infiniteshops.InfiniteShops;

public class SQLiteConnection {

    private final InfiniteShops instance;
    private final String dbName;
    private Connection connection;

    public SQLiteConnection(InfiniteShops instance, String dbName) {
        this.instance = instance;
        // For example, "shops" becomes "shops.db", while "shops.db" is kept as is.
        this.dbName = dbName.endsWith(".db") ? dbName : dbName + ".db";
        open();
    }

    /**
     * Each call assigns a new Connection without closing the previous one. It returns true on
     * success and false after logging and printing the error. The SQLite driver creates a missing
     * database file itself, so only the parent folders are made here.
     */
    public boolean open() {
        try {
            File dbFile = new File(instance.getDataFolder(), dbName);

            if (!dbFile.exists()) {
                dbFile.getParentFile().mkdirs();
            }

            connection = DriverManager.getConnection(
                    "jdbc:sqlite:" + dbFile.getAbsolutePath()
            );

            instance.getDebugUtils().log(
                    "SQLiteConnection - Opened successfully at " + dbFile.getAbsolutePath(),
                    this.getClass()
            );

            return true;

        } catch (Exception e) {
            instance.getDebugUtils().log(
                    "SQLiteConnection - Failed to open",
                    this.getClass()
            );
            e.printStackTrace();
            return false;
        }
    }

    public Connection get() {
        return connection;
    }

    public boolean isOpen() {
        try {
            // isClosed can throw SQLException, so any exception is treated as not open.
            return connection != null && !connection.isClosed();
        } catch (Exception e) {
            return false;
        }
    }
}
