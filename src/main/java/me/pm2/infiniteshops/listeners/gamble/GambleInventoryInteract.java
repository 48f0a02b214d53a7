/*
 * Handles clicks inside gamble menus whose inventory holder is a GambleManager, cancelling each
 * such click and routing it by the opened shop's animation effect. The opened shop is found from
 * the player's slot-machine session first and from the minesweeper session only when there is no
 * slot session. Slot-machine clicks first settle a pending double-or-nothing pick, then act on the
 * button tag read from the clicked item's NBT: play, double or withdraw. Minesweeper clicks start
 * or pay out boards, or reveal a cell and its neighbours through openSlots. After a cell click the
 * control buttons are redrawn and the inventory is stored back on the session.
 */
package me.pm2.infiniteshops.listeners.gamble;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.shops.enums.GambleButtonAction;
import me.pm2.infiniteshops.shops.enums.GambleShopType;
import me.pm2.infiniteshops.shops.gamble.GambleButton;
import me.pm2.infiniteshops.shops.gamble.GambleLoad;
import me.pm2.infiniteshops.shops.gamble.GambleShop;
import me.pm2.infiniteshops.shops.gamble.items.GambleItem;
import me.pm2.infiniteshops.shops.gamble.mine.GambleMinesweeper;
import me.pm2.infiniteshops.shops.gamble.mine.GambleMinesweeperPlayer;
import me.pm2.infiniteshops.shops.gamble.slot.GamblePlayer;
import me.pm2.infiniteshops.shops.gui.GambleManager;
import me.pm2.infiniteshops.utils.managers.Eval;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class GambleInventoryInteract implements Listener {

    /**
     * Used to look up managers, the economy handler and NBT helpers on every click; the listener
     * keeps no state of its own.
     */
    private final InfiniteShops infiniteShops;

    public GambleInventoryInteract(InfiniteShops infiniteShops){
        this.infiniteShops = infiniteShops;

    }

    /**
     * Runs for every inventory click, so the guards below drop non-player clickers, clicks outside
     * any inventory, inventories not held by a GambleManager and clicks where getCurrentItem is
     * null.
     */
    @EventHandler
    public void onClick(InventoryClickEvent event){
        if(!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        if(event.getClickedInventory() == null) return;
        if(!(event.getClickedInventory().getHolder() instanceof GambleManager)) return;
        if(event.getCurrentItem() == null) return;
        // The result is denied before the shop lookup, so items can't be moved out of the menu
        // even when the handler returns early below.
        event.setResult(Event.Result.DENY);

        // When both sessions exist the slot-machine one wins; with neither, an empty id is passed
        // and the handler stops below if no shop comes back.
        GambleShop gambleShop = infiniteShops.getManager(GambleManager.class).getGamblePlayer(player) != null ? infiniteShops.getManager(GambleLoad.class).getGambleShop(
                infiniteShops.getManager(GambleManager.class).getGamblePlayer(player) != null ? infiniteShops.getManager(GambleManager.class).getGamblePlayer(player).getOpenedGambleShop() : "" ) : infiniteShops.getManager(GambleLoad.class).getGambleShop( infiniteShops.getManager(GambleManager.class).getMinesweeperPlayer(player) != null ? infiniteShops.getManager(GambleManager.class).getMinesweeperPlayer(player).getOpenedGambleShop() : "");
        if(gambleShop == null) return;

        // Shops without an animation have no menu behaviour to drive here.
        if(gambleShop.getGambleShopAnimation() == null) return;
        switch (gambleShop.getGambleShopAnimation().getAnimationEffect()) {
            case SLOT_MACHINE -> {
                // May be null when the player has no slot session; the double-pick step is then
                // skipped, but the button switch below still runs.
                @Nullable GamblePlayer gamblePlayer = infiniteShops.getManager(GambleManager.class).getGamblePlayer(player);
                if(gamblePlayer != null){
                    // A non-null double selection means this click is the player's pick: the saved
                    // slots are restored first, then the item now in the clicked slot is compared
                    // with the selection, and a similar item doubles the wins while any other
                    // loses them all.
                    if(gamblePlayer.getDoubleSelection() != null){
                        int selection = event.getSlot();
                        gamblePlayer.getDoubleButtonsSaves().forEach(g -> event.getInventory().setItem(g.slot, g.oldItem));
                        if(gamblePlayer.getDoubleSelection().isSimilar(event.getInventory().getItem(selection))){
                            gamblePlayer.setDoubled(true);
                        } else {
                            gamblePlayer.resetWins();
                        }
                        // Clearing the selection makes the next click a normal button press; the
                        // main menu reopens 30 ticks later, 1.5 seconds at 20 ticks per second, so
                        // the restored items stay visible meanwhile.
                        gamblePlayer.setDoubleSelection(null);
                        Bukkit.getScheduler().runTaskLater(infiniteShops, () -> infiniteShops.getManager(GambleManager.class).openGambleInv(player, gamblePlayer.getOpenedGambleShop()), 30L);
                    }
                }

                // Buttons are recognised by an action tag in the item's NBT; any item without the
                // tag ends the handler.
                @Nullable GambleButtonAction action = infiniteShops.getNbtUtils().getGambleButtonAction(event.getCurrentItem());
                if(action == null) return;
                switch (action){
                    case PLAY -> {
                        // A new spin is only allowed while no wins are pending; otherwise the
                        // player is told to withdraw first.
                        if(gamblePlayer == null || !gamblePlayer.isWin()){
                            assert gamblePlayer != null;
                            // Worked example: a price of 100 with a balance of 30 reports %money%
                            // as 100 and %short% as 70, both rounded by Eval.round.
                            if(!infiniteShops.getEconomyHandler().hasMoney(player, gamblePlayer.getPriceToPay())){
                                double balance = infiniteShops.getEconomyHandler().balance(player);
                                Message.sendMessage(player, Message.ECONOMY_NOT_ENOUGH_MONEY, EcoType.VAULT,
                                        "%money%;"+ Eval.round(gamblePlayer.getPriceToPay()), "%short%;"+Eval.round(gamblePlayer.getPriceToPay() - balance) );
                                return;
                            }
                            gamblePlayer.withdrawMoney();
                            infiniteShops.getManager(GambleManager.class).startAnimation(player);
                        } else {
                            Message.sendMessage(player, Message.WITHDRAW_WINS);
                        }
                    }
                    case DOUBLE ->  {
                        if(gamblePlayer != null){
                            // Doubling is offered only while wins are pending; otherwise the click
                            // does nothing.
                            if(gamblePlayer.isWin()) infiniteShops.getManager(GambleManager.class).loadDoubleInv(player);
                        }
                    }
                    case WITHDRAW -> {
                        if(gamblePlayer != null){
                            if(gamblePlayer.isWin()){
                                // The wins are copied before resetWins so the items handed out are
                                // the ones held at the moment of the click.
                                List<GambleItem> wins = new ArrayList<>(gamblePlayer.getWins());
                                gamblePlayer.resetWins();
                                wins.forEach(i -> {
                                    // firstEmpty returns -1 when no slot is free, so the item is
                                    // dropped at the player's feet instead; a clone is given so
                                    // the shop's own stack is not handed out.
                                    if(player.getInventory().firstEmpty() != -1){
                                        player.getInventory().addItem(i.getItemStack().clone());
                                    } else {
                                        player.getWorld().dropItem(player.getLocation(), i.getItemStack().clone());
                                    }
                                });

                                // After paying out, each saved button slot is restored to its
                                // pre-win item. The PLAY slot instead gets the no_money item when
                                // the next spin can't be afforded and the no_items item when the
                                // shop is empty, falling back to a NONE tag when the item is not
                                // configured; both checks can run, the second overwriting the
                                // first.
                                for(GambleManager.GambleButtonsSave gambleButton : gamblePlayer.getGambleButtons()) {
                                    if(gambleButton.slot() == event.getSlot()) event.getInventory().setItem(event.getSlot(), gambleButton.oldItem());
                                    if(gambleButton.buttonAction() != GambleButtonAction.PLAY){
                                        event.getInventory().setItem(gambleButton.slot(), gambleButton.oldItem());
                                    } else {
                                        if(!infiniteShops.getEconomyHandler().hasMoney(player, gamblePlayer.getPriceToPay())){
                                            if(infiniteShops.getManager(GambleLoad.class).getItem("no_money") != null){
                                                event.getInventory().setItem(gambleButton.slot(), infiniteShops.getManager(GambleLoad.class).getItem("no_money"));
                                            } else {
                                                // A NONE tag matches no case in the action switches,
                                                // so later clicks on this item do nothing.
                                                infiniteShops.getNbtUtils().setGambleButton(event.getInventory().getItem(gambleButton.slot()), GambleButtonAction.NONE);
                                            }
                                        }
                                        if(gambleShop.getItems().isEmpty()){
                                            if(infiniteShops.getManager(GambleLoad.class).getItem("no_items") != null){
                                                event.getInventory().setItem(gambleButton.slot(), infiniteShops.getManager(GambleLoad.class).getItem("no_items"));
                                            } else {
                                                infiniteShops.getNbtUtils().setGambleButton(event.getInventory().getItem(gambleButton.slot()), GambleButtonAction.NONE);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            case MINESWEEPER -> {
                // Cast to GambleMinesweeper to reach the bomb item and the named sounds; the
                // animation id selects this shop's minesweeper settings.
                GambleMinesweeper gm = (GambleMinesweeper) infiniteShops.getManager(GambleLoad.class).getGambleShopAnimation(GambleShopType.MINESWEEPER,gambleShop.getGambleShopAnimation().getAnimationId());
                @Nullable GambleMinesweeperPlayer gambleMinesweeperPlayer = infiniteShops.getManager(GambleManager.class).getMinesweeperPlayer(player);
                // Without a minesweeper session there is no board to act on.
                if(gambleMinesweeperPlayer == null) return;

                @Nullable GambleButtonAction action = infiniteShops.getNbtUtils().getGambleButtonAction(event.getCurrentItem());
                if(action == null) return;
                // Cell updates are made on the session's stored inventory, which is written back
                // with setInventory after a cell click.
                Inventory inv = gambleMinesweeperPlayer.getInventory();
                switch (action){
                    // PLAY and RESET both first pay out any rewards found on the current board, so
                    // restarting never loses them; the payout happens even when the player then
                    // can't afford the new board.
                    case PLAY,RESET -> {
                        if(!gambleMinesweeperPlayer.getRewardsFound().isEmpty()){
                            gambleMinesweeperPlayer.getRewardsFound().forEach(r -> {
                                ItemStack item1 = gambleShop.getItem(r).getItemStack().clone();
                                if(player.getInventory().firstEmpty() == -1){
                                    player.getWorld().dropItem(player.getLocation(), item1);
                                } else {
                                    player.getInventory().addItem(item1);
                                }
                            });
                            gambleMinesweeperPlayer.getRewardsFound().clear();
                        }
                        if(!infiniteShops.getEconomyHandler().hasMoney(player, gambleMinesweeperPlayer.getPriceToPay())){
                            double balance = infiniteShops.getEconomyHandler().balance(player);
                            Message.sendMessage(player, Message.ECONOMY_NOT_ENOUGH_MONEY, EcoType.VAULT,
                                    "%money%;"+ Eval.round(gambleMinesweeperPlayer.getPriceToPay()), "%short%;"+Eval.round(gambleMinesweeperPlayer.getPriceToPay() - balance) );
                            return;
                        }
                        gambleMinesweeperPlayer.withdrawMoney();
                        // resetValues runs only after payment succeeds, so a failed payment leaves
                        // the rest of the board state untouched.
                        gambleMinesweeperPlayer.resetValues();
                        infiniteShops.getManager(GambleManager.class).startGameMap(player, gambleShop.getGambleShopAnimation().getAnimationId());
                    }
                    case WITHDRAW -> {
                        // With no rewards found the click is ignored.
                        if(gambleMinesweeperPlayer.getRewardsFound().isEmpty()) return;
                        gambleMinesweeperPlayer.getRewardsFound().forEach(r -> {
                            ItemStack item1 = gambleShop.getItem(r).getItemStack().clone();
                            if(player.getInventory().firstEmpty() == -1){
                                player.getWorld().dropItem(player.getLocation(), item1);
                            } else {
                                player.getInventory().addItem(item1);
                            }
                        });
                        // After a withdraw, a new board starts straight away if the player can
                        // pay, and the price is taken for it. Otherwise the shop's main menu opens.
                        gambleMinesweeperPlayer.resetValues();
                        if(infiniteShops.getEconomyHandler().hasMoney(player, gambleMinesweeperPlayer.getPriceToPay())){
                            gambleMinesweeperPlayer.withdrawMoney();
                            infiniteShops.getManager(GambleManager.class).startGameMap(player, gambleShop.getGambleShopAnimation().getAnimationId());
                        } else {
                            infiniteShops.getManager(GambleManager.class).openGambleInv(player, gambleShop.getId());
                        }
                    }
                    // PLACEHOLDER marks an unrevealed board cell. The first such click sets
                    // started, which GambleShopInteract checks to decide on a refund when the shop
                    // is reopened; once a bomb has stopped the board, further cell clicks are
                    // ignored.
                    case PLACEHOLDER -> {
                        if(!gambleMinesweeperPlayer.isStarted()) gambleMinesweeperPlayer.setStarted(true);
                        if(gambleMinesweeperPlayer.isStopped()) return;

                        int slot = event.getSlot();

                        // A bomb ends the board and forfeits every reward found so far; a reward
                        // cell shows its item and is recorded; an empty cell is cleared. Both
                        // non-bomb cases also reveal the neighbouring cells.
                        if(gambleMinesweeperPlayer.getBombsLocations().contains(slot)){
                            inv.setItem(slot, gm.getBomb());
                            gambleMinesweeperPlayer.setStopped(true);
                            gambleMinesweeperPlayer.getRewardsFound().clear();
                            gambleMinesweeperPlayer.playSound(gm.getSound("tnt"));
                        } else {

                            if(gambleMinesweeperPlayer.containsReward(slot)){

                                inv.setItem(slot, gambleMinesweeperPlayer.getRewards().get(slot).itemStack());
                                // The reward is recorded by the slot value stored in the rewards
                                // map entry, which PLAY, RESET and WITHDRAW later pass to
                                // gambleShop.getItem.
                                gambleMinesweeperPlayer.addReward(gambleMinesweeperPlayer.getRewards().get(slot).slot());
                                gambleMinesweeperPlayer.playSound(gm.getSound("sound"));
                                openSlots(inv, gambleMinesweeperPlayer, slot);

                            } else {

                                gambleMinesweeperPlayer.playSound(gm.getSound("sound"));
                                inv.setItem(slot, null);
                                openSlots(inv, gambleMinesweeperPlayer, slot);
                            }
                        }

                        // The control buttons are redrawn after every cell click: DISPLAY buttons
                        // get fresh content from getUpdatedDisplay, PLAY and RESET are set only
                        // once the board is stopped, and WITHDRAW is shown only while rewards are
                        // held.
                        for(Map.Entry<Integer, GambleButton> values : gambleMinesweeperPlayer.getButtons().entrySet() ) {
                            if(values.getValue().getButtonAction() == GambleButtonAction.DISPLAY){
                                ItemStack item = infiniteShops.getManager(GambleManager.class).getUpdatedDisplay(values.getValue(), gambleMinesweeperPlayer);
                                inv.setItem(values.getKey(), item);
                            }

                            // Because && binds tighter than ||, this reads as stopped and (RESET
                            // or PLAY).
                            if(gambleMinesweeperPlayer.isStopped() && values.getValue().getButtonAction() == GambleButtonAction.RESET || gambleMinesweeperPlayer.isStopped() && values.getValue().getButtonAction() == GambleButtonAction.PLAY){
                                // When another board can't be afforded the button becomes the
                                // no_money item, or is tagged NONE so clicking it does nothing.
                                if(!infiniteShops.getEconomyHandler().hasMoney(player, gambleMinesweeperPlayer.getPriceToPay())){
                                    if(infiniteShops.getManager(GambleLoad.class).getItem("no_money") != null){
                                        inv.setItem(values.getKey(), infiniteShops.getManager(GambleLoad.class).getItem("no_money") );
                                    } else {
                                        infiniteShops.getNbtUtils().setGambleButton(inv.getItem(values.getKey()), GambleButtonAction.NONE);
                                    }
                                } else {
                                    inv.setItem(values.getKey(), values.getValue().getGambleButton());
                                }
                            }

                            if(values.getValue().getButtonAction() == GambleButtonAction.WITHDRAW){
                                if(!gambleMinesweeperPlayer.getRewardsFound().isEmpty()){
                                    inv.setItem(values.getKey(), values.getValue().getGambleButton());
                                } else {
                                    // With no rewards held the WITHDRAW slot is emptied, so there
                                    // is nothing to click.
                                    inv.setItem(values.getKey(), null);
                                }
                            }
                        }
                        gambleMinesweeperPlayer.setInventory(inv);

                    }
                }
            }
        }
    }

    // Reveals the cells around the clicked one; on the left/right border the offsets that would wrap into the neighbouring row are left out.
    private void openSlots(Inventory inv, GambleMinesweeperPlayer gambleMinesweeperPlayer, int currSlot){
        // Offsets to the eight neighbours in a nine-column grid: -10, -9 and -8 are the row above,
        // -1 and 1 the same row, and 8, 9 and 10 the row below.
        List<Integer> slots = Arrays.asList(-10, -9, -8, -1, 1, 8, 9, 10);
        List<Integer> leftSlots = Arrays.asList(-9, -8, 1, 9, 10);
        List<Integer> rightSlots = Arrays.asList(-10, -9, -1, 8, 9);
        // Left and right column slots of a six-row menu; for these, the offsets that would wrap
        // into the previous or next row are dropped.
        List<Integer> leftLogicSlots = Arrays.asList(0, 9, 18, 27, 36, 45);
        List<Integer> rightLogicSlots = Arrays.asList(8, 17, 26, 35, 44, 53);


        // Worked example: slot 13 reveals 3, 4, 5, 12, 14, 21, 22 and 23, while slot 9, in the
        // left column, reveals only 0, 1, 10, 18 and 19. Only this single ring is opened, not a
        // flood fill.
        for(Integer integer : (leftLogicSlots.contains(currSlot) ? leftSlots : rightLogicSlots.contains(currSlot) ? rightSlots : slots)){
            int slot = currSlot + integer;
            // Offsets past the top or bottom row fall outside 0 to size-1 and are skipped.
            if(slot >= inv.getSize()) continue;
            if(slot < 0) continue;
            @Nullable GambleButtonAction action = infiniteShops.getNbtUtils().getGambleButtonAction(inv.getItem(slot));
            // Bombs are never uncovered by a neighbouring reveal.
            if(gambleMinesweeperPlayer.getBombsLocations().contains(slot)) continue;

            if(gambleMinesweeperPlayer.containsReward(slot)){
                // A reward cell is only revealed and recorded while its current item carries a
                // button tag; otherwise it is left as it is.
                if(action == null) continue;
                inv.setItem(slot, gambleMinesweeperPlayer.getRewards().get(slot).itemStack());
                gambleMinesweeperPlayer.addReward(gambleMinesweeperPlayer.getRewards().get(slot).slot());
            } else {
                // Non-reward neighbours are emptied, even if they are already empty.
                inv.setItem(slot, null);
            }

        }
    }
}
