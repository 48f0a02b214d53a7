// Stand-in for Nexo (com.nexomc.nexo): the plug-in, a registry of custom items by id.
package standin.plugins;

import java.util.LinkedHashMap;
import java.util.Map;

import com.nexomc.nexo.items.ItemBuilder;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.plugin.java.JavaPlugin;

public class NexoPlugin extends JavaPlugin {
    /** The persistent-data key under which a Nexo item carries its id. */
    private static final NamespacedKey ID_KEY = new NamespacedKey("nexo", "id");
    private final Map<String, ItemBuilder> items = new LinkedHashMap<>();

    /** Registers the example items. */
    @Override
    public void onEnable() {
        add("amber", Material.GOLD_INGOT, "Amber", 2001);
        add("jade", Material.EMERALD, "Jade", 2002);
    }

    private void add(String id, Material type, String name, int modelData) {
        items.put(id, new ItemBuilder(StandinPlugins.customItem(type, name, modelData, ID_KEY, id)));
    }

    public Map<String, ItemBuilder> items() {
        return items;
    }

    public static NexoPlugin get() {
        return StandinPlugins.loaded("Nexo", NexoPlugin.class);
    }
}
