/*
 * Runs one timed black-market auction for a single item. The constructor sets the opening price
 * and duration from the config and starts a repeating scheduler task. placeBid takes each bid's
 * money up front and records it, while the timer counts down, broadcasts last-call and
 * going-once/twice messages, and calls endAuction when time runs out. endAuction applies the
 * minimum-bidder and reserve-price rules, then either refunds bidders or hands the item to the top
 * bidder, and finally schedules the end callback. In one-item-per-server mode each new top bid
 * refunds the previous top bidder; otherwise every payment stays in escrow until the end.
 */
package me.pm2.infiniteshops.blackmarket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.SoundUtils;
import me.pm2.infiniteshops.utils.managers.Eval;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.scheduler.BukkitTask;

/**
 * Enhanced auction implementation with anti-sniping, statistics, and multiple features
 */
public class BlackMarketAuction {

    private final InfiniteShops plugin;
    private final BlackMarketItem item;
    private final BlackMarketConfig config;
    private final BlackMarketAuctionConfig auctionConfig;

    // State
    private final List<BidEntry> bidHistory;
    /**
     * Latest accepted bid amount per player; its size is what getUniqueBidders reports, so a
     * player who bids several times counts once.
     */
    private final Map<UUID, Double> playerBids;
    /**
     * Running total withdrawn from each player across all their bids, used by the refund loops
     * when one-item-per-server mode is off.
     */
    private final Map<UUID, Double> escrowByPlayer;
    private final Map<UUID, Integer> playerBidCounts;

    private BukkitTask timerTask;
    private UUID topBidder;
    private UUID soldTo;
    private double currentBid;
    /**
     * Seconds remaining, lowered by one on each timer run and reset upward by anti-snipe
     * extensions.
     */
    private int timeLeft;
    private long lastBidTime;
    /**
     * Once true it is never set back to false, so a later reserve check cannot undo it.
     */
    private boolean reserveMet;
    private int softCloseExtensions;
    /**
     * These three flags keep each countdown broadcast to one per countdown; placeBid clears them
     * when it extends the time so they can fire again.
     */
    private boolean goingOnceAnnounced;
    private boolean goingTwiceAnnounced;
    private boolean lastCallAnnounced;
    /**
     * Shared by placeBid, the timer and endAuction; once set, bids are rejected and the timer
     * cancels itself.
     */
    private boolean auctionEnded;

    // Callback for when auction ends (called on main thread)
    private Runnable onAuctionEndCallback;

    public BlackMarketAuction(InfiniteShops plugin, BlackMarketItem item, BlackMarketConfig config) {
        this.plugin = plugin;
        this.item = item;
        this.config = config;
        this.auctionConfig = config.getAuctionConfig();
        this.goingOnceAnnounced = false;
        this.goingTwiceAnnounced = false;
        this.lastCallAnnounced = false;
        this.auctionEnded = false;

        this.bidHistory = new CopyOnWriteArrayList<>();
        this.playerBids = new ConcurrentHashMap<>();
        this.escrowByPlayer = new ConcurrentHashMap<>();
        this.playerBidCounts = new ConcurrentHashMap<>();

        // The opening price is stored as the current bid, so the first bidder pays
        // calculateNextBid(startingPrice) rather than the starting price itself.
        this.currentBid = auctionConfig.getStartingPrice();
        this.timeLeft = config.getItemDuration();
        this.lastBidTime = System.currentTimeMillis();
        // With no reserve price configured, this starts true so the reserve check in endAuction
        // always passes.
        this.reserveMet = !auctionConfig.useReservePrice();
        this.softCloseExtensions = 0;

        // The countdown begins as soon as the object exists; a callback set afterwards still
        // applies because it is only read when the auction ends.
        startTimer();
    }

    /**
     * Set callback to be executed when auction ends (runs synchronously)
     */
    public void setOnAuctionEndCallback(Runnable callback) {
        this.onAuctionEndCallback = callback;
    }

    /**
     * Checks run in order: ended, permission, minimum balance, affordability, already top bidder.
     * Any failing check sends a message and returns false before money moves.
     */
    public synchronized boolean placeBid(Player player) {
        // Check if auction has ended
        if (auctionEnded) {
            Message.sendMessage(player, Message.BLACK_MARKET_END);
            return false;
        }

        // Check permission
        if (auctionConfig.requirePermissionToBid()
                && !plugin.getPermissions().checkPermission(player, "BLACK_MARKET_BID")) {
            Message.sendMessage(player, Message.BLACK_MARKET_NO_PERMISSION);
            return false;
        }

        // Check minimum balance
        if (plugin.getEconomyHandler().balance(player) < auctionConfig.getMinimumBalanceToBid()) {
            Message.sendMessage(player, Message.BLACK_MARKET_NOT_ENOUGH,
                    "%money%;" + Eval.round(auctionConfig.getMinimumBalanceToBid()));
            return false;
        }

        // Computed once and used for the withdrawal, the stored bid and every message, so they all
        // show the same amount.
        double nextBid = getNextBidAmount();

        // Check if player can afford
        if (!plugin.getEconomyHandler().hasMoney(player, nextBid)) {
            Message.sendMessage(player, Message.BLACK_MARKET_INSUFFICIENT_FUNDS);
            return false;
        }

        // Check if already top bidder
        if (topBidder != null && topBidder.equals(player.getUniqueId())) {
            Message.sendMessage(player, Message.BLACK_MARKET_TOP);
            return false;
        }

        // Withdraw money
        plugin.getEconomyHandler().withdraw(player, nextBid);
        // Escrow adds up every payment, so a player who bids 100, is outbid, and then bids 150 has
        // 250 held.
        escrowByPlayer.merge(player.getUniqueId(), nextBid, Double::sum);

        // Play bid sound
        if (auctionConfig.soundOnBid()) {
            SoundUtils.playSnd(player, "black_market_bid");
        }

        // Handle one item per server mechanism
        if (auctionConfig.isOneItemPerServer() && topBidder != null) {
            // Refund only the previous top bidder (not all bidders)
            plugin.getEconomyHandler().deposit(topBidder, currentBid);

            // Notify the outbid player if they're online
            Player previousBidder = Bukkit.getPlayer(topBidder);
            if (previousBidder != null && previousBidder.isOnline() && auctionConfig.notifyOnOutbid()) {
                Message.sendMessage(previousBidder, Message.BLACK_MARKET_OUTBID,
                        "%player%;" + (auctionConfig.isAnonymousBidding() ? Message.BLACK_MARKET_ANONYMOUS.getMsg() : player.getName()),
                        "%amount%;" + Eval.round(nextBid));
            }
        }

        // Update auction state
        topBidder = player.getUniqueId();
        currentBid = nextBid;
        lastBidTime = System.currentTimeMillis();

        // Check reserve price until it has been met
        if (auctionConfig.useReservePrice() && !reserveMet) {
            // Asks the config, per item id, whether the new bid reaches the reserve; after it
            // first returns true this call is skipped.
            reserveMet = auctionConfig.meetsReservePrice(item.getId(), currentBid);
        }

        // Track bid history
        bidHistory.add(new BidEntry(player.getUniqueId(), nextBid, System.currentTimeMillis()));
        playerBids.put(player.getUniqueId(), nextBid);
        playerBidCounts.merge(player.getUniqueId(), 1, Integer::sum);

        // Anti-snipe: Extend time if bid placed in last X seconds
        if (auctionConfig.isAntiSnipeEnabled() && timeLeft <= auctionConfig.getAntiSnipeThreshold()) {
            timeLeft = auctionConfig.getAntiSnipeExtension();
            softCloseExtensions++;
            goingOnceAnnounced = false;
            goingTwiceAnnounced = false;
            lastCallAnnounced = false;  // Reset last call announcement

            if (config.isBroadcastPurchases()) {
                Bukkit.broadcastMessage(ColorUtils.format(
                        Message.BLACK_MARKET_AUCTION_EXTENDED.getMsg()
                                .replace("%time%", String.valueOf(auctionConfig.getAntiSnipeExtension()))
                ));
            }
        }

        // Notify player
        Message.sendMessage(player, Message.BLACK_MARKET_BID_SUCCESSFULLY,
                "%amount%;" + Eval.round(nextBid));

        // Broadcast new bid
        if (config.isBroadcastPurchases() && auctionConfig.notifyOnNewBid()) {
            // Anonymous mode hides the name in this broadcast just as it does in the outbid notice
            // above.
            String bidderName = auctionConfig.isAnonymousBidding()
                    ? Message.BLACK_MARKET_ANONYMOUS.getMsg()
                    : player.getName();

            String broadcast = Message.BLACK_MARKET_AUCTION_BID.getMsg();
            broadcast = broadcast.replace("%player%", bidderName)
                    .replace("%money%", String.valueOf(Eval.round(nextBid)))
                    .replace("%item%", item.getDisplayName());
            Bukkit.broadcastMessage(ColorUtils.format(broadcast));
        }

        return true;
    }

    public void startTimer() {
        // Runs on the main thread after a 20-tick delay and then every 20 ticks, about once per
        // second. When the count reaches 0 the end happens on the next run, so a 60-second auction
        // closes about 61 seconds after it starts.
        this.timerTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Don't process if auction has ended
            if (auctionEnded) {
                // Covers the case where endAuction was called from elsewhere while this task was
                // still scheduled.
                this.stopTimer();
                return;
            }

            if (timeLeft > 0) {
                timeLeft--;

                // Last call announcement at 10 seconds
                if (timeLeft == 10 && !lastCallAnnounced && config.isBroadcastPurchases()) {
                    String lastCall = auctionConfig.getLastCallMessage()
                            .replace("%seconds%", "10");
                    Bukkit.broadcastMessage(ColorUtils.format(lastCall));
                    lastCallAnnounced = true;
                }

                // Going once announcement
                if (timeLeft == 3 && !goingOnceAnnounced && config.isBroadcastPurchases()
                        && topBidder != null) {
                    Bukkit.broadcastMessage(ColorUtils.format(
                            auctionConfig.getGoingOnceMessage()
                                    .replace("%amount%", String.valueOf(Eval.round(currentBid)))
                    ));
                    goingOnceAnnounced = true;
                }

                // Going twice announcement
                if (timeLeft == 2 && !goingTwiceAnnounced && config.isBroadcastPurchases()
                        && topBidder != null) {
                    Bukkit.broadcastMessage(ColorUtils.format(
                            auctionConfig.getGoingTwiceMessage()
                                    .replace("%amount%", String.valueOf(Eval.round(currentBid)))
                    ));
                    goingTwiceAnnounced = true;
                }
            } else {
                // Auction ended - this already runs on main thread
                this.endAuction();
            }
        }, 20L, 20L);
    }

    /**
     * Clearing the reference makes later calls do nothing, which matters because both the timer
     * and endAuction call this.
     */
    public void stopTimer() {
        if (this.timerTask != null && !this.timerTask.isCancelled()) {
            this.timerTask.cancel();
            this.timerTask = null;
        }
    }

    public void endAuction() {
        // Prevent double execution
        if (auctionEnded) {
            return;
        }
        // Set before any other step so that repeat calls and later timer runs return at the check
        // above.
        auctionEnded = true;

        stopTimer();

        // Check minimum bidders
        if (auctionConfig.requireMinimumBidders()
                && getUniqueBidders() < auctionConfig.getMinimumBidders()) {

            if (config.isBroadcastPurchases()) {
                Bukkit.broadcastMessage(ColorUtils.format(
                        auctionConfig.getMinimumBiddersNotMetMessage()
                ));
            }

            this.refundAllBidders();
            triggerEndCallback();
            return;
        }

        // Check reserve price
        if (auctionConfig.useReservePrice() && !reserveMet) {
            if (config.isBroadcastPurchases()) {
                Bukkit.broadcastMessage(ColorUtils.format(
                        auctionConfig.getReserveNotMetMessage()
                ));
            }

            this.refundAllBidders();
            triggerEndCallback();
            return;
        }

        // With no bids and no failed rule, nothing was withdrawn, so only the callback is needed.
        if (topBidder == null) {
            triggerEndCallback();
            return;
        }

        // Process final sale
        this.processFinalSale();
        triggerEndCallback();
    }

    /**
     * Schedule the auction end callback to run on the main thread.
     */
    private void triggerEndCallback() {
        // runTask queues the callback for a later tick even when called on the main thread, so it
        // runs after endAuction has returned.
        if (onAuctionEndCallback != null) {
            Bukkit.getScheduler().runTask(plugin, onAuctionEndCallback);
        }
    }

    private void processFinalSale() {
        // Recorded even when the winner is offline and refunded below, so getSoldTo does not on
        // its own mean the item was delivered.
        this.soldTo = topBidder;
        Player winner = Bukkit.getPlayer(topBidder);
        // The offline-player lookup supplies a name for the broadcast when the winner is not
        // online.
        String winnerName = (winner != null) ? winner.getName() : Bukkit.getOfflinePlayer(topBidder).getName();

        if (winner != null && winner.isOnline()) {
            // Give item to winner
            item.giveToPlayer(winner);

            // Play win sound
            if (auctionConfig.soundOnWin()) {
                SoundUtils.playSnd(winner, "black_market_win");
            }

            // Spawn firework if enabled
            if (auctionConfig.isFireworkOnWin()) {
                spawnFirework(winner.getLocation());
            }

            // Notify winner
            Message.sendMessage(winner, Message.BLACK_MARKET_WIN,
                    "%item%;" + item.getDisplayName(),
                    "%amount%;" + Eval.round(currentBid));
        } else {
            // Winner is offline, refund
            plugin.getEconomyHandler().deposit(topBidder, currentBid);
        }

        // Broadcast sold message
        if (config.isBroadcastPurchases()) {
            String soldMsg = auctionConfig.getSoldMessage()
                    .replace("%player%", (auctionConfig.isAnonymousBidding()
                            ? "Anonymous"
                            : winnerName))
                    .replace("%amount%", String.valueOf(Eval.round(currentBid)));

            Bukkit.broadcastMessage(ColorUtils.format(soldMsg));
        }

        // Refund losers (only in unlimited mode where all bids are in escrow)
        if (!auctionConfig.isOneItemPerServer()) {
            for (Map.Entry<UUID, Double> entry : escrowByPlayer.entrySet()) {
                UUID uuid = entry.getKey();
                double paid = entry.getValue();

                // The winner paid the sum of all their bids but owes only the final price: bids of
                // 100 and 150 leave 250 held, so 100 is returned.
                if (uuid.equals(topBidder)) {
                    // Refund difference if they bid more than final price
                    double overpaid = paid - currentBid;
                    if (overpaid > 0.0) {
                        plugin.getEconomyHandler().deposit(uuid, overpaid);
                    }
                } else {
                    // Full refund for losers
                    plugin.getEconomyHandler().deposit(uuid, paid);

                    // Notify loser if online
                    Player loser = Bukkit.getPlayer(uuid);
                    if (loser != null && loser.isOnline()) {
                        Message.sendMessage(loser, Message.BLACK_MARKET_LOSE);
                    }
                }
            }
        }
        // In one-item-per-server mode, no refunds needed - only top bidder paid
    }

    private void refundAllBidders() {
        // In this mode earlier top bidders were already refunded when outbid, so only the current
        // top bidder still has money held.
        if (auctionConfig.isOneItemPerServer()) {
            // Only refund the top bidder in one-per-server mode
            if (topBidder != null) {
                plugin.getEconomyHandler().deposit(topBidder, currentBid);
                Player bidder = Bukkit.getPlayer(topBidder);
                if (bidder != null && bidder.isOnline()) {
                    Message.sendMessage(bidder, Message.BLACK_MARKET_AUCTION_REFUND);
                }
            }
        } else {
            // Refund all bidders in unlimited mode
            for (Map.Entry<UUID, Double> entry : escrowByPlayer.entrySet()) {
                // Returns each player's full escrow total and notifies those online.
                plugin.getEconomyHandler().deposit(entry.getKey(), entry.getValue());

                Player bidder = Bukkit.getPlayer(entry.getKey());
                if (bidder != null && bidder.isOnline()) {
                    Message.sendMessage(bidder, Message.BLACK_MARKET_AUCTION_REFUND);
                }
            }
        }
    }

    private void spawnFirework(Location location) {
        // Spawns a gold star firework with flicker, yellow fade and trail at the winner's
        // position; power 1 sets a short flight.
        Firework fw = location.getWorld().spawn(location, Firework.class);
        FireworkMeta fwMeta = fw.getFireworkMeta();

        FireworkEffect effect = FireworkEffect.builder()
                .flicker(true)
                .withColor(Color.fromRGB(255, 215, 0)) // Gold
                .withFade(Color.YELLOW)
                .with(FireworkEffect.Type.STAR)
                .trail(true)
                .build();

        fwMeta.addEffect(effect);
        fwMeta.setPower(1);
        fw.setFireworkMeta(fwMeta);
    }

    // Getters
    public double getNextBidAmount() {
        // The increment rule lives in the auction config; this only feeds it the current top bid.
        return auctionConfig.calculateNextBid(currentBid);
    }

    public List<BidEntry> getRecentBids(int count) {
        // Returns up to count entries, newest first: with 5 bids and count 3, start is 2 and
        // indices 4, 3, 2 are returned. A count of zero or less yields an empty list.
        int start = Math.max(0, bidHistory.size() - count);
        List<BidEntry> recent = new ArrayList<>();
        for (int i = bidHistory.size() - 1; i >= start; i--) {
            recent.add(bidHistory.get(i));
        }
        return recent;
    }

    public double getAverageBid() {
        // Averages every bid in the history, so a player who bid several times weighs more than
        // one who bid once.
        if (bidHistory.isEmpty())
            return 0.0;
        double sum = bidHistory.stream().mapToDouble(BidEntry::getAmount).sum();
        return sum / bidHistory.size();
    }

    public int getUniqueBidders() {
        return playerBids.size();
    }

    public boolean isTopBidder(UUID uuid) {
        return topBidder != null && topBidder.equals(uuid);
    }

    public double getPlayerBid(UUID uuid) {
        // Returns the player's latest bid, or 0.0 if they never bid.
        return playerBids.getOrDefault(uuid, 0.0);
    }

    public int getPlayerBidCount(UUID uuid) {
        // Counts accepted bids only, since placeBid updates this map after every rejection check
        // has passed.
        return playerBidCounts.getOrDefault(uuid, 0);
    }

    public boolean hasEnded() {
        return auctionEnded;
    }

    public UUID getTopBidder() {
        return topBidder;
    }

    public UUID getSoldTo() {
        return soldTo;
    }

    public double getCurrentBid() {
        return currentBid;
    }

    public int getTimeLeft() {
        return timeLeft;
    }

    public int getBidCount() {
        return bidHistory.size();
    }

    public boolean isReserveMet() {
        return reserveMet;
    }

    /**
     * Bid history entry
     */
    public static class BidEntry {
        /**
         * Immutable record of one accepted bid; the timestamp is in epoch milliseconds from
         * System.currentTimeMillis.
         */
        private final UUID bidder;
        private final double amount;
        private final long timestamp;

        public BidEntry(UUID bidder, double amount, long timestamp) {
            this.bidder = bidder;
            this.amount = amount;
            this.timestamp = timestamp;
        }

        public UUID getBidder() {
            return bidder;
        }

        public double getAmount() {
            return amount;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }
}
