package me.pm2.infiniteshops.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.pm2.infiniteshops.EditionManager;
import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.commands.sub.ConvertSubCommand;
import me.pm2.infiniteshops.commands.sub.EditorSubCommand;
import me.pm2.infiniteshops.commands.sub.FreeEditorSubCommand;
import me.pm2.infiniteshops.commands.sub.InfoSubCommand;
import me.pm2.infiniteshops.commands.sub.ReloadSubCommand;
import me.pm2.infiniteshops.commands.sub.SubCommand;
import me.pm2.infiniteshops.commands.sub.ToggleSubCommand;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.utils.SoundUtils;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Executor and tab completer of "/infiniteshops" and "/shop": runs the registered sub-commands,
 * and otherwise opens the shop main menu or the category named by the first argument.
 */
public class InfiniteShopsCommand implements CommandExecutor, TabCompleter {

    private final InfiniteShops infiniteShops;
    /**
     * Keyed by the lowercased sub-command name, so registering a second sub-command with the same
     * name replaces the first one.
     */
    private final Map<String, SubCommand> subCommands = new LinkedHashMap<>();

    /**
     * Registration order is kept by the LinkedHashMap, so it is also the order of tab suggestions
     * and of the matches() search.
     */
    public InfiniteShopsCommand(InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;

        registerSubCommand(new InfoSubCommand());
        registerSubCommand(new ReloadSubCommand(infiniteShops));
        registerSubCommand(new ConvertSubCommand(infiniteShops));
        registerSubCommand(new ToggleSubCommand(infiniteShops));
        // The premium editor works through the ShopEditor, which is only created on premium.
        if (EditionManager.isPremium())
            registerSubCommand(new EditorSubCommand(infiniteShops));
        else
            registerSubCommand(new FreeEditorSubCommand(infiniteShops));
    }

    public void registerSubCommand(SubCommand subCommand) {
        // Lowercasing the key lets unregisterSubCommand find the entry whatever case the name is
        // given in.
        subCommands.put(subCommand.getName().toLowerCase(), subCommand);
    }

    public void unregisterSubCommand(String name) {
        subCommands.remove(name.toLowerCase());
    }

    /**
     * A live view of the registered sub-commands; clearing it unregisters them all.
     */
    public Collection<SubCommand> getSubCommands() {
        return subCommands.values();
    }

    /**
     * The first registered sub-command whose matches() accepts the label wins; the lowercased map
     * key plays no part here.
     */
    @Nullable
    private SubCommand getSubCommand(String label) {
        for (SubCommand sc : subCommands.values()) {
            if (sc.matches(label))
                return sc;
        }
        return null;
    }

    /**
     * Always returns true: the sub-commands report through messages, so the plugin.yml usage line
     * is never sent on top of them.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, @NotNull String[] args) {
        // With no arguments a player gets the shop main menu.
        if (args.length == 0) {
            if (!(sender instanceof Player)) {
                Message.sendMessage(sender, Message.COMMAND_FOR_PLAYERS);
                return true;
            }
            Player player = (Player) sender;
            player.openInventory(infiniteShops.getShopCategoriesStorage().getShopInventory(player).getInventory());
            return true;
        }

        // Sub-commands are tried before "help" and category ids, so a sub-command that matches
        // either of them hides it.
        SubCommand match = getSubCommand(args[0]);

        if (match != null) {
            // The sub-command's own name is removed, so sub-commands receive only their own
            // arguments.
            List<String> argList = new ArrayList<>(Arrays.asList(args));
            argList.remove(0);

            // When checkUsage returns false, execute is skipped and nothing more is sent from
            // here.
            if (match.checkUsage(sender, argList))
                match.execute(sender, argList.toArray(new String[0]));
            return true;
        }

        if (args[0].equalsIgnoreCase("help")) {
            Message.MessageList.sendMessage(sender, Message.MessageList.INFINITE_SHOPS_HELP);
            return true;
        }

        // The console can run sub-commands and "help", but cannot open a category.
        if (!(sender instanceof Player)) {
            Message.sendMessage(sender, Message.COMMAND_FOR_PLAYERS);
            return true;
        }
        Player player = (Player) sender;

        // Any other first argument is taken as a category id.
        ShopCategory shopCategory = infiniteShops.getShopCategoriesStorage().getShopInventory(player).getShopCategory(args[0]);
        if (shopCategory == null) {
            Message.sendMessage(player, Message.COMMAND_REWARDS_USAGE);
            return true;
        }
        // A null permission means the category is open to everyone.
        if (shopCategory.getPermission() != null && !player.hasPermission(shopCategory.getPermission())) {
            Message.sendMessage(player, Message.NO_PERMISSION_SHOP_NPC);
            SoundUtils.playSnd(player, "no_permission");
            return true;
        }
        // getShopCategory cleared the category, so the buttons are placed again before it opens.
        infiniteShops.getShopCategoriesStorage().getShopInventory(player).loadButtons();
        player.openInventory(shopCategory.getInventory());
        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, @NotNull String[] args) {
        // Only names are suggested for the first word; other labels that matches() accepts are not
        // offered.
        if (args.length == 1) {
            List<String> result = new ArrayList<>();
            String typed = args[0].toLowerCase();

            // A name is suggested only if the sub-command has no permission or the sender holds it.
            for (SubCommand sc : subCommands.values()) {
                if (!sc.getName().toLowerCase().startsWith(typed))
                    continue;
                if (sc.getPermission() == null || sender.hasPermission(sc.getPermission()))
                    result.add(sc.getName());
            }
            return result;
        }

        SubCommand match = getSubCommand(args[0]);
        // An empty list rather than null, so the server does not fall back to suggesting player
        // names.
        if (match == null) return Collections.emptyList();

        // The first argument is dropped, so a sub-command completes its arguments starting from
        // index 0.
        return match.onTabComplete(sender, Arrays.copyOfRange(args, 1, args.length));
    }
}
