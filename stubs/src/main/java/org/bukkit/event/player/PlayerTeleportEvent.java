// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.event.player;

public class PlayerTeleportEvent {
    private PlayerTeleportEvent() {
    }

    /**
     * Bukkit's TeleportCause has more values, such as ENDER_PEARL; this stub keeps three.
     */
    public enum TeleportCause {
        PLUGIN, COMMAND, UNKNOWN
    }
}
