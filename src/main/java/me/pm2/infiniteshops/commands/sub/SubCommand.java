package me.pm2.infiniteshops.commands.sub;

import java.util.Collections;
import java.util.List;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.utils.ColorUtils;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for "/infiniteshops" sub-commands: a name, optional aliases, a minimum argument count
 * and an optional permission.
 */
public abstract class SubCommand {

    private final String name;
    private final String[] aliases;
    private final int minArgs;
    private final String usageMessage;

    @Nullable
    private final String permission;

    protected SubCommand(String name, int minArgs, String usageMessage, @Nullable String permission, String... aliases) {
        this.name = name;
        // A null varargs array is replaced with an empty one so matches() can loop over it without
        // a null check.
        this.aliases = aliases == null ? new String[0] : aliases;
        this.minArgs = minArgs;
        this.usageMessage = usageMessage;
        this.permission = permission;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public String getPermission() {
        return permission;
    }

    /**
     * Returns null rather than an empty array when no aliases were given.
     */
    @Nullable
    public String[] getAliases() {
        if(aliases.length == 0)
            return null;

        return aliases;
    }

    @Nullable
    public String getUsageMessage() {
        return usageMessage;
    }

    /**
     * Is command name or alias matching given label
     * @param label label to match
     * @return true if match
     */
    public boolean matches(String label) {

        // Name and aliases are compared without regard to case.
        if(name.equalsIgnoreCase(label))
            return true;

        for(String alias : aliases)
            if(alias.equalsIgnoreCase(label))
                return true;

        return false;
    }

    /**
     * Check if command has enough arguments, sending the usage message otherwise
     * @param sender The sender of the command
     * @param args Arguments of the command
     * @return true if satisfied all requirements
     */
    public boolean checkUsage(CommandSender sender, List<String> args) {

        // Only the argument count is checked; the content of each argument is left to execute().
        if(args.size() < minArgs) {

            // An empty usage message means failure is silent.
            if(!usageMessage.isEmpty())
                sender.sendMessage(ColorUtils.format(Message.ERROR.getMsg() + usageMessage));

            return false;
        }

        return true;
    }

    /**
     * Execute sub command
     * @param sender The sender of the command
     * @param args Arguments of the command
     * @return the command result
     */
    public abstract boolean execute(CommandSender sender, String[] args);

    /**
     * Looks the permission up through the plugin's shared instance, so subclasses can call it from
     * inside their super(...) call.
     */
    @Nullable
    protected static String getPermission(String permParam) {
        return InfiniteShops.getInstance().getPermissions().getPermission(permParam);
    }

    protected static boolean hasPermission(CommandSender sender, String permission) {
        return InfiniteShops.getInstance().getPermissions().checkPermission(sender, permission);
    }

    public List<String> onTabComplete(CommandSender sender, String[] args) {
        return Collections.emptyList();
    }
}
