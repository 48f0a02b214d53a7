// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.command;

import net.md_5.bungee.api.chat.BaseComponent;

public interface CommandSender {
    void sendMessage(String message);
    void sendMessage(String... messages);
    String getName();
    boolean hasPermission(String name);
    boolean isOp();
    Spigot spigot();

    class Spigot {
        /**
         * This stub drops the message; Bukkit's base Spigot class throws
         * UnsupportedOperationException.
         */
        public void sendMessage(BaseComponent... components) {
        }
    }
}
