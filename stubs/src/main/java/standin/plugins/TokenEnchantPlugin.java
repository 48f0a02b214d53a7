// Stand-in for TokenEnchant (com.vk2gpz.tokenenchant): the plug-in, in-memory tokens per player.
package standin.plugins;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.vk2gpz.tokenenchant.api.ITokenEnchant;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public class TokenEnchantPlugin extends JavaPlugin implements ITokenEnchant {
    private final Map<UUID, Double> tokens = new ConcurrentHashMap<>();

    @Override
    public double getTokens(OfflinePlayer player) {
        return tokens.getOrDefault(player.getUniqueId(), 0.0);
    }

    @Override
    public void addTokens(OfflinePlayer player, double amount) {
        tokens.merge(player.getUniqueId(), amount, Double::sum);
    }

    @Override
    public void removeTokens(OfflinePlayer player, double amount) {
        tokens.merge(player.getUniqueId(), -amount, Double::sum);
    }

    @Override
    public void setTokens(OfflinePlayer player, double amount) {
        tokens.put(player.getUniqueId(), amount);
    }

    /** Every player with tokens, the most tokens first. */
    @Override
    public OfflinePlayer[] getBalanceTop() {
        List<UUID> ids = new ArrayList<>(tokens.keySet());
        ids.sort((a, b) -> Double.compare(tokens.get(b), tokens.get(a)));
        return ids.stream().map(Bukkit::getOfflinePlayer).toArray(OfflinePlayer[]::new);
    }
}
