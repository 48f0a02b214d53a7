// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();
    boolean isEnabled();
    File getDataFolder();
    PluginDescriptionFile getDescription();
    FileConfiguration getConfig();
    InputStream getResource(String filename);
    void saveResource(String resourcePath, boolean replace);
    Logger getLogger();
    Server getServer();
    void onEnable();
    void onDisable();
}
