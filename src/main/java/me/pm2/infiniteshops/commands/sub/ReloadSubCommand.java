/*
 * Reloads the plugin in place by tearing down its running state and then calling load(false, true)
 * again. Teardown runs in a fixed order. Scheduled tasks are cancelled first, then listeners are
 * removed and player, shop editor, feature and hologram state is saved or unloaded. Next, open
 * plugin menus are closed, the SQL query thread is stopped and the SQLite data saved. Finally the
 * shops command's sub-command list is emptied and load runs. Only senders with the RELOAD
 * permission get past the first check.
 */
package me.pm2.infiniteshops.commands.sub;

import java.util.Arrays;
import java.util.List;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.blackmarket.BlackMarketGUI;
import me.pm2.infiniteshops.dailyshop.DailyShopMainMenu;
import me.pm2.infiniteshops.dailyshop.DailyShopPurchaseGUI;
import me.pm2.infiniteshops.dailyshop.LoyaltyRewardsGUI;
import me.pm2.infiniteshops.dailyshop.PreviewGUI;
import me.pm2.infiniteshops.dailyshop.SettingsGUI;
import me.pm2.infiniteshops.dailyshop.WishlistGUI;
import me.pm2.infiniteshops.interfaces.sql.SQLQueryThread;
import me.pm2.infiniteshops.shops.editor.ShopEditor;
import me.pm2.infiniteshops.shops.gamble.GambleInventory;
import me.pm2.infiniteshops.shops.gui.GambleManager;
import me.pm2.infiniteshops.shops.gui.NPCInventory;
import me.pm2.infiniteshops.shops.gui.SellGUIInventory;
import me.pm2.infiniteshops.shops.gui.ShopInventory;
import me.pm2.infiniteshops.shops.gui.SignShopDisposal;
import me.pm2.infiniteshops.storage.SQLiteHandler;
import me.pm2.infiniteshops.utils.managers.CompatibilityUtils;
import me.pm2.infiniteshops.utils.nbtapi.utils.MinecraftVersion;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.InventoryHolder;

public class ReloadSubCommand extends SubCommand {

    private final InfiniteShops infiniteShops;

    public ReloadSubCommand(InfiniteShops infiniteShops) {
        super("reload", 0, "Usage: &f/infiniteshops reload",
                getPermission("RELOAD"), "r", "rel"
        );
        this.infiniteShops = infiniteShops;
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {

        // Uses the permissions object from the field rather than hasPermission; both go through
        // checkPermission with the RELOAD key.
        if(!infiniteShops.getPermissions().checkPermission(sender, "RELOAD")) {
            Message.sendMessage(sender, Message.NO_PERMISSION);
            return false;
        }

        // Cancelling every task this plugin scheduled comes first, so repeating jobs do not run
        // against state that the following steps unload.
        Bukkit.getScheduler().cancelTasks(infiniteShops);
        // The NBT utility file is saved only on servers older than MC1_14_R1.
        if (!MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_14_R1))
            infiniteShops.getClassManager().getNbtUtilsFile().saveAll();
        infiniteShops.unregisterListeners();
        infiniteShops.getPlayerManager().getDataHandler().saveAll();
        // The shop editor may be absent, so it is unloaded only when present.
        if(infiniteShops.getShopEditor() != null)
            infiniteShops.getShopEditor().unload();
        infiniteShops.getFeatureManager().unloadFeatures();
        infiniteShops.getPlayerLookEntity().destroyHolograms();

        // Fourteen menu holder types: a player whose top inventory belongs to any of them has it
        // closed, so no plugin menu stays open across the reload.
        List<Class<? extends InventoryHolder>> holders = Arrays.asList(
                BlackMarketGUI.class,
                DailyShopMainMenu.class, DailyShopPurchaseGUI.class, LoyaltyRewardsGUI.class, PreviewGUI.class,
                SettingsGUI.class, WishlistGUI.class,
                ShopEditor.class, GambleInventory.class, GambleManager.class, NPCInventory.class, ShopInventory.class,
                SignShopDisposal.class, SellGUIInventory.class
        );

        Bukkit.getOnlinePlayers()
                .forEach(p -> holders.forEach(h -> {

                    InventoryHolder holder = CompatibilityUtils.getTopInventory(p).getHolder();

                    // isInstance is false for a null holder, so players whose view has no holder,
                    // or a holder outside this list, keep it open.
                    if(h.isInstance(holder))
                        p.closeInventory();

                }));

        // The SQL query thread is stopped and its queued queries dropped before the SQLite handler
        // is touched.
        SQLQueryThread.stopRun();
        SQLQueryThread.clearQuery();

        SQLiteHandler sqLiteHandler = infiniteShops.getSqLiteHandler();
        // With no SQLite handler, the SQLite steps are skipped.
        if(sqLiteHandler != null) {
            sqLiteHandler.closeConnection();
            sqLiteHandler.saveLimitedStocks();
            sqLiteHandler.saveLimitedSellStocks();
            sqLiteHandler.saveGlobalHolograms();
        }

        infiniteShops.getHologramsDataManager().unload();

        infiniteShops.getSettings().unregisterSell();
        // Emptied before load(false, true) runs, so nothing from before the reload stays in that
        // list.
        infiniteShops.getShopsCommand().getSubCommands().clear();

        infiniteShops.load(false, true);
        // The RELOADED message is sent after load returns; execute returns false either way.
        Message.sendMessage(sender, Message.RELOADED);

        return false;
    }
}
