/*
 * Turns clicks on tagged item frames into shop trades or shop menus. Both handlers read the shop
 * reference stored in the frame's NBT and resolve it to a shop entry. They then pick a GUIActions
 * value from the click kind, item type and eco type, using one of two config-chosen tables, and
 * pass it to handleGUIActions. That method checks that the needed price exists before it either
 * runs SellBuyHandler or opens a quantity menu. Right clicks and left clicks follow the same path
 * and differ only in the ClickAction they look up.
 */
package me.pm2.infiniteshops.listeners;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Settings;
import me.pm2.infiniteshops.commands.SellCommandUtility;
import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.shops.enums.ClickAction;
import me.pm2.infiniteshops.shops.enums.GUIActions;
import me.pm2.infiniteshops.shops.enums.ItemType;
import me.pm2.infiniteshops.shops.frame.ShopItemFrameManager;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.shops.gui.ShopMultipleSelect;
import me.pm2.infiniteshops.shops.gui.ShopStackMultipleSelect;
import me.pm2.infiniteshops.storage.ShopCategoriesStorage;
import me.pm2.infiniteshops.utils.SoundUtils;
import me.pm2.infiniteshops.utils.managers.NBTUtils;
import me.pm2.infiniteshops.utils.shop.SellBuyHandler;

import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.jetbrains.annotations.Nullable;

public class ShopItemFrameListener implements Listener {
    private final InfiniteShops infiniteShops;


    public ShopItemFrameListener(InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractAtEntityEvent event){
        if(!(event.getRightClicked() instanceof ItemFrame)) return;

        ItemFrame itemFrame = (ItemFrame) event.getRightClicked();
        NBTUtils nbtUtils = infiniteShops.getNbtUtils();

        // Frames that carry no shop tag are left to normal item-frame behaviour.
        if(!nbtUtils.hasItemShop(itemFrame))
            return;

        Player player = event.getPlayer();
        boolean shifting = player.isSneaking();
        String item = nbtUtils.getItemShop(itemFrame);
        ShopCategory.ShopItemWrapper shopItemWrapper;

        // A reference containing the separator names a category and an entry in it; only the first
        // two parts are used. Any other string is turned into a standalone entry by the
        // ShopItemWrapper constructor instead.
        if(item.contains("%.%")){
            String[] split = item.split("%.%");
            if(split.length < 2) return;
            ShopCategory category = infiniteShops.getShopInventory().getShopCategory(split[0]);
            if(category == null) return;
            shopItemWrapper = category.getByName(split[1]);
        }else{
            shopItemWrapper = new ShopCategory.ShopItemWrapper(item);
        }

        if(shopItemWrapper == null || shopItemWrapper.getPrices() == null)
            return;

        Settings shopSettings = infiniteShops.getSettings();

        // When the shop_item_frame.popup_gui setting is true, the action comes from the same
        // Settings mapping used elsewhere. Otherwise ShopItemFrameManager supplies its no-GUI
        // mapping. Sneaking selects SHIFT_RIGHT rather than RIGHT. A null result means that
        // combination has no action, and the click does nothing.
        @Nullable GUIActions guiActions = (
                shopSettings.getConfigValue("shop_item_frame.popup_gui", Boolean.class)
                ? shopSettings.getGuiActions(shopItemWrapper.getItemType(), (shifting ? ClickAction.SHIFT_RIGHT : ClickAction.RIGHT), shopItemWrapper.getPrices().getEcoType())
                : infiniteShops.getManager(ShopItemFrameManager.class).getNoGUIGuiActions(shopItemWrapper.getItemType(), (shifting ? ClickAction.SHIFT_RIGHT : ClickAction.RIGHT), shopItemWrapper.getPrices().getEcoType()));

        if(guiActions == null)
            return;

        handleGUIActions(player, guiActions, shopItemWrapper);
    }

    /**
     * Carries out one resolved action for a player and shop entry. It is reached from both click
     * handlers. Actions not listed in the switch do nothing.
     */
    public void handleGUIActions(Player player, GUIActions guiActions, ShopCategory.ShopItemWrapper shopItemWrapper){
        // ignored is true only for the OR and AND eco types. It is passed unchanged as
        // SellBuyHandler's fourth argument.
        boolean ignored = shopItemWrapper.getPrices() != null &&
                shopItemWrapper.getPrices().getEcoType() != null &&
                (shopItemWrapper.getPrices().getEcoType().equals(EcoType.OR) || shopItemWrapper.getPrices().getEcoType().equals(EcoType.AND));
        switch(guiActions){
            case BUY_TYPE_1:
            case BUY_TYPE_2:
            case SELL_TYPE_1:
            case SELL_TYPE_2:
                if(shopItemWrapper.getPrices() == null) return;
                // The action name decides both the list and the index. For example, SELL_TYPE_2
                // contains SELL and no 1, so it reads getSellList().get(1) and trades as SELL,
                // while BUY_TYPE_1 reads getBuyList().get(0). A _2 action therefore needs a list
                // with at least two entries.
                if(guiActions.toString().contains("SELL") && shopItemWrapper.getPrices().getSellList() == null) return;
                if(guiActions.toString().contains("BUY") && shopItemWrapper.getPrices().getBuyList() == null) return;
                ShopCategory.ShopItemWrapper iCloned = shopItemWrapper.deepClone();
                // The clone's prices are replaced by the single chosen list entry, so
                // SellBuyHandler sees a plain buy or sell price.
                iCloned.setPrices(null);
                iCloned.setPrices(guiActions.toString().contains("SELL") ? guiActions.toString().contains("1") ? shopItemWrapper.getPrices().getSellList().get(0) : shopItemWrapper.getPrices().getSellList().get(1) : guiActions.toString().contains("1") ? shopItemWrapper.getPrices().getBuyList().get(0) : shopItemWrapper.getPrices().getBuyList().get(1));
                new SellBuyHandler(player, iCloned, (guiActions.toString().contains("SELL") ? GUIActions.SELL : GUIActions.BUY), ignored, false);
                break;
            case BUY:
            case SELL:
            case SELL_ALL:
                // SELL_ALL needs a sell price just as SELL does. All three actions pass the
                // original action through to SellBuyHandler.
                if(guiActions.equals(GUIActions.BUY) && (shopItemWrapper.getPrices() == null || shopItemWrapper.getPrices().getBuyPrice() == null)) return;
                if(guiActions.equals(GUIActions.SELL) && (shopItemWrapper.getPrices() == null || shopItemWrapper.getPrices().getSellPrice() == null)) return;
                if(guiActions.equals(GUIActions.SELL_ALL) && (shopItemWrapper.getPrices() == null || shopItemWrapper.getPrices().getSellPrice() == null)) return;
                // An entry that trades a bundle is priced per item, as in the amount menus.
                ShopCategory.ShopItemWrapper perItem = shopItemWrapper.deepClone();
                // Only ITEM entries that hold an item are rescaled. Any other entry keeps its
                // prices as stored.
                if(shopItemWrapper.getItemType() == ItemType.ITEM && shopItemWrapper.getItem() != null) perItem.setPrices(SellCommandUtility.getPrices(shopItemWrapper.getPrices(), shopItemWrapper.getItem().getAmount()));
                new SellBuyHandler(player, perItem, guiActions, ignored, false);
                break;
            case OPEN_MULTIPLE_BUY:
                if(shopItemWrapper.getPrices() == null || shopItemWrapper.getPrices().getBuyPrice() == null) return;
                // The selection is kept under the player's UUID before the menu opens, replacing
                // any earlier selection for that player. addFrame records the player in
                // ShopCategoriesStorage before the inventory is shown.
                ShopMultipleSelect select = new ShopMultipleSelect("buy", shopItemWrapper, player);
                ShopCategoriesStorage.shopsMultipleSelection.put(player.getUniqueId(), select);
                ShopCategoriesStorage.addFrame(player);
                SoundUtils.playSnd(player, "navigate");
                player.openInventory(select.getInventory());
                break;
            case OPEN_MULTIPLE_SELL:
                if(shopItemWrapper.getPrices() == null || shopItemWrapper.getPrices().getSellPrice() == null) return;
                ShopMultipleSelect select1 = new ShopMultipleSelect("sell", shopItemWrapper, player);
                ShopCategoriesStorage.shopsMultipleSelection.put(player.getUniqueId(), select1);
                ShopCategoriesStorage.addFrame(player);
                SoundUtils.playSnd(player, "navigate");
                player.openInventory(select1.getInventory());
                break;
            case SELL_STACKS:
                if(shopItemWrapper.getPrices() == null || shopItemWrapper.getPrices().getSellPrice() == null) return;
                // The stack menus are built with a null fourth argument, and unlike
                // OPEN_MULTIPLE_BUY and OPEN_MULTIPLE_SELL they are not put into
                // shopsMultipleSelection.
                ShopStackMultipleSelect multipleSelect = new ShopStackMultipleSelect("sell", shopItemWrapper, player, null);
                ShopCategoriesStorage.addFrame(player);
                SoundUtils.playSnd(player, "navigate");
                player.openInventory(multipleSelect.getInventory());
                break;
            case BUY_STACKS:
                if(shopItemWrapper.getPrices() == null || shopItemWrapper.getPrices().getBuyPrice() == null) return;
                ShopStackMultipleSelect multipleSelect2 = new ShopStackMultipleSelect("buy", shopItemWrapper, player, null);
                ShopCategoriesStorage.addFrame(player);
                SoundUtils.playSnd(player, "navigate");
                player.openInventory(multipleSelect2.getInventory());
                break;
        }

    }

    @EventHandler
    public void onPlayerDestroy(EntityDamageByEntityEvent event){
        if(!(event.getEntity() instanceof ItemFrame)) return;

        ItemFrame itemFrame = (ItemFrame) event.getEntity();

        // Damage from non-players, such as projectiles or mobs, is ignored.
        if(!(event.getDamager() instanceof Player)) return;

        Player player = (Player) event.getDamager();
        NBTUtils nbtUtils = infiniteShops.getNbtUtils();

        if(!nbtUtils.hasItemShop(itemFrame))
            return;
        boolean shifting = player.isSneaking();
        String item = nbtUtils.getItemShop(itemFrame);
        ShopCategory.ShopItemWrapper shopItemWrapper;

        // The tag is split the same way as in onPlayerInteract, so both click kinds resolve one
        // tag to the same entry.
        if(item.contains("%.%")){
            String[] split = item.split("%.%");
            if(split.length < 2) return;
            ShopCategory category = infiniteShops.getShopInventory().getShopCategory(split[0]);
            if(category == null) return;
            shopItemWrapper = category.getByName(split[1]);
        }else{
            shopItemWrapper = new ShopCategory.ShopItemWrapper(item);
        }

        // Entries with no prices are ignored, since the eco type used in the lookup below is read
        // from them.
        if(shopItemWrapper == null || shopItemWrapper.getPrices() == null)
            return;
        Settings shopSettings = infiniteShops.getSettings();
        @Nullable GUIActions guiActions = (
                shopSettings.getConfigValue("shop_item_frame.popup_gui", Boolean.class)
                        ? shopSettings.getGuiActions(shopItemWrapper.getItemType(), (shifting ? ClickAction.SHIFT_LEFT : ClickAction.LEFT), shopItemWrapper.getPrices().getEcoType())
                        : infiniteShops.getManager(ShopItemFrameManager.class).getNoGUIGuiActions(shopItemWrapper.getItemType(), (shifting ? ClickAction.SHIFT_LEFT : ClickAction.LEFT), shopItemWrapper.getPrices().getEcoType()));

        if(guiActions == null)
            return;

        handleGUIActions(player, guiActions, shopItemWrapper);
    }

}
