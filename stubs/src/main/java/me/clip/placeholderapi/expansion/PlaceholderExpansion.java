// Stand-in for PlaceholderAPI (me.clip.placeholderapi): only the members this plug-in calls.
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

import standin.plugins.PlaceholderAPIPlugin;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    /** Registers this expansion with PlaceholderAPI under its identifier; false when it can't register. */
    public boolean register() {
        return canRegister() && PlaceholderAPIPlugin.get().register(this);
    }

    /** Answers %identifier_params%; null leaves the placeholder as it is. */
    public String onRequest(OfflinePlayer player, String params) {
        // An offline player gives null here; PlaceholderAPI calls onPlaceholderRequest with a null
        // player instead.
        Player online = player == null ? null : player.getPlayer();
        return online == null ? null : onPlaceholderRequest(online, params);
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }
}
