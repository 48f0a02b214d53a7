/*
 * Handles the daily shop command and its tab completion. Every call first checks the DAILY_SHOP
 * feature flag. With no arguments, a permitted player gets the main menu; otherwise the first
 * argument picks a subcommand, some for players only and some gated behind the "DAILY_SHOP" admin
 * permission key. Reload and reset go to the DailyShopManager taken from the plugin at
 * construction, while stats and history read the sender's DailyShopPlayerData from it. onCommand
 * always returns true, so Bukkit never prints usage text itself and all feedback goes through
 * Message.
 */
package me.pm2.infiniteshops.dailyshop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.feature.Features;
import me.pm2.infiniteshops.utils.managers.Eval;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Command handler for the Daily Shop feature.
 */
public class DailyShopCommand implements CommandExecutor, TabCompleter {
    
    private final InfiniteShops plugin;
    private final DailyShopManager manager;
    
    public DailyShopCommand(InfiniteShops plugin) {
        this.plugin = plugin;
        // The manager is looked up once here, so every subcommand works on the same instance for
        // the life of this handler.
        this.manager = plugin.getManager(DailyShopManager.class);
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Check if feature is enabled
        if (!Features.DAILY_SHOP.getValue()) {
            // The feature flag is checked before anything else, so while it is off even help and
            // reload are unavailable.
            Message.sendMessage(sender, Message.DAILY_SHOP_DISABLED);
            return true;
        }
        
        // Open GUI if no args
        if (args.length == 0) {
            // Opening the menu needs a player; the console is told the command is for players.
            if (!(sender instanceof Player)) {
                Message.sendMessage(sender, Message.COMMAND_FOR_PLAYERS);
                return true;
            }
            
            Player player = (Player) sender;
            if (!plugin.getPermissions().checkPermission(sender, "DAILY_SHOP_USE")) {
                Message.sendMessage(sender, Message.NO_PERMISSION);
                return true;
            }
            
            new DailyShopMainMenu(plugin, player).open();
            return true;
        }
        
        // Lower-casing makes subcommand names case-insensitive, so "RESET" matches "reset".
        String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            case "help":
                sendHelp(sender);
                break;
                
            case "reload":
                if (!plugin.getPermissions().checkPermission(sender, "DAILY_SHOP")) {
                    Message.sendMessage(sender, Message.NO_PERMISSION);
                    return true;
                }
                manager.reload();
                Message.sendMessage(sender, Message.DAILY_SHOP_RELOADED);
                break;
                
            case "reset":
                if (!plugin.getPermissions().checkPermission(sender, "DAILY_SHOP")) {
                    Message.sendMessage(sender, Message.NO_PERMISSION);
                    return true;
                }
                
                if (args.length < 2) {
                    Message.sendMessage(sender, Message.DAILY_SHOP_RESET_USAGE);
                    return true;
                }
                
                // The reset type is lower-cased too, and an unknown type falls through to the
                // usage message.
                String resetType = args[1].toLowerCase();
                switch (resetType) {
                    case "daily":
                        manager.refreshDailyItems();
                        Message.sendMessage(sender, Message.DAILY_SHOP_DAILY_RESET);
                        break;
                    case "weekly":
                        manager.refreshWeeklyItems();
                        Message.sendMessage(sender, Message.DAILY_SHOP_WEEKLY_RESET);
                        break;
                    case "all":
                        // "all" runs the daily refresh before the weekly one, then sends one
                        // combined message.
                        manager.refreshDailyItems();
                        manager.refreshWeeklyItems();
                        Message.sendMessage(sender, Message.DAILY_SHOP_ALL_RESET);
                        break;
                    default:
                        Message.sendMessage(sender, Message.DAILY_SHOP_RESET_USAGE);
                        break;
                }
                break;
                
            case "preview":
                if (!(sender instanceof Player)) {
                    Message.sendMessage(sender, Message.COMMAND_FOR_PLAYERS);
                    return true;
                }
                
                Player previewPlayer = (Player) sender;
                // A player without the preview permission gets the VIP-required message, not
                // NO_PERMISSION.
                if (plugin.getPermissions().checkPermission(previewPlayer, "DAILY_SHOP_PREVIEW")) {
                    new PreviewGUI(plugin, previewPlayer).open();
                } else {
                    Message.sendMessage(previewPlayer, Message.DAILY_SHOP_VIP_REQUIRED);
                }
                break;
                
            case "stats":
                if (!(sender instanceof Player)) {
                    Message.sendMessage(sender, Message.COMMAND_FOR_PLAYERS);
                    return true;
                }
                
                Player statsPlayer = (Player) sender;
                // The result is used without a null check, so this branch needs getPlayerData to
                // supply data for any UUID.
                DailyShopPlayerData playerData = manager.getPlayerData(statsPlayer.getUniqueId());
                
                // The spent total goes through Eval.round before display, while the purchase count
                // and loyalty points are shown as stored.
                Message.MessageList.sendMessage(sender, Message.MessageList.DAILY_SHOP_STATUS,
                        "%totalPurchases%;" + playerData.getTotalPurchases(),
                        "%totalSpent%;" + Eval.round(playerData.getTotalSpent()),
                        "%totalLoyaltyPoints%;" + playerData.getLoyaltyPoints());
                
                String mostPurchased = playerData.getMostPurchasedItem();
                // Players with no most-purchased item get the status block without this extra
                // line.
                if (mostPurchased != null) {
                    Message.sendMessage(sender, Message.DAILY_SHOP_MOST_PURCHASED,
                            "%item%;" + mostPurchased);
                }
                break;
                
            case "history":
                if (!(sender instanceof Player)) {
                    Message.sendMessage(sender, Message.COMMAND_FOR_PLAYERS);
                    return true;
                }
                
                Player historyPlayer = (Player) sender;
                DailyShopPlayerData historyData = manager.getPlayerData(historyPlayer.getUniqueId());
                List<PurchaseRecord> history = historyData.getPurchaseHistory();
                
                Message.sendMessage(sender, Message.DAILY_SHOP_PURCHASE_HISTORY_HEADER);
                
                if (history.isEmpty()) {
                    Message.sendMessage(sender, Message.DAILY_SHOP_NO_PURCHASE_HISTORY);
                } else {
                    // At most ten records are shown, taken from the start of the history list.
                    // With 14 records, entries 1 to 10 appear and the trailer reports 4 more.
                    int count = Math.min(10, history.size());
                    for (int i = 0; i < count; i++) {
                        PurchaseRecord record = history.get(i);
                        Message.sendMessage(sender, Message.DAILY_SHOP_HISTORY,
                                "%id%;" + (i + 1),
                                "%itemId%;" + record.getItemId(),
                                "%amount%;" + record.getAmount(),
                                "%price%;" + Eval.round(record.getPrice()));
                    }
                    
                    if (history.size() > 10) {
                        Message.sendMessage(sender, Message.DAILY_SHOP_HISTORY_AND_MORE,
                                "%items%;" + (history.size() - 10));
                    }
                }
                
                // The header and footer are sent even when the history is empty.
                Message.sendMessage(sender, Message.DAILY_SHOP_PURCHASE_HISTORY_FOOTER);
                break;
                
            case "toggle":
                if (!plugin.getPermissions().checkPermission(sender, "DAILY_SHOP")) {
                    Message.sendMessage(sender, Message.NO_PERMISSION);
                    return true;
                }
                
                sender.sendMessage(ColorUtils.format("&eToggle functionality coming soon!"));
                break;
                
            default:
                // Unknown sub command: players get the main menu, others the help
                if (sender instanceof Player) {
                    Player player = (Player) sender;
                    if (plugin.getPermissions().checkPermission(sender, "DAILY_SHOP_USE")) {
                        new DailyShopMainMenu(plugin, player).open();
                    } else {
                        Message.sendMessage(sender, Message.NO_PERMISSION);
                    }
                } else {
                    sendHelp(sender);
                }
                break;
        }
        
        return true;
    }
    
    /**
     * The admin help is appended after the player help, and only for holders of the admin key.
     */
    private void sendHelp(CommandSender sender) {
        Message.MessageList.sendMessage(sender, Message.MessageList.DAILY_SHOP_HELP);
        
        if (plugin.getPermissions().checkPermission(sender, "DAILY_SHOP")) {
            Message.MessageList.sendMessage(sender, Message.MessageList.DAILY_SHOP_HELP_ADMIN);
        }
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            List<String> subCommands = Arrays.asList("help", "stats", "history", "preview");
            
            if (plugin.getPermissions().checkPermission(sender, "DAILY_SHOP")) {
                // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before
                // the admin names are added; addAll on the original would throw
                // UnsupportedOperationException.
                subCommands = new ArrayList<>(subCommands);
                subCommands.addAll(Arrays.asList("reload", "reset", "toggle"));
            }
            
            // Matching is by prefix on the lower-cased partial, so "RE" offers reload and reset to
            // an admin.
            String partial = args[0].toLowerCase();
            return subCommands.stream()
                    .filter(cmd -> cmd.startsWith(partial))
                    .collect(Collectors.toList());
        }
        
        // Reset types are suggested only to admins who are completing the second argument of
        // reset.
        if (args.length == 2 && args[0].equalsIgnoreCase("reset")) {
            if (plugin.getPermissions().checkPermission(sender, "DAILY_SHOP")) {
                List<String> resetTypes = Arrays.asList("daily", "weekly", "all");
                String partial = args[1].toLowerCase();
                return resetTypes.stream()
                        .filter(type -> type.startsWith(partial))
                        .collect(Collectors.toList());
            }
        }
        
        // Any other position gets an empty list, so nothing is suggested.
        return new ArrayList<>();
    }
}
