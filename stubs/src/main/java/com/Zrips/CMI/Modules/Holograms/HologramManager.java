// Stand-in for CMI (com.Zrips.CMI): only the members this plug-in calls.
package com.Zrips.CMI.Modules.Holograms;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.Zrips.CMILib.Container.CMILocation;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** CMI's holograms by name; the persistent ones are kept in plugins/CMI/holograms.yml. */
public class HologramManager {
    private final Plugin plugin;
    private final Map<String, CMIHologram> holograms = new ConcurrentHashMap<>();

    public HologramManager(Plugin plugin) {
        this.plugin = plugin;
    }

    public void addHologram(CMIHologram hologram) {
        holograms.put(hologram.getName(), hologram);
    }

    public CMIHologram getByName(String name) {
        return holograms.get(name);
    }

    public void removeHolo(CMIHologram hologram) {
        holograms.remove(hologram.getName(), hologram);
    }

    /** Writes every persistent hologram (location and lines) to the holograms file. */
    public void save() {
        YamlConfiguration yml = new YamlConfiguration();
        for (CMIHologram hologram : holograms.values()) {
            if (hologram.isPersistent()) {
                String path = hologram.getName() + ".";
                CMILocation location = hologram.getLocation();
                yml.set(path + "world", location.getWorld() == null ? null : location.getWorld().getName());
                yml.set(path + "x", location.getX());
                yml.set(path + "y", location.getY());
                yml.set(path + "z", location.getZ());
                yml.set(path + "lines", hologram.getLines());
            }
        }
        try {
            yml.save(file());
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save holograms: " + e.getMessage());
        }
    }

    /** Reads the holograms file back (on enable). */
    public void load() {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file());
        for (String name : yml.getKeys(false)) {
            ConfigurationSection section = yml.getConfigurationSection(name);
            CMIHologram hologram = new CMIHologram(name, new CMILocation(Bukkit.getWorld(section.getString("world")),
                    section.getDouble("x"), section.getDouble("y"), section.getDouble("z")));
            hologram.setLines(section.getStringList("lines"));
            hologram.makePersistent();
            addHologram(hologram);
        }
    }

    private File file() {
        return new File(plugin.getDataFolder(), "holograms.yml");
    }
}
