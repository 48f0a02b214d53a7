package me.pm2.infiniteshops.handlers;

import java.util.UUID;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.utils.managers.Eval;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.jetbrains.annotations.Nullable;

/**
 * VaultHandler handles interactions with Vault / vault dependencies
 */
public class VaultHandler {

    private final InfiniteShops instance;
    private final boolean APIPresent;
    private Economy economy;

    public VaultHandler(InfiniteShops infiniteShops) {
        instance = infiniteShops;
        // Economy is resolved once at construction; a provider registered later is not picked up.
        APIPresent = setupEconomy();
    }

    /**
     * Checks if an economy plugin is available
     * @return whether Vault is de facto loaded
     */
    private boolean setupEconomy() {
        // economy stays null when Vault or a provider is missing, and every money method below
        // then throws NullPointerException, so callers should check isVaultEnabled.
        if (instance.getServer().getPluginManager().isPluginEnabled("Vault")) {
            RegisteredServiceProvider<Economy> economyProvider = instance.getServer().
                    getServicesManager().getRegistration(Economy.class);
            if (economyProvider != null)
                economy = economyProvider.getProvider();
        }
        return (economy != null);
    }

    public boolean isVaultEnabled() {
        return this.APIPresent;
    }

    /**
     * Gets whether a player has this much money
     * @param uuid a player
     * @param money money to check
     * @return whether player has this much money
     */
    public boolean hasMoney(UUID uuid, @Nullable Double money) {
        // A null amount counts as unaffordable.
        if (money == null)
            return false;
        OfflinePlayer offPlayer = Bukkit.getOfflinePlayer(uuid);
        // Compared against the raw balance, while withdrawals use the rounded amount.
        return economy.getBalance(offPlayer) >= money;
    }

    public boolean hasMoney(Player player, @Nullable Double money) {
        if (money == null)
            return false;
        OfflinePlayer offPlayer = Bukkit.getOfflinePlayer(player.getUniqueId());
        return economy.getBalance(offPlayer) >= money;
    }

    /**
     * Withdraws money from a player
     * @param player player to withdraw money from
     * @param money money to withdraw
     */
    public void withdraw(Player player, @Nullable Double money) {
        // A null amount withdraws nothing.
        if (money == null)
            return;
        OfflinePlayer offPlayer = Bukkit.getOfflinePlayer(player.getUniqueId());
        // Eval.round is applied before handing the amount to the economy.
        economy.withdrawPlayer(offPlayer, Eval.round(money));
    }

    public void withdraw(UUID uuid, @Nullable Double price) {
        if (price == null)
            return;
        OfflinePlayer offPlayer = Bukkit.getOfflinePlayer(uuid);
        economy.withdrawPlayer(offPlayer, Eval.round(price));
    }

    /**
     * Deposits money to a player
     * @param player player to deposit to
     * @param money money to deposit
     */
    public void deposit(Player player, @Nullable Double money) {
        // Unlike withdraw, there is no null check here; a null amount is passed straight to
        // Eval.round.
        OfflinePlayer offPlayer = Bukkit.getOfflinePlayer(player.getUniqueId());
        economy.depositPlayer(offPlayer, Eval.round(money));
    }

    public void deposit(UUID uuid, @Nullable Double price) {
        OfflinePlayer offPlayer = Bukkit.getOfflinePlayer(uuid);
        economy.depositPlayer(offPlayer, Eval.round(price));
    }

    /**
     * Gets the balance of a player
     * @param player player to check
     * @return balance
     */
    public double balance(Player player) {
        OfflinePlayer offPlayer = Bukkit.getOfflinePlayer(player.getUniqueId());
        // The returned balance is rounded with Eval.round, so it may differ slightly from the
        // value hasMoney compares against.
        return Eval.round(economy.getBalance(offPlayer));
    }

    public double balance(UUID uuid) {
        OfflinePlayer offPlayer = Bukkit.getOfflinePlayer(uuid);
        return Eval.round(economy.getBalance(offPlayer));
    }
}
