/*
 * Loads the Black Market auction settings from the "auction" section of blackmarket.yml into
 * fields, writing a default section into the file first when it is missing. reload must run before
 * any getter, since until then the fields hold Java defaults (0, false, null). Each reload
 * re-reads the file from disk and overwrites every field, so changes on disk take effect without a
 * restart. calculateNextBid and meetsReservePrice compute from the cached increment and reserve
 * values; meetsReservePrice does not look at reserve_price.enabled, so callers gate it with
 * useReservePrice.
 */
package me.pm2.infiniteshops.blackmarket;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.utils.managers.Eval;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Auction settings of the Black Market, read from the "auction" section of blackmarket.yml
 */
public class BlackMarketAuctionConfig {
    /**
     * Same path that BlackMarketConfig and the manager use, so all three read one file.
     */
    private final File configFile;
    /**
     * Replaced with a fresh copy on every reload; only reload and createDefaultConfig use it.
     */
    private YamlConfiguration config;

    // Cached config values
    private double startingPrice;
    private double incrementPercent;
    private int bidResetTime;
    private boolean oneItemPerServer;
    private boolean limitWinsPerEvent;
    private boolean reservePriceEnabled;
    private double reservePrice;
    /**
     * The map object stays for the life of this instance; reload replaces its contents.
     */
    private final Map<String, Double> itemReservePrices;
    private boolean minimumBiddersEnabled;
    private int minimumBidders;
    private boolean antiSnipeEnabled;
    private int antiSnipeThreshold;
    private int antiSnipeExtension;
    private double minimumBalanceToBid;
    private boolean permissionToBid;
    private boolean anonymousBidding;
    private boolean soundOnBid;
    private boolean soundOnWin;
    private boolean fireworkOnWin;
    private boolean notifyOnOutbid;
    private boolean notifyOnNewBid;
    private String lastCallMessage;
    private String goingOnceMessage;
    private String goingTwiceMessage;
    private String soldMessage;
    private String minimumBiddersNotMetMessage;
    private String reserveNotMetMessage;

    /**
     * Initialize Black Market auction configuration
     *
     * @param plugin Plugin instance
     */
    public BlackMarketAuctionConfig(InfiniteShops plugin) {
        // Same file as BlackMarketConfig. Nothing is read or written here: BlackMarketConfig
        // creates the file after this constructor, and only when it is missing.
        this.configFile = new File(plugin.getDataFolder() + File.separator + "blackmarket", "blackmarket.yml");
        this.itemReservePrices = new HashMap<>();
    }

    /**
     * Load or reload the auction settings. A file without an "auction" section gets the defaults
     * written into it first.
     */
    public void reload() {
        // A missing file loads as an empty configuration, which then gets the default section
        // below.
        config = YamlConfiguration.loadConfiguration(configFile);

        // Only a missing section triggers the defaults. A section that lacks some keys is left as
        // it is, and the fallback values in the reads below fill those gaps in memory without
        // writing them to the file.
        if (config.getConfigurationSection("auction") == null) {
            createDefaultConfig();
        }

        // These fallback values repeat the ones in createDefaultConfig and must be kept in step
        // with them, or a missing key and a fresh file would give different settings.
        this.startingPrice = config.getDouble("auction.starting_price", 1000.0);
        this.incrementPercent = config.getDouble("auction.increment_percent", 10.0);
        this.bidResetTime = config.getInt("auction.bid_reset_time", 10);
        this.oneItemPerServer = config.getBoolean("auction.one_item_per_server", true);
        this.limitWinsPerEvent = config.getBoolean("auction.limit_wins_per_event", true);

        this.reservePriceEnabled = config.getBoolean("auction.reserve_price.enabled", false);
        this.reservePrice = config.getDouble("auction.reserve_price.amount", 0.0);
        // Optional per-item reserve prices, keyed by the item id of the items section.
        itemReservePrices.clear();
        ConfigurationSection itemsSection = config.getConfigurationSection("auction.reserve_price.items");
        // Without an items section every item uses reserve_price.amount. Entries removed from the
        // file disappear here because the map was cleared first.
        if (itemsSection != null) {
            for (String key : itemsSection.getKeys(false)) {
                // Only direct children are read. A value that is not a number reads as 0.0 under
                // Bukkit's getDouble, which gives that item a reserve that any non-negative bid
                // meets.
                itemReservePrices.put(key, itemsSection.getDouble(key));
            }
        }

        this.minimumBiddersEnabled = config.getBoolean("auction.minimum_bidders.enabled", false);
        this.minimumBidders = config.getInt("auction.minimum_bidders.amount", 2);

        this.antiSnipeEnabled = config.getBoolean("auction.anti_snipe.enabled", true);
        this.antiSnipeThreshold = config.getInt("auction.anti_snipe.threshold", 10);
        this.antiSnipeExtension = config.getInt("auction.anti_snipe.extension", 10);

        this.minimumBalanceToBid = config.getDouble("auction.minimum_balance_to_bid", 0.0);
        this.permissionToBid = config.getBoolean("auction.require_permission_to_bid", false);
        this.anonymousBidding = config.getBoolean("auction.anonymous_bidding", false);

        this.soundOnBid = config.getBoolean("auction.sounds.on_bid", true);
        this.soundOnWin = config.getBoolean("auction.sounds.on_win", true);
        this.fireworkOnWin = config.getBoolean("auction.firework_on_win", true);
        this.notifyOnOutbid = config.getBoolean("auction.notify.on_outbid", true);
        this.notifyOnNewBid = config.getBoolean("auction.notify.on_new_bid", true);

        // The & colour codes and the %seconds%, %amount% and %player% placeholders are stored raw;
        // this class neither colours them nor fills them in.
        this.lastCallMessage = config.getString("auction.messages.last_call",
                "&6&l[BLACK MARKET] &cLast call! &fOnly &e%seconds% seconds &fleft to bid!");
        this.goingOnceMessage = config.getString("auction.messages.going_once",
                "&6&l[BLACK MARKET] &fGoing once at &e$%amount%&f...");
        this.goingTwiceMessage = config.getString("auction.messages.going_twice",
                "&6&l[BLACK MARKET] &fGoing twice at &e$%amount%&f...");
        this.soldMessage = config.getString("auction.messages.sold",
                "&6&l[BLACK MARKET] &a&lSOLD! &fto &e%player% &ffor &e$%amount%&f!");
        this.minimumBiddersNotMetMessage = config.getString("auction.messages.minimum_bidders_not_met",
                "&6&l[BLACK MARKET] &cNot enough bidders, the auction was cancelled and all bids refunded.");
        this.reserveNotMetMessage = config.getString("auction.messages.reserve_not_met",
                "&6&l[BLACK MARKET] &cThe reserve price was not met, the auction was cancelled and all bids refunded.");
    }

    /**
     * Write the default auction section into blackmarket.yml
     */
    private void createDefaultConfig() {
        // config.set changes only these auction paths, so other keys already in the loaded file,
        // such as "enabled", are kept when the whole file is saved below.
        config.set("auction.starting_price", 1000.0);
        config.set("auction.increment_percent", 10.0);
        config.set("auction.bid_reset_time", 10);
        config.set("auction.one_item_per_server", true);
        config.set("auction.limit_wins_per_event", true);

        // No reserve_price.items entries are written, so per-item reserves exist only when added
        // by hand.
        config.set("auction.reserve_price.enabled", false);
        config.set("auction.reserve_price.amount", 0.0);

        config.set("auction.minimum_bidders.enabled", false);
        config.set("auction.minimum_bidders.amount", 2);

        config.set("auction.anti_snipe.enabled", true);
        config.set("auction.anti_snipe.threshold", 10);
        config.set("auction.anti_snipe.extension", 10);

        config.set("auction.minimum_balance_to_bid", 0.0);
        config.set("auction.require_permission_to_bid", false);
        config.set("auction.anonymous_bidding", false);

        config.set("auction.sounds.on_bid", true);
        config.set("auction.sounds.on_win", true);
        config.set("auction.firework_on_win", true);
        config.set("auction.notify.on_outbid", true);
        config.set("auction.notify.on_new_bid", true);

        config.set("auction.messages.last_call", "&6&l[BLACK MARKET] &cLast call! &fOnly &e%seconds% seconds &fleft to bid!");
        config.set("auction.messages.going_once", "&6&l[BLACK MARKET] &fGoing once at &e$%amount%&f...");
        config.set("auction.messages.going_twice", "&6&l[BLACK MARKET] &fGoing twice at &e$%amount%&f...");
        config.set("auction.messages.sold", "&6&l[BLACK MARKET] &a&lSOLD! &fto &e%player% &ffor &e$%amount%&f!");
        config.set("auction.messages.minimum_bidders_not_met", "&6&l[BLACK MARKET] &cNot enough bidders, the auction was cancelled and all bids refunded.");
        config.set("auction.messages.reserve_not_met", "&6&l[BLACK MARKET] &cThe reserve price was not met, the auction was cancelled and all bids refunded.");

        // If saving fails, the stack trace is printed and reload still reads the defaults from
        // memory. The file stays without the section, so the next reload tries to write it again.
        try {
            config.save(configFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The next bid is the current one raised by the increment percent, e.g. 1000 at 10% gives
     * 1100, rounded to 2 decimals.
     *
     * @param currentBid The current bid
     * @return The amount of the next bid
     */
    public double calculateNextBid(double currentBid) {
        // For example, 1234.56 at 7.5% adds 92.592, and 1327.152 rounds to 1327.15. A current bid
        // of 0 gives 0.
        return Eval.round(currentBid + currentBid * incrementPercent / 100.0);
    }

    /**
     * The item's own reserve price under reserve_price.items is used when set, otherwise
     * reserve_price.amount.
     *
     * @param itemId Id of the Black Market item
     * @param bid    The bid to check
     * @return true if the bid reaches the reserve price
     */
    public boolean meetsReservePrice(String itemId, double bid) {
        // With amount 0.0 and items {x: 5000}, a bid of 4000 on "x" fails while the same bid on
        // any other id passes.
        return bid >= itemReservePrices.getOrDefault(itemId, reservePrice);
    }

    // Getters
    public double getStartingPrice() { return startingPrice; }

    public double getIncrementPercent() { return incrementPercent; }

    public int getBidResetTime() { return bidResetTime; }

    public boolean isOneItemPerServer() { return oneItemPerServer; }

    public boolean isLimitWinsPerEvent() { return limitWinsPerEvent; }

    /**
     * Callers should check this before meetsReservePrice, which applies the reserve whether or not
     * it is enabled.
     */
    public boolean useReservePrice() { return reservePriceEnabled; }

    /**
     * getMinimumBidders is only meaningful when this returns true.
     */
    public boolean requireMinimumBidders() { return minimumBiddersEnabled; }

    public int getMinimumBidders() { return minimumBidders; }

    public boolean isAntiSnipeEnabled() { return antiSnipeEnabled; }

    public int getAntiSnipeThreshold() { return antiSnipeThreshold; }

    public int getAntiSnipeExtension() { return antiSnipeExtension; }

    public double getMinimumBalanceToBid() { return minimumBalanceToBid; }

    public boolean requirePermissionToBid() { return permissionToBid; }

    public boolean isAnonymousBidding() { return anonymousBidding; }

    public boolean soundOnBid() { return soundOnBid; }

    public boolean soundOnWin() { return soundOnWin; }

    public boolean isFireworkOnWin() { return fireworkOnWin; }

    public boolean notifyOnOutbid() { return notifyOnOutbid; }

    public boolean notifyOnNewBid() { return notifyOnNewBid; }

    public String getLastCallMessage() { return lastCallMessage; }

    public String getGoingOnceMessage() { return goingOnceMessage; }

    public String getGoingTwiceMessage() { return goingTwiceMessage; }

    public String getSoldMessage() { return soldMessage; }

    public String getMinimumBiddersNotMetMessage() { return minimumBiddersNotMetMessage; }

    public String getReserveNotMetMessage() { return reserveNotMetMessage; }
}
