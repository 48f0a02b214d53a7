/*
 * Shows a legacy colour-coded message in a player's action bar through Spigot's BungeeCord chat
 * API.
 */
package me.pm2.infiniteshops.shops.options.actions.actionbar;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

public class ActionBar {
    public void play(Player player, String msg) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(msg));
    }
}
