/*
 * Guards chest shops and runs sign shops that are linked to containers, using nbtUtils to tell
 * whether a block is a shop and to read its SignShop. Placing a chest beside a chest shop of the
 * same chest type is blocked. Clicking a shop sign takes one of two paths: the owner either
 * deposits held items into the linked container or opens that container, while anyone else's click
 * is turned into a click action and handed to SellBuySignHandler. Opening a shop container is
 * cancelled unless the player is its owner or holds the bypass permission.
 */
package me.pm2.infiniteshops.listeners.signs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.shops.enums.MultipleClickActions;
import me.pm2.infiniteshops.shops.enums.SignAction;
import me.pm2.infiniteshops.shops.sign.SignConfiguration;
import me.pm2.infiniteshops.shops.sign.SignLoad;
import me.pm2.infiniteshops.shops.sign.SignShop;
import me.pm2.infiniteshops.utils.managers.NBTUtils;
import me.pm2.infiniteshops.utils.shop.SellBuySignHandler;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class SignInteractListener implements Listener {
    /**
     * Sign configurations keyed by sign identifier, plus the wrapped click actions for each sign
     * type.
     */
    private final SignLoad signConfiguration;
    private final NBTUtils nbtUtils;
    private final InfiniteShops infiniteShops;

    public SignInteractListener(InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;

        // Taken from the plugin singleton, while nbtUtils comes from the constructor argument, so
        // the plugin must have registered its SignLoad manager before this listener is built.
        this.signConfiguration = InfiniteShops.getInstance().getManager(SignLoad.class);
        this.nbtUtils = infiniteShops.getNbtUtils();
    }

    // Prevent users from placing chests around a chest shop
    @EventHandler
    public void onPlace(BlockPlaceEvent event) {
        // The substring test admits every material whose name contains CHEST, trapped chests
        // included.
        if (!event.getBlockPlaced().getType().toString().contains("CHEST"))
            return;

        List<Chest> chests = getChests(event.getBlockPlaced());
        if (chests.isEmpty())
            return;

        boolean shouldReturn = false;
        for (Chest chest: chests) {
            // Only a neighbour of exactly the placed type counts, since only matching chest types
            // join into a double chest; a trapped chest beside a normal chest shop is allowed.
            if (!chest.getType().equals(event.getBlockPlaced().getType()))
                continue;

            if (!nbtUtils.isChestShop(chest))
                continue;

            shouldReturn = true;
        }

        if (shouldReturn)
            event.setCancelled(true);

    }

    /**
     * Checks the four horizontal neighbours only, so chests above or below are never returned.
     */
    private List<Chest> getChests(Block block) {
        Location loc = block.getLocation();
        List<Chest> chests = new ArrayList<>();

        if (loc.clone().add(0, 0, 1).getBlock().getState() instanceof Chest)
            chests.add((Chest) loc.clone().add(0, 0, 1).getBlock().getState());

        if (loc.clone().add(0, 0, -1).getBlock().getState() instanceof Chest)
            chests.add((Chest) loc.clone().add(0, 0, -1).getBlock().getState());

        if (loc.clone().add(1, 0, 0).getBlock().getState() instanceof Chest)
            chests.add((Chest) loc.clone().add(1, 0, 0).getBlock().getState());

        if (loc.clone().add(-1, 0, 0).getBlock().getState() instanceof Chest)
            chests.add((Chest) loc.clone().add(-1, 0, 0).getBlock().getState());

        return chests;
    }

    @SuppressWarnings("deprecation")
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Skips clicks whose block use another handler has already denied.
        if (event.useInteractedBlock() == Event.Result.DENY) {
            return;
        }

        if (event.getClickedBlock() == null)
            return;

        if (!(event.getClickedBlock().getState() instanceof Sign))
            return;

        Sign sign = (Sign) event.getClickedBlock().getState();
        if (!nbtUtils.isSignShop(sign))
            return;

        // A shop sign still waiting for its material is ignored until that is set.
        if (nbtUtils.signNeedMaterial(sign))
            return;

        @Nullable SignShop signShop = nbtUtils.getSignShop(sign);
        if (signShop == null)
            return;

        Player player = event.getPlayer();
        // Every owner click ends inside this branch, so an owner never buys from or sells to their
        // own shop; left clicks fall through to the return and do nothing.
        if (signShop.getOwner() != null && signShop.getOwner().equals(player.getUniqueId())) {
            if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                // Cancelled so that the owner's right click does not trigger the sign's normal
                // interaction.
                event.setCancelled(true);
                if (signShop.getMaterial() == null && signShop.getItemStack() == null)
                    return;
                if (signShop.getContainerLocation() == null)
                    return;

                // A stored ItemStack is preferred; otherwise a plain stack of the material stands
                // in for matching.
                ItemStack signItem = signShop.getItemStack() == null ? new ItemStack(signShop.getMaterial())
                        : signShop.getItemStack();

                if (event.getItem() != null && event.getItem().isSimilar(signItem)) {
                    // A missing or zero buy price refuses the deposit.
                    if (signShop.getBuyPrice() == null || signShop.getBuyPrice() == 0D) {
                        Message.sendMessage(player, Message.CANT_ADD_TO_SELL_CHEST);
                        return;
                    }
                    boolean shift = player.isSneaking();
                    Container container = (Container) player.getWorld().getBlockAt(signShop.getContainerLocation()).getState();
                    Inventory inventory = container.getInventory();

                    int amountWithdraw = 0;
                    // The stack size of the held item caps how many units go into each slot.
                    int maxAmount = event.getItem().getMaxStackSize();
                    boolean fromMaterial = signShop.getItemStack() == null;
                    // Capacity if every slot held a full stack, e.g. 64 * 27 = 1728 for a single
                    // chest.
                    int maxContainer = signItem.getMaxStackSize() * inventory.getSize();
                    int containerAmount = 0;
                    HashMap<Integer, ? extends ItemStack> containerMaterials;

                    // Material mode counts any stack of that material whatever its meta; item mode
                    // asks the inventory for stacks matching the stored item.
                    if (fromMaterial)
                        containerMaterials = inventory.all(signShop.getMaterial());
                    else
                        containerMaterials = inventory.all(signItem);

                    for (Map.Entry<Integer, ? extends ItemStack> values : containerMaterials.entrySet()) {
                        containerAmount += values.getValue().getAmount();
                    }

                    // The item name shown is the type lowercased with underscores as spaces, e.g.
                    // DIAMOND_SWORD becomes "diamond sword".
                    if (containerAmount >= maxContainer) {
                        Message.sendMessage(player, Message.MAX_CONTAINER, "%item%;" + signItem.getType().toString().toLowerCase().replaceAll("_", " "));
                        return;
                    }

                    int handAmount = 0;

                    // Without sneaking only the held stack is offered; while sneaking, every
                    // matching stack in the player's inventory is summed.
                    if (!shift)
                        handAmount = event.getItem().getAmount();
                    else {
                        HashMap<Integer, ? extends ItemStack> materials;

                        if (fromMaterial)
                            materials = player.getInventory().all(signShop.getMaterial());
                        else
                            materials = player.getInventory().all(signItem);

                        for (Map.Entry<Integer, ? extends ItemStack> values : materials.entrySet()) {
                            handAmount += values.getValue().getAmount();
                        }
                    }

                    // Fill empty slots and top up existing stacks of the shop item
                    for (int i = 0; i < inventory.getSize(); i++) {
                        // Uses continue rather than break, so once handAmount reaches zero the
                        // remaining slots are still walked but left unchanged.
                        if (handAmount <= 0)
                            continue;

                        ItemStack item = inventory.getItem(i);

                        // An empty slot takes up to one full stack, e.g. 100 offered with a cap of
                        // 64 puts 64 here and leaves 36.
                        if (item == null || item.getType() == Material.AIR) {
                            int toAdd = Math.min(handAmount, maxAmount);

                            ItemStack clone = signItem.clone();
                            clone.setAmount(toAdd);
                            inventory.setItem(i, clone);

                            handAmount -= toAdd;
                            amountWithdraw += toAdd;
                            continue;
                        }

                        // Stacks of another item are left alone.
                        if (fromMaterial ? item.getType() != signShop.getMaterial() : !item.isSimilar(signItem))
                            continue;

                        int currAmount = item.getAmount();
                        // Tops up a partial stack, e.g. 50 in the slot with 30 offered and a cap
                        // of 64 adds 14 and leaves 16; a stack already at or over the cap gives
                        // toAdd <= 0 and is skipped.
                        int toAdd = Math.min(handAmount, maxAmount - currAmount);

                        if (toAdd > 0) {
                            ItemStack clone = item.clone();
                            clone.setAmount(currAmount + toAdd);
                            inventory.setItem(i, clone);

                            handAmount -= toAdd;
                            amountWithdraw += toAdd;
                        }
                    }

                    // Only what actually fit, amountWithdraw, is taken back, so any leftover stays
                    // with the player; sneaking removes it across the inventory through the item
                    // handler, otherwise the held stack shrinks.
                    if (shift)
                        infiniteShops.getItemHandler().withdrawItem(player, signItem, amountWithdraw, false);
                    else {
                        event.getItem().setAmount(event.getItem().getAmount() - amountWithdraw);
                    }
                    Message.sendMessage(player, Message.CHEST_SHOP_ADDED, "%item%;" + signItem.getType().toString().toLowerCase().replaceAll("_", " "),
                            "%amount%;" + amountWithdraw);
                } else
                    player.openInventory(((Container) signShop.getContainerLocation().getBlock().getState()).getInventory());
            }
            return;
        }

        // A non-owner in creative who left-clicks is let through uncancelled, so the click goes on
        // to break the sign instead of trading.
        if (player.getGameMode() == GameMode.CREATIVE && event.getAction() == Action.LEFT_CLICK_BLOCK)
            return;

        // Signs whose identifier has no configuration are not handled here.
        SignConfiguration signConfig = signConfiguration.getSigns().get(nbtUtils.getSignIdentifier(sign));

        if (signConfig == null)
            return;

        boolean isSneaking = player.isSneaking();

        Map<MultipleClickActions, SignAction> signActions = new HashMap<>();

        if (signConfiguration.getSignWrappedActions(signConfig.getSignType()) == null)
            return;

        // Cancelled before the hand check so the off-hand copy of the event is suppressed too;
        // only the main-hand event reaches the handler, which keeps one click from trading twice.
        event.setCancelled(true);
        if (event.getHand() != EquipmentSlot.HAND) return;

        // If two wrapped actions share a click type, the later one replaces the earlier in the
        // map.
        Objects.requireNonNull(signConfiguration.getSignWrappedActions(signConfig.getSignType()))
                .forEach(signWrappedActions -> signActions.put(signWrappedActions.signClickAction(),
                        signWrappedActions.signAction()));

        // Sneaking picks the SHIFT variant; any action other than RIGHT_CLICK_BLOCK counts as a
        // left click.
        MultipleClickActions clickAction = isSneaking ? (event.getAction() == Action.RIGHT_CLICK_BLOCK ? MultipleClickActions.SHIFT_RIGHT : MultipleClickActions.SHIFT_LEFT)
                : (event.getAction() == Action.RIGHT_CLICK_BLOCK ? MultipleClickActions.RIGHT : MultipleClickActions.LEFT);

        // An ALL action takes precedence over any action bound to a specific click.
        if (signActions.get(MultipleClickActions.ALL) != null) {
            new SellBuySignHandler(player, signShop, signActions.get(MultipleClickActions.ALL), signConfig.getSignType());
        } else if (signActions.get(clickAction) != null)
            new SellBuySignHandler(player, signShop, signActions.get(clickAction), signConfig.getSignType());

    }

    /**
     * Applies to every interaction with a shop container, not only opening it.
     */
    @EventHandler
    public void onChestOpen(PlayerInteractEvent event) {
        if (event.getClickedBlock() == null)
            return;

        if (!(event.getClickedBlock().getState() instanceof Container))
            return;

        Container container = (Container) event.getClickedBlock().getState();
        if (!nbtUtils.isChestShop(container))
            return;

        @Nullable SignShop signShop = nbtUtils.getSignShop(container);
        if (signShop == null) return;

        // An ownerless shop is open to ops and bypass holders; an owned shop is open to its owner
        // and bypass holders, and being op alone is not enough there.
        if (signShop.getOwner() == null) {
            if (!event.getPlayer().isOp() && !infiniteShops.getPermissions().checkPermission(event.getPlayer(), "SIGN_CHEST_BYPASS"))
                event.setCancelled(true);
        } else if (!event.getPlayer().getUniqueId().equals(signShop.getOwner()) && !infiniteShops.getPermissions().checkPermission(event.getPlayer(), "SIGN_CHEST_BYPASS"))
            event.setCancelled(true);
    }
}
