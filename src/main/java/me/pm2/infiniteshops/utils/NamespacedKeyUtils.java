/*
 * Builds a NamespacedKey from "namespace:key" or a bare key, using NamespacedKey.fromString when
 * the server has it and building the key by hand otherwise.
 */
package me.pm2.infiniteshops.utils;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

public class NamespacedKeyUtils {

    //Has a fallback to the old API.
    public static NamespacedKey getNamespacedKey(String key) {
        // A key without a colon is put in the minecraft namespace, for example "speed" becomes
        // minecraft:speed.
        if (key.contains(":")) {
            String[] s = key.split(":");
            try {
                // Reflection probe: if fromString is absent, NoSuchMethodException sends control
                // to the manual path below.
                NamespacedKey.class.getDeclaredMethod("fromString", String.class);
                return NamespacedKey.fromString(key);
            } catch (NoSuchMethodException e) {
                // Only s[0] and s[1] are used, so in "a:b:c" the "c" is ignored; the minecraft
                // namespace needs no plugin.
                if (s[0].equalsIgnoreCase("minecraft")) return NamespacedKey.minecraft(s[1]);

                @Nullable Plugin plugin = Bukkit.getPluginManager().getPlugin(s[0]);

                // Other namespaces need a loaded, enabled plugin of that name; otherwise the key
                // part goes into the minecraft namespace.
                if (plugin != null && plugin.isEnabled()) return new NamespacedKey(plugin, s[1]);

                if (plugin != null && !plugin.isEnabled()) {
                    ChatUtils.log("&cTried to get NamespacedKey for plugin " + plugin.getName() + ", found that the plugin is not enabled.");
                    ChatUtils.log("&cPlease enable the plugin, or if the plugin is enabled, please contact a dev to add the plugin as dependency!");
                    return NamespacedKey.minecraft(s[1]);
                }

                return NamespacedKey.minecraft(s[1]);
            }
        } else {
            return NamespacedKey.minecraft(key);
        }
    }

}
