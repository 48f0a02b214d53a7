/*
 * Maps permission names used by the code to permission nodes read from the permission file, and
 * checks command senders against those nodes.
 */
package me.pm2.infiniteshops.utils;

import java.util.HashMap;
import java.util.Map;

import me.pm2.infiniteshops.InfiniteShops;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.Nullable;

public class Permissions {

    private final InfiniteShops infiniteShops;
    /**
     * Filled from the top-level entries of the permission file; each value is stored via toString.
     */
    private final Map<String, String> permissions;

    public Permissions(InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;
        this.permissions = new HashMap<>();
        this.loadPermissions();
    }

    public void reloadPermissions() {
        // Cleared first so that entries deleted from the file do not survive a reload.
        permissions.clear();
        this.loadPermissions();
    }

    private void loadPermissions() {
        YamlConfiguration yml = (YamlConfiguration) infiniteShops.getFileHandlers().getPermissionFile().get();
        // getValues(false) returns only top-level keys, so a nested section is stored as its
        // toString text.
        for (Map.Entry<String, Object> values : yml.getValues(false).entrySet()) {
            permissions.put(values.getKey(), values.getValue().toString());
        }
    }

    /**
     * Console always passes, and a name with no entry also passes; otherwise the sender must hold
     * the mapped node.
     */
    public boolean checkPermission(CommandSender sender, String permission) {
        if (sender instanceof ConsoleCommandSender) return true;
        if (permissions.get(permission) == null) return true;
        return sender.hasPermission(permissions.get(permission));
    }

    public @Nullable String getPermission(String permission) {
        return permissions.getOrDefault(permission, null);
    }

}
