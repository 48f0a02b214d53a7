/*
 * Holds one player's daily shop state in memory: per-period purchase counters, a newest-first
 * purchase history capped at 100 records, a wishlist, lifetime totals, loyalty points and
 * notification preferences. Getters return the live collections, so callers change this object by
 * mutating them. Spend in a time window and the most-bought item are computed on demand from the
 * retained history, so records beyond the cap no longer count. totalPurchases, totalSpent and
 * loyaltyPoints are kept separately through the increment and add methods.
 */
package me.pm2.infiniteshops.dailyshop;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class DailyShopPlayerData {

    private final UUID playerId;

    /**
     * Counts keyed by string, emptied independently of each other by clearDailyPurchases and
     * clearWeeklyPurchases.
     */
    private final Map<String, Integer> dailyPurchases;

    private final Map<String, Integer> weeklyPurchases;

    /**
     * Newest record first; addPurchaseHistory keeps at most 100.
     */
    private final List<PurchaseRecord> purchaseHistory;

    private final List<String> wishlist;

    private int totalPurchases;

    private double totalSpent;

    private int loyaltyPoints;

    /**
     * Epoch milliseconds, where 0 means no purchase has been recorded.
     */
    private long lastPurchaseTime;

    private long lastViewedTime;

    /**
     * Both date strings start as null until a setter assigns them.
     */
    private String lastSeenDailyDate;

    private String lastSeenWeeklyDate;

    private boolean notifications;

    private boolean autoOpen;

    private boolean soundEffects;

    private boolean wishlistAlerts;

    private boolean flashSaleAlerts;

    public DailyShopPlayerData(UUID playerId) {
        this.playerId = playerId;
        this.dailyPurchases = new ConcurrentHashMap<>();
        this.weeklyPurchases = new ConcurrentHashMap<>();
        this.purchaseHistory = new ArrayList<>();
        this.wishlist = new ArrayList<>();
        this.totalPurchases = 0;
        this.totalSpent = 0.0;
        this.loyaltyPoints = 0;
        this.lastPurchaseTime = 0;
        // lastViewedTime starts at creation time. Every preference defaults to on except autoOpen.
        this.lastViewedTime = System.currentTimeMillis();

        this.notifications = true;
        this.autoOpen = false;
        this.soundEffects = true;
        this.wishlistAlerts = true;
        this.flashSaleAlerts = true;
    }

    /**
     * Inserts at the front so index 0 always holds the newest record, then trims from the end; the
     * 101st add drops the oldest record. lastPurchaseTime takes the added record's timestamp.
     */
    public void addPurchaseHistory(PurchaseRecord record) {
        purchaseHistory.add(0, record);

        while (purchaseHistory.size() > 100) {
            purchaseHistory.remove(purchaseHistory.size() - 1);
        }
        lastPurchaseTime = record.getTimestamp();
    }

    /**
     * Uses the JVM's default time zone; returns null when no purchase has been recorded.
     */
    public LocalDate getLastPurchaseDate() {
        return getLastPurchaseDate(ZoneId.systemDefault());
    }

    /**
     * A timestamp near midnight can fall on different dates in different zones, so the zone
     * decides which day is returned.
     */
    public LocalDate getLastPurchaseDate(ZoneId zoneId) {
        if (lastPurchaseTime == 0) {
            return null;
        }
        return Instant.ofEpochMilli(lastPurchaseTime)
                .atZone(zoneId)
                .toLocalDate();
    }

    public boolean isInWishlist(String itemId) {
        return wishlist.contains(itemId);
    }

    /**
     * Skips ids already present, so ids added here appear at most once.
     */
    public void addToWishlist(String itemId) {
        if (!wishlist.contains(itemId)) {
            wishlist.add(itemId);
        }
    }

    public void removeFromWishlist(String itemId) {
        wishlist.remove(itemId);
    }

    public void clearDailyPurchases() {
        dailyPurchases.clear();
    }

    public void clearWeeklyPurchases() {
        weeklyPurchases.clear();
    }

    /**
     * Both bounds are inclusive and in the same epoch milliseconds as record timestamps. Only the
     * retained 100 records are scanned.
     */
    public double getSpentInPeriod(long startTime, long endTime) {
        return purchaseHistory.stream()
                .filter(record -> record.getTimestamp() >= startTime &&
                        record.getTimestamp() <= endTime)
                .mapToDouble(PurchaseRecord::getPrice)
                .sum();
    }

    /**
     * Sums amounts rather than counting records: two records with amounts 3 and 2 give 5.
     */
    public int getItemPurchaseCount(String itemId) {
        return purchaseHistory.stream()
                .filter(record -> record.getItemId().equals(itemId))
                .mapToInt(PurchaseRecord::getAmount)
                .sum();
    }

    /**
     * Totals the amount per item id and returns the id with the highest total, or null for an
     * empty history. Ties go to whichever entry the HashMap yields first, which is not a fixed
     * order.
     */
    public String getMostPurchasedItem() {
        Map<String, Integer> itemCounts = new HashMap<>();

        for (PurchaseRecord record : purchaseHistory) {
            itemCounts.merge(record.getItemId(), record.getAmount(), Integer::sum);
        }

        return itemCounts.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse(null);
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public Map<String, Integer> getDailyPurchases() {
        return dailyPurchases;
    }

    public Map<String, Integer> getWeeklyPurchases() {
        return weeklyPurchases;
    }

    public List<PurchaseRecord> getPurchaseHistory() {
        return purchaseHistory;
    }

    public List<String> getWishlist() {
        return wishlist;
    }

    public int getTotalPurchases() {
        return totalPurchases;
    }

    public void setTotalPurchases(int totalPurchases) {
        this.totalPurchases = totalPurchases;
    }

    public double getTotalSpent() {
        return totalSpent;
    }

    public void setTotalSpent(double totalSpent) {
        this.totalSpent = totalSpent;
    }

    public int getLoyaltyPoints() {
        return loyaltyPoints;
    }

    public void setLoyaltyPoints(int loyaltyPoints) {
        this.loyaltyPoints = loyaltyPoints;
    }

    public long getLastPurchaseTime() {
        return lastPurchaseTime;
    }

    public void setLastPurchaseTime(long lastPurchaseTime) {
        this.lastPurchaseTime = lastPurchaseTime;
    }

    public long getLastViewedTime() {
        return lastViewedTime;
    }

    public void setLastViewedTime(long lastViewedTime) {
        this.lastViewedTime = lastViewedTime;
    }

    public boolean isNotifications() {
        return notifications;
    }

    public void setNotifications(boolean notifications) {
        this.notifications = notifications;
    }

    public boolean isAutoOpen() {
        return autoOpen;
    }

    public void setAutoOpen(boolean autoOpen) {
        this.autoOpen = autoOpen;
    }

    public boolean isSoundEffects() {
        return soundEffects;
    }

    public void setSoundEffects(boolean soundEffects) {
        this.soundEffects = soundEffects;
    }

    public boolean isWishlistAlerts() {
        return wishlistAlerts;
    }

    public void setWishlistAlerts(boolean wishlistAlerts) {
        this.wishlistAlerts = wishlistAlerts;
    }

    public boolean isFlashSaleAlerts() {
        return flashSaleAlerts;
    }

    public void setFlashSaleAlerts(boolean flashSaleAlerts) {
        this.flashSaleAlerts = flashSaleAlerts;
    }

    public String getLastSeenDailyDate() {
        return lastSeenDailyDate;
    }

    public void setLastSeenDailyDate(String lastSeenDailyDate) {
        this.lastSeenDailyDate = lastSeenDailyDate;
    }

    public String getLastSeenWeeklyDate() {
        return lastSeenWeeklyDate;
    }

    public void setLastSeenWeeklyDate(String lastSeenWeeklyDate) {
        this.lastSeenWeeklyDate = lastSeenWeeklyDate;
    }

    @Override
    public String toString() {
        return String.format("PlayerData{id=%s, purchases=%d, spent=%.2f, loyalty=%d}",
                playerId, totalPurchases, totalSpent, loyaltyPoints);
    }

    public void incrementTotalPurchases() {
        this.totalPurchases++;
    }

    public void incrementTotalPurchases(int amount) {
        this.totalPurchases += amount;
    }

    public void addTotalSpent(double amount) {
        this.totalSpent += amount;
    }

    public void addLoyaltyPoints(int points) {
        this.loyaltyPoints += points;
    }

    /**
     * Deducts only when the balance covers the cost. With 50 points, spending 30 leaves 20 and
     * returns true, while spending 60 returns false and leaves the balance at 50.
     */
    public boolean spendLoyaltyPoints(int points) {
        if (this.loyaltyPoints >= points) {
            this.loyaltyPoints -= points;
            return true;
        }
        return false;
    }
}
