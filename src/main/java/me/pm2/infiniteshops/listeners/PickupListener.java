/*
 * Awards shopper-rank points when a player picks up or drops items that match the requirement for
 * their current level. Each handler reads the SHOPPER_RANK feature flag, gets the player's
 * ShopperPlayer from the player manager, the ShopperRank by its id and the Requirement for the
 * current level. It stops at the first missing piece or wrong requirement type. COLLECT
 * requirements are served by pickups and DROP requirements by drops.
 */
package me.pm2.infiniteshops.listeners;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.shopper_rank.Requirement;
import me.pm2.infiniteshops.shopper_rank.ShopperPlayer;
import me.pm2.infiniteshops.shopper_rank.ShopperRank;
import me.pm2.infiniteshops.shopper_rank.ShopperRankLoad;
import me.pm2.infiniteshops.utils.feature.Features;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class PickupListener implements Listener {

    private final InfiniteShops plugin;
    /**
     * These working fields are set afresh by every event before use, so no value carries from one
     * event to the next.
     */
    private boolean isShopperRank;
    private @Nullable ShopperPlayer shopperPlayer;
    private @Nullable ShopperRank shopperRank;
    private @Nullable Requirement requirement;

    public PickupListener(InfiniteShops plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPickup(PlayerPickupItemEvent event) {
        // The flag is read on every event, so switching the feature on or off takes effect without
        // registering the listener again.
        isShopperRank = Features.SHOPPER_RANK.getValue();

        if (!isShopperRank) {
            return;
        }

        final Player player = event.getPlayer();

        shopperPlayer = plugin.getPlayerManager().getPlayerData(player).getShopperPlayer();

        if (shopperPlayer == null) {
            return;
        }

        // The rank is looked up by its stored id. An id with no rank gives null and ends handling.
        shopperRank = !isShopperRank ? null : plugin.getManager(ShopperRankLoad.class).getShopperRank(shopperPlayer.getShopperRankId());

        if (shopperRank == null) {
            return;
        }

        // Requirement for the player's current level. A level without one ends handling.
        requirement = !isShopperRank ? null : shopperRank.getRequirement(shopperPlayer.getCurrentLevel());

        if (requirement == null) {
            return;
        }

        if (requirement.getRequirementType() != Requirement.RequirementType.COLLECT) {
            return;
        }

        if (requirement.getMaterial() == null) {
            return;
        }

        ItemStack item = event.getItem().getItemStack();

        if (item.getType() == requirement.getMaterial()) {
            // Points are the picked-up count divided by the requirement amount, then rounded. The
            // whole stack counts in one event.
            shopperPlayer.addPoints((int) Math.round(item.getAmount() / requirement.getAmount()));
        }
    }

    /**
     * At LOWEST priority this handler runs before handlers of higher priority, so isCancelled only
     * reflects cancellations made before it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onDrop(PlayerDropItemEvent event) {
        if (event.isCancelled()) {
            return;
        }

        isShopperRank = Features.SHOPPER_RANK.getValue();

        if (!isShopperRank) {
            return;
        }

        final Player player = event.getPlayer();
        shopperPlayer = plugin.getPlayerManager().getPlayerData(player).getShopperPlayer();

        if (shopperPlayer == null) {
            return;
        }

        shopperRank = !isShopperRank ? null : plugin.getManager(ShopperRankLoad.class).getShopperRank(shopperPlayer.getShopperRankId());

        if (shopperRank == null) {
            return;
        }

        requirement = !isShopperRank ? null : shopperRank.getRequirement(shopperPlayer.getCurrentLevel());

        if (requirement == null) {
            return;
        }

        if (requirement.getRequirementType() != Requirement.RequirementType.DROP) {
            return;
        }

        if (requirement.getMaterial() == null) {
            return;
        }

        // The stack on the dropped entity is used, so a drop counts by the number of items thrown.
        ItemStack item = event.getItemDrop().getItemStack();

        if (item.getType() == requirement.getMaterial()) {
            shopperPlayer.addPoints((int) Math.round(item.getAmount() / requirement.getAmount()));
        }
    }
}
