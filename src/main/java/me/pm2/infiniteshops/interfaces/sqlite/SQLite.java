/*
 * Wraps one SQLite connection with helpers that create tables, read a row matched on one column,
 * and upsert values. Each operation first checks the connection. If it is closed, most of them go
 * through retry, which reopens the connection and re-runs the same call. Retries share an attempts
 * counter and stop after ten tries. Table and column names are joined into the SQL text, while
 * match values are bound as parameters. Failures are logged or printed and become null or no-ops
 * rather than thrown exceptions.
 */
package me.pm2.infiniteshops.interfaces.sqlite;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import me.pm2.infiniteshops.InfiniteShops;

public class SQLite {

	private final SQLiteConnection connection;
	private final InfiniteShops instance;
	/**
	 * Counts reopen attempts across all methods. It is reset to zero only when one of the get
	 * methods finds the connection open.
	 */
	private int attempts = 0;

	public SQLite(InfiniteShops instance, String databaseName) {
		this.instance = instance;
		this.connection = new SQLiteConnection(instance, databaseName);

	}

    public InfiniteShops getInstance() {
        return instance;
    }

    /**
     * Returns the value of column sec from the first matching row as a String. It returns null
     * when no row matches, on any exception (a null column value makes toString throw, which is
     * caught here), or when retries run out.
     */
    public Object get(String table, String where, String where_result, String sec) {
        instance.getDebugUtils().log("get() - CALL : Object", this.getClass(), false);
        if (this.connection.isOpen()) {
            try {
                attempts = 0;
                java.sql.PreparedStatement ps = this.connection.get().prepareStatement("SELECT * FROM " + table + " WHERE " + where + " = ?;");
                ps.setString(1, where_result);
                ResultSet rs = ps.executeQuery();
                if (!rs.next()) {
                    return null;
                }
                return rs.getObject(sec).toString();
            } catch (Exception e) {
                instance.getDebugUtils().log("get() - Exception", this.getClass());
                return null;
            }
        } else {
            // The one-element array lets the lambda store the recursive result, since locals
            // captured by a lambda must be effectively final.
            Object[] result = new Object[1];
            retry(() -> result[0] = get(table, where, where_result, sec));
            return result[0];
        }
    }

    /**
     * Returns the ResultSet already moved to the first matching row, so callers read columns
     * directly. Calling next() first would skip that row. Neither ps nor rs is closed here, so the
     * result stays readable after return.
     */
    public ResultSet get(String table, String where, String where_result) {
        instance.getDebugUtils().log("get() - CALL : ResultSet", this.getClass());
        if (this.connection.isOpen()) {
            try {
                attempts = 0;
                java.sql.PreparedStatement ps = this.connection.get().prepareStatement("SELECT * FROM " + table + " WHERE " + where + " = ?;");
                ps.setString(1, where_result);
                ResultSet rs = ps.executeQuery();
                if (!rs.next()) {
                    return null;
                }
                return rs;
            } catch (Exception e) {
                instance.getDebugUtils().log("get() - Exception", this.getClass());
                return null;
            }
        } else {
            ResultSet[] result = new ResultSet[1];
            retry(() -> result[0] = get(table, where, where_result));
            return result[0];
        }
    }

    /**
     * columns and values are placed into the SQL as raw text, so string values must already carry
     * their quotes. SQLite's REPLACE deletes any row that conflicts on a unique key, then inserts.
     * When closed, this method reopens and calls itself directly instead of going through retry
     * and its counter.
     */
    public void replace(String table, String columns, String values) {
        if (this.connection.isOpen()) {
            try {
                String query = "REPLACE INTO " + table + " (" + columns + ") VALUES (" + values + ")";
                this.connection.get().prepareStatement(query).executeUpdate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            this.connection.open();
            replace(table, columns, values);
        }
    }

	/**
	 * Upserts one column. It finds the row where set_where equals where_value, then updates
	 * set_path on that row or inserts a row holding just those two columns. For example,
	 * write("t","uuid","a1","coins","5") sets coins to 5 on row a1, or inserts (a1, 5) if no such
	 * row exists.
	 */
	public void write(String table, String set_where, String where_value, String set_path, String set_value) {
        instance.getDebugUtils().log("write() - CALL", this.getClass(), true);
		if(connection.isOpen()) {
			try {
				// buscamos el registro cuya columna set_where
				// coincide con where_value
	            PreparedStatement check = connection.get().prepareStatement("SELECT * FROM " + table + " WHERE " + set_where + " = ?;");
				check.setString(1, where_value);
				ResultSet rs = check.executeQuery();
				// si existe lo actualizamos
                if (rs.next()) {
                    // If several rows share the key, every one of them is updated.
                    PreparedStatement update = connection.get().prepareStatement("UPDATE " + table + " SET " + set_path + " = ?" + " WHERE " + set_where + " = ?;");
                    update.setString(1, set_value);
                    update.setString(2, where_value);
                    update.executeUpdate();
                // si no existe lo insertamos
                } else {
                    PreparedStatement insert = connection.get().prepareStatement("INSERT INTO " + table + " (" + set_where + ", " + set_path + ") VALUES (?, ?);");
                    insert.setString(1, where_value);
                    insert.setString(2, set_value);
                    insert.executeUpdate();
                }
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			retry(() -> write(table, set_where, where_value, set_path, set_value));

		}
	}

    /**
     * Creates the table from the caller's column definition if it is missing. With uniqueUuid set,
     * it also adds a unique index on a uuid column, which gives REPLACE INTO a key to conflict on.
     */
    public void create(String table, String format, boolean uniqueUuid) {
        instance.getDebugUtils().log("create() - CALL", this.getClass());
        if (this.connection.isOpen()) {
            try {
                long curTime = System.currentTimeMillis();
                String createQuery = "CREATE TABLE IF NOT EXISTS " + table + " (" + format + ")";
                this.connection.get().prepareStatement(createQuery).executeUpdate();
                if (uniqueUuid) {
                    // Index errors are swallowed so the table still counts as ready. Examples are
                    // a table with no uuid column, or duplicate uuids already stored.
                    try {
                        String uniqueQuery = "CREATE UNIQUE INDEX IF NOT EXISTS idx_uuid ON " + table + "(uuid)";
                        this.connection.get().prepareStatement(uniqueQuery).executeUpdate();
                    } catch (Exception ignored) {
                    }
                }
                instance.getDebugUtils().log("create() - Table ready in " + (System.currentTimeMillis() - curTime) + "ms", this.getClass());
            } catch (Exception e) {
                instance.getDebugUtils().log("create() - Exception", this.getClass());
                e.printStackTrace();
            }
        } else {
            retry(() -> create(table, format, uniqueUuid));
        }
    }

	public SQLiteConnection getConnection() {
		return connection;
	}

    /**
     * Reopens the connection and runs the task on the same thread. The task re-calls the original
     * method, which re-enters here if the connection is still closed. Attempts 1 through 10 run;
     * the 11th only logs, so get callers then receive null.
     */
    private void retry(Runnable task){
        attempts++;
        if(attempts<=10) {
            connection.open();
            task.run();
        }else{
            instance.getDebugUtils().log("SQLite - Retry limit reached", this.getClass());
        }
    }

}
