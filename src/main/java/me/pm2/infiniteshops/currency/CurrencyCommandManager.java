/*
 * Dispatches a currency command to registered sub-commands and answers tab completion for them.
 * onCommand lowercases the first argument, takes the first SubCommand that matches it, checks
 * usage with the remaining arguments and then executes it. With no arguments, or when nothing
 * matches, the help lines are printed. Lines are collected with addHelp, and %command% is replaced
 * by the command name when they are shown.
 */
package me.pm2.infiniteshops.currency;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.commands.Commands;
import me.pm2.infiniteshops.commands.sub.SubCommand;
import me.pm2.infiniteshops.utils.ColorUtils;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CurrencyCommandManager extends Commands implements CommandExecutor, TabCompleter {
    /**
     * Filled from outside this class; lookups iterate its values in HashMap order, so if two
     * sub-commands match the same word, which one is taken is not fixed.
     */
    public final Map<String, SubCommand> subCommands = new HashMap<>();
    private final List<String> help = new ArrayList<>();

    public CurrencyCommandManager(String commandName, InfiniteShops instance) {
        super(commandName, instance);
    }

    public void addHelp(List<String> help) {
        this.help.addAll(help);
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, @NotNull String[] args) {
        // Stored first because msgPage sends to getCmdSender rather than taking the sender.
        setCmdSender(sender);
        if (args.length == 0) {
            msgPage(1);
            return true;
        }

        String firstArg = args[0].toLowerCase();

        SubCommand match = null;
        for (SubCommand sc : subCommands.values()) {
            if (sc.matches(firstArg)) {
                match = sc;
                break;
            }
        }

        if (match == null) {
            msgError("Unknown sub-command: " + args[0]);
            msgPage(1);
            return true;
        }

        // A mutable copy is needed because Arrays.asList does not support remove; dropping index 0
        // leaves only the sub-command's own arguments.
        List<String> argList = new ArrayList<>(Arrays.asList(args));
        argList.remove(0);

        // Returning false makes Bukkit report a usage error for the command.
        if (!match.checkUsage(sender, argList)) return false;
        match.execute(sender, argList.toArray(new String[0]));
        return true;
    }

    @Override
    public void msgPage(int page) {
        // The page number is ignored; every help line is sent each time.
        List<String> messages = new ArrayList<>();
        for (String s : help) {
            s = s.replace("%command%", commandName);
            messages.add(s);
        }

        for (String s : messages) {
            getCmdSender().sendMessage(ColorUtils.format(s));
        }
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, @NotNull String[] args) {
        // Names are offered by prefix of the lowercase name, and an empty argument offers all of
        // them; for example, typing gi offers a sub-command named Give, if it has no permission or
        // the sender holds it.
        if (args.length == 1) {
            List<String> result = new ArrayList<>();
            String typed = args[0].toLowerCase();

            for (SubCommand sc  : subCommands.values()) {
                String name = sc.getName().toLowerCase();

                if (typed.isEmpty() || name.startsWith(typed)) {
                    if (sc.getPermission() != null && sender.hasPermission(sc.getPermission())) {
                        result.add(sc.getName());
                    } else if (sc.getPermission() == null) {
                        result.add(sc.getName());
                    }
                }

                @Nullable String[] aliases = sc.getAliases();

                if (aliases != null) {
                    for (String s : aliases) {
                        // Aliases are compared as stored against the lowercased input, under the
                        // same permission rule as names.
                        if (typed.isEmpty() || Objects.requireNonNull(s).startsWith(typed)) {
                            if (sc.getPermission() == null) {
                                result.add(s);
                            } else if (sc.getPermission() != null && sender.hasPermission(sc.getPermission())) {
                                result.add(s);
                            }
                        }
                    }
                }
            }

            return result;
        } else {
            // Later arguments go, minus the sub-command word, to the matching sub-command's own
            // completer; no match gives an empty list.
            SubCommand match = null;
            String firstArg = args[0].toLowerCase();

            for (SubCommand sc : subCommands.values()) {
                if (sc.matches(firstArg)) {
                    match = sc;
                    break;
                }
            }

            if (match == null) return Collections.emptyList();

            String[] subArgs = Arrays.copyOfRange(args, 1, args.length);
            return match.onTabComplete(sender, subArgs);
        }
    }
}
