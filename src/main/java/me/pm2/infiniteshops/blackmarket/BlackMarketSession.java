package me.pm2.infiniteshops.blackmarket;

import java.util.HashSet;
import java.util.Set;

/**
 * One player's state for the running Black Market event: the ids of the items they bought
 * directly, and whether their GUI shows the purchase button as spectating. The manager keeps one
 * session per player per event and hands the same object to every GUI that player opens.
 */
public class BlackMarketSession {
    /**
     * Only emptiness is checked, so buying the same id twice still counts as one purchase.
     */
    private final Set<String> purchasedItems;
    private boolean spectating;

    public BlackMarketSession() {
        this.purchasedItems = new HashSet<>();
        // Stays false until nextItem recomputes it for the next item.
        this.spectating = false;
    }

    /**
     * @return true if this player already bought an item in this event
     */
    public boolean hasPurchased() {
        return !purchasedItems.isEmpty();
    }

    /**
     * Record a direct purchase of the item with this id
     *
     * @param itemId Id of the Black Market item
     */
    public void addPurchase(String itemId) {
        purchasedItems.add(itemId);
    }

    public boolean isSpectating() {
        return spectating;
    }

    public void setSpectating(boolean spectating) {
        this.spectating = spectating;
    }
}
