package me.pm2.infiniteshops.interfaces.files;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import me.pm2.infiniteshops.InfiniteShops;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * One file in the plugin's data folder. Loaded files are kept in a static cache keyed by path, so
 * every FileHandler for the same file shares one configuration until clearLoaded is called.
 */
public class FileHandler {

    /**
     * Static, so it is shared by every handler and kept until clearLoaded; the key is the
     * data-folder path of the file.
     */
    private static final Map<String, FileConfiguration> LOADED = new HashMap<>();

    private final InfiniteShops plugin;
    private final String relativePath;
    private final File dataFile;
    /**
     * True when the plugin jar ships this file, so saveDefaults can copy it out.
     */
    private final boolean resource;
    /**
     * True for a private copy read straight from disk, neither taken from nor put into the cache.
     */
    private final boolean fresh;
    /**
     * config.yml is also the plugin's own config (getConfig/saveConfig in TransactionLogger and
     * TransactionLogCommand), so the shared handler uses that one object instead of a second copy
     * that would overwrite its saves.
     */
    private final boolean pluginConfig;
    private FileConfiguration configuration;

    public FileHandler(InfiniteShops plugin, String relativePath, boolean resource, boolean fresh) {
        this.plugin = plugin;
        this.relativePath = relativePath;
        this.dataFile = new File(plugin.getDataFolder(), relativePath);
        this.resource = resource;
        this.fresh = fresh;
        // A fresh handler for config.yml reads the file from disk like any other file, not through
        // the plugin's config.
        this.pluginConfig = !fresh && relativePath.equals("config.yml");
    }

    /**
     * Loads the file on first use: from the cache when another handler already loaded it, else
     * from disk. For config.yml the plugin's config is returned each time, because
     * TransactionLogCommand's reloadConfig replaces that object.
     */
    public FileConfiguration get() {
        if (this.configuration == null) {
            // A handler that has already loaded keeps its own object, so neither clearLoaded nor
            // another handler's loadFile reaches it.
            if (!this.fresh && LOADED.containsKey(this.dataFile.getPath())) {
                this.configuration = LOADED.get(this.dataFile.getPath());
            } else {
                loadFile();
            }
        }
        return this.pluginConfig ? this.plugin.getConfig() : this.configuration;
    }

    public File getDataFile() {
        return this.dataFile;
    }

    /**
     * An IOException is rethrown unchecked, so a failed write reaches the caller.
     */
    public void save() {
        try {
            get().save(this.dataFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the shipped file when it is absent and loads it. A file with no shipped copy
     * (PluginData.db, the SQLite database) is only created empty and is never read as YAML.
     */
    public void saveDefaults() {
        if (!this.resource) {
            if (!this.dataFile.exists()) {
                try {
                    // Missing parent folders are created first, or createNewFile would fail.
                    this.dataFile.getParentFile().mkdirs();
                    this.dataFile.createNewFile();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            return;
        }
        if (!this.dataFile.exists()) {
            // Only a missing file is written, so edits already made on disk are kept.
            this.plugin.saveResource(this.relativePath, false);
        }
        // Runs even when the file already existed, replacing the cached configuration for this
        // path.
        loadFile();
    }

    /**
     * Reads the file from disk, replacing this path's cached configuration unless fresh.
     */
    public void loadFile() {
        if (this.pluginConfig) {
            // load() reads the plugin config before config.yml is written on a first start, so it
            // is read again here.
            this.plugin.reloadConfig();
            this.configuration = this.plugin.getConfig();
        } else {
            this.configuration = YamlConfiguration.loadConfiguration(this.dataFile);
        }
        if (!this.fresh) {
            // For config.yml the plugin's config object itself is what gets cached.
            LOADED.put(this.dataFile.getPath(), this.configuration);
        }
    }

    /**
     * Only affects handlers that have not loaded yet; handlers that already loaded keep their
     * configuration.
     */
    public static void clearLoaded() {
        LOADED.clear();
    }

}
