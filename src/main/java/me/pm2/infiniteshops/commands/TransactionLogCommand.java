/*
 * Handles an admin command that manages transaction logging: after a permission check, the first
 * argument picks reload, a test entry, a status report or an on/off toggle, and any other word
 * shows the help list. The file and Discord switches live in the plugin config under
 * transaction-logging, so status and toggle read or write that config directly, and reload and
 * toggle then call the shared logger's reload so the change takes effect. Tab completion applies
 * the same permission check, offers the four subcommand words, then the second-level words for
 * test and toggle.
 */
package me.pm2.infiniteshops.commands;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.utils.logging.TransactionLogger;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Command handler for transaction log operations
 */
public class TransactionLogCommand implements CommandExecutor, TabCompleter {
    /**
     * Kept so that config, permissions and the plugin manager can be reached on each call.
     */
    private final InfiniteShops plugin;
    /**
     * Looked up once when the command is built; every subcommand works on this same logger
     * instance, so its reload must be called for config changes to take effect.
     */
    private final TransactionLogger transactionLogger;

    public TransactionLogCommand(InfiniteShops plugin) {
        this.plugin = plugin;
        this.transactionLogger = plugin.getManager(TransactionLogger.class);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check runs before any argument is read, so a sender without it gets only
        // the no-permission message, not even the help.
        if (!plugin.getPermissions().checkPermission(sender, "TRANSACTION_LOG")) {
            Message.sendMessage(sender, Message.NO_PERMISSION);
            return true;
        }

        if (args.length == 0) {
            sendHelpMessage(sender);
            return true;
        }

        // Subcommand matching ignores case, so Status and STATUS both reach handleStatus.
        switch (args[0].toLowerCase()) {
            case "reload":
                handleReload(sender);
                break;
            case "test":
                // test and toggle need a second word; with only one argument their own usage line
                // is sent instead of the general help.
                if (args.length < 2) {
                    Message.sendMessage(sender, Message.TRANSACTION_LOG_TEST_USAGE);
                    return true;
                }
                handleTest(sender, args[1]);
                break;
            case "status":
                handleStatus(sender);
                break;
            case "toggle":
                if (args.length < 2) {
                    Message.sendMessage(sender, Message.TRANSACTION_LOG_TOGGLE_USAGE);
                    return true;
                }
                handleToggle(sender, args[1]);
                break;
            default:
                sendHelpMessage(sender);
        }
        // Always true, so Bukkit never prints the command's registered usage; each error path
        // sends its own message instead.
        return true;
    }

    private void handleReload(CommandSender sender) {
        try {
            // The config is reread before the logger reloads, so the logger's reload runs against
            // the current file contents.
            plugin.reloadConfig();
            transactionLogger.reload();
            Message.sendMessage(sender, Message.TRANSACTION_LOG_RELOADED);
        } catch (Exception e) {
            // Any exception from either reload is reported with its message put into the
            // placeholder; a null message shows as the text null.
            Message.sendMessage(sender, Message.TRANSACTION_LOG_RELOAD_ERROR, "%message%;" + e.getMessage());
        }
    }

    private void handleTest(CommandSender sender, String type) {
        // The test entries need a Player to attribute the transaction to, so the console is
        // refused.
        if (!(sender instanceof Player)) {
            Message.sendMessage(sender, Message.COMMAND_FOR_PLAYERS);
            return;
        }

        Player player = (Player) sender;
        // One fixed stack of five diamonds serves as the item for both test entries.
        ItemStack testItem = new ItemStack(Material.DIAMOND, 5);

        switch (type.toLowerCase()) {
            case "buy":
                // Writes a real buy entry through the normal logger path, priced at 100.0, so
                // whatever outputs are enabled receive it.
                transactionLogger.logBuy(
                        player,
                        testItem,
                        100.0,
                        "Vault",
                        "Test Shop Purchase"
                );
                Message.sendMessage(sender, Message.TRANSACTION_LOG_TEST_BUY);
                break;
            case "sell":
                // The sell entry passes null as its second argument and a price of 75.0, otherwise
                // mirroring the buy test.
                transactionLogger.logSell(
                        player,
                        null,
                        testItem,
                        75.0,
                        "Vault",
                        "Test Shop Sale"
                );
                Message.sendMessage(sender, Message.TRANSACTION_LOG_TEST_SELL);
                break;
            default:
                Message.sendMessage(sender, Message.TRANSACTION_LOG_TEST_INVALID);
        }
    }

    private void handleStatus(CommandSender sender) {
        // Both flags default to false, so a missing config key is shown as disabled.
        boolean fileEnabled = plugin.getConfig().getBoolean("transaction-logging.file.enabled", false);
        boolean discordEnabled = plugin.getConfig().getBoolean("transaction-logging.discord.enabled", false);
        // The integration counts as available whenever a plugin registered under this name is
        // found, whether or not it is enabled.
        boolean discordSRVAvailable = plugin.getServer().getPluginManager().getPlugin("DiscordSRV") != null;

        Message.MessageList.sendMessage(sender,
                Message.MessageList.TRANSACTION_LOG_STATUS,
                "%fileStatus%;" + (fileEnabled ? Message.ENABLED.getMsg() : Message.DISABLED.getMsg()),
                "%discordStatus%;" + (discordEnabled ? Message.ENABLED.getMsg() : Message.DISABLED.getMsg()),
                "%discordSRVStatus%;" + (discordSRVAvailable ? Message.AVAILABLE.getMsg() : Message.NOT_AVAILABLE.getMsg()));

        // Discord logging switched on without that plugin present gets an extra warning after the
        // status list.
        if (discordEnabled && !discordSRVAvailable) {
            Message.sendMessage(sender, Message.TRANSACTION_LOG_DISCORD_SRV_NOT_PRESENT);
        }

        String channelId = plugin.getConfig().getString("transaction-logging.discord.channel-id", "");
        // A channel id that is empty or still equals this literal is flagged as a configuration
        // error, but only while Discord logging is enabled.
        if (discordEnabled && (channelId.isEmpty() || channelId.equals("YOUR_CHANNEL_ID_HERE"))) {
            Message.sendMessage(sender, Message.TRANSACTION_LOG_CHANNEL_ID_ERROR);
        }
    }

    private void handleToggle(CommandSender sender, String target) {
        switch (target.toLowerCase()) {
            case "file":
                // Reads the flag with false as default, writes its inverse, saves and reloads the
                // logger; for example a missing key reads as false, true is written and the sender
                // is told enabled.
                boolean currentFile = plugin.getConfig().getBoolean("transaction-logging.file.enabled", false);
                plugin.getConfig().set("transaction-logging.file.enabled", !currentFile);
                // Saving makes the new value persist on disk; the logger reload right after makes
                // it take effect now.
                plugin.saveConfig();
                transactionLogger.reload();
                Message.sendMessage(sender, Message.TRANSACTION_LOG_FILE_TOGGLE,
                        "%status%;" + (!currentFile ? Message.ENABLED.getMsg() : Message.DISABLED.getMsg()));
                break;
            case "discord":
                boolean currentDiscord = plugin.getConfig().getBoolean("transaction-logging.discord.enabled", false);
                plugin.getConfig().set("transaction-logging.discord.enabled", !currentDiscord);
                plugin.saveConfig();
                transactionLogger.reload();
                Message.sendMessage(sender, Message.TRANSACTION_LOG_DISCORD_TOGGLE,
                        "%status%;" + (!currentDiscord ? Message.ENABLED.getMsg() : Message.DISABLED.getMsg()));
                break;
            default:
                Message.sendMessage(sender, Message.TRANSACTION_LOG_INVALID_TARGET);
        }
    }

    private void sendHelpMessage(CommandSender sender) {
        Message.MessageList.sendMessage(sender, Message.MessageList.TRANSACTION_LOG_HELP);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggestions are hidden entirely from senders without the permission.
        if (!plugin.getPermissions().checkPermission(sender, "TRANSACTION_LOG")) {
            return Collections.emptyList();
        }

        if (args.length == 1) {
            // Prefix matching ignores case, so typing t offers both test and toggle.
            return Stream.of("reload", "test", "status", "toggle")
                    .filter(s -> s.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }

        // Second-level suggestions exist only for test and toggle; any other first word, or three
        // or more arguments, yields an empty list.
        if (args.length == 2) {
            switch (args[0].toLowerCase()) {
                case "test":
                    return Stream.of("buy", "sell")
                            .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                            .collect(Collectors.toList());
                case "toggle":
                    return Stream.of("file", "discord")
                            .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                            .collect(Collectors.toList());
            }
        }

        return Collections.emptyList();
    }
}
