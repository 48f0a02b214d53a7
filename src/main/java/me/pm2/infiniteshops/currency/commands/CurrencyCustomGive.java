/*
 * Adds an amount of the set currency to one player, to everyone online ("*"), or to whoever
 * giveAll reaches ("**"). Argument positions come from setPlayerArg and setAmountArg. The checks
 * run in this order: permission, configured indexes, argument count, number parse, non-negative
 * amount, then target. A single target may be online, or offline with a previous visit, but only
 * an online target receives the got-balance message. Tab completion offers the two wildcards
 * followed by online names at the player position.
 */
package me.pm2.infiniteshops.currency.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.commands.sub.SubCommand;
import me.pm2.infiniteshops.currency.CurrencyManager;
import me.pm2.infiniteshops.utils.ChatUtils;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class CurrencyCustomGive extends SubCommand {

    private int playerArg;
    private int amountArg;
    private CurrencyManager currencyManager;

    /**
     * The permission comes before usageMessage here and is passed to super in that same order,
     * unlike the other currency subcommands.
     */
    public CurrencyCustomGive(String commandTitle, int minimumArgs, @Nullable String permission, String usageMessage, String... aliases) {
        super(commandTitle, minimumArgs, permission, usageMessage, aliases);
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {

        if (getPermission() != null && !sender.hasPermission(getPermission())) {
            Message.sendMessage(sender, Message.NO_PERMISSION);
            return false;
        }

        // A misconfigured usage is logged and returns true, without messaging the sender.
        if (playerArg == -1 || amountArg == -1) {
            ChatUtils.log("Tried to give, found that playerArg or amountArg is invalid placed, please check the usage!");
            return true;
        }

        // Both indexes must lie within args before they are read.
        if (!(args.length > playerArg) || !(args.length > amountArg)) {
            ChatUtils.log("Tried to give, found that min_args is lower than the playerArg or amountArg, check usage!");
            return true;
        }

        int amount;

        try {
            // Text that is not a number, or is outside the int range, lands in the catch below.
            amount = Integer.parseInt(args[amountArg]);
        } catch (NumberFormatException e) {
            Message.sendMessage(sender, Message.INVALID_NUMBER);
            return false;
        }

        // Zero is accepted; only negative amounts are refused.
        if (amount < 0) {
            Message.sendMessage(sender, Message.INVALID_NUMBER);
            return false;
        }

        if (args[playerArg].equalsIgnoreCase("*")) {
            // The recipients are the players online at this moment.
            currencyManager.give(amount,
                    Bukkit.getOnlinePlayers()
                        .stream()
                        .map(OfflinePlayer::getUniqueId)
                        .toArray(UUID[]::new)
            );
            Message.sendMessage(
                    sender,
                    Message.CURRENCY_GIVE_ONLINE,
                    "%balance%;" + amount,
                    "%prefix%;" + p("prefix"),
                    "%symbol%;" + p("symbol")
            );
            // Inside this lambda p names the player, yet p("prefix") still calls the private
            // method, because Java keeps method names and variable names apart.
            Bukkit.getOnlinePlayers().forEach(p -> Message.sendMessage(
                    p,
                    Message.CURRENCY_GOT_BALANCE,
                    "%balance%;" + amount,
                    "%prefix%;" + p("prefix"),
                    "%symbol%;" + p("symbol")
            ));
            return false;
        } else if (args[playerArg].equalsIgnoreCase("**")) {
            // The manager's giveAll chooses the recipients. With the TokenEnchant manager, those
            // are the balance-top players.
            currencyManager.giveAll(amount);
            Message.sendMessage(
                    sender,
                    Message.CURRENCY_GIVE_ALL,
                    "%balance%;" + amount,
                    "%prefix%;" + p("prefix"),
                    "%symbol%;" + p("symbol")
            );
            // Every online player is told they received the amount, whichever players giveAll
            // actually reached.
            Bukkit.getOnlinePlayers().forEach(p -> Message.sendMessage(
                    p,
                    Message.CURRENCY_GOT_BALANCE,
                    "%balance%;" + amount,
                    "%prefix%;" + p("prefix"),
                    "%symbol%;" + p("symbol")
            ));
            return false;
        }

        Player player = Bukkit.getPlayer(args[playerArg]);
        String playerName;
        UUID uuid;
        if (player == null) {
            // Looks the name up as an offline player. A name without a known player name or a
            // previous visit is refused as INVALID_PLAYER.
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(args[playerArg]);
            if (offlinePlayer.getName() == null || !offlinePlayer.hasPlayedBefore()) {
                Message.sendMessage(
                        sender,
                        Message.INVALID_PLAYER
                );
                return false;
            }
            playerName = offlinePlayer.getName();
            uuid = offlinePlayer.getUniqueId();
        } else {
            playerName = player.getName();
            uuid = player.getUniqueId();
            // The online target is notified before the balance is changed below.
            Message.sendMessage(
                    player,
                    Message.CURRENCY_GOT_BALANCE,
                    "%balance%;" + amount,
                    "%prefix%;" + p("prefix"),
                    "%symbol%;" + p("symbol")
            );
        }

        // Both online and offline targets are credited by UUID.
        currencyManager.give(uuid, amount);
        Message.sendMessage(
                sender,
                Message.CURRENCY_GIVE_BALANCE,
                "%player%;" + playerName,
                "%balance%;" + amount,
                "%prefix%;" + p("prefix"),
                "%symbol%;" + p("symbol")
        );

        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, String[] args) {

        if (getPermission() != null && !sender.hasPermission(getPermission())) {
            return Collections.emptyList();
        }

        if (playerArg == -1) {
            return Collections.emptyList();
        }

        // For example, with playerArg 1, the wildcards and names appear while the second argument
        // is typed.
        if (args.length == playerArg + 1) {
            List<String> players = new ArrayList<>();
            players.add("*");
            players.add("**");
            players.addAll(
                    Bukkit.getOnlinePlayers()
                            .stream()
                            .map(Player::getName)
                            .collect(Collectors.toList())
            );
            return players;
        }

        return Collections.emptyList();
    }

    /**
     * Any path other than "prefix" (ignoring case) returns the symbol.
     */
    private String p(String path) {
        if (path.equalsIgnoreCase("prefix")) {
            return currencyManager.prefix();
        } else {
            return currencyManager.symbol();
        }
    }

    public void setCurrencyManager(CurrencyManager currencyManager) {
        this.currencyManager = currencyManager;
    }

    public void setPlayerArg(int playerArg) {
        this.playerArg = playerArg;
    }

    public void setAmountArg(int amountArg) {
        this.amountArg = amountArg;
    }

}
