/*
 * Manages the life of player shop item frames, from placement to removal, and grants or revokes
 * their crafting recipe on join and quit. A right-click with a shop frame item puts the player's
 * UUID in the players set. When the frame is hung, onPlace checks either the event's item or that
 * set, shows a placeholder head and marks the frame after a delay. Damage, block breaks and
 * explosions remove a marked frame and drop one copy of the manager's template item, while other
 * break causes and projectiles are cancelled. A right-click fills an empty shop with the held item
 * and opens the editor for the owner.
 */
package me.pm2.infiniteshops.listeners.protocollib;

import java.util.HashSet;
import java.util.UUID;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.Settings;
import me.pm2.infiniteshops.shops.editor.ItemBuilder;
import me.pm2.infiniteshops.shops.editor.ShopEditor;
import me.pm2.infiniteshops.shops.frame.PlayerItemFrameManager;
import me.pm2.infiniteshops.shops.gui.PlayerShopItemFrame;
import me.pm2.infiniteshops.utils.builder.Parser;
import me.pm2.infiniteshops.utils.managers.NBTUtils;

import org.bukkit.Bukkit;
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
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

public class PlayerItemFrameShopListener implements Listener {

    /**
     * Supplies each handler with the NBT helpers, the shop editor, the settings and the class
     * manager.
     */
    private final InfiniteShops plugin;
    private final PlayerItemFrameManager playerItemFrameManager;

    /**
     * UUIDs of players who right-clicked a block while holding a player shop item frame. Entries
     * are added in onPlaceHanging and removed when the player places a frame or right-clicks with
     * an ordinary item frame.
     */
    private final HashSet<UUID> players;

    public PlayerItemFrameShopListener(InfiniteShops plugin) {
        this.plugin = plugin;
        // Looked up once here, so the listener keeps whatever instance getManager returns at
        // construction. It supplies the template drop item and the recipe key used below.
        this.playerItemFrameManager = plugin.getManager(PlayerItemFrameManager.class);
        this.players = new HashSet<>();
    }

    /**
     * This method prevents placing a player shop on a block that already
     * holds a special or player shop item frame.
     */
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // The event also fires for clicks in the air, where the clicked block is null, so both
        // checks are needed before the block is used.
        if (event.getItem() == null)
            return;
        if (event.getClickedBlock() == null)
            return;

        final NBTUtils nbtUtils = plugin.getNbtUtils();
        final ItemStack itemStack = event.getItem();

        // Check if the item is a player shop
        if (!nbtUtils.isPlayerShop(itemStack))
            return;

        final Player player = event.getPlayer();
        final Block clickedBlock = event.getClickedBlock();
        ItemFrame itemFrame = null;

        // Check for nearby entities
        for (Entity ent : clickedBlock.getLocation().getWorld().getNearbyEntities(
                clickedBlock.getLocation().clone().add(.5, .5, .5), .6, .6, .6)) {
            if (!(ent instanceof ItemFrame))
                continue;
            ItemFrame frame = (ItemFrame) ent;

            // Plain item frames are skipped, so only a special or player shop frame stops the
            // placement.
            if (!nbtUtils.isSpecialFrame(frame) && !nbtUtils.isPlayerShop(frame))
                continue;

            itemFrame = frame;
        }

        // Cancels any interaction with a clicked block, left or right, while a shop frame item is
        // held. Cancelling the right-click stops the new frame from being hung.
        if (itemFrame != null) {
            event.setCancelled(true);
            Message.sendMessage(player, Message.SHOP_ALREADY_ON_THIS_BLOCK);
        }
    }

    /**
     * Handles the same PlayerInteractEvent as onInteract but does not check whether it was
     * cancelled, so the UUID is recorded either way.
     */
    @EventHandler
    public void onPlaceHanging(PlayerInteractEvent event) {
        if (event.getItem() == null)
            return;

        // Only a right-click on a block can hang a frame.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK)
            return;

        // A substring match on the material name, so it accepts ITEM_FRAME and any other material
        // whose name contains it, such as GLOW_ITEM_FRAME.
        if (!event.getItem().getType().toString().contains("ITEM_FRAME"))
            return;

        final NBTUtils nbtUtils = plugin.getNbtUtils();

        // A click with an ordinary frame clears any earlier flag, so a later plain frame is not
        // taken for a shop.
        if (!nbtUtils.isPlayerShop(event.getItem())) {
            players.remove(event.getPlayer().getUniqueId());
            return;
        }

        final Player player = event.getPlayer();
        players.add(player.getUniqueId());
    }

    /**
     * When <b>HangingPlaceEvent</b> has no <b>getItemStack()</b> method, the player
     * <b>UUIDs</b> recorded in the PlayerInteractEvent are used for the verification.
     */
    @EventHandler
    public void onPlace(HangingPlaceEvent event) {
        if (!(event.getEntity() instanceof ItemFrame))
            return;

        ItemFrame itemFrame = (ItemFrame) event.getEntity();
        NBTUtils nbtUtils = plugin.getNbtUtils();
        Player player = event.getPlayer();

        assert player != null;

        // When getItemStack() is available, the item alone decides and the players set is not
        // read, so entries added in onPlaceHanging stay until an ordinary frame is clicked.
        if (Parser.has(event.getClass(), "getItemStack()")) {
            if (event.getItemStack() == null || !nbtUtils.isPlayerShop(event.getItemStack()))
                return;
        } else {
            // remove returns true only if the UUID was present, so one flag is used up by exactly
            // one placement.
            if (!players.remove(player.getUniqueId()))
                return;
        }
        
        // The head texture value is passed unchanged to asHead. This head stands in for the shop
        // item until the owner sets one.
        ItemStack noItems = new ItemBuilder(Material.PLAYER_HEAD).asHead(
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZWQwYTE0MjA4NDRjZTIzN2E0NWQyZTdlNTQ0ZDEzNTg0MWU5ZjgyZDA5ZTIwMzI2N2NmODg5NmM4NTE1ZTM2MCJ9fX0=")
                .withName(Message.ITEM_FRAME_DISPLAY_ITEM_NAME.getMsg())
                .toItem();
        // setSilent stops the entity from playing its sounds.
        itemFrame.setSilent(true);
        itemFrame.setItem(noItems);
        // Runs 10 ticks later, half a second at 20 ticks per second. Until then the frame shows
        // the placeholder but lacks the mark written by setPlayerShop, and this one-argument
        // overload stores no PlayerShopItemFrame.
        Bukkit.getScheduler().runTaskLater(plugin, () -> nbtUtils.setPlayerShop(itemFrame), 10);
    }

    /**
     * This method prevents player shop item frames from breaking unless
     * an entity breaks them.
     */
    @EventHandler
    public void onBreak(HangingBreakEvent event) {
        if (!(event.getEntity() instanceof ItemFrame))
            return;
        final NBTUtils nbtUtils = plugin.getNbtUtils();

        if (!nbtUtils.isPlayerShop(event.getEntity()))
            return;

        // Only the ENTITY cause is let through, and player hits are handled in onEntityDamage.
        // Causes such as PHYSICS are cancelled, so a frame survives losing its support block,
        // which is why the block break and explosion handlers below remove it themselves.
        if (!event.getCause().equals(HangingBreakEvent.RemoveCause.ENTITY)) {
            event.setCancelled(true);
        }
    }

    /**
     * A player shop item frame drops when hit by its owner or when it has no
     * shop data yet; hits by other players are cancelled.
     */
    @EventHandler
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof ItemFrame))
            return;
        final ItemFrame itemFrame = (ItemFrame) event.getEntity();
        
        final NBTUtils nbtUtils = plugin.getNbtUtils();

        if (!nbtUtils.isPlayerShop(itemFrame))
            return;

        // Damage from non-player entities, such as mobs, reaches neither branch and the event goes
        // ahead unchanged.
        if (!(event.getDamager() instanceof Player))
            return;

        final PlayerShopItemFrame playerShopItemFrame;

        // A null result means the frame is marked but has no shop data stored, as after onPlace's
        // one-argument setPlayerShop. In that state any player's hit removes it.
        if ((playerShopItemFrame = nbtUtils.getPlayerShopItemFrame(itemFrame)) == null) {
            // The template is cloned so it stays unchanged, and the amount is set to 1 so that
            // exactly one item drops whatever the template's amount.
            ItemStack item = playerItemFrameManager.getPlayerShopItemFrame().clone();
            item.setAmount(1);
            event.getEntity().getWorld().dropItem(event.getEntity().getLocation(), item);
            // The entity is removed directly and the event is not cancelled, so the frame
            // disappears at once with only the item dropped above.
            event.getEntity().remove();
            return;
        }

        if (playerShopItemFrame.getUuid().equals(event.getDamager().getUniqueId())) {
            ItemStack item = playerItemFrameManager.getPlayerShopItemFrame().clone();
            item.setAmount(1);
            event.getEntity().getWorld().dropItem(event.getEntity().getLocation(), item);
            event.getEntity().remove();
            return;
        }


        // Hits by players who are not the stored owner leave the frame in place.
        event.setCancelled(true);
    }

    @EventHandler
    public void onBreak(BlockBreakEvent event) {
        final Block block = event.getBlock();
        ItemFrame itemFrame = null;
        // Uses the same 0.6 box as onInteract but takes every item frame and keeps only the last
        // one returned, so with several frames around the block only that one is checked.
        for (Entity ent : block.getLocation().getWorld().getNearbyEntities(
                block.getLocation().clone().add(.5, .5, .5), .6, .6, .6)) {
            if (!(ent instanceof ItemFrame))
                continue;
            itemFrame = (ItemFrame) ent;
        }

        final NBTUtils nbtUtils = plugin.getNbtUtils();

        if (itemFrame != null) {
            // Marked frames become one template item, and unmarked frames are left alone.
            if (nbtUtils.isPlayerShop(itemFrame)) {
                ItemStack item = playerItemFrameManager.getPlayerShopItemFrame().clone();
                item.setAmount(1);
                itemFrame.getWorld().dropItem(itemFrame.getLocation(), item);
                itemFrame.remove();
            }
        }
    }

    /**
     * Covers block-caused explosions such as beds, and onEntityExplode below covers entity
     * explosions such as TNT and creepers, with the same scan around each destroyed block.
     */
    @EventHandler
    public void onBlockExplode(BlockExplodeEvent event) {
        final NBTUtils nbtUtils = plugin.getNbtUtils();

        for (Block block : event.blockList()) {
            for (Entity ent : block.getLocation().getWorld().getNearbyEntities(
                    block.getLocation().clone().add(.5, .5, .5), .6, .6, .6)) {
                if (!(ent instanceof ItemFrame))
                    continue;

                // Each marked frame near any block in the blast list is removed and drops one
                // template item.
                if (nbtUtils.isPlayerShop(ent)) {
                    ItemStack item = playerItemFrameManager.getPlayerShopItemFrame().clone();
                    item.setAmount(1);
                    ent.getWorld().dropItem(ent.getLocation(), item);
                    ent.remove();
                }
            }
        }
    }

    /**
     * Same logic as onBlockExplode, applied to the blocks in an entity explosion's list.
     */
    @EventHandler
    public void onEntityExplode(EntityExplodeEvent event) {
        final NBTUtils nbtUtils = plugin.getNbtUtils();

        for (Block block : event.blockList()) {
            for (Entity ent : block.getLocation().getWorld().getNearbyEntities(
                    block.getLocation().clone().add(.5, .5, .5), .6, .6, .6)) {
                if (!(ent instanceof ItemFrame))
                    continue;

                if (nbtUtils.isPlayerShop(ent)) {
                    ItemStack item = playerItemFrameManager.getPlayerShopItemFrame().clone();
                    item.setAmount(1);
                    ent.getWorld().dropItem(ent.getLocation(), item);
                    ent.remove();
                }
            }
        }
    }

    @EventHandler
    public void projectileDamage(ProjectileHitEvent event) {
        if (event.getHitEntity() == null)
            return;
        if (!(event.getHitEntity() instanceof ItemFrame))
            return;

        final NBTUtils nbtUtils = plugin.getNbtUtils();
        if (nbtUtils.isPlayerShop(event.getHitEntity())) {
            // Cancelling the hit stops arrows and other projectiles from breaking or emptying shop
            // frames.
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof ItemFrame))
            return;

        final ItemFrame itemFrame = (ItemFrame) event.getRightClicked();
        final Player player = event.getPlayer();

        final NBTUtils nbtUtils = plugin.getNbtUtils();

        if (!nbtUtils.isPlayerShop(itemFrame))
            return;

        // Cancelled for every clicker, so the vanilla action of inserting or rotating an item
        // never happens on a shop frame.
        event.setCancelled(true);
        final PlayerShopItemFrame playerShopItemFrame = nbtUtils.getPlayerShopItemFrame(itemFrame);

        // With no shop data, the first player to right-click with an item becomes the owner, since
        // the new PlayerShopItemFrame is built from the clicker's UUID.
        if (playerShopItemFrame == null) {
            final ItemStack itemStack;
            // The off-hand item is chosen before the main-hand one, and both hands empty means no
            // item.
            if (player.getInventory().getItemInOffHand().getType() != Material.AIR)
                itemStack = player.getInventory().getItemInOffHand();
            else if (player.getInventory().getItemInMainHand().getType() != Material.AIR)
                itemStack = player.getInventory().getItemInMainHand();
            else
                itemStack = null;

            if (itemStack == null)
                Message.sendMessage(player, Message.ITEM_FOR_ITEM_FRAME);
            else {
                itemFrame.setItem(itemStack);
                PlayerShopItemFrame playerShop = new PlayerShopItemFrame(player.getUniqueId());
                playerShop.setItemStack(itemStack);
                nbtUtils.setPlayerShop(playerShop, itemFrame);
            }
            // Returns without opening the editor, so a later click is needed to edit the new shop.
            return;
        }

        // Runs before the owner check below, and unlike the branch above it falls through to that
        // check once the item is stored. removeTask is called even when the player holds nothing.
        if (playerShopItemFrame.getItemStack() == null) {
            plugin.getShopEditor().removeTask(player);
            final ItemStack itemStack;
            if (player.getInventory().getItemInOffHand().getType() != Material.AIR)
                itemStack = player.getInventory().getItemInOffHand();
            else if (player.getInventory().getItemInMainHand().getType() != Material.AIR)
                itemStack = player.getInventory().getItemInMainHand();
            else
                itemStack = null;

            if (itemStack == null)
                Message.sendMessage(player, Message.ITEM_FOR_ITEM_FRAME);
            else {
                itemFrame.setItem(itemStack);
                playerShopItemFrame.setItemStack(itemStack);
                nbtUtils.setPlayerShop(playerShopItemFrame, itemFrame);
            }
        }

        // Non-owners stop here, their click already cancelled.
        if (!playerShopItemFrame.getUuid().equals(player.getUniqueId()))
            return;

        final ShopEditor shopEditor = plugin.getShopEditor();

        // loadPlayerShopItemFrame is called with only the player, after addFrame has given the
        // editor this frame.
        shopEditor.addFrame(player, itemFrame);
        shopEditor.loadPlayerShopItemFrame(player);
    }

    @EventHandler
    public void enableRecipe(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        Settings settings = plugin.getSettings();

        // hasMethod picks Bukkit's own discovered-recipe list or the RecipesUtils tracking, and
        // hasDiscover picks discoverRecipe and undiscoverRecipe or displayRecipe.
        boolean hasMethod = plugin.getClassManager().hasMethod();
        boolean hasDiscover = plugin.getClassManager().hasDiscover();
        
        // The player's current recipe state is read before any change, and only the disabled
        // branch uses it.
        boolean hasRecipe = hasMethod
            ? player.getDiscoveredRecipes().contains(playerItemFrameManager.getShopItemFrameRecipe().getKey())
            : plugin.getClassManager().getRecipesUtils().contains(player, playerItemFrameManager.getShopItemFrameRecipe().getKey());

        // Casting to boolean unboxes, so a null config value would throw here. When enabled, the
        // recipe is granted on every join and, without native tracking, also recorded in
        // RecipesUtils. When disabled, it is revoked only if the player had it.
        if ((boolean) settings.getConfigValue("player_item_frame.recipe.enabled", Boolean.class)) {
            if (hasDiscover) {
                player.discoverRecipe(playerItemFrameManager.getShopItemFrameRecipe().getKey());
            } else {
                plugin.getClassManager().getRecipesUtils().displayRecipe(player, playerItemFrameManager.getShopItemFrameRecipe().getKey(), true);
            }
            if (!hasMethod) {
                plugin.getClassManager().getRecipesUtils().addRecipe(player, playerItemFrameManager.getShopItemFrameRecipe().getKey());
            }
        } else if (hasRecipe) {
            if (hasDiscover) {
                player.undiscoverRecipe(playerItemFrameManager.getShopItemFrameRecipe().getKey());
            } else {
                plugin.getClassManager().getRecipesUtils().displayRecipe(player, playerItemFrameManager.getShopItemFrameRecipe().getKey(), false);
            }
            if (!hasMethod) {
                plugin.getClassManager().getRecipesUtils().removeRecipe(player, playerItemFrameManager.getShopItemFrameRecipe().getKey());
            }
        }
    }

    @EventHandler
    public void disableRecipe(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        Settings settings = plugin.getSettings();

        boolean hasMethod = plugin.getClassManager().hasMethod();
        boolean hasDiscover = plugin.getClassManager().hasDiscover();

        boolean hasRecipe = hasMethod
        ? player.getDiscoveredRecipes().contains(playerItemFrameManager.getShopItemFrameRecipe().getKey())
        : plugin.getClassManager().getRecipesUtils().contains(player, playerItemFrameManager.getShopItemFrameRecipe().getKey());

        // Uses the same hasMethod check as above and runs before the branches below, which still
        // call removeRecipe for this player afterwards.
        if (!plugin.getClassManager().hasMethod()) {
            plugin.getClassManager().getRecipesUtils().removePlayer(player);
        }

        // Both branches perform the same removal: when enabled it always runs, and when disabled
        // only if the player had the recipe. That leaves the recipe for enableRecipe to grant
        // again on the next join.
        if ((boolean) settings.getConfigValue("player_item_frame.recipe.enabled", Boolean.class)) {
            if (hasDiscover) {
                player.undiscoverRecipe(playerItemFrameManager.getShopItemFrameRecipe().getKey());
            } else {
                plugin.getClassManager().getRecipesUtils().displayRecipe(player, playerItemFrameManager.getShopItemFrameRecipe().getKey(), false);
            }
            if (!hasMethod) {
                plugin.getClassManager().getRecipesUtils().removeRecipe(player, playerItemFrameManager.getShopItemFrameRecipe().getKey());
            }
        } else if (hasRecipe) {
            if (hasDiscover) {
                player.undiscoverRecipe(playerItemFrameManager.getShopItemFrameRecipe().getKey());
            } else {
                plugin.getClassManager().getRecipesUtils().displayRecipe(player, playerItemFrameManager.getShopItemFrameRecipe().getKey(), false);
            }
            if (!hasMethod) {
                plugin.getClassManager().getRecipesUtils().removeRecipe(player, playerItemFrameManager.getShopItemFrameRecipe().getKey());
            }
        }
    }
}
