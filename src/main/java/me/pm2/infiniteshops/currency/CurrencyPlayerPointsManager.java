/*
 * Backs the PLAYERPOINTS currency with the PlayerPoints plugin API: balances are read with look
 * and changed with give and set, and remove reads the balance, then sets the difference. withdraw
 * turns points into banknote items, largest value first, and gives back as points any remainder
 * that no note can cover. Bulk operations and rankings use the API's top sorted list, and topName
 * and balanceTop take a 1-based rank.
 */
package me.pm2.infiniteshops.currency;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.currency.utils.CurrencyItem;
import me.pm2.infiniteshops.utils.ColorUtils;

import org.black_ixx.playerpoints.PlayerPoints;
import org.black_ixx.playerpoints.PlayerPointsAPI;
import org.black_ixx.playerpoints.models.SortedPlayer;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class CurrencyPlayerPointsManager implements CurrencyManager{

    private final String name;
    private final List<CurrencyItem> currencyItems;
    private PlayerPointsAPI playerPointsAPI;
    private String prefix;
    private String symbol;


    /**
     * If PlayerPoints is absent the API field stays null and the balance methods cannot be used,
     * so CurrencyLoad creates this manager only after checking that the plugin is installed.
     */
    public CurrencyPlayerPointsManager()
    {
        this.name = "PLAYERPOINTS";

        PlayerPoints playerPoints = Bukkit.getPluginManager().getPlugin("PlayerPoints") != null
                ? PlayerPoints.getInstance()
                : null;

        this.currencyItems = new ArrayList<>();

        if(playerPoints == null) {
            Bukkit.getLogger().severe("Seems like you tried to load a PlayerPoints currency, but found that PlayerPoints isn't installed!");
            return;
        }

        this.playerPointsAPI = playerPoints.getAPI();
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String prefix()
    {
        return prefix;
    }

    @Override
    public String symbol()
    {
        return symbol;
    }

    @Override
    public void setPrefix(String prefix)
    {
        this.prefix = prefix;
    }

    @Override
    public void setSymbol(String symbol)
    {
        this.symbol = symbol;
    }

    @Override
    public List<CurrencyItem> getCurrencyItems()
    {
        return currencyItems;
    }

    @Override
    public void addCurrencyItem(CurrencyItem currencyItem)
    {
        this.currencyItems.add(currencyItem);
    }

    @Override
    public void withdraw(Player player, int amount)
    {
        // Points are taken first, and the loop then hands the same amount back as items, so the
        // net effect converts points into notes.
        remove(player, amount);
        // Sorting in descending order makes the payout greedy and also reorders the list returned
        // by getCurrencyItems. With notes of 100 and 30 and an amount of 250, two 100 notes leave
        // 50, one 30 note leaves 20, and those 20 points are given back.
        currencyItems.sort(Comparator.comparingInt(CurrencyItem::getValue)
                .reversed());

        for (CurrencyItem currencyItem : currencyItems) {
            int value = currencyItem.getValue();
            // Non-positive values are skipped so that the division below never divides by zero;
            // CurrencyLoad only adds values above zero.
            if (value <= 0)
                continue;

            int count = amount / value;
            if (count > 0) {
                ItemStack stack = currencyItem.getItemStack().clone();
                stack.setAmount(count);
                // With no empty slot the whole stack is dropped at the player's location, even if
                // it could merge into an existing stack; otherwise only what addItem could not
                // place is dropped.
                if (player.getInventory().firstEmpty() == -1) {
                    player.getWorld().dropItem(player.getLocation(), stack);
                } else {
                    for (ItemStack left : player.getInventory().addItem(stack).values()) {
                        player.getWorld().dropItem(player.getLocation(), left);
                    }
                }
                amount -= (count * value);
            }
        }

        if(amount > 0) {
            give(player, amount);
        }
    }

    @Override
    public int balance(Player player)
    {
        return playerPointsAPI.look(player.getUniqueId());
    }

    @Override
    public int balance(UUID uuid)
    {
        return playerPointsAPI.look(uuid);
    }

    @Override
    public void give(Player player, int amount)
    {
        playerPointsAPI.give(player.getUniqueId(), amount);
    }

    @Override
    public void give(UUID uuid, int amount)
    {
        playerPointsAPI.give(uuid, amount);
    }

    @Override
    public void give(int amount, UUID... uuids)
    {
        for(UUID uuid : uuids)
            give(uuid, amount);
    }

    @Override
    public void giveAll(int amount)
    {
        // Reaches only the players present in the API's top sorted list.
        playerPointsAPI.getTopSortedPoints().forEach(sortedPlayer -> give(sortedPlayer.getUniqueId(), amount));
    }

    @Override
    public boolean hasBalance(Player player, int amount)
    {
        // A balance equal to the amount counts as enough, so a balance of 50 covers an amount of
        // 50.
        return balance(player) >= amount;
    }

    @Override
    public boolean hasBalance(UUID uuid, int amount)
    {
        return balance(uuid) >= amount;
    }

    @Override
    public void remove(Player player, int amount)
    {
        // No balance check is made here, so callers that must not push the balance below zero
        // check hasBalance first.
        playerPointsAPI.set(player.getUniqueId(), balance(player) - amount);
    }

    @Override
    public void remove(UUID uuid, int amount)
    {
        playerPointsAPI.set(uuid, balance(uuid) - amount);
    }

    @Override
    public void set(Player player, int amount)
    {
        playerPointsAPI.set(player.getUniqueId(), amount);
    }

    @Override
    public void set(UUID uuid, int amount)
    {
        playerPointsAPI.set(uuid, amount);
    }

    @Override
    public void set(int amount, UUID... uuids)
    {
        for(UUID uuid : uuids)
            set(uuid, amount);
    }

    @Override
    public void setAll(int amount)
    {
        playerPointsAPI.getTopSortedPoints().forEach(sortedPlayer -> set(sortedPlayer.getUniqueId(), amount));
    }

    @Override
    public String topName(int count) {
        List<SortedPlayer> sortedPlayers = playerPointsAPI.getTopSortedPoints();

        // count is a 1-based rank, so 1 reads the first entry; 0, a negative number or a rank past
        // the end of the list returns the formatted invalid-player message.
        if(count > sortedPlayers.size() || count < 1)
            return ColorUtils.format(Message.INVALID_PLAYER_PLACEHOLDER.getMsg());

        return sortedPlayers.get(count - 1).getUsername();
    }

    @Override
    public int balanceTop(int count)
    {
        List<SortedPlayer> sortedPlayers = playerPointsAPI.getTopSortedPoints();

        // An out-of-range rank returns -1 instead of a balance.
        if(count > sortedPlayers.size() || count < 1)
            return -1;

        return sortedPlayers.get(count - 1).getPoints();
    }
}
