/*
 * Reports another player's balance, reading the target name from the argument index given by
 * setPlayerArg. An online player is matched first. Otherwise the name is looked up as an offline
 * player, who is accepted only with a known name and a previous visit. Tab completion offers
 * online player names, and only at that argument position. playerArg and currencyManager are
 * filled in by setters after construction, so both must be set before the command is used.
 */
package me.pm2.infiniteshops.currency.commands;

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

public class CurrencyCustomCheck extends SubCommand {

    /**
     * -1 marks a usage with no player argument. Left unset, it is 0, the first argument.
     */
    private int playerArg;
    private CurrencyManager currencyManager;

    public CurrencyCustomCheck(String commandTitle, int minimumArgs, String usageMessage, @Nullable String permission, String... aliases) {
        super(commandTitle, minimumArgs, usageMessage, permission, aliases);
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {

        if (getPermission() != null && !sender.hasPermission(getPermission())) {
            Message.sendMessage(sender, Message.NO_PERMISSION);
            return false;
        }

        // A misconfiguration is written to the log instead of being sent to the sender, and
        // returns true, whereas user errors return false.
        if (playerArg == -1) {
            ChatUtils.log("Tried to check balance of another player, found that playerArg is invalid " +
                    "placed, please check the usage!");
            return true;
        }

        // When args.length is at most playerArg, args[playerArg] below would be out of
        // range.
        if (args.length <= playerArg) {
            ChatUtils.log("Tried to check balance of another player, found that min_args is lower than the " +
                            "playerArg, check usage!");
            return true;
        }

        Player player = Bukkit.getPlayer(args[playerArg]);
        String playerName;
        UUID uuid;
        // Offline lookup by name. A name that was never seen on the server is reported as an
        // invalid player.
        if (player == null) {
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
        }

        // The balance is read by UUID, so offline targets are reported the same way as online
        // ones.
        Message.sendMessage(
                sender,
                Message.CURRENCY_BALANCE_OTHER,
                "%player%;" + playerName,
                "%balance%;" + currencyManager.balance(uuid),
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

        // args.length equals playerArg + 1 while the player argument is being typed. For example,
        // with playerArg 0, names are suggested only for the first argument.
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

}
