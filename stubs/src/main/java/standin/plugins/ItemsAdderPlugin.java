// Stand-in for ItemsAdder (dev.lone.itemsadder): the plug-in, a registry of custom items by "namespace:id".
package standin.plugins;

import java.util.LinkedHashMap;
import java.util.Map;

import dev.lone.itemsadder.api.CustomStack;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.plugin.java.JavaPlugin;

public class ItemsAdderPlugin extends JavaPlugin {
    /** The persistent-data key under which a custom item carries its "namespace:id". */
    public static final NamespacedKey ID_KEY = new NamespacedKey("itemsadder", "id");
    private final Map<String, CustomStack> items = new LinkedHashMap<>();

    /** Registers the example items. */
    @Override
    public void onEnable() {
        add("standin:ruby", Material.EMERALD, "Ruby", 1001);
        add("standin:sapphire", Material.DIAMOND, "Sapphire", 1002);
    }

    private void add(String id, Material type, String name, int modelData) {
        items.put(id, new CustomStack(id, StandinPlugins.customItem(type, name, modelData, ID_KEY, id)));
    }

    public Map<String, CustomStack> items() {
        return items;
    }

    public static ItemsAdderPlugin get() {
        return StandinPlugins.loaded("ItemsAdder", ItemsAdderPlugin.class);
    }
}
