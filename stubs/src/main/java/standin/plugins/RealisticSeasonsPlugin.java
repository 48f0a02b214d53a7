// Stand-in for RealisticSeasons (me.casperge.realisticseasons): the plug-in, a season per world set from the launcher.
package standin.plugins;

import java.util.Locale;

import me.casperge.realisticseasons.api.SeasonChangeEvent;
import me.casperge.realisticseasons.api.SeasonsAPI;
import me.casperge.realisticseasons.season.Season;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

public class RealisticSeasonsPlugin extends JavaPlugin {
    private final SeasonsAPI api = new SeasonsAPI();

    public SeasonsAPI api() {
        return api;
    }

    /** Launcher hook: sets the season of a world and fires SeasonChangeEvent. */
    public static void setSeason(World world, String seasonName) {
        SeasonsAPI api = get().api;
        Season newSeason = Season.valueOf(seasonName.toUpperCase(Locale.ROOT));
        Season oldSeason = api.getSeason(world);
        api.setSeason(world, newSeason);
        Bukkit.getPluginManager().callEvent(new SeasonChangeEvent(world, newSeason, oldSeason));
    }

    public static RealisticSeasonsPlugin get() {
        return StandinPlugins.loaded("RealisticSeasons", RealisticSeasonsPlugin.class);
    }
}
