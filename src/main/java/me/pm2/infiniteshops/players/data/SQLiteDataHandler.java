/*
 * Stores player data in an SQLite table with one row per player UUID, holding history, points and
 * three shopper rank columns. load creates the table if it is missing and turns each row into a
 * PlayerDataManager registered with dataManager. When shopper ranks are off, load keeps the rank
 * columns aside in map so that saveAll can write them back unchanged. saveAll writes every
 * registered player, taking the rank fields from the live ShopperPlayer or, when ranks are off,
 * from map or a start-rank default. get and write only read and change loaded objects in memory,
 * so nothing written through them reaches the database until saveAll runs.
 */
package me.pm2.infiniteshops.players.data;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.interfaces.files.FileHandler;
import me.pm2.infiniteshops.interfaces.sqlite.SQLite;
import me.pm2.infiniteshops.players.PlayerDataManager;
import me.pm2.infiniteshops.shopper_rank.ShopperPlayer;
import me.pm2.infiniteshops.shopper_rank.ShopperRankStoredData;
import me.pm2.infiniteshops.utils.feature.Features;

import org.bukkit.configuration.file.FileConfiguration;

public class SQLiteDataHandler extends DataHandler {
    /**
     * Table name, joined directly into each SQL statement below.
     */
    private static final String TABLE = "asPlayerStats";
    private final SQLite sqlite;
    /**
     * Rank values read from rows while shopper ranks are disabled, keyed by UUID, so that saveAll
     * writes them back instead of replacing them with defaults.
     */
    private final Map<UUID, ShopperRankStoredData> map;

    public SQLiteDataHandler() {
        final FileHandler sqlFile = instance.getFileHandlers().getSqlFile();
        final FileConfiguration config = sqlFile.get();

        // Database file name comes from database.name in the SQL config file and falls back to
        // "players.db".
        String dbName = config.getString("database.name", "players.db");

        this.map = new HashMap<>();
        // instance and dataManager are not declared here; they are inherited from DataHandler.
        this.sqlite = new SQLite(instance, dbName);
    }


    @Override
    public boolean load() {
        try {
            // uuid is the primary key, so the table holds at most one row per player.
            this.sqlite.create(TABLE, "uuid TEXT PRIMARY KEY, history TEXT, points INT, shopper_rank TEXT, shopper_level INT, shopper_points INT", true);

            // Reads every stored row; there is no filter or paging.
            ResultSet resultSet = this.sqlite.getConnection().get().prepareStatement("SELECT * FROM " + TABLE).executeQuery();

            while (resultSet.next()) { // Data should still be loaded, even though shopper rank modifications were not done!
                // A uuid cell that is not a valid UUID makes fromString throw, and the catch below
                // then ends the whole load with false.
                UUID uuid = UUID.fromString(resultSet.getString("uuid"));
                String history = resultSet.getString("history");
                int points = resultSet.getInt("points");
                PlayerDataManager data = new PlayerDataManager(uuid);

                // Ranks count as on only when both the feature flag and the feature manager agree;
                // only then are the rank columns applied to the live ShopperPlayer.
                if (Features.SHOPPER_RANK.getValue() && InfiniteShops.getInstance().getFeatureManager().containFeature("shopper-rank")) {
                    // The shopper rank stuff
                    String shopperRank = resultSet.getString("shopper_rank");
                    int shopperLevel = resultSet.getInt("shopper_level");
                    int shopperPoints = resultSet.getInt("shopper_points");

                    ShopperPlayer shopperPlayer = data.getShopperPlayer();

                    // The rank id is set before the level because setCurrentLevel resolves -1
                    // against the current rank. Points go last because setCurrentPoints runs the
                    // rank-up check.
                    shopperPlayer.setShopperRankId(shopperRank);
                    shopperPlayer.setCurrentLevel(shopperLevel);
                    shopperPlayer.setCurrentPoints(shopperPoints);
                } else {
                    String shopperRank = resultSet.getString("shopper_rank");
                    int shopperLevel = resultSet.getInt("shopper_level");
                    int shopperPoints = resultSet.getInt("shopper_points");

                    // With ranks off, the stored values are held as they are and the ShopperPlayer
                    // keeps its constructor defaults.
                    ShopperRankStoredData srsd = new ShopperRankStoredData(shopperRank, shopperLevel, shopperPoints);

                    this.map.put(uuid, srsd);
                }

                // Common data to be loaded whether shopper ranks are disabled or not
                data.setPoints(points);
                data.setHistory(history);

                // The object is registered whichever branch ran, so players are loaded even while
                // ranks are off.
                dataManager.set(uuid, data);
            }
            // Logs the size of the whole data map, not just the number of rows read here.
            instance.getDebugUtils().log("SQLiteDataHandler - Loaded player data: " + dataManager.getDataMap().size(), getClass());
            return true;
        } catch (Exception e) {
            instance.getDebugUtils().log("SQLiteDataHandler - Failed to load data!", getClass());
            e.printStackTrace();
            // Rows handled before the failure stay registered in dataManager.
            return false;
        }
    }


    @Override
    public void saveAll() {
        // Uses the same check as load, evaluated once for the whole save.
        boolean shopperRankEnabled = Features.SHOPPER_RANK.getValue() && InfiniteShops.getInstance().getFeatureManager().containFeature("shopper-rank");

        String start = InfiniteShops.getInstance().getSettings().getConfigValue("shopper_ranks.start_rank", String.class).toString();

        for (PlayerDataManager data : this.dataManager.getAll()) {
            // A player with no stored rank row, such as one added after load, falls back to the
            // start rank with level -1 and 0 points. Level -1 later loads as that rank's first
            // level through setCurrentLevel.
            ShopperRankStoredData srsd = this.map.getOrDefault(data.getUuid(), new ShopperRankStoredData(start, -1, 0));

            // Keeps the stored shopper rank data if shopper ranks are disabled.
            try {
                // Every value is written as a quoted literal; the text values go through escape
                // first.
                this.sqlite.replace(TABLE, "uuid, history, points, shopper_rank, shopper_level, shopper_points", "'" + data.getUuid() + "', '" + escape(data.getHistory()) + "', '" + data.getPoints() + "', '" + escape(shopperRankEnabled ? data.getShopperPlayer().getShopperRankId() : srsd.rank()) + "', '" + (shopperRankEnabled ? data.getShopperPlayer().getCurrentLevel() : srsd.level()) + "', '" + (shopperRankEnabled ? data.getShopperPlayer().getCurrentPoints() : srsd.points()) + "'");
            } catch (Exception e) {
                instance.getDebugUtils().log("SQLiteDataHandler - Failed to save data for " + data.getUuid(), getClass());
                // A failed row is logged and the loop goes on with the remaining players.
                e.printStackTrace();
            }
        }
        instance.getDebugUtils().log("SQLiteDataHandler - Saved all player data", getClass());
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escape(Object value) {
        // String.valueOf turns null into the text "null". For example, O'Neil becomes O''Neil.
        return String.valueOf(value).replace("'", "''");
    }


    /**
     * Gets data from a dynamic data handler by using a desired value.
     *
     * @param identifier data to pull from
     * @param value      of the data to be pulled
     * @return one data value
     */
    @Override
    public Object get(UUID identifier, String value) {
        // Reads only the in-memory object; the database is not queried.
        PlayerDataManager data = this.dataManager.getPlayerData(identifier);

        if (data == null) {
            return null;
        }

        Object returnData;

        // The key is matched in lower case. An unknown key returns null, the same result as an
        // unknown player.
        switch (value.toLowerCase()) {
            case "history" -> returnData = data.getHistory();
            case "points" -> returnData = data.getPoints();
            case "shopper_rank" -> returnData = data.getShopperPlayer().getShopperRankId();
            case "shopper_level" -> returnData = data.getShopperPlayer().getCurrentLevel();
            case "shopper_points" -> returnData = data.getShopperPlayer().getCurrentPoints();
            default -> returnData = null;
        }
        return returnData;
    }


    /**
     * Writes some data to a desired string.
     *
     * @param identifier of the player to write data to
     * @param value      of data to be written to
     * @param toWrite    what to write to the data
     */
    @Override
    public void write(UUID identifier, String value, String toWrite) {
        // Changes apply to the in-memory object only and are stored on the next saveAll.
        PlayerDataManager data = this.dataManager.getPlayerData(identifier);

        if (data == null) {
            return;
        }

        // An unknown key is ignored without any error.
        switch (value.toLowerCase()) {
            case "history" -> data.setHistory(toWrite);
            case "points" -> {
                try {
                    // Text that is not an integer leaves the old value unchanged.
                    data.setPoints(Integer.parseInt(toWrite));
                } catch (NumberFormatException e) {
                }
            }
            case "shopper_rank" -> data.getShopperPlayer().setShopperRankId(toWrite);
            case "shopper_level" -> {
                try {
                    data.getShopperPlayer().setCurrentLevel(Integer.parseInt(toWrite));
                } catch (NumberFormatException e) {
                }
            }
            case "shopper_points" -> {
                try {
                    // setCurrentPoints runs the rank-up check, so writing points can also change
                    // the level or the rank.
                    data.getShopperPlayer().setCurrentPoints(Integer.parseInt(toWrite));
                } catch (NumberFormatException e) {
                }
            }
        }
    }


    @Override
    public boolean hasDataPath() {
        return true;
    }


    @Override
    public boolean hasDataValue(String value) {
        // Matching here is case-sensitive, while get and write lower-case their key first.
        List<String> values = Arrays.asList("history", "points", "shopper_rank", "shopper_level", "shopper_points");
        return values.contains(value);
    }

}
