/*
 * Loads the Black Market settings and item definitions from blackmarket.yml in the plugin's
 * blackmarket data folder, writing a default file with example items when none exists. loadConfig
 * reads the YAML, caches the flags and counts in fields, and rebuilds the item list, which
 * getRandomItems then samples by weight for each event. writeSetting changes one key, refreshes
 * the matching cached field where there is one, and saves the file at once. Auction settings go
 * through a separate BlackMarketAuctionConfig, which is reloaded only when auction mode is active,
 * and auction mode is forced off unless EditionManager reports premium.
 */
package me.pm2.infiniteshops.blackmarket;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.pm2.infiniteshops.EditionManager;
import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.utils.ChatUtils;
import me.pm2.infiniteshops.utils.builder.Parser;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Manages Black Market configuration
 */
public class BlackMarketConfig {
    private final InfiniteShops plugin;
    private final File configFile;
    private YamlConfiguration config;

    // Cached config values
    private final BlackMarketAuctionConfig auctionConfig;
    private boolean auctionMode;
    private boolean autoOpen;
    private boolean broadcastPurchases;
    private boolean skipOnPurchase;
    private int itemDuration;
    private int itemCount;

    // Item configurations
    private final List<BlackMarketItemConfig> itemConfigs;

    /**
     * Initialize Black Market configuration
     *
     * @param plugin Plugin instance
     */
    public BlackMarketConfig(InfiniteShops plugin) {
        this.plugin = plugin;
        // Resolves to <dataFolder>/blackmarket/blackmarket.yml.
        this.configFile = new File(plugin.getDataFolder() + File.separator + "blackmarket", "blackmarket.yml");
        this.itemConfigs = new ArrayList<>();
        this.auctionConfig = new BlackMarketAuctionConfig(plugin);

        // Only a missing file triggers the defaults. When the file already exists, config stays
        // null until loadConfig runs, so loadConfig must be called before writeSetting or
        // getRandomItems has any items.
        if (!configFile.exists()) {
            createDefaultConfig();
        }
    }

    /**
     * Load or reload configuration
     */
    public void loadConfig() {
        // Rereads the file from disk and replaces the in-memory YAML. Values set through
        // writeSetting survive because writeSetting saves on every call.
        config = YamlConfiguration.loadConfiguration(configFile);

        // Load settings
        boolean configAuction = config.getBoolean("auction_mode_enabled", false);
        // A true auction_mode_enabled in the file only takes effect on premium. Otherwise the
        // cached flag is false, but the file is left unchanged.
        if (configAuction && !EditionManager.isPremium()) {
            ChatUtils.log("[InfiniteShops] Black Market auction mode requires InfiniteShops Premium. Using standard mode.");
            this.auctionMode = false;
        } else {
            this.auctionMode = configAuction;
        }
        this.autoOpen = config.getBoolean("auto_open_gui", true);
        this.broadcastPurchases = config.getBoolean("broadcast_purchases", true);
        this.skipOnPurchase = config.getBoolean("skip_on_purchase", false);
        // Defaults used when keys are absent: duration 30, five items per event.
        this.itemDuration = config.getInt("item_duration", 30);
        this.itemCount = config.getInt("items_per_event", 5);

        // Load items
        loadItems();

        // Load auction mode settings if enabled
        if (auctionMode) {
            // In standard mode the auction settings are not reread, so the auction getters return
            // whatever BlackMarketAuctionConfig last held.
            auctionConfig.reload();
        }
    }

    /**
     * Write a setting to the config file
     *
     * @param setting Setting key
     * @param value   Setting value
     */
    public void writeSetting(String setting, Object value) {
        // Block auction mode for standard edition
        if ("auction_mode_enabled".equals(setting) && Boolean.TRUE.equals(value) && !EditionManager.isPremium()) {
            // The forced false is written to the file and cache instead of true, so a standard
            // edition never persists auction mode on.
            ChatUtils.log("[InfiniteShops] Black Market auction mode requires InfiniteShops Premium. Keeping standard mode.");
            value = false;
        }

        // Any key may be written, not just the ones cached below.
        config.set(setting, value);

        // Update cached values
        switch (setting) {
            case "auction_mode_enabled":
                this.auctionMode = (Boolean) value;
                break;
            case "broadcast_purchases":
                this.broadcastPurchases = (Boolean) value;
                break;
            case "auto_open_gui":
                this.autoOpen = (Boolean) value;
                break;
        }

        // The save happens after the in-memory value and cache already changed, so an IOException
        // leaves them out of step with the file and is rethrown unchecked.
        try {
            config.save(configFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Load item configurations
     */
    private void loadItems() {
        // Clearing first makes a reload replace the list rather than append duplicates.
        itemConfigs.clear();

        ConfigurationSection itemsSection = config.getConfigurationSection("items");
        if (itemsSection == null) return;

        // Only direct children of items are read, and entries that are not sections are skipped.
        for (String key : itemsSection.getKeys(false)) {
            ConfigurationSection itemSection = itemsSection.getConfigurationSection(key);
            if (itemSection == null) continue;

            BlackMarketItemConfig itemConfig = new BlackMarketItemConfig();
            itemConfig.id = key;

            // The type is matched case-insensitively and defaults to ITEM. An unrecognised type
            // still adds the entry, with no item stack, commands or shop reference.
            String type = itemSection.getString("type", "ITEM");

            // Load based on type
            if (type.equalsIgnoreCase("ITEM")) {
                // The full path from the root is given because the whole config is passed rather
                // than the item's subsection.
                itemConfig.itemStack = Parser.serializeItem(config, "blackmarket.yml", "items." + key + ".item");
            } else if (type.equalsIgnoreCase("COMMAND")) {
                itemConfig.commands = itemSection.getStringList("commands");
            } else if (type.equalsIgnoreCase("SHOP_ITEM")) {
                itemConfig.shopCategory = itemSection.getString("shop_category");
                itemConfig.shopItem = itemSection.getString("shop_item");
            }

            // Load display item (what players see)
            if (itemSection.contains("display_item")) {
                // An explicit display_item wins. Otherwise the display is a clone of the real
                // item, so the two stacks are separate objects, or plain PAPER when there is no
                // item stack, as with COMMAND or SHOP_ITEM entries lacking display_item.
                itemConfig.displayItem = Parser.serializeItem(config, "blackmarket.yml", "items." + key + ".display_item");
            } else {
                // Use the actual item as display if no separate display item
                itemConfig.displayItem = itemConfig.itemStack != null ? itemConfig.itemStack.clone() : new ItemStack(Material.PAPER);
            }

            // Per-item defaults: price 1000, weight 1, max stock 1. A null permission means none
            // is set.
            itemConfig.basePrice = itemSection.getDouble("price", 1000.0);
            itemConfig.useAuctionPrice = itemSection.getBoolean("use_auction_price", true);
            itemConfig.weight = itemSection.getInt("weight", 1);
            itemConfig.maxStock = itemSection.getInt("max_stock", 1);
            itemConfig.permission = itemSection.getString("permission");

            itemConfigs.add(itemConfig);
        }
    }

    /**
     * Get a random selection of items for the event
     *
     * @return List of selected items
     */
    public List<BlackMarketItem> getRandomItems() {
        // Builds new BlackMarketItem objects on each call from the item list cached by the last
        // loadConfig.
        List<BlackMarketItem> selectedItems = new ArrayList<>();

        // Create weighted list
        List<BlackMarketItemConfig> weightedList = new ArrayList<>();
        // Weight becomes the number of copies in the pool. For example, weights 3 and 1 give four
        // entries, so the first item is more likely to appear early after shuffling. A weight of
        // zero or less adds no copies, so that item is never chosen.
        for (BlackMarketItemConfig config : itemConfigs) {
            for (int i = 0; i < config.weight; i++) {
                weightedList.add(config);
            }
        }

        // Shuffle for randomness
        Collections.shuffle(weightedList);

        // Select items ensuring no duplicates
        Set<String> selectedIds = new HashSet<>();
        // The first shuffled copy of an id wins, and later copies are skipped. The result holds at
        // most itemCount items and at most one per distinct positive-weight id. An itemCount of
        // zero or less returns an empty list.
        for (BlackMarketItemConfig config : weightedList) {
            if (selectedIds.contains(config.id)) {
                continue; // Skip duplicates
            }

            if (selectedItems.size() >= itemCount) {
                break; // We have enough items
            }

            // Create Black Market item
            BlackMarketItem item = new BlackMarketItem(plugin);
            item.setId(config.id);
            item.setItemStack(config.itemStack);
            item.setDisplayItem(config.displayItem); // Use the display item
            item.setCommands(config.commands);
            item.setShopCategory(config.shopCategory);
            item.setShopItem(config.shopItem);
            item.setBasePrice(config.basePrice);
            item.setPermission(config.permission);

            selectedItems.add(item);
            selectedIds.add(config.id);
        }

        return selectedItems;
    }

    /**
     * Create default configuration
     */
    private void createDefaultConfig() {
        // Assigns the config field, so right after first-time creation writeSetting can work
        // before loadConfig. Cached flags and counts still hold Java defaults until loadConfig
        // runs.
        config = new YamlConfiguration();

        // Main settings
        config.set("enabled", true);
        config.set("auction_mode_enabled", false);
        config.set("auto_open_gui", true);
        config.set("broadcast_purchases", true);
        config.set("skip_on_purchase", false);
        config.set("item_duration", 30);
        config.set("items_per_event", 5);

        // Messages
        config.set("messages.event_start", "&6&l[BLACK MARKET] &eThe Black Market has opened! Full moon special deals available!");
        config.set("messages.event_end", "&6&l[BLACK MARKET] &cThe Black Market has closed. See you next full moon!");
        config.set("messages.no_event", "&cThe Black Market is not open right now. Wait for the next full moon!");
        config.set("messages.already_purchased", "&cYou have already purchased an item from this Black Market!");
        config.set("messages.insufficient_funds", "&cYou don't have enough money for this item!");
        config.set("messages.purchase_broadcast", "&6&l[BLACK MARKET] &e%player% &7purchased &f%item%&7!");

        // Example items
        createExampleItem("special_sword", "ITEM");
        createExampleItem("mystery_command", "COMMAND");
        createExampleItem("rare_shop_item", "SHOP_ITEM");

        // A failed save is only printed, so the file stays missing and the defaults are built
        // again on the next construction.
        try {
            config.save(configFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void createExampleItem(String id, String type) {
        // Trailing dot so each key below can be appended directly, as in
        // items.special_sword.price.
        String path = "items." + id + ".";

        config.set(path + "type", type);
        config.set(path + "price", 5000.0);
        config.set(path + "weight", 1);
        config.set(path + "max_stock", 1);
        config.set(path + "use_auction_price", true);

        // The ITEM example defines its stack under item, which loadItems reads. The other two
        // define display_item so they do not fall back to PAPER.
        if (type.equals("ITEM")) {
            config.set(path + "item.material", "DIAMOND_SWORD");
            config.set(path + "item.amount", 1);
            config.set(path + "item.name", "&6&lBlack Market Sword");
            config.set(path + "item.lore", Arrays.asList(
                    "&7A mysterious sword from the",
                    "&7depths of the black market.",
                    "",
                    "&6Special Edition"
            ));
            config.set(path + "item.enchants.1.enchant", "SHARPNESS");
            config.set(path + "item.enchants.1.level", 5);
            config.set(path + "item.enchants.2.enchant", "UNBREAKING");
            config.set(path + "item.enchants.2.level", 3);
        } else if (type.equals("COMMAND")) {
            config.set(path + "commands", Arrays.asList(
                    "give %player% diamond 64",
                    "msg %player% &aYou received a mystery reward!"
            ));
            config.set(path + "display_item.material", "ENDER_CHEST");
            config.set(path + "display_item.name", "&d&lMystery Box");
            config.set(path + "display_item.lore", Arrays.asList(
                    "&7What could be inside?",
                    "&7Only one way to find out!"
            ));
        } else if (type.equals("SHOP_ITEM")) {
            config.set(path + "shop_category", "example_category");
            config.set(path + "shop_item", "example_item");
            config.set(path + "display_item.material", "NETHER_STAR");
            config.set(path + "display_item.name", "&b&lRare Shop Item");
            config.set(path + "display_item.lore", Arrays.asList(
                    "&7Normally unavailable item",
                    "&7from the shop!"
            ));
        }
    }

    // Getters
    public boolean isAuctionMode() { return auctionMode; }

    /**
     * These getters return values cached by the last loadConfig or writeSetting, not live file
     * contents.
     */
    public boolean isAutoOpenEnabled() { return autoOpen; }

    public boolean isBroadcastPurchases() { return broadcastPurchases; }

    public boolean isSkipOnPurchase() { return skipOnPurchase; }

    public int getItemDuration() { return itemDuration; }

    public int getItemCount() { return itemCount; }

    public BlackMarketAuctionConfig getAuctionConfig() { return auctionConfig; }

    // Auction getters
    public double getStartingBidPrice() { return auctionConfig.getStartingPrice(); }

    /**
     * The auction getters delegate to BlackMarketAuctionConfig, which loadConfig refreshes only
     * while auction mode is on.
     */
    public double getBidIncreasePercent() { return auctionConfig.getIncrementPercent(); }

    public int getBidResetTime() { return auctionConfig.getBidResetTime(); }

    public boolean isOneItemPerServer() { return auctionConfig.isOneItemPerServer(); }

    public boolean isLimitPurchasesInAuction() { return auctionConfig.isLimitWinsPerEvent(); }

    /**
     * Configuration for a Black Market item
     */
    private static class BlackMarketItemConfig {
        /**
         * One instance per items.<key> section. The id is that key, and getRandomItems uses it to
         * prevent the same entry being chosen twice in one event.
         */
        String id;
        ItemStack itemStack;
        ItemStack displayItem;
        List<String> commands;
        String shopCategory;
        String shopItem;
        double basePrice;
        boolean useAuctionPrice;
        int weight;
        int maxStock;
        String permission;
    }
}
