/*
 * Blocks item transfers into inventories whose top holder is one of the plugin's shop, editor, NPC
 * or gamble holders. The click and drag handlers both get the player's top inventory through
 * CompatibilityUtils. They skip the event when that inventory or its holder is null, or when the
 * holder type is not listed. Otherwise they set the event result to DENY for moves that would put
 * items into that view or gather stacks across it.
 */
package me.pm2.infiniteshops.listeners.inventory;

import java.util.ArrayList;
import java.util.List;

import me.pm2.infiniteshops.shops.editor.ShopEditor;
import me.pm2.infiniteshops.shops.gamble.GambleInventory;
import me.pm2.infiniteshops.shops.gui.GambleManager;
import me.pm2.infiniteshops.shops.gui.NPCInventory;
import me.pm2.infiniteshops.shops.gui.ShopInventory;
import me.pm2.infiniteshops.utils.managers.CompatibilityUtils;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class InventoryListenerBugs implements Listener {

    /**
     * Holder classes are matched by exact class name, ignoring case, so a subclass of one of these
     * does not count.
     */
    private final List<Class<? extends InventoryHolder>> holders;

    public InventoryListenerBugs() {
        holders = new ArrayList<>();
        holders.add(ShopInventory.class);
        holders.add(ShopEditor.class);
        holders.add(NPCInventory.class);
        holders.add(GambleInventory.class);
        holders.add(GambleManager.class);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventory(final InventoryClickEvent event) {
        if (event.getClickedInventory() == null) return;
        final Player player = (Player) event.getWhoClicked();
        final Inventory top = CompatibilityUtils.getTopInventory(player);
        if (top == null) return;
        if (top.getHolder() == null) return;
        if (isInstance(top.getHolder())) return;

        // This test comes before the clicked-inventory test because a shift-click or a
        // double-click collect started in the player's own lower inventory still moves items into
        // or out of the shop view.
        if (event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY || event.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
            event.setResult(Event.Result.DENY);
            return;
        }

        // Other clicks in the lower inventory are left alone, so players can still rearrange their
        // own items.
        if (event.getClickedInventory() != top) {
            return;
        }

        // The string test catches every action whose name contains PLACE, such as PLACE_ALL and
        // PLACE_ONE. Pickup actions fall through and stay allowed.
        if (event.getAction().toString().contains("PLACE") || event.getAction() == InventoryAction.HOTBAR_SWAP
                || event.getAction() == InventoryAction.SWAP_WITH_CURSOR
                || event.getAction() == InventoryAction.CLONE_STACK) {
            event.setResult(Event.Result.DENY);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDrag(final InventoryDragEvent event) {
        final Player player = (Player) event.getWhoClicked();
        final Inventory top = CompatibilityUtils.getTopInventory(player);
        if (top == null) return;
        if (top.getHolder() == null) return;
        if (isInstance(top.getHolder())) return;
        // Only drags reported against the top inventory are denied.
        if (event.getInventory() != top) return;
        event.setResult(Event.Result.DENY);
    }

    // Returns true when the holder is NOT one of the plugin's own inventory holders.
    private boolean isInstance(final InventoryHolder inventory) {
        for (final Class<? extends InventoryHolder> holder : holders) {
            if (inventory.getClass().getName().equalsIgnoreCase(holder.getName())) {
                return false;
            }
        }
        return true;
    }
}
