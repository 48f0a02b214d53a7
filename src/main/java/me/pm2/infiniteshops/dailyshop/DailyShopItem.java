/*
 * Describes one entry of the daily shop's item pool. fromConfig reads a configuration section into
 * a type, a price, limits and a display ItemStack built from material, name, lore, enchantments
 * and potion effects. give later delivers a purchase to a player, and what it does depends on the
 * type. ITEM hands over a copy of the stored stack plus any extra materials. COMMAND runs each
 * configured command from the console once per unit bought, and SHOP_ITEM sends a chat message
 * naming the item.
 */
package me.pm2.infiniteshops.dailyshop;

import java.util.ArrayList;
import java.util.List;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.MaterialUtils;
import me.pm2.infiniteshops.utils.enchant.EnchantParser;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class DailyShopItem {

    private final InfiniteShops plugin;

    private String id;

    private ItemType type;

    /**
     * Template that give hands out for ITEM entries. fromConfig sets it only for that type, as a
     * clone of displayItem, so for other types it stays null unless the setter is used.
     */
    private ItemStack itemStack;

    /**
     * Built by fromConfig for every type, carrying the configured name, lore, enchantments and
     * potion effect.
     */
    private ItemStack displayItem;

    /**
     * Plain-text name used in chat messages: either the configured name with color codes stripped,
     * or a lower-case form of the material name.
     */
    private String name;

    private double price;

    private int maxPurchases;

    private int weight;

    private String rarity;

    private String permission;

    private int globalLimit = 0;

    private String category;

    /**
     * Console commands for COMMAND entries; give substitutes the %player% and %amount%
     * placeholders before running each one.
     */
    private List<String> commands;

    private String shopCategory;

    private String shopItem;

    /**
     * Entries in MATERIAL:count form, given alongside the main stack for ITEM entries.
     */
    private List<String> additionalItems;

    /**
     * Selects the delivery branch in give and decides which extra fields fromConfig loads.
     */
    public enum ItemType {

        ITEM,

        COMMAND,

        SHOP_ITEM
    }

    /**
     * Both lists start empty, so give can iterate them even when fromConfig never fills them.
     */
    public DailyShopItem(InfiniteShops plugin) {
        this.plugin = plugin;
        this.commands = new ArrayList<>();
        this.additionalItems = new ArrayList<>();
    }

    /**
     * amount is the number of units bought, and each branch scales its delivery by it.
     */
    public void give(Player player, int amount) {
        switch (type) {
            case ITEM:

                // Cloned so that setting the amount below leaves the stored template unchanged.
                // The stack's own size is a per-unit multiplier: a configured amount of 16 bought
                // twice gives 32.
                ItemStack itemToGive = itemStack.clone();
                itemToGive.setAmount(amount * itemToGive.getAmount());

                // addItem returns whatever did not fit. Each leftover stack is dropped at the
                // player's location so it is not lost, and the full-inventory message is sent
                // once.
                java.util.HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(itemToGive);
                if (!leftover.isEmpty()) {
                    for (ItemStack drop : leftover.values()) {
                        player.getWorld().dropItemNaturally(player.getLocation(), drop);
                    }
                    Message.sendMessage(player, Message.FULL_INVENTORY);
                }

                giveAdditionalItems(player, amount);
                break;

            case COMMAND:

                // Commands run in list order, and each one runs once per unit, which is why
                // %amount% is always 1. Three units of a two-command entry dispatch the first
                // command three times, then the second three times.
                for (String command : commands) {
                    for (int i = 0; i < amount; i++) {
                        String parsed = command
                                .replace("%player%", player.getName())
                                .replace("%amount%", "1"); // Always 1 since we loop

                        // A failing command is logged and skipped, so the remaining dispatches
                        // still run.
                        try {
                            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsed);
                        } catch (Exception e) {
                            Bukkit.getLogger().warning(
                                    "[DailyShop] Item command failed: " + parsed +
                                            " — " + e.getMessage());
                        }
                    }
                }
                break;

            case SHOP_ITEM:

                // The message is sent only when both references are present, and fromConfig loads
                // them only for SHOP_ITEM entries.
                if (shopCategory != null && shopItem != null) {

                    player.sendMessage(ColorUtils.format("&aYou received " + amount + "x " + name + " from the shop!"));
                }
                break;
        }
    }

    /**
     * multiplier is the amount bought. Each entry is split on ':' into material and count, and the
     * count is multiplied, so "DIAMOND:2" with a multiplier of 3 gives 6. Entries without a ':'
     * are skipped silently.
     */
    private void giveAdditionalItems(Player player, int multiplier) {
        if (additionalItems == null || additionalItems.isEmpty()) return;

        for (String itemStr : additionalItems) {
            String[] parts = itemStr.split(":");
            if (parts.length >= 2) {
                // Any failure for an entry, such as a non-numeric count, is logged, and only that
                // entry is skipped.
                try {
                    Material mat = MaterialUtils.preventValue(parts[0].toUpperCase());
                    int amt = Integer.parseInt(parts[1]) * multiplier;
                    ItemStack additional = new ItemStack(mat, amt);

                    // Handle full inventory
                    java.util.HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(additional);
                    if (!leftover.isEmpty()) {
                        for (ItemStack drop : leftover.values()) {
                            player.getWorld().dropItemNaturally(player.getLocation(), drop);
                        }
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to give additional item: " + itemStr);
                }
            }
        }
    }

    /**
     * id is the entry's key. Every setting falls back to a default when missing, so a section
     * holding only a material still loads.
     */
    public static DailyShopItem fromConfig(InfiniteShops plugin, String id, ConfigurationSection section) {
        DailyShopItem item = new DailyShopItem(plugin);

        item.id = id;

        try {
            // The type is read case-insensitively. An unknown or missing value is logged and
            // treated as ITEM, so loading never fails on a bad type.
            item.type = ItemType.valueOf(section.getString("type", "ITEM").toUpperCase());
        } catch (IllegalArgumentException | NullPointerException e) {
            plugin.getLogger().warning("[DailyShop] Invalid item type '" +
                    section.getString("type") +
                    "' for item '" + id + "' in item_pool.yml; defaulting to ITEM.");
            item.type = ItemType.ITEM;
        }
        // Defaults are price 100.0, max_purchases 0, weight 10, rarity COMMON, global_limit 0 and
        // an empty category; permission stays null when absent.
        item.price = section.getDouble("price", 100.0);
        item.maxPurchases = section.getInt("max_purchases", 0);
        item.weight = section.getInt("weight", 10);
        item.rarity = section.getString("rarity", "COMMON");
        item.permission = section.getString("permission", null);
        item.globalLimit = section.getInt("global_limit", 0);
        item.category = section.getString("category", "");

        // Build display item
        Material material = MaterialUtils.preventValue(section.getString("material", "STONE").toUpperCase());
        // Sets the display stack size; because itemStack is cloned from the display item, this is
        // also the per-unit amount that give hands out.
        int amount = section.getInt("amount", 1);
        String displayName = section.getString("name", null);
        List<String> lore = section.getStringList("lore");

        item.displayItem = new ItemStack(material, amount);
        // getItemMeta returns a copy, so the changes below only take effect through setItemMeta at
        // the end of this block.
        ItemMeta meta = item.displayItem.getItemMeta();

        // name is assigned only inside this block. It is either the configured name with color
        // codes stripped, or the material name in lower case with spaces, so DIAMOND_SWORD becomes
        // "diamond sword".
        if (meta != null) {
            // Set display name
            if (displayName != null) {
                meta.setDisplayName(ColorUtils.format(displayName));
                item.name = ChatColor.stripColor(displayName);
            } else {
                // Generate name from material if not specified
                item.name = material.name().replace("_", " ").toLowerCase();
            }

            // Set lore
            if (!lore.isEmpty()) {
                meta.setLore(ColorUtils.format(lore));
            }

            // Enchantments
            ConfigurationSection enchants = section.getConfigurationSection("enchantments");
            if (enchants != null) {
                // Each key is an enchantment name and its value is the level. The true flag allows
                // levels above the normal maximum, and a null lookup result is skipped. Keys are
                // passed unchanged here, unlike stored enchantments.
                for (String enchantName : enchants.getKeys(false)) {
                    try {
                        Enchantment enchant = EnchantParser.getEnchant(enchantName);
                        if (enchant != null) {
                            meta.addEnchant(enchant, enchants.getInt(enchantName), true);
                        }
                    } catch (Exception e) {
                        plugin.getLogger().warning("Failed to add enchantment " + enchantName + " to item " + id);
                    }
                }
            }

            // Stored enchantments (for books)
            ConfigurationSection storedEnchants = section.getConfigurationSection("stored_enchantments");
            // Applies only when the meta is EnchantmentStorageMeta, as for enchanted books; for
            // other materials the section is ignored. Names are upper-cased before lookup.
            if (storedEnchants != null && meta instanceof org.bukkit.inventory.meta.EnchantmentStorageMeta) {
                org.bukkit.inventory.meta.EnchantmentStorageMeta bookMeta =
                        (org.bukkit.inventory.meta.EnchantmentStorageMeta) meta;
                for (String enchantName : storedEnchants.getKeys(false)) {
                    try {
                        Enchantment enchant = EnchantParser.getEnchant(enchantName.toUpperCase());
                        if (enchant != null) {
                            bookMeta.addStoredEnchant(enchant, storedEnchants.getInt(enchantName), true);
                        }
                    } catch (Exception e) {
                        plugin.getLogger().warning("Failed to add stored enchantment " + enchantName + " to item " + id);
                    }
                }
            }

            // Potion effects
            ConfigurationSection potionSection = section.getConfigurationSection("potion_effects");
            // Applies only to PotionMeta. One effect is read, with type defaulting to SPEED,
            // duration to 600 ticks (30 seconds at 20 ticks per second) and amplifier to 0, which
            // is level I.
            if (potionSection != null && meta instanceof org.bukkit.inventory.meta.PotionMeta) {
                org.bukkit.inventory.meta.PotionMeta potionMeta =
                        (org.bukkit.inventory.meta.PotionMeta) meta;

                String potionType = potionSection.getString("type", "SPEED");
                int duration = potionSection.getInt("duration", 600);
                int amplifier = potionSection.getInt("amplifier", 0);

                try {
                    org.bukkit.potion.PotionEffect effect = new org.bukkit.potion.PotionEffect(
                            org.bukkit.potion.PotionEffectType.getByName(potionType),
                            duration,
                            amplifier
                    );
                    // The true flag replaces an existing custom effect of the same type.
                    potionMeta.addCustomEffect(effect, true);
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to add potion effect to item " + id);
                }
            }

            // Writes the edited copy back; without this the stack keeps its default meta.
            item.displayItem.setItemMeta(meta);
        }

        // Load item stack for ITEM type
        if (item.type == ItemType.ITEM) {
            // Cloned after the meta is written, so the given stack carries the same name, lore and
            // enchantments, while changes to one stack do not reach the other.
            item.itemStack = item.displayItem.clone();

            // Load additional items if any
            List<String> additionalItems = section.getStringList("additional_items");
            if (!additionalItems.isEmpty()) {
                // The empty list is replaced only when entries exist, so the field is never null
                // after loading.
                item.additionalItems = additionalItems;
            }
        }

        // Load commands for COMMAND type
        if (item.type == ItemType.COMMAND) {
            // A COMMAND entry with no commands still loads with a warning, and give then runs
            // nothing for it.
            item.commands = section.getStringList("commands");
            if (item.commands.isEmpty()) {
                plugin.getLogger().warning("Command item " + id + " has no commands configured!");
            }
        }

        // Load shop item reference
        if (item.type == ItemType.SHOP_ITEM) {
            // Either field stays null if its key is absent.
            item.shopCategory = section.getString("shop_category");
            item.shopItem = section.getString("shop_item");
        }

        return item;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ItemType getType() {
        return type;
    }

    public void setType(ItemType type) {
        this.type = type;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public void setItemStack(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    public ItemStack getDisplayItem() {
        return displayItem;
    }

    public void setDisplayItem(ItemStack displayItem) {
        this.displayItem = displayItem;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getMaxPurchases() {
        return maxPurchases;
    }

    public void setMaxPurchases(int maxPurchases) {
        this.maxPurchases = maxPurchases;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public String getRarity() {
        return rarity;
    }

    public void setRarity(String rarity) {
        this.rarity = rarity;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public int getGlobalLimit() {
        return globalLimit;
    }

    public void setGlobalLimit(int globalLimit) {
        this.globalLimit = globalLimit;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public List<String> getCommands() {
        return commands;
    }

    public void setCommands(List<String> commands) {
        this.commands = commands;
    }

    public String getShopCategory() {
        return shopCategory;
    }

    public void setShopCategory(String shopCategory) {
        this.shopCategory = shopCategory;
    }

    public String getShopItem() {
        return shopItem;
    }

    public void setShopItem(String shopItem) {
        this.shopItem = shopItem;
    }

    public List<String> getAdditionalItems() {
        return additionalItems;
    }

    public void setAdditionalItems(List<String> additionalItems) {
        this.additionalItems = additionalItems;
    }
}
