// Stand-in for Oraxen (io.th0rgal.oraxen): the plug-in, a registry of custom items by id.
package standin.plugins;

import java.util.LinkedHashMap;
import java.util.Map;

import io.th0rgal.oraxen.items.ItemBuilder;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.plugin.java.JavaPlugin;

public class OraxenPlugin extends JavaPlugin {
    /** The persistent-data key under which an Oraxen item carries its id. */
    private static final NamespacedKey ID_KEY = new NamespacedKey("oraxen", "id");
    private final Map<String, ItemBuilder> items = new LinkedHashMap<>();

    /** Registers the example items. */
    @Override
    public void onEnable() {
        add("onyx", Material.COAL, "Onyx", 3001);
        add("topaz", Material.GOLD_NUGGET, "Topaz", 3002);
    }

    private void add(String id, Material type, String name, int modelData) {
        items.put(id, new ItemBuilder(id, StandinPlugins.customItem(type, name, modelData, ID_KEY, id)));
    }

    public Map<String, ItemBuilder> items() {
        return items;
    }

    public static OraxenPlugin get() {
        return StandinPlugins.loaded("Oraxen", OraxenPlugin.class);
    }
}
