package me.pm2.infiniteshops.commands;

import me.pm2.infiniteshops.InfiniteShops;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

/**
 * Short form of "sell all": its arguments are handed on after "all".
 */
public class SellAllCommand implements CommandExecutor {

    private final InfiniteShops infiniteShops;

    public SellAllCommand(InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, @NotNull String[] args) {
        // For example "/sellall diamond 1" runs as "sell all diamond 1".
        String[] sellArgs = new String[args.length + 1];
        // "all" goes first so SellCommandUtility gets the same arguments as the "sell all" form;
        // with no arguments the array is just {"all"}.
        sellArgs[0] = "all";
        System.arraycopy(args, 0, sellArgs, 1, args.length);
        new SellCommandUtility(infiniteShops, sender, sellArgs);
        return true;
    }
}
