/*
 * Shows the sending player their own balance in the currency given through setCurrencyManager,
 * filling the balance, prefix and symbol placeholders of CURRENCY_BALANCE. Senders that are not
 * players are refused.
 */
package me.pm2.infiniteshops.currency.commands;

import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.commands.sub.SubCommand;
import me.pm2.infiniteshops.currency.CurrencyManager;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class CurrencyCustomBal extends SubCommand {

    /**
     * Must be set through setCurrencyManager before execute runs, because execute uses it without
     * a null check.
     */
    private CurrencyManager currencyManager;

    public CurrencyCustomBal(String commandTitle, int minimumArgs, String usageMessage, @Nullable String permission, String... aliases) {
        super(commandTitle, minimumArgs, usageMessage, permission, aliases);
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {

        // The cast to Player below depends on this check.
        if (!(sender instanceof Player)) {
            Message.sendMessage(sender, Message.COMMAND_FOR_PLAYERS);
            return false;
        }

        if (getPermission() != null && !sender.hasPermission(getPermission())) {
            Message.sendMessage(sender, Message.NO_PERMISSION);
            return false;
        }

        Message.sendMessage(
                sender,
                Message.CURRENCY_BALANCE,
                "%balance%;" + currencyManager.balance((Player) sender),
                "%prefix%;" + p("prefix"),
                "%symbol%;" + p("symbol")
        );

        // Returns false on every path, including success.
        return false;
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

}
