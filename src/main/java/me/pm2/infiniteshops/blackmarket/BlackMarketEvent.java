/*
 * Defines a Bukkit event carrying which Black Market phase or action happened and when it was
 * created. Bukkit locates listeners through the static getHandlerList, which shares one
 * HandlerList with getHandlers.
 */
package me.pm2.infiniteshops.blackmarket;

import me.pm2.infiniteshops.InfiniteShops;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Custom event fired when Black Market events occur
 */
public class BlackMarketEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final EventType eventType;
    private final long startTime;

    /**
     * This constructor always produces a START event. startTime is the creation moment in epoch
     * milliseconds, not a scheduled start.
     */
    public BlackMarketEvent(InfiniteShops plugin) {
        this.eventType = EventType.START;
        this.startTime = System.currentTimeMillis();
    }

    public BlackMarketEvent(EventType type) {
        this.eventType = type;
        this.startTime = System.currentTimeMillis();
    }

    public EventType getEventType() {
        return eventType;
    }

    public long getStartTime() {
        return startTime;
    }

    @Override
    @NotNull
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public enum EventType {
        START,
        END,
        ITEM_CHANGE,
        PURCHASE,
        BID_PLACED,
        AUCTION_WON
    }
}
