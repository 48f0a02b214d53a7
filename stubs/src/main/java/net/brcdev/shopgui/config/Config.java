// Stand-in for ShopGUIPlus (net.brcdev.shopgui): only the members this plug-in calls.
package net.brcdev.shopgui.config;

import org.bukkit.configuration.file.FileConfiguration;

/** A loaded configuration file of ShopGUIPlus. */
public class Config {
    private final FileConfiguration config;

    public Config(FileConfiguration config) {
        this.config = config;
    }

    public FileConfiguration getConfig() {
        return config;
    }
}
