// Stand-in for ShopGUIPlus (net.brcdev.shopgui): only the members this plug-in calls.
package net.brcdev.shopgui;

import net.brcdev.shopgui.config.Config;
import net.brcdev.shopgui.shop.ShopManager;

import org.bukkit.plugin.java.JavaPlugin;

public class ShopGuiPlugin extends JavaPlugin {
    private final ShopManager shopManager = new ShopManager();
    private Config configMain;

    public ShopManager getShopManager() {
        return shopManager;
    }

    /** The main config (config.yml); null before the plug-in is enabled. */
    public Config getConfigMain() {
        return configMain;
    }

    protected void setConfigMain(Config configMain) {
        this.configMain = configMain;
    }
}
