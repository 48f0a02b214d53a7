// Stand-in for RealisticSeasons (me.casperge.realisticseasons): only the members this plug-in calls.
package me.casperge.realisticseasons.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.casperge.realisticseasons.season.Season;

import org.bukkit.World;

import standin.plugins.RealisticSeasonsPlugin;

/** A season per world (by name); a world never set is in SPRING. */
public class SeasonsAPI {
    private final Map<String, Season> seasons = new ConcurrentHashMap<>();

    /** The API of the loaded RealisticSeasons plug-in. */
    public static SeasonsAPI getInstance() {
        return RealisticSeasonsPlugin.get().api();
    }

    public Season getSeason(World world) {
        return seasons.getOrDefault(world.getName(), Season.SPRING);
    }

    public void setSeason(World world, Season season) {
        seasons.put(world.getName(), season);
    }
}
