package me.pm2.infiniteshops.commands;

import me.pm2.infiniteshops.InfiniteShops;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

/**
 * The sell command when it is registered as a command of its own (sell_command_type COMMAND).
 */
public class SellCommand implements CommandExecutor {

    private final InfiniteShops infiniteShops;

    public SellCommand(InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;
    }

    /**
     * SellCommandUtility sends every result itself, so the usage line is never needed.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, @NotNull String[] args) {
        // Arguments are passed exactly as typed, without the "all" that SellAllCommand puts in
        // front.
        new SellCommandUtility(infiniteShops, sender, args);
        return true;
    }
}
