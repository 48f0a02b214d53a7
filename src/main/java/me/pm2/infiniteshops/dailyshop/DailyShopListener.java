/*
 * Routes Bukkit events to the daily shop. Clicks made while any of its six menu types is open are
 * cancelled and passed to that menu's handleClick. Closing the main menu stops its update task and
 * marks items seen, and joins and quits load and save per-player data through the DailyShopManager
 * fetched once at construction. On join, up to three delayed chat notices are scheduled, and each
 * one rechecks that the player is still online when it fires.
 */
package me.pm2.infiniteshops.dailyshop;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.utils.SoundUtils;
import me.pm2.infiniteshops.utils.managers.CompatibilityUtils;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class DailyShopListener implements Listener {

    private final InfiniteShops plugin;
    private final DailyShopManager manager;

    public DailyShopListener(InfiniteShops plugin) {
        this.plugin = plugin;
        this.manager = plugin.getManager(DailyShopManager.class);
    }

    /**
     * Runs at HIGH priority. The menu is recognised by the holder of the player's top inventory,
     * so clicks in the player's own inventory below a shop menu are cancelled too, which stops
     * items being moved in or out.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {

        if (!(event.getWhoClicked() instanceof Player)) return;
        if (event.getClickedInventory() == null) return;

        Inventory top = CompatibilityUtils.getTopInventory((Player) event.getWhoClicked());
        if (top == null)
            return;

        if (top.getHolder() == null)
            return;

        InventoryHolder holder = top.getHolder();

        if (!(holder instanceof DailyShopMainMenu) &&
                !(holder instanceof DailyShopPurchaseGUI) &&
                !(holder instanceof WishlistGUI) &&
                !(holder instanceof PreviewGUI) &&
                !(holder instanceof SettingsGUI) &&
                !(holder instanceof LoyaltyRewardsGUI)) {
            return;
        }

        event.setCancelled(true);

        // Comparing holders by identity means clicks in the bottom inventory stay cancelled but
        // reach no handler.
        if (event.getClickedInventory() == null ||
                event.getClickedInventory().getHolder() != holder) {
            return;
        }

        int slot = event.getSlot();

        // Only the main menu receives the shift and right-click flags; the other menus get just
        // the slot.
        boolean isShiftClick = event.getClick() == ClickType.SHIFT_LEFT ||
                event.getClick() == ClickType.SHIFT_RIGHT;

        if (holder instanceof DailyShopMainMenu) {

            ((DailyShopMainMenu) holder).handleClick(slot, isShiftClick, event.isRightClick());

        } else if (holder instanceof DailyShopPurchaseGUI) {

            ((DailyShopPurchaseGUI) holder).handleClick(slot);

        } else if (holder instanceof WishlistGUI) {

            ((WishlistGUI) holder).handleClick(slot);

        } else if (holder instanceof PreviewGUI) {

            ((PreviewGUI) holder).handleClick(slot);

        } else if (holder instanceof SettingsGUI) {

            ((SettingsGUI) holder).handleClick(slot);

        } else if (holder instanceof LoyaltyRewardsGUI) {

            ((LoyaltyRewardsGUI) holder).handleClick(slot);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {

        if (!(event.getPlayer() instanceof Player)) return;

        // Only the main menu has close handling here: its periodic update task is stopped, items
        // are marked seen and the close sound plays. The other shop menus close with no side
        // effects in this listener.
        InventoryHolder holder = CompatibilityUtils.getTopInventory((Player) event.getPlayer()).getHolder();

        if (holder instanceof DailyShopMainMenu) {

            DailyShopMainMenu menu = (DailyShopMainMenu) holder;
            menu.stopUpdateTask();

            Player player = (Player) event.getPlayer();
            manager.markItemsSeen(player.getUniqueId());

            if (manager.isSoundsEnabled()) {

                SoundUtils.playSnd(player, "daily_shop_close");
            }
        }
    }

    /**
     * Player data is loaded before any of the checks below query the manager. Delays are in ticks
     * at 20 per second: the flash sale notice comes after 40 (2 s), new items after 60 (3 s) and
     * happy hour after 80 (4 s), so they arrive in that order.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {

        Player player = event.getPlayer();

        manager.loadPlayerData(player.getUniqueId());

        if (manager.hasNewItems(player.getUniqueId())) {

            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {

                // The player may have left during the delay, so each task checks isOnline before
                // messaging.
                if (player.isOnline()) {

                    Message.sendMessage(player, Message.DAILY_SHOP_RESET_DAILY);

                    if (manager.isSoundsEnabled()) {

                        SoundUtils.playSnd(player, "daily_shop_new_items");
                    }

                    if (manager.isAutoOpenOnNew()) {

                        new DailyShopMainMenu(plugin, player).open();
                    }
                }
            }, 60L); // 3 seconds delay
        }

        if (manager.hasActiveFlashSale()) {

            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {

                if (player.isOnline()) {

                    Message.sendMessage(player, Message.DAILY_SHOP_FLASH_SALE);

                    if (manager.isSoundsEnabled()) {

                        SoundUtils.playSnd(player, "daily_shop_flash_sale");
                    }
                }
            }, 40L); // 2 seconds delay
        }

        if (manager.isHappyHourEnabled()) {

            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {

                // Happy hour is checked again when the task fires, because it may have ended
                // during the delay.
                if (player.isOnline() && manager.isCurrentlyHappyHour()) {

                    Message.sendMessage(player, Message.DAILY_SHOP_HAPPY_HOUR);
                }
            }, 80L); // 4 seconds delay
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {

        Player player = event.getPlayer();

        // Stops the main menu's update task if that menu was open at quit, then saves the player's
        // data.
        InventoryHolder holder = CompatibilityUtils.getTopInventory(player).getHolder();
        if (holder instanceof DailyShopMainMenu) {
            ((DailyShopMainMenu) holder).stopUpdateTask();
        }

        manager.savePlayerData(player.getUniqueId());
    }
}
