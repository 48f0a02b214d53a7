/*
 * Builds a read-only 54-slot chest view previewing the daily items for the next calendar day and
 * the weekly items for the next weekly reset. The constructor first asks DailyShopManager for both
 * lists, using the manager's configured timezone, and only then lays out the inventory, because
 * the display steps read those lists. Items beyond the available slots are not shown, and empty
 * slots get an "Unknown Item" placeholder. handleClick returns to DailyShopMainMenu from the back
 * slot and otherwise only sends a message and plays a sound; no purchase happens in this view.
 */
package me.pm2.infiniteshops.dailyshop;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.SoundUtils;
import me.pm2.infiniteshops.utils.enchant.EnchantParser;
import me.pm2.infiniteshops.utils.managers.Eval;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class PreviewGUI implements InventoryHolder {

    private final InfiniteShops plugin;
    private final Player player;
    private final DailyShopManager manager;
    private final Inventory inventory;

    private static final int INVENTORY_SIZE = 54;
    private static final int BACK_SLOT = 49;

    /**
     * Four slots in row two for the next day's items and eight slots on row four for next week's;
     * each header slot (4 and 22) sits above its group.
     */
    private static final int[] TOMORROW_DAILY_SLOTS = {10, 11, 12, 13};
    private static final int[] NEXT_WEEK_SLOTS = {28, 29, 30, 31, 32, 33, 34, 35};
    private static final int TOMORROW_HEADER = 4;
    private static final int NEXT_WEEK_HEADER = 22;

    /**
     * Both lists are set by generatePreviewItems in the constructor and are read by the display
     * methods afterwards.
     */
    private List<DailyShopItem> tomorrowItems;
    private List<DailyShopItem> nextWeekItems;

    public PreviewGUI(InfiniteShops plugin, Player player) {
        this.plugin = plugin;
        this.player = player;
        this.manager = plugin.getManager(DailyShopManager.class);
        this.inventory = Bukkit.createInventory(this, INVENTORY_SIZE, ColorUtils.format("&5Preview Upcoming Items"));

        generatePreviewItems();
        setupGUI();
    }

    /**
     * The next day's list is requested with the flag true and next week's with false, each for its
     * own date. ZoneId.of throws if the configured timezone id is not valid, which makes
     * construction fail.
     */
    private void generatePreviewItems() {
        ZoneId tz = ZoneId.of(manager.getTimezone());

        LocalDate tomorrow = LocalDate.now(tz).plusDays(1);
        tomorrowItems = manager.getItemsForPlayer(player.getUniqueId(), true, tomorrow);

        LocalDate nextWeekStart = manager.getNextWeeklyReset().toLocalDate();
        nextWeekItems = manager.getItemsForPlayer(player.getUniqueId(), false, nextWeekStart);
    }

    /**
     * fillBorder covers every slot first; headers, items, the back button and the VIP item at slot
     * 40 are placed afterwards and replace the panes in those slots.
     */
    private void setupGUI() {
        fillBorder();
        addHeaders();
        displayTomorrowItems();
        displayNextWeekItems();
        addBackButton();
        addVIPIndicator();
    }

    /**
     * Material.valueOf needs the exact enum constant name, so a misspelled or lower-case
     * configured name falls back to the given default.
     */
    private Material parseMaterial(String name, Material fallback) {
        try {
            return Material.valueOf(name);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /**
     * Fills all 54 slots, then empties the twelve preview slots; the display methods set each of
     * those slots again afterwards.
     */
    private void fillBorder() {
        Material borderMat = parseMaterial(manager.getBorderMaterial(), Material.BLACK_STAINED_GLASS_PANE);
        ItemStack borderGlass = createItem(borderMat, "&8", null);

        for (int i = 0; i < INVENTORY_SIZE; i++) {
            inventory.setItem(i, borderGlass);
        }

        for (int slot : TOMORROW_DAILY_SLOTS) {
            inventory.setItem(slot, null);
        }

        for (int slot : NEXT_WEEK_SLOTS) {
            inventory.setItem(slot, null);
        }
    }

    /**
     * Both dates are shown as a month abbreviation plus day of month; the next day is computed in
     * the configured timezone, the same way generatePreviewItems does it.
     */
    private void addHeaders() {
        LocalDate tomorrow = LocalDate.now(ZoneId.of(manager.getTimezone())).plusDays(1);
        String tomorrowDate = tomorrow.format(DateTimeFormatter.ofPattern("MMM d"));

        List<String> tomorrowLore = new ArrayList<>();
        tomorrowLore.add("&7Items that will appear");
        tomorrowLore.add("&7tomorrow at midnight");
        tomorrowLore.add("");
        tomorrowLore.add("&7Date: &e" + tomorrowDate);
        tomorrowLore.add("");
        tomorrowLore.add("&5⚠ Preview Only");

        ItemStack tomorrowHeader = createItem(Material.CLOCK, "&b&lTomorrow's Daily Items", tomorrowLore);
        inventory.setItem(TOMORROW_HEADER, tomorrowHeader);

        LocalDateTime nextWeek = manager.getNextWeeklyReset();
        String nextWeekDate = nextWeek.format(DateTimeFormatter.ofPattern("MMM d"));

        List<String> nextWeekLore = new ArrayList<>();
        nextWeekLore.add("&7Items that will appear");
        nextWeekLore.add("&7next Monday");
        nextWeekLore.add("");
        nextWeekLore.add("&7Date: &e" + nextWeekDate);
        nextWeekLore.add("");
        nextWeekLore.add("&5⚠ Preview Only");

        ItemStack nextWeekHeader = createItem(Material.NETHER_STAR, "&6&lNext Week's Items", nextWeekLore);
        inventory.setItem(NEXT_WEEK_HEADER, nextWeekHeader);
    }

    /**
     * Example: with two items, slots 10 and 11 show them and slots 12 and 13 show the placeholder;
     * a fifth item or more is never shown.
     */
    private void displayTomorrowItems() {
        for (int i = 0; i < TOMORROW_DAILY_SLOTS.length; i++) {
            if (i < tomorrowItems.size()) {
                displayPreviewItem(TOMORROW_DAILY_SLOTS[i], tomorrowItems.get(i), true);
            } else {
                displayUnknownItem(TOMORROW_DAILY_SLOTS[i]);
            }
        }
    }

    private void displayNextWeekItems() {
        for (int i = 0; i < NEXT_WEEK_SLOTS.length; i++) {
            if (i < nextWeekItems.size()) {
                displayPreviewItem(NEXT_WEEK_SLOTS[i], nextWeekItems.get(i), false);
            } else {
                displayUnknownItem(NEXT_WEEK_SLOTS[i]);
            }
        }
    }

    private void displayPreviewItem(int slot, DailyShopItem item, boolean isDaily) {
        // Works on a clone, so the lore and enchantment added below do not change the stack held
        // by the DailyShopItem.
        ItemStack display = item.getDisplayItem().clone();
        ItemMeta meta = display.getItemMeta();

        if (meta != null) {
            // Keeps the item's own lore first and appends the preview lines; the whole list,
            // original lines included, goes through ColorUtils.format before being stored.
            List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add("&7━━━━━━━━━━━━━━━━━");

            if (item.getRarity() != null) {
                lore.add(getRarityDisplay(item.getRarity()));
                lore.add("");
            }

            lore.add("&7Expected Price: &e$" + Eval.round(item.getPrice()));

            // A limit of zero or less is shown as unlimited.
            if (item.getMaxPurchases() > 0) {
                lore.add("&7Purchase Limit: &e" + item.getMaxPurchases());
            } else {
                lore.add("&7Purchase Limit: &aUnlimited");
            }

            lore.add("");
            lore.add("&5⚠ PREVIEW ONLY");
            lore.add("&7Subject to change");

            if (isDaily) {
                lore.add("");
                lore.add("&b◆ Tomorrow's Daily Item");
            } else {
                lore.add("");
                lore.add("&6◆ Next Week's Item");
            }

            // The glow is a hidden enchantment, added only when the manager's glow setting is on.
            if (manager.isGlowEnabled()) {
                meta.addEnchant(EnchantParser.getEnchant("AQUA_AFFINITY"), 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }

            meta.setLore(ColorUtils.format(lore));
            display.setItemMeta(meta);
        }

        inventory.setItem(slot, display);
    }

    private void displayUnknownItem(int slot) {
        List<String> lore = new ArrayList<>();
        lore.add("&7This item is still");
        lore.add("&7being determined");
        lore.add("");
        lore.add("&5⚠ Check back later");

        ItemStack unknown = createItem(Material.GRAY_STAINED_GLASS_PANE, "&7&lUnknown Item", lore);
        inventory.setItem(slot, unknown);
    }

    private void addBackButton() {
        List<String> lore = new ArrayList<>();
        lore.add("&7Return to the shop");
        lore.add("");
        lore.add("&e▸ Click to go back");

        ItemStack back = createItem(Material.ARROW, "&e&lBack", lore);
        inventory.setItem(BACK_SLOT, back);
    }

    private void addVIPIndicator() {
        List<String> lore = new ArrayList<>();
        lore.add("&7━━━━━━━━━━━━━━━━━");
        lore.add("&7This preview feature is");
        lore.add("&7exclusive to VIP players!");
        lore.add("");
        lore.add("&7You can see upcoming items");
        lore.add("&7before they appear in shop");
        lore.add("");
        lore.add("&6✦ VIP Exclusive Feature");
        lore.add("&7━━━━━━━━━━━━━━━━━");

        ItemStack vip = createItem(Material.GOLD_BLOCK, "&6&lVIP Preview", lore);
        inventory.setItem(40, vip);
    }

    /**
     * BACK_SLOT leads back to DailyShopMainMenu. A click on any of the twelve preview slots sends
     * the preview notice; every other click, preview or not, plays the preview sound.
     */
    public void handleClick(int slot) {
        switch (slot) {
            case BACK_SLOT:
                player.closeInventory();
                new DailyShopMainMenu(plugin, player).open();
                break;

            default:
                boolean isPreviewSlot = false;
                for (int s : TOMORROW_DAILY_SLOTS) if (s == slot) isPreviewSlot = true;

                if (!isPreviewSlot) {
                    for (int s : NEXT_WEEK_SLOTS) if (s == slot) isPreviewSlot = true;
                }

                if (isPreviewSlot) Message.sendMessage(player, Message.DAILY_SHOP_PREVIEW);
                SoundUtils.playSnd(player, "preview_click");
                break;
        }
    }

    /**
     * Matching ignores case. An unrecognised rarity returns the unknown-rarity message with
     * %rarity% replaced by the raw value; displayPreviewItem calls this only with a non-null
     * rarity.
     */
    private String getRarityDisplay(String rarity) {
        switch (rarity.toUpperCase()) {
            case "COMMON":
                return Message.RARITY_COMMON.getMsg();
            case "UNCOMMON":
                return Message.RARITY_UNCOMMON.getMsg();
            case "RARE":
                return Message.RARITY_RARE.getMsg();
            case "EPIC":
                return Message.RARITY_EPIC.getMsg();
            case "LEGENDARY":
                return Message.RARITY_LEGENDARY.getMsg();
            default:
                return Message.RARITY_UNKNOWN_RETURN.getMsg().replace("%rarity%", rarity);
        }
    }


    /**
     * A null or empty lore list leaves the lore unset; the name and the lore lines go through
     * ColorUtils.format.
     */
    private ItemStack createItem(Material material, String name, List<String> lore) {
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
     * The contents are built in the constructor, so the preview lists are as of construction time,
     * not as of opening.
     */
    public void open() {
        player.openInventory(inventory);
        SoundUtils.playSnd(player, "preview_open");
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
