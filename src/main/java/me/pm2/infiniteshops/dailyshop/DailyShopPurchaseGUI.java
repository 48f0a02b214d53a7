/*
 * Builds and drives a 27-slot confirmation screen where a player picks how many units of one shop
 * item to buy, sees the discounted total and whether they can afford it, then confirms or cancels.
 * setupGUI fills every slot with filler panes and then draws the item preview, the amount
 * controls, the confirm and cancel buttons, the discount summary and a max button. Each click goes
 * through handleClick, which changes currentAmount and redraws the changing slots through
 * refreshDisplay, or hands the purchase to the manager. The total computed by displayItem is
 * stored in totalPrice, and the confirm button and the confirm click both read that stored value.
 */
package me.pm2.infiniteshops.dailyshop;

import java.time.LocalDate;
import java.time.ZoneId;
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

/**
 * Purchase confirmation GUI with amount selection.
 * Allows users to choose quantity before confirming purchase.
 */
public class DailyShopPurchaseGUI implements InventoryHolder {

    private final InfiniteShops plugin;
    private final Player player;
    /**
     * The item being bought. Its id keys the player's purchase counters, and its price and limits
     * feed every total and maximum here.
     */
    private final DailyShopItem item;
    /**
     * The amount requested when the screen was opened. Only the mutable currentAmount below
     * changes after a click.
     */
    private final int amount;
    /**
     * Selects which counter is read for units already bought: the daily map when true, the weekly
     * map otherwise.
     */
    private final boolean isDaily;
    /**
     * May be null, in which case confirming or cancelling opens a fresh DailyShopMainMenu instead.
     */
    private final DailyShopMainMenu parentGUI;

    private final Inventory inventory;
    private final DailyShopManager manager;

    /**
     * Three rows of nine. The controls sit in the top row (3, 4, 5), the confirm, preview and
     * cancel buttons in the middle row (11, 13, 15), and the price info and max button in the
     * bottom row (22, 23).
     */
    private static final int INVENTORY_SIZE = 27;
    private static final int ITEM_DISPLAY_SLOT = 13;
    private static final int CONFIRM_SLOT = 11;
    private static final int CANCEL_SLOT = 15;
    private static final int DECREASE_SLOT = 3;
    private static final int INCREASE_SLOT = 5;
    private static final int AMOUNT_DISPLAY_SLOT = 4;
    private static final int MAX_SLOT = 23;
    private static final int PRICE_INFO_SLOT = 22;

    /**
     * Starts at the requested amount and is kept at least 1 by the decrease and increase branches
     * of handleClick.
     */
    private int currentAmount;
    /**
     * Set only by displayItem. It is reused by addConfirmCancelButtons and by the confirm click,
     * so it reflects the amount at the last redraw.
     */
    private double totalPrice;

    public DailyShopPurchaseGUI(InfiniteShops plugin, Player player, DailyShopItem item,
                                int amount, boolean isDaily, DailyShopMainMenu parentGUI) {
        this.plugin = plugin;
        this.player = player;
        this.item = item;
        this.amount = amount;
        this.currentAmount = amount;
        this.isDaily = isDaily;
        this.parentGUI = parentGUI;
        this.manager = plugin.getManager(DailyShopManager.class);

        String title = ColorUtils.format("&8Confirm Purchase: " + item.getName());
        // When the item name pushes the formatted title past 32 characters, the generic title
        // without the name is used instead.
        if (title.length() > 32) {
            title = ColorUtils.format("&8Confirm Purchase");
        }

        this.inventory = Bukkit.createInventory(this, INVENTORY_SIZE, title);
        setupGUI();
    }

    /**
     * Order matters: displayItem must run before addConfirmCancelButtons, because it sets the
     * totalPrice that the confirm button shows and checks.
     */
    private void setupGUI() {
        fillBorder();
        displayItem();
        addAmountControls();
        addConfirmCancelButtons();
        addPriceInfo();
        addMaxButton();
    }

    /**
     * Turns a configured material name into a Material. A name that is unknown, or in the wrong
     * case for Material.valueOf, falls back to the given default.
     */
    private Material parseMaterial(String name, Material fallback) {
        try {
            return Material.valueOf(name);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    private void fillBorder() {
        Material borderMat = parseMaterial(manager.getBorderMaterial(), Material.BLACK_STAINED_GLASS_PANE);
        ItemStack borderGlass = createItem(borderMat, "&8", null);

        // Covers every slot, including the ones later overwritten, so that any slot without a
        // button shows a filler pane.
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            inventory.setItem(i, borderGlass);
        }
    }

    private void displayItem() {
        // Cloned so that changing the stack size and lore does not alter the item's shared display
        // stack.
        ItemStack display = item.getDisplayItem().clone();
        ItemMeta meta = display.getItemMeta();

        // With no meta, the preview goes in unchanged and totalPrice keeps whatever value it held
        // before, 0 on the first draw.
        if (meta != null) {
            // One stack shows at most 64, while the lore still shows the full amount.
            display.setAmount(Math.min(currentAmount, 64));

            List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();

            lore.add("");
            lore.add("&7━━━━━━━━━━━━━━━━━");
            lore.add("&7Amount: &e" + currentAmount);

            // Calculate total price
            DailyShopPlayerData playerData = manager.getPlayerData(player.getUniqueId());
            int alreadyPurchased = isDaily ?
                    playerData.getDailyPurchases().getOrDefault(item.getId(), 0) :
                    playerData.getWeeklyPurchases().getOrDefault(item.getId(), 0);

            double unitPrice = item.getPrice();
            totalPrice = 0;

            // With dynamic pricing, each unit is priced by its position in the period. For
            // example, with 2 already bought and an amount of 3, the prices for positions 2, 3 and
            // 4 are summed. Without dynamic pricing this is simply amount times the base price.
            for (int i = 0; i < currentAmount; i++) {
                double price = manager.isDynamicPricing() ?
                        manager.calculateDynamicPrice(item, alreadyPurchased + i) :
                        unitPrice;
                totalPrice += price;
            }

            // Apply discounts
            double originalPrice = totalPrice;
            // Discounts are applied once to the summed total, not to each unit.
            totalPrice = manager.applyDiscounts(player, totalPrice, item);

            // The struck-through original and the savings lines appear only when the discounts
            // actually lowered the total.
            if (totalPrice < originalPrice) {
                lore.add("&7Original: &c&m$" + Eval.round(originalPrice));
                lore.add("&7Price: &a$" + Eval.round(totalPrice));
                lore.add("&aSaved: $" + Eval.round(originalPrice - totalPrice));
            } else {
                lore.add("&7Total Price: &e$" + Eval.round(totalPrice));
            }

            boolean canAfford = manager.canAfford(player, totalPrice);
            lore.add("");

            if (canAfford) {
                lore.add("&a✔ You can afford this");
                lore.add("&7Balance after: &e$" + Eval.round(plugin.getEconomyHandler().balance(player) - totalPrice));
            } else {
                lore.add("&c✖ Insufficient funds!");
                lore.add("&cNeed: &e$" + Eval.round(totalPrice - plugin.getEconomyHandler().balance(player)));
            }

            meta.setLore(ColorUtils.format(lore));
            display.setItemMeta(meta);
        }

        inventory.setItem(ITEM_DISPLAY_SLOT, display);
    }

    private void addAmountControls() {
        // Decrease button
        List<String> decreaseLore = new ArrayList<>();
        decreaseLore.add("&7Current: &e" + currentAmount);
        decreaseLore.add("");
        decreaseLore.add("&eClick to decrease by 1");
        decreaseLore.add("&eShift-click to decrease by 10");

        ItemStack decrease = createItem(Material.RED_STAINED_GLASS_PANE, "&c&l- DECREASE", decreaseLore);
        inventory.setItem(DECREASE_SLOT, decrease);

        // Amount display
        List<String> amountLore = new ArrayList<>();
        amountLore.add("&7Purchasing: &e" + currentAmount + " items");
        amountLore.add("");
        amountLore.add("&7Min: &e1");

        // The limit lines below mirror getMaxPurchasable so that the displayed Max matches the
        // value the increase and max clicks will use.
        DailyShopPlayerData playerData = manager.getPlayerData(player.getUniqueId());
        int alreadyPurchased = isDaily ?
                playerData.getDailyPurchases().getOrDefault(item.getId(), 0) :
                playerData.getWeeklyPurchases().getOrDefault(item.getId(), 0);

        int maxPurchasable = Integer.MAX_VALUE;

        if (item.getMaxPurchases() > 0) {
            // A per-item limit of 0 or less means no per-player limit. Otherwise the units left
            // are the limit minus the units already bought this period.
            maxPurchasable = Math.min(maxPurchasable, item.getMaxPurchases() - alreadyPurchased);
        }

        if (manager.hasGlobalLimit(item)) {
            int globalRemaining = item.getGlobalLimit() - manager.getGlobalStock(item);
            maxPurchasable = Math.min(maxPurchasable, globalRemaining);
        }

        double balance = plugin.getEconomyHandler().balance(player);
        int affordableAmount = 0;
        double runningCost = 0;

        // With no limits the bound stays Integer.MAX_VALUE, so the loop is capped at 64 * 36 =
        // 2304 iterations.
        for (int i = 0; i < Math.min(maxPurchasable, 64 * 36); i++) {
            double price = manager.isDynamicPricing() ?
                    manager.calculateDynamicPrice(item, alreadyPurchased + i) :
                    item.getPrice();

            // A free or negative price ends the search and treats the whole capped range as
            // affordable.
            if (price <= 0) {
                affordableAmount = Math.min(maxPurchasable, 64 * 36);
                break;
            }

            runningCost += price;
            // Discounts are applied to the running total at each step, so affordability is judged
            // on the discounted cost. For example, with a price of 10, no discount and a balance
            // of 35, the checks pass at 10, 20 and 30 and stop at 40, giving 3.
            double discountedCost = manager.applyDiscounts(player, runningCost, item);

            if (discountedCost <= balance) {
                affordableAmount = i + 1;
            } else {
                break;
            }
        }

        maxPurchasable = Math.min(maxPurchasable, affordableAmount);
        // Clamped up to 1, so Max reads 1 even when nothing is affordable or the limits are used
        // up.
        maxPurchasable = Math.max(1, maxPurchasable);

        amountLore.add("&7Max: &e" + maxPurchasable);

        ItemStack amountDisplay = createItem(Material.PAPER, "&e&lAmount: " + currentAmount, amountLore);
        amountDisplay.setAmount(Math.min(currentAmount, 64));
        inventory.setItem(AMOUNT_DISPLAY_SLOT, amountDisplay);

        // Increase button
        List<String> increaseLore = new ArrayList<>();
        increaseLore.add("&7Current: &e" + currentAmount);
        increaseLore.add("");
        increaseLore.add("&eClick to increase by 1");
        increaseLore.add("&eShift-click to increase by 10");

        ItemStack increase = createItem(Material.LIME_STAINED_GLASS_PANE, "&a&l+ INCREASE", increaseLore);
        inventory.setItem(INCREASE_SLOT, increase);
    }

    private void addConfirmCancelButtons() {
        // Confirm button
        List<String> confirmLore = new ArrayList<>();
        confirmLore.add("&7Purchase &e" + currentAmount + "x " + item.getName());
        confirmLore.add("&7for &e$" + Eval.round(totalPrice));
        confirmLore.add("");

        // Uses the totalPrice just set by displayItem. This flag picks the button's text, its
        // material and whether it glows.
        boolean canAfford = manager.canAfford(player, totalPrice);
        if (canAfford) {
            confirmLore.add("&a▸ Click to confirm purchase!");
        } else {
            confirmLore.add("&c▸ Cannot afford this purchase!");
        }

        Material confirmMaterial = canAfford ? Material.LIME_STAINED_GLASS_PANE : Material.GRAY_STAINED_GLASS_PANE;
        ItemStack confirm = createItem(confirmMaterial, canAfford ? "&a&l✔ CONFIRM" : "&c&l✖ CANNOT AFFORD", confirmLore);

        if (canAfford) {
            ItemMeta confirmMeta = confirm.getItemMeta();
            if (confirmMeta != null) {
                // Adds an enchantment whose name is then hidden. The third argument allows level
                // restrictions to be ignored, and the item keeps the enchanted glint as a visual
                // cue that the purchase is possible.
                confirmMeta.addEnchant(EnchantParser.getEnchant("AQUA_AFFINITY"), 1, true);
                confirmMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                confirm.setItemMeta(confirmMeta);
            }
        }

        inventory.setItem(CONFIRM_SLOT, confirm);

        // Cancel button
        List<String> cancelLore = new ArrayList<>();
        cancelLore.add("&7Return to the shop");
        cancelLore.add("");
        cancelLore.add("&e▸ Click to cancel");

        ItemStack cancel = createItem(Material.RED_STAINED_GLASS_PANE, "&c&l✖ CANCEL", cancelLore);
        inventory.setItem(CANCEL_SLOT, cancel);
    }

    /**
     * Only lists which discounts seem to apply. The actual reduction comes from
     * manager.applyDiscounts in the other methods.
     */
    private void addPriceInfo() {
        List<String> priceLore = new ArrayList<>();
        priceLore.add("&7━━━━━━━━━━━━━━━━━");
        priceLore.add("&7Your Balance: &e$" + Eval.round(plugin.getEconomyHandler().balance(player)));
        priceLore.add("&7Item Price: &e$" + Eval.round(item.getPrice()));
        priceLore.add("&7Amount: &e" + currentAmount);

        if (manager.isDynamicPricing()) {
            priceLore.add("");
            priceLore.add("&eDynamic pricing active!");
            priceLore.add("&7Price increases with");
            priceLore.add("&7each purchase");
        }

        priceLore.add("");
        priceLore.add("&aActive Discounts:");

        boolean hasDiscount = false;

        if (manager.isHappyHourEnabled() && manager.isCurrentlyHappyHour()) {
            priceLore.add("&7• Happy Hour: &aActive");
            hasDiscount = true;
        }

        DailyShopPlayerData playerData = manager.getPlayerData(player.getUniqueId());
        ZoneId tz = ZoneId.of(manager.getTimezone());
        // The first-purchase line shows when the player has no recorded purchase date, or when
        // that date, read in the shop's configured timezone, is not today.
        if (playerData.getLastPurchaseDate(tz) == null ||
                !playerData.getLastPurchaseDate(tz).equals(LocalDate.now(tz))) {
            // The configured percentage is truncated to an integer for display.
            priceLore.add("&7• First Purchase: &a-" + (int)manager.getFirstPurchaseDiscount() + "%");
            hasDiscount = true;
        }

        if (plugin.getPermissions().checkPermission(player, "DAILY_SHOP_VIP")) {
            priceLore.add("&7• VIP Discount: &aActive");
            hasDiscount = true;
        }

        if (!hasDiscount) {
            priceLore.add("&7• None active");
        }

        priceLore.add("&7━━━━━━━━━━━━━━━━━");

        ItemStack priceInfo = createItem(Material.GOLD_INGOT, "&6&lPrice Information", priceLore);
        inventory.setItem(PRICE_INFO_SLOT, priceInfo);
    }

    /**
     * Recomputes the same capped, affordable maximum as getMaxPurchasable, then prices exactly
     * that many units for the Total line.
     */
    private void addMaxButton() {
        DailyShopPlayerData playerData = manager.getPlayerData(player.getUniqueId());
        int alreadyPurchased = isDaily ?
                playerData.getDailyPurchases().getOrDefault(item.getId(), 0) :
                playerData.getWeeklyPurchases().getOrDefault(item.getId(), 0);

        int maxPurchasable = Integer.MAX_VALUE;

        if (item.getMaxPurchases() > 0) {
            maxPurchasable = Math.min(maxPurchasable, item.getMaxPurchases() - alreadyPurchased);
        }

        if (manager.hasGlobalLimit(item)) {
            int globalRemaining = item.getGlobalLimit() - manager.getGlobalStock(item);
            maxPurchasable = Math.min(maxPurchasable, globalRemaining);
        }

        double balance = plugin.getEconomyHandler().balance(player);
        int affordableAmount = 0;
        double runningCost = 0;

        for (int i = 0; i < Math.min(maxPurchasable, 64 * 36); i++) {
            double price = manager.isDynamicPricing() ?
                    manager.calculateDynamicPrice(item, alreadyPurchased + i) :
                    item.getPrice();

            if (price <= 0) {
                affordableAmount = Math.min(maxPurchasable, 64 * 36);
                break;
            }

            runningCost += price;
            double discountedCost = manager.applyDiscounts(player, runningCost, item);

            if (discountedCost <= balance) {
                affordableAmount = i + 1;
            } else {
                break;
            }
        }

        maxPurchasable = Math.min(maxPurchasable, affordableAmount);
        maxPurchasable = Math.max(1, maxPurchasable);

        List<String> maxLore = new ArrayList<>();
        maxLore.add("&7Buy the maximum amount");
        maxLore.add("&7you can afford!");
        maxLore.add("");
        maxLore.add("&7Max: &e" + maxPurchasable + " items");

        double maxPrice = 0;
        // The total is summed without the balance check, then discounted once, so it matches what
        // displayItem would show after the max click.
        for (int i = 0; i < maxPurchasable; i++) {
            double price = manager.isDynamicPricing() ?
                    manager.calculateDynamicPrice(item, alreadyPurchased + i) :
                    item.getPrice();
            maxPrice += price;
        }
        maxPrice = manager.applyDiscounts(player, maxPrice, item);

        maxLore.add("&7Total: &e$" + Eval.round(maxPrice));
        maxLore.add("");
        maxLore.add("&e▸ Click to set to max!");

        ItemStack maxButton = createItem(Material.DIAMOND, "&b&lMAX PURCHASE", maxLore);
        maxButton.setAmount(Math.min(maxPurchasable, 64));
        inventory.setItem(MAX_SLOT, maxButton);
    }

    /**
     * Slots without a case, such as filler panes and the preview, are ignored.
     */
    public void handleClick(int slot) {
        switch (slot) {
            case DECREASE_SLOT:
                // Steps down by exactly 1 and never below 1. Clicking at 1 does nothing and plays
                // no sound.
                if (currentAmount > 1) {
                    currentAmount = Math.max(1, currentAmount - 1);
                    refreshDisplay();
                    SoundUtils.playSnd(player, "daily_shop_decrease");
                }
                break;

            case INCREASE_SLOT:
                // The counter is reread on every click, so purchases made elsewhere since the
                // screen opened are taken into account.
                DailyShopPlayerData playerData = manager.getPlayerData(player.getUniqueId());
                int alreadyPurchased = isDaily ?
                        playerData.getDailyPurchases().getOrDefault(item.getId(), 0) :
                        playerData.getWeeklyPurchases().getOrDefault(item.getId(), 0);

                int max = getMaxPurchasable(alreadyPurchased);

                // No change and no sound when already at the maximum. A maximum clamped to 1
                // therefore blocks any increase from 1.
                if (currentAmount < max) {
                    currentAmount = Math.min(max, currentAmount + 1);
                    refreshDisplay();
                    SoundUtils.playSnd(player, "daily_shop_increase");
                }
                break;

            case CONFIRM_SLOT:
                // Checks the stored totalPrice from the last redraw. The manager's processPurchase
                // performs the actual sale and reports success.
                if (manager.canAfford(player, totalPrice)) {
                    boolean success = manager.processPurchase(player, item, currentAmount, isDaily);

                    if (success) {
                        SoundUtils.playSnd(player, "daily_shop_confirm_success");

                        if (parentGUI != null) {
                            // The inventory is closed before the parent is updated and reopened.
                            // The parent refreshes that item's entry for the daily or weekly list
                            // before it is shown again.
                            player.closeInventory();
                            parentGUI.updateItemAfterPurchase(item.getId(), isDaily);
                            parentGUI.open();
                        } else {
                            player.closeInventory();
                            new DailyShopMainMenu(plugin, player).open();
                        }
                    } else {
                        // A failed purchase just closes the screen, with no sound or message here.
                        player.closeInventory();
                    }
                } else {
                    SoundUtils.playSnd(player, "daily_shop_confirm_failure");
                    Message.sendMessage(player, Message.DAILY_SHOP_NOT_ENOUGH);
                }
                break;

            case CANCEL_SLOT:
                player.closeInventory();
                if (parentGUI != null) {
                    parentGUI.open();
                } else {
                    new DailyShopMainMenu(plugin, player).open();
                }
                SoundUtils.playSnd(player, "daily_shop_cancel");
                break;

            case MAX_SLOT:
                DailyShopPlayerData pData = manager.getPlayerData(player.getUniqueId());
                int purchased = isDaily ?
                        pData.getDailyPurchases().getOrDefault(item.getId(), 0) :
                        pData.getWeeklyPurchases().getOrDefault(item.getId(), 0);

                // Sets the amount directly to the computed maximum, which can be 1 even when that
                // single unit is unaffordable.
                currentAmount = getMaxPurchasable(purchased);
                refreshDisplay();
                SoundUtils.playSnd(player, "daily_shop_max_slot");
                break;
        }
    }

    /**
     * Combines three bounds into the largest buyable amount: the per-item limit left for this
     * period, the global stock left when the item has a global limit, and how many units the
     * balance covers at discounted cumulative cost. For example, with a limit of 5, 2 already
     * bought and a price of 10, the limit leaves 3; with a balance of 15 only 1 is affordable, so
     * 1 is returned.
     */
    private int getMaxPurchasable(int alreadyPurchased) {
        int maxPurchasable = Integer.MAX_VALUE;

        if (item.getMaxPurchases() > 0) {
            maxPurchasable = Math.min(maxPurchasable, item.getMaxPurchases() - alreadyPurchased);
        }

        if (manager.hasGlobalLimit(item)) {
            int globalRemaining = item.getGlobalLimit() - manager.getGlobalStock(item);
            maxPurchasable = Math.min(maxPurchasable, globalRemaining);
        }

        double balance = plugin.getEconomyHandler().balance(player);
        int affordableAmount = 0;
        double runningCost = 0;

        for (int i = 0; i < Math.min(maxPurchasable, 64 * 36); i++) {
            double price = manager.isDynamicPricing() ?
                    manager.calculateDynamicPrice(item, alreadyPurchased + i) :
                    item.getPrice();

            if (price <= 0) {
                affordableAmount = Math.min(maxPurchasable, 64 * 36);
                break;
            }

            runningCost += price;
            double discountedCost = manager.applyDiscounts(player, runningCost, item);

            if (discountedCost <= balance) {
                affordableAmount = i + 1;
            } else {
                break;
            }
        }

        maxPurchasable = Math.min(maxPurchasable, affordableAmount);

        // Never returns less than 1, even when a limit is exhausted (giving 0 or a negative value)
        // or nothing is affordable.
        return Math.max(1, maxPurchasable);
    }

    /**
     * Clears and redraws only the slots whose content depends on currentAmount or on the balance.
     * addAmountControls and addConfirmCancelButtons also rewrite the decrease, increase and cancel
     * buttons, and the filler border is left as is.
     */
    private void refreshDisplay() {
        inventory.setItem(ITEM_DISPLAY_SLOT, null);
        inventory.setItem(AMOUNT_DISPLAY_SLOT, null);
        inventory.setItem(CONFIRM_SLOT, null);
        inventory.setItem(PRICE_INFO_SLOT, null);
        inventory.setItem(MAX_SLOT, null);

        displayItem();
        addAmountControls();
        addConfirmCancelButtons();
        addPriceInfo();
        addMaxButton();
    }

    /**
     * Builds a named stack. A null or empty lore leaves the lore unset, so filler panes carry only
     * their name.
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
     * The inventory is built once in the constructor. Opening it again shows the same instance
     * with its current contents.
     */
    public void open() {
        player.openInventory(inventory);
        SoundUtils.playSnd(player, "daily_shop_open");
    }

    /**
     * Returning this inventory, created with this object as its holder, lets click handling
     * identify the screen and call handleClick.
     */
    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
