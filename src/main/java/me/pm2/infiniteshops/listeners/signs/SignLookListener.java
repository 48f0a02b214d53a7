/*
 * Two repeating asynchronous loops track which sign each online player is looking at within six
 * blocks. While that sign is a gamble shop or a sign shop, they send action-bar text built from
 * configuration; for sign shops they also spawn a per-player item hologram above the sign or its
 * container. Both loops share signLook (player to the sign last shown) and lastMessage (player to
 * the text last sent), so a player who keeps looking at one sign is re-sent the cached text
 * instead of having it rebuilt. Block state is read on the main thread through getSign. hasDisplay
 * records who owns a spawned hologram, and changeDisplay and changePermanentDisplay let other code
 * refresh displays after a sign changes.
 */
package me.pm2.infiniteshops.listeners.signs;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.shops.enums.SignType;
import me.pm2.infiniteshops.shops.gamble.GambleLoad;
import me.pm2.infiniteshops.shops.gamble.GambleShop;
import me.pm2.infiniteshops.shops.sign.SignConfiguration;
import me.pm2.infiniteshops.shops.sign.SignLoad;
import me.pm2.infiniteshops.shops.sign.SignShop;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.feature.Features;
import me.pm2.infiniteshops.utils.managers.LocationUtils;
import me.pm2.infiniteshops.utils.managers.NBTUtils;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SignLookListener {

    private final InfiniteShops infiniteShops;
    /**
     * Null when no SignLoad manager is registered; the constructor then skips the sign loop, and
     * destroyItem returns early.
     */
    private final SignLoad signConfiguration;
    private final NBTUtils nbtUtils;
    /**
     * A present entry means the player has an active look; removeLook clears the action bar only
     * for players found here, and both loops compare the target block against this sign's location
     * to take the cached path.
     */
    private final ConcurrentMap<UUID, Sign> signLook;
    /**
     * Text re-sent on every tick while the player keeps targeting the recorded sign, which keeps
     * the action bar visible without building the message again.
     */
    private final ConcurrentMap<UUID, String> lastMessage;
    /**
     * Players whose hologram was spawned by parseDisplay and not yet destroyed; parseDisplay
     * returns early for them, so at most one hologram is spawned per player.
     */
    private final HashSet<UUID> hasDisplay;

    public SignLookListener(final InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;
        this.signConfiguration = InfiniteShops.getInstance().getManager(SignLoad.class);
        this.nbtUtils = infiniteShops.getNbtUtils();
        this.signLook = new ConcurrentHashMap<>();
        this.lastMessage = new ConcurrentHashMap<>();
        this.hasDisplay = new HashSet<>();

        // The gamble loop is only scheduled if the feature is on at construction; the loop
        // rechecks the flag on every tick and clears looks once it is turned off.
        if (Features.GAMBLE.getValue()) {
            this.loadGambleShopLook();
        }

        // The sign loop needs both the manager and the action-bar option; without them no
        // sign-shop messages or holograms come from this class.
        if (this.signConfiguration != null && this.signConfiguration.displayActionsToActionBar()) {
            this.loadSignLook();
        }
    }

    /**
     * Runs on the main thread. Any player whose recorded sign lies within 0.01 blocks of the given
     * sign loses their hologram and look, so the next tick rebuilds both from the sign's current
     * data.
     */
    public void changeDisplay(Sign sign) {
        Bukkit.getScheduler().runTask(infiniteShops, () -> {
            signLook.forEach((uuid, signShop) -> {
                if (LocationUtils.distance(sign.getLocation(), signShop.getLocation()) <= 0.01d) {
                    Player player = Bukkit.getPlayer(uuid);
                    if (player == null) {
                        // An offline player is only dropped from the maps; the return leaves this
                        // forEach entry, not the method, and removing during a ConcurrentHashMap
                        // forEach is allowed.
                        signLook.remove(uuid);
                        hasDisplay.remove(uuid);
                        return;
                    }
                    destroyItem(player);
                    removeLook(player);
                }
            });
        });
    }

    // Task to handle gamble shop looks
    private void loadGambleShopLook() {
        // Delay 0 and period 1 tick, so the check runs every tick off the main thread; world reads
        // inside are handed back to the main thread by getSign.
        Bukkit.getScheduler().runTaskTimerAsynchronously(infiniteShops, () -> {

            if (!infiniteShops.isLoaded()) {
                return;
            }

            if (Bukkit.getOnlinePlayers().isEmpty()) {
                return;
            }

            for (Player player : Bukkit.getOnlinePlayers()) {

                if (!Features.GAMBLE.getValue()) {
                    removeLook(player);
                    continue;
                }

                Block block =  LocationUtils.targetBlock(player, 6);
                // Only block types whose names contain WALL_SIGN are gamble candidates; a sign
                // shop on some other block is left alone while the sign feature is on, so the sign
                // loop keeps its look.
                if (block == null || !block.getType().toString().contains("WALL_SIGN")) {
                    if (block != null && nbtUtils.isSignShop(block)) {
                        if (Features.SIGN.getValue()) {
                            continue;
                        }
                    }
                    removeLook(player);
                    continue;
                }

                // Same sign as last time: re-send the cached text if it is still a gamble shop,
                // leave sign shops to the other loop, and clear anything else.
                if (signLook.get(player.getUniqueId()) != null && block.getLocation().equals(signLook.get(player.getUniqueId()).getLocation())) {
                    if (nbtUtils.isGambleShop(block) && Features.GAMBLE.getValue()) {
                        sendActionBarMessage(player, lastMessage.get(player.getUniqueId()));
                    } else {
                        if (nbtUtils.isSignShop(block) && Features.SIGN.getValue()) {
                            continue;
                        } else removeLook(player);
                    }
                } else {

                    // A new target. The lambda runs on a later main-thread tick, and only if the
                    // block is still a sign.
                    getSign(block.getLocation(), sign -> {
                        GambleShop gambleShop = infiniteShops.getManager(GambleLoad.class).getGambleShop(nbtUtils.getGambleShop(sign));
                        if (gambleShop == null) {
                            // A sign that is not a gamble shop but is a sign shop keeps whatever
                            // look the sign loop recorded.
                            if (nbtUtils.isSignShop(block)) {
                                return;
                            } else removeLook(player);
                            return;
                        }

                        if (!gambleShop.isComplete()) {
                            removeLook(player);
                            return;
                        }

                        String message = "";
                        // The message starts with the action configured for the shop's animation
                        // effect; when there is none, only players passing hasPermission go on,
                        // and their text is just the admin description.
                        if (infiniteShops.getManager(GambleLoad.class).getGambleAction(gambleShop.getGambleShopAnimation().getAnimationEffect()) == null) {

                            if (!infiniteShops.getManager(GambleLoad.class).hasPermission(player)) {
                                return;
                            }
                        } else if (gambleShop.isComplete()) {
                            message += infiniteShops.getManager(GambleLoad.class).getGambleAction(gambleShop.getGambleShopAnimation().getAnimationEffect());
                        }

                        // Nothing to show when there is neither an action nor an admin description
                        // placeholder.
                        if (infiniteShops.getManager(GambleLoad.class).getPlaceholder("admin_description") == null && message.equalsIgnoreCase("")) {
                            return;
                        }

                        // The admin description is appended with no separator, and only for
                        // players passing hasPermission. An action "Spin" plus description "
                        // [admin]" yields "Spin [admin]".
                        message += (infiniteShops.getManager(GambleLoad.class).hasPermission(player) ? infiniteShops.getManager(GambleLoad.class).getPlaceholder("admin_description") : "");

                        if (message.equalsIgnoreCase("")) {
                            return;
                        }

                        // The block and the feature flag are checked again just before the look is
                        // recorded, since this runs ticks after the target was read.
                        if (!nbtUtils.isGambleShop(block) || !Features.GAMBLE.getValue()) {
                            removeLook(player);
                            return;
                        }

                        sendActionBarMessage(player, message);
                        // Recording sign and text makes later ticks take the cached branch above
                        // until the player looks away.
                        signLook.put(player.getUniqueId(), sign);
                        lastMessage.put(player.getUniqueId(), message);
                    });
                }
            }

        }, 0L, 1L);

    }

    // Task to handle sign looks
    private void loadSignLook() {

        Bukkit.getScheduler().runTaskTimerAsynchronously(infiniteShops, () -> {

            if (!infiniteShops.isLoaded()) {
                return;
            }

            if (Bukkit.getOnlinePlayers().isEmpty()) {
                return;
            }

            for (Player player : Bukkit.getOnlinePlayers()) {

                Block block = LocationUtils.targetBlock(player, 6);
                // Any block type ending in SIGN counts here, which is broader than the gamble
                // loop's WALL_SIGN test.
                if (block == null || !block.getType().toString().endsWith("SIGN")) {
                    // A gamble shop is skipped so that the gamble loop keeps its look and text;
                    // otherwise the hologram and look are both cleared.
                    if (block != null && nbtUtils.isGambleShop(block) && Features.GAMBLE.getValue()) {
                        continue;
                    } else {
                        destroyItem(player);
                        removeLook(player);
                    }
                    continue;
                }

                // Same sign as last time: re-send the cached text, defer to the gamble loop for
                // gamble shops, or clear the look.
                if (signLook.get(player.getUniqueId()) != null && block.getLocation().equals(signLook.get(player.getUniqueId()).getLocation())) {
                    if (nbtUtils.isSignShop(block) && Features.SIGN.getValue()) {
                        sendActionBarMessage(player, lastMessage.get(player.getUniqueId()));
                    } else {
                        if (nbtUtils.isGambleShop(block) && Features.GAMBLE.getValue()) {
                            continue;
                        } else removeLook(player);
                    }
                } else {
                    // The old hologram is destroyed before the new sign is read, so the previous
                    // sign's item does not stay while the new one is built.
                    destroyItem(player);
                    getSign(block.getLocation(), sign -> {
                        SignShop signShop = nbtUtils.getSignShop(sign);
                        if (signShop == null) {
                            removeLook(player);
                            return;
                        }

                        @Nullable String signIdentifier = nbtUtils.getSignIdentifier(sign);

                        // A sign with no identifier returns without clearing the look, so any
                        // earlier look stays recorded.
                        if (signIdentifier == null || signIdentifier.equalsIgnoreCase("")) {
                            return;
                        }

                        // The identifier selects a configured sign entry; an unknown identifier
                        // clears the look.
                        SignConfiguration lookConfig = signConfiguration.getSigns().get(signIdentifier);
                        if (lookConfig == null) {
                            removeLook(player);
                            return;
                        }

                        // Only the type's name is captured here; SignType.valueOf turns it back
                        // into the enum inside the asynchronous task.
                        String identifier = lookConfig.getSignType().toString();
                        Bukkit.getScheduler().runTaskAsynchronously(infiniteShops, () -> {

                            if (!infiniteShops.isLoaded()) {
                                return;
                            }

                            // The hologram is handled before the action checks, so a display can
                            // be spawned even when no message is sent below.
                            parseDisplay(player, sign, signShop);

                            List<SignLoad.SignWrappedActions> wrappedActions = signConfiguration.getSignWrappedActions(SignType.valueOf(identifier));

                            if (wrappedActions == null || wrappedActions.isEmpty()) {
                                removeLook(player);
                                return;
                            }

                            String finalMessage = getMessage(wrappedActions);
                            if (finalMessage.isEmpty()) {
                                removeLook(player);
                                return;
                            }

                            // Checked last because the block and flag may have changed since the
                            // sign was read.
                            if (!nbtUtils.isSignShop(block) || !Features.SIGN.getValue()) {
                                removeLook(player);
                                return;
                            }

                            sendActionBarMessage(player, finalMessage);
                            signLook.put(player.getUniqueId(), sign);
                            lastMessage.put(player.getUniqueId(), finalMessage);
                        });
                    });
                }
            }
        }, 0L, 1L);
    }

    /**
     * The actionsBar template is filled once per action and the copies are concatenated, then
     * leftover %word% tokens (no spaces or percent signs inside) are deleted and the ends trimmed.
     * With template "&e%identifier% &7%description% " and actions (L, Buy) and (R, Sell), the
     * result is "&eL &7Buy &eR &7Sell". Actions missing either field are skipped, and an empty
     * result makes the caller clear the look.
     */
    private @NotNull String getMessage(List<SignLoad.SignWrappedActions> wrappedActions) {
        String actionBarMessage = signConfiguration.getActionsBar();
        StringBuilder signMessage = new StringBuilder();
        for (SignLoad.SignWrappedActions wrappedAction : wrappedActions) {

            if (wrappedAction.description() == null || wrappedAction.identifier() == null) {
                continue;
            }

            String action = actionBarMessage.replace("%identifier%", wrappedAction.identifier())
                    .replace("%description%", wrappedAction.description());

            signMessage.append(action);
        }

        return signMessage.toString().replaceAll("%[^%\\s]+%", "").trim();

    }

    /**
     * Block state is read in a main-thread task. The consumer runs only if the block is still a
     * Sign at that moment; otherwise the caller gets no callback at all.
     */
    private void getSign(Location location, Consumer<Sign> signConsumer) {
        Bukkit.getScheduler().runTask(infiniteShops, () -> {
            if (location.getBlock().getState() instanceof Sign) {
                signConsumer.accept((Sign) location.getBlock().getState());
            }
        });
    }

    private void sendActionBarMessage(final Player player, final String message) {
        // ColorUtils.format is applied to the text before it is wrapped as a single action-bar
        // component.
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(ColorUtils.format(message)));
    }

    /**
     * The action bar is cleared only when a look is recorded. The hologram is destroyed before the
     * entry is removed, because destroyItem skips players with no entry and no display.
     */
    private void removeLook(Player player) {
        if (signLook.get(player.getUniqueId()) != null) {
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(""));
            destroyItem(player);
            signLook.remove(player.getUniqueId());
        }
    }

    private void destroyItem(final Player player) {
        // Chest shops get an item even with material display off, so it is destroyed either way;
        // only players with a recorded look or a spawned display can own a hologram.
        if (signConfiguration == null) {
            return;
        }

        if (!signLook.containsKey(player.getUniqueId()) && !hasDisplay.contains(player.getUniqueId())) {
            return;
        }

        // A recorded look alone is enough to destroy the hologram; clearing hasDisplay lets
        // parseDisplay spawn a fresh one later.
        infiniteShops.getPlayerLookEntity().destroyHologram(player);
        hasDisplay.remove(player.getUniqueId());
    }

    /**
     * Shops with a container but no owner get no display. Owned container shops always get one,
     * and other shops only when displayMaterialAboveSign is on. The item is the shop's stored
     * ItemStack, or else a new stack from its material and amount.
     */
    private void parseDisplay(final Player player, final Sign sign, final SignShop signShop) {

        if (signShop.getOwner() == null && signShop.getContainerLocation() != null) {
            return;
        }

        boolean isChestShop = signShop.getOwner() != null && signShop.getContainerLocation() != null;

        // Because && binds tighter than ||, isChestShop alone is enough to enter this branch.
        if (signConfiguration != null && signConfiguration.displayMaterialAboveSign() || isChestShop) {

            if (hasDisplay.contains(player.getUniqueId())) {
                return;
            }

            if (signShop.getMaterial() == null && signShop.getItemStack() == null) {
                return;
            }

            Location location = sign.getLocation();

            if (signShop.getContainerLocation() != null) {

                // For container shops, only wall signs move the display to the container plus the
                // chest_shop offsets; a standing sign keeps the sign's own location.
                if (sign.getType().toString().contains("WALL")) {
                    location = signShop.getContainerLocation().clone().add(signConfiguration.getOffset("chest_shop_x"), signConfiguration.getOffset("chest_shop_y"), signConfiguration.getOffset("chest_shop_z"));
                }
            } else {

                if (sign.getType().toString().contains("WALL")) {
                    // Facing is parsed from the block data string. For
                    // "minecraft:oak_wall_sign[facing=north,waterlogged=false]", the first comma
                    // part contains "facing", and the text after "=" is "north", which becomes
                    // BlockFace.NORTH.
                    String blockData = sign.getBlockData().getAsString();
                    String[] facing = blockData.split(",");

                    int where = 0;
                    for (int i = 0; i < facing.length; i++) {
                        if (facing[i].contains("facing")) {
                            where = i;
                        }
                    }

                    BlockFace blockFace = BlockFace.valueOf(facing[where].split("=")[1].toUpperCase());

                    // North and west use 1 minus the configured depth, mirroring the offset within
                    // the block; wall_z 0.8 gives z+0.8 when facing south and z+0.2 when facing
                    // north. wall_center sets the position along the sign's width, and other faces
                    // keep the sign's location.
                    switch (blockFace) {
                        case SOUTH:
                            location = sign.getLocation().clone().add(signConfiguration.getOffset("wall_center"), signConfiguration.getOffset("wall_y"), signConfiguration.getOffset("wall_z"));
                            break;
                        case NORTH:
                            location = sign.getLocation().clone().add(signConfiguration.getOffset("wall_center"), signConfiguration.getOffset("wall_y"), 1 - signConfiguration.getOffset("wall_z"));
                            break;
                        case EAST:
                            location = sign.getLocation().clone().add(signConfiguration.getOffset("wall_x"), signConfiguration.getOffset("wall_y"), signConfiguration.getOffset("wall_center"));
                            break;
                        case WEST:
                            location = sign.getLocation().clone().add( 1 - signConfiguration.getOffset("wall_x"), signConfiguration.getOffset("wall_y"), signConfiguration.getOffset("wall_center"));
                            break;
                    }

                    // Wall hanging sign types contain both WALL and HANGING, so this recomputes
                    // the location with the hanging offsets and replaces the wall result.
                    if (sign.getType().toString().contains("HANGING")) {
                        String hangingBlockData = sign.getBlockData().getAsString();
                        String[] hangingFacing = hangingBlockData.split(",");

                        int hangingWhere = 0;
                        for (int i = 0; i < hangingFacing.length; i++) {
                            if (hangingFacing[i].contains("facing")) {
                                hangingWhere = i;
                            }
                        }

                        BlockFace hangingBlockFace = BlockFace.valueOf(hangingFacing[hangingWhere].split("=")[1].toUpperCase());

                        switch (hangingBlockFace) {
                            case SOUTH:
                                location = sign.getLocation().clone().add(signConfiguration.getOffset("hanging_center"), signConfiguration.getOffset("hanging_y"), signConfiguration.getOffset("hanging_z"));
                                break;
                            case NORTH:
                                location = sign.getLocation().clone().add(signConfiguration.getOffset("hanging_center"), signConfiguration.getOffset("hanging_y"), 1 - signConfiguration.getOffset("hanging_z"));
                                break;
                            case EAST:
                                location = sign.getLocation().clone().add(signConfiguration.getOffset("hanging_x"), signConfiguration.getOffset("hanging_y"), signConfiguration.getOffset("hanging_center"));
                                break;
                            case WEST:
                                location = sign.getLocation().clone().add( 1 - signConfiguration.getOffset("hanging_x"), signConfiguration.getOffset("hanging_y"), signConfiguration.getOffset("hanging_center"));
                                break;
                        }
                    }
                } else {

                    // Free-standing signs use fixed offsets with no facing: hanging offsets for
                    // hanging signs, plain x, y, z otherwise.
                    if (sign.getType().toString().contains("HANGING")) {
                        location = sign.getLocation().clone().add(signConfiguration.getOffset("hanging_x"), signConfiguration.getOffset("hanging_y"), signConfiguration.getOffset("hanging_z"));
                    } else {
                        location = sign.getLocation().clone().add(signConfiguration.getOffset("x"), signConfiguration.getOffset("y"), signConfiguration.getOffset("z"));
                    }
                }
            }

            infiniteShops.getPlayerLookEntity().spawnItem(player, location, signShop.getItemStack() == null ? new ItemStack(signShop.getMaterial(), signShop.getAmount()) : signShop.getItemStack(), signShop);
            // Recorded only after spawning, so the hasDisplay check above blocks a second spawn
            // for this player.
            hasDisplay.add(player.getUniqueId());
        }
    }

    /**
     * Needs a shop with a container location. The shop's global hologram, keyed by container id,
     * is removed, and a per-player item is spawned at the container plus the chest_shop offsets.
     * The player is not added to hasDisplay, so destroyItem removes this item only when the player
     * also has a recorded look.
     */
    public void changePermanentDisplay(final Player player, final Sign sign) {
        SignShop signShop = nbtUtils.getSignShop(sign);

        if (signShop == null) {
            return;
        }

        Location location = signShop.getContainerLocation();
        location = location.clone().add(signConfiguration.getOffset("chest_shop_x"), signConfiguration.getOffset("chest_shop_y"), signConfiguration.getOffset("chest_shop_z"));

        infiniteShops.getPlayerLookEntity().removeGlobalHologram(signShop.getContainerId());

        infiniteShops.getPlayerLookEntity().spawnItem(player, location, signShop.getItemStack() == null ? new ItemStack(signShop.getMaterial(), signShop.getAmount()) : signShop.getItemStack(), signShop);
    }
}
