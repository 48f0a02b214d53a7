/*
 * Runs a repeating job that clears dynamic-pricing adjustments on shop items. It clears them in
 * every per-player shop inventory and in the base shop inventory. It then reopens the shop
 * category each online viewer has open, so they see the cleared prices. The job is scheduled from
 * the constructor, and only when the dynamic pricing feature is on. The task handle is kept so
 * cancelTask can stop it.
 */
package me.pm2.infiniteshops.tasks;

import java.util.Map;
import java.util.UUID;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.discount.DynamicPricing;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.shops.gui.ShopInventory;
import me.pm2.infiniteshops.storage.ShopCategoriesStorage;
import me.pm2.infiniteshops.utils.feature.Features;
import me.pm2.infiniteshops.utils.managers.CompatibilityUtils;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.Nullable;

public class Tasks {

    private final InfiniteShops infiniteShops;

    /**
     * Stays null when dynamic pricing is off, because dynamicResetTask returns before assigning
     * it.
     */
    private BukkitTask task;

    public Tasks(InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;
        // Scheduling here means the timer starts as soon as this object is constructed.
        this.dynamicResetTask();
    }

    private void dynamicResetTask() {
        if (!Features.DYNAMIC_PRICING.getValue()) return;

        // Runs off the main thread, and the delay and period are both resetTime() times 20 ticks,
        // i.e. seconds at 20 ticks per second; for example, resetTime 300 gives 6000 ticks, so the
        // first reset also waits the full period.
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(infiniteShops, () -> {
            //do NOT reset dynamic prices if network is active.
            if (infiniteShops.getSqLiteHandler().isNetworkActive()) return;

            //first we reset the values in the user inventories. and reset all the dynamic prices from the base inventories.
            for (Map.Entry<UUID, ShopInventory> shops : infiniteShops.getShopCategoriesStorage().getShopInventories().entrySet()) {
                for (ShopCategory shopCategory : shops.getValue().getShopCategories()) {
                    for (ShopCategory.ShopItemWrapper shopItemWrapper : shopCategory.getItems()) {
                        // Items without price data have nothing to reset and are skipped.
                        if (shopItemWrapper.getPrices() == null) continue;
                        // The item-level buy increase and sell decrease are set to null, then the
                        // same fields on each entry of the sell and buy lists when those lists
                        // exist.
                        shopItemWrapper.getPrices().setBuyPriceIncrease(null);
                        shopItemWrapper.getPrices().setSellPriceDecrease(null);
                        if (shopItemWrapper.getPrices().getSellList() != null)
                            shopItemWrapper.getPrices().getSellList().forEach(price -> price.setSellPriceDecrease(null));
                        if (shopItemWrapper.getPrices().getBuyList() != null)
                            shopItemWrapper.getPrices().getBuyList().forEach(price -> price.setBuyPriceIncrease(null));
                    }
                }
            }
            // The same reset is applied to the base shop inventory, which is held apart from the
            // per-player map above.
            for (ShopCategory shopCategory : infiniteShops.getShopInventory().getShopCategories()) {
                for (ShopCategory.ShopItemWrapper shopItemWrapper : shopCategory.getItems()) {
                    if (shopItemWrapper.getPrices() == null) continue;
                    shopItemWrapper.getPrices().setBuyPriceIncrease(null);
                    shopItemWrapper.getPrices().setSellPriceDecrease(null);
                    if (shopItemWrapper.getPrices().getSellList() != null)
                        shopItemWrapper.getPrices().getSellList().forEach(price -> price.setSellPriceDecrease(null));
                    if (shopItemWrapper.getPrices().getBuyList() != null)
                        shopItemWrapper.getPrices().getBuyList().forEach(price -> price.setBuyPriceIncrease(null));
                }
            }

            // With nobody online there is no open menu to refresh.
            if (Bukkit.getOnlinePlayers().isEmpty()) return;

            for (Player p : Bukkit.getOnlinePlayers()) {
                // Only players whose top inventory is held by a ShopInventory are refreshed.
                if (CompatibilityUtils.getTopInventory(p).getHolder() instanceof ShopInventory) {
                    // Static map from player to the id of the category they have open; no entry
                    // means the main menu is showing.
                    @Nullable String id = ShopCategoriesStorage.shopCategory.getOrDefault(p.getUniqueId(), null);
                    //the player is on the main menu, so there is no category to refresh.
                    if (id == null) {
                        continue;
                    }
                    //refresh the category that is open.
                    Bukkit.getScheduler().runTask(infiniteShops, () -> {
                        // loadButtons runs before the category is looked up by the id captured
                        // above and reopened, so the reopened inventory is taken after the
                        // rebuild.
                        infiniteShops.getShopCategoriesStorage().getShopInventory(p).loadButtons();
                        p.openInventory(infiniteShops.getShopCategoriesStorage().getShopInventory(p).getShopCategory(id).getInventory());
                    });
                }
            }
        }, infiniteShops.getManager(DynamicPricing.class).resetTime() * 20L, infiniteShops.getManager(DynamicPricing.class).resetTime() * 20L);
    }

    public void cancelTask() {
        task.cancel();
    }

}
