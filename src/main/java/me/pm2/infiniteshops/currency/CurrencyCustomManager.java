package me.pm2.infiniteshops.currency;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.currency.utils.CurrencyItem;
import me.pm2.infiniteshops.players.PlayerDataManager;
import me.pm2.infiniteshops.players.PlayerManager;
import me.pm2.infiniteshops.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Represents the internal custom currency, stored as the points of each player's data.
 */
public class CurrencyCustomManager implements CurrencyManager {
    private final InfiniteShops infiniteShops;
    private final String name;
    private final List<CurrencyItem> currencyItems;
    private String symbol;
    private String prefix;

    public CurrencyCustomManager() {
        this.infiniteShops = InfiniteShops.getInstance();
        this.name = "CUSTOM";
        this.currencyItems = new ArrayList<>();
    }

    /**
     * Get the String symbol of the currency
     *
     * @return the currency symbol
     */
    @Override
    public String symbol() {
        return this.symbol;
    }

    /**
     * Get the String prefix of the currency
     *
     * @return the currency prefix
     */
    @Override
    public String prefix() {
        return this.prefix;
    }

    /**
     * Get the currency name
     *
     * @return the currency
     */
    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Set the symbol for the currency
     *
     * @param symbol the symbol to set
     */
    @Override
    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    /**
     * Set the prefix for the currency
     *
     * @param prefix the prefix to set
     */
    @Override
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Get all the currency items
     *
     * @return the currency items
     */
    @Override
    public List<CurrencyItem> getCurrencyItems() {
        return this.currencyItems;
    }

    /**
     * Give the player the value in items so he doesn't lose any values
     *
     * @param player the player to withdraw the currency
     * @param amount the amount
     */
    @Override
    public void withdraw(Player player, int amount) {
        // The full amount is taken from points first and then paid out as items. Any part that
        // cannot be paid in items is given back as points.
        remove(player, amount);
        // This sorts the shared currencyItems list in place, largest value first, so payout is
        // greedy by value.
        this.currencyItems.sort(Comparator.comparingInt(CurrencyItem::getValue).reversed());

        for (CurrencyItem currencyItem : this.currencyItems) {
            int value = currencyItem.getValue();
            // Items with a value of zero or less are skipped, which also avoids dividing by zero.
            if (value <= 0) {
                continue;
            }

            // Example with item values 100 and 30 and an amount of 250: 2×100 is paid, then 1×30,
            // and the remaining 20 goes back to points.
            int count = amount / value;
            if (count > 0) {
                ItemStack stack = currencyItem.getItemStack().clone();
                stack.setAmount(count);

                // If there is no empty inventory slot, the whole stack is dropped at the player's
                // feet.
                if (player.getInventory().firstEmpty() == -1) {
                    player.getWorld().dropItem(player.getLocation(), stack);
                } else {
                    player.getInventory().addItem(stack).values()
                            .forEach(left -> player.getWorld().dropItem(player.getLocation(), left));
                }
                amount -= count * value;
            }
        }

        if (amount > 0) {
            give(player, amount);
        }
    }

    /**
     * Get the balance of the specified player
     *
     * @param player The player
     * @return The balance
     */
    @Override
    public int balance(Player player) {
        return this.infiniteShops.getPlayerManager().getPlayerData(player).getPoints();
    }

    /**
     * Get the balance of the UUID
     *
     * @param uuid the uuid to check
     * @return the balance of the player uuid
     */
    @Override
    public int balance(UUID uuid) {
        // An unknown uuid reports a balance of 0 instead of failing.
        if (this.infiniteShops.getPlayerManager().getPlayerData(uuid) == null) {
            return 0;
        }
        return this.infiniteShops.getPlayerManager().getPlayerData(uuid).getPoints();
    }

    /**
     * Add values to the player
     *
     * @param player The player
     * @param amount amount to add
     */
    @Override
    public void give(Player player, int amount) {
        PlayerDataManager playerDataManager = this.infiniteShops.getPlayerManager().getPlayerData(player);
        playerDataManager.setPoints(playerDataManager.getPoints() + amount);
    }

    /**
     * Give the value to the uuid
     *
     * @param uuid   the uuid to give the currency to
     * @param amount the amount of currency to give
     */
    @Override
    public void give(UUID uuid, int amount) {
        PlayerDataManager playerDataManager = this.infiniteShops.getPlayerManager().getPlayerData(uuid);
        playerDataManager.setPoints(playerDataManager.getPoints() + amount);
    }

    /**
     * Give the value to uuids
     *
     * @param amount the amount of currency to give
     * @param uuids  the uuids to give
     */
    @Override
    public void give(int amount, UUID... uuids) {
        for (UUID uuid : uuids) {
            give(uuid, amount);
        }
    }

    /**
     * Give the value to all players
     *
     * @param amount the amount of currency to give
     */
    @Override
    public void giveAll(int amount) {
        PlayerManager playerManager = this.infiniteShops.getPlayerManager();
        // Only players known to PlayerManager are credited.
        give(amount, playerManager.getUUIDs().toArray(new UUID[0]));
    }

    /**
     * Check if the player has the specified amount
     *
     * @param player The player
     * @param amount amount to check
     * @return true, if the player has the specified amount, false otherwise
     */
    @Override
    public boolean hasBalance(Player player, int amount) {
        return balance(player) >= amount;
    }

    /**
     * Check if the player has the amount
     *
     * @param uuid   the uuid to check
     * @param amount amount to check
     * @return true, if the player has the specified amount, false otherwise
     */
    @Override
    public boolean hasBalance(UUID uuid, int amount) {
        return balance(uuid) >= amount;
    }

    /**
     * Remove values from the player
     *
     * @param player The player
     * @param amount amount to remove
     */
    @Override
    public void remove(Player player, int amount) {
        PlayerDataManager playerDataManager = this.infiniteShops.getPlayerManager().getPlayerData(player);
        // No lower bound is applied, so the balance can become negative.
        playerDataManager.setPoints(playerDataManager.getPoints() - amount);
    }

    /**
     * Remove the amount from the player
     *
     * @param uuid   the uuid to remove the balance from
     * @param amount the amount to remove
     */
    @Override
    public void remove(UUID uuid, int amount) {
        PlayerDataManager playerDataManager = this.infiniteShops.getPlayerManager().getPlayerData(uuid);
        playerDataManager.setPoints(playerDataManager.getPoints() - amount);
    }

    /**
     * Set the balance for the player
     *
     * @param player the player to set
     * @param amount the amount to set
     */
    @Override
    public void set(Player player, int amount) {
        PlayerDataManager playerDataManager = this.infiniteShops.getPlayerManager().getPlayerData(player);
        playerDataManager.setPoints(amount);
    }

    /**
     * Set the amount for the uuid
     *
     * @param uuid   the uuid to set the balance for
     * @param amount the amount to set for the uuid
     */
    @Override
    public void set(UUID uuid, int amount) {
        PlayerDataManager playerDataManager = this.infiniteShops.getPlayerManager().getPlayerData(uuid);
        playerDataManager.setPoints(amount);
    }

    /**
     * Set the amount for the uuid
     *
     * @param amount the amount to set for the uuid
     * @param uuids  the uuids to set the balances for
     */
    @Override
    public void set(int amount, UUID... uuids) {
        for (UUID uuid : uuids) {
            set(uuid, amount);
        }
    }

    /**
     * Set the amount to all players
     *
     * @param amount the amount to set to all the players
     */
    @Override
    public void setAll(int amount) {
        PlayerManager playerManager = this.infiniteShops.getPlayerManager();
        set(amount, playerManager.getUUIDs().toArray(new UUID[0]));
    }

    /**
     * Get the player with the specified amount in the possession of the currency.
     * In case this is higher than the number of players, {@link Message#INVALID_PLAYER_PLACEHOLDER} will be returned.
     * In case the count less than 1, then this will return {@link Message#INVALID_PLAYER_PLACEHOLDER}
     *
     * @param count The index (player with most currency will have 1, second with most has 2... and so on)
     * @return the player name with the specified amount in possession of the currency
     */
    @Override
    public String topName(int count) {
        PlayerManager playerManager = this.infiniteShops.getPlayerManager();
        List<PlayerDataManager> dataManager = new ArrayList<>(playerManager.getAll());

        // Ranks are 1-based. A rank below 1 or above the number of known players gives the
        // placeholder message.
        if (count > dataManager.size() || count < 1) {
            return ColorUtils.format(Message.INVALID_PLAYER_PLACEHOLDER.getMsg());
        }

        // Sort in reverse
        dataManager.sort(Comparator.comparingInt(PlayerDataManager::getPoints).reversed());
        // Ranks come from a fresh sorted copy on each call. Players with equal points keep their
        // order from getAll, because the list sort is stable.
        return Bukkit.getOfflinePlayer(dataManager.get(count - 1).getUuid()).getName();
    }

    /**
     * Get the balance of the player with with the most x currency
     *
     * @param count the index
     * @return the balance of the player with the index
     * @see #topName(int)
     */
    @Override
    public int balanceTop(int count) {
        PlayerManager playerManager = this.infiniteShops.getPlayerManager();
        List<PlayerDataManager> dataManager = new ArrayList<>(playerManager.getAll());

        // Uses the same 1-based ranking as topName, but an out-of-range rank returns -1.
        if (count > dataManager.size() || count < 1) {
            return -1;
        }

        // Sort in reverse
        dataManager.sort(Comparator.comparingInt(PlayerDataManager::getPoints).reversed());
        return dataManager.get(count - 1).getPoints();
    }

    /**
     * Register a currency item to the currency
     *
     * @param currencyItem the currency item to register
     */
    @Override
    public void addCurrencyItem(CurrencyItem currencyItem) {
        this.currencyItems.add(currencyItem);
    }
}
