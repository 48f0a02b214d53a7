/*
 * Builds and keeps current a 54-slot chest menu for one player that shows the black market's
 * current item, a countdown, and either a direct-purchase button or a set of auction panels. The
 * constructor draws the glass frame once and then calls update, which redraws the item, timer,
 * mode-specific buttons, info and close slots from the manager's state at that moment. open shows
 * the menu and starts a once-per-second task that refreshes the timer and auction panels until the
 * player leaves or the menu is no longer their top inventory. handleClick takes raw top-inventory
 * slots and calls update after a purchase or bid that the manager accepts. In direct mode the
 * session's spectating flag decides whether purchasing is still offered.
 */
package me.pm2.infiniteshops.blackmarket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.shops.editor.ItemBuilder;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.enchant.EnchantParser;
import me.pm2.infiniteshops.utils.managers.CompatibilityUtils;
import me.pm2.infiniteshops.utils.managers.Eval;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;

/**
 * Because the menu is its own InventoryHolder, listeners can recognise it by checking the holder
 * type of a player's top inventory.
 */
public class BlackMarketGUI implements InventoryHolder {
    private final InfiniteShops plugin;
    private final BlackMarketManager manager;
    private final Player player;
    private final BlackMarketSession session;
    private final Inventory inventory;
    /**
     * Stays null until open starts the repeating task, and stopUpdateTask sets it back to null, so
     * a non-null value means a task was scheduled and not yet stopped here.
     */
    private BukkitTask updateTask;

    /**
     * Slot indices in the 9-wide, 6-row grid. 13 is row 1, column 4. 4 and 49 sit in the middle of
     * the top and bottom borders. The auction panels fill 19–21 and 23–25 of row 2, on both sides
     * of the purchase slot 22.
     */
    private static final int ITEM_SLOT = 13;
    private static final int TIMER_SLOT = 4;
    private static final int PURCHASE_SLOT = 22;
    private static final int INFO_SLOT = 40;
    private static final int CLOSE_SLOT = 49;
    private static final int BID_INFO_SLOT = 19;
    private static final int TOP_BIDDER_SLOT = 20;
    private static final int BID_HISTORY_SLOT = 21;
    private static final int PLACE_BID_SLOT = 23;
    private static final int YOUR_BID_SLOT = 24;
    private static final int BIDDERS_SLOT = 25;

    public BlackMarketGUI(InfiniteShops plugin, BlackMarketManager manager, Player player, BlackMarketSession session) {
        this.plugin = plugin;
        this.manager = manager;
        this.player = player;
        this.session = session;
        // 54 slots give six rows of nine. The title's & colour codes are translated before the
        // inventory is created.
        this.inventory = Bukkit.createInventory(this, 54, ColorUtils.format("&0Black Market"));
        // The frame and the first update both run here, so the menu is fully drawn before open can
        // show it.
        buildGUI();
    }

    private void buildGUI() {
        ItemStack blackGlass = new ItemBuilder(Material.BLACK_STAINED_GLASS_PANE)
                .withName(" ")
                .toItem();
        // Every slot starts as black filler, so any slot that is never assigned later still shows
        // glass instead of being empty.
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, blackGlass);
        }

        ItemStack purpleGlass = new ItemBuilder(Material.PURPLE_STAINED_GLASS_PANE)
                .withName(" ")
                .toItem();

        // The top row is slots 0–8 and the bottom row is 45–53.
        for (int i = 0; i < 9; i++) {
            inventory.setItem(i, purpleGlass);
            inventory.setItem(45 + i, purpleGlass);
        }

        // The left column is slots 0, 9, …, 45 and the right column is 8, 17, …, 53. For example,
        // i = 5 gives 45 and 53. The corners get the same purple pane twice.
        for (int i = 0; i < 6; i++) {
            inventory.setItem(i * 9, purpleGlass);
            inventory.setItem(i * 9 + 8, purpleGlass);
        }

        update();
    }

    /**
     * Can be called any number of times. Each call rebuilds the dynamic slots from the manager.
     * When there is no current item, the item slot becomes a barrier and every action slot goes
     * back to filler. The timer slot is not touched in that case, so it keeps whatever it last
     * showed.
     */
    public void update() {
        BlackMarketItem currentItem = manager.getCurrentItem();
        if (currentItem == null) {
            ItemStack noItem = new ItemBuilder(Material.BARRIER)
                    .withName("&cNo item available")
                    .withLore(Arrays.asList(
                            "&7The Black Market is preparing",
                            "&7the next item..."
                    ))
                    .toItem();
            inventory.setItem(ITEM_SLOT, noItem);
            clearActionSlots();
        } else {
            // The clone keeps the lore added below off the ItemStack that the BlackMarketItem
            // holds. getItemMeta returns a copy, so the changes only apply once setItemMeta is
            // called.
            ItemStack display = currentItem.getDisplayItem().clone();
            ItemMeta meta = display.getItemMeta();
            if (meta != null) {
                // Existing lore is copied into a mutable list. An item with no lore starts from an
                // empty one.
                List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
                lore.add("");
                lore.add("&8&m------------------------");

                if (manager.getConfig().isAuctionMode()) {
                    BlackMarketAuction auction = manager.getCurrentAuction();
                    if (auction != null) {
                        lore.add("&6Current Bid: &e$" + Eval.round(auction.getCurrentBid()));
                        lore.add("&6Top Bidder: &e" + (auction.getTopBidder() != null ?
                                Bukkit.getOfflinePlayer(auction.getTopBidder()).getName() : "None"));
                        lore.add("&6Total Bids: &e" + auction.getBidCount());

                        // The reserve line appears only when the auction config uses a reserve
                        // price.
                        if (manager.getConfig().getAuctionConfig().useReservePrice()) {
                            lore.add("&6Reserve: " + (auction.isReserveMet() ? "&aMet" : "&cNot Met"));
                        }
                    }
                } else {
                    lore.add("&6Price: &e$" + Eval.round(currentItem.getPrice()));
                }

                lore.add("&8&m------------------------");

                // Every line, including the item's own original lore, goes through
                // ColorUtils.format, so & codes anywhere in the list end up translated.
                List<String> coloredLore = new ArrayList<>();
                for (String line : lore) {
                    coloredLore.add(ColorUtils.format(line));
                }
                meta.setLore(coloredLore);
                display.setItemMeta(meta);
            }
            inventory.setItem(ITEM_SLOT, display);

            updateTimer();

            // The mode is read from the config on every call, and only that mode's buttons are
            // drawn.
            if (manager.getConfig().isAuctionMode()) {
                updateAuctionButtons();
            } else {
                updatePurchaseButton();
            }
        }

        updateInfoSlot();

        ItemStack closeButton = new ItemBuilder(Material.BARRIER)
                .withName("&cClose")
                .withLore(Collections.singletonList("&7Click to close the Black Market"))
                .toItem();
        inventory.setItem(CLOSE_SLOT, closeButton);
    }

    /**
     * Pane colour follows the seconds left. More than 10 shows lime, 6–10 shows yellow, and 5 or
     * fewer shows red. For example, 10 gives yellow and 5 gives red. The update task calls this
     * every second.
     */
    private void updateTimer() {
        int timeLeft = manager.getTimeLeft();
        Material timerMaterial = timeLeft > 10 ? Material.LIME_STAINED_GLASS_PANE :
                timeLeft > 5 ? Material.YELLOW_STAINED_GLASS_PANE :
                        Material.RED_STAINED_GLASS_PANE;

        ItemStack timer = new ItemBuilder(timerMaterial)
                .withName("&fTime Remaining: &e" + timeLeft + "s")
                .withLore(Arrays.asList(
                        "&7Item &e#" + manager.getCurrentItemIndex() + " &7of &e" + manager.getTotalItems(),
                        "",
                        "&7The current item will change",
                        "&7when the timer runs out!"
                ))
                .toItem();
        inventory.setItem(TIMER_SLOT, timer);
    }

    /**
     * Only update calls this, and only in direct mode. A spectating session gets a gray dye in
     * place of the button.
     */
    private void updatePurchaseButton() {
        if (session.isSpectating() && !manager.getConfig().isAuctionMode()) {
            ItemStack spectating = new ItemBuilder(Material.GRAY_DYE)
                    .withName("&7Spectating Mode")
                    .withLore(Arrays.asList(
                            "&7You have already purchased",
                            "&7an item from this Black Market.",
                            "",
                            "&7You can only watch now!"
                    ))
                    .toItem();
            inventory.setItem(PURCHASE_SLOT, spectating);
        } else {
            BlackMarketItem item = manager.getCurrentItem();
            // If the current item has gone since update checked, the slot is left as it was.
            if (item == null) return;

            // Affordability is taken from the balance when the button is drawn. The per-second
            // task does not redraw this button, so the colour changes only when update runs again.
            boolean canAfford = plugin.getEconomyHandler().hasMoney(player, item.getPrice());
            Material mat = canAfford ? Material.EMERALD : Material.REDSTONE;
            String name = canAfford ? "&aPurchase Item" : "&cInsufficient Funds";

            List<String> lore = new ArrayList<>();
            lore.add("&7Price: &e$" + Eval.round(item.getPrice()));
            lore.add("");

            if (canAfford) {
                lore.add("&eClick to purchase!");
                lore.add("&7You can only buy one item");
                lore.add("&7per Black Market event.");
            } else {
                // The shortfall is price minus balance. For example, price 500 and balance 320
                // show "You need $180".
                lore.add("&cYou need &e$" + Eval.round(item.getPrice() - plugin.getEconomyHandler().balance(player)));
                lore.add("&cmore to purchase this item!");
            }

            ItemStack purchaseButton = new ItemBuilder(mat)
                    .withName(name)
                    .withLore(lore)
                    .toItem();
            inventory.setItem(PURCHASE_SLOT, purchaseButton);
        }
    }

    /**
     * Fills slots 19–21 and 23–25. It is called from update and every second by the update task,
     * so time left and bid figures tick live. When there is no auction it returns without touching
     * any slot.
     */
    private void updateAuctionButtons() {
        BlackMarketAuction auction = manager.getCurrentAuction();
        if (auction == null) return;

        ItemStack bidInfo = new ItemBuilder(Material.GOLD_INGOT)
                .withName("&6Auction Information")
                .withLore(Arrays.asList(
                        "&7Starting Price: &e$" + Eval.round(manager.getConfig().getStartingBidPrice()),
                        "&7Bid Increase: &e" + manager.getConfig().getBidIncreasePercent() + "%",
                        "&7Time Extension: &e" + manager.getConfig().getBidResetTime() + "s",
                        "",
                        "&7Each bid increases the price",
                        "&7by the bid increase percentage!"
                ))
                .toItem();
        inventory.setItem(BID_INFO_SLOT, bidInfo);

        String topBidderName = auction.getTopBidder() != null ?
                Bukkit.getOfflinePlayer(auction.getTopBidder()).getName() : "None";

        ItemStack topBidder = new ItemBuilder(Material.PLAYER_HEAD)
                .asHead(auction.getTopBidder() != null ? topBidderName : "MHF_Question")
                .withName("&6Top Bidder: &e" + topBidderName)
                .withLore(Arrays.asList(
                        "&7Current Bid: &e$" + Eval.round(auction.getCurrentBid()),
                        "&7Time Left: &e" + auction.getTimeLeft() + "s"
                ))
                .toItem();
        inventory.setItem(TOP_BIDDER_SLOT, topBidder);

        List<String> historyLore = new ArrayList<>();
        historyLore.add("&7Recent bids:");
        historyLore.add("");

        // Lists at most five bids, in the order the auction returns them.
        List<BlackMarketAuction.BidEntry> recent = auction.getRecentBids(5);
        if (recent.isEmpty()) {
            historyLore.add("&7No bids yet!");
        } else {
            for (BlackMarketAuction.BidEntry bid : recent) {
                String bidderName = Bukkit.getOfflinePlayer(bid.getBidder()).getName();
                historyLore.add("&e" + bidderName + ": &f$" + Eval.round(bid.getAmount()));
            }
        }

        ItemStack bidHistory = new ItemBuilder(Material.BOOK)
                .withName("&6Bid History")
                .withLore(historyLore)
                .toItem();
        inventory.setItem(BID_HISTORY_SLOT, bidHistory);

        boolean isTopBidder = auction.getTopBidder() != null &&
                auction.getTopBidder().equals(player.getUniqueId());
        // The next bid and affordability are worked out before the branches, but only the final
        // bid-button branch uses them.
        double nextBid = auction.getNextBidAmount();
        boolean canAfford = plugin.getEconomyHandler().hasMoney(player, nextBid);

        // The branches are checked in order. A capped player sees spectating even if they are also
        // the top bidder. The top bidder sees the lime dye. Everyone else gets the bid button.
        if (manager.isAuctionCapped(player.getUniqueId())) {
            ItemStack spectating = new ItemBuilder(Material.GRAY_DYE)
                    .withName("&7Spectating Mode")
                    .withLore(Arrays.asList(
                            "&7You have already won an",
                            "&7auction in this Black Market.",
                            "",
                            "&7You can only watch now!"
                    ))
                    .toItem();
            inventory.setItem(PLACE_BID_SLOT, spectating);
        } else if (isTopBidder) {
            ItemStack alreadyTop = new ItemBuilder(Material.LIME_DYE)
                    .withName("&aYou are the top bidder!")
                    .withLore(Arrays.asList(
                            "&7Your bid: &e$" + Eval.round(auction.getCurrentBid()),
                            "",
                            "&7Wait for others to bid",
                            "&7or for the timer to end!"
                    ))
                    .toItem();
            inventory.setItem(PLACE_BID_SLOT, alreadyTop);
        } else {
            Material mat = canAfford ? Material.EMERALD : Material.REDSTONE;
            String name = canAfford ? "&aPlace Bid" : "&cInsufficient Funds";

            List<String> lore = new ArrayList<>();
            lore.add("&7Next bid: &e$" + Eval.round(nextBid));
            lore.add("");

            if (canAfford) {
                lore.add("&eClick to place bid!");
                // The hint shows when the auction's time left is at or below the reset time. For
                // example, with a reset of 10s and 8s left, it tells the player the timer will go
                // back to 10s.
                if (auction.getTimeLeft() <= manager.getConfig().getBidResetTime()) {
                    lore.add("");
                    lore.add("&6⚡ Quick Bid!");
                    lore.add("&7Timer will reset to &e" + manager.getConfig().getBidResetTime() + "s");
                }
            } else {
                // The shortfall is the next bid minus the balance. For example, a next bid of 1200
                // and a balance of 1000 show "You need $200".
                lore.add("&cYou need &e$" + Eval.round(nextBid - plugin.getEconomyHandler().balance(player)));
                lore.add("&cmore to place a bid!");
            }

            ItemStack bidButton = new ItemBuilder(mat)
                    .withName(name)
                    .withLore(lore)
                    .toItem();

            // Only an affordable button gets the Flame enchantment, which gives it the enchant
            // glint. HIDE_ENCHANTS keeps the enchantment line out of the tooltip. Passing true
            // lets addEnchant ignore level limits.
            if (canAfford) {
                ItemMeta meta = bidButton.getItemMeta();
                if (meta != null) {
                    meta.addEnchant(EnchantParser.getEnchant("FLAME"), 1, true);
                    meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                    bidButton.setItemMeta(meta);
                }
            }

            inventory.setItem(PLACE_BID_SLOT, bidButton);
        }

        // A value of zero or less is shown as "None".
        double yourBid = auction.getPlayerBid(player.getUniqueId());
        ItemStack yourBidInfo = new ItemBuilder(Material.DIAMOND)
                .withName("&bYour Bid Info")
                .withLore(Arrays.asList(
                        "&7Your highest bid: &e$" + (yourBid > 0 ? Eval.round(yourBid) : "None"),
                        "&7Total bids placed: &e" + auction.getPlayerBidCount(player.getUniqueId()),
                        "",
                        "&7Bids are final and cannot",
                        "&7be refunded!"
                ))
                .toItem();
        inventory.setItem(YOUR_BID_SLOT, yourBidInfo);

        ItemStack bidders = new ItemBuilder(Material.EMERALD_BLOCK)
                .withName("&aBidding Statistics")
                .withLore(Arrays.asList(
                        "&7Total bidders: &e" + auction.getUniqueBidders(),
                        "&7Total bids: &e" + auction.getBidCount(),
                        "&7Average bid: &e$" + Eval.round(auction.getAverageBid())
                ))
                .toItem();
        inventory.setItem(BIDDERS_SLOT, bidders);
    }

    /**
     * update calls this, but the per-second task does not, so "items remaining" changes only on a
     * full update.
     */
    private void updateInfoSlot() {
        List<String> infoLore = new ArrayList<>();
        infoLore.add("&7Full Moon Black Market");
        infoLore.add("");
        infoLore.add("&fMode: &e" + (manager.getConfig().isAuctionMode() ? "Auction" : "Direct Purchase"));
        // The count includes the current item. For example, with 5 items and current index 3 it
        // shows 3, and at index 5 it shows 1.
        infoLore.add("&fItems remaining: &e" + (manager.getTotalItems() - manager.getCurrentItemIndex() + 1));
        infoLore.add("");

        if (manager.getConfig().isAuctionMode()) {
            infoLore.add("&7In auction mode, items go");
            infoLore.add("&7to the highest bidder!");
            // The extra line appears only when purchases are not limited in auction mode.
            if (!manager.getConfig().isLimitPurchasesInAuction()) {
                infoLore.add("");
                infoLore.add("&aYou can win multiple items!");
            }
        } else {
            infoLore.add("&7Each player can only");
            infoLore.add("&7purchase one item per event!");
        }

        ItemStack info = new ItemBuilder(Material.NETHER_STAR)
                .withName("&5&lBlack Market Info")
                .withLore(infoLore)
                .toItem();
        inventory.setItem(INFO_SLOT, info);
    }

    /**
     * Resets the action slots of both modes to filler, so buttons drawn for an earlier item do not
     * stay on screen once there is no current item.
     */
    private void clearActionSlots() {
        ItemStack blackGlass = new ItemBuilder(Material.BLACK_STAINED_GLASS_PANE)
                .withName(" ")
                .toItem();

        inventory.setItem(PURCHASE_SLOT, blackGlass);
        inventory.setItem(BID_INFO_SLOT, blackGlass);
        inventory.setItem(TOP_BIDDER_SLOT, blackGlass);
        inventory.setItem(BID_HISTORY_SLOT, blackGlass);
        inventory.setItem(PLACE_BID_SLOT, blackGlass);
        inventory.setItem(YOUR_BID_SLOT, blackGlass);
        inventory.setItem(BIDDERS_SLOT, blackGlass);
    }

    public void open() {
        player.openInventory(inventory);
        // The first refresh runs 20 ticks after opening.
        startUpdateTask();
    }

    /**
     * slot is a raw index into the top inventory. Close is handled before the item check, so it
     * works even when no item is up.
     */
    public void handleClick(int slot) {
        if (slot == CLOSE_SLOT) {
            player.closeInventory();
            return;
        }

        // Every other action needs a current item.
        if (manager.getCurrentItem() == null) return;

        // Auction mode reacts only to the bid slot, and direct mode only to the purchase slot.
        // Clicks on any other slot do nothing.
        if (manager.getConfig().isAuctionMode()) {
            if (slot == PLACE_BID_SLOT) {
                // These checks match what the bid button shows: capped players, a missing auction
                // and the current top bidder each get a message instead of a bid.
                if (manager.isAuctionCapped(player.getUniqueId())) {
                    Message.sendMessage(player, Message.SPECTATOR_MODE);
                    return;
                }

                BlackMarketAuction auction = manager.getCurrentAuction();
                if (auction == null) {
                    Message.sendMessage(player, Message.BLACK_MARKET_NO_AUCTIONS);
                    return;
                }

                if (auction.isTopBidder(player.getUniqueId())) {
                    Message.sendMessage(player, Message.BLACK_MARKET_TOP);
                    return;
                }

                // The bid itself goes through manager.handlePurchase with the current item. The
                // menu is redrawn only when that returns true.
                if (manager.handlePurchase(player, manager.getCurrentItem())) {
                    update();
                }
            }
        } else {
            if (slot == PURCHASE_SLOT && !session.isSpectating()) {
                if (manager.handlePurchase(player, manager.getCurrentItem())) {
                    // Spectating is set only when handlePurchase returns true, so a refused
                    // purchase leaves the button usable.
                    session.setSpectating(true);
                    update();
                }
            }
        }
    }

    /**
     * A 20-tick delay and period make the task run once per second at the nominal 20 ticks per
     * second. It cancels itself if the player is offline or no longer has this inventory on top.
     */
    private void startUpdateTask() {
        updateTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (player == null || !player.isOnline()) {
                stopUpdateTask();
                return;
            }

            // The task stops as soon as any other inventory is the player's top view.
            Inventory topInv = CompatibilityUtils.getTopInventory(player);
            if (topInv == null || !topInv.equals(inventory)) {
                stopUpdateTask();
                return;
            }

            updateTimer();
            // Only the timer and auction panels are refreshed here. The item lore, purchase button
            // and info slot wait for update.
            if (manager.getConfig().isAuctionMode() && manager.getCurrentAuction() != null) {
                updateAuctionButtons();
            }
        }, 20L, 20L);
    }

    /**
     * Both the close listener and the task itself may call this. Once the field is null, later
     * calls do nothing.
     */
    public void stopUpdateTask() {
        if (updateTask != null && !updateTask.isCancelled()) {
            updateTask.cancel();
            updateTask = null;
        }
    }

    @NotNull
    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
