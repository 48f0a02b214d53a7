/*
 * Handles an interaction with a sign that carries the gamble-shop NBT tag, sending the player
 * either to the editor or into a game. The event is cancelled for each tagged sign, but only the
 * main-hand event is processed. Complete shops run by their animation effect: RANDOM charges the
 * price, adjusted by the seasonal integration when it is enabled, and hands out one prize at once.
 * SLOT_MACHINE and MINESWEEPER clear the other game's session and open the shop menu whose clicks
 * GambleInventoryInteract handles. Incomplete shops open the editor for permitted players.
 */
package me.pm2.infiniteshops.listeners.gamble;

import java.util.concurrent.ThreadLocalRandom;

import me.pm2.infiniteshops.EditionManager;
import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.handlers.VaultHandler;
import me.pm2.infiniteshops.interfaces.externalhooks.RealisticSeasonsIntegration;
import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.listeners.protocollib.PlayerLookEntityListener;
import me.pm2.infiniteshops.shops.gamble.GambleLoad;
import me.pm2.infiniteshops.shops.gamble.GambleShop;
import me.pm2.infiniteshops.shops.gamble.mine.GambleMinesweeperPlayer;
import me.pm2.infiniteshops.shops.gui.GambleManager;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.SoundUtils;
import me.pm2.infiniteshops.utils.logging.TransactionLogger;
import me.pm2.infiniteshops.utils.managers.Eval;
import me.pm2.infiniteshops.utils.managers.LocationUtils;
import me.pm2.infiniteshops.utils.managers.NBTUtils;

import org.bukkit.Material;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class GambleShopInteract implements Listener {

    private final InfiniteShops infiniteShops;
    /**
     * The NBT helper and GambleLoad are looked up once at construction and reused on every event.
     */
    private final NBTUtils nbtUtils;
    private final GambleLoad gambleLoad;

    public GambleShopInteract(InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;
        this.nbtUtils = infiniteShops.getNbtUtils();
        this.gambleLoad = infiniteShops.getManager(GambleLoad.class);
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (event.getClickedBlock() == null) return;
        if(!(event.getClickedBlock().getState() instanceof Sign)) return;
        Sign sign = (Sign) event.getClickedBlock().getState();
        if (!nbtUtils.isGambleShop(sign)) return;
        // Cancelling before the hand check blocks the normal sign interaction for both hand
        // events, while only the main-hand event goes on, so one click isn't handled twice.
        event.setCancelled(true);
        if (event.getHand() != EquipmentSlot.HAND) return;

        Player player = event.getPlayer();
        GambleShop gambleShop = infiniteShops.getManager(GambleLoad.class).getGambleShop(nbtUtils.getGambleShop(sign));
        if(gambleShop == null) return;

        // A sneaking left-click by a permitted player opens the editor instead of playing; any
        // other click, including a non-sneaking left-click by an editor, falls through to the
        // game.
        if (gambleShop.isComplete()) {
            boolean shift = player.isSneaking();
            if (gambleLoad.hasPermission(player) && event.getAction() == Action.LEFT_CLICK_BLOCK) {
                if (shift) {
                    if (EditionManager.isPremium()) {
                        gambleLoad.addGambleSign(player, sign);
                        infiniteShops.getShopEditor().loadGambleInventorySettings(player);
                    } else {
                        player.sendMessage(ColorUtils.format("&c[InfiniteShops] &fThe in-game gamble editor requires InfiniteShops Premium. Edit this shop in &egamble.yml&f."));
                    }
                    return;
                }
            }

            switch (gambleShop.getGambleShopAnimation().getAnimationEffect()) {
                case RANDOM -> {
                    if(gambleShop.getItems().isEmpty()) {
                        Message.sendMessage(player, Message.NO_ITEMS_GAMBLE);
                        return;
                    }
                    VaultHandler econ = infiniteShops.getEconomyHandler();
                    // With the seasonal integration enabled, the base buy price and the first item
                    // as the representative item are passed to applySeasonalPricing, and the
                    // returned value is the one checked, withdrawn and logged.
                    double gamblePrice = gambleShop.getBuyPrice();
                    var realisticSeasonsIntegration = infiniteShops
                            .getManager(RealisticSeasonsIntegration.class);
                    if (realisticSeasonsIntegration != null && realisticSeasonsIntegration.isEnabled()) {
                        var representativeItem = gambleShop.getItems().isEmpty() ? new ItemStack(Material.PAPER)
                                : gambleShop.getItems().get(0).getItemStack();
                        gamblePrice = realisticSeasonsIntegration.applySeasonalPricing(player, gamblePrice,
                                representativeItem, true);
                    }

                    if(!econ.hasMoney(player, gamblePrice)){
                        double balance = econ.balance(player);
                        Message.sendMessage(player, Message.ECONOMY_NOT_ENOUGH_MONEY, EcoType.VAULT,
                                "%money%;"+ Eval.round(gamblePrice), "%short%;"+Eval.round(gamblePrice - balance) );
                        return;
                    }

                    if(gambleShop.getItems().isEmpty()){
                        SoundUtils.playSnd(player, "error");
                        return;
                    }

                    // A roll from 0 inclusive to 100 exclusive is passed to getItem to choose the
                    // prize, and the result is cloned so the shop's stored stack is not handed
                    // out.
                    ItemStack itemStack = gambleShop.getItem(ThreadLocalRandom.current().nextDouble(0, 100)).getItemStack().clone();
                    // Payment is withdrawn only after the prize is chosen, and the prize is given
                    // even when the inventory is full by dropping it at the player's feet.
                    econ.withdraw(player, gamblePrice);
                    var transactionLogger = infiniteShops.getManager(TransactionLogger.class);
                    if (transactionLogger != null) {
                        transactionLogger.logBuy(player, itemStack, gamblePrice, "Vault",
                                "Gamble Shop (" + gambleShop.getId() + ") - Random Item Won");
                    }
                    if(player.getInventory().firstEmpty() == -1){
                        player.getWorld().dropItem(player.getLocation(), itemStack);
                    } else {
                        player.getInventory().addItem(itemStack);
                    }
                    // Also shows the won item at the shop's container location through
                    // PlayerLookEntityListener.spawnItem.
                    PlayerLookEntityListener.spawnItem(LocationUtils.getContainerLocation(gambleShop.getId()), itemStack,
                            false, gambleShop.getId(), player);
                }
                case SLOT_MACHINE -> {
                    // GambleInventoryInteract resolves the open shop from the slot session before
                    // the minesweeper one, so the other game's session is cleared before the menu
                    // opens.
                    infiniteShops.getManager(GambleManager.class).nullPlayer(player, "minesweeper");
                    infiniteShops.getManager(GambleManager.class).openGambleInv(player, gambleShop.getId());
                }
                case MINESWEEPER -> {
                    @Nullable GambleMinesweeperPlayer gambleMinesweeperPlayer = infiniteShops.getManager(GambleManager.class).getMinesweeperPlayer(player);
                    if(gambleMinesweeperPlayer != null){
                        // A board whose session is not started, since started is only set by the
                        // first cell click, gets giveBackMoney before the menu reopens.
                        if(!gambleMinesweeperPlayer.isStarted()) gambleMinesweeperPlayer.giveBackMoney();
                    }
                    infiniteShops.getManager(GambleManager.class).nullPlayer(player, "slot_machine");
                    infiniteShops.getManager(GambleManager.class).openGambleInv(player, gambleShop.getId());
                }
            }
        } else {
            // Players without permission get no response from an incomplete shop beyond the
            // cancelled interaction.
            if (gambleLoad.hasPermission(player)) {
                if (EditionManager.isPremium()) {
                    gambleLoad.addGambleSign(player, sign);
                    infiniteShops.getShopEditor().loadGambleInventorySettings(player);
                } else {
                    player.sendMessage(ColorUtils.format("&c[InfiniteShops] &fThis gamble shop has no items yet. Configure it in &egamble.yml&f - the in-game gamble editor requires InfiniteShops Premium."));
                }
            }
        }

    }
}
