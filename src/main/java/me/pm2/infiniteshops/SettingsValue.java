package me.pm2.infiniteshops;

/**
 * Single config.yml values read on first use and kept until clearCache, which runs on reload.
 * The first argument is the config key, the second the value used when the key is missing.
 */
public enum SettingsValue {

    /**
     * Player data storage, a StorageType name: MYSQL, SQLITE or FLATFILE.
     */
    STORE_DATA("store-data", "SQLITE"),
    /**
     * Name of the hologram plugin to use; empty means the first supported one installed.
     */
    HOLOGRAM_HANDLER("hologram-handler", "");

    private final String path;
    private final Object defaultValue;
    private Object value;

    SettingsValue(String path, Object defaultValue) {
        this.path = path;
        this.defaultValue = defaultValue;
    }

    public Object getValue(InfiniteShops infiniteShops) {
        // A null value means not read yet. Both defaults are non-null, so after a lookup the value
        // stays cached until clearCache, even when the key is missing.
        if (value == null) {
            Object configured = infiniteShops.getFileHandlers().getConfigFile().get().get(path);
            value = configured == null ? defaultValue : configured;
        }
        return value;
    }

    /**
     * This must run after config.yml is reloaded, or getValue keeps returning the values read
     * before the reload.
     */
    public static void clearCache() {
        for (SettingsValue settingsValue : values()) {
            settingsValue.value = null;
        }
    }
}
