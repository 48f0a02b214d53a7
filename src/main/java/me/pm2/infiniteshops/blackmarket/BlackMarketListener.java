/*
 * Routes Bukkit events to the black market. Every click in a view whose top inventory is a
 * BlackMarketGUI is cancelled, and clicks inside the top part are forwarded by raw slot. Closing
 * such a view stops its refresh task. Joining players get the market opened one second later when
 * an event is active and auto-open is on. The quit and BlackMarketEvent handlers take no action.
 */
package me.pm2.infiniteshops.blackmarket;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.utils.managers.CompatibilityUtils;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;

public class BlackMarketListener implements Listener {
    private final InfiniteShops plugin;
    private final BlackMarketManager manager;

    public BlackMarketListener(InfiniteShops plugin, BlackMarketManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        if (event.getClickedInventory() == null) return;

        Inventory top = CompatibilityUtils.getTopInventory((Player) event.getWhoClicked());
        if (top == null) return;
        if (top.getHolder() == null) return;
        if (top.getHolder() instanceof BlackMarketGUI) {
            // Cancelling every click in the view, the player's own inventory included, stops items
            // being moved into or out of the menu.
            event.setCancelled(true);

            Player player = (Player) event.getWhoClicked();
            plugin.getServer().getLogger().info("Black Market click: Slot=" + event.getSlot() +
                    ", RawSlot=" + event.getRawSlot() + ", Player=" + player.getName());

            // Raw slots below the top inventory's size (0–53 here) belong to the menu. Higher ones
            // are the player's inventory and are not forwarded.
            if (event.getRawSlot() >= 0 && event.getRawSlot() < CompatibilityUtils.getTopInventory((Player) event.getWhoClicked()).getSize()) {
                BlackMarketGUI gui = (BlackMarketGUI) CompatibilityUtils.getTopInventory((Player) event.getWhoClicked()).getHolder();
                gui.handleClick(event.getRawSlot());
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;

        Inventory top = CompatibilityUtils.getTopInventory((Player) event.getPlayer());
        if (top == null) return;
        if (top.getHolder() == null) return;
        if (top.getHolder() instanceof BlackMarketGUI) {
            BlackMarketGUI gui = (BlackMarketGUI) top.getHolder();
            // The task would also stop itself within a second once the top inventory changes.
            // Stopping it here ends it straight away.
            gui.stopUpdateTask();
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (manager.isEventActive() && manager.getConfig().isAutoOpenEnabled()) {
            // After a 20-tick delay, the market opens only if the player is still online by then.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (event.getPlayer().isOnline()) {
                    manager.openBlackMarket(event.getPlayer());
                }
            }, 20L);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
    }

    @EventHandler
    public void onBlackMarketEvent(BlackMarketEvent event) {
        switch (event.getEventType()) {
            default:
                break;
        }
    }
}
