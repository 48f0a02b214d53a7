/*
 * Abstract base for player data events that record themselves into a PlayerDataManager through
 * addTo and give display text through getFormatted, each holding the plugin instance.
 */
package me.pm2.infiniteshops.players.data.events;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.players.PlayerDataManager;

public abstract class DataEvent {

    protected final InfiniteShops instance;

    public DataEvent(InfiniteShops instance) {
        this.instance = instance;
    }

    public abstract void addTo(PlayerDataManager pData);

    public abstract String getFormatted();

    public InfiniteShops getInstance() {
        return this.instance;
    }
}
