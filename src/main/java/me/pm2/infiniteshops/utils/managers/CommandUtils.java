package me.pm2.infiniteshops.utils.managers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.pm2.infiniteshops.InfiniteShops;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.Plugin;

/**
 * Adds and removes InfiniteShops commands at run time through the server's command map, which
 * Bukkit does not expose and is reached by reflection.
 */
public class CommandUtils {

    /**
     * Lower-case names of the commands added by registerCommand. Every other InfiniteShops
     * command came from plugin.yml.
     */
    private static final Set<String> registered = new HashSet<>();

    private CommandUtils() { }

    /**
     * Registers a command owned by InfiniteShops under its name and aliases, and under
     * "infiniteshops:name", so JavaPlugin.getCommand finds it at once. The executor is also the
     * tab completer when it is one. A plugin.yml command of that name only gets the executor
     * back, since it never left the command map.
     */
    public static void registerCommand(String name, String description, String usage, List<String> aliases, CommandExecutor executor) {
        InfiniteShops plugin = InfiniteShops.getInstance();
        PluginCommand existing = plugin.getCommand(name);
        // getCommand also matches aliases and the "infiniteshops:" prefix, so the name check keeps
        // another command's alias from being taken for this one.
        if (existing != null && existing.getName().equalsIgnoreCase(name)
                && !registered.contains(existing.getName().toLowerCase(Locale.ENGLISH))) {
            existing.setExecutor(executor);
            if (executor instanceof TabCompleter) existing.setTabCompleter((TabCompleter) executor);
            return;
        }
        try {
            // PluginCommand's constructor is protected, so it is called by reflection.
            Constructor<PluginCommand> constructor = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
            constructor.setAccessible(true);
            PluginCommand command = constructor.newInstance(name, plugin);
            command.setDescription(description);
            command.setUsage(usage);
            command.setAliases(aliases);
            command.setExecutor(executor);
            if (executor instanceof TabCompleter) command.setTabCompleter((TabCompleter) executor);
            // A label already taken by another plugin stays theirs; the prefixed label is always
            // added.
            getCommandMap().register(plugin.getName(), command);
            // Stored in lower case, the form both lookups of this set use.
            registered.add(name.toLowerCase(Locale.ENGLISH));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A command added by registerCommand is taken out of the command map under every label that
     * points to it. A plugin.yml command stays in the map, so getCommand still finds it when its
     * feature is loaded again, but loses its executor and tab completer, so it does none of its
     * work until they are set again. Names InfiniteShops does not own are left alone.
     */
    public static void unregisterCommand(String name) {
        PluginCommand command = InfiniteShops.getInstance().getCommand(name);
        // An alias of another InfiniteShops command is not that command's name, so it is left
        // alone too.
        if (command == null || !command.getName().equalsIgnoreCase(name)) return;

        // remove both checks ownership and forgets it in one step.
        if (!registered.remove(command.getName().toLowerCase(Locale.ENGLISH))) {
            command.setExecutor(null);
            command.setTabCompleter(null);
            return;
        }
        try {
            SimpleCommandMap commandMap = getCommandMap();
            // Every label, alias and prefixed one, whose value is this very command goes. The
            // match is by identity, so another plugin's command under the same label stays.
            getKnownCommands(commandMap).values().removeIf(known -> known == command);
            // Detaches the command from the map so that it can be registered again later.
            command.unregister(commandMap);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static SimpleCommandMap getCommandMap() throws ReflectiveOperationException {
        // The field is declared on the server's own class, not a superclass, so getDeclaredField
        // on that class finds it.
        Field field = Bukkit.getServer().getClass().getDeclaredField("commandMap");
        field.setAccessible(true);
        return (SimpleCommandMap) field.get(Bukkit.getServer());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Command> getKnownCommands(SimpleCommandMap commandMap) throws ReflectiveOperationException {
        // knownCommands maps each label, prefixed or not, to its command, and is not public.
        Field field = SimpleCommandMap.class.getDeclaredField("knownCommands");
        field.setAccessible(true);
        return (Map<String, Command>) field.get(commandMap);
    }
}
