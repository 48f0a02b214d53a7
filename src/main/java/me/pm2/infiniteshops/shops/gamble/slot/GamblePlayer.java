/*
 * Holds one player's slot-machine session: the open shop and its cached price, the GUI inventory,
 * saved button layouts, accumulated wins and the double-up state. Callers set the shop and
 * inventory, then call withdrawMoney and startAnimation. The animation spins the reel slots on a
 * main-thread timer while a second asynchronous timer keeps reopening the inventory. When the spin
 * ends, each matching line adds one prize to the wins list and the buttons are updated. The wins
 * list grows across spins until resetWins clears it, and setDoubled copies it in place.
 */
package me.pm2.infiniteshops.shops.gamble.slot;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.interfaces.externalhooks.RealisticSeasonsIntegration;
import me.pm2.infiniteshops.shops.enums.GambleButtonAction;
import me.pm2.infiniteshops.shops.enums.GambleShopType;
import me.pm2.infiniteshops.shops.gamble.GambleLoad;
import me.pm2.infiniteshops.shops.gamble.GambleShop;
import me.pm2.infiniteshops.shops.gamble.items.GambleItem;
import me.pm2.infiniteshops.shops.gui.GambleManager;
import me.pm2.infiniteshops.utils.SoundUtils;
import me.pm2.infiniteshops.utils.logging.TransactionLogger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unchecked")
public class GamblePlayer {
	private final InfiniteShops infiniteShops = InfiniteShops.getInstance();

	private final Player player;
	private final UUID uuid;
	private String openedGambleShop;
	private boolean running;
	private final List<GambleManager.GambleButtonsSave> gambleButtons;
	/**
	 * bukkitTask drives the spin and reopenTask keeps the GUI open; each cancels itself or the
	 * other when the spin ends or the player goes offline.
	 */
	private BukkitTask bukkitTask, reopenTask;
	private final List<GambleItem> wins;
	private Inventory inv;
	/**
	 * Base price cached from the shop when it is opened; seasonal pricing is applied only at
	 * withdrawal.
	 */
	private double priceToPay;
	private ItemStack doubleSelection;

	private final List<GambleManager.DoubleButtonsSave> doubleButtonsSaves;
	private boolean isDoubled;
	public GamblePlayer(final Player player) {
		this.player = player;
		this.uuid = player.getUniqueId();
		this.running = false;
		this.gambleButtons = new ArrayList<>();
		this.wins = new ArrayList<>();
		this.doubleButtonsSaves = new ArrayList<>();
	}

	public UUID getUuid() {
		return uuid;
	}

	public void setOpenedGambleShop(final String openedGambleShop) {
		this.openedGambleShop = openedGambleShop;
		// requireNonNull throws if no gamble shop is registered under the given id.
		this.priceToPay = Objects.requireNonNull(
				infiniteShops.getManager(GambleLoad.class)
				.getGambleShop(openedGambleShop)
		).getBuyPrice();
	}

	public void setRunning(final boolean running) {
		this.running = running;
	}

	public void addGambleButtonsSave(final GambleManager.GambleButtonsSave gambleButtonsSave) {
		this.gambleButtons.add(gambleButtonsSave);
	}

	public void addDoubleButtonsSave(final GambleManager.DoubleButtonsSave doubleButtonsSave) {
		this.doubleButtonsSaves.add(doubleButtonsSave);
	}

	public void addItemStack(final GambleItem itemStack) {
		this.wins.add(itemStack);
	}

	public void setInventory(Inventory inv) {
		this.inv = inv;
	}

	public void setDoubleSelection(final ItemStack doubleSelection) {
		this.doubleSelection = doubleSelection;
	}

	/**
	 * Doubling copies the current wins and appends the copy, so [A, B] becomes [A, B, A, B]; this
	 * runs whatever value is passed.
	 */
	public void setDoubled(final boolean doubled) {
		isDoubled = doubled;
		final List<GambleItem> items = new ArrayList<>(wins);
		wins.addAll(items);
	}

	public String getOpenedGambleShop() {
		return openedGambleShop;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * True once at least one line matched in some spin and the wins have not been reset since.
	 */
	public boolean isWin() {
		return !wins.isEmpty();
	}

	public List<GambleManager.GambleButtonsSave> getGambleButtons() {
		return gambleButtons;
	}

	public List<GambleManager.DoubleButtonsSave> getDoubleButtonsSaves() {
		return doubleButtonsSaves;
	}

	public List<GambleItem> getWins() {
		return wins;
	}

	public Inventory getInventory() {
		return inv;
	}

	public double getPriceToPay() {
		return this.priceToPay;
	}

	public ItemStack getDoubleSelection() {
		return doubleSelection;
	}

	public boolean isDoubled() {
		return isDoubled;
	}

	public void withdrawMoney() {
		double finalPrice = priceToPay;
		final @Nullable RealisticSeasonsIntegration realisticSeasonsIntegration =
				infiniteShops.getManager(RealisticSeasonsIntegration.class);

		// Seasonal pricing needs a sample item: the shop's first item, or plain paper when the
		// shop has no items.
		if (realisticSeasonsIntegration != null && realisticSeasonsIntegration.isEnabled()) {
			final GambleShop gambleShop = infiniteShops.getManager(GambleLoad.class).getGambleShop(openedGambleShop);
			if (gambleShop != null) {
				final ItemStack representativeItem = gambleShop.getItems().isEmpty() ?
						new ItemStack(org.bukkit.Material.PAPER) : gambleShop.getItems().get(0).getItemStack();
				finalPrice = realisticSeasonsIntegration.applySeasonalPricing(player, priceToPay, representativeItem, true);
			}
		}

		infiniteShops.getEconomyHandler().withdraw(player, finalPrice);
		Message.sendMessage(player, Message.GAMBLE_SLOT_WITHDRAW, "%price%;"+finalPrice);

		// The log entry uses a gold-named emerald as the item and the final, possibly seasonal,
		// price.
		final @Nullable TransactionLogger transactionLogger = infiniteShops.getManager(TransactionLogger.class);
		if (transactionLogger != null) {
			final String shopInfo = "Gamble Shop (" + openedGambleShop + ") - Slot Machine Play";
			final org.bukkit.inventory.ItemStack logItem = new org.bukkit.inventory.ItemStack(Material.EMERALD);
			final org.bukkit.inventory.meta.ItemMeta meta = logItem.getItemMeta();
			meta.setDisplayName(org.bukkit.ChatColor.GOLD + "Slot Machine Play");
			logItem.setItemMeta(meta);
			transactionLogger.logBuy(player, logItem, finalPrice, "Vault", shopInfo);
		}
	}

	/**
	 * Starts two repeating tasks. The spin task runs on the main thread every 5 ticks, and the async
	 * reopen task reopens the inventory every tick until the spin ends.
	 */
	public void startAnimation() {
		// Prevents a second pair of timers from starting while a spin is already active.
		if (isRunning()) return;
		final GambleShop gambleShop = infiniteShops.getManager(GambleLoad.class)
				.getGambleShop(openedGambleShop);
		if (gambleShop == null) return;
		final GambleSlotMachine gambleShopAnimation = (GambleSlotMachine) (
				infiniteShops.getManager(GambleLoad.class)).getGambleShopAnimation(
				GambleShopType.SLOT_MACHINE, gambleShop.getGambleShopAnimation().getAnimationId()
		);
		// Held in a one-element array so the lambda can decrement it. At 5 ticks per step, each
		// unit of duration gives 4 steps: a duration of 3 gives 12 steps, or 60 ticks.
		final int[] times = { gambleShopAnimation.getAnimationDuration() * 4 };
		bukkitTask = Bukkit.getScheduler().runTaskTimer(infiniteShops, () -> {
			if (!infiniteShops.isLoaded()) return;
			if (!player.isOnline()) {
				bukkitTask.cancel();
				if (reopenTask != null) reopenTask.cancel();
				setRunning(false);
				return;
			}
			this.setRunning(true);
			if (gambleShopAnimation.getSound() != null) {
				// The sound string is read as "name;volume;pitch", and volume and pitch are parsed
				// as integers.
				final String[] s = gambleShopAnimation.getSound().split(";");
				final int volume = Integer.parseInt(s[1]);
				final int pitch = Integer.parseInt(s[2]);
				SoundUtils.playSound(player, s[0], volume, pitch);
			}
			for (int i : gambleShopAnimation.getItemsSlots()) {
				// Walks upward one row (9 slots) at a time looking for another reel slot above.
				// With reel slots {1, 10, 19}, slot 19 finds 10 and copies its item. Slot 1
				// reaches -8, so it gets a random item and the reel scrolls downward.
				int value = i;
				while (value >= 0) {
					value -= 9;
					if (gambleShopAnimation.getItemsSlots().contains(value)) break;
				}
				if (value < 0) {
					if (gambleShopAnimation.getItems().isEmpty()) continue;
					final ItemStack itemStack = gambleShopAnimation.getItems().get(
							ThreadLocalRandom.current().nextInt(0, gambleShopAnimation.getItems().size())
					);

					inv.setItem(i, itemStack);
				} else inv.setItem(i, inv.getItem(value));
			}
			times[0]--;
			if (times[0] == 0) {
				bukkitTask.cancel();
				try {
					// Each configured line wins when every slot holds an item similar to the one
					// in its first slot. Every winning line adds one prize, drawn by a roll from 0
					// up to 100.
					for (final String s : gambleShopAnimation.getLines().keySet()) {
						final List<Integer> line = gambleShopAnimation.getLines().get(s);
						boolean similar = true;
						final ItemStack checkItem = inv.getItem(line.get(0));

						if (checkItem == null) continue;

						for (int i : line) if (similar && !checkItem.isSimilar(inv.getItem(i))) similar = false;
						if (similar) addItemStack(gambleShop.getItem(ThreadLocalRandom.current().nextDouble(0, 100)));
					}

					// PLAY is restored first and then may be replaced. The no_items check comes
					// after the money check, so it wins when both apply.
					getGambleButtons().forEach(b -> {
						switch (b.buttonAction()) {
							case PLAY:
								inv.setItem(b.slot(), b.newItem().getGambleButton());
								// Affordability is checked against the base price, not the
								// seasonal price.
								if (!infiniteShops.getEconomyHandler().hasMoney(player, priceToPay)) {
									if (infiniteShops.getManager(GambleLoad.class).getItem("no_money") != null) {
										inv.setItem(b.slot(), infiniteShops.getManager(GambleLoad.class).getItem("no_money"));
									} else infiniteShops.getNbtUtils().setGambleButton(inv.getItem(b.slot()), GambleButtonAction.NONE);
								}
								if (gambleShop.getItems().isEmpty()) {
									if (infiniteShops.getManager(GambleLoad.class).getItem("no_items") != null) {
										inv.setItem(b.slot(), infiniteShops.getManager(GambleLoad.class).getItem("no_items"));
									} else infiniteShops.getNbtUtils().setGambleButton(inv.getItem(b.slot()), GambleButtonAction.NONE);
								}
								break;
							case WITHDRAW:
							case DOUBLE:
								// Withdraw and double buttons reappear only when something has
								// been won.
								if (!wins.isEmpty()) inv.setItem(b.slot(), b.newItem().getGambleButton());
								break;
						}
					});
				} finally {
					// The finally block stops the reopen timer and clears the running flag even if
					// line checking or the button update throws.
					reopenTask.cancel();
					setRunning(false);
				}
			}
		}, 0, 5);
		// Runs every tick off the main thread, but openInventory is handed back to the main thread
		// through runTask, keeping the GUI in front of the player until the spin ends.
		reopenTask = Bukkit.getScheduler().runTaskTimerAsynchronously(infiniteShops, () -> {
			if (!infiniteShops.isLoaded()) return;
			if (!player.isOnline()) {
				reopenTask.cancel();
				return;
			}
			Bukkit.getScheduler().runTask(infiniteShops, () -> player.openInventory(inv));
		}, 0, 1);
	}

	/**
	 * Must be called between sessions; otherwise wins from earlier spins accumulate with new line
	 * matches.
	 */
	public void resetWins() {
		wins.clear();
	}
}
