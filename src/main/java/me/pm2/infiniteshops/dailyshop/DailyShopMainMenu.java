/*
 * Builds and runs a per-player 54-slot chest menu for a rotating shop. The constructor lays out
 * border glass, two header items, nine daily and nine weekly item slots and six feature buttons,
 * then may start a repeating task. The instance is its own InventoryHolder, so code holding the
 * inventory can reach this menu through getHolder and pass slot clicks to handleClick, which
 * toggles a wishlist entry, starts a purchase or opens another menu. Item lists, purchase counts,
 * prices and settings are read from DailyShopManager on each render, so the menu keeps only the
 * inventory, the timer task and the last date it drew. After a state change, refreshGUI rebuilds
 * everything, while updateItemAfterPurchase and updateItemSlot redraw one slot plus the buttons.
 */
package me.pm2.infiniteshops.dailyshop;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.SoundUtils;
import me.pm2.infiniteshops.utils.enchant.EnchantParser;
import me.pm2.infiniteshops.utils.managers.CompatibilityUtils;
import me.pm2.infiniteshops.utils.managers.Eval;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;

/**
 * Each instance belongs to one player and to the one Inventory created in its constructor.
 * getInventory returns that same object, and the update task and refreshGUI compare it by equality
 * with the player's top inventory to tell whether this menu is still open.
 */
public class DailyShopMainMenu implements InventoryHolder {

    private final InfiniteShops plugin;
    private final Player player;
    /**
     * Looked up once from the plugin. Every render and every click goes back to it for items,
     * player data, prices and configuration.
     */
    private final DailyShopManager manager;
    private final Inventory inventory;
    /**
     * Null when auto-refresh is off or after stopUpdateTask has run; otherwise the repeating task
     * started by startUpdateTask.
     */
    private BukkitTask updateTask;
    /**
     * The calendar date, in the configured time zone, of the last full build. The update task
     * compares today against it to choose between a full refresh and a header-only update.
     */
    private LocalDate lastRenderedDate;

    // Menu layout constants
    private static final int INVENTORY_SIZE = 54; // 6 rows
    /**
     * Slots count left to right from 0, nine per row, so 10 to 30 here are columns 1-3 of rows
     * 1-3. The array index is the position in the manager's daily list: item 0 goes to slot 10 and
     * item 8 to slot 30.
     */
    private static final int[] DAILY_SLOTS = {10, 11, 12, 19, 20, 21, 28, 29, 30}; // 9 daily item slots
    /**
     * Same grid in columns 5-7, which leaves column 4 free for the divider glass drawn by
     * fillBorder.
     */
    private static final int[] WEEKLY_SLOTS = {14, 15, 16, 23, 24, 25, 32, 33, 34}; // 9 weekly item slots
    /**
     * Feature buttons sit in the bottom row (slots 45-53). Slots 45, 49 and 53 keep the border
     * glass.
     */
    private static final int STATS_SLOT = 46;
    private static final int WISHLIST_SLOT = 47;
    private static final int PREVIEW_SLOT = 48;
    private static final int SETTINGS_SLOT = 50;
    private static final int LOYALTY_SLOT = 51;
    private static final int INFO_SLOT = 52;
    /**
     * The header slots are the two top-row gaps that fillBorder leaves empty.
     */
    private static final int DAILY_HEADER_SLOT = 2;
    private static final int WEEKLY_HEADER_SLOT = 6;

    /**
     * The manager's time zone string must be a valid ZoneId, because ZoneId.of throws for an
     * unknown id and the menu is then never built.
     */
    public DailyShopMainMenu(InfiniteShops plugin, Player player) {
        this.plugin = plugin;
        this.player = player;
        this.manager = plugin.getManager(DailyShopManager.class);
        this.inventory = Bukkit.createInventory(this, INVENTORY_SIZE,
                ColorUtils.format(manager.getTitle()));
        // Seeding this with today's date keeps the first timer tick from treating the initial
        // build as out of date.
        this.lastRenderedDate = LocalDate.now(ZoneId.of(manager.getTimezone()));

        // The inventory is fully populated before the timer starts, so each tick only rewrites
        // slots that already hold items.
        setupMenu();
        startUpdateTask();
    }

    /**
     * Order matters here. fillBorder puts glass on the whole bottom row, including the button
     * slots 46-52, and addFeatureButtons then overwrites those slots; reversing the calls would
     * leave glass over the buttons. The same sequence serves the first build and refreshGUI after
     * a clear.
     */
    private void setupMenu() {
        // Fill borders with glass panes
        fillBorder();

        // Add section headers
        addSectionHeaders();

        // Display daily items
        displayDailyItems();

        // Display weekly items
        displayWeeklyItems();

        // Add feature buttons
        addFeatureButtons();
    }

    /**
     * Maps a configured material name to its Material constant by exact enum name. An unknown
     * name, such as a misspelling, makes valueOf throw IllegalArgumentException, and the fallback
     * is returned instead.
     */
    static org.bukkit.Material parseMaterial(String name, org.bukkit.Material fallback) {
        try {
            return org.bukkit.Material.valueOf(name);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    private void fillBorder() {
        org.bukkit.Material borderMat = parseMaterial(manager.getBorderMaterial(), org.bukkit.Material.BLACK_STAINED_GLASS_PANE);
        ItemStack borderGlass = createItem(borderMat, "&8", null);

        // Fill top and bottom rows
        for (int i = 0; i < 9; i++) {
            // Leaves slots 2 and 6 empty for the two header items that addSectionHeaders places
            // next.
            if (i != DAILY_HEADER_SLOT && i != WEEKLY_HEADER_SLOT) {
                inventory.setItem(i, borderGlass);
            }
        }
        // Covers the whole bottom row, including the button slots, which addFeatureButtons
        // overwrites later in setupMenu.
        for (int i = 45; i < 54; i++) {
            inventory.setItem(i, borderGlass);
        }

        // Fill side columns
        for (int i = 1; i < 5; i++) {
            // For rows 1 to 4, i*9 is the left edge, i*9+8 the right edge and i*9+4 the middle
            // column. With i=2 these are slots 18, 26 and 22.
            inventory.setItem(i * 9, borderGlass);
            inventory.setItem(i * 9 + 8, borderGlass);
            inventory.setItem(i * 9 + 4, borderGlass); // Middle divider
        }

        // Fill feature buttons row
        for (int i = 36; i < 45; i++) {
            if (i != STATS_SLOT && i != WISHLIST_SLOT && i != PREVIEW_SLOT &&
                    i != SETTINGS_SLOT && i != LOYALTY_SLOT && i != INFO_SLOT) {
                // Row 4 is the divider line between the item grid and the button row.
                inventory.setItem(i, borderGlass);
            }
        }
    }

    private void startUpdateTask() {
        // Returns without scheduling when auto-refresh is off, which leaves updateTask null and
        // the headers frozen at build time.
        if (!manager.isAutoRefreshGui()) {
            return;
        }

        // The same value is used for both the initial delay and the period, in server ticks as
        // runTaskTimer expects. A rate of 20 fires about once a second on a server running at 20
        // ticks per second.
        int rate = manager.getGuiUpdateRate();
        // runTaskTimer runs the lambda on the main server thread, which is why it can read and
        // write the inventory directly.
        updateTask = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            // Check if player still has this GUI open
            if (!CompatibilityUtils.getTopInventory(player).equals(inventory)) {
                stopUpdateTask();
                return;
            }

            // Check if date has changed (for timezone-aware refresh)
            LocalDate now = LocalDate.now(ZoneId.of(manager.getTimezone()));
            // When the date in the configured zone moves past the last drawn date, for example
            // from the 4th to the 5th at local midnight, the whole menu is rebuilt so the new
            // rotation shows. Otherwise only the countdown text in the headers changes.
            if (!now.equals(lastRenderedDate)) {
                lastRenderedDate = now;
                refreshGUI();
            } else {
                // Just update time headers without full refresh
                updateHeaders();
            }
        }, rate, rate);
    }

    public void stopUpdateTask() {
        // Can be called more than once: after the first call updateTask is null, so later calls do
        // nothing.
        if (updateTask != null && !updateTask.isCancelled()) {
            updateTask.cancel();
            updateTask = null;
        }
    }

    /**
     * Rebuilds only the two header items with fresh countdown strings, in the same way as
     * addSectionHeaders. This lets the periodic tick skip re-reading item lists, player data and
     * prices.
     */
    private void updateHeaders() {
        org.bukkit.Material dailyMat = parseMaterial(manager.getDailyHeaderMaterial(), org.bukkit.Material.CLOCK);
        org.bukkit.Material weeklyMat = parseMaterial(manager.getWeeklyHeaderMaterial(), org.bukkit.Material.NETHER_STAR);

        // Update daily header
        List<String> dailyLore = new ArrayList<>();
        // With timers turned off, the lore is just the section label and the countdown methods are
        // never called.
        if (manager.isShowTimers()) {
            dailyLore.add("&7Items refresh daily at midnight");
            dailyLore.add("&7Next refresh: &e" + getTimeUntilDailyReset());
            dailyLore.add("");
        }
        dailyLore.add("&b► Daily Deals");

        ItemStack dailyHeader = createItem(dailyMat, "&b&lDaily Items", dailyLore);
        inventory.setItem(DAILY_HEADER_SLOT, dailyHeader);

        // Update weekly header
        List<String> weeklyLore = new ArrayList<>();
        if (manager.isShowTimers()) {
            weeklyLore.add("&7Items refresh every Monday");
            weeklyLore.add("&7Next refresh: &e" + getTimeUntilWeeklyReset());
            weeklyLore.add("");
        }
        weeklyLore.add("&6► Weekly Specials");

        ItemStack weeklyHeader = createItem(weeklyMat, "&6&lWeekly Items", weeklyLore);
        inventory.setItem(WEEKLY_HEADER_SLOT, weeklyHeader);
    }

    /**
     * Produces the same two header items as updateHeaders. This is the copy used during a full
     * build in setupMenu.
     */
    private void addSectionHeaders() {
        org.bukkit.Material dailyMat = parseMaterial(manager.getDailyHeaderMaterial(), org.bukkit.Material.CLOCK);
        org.bukkit.Material weeklyMat = parseMaterial(manager.getWeeklyHeaderMaterial(), org.bukkit.Material.NETHER_STAR);

        // Daily section header
        List<String> dailyLore = new ArrayList<>();
        if (manager.isShowTimers()) {
            dailyLore.add("&7Items refresh daily at midnight");
            dailyLore.add("&7Next refresh: &e" + getTimeUntilDailyReset());
            dailyLore.add("");
        }
        dailyLore.add("&b► Daily Deals");

        ItemStack dailyHeader = createItem(dailyMat, "&b&lDaily Items", dailyLore);
        inventory.setItem(DAILY_HEADER_SLOT, dailyHeader);

        // Weekly section header
        List<String> weeklyLore = new ArrayList<>();
        if (manager.isShowTimers()) {
            weeklyLore.add("&7Items refresh every Monday");
            weeklyLore.add("&7Next refresh: &e" + getTimeUntilWeeklyReset());
            weeklyLore.add("");
        }
        weeklyLore.add("&6► Weekly Specials");

        ItemStack weeklyHeader = createItem(weeklyMat, "&6&lWeekly Items", weeklyLore);
        inventory.setItem(WEEKLY_HEADER_SLOT, weeklyHeader);
    }

    private void displayDailyItems() {
        // Fetches the daily list, the player data and the daily flash sales once, then shares them
        // across all nine slots.
        List<DailyShopItem> dailyItems = manager.getItemsForPlayer(player.getUniqueId(), true);
        DailyShopPlayerData playerData = manager.getPlayerData(player.getUniqueId());
        Map<String, Double> flashSales = manager.getFlashSalesForPlayer(player.getUniqueId(), true);

        // Positions past the end of the list get a placeholder, and items past the ninth are not
        // shown. For example, with 6 daily items, slots 28, 29 and 30 get placeholders.
        for (int i = 0; i < DAILY_SLOTS.length; i++) {
            if (i < dailyItems.size()) {
                DailyShopItem item = dailyItems.get(i);
                addShopItem(DAILY_SLOTS[i], item, true, playerData, flashSales);
            } else {
                // Empty slot
                addEmptySlot(DAILY_SLOTS[i], true);
            }
        }
    }

    private void displayWeeklyItems() {
        // Mirrors displayDailyItems, using the weekly list and weekly flash sales with the same
        // slot-to-index mapping.
        List<DailyShopItem> weeklyItems = manager.getItemsForPlayer(player.getUniqueId(), false);
        DailyShopPlayerData playerData = manager.getPlayerData(player.getUniqueId());
        Map<String, Double> flashSales = manager.getFlashSalesForPlayer(player.getUniqueId(), false);

        for (int i = 0; i < WEEKLY_SLOTS.length; i++) {
            if (i < weeklyItems.size()) {
                DailyShopItem item = weeklyItems.get(i);
                addShopItem(WEEKLY_SLOTS[i], item, false, playerData, flashSales);
            } else {
                // Empty slot
                addEmptySlot(WEEKLY_SLOTS[i], false);
            }
        }
    }

    /**
     * Builds the display for one item: the configured template followed by shop lines for the
     * flash-sale banner, rarity, price, limit status, wishlist state, section tag and click
     * prompts. The purchase count comes from the daily or weekly map depending on isDaily, and is
     * 0 for items never bought.
     */
    private void addShopItem(int slot, DailyShopItem item, boolean isDaily,
                             DailyShopPlayerData playerData, Map<String, Double> flashSales) {
        // Check purchase status
        int purchased = isDaily ?
                playerData.getDailyPurchases().getOrDefault(item.getId(), 0) :
                playerData.getWeeklyPurchases().getOrDefault(item.getId(), 0);
        int maxPurchases = item.getMaxPurchases();
        // A maximum of 0 or less means unlimited, so reachedLimit is then false. With a maximum of
        // 3 and 3 bought it is true.
        boolean reachedLimit = maxPurchases > 0 && purchased >= maxPurchases;

        // Check if on flash sale from plugin-specific flash sales
        Double flashDiscount = flashSales != null ? flashSales.get(item.getId()) : null;

        // Cloning keeps the added lore and glow off the item's display template, which is rendered
        // again on every refresh.
        ItemStack display = item.getDisplayItem().clone();
        ItemMeta meta = display.getItemMeta();

        if (meta != null) {
            // Starts from the template's own lore, or an empty list, and appends the shop lines
            // below it.
            List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();

            // Add shop-specific info only

            // Add separator
            if (flashDiscount != null) {
                lore.add("");
                // intValue truncates the discount to a whole number, so 12.7 shows as 12% in the
                // banner.
                lore.add("&c&l⚡ FLASH SALE: " + flashDiscount.intValue() + "% OFF! ⚡");
            }
            lore.add("");
            lore.add("&7━━━━━━━━━━━━━━━━━");

            // Add rarity display
            if (item.getRarity() != null) {
                lore.add(getRarityDisplay(item.getRarity()));
                lore.add("");
            }

            // Calculate price with all discounts
            double price = item.getPrice();

            // Apply dynamic pricing if enabled
            if (manager.isDynamicPricing()) {
                // Dynamic pricing replaces the base price with one the manager computes from how
                // many of this item the player has already bought.
                price = manager.calculateDynamicPrice(item, purchased);
            }

            double originalPrice = price;
            // Discounts apply after dynamic pricing, so originalPrice is the pre-discount price
            // that is shown struck through.
            price = manager.applyDiscounts(player, price, item);

            // Add price display with all discount info
            if (price < originalPrice) {
                lore.add("&7&mPrice: &7&m$" + Eval.round(originalPrice));
                lore.add("&aPrice: &e$" + Eval.round(price) +
                        " &a(" + String.format("%.0f",
                        ((originalPrice - price) / originalPrice) * 100) + "% OFF)");
            } else {
                lore.add("&7Price: &e$" + Eval.round(price));
            }

            // Add purchase info
            boolean showLimits = manager.isShowLimits();
            // When limits are hidden the count lines are skipped, but reachedLimit still drives
            // the prompt chosen below.
            if (showLimits) {
                if (maxPurchases > 0) {
                    if (reachedLimit) {
                        lore.add("&c✖ Limit Reached (" + purchased + "/" + maxPurchases + ")");
                    } else {
                        lore.add("&7Purchases: &a" + purchased + "&7/" + maxPurchases);
                    }
                } else {
                    lore.add("&7Purchases: &aUnlimited");
                }
            }

            // Check wishlist status
            if (playerData.isInWishlist(item.getId())) {
                lore.add("&d♥ In Wishlist");
            }

            // Add shop type indicator
            lore.add("");
            if (isDaily) {
                lore.add("&b◆ Daily Item");
            } else {
                lore.add("&6◆ Weekly Item");
            }

            // Add limit reached message or purchase prompt
            if (reachedLimit) {
                lore.add("");
                lore.add("&c&lLIMIT REACHED");
            } else if (manager.canAfford(player, price)) {
                lore.add("");
                lore.add("&a▸ Click to purchase!");
                lore.add("&a▸ Shift-click for bulk!");
            } else {
                lore.add("");
                lore.add("&c▸ Insufficient funds!");
            }

            // Add right-click wishlist option (only if not at limit)
            if (!reachedLimit) {
                lore.add("");
                if (playerData.isInWishlist(item.getId())) {
                    lore.add("&d♥ In your wishlist");
                    lore.add("&7Right-click to remove");
                } else {
                    lore.add("&7Right-click to add to wishlist");
                }
            }

            // Color codes are translated once, after all lines are added, so the template's lore
            // goes through ColorUtils.format together with the new lines.
            lore = ColorUtils.format(lore);
            meta.setLore(lore);

            // Add rarity glow if enabled
            if (manager.isGlowEnabled() && item.getRarity() != null &&
                    (item.getRarity().equals("EPIC") || item.getRarity().equals("LEGENDARY"))) {
                meta.addEnchant(EnchantParser.getEnchant("AQUA_AFFINITY"), 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }

            display.setItemMeta(meta);
        }

        // If the template has no meta, the clone is placed without any shop lines.
        inventory.setItem(slot, display);
    }

    /**
     * Red glass placeholder for a position with no item. handleClick finds no item for it, so a
     * click falls through to the default click sound.
     */
    private void addEmptySlot(int slot, boolean isDaily) {
        List<String> lore = new ArrayList<>();
        lore.add("&7This slot will be filled");
        lore.add("&7in the next rotation!");
        lore.add("");
        if (isDaily) {
            lore.add("&b◆ Daily Slot");
        } else {
            lore.add("&6◆ Weekly Slot");
        }

        ItemStack emptyItem = createItem(org.bukkit.Material.RED_STAINED_GLASS_PANE,
                "&c&lComing Soon", lore);
        inventory.setItem(slot, emptyItem);
    }

    /**
     * Rebuilds all six buttons from current player data. It runs again after purchases and
     * single-slot updates so totals, points and the wishlist count stay current.
     */
    private void addFeatureButtons() {
        DailyShopPlayerData playerData = manager.getPlayerData(player.getUniqueId());

        // Statistics button
        List<String> statsLore = new ArrayList<>();
        statsLore.add("&7Total spent: &e$" + Eval.round(playerData.getTotalSpent()));
        statsLore.add("&7Loyalty points: &e" + playerData.getLoyaltyPoints());
        statsLore.add("");
        statsLore.add("&e▸ View statistics");

        ItemStack statsButton = createItem(org.bukkit.Material.EMERALD, "&a&lSTATS", statsLore);
        inventory.setItem(STATS_SLOT, statsButton);

        // Wishlist button
        List<String> wishlistLore = new ArrayList<>();
        wishlistLore.add("&7Items: &e" + playerData.getWishlist().size());
        wishlistLore.add("");
        wishlistLore.add("&d▸ Manage wishlist");

        ItemStack wishlistButton = createItem(org.bukkit.Material.HEART_OF_THE_SEA, "&d&lWISHLIST", wishlistLore);
        inventory.setItem(WISHLIST_SLOT, wishlistButton);

        // Preview button (VIP only)
        List<String> previewLore = new ArrayList<>();
        // The button text depends on this permission check. The click handler runs the check again
        // rather than relying on the text that was drawn.
        if (plugin.getPermissions().checkPermission(player, "DAILY_SHOP_PREVIEW")) {
            previewLore.add("&a✔ Preview access");
            previewLore.add("");
            previewLore.add("&e▸ Preview items");
        } else {
            previewLore.add("&c✖ VIP only");
            previewLore.add("");
            previewLore.add("&c▸ Requires VIP");
        }

        ItemStack previewButton = createItem(org.bukkit.Material.SPYGLASS, "&5&lPREVIEW", previewLore);
        inventory.setItem(PREVIEW_SLOT, previewButton);

        // Settings button
        List<String> settingsLore = new ArrayList<>();
        settingsLore.add(playerData.isNotifications() ? "&a✔ Notifications" : "&c✖ Notifications");
        settingsLore.add("");
        settingsLore.add("&e▸ Configure");

        ItemStack settingsButton = createItem(org.bukkit.Material.REDSTONE, "&c&lSETTINGS", settingsLore);
        inventory.setItem(SETTINGS_SLOT, settingsButton);

        // Loyalty button
        List<String> loyaltyLore = new ArrayList<>();
        loyaltyLore.add("&7Points: &6" + playerData.getLoyaltyPoints());
        loyaltyLore.add("");
        loyaltyLore.add("&6▸ View rewards");

        ItemStack loyaltyButton = createItem(org.bukkit.Material.GOLD_NUGGET, "&6&lLOYALTY", loyaltyLore);
        inventory.setItem(LOYALTY_SLOT, loyaltyButton);

        // Info button
        List<String> infoLore = new ArrayList<>();
        infoLore.add("&7Learn about the shop");
        infoLore.add("");
        infoLore.add("&e▸ View info");

        ItemStack infoButton = createItem(org.bukkit.Material.BOOK, "&e&lINFO", infoLore);
        inventory.setItem(INFO_SLOT, infoButton);
    }

    /**
     * Maps a raw slot to an item by finding the slot's index in DAILY_SLOTS or WEEKLY_SLOTS and
     * reading that index from a fresh manager list. This depends on the manager returning items in
     * the same order they were drawn.
     */
    public void handleClick(int slot, boolean isShiftClick, boolean isRightClick) {
        // Check if clicked on item slots
        DailyShopItem clickedItem = null;
        boolean isDaily = false;

        // Check daily slots
        List<DailyShopItem> dailyItems = manager.getItemsForPlayer(player.getUniqueId(), true);
        for (int i = 0; i < DAILY_SLOTS.length; i++) {
            // The loop stops at the first slot match even when that position is empty, which
            // leaves clickedItem null. The weekly search then finds nothing, and the switch
            // default plays the click sound.
            if (DAILY_SLOTS[i] == slot) {
                if (i < dailyItems.size()) {
                    clickedItem = dailyItems.get(i);
                    isDaily = true;
                }
                break;
            }
        }

        // Check weekly slots if not found
        if (clickedItem == null) {
            List<DailyShopItem> weeklyItems = manager.getItemsForPlayer(player.getUniqueId(), false);
            for (int i = 0; i < WEEKLY_SLOTS.length; i++) {
                if (WEEKLY_SLOTS[i] == slot) {
                    if (i < weeklyItems.size()) {
                        clickedItem = weeklyItems.get(i);
                        isDaily = false;
                    }
                    break;
                }
            }
        }

        // Handle item click
        if (clickedItem != null) {
            // A right-click always toggles the wishlist. Left-clicks and shift-clicks go to
            // purchase handling.
            if (isRightClick) {
                // Toggle wishlist
                handleWishlistToggle(clickedItem);
            } else {
                // Purchase item
                handleItemClick(clickedItem, isDaily, isShiftClick);
            }
            return;
        }

        // Handle feature buttons
        switch (slot) {
            case STATS_SLOT:
                showStatistics();
                break;
            case WISHLIST_SLOT:
                // Closing before opening the next menu makes this menu's update task fail its
                // top-inventory check on the next tick and cancel itself.
                player.closeInventory();
                new WishlistGUI(plugin, player).open();
                break;
            case PREVIEW_SLOT:
                if (plugin.getPermissions().checkPermission(player, "DAILY_SHOP_PREVIEW")) {
                    player.closeInventory();
                    new PreviewGUI(plugin, player).open();
                } else {
                    Message.sendMessage(player, Message.DAILY_SHOP_VIP_REQUIRED);
                    SoundUtils.playSnd(player, "no_permission");
                }
                break;
            case SETTINGS_SLOT:
                player.closeInventory();
                new SettingsGUI(plugin, player).open();
                break;
            case LOYALTY_SLOT:
                player.closeInventory();
                new LoyaltyRewardsGUI(plugin, player).open();
                break;
            case INFO_SLOT:
                showInfo();
                break;
            default:
                // Empty slot or border
                SoundUtils.playSnd(player, "daily_shop_click");
                break;
        }
    }

    /**
     * Adding is refused once the wishlist already holds 20 entries, while removal is always
     * allowed. Each change that goes through is saved and followed by a full rebuild, so both the
     * item lore and the wishlist button count update.
     */
    private void handleWishlistToggle(DailyShopItem item) {
        DailyShopPlayerData playerData = manager.getPlayerData(player.getUniqueId());

        if (playerData.isInWishlist(item.getId())) {
            // Remove from wishlist
            playerData.removeFromWishlist(item.getId());
            Message.sendMessage(player, Message.WISHLIST_ITEM_REMOVED,
                    "%item%;" + item.getName());
            SoundUtils.playSnd(player, "wishlist_remove");
        } else {
            // Add to wishlist
            if (playerData.getWishlist().size() >= 20) {
                Message.sendMessage(player, Message.WISHLIST_FULL);
                SoundUtils.playSnd(player, "wishlist_full");
                return;
            }

            playerData.addToWishlist(item.getId());
            Message.sendMessage(player, Message.WISHLIST_ITEM_ADDED,
                    "%item%;" + item.getName());
            SoundUtils.playSnd(player, "wishlist_add");
        }

        // Save data and refresh GUI
        manager.savePlayerData(player.getUniqueId());
        refreshGUI();
    }

    /**
     * Checks the limit using the same daily or weekly count as the display, then works out the
     * quantity and either opens a confirmation menu or buys directly.
     */
    private void handleItemClick(DailyShopItem item, boolean isDaily, boolean isShiftClick) {
        SoundUtils.playSnd(player, "daily_shop_click");

        // Check purchase limit
        DailyShopPlayerData playerData = manager.getPlayerData(player.getUniqueId());
        int purchased = isDaily ?
                playerData.getDailyPurchases().getOrDefault(item.getId(), 0) :
                playerData.getWeeklyPurchases().getOrDefault(item.getId(), 0);

        // The limit is checked against player data at click time, not against the lore that was
        // drawn earlier.
        if (item.getMaxPurchases() > 0 && purchased >= item.getMaxPurchases()) {
            Message.sendMessage(player, Message.DAILY_SHOP_PURCHASE_LIMIT);
            SoundUtils.playSnd(player, "daily_shop_purchase_limit");
            return;
        }

        // Determine amount
        int amount = 1;
        if (isShiftClick) {
            // Shift-click for bulk purchase (up to 10 or remaining limit)
            int maxCanBuy = 10;
            if (item.getMaxPurchases() > 0) {
                maxCanBuy = Math.min(maxCanBuy, item.getMaxPurchases() - purchased);
            }
            // Math.max keeps the amount at least 1. Because the limit check above has already
            // returned for a reached limit, the remaining allowance is at least 1 here anyway.
            amount = Math.max(1, maxCanBuy);
        }

        // Open purchase GUI or process directly
        boolean confirmPurchase = manager.isConfirmPurchaseEnabled();

        if (confirmPurchase) {
            new DailyShopPurchaseGUI(plugin, player, item, amount, isDaily, this).open();
        } else {
            // Process direct purchase with specified amount
            if (manager.processPurchase(player, item, amount, isDaily)) {
                // Update only the clicked item's slot
                updateItemAfterPurchase(item.getId(), isDaily);
            }
        }
    }

    /**
     * Sends chat messages instead of opening a menu, so this menu stays open. The most-purchased
     * line is skipped when the player data reports none.
     */
    private void showStatistics() {
        DailyShopPlayerData playerData = manager.getPlayerData(player.getUniqueId());

        Message.MessageList.sendMessage(player, Message.MessageList.DAILY_SHOP_STATUS,
                "%totalPurchases%;" + playerData.getTotalPurchases(),
                "%totalSpent%;" + Eval.round(playerData.getTotalSpent()),
                "%totalLoyaltyPoints%;" + playerData.getLoyaltyPoints());

        String mostPurchased = playerData.getMostPurchasedItem();
        if (mostPurchased != null) {
            Message.sendMessage(player, Message.DAILY_SHOP_MOST_PURCHASED,
                    "%item%;" + mostPurchased);
        }
    }

    private void showInfo() {
        Message.MessageList.sendMessage(player, Message.MessageList.DAILY_SHOP_INFO);
    }

    /**
     * The open check runs before clearing, and updateInventory is sent only while the player is
     * viewing this menu. The inventory is rebuilt either way, so it is current the next time it is
     * shown.
     */
    public void refreshGUI() {
        // Only push the update to the client if the player has this GUI open
        boolean wasOpen = CompatibilityUtils.getTopInventory(player).equals(inventory);

        inventory.clear();
        setupMenu();

        if (wasOpen) {
            player.updateInventory();
        }
    }

    /**
     * Case-insensitive lookup, so "rare" and "RARE" give the same text. Any other value is put
     * into the unknown-rarity message via %rarity%. Callers test for null first, since toUpperCase
     * on null would throw.
     */
    static String getRarityDisplay(String rarity) {
        switch (rarity.toUpperCase()) {
            case "COMMON": return Message.RARITY_COMMON.getMsg();
            case "UNCOMMON": return Message.RARITY_UNCOMMON.getMsg();
            case "RARE": return Message.RARITY_RARE.getMsg();
            case "EPIC": return Message.RARITY_EPIC.getMsg();
            case "LEGENDARY": return Message.RARITY_LEGENDARY.getMsg();
            default: return Message.RARITY_UNKNOWN_RETURN.getMsg().replace("%rarity%", rarity);
        }
    }

    /**
     * Finds the item by id in the current list, redraws only its slot and the buttons, and pushes
     * the change to the client. Nothing happens if the id is no longer in the list, for example
     * after a rotation.
     */
    public void updateItemSlot(DailyShopItem item, boolean isDaily) {
        // Find the slot for this item and update it
        List<DailyShopItem> items = manager.getItemsForPlayer(player.getUniqueId(), isDaily);
        int index = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId().equals(item.getId())) {
                index = i;
                break;
            }
        }

        if (index >= 0) {
            // The list index doubles as the index into the slot arrays, matching the layout used
            // by displayDailyItems and displayWeeklyItems.
            int slot = isDaily ? DAILY_SLOTS[index] : WEEKLY_SLOTS[index];
            DailyShopPlayerData playerData = manager.getPlayerData(player.getUniqueId());
            Map<String, Double> flashSales = manager.getFlashSalesForPlayer(player.getUniqueId(), isDaily);
            addShopItem(slot, item, isDaily, playerData, flashSales);

            // Update the button display
            addFeatureButtons();
            player.updateInventory();
        }
    }

    /**
     * Hours here are total hours, not hours within a day, and {days} is always replaced with 0.
     * For 27 h 5 m 9 s left, the format receives 27, 05 and 09, each padded to two digits by %02d.
     */
    private String getTimeUntilDailyReset() {
        java.time.LocalDateTime now = java.time.LocalDateTime.now(java.time.ZoneId.of(manager.getTimezone()));
        java.time.LocalDateTime nextReset = manager.getNextDailyReset();

        java.time.Duration duration = java.time.Duration.between(now, nextReset);
        long hours = duration.toHours();
        long minutes = duration.toMinutes() % 60;
        long seconds = duration.getSeconds() % 60;

        return manager.getTimerFormat()
                .replace("{hours}", String.format("%02d", hours))
                .replace("{minutes}", String.format("%02d", minutes))
                .replace("{seconds}", String.format("%02d", seconds))
                .replace("{days}", "0");
    }

    /**
     * Splits the remaining time into whole days plus remainders. For 183845 seconds, days is 2,
     * hours is 51 % 24 = 3, minutes is 3064 % 60 = 4 and seconds is 183845 % 60 = 5; days is not
     * padded.
     */
    private String getTimeUntilWeeklyReset() {
        java.time.LocalDateTime now = java.time.LocalDateTime.now(java.time.ZoneId.of(manager.getTimezone()));
        java.time.LocalDateTime nextReset = manager.getNextWeeklyReset();

        java.time.Duration duration = java.time.Duration.between(now, nextReset);
        long days = duration.toDays();
        long hours = duration.toHours() % 24;
        long minutes = duration.toMinutes() % 60;
        long seconds = duration.getSeconds() % 60;

        return manager.getWeeklyTimerFormat()
                .replace("{days}", String.valueOf(days))
                .replace("{hours}", String.format("%02d", hours))
                .replace("{minutes}", String.format("%02d", minutes))
                .replace("{seconds}", String.format("%02d", seconds));
    }

    /**
     * Shared builder for plain menu items. The name is always color-formatted, but lore is set
     * only when it is non-null and non-empty, so passing null gives an item without lore. An item
     * whose meta is null is returned as a bare stack.
     */
    static ItemStack createItem(org.bukkit.Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(ColorUtils.format(name));
            if (lore != null && !lore.isEmpty()) {
                meta.setLore(ColorUtils.format(lore));
            }
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Marks the player's items as seen right after the inventory is shown. The constructor has
     * already scheduled the update task, which cancels itself on its first tick if this inventory
     * is not on top, so open should follow construction before that tick.
     */
    public void open() {
        player.openInventory(inventory);
        manager.markItemsSeen(player.getUniqueId());
        SoundUtils.playSnd(player, "daily_shop_open");
    }

    /**
     * Returns the same Inventory object on every call. Equality checks against it are how the menu
     * detects whether it is open.
     */
    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Redraws one slot after a purchase, rebuilding the lore with newly fetched player data so the
     * new purchase count, dynamic price and limit state show, then refreshes the buttons. It only
     * sets slots and does not call updateInventory.
     */
    public void updateItemAfterPurchase(String itemId, boolean isDaily) {
        // Get fresh data from manager
        List<DailyShopItem> items = manager.getItemsForPlayer(player.getUniqueId(), isDaily);
        // The index i into this list is also the index into the chosen slot array.
        int[] slots = isDaily ? DAILY_SLOTS : WEEKLY_SLOTS;

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId().equals(itemId)) {
                // Get updated player data
                DailyShopPlayerData freshData = manager.getPlayerData(player.getUniqueId());
                DailyShopItem item = items.get(i);
                int slot = slots[i];

                // Check purchase status with fresh data
                int purchased = isDaily ?
                        freshData.getDailyPurchases().getOrDefault(item.getId(), 0) :
                        freshData.getWeeklyPurchases().getOrDefault(item.getId(), 0);

                // Recreate the item display
                ItemStack display = item.getDisplayItem().clone();
                ItemMeta meta = display.getItemMeta();

                if (meta != null) {
                    List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();

                    // Add shop-specific info only
                    lore.add("");
                    lore.add("&7━━━━━━━━━━━━━━━━━");

                    // Add rarity display
                    if (item.getRarity() != null) {
                        lore.add(getRarityDisplay(item.getRarity()));
                        lore.add("");
                    }

                    // Calculate price with all discounts
                    double price = item.getPrice();
                    if (manager.isDynamicPricing()) {
                        price = manager.calculateDynamicPrice(item, purchased);
                    }
                    double originalPrice = price;
                    price = manager.applyDiscounts(player, price, item);

                    // Add price display with all discount info
                    if (price < originalPrice) {
                        lore.add("&7&mPrice: &7&m$" + Eval.round(originalPrice));
                        lore.add("&aPrice: &e$" + Eval.round(price) +
                                " &a(" + String.format("%.0f",
                                ((originalPrice - price) / originalPrice) * 100) + "% OFF)");
                    } else {
                        lore.add("&7Price: &e$" + Eval.round(price));
                    }

                    // Add purchase info
                    boolean reachedLimit = false;
                    boolean showLimits = manager.isShowLimits();
                    if (showLimits) {
                        if (item.getMaxPurchases() > 0) {
                            if (purchased >= item.getMaxPurchases()) {
                                lore.add("&c✖ Limit Reached (" + purchased + "/" + item.getMaxPurchases() + ")");
                                reachedLimit = true;
                            } else {
                                lore.add("&7Purchases: &a" + purchased + "&7/" + item.getMaxPurchases());
                            }
                        } else {
                            lore.add("&7Purchases: &aUnlimited");
                        }
                    } else {
                        reachedLimit = item.getMaxPurchases() > 0 && purchased >= item.getMaxPurchases();
                    }

                    // Check wishlist status
                    if (freshData.isInWishlist(item.getId())) {
                        lore.add("&d♥ In Wishlist");
                    }

                    // Add shop type indicator
                    lore.add("");
                    if (isDaily) {
                        lore.add("&b◆ Daily Item");
                    } else {
                        lore.add("&6◆ Weekly Item");
                    }

                    // Add purchase prompt
                    if (reachedLimit) {
                        lore.add("");
                        lore.add("&c&lLIMIT REACHED");
                    } else if (manager.canAfford(player, price)) {
                        lore.add("");
                        lore.add("&a▸ Click to purchase!");
                        lore.add("&a▸ Shift-click for bulk!");
                    } else {
                        lore.add("");
                        lore.add("&c▸ Insufficient funds!");
                    }

                    // Add right-click wishlist option
                    if (!reachedLimit) {
                        lore.add("");
                        if (freshData.isInWishlist(item.getId())) {
                            lore.add("&d♥ In your wishlist");
                            lore.add("&7Right-click to remove");
                        } else {
                            lore.add("&7Right-click to add to wishlist");
                        }
                    }

                    // Color formatting, the glow rule and the handling of null meta follow the
                    // same rules as in addShopItem.
                    meta.setLore(ColorUtils.format(lore));

                    // Add rarity glow if enabled
                    if (manager.isGlowEnabled() && item.getRarity() != null &&
                            (item.getRarity().equals("EPIC") || item.getRarity().equals("LEGENDARY"))) {
                        meta.addEnchant(EnchantParser.getEnchant("AQUA_AFFINITY"), 1, true);
                        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                    }

                    display.setItemMeta(meta);
                }

                // Update the slot in GUI
                inventory.setItem(slot, display);

                // Update buttons
                addFeatureButtons();

                // Only the first item with a matching id is redrawn.
                break; // Found and updated the item
            }
        }
    }
}
