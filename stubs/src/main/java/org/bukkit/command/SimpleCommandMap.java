// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleCommandMap implements CommandMap {
    protected final Map<String, Command> knownCommands = new HashMap<>();

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase();
        String name = command.getName().toLowerCase();
        boolean registered = !knownCommands.containsKey(name);
        knownCommands.putIfAbsent(name, command);
        knownCommands.put(prefix + ":" + name, command);
        for (String alias : command.getAliases()) {
            knownCommands.putIfAbsent(alias.toLowerCase(), command);
            knownCommands.put(prefix + ":" + alias.toLowerCase(), command);
        }
        command.register(this);
        return registered;
    }

    @Override
    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase());
    }

    public Map<String, Command> getKnownCommands() {
        return knownCommands;
    }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        Command command = getCommand(parts[0]);
        if (command == null) {
            return false;
        }
        // Exceptions from execute propagate in this stub, whereas real Bukkit wraps them in
        // CommandException and passes a lowercased label.
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        if (parts.length == 1) {
            List<String> names = new ArrayList<>();
            for (String name : knownCommands.keySet()) {
                // This stub lists every matching command, whereas real Bukkit also leaves out
                // commands the sender lacks permission for.
                if (!name.contains(":") && name.startsWith(parts[0].toLowerCase())) {
                    names.add(name);
                }
            }
            names.sort(null);
            return names;
        }
        Command command = getCommand(parts[0]);
        return command == null ? null : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }
}
