// Stand-in plug-ins (standin.plugins): the list of stand-in plug-ins a run can ask for, and what they share.
package standin.plugins;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandinPlugins {
    private static final List<String> NAMES = List.of("ProtocolLib", "Vault", "PlaceholderAPI", "Citizens", "PlayerPoints",
            "TokenEnchant", "DecentHolograms", "HolographicDisplays", "CMI", "ItemsAdder", "Nexo", "Oraxen", "DiscordSRV",
            "RealisticSeasons", "ShopGUIPlus");

    private StandinPlugins() {
    }

    /** The plug-in names of every stand-in plug-in. */
    public static List<String> names() {
        return NAMES;
    }

    /** A new, not yet loaded instance of the stand-in plug-in with that name. */
    public static JavaPlugin create(String name) {
        return switch (name) {
            case "ProtocolLib" -> new ProtocolLibPlugin();
            case "Vault" -> new VaultPlugin();
            case "PlaceholderAPI" -> new PlaceholderAPIPlugin();
            case "Citizens" -> new CitizensPlugin();
            case "PlayerPoints" -> new PlayerPointsPlugin();
            case "TokenEnchant" -> new TokenEnchantPlugin();
            case "DecentHolograms" -> new DecentHologramsPlugin();
            case "HolographicDisplays" -> new HolographicDisplaysPlugin();
            case "CMI" -> new CMIPlugin();
            case "ItemsAdder" -> new ItemsAdderPlugin();
            case "Nexo" -> new NexoPlugin();
            case "Oraxen" -> new OraxenPlugin();
            case "DiscordSRV" -> new DiscordSRVPlugin();
            case "RealisticSeasons" -> new RealisticSeasonsPlugin();
            case "ShopGUIPlus" -> new ShopGUIPlusPlugin();
            default -> throw new IllegalArgumentException("No stand-in plug-in named " + name + "; known: " + String.join(", ", NAMES));
        };
    }

    /** The plugin.yml of the stand-in plug-in with that name: version 1.0-standin, main standin.plugins.&lt;Name&gt;Plugin. */
    public static PluginDescriptionFile description(String name) {
        if (!NAMES.contains(name)) {
            throw new IllegalArgumentException("No stand-in plug-in named " + name + "; known: " + String.join(", ", NAMES));
        }
        return new PluginDescriptionFile(name, "1.0-standin", "standin.plugins." + name + "Plugin");
    }

    /** The loaded stand-in plug-in of that name; throws when the run didn't ask for it. */
    static <T extends Plugin> T loaded(String name, Class<T> type) {
        Plugin plugin = Bukkit.getPluginManager().getPlugin(name);
        if (!type.isInstance(plugin)) {
            throw new IllegalStateException("The " + name + " stand-in is not loaded (ask for it with --with " + name + ")");
        }
        return type.cast(plugin);
    }

    /** A custom item of an item plug-in: named, with custom model data and its id in its persistent data. */
    static ItemStack customItem(Material type, String name, int modelData, NamespacedKey idKey, String id) {
        ItemStack item = new ItemStack(type);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.AQUA + name);
        meta.setCustomModelData(modelData);
        meta.getPersistentDataContainer().set(idKey, PersistentDataType.STRING, id);
        item.setItemMeta(meta);
        return item;
    }
}
