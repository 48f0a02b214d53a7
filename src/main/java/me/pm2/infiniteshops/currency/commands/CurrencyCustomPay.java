/*
 * Moves an amount of the set currency from the sending player to another online player. The checks
 * run in this order: player sender, permission, configured indexes, argument count, number parse,
 * non-negative amount, enough balance, then target lookup. Only when every check passes is the
 * amount removed from the sender and given to the target, after which both are messaged.
 * playerArg, amountArg and currencyManager come from setters and must be set before use.
 */
package me.pm2.infiniteshops.currency.commands;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.commands.sub.SubCommand;
import me.pm2.infiniteshops.currency.CurrencyManager;
import me.pm2.infiniteshops.utils.ChatUtils;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class CurrencyCustomPay extends SubCommand {

    private int playerArg;
    private int amountArg;
    private CurrencyManager currencyManager;

    public CurrencyCustomPay(String commandTitle, int minimumArgs, String usageMessage, @Nullable String permission, String... aliases) {
        super(commandTitle, minimumArgs, usageMessage, permission, aliases);
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {

        // The casts of sender to Player further down depend on this check.
        if (!(sender instanceof Player)) {
            Message.sendMessage(sender, Message.COMMAND_FOR_PLAYERS);
            return false;
        }

        if (getPermission() != null && !sender.hasPermission(getPermission())) {
            Message.sendMessage(sender, Message.NO_PERMISSION);
            return false;
        }

        // A misconfigured usage is logged and returns true, without messaging the sender.
        if (playerArg == -1 || amountArg == -1) {
            ChatUtils.log("Tried to pay, found that playerArg or amountArg is invalid placed, please check the usage!");
            return true;
        }

        if (!(args.length > playerArg) || !(args.length > amountArg)) {
            ChatUtils.log("Tried to pay, found that min_args is lower than the playerArg or amountArg, check usage!");
            return true;
        }

        int amount;

        try {
            amount = Integer.parseInt(args[amountArg]);
        } catch (NumberFormatException e) {
            Message.sendMessage(sender, Message.INVALID_NUMBER);
            return false;
        }

        // Zero passes this check and becomes a payment of nothing.
        if (amount < 0) {
            Message.sendMessage(sender, Message.INVALID_NUMBER);
            return false;
        }

        // The balance is checked before the target is resolved, so a sender who is short sees this
        // message even for an unknown name. For example, a balance of 30 and an amount of 50 give
        // %short% 20 and %amount% 30.
        if (!currencyManager.hasBalance(((Player) sender).getUniqueId(), amount)) {
            Message.sendMessage(
                    sender,
                    Message.CURRENCY_NOT_ENOUGH,
                    "%prefix%;" + p("prefix"),
                    "%short%;" + (amount - currencyManager.balance((Player) sender)),
                    "%amount%;" + currencyManager.balance((Player) sender),
                    "%symbol%;" + p("symbol")
            );
            return false;
        }

        // Only online players are matched here; the give and check commands also accept offline
        // players.
        Player player = Bukkit.getPlayer(args[playerArg]);
        if (player == null) {
            Message.sendMessage(
                    sender,
                    Message.INVALID_PLAYER
            );
            return false;
        }

        // The sender's tokens are removed first, then the same amount is given to the target.
        currencyManager.remove(((Player) sender).getUniqueId(), amount);
        currencyManager.give(player, amount);
        Message.sendMessage(
                sender,
                Message.CURRENCY_PAID,
                "%player%;" + player.getName(),
                "%balance%;" + amount,
                "%prefix%;" + p("prefix"),
                "%symbol%;" + p("symbol")
        );
        Message.sendMessage(
                player,
                Message.CURRENCY_GOT,
                "%player%;" + sender.getName(),
                "%balance%;" + amount,
                "%prefix%;" + p("prefix"),
                "%symbol%;" + p("symbol")
        );

        // Returns false on every path, including success.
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

        // Names are suggested only while the argument at playerArg is being typed.
        if (args.length == playerArg + 1) {
            return Bukkit.getOnlinePlayers()
                    .stream()
                    .map(Player::getName)
                    .collect(Collectors.toList());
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
