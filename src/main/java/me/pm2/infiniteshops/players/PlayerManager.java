/*
 * Keeps every player's in-memory record in a map keyed by UUID and picks, once at construction,
 * the storage backend that loads and saves those records. The backend choice comes from the
 * store-data setting. Lookups lazily create a record for any UUID not yet present, so callers
 * always get a record back. Data handlers fill the map through set and read it back through getAll
 * when saving.
 */
package me.pm2.infiniteshops.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.pm2.infiniteshops.EditionManager;
import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.SettingsValue;
import me.pm2.infiniteshops.players.data.DataHandler;
import me.pm2.infiniteshops.players.data.FlatFileDataHandler;
import me.pm2.infiniteshops.players.data.SQLDataHandler;
import me.pm2.infiniteshops.players.data.SQLiteDataHandler;
import me.pm2.infiniteshops.players.data.StorageType;
import me.pm2.infiniteshops.utils.ChatUtils;

import org.bukkit.entity.Player;

public class PlayerManager {

    /**
     * All players' data, by UUID.
     */
    private final Map<UUID, PlayerDataManager> playerManager;
    private final InfiniteShops infiniteShops;
    /**
     * Chosen once in the constructor and never replaced afterwards in this class.
     */
    private DataHandler dataHandler;

    /**
     * This constructor is used to create a new instance of the PlayerManager class.
     */
    public PlayerManager(InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;
        playerManager = new HashMap<>();
        setDataHandler();
    }

    private void setDataHandler() {
        try {
            // The value goes through ChatUtils.stripFromWhitespace and is upper-cased before the
            // enum lookup, so a setting written as "sqlite" resolves to SQLITE. A name with no
            // matching constant makes valueOf throw, and the catch below turns that into a failed
            // construction.
            StorageType st = StorageType.valueOf(ChatUtils.stripFromWhitespace(SettingsValue.STORE_DATA.getValue(infiniteShops).toString()).toUpperCase());
            switch (st) {
                case MYSQL:
                    // Without premium, a MYSQL setting falls back to SQLite storage instead of
                    // failing.
                    if (!EditionManager.isPremium()) {
                        ChatUtils.log("[InfiniteShops] MySQL storage requires InfiniteShops Premium. Using SQLITE.");
                        dataHandler = new SQLiteDataHandler();
                        break;
                    }
                    dataHandler = new SQLDataHandler();
                    break;
                case SQLITE:
                    dataHandler = new SQLiteDataHandler();
                    break;
                case FLATFILE:
                    dataHandler = new FlatFileDataHandler();
                    break;
                default:
                    ChatUtils.log(new String[]{"store-data value in the config.YML is not a valid storage type.", "  It must be: MYSQL, FLATFILE, SQLITE"});
                    break;
            }
        } catch (Exception e) {
            ChatUtils.log(new String[]{
                    "store-data value in the config.YML is not a valid storage type.",
                    "  It must be: MYSQL, FLATFILE, SQLITE"
            });
            // Rethrowing makes the PlayerManager constructor fail rather than return with no
            // handler chosen.
            throw new RuntimeException(e);
        }
    }

    public DataHandler getDataHandler() {
        return dataHandler;
    }

    /**
     * This method is used to create a new player data.
     */
    public void createPlayerData(Player player) {
        PlayerDataManager playerDataManager = new PlayerDataManager(player);
        // put replaces any record already stored for this UUID, discarding its points and history.
        playerManager.put(player.getUniqueId(), playerDataManager);
    }
    public void createPlayerData(UUID uuid) {
        PlayerDataManager playerDataManager = new PlayerDataManager(uuid);
        playerManager.put(uuid, playerDataManager);
    }

    /**
     * This method is used to get the player data.
     */
    public PlayerDataManager getPlayerData(Player player) {

        // This is lazy creation. An unknown player gets a fresh record with points 0 and history
        // null. That record stays in the map, so the handlers' saveAll writes it out with the
        // rest.
        if (playerManager.get(player.getUniqueId()) == null) {
            createPlayerData(player);
        }
        return playerManager.get(player.getUniqueId());
    }
    public PlayerDataManager getPlayerData(UUID uuid) {

        if (playerManager.get(uuid) == null) {
            createPlayerData(uuid);
        }
        return playerManager.get(uuid);
    }

    /**
     * Returns a copy, so callers can iterate over it while records are added or removed.
     */
    public HashSet<UUID> getUUIDs() {
        return new HashSet<>(playerManager.keySet());
    }

    public void set(UUID uuid, PlayerDataManager playerDataManager) {
        playerManager.put(uuid, playerDataManager);
    }

    public List<PlayerDataManager> getAll() {
        // Returns a snapshot list, which the handlers iterate when saving.
        return new ArrayList<>(playerManager.values());
    }

    public Map<UUID, PlayerDataManager> getDataMap() {
        // Returns the live map, not a copy, so changes made through it alter the manager's records
        // directly.
        return playerManager;
    }
}
