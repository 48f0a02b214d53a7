/*
 * Stores player records in a YAML file, one top-level section per UUID. Each section holds history
 * and points, plus shopper_rank, shopper_level and shopper_points when the shopper rank feature is
 * on. load copies each section into a new PlayerDataManager and registers it with the
 * PlayerManager. get and write work only on those in-memory records, and saveAll writes them back
 * into the same configuration object and saves the file. Because the configuration is read once
 * and kept, any sections and keys the save does not touch survive unchanged. The PlayerManager
 * must be set through setDataManager before load or saveAll.
 */
package me.pm2.infiniteshops.players.data;

import java.util.Set;
import java.util.UUID;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.interfaces.files.FileHandler;
import me.pm2.infiniteshops.players.PlayerDataManager;
import me.pm2.infiniteshops.shopper_rank.ShopperPlayer;
import me.pm2.infiniteshops.shopper_rank.ShopperRankLoad;
import me.pm2.infiniteshops.utils.feature.Features;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;

public class FlatFileDataHandler extends DataHandler {

    /**
     * instance is a superclass field, initialized before these subclass field initializers run.
     * FILE_NAME is a compile-time constant. Both are therefore ready here despite the declaration
     * order.
     */
    private final FileHandler fileHandler = new FileHandler(instance, FILE_NAME, false, false);
    private final FileConfiguration config = fileHandler.get();
    private static final String FILE_NAME = "PlayerDataStorage.yml";

    @Override
    public boolean load() {
        if (dataManager == null) {
            Bukkit.getLogger().info("DataManager is null for now!");
        }

        try {
            // Reads only the top-level keys, each expected to be a UUID string; the nested values
            // are read by path below.
            Set<String> uuids = config.getKeys(false);
            for (String uuidStr : uuids) {
                try {
                    // A malformed key throws IllegalArgumentException, which the inner catch
                    // handles. Only that section is skipped and loading continues.
                    UUID uuid = UUID.fromString(uuidStr);
                    // Missing values default to an empty history and zero points.
                    String history = config.getString(uuidStr + ".history", "");
                    int points = config.getInt(uuidStr + ".points", 0);

                    PlayerDataManager data = new PlayerDataManager(uuid);

                    if (Features.SHOPPER_RANK.getValue() && InfiniteShops.getInstance().getFeatureManager().containFeature("shopper-rank")) {
                        // A missing rank falls back to the configured shopper_ranks.start_rank.
                        String shopperRank = config.getString(uuidStr + ".shopper_rank",
                                instance
                                        .getSettings()
                                        .getConfigValue("shopper_ranks.start_rank", String.class)
                                        .toString());

                        // A missing level falls back to whatever that rank's getNextLevel returns
                        // for -1.
                        int currLevel = config
                                .getInt(
                                        uuidStr + ".shopper_level",
                                        instance.getManager(ShopperRankLoad.class)
                                                .getShopperRank(shopperRank)
                                                .getNextLevel(-1)
                                );
                        int currPoints = config.getInt(uuidStr + ".shopper_points", 0);

                        // This is non-null here, because PlayerDataManager's constructor creates a
                        // ShopperPlayer under the same feature check.
                        ShopperPlayer shopperPlayer = data.getShopperPlayer();
                        assert shopperPlayer != null;
                        shopperPlayer.setShopperRankId(shopperRank);
                        shopperPlayer.setCurrentLevel(currLevel);
                        shopperPlayer.setCurrentPoints(currPoints);
                    }

                    data.setPoints(points);
                    data.setHistory(history);
                    // set replaces any record the map already held for this UUID with the file's
                    // values.
                    dataManager.set(uuid, data);
                } catch (IllegalArgumentException ex) {
                    instance.getDebugUtils().log("Invalid UUID in flat file: " + uuidStr, getClass());
                }
            }

            // The count is the map size, so it also includes records that were already in the map
            // before load.
            instance.getDebugUtils().log("FlatFileDataHandler - Loaded player data: " + dataManager.getDataMap().size(), getClass());
            return true;
        } catch (Exception e) {
            instance.getDebugUtils().log("FlatFileDataHandler - Failed to load data!", getClass());
            e.printStackTrace();
            // Any failure outside a single bad key, such as no PlayerManager having been set, ends
            // loading with false. Records set before the failure stay in the map.
            return false;
        }
    }

    @Override
    public void saveAll() {
        for (PlayerDataManager data : dataManager.getAll()) {
            String base = data.getUuid().toString();
            config.set(base + ".history", data.getHistory());
            config.set(base + ".points", data.getPoints());

            // With the feature off, the shopper keys are not written, so the values already in the
            // file stay as they were loaded.
            if (Features.SHOPPER_RANK.getValue() && InfiniteShops.getInstance().getFeatureManager().containFeature("shopper-rank")) {
                config.set(base + ".shopper_rank", data.getShopperPlayer().getShopperRankId());
                config.set(base + ".shopper_level", data.getShopperPlayer().getCurrentLevel());
                config.set(base + ".shopper_points", data.getShopperPlayer().getCurrentPoints());
            }
        }

        // Until this call, the changes exist only in the in-memory configuration.
        fileHandler.save();
        instance.getDebugUtils().log("FlatFileDataHandler - Saved all player data to " + FILE_NAME, getClass());
    }

    @Override
    public Object get(UUID identifier, String value) {
        // getPlayerData creates a record for an unknown UUID, so even a read can add a new player
        // to the map.
        PlayerDataManager data = dataManager.getPlayerData(identifier);
        if (data == null) return null;

        // Keys are matched case-insensitively, and unrecognized keys return null. The shopper keys
        // read from the ShopperPlayer, which exists only when the feature was enabled at the time
        // the record was created.
        switch (value.toLowerCase()) {
            case "history": return data.getHistory();
            case "points": return data.getPoints();
            case "shopper_rank": return data.getShopperPlayer().getShopperRankId();
            case "shopper_level": return data.getShopperPlayer().getCurrentLevel();
            case "shopper_points": return data.getShopperPlayer().getCurrentPoints();
            default: return null;
        }
    }

    @Override
    public void write(UUID identifier, String value, String toWrite) {
        // Changes touch only the in-memory record and reach the file on the next saveAll.
        PlayerDataManager data = dataManager.getPlayerData(identifier);
        if (data == null) return;

        switch (value.toLowerCase()) {
            case "history":
                data.setHistory(toWrite);
                break;
            case "points":
                // A non-numeric value such as "abc" is ignored, and the previous points stay in
                // place.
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
        // Returns true once the file holds at least one top-level section.
        return !config.getKeys(false).isEmpty();
    }

    @Override
    public boolean hasDataValue(String value) {
     // Lower-cases the key and checks every section. For example, "Points" is found if any player
     // has a points entry.
     return hasDataPath() && config.getKeys(false).stream()
     .anyMatch(uuid -> config.contains(uuid + "." + value.toLowerCase()));
    }

}
