/*
 * Defines the operations a currency backend must offer, addressing a balance either by Player or
 * by UUID, plus bulk give and set over several players or all of them. It also carries the display
 * prefix and symbol and the banknote items that CurrencyLoad attaches, and topName and balanceTop
 * look up a ranked position.
 */
package me.pm2.infiniteshops.currency;

import java.util.List;
import java.util.UUID;

import me.pm2.infiniteshops.currency.utils.CurrencyItem;

import org.bukkit.entity.Player;

public interface CurrencyManager
{
    String getName();

    String prefix();

    String symbol();

    void setPrefix(String prefix);

    void setSymbol(String symbol);

    List<CurrencyItem> getCurrencyItems();

    void addCurrencyItem(CurrencyItem currencyItem);

    void withdraw(Player player, int amount);

    int balance(Player player);

    int balance(UUID uuid);

    void give(Player player, int amount);

    void give(UUID uuid, int amount);

    void give(int amount, UUID... uuids);

    void giveAll(int amount);

    boolean hasBalance(Player player, int amount);

    boolean hasBalance(UUID uuid, int amount);

    void remove(Player player, int amount);

    void remove(UUID uuid, int amount);

    void set(Player player, int amount);

    void set(UUID uuid, int amount);

    void set(int amount, UUID... uuids);

    void setAll(int amount);

    String topName(int count);

    int balanceTop(int count);
}
