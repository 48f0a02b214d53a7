/*
 * Builds and opens the slot machine, minesweeper and double inventories for gambling shops, and is
 * the InventoryHolder of every inventory it creates. Per-player state lives in two sets, one per
 * game, and is looked up by UUID. openGambleInv must run first: it resolves the shop and its
 * animation, creates or reuses the player's state, fills the inventory and stores it on that
 * state. startAnimation and startGameMap then work on that stored inventory, loadDoubleInv builds
 * the double screen for a slot machine player, and nullPlayer drops the state. The field inv is
 * shared by all players and always holds the most recently built inventory.
 */
package me.pm2.infiniteshops.shops.gui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.shops.enums.GambleButtonAction;
import me.pm2.infiniteshops.shops.enums.GambleShopType;
import me.pm2.infiniteshops.shops.gamble.GambleButton;
import me.pm2.infiniteshops.shops.gamble.GambleLoad;
import me.pm2.infiniteshops.shops.gamble.GambleShop;
import me.pm2.infiniteshops.shops.gamble.GambleShopAnimation;
import me.pm2.infiniteshops.shops.gamble.items.GambleItem;
import me.pm2.infiniteshops.shops.gamble.mine.GambleMinesweeper;
import me.pm2.infiniteshops.shops.gamble.mine.GambleMinesweeperPlayer;
import me.pm2.infiniteshops.shops.gamble.slot.GambleDouble;
import me.pm2.infiniteshops.shops.gamble.slot.GamblePlayer;
import me.pm2.infiniteshops.shops.gamble.slot.GambleSlotMachine;
import me.pm2.infiniteshops.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GambleManager implements InventoryHolder {

    /**
     * Overwritten by every openGambleInv and loadDoubleInv call, whichever player made it, so it
     * is only the latest inventory and not a per-player one.
     */
    private Inventory inv;

    private final @NotNull InfiniteShops infiniteShops;
    /**
     * Each lookup is a linear scan matching the player's UUID, so finding a player costs time in
     * proportion to the set's size.
     */
    private final Set<GamblePlayer> gamblePlayers;
    private final Set<GambleMinesweeperPlayer> gambleMinesweeperPlayers;

    public GambleManager(@NotNull InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;
        this.gamblePlayers = new HashSet<>();
        this.gambleMinesweeperPlayers = new HashSet<>();
    }

    /**
     * Open the inventory to the player.
     */
    public void openGambleInv(final @NotNull Player player, final @NotNull String id) {
        // An unknown shop id returns silently without opening anything.
        GambleShop gambleShop = infiniteShops.getManager(GambleLoad.class).getGambleShop(id);
        if(gambleShop == null) {
            return;
        }

        // The animation is fetched again by the effect and id held on the shop, and if none is
        // registered the method also returns without opening.
        GambleShopAnimation gambleShopAnimation = infiniteShops.getManager(GambleLoad.class).getGambleShopAnimation(gambleShop.getGambleShopAnimation().getAnimationEffect(), gambleShop.getGambleShopAnimation().getAnimationId());
        if(gambleShopAnimation == null) {
            return;
        }

        switch (gambleShopAnimation.getAnimationEffect()) {
            case SLOT_MACHINE -> {
                // State is created on the first open and fetched again on the next line, so
                // gamblePlayer is never null below.
                if(getGamblePlayer(player) == null) {
                    gamblePlayers.add(new GamblePlayer(player));
                }

                GamblePlayer gamblePlayer = getGamblePlayer(player);
                // Opening again while the spin is running does nothing.
                if(gamblePlayer.isRunning()) {
                    return;
                }

                // After a win the stored inventory is reopened unchanged, so the result and its
                // DOUBLE or WITHDRAW buttons stay in place instead of being rebuilt.
                if(gamblePlayer.isWin()) {
                    player.openInventory(gamblePlayer.getInventory());
                    return;
                }

                gamblePlayer.setOpenedGambleShop(id);

                GambleSlotMachine slotMachine = (GambleSlotMachine) gambleShopAnimation;
                // The configured size counts rows, so a size of 3 gives a 27-slot inventory.
                inv = Bukkit.createInventory(this, slotMachine.getSize() * 9, ColorUtils.format(slotMachine.getInventoryName()));

                slotMachine.getFillers().forEach(inv::setItem);

                // Each item slot draws on its own, so the same item can show in several slots;
                // with no items configured those slots keep whatever the fillers put there.
                slotMachine.getItemsSlots().forEach(i -> {
                    if(slotMachine.getItems().isEmpty()) {
                        return;
                    }
                    ItemStack random = slotMachine.getItems().get(ThreadLocalRandom.current().nextInt(0, slotMachine.getItems().size()));
                    inv.setItem(i, random);
                });

                // Records, for every configured button, the item the button will cover (filler,
                // random item or null) so startAnimation can put it back.
                slotMachine.getButtons().forEach((i, b) -> gamblePlayer.addGambleButtonsSave(new GambleButtonsSave(b.getButtonAction(), inv.getItem(i), b, i)));
                gamblePlayer.getGambleButtons().forEach(b -> {
                    switch (b.buttonAction) {
                        // PLAY is always placed first and then may be replaced: with the no_money
                        // item if the player cannot pay, or if that item is not configured, the
                        // placed button is tagged with action NONE.
                        case PLAY -> {
                            inv.setItem(b.slot, b.newItem.getGambleButton());
                            if(!infiniteShops.getEconomyHandler().hasMoney(player, gamblePlayer.getPriceToPay())) {
                                if(infiniteShops.getManager(GambleLoad.class).getItem("no_money") != null) {
                                    inv.setItem(b.slot, infiniteShops.getManager(GambleLoad.class).getItem("no_money"));
                                } else {
                                    infiniteShops.getNbtUtils().setGambleButton(inv.getItem(b.slot), GambleButtonAction.NONE);
                                }
                            }

                            // This check runs after the money check, so when both apply the
                            // no_items item is the one left in the slot.
                            if(gambleShop.getItems().isEmpty()) {
                                if(infiniteShops.getManager(GambleLoad.class).getItem("no_items") != null) {
                                    inv.setItem(b.slot(), infiniteShops.getManager(GambleLoad.class).getItem("no_items"));
                                } else {
                                    infiniteShops.getNbtUtils().setGambleButton(inv.getItem(b.slot()), GambleButtonAction.NONE);
                                }
                            }

                            // The inventory is stored on the player only inside the PLAY case.
                            gamblePlayer.setInventory(inv);
                        }
                        case DOUBLE -> {
                            // DOUBLE shows only after a win, when the double inventory config is
                            // valid and the player has not doubled yet.
                            if(gamblePlayer.isWin() && infiniteShops.getManager(GambleLoad.class).isDoubleValid() && !gamblePlayer.isDoubled()) {
                                inv.setItem(b.slot, b.newItem.getGambleButton());
                            }
                        }
                        case WITHDRAW -> {
                            if(gamblePlayer.isWin()) {
                                inv.setItem(b.slot, b.newItem.getGambleButton());
                            }
                        }
                    }
                });
            }

            case MINESWEEPER -> {
                if(getMinesweeperPlayer(player) == null) {
                    gambleMinesweeperPlayers.add(new GambleMinesweeperPlayer(player));
                }

                GambleMinesweeperPlayer gambleMinesweeperPlayer = getMinesweeperPlayer(player);
                // A started game with a stored inventory is reopened as is, so the board is not
                // rebuilt.
                if(gambleMinesweeperPlayer.isStarted() && gambleMinesweeperPlayer.getInventory() != null) {
                    player.openInventory(gambleMinesweeperPlayer.getInventory());
                    return;
                }

                gambleMinesweeperPlayer.setOpenedGambleShop(id);

                GambleMinesweeper gambleMinesweeper = (GambleMinesweeper) gambleShopAnimation;
                inv = Bukkit.createInventory(this, gambleMinesweeper.getSize() * 9, ColorUtils.format(gambleMinesweeper.getInventoryName()));

                gambleMinesweeper.getDefaultInventory().forEach((i, b) -> {
                    // PLAY and RESET buttons are swapped for the no_money item when the player
                    // cannot pay the price; every other button is placed as configured.
                    if((b.getButtonAction() == GambleButtonAction.PLAY || b.getButtonAction() == GambleButtonAction.RESET) && !infiniteShops.getEconomyHandler().hasMoney(player, gambleMinesweeperPlayer.getPriceToPay())) {
                        if (infiniteShops.getManager(GambleLoad.class).getItem("no_money") != null) {
                            inv.setItem(i, infiniteShops.getManager(GambleLoad.class).getItem("no_money"));
                        } else {
                            infiniteShops.getNbtUtils().setGambleButton(inv.getItem(i), GambleButtonAction.NONE);
                        }

                    } else {
                        inv.setItem(i, b.getGambleButton());
                    }
                });

                gambleMinesweeperPlayer.setInventory(inv);
            }
        }

        // Reached by both branches unless they returned early, and opens the inventory just built.
        player.openInventory(inv);
    }

    /**
     * Open the DoubleInventory.
     */
    public void loadDoubleInv(@NotNull Player player) {
        GamblePlayer gamblePlayer =  getGamblePlayer(player);
        if(gamblePlayer == null) {
            return;
        }

        // The GambleDouble is built from the double inventory config on each call; its item map is
        // keyed by name.
        GambleDouble gambleDouble = new GambleDouble().serialize(infiniteShops.getManager(GambleLoad.class).getDoubleInventory());
        Map<String, ItemStack> items = gambleDouble.getItemStacks();

        // One entry is drawn at random as the target; its display name, or its key when it has
        // none, replaces %color% in the title.
        String chooseItem = new ArrayList<>(items.keySet()).get(ThreadLocalRandom.current().nextInt(0, items.size()));
        ItemStack itemStack = items.get(chooseItem);

        inv = Bukkit.createInventory(this, gambleDouble.getSize() * 9, ColorUtils.format(gambleDouble.getInventoryName().replace("%color%", itemStack.hasItemMeta() && itemStack.getItemMeta() != null && itemStack.getItemMeta().hasDisplayName() ? itemStack.getItemMeta().getDisplayName() : chooseItem)));

        gamblePlayer.setDoubleSelection(itemStack);

        // Each filler slot gets a save pairing the filler shown (newItem) with a randomly drawn
        // colour item (oldItem), and only the fillers are put in the inventory.
        for(Map.Entry<Integer, ItemStack> values : gambleDouble.getFillers().entrySet()) {
            ItemStack randomItem = items.get(new ArrayList<>(items.keySet()).get(ThreadLocalRandom.current().nextInt(0, items.size())));
            gamblePlayer.addDoubleButtonsSave(new DoubleButtonsSave(randomItem, values.getValue(), values.getKey()));
        }

        boolean containsAny = false;
        for(DoubleButtonsSave doubleButtonsSave : gamblePlayer.getDoubleButtonsSaves()) {
            // Marks whether any save already has the target as its hidden item.
            if(doubleButtonsSave.oldItem.isSimilar(itemStack) && !containsAny) {
                containsAny = true;
            }

            inv.setItem(doubleButtonsSave.slot, doubleButtonsSave.newItem);
        }

        // If none does, between 1 and size minus 3 saves are pointed at the target, e.g. 1 to 24
        // for 27 slots; picks can repeat, so fewer distinct saves may change.
        if(!containsAny) {
            int amount = ThreadLocalRandom.current().nextInt(1, inv.getSize() - 2);

            for (int i = 0; i < amount; i++) {
                gamblePlayer.getDoubleButtonsSaves().get(ThreadLocalRandom.current().nextInt(0, gamblePlayer.getDoubleButtonsSaves().size())).setOldItem(itemStack);
            }
        }

        player.openInventory(inv);
    }

    /**
     * Fetch the player from the set.
     *
     * @param player The given player to operate.
     * @return The player's GamblePlayer, or null if there is none.
     */
    public @Nullable GamblePlayer getGamblePlayer(final @NotNull Player player) {
        for(GamblePlayer gamblePlayer : gamblePlayers) {
            if(gamblePlayer.getUuid().equals(player.getUniqueId())) {
                return gamblePlayer;
            }
        }

        return null;
    }

    /**
     * Fetch the minesweeper player.
     *
     * @param player The given player to operate.
     * @return The player's GambleMinesweeperPlayer, or null if there is none.
     */
    public @Nullable GambleMinesweeperPlayer getMinesweeperPlayer(@NotNull Player player) {
        for(GambleMinesweeperPlayer gamblePlayer : gambleMinesweeperPlayers) {
            if(gamblePlayer.getUUID().equals(player.getUniqueId())) {
               return gamblePlayer;
            }
        }

        return null;
    }

    /**
     * Returns the shared last-built inventory described at the field.
     */
    @Override
    public @NotNull Inventory getInventory() {
        return inv;
    }

    /**
     * Put the original items back over the buttons and start the animation.
     */

    public void startAnimation(Player player) {
        GamblePlayer gamblePlayer = getGamblePlayer(player);
        if(gamblePlayer == null) {
            Bukkit.getLogger().severe("An unexpected error occurred, GamblePlayer is null, this is not supposed to happen.");
            Bukkit.getLogger().severe("Please contact a developer!");
            return;
        }
        Inventory playerInventory = gamblePlayer.getInventory();

        // Puts each saved item back over its button, hiding PLAY, DOUBLE and WITHDRAW during the
        // spin; a null saved item empties the slot.
        gamblePlayer.getGambleButtons().forEach((b) -> playerInventory.setItem(b.slot, b.oldItem));
        gamblePlayer.startAnimation();
    }

    /**
     * Place the rewards, bombs and game map into the minesweeper inventory.
     */

    public void startGameMap(Player player, String minesweeperAnimation) {
        GambleMinesweeperPlayer gambleMinesweeperPlayer = getMinesweeperPlayer(player);
        // Relies on openGambleInv having created the player's state and stored the shop id.
        GambleShop gambleShop = infiniteShops.getManager(GambleLoad.class).getGambleShop(gambleMinesweeperPlayer.getOpenedGambleShop());
        GambleMinesweeper gambleMinesweeper = (GambleMinesweeper) infiniteShops.getManager(GambleLoad.class).getGambleShopAnimation(GambleShopType.MINESWEEPER, minesweeperAnimation);

        gambleMinesweeperPlayer.setBombsAmount(gambleMinesweeper.getBombAmount());

        assert gambleShop != null;

        // Buttons are registered before any slot is picked so generateSlot skips them.
        gambleMinesweeperPlayer.addButtons(gambleMinesweeper.getButtons());
        // Rewards are placed before bombs, so bombs never land on reward slots; either loop stops
        // early once no free slot is left.
        for(int i = 0; i < gambleMinesweeper.getPrizeAmount(); i++) {
            int rndSlot = generateSlot(gambleMinesweeperPlayer, gambleMinesweeper.getSize() * 9, "reward");
            if(rndSlot < 0) {
                break;
            }

            // A roll from 0 up to 100 picks the shop item; the returned array holds the GambleItem
            // and an int, and that int goes into the reward's slot field while the reward is filed
            // under rndSlot.
            double chance = ThreadLocalRandom.current().nextDouble(0, 100);
            Object[] itemWithSlot = gambleShop.getItemWithSlot(chance);
            gambleMinesweeperPlayer.addReward(rndSlot, new MinesweeperReward((int) itemWithSlot[1], ((GambleItem) itemWithSlot[0]).getItemStack()));
        }

        for(int i = 0; i < gambleMinesweeper.getBombAmount(); i++) {
            int rndSlot = generateSlot(gambleMinesweeperPlayer, gambleMinesweeper.getSize() * 9, "bomb");
            if(rndSlot < 0) {
                break;
            }

            gambleMinesweeperPlayer.addBombLocation(rndSlot);
        }

        Inventory inv = gambleMinesweeperPlayer.getInventory();
        // Every game map cell gets a PLACEHOLDER copy of its item, except cells holding a player
        // button, which are emptied.
        for(Map.Entry<Integer, ItemStack> gambleMap : gambleMinesweeper.getGameMap().entrySet()) {
            GambleButton gambleButton = new GambleButton(gambleMap.getValue());
            gambleButton.setGambleButtonAction(GambleButtonAction.PLACEHOLDER);

            if(gambleMinesweeperPlayer.getButton(gambleMap.getKey()) == null)
                inv.setItem(gambleMap.getKey(), gambleButton.getGambleButton());
            else
                inv.setItem(gambleMap.getKey(), null);
        }

        // DISPLAY buttons are then drawn with their placeholders filled in.
        gambleMinesweeperPlayer.getButtons().forEach((i, b) -> {
            if(b.getButtonAction() == GambleButtonAction.DISPLAY) {
                ItemStack display = getUpdatedDisplay(b, gambleMinesweeperPlayer);
                inv.setItem(i, display);
            }
        });
    }

    /**
     * Build a copy of the display button with its lore placeholders filled in.
     *
     * @param gambleButton The button to update.
     * @param gambleMinesweeperPlayer The player to operate.
     * @return The updated button item.
     */
    public ItemStack getUpdatedDisplay(GambleButton gambleButton, GambleMinesweeperPlayer gambleMinesweeperPlayer) {
        // Works on a clone so the button's own item keeps its placeholders for later updates.
        ItemStack display = gambleButton.getGambleButton().clone();
        ItemMeta meta = display.getItemMeta();

        if(meta == null) {
            return display;
        }

        if(meta.hasLore() && meta.getLore() != null) {
            List<String> newLore = new ArrayList<>();
            meta.getLore().forEach(l -> {
                // E.g. 2 rewards found of 5 with 3 bombs turns the lore into 2, 5 and 3 where the
                // placeholders were.
                l = l.replace("%reward_amount%", gambleMinesweeperPlayer.getRewardsFound().size() + "")
                        .replace("%reward_total%", gambleMinesweeperPlayer.getRewards().size() + "")
                        .replace("%bombs%", gambleMinesweeperPlayer.getBombsAmount() + "");

                newLore.add(l);
            });
            meta.setLore(newLore);
        }

        display.setItemMeta(meta);
        return display;
    }

    /**
     * Method to generate a valid slot that does not overlap with other data.
     *
     * @param gambleMinesweeperPlayer The player to operate.
     * @param maxSlots Maximum amount of slots.
     * @param slotType Bomb or Reward.
     * @return Valid slot number, or -1 if no slot is free.
     */
    private int generateSlot(GambleMinesweeperPlayer gambleMinesweeperPlayer, int maxSlots, String slotType) {
        // Collects every slot from 0 to maxSlots minus 1 that holds no button, reward or bomb, and
        // picks one uniformly; e.g. 27 slots with 5 buttons and 3 rewards leave 19 choices.
        List<Integer> free = new ArrayList<>();
        for(int i = 0; i < maxSlots; i++) {
            if(gambleMinesweeperPlayer.getButton(i) != null) {
                continue;
            }

            if(gambleMinesweeperPlayer.containsReward(i)) {
                continue;
            }

            if(gambleMinesweeperPlayer.getBombsLocations().contains(i)) {
                continue;
            }

            free.add(i);
        }

        if(free.isEmpty()) {
            return -1;
        }

        return free.get(ThreadLocalRandom.current().nextInt(0, free.size()));
    }

    /**
     * Remove the player's slot machine or minesweeper state.
     */

    public void nullPlayer(Player player, String where) {
        // Any value other than slot_machine, in any letter case, removes the minesweeper state; a
        // player with no state leaves the sets unchanged.
        if(where.equalsIgnoreCase("slot_machine")) {
            gamblePlayers.remove(getGamblePlayer(player));
        } else {
            gambleMinesweeperPlayers.remove(getMinesweeperPlayer(player));
        }
    }

    /**
     * Pairs a slot machine button with the item it covers; oldItem is null when the slot was
     * empty.
     */
    public static class GambleButtonsSave {
        public GambleButtonAction buttonAction;
        public @Nullable ItemStack oldItem;
        public GambleButton newItem;
        public int slot;

        public GambleButtonsSave(@NotNull GambleButtonAction buttonAction,
                                 @Nullable ItemStack oldItem,
                                 @NotNull GambleButton newItem,
                                 int slot) {
            this.buttonAction = buttonAction;
            this.oldItem = oldItem;
            this.newItem = newItem;
            this.slot = slot;
        }

        public int slot() {
            return slot;
        }

        public GambleButtonAction buttonAction() {
            return buttonAction;
        }

        public GambleButton newItem() {
            return newItem;
        }

        public @Nullable ItemStack oldItem() {
            return oldItem;
        }
    }

    /**
     * A minesweeper prize: an item plus an int slot taken from the shop's item lookup.
     */
    public static class MinesweeperReward {
        public int slot;
        public ItemStack itemStack;

        public MinesweeperReward(int slot, ItemStack itemStack) {
            this.slot = slot;
            this.itemStack = itemStack;
        }

        public ItemStack itemStack() {
            return itemStack;
        }

        public int slot() {
            return slot;
        }
    }

    /**
     * oldItem is the hidden colour behind a filler and stays mutable so loadDoubleInv can repoint
     * it; the shown item and slot are fixed.
     */
    public static class DoubleButtonsSave {
        public ItemStack oldItem;
        public final ItemStack newItem;
        public final int slot;

        public DoubleButtonsSave(ItemStack oldItem, ItemStack newItem, int slot) {
            this.oldItem = oldItem;
            this.newItem = newItem;
            this.slot = slot;
        }

        public void setOldItem(ItemStack oldItem) {
            this.oldItem = oldItem;
        }
    }
}
