// Stand-in for ShopGUIPlus (net.brcdev.shopgui): only the members this plug-in calls.
package net.brcdev.shopgui;

import org.bukkit.Bukkit;

public final class ShopGuiPlusApi {
    private ShopGuiPlusApi() {
    }

    /** The loaded ShopGUIPlus plug-in, or null. */
    public static ShopGuiPlugin getPlugin() {
        return (ShopGuiPlugin) Bukkit.getPluginManager().getPlugin("ShopGUIPlus");
    }
}
