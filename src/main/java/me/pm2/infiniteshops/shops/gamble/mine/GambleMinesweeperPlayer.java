/*
 * Holds one player's minesweeper round: the chosen shop and its price, the open inventory,
 * buttons, reward slots, found rewards, bomb slots, and the started and stopped flags.
 * setOpenedGambleShop loads priceToPay from the gamble shop manager, so it must run before
 * withdrawMoney or giveBackMoney. Those two methods move that same stored amount. resetValues
 * clears per-round state while keeping the shop, price and inventory, and the collection getters
 * hand out the live collections.
 */
package me.pm2.infiniteshops.shops.gamble.mine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.shops.gamble.GambleButton;
import me.pm2.infiniteshops.shops.gamble.GambleLoad;
import me.pm2.infiniteshops.shops.gui.GambleManager;
import me.pm2.infiniteshops.utils.SoundUtils;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.jetbrains.annotations.Nullable;

public class GambleMinesweeperPlayer {

    /**
     * Fetched once when the object is built, so InfiniteShops.getInstance must already return the
     * plugin by then.
     */
    private final InfiniteShops infiniteShops = InfiniteShops.getInstance();
    private final Player player;
    private final UUID uuid;
    private String openedGambleShop;
    private Inventory inv;
    private double priceToPay;
    private final Map<Integer, GambleButton> buttons;
    /**
     * Slot to reward placed in the grid, separate from rewardsFound, which holds values recorded
     * through addReward(int).
     */
    private final Map<Integer, GambleManager.MinesweeperReward> rewards;
    private final List<Integer> rewardsFound;
    /**
     * A set, so adding the same bomb slot twice keeps one entry.
     */
    private final HashSet<Integer> bombLocation;
    private int bombsAmount;
    private boolean started;
    private boolean isStopped;


    public GambleMinesweeperPlayer(Player player) {
        this.player = player;
        this.uuid = player.getUniqueId();
        buttons = new HashMap<>();
        rewards = new HashMap<>();
        rewardsFound = new ArrayList<>();
        bombLocation = new HashSet<>();
        started = false;
        isStopped = false;
    }

    public void withdrawMoney() {
        Message.sendMessage(player, Message.GAMBLE_MINESWEEPER_WITHDRAW, "%price%;"+priceToPay);
        infiniteShops.getEconomyHandler().withdraw(player, priceToPay);
    }

    public void giveBackMoney() {
        infiniteShops.getEconomyHandler().deposit(player, priceToPay);
    }

    /**
     * Expects NAME;VOLUME;PITCH with whole numbers, the form GambleMinesweeper checks at load; a
     * null sound plays nothing.
     */
    public void playSound(@Nullable String sound) {
        if(sound == null) return;
        String[] s = sound.split(";");
        int volume = Integer.parseInt(s[1]);
        int pitch = Integer.parseInt(s[2]);
        SoundUtils.playSound(player, s[0], volume, pitch);
    }

    public void setOpenedGambleShop(String openedGambleShop) {
        this.openedGambleShop = openedGambleShop;
        // Throws NullPointerException when no gamble shop has this id. The price is copied now, so
        // a later change to the shop's price does not reach this round.
        priceToPay = Objects.requireNonNull(infiniteShops.getManager(GambleLoad.class).getGambleShop(openedGambleShop)).getBuyPrice();
    }

    public void setStopped(boolean stopped) {
        isStopped = stopped;
    }

    public void setInventory(Inventory inventory) {
        inv = inventory;
    }

    public double getPriceToPay() {
        return priceToPay;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public void addButtons(Integer slot, GambleButton gambleButton) {
        buttons.put(slot, gambleButton);
    }

    public void addButtons(Map<Integer, GambleButton> gambleButtons) {
        for (Map.Entry<Integer, GambleButton> values : gambleButtons.entrySet()) {
            addButtons(values.getKey(), values.getValue());
        }
    }

    /**
     * openedGambleShop, priceToPay and the inventory are left in place; only the per-round
     * collections, counts and flags are cleared.
     */
    public void resetValues() {
        bombsAmount = 0;
        rewards.clear();
        bombLocation.clear();
        started = false;
        isStopped = false;
        buttons.clear();
        rewardsFound.clear();
    }

    public void setBombsAmount(int bombsAmount) {
        this.bombsAmount = bombsAmount;
    }

    public void addReward(Integer slot, GambleManager.MinesweeperReward minesweeperReward) {
        rewards.put(slot, minesweeperReward);
    }

    /**
     * Appends to the found list, so repeated values are kept; the two-argument overload fills the
     * slot-to-reward map instead.
     */
    public void addReward(int reward) {
        rewardsFound.add(reward);
    }

    public void addBombLocation(int bombLocation) {
        this.bombLocation.add(bombLocation);
    }

    public String getOpenedGambleShop() {
        return openedGambleShop;
    }

    public Inventory getInventory() {
        return inv;
    }

    public Map<Integer, GambleButton> getButtons() {
        return buttons;
    }

    /**
     * Returns null when no button is stored at that slot.
     */
    public @Nullable GambleButton getButton(int slot) {
        return buttons.getOrDefault(slot, null);
    }

    public Map<Integer, GambleManager.MinesweeperReward> getRewards() {
        return rewards;
    }

    public boolean containsReward(Integer slot) {
        return rewards.containsKey(slot);
    }

    public List<Integer> getRewardsFound() {
        return rewardsFound;
    }

    public HashSet<Integer> getBombsLocations() {
        return bombLocation;
    }

    public int getBombsAmount() {
        return bombsAmount;
    }

    public UUID getUUID() {
        return uuid;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isStopped() {
        return isStopped;
    }
}
