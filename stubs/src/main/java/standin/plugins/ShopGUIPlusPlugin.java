// Stand-in for ShopGUIPlus (net.brcdev.shopgui): the plug-in; reads its own config.yml and shops/*.yml into shops and items.
package standin.plugins;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.brcdev.shopgui.ShopGuiPlugin;
import net.brcdev.shopgui.config.Config;
import net.brcdev.shopgui.shop.Shop;
import net.brcdev.shopgui.shop.item.ShopItem;
import net.brcdev.shopgui.shop.item.ShopItemType;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Files, under plugins/ShopGUIPlus/:
 * <pre>
 * config.yml          shopMenuSize, shopMenuFillItem.material, shopMenuItems.&lt;key&gt;.{shop, slot, item.material, item.name, item.lore}
 * shops/&lt;shop&gt;.yml    &lt;shop&gt;:                      (each top-level key is a shop id)
 *                       size: 54                  (default 54)
 *                       fillItem: {material: BLACK_STAINED_GLASS_PANE, name: " "}   (optional)
 *                       items:
 *                         &lt;id&gt;:
 *                           type: item            (item, command, permission, enchantment, shop_link, dummy; default item)
 *                           item: {material: STONE, quantity: 1, name: "&amp;7Stone"}
 *                           buyPrice: 10          (default -1: not for sale)
 *                           sellPrice: 2          (default -1: can't be sold)
 *                           slot: 0
 *                           commands / enchantment / enchantmentLevel / link.shop / permission   (read by the converter itself)
 * </pre>
 */
public class ShopGUIPlusPlugin extends ShopGuiPlugin {
    @Override
    public void onEnable() {
        setConfigMain(new Config(YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"))));
        List<Shop> shops = new ArrayList<>();
        File[] files = new File(getDataFolder(), "shops").listFiles((dir, name) -> name.endsWith(".yml"));
        if (files != null) {
            for (File file : files) {
                YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
                for (String id : yml.getKeys(false)) {
                    if (yml.isConfigurationSection(id)) {
                        shops.add(readShop(id, yml.getConfigurationSection(id)));
                    }
                }
            }
        }
        getShopManager().load(shops);
        getLogger().info("Loaded " + shops.size() + " shops");
    }

    private Shop readShop(String id, ConfigurationSection section) {
        List<ShopItem> items = new ArrayList<>();
        ConfigurationSection itemsSection = section.getConfigurationSection("items");
        if (itemsSection != null) {
            for (String key : itemsSection.getKeys(false)) {
                ConfigurationSection entry = itemsSection.getConfigurationSection(key);
                items.add(new ShopItem(key,
                        ShopItemType.valueOf(entry.getString("type", "item").toUpperCase(Locale.ROOT)),
                        readItem(entry.getConfigurationSection("item")),
                        entry.getDouble("buyPrice", -1), entry.getDouble("sellPrice", -1), entry.getInt("slot")));
            }
        }
        ConfigurationSection fill = section.getConfigurationSection("fillItem");
        return new Shop(id, section.getInt("size", 54), fill == null ? null : readItem(fill), items);
    }

    /** An item from material, quantity and name. */
    private ItemStack readItem(ConfigurationSection section) {
        ItemStack item = new ItemStack(Material.matchMaterial(section.getString("material")), section.getInt("quantity", 1));
        if (section.getString("name") != null) {
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', section.getString("name")));
            item.setItemMeta(meta);
        }
        return item;
    }
}
