// Stand-in for TokenEnchant (com.vk2gpz.tokenenchant): only the members this plug-in calls.
package com.vk2gpz.tokenenchant.api;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public interface ITokenEnchant {
    /** The loaded TokenEnchant plug-in, or null. */
    static ITokenEnchant getInstance() {
        return (ITokenEnchant) Bukkit.getPluginManager().getPlugin("TokenEnchant");
    }

    double getTokens(OfflinePlayer player);

    void addTokens(OfflinePlayer player, double amount);

    void removeTokens(OfflinePlayer player, double amount);

    void setTokens(OfflinePlayer player, double amount);

    OfflinePlayer[] getBalanceTop();
}
