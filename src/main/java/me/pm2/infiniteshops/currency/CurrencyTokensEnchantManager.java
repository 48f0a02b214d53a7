/*
 * Connects the TokenEnchant token balance to the plugin's CurrencyManager contract. Balance, give,
 * remove and set calls go to the ITokenEnchant instance through OfflinePlayer lookups. Prefix and
 * symbol are plain settable strings. The currency items form an in-memory list that withdraw uses
 * to pay a withdrawn amount out as physical item stacks. The "all" operations and the rank lookups
 * each walk the array returned by getBalanceTop, so they reach only the players listed there.
 */
package me.pm2.infiniteshops.currency;

import com.vk2gpz.tokenenchant.api.ITokenEnchant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.currency.utils.CurrencyItem;
import me.pm2.infiniteshops.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class CurrencyTokensEnchantManager implements CurrencyManager {

    private final String name;
    private final List<CurrencyItem> currencyItems;

    /**
     * Stays null when the TokenEnchant plugin is absent, because the constructor returns before
     * assigning it.
     */
    private ITokenEnchant tokenEnchant;
    private String prefix;
    private String symbol;

    public CurrencyTokensEnchantManager() {
        this.name = "TOKENENCHANT";
        // getInstance is called only after the plugin manager reports a plugin named TokenEnchant.
        ITokenEnchant tokenEnchant =
                Bukkit.getPluginManager().getPlugin("TokenEnchant") != null
                        ? ITokenEnchant.getInstance() : null;
        // The item list is created before the early return, so getCurrencyItems and
        // addCurrencyItem work even when TokenEnchant is missing.
        this.currencyItems = new ArrayList<>();
        if (tokenEnchant == null) {
            Bukkit.getLogger().severe("Seems like you tried to load a TokenEnchant currency, but found that " +
                    "TokenEnchant isn't installed!");
            return;
        }
        this.tokenEnchant = tokenEnchant;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String prefix() {
        return prefix;
    }

    @Override
    public String symbol() {
        return symbol;
    }

    @Override
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    @Override
    public List<CurrencyItem> getCurrencyItems() {
        return currencyItems;
    }

    @Override
    public void addCurrencyItem(CurrencyItem currencyItem) {
        this.currencyItems.add(currencyItem);
    }

    @Override
    public void withdraw(Player player, int amount) {
        // The full amount is removed from the token balance first. The loop below then turns the
        // same amount into items.
        remove(player, amount);
        // Sorting by value, highest first, makes the loop a greedy breakdown. For example, an
        // amount of 27 with items worth 10 and 5 gives 2 tens (7 left), then 1 five (2 left), and
        // no item covers the last 2. The sort reorders the shared list in place.
        currencyItems.sort(Comparator.comparingInt(CurrencyItem::getValue).reversed());
        for (CurrencyItem currencyItem : currencyItems) {
            int value = currencyItem.getValue();
            // Items worth zero or less are skipped, which also keeps the division below from
            // dividing by zero.
            if (value <= 0) {
                continue;
            }
            int count = amount / value;

            if (count > 0) {
                // The stack is cloned so that setting its amount leaves the configured template
                // stack unchanged.
                ItemStack stack = currencyItem.getItemStack().clone();
                stack.setAmount(count);
                // With no empty slot, the whole stack is dropped at the player's location.
                // Otherwise addItem returns whatever did not fit, and those leftovers are dropped
                // there too.
                if (player.getInventory().firstEmpty() == -1) {
                    player.getWorld().dropItem(player.getLocation(), stack);
                } else {
                    player.getInventory().addItem(stack).values()
                            .forEach(left -> player.getWorld().dropItem(player.getLocation(), left));
                }
                // Subtracting what was paid out leaves only the remainder for the lower-value
                // items that follow.
                amount -= count * value;
            }
        }
    }

    @Override
    public int balance(Player player) {
        // The token count is cast to int, which drops any fractional part.
        return (int) tokenEnchant.getTokens(offP(player));
    }

    @Override
    public int balance(UUID uuid) {
        return (int) tokenEnchant.getTokens(offP(uuid));
    }

    @Override
    public void give(Player player, int amount) {
        tokenEnchant.addTokens(offP(player), amount);
    }

    @Override
    public void give(UUID uuid, int amount) {
        tokenEnchant.addTokens(offP(uuid), amount);
    }

    @Override
    public void give(int amount, UUID... uuids) {
        for (UUID uuid : uuids) {
            give(uuid, amount);
        }
    }

    @Override
    public void giveAll(int amount) {
        // The recipients are the players in the getBalanceTop array, not every player the server
        // knows.
        give(amount, Arrays.stream(tokenEnchant.getBalanceTop()).map(OfflinePlayer::getUniqueId).toArray(UUID[]::new));
    }

    @Override
    public boolean hasBalance(Player player, int amount) {
        return balance(player.getUniqueId()) >= amount;
    }

    @Override
    public boolean hasBalance(UUID uuid, int amount) {
        return balance(uuid) >= amount;
    }

    @Override
    public void remove(Player player, int amount) {
        tokenEnchant.removeTokens(offP(player), amount);
    }

    @Override
    public void remove(UUID uuid, int amount) {
        tokenEnchant.removeTokens(offP(uuid), amount);
    }

    @Override
    public void set(Player player, int amount) {
        tokenEnchant.setTokens(offP(player), amount);
    }

    @Override
    public void set(UUID uuid, int amount) {
        tokenEnchant.setTokens(offP(uuid), amount);
    }

    @Override
    public void set(int amount, UUID... uuids) {
        for (UUID uuid : uuids) {
            set(uuid, amount);
        }
    }

    @Override
    public void setAll(int amount) {
        set(amount, Arrays.stream(tokenEnchant.getBalanceTop()).map(OfflinePlayer::getUniqueId).toArray(UUID[]::new));
    }

    @Override
    public String topName(int count) {
        // count is a 1-based rank, so rank 1 reads index 0 below.
        if (count < 1) {
            return ColorUtils.format(Message.INVALID_PLAYER_PLACEHOLDER.getMsg());
        }
        // The top list is fetched again on every call.
        List<OfflinePlayer> top = Arrays.stream(tokenEnchant.getBalanceTop()).collect(Collectors.toList());
        if (count > top.size()) {
            return ColorUtils.format(Message.INVALID_PLAYER_PLACEHOLDER.getMsg());
        } else {
            return top.get(count - 1).getName();
        }
    }

    @Override
    public int balanceTop(int count) {
        if (count < 1) {
            // Returns -1 for a rank outside the list, whether count is below 1 or above the list
            // size.
            return -1;
        }
        List<OfflinePlayer> top = Arrays.stream(tokenEnchant.getBalanceTop()).collect(Collectors.toList());
        if (count > top.size()) {
            return -1;
        } else {
            return balance(top.get(count - 1).getUniqueId());
        }
    }

    /**
     * Both helpers go through Bukkit.getOfflinePlayer because the TokenEnchant calls in this class
     * take an OfflinePlayer.
     */
    private OfflinePlayer offP(Player player) {
        return Bukkit.getOfflinePlayer(player.getUniqueId());
    }

    private OfflinePlayer offP(UUID uuid) {
        return Bukkit.getOfflinePlayer(uuid);
    }
}
