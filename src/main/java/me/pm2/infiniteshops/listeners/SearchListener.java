/*
 * Captures the next chat line of a player who is awaiting search input and hands it to
 * SearchManager as the search text, or cancels the search.
 */
package me.pm2.infiniteshops.listeners;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.shops.search.SearchManager;
import me.pm2.infiniteshops.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class SearchListener implements Listener {

    private final InfiniteShops plugin;
    private final SearchManager searchManager;

    public SearchListener(InfiniteShops plugin, SearchManager searchManager) {
        this.plugin = plugin;
        this.searchManager = searchManager;
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        final Player player = event.getPlayer();

        if (!searchManager.isAwaitingInput(player)) {
            return;
        }

        // Cancelling keeps the typed query out of public chat.
        event.setCancelled(true);
        final String message = event.getMessage().trim();

        // Trimming first means a message of only spaces counts as empty, and it cancels the search
        // just as "cancel" does.
        if (message.equalsIgnoreCase("cancel") || message.isEmpty()) {
            searchManager.clearInput(player);
            player.sendMessage(ColorUtils.format("&cSearch cancelled."));
            return;
        }

        // Run the search on the main thread
        Bukkit.getScheduler().runTask(plugin, () -> searchManager.runSearch(player, message));
    }
}
