/*
 * Manages shop item frames: it marks frames placed from a special item, guards them against
 * breaking, damage, projectiles and explosions, and routes right-clicks on frames with no shop to
 * shop setup. Placement spans two events. onPlaceHanging records the player's UUID in players when
 * they right-click a block holding a special item frame item. onPlace then either checks the
 * placed item directly or, on servers whose HangingPlaceEvent has no getItemStack(), relies on
 * that record, and removes the entry afterwards. Special status is stored on the entity through
 * NBTUtils and read back by every other handler.
 */
package me.pm2.infiniteshops.listeners;

import java.util.HashSet;
import java.util.UUID;

import me.pm2.infiniteshops.EditionManager;
import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.shops.editor.ItemBuilder;
import me.pm2.infiniteshops.shops.editor.ShopEditor;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.builder.Parser;
import me.pm2.infiniteshops.utils.managers.NBTUtils;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * Listens to whenever an item frame is being placed.
 */
public class ItemFramePlace implements Listener {

    private final InfiniteShops plugin;
    /**
     * UUIDs of players whose last right-click on a block used a special item frame item and who
     * hold the FRAME permission. onPlaceHanging fills it, and onPlace or a later click with a
     * non-special frame item clears the entry.
     */
    private final HashSet<UUID> players;

    /**
     * Constructs the frame listener.
     */
    public ItemFramePlace(InfiniteShops plugin) {
        this.plugin = plugin;
        this.players = new HashSet<>();
    }

    /**
     * Stops a special item from being used on a block that already has a special or player-shop
     * frame near it.
     */
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (event.getItem() == null) {
            return;
        }

        if (event.getClickedBlock() == null) {
            return;
        }

        NBTUtils nbtUtils = plugin.getNbtUtils();
        final ItemStack itemStack = event.getItem();

        if (!nbtUtils.isSpecialItem(itemStack)) {
            return;
        }

        final Player player = event.getPlayer();

        final Block clickedBlock = event.getClickedBlock();

        @Nullable ItemFrame itemFrame = null;

        // The box reaches 0.6 from the block centre, which is 0.1 beyond each face, so it catches
        // frames hanging on any of the block's six faces.
        for (Entity ent : clickedBlock.getLocation().getWorld().getNearbyEntities(clickedBlock.getLocation().clone().add(0.5, 0.5, 0.5), 0.6, 0.6, 0.6)) {
            if (!(ent instanceof ItemFrame)) {
                return;
            }

            final ItemFrame frame = (ItemFrame) ent;

            // Frames of neither kind are skipped. Only whether some matching frame was found
            // matters, not which one.
            if (!nbtUtils.isSpecialFrame(frame) && !nbtUtils.isPlayerShop(frame)) {
                continue;
            }

            itemFrame = frame;
        }

        if (itemFrame != null) {
            event.setCancelled(true);
            Message.sendMessage(player, Message.SHOP_ALREADY_ON_THIS_BLOCK);
        }
    }

    @EventHandler
    public void onPlaceHanging(PlayerInteractEvent event) {

        if (event.getItem() == null) {
            return;
        }

        // Only right-clicks on a block can hang a frame, so other actions leave the set untouched.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        // Matching on the material name accepts any material containing ITEM_FRAME, such as
        // ITEM_FRAME and GLOW_ITEM_FRAME.
        if (!event.getItem().getType().toString().contains("ITEM_FRAME")) {
            return;
        }

        final NBTUtils nbtUtils = plugin.getNbtUtils();

        if (!nbtUtils.isSpecialItem(event.getItem())) {
            // A plain frame item clears any earlier mark, so a later ordinary placement is not
            // treated as special.
            players.remove(event.getPlayer().getUniqueId());
            return;
        }

        final Player player = event.getPlayer();

        if (!plugin.getPermissions().checkPermission(player, "FRAME")) {
            return;
        }

        players.add(player.getUniqueId());
    }

    @EventHandler
    public void onPlace(HangingPlaceEvent event) {
        if (!(event.getEntity() instanceof ItemFrame)) {
            return;
        }

        ItemFrame itemFrame = (ItemFrame) event.getEntity();
        NBTUtils nbtUtils = plugin.getNbtUtils();
        final Player player = event.getPlayer();
        assert player != null;

        // Parser.has checks on the event class whether getItemStack() exists. Where it does, the
        // placed item is checked directly; where it does not, the mark left by onPlaceHanging is
        // used instead.
        if (Parser.has(event.getClass(), "getItemStack()")) {
            if (event.getItemStack() == null || !nbtUtils.isSpecialItem(event.getItemStack())) {
                return;
            }
        } else {
            if (!players.contains(player.getUniqueId())) {
                return;
            }
        }

        if (!plugin.getPermissions().checkPermission(player, "FRAME")) {
            return;
        }

        // This placeholder head is shown in the frame until a shop item is chosen. The string
        // passed to asHead is the head's texture value.
        final ItemStack noItems = new ItemBuilder(Material.PLAYER_HEAD)
                .asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZWQwYTE0MjA4NDRjZTIzN2E0NWQyZTdlNTQ0ZDEzNTg0MWU5ZjgyZDA5ZTIwMzI2N2NmODg5NmM4NTE1ZTM2MCJ9fX0=")
                .withName("&cPlease set an item by right clicking the itemframe!")
                .toItem();

        // The frame is tagged before it is styled, so every later handler sees it as special.
        nbtUtils.setSpecialFrame(event.getEntity());
        itemFrame.setInvulnerable(false);
        itemFrame.setGravity(false);
        itemFrame.setSilent(true);
        itemFrame.setItem(noItems);

        // The mark is used up here, so the player's next special placement needs a fresh click
        // with a special item.
        players.remove(player.getUniqueId());
    }

    @EventHandler
    public void onBreak(HangingBreakEvent event) {
        if (!(event.getEntity() instanceof ItemFrame)) {
            return;
        }

        final ItemFrame itemFrame = (ItemFrame) event.getEntity();
        final NBTUtils nbtUtils = plugin.getNbtUtils();

        if (!nbtUtils.isSpecialFrame(itemFrame)) {
            return;
        }

        // Cancelling every HangingBreakEvent keeps a special frame from breaking by any cause.
        // Removal goes through remove() in the handlers below instead.
        event.setCancelled(true);
    }

    @EventHandler
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof ItemFrame)) {
            return;
        }

        final ItemFrame itemFrame = (ItemFrame) event.getEntity();
        final NBTUtils nbtUtils = plugin.getNbtUtils();

        if (!nbtUtils.isSpecialFrame(itemFrame)) {
            return;
        }

        if (!(event.getDamager() instanceof Player)) {
            return;
        }

        final Player player = (Player) event.getDamager();

        // The hit is cancelled for every player, so the frame never breaks or drops its item. Only
        // a player with the FRAME permission who hits a frame that has no shop removes it.
        event.setCancelled(true);

        if (!plugin.getPermissions().checkPermission(player, "FRAME")) {
            return;
        }

        if (!nbtUtils.hasItemShop(itemFrame)) {
            event.getEntity().remove();
        }
    }

    @EventHandler
    public void onBreak(BlockBreakEvent event) {
        final Block block = event.getBlock();
        @Nullable ItemFrame itemFrame = null;

        // The last frame found near the broken block is the one checked. A special frame is
        // removed directly, because the HangingBreakEvent cancel above would otherwise keep it in
        // place.
        for (Entity ent : block.getLocation().getWorld().getNearbyEntities(block.getLocation().clone().add(0.5, 0.5, 0.5), 0.6, 0.6, 0.6)) {
            if (ent instanceof ItemFrame) {
                itemFrame = (ItemFrame) ent;
            }
        }

        final NBTUtils nbtUtils = plugin.getNbtUtils();

        if (itemFrame != null && nbtUtils.isSpecialFrame(itemFrame)) {
            itemFrame.remove();
        }
    }

    @EventHandler
    public void onBlockExplode(BlockExplodeEvent event) {
        final NBTUtils nbtUtils = plugin.getNbtUtils();

        // Each exploded block is searched with the same 0.6 box, so special frames on any
        // destroyed block are removed rather than left behind by the HangingBreakEvent cancel.
        for (Block block : event.blockList()) {
            for (Entity ent : block.getLocation().getWorld().getNearbyEntities(block.getLocation().clone().add(0.5, 0.5, 0.5), 0.6, 0.6, 0.6)) {
                if ((ent instanceof ItemFrame) && nbtUtils.isSpecialFrame(ent)) {
                    ent.remove();
                }
            }
        }
    }

    @EventHandler
    public void onEntityExplode(EntityExplodeEvent event) {
        final NBTUtils nbtUtils = plugin.getNbtUtils();

        // Same as onBlockExplode, for explosions caused by entities.
        for (Block block : event.blockList()) {
            for (Entity ent : block.getLocation().getWorld().getNearbyEntities(block.getLocation().clone().add(0.5, 0.5, 0.5), 0.6, 0.6, 0.6)) {
                if ((ent instanceof ItemFrame) && nbtUtils.isSpecialFrame(ent)) {
                    ent.remove();
                }
            }
        }
    }

    @EventHandler
    public void projectileDamage(ProjectileHitEvent event) {
        if (event.getHitEntity() == null || !(event.getHitEntity() instanceof ItemFrame)) {
            return;
        }

        final NBTUtils nbtUtils = plugin.getNbtUtils();

        // Cancelling the hit keeps projectiles from affecting special frames.
        if (nbtUtils.isSpecialFrame(event.getHitEntity())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof ItemFrame)) {
            return;
        }

        final ItemFrame itemFrame = (ItemFrame) event.getRightClicked();
        final Player player = event.getPlayer();

        final NBTUtils nbtUtils = plugin.getNbtUtils();

        if (!nbtUtils.isSpecialFrame(itemFrame)) return;

        // Cancelling before the permission check stops every player from rotating or filling a
        // special frame by hand.
        event.setCancelled(true);

        if (!plugin.getPermissions().checkPermission(player, "FRAME")) {
            return;
        }

        // A frame that already has a shop needs no setup, so nothing more happens here.
        if (nbtUtils.hasItemShop(itemFrame)) {
            return;
        }

        // Premium edition: open the category selector automatically.
        // Core edition: tell the player to use the command.
        if (EditionManager.isPremium()) {
            // The frame is registered with the editor before the "selector" category editor opens,
            // so the player's choice there can be applied to this frame.
            final ShopEditor shopEditor = plugin.getShopEditor();
            shopEditor.addFrame(player, itemFrame);
            shopEditor.loadCategoryEditor(player, 0, "selector");
        } else {
            player.sendMessage(ColorUtils.format("&c[InfiniteShops] &fLook at this frame and run &a/infiniteshops frame change <category> <item>&f to set its shop. (The in-game frame editor requires Premium.)"));
        }
    }

}
