/*
 * Turns currency items (items tagged with a currency manager name and a per-item value) into
 * balance when a player uses them, and keeps such items out of crafting. onInteract reads both
 * tags through NBTUtils, looks up the CurrencyManager by that name on the plugin, messages the
 * player, then pays and consumes part or all of the held stack. The two craft handlers scan the
 * crafting grid and block the result whenever a tagged item is in it.
 */
package me.pm2.infiniteshops.listeners;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.currency.CurrencyManager;
import me.pm2.infiniteshops.utils.managers.NBTUtils;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

public class CurrencyListener implements Listener {

    private final InfiniteShops infiniteShops;
    private final NBTUtils nbtUtils;

    public CurrencyListener(InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;
        // NBTUtils is fetched once here, so the plugin must have created it before this listener
        // is constructed.
        this.nbtUtils = infiniteShops.getNbtUtils();
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {

        // An empty hand or an air stack ends handling early, so the NBT lookups below never run on
        // it.
        if (event.getItem() == null) {
            return;
        }

        if (event.getItem().getType() == Material.AIR) {
            return;
        }

        final ItemStack item = event.getItem();

        // Both tags are required to claim, while onCrafting blocks an item that carries either
        // one.
        if (!nbtUtils.hasCurrencyManager(item)) {
            return;
        }

        if (!nbtUtils.hasCurrencyValue(item)) {
            return;
        }

        final String manager = nbtUtils.getCurrencyManager(item);
        final int value = nbtUtils.getCurrencyValue(item);

        final Player player = event.getPlayer();
        final boolean isShift = player.isSneaking();

        final CurrencyManager currencyManager = infiniteShops.getCurrencyManager(manager);

        // The announced amount matches what give receives below: sneaking with value 5 on a stack
        // of 12 announces and pays 60, while a normal click announces and pays 5 for one item.
        Message.sendMessage(player,
                Message.CURRENCY_CLAIM,
                "%balance%;" + (isShift ? value * item.getAmount() : value),
                "%symbol%;" + getPlaceholderValue(currencyManager, "symbol"),
                "%prefix%;" + getPlaceholderValue(currencyManager, "prefix")
        );

        // Setting the amount to 0 empties the held stack. The other branch removes a single item,
        // so a stack of 1 also ends at 0.
        if (isShift) {
            currencyManager.give(player, value * item.getAmount());
            item.setAmount(0);
        } else {
            currencyManager.give(player, value);
            item.setAmount(item.getAmount() - 1);
        }
    }

    /**
     * Any path other than "prefix" (in any letter case) falls through to the symbol, so "symbol"
     * needs no check of its own.
     */
    private String getPlaceholderValue(CurrencyManager manager, String path) {
        if (path.equalsIgnoreCase("prefix")) {
            return manager.prefix();
        }
        return manager.symbol();
    }

    @EventHandler
    public void onCrafting(CraftItemEvent event) {
        // Both cancelling and denying the craft keep the result from being taken even if one is
        // shown in the slot.
        for (ItemStack content : event.getInventory().getContents()) {
            if (content != null && content.getType() != Material.AIR) {
                if (nbtUtils.hasCurrencyManager(content) || nbtUtils.hasCurrencyValue(content)) {
                    event.setCancelled(true);
                    event.setResult(Event.Result.DENY);
                }
            }
        }
    }

    @EventHandler
    public void onCraft(PrepareItemCraftEvent event) {
        // Clearing the result slot hides the crafted item while the grid is being filled, before
        // any craft can happen.
        for (ItemStack content : event.getInventory().getContents()) {
            if (content != null && content.getType() != Material.AIR) {
                if (nbtUtils.hasCurrencyValue(content) || nbtUtils.hasCurrencyValue(content)) {
                    event.getInventory().setResult(null);
                }
            }
        }
    }
}
