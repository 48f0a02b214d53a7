package me.pm2.infiniteshops.blackmarket;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.utils.managers.CompatibilityUtils;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs the Black Market event: it opens on full-moon nights of the main world, offers a random
 * selection of items one after another for item_duration seconds each (sold directly, or by
 * auction when auction mode is on), and closes once every item has been offered.
 */
public class BlackMarketManager {
    private final InfiniteShops plugin;
    private final BlackMarketConfig config;
    /**
     * This is the same file BlackMarketConfig loads. It is read here only for the "enabled" key.
     */
    private final File configFile;

    // Event state
    private final Map<UUID, BlackMarketSession> sessions;
    /**
     * Cleared only when an event starts, so winners from the last event stay recorded until the
     * next one.
     */
    private final Set<UUID> auctionWinners;
    private List<BlackMarketItem> items;
    private BlackMarketItem currentItem;
    private BlackMarketAuction currentAuction;
    // 1-based position of the current item in items, 0 while no item is shown
    private int currentItemIndex;
    private int timeLeft;
    private boolean eventActive;
    private boolean enabled;
    // Day number (full time / 24000) of the last event start, so one night opens the market once
    private long lastEventDay;

    private final BukkitTask task;

    /**
     * Initialize the Black Market manager, load its configuration and start the once-per-second
     * task that watches for the full moon and counts down the current item.
     *
     * @param plugin Plugin instance
     */
    public BlackMarketManager(InfiniteShops plugin) {
        this.plugin = plugin;
        this.config = new BlackMarketConfig(plugin);
        this.configFile = new File(plugin.getDataFolder() + File.separator + "blackmarket", "blackmarket.yml");
        this.sessions = new HashMap<>();
        this.auctionWinners = new HashSet<>();
        this.items = new ArrayList<>();
        // -1 matches no real day, so the first full moon after startup can open the market, even
        // on day 0.
        this.lastEventDay = -1;

        // This runs before the task is scheduled, so "enabled" is known before the first tick.
        reload();

        // 20 ticks is one second. The first run is one second after construction.
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    /**
     * Reload blackmarket.yml. A running event keeps its items.
     */
    public void reload() {
        config.loadConfig();
        // BlackMarketConfig does not cache the "enabled" key, so it is read here.
        this.enabled = YamlConfiguration.loadConfiguration(configFile).getBoolean("enabled", true);
    }

    /**
     * Stop the running event, if any, and the manager's task.
     */
    public void shutdown() {
        stopEvent();
        task.cancel();
    }

    /**
     * Runs every second: starts the event on a full-moon night while idle, and counts down the
     * current item in direct mode. An auction counts down on its own timer.
     */
    private void tick() {
        if (!eventActive) {
            // The day check stops a night whose event already ended, or was started by hand, from
            // opening the market again.
            if (enabled && isFullMoonNight() && getCurrentDay() != lastEventDay) {
                startEvent();
            }
            return;
        }

        if (currentAuction == null) {
            timeLeft--;
            if (timeLeft <= 0) {
                nextItem();
            }
        }
    }

    /**
     * Full moon is moon phase 0, i.e. (full time / 24000) % 8 == 0, and night is world time
     * 13000 to 23000.
     */
    private boolean isFullMoonNight() {
        World world = plugin.getServer().getWorlds().get(0);
        long time = world.getTime();
        // Example: full time 192000 is day 8, and 8 % 8 == 0, so it is a full moon. The night
        // window is world time 13000 to 22999.
        return getCurrentDay() % 8 == 0 && time >= 13000 && time < 23000;
    }

    private long getCurrentDay() {
        // getFullTime keeps counting across days, unlike getTime, which wraps every 24000.
        return plugin.getServer().getWorlds().get(0).getFullTime() / 24000;
    }

    /**
     * Start an event with a new random selection of items.
     *
     * @return false if an event is already running
     */
    public boolean startEvent() {
        if (eventActive) return false;

        // This must be set before nextItem. With an empty item list, nextItem calls endEvent,
        // which sets it back to false.
        eventActive = true;
        // A manual start also records the day, so the tick will not start a second event the same
        // night.
        lastEventDay = getCurrentDay();
        items = config.getRandomItems();
        currentItemIndex = 0;
        // Purchases from an earlier event must not make players spectate in this one.
        sessions.clear();
        auctionWinners.clear();

        Bukkit.getPluginManager().callEvent(new BlackMarketEvent(BlackMarketEvent.EventType.START));
        Message.broadcast(Message.BLACK_MARKET_OPEN);

        // START and the open broadcast go out before the first ITEM_CHANGE. With no items, END
        // follows at once.
        nextItem();

        // With no items nextItem has already ended the event.
        if (eventActive && config.isAutoOpenEnabled()) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                openBlackMarket(player);
            }
        }
        return true;
    }

    /**
     * Stop the running event. An auction in progress is settled first (sold to its top bidder or
     * refunded), without moving on to another item.
     *
     * @return false if no event is running
     */
    public boolean stopEvent() {
        if (!eventActive) return false;

        if (currentAuction != null) {
            // The callback is removed first, so ending the auction does not call onAuctionEnd and
            // start another item. As a result, this auction's winner is not added to
            // auctionWinners.
            currentAuction.setOnAuctionEndCallback(null);
            currentAuction.endAuction();
        }
        endEvent();
        return true;
    }

    /**
     * Show the next item, or end the event when every item has been offered.
     */
    private void nextItem() {
        // Cleared first so tick counts down timeLeft in direct mode, and onAuctionEnd ignores a
        // callback from the old auction.
        currentAuction = null;

        // currentItemIndex counts the items already shown, so reaching the size means every item
        // has been offered.
        if (currentItemIndex >= items.size()) {
            endEvent();
            return;
        }

        currentItem = items.get(currentItemIndex);
        currentItemIndex++;

        // One direct purchase per player per event: a player who bought any item only watches.
        for (BlackMarketSession session : sessions.values()) {
            // Only existing sessions are updated. A session created later starts as not
            // spectating.
            session.setSpectating(session.hasPurchased());
        }

        if (config.isAuctionMode()) {
            BlackMarketAuction auction = new BlackMarketAuction(plugin, currentItem, config);
            auction.setOnAuctionEndCallback(() -> onAuctionEnd(auction));
            currentAuction = auction;
        } else {
            // The countdown is reset for each item in direct mode only. In auction mode the
            // auction keeps its own time.
            timeLeft = config.getItemDuration();
        }

        Bukkit.getPluginManager().callEvent(new BlackMarketEvent(BlackMarketEvent.EventType.ITEM_CHANGE));
        updateOpenGUIs();
    }

    /**
     * Called on the main thread after an auction ended; records its winner and moves on.
     */
    private void onAuctionEnd(BlackMarketAuction auction) {
        // The identity check ignores an auction that ends after the event has moved on or stopped.
        if (auction != currentAuction) return;

        if (auction.getSoldTo() != null) {
            auctionWinners.add(auction.getSoldTo());
        }
        nextItem();
    }

    private void endEvent() {
        eventActive = false;
        currentItem = null;
        currentAuction = null;
        currentItemIndex = 0;
        timeLeft = 0;
        // A fresh empty list makes getTotalItems report 0 between events.
        items = new ArrayList<>();
        sessions.clear();

        Bukkit.getPluginManager().callEvent(new BlackMarketEvent(BlackMarketEvent.EventType.END));
        Message.broadcast(Message.BLACK_MARKET_ENDED);

        for (Player player : Bukkit.getOnlinePlayers()) {
            Inventory top = CompatibilityUtils.getTopInventory(player);
            // Only players whose top inventory is held by a BlackMarketGUI are closed; other open
            // inventories are left alone.
            if (top != null && top.getHolder() instanceof BlackMarketGUI) {
                player.closeInventory();
            }
        }
    }

    /**
     * Redraw every open Black Market GUI, so it shows the new current item.
     */
    private void updateOpenGUIs() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            Inventory top = CompatibilityUtils.getTopInventory(player);
            if (top != null && top.getHolder() instanceof BlackMarketGUI) {
                ((BlackMarketGUI) top.getHolder()).update();
            }
        }
    }

    /**
     * Open the Black Market GUI, or tell the player it is closed.
     *
     * @param player The player
     */
    public void openBlackMarket(Player player) {
        if (!eventActive) {
            Message.sendMessage(player, Message.BLACK_MARKET_NO_FULL_MOON);
            return;
        }

        // Every open builds a new GUI, but all of them share the player's one session for this
        // event.
        new BlackMarketGUI(plugin, this, player, getSession(player)).open();
    }

    private BlackMarketSession getSession(Player player) {
        return sessions.computeIfAbsent(player.getUniqueId(), uuid -> new BlackMarketSession());
    }

    /**
     * Buy the item directly, or in auction mode place the next bid on it. The item's permission
     * is checked before any money is taken.
     *
     * @param player The player
     * @param item   The current item
     * @return true if the purchase or bid went through
     */
    public boolean handlePurchase(Player player, BlackMarketItem item) {
        if (!eventActive || item == null) {
            Message.sendMessage(player, Message.BLACK_MARKET_NOT_ACTIVE);
            return false;
        }

        // A null permission means the item needs none.
        if (item.getPermission() != null && !player.hasPermission(item.getPermission())) {
            Message.sendMessage(player, Message.NO_PERMISSION);
            return false;
        }

        // In auction mode the auction handles the bid. The one-purchase rule and the balance check
        // below apply to direct buys only.
        if (currentAuction != null) {
            return currentAuction.placeBid(player);
        }

        BlackMarketSession session = getSession(player);
        if (session.hasPurchased()) {
            Message.sendMessage(player, Message.BLACK_MARKET_ALREADY_BOUGHT);
            return false;
        }

        // The balance is checked before any money is withdrawn or the item is given.
        if (!plugin.getEconomyHandler().hasMoney(player, item.getPrice())) {
            Message.sendMessage(player, Message.BLACK_MARKET_INSUFFICIENT_FUNDS);
            return false;
        }

        plugin.getEconomyHandler().withdraw(player, item.getPrice());
        item.giveToPlayer(player);
        // Recording the purchase makes hasPurchased true, so this player spectates from the next
        // item on.
        session.addPurchase(item.getId());

        if (config.isBroadcastPurchases()) {
            Message.broadcast(Message.BLACK_MARKET_PURCHASE,
                    "%player%;" + player.getName(),
                    "%item%;" + item.getDisplayName());
        }

        // The next item is shown on the next tick, after the GUI has handled this click.
        if (config.isSkipOnPurchase()) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The identity check skips nothing if the item already changed before this task
                // ran, e.g. because the timer ran out or another purchase skipped it.
                if (eventActive && currentItem == item) {
                    nextItem();
                }
            });
        }
        return true;
    }

    /**
     * In auction mode with limit_wins_per_event, a player who already won an auction in this
     * event may not bid again.
     *
     * @param uuid The player's id
     * @return true if the player may only watch
     */
    public boolean isAuctionCapped(UUID uuid) {
        // Winners are ignored in direct mode, where each player is limited by their session
        // instead.
        return config.isAuctionMode() && config.isLimitPurchasesInAuction() && auctionWinners.contains(uuid);
    }

    /**
     * Turn the full-moon opening on or off and save it as "enabled" in blackmarket.yml
     */
    public void setEnabled(boolean enabled) {
        // The setting is saved to the file first, then the in-memory flag is updated.
        config.writeSetting("enabled", enabled);
        this.enabled = enabled;
    }

    public boolean isEnabled() { return enabled; }

    public boolean isEventActive() { return eventActive; }

    public BlackMarketConfig getConfig() { return config; }

    public BlackMarketItem getCurrentItem() { return currentItem; }

    public BlackMarketAuction getCurrentAuction() { return currentAuction; }

    /**
     * @return Seconds left for the current item, from the auction in auction mode
     */
    public int getTimeLeft() {
        return currentAuction != null ? currentAuction.getTimeLeft() : timeLeft;
    }

    /**
     * @return 1-based position of the current item, 0 while no event runs
     */
    public int getCurrentItemIndex() { return currentItemIndex; }

    public int getTotalItems() { return items.size(); }
}
