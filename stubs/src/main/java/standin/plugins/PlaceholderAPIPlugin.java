// Stand-in for PlaceholderAPI (me.clip.placeholderapi): the plug-in, holding the registered expansions.
package standin.plugins;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    /** Registers an expansion under its identifier (case-insensitive), replacing one with the same identifier. */
    public boolean register(PlaceholderExpansion expansion) {
        String identifier = expansion.getIdentifier();
        if (identifier == null || identifier.isEmpty()) {
            return false;
        }
        expansions.put(identifier.toLowerCase(Locale.ROOT), expansion);
        getLogger().info("Successfully registered expansion: " + identifier + " [" + expansion.getVersion() + "]");
        return true;
    }

    /** The expansion registered under an identifier, or null. */
    public PlaceholderExpansion expansion(String identifier) {
        return expansions.get(identifier.toLowerCase(Locale.ROOT));
    }

    public static PlaceholderAPIPlugin get() {
        return StandinPlugins.loaded("PlaceholderAPI", PlaceholderAPIPlugin.class);
    }
}
