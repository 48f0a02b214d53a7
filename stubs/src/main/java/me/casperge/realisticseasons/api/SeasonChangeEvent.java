// Stand-in for RealisticSeasons (me.casperge.realisticseasons): only the members this plug-in calls.
package me.casperge.realisticseasons.api;

import me.casperge.realisticseasons.season.Season;

import org.bukkit.World;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class SeasonChangeEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final World world;
    private final Season newSeason;
    private final Season oldSeason;

    public SeasonChangeEvent(World world, Season newSeason, Season oldSeason) {
        this.world = world;
        this.newSeason = newSeason;
        this.oldSeason = oldSeason;
    }

    public Season getNewSeason() {
        return newSeason;
    }

    @Override
    public String toString() {
        return "SeasonChangeEvent{world=" + world.getName() + ", " + oldSeason + " -> " + newSeason + "}";
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
