// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
    private ConfigurationSection defaults;
    private final Options options = new Options();

    public abstract String saveToString();

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void save(String file) throws IOException {
        save(new File(file));
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        load(Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder builder = new StringBuilder();
        try (reader) {
            char[] buffer = new char[4096];
            int n;
            while ((n = reader.read(buffer)) >= 0) {
                builder.append(buffer, 0, n);
            }
        }
        loadFromString(builder.toString());
    }

    /**
     * Bukkit rejects null defaults with an exception; this stub stores null, which turns default
     * lookups off.
     */
    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    public ConfigurationSection getDefaults() {
        return defaults;
    }

    @Override
    protected ConfigurationSection rootDefaults() {
        return defaults;
    }

    public Options options() {
        return options;
    }

    /** Copies the defaults into this configuration's own values when asked to, as saving does in Bukkit. */
    protected void copyDefaultsIfAsked() {
        if (options.copyDefaults && defaults != null) {
            for (String key : defaults.getKeys(true)) {
                Object value = defaults.get(key);
                if (!(value instanceof ConfigurationSection) && get(key, null) == null) {
                    set(key, value);
                }
            }
        }
    }

    public static class Options {
        private boolean copyDefaults;
        private String header;

        public Options copyDefaults(boolean value) {
            this.copyDefaults = value;
            return this;
        }

        public boolean copyDefaults() {
            return copyDefaults;
        }

        public Options header(String value) {
            this.header = value;
            return this;
        }

        public String header() {
            return header;
        }
    }
}
