/*
 * Handles "multipliers add" and "multipliers remove" for online players through the Multipliers
 * manager. The add form is "add <type> <value> <player> [seconds]". It checks the type, the player
 * and the value, refuses values below the player's current multiplier, tells both sides, and then
 * calls addMultiplier. The remove form is "remove <type> <player>". It tells both sides and calls
 * removeMultiplier. Both forms pass the lowercase type name, such as "sell". Tab completion
 * suggests values by argument position.
 */
package me.pm2.infiniteshops.commands.sub;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.multipliers.Multipliers;
import me.pm2.infiniteshops.multipliers.Multipliers.MultiplierType;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class MultipliersSubCommand extends SubCommand {

    private final InfiniteShops infiniteShops;

    public MultipliersSubCommand(InfiniteShops infiniteShops) {
        super(
                "multipliers",
                3,
                Message.MULTIPLIER_HELP.getMsg(),
                getPermission("MULTIPLIERS"),
                "m",
                "multiplier"
        );
        this.infiniteShops = infiniteShops;
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "MULTIPLIERS")) {
            Message.sendMessage(sender, Message.NO_PERMISSION);
            return false;
        }
        // An unknown first word sends nothing and simply returns false.
        String argType = args[0].toLowerCase();
        switch (argType) {
            case "add":
                handleAdd(sender, args);
                break;
            case "remove":
                handleRemove(sender, args);
                break;
        }
        return false;
    }

    private void handleAdd(CommandSender sender, String[] args) {
        // Needs at least type, value and player at indexes 1 to 3. The seconds value at index 4 is
        // optional.
        if (args.length < 4) {
            Message.sendMessage(sender, Message.MULTIPLIER_ADD_HELP);
            return;
        }
        MultiplierType type;
        try {
            type = MultiplierType.valueOf(args[1].toUpperCase());
        } catch (IllegalArgumentException e) {
            // The error lists the enum constants with the brackets removed. Constants ALL, BUY and
            // SELL would print as "ALL, BUY, SELL".
            Message.sendMessage(sender, Message.INVALID_TYPE, "%types%;" + Arrays.toString(MultiplierType.values()).replace("[", "").replace("]", ""));
            return;
        }
        // getPlayerExact matches only an online player with the exact name, so offline players are
        // rejected.
        if (Bukkit.getPlayerExact(args[3]) == null) {
            Message.sendMessage(sender, Message.INVALID_PLAYER);
            return;
        }
        Player target = Bukkit.getPlayerExact(args[3]);
        double multiplier;
        try {
            multiplier = Double.parseDouble(args[2]);
        } catch (NumberFormatException e) {
            Message.sendMessage(sender, Message.INVALID_NUMBER);
            return;
        }
        // Values below 1 are rejected, so 1.0 is the smallest accepted multiplier.
        if (multiplier < 1) {
            Message.sendMessage(sender, Message.INVALID_NUMBER);
            return;
        }
        assert target != null;
        // m[0] is compared for SELL and m[1] for BUY. ALL is refused only when the new value is
        // below both. With sell 2.0 and buy 1.5, a new ALL of 1.8 passes, because it is not below
        // 1.5.
        double[] m = infiniteShops.getManager(Multipliers.class).getMultiplier(target);
        if (type == MultiplierType.ALL) {
            if (multiplier < m[0] && multiplier < m[1]) {
                Message.sendMessage(sender, Message.PLAYER_HAS_GREATER_MULTIPLIER);
                return;
            }
        } else if (type == MultiplierType.SELL) {
            if (multiplier < m[0]) {
                Message.sendMessage(sender, Message.PLAYER_HAS_GREATER_SELL_MULTIPLIER, "%old%;" + m[0], "%new%;" + multiplier);
                return;
            }
        } else {
            if (multiplier < m[1]) {
                Message.sendMessage(sender, Message.PLAYER_HAS_GREATER_BUY_MULTIPLIER, "%old%;" + m[1], "%new%;" + multiplier);
                return;
            }
        }
        // The time is read only when exactly five arguments are given. A non-numeric value is
        // ignored, and time stays null when passed to addMultiplier.
        @Nullable Integer time = null;
        if (args.length == 5) {
            try {
                time = Integer.parseInt(args[4]);
            } catch (NumberFormatException ignored) {}
        }
        switch (type) {
            case ALL:
                Message.sendMessage(target, Message.MULTIPLIER_ALL_RECEIVED, "%multiplier%;" + multiplier);
                break;
            case BUY:
                Message.sendMessage(target, Message.MULTIPLIER_BUY_RECEIVED, "%multiplier%;" + multiplier);
                break;
            case SELL:
                Message.sendMessage(target, Message.MULTIPLIER_SELL_RECEIVED, "%multiplier%;" + multiplier);
                break;
        }
        Message.sendMessage(sender, Message.MULTIPLIER_GIVEN, "%player%;" + target.getName(), "%multiplier%;" + multiplier, "%type%;" + type.toString().toLowerCase());
        // The manager is updated after both messages are sent, using the lowercase type name.
        infiniteShops.getManager(Multipliers.class).addMultiplier(target, multiplier, type.toString().toLowerCase(), time );
    }
    private void handleRemove(CommandSender sender, String[] args) {
        // Needs at least type and player at indexes 1 and 2.
        if (args.length < 3) {
            Message.sendMessage(sender, Message.MULTIPLIER_REMOVE_HELP);
            return;
        }
        MultiplierType type;
        try {
            type = MultiplierType.valueOf(args[1].toUpperCase());
        } catch (IllegalArgumentException e) {
            Message.sendMessage(sender, Message.INVALID_TYPE, "%types%;" + Arrays.toString(MultiplierType.values()).replace("[", "").replace("]", ""));
            return;
        }
        if (Bukkit.getPlayerExact(args[2]) == null) {
            Message.sendMessage(sender, Message.INVALID_PLAYER);
            return;
        }
        // The target must be online, even though tab completion offers names from the manager's
        // multiplier list.
        Player target = Bukkit.getPlayerExact(args[2]);
        assert target != null;
        switch (type) {
            case ALL:
                Message.sendMessage(target, Message.MULTIPLIER_ALL_REMOVED);
                break;
            case BUY:
                Message.sendMessage(target, Message.MULTIPLIER_BUY_REMOVED);
                break;
            case SELL:
                Message.sendMessage(target, Message.MULTIPLIER_SELL_REMOVED);
                break;
        }
        Message.sendMessage(sender, Message.MULTIPLIER_REMOVED, "%player%;" + target.getName(), "%type%;" + type.toString().toLowerCase());
        infiniteShops.getManager(Multipliers.class).removeMultiplier(target, type.toString().toLowerCase());
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "MULTIPLIERS"))
            return Collections.emptyList();
        // The first argument is matched by prefix against its raw text. The type at position 2 is
        // lowercased before matching.
        if (args.length == 1) {
            return Stream.of("add", "remove")
                    .filter(s -> s.toLowerCase().startsWith(args[0]))
                    .collect(Collectors.toList());
        } else if (args.length == 2) {
            return Arrays.stream(MultiplierType.values())
                    .map(Enum::name)
                    .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                    .collect(Collectors.toList());
        } else if (args.length == 4 && args[0].equalsIgnoreCase("add")) {
            // Position 4 of "add" offers online player names. The value and time positions offer
            // only hint text.
            return Bukkit.getOnlinePlayers()
                    .stream()
                    .map(Player::getName)
                    .filter(name -> name.startsWith(args[3]))
                    .collect(Collectors.toList());
        } else if (args.length == 3 && args[0].equalsIgnoreCase("add")) {
            return Collections.singletonList("double_value_here");
        } else if (args.length == 3 && args[0].equalsIgnoreCase("remove")) {
            // Position 3 of "remove" offers the names the Multipliers manager reports, filtered by
            // a case-sensitive prefix.
            return infiniteShops.getManager(Multipliers.class).getMultiplierPlayers()
                    .stream()
                    .filter(name -> name.startsWith(args[2]))
                    .collect(Collectors.toList());
        } else if (args.length == 5 && args[0].equalsIgnoreCase("add")) {
            return Collections.singletonList("optional:time(in seconds)");
        }
        return Collections.emptyList();
    }
}
