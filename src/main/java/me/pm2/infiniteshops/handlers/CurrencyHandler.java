package me.pm2.infiniteshops.handlers;

import java.util.UUID;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * CurrencyHandler handles custom currencies, i.e. provides hooks to other plugins
 */
public class CurrencyHandler {

    private final InfiniteShops infiniteShops;

    public CurrencyHandler(InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;
    }

    /**
     * Checks if player has amount of currency
     * @param player player to check
     * @param ecoType type of currency to check
     * @param amount amount of currency to check
     * @return if player has amount of currency
     */
    public boolean hasCurrency(Player player, EcoType ecoType, int amount) {
        return infiniteShops.getCurrencyManager(ecoType.name()).balance(player) >= amount;
    }

    /**
     * Checks if offline player has amount of currency
     * @param offlinePlayer offline player to check
     * @param ecoType type of currency to check
     * @param amount amount of currency to check
     * @return if offline player has amount of currency
     */
    public boolean hasCurrency(OfflinePlayer offlinePlayer, EcoType ecoType, int amount) {
        // Delegates by UUID so offline players use the same balance path as the UUID overload.
        return hasCurrency(offlinePlayer.getUniqueId(), ecoType, amount);
    }

    /**
     * Checks if uuid has amount of currency
     * @param uuid uuid to check
     * @param ecoType type of currency to check
     * @param amount amount of currency to check
     * @return if uuid has amount of currency
     */
    public boolean hasCurrency(UUID uuid, EcoType ecoType, int amount) {
        return infiniteShops.getCurrencyManager(ecoType.name()).balance(uuid) >= amount;
    }

    /**
     * Withdraws amount of currency from player
     * @param player player to withdraw from
     * @param ecoType type of currency to withdraw
     * @param amount amount of currency to withdraw
     */
    public void withdrawCurrency(Player player, EcoType ecoType, int amount) {
        // No balance check is done here; callers are expected to call hasCurrency first.
        infiniteShops.getCurrencyManager(ecoType.name()).remove(player, amount);
    }

    /**
     * Withdraws amount of currency from uuid
     * @param uuid uuid to withdraw from
     * @param ecoType type of currency to withdraw
     * @param amount amount of currency to withdraw
     */
    public void withdrawCurrency(UUID uuid, EcoType ecoType, int amount) {
        infiniteShops.getCurrencyManager(ecoType.name()).remove(uuid, amount);
    }

    /**
     * Gives player amount of currency
     * @param player player to give currency to
     * @param ecoType type of currency to give
     * @param amount amount of currency to give
     */
    public void giveCurrency(Player player, EcoType ecoType, int amount) {
        infiniteShops.getCurrencyManager(ecoType.name()).give(player, amount);
    }

    /**
     * Gives uuid amount of currency
     * @param uuid uuid to give currency to
     * @param ecoType type of currency to give
     * @param amount amount of currency to give
     */
    public void giveCurrency(UUID uuid, EcoType ecoType, int amount) {
        infiniteShops.getCurrencyManager(ecoType.name()).give(uuid, amount);
    }
}
