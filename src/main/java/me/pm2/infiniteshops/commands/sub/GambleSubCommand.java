/*
 * Runs the "gamble" subcommand for players. With no argument, or with any first argument other
 * than "create", it opens a gamble view, unless the player is looking at a wall sign or already
 * has a gamble sign on record. With "create", it makes the wall sign the player is looking at into
 * a gamble shop, but only if a container sits behind that sign. The create path reads the sign's
 * facing from its block-data string and finds the block behind it with getContainer. It then shows
 * the edit lines on the configured channel, registers a GambleShop built from the sign's location,
 * tags the sign with the shop id, and records the sign against the player in GambleLoad. Every
 * path returns false.
 */
package me.pm2.infiniteshops.commands.sub;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import me.pm2.infiniteshops.EditionManager;
import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.shops.gamble.GambleLoad;
import me.pm2.infiniteshops.shops.gamble.GambleShop;
import me.pm2.infiniteshops.shops.sign.SignUtils;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.managers.CompatibilityUtils;
import me.pm2.infiniteshops.utils.managers.LocationUtils;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class GambleSubCommand extends SubCommand {

    private final InfiniteShops infiniteShops;

    public GambleSubCommand(InfiniteShops infiniteShops) {
        super(
                "gamble",
                0,
                "&fUsage: /infiniteshops gamble (optional:<create>)",
                getPermission("GAMBLE_MENU"),
                "g",
                "gamb",
                "gambles"
        );
        this.infiniteShops = infiniteShops;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean execute(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            Message.sendMessage(sender, Message.COMMAND_FOR_PLAYERS);
            return false;
        }
        Player player = (Player) sender;
        // The manager is fetched once and shared by the view branches and the create branch below.
        GambleLoad gambleLoad = infiniteShops.getManager(GambleLoad.class);
        if (args.length == 0) {
            if (!hasPermission(sender, "GAMBLE_MENU")) {
                Message.sendMessage(sender, Message.NO_PERMISSION);
                return false;
            }
            // Targets blocks up to 6 away. If the player is looking at a wall sign, or GambleLoad
            // already holds a gamble sign for this player, the method returns with no message and
            // no view.
            Block block = LocationUtils.targetBlock(player, 6);
            if (block != null && (block.getType().toString().contains("WALL_SIGN") || gambleLoad.getGambleSign((Player) sender) != null)) {
                return false;
            }
            openGambleViewSafe(player);
            return false;
        }
        // Any first argument other than "create" (compared case-insensitively) acts the same as no
        // argument. For example, "/infiniteshops gamble foo" opens the view.
        if (!args[0].equalsIgnoreCase("create")) {
            if (!hasPermission(sender, "GAMBLE_MENU")) {
                Message.sendMessage(sender, Message.NO_PERMISSION);
                return false;
            }
            Block block = LocationUtils.targetBlock(player, 6);
            if (block != null && (block.getType().toString().contains("WALL_SIGN") || gambleLoad.getGambleSign((Player) sender) != null)) {
                return false;
            }
            openGambleViewSafe(player);
            return false;
        }
        // Creating a shop goes through GambleLoad's own permission check instead of the
        // GAMBLE_MENU node used above.
        if (!gambleLoad.hasPermission(player)) {
            Message.sendMessage(sender, Message.NO_PERMISSION);
            return false;
        }
        Block block = LocationUtils.targetBlock(player, 6);
        if (block == null) {
            Message.sendMessage(sender, Message.INVALID_SIGN);
            return false;
        }
        // Only block types whose name contains WALL_SIGN pass. OAK_WALL_SIGN is accepted and a
        // standing OAK_SIGN is rejected, because the container lookup depends on a horizontal
        // facing.
        if (!block.getType().toString().contains("WALL_SIGN")) {
            Message.sendMessage(sender, Message.INVALID_SIGN);
            return false;
        }
        // For a data string such as "minecraft:oak_wall_sign[facing=north,waterlogged=false]", the
        // comma split gives "minecraft:oak_wall_sign[facing=north" at index 0. The loop keeps the
        // last index whose piece contains "facing". Splitting that piece on "=" gives "north",
        // which becomes BlockFace.NORTH.
        String[] blockData = block.getBlockData().getAsString().split(","); //How can we improve this?
        // Stays at 0 when no piece contains "facing", so the first piece is then parsed.
        int facingWhere = 0;
        for (int i = 0; i < blockData.length; i++) {
            if (blockData[i].contains("facing")) {
                facingWhere = i;
            }
        }
        Block container = getContainer(block.getLocation(), BlockFace.valueOf(blockData[facingWhere].split("=")[1].toUpperCase()));
        // A block that is missing, or whose state is not a Container, ends in the
        // INVALID_CONTAINER message and no shop is made.
        if (container != null && container.getState() instanceof Container) {
            Sign sign = (Sign) block.getState();
            String side = "FRONT";
            if (CompatibilityUtils.hasSide(sign)) {
                side = sign.getTargetSide(player).toString();
            }
            List<String> gambleList;

            // Uses the "edit-gamble" placeholder only when it exists and is list-typed. Otherwise
            // the same two default lines are used.
            if (gambleLoad.hasPlaceholder("edit-gamble")) {
                gambleList = gambleLoad.compatibleTypes("edit-gamble", List.class) ? (List<String>) gambleLoad.getPlaceholder("edit-gamble") : Arrays.asList("&7&l[&d&lGamble&7&l]", "&cPlease right click");
            } else {
                gambleList = Arrays.asList("&7&l[&d&lGamble&7&l]", "&cPlease right click");
            }
            assert gambleList != null;
            // The configured channel decides where the lines go: each line sent as a chat message,
            // all lines written onto the sign, or one line at a time on the action bar. Any other
            // channel shows nothing but still creates the shop.
            switch (gambleLoad.getChannel()) {
                case CHAT:
                    for (String s : gambleList) {
                        player.sendMessage(ColorUtils.format(s));
                    }
                    break;
                case SIGN:
                    SignUtils.setSignLines(sign.getBlock(), gambleList.toArray(new String[0]));
                    break;
                case ACTION_BAR:
                    // Sends one list entry every 60 ticks, starting at once. It cancels itself
                    // when the player goes offline or every entry has been sent. For two lines,
                    // they appear at ticks 0 and 60, and the run at tick 120 cancels the task.
                    new BukkitRunnable() {
                        int messageSent = 0;

                        @Override
                        public void run() {
                            if (!player.isOnline()) {
                                cancel();
                                return;
                            }
                            if (messageSent == gambleList.size()) {
                                cancel();
                                return;
                            }
                            player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                                    new TextComponent(ColorUtils.format(String.valueOf(gambleList.get(messageSent)))));
                            messageSent++;
                        }
                    }.runTaskTimer(infiniteShops, 0, 60);
                    break;
                default:
                    break;
            }
            // The shop is built from the sign's location string, and its id is written to the
            // sign's NBT. The shop is added to GambleLoad only if no shop with that id is
            // registered yet, so running create again on the same sign does not add a second
            // entry.
            GambleShop gambleShop = new GambleShop(LocationUtils.locToString(sign.getLocation()));
            infiniteShops.getNbtUtils().setGambleShop(sign, gambleShop.getId());
            if (gambleLoad.getGambleShop(gambleShop.getId()) == null) gambleLoad.addGambleShop(gambleShop);
            // Records the sign against the player. This is the same lookup that getGambleSign
            // checks in the view branches, so while it returns non-null, those branches return
            // without opening the view.
            infiniteShops.getManager(GambleLoad.class).addGambleSign(player, sign);
        } else {
            Message.sendMessage(sender, Message.INVALID_CONTAINER);
            return false;
        }
        return false;
    }

    /**
     * Premium editions open the shop editor's gamble view at page 0. Otherwise it prints a chat
     * list of shop ids with each shop's animation effect, or "RANDOM" when a shop has no
     * animation. An empty or null shop list sends NO_GAMBLE_SHOPS instead.
     */
    private void openGambleViewSafe(Player player) {
        if (EditionManager.isPremium()) {
            infiniteShops.getShopEditor().openGambleView(player, 0);
            return;
        }
        GambleLoad gambleLoad = infiniteShops.getManager(GambleLoad.class);
        List<GambleShop> shops = gambleLoad.getGambleShops();
        if (shops == null || shops.isEmpty()) {
            Message.sendMessage(player, Message.NO_GAMBLE_SHOPS);
            return;
        }
        player.sendMessage(ColorUtils.format("&d&lGamble Shops:"));
        for (GambleShop shop : shops) {
            String type = shop.getGambleShopAnimation() != null
                    ? shop.getGambleShopAnimation().getAnimationEffect().toString()
                    : "RANDOM";
            player.sendMessage(ColorUtils.format("&7- &f" + shop.getId() + " &7(&a" + type + "&7)"));
        }
        player.sendMessage(ColorUtils.format("&7Right-click a Gamble sign to play."));
    }

    /**
     * Returns the block one step opposite the sign's facing, which is the block the wall sign is
     * attached to. A sign facing SOUTH (+z) hangs on the block at z-1. The location is cloned
     * because Location.add and subtract change it in place. Faces other than the four horizontal
     * ones return null.
     */
    private Block getContainer(Location location, BlockFace blockFace) {
        switch (blockFace) {
            case SOUTH:
                return location.clone().subtract(0, 0, 1).getBlock();
            case NORTH:
                return location.clone().add(0, 0, 1).getBlock();
            case EAST:
                return location.clone().subtract(1, 0, 0).getBlock();
            case WEST:
                return location.clone().add(1, 0, 0).getBlock();
        }
        return null;
    }

    /**
     * Suggestions check the GAMBLE node, not GAMBLE_MENU. Only the first argument gets a
     * suggestion, "create".
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, String[] args) {
        if (sender instanceof ConsoleCommandSender)
            return Collections.emptyList();
        if (!hasPermission(sender, "GAMBLE"))
            return Collections.emptyList();
        if (args.length == 1)
            return Collections.singletonList("create");
        else
            return Collections.emptyList();
    }
}
