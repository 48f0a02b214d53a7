package me.pm2.infiniteshops.commands.sub;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.commands.SellCommandUtility;

import org.bukkit.command.CommandSender;

/**
 * The sell command as "/infiniteshops &lt;sell_command&gt;" (sell_command_type SUB_COMMAND).
 */
public class SellSubCommand extends SubCommand {

    private final InfiniteShops infiniteShops;

    /**
     * The name is read once here, so a changed sell_command only takes effect when a new
     * SellSubCommand is registered.
     */
    public SellSubCommand(InfiniteShops infiniteShops) {
        // Named after the sell_command setting, which the sell chat buttons run after
        // "/infiniteshops".
        super(infiniteShops.getSettings().getSellCommand(), 0, Message.SELL_HAND_HELP_SUBCOMMAND.getMsg(), getPermission("SELL"));
        this.infiniteShops = infiniteShops;
    }

    /**
     * SellCommandUtility checks the sender and the permission and sends every result itself.
     */
    @Override
    public boolean execute(CommandSender sender, String[] args) {
        // Arguments arrive without the sub-command name, the same shape that SellCommand passes
        // on.
        new SellCommandUtility(infiniteShops, sender, args);
        return false;
    }
}
