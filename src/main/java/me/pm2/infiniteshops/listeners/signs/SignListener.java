/*
 * Turns configured sign identifiers into working sign shops and then guards those shops. Client
 * sign-edit packets are caught through ProtocolLib and raised again on the main thread as
 * SignChangeEvent. There the first line is matched to a sign definition, and parseAndCreate checks
 * the typed lines for that shop type, builds a SignShop, links a container behind a wall sign,
 * stores the result in the sign's data through NBTUtils and returns the lines to display. A later
 * right-click with an item completes a shop that was created with "blank" material. Block breaks
 * and explosions are filtered for shop signs and their neighbours, and breaking can require a chat
 * "confirm", with the pending sign kept in the shared SignLoad manager.
 */
package me.pm2.infiniteshops.listeners.signs;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.BlockPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.shops.enums.SignType;
import me.pm2.infiniteshops.shops.sign.SignConfiguration;
import me.pm2.infiniteshops.shops.sign.SignLoad;
import me.pm2.infiniteshops.shops.sign.SignShop;
import me.pm2.infiniteshops.shops.sign.SignUtils;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.MaterialUtils;
import me.pm2.infiniteshops.utils.SoundUtils;
import me.pm2.infiniteshops.utils.builder.Parser;
import me.pm2.infiniteshops.utils.enchant.EnchantParser;
import me.pm2.infiniteshops.utils.managers.CompatibilityUtils;
import me.pm2.infiniteshops.utils.managers.Eval;
import me.pm2.infiniteshops.utils.managers.LocationUtils;
import me.pm2.infiniteshops.utils.managers.NBTUtils;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.jetbrains.annotations.Nullable;

/**
 * The constructor registers a packet listener for every instance, so two instances would both
 * relay each sign edit. The Bukkit handlers below run only after the instance is registered with
 * the plugin manager.
 */
public class SignListener implements Listener {

    /**
     * The plugin instance, used as the scheduler owner for main-thread tasks and as the source of
     * the protocol manager and the display-entity helper that spawns items and removes holograms.
     */
    private final InfiniteShops infiniteShops;
    /**
     * Reads and writes the shop data kept on sign blocks and containers: the shop flag, the
     * definition identifier, the serialized SignShop, the stored line templates and the "needs
     * material" and "needs item" flags.
     */
    private final NBTUtils nbtUtils;
    /**
     * Holds a SignLoad, not a SignConfiguration. It supplies the definition map keyed by
     * identifier, the placeholder texts, the display offsets, the material-splitting and
     * confirmation settings, the message channel, and each player's pending break confirmation.
     */
    private final SignLoad signConfiguration;

    /**
     * Both helpers are assigned before receivePacket runs. The packet callback itself touches only
     * infiniteShops, which is already set at that point.
     */
    public SignListener(InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;
        nbtUtils = infiniteShops.getNbtUtils();
        // The manager comes from the static plugin instance, not from the constructor argument;
        // both are expected to be the same loaded plugin.
        signConfiguration = InfiniteShops.getInstance().getManager(SignLoad.class);
        // Registration happens once per construction, and the listener stays attached to the
        // protocol manager for as long as it keeps the listener.
        receivePacket();
    }

    /**
     * Completes a shop whose material or item was left as "blank" at creation. On a right-click
     * with something in hand, the held item's type is written into every stored line that contains
     * "blank". The material or the whole stack is then saved into the SignShop, and for container
     * shops not of a player type a display item is spawned above the container.
     */
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Clicks in the air carry no block, and getState below would fail on a null.
        if (event.getClickedBlock() == null) return;
        if (!(event.getClickedBlock().getState() instanceof Sign)) return;
        Sign sign = (Sign) event.getClickedBlock().getState();
        // Ordinary signs fall through untouched, so vanilla editing and clicking still work for
        // them.
        if (!nbtUtils.isSignShop(sign)) return;

        Player player = event.getPlayer();
        // Both stay null unless the sign is waiting for a material or item and the player holds a
        // stack. A null in either one skips the whole rewrite below.
        @Nullable String material = null;
        @Nullable List<String> signLines = null;
        List<String> newLines = new ArrayList<>();
        // The identifier written on the sign is the key into the definitions map. A sign whose
        // definition has been removed from configuration is ignored.
        SignConfiguration signConfig = signConfiguration.getSigns().get(nbtUtils.getSignIdentifier(sign));
        if (signConfig == null) return;
        ItemStack itemStack = event.getItem();
        // A shop sign without a readable SignShop is ignored as well, because every later step
        // reads or rewrites that object.
        @Nullable SignShop signShop = nbtUtils.getSignShop(sign);
        if (signShop == null) return;
        // Only right-clicks on the block go further. Left-clicks and other actions return here
        // after the lookups above.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // Lets the clicked sign be used. The setCancelled(true) call below, when a held item is
        // consumed, switches this back to DENY, because cancelling a PlayerInteractEvent denies
        // both the block and the held item.
        event.setUseInteractedBlock(Event.Result.ALLOW);
        // The permission and owner gates apply only while the sign still waits for its material or
        // item. A completed shop passes straight through with nothing changed.
        if (nbtUtils.signNeedMaterial(sign) || nbtUtils.signNeedItemStack(sign)) {
            if (signConfig.getPermission() != null) {
                if (!player.hasPermission(signConfig.getPermission())) {
                    Message.sendMessage(player, Message.NO_PERMISSION);
                    return;
                }
            }
            // Shops without an owner skip this check. On an owned shop every other player is
            // turned away silently, with no message.
            if (signShop.getOwner() != null) {
                if (!player.getUniqueId().equals(signShop.getOwner())) {
                    return;
                }
            }
            // With an empty hand nothing is recorded and the event stays uncancelled, so the sign
            // keeps waiting.
            if (itemStack != null) {
                event.setCancelled(true);
                // The enum constant name of the held type, such as DIAMOND_SWORD, and the text
                // that replaces "blank" on the sign.
                material = itemStack.getType().toString();
                signLines = nbtUtils.getSignLines(sign);
            }
        }
        // Both values are set together above, so this block runs only when a waiting sign was
        // clicked with an item in hand.
        if (material != null && signLines != null) {
            for (String s : signLines) {
                // The length test measures the whole line after substitution, not the material
                // alone. Example with splitting enabled: "64 blank" holding
                // LIGHT_BLUE_STAINED_GLASS gives 27 characters, so the replacer becomes
                // "LIGHT_GLASS", the first and last underscore parts. A short line such as "blank"
                // with DIAMOND keeps "DIAMOND".
                if (s.contains("blank")) {
                    // Place material name instead of "blank"
                    String replacer = s.replace("blank", material).length() >= 16 && signConfiguration.splitMaterialName() ?
                            (material.contains("_") ?
                                    material.split("_")[0] + "_"
                                            + material.split("_")[material.split("_").length - 1]
                                    : material) : material;
                    // Replace each material part with its configured placeholder
                    String[] split = replacer.split("_");
                    // Each underscore-separated part is looked up under "materials.<PART>". When a
                    // placeholder exists, every occurrence of that part in the replacer string is
                    // swapped for the placeholder's text, so translated names can replace raw enum
                    // words.
                    for (String string : split) {
                        if (signConfiguration.getPlaceholder("materials." + string) != null) {
                            replacer = replacer.replace(string, Objects.requireNonNull(signConfiguration.getPlaceholder("materials." + string)).toString());
                        }
                    }
                    // Only the "blank" marker in the stored line is replaced. The rest of the
                    // configured text stays as it was.
                    s = s.replace("blank", replacer);
                }
                // Lines without the marker are copied unchanged, so newLines keeps the same count
                // and order as the stored lines.
                newLines.add(s);
            }
            // Writes the rebuilt lines to the physical sign before the shop data changes, using
            // the stored templates rather than the lines currently shown.
            SignUtils.setSignLines(sign.getBlock(), newLines.toArray(new String[0]));
            // If sign needs a material
            if (nbtUtils.signNeedMaterial(sign)) {
                // Remove the need-material flag
                nbtUtils.removeMaterial(sign);
                // Set material in signShop config
                signShop.setMaterial(MaterialUtils.preventValue(material));
                // Set sign shop in sign persistent data
                nbtUtils.setSignShop(sign, signShop.toString());
                // If not player shop
                if (signShop.getContainerLocation() != null && !signConfig.getSignType().toString().contains("PLAYER")) {
                    Location location = signShop.getContainerLocation();
                    // Cloning keeps the shop's stored container location unmoved. The three
                    // configured offsets place the display relative to the container block.
                    location = location.clone().add(signConfiguration.getOffset("chest_shop_x"), signConfiguration.getOffset("chest_shop_y"), signConfiguration.getOffset("chest_shop_z"));
                    // The display stack uses the shop's configured amount, not the size of the
                    // clicked stack.
                    infiniteShops.getPlayerLookEntity().spawnItem(player, location, new ItemStack(MaterialUtils.preventValue(material), signShop.getAmount()), signShop);
                }
            } else if (nbtUtils.signNeedItemStack(sign)) {
                // Remove the need-itemstack flag
                nbtUtils.removeItemStack(sign);
                // Cloning keeps the amount change off the stack in the player's hand. The clone,
                // with all its item data, becomes the shop's traded item.
                itemStack = itemStack.clone();
                itemStack.setAmount(signShop.getAmount());
                // Set itemStack in signShop
                signShop.setItemStack(itemStack);
                // Serialized again so the stored copy holds the new item stack.
                nbtUtils.setSignShop(sign, signShop.toString());
                // If not player shop
                if (signShop.getContainerLocation() != null && !signConfig.getSignType().toString().contains("PLAYER")) {
                    Location location = signShop.getContainerLocation();
                    location = location.clone().add(signConfiguration.getOffset("chest_shop_x"), signConfiguration.getOffset("chest_shop_y"), signConfiguration.getOffset("chest_shop_z"));
                    // Uses the same cloned stack, so the display shows the shop amount and the
                    // item's own data.
                    infiniteShops.getPlayerLookEntity().spawnItem(player, location, itemStack, signShop);
                }
            }
        }

    }

    /**
     * Catches UPDATE_SIGN packets sent by clients when they finish editing a sign, at HIGHEST
     * priority. ProtocolLib delivers them off the main server thread, so the SignChangeEvent built
     * from them is fired inside a scheduled main-thread task.
     */
    private void receivePacket() {
        infiniteShops.getProtocolManager().addPacketListener(new PacketAdapter(infiniteShops, ListenerPriority.HIGHEST, PacketType.Play.Client.UPDATE_SIGN) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                // The first block position field in the packet is the sign being edited.
                BlockPosition pos = event.getPacket().getBlockPositionModifier().read(0);
                // The block is resolved in the world the player is in now.
                Block block = pos.toLocation(event.getPlayer().getWorld()).getBlock();
                // A sign out of the player's reach is left to the server, which refuses the edit.
                if (event.getPlayer().getLocation().distanceSquared(block.getLocation().add(0.5, 0.5, 0.5)) > 64) return;
                // Cancelling stops the server from handling the packet itself. For signs within
                // reach, the event fired below is the only way the edited text is applied.
                event.setCancelled(true);
                // The edited lines exactly as the client sent them, before any formatting.
                String[] lines = event.getPacket().getStringArrays().read(0);
                // When CompatibilityUtils.hasSide reports true, the event is built with the Side
                // argument and the edit is always credited to the front face. Otherwise the
                // constructor without a side is used.
                if (CompatibilityUtils.hasSide(block)) {
                    // Events and block states have to be handled on the main thread. The task runs
                    // on a later tick with the block and lines captured from the packet.
                    Bukkit.getScheduler().runTask(infiniteShops, () -> {
                        Bukkit.getServer().getPluginManager().callEvent(new SignChangeEvent(block, event.getPlayer(), lines, Side.FRONT));
                    });
                } else {
                    Bukkit.getScheduler().runTask(infiniteShops, () -> {
                        Bukkit.getServer().getPluginManager().callEvent(new SignChangeEvent(block, event.getPlayer(), lines));
                    });
                }
            }
        });
    }

    /**
     * Protects shop signs in two ways: a sign broken directly, and a non-sign block broken next to
     * shop signs, which is checked through its six face neighbours. Owners pass without checks.
     * The others meet the permission check and, when enabled, the chat confirmation flow.
     */
    @EventHandler
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        Player player = event.getPlayer();
        // Handles the case where the broken block is itself a sign.
        if (block.getState() instanceof Sign) {
            Sign sign = (Sign) block.getState();
            // If not sign shop return
            if (!nbtUtils.isSignShop(sign)) return;
            // If null return
            if (nbtUtils.getSignShop(sign) == null) return;
            // If owner, allow break
            SignShop signShop = nbtUtils.getSignShop(sign);
            // The owner breaks the sign at once, with no permission check, no confirmation and no
            // hologram removal.
            if (signShop.getOwner() != null) {
                if (event.getPlayer().getUniqueId().equals(signShop.getOwner())) {
                    return;
                }
            }
            // If null return
            String identifier = nbtUtils.getSignIdentifier(sign);
            SignConfiguration signConfig = signConfiguration.getSigns().get(identifier);
            // From here, four outcomes are possible. Missing permission cancels the break. With
            // confirmation on, the first break cancels and remembers this sign, a repeat on the
            // same sign still cancels, and a different sign replaces the pending one and cancels.
            // With confirmation off, the break goes ahead and the container hologram is removed.
            // With confirmation on, only the chat "confirm" handler removes the sign.
            if (signConfig == null) return;
            // If player not have permission
            if (signConfig.getPermission() != null && !player.hasPermission(signConfig.getPermission())) {
                // Cancel event
                event.setCancelled(true);
                // Sent message
                Message.sendMessage(player, Message.NO_PERMISSION);
                // Plays the sound configured under the "no_permission" key.
                SoundUtils.playSnd(player, "no_permission");
            } else if (signConfiguration.requireConfirmationOnBreak() && signConfiguration.hasConfirmation(player) == null) {
                // If require confirmation and contains not add
                event.setCancelled(true);
                // Add to confirm list
                signConfiguration.addConfirm(player, sign);
                // Send require to confirm
                Message.sendMessage(player, Message.CONFIRM_SIGN_SHOP_DESTROY);
            } else if (signConfiguration.requireConfirmationOnBreak() && signConfiguration.hasConfirmation(player) != null) {
                // If require confirmation and contains add
                if (Objects.equals(signConfiguration.hasConfirmation(player), sign)) {
                    // If same shop prevent to break
                    event.setCancelled(true);
                } else {
                    // Add to confirm list
                    signConfiguration.addConfirm(player, sign);
                    // Prevent to break
                    event.setCancelled(true);
                    // Send require to confirm
                    Message.sendMessage(player, Message.CONFIRM_SIGN_SHOP_DESTROY);
                }
            } else if (!signConfiguration.requireConfirmationOnBreak() && signShop.getContainerId() != null) {
                // If not require confirmation
                infiniteShops.getPlayerLookEntity().removeGlobalHologram(signShop.getContainerId());
            }
        } else {
            // Covers blocks such as walls or containers carrying shop signs. Only the six
            // face-adjacent positions are checked, and any sign found there counts, whether or not
            // it is attached to this block.
            List<Sign> signs = getSigns(block.getLocation());
            // One protected neighbour is enough to cancel the whole break, but the loop keeps
            // going so every neighbour is processed.
            boolean shouldCancel = false;
            // Keeps the confirmation prompt to a single message even when several neighbouring
            // signs each trigger it. addConfirm is still called for each of those signs in turn.
            boolean messageSent = false;
            for (Sign sign : signs) {
                // If not sign shop skip
                if (!nbtUtils.isSignShop(sign)) continue;
                // If null skip
                if (nbtUtils.getSignShop(sign) == null) continue;
                // If owner, allow break
                SignShop signShop = nbtUtils.getSignShop(sign);
                // A neighbour owned by the breaker adds nothing to the cancel decision and the
                // loop moves on to the next sign.
                if (signShop.getOwner() != null) {
                    if (event.getPlayer().getUniqueId().equals(signShop.getOwner())) {
                        continue;
                    }
                }
                // If null skip
                String identifier = nbtUtils.getSignIdentifier(sign);
                // A neighbour whose definition is missing from configuration does not block the
                // break.
                SignConfiguration signConfig = signConfiguration.getSigns().get(identifier);
                if (signConfig == null) continue;
                // If player not have permission
                if (signConfig.getPermission() != null && !player.hasPermission(signConfig.getPermission())) {
                    // Cancel event
                    shouldCancel = true;
                    // Sent message
                    Message.sendMessage(player, Message.NO_PERMISSION);
                    // Each neighbour the player lacks permission for sends its own message and
                    // sound, so two such signs produce the message twice.
                    SoundUtils.playSnd(player, "no_permission");
                } else if (signConfiguration.requireConfirmationOnBreak() && signConfiguration.hasConfirmation(player) == null) {
                    // If require confirmation and contains not add
                    shouldCancel = true;
                    // Add to confirm list
                    signConfiguration.addConfirm(player, sign);
                    // Send require to confirm
                    if (!messageSent) {
                        // Sent only for the first neighbour that needs confirmation during this
                        // break.
                        Message.sendMessage(player, Message.CONFIRM_SIGN_SHOP_DESTROY);
                        // Later neighbours in the same break skip the prompt.
                        messageSent = true;
                    }
                } else if (signConfiguration.requireConfirmationOnBreak() && signConfiguration.hasConfirmation(player) != null) {
                    // If require confirmation and contains add
                    if (Objects.equals(signConfiguration.hasConfirmation(player), sign)) {
                        // If same shop prevent to break
                        shouldCancel = true;
                    } else {
                        // Add to confirm list
                        signConfiguration.addConfirm(player, sign);
                        // Prevent to break
                        shouldCancel = true;
                        // Send require to confirm
                        if (!messageSent) {
                            // Shares the flag with the branch above, so both prompt paths together
                            // send at most one message.
                            Message.sendMessage(player, Message.CONFIRM_SIGN_SHOP_DESTROY);
                            messageSent = true;
                        }
                    }
                }
            }
            // The break is cancelled once, after every neighbour is checked. In this path no
            // hologram is removed when the break goes ahead.
            if (shouldCancel) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Returns the signs in the six face-adjacent positions, checked in the order +z, -z, +x, -x,
     * +y, -y. The list is empty when none is found.
     */
    private List<Sign> getSigns(Location block) {
        List<Sign> signs = new ArrayList<>();
        // Each position is tested first and then fetched again, so the list holds only non-null
        // signs.
        if (checkAndAdd(block, 0, 0, 1) != null)
            signs.add(checkAndAdd(block, 0, 0, 1));
        if (checkAndAdd(block, 0, 0, -1) != null)
            signs.add(checkAndAdd(block, 0, 0, -1));
        if (checkAndAdd(block, 1, 0, 0) != null)
            signs.add(checkAndAdd(block, 1, 0, 0));
        if (checkAndAdd(block, -1, 0, 0) != null)
            signs.add(checkAndAdd(block, -1, 0, 0));
        if (checkAndAdd(block, 0, 1, 0) != null)
            signs.add(checkAndAdd(block, 0, 1, 0));
        if (checkAndAdd(block, 0, -1, 0) != null)
            signs.add(checkAndAdd(block, 0, -1, 0));
        // The caller's location is never changed here, because checkAndAdd works on clones.
        return signs;
    }

    /**
     * The check is on the end of the type name. OAK_SIGN, OAK_WALL_SIGN, OAK_HANGING_SIGN and
     * OAK_WALL_HANGING_SIGN all match, while blocks that merely contain "SIGN" elsewhere in the
     * name do not. The location is cloned before the offset, so the caller's location stays put.
     */
    private @Nullable Sign checkAndAdd(Location location, int x, int y, int z) {
        if (location.clone().add(x, y, z).getBlock().getType().toString().endsWith("SIGN")) {
            // A matching type is cast to the Sign block state. It returns null when the type does
            // not match.
            return (Sign) location.clone().add(x, y, z).getBlock().getState();
        }
        return null;
    }

    /**
     * Completes a break confirmation. The chat event can arrive off the main thread, so only the
     * checks and the cancel happen here, and removing the sign is scheduled on the main thread.
     */
    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        // With confirmation switched off, chat is never intercepted.
        if (!signConfiguration.requireConfirmationOnBreak()) return;
        Player player = event.getPlayer();
        // Players without a pending sign chat normally, even when they type "confirm".
        if (signConfiguration.hasConfirmation(player) == null) return;
        // Only the exact word matches, ignoring case, so "confirm please" is sent as normal chat
        // and the sign stays pending.
        if (!event.getMessage().equalsIgnoreCase("confirm")) return;
        // Cancelling keeps the "confirm" message out of public chat.
        event.setCancelled(true);
        // Block changes and hologram removal run on the main thread on a later tick.
        Bukkit.getScheduler().runTask(infiniteShops, () -> {
            // If not contains return
            if (signConfiguration.hasConfirmation(player) == null) return;
            // A sign already gone, now air, ends the task and leaves the pending entry in place.
            if (Objects.requireNonNull(signConfiguration.hasConfirmation(player)).getBlock().getType() == Material.AIR) return;
            // Get sign shop
            SignShop signShop = nbtUtils.getSignShop(signConfiguration.hasConfirmation(player));
            // Assertions run only when the JVM is started with them enabled, so this line does
            // nothing in a normal server run.
            assert signShop != null;
            // Remove hologram
            if (signShop.getContainerId() != null)
                infiniteShops.getPlayerLookEntity().removeGlobalHologram(signShop.getContainerId());
            // Destroy sign
            Objects.requireNonNull(signConfiguration.hasConfirmation(player)).getBlock().setType(Material.AIR);
            // Remove from confirm list
            signConfiguration.removeConfirm(player);
        });
    }

    /**
     * Filters block explosions such as beds or respawn anchors. A shop sign caught in the blast is
     * kept, and so is any block, sign or not, with a shop sign on one of its faces, together with
     * that neighbouring sign.
     */
    @EventHandler
    public void onBlockExplode(BlockExplodeEvent event) {
        // Collected separately, because removing from the event's list while iterating it would
        // throw ConcurrentModificationException.
        List<Block> toRemove = new ArrayList<>();
        for (Block b : event.blockList()) {
            // The test here is "contains SIGN", looser than the suffix test used by checkAndAdd.
            if (b.getType().toString().contains("SIGN")) {
                Sign sign = (Sign) b.getState();
                if (nbtUtils.isSignShop(sign)) {
                    toRemove.add(b);
                    // sign.getBlock() is b again, so the list gets a duplicate entry, which has no
                    // effect on removeAll.
                    toRemove.add(sign.getBlock());
                } else {
                    // A plain sign is kept when it touches a shop sign, and the shop sign is
                    // listed for keeping too.
                    List<Sign> signs = getSigns(b.getLocation());
                    boolean shouldRemove = false;
                    for (Sign isSign : signs) {
                        if (nbtUtils.isSignShop(isSign)) {
                            toRemove.add(isSign.getBlock());
                            shouldRemove = true;
                        }
                    }
                    if (shouldRemove) {
                        toRemove.add(b);
                    }
                }
            } else {
                // For non-sign blocks, the blast keeps the block only when a shop sign sits on one
                // of its faces.
                List<Sign> signs = getSigns(b.getLocation());
                boolean shouldRemove = false;
                for (Sign sign : signs) {
                    if (nbtUtils.isSignShop(sign)) {
                        // Shop signs not in the blast list are added as well. removeAll ignores
                        // entries it cannot find.
                        toRemove.add(sign.getBlock());
                        shouldRemove = true;
                    }
                }
                if (shouldRemove) {
                    toRemove.add(b);
                }
            }
        }
        // Whatever stays in the list is destroyed by the explosion, so everything collected here
        // survives.
        event.blockList().removeAll(toRemove);
    }

    /**
     * The same filter for entity explosions such as creepers and primed TNT, which raise
     * EntityExplodeEvent instead of BlockExplodeEvent.
     */
    @EventHandler
    public void onEntityExplode(EntityExplodeEvent event) {
        // Collected apart from the live list for the same iteration reason as in the block
        // explosion handler.
        List<Block> toRemove = new ArrayList<>();
        for (Block b : event.blockList()) {
            if (b.getType().toString().contains("SIGN")) {
                Sign sign = (Sign) b.getState();
                if (nbtUtils.isSignShop(sign)) {
                    // Adds b and then its own block again, which is harmless for removeAll.
                    toRemove.add(b);
                    toRemove.add(sign.getBlock());
                } else {
                    // A non-shop sign is protected only through a shop sign among its face
                    // neighbours.
                    List<Sign> signs = getSigns(b.getLocation());
                    boolean shouldRemove = false;
                    for (Sign isSign : signs) {
                        if (nbtUtils.isSignShop(isSign)) {
                            toRemove.add(isSign.getBlock());
                            shouldRemove = true;
                        }
                    }
                    if (shouldRemove) {
                        toRemove.add(b);
                    }
                }
            } else {
                // Any non-sign block touching a shop sign is kept so the sign stays supported.
                List<Sign> signs = getSigns(b.getLocation());
                boolean shouldRemove = false;
                for (Sign sign : signs) {
                    if (nbtUtils.isSignShop(sign)) {
                        toRemove.add(sign.getBlock());
                        shouldRemove = true;
                    }
                }
                if (shouldRemove) {
                    toRemove.add(b);
                }
            }
        }
        // Removing from the event's list is what spares these blocks from the blast.
        event.blockList().removeAll(toRemove);
    }

    /**
     * Turns a freshly written sign into a shop when its first line matches a definition's
     * identifier, ignoring case. It runs for edits relayed by the packet listener and for any
     * other SignChangeEvent. Signs that are already shops cannot be edited again.
     */
    @EventHandler
    public void onSignChange(SignChangeEvent event) {
        // Events for non-sign blocks are ignored before the cast to Sign.
        if (!event.getBlock().getType().toString().contains("SIGN")) return;
        Sign sign = (Sign) event.getBlock().getState();
        if (nbtUtils.isSignShop(sign)) {
            // Cancelling blocks text edits on an existing shop, which would otherwise overwrite
            // its rendered lines.
            event.setCancelled(true);
            return;
        }
        // Without the manager there are no definitions to match against.
        if (signConfiguration == null) return;
        Map<String, SignConfiguration> signs = signConfiguration.getSigns();
        boolean found = false;
        @Nullable String line;
        // The event may report a null first line. Null ends handling, so the sign keeps whatever
        // text the server applies.
        line = (event.getLine(0) != null) ? event.getLine(0) : null;
        if (line == null) return;
        @Nullable String key = null;
        // The found flag makes the first match in the map's iteration order win. The map key is
        // stored on the sign as the identifier, not the typed text.
        for (Map.Entry<String, SignConfiguration> values : signs.entrySet()) {
            if (!found && line.equalsIgnoreCase(values.getValue().getIdentifier())) {
                found = true;
                nbtUtils.setSignIdentifier(sign, values.getKey());
                key = values.getKey();
            }
        }
        // Text that names no definition is written back as an ordinary sign.
        if (!found) {
            // Ordinary text is written through SignUtils because the relayed packet was cancelled.
            SignUtils.setSignLines(event.getBlock(), event.getLines());
        } else {
            if (key != null) {
                List<String> signLines = signs.get(key).getSignLines();
                SignType signType = signs.get(key).getSignType();
                // Returns either the rendered shop lines, the configured message lines, the
                // template lines or the typed lines, depending on the outcome and the message
                // channel.
                List<String> parser = parseAndCreate(event.getPlayer(), sign, signType, signLines, event.getLines(), key);
                // Un-cancelling makes the server apply the lines set below, even if another
                // listener cancelled the event earlier.
                event.setCancelled(false);
                for (int i = 0; i < parser.size(); i++) {
                    // Each returned line is colour-formatted into the event, in order from the
                    // top.
                    event.setLine(i, ColorUtils.format(parser.get(i)));
                }
                // Stores the unformatted result on the block first.
                SignUtils.setSignLines(event.getBlock(), parser.toArray(new String[0]));
            }
            // Runs after the loop, so event.getLines() now holds the formatted lines. This write
            // comes after the one just above.
            SignUtils.setSignLines(event.getBlock(), event.getLines());
        }
    }

    // Extracts the token right after a marker like "s:" up to the next space, if present
    private static @Nullable String extractPriceToken(String line, String prefix) {
        // Uses the first occurrence of the prefix. Example: in "b:10 s:5", the prefix "s:" starts
        // at 5 with no space after it, so the token is "5". The prefix "b:" starts at 0 and the
        // next space is at 4, so the token is "10".
        int start = line.indexOf(prefix);
        if (start < 0) return null;
        // The search for a space starts at the prefix, so a space earlier in the line does not cut
        // the token.
        int end = line.indexOf(' ', start);
        String token = end < 0 ? line.substring(start + prefix.length()) : line.substring(start + prefix.length(), end);
        // "s:" with nothing after it, or "s:" followed by a space, yields null, which callers
        // treat as a missing price.
        return token.isEmpty() ? null : token;
    }

    /**
     * Checks the typed lines for one sign type, collects the "%name%" values, builds and links a
     * SignShop, stores it on the sign and decides which lines the sign shows. The two-slot
     * shouldReturn array carries the outcome: slot 0 marks failure and slot 1 holds the
     * placeholder object to display. Typed lines are paired with template lines by index.
     */
    @SuppressWarnings("deprecation")
    private List<String> parseAndCreate(Player player, Sign sign, SignType signType, List<String> signLines, String[] line, String identifier) {
        // Slot 0 is read through Boolean.parseBoolean(String.valueOf(...)), so null counts as no
        // failure. Slot 1 holds the configured placeholder, used as a message, or null when
        // nothing needs saying.
        Object[] shouldReturn = new Object[2];
        // Filled only when the shop is completed without a pending message, or with the message
        // lines on the SIGN channel.
        List<String> returnValue = new ArrayList<>();
        // Keys are the "%name%" tokens. Values are typed strings, EcoType constants, Integers,
        // Booleans or whatever Eval.scanNumber returned.
        Map<String, Object> placeholdersValues = new HashMap<>();
        SignConfiguration signConfig = signConfiguration.getSigns().get(identifier);
        // Missing permission only sets the failure slot and a message. Each loop below then skips
        // its lines while slot 0 is true.
        if (signConfig.getPermission() != null) {
            if (!player.hasPermission(signConfig.getPermission())) {
                shouldReturn[0] = true;
                shouldReturn[1] = signConfiguration.getPlaceholder("no-permission");
                SoundUtils.playSnd(player, "no_permission");
            }
        }
        // Each case runs a per-line loop that reads the typed line whose index matches a template
        // line containing a token, and then a containsAll check that lists the values the type
        // needs.
        switch (signType) {
            // Needs a material, a sell price, a buy price and an eco type.
            case ADMIN_SHOP:
                // If is admin shop check if the value contains sellPrice and buyPrice
                for (int i = 0; i < signLines.size(); i++) {
                    // After the first failure the remaining lines are skipped, so the first bad
                    // line decides the message.
                    if (Boolean.parseBoolean(String.valueOf(shouldReturn[0]))) continue;
                    // A template line holding "s:%sellPrice%" requires "s:" somewhere on the
                    // matching typed line. Without it the sell price is invalid.
                    if (signLines.get(i).contains("s:%sellPrice%") && !line[i].contains("s:")) {
                        shouldReturn[0] = true;
                        shouldReturn[1] = signConfiguration.getPlaceholder("invalid-sell-price");
                        continue;
                    } else if (signLines.get(i).contains("s:%sellPrice%") && line[i].contains("s:")) {
                        //check if the sell price is valid
                        String sellPriceToken = extractPriceToken(line[i], "s:");
                        if (sellPriceToken == null) {
                            shouldReturn[0] = true;
                            shouldReturn[1] = signConfiguration.getPlaceholder("invalid-sell-price");
                            continue;
                        } else {
                            placeholdersValues.put("%sellPrice%", sellPriceToken);
                        }
                    }
                    // The whole typed line must name an EcoType constant once upper-cased. AND, OR
                    // and ITEM exist but are refused for signs.
                    if (signLines.get(i).contains("%ecoType%")) {
                        //check if the eco type is valid
                        EcoType ecoType;
                        try {
                            // valueOf throws IllegalArgumentException for any name that is not a
                            // constant, which the catch turns into the invalid-eco-type message.
                            ecoType = EcoType.valueOf(line[i].toUpperCase());
                        } catch (IllegalArgumentException e) {
                            shouldReturn[0] = true;
                            shouldReturn[1] = signConfiguration.getPlaceholder("invalid-eco-type");
                            continue;
                        }
                        if (ecoType == EcoType.AND || ecoType == EcoType.OR || ecoType == EcoType.ITEM) {
                            shouldReturn[0] = true;
                            shouldReturn[1] = signConfiguration.getPlaceholder("unsupported-eco-type");
                            continue;
                        }
                        placeholdersValues.put("%ecoType%", ecoType);
                    }
                    // With a space, the second word is checked as the material. Example: "64
                    // DIAMOND" checks DIAMOND. A line containing "blank" is accepted with the
                    // right-click-material prompt instead of an error.
                    if (signLines.get(i).contains("%material%") && line[i].contains(" ")) {
                        //check if the material is valid
                        try {
                            Material.valueOf(line[i].split(" ")[1].toUpperCase());
                        } catch (IllegalArgumentException e) {
                            if (!line[i].contains("blank")) {
                                shouldReturn[0] = true;
                                shouldReturn[1] = signConfiguration.getPlaceholder("invalid-material");
                                continue;
                            } else {
                                // Clears slot 0 so the shop can still be created, and prompts the
                                // player to right-click with the material later.
                                shouldReturn[0] = false;
                                shouldReturn[1] = signConfiguration.getPlaceholder("right-click-material");
                            }
                        }
                        // Long lines are shortened when splitting is enabled. Example: "64
                        // light_blue_wool" is 18 characters, so it becomes "64 LIGHT_WOOL",
                        // keeping the first and last underscore parts. The stored value keeps the
                        // leading amount word.
                        if (line[i].length() > 16 && signConfiguration.splitMaterialName()) {
                            placeholdersValues.put("%material%", line[i].contains("_") ?
                                    line[i].split("_")[0].toUpperCase() + "_"
                                            + line[i].split("_")[line[i].split("_").length - 1].toUpperCase()
                                    : line[i].toUpperCase());
                        } else {
                            // A short line is stored upper-cased. Any line containing "blank"
                            // stores just "blank", which later leaves the shop's material null.
                            placeholdersValues.put("%material%", line[i].contains("blank") ? "blank" : line[i].toUpperCase());
                        }
                    } else if (signLines.get(i).contains("%material%") && !line[i].contains(" ")) {
                        //check if the material is valid
                        try {
                            // Without a space, the whole line is checked as the material name.
                            Material.valueOf(line[i].toUpperCase());
                        } catch (IllegalArgumentException e) {
                            if (!line[i].contains("blank")) {
                                shouldReturn[0] = true;
                                shouldReturn[1] = signConfiguration.getPlaceholder("invalid-material");
                                continue;
                            } else {
                                shouldReturn[0] = false;
                                shouldReturn[1] = signConfiguration.getPlaceholder("right-click-material");
                            }
                        }
                        if (line[i].length() > 16 && signConfiguration.splitMaterialName()) {
                            placeholdersValues.put("%material%", line[i].contains("_") ?
                                    line[i].split("_")[0].toUpperCase() + "_"
                                            + line[i].split("_")[line[i].split("_").length - 1].toUpperCase()
                                    : line[i].toUpperCase());
                        } else {
                            placeholdersValues.put("%material%", line[i].contains("blank") ? "blank" : line[i].toUpperCase());
                        }
                    }
                    // A typed line without "*" records no amount. Rendered lines later show "1" in
                    // place of a missing %amount%.
                    if (signLines.get(i).contains("%amount%") && !line[i].contains("*")) {
                        shouldReturn[0] = false;
                    } else if (signLines.get(i).contains("%amount%") && line[i].contains("*")) {
                        //take the amount
                        String toSplit = line[i].substring(0, line[i].indexOf("*"));
                        placeholdersValues.put("%amount%", toSplit);
                    }
                    // No continue follows here. The failure slot stops the loop at the next line
                    // instead.
                    if (signLines.get(i).contains("b:%buyPrice%") && !line[i].contains("b:")) {
                        shouldReturn[0] = true;
                        shouldReturn[1] = signConfiguration.getPlaceholder("invalid-buy-price");
                    } else if (signLines.get(i).contains("b:%buyPrice%") && line[i].contains("b:")) {
                        //check if the buy price is valid
                        String buyPriceToken = extractPriceToken(line[i], "b:");
                        if (buyPriceToken == null) {
                            shouldReturn[0] = true;
                            shouldReturn[1] = signConfiguration.getPlaceholder("invalid-buy-price");
                            continue;
                        } else {
                            placeholdersValues.put("%buyPrice%", buyPriceToken);
                        }
                    }
                }
                // containsAll answers whether every listed key was collected, and which keys are
                // missing.
                Object[] containsAll = containsAll(placeholdersValues, "%material%", "%sellPrice%", "%buyPrice%", "%ecoType%");
                // When anything is missing, the player is told the sign type, the required values
                // and the missing ones. Each replacement is passed as "key;value".
                if (!Boolean.parseBoolean(String.valueOf(containsAll[0]))) {
                    shouldReturn[0] = true;
                    Message.sendMessage(player, Message.ADD_VALUES_SIGN,
                            "%signType%;" + signType,
                            "%values%;" + containsAll[1],
                            "%missing%;" + containsAll[2]);
                }
                // Breaks out to the shared container and shop-building code after the switch.
                break;
            // The same steps as ADMIN_SHOP with only a sell price. A buy price is neither read nor
            // required.
            case ADMIN_SELL:
                // If is admin shop check if the value contains sellPrice
                for (int i = 0; i < signLines.size(); i++) {
                    // The first failure ends the line checks for this type.
                    if (Boolean.parseBoolean(String.valueOf(shouldReturn[0]))) continue;
                    if (signLines.get(i).contains("s:%sellPrice%") && !line[i].contains("s:")) {
                        shouldReturn[0] = true;
                        shouldReturn[1] = signConfiguration.getPlaceholder("invalid-sell-price");
                        continue;
                    } else if (signLines.get(i).contains("s:%sellPrice%") && line[i].contains("s:")) {
                        //check if the sell price is valid
                        String sellPriceToken = extractPriceToken(line[i], "s:");
                        if (sellPriceToken == null) {
                            shouldReturn[0] = true;
                            shouldReturn[1] = signConfiguration.getPlaceholder("invalid-sell-price");
                            continue;
                        } else {
                            placeholdersValues.put("%sellPrice%", sellPriceToken);
                        }
                    }
                    if (signLines.get(i).contains("%ecoType%")) {
                        //check if the eco type is valid
                        EcoType ecoType;
                        try {
                            // The eco type line accepts the same constants as the admin shop.
                            ecoType = EcoType.valueOf(line[i].toUpperCase());
                        } catch (IllegalArgumentException e) {
                            shouldReturn[0] = true;
                            shouldReturn[1] = signConfiguration.getPlaceholder("invalid-eco-type");
                            continue;
                        }
                        if (ecoType == EcoType.AND || ecoType == EcoType.OR || ecoType == EcoType.ITEM) {
                            shouldReturn[0] = true;
                            shouldReturn[1] = signConfiguration.getPlaceholder("unsupported-eco-type");
                            continue;
                        }
                        placeholdersValues.put("%ecoType%", ecoType);
                    }
                    if (signLines.get(i).contains("%material%") && line[i].contains(" ")) {
                        //check if the material is valid
                        try {
                            // For "<amount> <material>" lines, only the second word is validated.
                            Material.valueOf(line[i].split(" ")[1].toUpperCase());
                        } catch (IllegalArgumentException e) {
                            if (!line[i].contains("blank")) {
                                shouldReturn[0] = true;
                                shouldReturn[1] = signConfiguration.getPlaceholder("invalid-material");
                                continue;
                            } else {
                                shouldReturn[0] = false;
                                shouldReturn[1] = signConfiguration.getPlaceholder("right-click-material");
                            }
                        }
                        // The same shortening of long underscore names, controlled by the split
                        // setting.
                        if (line[i].length() > 16 && signConfiguration.splitMaterialName()) {
                            placeholdersValues.put("%material%", line[i].contains("_") ?
                                    line[i].split("_")[0].toUpperCase() + "_"
                                            + line[i].split("_")[line[i].split("_").length - 1].toUpperCase()
                                    : line[i].toUpperCase());
                        } else {
                            placeholdersValues.put("%material%", line[i].contains("blank") ? "blank" : line[i].toUpperCase());
                        }
                    } else if (signLines.get(i).contains("%material%") && !line[i].contains(" ")) {
                        //check if the material is valid
                        try {
                            // A bare material name is validated as a whole.
                            Material.valueOf(line[i].toUpperCase());
                        } catch (IllegalArgumentException e) {
                            if (!line[i].contains("blank")) {
                                shouldReturn[0] = true;
                                shouldReturn[1] = signConfiguration.getPlaceholder("invalid-material");
                                continue;
                            } else {
                                shouldReturn[0] = false;
                                shouldReturn[1] = signConfiguration.getPlaceholder("right-click-material");
                            }
                        }
                        if (line[i].length() > 16 && signConfiguration.splitMaterialName()) {
                            placeholdersValues.put("%material%", line[i].contains("_") ?
                                    line[i].split("_")[0].toUpperCase() + "_"
                                            + line[i].split("_")[line[i].split("_").length - 1].toUpperCase()
                                    : line[i].toUpperCase());
                        } else {
                            placeholdersValues.put("%material%", line[i].contains("blank") ? "blank" : line[i].toUpperCase());
                        }
                    }
                    if (signLines.get(i).contains("%amount%") && !line[i].contains("*")) {
                        shouldReturn[0] = false;
                    } else if (signLines.get(i).contains("%amount%") && line[i].contains("*")) {
                        //take the amount
                        String toSplit = line[i].substring(0, line[i].indexOf("*"));
                        placeholdersValues.put("%amount%", toSplit);
                    }
                }
                // Requires material, sell price and eco type.
                containsAll = containsAll(placeholdersValues, "%material%", "%sellPrice%", "%ecoType%");
                if (!Boolean.parseBoolean(String.valueOf(containsAll[0]))) {
                    shouldReturn[0] = true;
                    Message.sendMessage(player, Message.ADD_VALUES_SIGN,
                            "%signType%;" + signType,
                            "%values%;" + containsAll[1],
                            "%missing%;" + containsAll[2]);
                }
                // Ends the sell-only type.
                break;
            // The same steps with only a buy price. Sell text is neither read nor required.
            case ADMIN_BUY:
                for (int i = 0; i < signLines.size(); i++) {
                    if (Boolean.parseBoolean(String.valueOf(shouldReturn[0]))) continue;
                    // A missing "b:" marks failure without a continue. The next iteration's check
                    // stops the loop.
                    if (signLines.get(i).contains("b:%buyPrice%") && !line[i].contains("b:")) {
                        shouldReturn[0] = true;
                        shouldReturn[1] = signConfiguration.getPlaceholder("invalid-buy-price");
                    } else if (signLines.get(i).contains("b:%buyPrice%") && line[i].contains("b:")) {
                        //check if the buy price is valid
                        String buyPriceToken = extractPriceToken(line[i], "b:");
                        if (buyPriceToken == null) {
                            shouldReturn[0] = true;
                            shouldReturn[1] = signConfiguration.getPlaceholder("invalid-buy-price");
                            continue;
                        } else {
                            placeholdersValues.put("%buyPrice%", buyPriceToken);
                        }
                    }
                    if (signLines.get(i).contains("%ecoType%")) {
                        //check if the eco type is valid
                        EcoType ecoType;
                        try {
                            // Eco type validation matches the other admin types.
                            ecoType = EcoType.valueOf(line[i].toUpperCase());
                        } catch (IllegalArgumentException e) {
                            shouldReturn[0] = true;
                            shouldReturn[1] = signConfiguration.getPlaceholder("invalid-eco-type");
                            continue;
                        }
                        if (ecoType == EcoType.AND || ecoType == EcoType.OR || ecoType == EcoType.ITEM) {
                            shouldReturn[0] = true;
                            shouldReturn[1] = signConfiguration.getPlaceholder("unsupported-eco-type");
                            continue;
                        }
                        placeholdersValues.put("%ecoType%", ecoType);
                    }
                    if (signLines.get(i).contains("%material%") && line[i].contains(" ")) {
                        //check if the material is valid
                        try {
                            // The same "<amount> <material>" handling.
                            Material.valueOf(line[i].split(" ")[1].toUpperCase());
                        } catch (IllegalArgumentException e) {
                            if (!line[i].contains("blank")) {
                                shouldReturn[0] = true;
                                shouldReturn[1] = signConfiguration.getPlaceholder("invalid-material");
                                continue;
                            } else {
                                shouldReturn[0] = false;
                                shouldReturn[1] = signConfiguration.getPlaceholder("right-click-material");
                            }
                        }
                        if (line[i].length() > 16 && signConfiguration.splitMaterialName()) {
                            placeholdersValues.put("%material%", line[i].contains("_") ?
                                    line[i].split("_")[0].toUpperCase() + "_"
                                            + line[i].split("_")[line[i].split("_").length - 1].toUpperCase()
                                    : line[i].toUpperCase());
                        } else {
                            placeholdersValues.put("%material%", line[i].contains("blank") ? "blank" : line[i].toUpperCase());
                        }
                    } else if (signLines.get(i).contains("%material%") && !line[i].contains(" ")) {
                        //check if the material is valid
                        try {
                            // The same bare-name handling.
                            Material.valueOf(line[i].toUpperCase());
                        } catch (IllegalArgumentException e) {
                            if (!line[i].contains("blank")) {
                                shouldReturn[0] = true;
                                shouldReturn[1] = signConfiguration.getPlaceholder("invalid-material");
                                continue;
                            } else {
                                shouldReturn[0] = false;
                                shouldReturn[1] = signConfiguration.getPlaceholder("right-click-material");
                            }
                        }
                        if (line[i].length() > 16 && signConfiguration.splitMaterialName()) {
                            placeholdersValues.put("%material%", line[i].contains("_") ?
                                    line[i].split("_")[0].toUpperCase() + "_"
                                            + line[i].split("_")[line[i].split("_").length - 1].toUpperCase()
                                    : line[i].toUpperCase());
                        } else {
                            placeholdersValues.put("%material%", line[i].contains("blank") ? "blank" : line[i].toUpperCase());
                        }
                    }
                    if (signLines.get(i).contains("%amount%") && !line[i].contains("*")) {
                        shouldReturn[0] = false;
                    } else if (signLines.get(i).contains("%amount%") && line[i].contains("*")) {
                        //take the amount
                        String toSplit = line[i].substring(0, line[i].indexOf("*"));
                        placeholdersValues.put("%amount%", toSplit);
                    }
                }
                // Requires material, buy price and eco type.
                containsAll = containsAll(placeholdersValues, "%material%", "%buyPrice%", "%ecoType%");
                if (!Boolean.parseBoolean(String.valueOf(containsAll[0]))) {
                    shouldReturn[0] = true;
                    Message.sendMessage(player, Message.ADD_VALUES_SIGN,
                            "%signType%;" + signType,
                            "%values%;" + containsAll[1],
                            "%missing%;" + containsAll[2]);
                }
                break;
            // Command signs need an executor, either "player" or "console", and a display line. A
            // buy price and an eco type are read when the template has them but are not required.
            case COMMAND:
                for (int i = 0; i < signLines.size(); i++) {
                    if (Boolean.parseBoolean(String.valueOf(shouldReturn[0]))) continue;
                    // Buy price handling follows the admin buy type.
                    if (signLines.get(i).contains("b:%buyPrice%") && !line[i].contains("b:")) {
                        shouldReturn[0] = true;
                        shouldReturn[1] = signConfiguration.getPlaceholder("invalid-buy-price");
                    } else if (signLines.get(i).contains("b:%buyPrice%") && line[i].contains("b:")) {
                        //check if the buy price is valid
                        String buyPriceToken = extractPriceToken(line[i], "b:");
                        if (buyPriceToken == null) {
                            shouldReturn[0] = true;
                            shouldReturn[1] = signConfiguration.getPlaceholder("invalid-buy-price");
                            continue;
                        } else {
                            placeholdersValues.put("%buyPrice%", buyPriceToken);
                        }
                    }
                    if (signLines.get(i).contains("%ecoType%")) {
                        //check if the eco type is valid
                        EcoType ecoType;
                        try {
                            // Eco type handling follows the admin types.
                            ecoType = EcoType.valueOf(line[i].toUpperCase());
                        } catch (IllegalArgumentException e) {
                            shouldReturn[0] = true;
                            shouldReturn[1] = signConfiguration.getPlaceholder("invalid-eco-type");
                            continue;
                        }
                        if (ecoType == EcoType.AND || ecoType == EcoType.OR || ecoType == EcoType.ITEM) {
                            shouldReturn[0] = true;
                            shouldReturn[1] = signConfiguration.getPlaceholder("unsupported-eco-type");
                            continue;
                        }
                        placeholdersValues.put("%ecoType%", ecoType);
                    }
                    // When one template line holds both tokens, the first word of the typed line
                    // is the executor and the rest is the display text. Example: "console Heal me"
                    // gives executor "console" and display "Heal me".
                    if (signLines.get(i).contains("%executor%") && signLines.get(i).contains("%display_line%")) {
                        String[] split = line[i].split(" ");
                        // %executor%
                        String executor = split[0];
                        // Any other first word fails with the invalid-executor message, ignoring
                        // case.
                        if (!executor.equalsIgnoreCase("player") && !executor.equalsIgnoreCase("console")) {
                            shouldReturn[0] = true;
                            shouldReturn[1] = signConfiguration.getPlaceholder("invalid-executor");
                        } else {
                            placeholdersValues.put("%executor%", executor);
                            // %display_line%
                            StringBuilder displayLine = new StringBuilder();
                            // Rejoins the words after the executor with single spaces to form the
                            // display line.
                            for (int j = 1; j < split.length; j++) {
                                displayLine.append(split[j]);
                                if (j < split.length - 1) {
                                    displayLine.append(" ");
                                }
                            }
                            placeholdersValues.put("%display_line%", displayLine.toString());
                        }
                    } else if (signLines.get(i).contains("%executor%") && !signLines.get(i).contains("%display_line%")) {
                        // %executor%
                        String executor = line[i];
                        if (!executor.equalsIgnoreCase("player") && !executor.equalsIgnoreCase("console")) {
                            shouldReturn[0] = true;
                            shouldReturn[1] = signConfiguration.getPlaceholder("invalid-executor");
                        } else {
                            placeholdersValues.put("%executor%", executor);
                        }
                    } else if (!signLines.get(i).contains("%executor%") && signLines.get(i).contains("%display_line%")) {
                        // A display-only line is stored exactly as typed.
                        placeholdersValues.put("%display_line%", line[i]);
                    }
                }
                // Only the executor and display line are required for commands.
                containsAll = containsAll(placeholdersValues, "%executor%", "%display_line%");
                if (!Boolean.parseBoolean(String.valueOf(containsAll[0]))) {
                    shouldReturn[0] = true;
                    Message.sendMessage(player, Message.ADD_VALUES_SIGN,
                            "%signType%;" + signType,
                            "%values%;" + containsAll[1],
                            "%missing%;" + containsAll[2]);
                }
                break;
            // Free signs need only a material. The material can be typed, left "blank", or
            // replaced by an %item% line that asks for a held item later.
            case FREE:
                for (int i = 0; i < signLines.size(); i++) {
                    if (Boolean.parseBoolean(String.valueOf(shouldReturn[0]))) continue;
                    // The same "<amount> <material>" rule as the admin types.
                    if (signLines.get(i).contains("%material%") && line[i].contains(" ")) {
                        //check if the material is valid
                        try {
                            Material.valueOf(line[i].split(" ")[1].toUpperCase());
                        } catch (IllegalArgumentException e) {
                            if (!line[i].contains("blank")) {
                                shouldReturn[0] = true;
                                shouldReturn[1] = signConfiguration.getPlaceholder("invalid-material");
                                continue;
                            } else {
                                shouldReturn[0] = false;
                                shouldReturn[1] = signConfiguration.getPlaceholder("right-click-material");
                            }
                        }
                        if (line[i].length() > 16 && signConfiguration.splitMaterialName()) {
                            placeholdersValues.put("%material%", line[i].contains("_") ?
                                    line[i].split("_")[0].toUpperCase() + "_"
                                            + line[i].split("_")[line[i].split("_").length - 1].toUpperCase()
                                    : line[i].toUpperCase());
                        } else {
                            placeholdersValues.put("%material%", line[i].contains("blank") ? "blank" : line[i].toUpperCase());
                        }
                    } else if (signLines.get(i).contains("%material%") && !line[i].contains(" ")) {
                        //check if the material is valid
                        try {
                            // A bare name is checked as a whole.
                            Material.valueOf(line[i].toUpperCase());
                        } catch (IllegalArgumentException e) {
                            if (!line[i].contains("blank")) {
                                shouldReturn[0] = true;
                                shouldReturn[1] = signConfiguration.getPlaceholder("invalid-material");
                                continue;
                            } else {
                                shouldReturn[0] = false;
                                shouldReturn[1] = signConfiguration.getPlaceholder("right-click-material");
                            }
                        }
                        if (line[i].length() > 16 && signConfiguration.splitMaterialName()) {
                            placeholdersValues.put("%material%", line[i].contains("_") ?
                                    line[i].split("_")[0].toUpperCase() + "_"
                                            + line[i].split("_")[line[i].split("_").length - 1].toUpperCase()
                                    : line[i].toUpperCase());
                        } else {
                            placeholdersValues.put("%material%", line[i].contains("blank") ? "blank" : line[i].toUpperCase());
                        }
                    }
                    // An empty typed line gives 3 rows. Otherwise the first value Eval.scanNumber
                    // returns is cast to int and raised to at least 1. Example: "0" becomes 1.
                    if (signLines.get(i).contains("%rows%")) {
                        if (!line[i].equalsIgnoreCase("")) {
                            placeholdersValues.put("%rows%", Math.max(1, (int) Eval.scanNumber(line[i], "int")[0]));
                        } else {
                            placeholdersValues.put("%rows%", 3);
                        }
                    }
                    // An %item% template marks both item and material as "blank". This satisfies
                    // the material requirement and prompts for a right-click with an item. The
                    // %item% key later sets the sign's item flag.
                    if (signLines.get(i).contains("%item%")) {
                        shouldReturn[0] = false;
                        shouldReturn[1] = signConfiguration.getPlaceholder("right-click-itemstack");
                        placeholdersValues.put("%item%", "blank");
                        placeholdersValues.put("%material%", "blank");
                    }
                }
                // Only %material% is required. An %item% line also fills it.
                containsAll = containsAll(placeholdersValues, "%material%");
                if (!Boolean.parseBoolean(String.valueOf(containsAll[0]))) {
                    shouldReturn[0] = true;
                    Message.sendMessage(player, Message.ADD_VALUES_SIGN,
                            "%signType%;" + signType,
                            "%values%;" + containsAll[1],
                            "%missing%;" + containsAll[2]);
                }
                break;
            // Enchant signs need an enchantment and a positive level. The eco type, the
            // illegal-item flag and the buy price are read when the template has them.
            case ENCHANT:
                for (int i = 0; i < signLines.size(); i++) {
                    if (Boolean.parseBoolean(String.valueOf(shouldReturn[0]))) continue;
                    if (signLines.get(i).contains("%enchantment%")) {
                        // The first word of the typed line is looked up with
                        // EnchantParser.getEnchant. The typed name is stored under %enchantment%,
                        // and the key path of the enchantment's NamespacedKey under %enchant%.
                        if (EnchantParser.getEnchant(line[i].contains(" ") ? line[i].split(" ")[0] : line[i]) != null) {
                            placeholdersValues.put("%enchantment%", line[i].contains(" ") ? line[i].split(" ")[0] : line[i]);
                            placeholdersValues.put("%enchant%", EnchantParser.getEnchant(line[i].contains(" ") ? line[i].split(" ")[0] : line[i]).getKey().getKey());
                        } else {
                            shouldReturn[0] = true;
                            shouldReturn[1] = signConfiguration.getPlaceholder("invalid-enchantment");
                            continue;
                        }
                    }
                    if (signLines.get(i).contains("%level%")) {
                        // The level is the second word when a space is present, otherwise the
                        // whole line. Example: "sharpness 5" gives 5. Zero or a negative number
                        // fails.
                        int level = (int) Eval.scanNumber(line[i].contains(" ") ? line[i].split(" ")[1] : line[i], "int")[0];
                        if (level <= 0) {
                            shouldReturn[0] = true;
                            shouldReturn[1] = signConfiguration.getPlaceholder("invalid-level-enchantment");
                            continue;
                        }
                        // Stores the value Eval.scanNumber returns for the level. It is cast to
                        // int when copied into the shop.
                        placeholdersValues.put("%level%", Eval.scanNumber(line[i].contains(" ") ? line[i].split(" ")[1] : line[i], "int")[0]);
                    }
                    // When one line holds both tokens and has a space, the first word is the
                    // illegal-item flag and the second word is the eco type. Example: "true EXP"
                    // gives true and EXP.
                    if (signLines.get(i).contains("%allow_enchant_illegal_itemstack%") && signLines.get(i).contains("%ecoType%")) {
                        if (line[i].contains(" ")) {
                            // Only "true", ignoring case, counts as true. Anything else records
                            // false.
                            placeholdersValues.put("%allow_enchant_illegal_itemstack%",
                                    line[i].contains(" ") ? line[i].split(" ")[0].equalsIgnoreCase("true") : line[i].equalsIgnoreCase("true"));
                            //check if the eco type is valid
                            EcoType ecoType;
                            try {
                                // With a space, the second word is the eco type. It must be a
                                // constant other than AND, OR or ITEM.
                                ecoType = EcoType.valueOf(line[i].contains(" ") ? line[i].split(" ")[1].toUpperCase() : line[i].toUpperCase());
                            } catch (IllegalArgumentException e) {
                                shouldReturn[0] = true;
                                shouldReturn[1] = signConfiguration.getPlaceholder("invalid-eco-type");
                                continue;
                            }
                            if (ecoType == EcoType.AND || ecoType == EcoType.OR || ecoType == EcoType.ITEM) {
                                shouldReturn[0] = true;
                                shouldReturn[1] = signConfiguration.getPlaceholder("unsupported-eco-type");
                                continue;
                            }
                            placeholdersValues.put("%ecoType%", ecoType);
                        } else {
                            //check if the eco type is valid
                            EcoType ecoType;
                            // Without a space, the whole line is read as the eco type and no
                            // illegal-item flag is recorded.
                            try {
                                ecoType = EcoType.valueOf(line[i].contains(" ") ? line[i].split(" ")[1].toUpperCase() : line[i].toUpperCase());
                            } catch (IllegalArgumentException e) {
                                shouldReturn[0] = true;
                                shouldReturn[1] = signConfiguration.getPlaceholder("invalid-eco-type");
                                continue;
                            }
                            if (ecoType == EcoType.AND || ecoType == EcoType.OR || ecoType == EcoType.ITEM) {
                                shouldReturn[0] = true;
                                shouldReturn[1] = signConfiguration.getPlaceholder("unsupported-eco-type");
                                continue;
                            }
                            placeholdersValues.put("%ecoType%", ecoType);
                        }
                    } else if (signLines.get(i).contains("%allow_enchant_illegal_itemstack%") && !signLines.get(i).contains("%ecoType%")) {
                        // A flag-only line reads its first word. Only "true", ignoring case,
                        // enables it.
                        placeholdersValues.put("%allow_enchant_illegal_itemstack%", line[i].contains(" ") ? line[i].split(" ")[0].equalsIgnoreCase("true") : line[i].equalsIgnoreCase("true"));
                    }
                    // Buy price handling follows the other types. A missing price here has no
                    // continue before the loop ends.
                    if (signLines.get(i).contains("b:%buyPrice%") && !line[i].contains("b:")) {
                        shouldReturn[0] = true;
                        shouldReturn[1] = signConfiguration.getPlaceholder("invalid-buy-price");
                    } else if (signLines.get(i).contains("b:%buyPrice%") && line[i].contains("b:")) {
                        //check if the buy price is valid
                        String buyPriceToken = extractPriceToken(line[i], "b:");
                        if (buyPriceToken == null) {
                            shouldReturn[0] = true;
                            shouldReturn[1] = signConfiguration.getPlaceholder("invalid-buy-price");
                        } else {
                            placeholdersValues.put("%buyPrice%", buyPriceToken);
                        }
                    }
                }
                // Only the enchantment and level are required. The eco type and buy price are
                // checked only where the template includes them.
                containsAll = containsAll(placeholdersValues, "%enchantment%", "%level%");
                if (!Boolean.parseBoolean(String.valueOf(containsAll[0]))) {
                    shouldReturn[0] = true;
                    Message.sendMessage(player, Message.ADD_VALUES_SIGN,
                            "%signType%;" + signType,
                            "%values%;" + containsAll[1],
                            "%missing%;" + containsAll[2]);
                }
                break;
            // Player shops need a sell price, a buy price and an eco type. The owner's name is
            // added, and the container check after the switch decides whether a player type can
            // exist at all.
            case PLAYER_SHOP:
                for (int i = 0; i < signLines.size(); i++) {
                    if (Boolean.parseBoolean(String.valueOf(shouldReturn[0]))) continue;
                    if (signLines.get(i).contains("%amount%")) {
                        // The amount is the first value Eval.scanNumber returns for the typed
                        // line, with no "*" marker needed.
                        placeholdersValues.put("%amount%", Eval.scanNumber(line[i], "int")[0]);
                    }
                    if (signLines.get(i).contains("s:%sellPrice%") && !line[i].contains("s:")) {
                        shouldReturn[0] = true;
                        shouldReturn[1] = signConfiguration.getPlaceholder("invalid-sell-price");
                        continue;
                    } else if (signLines.get(i).contains("s:%sellPrice%") && line[i].contains("s:")) {
                        //check if the sell price is valid
                        String sellPriceToken = extractPriceToken(line[i], "s:");
                        if (sellPriceToken == null) {
                            shouldReturn[0] = true;
                            shouldReturn[1] = signConfiguration.getPlaceholder("invalid-sell-price");
                            continue;
                        } else {
                            placeholdersValues.put("%sellPrice%", sellPriceToken);
                        }
                    }
                    if (signLines.get(i).contains("%ecoType%")) {
                        //check if the eco type is valid
                        EcoType ecoType;
                        try {
                            // Eco type validation follows the other types.
                            ecoType = EcoType.valueOf(line[i].toUpperCase());
                        } catch (IllegalArgumentException e) {
                            shouldReturn[0] = true;
                            shouldReturn[1] = signConfiguration.getPlaceholder("invalid-eco-type");
                            continue;
                        }
                        if (ecoType == EcoType.AND || ecoType == EcoType.OR || ecoType == EcoType.ITEM) {
                            shouldReturn[0] = true;
                            shouldReturn[1] = signConfiguration.getPlaceholder("unsupported-eco-type");
                            continue;
                        }
                        placeholdersValues.put("%ecoType%", ecoType);
                    }
                    if (signLines.get(i).contains("b:%buyPrice%") && !line[i].contains("b:")) {
                        shouldReturn[0] = true;
                        shouldReturn[1] = signConfiguration.getPlaceholder("invalid-buy-price");
                    } else if (signLines.get(i).contains("b:%buyPrice%") && line[i].contains("b:")) {
                        //check if the buy price is valid
                        String buyPriceToken = extractPriceToken(line[i], "b:");
                        if (buyPriceToken == null) {
                            shouldReturn[0] = true;
                            shouldReturn[1] = signConfiguration.getPlaceholder("invalid-buy-price");
                            continue;
                        } else {
                            placeholdersValues.put("%buyPrice%", buyPriceToken);
                        }
                    }
                }
                // The creator's name fills %owner% on the rendered lines.
                placeholdersValues.put("%owner%", player.getName());
                // Both slots are overwritten here, whatever the loop set, so the player is
                // prompted to right-click a material. Only the containsAll check below and the
                // container check after the switch can mark this result as failed.
                shouldReturn[0] = false;
                shouldReturn[1] = signConfiguration.getPlaceholder("right-click-material");
                // Requires sell price, buy price and eco type.
                containsAll = containsAll(placeholdersValues, "%sellPrice%", "%buyPrice%", "%ecoType%");
                if (!Boolean.parseBoolean(String.valueOf(containsAll[0]))) {
                    shouldReturn[0] = true;
                    Message.sendMessage(player, Message.ADD_VALUES_SIGN,
                            "%signType%;" + signType,
                            "%values%;" + containsAll[1],
                            "%missing%;" + containsAll[2]);
                }
                break;
            // Like the player shop, but with a buy price only.
            case PLAYER_BUY:
                for (int i = 0; i < signLines.size(); i++) {
                    if (Boolean.parseBoolean(String.valueOf(shouldReturn[0]))) continue;
                    if (signLines.get(i).contains("%amount%")) {
                        // The amount comes from the typed line through Eval.scanNumber.
                        placeholdersValues.put("%amount%", Eval.scanNumber(line[i], "int")[0]);
                    }
                    if (signLines.get(i).contains("%ecoType%")) {
                        //check if the eco type is valid
                        EcoType ecoType;
                        try {
                            // Eco type validation follows the other types.
                            ecoType = EcoType.valueOf(line[i].toUpperCase());
                        } catch (IllegalArgumentException e) {
                            shouldReturn[0] = true;
                            shouldReturn[1] = signConfiguration.getPlaceholder("invalid-eco-type");
                            continue;
                        }
                        if (ecoType == EcoType.AND || ecoType == EcoType.OR || ecoType == EcoType.ITEM) {
                            shouldReturn[0] = true;
                            shouldReturn[1] = signConfiguration.getPlaceholder("unsupported-eco-type");
                            continue;
                        }
                        placeholdersValues.put("%ecoType%", ecoType);
                    }
                    if (signLines.get(i).contains("b:%buyPrice%") && !line[i].contains("b:")) {
                        shouldReturn[0] = true;
                        shouldReturn[1] = signConfiguration.getPlaceholder("invalid-buy-price");
                    } else if (signLines.get(i).contains("b:%buyPrice%") && line[i].contains("b:")) {
                        //check if the buy price is valid
                        String buyPriceToken = extractPriceToken(line[i], "b:");
                        if (buyPriceToken == null) {
                            shouldReturn[0] = true;
                            shouldReturn[1] = signConfiguration.getPlaceholder("invalid-buy-price");
                        } else {
                            placeholdersValues.put("%buyPrice%", buyPriceToken);
                        }
                    }
                }
                // Adds the owner's name and then sets the right-click-material prompt, replacing
                // whatever the loop set.
                placeholdersValues.put("%owner%", player.getName());
                shouldReturn[0] = false;
                shouldReturn[1] = signConfiguration.getPlaceholder("right-click-material");
                // Requires the buy price and eco type.
                containsAll = containsAll(placeholdersValues, "%buyPrice%", "%ecoType%");
                if (!Boolean.parseBoolean(String.valueOf(containsAll[0]))) {
                    shouldReturn[0] = true;
                    Message.sendMessage(player, Message.ADD_VALUES_SIGN,
                            "%signType%;" + signType,
                            "%values%;" + containsAll[1],
                            "%missing%;" + containsAll[2]);
                }
                break;
            // Like the player shop, but with a sell price only.
            case PLAYER_SELL:
                for (int i = 0; i < signLines.size(); i++) {
                    if (Boolean.parseBoolean(String.valueOf(shouldReturn[0]))) continue;
                    if (signLines.get(i).contains("%amount%")) {
                        // The amount comes from the typed line through Eval.scanNumber.
                        placeholdersValues.put("%amount%", Eval.scanNumber(line[i], "int")[0]);
                    }
                    if (signLines.get(i).contains("s:%sellPrice%") && !line[i].contains("s:")) {
                        shouldReturn[0] = true;
                        shouldReturn[1] = signConfiguration.getPlaceholder("invalid-sell-price");
                        continue;
                    } else if (signLines.get(i).contains("s:%sellPrice%") && line[i].contains("s:")) {
                        //check if the sell price is valid
                        String sellPriceToken = extractPriceToken(line[i], "s:");
                        if (sellPriceToken == null) {
                            shouldReturn[0] = true;
                            shouldReturn[1] = signConfiguration.getPlaceholder("invalid-sell-price");
                            continue;
                        } else {
                            placeholdersValues.put("%sellPrice%", sellPriceToken);
                        }
                    }
                    if (signLines.get(i).contains("%ecoType%")) {
                        //check if the eco type is valid
                        EcoType ecoType;
                        try {
                            // Eco type validation follows the other types.
                            ecoType = EcoType.valueOf(line[i].toUpperCase());
                        } catch (IllegalArgumentException e) {
                            shouldReturn[0] = true;
                            shouldReturn[1] = signConfiguration.getPlaceholder("invalid-eco-type");
                            continue;
                        }
                        if (ecoType == EcoType.AND || ecoType == EcoType.OR || ecoType == EcoType.ITEM) {
                            shouldReturn[0] = true;
                            shouldReturn[1] = signConfiguration.getPlaceholder("unsupported-eco-type");
                            continue;
                        }

                        placeholdersValues.put("%ecoType%", ecoType);
                    }
                }
                // The same owner and prompt handling as the other player types, replacing the
                // loop's slots.
                placeholdersValues.put("%owner%", player.getName());
                shouldReturn[0] = false;
                shouldReturn[1] = signConfiguration.getPlaceholder("right-click-material");
                // Requires the sell price and eco type.
                containsAll = containsAll(placeholdersValues, "%sellPrice%", "%ecoType%");
                if (!Boolean.parseBoolean(String.valueOf(containsAll[0]))) {
                    shouldReturn[0] = true;
                    Message.sendMessage(player, Message.ADD_VALUES_SIGN,
                            "%signType%;" + signType,
                            "%values%;" + containsAll[1],
                            "%missing%;" + containsAll[2]);
                }
                break;
        }
        // A new shop object is built for each creation attempt. Values from the switch are copied
        // into it below.
        SignShop signShop = new SignShop();
        boolean isContainer = false;
        @Nullable Location containerLocation = null;
        // Only wall-mounted signs, whose type name contains WALL, look for a container. Standing
        // signs leave isContainer false.
        if (sign.getType().toString().contains("WALL")) {
            if (sign.getType().toString().contains("HANGING")) {
                // Block data text has the form
                // "minecraft:oak_wall_hanging_sign[facing=north,waterlogged=false]". It is split
                // on commas, the part containing "facing" is found, and the text after "=" is
                // upper-cased into a BlockFace, giving NORTH here.
                String hangingBlockData = sign.getBlockData().getAsString();
                String[] hangingFacing = hangingBlockData.split(",");
                int hangingWhere = 0;
                for (int i = 0; i < hangingFacing.length; i++) {
                    if (hangingFacing[i].contains("facing")) {
                        hangingWhere = i;
                    }
                }
                BlockFace hangingBlockFace = BlockFace.valueOf(hangingFacing[hangingWhere].split("=")[1].toUpperCase());
                // A hanging wall sign's container lies sideways, 90 degrees from the wall-sign
                // mapping: WEST gives z+1, EAST z-1, SOUTH x-1 and NORTH x+1.
                switch (hangingBlockFace) {
                    case WEST:
                        containerLocation = sign.getLocation().clone().add(0, 0, 1);
                        break;
                    case EAST:
                        containerLocation = sign.getLocation().clone().add(0, 0, -1);
                        break;
                    case SOUTH:
                        containerLocation = sign.getLocation().clone().add(-1, 0, 0);
                        break;
                    case NORTH:
                        containerLocation = sign.getLocation().clone().add(1, 0, 0);
                        break;
                }
                // Only block states that are Containers count as a container. Chests, barrels and
                // hoppers qualify.
                if (containerLocation.getBlock().getState() instanceof Container) {
                    isContainer = true;
                }
            } else {
                // The same facing lookup for ordinary wall signs.
                String blockData = sign.getBlockData().getAsString();
                String[] facing = blockData.split(",");
                int where = 0;
                for (int i = 0; i < facing.length; i++) {
                    if (facing[i].contains("facing")) {
                        where = i;
                    }
                }
                BlockFace blockFace = BlockFace.valueOf(facing[where].split("=")[1].toUpperCase());
                // An ordinary wall sign uses the block behind it, opposite its facing. A sign
                // facing NORTH points at z-1, so its container is at z+1.
                switch (blockFace) {
                    case WEST:
                        containerLocation = sign.getLocation().clone().add(1, 0, 0);
                        break;
                    case EAST:
                        containerLocation = sign.getLocation().clone().add(-1, 0, 0);
                        break;
                    case SOUTH:
                        containerLocation = sign.getLocation().clone().add(0, 0, -1);
                        break;
                    case NORTH:
                        containerLocation = sign.getLocation().clone().add(0, 0, 1);
                        break;
                }
                // The block behind the sign must have a Container state to be linked.
                if (containerLocation.getBlock().getState() instanceof Container) {
                    isContainer = true;
                }
            }
        }
        // Ender chests are never linked as shop containers.
        if (isContainer && containerLocation.getBlock().getType() == Material.ENDER_CHEST) {
            isContainer = false;
        }
        // Player shop types need a real container behind them. Without one the result fails with
        // the invalid-container message.
        if (!isContainer && signType.toString().contains("PLAYER")) {
            shouldReturn[0] = true;
            shouldReturn[1] = signConfiguration.getPlaceholder("invalid-container");
        } else if (isContainer && signType.toString().contains("PLAYER")) {
            // Player shops get the owner and the container link. isChest is true when the type
            // name contains CHEST, such as CHEST or TRAPPED_CHEST. The container is tagged with
            // the shop's container id and the sign's location string.
            signShop.setContainerLocation(containerLocation);
            signShop.setOwner(player);
            signShop.setIsChest(containerLocation.getBlock().getType().toString().contains("CHEST"));
            nbtUtils.addChestShop((Container) containerLocation.getBlock().getState(), signShop.getContainerId());
            nbtUtils.addChestShopSign((Container) containerLocation.getBlock().getState(), LocationUtils.locToString(sign.getLocation()));
        } else if (isContainer) {
            signShop.setContainerLocation(containerLocation);
            signShop.setIsChest(containerLocation.getBlock().getType().toString().contains("CHEST"));
            nbtUtils.addChestShop((Container) containerLocation.getBlock().getState(), signShop.getContainerId());
            nbtUtils.addChestShopSign((Container) containerLocation.getBlock().getState(), LocationUtils.locToString(sign.getLocation()));
        }
        // Copies each collected value into the typed field of the SignShop. The HashMap gives no
        // iteration order, so each key is handled on its own.
        if (!placeholdersValues.isEmpty()) {
            @Nullable String buyPriceLevel = null;
            @Nullable String sellPriceLevel = null;
            for (Map.Entry<String, Object> values : placeholdersValues.entrySet()) {
                if (values.getKey().equalsIgnoreCase("%buyPrice%")) {
                    // The first element Eval.scanNumber returns becomes the buy price.
                    signShop.setBuyPrice(
                            (double) Eval.scanNumber(
                            String.valueOf(values.getValue()),
                            "double"
                    )[0]);
                    // When the second element is present, meaning its string form is not "null",
                    // it is kept as the price suffix. Only "l", ignoring case, later marks
                    // level-based EXP pricing.
                    if (!String.valueOf(
                            Eval.scanNumber(String.valueOf(values.getValue()),
                                    "double")[1]).equalsIgnoreCase("null")
                    ) {
                        buyPriceLevel = String.valueOf(
                                Eval.scanNumber(String.valueOf(values.getValue()),
                                        "double")[1]);
                    }
                }
                // The sell price follows the same two-element reading as the buy price.
                if (values.getKey().equalsIgnoreCase("%sellPrice%")) {
                    signShop.setSellPrice(
                            (double) Eval.scanNumber(
                                    String.valueOf(values.getValue()),
                                    "double"
                            )[0]);
                    if (!String.valueOf(
                            Eval.scanNumber(String.valueOf(values.getValue()),
                                    "double")[1]).equalsIgnoreCase("null")
                    ) {
                        sellPriceLevel = String.valueOf(
                                Eval.scanNumber(String.valueOf(values.getValue()),
                                        "double")[1]);
                    }
                }
                // The material is re-read from the typed line of the last template line containing
                // %material%, upper-cased. For "64 DIAMOND" the second word is used. A stored
                // "blank" leaves the material null until the right-click fills it.
                if (values.getKey().equalsIgnoreCase("%material%")) {
                    String materialName = values.getValue().toString();
                    for (int i = 0; i < signLines.size(); i++) {
                        if (signLines.get(i).contains("%material%")) {
                            materialName = line[i].toUpperCase();
                        }
                    }
                    if (values.getValue().toString().contains("blank")) {
                        signShop.setMaterial(null);
                    } else {
                        if (materialName.contains(" ")) {
                            signShop.setMaterial(Material.valueOf(materialName.split(" ")[1]));
                        } else {
                            signShop.setMaterial(Material.valueOf(materialName));
                        }
                    }
                }
                // The value is an EcoType placed in the map by the switch. Its name turns back
                // into the constant.
                if (values.getKey().equalsIgnoreCase("%ecoType%")) {
                    signShop.setEcoType(EcoType.valueOf(values.getValue().toString()));
                }
                // The amount goes through Eval.scanNumber again, because it can be a String such
                // as "16" or a number returned earlier.
                if (values.getKey().equalsIgnoreCase("%amount%")) {
                    signShop.setAmount((int) Eval.scanNumber(values.getValue().toString(), "int")[0]);
                }
                if (values.getKey().equalsIgnoreCase("%executor%")) {
                    signShop.setCommandExecutor(values.getValue().toString());
                }
                if (values.getKey().equalsIgnoreCase("%display_line%")) {
                    signShop.setDisplayLine(values.getValue().toString());
                }
                if (values.getKey().equalsIgnoreCase("%rows%")) {
                    // Rows are always stored as Integer, 3 or the raised minimum, so the cast
                    // holds.
                    signShop.setRows((int) values.getValue());
                }
                // The %item% key sets the sign's "needs item" flag, which the right-click handler
                // then checks.
                if (values.getKey().equalsIgnoreCase("%item%")) {
                    nbtUtils.addSetItem(sign);
                }

                // The stored enchantment key path is resolved back to an enchantment.
                if (values.getKey().equalsIgnoreCase("%enchant%")) {
                    signShop.setEnchantment(EnchantParser.getEnchant(values.getValue().toString()));
                }

                if (values.getKey().equalsIgnoreCase("%level%")) {
                    signShop.setEnchantmentLevel((int) values.getValue());
                }
                if (values.getKey().equalsIgnoreCase("%allow_enchant_illegal_itemstack%")) {
                    signShop.setAllowEnchantIllegalItemstack(Boolean.parseBoolean(values.getValue().toString()));
                }
            }
            // For EXP shops, the price suffixes decide level versus points. A single price uses
            // its own suffix. With both prices, both must be "l". With neither, points are used.
            // Example: buy "l" and sell "l" gives levels; buy "l" and no sell suffix also gives
            // levels.
            if (signShop.getEcoType() == EcoType.EXP) {
                if (buyPriceLevel == null && sellPriceLevel != null) {
                    signShop.setIsLevel(sellPriceLevel.equalsIgnoreCase("l"));
                } else if (buyPriceLevel != null && sellPriceLevel == null) {
                    signShop.setIsLevel(buyPriceLevel.equalsIgnoreCase("l"));
                } else if (buyPriceLevel != null) {
                    signShop.setIsLevel(buyPriceLevel.equalsIgnoreCase("l") && buyPriceLevel.equalsIgnoreCase(sellPriceLevel));
                } else {
                    signShop.setIsLevel(false);
                }
            }
        }
        // Success means slot 0 is not true. Slot 1 then picks the path: a pending message stores
        // the shop as waiting and shows the message lines, while no message completes the shop and
        // returns rendered lines.
        if (!Boolean.parseBoolean(String.valueOf(shouldReturn[0]))) {
            // Any non-null message object other than the literal text "true" parses as false. So
            // this path runs whenever a prompt such as right-click-material is set.
            if (shouldReturn[1] != null && !Boolean.parseBoolean(String.valueOf(shouldReturn[1]))) {
                // Stores the shop and flags the sign as waiting for a material. The rendered lines
                // are stored for the right-click handler to fill in.
                nbtUtils.setSignShop(sign, signShop.toString());
                nbtUtils.addSetMaterial(sign);
                List<String> values = new ArrayList<>();
                // Container shops use the chest-shop template lines, and other shops use the
                // processed sign lines.
                List<String> parsedLines = isContainer ? signConfig.getChestShopLines() : signConfig.getProcessedSignLines();
                parsedLines.forEach(s -> {
                    if (s.contains("%ecoType%")) {
                        // For EXP, the configured level or points prefix is put before the token,
                        // picked by isLevel, and Parser.parseEcoType then fills the token.
                        if (placeholdersValues.get("%ecoType%").toString().equalsIgnoreCase("EXP")) {
                            s = s.replace("%ecoType%",
                                    signShop.isLevel() ?
                                            (signConfiguration.getPlaceholder("exp_price.level") != null ?
                                                    signConfiguration.getPlaceholder("exp_price.level").toString() + "%ecoType%"
                                                    : "%ecoType%")
                                            : (signConfiguration.getPlaceholder("exp_price.points") != null ?
                                            signConfiguration.getPlaceholder("exp_price.points").toString() + "%ecoType%"
                                            : "%ecoType%"));
                        }
                        s = Parser.parseEcoType(EcoType.valueOf(String.valueOf(placeholdersValues.get("%ecoType%"))), s, true);
                    }
                    if (s.contains("%buyPrice%")) {
                        // Prices are formatted for display. EXP prices drop their decimals.
                        s = s.replace("%buyPrice%",
                                formatDouble((double) Eval.scanNumber(placeholdersValues.get("%buyPrice%").toString(), "double")[0],
                                        placeholdersValues.get("%ecoType%") != null && placeholdersValues.get("%ecoType%").toString().equalsIgnoreCase("EXP"))
                        );
                    }
                    if (s.contains("%sellPrice%")) {
                        s = s.replace("%sellPrice%",
                                formatDouble((double) Eval.scanNumber(placeholdersValues.get("%sellPrice%").toString(), "double")[0],
                                        placeholdersValues.get("%ecoType%") != null && placeholdersValues.get("%ecoType%").toString().equalsIgnoreCase("EXP"))
                        );
                    }
                    // Matches tokens such as %amount%: a percent sign, characters that are neither
                    // percent nor whitespace, and a closing percent sign.
                    String regex = "%[^%\\s]+%";
                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(s);
                    while (matcher.find()) {
                        // A missing amount is shown as 1.
                        if (matcher.group().equalsIgnoreCase("%amount%")) {
                            if (placeholdersValues.get(matcher.group()) == null) {
                                s = s.replace(matcher.group(), "1");
                            }
                        }
                        // When a material is known, the words and underscore parts of the line are
                        // translated through the "materials.<PART>" placeholders before the token
                        // itself is replaced.
                        if (matcher.group().equalsIgnoreCase("%material%")) {
                            if (placeholdersValues.get(matcher.group()) != null) {
                                if (s.contains(" ") && s.contains("_")) {
                                    String[] split1 = s.split(" ");
                                    for (String string : split1) {
                                        String[] subSplit = string.split("_");
                                        for (String subString : subSplit) {
                                            if (signConfiguration.getPlaceholder("materials." + subString.toUpperCase()) != null) {
                                                s = s.replace(subString, Objects.requireNonNull(
                                                        signConfiguration.getPlaceholder("materials." + subString.toUpperCase())).toString());
                                            }
                                        }
                                    }
                                } else if (s.contains(" ") && !s.contains("_")) {
                                    String[] split1 = s.split(" ");
                                    for (String string : split1) {
                                        if (signConfiguration.getPlaceholder("materials." + string.toUpperCase()) != null) {
                                            s = s.replace(string, signConfiguration.getPlaceholder("materials." + string.toUpperCase()).toString());
                                        }
                                    }
                                } else if (!s.contains(" ") && s.contains("_")) {
                                    String[] split1 = s.split("_");
                                    for (String string : split1) {
                                        if (signConfiguration.getPlaceholder("materials." + string.toUpperCase()) != null) {
                                            s = s.replace(string, signConfiguration.getPlaceholder("materials." + string.toUpperCase()).toString());
                                        }
                                    }
                                }
                            }
                        }
                        // Every other token is replaced by its collected value or removed, so no
                        // raw token is left on the sign.
                        if (placeholdersValues.get(matcher.group()) != null) {
                            s = s.replace(matcher.group(), String.valueOf(placeholdersValues.get(matcher.group())));
                        } else {
                            s = s.replace(matcher.group(), "");
                        }
                    }
                    // Lines of 16 or more characters that contain "_" keep only the first and last
                    // underscore parts. Example: "64 LIGHT_BLUE_WOOL" becomes "64 LIGHT_WOOL".
                    if (s.length() >= 16 && s.contains("_")) {
                        s = s.split("_")[0] + "_" + s.split("_")[s.split("_").length - 1];
                    }
                    values.add(s);
                });
                // These lines become the stored templates that the right-click handler fills with
                // the held material.
                nbtUtils.addLines(sign, values);
                // The prompt's placeholder is returned as the sign text, so the prompt stays shown
                // until the shop is completed.
                return (List<String>) shouldReturn[1];
            } else {
                // The shop is stored without any waiting flag, because no prompt is pending.
                nbtUtils.setSignShop(sign, signShop.toString());
                // The same template choice as above: chest-shop lines when a container is linked.
                List<String> parsedLines = isContainer ? signConfig.getChestShopLines() : signConfig.getProcessedSignLines();
                parsedLines.forEach(s -> {
                    if (s.contains("%ecoType%")) {
                        // Applies the same EXP level or points prefix before parseEcoType.
                        if (placeholdersValues.get("%ecoType%").toString().equalsIgnoreCase("EXP")) {
                            s = s.replace("%ecoType%",
                                    signShop.isLevel() ?
                                            (signConfiguration.getPlaceholder("exp_price.level") != null ?
                                                    signConfiguration.getPlaceholder("exp_price.level").toString() + "%ecoType%"
                                                    : "%ecoType%")
                                            : (signConfiguration.getPlaceholder("exp_price.points") != null ?
                                            signConfiguration.getPlaceholder("exp_price.points").toString() + "%ecoType%"
                                            : "%ecoType%"));
                        }
                        s = Parser.parseEcoType(EcoType.valueOf(String.valueOf(placeholdersValues.get("%ecoType%"))), s, true);
                    }
                    if (s.contains("%buyPrice%")) {
                        // The buy price is formatted as in the waiting path.
                        s = s.replace("%buyPrice%",
                                formatDouble((double) Eval.scanNumber(placeholdersValues.get("%buyPrice%").toString(), "double")[0],
                                        placeholdersValues.get("%ecoType%") != null && placeholdersValues.get("%ecoType%").toString().equalsIgnoreCase("EXP"))
                        );
                    }
                    if (s.contains("%sellPrice%")) {
                        s = s.replace("%sellPrice%",
                                formatDouble((double) Eval.scanNumber(placeholdersValues.get("%sellPrice%").toString(), "double")[0],
                                        placeholdersValues.get("%ecoType%") != null && placeholdersValues.get("%ecoType%").toString().equalsIgnoreCase("EXP"))
                        );
                    }
                    // Tokens are found with the same pattern as in the waiting path.
                    String regex = "%[^%\\s]+%";
                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(s);
                    while (matcher.find()) {
                        if (matcher.group().equalsIgnoreCase("%amount%")) {
                            // A missing amount is shown as 1 here too.
                            if (placeholdersValues.get(matcher.group()) == null) {
                                s = s.replace(matcher.group(), "1");
                            }
                        }
                        if (matcher.group().equalsIgnoreCase("%material%")) {
                            if (placeholdersValues.get(matcher.group()) != null) {
                                // Here the material token is replaced at once by its value,
                                // without a leading amount word. Example: "64 DIAMOND" shows
                                // DIAMOND.
                                s = s.replace(matcher.group(),
                                        placeholdersValues.get(matcher.group()).toString().contains(" ") ? placeholdersValues.get(matcher.group()).toString().split(" ")[1] :
                                                placeholdersValues.get(matcher.group()).toString()
                                );
                                if (s.contains(" ") && s.contains("_")) {
                                    String[] split1 = s.split(" ");
                                    for (String string : split1) {
                                        String[] subSplit = string.split("_");
                                        for (String subString : subSplit) {
                                            if (signConfiguration.getPlaceholder("materials." + subString.toUpperCase()) != null) {
                                                s = s.replace(subString, Objects.requireNonNull(
                                                        signConfiguration.getPlaceholder("materials." + subString.toUpperCase())).toString());
                                            }
                                        }
                                    }
                                } else if (s.contains(" ") && !s.contains("_")) {
                                    String[] split1 = s.split(" ");
                                    for (String string : split1) {
                                        if (signConfiguration.getPlaceholder("materials." + string.toUpperCase()) != null) {
                                            s = s.replace(string, signConfiguration.getPlaceholder("materials." + string.toUpperCase()).toString());
                                        }
                                    }
                                } else if (!s.contains(" ") && s.contains("_")) {
                                    String[] split1 = s.split("_");
                                    for (String string : split1) {
                                        if (signConfiguration.getPlaceholder("materials." + string.toUpperCase()) != null) {
                                            s = s.replace(string, signConfiguration.getPlaceholder("materials." + string.toUpperCase()).toString());
                                        }
                                    }
                                }
                                // With splitting on, long names keep their first and last parts
                                // joined with no underscore. Example: LIGHT_BLUE_STAINED_GLASS
                                // becomes "LIGHTGLASS".
                                if (s.length() >= 16 && signConfiguration.splitMaterialName() && s.contains("_")) {
                                    s = s.split("_")[0] + s.split("_")[s.split("_").length - 1];
                                }
                            }
                        }
                        // Any remaining token gets its value or is removed.
                        if (placeholdersValues.get(matcher.group()) != null) {
                            s = s.replace(matcher.group(), String.valueOf(placeholdersValues.get(matcher.group())));
                        } else {
                            s = s.replace(matcher.group(), "");
                        }
                    }
                    // The final shortening here needs more than 16 characters, while the waiting
                    // path shortens at 16.
                    if (s.length() > 16 && s.contains("_")) {
                        s = s.split("_")[0] + "_" + s.split("_")[s.split("_").length - 1];
                    }
                    returnValue.add(s);
                });
                // A floating display item is spawned only for non-player container shops whose
                // material is already known.
                if (isContainer && !signType.toString().contains("PLAYER")) {
                    Location location = containerLocation;
                    // The display position is the container location plus the three configured
                    // offsets, cloned so the container location itself is not moved.
                    location = location.clone().add(signConfiguration.getOffset("chest_shop_x"), signConfiguration.getOffset("chest_shop_y"), signConfiguration.getOffset("chest_shop_z"));
                    if (signShop.getMaterial() != null) {
                        infiniteShops.getPlayerLookEntity().spawnItem(player, location, new ItemStack(signShop.getMaterial(), signShop.getAmount()), signShop);
                    }
                }
                return returnValue;
            }
        }
        // A failure with no message returns the typed lines unchanged, as a fixed-size view of the
        // array.
        if (shouldReturn[1] == null) {
            return Arrays.asList(line);
        }
        // The configured channel decides where a failure message goes and what the sign shows.
        switch (signConfiguration.getChannel()) {
            case SIGN:
                ((List<?>) shouldReturn[1]).forEach(s -> returnValue.add(String.valueOf(s)));
                break;
            case CHAT:
                // Chat sends every element of a list message, or a single line for any other
                // object. The template lines are then returned, so the sign shows its raw
                // template.
                if (shouldReturn[1] instanceof List) {
                    ((List<?>) shouldReturn[1]).forEach(s -> player.sendMessage(ColorUtils.format(String.valueOf(s))));
                } else {
                    player.sendMessage(ColorUtils.format(String.valueOf(shouldReturn[1])));
                }
                // Template lines with unreplaced tokens become the sign text after a chat message.
                return signLines;
            case ACTION_BAR:
                // A list message is shown in the action bar one entry at a time, each
                // colour-formatted.
                if (shouldReturn[1] instanceof List) {
                    new BukkitRunnable() {
                        // The index of the next entry to show, kept across runs of the timer.
                        int messageSent = 0;

                        @SuppressWarnings("unchecked")
                        @Override
                        public void run() {
                            // cancel stops later runs. The run in progress continues into the
                            // checks below.
                            if (!player.isOnline()) this.cancel();
                            // With three entries, the runs at ticks 0, 60 and 120 show them, and
                            // the run at tick 180 cancels the task.
                            if (messageSent == ((List<String>) shouldReturn[1]).size()) {
                                this.cancel();
                                return;
                            }
                            // The action bar replaces the previous entry with each new one.
                            player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                                    new TextComponent(
                                            ColorUtils.format(
                                                    String.valueOf(
                                                            ((List<String>) shouldReturn[1]).get(messageSent)
                                                    )
                                            )
                                    )
                            );
                            // Moves to the next entry for the following run, 60 ticks, about three
                            // seconds, later.
                            messageSent++;
                        }
                    }.runTaskTimer(infiniteShops, 0L, 60L);
                } else {
                    // A single message is shown once in the action bar.
                    player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                            new TextComponent(
                                    ColorUtils.format(String.valueOf(shouldReturn[1]))
                            )
                    );
                }
                // After an action-bar message the sign shows its template lines.
                return signLines;
        }
        // Returns the message lines on the SIGN channel, and an empty list when no case matched.
        return returnValue;
    }

    /**
     * Returns three elements: a Boolean for whether every name is a key of the map, the requested
     * names, or null when none were given, and the missing names, or null when none are missing.
     * Example: keys material and sell price checked against material, sell, buy and eco type give
     * false, all four names, and the buy price and eco type.
     */
    private Object[] containsAll(Map<String, Object> placeholders, String... strings) {
        List<String> values = new ArrayList<>(Arrays.asList(strings));
        List<String> missing = new ArrayList<>();
        boolean contains = true;
        for (String value : strings) {
            if (!placeholders.containsKey(value)) {
                missing.add(value);
                contains = false;
            }
        }
        return new Object[]{contains, (values.isEmpty() ? null : values), (missing.isEmpty() ? null : missing)};
    }

    // Formats a price for display on the sign
    private String formatDouble(Double dlb, boolean isLevel) {
        // Double.toString puts a "." in every finite value, even in exponent form such as
        // "1.0E10". Only NaN and the infinities reach the outer else branch.
        String toFormat = dlb.toString();
        if (toFormat.contains(".")) {
            if (!isLevel) {
                // A whole number prints without decimals: 5.0 prints "5". A non-EXP fraction such
                // as 2.75 goes through Eval.round.
                if (toFormat.endsWith(".0")) {
                    return String.format("%.0f", dlb);
                } else {
                    return String.valueOf(Eval.round(dlb));
                }
            }
            else {
                // EXP prices always lose their decimals. %.0f rounds half up, so 2.5 prints "3".
                return String.format("%.0f", dlb);
            }
        } else {
            if (!isLevel) {
                // Reached only for NaN or infinities, which %.0f prints as "NaN" or "Infinity".
                return String.format("%.0f", dlb);
            } else {
                return String.format("%.0f", dlb);
            }
        }
    }
}
