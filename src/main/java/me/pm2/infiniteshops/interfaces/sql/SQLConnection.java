/*
 * Holds one JDBC connection built from a URL, user and password. The constructor opens it at once,
 * and callers check isOpen and call open again when it reports false. A failed open is logged and
 * returned as false instead of being thrown, so callers can skip their query.
 */
package me.pm2.infiniteshops.interfaces.sql;

import java.sql.Connection;
import java.sql.DriverManager;

import me.pm2.infiniteshops.InfiniteShops;

/**
 * The MySQL twin of SQLiteConnection: holds one JDBC connection to the database named in SQL.yml.
 */
public class SQLConnection {

    private final InfiniteShops instance;
    private final String url;
    private final String user;
    private final String password;
    private Connection connection;

    public SQLConnection(InfiniteShops instance, String url, String user, String password) {
        this.instance = instance;
        this.url = url;
        this.user = user;
        this.password = password;
        open();
    }

    public boolean open() {
        // Connector/J 8, the legacy driver and MariaDB are tried in turn, as NetworkDb does.
        for (String driver : new String[]{"com.mysql.cj.jdbc.Driver", "com.mysql.jdbc.Driver", "org.mariadb.jdbc.Driver"}) {
            // The loop stops at the first driver class that loads. If none loads, getConnection is
            // still tried, since DriverManager can also find drivers registered on the classpath.
            try {
                Class.forName(driver);
                break;
            } catch (Throwable ignored) {
            }
        }
        try {
            // Each successful call puts a new connection in the field, so get returns the
            // connection from the latest open.
            connection = DriverManager.getConnection(url, user, password);
            instance.getDebugUtils().log("SQLConnection - Opened successfully", this.getClass());
            return true;
        } catch (Exception e) {
            instance.getDebugUtils().log("SQLConnection - Failed to open", this.getClass());
            e.printStackTrace();
            return false;
        }
    }

    public Connection get() {
        return connection;
    }

    public boolean isOpen() {
        try {
            // isClosed may throw SQLException, which is taken as not open.
            return connection != null && !connection.isClosed();
        } catch (Exception e) {
            return false;
        }
    }
}
