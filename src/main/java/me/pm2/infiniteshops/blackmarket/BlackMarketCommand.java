/*
 * Handles /blackmarket. With no arguments it opens the market GUI for a player. Otherwise it
 * matches the lowercased first argument, checks the BLACK_MARKET permission first for the admin
 * sub-commands, and forwards each one to the shared BlackMarketManager and its BlackMarketConfig.
 * Tab completion offers the same sub-commands, and the admin ones only to senders who have that
 * permission.
 */
package me.pm2.infiniteshops.blackmarket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.utils.managers.Eval;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Command handler for /blackmarket. Opening the market is open to every player; start, stop,
 * reload, status and toggle need the admin "BLACK_MARKET" permission.
 */
public class BlackMarketCommand implements CommandExecutor, TabCompleter {

    /**
     * This one list both gates the permission check in onCommand and feeds tab completion. A new
     * admin sub-command therefore needs an entry here as well as a case in the switch.
     */
    private static final List<String> ADMIN_SUB_COMMANDS = Arrays.asList("start", "stop", "reload", "status", "toggle");

    private final InfiniteShops plugin;
    private final BlackMarketManager manager;

    public BlackMarketCommand(InfiniteShops plugin, BlackMarketManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Open GUI if no args
        if (args.length == 0) {
            // The GUI needs a Player, so the console and command blocks only get the players-only
            // message.
            if (!(sender instanceof Player)) {
                Message.sendMessage(sender, Message.COMMAND_FOR_PLAYERS);
                return true;
            }

            manager.openBlackMarket((Player) sender);
            return true;
        }

        // Lowercasing makes sub-commands case-insensitive; the toggle setting is lowercased
        // separately in handleToggle.
        String subCommand = args[0].toLowerCase();

        // Words not in the list, such as "help" or a typo, skip this check and reach the default
        // branch, so anyone can see the help.
        if (ADMIN_SUB_COMMANDS.contains(subCommand) && !plugin.getPermissions().checkPermission(sender, "BLACK_MARKET")) {
            Message.sendMessage(sender, Message.NO_PERMISSION);
            return true;
        }

        switch (subCommand) {
            case "start":
                // startEvent returns false while an event is already running, which picks the
                // "already started" message.
                if (manager.startEvent()) {
                    Message.sendMessage(sender, Message.BLACK_MARKET_STARTED);
                } else {
                    Message.sendMessage(sender, Message.BLACK_MARKET_ALREADY_STARTED);
                }
                break;

            case "stop":
                if (manager.stopEvent()) {
                    Message.sendMessage(sender, Message.BLACK_MARKET_END);
                } else {
                    Message.sendMessage(sender, Message.BLACK_MARKET_NOT_ACTIVE);
                }
                break;

            case "reload":
                manager.reload();
                Message.sendMessage(sender, Message.RELOADED);
                break;

            case "status":
                handleStatus(sender);
                break;

            case "toggle":
                // "/blackmarket toggle" with no setting shows the usage text instead of indexing
                // past the array.
                if (args.length < 2) {
                    Message.MessageList.sendMessage(sender, Message.MessageList.BLACK_MARKET_TOGGLE_USAGE);
                    return true;
                }
                handleToggle(sender, args[1]);
                break;

            default:
                sendHelp(sender);
                break;
        }

        return true;
    }

    private void handleStatus(CommandSender sender) {
        if (!manager.isEventActive()) {
            Message.sendMessage(sender, Message.BLACK_MARKET_NOT_ACTIVE);
            return;
        }

        // Placeholders are passed as "key;value" strings. The item number is the manager's 1-based
        // position, so the third of five items shows 3 of 5.
        Message.MessageList.sendMessage(sender, Message.MessageList.BLACK_MARKET_STATUS,
                "%item%;" + manager.getCurrentItemIndex(),
                "%totalItems%;" + manager.getTotalItems(),
                "%time%;" + manager.getTimeLeft());

        // In direct-sale mode there is no auction, so only the first status block is sent.
        BlackMarketAuction auction = manager.getCurrentAuction();
        if (auction != null) {
            Message.MessageList.sendMessage(sender, Message.MessageList.BLACK_MARKET_BIDS,
                    "%currentBid%;" + Eval.round(auction.getCurrentBid()),
                    "%totalBids%;" + auction.getBidCount(),
                    "%uniqueBids%;" + auction.getUniqueBidders());
        }
    }

    /**
     * Each setting flips its current value and saves it to blackmarket.yml.
     */
    private void handleToggle(CommandSender sender, String setting) {
        // This is the manager's own config instance, so writes made here are the ones the running
        // event reads.
        BlackMarketConfig config = manager.getConfig();

        switch (setting.toLowerCase()) {
            case "enabled":
                // Going through the manager saves the flag and also updates its cached copy, which
                // the once-per-second check reads; the status text is read back afterwards.
                manager.setEnabled(!manager.isEnabled());
                Message.sendMessage(sender, Message.FEATURE_TOGGLE,
                        "%feature%;black-market",
                        "%status%;" + (manager.isEnabled() ? Message.ENABLED.getMsg() : Message.DISABLED.getMsg()));
                break;
            case "auction":
                // The standard edition keeps auction mode off, so the status is read back after
                // the write.
                config.writeSetting("auction_mode_enabled", !config.isAuctionMode());
                // loadConfig reads the auction settings only when auction mode is on at load time.
                if (config.isAuctionMode()) {
                    config.getAuctionConfig().reload();
                }
                Message.sendMessage(sender, Message.BLACK_MARKET_AUCTION_STATUS,
                        "%status%;" + (config.isAuctionMode() ? Message.ENABLED.getMsg() : Message.DISABLED.getMsg()));
                break;
            case "broadcast":
                // The message is chosen from the value read after the write, not from the value
                // that was requested.
                config.writeSetting("broadcast_purchases", !config.isBroadcastPurchases());
                Message.sendMessage(sender, config.isBroadcastPurchases() ?
                        Message.BLACK_MARKET_BROADCASTING : Message.BLACK_MARKET_NOT_BROADCASTING);
                break;
            case "autoopen":
                config.writeSetting("auto_open_gui", !config.isAutoOpenEnabled());
                Message.sendMessage(sender, config.isAutoOpenEnabled() ?
                        Message.BLACK_MARKET_AUTO_OPEN : Message.BLACK_MARKET_NOT_AUTO_OPEN);
                break;
            default:
                Message.MessageList.sendMessage(sender, Message.MessageList.BLACK_MARKET_TOGGLE_USAGE);
                break;
        }
    }

    /**
     * Everyone gets the basic help; the admin part needs the same BLACK_MARKET permission that
     * gates the admin sub-commands.
     */
    private void sendHelp(CommandSender sender) {
        Message.MessageList.sendMessage(sender, Message.MessageList.BLACK_MARKET_HELP);

        if (plugin.getPermissions().checkPermission(sender, "BLACK_MARKET")) {
            Message.MessageList.sendMessage(sender, Message.MessageList.BLACK_MARKET_HELP_ADMIN);
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Computed once and used for both the first and the second argument.
        boolean admin = plugin.getPermissions().checkPermission(sender, "BLACK_MARKET");

        if (args.length == 1) {
            List<String> subCommands = new ArrayList<>();
            // "help" is offered even though only the default branch handles it.
            subCommands.add("help");
            if (admin) {
                subCommands.addAll(ADMIN_SUB_COMMANDS);
            }

            // Prefix match: for an admin, "st" gives start, stop and status; for anyone else it
            // gives nothing.
            String partial = args[0].toLowerCase();
            return subCommands.stream()
                    .filter(cmd -> cmd.startsWith(partial))
                    .collect(Collectors.toList());
        }

        // Setting names are completed only after "toggle" and only for admins, matching the gate
        // in onCommand.
        if (args.length == 2 && args[0].equalsIgnoreCase("toggle") && admin) {
            String partial = args[1].toLowerCase();
            return Arrays.asList("enabled", "auction", "broadcast", "autoopen").stream()
                    .filter(setting -> setting.startsWith(partial))
                    .collect(Collectors.toList());
        }

        // An empty list rather than null, since null makes Bukkit suggest online player names.
        return new ArrayList<>();
    }
}
