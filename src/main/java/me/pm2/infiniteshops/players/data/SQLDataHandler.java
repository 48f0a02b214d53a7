/*
 * Stores player records in the asPlayerStats table of a MySQL database, one row per UUID, with
 * connection details taken from the plugin's SQL file. load creates the table if needed and turns
 * each row into a PlayerDataManager registered with the PlayerManager. get and write work on those
 * in-memory records, and saveAll replaces each player's row. When the shopper rank feature is off,
 * the shopper columns read at load are kept in a side map so that saveAll writes them back instead
 * of dropping them. The PlayerManager must be set through setDataManager before load or saveAll.
 */
package me.pm2.infiniteshops.players.data;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.interfaces.sql.SQL;
import me.pm2.infiniteshops.players.PlayerDataManager;
import me.pm2.infiniteshops.shopper_rank.ShopperPlayer;
import me.pm2.infiniteshops.shopper_rank.ShopperRankStoredData;
import me.pm2.infiniteshops.utils.feature.Features;

public class SQLDataHandler extends DataHandler {

    private static final String TABLE = "asPlayerStats";
    /**
     * The database.ip, name, port, username and password settings are read from the SQL file when
     * the handler is built.
     */
    private final SQL sql = new SQL(
            instance,
            instance.getFileHandlers().getSqlFile().get().getString("database.ip"),
            instance.getFileHandlers().getSqlFile().get().getString("database.name"),
            instance.getFileHandlers().getSqlFile().get().getString("database.port"),
            instance.getFileHandlers().getSqlFile().get().getString("database.username"),
            instance.getFileHandlers().getSqlFile().get().getString("database.password")
    );

    /**
     * The field is static, so it is shared by all instances and reports true once any
     * SQLDataHandler has been constructed. No shown code sets it back to false.
     */
    private static boolean isLoaded;

    public SQLDataHandler() {
        isLoaded = true;
    }

    /**
     * This map is only filled when the shopper rank module is not enabled, because otherwise, it is useless.
     * It keeps the shopper rank data read from the table, so it is saved back unchanged.
     */
    private final Map<UUID, ShopperRankStoredData> map = new HashMap<>();

    @Override
    public boolean load() {
        try {
            // Creates one row per player, keyed by the 36-character UUID text.
            sql.create(TABLE, "uuid VARCHAR(36) PRIMARY KEY, history TEXT, points INT, shopper_rank TEXT, shopper_level INT, shopper_points INT", true);

            ResultSet set = sql.getConnection().get().prepareStatement("SELECT * FROM " + TABLE).executeQuery();
            while (set.next()) {
                // A malformed uuid throws here and is caught by the outer catch. Loading stops at
                // that row and returns false, and the rows set before it stay in the map.
                UUID uuid = UUID.fromString(set.getString("uuid"));
                String history = set.getString("history");
                int points = set.getInt("points");

                PlayerDataManager data = new PlayerDataManager(uuid);

                if (Features.SHOPPER_RANK.getValue() && InfiniteShops.getInstance().getFeatureManager().containFeature("shopper-rank")) {
                    String shopperRank = set.getString("shopper_rank");
                    // getInt yields 0 for a SQL NULL, so a row stored without shopper values loads
                    // as level 0 and 0 points.
                    int shopperLevel = set.getInt("shopper_level");
                    int shopperPoints = set.getInt("shopper_points");

                    ShopperPlayer shopperPlayer = data.getShopperPlayer();
                    shopperPlayer.setShopperRankId(shopperRank);
                    shopperPlayer.setCurrentLevel(shopperLevel);
                    shopperPlayer.setCurrentPoints(shopperPoints);

                } else { // We have to store these values in memory, when the shopper rank module is not loaded
                    String shopperRank = set.getString("shopper_rank");
                    int shopperLevel = set.getInt("shopper_level");
                    int shopperPoints = set.getInt("shopper_points");

                    // The values are kept per UUID so that saveAll can write the same rank, level
                    // and points back.
                    ShopperRankStoredData srsd = new ShopperRankStoredData(shopperRank, shopperLevel, shopperPoints);
                    map.put(uuid, srsd);

                }

                data.setPoints(points);
                data.setHistory(history);
                // Replaces any record the map already held for this UUID.
                dataManager.set(uuid, data);
            }

            instance.getDebugUtils().log("SQLDataHandler - Loaded player data: " + dataManager.getDataMap().size(), getClass());
            return true;
        } catch (Exception e) {
            instance.getDebugUtils().log("SQLDataHandler - Failed to load data!", getClass());
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void saveAll() {
        boolean shopperRankEnabled = Features.SHOPPER_RANK.getValue() && InfiniteShops.getInstance().getFeatureManager().containFeature("shopper-rank");
        // This is computed even when the feature is on, because the fallback below is built for
        // every player.
        String start = InfiniteShops.getInstance().
                getSettings().
                getConfigValue("shopper_ranks.start_rank", String.class)
                .toString();

        for (PlayerDataManager data : dataManager.getAll()) {
            // A player with no loaded row, such as one first seen after load, gets the start rank
            // with level -1 and 0 points. With the feature on, this fallback is not used.
            ShopperRankStoredData srsd = map.getOrDefault(data.getUuid(), new ShopperRankStoredData(start, -1, 0));

            try {
                // Every value, numbers included, is sent inside quotes, and history and rank pass
                // through escape first.
                sql.replace(TABLE, "uuid, history, points, shopper_rank, shopper_level, shopper_points",
                        "'" + data.getUuid() + "', '" + escape(data.getHistory()) + "', '" + data.getPoints() + "', '" +
                                escape(shopperRankEnabled ? data.getShopperPlayer().getShopperRankId() : srsd.rank()) + "', '" +
                                (shopperRankEnabled ? data.getShopperPlayer().getCurrentLevel() : srsd.level()) + "', '" +
                                (shopperRankEnabled ? data.getShopperPlayer().getCurrentPoints() : srsd.points()) + "'");
            } catch (Exception e) {
                // A failed row is logged and the loop continues, so one bad player does not stop
                // the others from being saved.
                instance.getDebugUtils().log("SQLDataHandler - Failed to save data for " + data.getUuid(), getClass());
                e.printStackTrace();
            }
        }

        instance.getDebugUtils().log("SQLDataHandler - Saved all player data", getClass());
    }

    // Escapes backslashes and single quotes so a value can't break out of the MySQL string literal
    private static String escape(String value) {
        // For example, it's becomes it''s and a\b becomes a\\b.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public Object get(UUID identifier, String value) {
        // As in the flat-file handler, an unknown UUID gets a new record from this lookup.
        PlayerDataManager data = dataManager.getPlayerData(identifier);
        if (data == null) return null;

        Object returnData;

        // Keys are matched case-insensitively, and unknown keys return null. The shopper keys rely
        // on the ShopperPlayer, which exists only when the feature is enabled.
        switch (value.toLowerCase()) {
            case "history": returnData = data.getHistory(); break;
            case "points": returnData = data.getPoints(); break;
            case "shopper_rank": returnData = data.getShopperPlayer().getShopperRankId(); break;
            case "shopper_level": returnData = data.getShopperPlayer().getCurrentLevel(); break;
            case "shopper_points": returnData = data.getShopperPlayer().getCurrentPoints(); break;
            default: returnData = null;
        }

        return returnData;
    }

    @Override
    public void write(UUID identifier, String value, String toWrite) {
        // Updates memory only; the database changes at the next saveAll.
        PlayerDataManager data = dataManager.getPlayerData(identifier);
        if (data == null) return;

        switch (value.toLowerCase()) {
            case "history":
                data.setHistory(toWrite);
                break;
            case "points":
                // A non-numeric value leaves the previous number in place.
                try {
                    data.setPoints(Integer.parseInt(toWrite));
                } catch (NumberFormatException ignored) {}
                break;
            case "shopper_rank":
                data.getShopperPlayer().setShopperRankId(toWrite);
                break;
            case "shopper_level":
                try {
                    data.getShopperPlayer().setCurrentLevel(Integer.parseInt(toWrite));
                } catch (NumberFormatException ignored) {}
                break;
            case "shopper_points":
                try {
                    data.getShopperPlayer().setCurrentPoints(Integer.parseInt(toWrite));
                } catch (NumberFormatException ignored) {}
                break;
        }
    }

    @Override
    public boolean hasDataPath() {
        // The table is created by load, so this handler always reports a data path.
        return true;
    }

    @Override
    public boolean hasDataValue(String value) {
        List<String> values = Arrays.asList("history", "points", "shopper_rank", "shopper_level", "shopper_points");
        // Uses an exact, case-sensitive match against the five column names. "points" gives true
        // but "Points" gives false, unlike get and write, which lower-case the key.
        return values.contains(value);
    }

    public static boolean isLoaded() {
        return isLoaded;
    }

}
