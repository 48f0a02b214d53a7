/*
 * Sells whatever a player left in the sell menu when they close it. Each stack is matched to the
 * first item-type shop entry that has a sell price or sell list. A matched stack is moved into the
 * player's inventory and passed to SellBuyHandler. Every other stack is handed back, or dropped if
 * it does not fit. A summary message follows and the menu is emptied.
 */
package me.pm2.infiniteshops.listeners;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.commands.SellCommandUtility;
import me.pm2.infiniteshops.shops.enums.GUIActions;
import me.pm2.infiniteshops.shops.enums.ItemType;
import me.pm2.infiniteshops.shops.gui.SellGUIInventory;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.utils.shop.SellBuyHandler;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class SellGUIListener implements Listener {
    private final InfiniteShops plugin;

    public SellGUIListener(InfiniteShops plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onSellGUIClose(InventoryCloseEvent event){
        if (!(event.getPlayer() instanceof Player))
            return;
        Inventory inv = event.getInventory();
        // Closing any inventory not held by SellGUIInventory is ignored.
        if(!(inv.getHolder() instanceof SellGUIInventory)) return;
        Player player = (Player) event.getPlayer();
        //Get all prices
        List<ItemStack> unsellable = new ArrayList<>();
        int soldCount = 0;
        for(ItemStack itemStack : inv.getContents()){
            if(itemStack == null || itemStack.getType() == Material.AIR) continue;
            ShopCategory.@Nullable ShopItemWrapper matchedWrapper = null;
            // The first match wins, and both loops stop once matchedWrapper is set, so category
            // order decides whose price applies. With per-category sell permissions on, categories
            // the player lacks are skipped.
            for(ShopCategory category : plugin.getShopInventory().getShopCategories()){
                if(matchedWrapper != null) break;
                if(plugin.getSettings().isPerCategorySellPermissions() && !category.hasPermission(player)) continue;
                for(ShopCategory.ShopItemWrapper wrapper : category.getItems().stream()
                        .filter(s -> s.getItemType() == ItemType.ITEM
                                && s.getItem() != null
                                && s.getItem().isSimilar(itemStack))
                        .collect(Collectors.toList())){
                    if(matchedWrapper != null) break;
                    if(wrapper.getPrices() == null) continue;
                    // A buy-only entry is passed over, so it does not end the search.
                    if(wrapper.getPrices().getSellList() != null || wrapper.getPrices().getSellPrice() != null){
                        matchedWrapper = wrapper;
                    }
                }
            }
            if(matchedWrapper == null){
                unsellable.add(itemStack);
            }else{
                ShopCategory.ShopItemWrapper cloned = matchedWrapper.deepClone();
                if(cloned.getItem() == null){
                    unsellable.add(itemStack);
                    continue;
                }
                // getPrices reads the entry's own bundle amount before the next line overwrites it
                // with the menu stack's amount, so this order matters.
                cloned.setPrices(SellCommandUtility.getPrices(cloned.getPrices(), cloned.getItem().getAmount()));
                cloned.getItem().setAmount(itemStack.getAmount());
                // Check for inventory space before selling
                Map<Integer, ItemStack> overflow = player.getInventory().addItem(itemStack);
                if(!overflow.isEmpty()){
                    unsellable.addAll(overflow.values());
                    int fittedAmount = cloned.getItem().getAmount();
                    for(ItemStack o : overflow.values()) fittedAmount -= o.getAmount();
                    if(fittedAmount <= 0) continue; // entire stack overflows
                    cloned.getItem().setAmount(fittedAmount);
                }
                new SellBuyHandler(player, cloned, GUIActions.SELL, false, false);
                soldCount++;
            }
        }
        //Return unsellable items and drop overflow
        int returned = 0;
        // returned counts stacks, not items; anything addItem cannot place drops at the player's
        // location.
        for(ItemStack item : unsellable){
            Map<Integer, ItemStack> overflow = player.getInventory().addItem(item);
            if(!overflow.isEmpty()){
                for(ItemStack drop : overflow.values()){
                    player.getWorld().dropItemNaturally(player.getLocation(), drop);
                }
            }
            returned++;
        }
        // If nothing was sold and nothing came back, as with an empty menu, no message is sent.
        if(soldCount > 0){
            Message.sendMessage(player, Message.SELL_GUI_SUMMARY, "%amount%;"+soldCount);
        }else if(returned != 0){
            Message.sendMessage(player, Message.SELL_GUI_NO_SELLABLE);
        }
        inv.clear();
    }
}
