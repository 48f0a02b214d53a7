// Stand-in for DecentHolograms (eu.decentsoftware.holograms): the plug-in, holograms by name, saved to its files.
package standin.plugins;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import eu.decentsoftware.holograms.api.holograms.Hologram;
import eu.decentsoftware.holograms.api.holograms.HologramLine;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class DecentHologramsPlugin extends JavaPlugin {
    private final Map<String, Hologram> holograms = new ConcurrentHashMap<>();

    /** Loads the holograms saved in plugins/DecentHolograms/holograms/<name>.yml. */
    @Override
    public void onEnable() {
        File[] files = folder().listFiles((dir, file) -> file.endsWith(".yml"));
        if (files == null) {
            return;
        }
        for (File file : files) {
            YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
            String name = file.getName().substring(0, file.getName().length() - 4);
            Location location = new Location(Bukkit.getWorld(yml.getString("location.world")),
                    yml.getDouble("location.x"), yml.getDouble("location.y"), yml.getDouble("location.z"));
            Hologram hologram = new Hologram(name, location, true);
            yml.getStringList("lines").forEach(line -> hologram.getPage(0).getLines().add(new HologramLine(line)));
            holograms.put(name, hologram);
        }
    }

    public Hologram hologram(String name) {
        return holograms.get(name);
    }

    public void register(String name, Hologram hologram) {
        holograms.put(name, hologram);
    }

    /** Unregisters a hologram and deletes its file. */
    public void remove(String name) {
        holograms.remove(name);
        new File(folder(), name + ".yml").delete();
    }

    /** Writes a hologram's location and lines to its file. */
    public void save(String name, Location location, List<String> lines) {
        YamlConfiguration yml = new YamlConfiguration();
        yml.set("location.world", location.getWorld() == null ? null : location.getWorld().getName());
        yml.set("location.x", location.getX());
        yml.set("location.y", location.getY());
        yml.set("location.z", location.getZ());
        yml.set("lines", lines);
        try {
            yml.save(new File(folder(), name + ".yml"));
        } catch (IOException e) {
            getLogger().severe("Could not save hologram " + name + ": " + e.getMessage());
        }
    }

    private File folder() {
        return new File(getDataFolder(), "holograms");
    }

    public static DecentHologramsPlugin get() {
        return StandinPlugins.loaded("DecentHolograms", DecentHologramsPlugin.class);
    }
}
