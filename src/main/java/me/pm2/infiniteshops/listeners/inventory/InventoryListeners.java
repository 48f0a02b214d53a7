/*
 * Drives the shop menus through three Bukkit event handlers that share per-player state kept in
 * static, UUID-keyed maps of ShopCategoriesStorage: the current category (shopCategory), the open
 * amount menu (shopsMultipleSelection) and the open stack menu (multipleStack). onMove makes room
 * in a sign-shop disposal inventory. onInventoryClick cancels the click and then reads NBT tags
 * from the clicked item through NBTUtils. It checks, in this order, for a category icon, a button
 * action, a shop entry, a GUI action and an editor action, and one click can match more than one
 * of these. onClose waits one tick, then uses those maps to decide whether to reopen a parent menu
 * or clear the player's state.
 */
package me.pm2.infiniteshops.listeners.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.commands.SellCommandUtility;
import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.shops.editor.ShopEditor;
import me.pm2.infiniteshops.shops.enums.ButtonAction;
import me.pm2.infiniteshops.shops.enums.ClickAction;
import me.pm2.infiniteshops.shops.enums.GUIActions;
import me.pm2.infiniteshops.shops.enums.ItemType;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.shops.gui.ShopInventory;
import me.pm2.infiniteshops.shops.gui.ShopMultipleSelect;
import me.pm2.infiniteshops.shops.gui.ShopStackMultipleSelect;
import me.pm2.infiniteshops.shops.gui.SignShopDisposal;
import me.pm2.infiniteshops.storage.ShopCategoriesStorage;
import me.pm2.infiniteshops.utils.ChatUtils;
import me.pm2.infiniteshops.utils.SoundUtils;
import me.pm2.infiniteshops.utils.managers.CompatibilityUtils;
import me.pm2.infiniteshops.utils.managers.NBTUtils;
import me.pm2.infiniteshops.utils.shop.SellBuyHandler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.jetbrains.annotations.Nullable;

/**
 * Bukkit listener: the plugin must register it before any of these handlers run.
 */
public class InventoryListeners implements Listener {
    /**
     * Entry point to the NBT helper, category storage, settings, search, editor and manager
     * lookups used by every handler.
     */
    private final InfiniteShops plugin;

    public InventoryListeners(InfiniteShops plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onMove(InventoryClickEvent event){
        if (event.getClickedInventory() == null) return;
        Inventory top = CompatibilityUtils.getTopInventory((Player) event.getWhoClicked());
        if (top == null) return;
        if (top.getHolder() == null) return;
        // Matches any holder whose fully qualified class name contains this text, not only an
        // exact type.
        if (!top.getHolder().getClass().getName().contains("SignShopDisposal")) return;
        // Clicks inside the disposal itself are left alone; only clicks in the lower inventory can
        // clear a slot.
        if (event.getClickedInventory() == top) return;
        // firstEmpty returns -1 only when every slot of the top inventory is occupied. The slot to
        // empty comes from getAndIncrease, which is given the inventory size and the player.
        if (top.firstEmpty() == -1 && event.getCurrentItem() != null) {
            top.setItem(plugin.getManager(SignShopDisposal.class).getAndIncrease(top.getSize(), (Player) event.getWhoClicked()), null);
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event){
        if (event.getClickedInventory() == null) return;
        // Only the clicked inventory's holder is checked, so clicks in the player's own inventory
        // under a shop menu are not handled here.
        if (!(event.getClickedInventory().getHolder() instanceof ShopInventory)) return;
        if (event.getCurrentItem() == null) return;
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player =  (Player) event.getWhoClicked();

        // Denied before any branch runs, so the item stays in place even when a later check
        // returns early.
        event.setResult(Event.Result.DENY);


        NBTUtils nbtUtils = plugin.getNbtUtils();
        // Each player gets their own ShopInventory, created on first use, stored, and read back so
        // the rest of the method works on the stored instance.
        ShopInventory shopInventory = plugin.getShopCategoriesStorage().getShopInventory((Player) event.getWhoClicked());

        if (shopInventory == null){
            plugin.getShopCategoriesStorage().addShopInventory((Player) event.getWhoClicked(), new ShopInventory(plugin, (Player) event.getWhoClicked()));
            shopInventory = plugin.getShopCategoriesStorage().getShopInventory((Player) event.getWhoClicked());
        }

        // Buttons are reloaded before the tags are resolved against this player's categories;
        // several branches reload them again right before opening a menu.
        shopInventory.loadButtons();

        // Category icon: opens that category's inventory. Handling does not stop here, so the same
        // item is still checked against the blocks below.
        if (nbtUtils.getShopCategory(event.getCurrentItem()) != null){
            ShopCategory shopCategory = shopInventory.getShopCategory(nbtUtils.getShopCategory(event.getCurrentItem()));

            // Without permission only a sound plays, and the current category is left unchanged.
            if (!shopCategory.hasPermission(player)) {
                SoundUtils.playSnd(player, "no_permission");
                return;
            }
            // The recorded category is what the default trade branch and the BACK logic use to
            // return the player to this menu.
            ShopCategoriesStorage.shopCategory.put(event.getWhoClicked().getUniqueId(), shopCategory.getId());
            shopInventory.loadButtons();
            SoundUtils.playSnd(player, "navigate");
            event.getWhoClicked().openInventory(shopCategory.getInventory());
        }

        // Only the first key of the tag's map decides the action; its value carries the command or
        // target menu id.
        if (nbtUtils.getButtonAction(event.getCurrentItem()) != null){
            Map<ButtonAction,String> values = nbtUtils.getButtonAction(event.getCurrentItem());

            List<ButtonAction> buttons = new ArrayList<>(values.keySet());
            ButtonAction buttonAction = buttons.get(0);

            switch (buttonAction){
                case CLOSE:

                    // Closing clears both the category and the amount selection, so the delayed
                    // close handler does not reopen a selection menu.
                    event.getWhoClicked().closeInventory();
                    ((Player) event.getWhoClicked()).updateInventory();
                    ShopCategoriesStorage.shopCategory.remove(event.getWhoClicked().getUniqueId());
                    ShopCategoriesStorage.shopsMultipleSelection.remove(player.getUniqueId());
                    break;

                case CONSOLE_COMMAND:
                    @Nullable String cmd = values.get(buttonAction);

                    if (cmd == null) {
                        return;
                    }

                    // Every occurrence of the placeholder becomes the clicker's name: "give
                    // %player% 1" turns into "give <name> 1".
                    if (cmd.contains("%player%")){
                        cmd = cmd.replaceAll("%player%", event.getWhoClicked().getName());
                    }
                    ShopCategoriesStorage.shopCategory.remove(event.getWhoClicked().getUniqueId());
                    // Runs with the console sender, so the command is not limited by the player's
                    // permissions.
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                    break;

                case PLAYER_COMMAND:
                    // Reuses the cmd variable declared in the previous case, since all cases of a
                    // switch share one scope.
                    cmd = values.get(buttonAction);
                    if (cmd == null) {
                        return;
                    }

                    if (cmd.contains("%player%")){
                        cmd = cmd.replaceAll("%player%", event.getWhoClicked().getName());
                    }
                    ShopCategoriesStorage.shopCategory.remove(event.getWhoClicked().getUniqueId());
                    // Dispatched as the clicking player, so the player's own permissions apply to
                    // the command.
                    Bukkit.dispatchCommand(event.getWhoClicked(), cmd);
                    break;

                case OPEN_MENU:

                    // An id that names no category of this player ends handling without any sound.
                    if (shopInventory.getShopCategory(values.get(buttonAction)) == null) return;

                    ShopCategory shopCategory = shopInventory.getShopCategory(values.get(buttonAction));
                    ShopCategoriesStorage.shopCategory.put(player.getUniqueId(), shopCategory.getId());
                    shopInventory.loadButtons();
                    SoundUtils.playSnd(player, "open");
                    event.getWhoClicked().openInventory(shopCategory.getInventory());
                    // Moving to another menu drops any amount selection that was pending.
                    ShopCategoriesStorage.shopsMultipleSelection.remove(player.getUniqueId());
                    break;

                case SEARCH:
                    plugin.getSearchManager().openSearch((Player) event.getWhoClicked());
                    ShopCategoriesStorage.shopsMultipleSelection.remove(player.getUniqueId());
                    break;
            }
        }

        // Shop entry: the entry is looked up by name inside the category stored in the item's own
        // tag, not the one recorded for the player.
        if (nbtUtils.getShopItem(event.getCurrentItem()) != null){

            ShopCategory category = shopInventory.getShopCategory(nbtUtils.getShopItemCategory(event.getCurrentItem()));
            if (category == null) return;
            shopInventory.loadButtons();

            ShopCategory.ShopItemWrapper i = category.getByName(nbtUtils.getShopItem(event.getCurrentItem()));
            if (i == null){
                return;
            }

            // Stamps the category id on the wrapper. onClose later reads it back through the
            // selection's wrapper to know which category to reopen.
            i.setShopCategoryId(nbtUtils.getShopItemCategory(event.getCurrentItem()));

            if (!i.hasPermission(player)) {
                SoundUtils.playSnd(player, "no_permission");
                return;
            }
            // Recorded before the trade, so the default branch below can reopen this category
            // afterwards.
            ShopCategoriesStorage.shopCategory.put(event.getWhoClicked().getUniqueId(), category.getId());
            ClickAction clickAction;

            try {
                // Maps the Bukkit click type to ClickAction by constant name. A click type with no
                // constant of the same name ends handling silently.
                clickAction = ClickAction.valueOf(event.getClick().toString());
            } catch (IllegalArgumentException e1) {
                return;
            }
            if (i.getPrices() == null) return;
            // The configured action depends on the item type, the click and the price's eco type.
            // A null result means this click does nothing for plain entries.
            GUIActions guiActions = plugin.getSettings().getGuiActions(i.getItemType(), clickAction, i.getPrices().getEcoType());

            // Entries that carry their own GUI action tag skip the configured action and are
            // traded in the tagged-item block below.
            if ((guiActions != null) && (nbtUtils.getGuiActions(event.getCurrentItem()) == null)){

                // For AND-priced entries only a direct SELL or BUY proceeds; menus and
                // per-currency choices are ignored.
                if (i.getPrices() != null && i.getPrices().getEcoType() == EcoType.AND && guiActions != GUIActions.SELL && guiActions != GUIActions.BUY){
                    return;
                }

                switch (guiActions) {
                    // Needs a sell price. The new amount menu is stored per player so the
                    // ADD/REMOVE/SET buttons and onClose can find it.
                    case OPEN_MULTIPLE_SELL:

                        if (i.getPrices() == null){
                            return;
                        }

                        if (i.getPrices().getSellPrice() == null){
                            return;
                        }

                        ShopMultipleSelect select = new ShopMultipleSelect("sell", i, (Player) event.getWhoClicked());
                        shopInventory.loadButtons();
                        SoundUtils.playSnd(player, "navigate");
                        event.getWhoClicked().openInventory(select.getInventory());
                        ShopCategoriesStorage.shopsMultipleSelection.put(event.getWhoClicked().getUniqueId(), select);
                        break;
                    case OPEN_MULTIPLE_BUY:

                        if (i.getPrices() == null){
                            return;
                        }

                        if (i.getPrices().getBuyPrice() == null){
                            return;
                        }
                        select = new ShopMultipleSelect("buy", i, (Player) event.getWhoClicked());
                        shopInventory.loadButtons();
                        SoundUtils.playSnd(player, "navigate");
                        event.getWhoClicked().openInventory(select.getInventory());
                        ShopCategoriesStorage.shopsMultipleSelection.put(event.getWhoClicked().getUniqueId(), select);
                        break;

                    // The third underscore part picks a 1-based entry of the sell list:
                    // SELL_TYPE_2 splits into SELL, TYPE, 2 and uses prices.get(1).
                    case SELL_TYPE_1:
                    case SELL_TYPE_2:

                        if (i.getPrices() == null || !i.getPrices().hasSellList() || i.getPrices().getSellList() == null){
                            ChatUtils.logFailLoad(shopInventory.getShopCategory(nbtUtils.getShopItemCategory(event.getCurrentItem())).getId(), "OR","OR type should have a valid sell list with ecoTypes");
                            return;
                        }

                        List<ShopCategory.Prices> prices = i.getPrices().getSellList();
                        // Works on a deep clone, so replacing its prices with the single chosen
                        // entry does not change the stored entry.
                        ShopCategory.ShopItemWrapper itemWrapper = i.deepClone();

                        int exactPrice = Integer.parseInt(guiActions.toString().split("_")[2]);

                        itemWrapper.setPrices(prices.get(exactPrice-1));
                        new SellBuyHandler((Player) event.getWhoClicked(), itemWrapper, GUIActions.SELL, true, false);
                        break;

                    case BUY_TYPE_1:
                    // Same selection as the sell case, drawn from the buy list: BUY_TYPE_1 uses
                    // prices.get(0).
                    case BUY_TYPE_2:

                        if (i.getPrices() == null || !i.getPrices().hasBuyList() || i.getPrices().getBuyList() == null){
                            ChatUtils.logFailLoad(shopInventory.getShopCategory(nbtUtils.getShopItemCategory(event.getCurrentItem())).getId(), "OR","OR type should have a valid buy list with ecoTypes");
                            return;
                        }
                        prices = i.getPrices().getBuyList();
                        itemWrapper = i.deepClone();
                        exactPrice = Integer.parseInt(guiActions.toString().split("_")[2]);

                        itemWrapper.setPrices(prices.get(exactPrice-1));
                        new SellBuyHandler((Player) event.getWhoClicked(), itemWrapper, GUIActions.BUY, true, false);
                        break;

                    case EXIT:
                        player.closeInventory();
                        break;

                    default:
                        // An entry that trades a bundle is priced per item, as in the amount menus.
                        ShopCategory.ShopItemWrapper perItem = i.deepClone();
                        // Only ITEM entries with an item are converted; the bundle's stack amount
                        // is passed to SellCommandUtility.getPrices along with the entry's prices.
                        if (i.getItemType() == ItemType.ITEM && i.getItem() != null) perItem.setPrices(SellCommandUtility.getPrices(i.getPrices(), i.getItem().getAmount()));
                        new SellBuyHandler((Player) event.getWhoClicked(), perItem, guiActions, false, false);
                        // After the trade the player is sent back to the recorded category, which
                        // was set just above before the click type was read.
                        if (ShopCategoriesStorage.shopCategory.get(event.getWhoClicked().getUniqueId()) != null){
                            SoundUtils.playSnd(player, "navigate");
                            ShopCategory last = shopInventory.getShopCategory(ShopCategoriesStorage.shopCategory.get(event.getWhoClicked().getUniqueId()));
                            shopInventory.loadButtons();
                            event.getWhoClicked().openInventory(last.getInventory());
                        }
                        break;
                }
            }

            // A tagged entry trades with the item and prices of the player's open amount menu when
            // there is one, and otherwise with the entry's own values. The return stops the
            // generic GUI action block from acting on the same click.
            if (nbtUtils.getGuiActions(event.getCurrentItem()) != null){
                ShopCategory.ShopItemWrapper itemWrapper = i.deepClone();
                itemWrapper.setItem(ShopCategoriesStorage.shopsMultipleSelection.get(event.getWhoClicked().getUniqueId()) != null ? ShopCategoriesStorage.shopsMultipleSelection.get(event.getWhoClicked().getUniqueId()).getItemStack() : i.getItem());
                itemWrapper.setPrices(ShopCategoriesStorage.shopsMultipleSelection.get(event.getWhoClicked().getUniqueId()) != null ? ShopCategoriesStorage.shopsMultipleSelection.get(event.getWhoClicked().getUniqueId()).getPrices() : i.getPrices());
                new SellBuyHandler((Player) event.getWhoClicked(), itemWrapper, nbtUtils.getGuiActions(event.getCurrentItem()), false, false);
                return;
            }
        }


        // Controls inside an amount menu. Each one needs a ShopMultipleSelect recorded for the
        // player; without one the click ends here.
        GUIActions actions = nbtUtils.getGuiActions(event.getCurrentItem());
        if (actions != null){
            ShopMultipleSelect select = ShopCategoriesStorage.shopsMultipleSelection.get(event.getWhoClicked().getUniqueId());
            if (select == null){
                return;
            }
            // The number after the first underscore sets or shifts the amount. A name of the form
            // ADD_8 adds 8, REMOVE_8 passes -8 and SET_8 sets the amount to 8.
            if (actions.toString().startsWith("SET")) select.setItemAmount(Integer.parseInt(actions.toString().split("_")[1]));
            if (actions.toString().startsWith("ADD")) select.updateItem(Integer.parseInt(actions.toString().split("_")[1]));
            if (actions.toString().startsWith("REMOVE")) select.updateItem(Integer.parseInt(actions.toString().split("_")[1]) * -1);


            if (actions.equals(GUIActions.BACK)){

                // When the player is looking at an item frame, BACK only closes the menu instead
                // of navigating.
                if (plugin.getPlayerLookEntity().getItemFrame((Player) event.getWhoClicked()) != null){
                    event.getWhoClicked().closeInventory();
                    ((Player) event.getWhoClicked()).updateInventory();
                    return;
                }

                // A BACK button without a category tag returns to the plugin's main shop
                // inventory. With a tag, it returns to that category and records it.
                if (plugin.getNbtUtils().getShopItemCategory(event.getCurrentItem()) == null){
                    SoundUtils.playSnd(player, "navigate");
                    event.getWhoClicked().openInventory(plugin.getShopInventory().getInventory());
                    shopInventory.loadButtons();
                }else{
                    ShopCategory shopCategory = shopInventory.getShopCategory(plugin.getNbtUtils().getShopItemCategory(event.getCurrentItem()));
                    shopInventory.loadButtons();
                    SoundUtils.playSnd(player, "navigate");
                    event.getWhoClicked().openInventory(shopCategory.getInventory());
                    ShopCategoriesStorage.shopCategory.put(event.getWhoClicked().getUniqueId(), shopCategory.getId());
                }
            }

            if (actions.equals(GUIActions.SELL_STACKS)){
                // Finds the entry through the shop-item tag of the selection's getBySlot item,
                // inside the category tagged on the button, and records that category even when no
                // entry is found.
                ShopCategory.ShopItemWrapper i = shopInventory.getShopCategory(nbtUtils.getShopItemCategory(event.getCurrentItem())).getByName(nbtUtils.getShopItem(select.getBySlot()));
                ShopCategoriesStorage.shopCategory.put(event.getWhoClicked().getUniqueId(), shopInventory.getShopCategory(nbtUtils.getShopItemCategory(event.getCurrentItem())).getId());
                if (i != null){
                    shopInventory.loadButtons();
                    SoundUtils.playSnd(player, "navigate");
                    // The stack menu gets the category id. onClose reads it back to decide whether
                    // to return to the amount menu or the category.
                    event.getWhoClicked().openInventory(new ShopStackMultipleSelect("sell", i, (Player) event.getWhoClicked(), shopInventory.getShopCategory(nbtUtils.getShopItemCategory(event.getCurrentItem())).getId()).getInventory());
                }
            }

            if (actions.equals(GUIActions.BUY_STACKS)){
                ShopCategory.ShopItemWrapper i = shopInventory.getShopCategory(nbtUtils.getShopItemCategory(event.getCurrentItem())).getByName(nbtUtils.getShopItem(select.getBySlot()));
                ShopCategoriesStorage.shopCategory.put(event.getWhoClicked().getUniqueId(), shopInventory.getShopCategory(nbtUtils.getShopItemCategory(event.getCurrentItem())).getId());
                if (i != null){
                    shopInventory.loadButtons();
                    SoundUtils.playSnd(player, "navigate");
                    event.getWhoClicked().openInventory(new ShopStackMultipleSelect("buy", i, (Player) event.getWhoClicked(), shopInventory.getShopCategory(nbtUtils.getShopItemCategory(event.getCurrentItem())).getId()).getInventory());
                }
            }

            // Confirms the trade with the selection's wrapper. The fourth argument is true only
            // when its prices use the AND or OR eco type.
            if (actions.equals(GUIActions.BUY) || actions.equals(GUIActions.SELL)){
                new SellBuyHandler((Player) event.getWhoClicked(), select.getWrapper(), actions, select.getWrapper().getPrices() != null && select.getWrapper().getPrices().getEcoType() == EcoType.AND || select.getWrapper().getPrices() != null && select.getWrapper().getPrices().getEcoType() == EcoType.OR, false);
            }

            if (actions.equals(GUIActions.EXIT)){
                player.closeInventory();
                return;
            }
        }

        // Editor actions are strings whose fields are joined by "%:%": direction, "search", item
        // type, eco type, material and name.
        String action = nbtUtils.getEditorAction(event.getCurrentItem());
        if (action == null) return;

        ShopEditor shopEditor = plugin.getShopEditor();
        if (shopEditor == null) return;

        if (action.startsWith("next%:%search%:%")){
            String[] split = action.split("%:%");
            // The stored material page is passed unchanged here, while the previous-page branch
            // subtracts 2. With a stored page of 3, next loads page 3 and previous loads page 1.
            int page = shopEditor.getMaterialPage((Player) event.getWhoClicked());
            @Nullable ItemType itemType;
            try {
                itemType = ItemType.valueOf(split[2]);
            }catch (IllegalArgumentException e){
                // An item type name with no matching constant becomes null instead of failing, as
                // does the literal "null" in the material and name fields.
                itemType = null;
            }
            @Nullable EcoType ecoType;
            try {
                ecoType = EcoType.valueOf(split[3]);
            }catch (IllegalArgumentException e){
                ecoType = null;
            }
            @Nullable String material = !split[4].equalsIgnoreCase("null") ? split[4] : null;
            @Nullable String name = !split[5].equalsIgnoreCase("null") ? split[5] : null;
            shopEditor.loadSearch((Player) event.getWhoClicked(), itemType, ecoType, material, name, page, "player_selector");
        }

        if (action.startsWith("previous%:%search%:%")){
            String[] split = action.split("%:%");
            // Other than the page, this parses the same fields the same way as the next-page
            // branch.
            int page = shopEditor.getMaterialPage((Player) event.getWhoClicked()) - 2;
            @Nullable ItemType itemType;
            try {
                itemType = ItemType.valueOf(split[2]);
            }catch (IllegalArgumentException e){
                itemType = null;
            }
            @Nullable EcoType ecoType;
            try {
                ecoType = EcoType.valueOf(split[3]);
            }catch (IllegalArgumentException e){
                ecoType = null;
            }
            @Nullable String material = !split[4].equalsIgnoreCase("null") ? split[4] : null;
            @Nullable String name = !split[5].equalsIgnoreCase("null") ? split[5] : null;
            shopEditor.loadSearch((Player) event.getWhoClicked(), itemType, ecoType, material, name, page, "player_selector");
        }
    }


    @EventHandler
    public void onClose(InventoryCloseEvent event){
        if (!(event.getPlayer() instanceof Player)) return;
        if (event.getInventory().getHolder() == null) return;
        if (event.getInventory().getHolder() instanceof SignShopDisposal){
            ((SignShopDisposal)event.getInventory().getHolder()).clearDisposal(event.getPlayer().getUniqueId());
            return;
        }
        if (!(event.getInventory().getHolder() instanceof ShopInventory)) return;

        Player player = (Player) event.getPlayer();

        // The delay lets an openInventory call made in the same tick take effect first, so
        // switching between shop menus, which also fires a close, is recognised below.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;

            Inventory top = CompatibilityUtils.getTopInventory(player);

            // Another shop menu is already open, so this close was a menu switch and the player's
            // state is kept.
            if (top != null && top.getHolder() instanceof ShopInventory){
                return;
            }

            if (!player.isOnline()) return;

            // A stack menu was open. If it came from an item frame, all of the player's selection
            // state is dropped.
            if (ShopCategoriesStorage.multipleStack.containsKey(player.getUniqueId())){

                if (ShopCategoriesStorage.isFromFrame(player)){
                    ShopCategoriesStorage.multipleStack.remove(player.getUniqueId());
                    ShopCategoriesStorage.shopsMultipleSelection.remove(player.getUniqueId());
                    ShopCategoriesStorage.removeFrame(player);
                    SoundUtils.playSnd(player, "close");
                    return;
                }

                ShopStackMultipleSelect multiple = ShopCategoriesStorage.multipleStack.get(player.getUniqueId());

                // With a category id, the player goes back to the open amount menu if one exists,
                // otherwise to that category. The stack entry is removed in both cases.
                if (multiple.getCategoryId() != null){
                    if (ShopCategoriesStorage.shopsMultipleSelection.containsKey(player.getUniqueId())){
                        ShopMultipleSelect multipleSelect = ShopCategoriesStorage.shopsMultipleSelection.get(player.getUniqueId());
                        player.openInventory(multipleSelect.getInventory());
                    }else {
                        ShopCategory category = plugin.getShopCategoriesStorage().getShopInventory(player).getShopCategory(multiple.getCategoryId());
                        plugin.getShopCategoriesStorage().getShopInventory(player).loadButtons();
                        player.openInventory(category.getInventory());
                    }
                    SoundUtils.playSnd(player, "open");
                    ShopCategoriesStorage.multipleStack.remove(player.getUniqueId());
                    return;
                }

                // Without a category id the stack entry stays in the map and only the close sound
                // plays.
                SoundUtils.playSnd(player, "close");
                return;
            }
            // An amount menu was open. Unless it came from an item frame, the category stamped on
            // its wrapper is reopened when that category still exists.
            if (ShopCategoriesStorage.shopsMultipleSelection.containsKey(player.getUniqueId())){

                if (ShopCategoriesStorage.isFromFrame(player)){

                    ShopCategoriesStorage.removeFrame(player);
                    ShopCategoriesStorage.multipleStack.remove(player.getUniqueId());
                    ShopCategoriesStorage.shopsMultipleSelection.remove(player.getUniqueId());
                    SoundUtils.playSnd(player, "close");
                    return;
                }

                ShopMultipleSelect multipleSelect = ShopCategoriesStorage.shopsMultipleSelection.get(player.getUniqueId());

                if (multipleSelect != null) {
                    String category = multipleSelect.getWrapper().getShopCategoryId();

                    ShopInventory shopInv = plugin.getShopCategoriesStorage().getShopInventory(player);
                    // The category is only looked up when the player has a ShopInventory, and
                    // nothing is reopened if it is missing.
                    ShopCategory cat = shopInv != null ? shopInv.getShopCategory(category) : null;

                    if (cat != null){
                        shopInv.loadButtons();
                        player.openInventory(cat.getInventory());
                        SoundUtils.playSnd(player, "open");
                    }
                }

                // Removed whether or not a category could be reopened.
                ShopCategoriesStorage.shopsMultipleSelection.remove(player.getUniqueId());
                return;
            }

            // Reached when no selection state is pending, so closing only plays the close sound.
            SoundUtils.playSnd(player, "close");
        }, 1L);
    }
}
