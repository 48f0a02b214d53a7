/*
 * Lets players trade with other players' shop frames by clicking them, and grants experience
 * through the SQLite handler when players join or break bedrock. interact and destroy run the same
 * checks, one for right-clicks and one for hits. The frame must be a player shop whose data
 * NBTUtils can read, the clicker must not be its owner, and it must have an item, prices, and a
 * container at its stored location. The click, with or without sneaking, is mapped through
 * PlayerItemFrameManager to a GUIActions value, and a PlayerShopSellBuyHandler is created to carry
 * out the trade.
 */
package me.pm2.infiniteshops.listeners;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.shops.enums.ClickAction;
import me.pm2.infiniteshops.shops.enums.GUIActions;
import me.pm2.infiniteshops.shops.frame.PlayerItemFrameManager;
import me.pm2.infiniteshops.shops.gui.PlayerShopItemFrame;
import me.pm2.infiniteshops.utils.managers.NBTUtils;
import me.pm2.infiniteshops.utils.shop.PlayerShopSellBuyHandler;

import org.bukkit.Material;
import org.bukkit.block.Container;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.jetbrains.annotations.Nullable;

public class PlayerShopItemFrameListener implements Listener {

    private final InfiniteShops infiniteShops;

    public PlayerShopItemFrameListener(InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        infiniteShops.getSqLiteHandler().giveExp(event.getPlayer());
    }

    @EventHandler
    public void onBreak(BlockBreakEvent event) {

        if (event.getBlock().getType() != Material.BEDROCK) {
            return;
        }

        infiniteShops.getSqLiteHandler().addExp(event.getPlayer().getUniqueId(), 30, true);
    }

    @EventHandler
    public void interact(PlayerInteractAtEntityEvent event) {
        if (!(event.getRightClicked() instanceof ItemFrame)) {
            return;
        }

        final ItemFrame itemFrame = (ItemFrame) event.getRightClicked();
        final NBTUtils nbtUtils = infiniteShops.getNbtUtils();

        if (!nbtUtils.isPlayerShop(itemFrame)) {
            return;
        }

        final Player player = event.getPlayer();

        final @Nullable PlayerShopItemFrame playerShopItemFrame = nbtUtils.getPlayerShopItemFrame(itemFrame);

        if (playerShopItemFrame == null) {
            return;
        }

        // A click by the owner ends here, so no trade ever runs between the owner and their own
        // shop.
        if (playerShopItemFrame.getUuid().equals(player.getUniqueId())) {
            return;
        }

        if (playerShopItemFrame.getItemStack() == null) {
            return;
        }

        final boolean sneaking = player.isSneaking();

        boolean contains = false;
        boolean isContainer = false;

        // The block at the stored location must be a Container for any trade. contains records
        // whether that container holds at least one item matching the shop's item.
        if (playerShopItemFrame.getLocation() != null && playerShopItemFrame.getLocation().getBlock().getState() instanceof Container) {
            isContainer = true;

            if (((Container) playerShopItemFrame.getLocation().getBlock().getState()).getInventory().containsAtLeast(playerShopItemFrame.getItemStack(), 1)) {
                contains = true;
            }
        }

        // A shop whose container is gone or has been replaced stops trading altogether, for every
        // action.
        if (!isContainer) {
            return;
        }

        if (playerShopItemFrame.getPrices() == null) {
            return;
        }

        // Sneaking turns a right click into SHIFT_RIGHT. A null result means no action is set for
        // that click, and nothing happens.
        final @Nullable GUIActions guiActions = infiniteShops.getManager(PlayerItemFrameManager.class).getPlayerGUIActions(sneaking ? ClickAction.SHIFT_RIGHT : ClickAction.RIGHT);

        if (guiActions != null) {
            // Buying needs stock, so an empty container refuses BUY but still allows the other
            // actions.
            if (guiActions == GUIActions.BUY && !contains) {
                return;
            }

            // Prices of the ITEM eco type must name a material to pay with.
            if (playerShopItemFrame.getPrices().getEcoType() == EcoType.ITEM && playerShopItemFrame.getPrices().getMaterial() == null) {
                return;
            }

            // The handler is created only for its effect, and the object is not kept.
            new PlayerShopSellBuyHandler(player, guiActions, playerShopItemFrame);
        }
    }

    @EventHandler
    public void destroy(EntityDamageByEntityEvent event) {

        // A left click on a frame arrives as a damage event, so this handler is the left-click
        // counterpart of interact.
        if (!(event.getEntity() instanceof ItemFrame)) {
            return;
        }

        final ItemFrame itemFrame = (ItemFrame) event.getEntity();

        if (!(event.getDamager() instanceof Player)) {
            return;
        }

        final Player player = (Player) event.getDamager();
        final NBTUtils nbtUtils = infiniteShops.getNbtUtils();

        if (!nbtUtils.isPlayerShop(itemFrame)) {
            return;
        }

        final @Nullable PlayerShopItemFrame playerShopItemFrame = nbtUtils.getPlayerShopItemFrame(itemFrame);

        if (playerShopItemFrame == null) {
            return;
        }

        if (playerShopItemFrame.getUuid().equals(player.getUniqueId())) {
            return;
        }

        if (playerShopItemFrame.getItemStack() == null) {
            return;
        }

        final boolean sneaking = player.isSneaking();

        boolean contains = false;
        boolean isContainer = false;

        if (playerShopItemFrame.getLocation() != null && playerShopItemFrame.getLocation().getBlock().getState() instanceof Container) {
            isContainer = true;

            if (((Container) playerShopItemFrame.getLocation().getBlock().getState()).getInventory().containsAtLeast(playerShopItemFrame.getItemStack(), 1)) {
                contains = true;
            }
        }

        if (!isContainer) {
            return;
        }

        if (playerShopItemFrame.getPrices() == null) {
            return;
        }

        // Same rules as interact, but the click is mapped from LEFT or SHIFT_LEFT.
        final @Nullable GUIActions guiActions = infiniteShops.getManager(PlayerItemFrameManager.class).getPlayerGUIActions(sneaking ? ClickAction.SHIFT_LEFT : ClickAction.LEFT);

        if (guiActions != null) {
            if (guiActions == GUIActions.BUY && !contains) {
                return;
            }

            if (playerShopItemFrame.getPrices().getEcoType() == EcoType.ITEM && playerShopItemFrame.getPrices().getMaterial() == null) {
                return;
            }

            new PlayerShopSellBuyHandler(player, guiActions, playerShopItemFrame);
        }
    }
}
