/*
 * Handles the frame subcommand for players. With no arguments it gives out a frame-shop creator
 * item; with remove or change it acts on the item frame the player is looking at, which is
 * resolved once through getPlayerLookEntity and then either destroyed or turned into a shop. A
 * shop is assigned through assignFrame whenever a category and an item id are given, in either
 * edition. Without them, Premium opens the shop editor and Free prints a hint. Tab completion
 * offers only the first-argument actions.
 */
package me.pm2.infiniteshops.commands.sub;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import me.pm2.infiniteshops.EditionManager;
import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.shops.editor.ItemBuilder;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.enchant.EnchantParser;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class FrameSubCommand extends SubCommand {

    /**
     * Plugin instance through which the shop editor, the looked-at entity lookup, the shop
     * inventory and the NBT helper are reached.
     */
    private final InfiniteShops infiniteShops;

    public FrameSubCommand(InfiniteShops infiniteShops) {
        super("frame", 0, "&fUsage: /infiniteshops frame", getPermission("FRAME"), "f", "fr");
        this.infiniteShops = infiniteShops;
    }

    /**
     * Every path through execute returns false, whether the action succeeded or not.
     */
    @Override
    public boolean execute(CommandSender sender, String[] args) {
        // Non-players are rejected before the permission check, because the cast to Player below
        // and every action need a player.
        if (!(sender instanceof Player)) {
            Message.sendMessage(sender, Message.COMMAND_FOR_PLAYERS);
            return false;
        }
        Player player = (Player) sender;
        if (!hasPermission(player, "FRAME")) {
            Message.sendMessage(sender, Message.NO_PERMISSION);
            return false;
        }

        if (args.length == 0) {
            if (EditionManager.isPremium()) {
                // Premium: the shop editor hands out the frame.
                this.infiniteShops.getShopEditor().giveFrame(player);
            } else {
                // Free: hand out the tagged frame item directly.
                giveFrameFree(player);
            }
            return false;
        }

        // Any first word other than remove or change (case-insensitive) shows the help before the
        // frame lookup, so an unknown action never needs a frame in view.
        if (!args[0].equalsIgnoreCase("remove") && !args[0].equalsIgnoreCase("change")) {
            Message.sendMessage(sender, Message.IFRAME_HELP);
            return false;
        }
        @Nullable ItemFrame itemFrame = this.infiniteShops.getPlayerLookEntity().getItemFrame(player);
        // A null here means no item frame was found for the player's view, and both actions stop
        // before anything is touched.
        if (itemFrame == null) {
            Message.sendMessage(sender, Message.INVALID_ITEMFRAME);
            return false;
        }

        if (args[0].equalsIgnoreCase("remove")) {
            // The confirmation is sent before destroyEntity is called on the frame.
            Message.sendMessage(sender, Message.ITEM_FRAME_DESTROYED);
            this.infiniteShops.getPlayerLookEntity().destroyEntity(itemFrame);
            return false;
        }

        // A category and an item id in args[1] and args[2] take precedence over the edition check,
        // so "change ores diamond16" assigns directly even on Premium; arguments past the third
        // are ignored.
        if (args.length >= 3) {
            assignFrame(player, itemFrame, args[1], args[2]);
        } else if (EditionManager.isPremium()) {
            // Premium registers the frame with the shop editor before calling loadCategoryEditor
            // with 0 and "selector" for this player.
            this.infiniteShops.getShopEditor().addFrame(player, itemFrame);
            this.infiniteShops.getShopEditor().loadCategoryEditor(player, 0, "selector");
        } else {
            player.sendMessage(ColorUtils.format("&c[InfiniteShops] &fIn Free, set a frame shop with &a/infiniteshops frame change <category> <item>&f while looking at the frame."));
        }
        return false;
    }

    /** Free Edition: give the tagged, enchanted item frame used to create frame shops. */
    private void giveFrameFree(Player player) {
        ItemStack frameItem = new ItemBuilder(Material.ITEM_FRAME)
                .withName("&cItemFrame shop creator")
                .withEnchant(EnchantParser.getEnchant("AQUA_AFFINITY"), 1)
                .withHiddenAttribute()
                .isSpecial()
                .toItem();
        player.getInventory().addItem(frameItem);
        player.sendMessage(ColorUtils.format("&a[InfiniteShops] &fPlace the frame, then run &a/infiniteshops frame change <category> <item>&f while looking at it."));
    }

    /**
     * Free Edition: assign a category + item to the player's targeted item frame.
     * Writes the shop tag into the frame's NBT and shows the item's display item in the frame.
     */
    private void assignFrame(Player player, ItemFrame itemFrame, String categoryId, String itemId) {
        // The category is checked first and then the item within it, both before anything is
        // written, so a typo in either id leaves the frame untouched.
        ShopCategory category = this.infiniteShops.getShopInventory().getShopCategory(categoryId);
        if (category == null) {
            player.sendMessage(ColorUtils.format("&c[InfiniteShops] &fNo shop category '" + categoryId + "'."));
            return;
        }
        ShopCategory.ShopItemWrapper wrapper = category.getByName(itemId);
        // A wrapper without a display item is treated as missing, since the frame would have
        // nothing to show.
        if (wrapper == null || wrapper.getDisplayItem() == null) {
            player.sendMessage(ColorUtils.format("&c[InfiniteShops] &fNo item '" + itemId + "' in category '" + categoryId + "'."));
            return;
        }
        // Tag the frame as a shop, then show the item.
        this.infiniteShops.getNbtUtils().setItemFrame(itemFrame, categoryId + "%.%" + itemId);
        // The frame shows the wrapper's display item, not the stack that is sold; the tag written
        // just before holds both ids joined by "%.%", e.g. "ores%.%diamond16".
        itemFrame.setItem(wrapper.getDisplayItem());
        player.sendMessage(ColorUtils.format("&a[InfiniteShops] &fFrame shop set to &a" + categoryId + "/" + itemId + "&f. Right-click it to buy/sell."));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, String[] args) {
        // The console gets no suggestions; other non-player senders still go on to the permission
        // check.
        if (sender instanceof ConsoleCommandSender) return Collections.emptyList();
        if (!hasPermission(sender, "FRAME")) return Collections.emptyList();

        // Only the first argument is completed, by case-insensitive prefix: typing "Re" gives
        // ["remove"], and an empty argument gives both; category and item ids for change are not
        // suggested.
        if (args.length == 1) {
            return Stream.of("change", "remove")
                    .filter(s -> s.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
}
