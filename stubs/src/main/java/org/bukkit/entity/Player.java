// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer {
    boolean performCommand(String command);

    void chat(String message);

    boolean isSneaking();

    void playSound(Location location, Sound sound, float volume, float pitch);

    void updateInventory();

    int getLevel();

    void setLevel(int level);

    float getExp();

    void setExp(float exp);

    @Override
    Spigot spigot();

    class Spigot extends CommandSender.Spigot {
        /**
         * The empty body sends nothing, unlike the server, which shows the components to the
         * player at the given position.
         */
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
        }
    }
}
