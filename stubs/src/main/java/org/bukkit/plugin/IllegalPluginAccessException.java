// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
