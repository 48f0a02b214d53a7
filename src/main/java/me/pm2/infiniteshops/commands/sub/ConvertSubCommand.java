/*
 * Runs a named data converter from the admin command: the first argument, lowercased, selects a
 * converter from the plugin, and an optional second argument of true asks it to also copy the main
 * page. The sender is told which converter ran and whether the main page was included. Tab
 * completion offers four fixed converter names, then false or true.
 */
package me.pm2.infiniteshops.commands.sub;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.converter.ConverterManager;

import org.bukkit.command.CommandSender;

public class ConvertSubCommand extends SubCommand {

    private final InfiniteShops infiniteShops;

    public ConvertSubCommand(InfiniteShops infiniteShops) {
        super("convert", 1, Message.SHOP_CONVERT_USAGE.getMsg(), getPermission("CONVERT"), "c", "converts");
        this.infiniteShops = infiniteShops;
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {

        // Permission is checked again inside execute even though the constructor also passes the
        // CONVERT permission.
        if (!hasPermission(sender, "CONVERT")) {
            Message.sendMessage(sender, Message.NO_PERMISSION);
            return false;
        }

        // An unknown name stops here with an invalid-converter message before any conversion
        // starts.
        if (infiniteShops.getConverter(args[0].toLowerCase()) == null) {
            Message.sendMessage(sender, Message.INVALID_CONVERTER);
            return false;
        }

        ConverterManager converterManager = infiniteShops.getConverter(args[0].toLowerCase());
        if (args.length >= 2) {
            // Only the word true, in any case, enables copying; any other second word acts like
            // leaving it out and gets the without-main-page message.
            converterManager.convert(args[1].equalsIgnoreCase("true"));
            boolean copyMain = args[1].equalsIgnoreCase("true");
            if (copyMain)
                Message.sendMessage(sender, Message.SHOP_CONVERTED, "%plugin%;" + converterManager.getName());
            else
                Message.sendMessage(sender, Message.SHOP_CONVERTED_WITHOUT_MAIN_PAGE, "%plugin%;" + converterManager.getName());
        } else {
            // With no second argument the main page is not copied.
            converterManager.convert(false);
            Message.sendMessage(sender, Message.SHOP_CONVERTED_WITHOUT_MAIN_PAGE, "%plugin%;" + converterManager.getName());
        }

        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, String[] args) {

        if (!hasPermission(sender, "CONVERT"))
            return Collections.emptyList();

        if (args.length == 1)
            return Arrays.asList("EconomyShopGUI", "EconomyShopGUI-Premium", "ShopGUIPlus", "EssentialsWorth");

        else if (args.length == 2)
            return Arrays.asList("false", "true");

        return Collections.emptyList();
    }

}
