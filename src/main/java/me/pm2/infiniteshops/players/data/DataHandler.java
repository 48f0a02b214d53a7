package me.pm2.infiniteshops.players.data;

import java.util.UUID;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.players.PlayerManager;

/**
 * Storage back end for player data. setDataManager must be called before load(), saveAll(), get()
 * or write(), since all of them use dataManager.
 */
public abstract class DataHandler {

    /**
     * Loads all players' data
     * @return True if the data was loaded successfully
     */
    public abstract boolean load();


    /**
     * Gets a player's data
     * @param identifier The UUID of the player
     * @param value The key to search for information
     * @return The player's data
     */
    public abstract Object get(UUID identifier, String value);


    /**
     * Writes a player's data
     * @param identifier The UUID of the player
     * @param value The key to search for information
     * @param toWrite The data to write
     */
    public abstract void write(UUID identifier, String value, String toWrite);


    /**
     * Checks if the data path exists
     * @return True if the data path exists
     */
    public abstract boolean hasDataPath();

    /**
     * Checks if the data value exists
     * @param value The key to search for information
     * @return True if the data value exists
     */
    public abstract boolean hasDataValue(String value);


    /**
     * Saves all players' data.
     * It does not return anything and is expected to be used when disabling the plugin
     */
    public abstract void saveAll();
    /**
     * This is filled in while the object is being built, so InfiniteShops.getInstance() must
     * already be set before any handler is created.
     */
    protected final InfiniteShops instance = InfiniteShops.getInstance();
    protected PlayerManager dataManager;

    public void setDataManager(PlayerManager dataManager) {
        this.dataManager = dataManager;
    }
}
