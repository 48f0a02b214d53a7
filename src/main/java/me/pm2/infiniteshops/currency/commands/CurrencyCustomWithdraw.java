/*
 * Lets a player withdraw part of a currency balance through the CurrencyManager. It checks, in
 * this order, that the sender is a player, holds the permission, that the manager has currency
 * items, and that the amount argument is placed and is a positive integer. The manager and the
 * argument index come from setters, and an index of -1 logs a configuration problem and stops. If
 * the balance is too low, the player is told how much is missing; otherwise the amount is
 * withdrawn and the balance is read again for the confirmation.
 */
package me.pm2.infiniteshops.currency.commands;

import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.commands.sub.SubCommand;
import me.pm2.infiniteshops.currency.CurrencyManager;
import me.pm2.infiniteshops.utils.ChatUtils;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class CurrencyCustomWithdraw extends SubCommand {

    private int amountArg;
    private CurrencyManager currencyManager;

    public CurrencyCustomWithdraw(String commandTitle, int minimumArgs, String usageMessage, @Nullable String permission, String... aliases) {
        super(commandTitle, minimumArgs, usageMessage, permission, aliases);
    }

    public void setCurrencyManager(CurrencyManager currencyManager) {
        this.currencyManager = currencyManager;
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            Message.sendMessage(sender, Message.COMMAND_FOR_PLAYERS);
            return false;
        }

        if (getPermission() != null) {
            if (!sender.hasPermission(getPermission())) {
                Message.sendMessage(sender, Message.NO_PERMISSION);
                return false;
            }
        }

        // With no currency items configured, the command refuses before any argument is read.
        if (currencyManager.getCurrencyItems().isEmpty()) {
            Message.sendMessage(sender, Message.CURRENCY_NOT_WITHDRAW);
            return false;
        }

        if (amountArg == -1) {
            ChatUtils.log(sender.getName() + " tried to withdraw, found that amountArg is invalid placed, please check the usage!");
            return true;
        }

        if (args.length <= amountArg) {
            ChatUtils.log(sender.getName() + " tried to withdraw, found that amountArg is invalid placed, please check the usage!");
            return true;
        }

        Player player = (Player) sender;

        int amount;
        try {
            amount = Integer.parseInt(args[amountArg]);
        } catch (NumberFormatException e) {
            Message.sendMessage(sender, Message.INVALID_NUMBER);
            return false;
        }
        // Unlike setting a balance, withdrawing refuses zero as well as negative amounts.
        if (amount <= 0) {
            Message.sendMessage(sender, Message.INVALID_NUMBER);
            return false;
        }

        if (!currencyManager.hasBalance(player, amount)) {
            // The shortfall is the amount minus the current balance: asking for 50 while holding
            // 30 reports 20 short and 30 held.
            Message.sendMessage(sender, Message.CURRENCY_NOT_ENOUGH, "%prefix%;" + p("prefix"), "%short%;" + (amount - currencyManager.balance((Player) sender)), "%amount%;" + (currencyManager.balance((Player) sender)), "%symbol%;" + p("symbol"));
            return false;
        }

        currencyManager.withdraw(player, amount);
        // The balance is read after withdraw, so the message shows what remains.
        Message.sendMessage(player, Message.CURRENCY_WITHDRAW, "%amount%;" + amount, "%balance%;" + currencyManager.balance(player), "%prefix%;" + p("prefix"), "%symbol%;" + p("symbol"));
        return false;
    }

    private String p(String path) {
        if (path.equalsIgnoreCase("prefix"))
            return currencyManager.prefix();
        return currencyManager.symbol();
    }

    public void setAmountArg(int amountArg) {
        this.amountArg = amountArg;
    }
}
