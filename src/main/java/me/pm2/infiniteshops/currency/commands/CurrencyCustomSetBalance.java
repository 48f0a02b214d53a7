/*
 * Sets a currency balance to a fixed non-negative amount: for one named player, for every online
 * player ("*"), or for every account through setAll ("**"). The argument positions and the
 * CurrencyManager are injected through setters after construction, and execute needs
 * currencyManager to be set before it runs. An argument position of -1 makes the command log a
 * configuration problem instead of acting. The sender and each affected online player are told the
 * new balance, filled in with the manager's prefix and symbol through p.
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

public class CurrencyCustomSetBalance extends SubCommand {

    /**
     * Indexes into args for the target name and the amount. A value of -1 means the argument is
     * unplaced, and the default of 0 points at the first argument.
     */
    private int playerArg, amountArg;
    private CurrencyManager currencyManager;

    public CurrencyCustomSetBalance(String commandTitle, int minimumArgs, @Nullable String permission, String usageMessage, String... aliases) {
        super(commandTitle, minimumArgs, permission, usageMessage, aliases);
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        if (getPermission() != null) {
            if (!sender.hasPermission(getPermission())) {
                Message.sendMessage(sender, Message.NO_PERMISSION);
                return false;
            }
        }

        // These two checks report a misconfigured command to the console, not to the sender, so
        // the sender gets no reply in these cases.
        if (playerArg == -1 || amountArg == -1) {
            ChatUtils.log("Tried to set balance, found that playerArg or amountArg is invalid placed, please check the usage!");
            return true;
        }

        // An index equal to args.length would be out of bounds, for example amountArg 2 with only
        // two arguments.
        if (args.length <= playerArg || args.length <= amountArg) {
            ChatUtils.log("Tried to set balance, found that min_args is lower than the playerArg or amountArg, check usage!");
            return true;
        }

        int amount;
        try {
            // Text that is not an integer, or that lies outside the int range, throws here and is
            // answered with INVALID_NUMBER.
            amount = Integer.parseInt(args[amountArg]);
        } catch (NumberFormatException e) {
            Message.sendMessage(sender, Message.INVALID_NUMBER);
            return false;
        }
        // Zero is accepted, so a balance can be cleared; only negative amounts are refused.
        if (amount < 0) {
            Message.sendMessage(sender, Message.INVALID_NUMBER);
            return false;
        }

        // "*" covers only the players online now: their UUIDs are collected into an array and set
        // in one call.
        if (args[playerArg].equalsIgnoreCase("*")) {
            currencyManager.set(amount, Bukkit.getOnlinePlayers().stream().map(OfflinePlayer::getUniqueId).toArray(UUID[]::new));
            Message.sendMessage(sender, Message.CURRENCY_SET_BALANCE_ONLINE, "%balance%;" + amount, "%prefix%;" + p("prefix"), "%symbol%;" + p("symbol"));

            // Inside the lambda, p is the Player, yet p("prefix") still calls the private method
            // because Java keeps method and variable names apart.
            Bukkit.getOnlinePlayers().forEach(p -> Message.sendMessage(p, Message.CURRENCY_CURRENT_BALANCE, "%balance%;" + amount, "%prefix%;" + p("prefix"), "%symbol%;" + p("symbol")));

            return false;
        }
        // "**" leaves the choice of accounts to setAll, while the notice below still reaches
        // online players only.
        if (args[playerArg].equalsIgnoreCase("**")) {
            currencyManager.setAll(amount);
            Message.sendMessage(sender, Message.CURRENCY_SET_BALANCE_ALL, "%balance%;" + amount, "%prefix%;" + p("prefix"), "%symbol%;" + p("symbol"));

            Bukkit.getOnlinePlayers().forEach(p -> Message.sendMessage(p, Message.CURRENCY_CURRENT_BALANCE, "%balance%;" + amount, "%prefix%;" + p("prefix"), "%symbol%;" + p("symbol")));

            return false;
        }

        String playerName;
        UUID uuid;
        // Bukkit.getPlayer looks only at online players, so an offline target falls through to the
        // offline lookup.
        Player player = Bukkit.getPlayer(args[playerArg]);
        if (player == null) {
            // A null name or a player who has never joined is taken to mean the server has no
            // record of this player, so the command stops before touching any balance.
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(args[playerArg]);
            if (offlinePlayer.getName() == null || !offlinePlayer.hasPlayedBefore()) {
                Message.sendMessage(sender, Message.INVALID_PLAYER);
                return false;
            }
            playerName = offlinePlayer.getName();
            uuid = offlinePlayer.getUniqueId();
        } else {
            playerName = player.getName();
            uuid = player.getUniqueId();
            // The online target is told before the balance is stored. The message uses the parsed
            // amount, not a value read back from the manager.
            Message.sendMessage(player, Message.CURRENCY_CURRENT_BALANCE, "%balance%;" + amount, "%prefix%;" + p("prefix"), "%symbol%;" + p("symbol"));
        }

        currencyManager.set(uuid, amount);
        Message.sendMessage(sender, Message.CURRENCY_SET_BALANCE, "%player%;" + playerName, "%balance%;" + amount, "%prefix%;" + p("prefix"), "%symbol%;" + p("symbol"));

        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, String[] args) {
        if (getPermission() != null) {
            if (!sender.hasPermission(getPermission()))
                return Collections.emptyList();
        }

        // Suggestions appear only while the player argument is being typed: with playerArg 1, that
        // is when args holds two entries. The list is not filtered by the partial text.
        if (playerArg != -1) {
            if (args.length == (playerArg + 1)) {
                List<String> players = new ArrayList<>();
                players.add("*");
                players.add("**");
                players.addAll(Bukkit.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.toList()));

                return players;
            }
        }

        return Collections.emptyList();
    }

    /**
     * Any path other than "prefix", in any letter case, yields the symbol.
     */
    private String p(String path) {
        if (path.equalsIgnoreCase("prefix"))
            return currencyManager.prefix();
        return currencyManager.symbol();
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
