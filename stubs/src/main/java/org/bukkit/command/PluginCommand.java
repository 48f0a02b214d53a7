// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    protected PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // This stub returns false here, whereas real Bukkit throws CommandException for a disabled
        // plug-in.
        if (!owningPlugin.isEnabled()) {
            return false;
        }
        if (getPermission() != null && !sender.hasPermission(getPermission())) {
            // Denied senders get no message in this stub, whereas real Bukkit sends them the
            // permission message.
            return true;
        }
        // With no executor the command does nothing and answers with its usage, as its plug-in would.
        boolean success = executor != null && executor.onCommand(sender, this, commandLabel, args);
        if (!success && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return success;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> result = null;
        if (completer != null) {
            result = completer.onTabComplete(sender, this, alias, args);
        } else if (executor instanceof TabCompleter) {
            result = ((TabCompleter) executor).onTabComplete(sender, this, alias, args);
        }
        return result == null ? super.tabComplete(sender, alias, args) : result;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }
}
