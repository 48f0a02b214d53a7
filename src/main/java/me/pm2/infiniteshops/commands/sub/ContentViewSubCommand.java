/*
 * Validates the item-frame preview settings under player_item_frame.preview in config.yml and,
 * when all pass, opens a view of the item held by the frame the player is looking at. Checks run
 * in a fixed order and stop at the first failure, each logging the failing path and telling the
 * player, so the order decides which problem gets reported. The menu rows and the shulker slot
 * list get extra size checks beyond simple presence.
 */
package me.pm2.infiniteshops.commands.sub;

import java.util.List;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.Settings;
import me.pm2.infiniteshops.utils.ChatUtils;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

@SuppressWarnings({"unused", "all"})
public class ContentViewSubCommand extends SubCommand {

    private final InfiniteShops infiniteShops;
    private final Settings settings;

    public ContentViewSubCommand(InfiniteShops infiniteShops) {
        super("content-view", 0, "&fUsage: /infiniteshops content-view", ContentViewSubCommand.getPermission("CONTENT"), "content", "view", "c-view", "content-v", "contV");
        this.infiniteShops = infiniteShops;
        // Captured once here for checkAndWarn, while execute fetches the settings again through
        // the plugin.
        this.settings = infiniteShops.getSettings();
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        // Only a player can look at a frame, so any other sender is refused without a message.
        if (!(sender instanceof Player))
            return false;
        Player player = (Player) sender;
        // The look check must pass before getPlayerFrame is called further down.
        if (!InfiniteShops.getInstance().getPlayerLookEntity().isLooking(player)) {
            Message.sendMessage(sender, Message.INVALID_FRAME);
            return false;
        }
        Settings s = infiniteShops.getSettings();
        String p = "player_item_frame.preview.";
        if (!checkAndWarn(player, "name", "Please set a valid name!", String.class))
            return false;
        if (!checkAndWarn(player, "name_shulker", "Please set a valid name for Shulker Preview!", String.class))
            return false;
        if (!checkAndWarn(player, "size", "Please set a valid size!", Integer.class))
            return false;
        if (!checkAndWarn(player, "menu", "Please set a valid menu!", List.class))
            return false;
        List<String> menu = s.getConfigValue(p + "menu", List.class);
        // A menu can have at most six rows; a seven-entry list is rejected.
        if (menu.size() > 6) {
            ChatUtils.logFailLoad("config.yml", p + "menu", "Menu can't be longer than 6 rows");
            return false;
        }
        boolean error = false;
        for (int i = 0; i < menu.size(); i++)
            if (!error && menu.get(i).length() != 9) {
                error = true;
                ChatUtils.logFailLoad("config.yml", p + "menu", "Error while loading line " + i + ", invalid " +
                        "number of chars, please set it to 9!");
                Message.sendMessage(sender, Message.INVALID_CONFIGURATION, "%path%;" + p + "menu, line " + i);
            }
        if (error)
            return false;
        if (!checkAndWarn(player, "single_item_slot", "Please set a valid slot for item preview!", Integer.class))
            return false;
        if (!checkAndWarn(player, "shulker_preview", "Please set a valid shulker content preview slots!", List.class))
            return false;

        List<Object> preview = s.getConfigValue(p + "shulker_preview", List.class);
        // At least 27 slots are required; a longer list passes this check.
        if (preview.size() < 27) {
            ChatUtils.logFailLoad("config.yml", p + "shulker_preview", "Invalid number of slots found, please make " +
                    "sure that you have 27 slots selected!");
            Message.sendMessage(sender, Message.INVALID_CONFIGURATION, "%path%;" + p + "shulker_preview");
            return false;
        }

        // Reached only after every check has passed, so the frame here is the one the look check
        // confirmed.
        ItemFrame frame = InfiniteShops.getInstance().getPlayerLookEntity().getPlayerFrame(player);
        ItemStack item = frame.getItem();

        InfiniteShops.getInstance().getShopEditor().openView(player, item, null);
        return false;
    }

    // Returns true when the setting at the given subpath is present as the requested type and its
    // text form is not empty; otherwise logs the path, messages the player and returns false.
    private boolean checkAndWarn(Player player, String path, String message, Class<?> type) {
        String p = "player_item_frame.preview.";
        // The lookup is done twice, once for the null test and once for the empty-text test,
        // compared ignoring case.
        if (settings.getConfigValue(p + path, type) == null || settings.getConfigValue(p + path, type).toString().equalsIgnoreCase("")) {
            ChatUtils.logFailLoad("config.yml", p + path, message);
            Message.sendMessage(player, Message.INVALID_CONFIGURATION, "%path%;" + p + path);
            return false;
        }
        return true;
    }

}
