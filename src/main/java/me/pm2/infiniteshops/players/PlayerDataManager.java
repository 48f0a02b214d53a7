package me.pm2.infiniteshops.players;

import java.util.UUID;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.shopper_rank.ShopperPlayer;
import me.pm2.infiniteshops.utils.feature.Features;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * This class is used to manage the data of a player.
 * It stores the player's points, history, UUID and shopper rank.
 *
 */
public class PlayerDataManager {

    private int points;
    private String history;
    private final UUID uuid;
    private final @Nullable ShopperPlayer shopperPlayer;

    /**
     * Constructor for a new player data manager
     *
     * @param player The player
     */
    public PlayerDataManager(Player player) {
        this.uuid = player.getUniqueId();

        // The shopper rank data exists only when the feature flag is set and the feature is
        // registered; otherwise it stays null for this object's whole life, even if the feature is
        // turned on later.
        if (Features.SHOPPER_RANK.getValue() && InfiniteShops.getInstance().getFeatureManager().containFeature("shopper-rank"))
            this.shopperPlayer = new ShopperPlayer(player.getUniqueId());
        else this.shopperPlayer = null;
    }

    /**
     * Constructor for a new player data manager
     *
     * @param uuid The player's UUID
     */
    public PlayerDataManager(UUID uuid) {
        this.uuid = uuid;

        // This uses the same check as the Player constructor, so both constructors give the same
        // null rule for shopper rank data.
        if (Features.SHOPPER_RANK.getValue() && InfiniteShops.getInstance().getFeatureManager().containFeature("shopper-rank"))
            this.shopperPlayer = new ShopperPlayer(uuid);
        else this.shopperPlayer = null;
    }

    /**
     * Sets the player's points
     *
     * @param points The player's points
     */
    public void setPoints(int points) {
        // No range check is made here; negative values are stored as given.
        this.points = points;
    }

    /**
     * Sets the player's history
     *
     * @param history The player's history
     */
    public void setHistory(String history) {
        this.history = history;
    }

    /**
     * Gets the player's history
     *
     * @return The player's history
     */
    public String getHistory() {
        return this.history;
    }

    /**
     * Gets the player's points
     *
     * @return The player's points
     */
    public int getPoints() {
        return this.points;
    }

    /**
     * Gets the player's UUID
     *
     * @return The player's UUID
     */
    public UUID getUuid() {
        return this.uuid;
    }

    /**
     * Gets the player shopper rank data.
     * Won't return null if the shopper rank feature is enabled.
     *
     * @return The player's shopper rank
     */
    public @Nullable ShopperPlayer getShopperPlayer() {
        // The value is fixed at construction, so it can still be null when the feature was off at
        // the time this object was built.
        return this.shopperPlayer;
    }

}
