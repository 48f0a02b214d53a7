package me.pm2.infiniteshops.commands;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.utils.ColorUtils;

import org.bukkit.command.CommandSender;

/**
 * Base class for a command registered under its own name. The sender of the command being run is
 * kept, so the message helpers need no sender argument.
 */
public abstract class Commands {

    protected final String commandName;
    protected final InfiniteShops instance;
    /**
     * This is one field per command object. It holds the last sender set and must be set before
     * msgError is called; while it is null, msgError throws.
     */
    private CommandSender cmdSender;

    public Commands(String commandName, InfiniteShops instance) {
        this.commandName = commandName;
        this.instance = instance;
    }

    public void setCmdSender(CommandSender cmdSender) {
        this.cmdSender = cmdSender;
    }

    public CommandSender getCmdSender() {
        return cmdSender;
    }

    /**
     * Sends the text after the ERROR message prefix.
     */
    public void msgError(String message) {
        // The message is appended before formatting, so colour codes in the text itself are
        // translated too.
        getCmdSender().sendMessage(ColorUtils.format(Message.ERROR.getMsg() + message));
    }

    /**
     * Sends one page of the command's help.
     */
    public abstract void msgPage(int page);
}
