/*
 * Backs the shop editor command: with no arguments a player gets the editor GUI, add_item turns
 * the item held in hand into a new entry of a named category, and remove_item deletes an entry by
 * id or lets the player choose among several matches. Both actions look up the category from the
 * second argument and pass the work to the plugin's ShopEditor. Tab completion suggests the two
 * actions, then category ids, then either empty slots or matching item ids.
 */
package me.pm2.infiniteshops.commands.sub;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.shops.editor.ShopEditor;
import me.pm2.infiniteshops.shops.enums.ItemType;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.shops.gui.ShopInventory;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("all")
public class EditorSubCommand extends SubCommand {

    private final InfiniteShops infiniteShops;

    public EditorSubCommand(InfiniteShops infiniteShops) {
        super("editor", 0, "&fUsage: /infiniteshops editor",
                EditorSubCommand.getPermission("EDITOR"), "e", "edit");
        this.infiniteShops = infiniteShops;
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {

        // Players only; checking this first also guards the Player casts below.
        if (!(sender instanceof Player)) {
            Message.sendMessage(sender, Message.COMMAND_FOR_PLAYERS);
            return false;
        }

        if (!hasPermission(sender, "EDITOR")) {
            Message.sendMessage(sender, Message.NO_PERMISSION);
            return false;
        }

        // A bare command opens the editor GUI rather than the help list.
        if (args.length == 0) {
            infiniteShops.getShopEditor().loadShopEditor((Player) sender);
            return false;
        }

        // Action names are matched with case here, while tab completion compares them ignoring
        // case, so ADD_ITEM falls to the help list.
        switch (args[0]) {
            case "add_item":
                executeAddItem(sender, args);
                break;
            case "remove_item":
                executeRemoveItem(sender, args);
                break;
            default:
                Message.MessageList.sendMessage(sender, Message.MessageList.SHOP_EDITOR_HELP);
                break;
        }

        return false;
    }

    private void executeAddItem(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            Message.sendMessage(sender, Message.COMMAND_FOR_PLAYERS);
            return;
        }

        // Needs at least the category id; a slot as third argument is optional.
        if (args.length < 2) {
            Message.sendMessage(sender, Message.SHOP_EDITOR_ADD_ITEM_HELP);
            return;
        }

        Player player = (Player) sender;
        @Nullable ItemStack itemStack = getItemStack(player);
        if (itemStack == null) {
            Message.sendMessage(sender, Message.SHOP_EDITOR_INVALID_ITEM);
            return;
        }

        ShopInventory shopInventory = infiniteShops.getShopInventory();
        if (shopInventory.getShopCategory(args[1]) == null) {
            Message.sendMessage(sender, Message.SHOP_EDITOR_INVALID_CATEGORY);
            return;
        }

        ShopEditor shopEditor = infiniteShops.getShopEditor();
        ShopCategory shopCategory = shopInventory.getShopCategory(args[1]);
        // The category is recorded against the player's UUID before the item is added and set up
        // through the same editor.
        shopEditor.addShopCategoryCreator(player.getUniqueId(), shopCategory);
        ShopCategory.ShopItemWrapper shopItemWrapper =
                new ShopCategory.ShopItemWrapper(getUnique(shopCategory, itemStack), ItemType.ITEM, itemStack.getType());
        shopItemWrapper.setDisplayItem(itemStack);
        shopItemWrapper.setItem(itemStack);

        // A third argument sets the slot only if it parses as an integer; text such as abc is
        // ignored silently and no slot is set here.
        if (args.length > 2) {
            try {
                int slot = Integer.parseInt(args[2]);
                shopItemWrapper.setSlot(slot);
            } catch (NumberFormatException ignored) {
            }
        }
        shopEditor.addShopItem(player, shopItemWrapper);
        shopEditor.setupItem(player, shopItemWrapper, "editor");
    }

    private void executeRemoveItem(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            Message.sendMessage(sender, Message.COMMAND_FOR_PLAYERS);
            return;
        }

        // Removal needs both a category id and an item id.
        if (args.length < 3) {
            Message.sendMessage(sender, Message.SHOP_EDITOR_REMOVE_ITEM_HELP);
            return;
        }

        Player player = (Player) sender;
        ShopInventory shopInventory = infiniteShops.getShopInventory();
        if (shopInventory.getShopCategory(args[1]) == null) {
            Message.sendMessage(sender, Message.SHOP_EDITOR_INVALID_CATEGORY);
            return;
        }

        ShopCategory category = shopInventory.getShopCategory(args[1]);
        ShopEditor shopEditor = infiniteShops.getShopEditor();
        // The number of ids returned for the given text picks the branch below.
        List<String> items = shopEditor.checkItems(category, args[2]);
        if (items.isEmpty()) {
            Message.sendMessage(sender, Message.SHOP_EDITOR_NO_ITEMS_FOUND, "%id%;" + args[2],
                    "%category%;" + args[1]);
        } else if (items.size() == 1) {
            // With exactly one match the item is removed from the category, the category is
            // written out, and the categories storage is then closed through removeAndClose.
            Message.sendMessage(sender, Message.SHOP_EDITOR_ITEM_REMOVED, "%id%;" + items.get(0),
                    "%category%;" + args[1]);
            category.removeShopItem(items.get(0));
            category.toFile(null);
            infiniteShops.getShopCategoriesStorage().removeAndClose();
        } else {
            // Several matches open a chooser listing them, so the player picks which one to
            // delete.
            shopEditor.loadItemRemover(player, category, items, 0);
        }
    }

    /**
     * Main hand wins when it holds anything, including when both hands are full; the off hand is
     * used only if the main hand is air, and null is returned when both are air.
     */
    private ItemStack getItemStack(Player player) {
        if (player.getInventory().getItemInMainHand().getType() == Material.AIR &&
                player.getInventory().getItemInOffHand().getType() != Material.AIR)
            return player.getInventory().getItemInOffHand();
        else if (player.getInventory().getItemInMainHand().getType() != Material.AIR &&
                player.getInventory().getItemInOffHand().getType() == Material.AIR)
            return player.getInventory().getItemInMainHand();
        else if (player.getInventory().getItemInMainHand().getType() != Material.AIR &&
                player.getInventory().getItemInOffHand().getType() != Material.AIR)
            return player.getInventory().getItemInMainHand();
        else
            return null;
    }

    /**
     * Builds the entry id from the lowercase material name followed by the amount, so a stack of 5
     * diamonds gives diamond5.
     */
    private String getUnique(ShopCategory shopCategory, ItemStack itemStack) {
        String currName = itemStack.getType().toString().toLowerCase() + itemStack.getAmount();
        if (shopCategory.getItem(currName) != null) {
            // Assuming that the time will be unique -> small risk of collision
            LocalDateTime ldt = LocalDateTime.now();
            // On a clash, day, month, year, hour, minute and second joined by underscores are
            // appended after a dash, without zero padding.
            currName = itemStack.getType().toString().toLowerCase() + itemStack.getAmount() + "-" + ldt.getDayOfMonth() + "_" + ldt.getMonthValue() + "_" + ldt.getYear() + "_" + ldt.getHour() + "_" + ldt.getMinute() + "_" + ldt.getSecond();
        }
        return currName;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, String[] args) {

        if (!(sender instanceof Player))
            return Collections.emptyList();

        if (!hasPermission(sender, "EDITOR"))
            return Collections.emptyList();

        if (args.length == 1) {
            return Arrays.asList("add_item", "remove_item");
        } else if (args.length == 2) {
            // Category ids are filtered by a prefix match that keeps case.
            return infiniteShops.getShopInventory().getShopCategories().stream()
                    .map(ShopCategory::getId)
                    .filter(id -> id.startsWith(args[1]))
                    .collect(Collectors.toList());
        } else {
            // Both third-argument cases depend on the category, so an unknown id gives no
            // suggestions.
            ShopCategory shopCategory = infiniteShops.getShopInventory().getShopCategory(args[1]);
            if (shopCategory == null) {
                return Collections.emptyList();
            }

            if (args.length == 3 && args[0].equalsIgnoreCase("add_item")) {
                // For add_item the third argument is completed with the category's empty slot
                // numbers as strings.
                return shopCategory.getEmptySlots().stream().map(s -> s + "").collect(Collectors.toList());
            } else if (args.length == 3 && args[0].equalsIgnoreCase("remove_item")) {
                // For remove_item the typed text goes through the same checkItems lookup that
                // removal uses.
                return infiniteShops.getShopEditor().checkItems(shopCategory, args[2]);
            }
        }

        // Four or more arguments end up here with no suggestions.
        return Collections.emptyList();
    }

}
