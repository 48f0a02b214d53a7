package me.pm2.infiniteshops.players.data;

/**
 * Where player data is kept, chosen by the store-data config key: a MySQL server, the SQLite file
 * named in SQL.yml, or PlayerDataStorage.yml.
 */
public enum StorageType {
    /**
     * Renaming a constant changes what valueOf accepts for it.
     */
    MYSQL, SQLITE, FLATFILE
}
