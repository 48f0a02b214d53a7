// Stand-in for Vault (net.milkbowl.vault): the plug-in, an in-memory economy registered as a service.
package standin.plugins;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class VaultPlugin extends JavaPlugin {
    private final MemoryEconomy economy = new MemoryEconomy();

    @Override
    public void onEnable() {
        // Vault itself registers no Economy, since a separate economy plug-in supplies one. In
        // this stub, Vault registers its own in-memory economy at Normal priority.
        getServer().getServicesManager().register(Economy.class, economy, this, ServicePriority.Normal);
    }

    /** Launcher hook: the balance of a player. */
    public static double balance(OfflinePlayer player) {
        return get().economy.getBalance(player);
    }

    /** Launcher hook: sets the balance of a player. */
    public static void setBalance(OfflinePlayer player, double amount) {
        get().economy.balances.put(player.getUniqueId(), amount);
    }

    static VaultPlugin get() {
        return StandinPlugins.loaded("Vault", VaultPlugin.class);
    }

    /** Balances per player UUID, starting at 0. */
    static final class MemoryEconomy implements Economy {
        private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

        @Override
        public double getBalance(OfflinePlayer player) {
            return balances.getOrDefault(player.getUniqueId(), 0.0);
        }

        @Override
        public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            double balance = getBalance(player);
            if (amount < 0) {
                return new EconomyResponse(0, balance, ResponseType.FAILURE, "Cannot withdraw negative funds");
            }
            if (balance < amount) {
                return new EconomyResponse(0, balance, ResponseType.FAILURE, "Insufficient funds");
            }
            balances.put(player.getUniqueId(), balance - amount);
            return new EconomyResponse(amount, balance - amount, ResponseType.SUCCESS, null);
        }

        @Override
        public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            double balance = getBalance(player);
            if (amount < 0) {
                return new EconomyResponse(0, balance, ResponseType.FAILURE, "Cannot deposit negative funds");
            }
            balances.put(player.getUniqueId(), balance + amount);
            return new EconomyResponse(amount, balance + amount, ResponseType.SUCCESS, null);
        }
    }
}
