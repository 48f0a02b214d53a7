/*
 * Sends a console or other non-player sender the players-only message, then checks the SELL
 * permission through the plugin's permissions helper, and only then builds a new SellGUIInventory
 * for this call and opens it for the player.
 */
package me.pm2.infiniteshops.commands;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.shops.gui.SellGUIInventory;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Opens a new, empty sell GUI; the items put in it are sold when it is closed.
 */
public class SellGUICommand implements CommandExecutor {

    private final InfiniteShops infiniteShops;

    public SellGUICommand(InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player)) {
            Message.sendMessage(sender, Message.COMMAND_FOR_PLAYERS);
            return true;
        }
        // Reached only by players, so a console sender always gets the players-only message and
        // never the no-permission one.
        if (!infiniteShops.getPermissions().checkPermission(sender, "SELL")) {
            Message.sendMessage(sender, Message.NO_PERMISSION);
            return true;
        }
        ((Player) sender).openInventory(new SellGUIInventory(infiniteShops).getInventory());
        return true;
    }
}
