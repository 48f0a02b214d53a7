/*
 * Carries out one purchase or sale at a player-owned shop item frame, where the player trades with
 * the owner's container block and the owner's balance. The constructor starts an asynchronous task
 * that reads the frame's item, prices and economy type, then chains checks that each hop to the
 * main server thread through the scheduler and report back through BiConsumer callbacks carrying a
 * pass flag and the counted amount. Only when every check passes does a transfer method run, again
 * in a main-thread task one tick later, moving currency, experience or items and then the goods
 * between the player's inventory and the container. Selling means the player gives items to the
 * container and the owner pays; buying means the player pays and the container gives items.
 */
package me.pm2.infiniteshops.utils.shop;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.Settings;
import me.pm2.infiniteshops.currency.CurrencyManager;
import me.pm2.infiniteshops.currency.utils.Currencies;
import me.pm2.infiniteshops.handlers.VaultHandler;
import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.shops.enums.GUIActions;
import me.pm2.infiniteshops.shops.gui.PlayerShopItemFrame;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.utils.SoundUtils;
import me.pm2.infiniteshops.utils.builder.Parser;
import me.pm2.infiniteshops.utils.managers.ExperienceManager;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Container;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class PlayerShopSellBuyHandler {
    /**
     * Plugin instance that owns every scheduled task here and provides the economy handler,
     * currency managers, SQLite handler and settings.
     */
    private final InfiniteShops infiniteShops = InfiniteShops.getInstance();

    /**
     * Nothing is traded synchronously: the constructor only schedules the work, so creating the
     * object is the whole call. guiActions picks the direction, SELL or BUY; any other value falls
     * through the outer switch and does nothing.
     */
    public PlayerShopSellBuyHandler(Player player, GUIActions guiActions, PlayerShopItemFrame playerShopItemFrame) {
        // Runs off the main thread; the frame's state is read here, but every inventory and
        // experience read goes through a later main-thread task.
        Bukkit.getScheduler().runTaskAsynchronously(infiniteShops, () -> {
            UUID uuid = playerShopItemFrame.getUuid();
            // The owner is looked up by the frame's UUID; uuid and offlinePlayer name the same
            // account, used for balance checks and owner messages.
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerShopItemFrame.getUuid());

            ItemStack itemStack = playerShopItemFrame.getItemStack();

            ShopCategory.Prices prices = playerShopItemFrame.getPrices();
            // Java assertions run only when the JVM enables them with -ea; otherwise these lines
            // are skipped.
            assert prices != null;

            @Nullable EcoType ecoType = prices.getEcoType();
            // A frame without an economy type ends the trade silently, with no message to the
            // player.
            if (ecoType == null)
                return;

            // Either price may be null; each direction checks only its own price, so a frame can
            // be buy-only or sell-only.
            @Nullable Double buyPrice = prices.getBuyPrice();
            @Nullable Double sellPrice = prices.getSellPrice();

            Material material = prices.getMaterial();

            assert playerShopItemFrame.getLocation() != null;
            assert itemStack != null;
            assert material != null;
            assert offlinePlayer.getName() != null;
            final VaultHandler economy = InfiniteShops.getInstance().getEconomyHandler();
            switch (guiActions) {
                case SELL:
                    // Check order for every sell branch: the owner can pay, the player holds the
                    // items, the container has a free slot, then the transfer.
                    if(sellPrice == null)
                        return;
                    // Each economy type has its own chain of checks; a type not listed here
                    // schedules nothing but still reaches the sound below.
                    switch (ecoType) {
                        case VAULT:
                                // The owner's Vault balance is checked here, off the main thread
                                // and before any inventory check.
                                if (!economy.hasMoney(uuid, sellPrice)) {
                                    Message.sendMessage(player, Message.OWNER_NOT_ENOUGH_MONEY);
                                    return;
                                }
                                // Requires the full stack size of the frame item, counted only
                                // over stacks similar to it; amount is the player's total, so a
                                // need of 16 with 10 held reports a shortfall of 6.
                                this.hasItems(player, itemStack, itemStack.getAmount(), (hasItems, amount) -> {
                                    if (!hasItems) {
                                        Message
                                                .sendMessage(player, Message.ECONOMY_NOT_ENOUGH_ITEM, "%amount%;" + itemStack.getAmount(), "%type%;" + Parser.parseMaterial(itemStack.getType()), "%short%;" + (itemStack.getAmount() - amount));
                                        return;
                                    }
                                    // firstEmpty returns -1 when no slot is empty; a partly filled
                                    // matching stack in the container does not count as room.
                                    if(this.getContainer(playerShopItemFrame.getLocation()).getInventory().firstEmpty()==-1){
                                        Message.sendMessage(player, Message.CONTAINER_OF_NOT_ENOUGH_SPACE, "%owner%;" + offlinePlayer.getName(), "%status%;" + (offlinePlayer.isOnline() ? Message.STATUS_ONLINE.getMsg() : Message.STATUS_OFFLINE.getMsg()));
                                        return;
                                    }

                                    // The transfer runs in a further main-thread task, one tick
                                    // later, and rechecks that the player still holds the items.
                                    this.extractItem(player, offlinePlayer, itemStack, playerShopItemFrame.getLocation(), sellPrice);
                                    // The sold message is sent as soon as the transfer is
                                    // scheduled, before it runs.
                                    Message.sendMessage(player, Message.ITEM_SOLD, ecoType, "%amount%;" + itemStack.getAmount(), "%price%;" + sellPrice, "%item%;" + Parser.parseMaterial(itemStack.getType()));

                                });
                            break;
                        case EXP:
                            // Experience can only be taken from a loaded player, so an offline
                            // owner stops the sale here.
                            if(!offlinePlayer.isOnline()) {
                                Message.sendMessage(player, Message.EXP_SHOP_OWNER_OFFLINE, "%owner%;" + offlinePlayer.getName(), "%status%;" + (offlinePlayer.isOnline() ? Message.STATUS_ONLINE.getMsg():Message.STATUS_OFFLINE.getMsg()));
                                return;
                            }
                            // The price is rounded half up to a whole number through
                            // String.format, so 7.5 becomes 8 and 7.4 becomes 7.
                            int expNeeded = Integer.parseInt(String.format("%.0f", sellPrice));
                            // isLevel chooses whether the price is counted in levels or in total
                            // experience points; the owner must have at least expNeeded and more
                            // than zero.
                            this.hasExp(offlinePlayer, playerShopItemFrame.isLevel(), expNeeded, (hasExp, expAmount) -> {
                                if (!hasExp) {
                                    // expAmount is the owner's current amount, so a need of 30
                                    // with 12 held shows a shortfall of 18.
                                    Message.sendMessage(player, Message.OWNER_NOT_ENOUGH_EXP, EcoType.EXP, "%amount%;" + expNeeded, "%short%;" + String.format("%d", expNeeded - expAmount), "%owner%;" + offlinePlayer.getName(), "%type%;" + (playerShopItemFrame.isLevel() ? "%L%" : "%P%"));
                                    return;
                                }
                                this.hasItems(player, itemStack, itemStack.getAmount(), (hasItems, amount) -> {
                                    if (!hasItems) {
                                        Message.sendMessage(player, Message.ECONOMY_NOT_ENOUGH_ITEM, "%amount%;" + itemStack.getAmount(), "%type%;" + Parser.parseMaterial(itemStack.getType()), "%short%;" + (itemStack.getAmount() - amount));
                                        return;
                                    }
                                    if(this.getContainer(playerShopItemFrame.getLocation()).getInventory().firstEmpty()==-1){
                                        Message.sendMessage(player, Message.CONTAINER_OF_NOT_ENOUGH_SPACE, "%owner%;" + offlinePlayer.getName(), "%status%;" + (offlinePlayer.isOnline() ? Message.STATUS_ONLINE.getMsg():Message.STATUS_OFFLINE.getMsg()));
                                        return ;
                                    }

                                    // The sale is rechecked in the next tick, including whether
                                    // the owner is still online.
                                    this.extractItemAndGiveExp(player, offlinePlayer, itemStack, playerShopItemFrame.getLocation(), sellPrice, playerShopItemFrame.isLevel());
                                    Message.sendMessage(player, Message.ITEM_SOLD, EcoType.EXP, "%amount%;" + itemStack.getAmount(), "%price%;" + String.format("%.0f", sellPrice), "%ecoType%;%ecoType%" + (playerShopItemFrame.isLevel() ? "%L%" : "%P%"), "%item%;" + Parser.parseMaterial(itemStack.getType()));

                                });
                            });
                            break;
                        case ITEM:
                            // For item-priced shops the owner pays in units of the priced
                            // material, so the container must hold at least sellPrice of it,
                            // matched by type alone regardless of name or meta.
                            this.hasItemsContainer(playerShopItemFrame.getLocation(), material, sellPrice, (hasItems, amount) -> {
                                if(!hasItems){
                                    // With 5 units held and a price of 8, the shortfall shows as
                                    // 3.
                                    Message.sendMessage(player, Message.CONTAINER_NOT_ENOUGH, "%owner%;" + offlinePlayer.getName(), "%material%;" + Parser.parseMaterial(material), "%short%;" + String.format("%.0f", sellPrice - amount), "%status%;" + (offlinePlayer.isOnline() ? Message.STATUS_ONLINE.getMsg() : Message.STATUS_OFFLINE.getMsg()));
                                    return;
                                }
                                this.hasItems(player, itemStack, itemStack.getAmount(), (has, a) -> {
                                    if (!has) {
                                        Message.sendMessage(player, Message.ECONOMY_NOT_ENOUGH_ITEM, "%amount%;" + itemStack.getAmount(), "%type%;" + Parser.parseMaterial(itemStack.getType()), "%short%;" + (itemStack.getAmount() - a));
                                        return;
                                    }

                                    if (this.getContainer(playerShopItemFrame.getLocation()).getInventory().firstEmpty() == -1) {
                                        Message.sendMessage(player, Message.CONTAINER_OF_NOT_ENOUGH_SPACE, "%owner%;" + offlinePlayer.getName(), "%status%;" + (offlinePlayer.isOnline() ? Message.STATUS_ONLINE.getMsg() : Message.STATUS_OFFLINE.getMsg()));
                                        return;
                                    }

                                    // The owner's material is taken from the container and handed
                                    // to the player in the same task that moves the sold items.
                                    this.extractItemAndGiveItem(player, itemStack, material, playerShopItemFrame.getLocation(), sellPrice);
                                    Message.sendMessage(player, Message.ITEM_SOLD, ecoType, "%amount%;" + itemStack.getAmount(), "%price%;" + String.format("%.0f", sellPrice), "%ecoType%;" + Parser.parseMaterial(material), "%item%;" + Parser.parseMaterial(itemStack.getType()));
                                });
                            });

                            break;
                        case PLAYERPOINTS:
                        case TOKENENCHANT:
                        case CUSTOM:
                            // The player's items are counted first, and the currency checks run
                            // inside the callback on the main thread.
                            this.hasItems(player, itemStack, itemStack.getAmount(), (has, a) -> {
                                // The manager is found by the economy type's name; null means that
                                // currency is not loaded.
                                CurrencyManager manager = this.infiniteShops.getCurrencyManager(ecoType.toString());
                                if (manager == null) {
                                    Message.sendMessage(player, Message.CURRENCY_NOT_ENABLED, "%currency%;" + ecoType.name().toLowerCase());
                                    return;
                                }
                                // The owner pays, so it is the owner's balance that is checked.
                                if (!manager.hasBalance(uuid, sellPrice.intValue())) {
                                    Message.sendMessage(player, Message.OWNER_NOT_ENOUGH_MONEY);
                                    return;
                                }
                                // The item check comes after both currency checks, so a missing
                                // currency or an owner short of funds is reported first.
                                if(!has){
                                    Message.sendMessage(player, Message.ECONOMY_NOT_ENOUGH_ITEM, "%amount%;" + itemStack.getAmount(), "%type%;" + Parser.parseMaterial(itemStack.getType()), "%short%;" + (itemStack.getAmount() - a));
                                    return;
                                }
                                if (this.getContainer(playerShopItemFrame.getLocation()).getInventory().firstEmpty() == -1) {
                                    Message.sendMessage(player, Message.CONTAINER_OF_NOT_ENOUGH_SPACE, "%owner%;" + offlinePlayer.getName(), "%status%;" + (offlinePlayer.isOnline() ? Message.STATUS_ONLINE.getMsg() : Message.STATUS_OFFLINE.getMsg()));
                                    return;
                                }
                                // The transfer casts the price to int, dropping any fraction, so a
                                // price of 12.9 moves 12 units.
                                this.extractItemAndGiveCurrency(player, offlinePlayer, itemStack, playerShopItemFrame.getLocation(), sellPrice, manager);
                                Message.sendMessage(player, Message.ITEM_SOLD, "%amount%;" + itemStack.getAmount(), "%price%;" + String.format("%.0f", sellPrice), "%ecoType%;" + manager.symbol(), "%item%;" + Parser.parseMaterial(itemStack.getType()));

                            });
                            break;
                    }
                    // The sound plays once the checks for the chosen economy are scheduled,
                    // without waiting for their callbacks.
                    SoundUtils.playSnd(player, "sell");
                    break;
                case BUY:
                    // Check order for every buy branch: the player can pay, the container holds
                    // the goods, then the transfer.
                    if (buyPrice == null)
                        return;
                    switch (ecoType) {
                        case VAULT:
                                // The buyer's balance is checked by Player here; the shortfall
                                // shown is the price minus the balance, so 50 against 30 shows 20.
                                if (!economy.hasMoney(player, buyPrice)) {
                                    Message.sendMessage(player, Message.ECONOMY_NOT_ENOUGH_MONEY, ecoType, "%money%;" + buyPrice, "%short%;" + (buyPrice - economy.balance(player)));
                                    return;
                                }
                            // Counts only container stacks similar to the frame item, and an empty
                            // count fails even for a zero amount.
                            this.containerHasItems(playerShopItemFrame.getLocation(), itemStack, itemStack.getAmount(), (hasItems, amount) -> {
                                if(!hasItems){
                                    Message.sendMessage(player, Message.CONTAINER_NOT_ENOUGH, "%owner%;"+offlinePlayer.getName(), "%material%;"+ Parser.parseMaterial(itemStack.getType()), "%short%;"+ (itemStack.getAmount() - amount), "%status%;"+(offlinePlayer.isOnline() ? Message.STATUS_ONLINE.getMsg() : Message.STATUS_OFFLINE.getMsg()));
                                    return;
                                }
                                // Payment and goods move one tick later in buyItem.
                                this.buyItem(player, offlinePlayer, itemStack, playerShopItemFrame.getLocation(), buyPrice);
                                Message.sendMessage(player, Message.ITEM_BOUGHT, ecoType, "%amount%;" + itemStack.getAmount(), "%price%;" + buyPrice, "%item%;" + Parser.parseMaterial(itemStack.getType()));
                                    });
                            break;
                        case EXP:
                            // Same half-up rounding as the sell side, so a price of 2.5 levels
                            // needs 3.
                            int expNeeded = Integer.parseInt(String.format("%.0f", buyPrice));
                            // Here the buyer's own experience is checked, looked up again by UUID
                            // as an OfflinePlayer so that hasExp serves both directions.
                            this.hasExp(Bukkit.getOfflinePlayer(player.getUniqueId()), playerShopItemFrame.isLevel(), expNeeded, (hasExp, exp) -> {
                                if (!hasExp) {
                                    Message.sendMessage(player, Message.ECONOMY_NOT_ENOUGH_EXPERIENCE, ecoType, "%price%;" + expNeeded, "%short%;" + (expNeeded - exp), "%ecoType%;%ecoType%;" + (playerShopItemFrame.isLevel() ? "%L%" : "%P%"));
                                    return;
                                }

                                this.containerHasItems(playerShopItemFrame.getLocation(), itemStack, itemStack.getAmount(), (hasItems, amount) -> {
                                    if (!hasItems) {
                                        Message.sendMessage(player, Message.CONTAINER_NOT_ENOUGH, "%owner%;" + offlinePlayer.getName(), "%material%;" + Parser.parseMaterial(itemStack.getType()), "%short%;" + (itemStack.getAmount() - amount), "%status%;" + (offlinePlayer.isOnline() ? Message.STATUS_ONLINE.getMsg() : Message.STATUS_OFFLINE.getMsg()));
                                        return;
                                    }
                                    this.buyItemExp(player, offlinePlayer, itemStack, playerShopItemFrame.getLocation(), buyPrice, playerShopItemFrame.isLevel());
                                    Message.sendMessage(player, Message.ITEM_BOUGHT, ecoType, "%amount%;" + itemStack.getAmount(), "%price%;" + String.format("%.0f", buyPrice), "%ecoType%;%ecoType%;" + (playerShopItemFrame.isLevel() ? "%L%" : "%P%"), "%item%;" + Parser.parseMaterial(itemStack.getType()));

                                });
                            });

                            break;
                        case ITEM:
                            // An item price is paid in plain units of the material: the check
                            // compares against a fresh one-item stack of it, and isSimilar
                            // compares meta, so renamed or enchanted units are not counted.
                            this.hasItems(player, new ItemStack(material), Integer.parseInt(String.format("%.0f", buyPrice)), (has, a) -> {
                                if(!has){
                                    // The shortfall is the rounded price minus what the player
                                    // holds, so 10 needed with 4 held shows 6.
                                    Message.sendMessage(player, Message.ECONOMY_NOT_ENOUGH_ITEM, "%amount%;" + String.format("%.0f", buyPrice), "%type%;" + Parser.parseMaterial(material), "%short%;" + String.format("%.0f", buyPrice - a));
                                    return;
                                }
                                this.containerHasItems(playerShopItemFrame.getLocation(), itemStack, itemStack.getAmount(), (hasItems, amount) -> {
                                    if (!hasItems) {
                                        Message.sendMessage(player, Message.CONTAINER_NOT_ENOUGH, "%owner%;" + offlinePlayer.getName(), "%material%;" + Parser.parseMaterial(itemStack.getType()), "%short%;" + (itemStack.getAmount() - amount), "%status%;" + (offlinePlayer.isOnline() ? Message.STATUS_ONLINE.getMsg() : Message.STATUS_OFFLINE.getMsg()));
                                        return;
                                    }

                                    // The rounded price is passed as an int; buyItemItem removes
                                    // that many of the material from the player and puts a new
                                    // stack of it in the container.
                                    this.buyItemItem(player, itemStack, material, playerShopItemFrame.getLocation(), Integer.parseInt(String.format("%.0f", buyPrice)));
                                    Message.sendMessage(player, Message.ITEM_BOUGHT, ecoType, "%amount%;" + itemStack.getAmount(), "%price%;" + String.format("%.0f", buyPrice), "%ecoType%; " + Parser.parseMaterial(material), "%item%;" + Parser.parseMaterial(itemStack.getType()));
                                });
                            });


                            break;
                        case PLAYERPOINTS:
                        case TOKENENCHANT:
                        case CUSTOM:
                            // Currencies.valueOf needs a Currencies constant with the same name as
                            // the economy type, and throws IllegalArgumentException otherwise.
                            this.hasCurrency(player, Currencies.valueOf(ecoType.toString()), Integer.parseInt(String.format("%.0f", buyPrice)), (has, a) -> {
                                CurrencyManager manager = this.infiniteShops.getCurrencyManager(ecoType.toString());
                                if (manager == null) {
                                    Message.sendMessage(player, Message.CURRENCY_NOT_ENABLED, "%currency%;" + ecoType.name().toLowerCase());
                                    return;
                                }
                                // The missing-manager case is reported before the balance result,
                                // since hasCurrency also reports false with 0 when its manager is
                                // missing.
                                if(!has){
                                    // a is the buyer's balance, so a price of 100 with 40 held
                                    // shows 60.
                                    Message.sendMessage(player, Message.CURRENCY_NOT_ENOUGH_OR_SHORT, "%prefix%;" + manager.prefix(), "%symbol%;" + manager.symbol(), "%amount%;" + String.format("%.0f", buyPrice - a));
                                    return;
                                }

                                this.containerHasItems(playerShopItemFrame.getLocation(), itemStack, itemStack.getAmount(), (hasItems, amount) -> {
                                    if (!hasItems) {
                                        Message.sendMessage(player, Message.CONTAINER_NOT_ENOUGH, "%owner%;" + offlinePlayer.getName(), "%material%;" + Parser.parseMaterial(itemStack.getType()), "%short%;" + (itemStack.getAmount() - amount), "%status%;" + (offlinePlayer.isOnline() ? Message.STATUS_ONLINE.getMsg() : Message.STATUS_OFFLINE.getMsg()));
                                        return;
                                    }

                                    // buyItemCurrency takes the goods from the container before
                                    // charging the buyer and paying the owner.
                                    this.buyItemCurrency(player, offlinePlayer, itemStack, playerShopItemFrame.getLocation(), Integer.parseInt(String.format("%.0f", buyPrice)), manager);
                                    Message.sendMessage(player, Message.ITEM_BOUGHT, ecoType, "%amount%;" + itemStack.getAmount(), "%price%;" + String.format("%.0f", buyPrice), "%ecoType%;" + manager.symbol(), "%item%;" + Parser.parseMaterial(itemStack.getType()));

                                });
                            });
                            break;
                    }
                    // As on the sell side, this plays without waiting for the check callbacks.
                    SoundUtils.playSnd(player, "buy");
                    break;
            }
        });
        // Runs on the calling thread right after the async task is scheduled, so the look-entity
        // tracker is notified with the frame's id before the trade is decided.
        this.infiniteShops.getPlayerLookEntity().notifyDestroy(playerShopItemFrame.getId());
    }

    /**
     * Sell transfer for experience-priced frames, run on the main thread one tick after the
     * checks; the price is in levels when level is true, otherwise in total experience points.
     */
    private void extractItemAndGiveExp(Player player, OfflinePlayer offlinePlayer, ItemStack itemStack, Location location, Double sellPrice, boolean level) {
        Bukkit.getScheduler().runTask(infiniteShops, () -> {
            // The owner was online when checked but may have logged off before this tick;
            // experience cannot be taken from an offline player, so the sale stops with a message.
            if (!offlinePlayer.isOnline()) {
                Message.sendMessage(player, Message.EXP_SHOP_OWNER_OFFLINE, "%owner%;" + offlinePlayer.getName(), "%status%;" + Message.STATUS_OFFLINE.getMsg());
                return;
            }

            // Stops silently if the player moved or dropped some of the items since hasItems
            // counted them.
            if (!holdsAll(player, itemStack))
                return;

            // Points go through ExperienceManager totals: an owner with 100 points selling for 30
            // ends at 70, and a player with 5 ends at 35; each double sum is cast back to int,
            // dropping any fraction.
            if (!level) {
                ExperienceManager expManagerPlayer = new ExperienceManager(player);
                ExperienceManager expManagerOwner = new ExperienceManager(offlinePlayer.getPlayer());
                expManagerOwner.setTotalExperience((int) (expManagerOwner.getTotalExperience() - (double) sellPrice));
                expManagerPlayer.setTotalExperience((int) ((double) sellPrice + expManagerPlayer.getTotalExperience()));
            } else {
                // Levels are changed directly on both players, the seller gaining and the owner
                // losing the price.
                player.setLevel((int) (player.getLevel() + (double) sellPrice));
                Objects.requireNonNull(offlinePlayer.getPlayer()).setLevel((int) (offlinePlayer.getPlayer().getLevel() - (double) sellPrice));
            }

            // The container passed a free-slot check before this task was scheduled.
            getContainer(location).getInventory().addItem(itemStack);

            // Removes the sold amount from the player's similar stacks in slot order: for 10 to
            // remove and stacks of 4 then 16, the first goes to zero leaving 6, and the second
            // drops to 10; later stacks are skipped once the count reaches zero.
            AtomicInteger amount = new AtomicInteger(itemStack.getAmount());
            Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull).forEach(i -> {
                if (amount.get() == 0)
                    return;
                if (i.isSimilar(itemStack)) {
                    if (i.getAmount() > amount.get()) {
                        i.setAmount(i.getAmount() - amount.get());
                        amount.set(0);
                    } else {
                        amount.addAndGet(-i.getAmount());
                        i.setAmount(0);
                    }
                }
            });
        });
    }

    /**
     * Sell transfer for Vault-priced frames: after the recheck, the owner is charged by UUID, the
     * player is paid, the container receives the items and the player's matching stacks are
     * reduced.
     */
    private void extractItem(Player player, OfflinePlayer offlinePlayer, ItemStack itemStack, Location container, Double sellPrice) {
        final VaultHandler economy = InfiniteShops.getInstance().getEconomyHandler();
        Bukkit.getScheduler().runTask(infiniteShops, () -> {
            if (!holdsAll(player, itemStack))
                return;
            // Withdraw and deposit use the same sellPrice, so the owner's loss equals the seller's
            // gain.
            economy.withdraw(offlinePlayer.getUniqueId(), sellPrice);
            economy.deposit(player, sellPrice);
            getContainer(container).getInventory().addItem(itemStack);


            // Same removal loop as the experience sale, walking the player's slots until the sold
            // amount reaches zero.
            AtomicInteger amount = new AtomicInteger(itemStack.getAmount());
            Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull).forEach(i -> {
                if (amount.get() == 0)
                    return;
                if (i.isSimilar(itemStack)) {
                    if (i.getAmount() > amount.get()) {
                        i.setAmount(i.getAmount() - amount.get());
                        amount.set(0);
                    } else {
                        amount.addAndGet(-i.getAmount());
                        i.setAmount(0);
                    }
                }
            });
        });
    }

    /**
     * Sell transfer for plugin currencies, paid through the given manager, which the caller has
     * already checked is not null.
     */
    private void extractItemAndGiveCurrency(Player player, OfflinePlayer offlinePlayer, ItemStack itemStack, Location container, double sellPrice, CurrencyManager manager) {
        Bukkit.getScheduler().runTask(infiniteShops, () -> {
            if (!holdsAll(player, itemStack))
                return;
            // The double price is cast to int, dropping any fraction, for both the charge and the
            // payment.
            manager.remove(offlinePlayer.getUniqueId(), (int) sellPrice);
            manager.give(player, (int) sellPrice);

            getContainer(container).getInventory().addItem(itemStack);

            // Removes the sold items from the player with the same slot-order loop as the other
            // sales.
            AtomicInteger amount = new AtomicInteger(itemStack.getAmount());
            Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull).forEach(i -> {
                if (amount.get() == 0)
                    return;
                if (i.isSimilar(itemStack)) {
                    if (i.getAmount() > amount.get()) {
                        i.setAmount(i.getAmount() - amount.get());
                        amount.set(0);
                    } else {
                        amount.addAndGet(-i.getAmount());
                        i.setAmount(0);
                    }
                }
            });
        });
    }

    /**
     * Buy transfer for Vault-priced frames: charges the buyer, pays the owner by UUID, hands over
     * the frame item and then removes the same amount from the container.
     */
    private void buyItem(Player player, OfflinePlayer offlinePlayer, ItemStack itemStack, Location location, Double buyPrice) {
        final VaultHandler economy = InfiniteShops.getInstance().getEconomyHandler();
        Bukkit.getScheduler().runTask(infiniteShops, () -> {
            economy.withdraw(player, buyPrice);
            economy.deposit(offlinePlayer.getUniqueId(), buyPrice);

            // With no empty slot the whole stack is dropped at the player's feet, even if it could
            // have merged into a partly filled stack.
            if (player.getInventory().firstEmpty() == -1) {
                player.getWorld().dropItem(player.getLocation(), itemStack);
            } else {
                player.getInventory().addItem(itemStack);
            }

            // Walks the container's slots in order, taking from stacks similar to the frame item
            // until the bought amount is gone, so 8 taken from stacks of 3 and 64 leaves 0 and 59.
            AtomicInteger amount = new AtomicInteger(itemStack.getAmount());
            Arrays.stream(getContainer(location).getInventory().getContents()).filter(Objects::nonNull).forEach(m -> {
                if (amount.get() == 0)
                    return;
                if (itemStack.isSimilar(m)) {
                    if (m.getAmount() > amount.get()) {
                        m.setAmount(m.getAmount() - amount.get());
                        amount.set(0);
                    } else {
                        amount.addAndGet(-m.getAmount());
                        m.setAmount(0);
                    }
                }
            });
        });
    }


    /**
     * Buy transfer for experience-priced frames; the buyer pays from their own levels or points in
     * both branches, while an offline owner's share goes to the SQLite handler instead of being
     * applied directly.
     */
    private void buyItemExp(Player player, OfflinePlayer offlinePlayer, ItemStack itemStack, Location location, Double buyPrice, boolean level) {
        Bukkit.getScheduler().runTask(infiniteShops, () -> {
            if (level) {
                // In level mode the double result is cast to int, so a price of 2.6 taken from 10
                // levels leaves 7.
                player.setLevel((int) (player.getLevel() - buyPrice));
                if (offlinePlayer.isOnline()) {
                    Objects.requireNonNull(offlinePlayer.getPlayer()).setLevel((int) (offlinePlayer.getPlayer().getLevel() + buyPrice));
                } else {
                    // The rounded price and a true flag mark the stored amount as levels; the
                    // points branch below passes false.
                    this.infiniteShops.getSqLiteHandler().addExp(offlinePlayer.getUniqueId(), Integer.parseInt(String.format("%.0f", buyPrice)), true);
                }

            } else {
                // Points mode works on total experience through ExperienceManager rather than on
                // the level counter.
                ExperienceManager expManager = new ExperienceManager(player);
                expManager.setTotalExperience((int) (expManager.getTotalExperience() - buyPrice));
                if (offlinePlayer.isOnline()) {
                    ExperienceManager expManagerOwner = new ExperienceManager(offlinePlayer.getPlayer());
                    expManagerOwner.setTotalExperience((int) (expManagerOwner.getTotalExperience() + buyPrice));
                } else {
                    this.infiniteShops.getSqLiteHandler().addExp(offlinePlayer.getUniqueId(), Integer.parseInt(String.format("%.0f", buyPrice)), false);

                }
            }
            // Delivery and container removal follow the same steps as the Vault purchase.
            if (player.getInventory().firstEmpty() == -1) {
                player.getWorld().dropItem(player.getLocation(), itemStack);
            } else {
                player.getInventory().addItem(itemStack);
            }

            AtomicInteger amount = new AtomicInteger(itemStack.getAmount());
            Arrays.stream(getContainer(location).getInventory().getContents()).filter(Objects::nonNull).forEach(m -> {
                if (amount.get() == 0)
                    return;
                if (itemStack.isSimilar(m)) {
                    if (m.getAmount() > amount.get()) {
                        m.setAmount(m.getAmount() - amount.get());
                        amount.set(0);
                    } else {
                        amount.addAndGet(-m.getAmount());
                        m.setAmount(0);
                    }
                }
            });
        });
    }

    /**
     * Buy transfer for plugin currencies: removes the goods from the container first, then charges
     * the buyer and pays the owner by UUID, then delivers the goods.
     */
    private void buyItemCurrency(Player player, OfflinePlayer offlinePlayer, ItemStack itemStack, Location location, int price, CurrencyManager manager) {
        Bukkit.getScheduler().runTask(infiniteShops, () -> {
            Container container = getContainer(location);
            AtomicInteger amount = new AtomicInteger(itemStack.getAmount());
            Arrays.stream(container.getInventory().getContents()).filter(Objects::nonNull).forEach(i -> {
                if (amount.get() == 0)
                    return;
                if (i.isSimilar(itemStack)) {
                    if (i.getAmount() > amount.get()) {
                        i.setAmount(i.getAmount() - amount.get());
                        amount.set(0);
                    } else {
                        amount.addAndGet(-i.getAmount());
                        i.setAmount(0);
                    }
                }
            });

            // price has already been rounded to a whole number by the caller.
            manager.remove(player, price);
            manager.give(offlinePlayer.getUniqueId(), price);
            if (player.getInventory().firstEmpty() == -1) {
                player.getWorld().dropItem(player.getLocation(), itemStack);
            } else {
                player.getInventory().addItem(itemStack);
            }

        });

    }

    /**
     * Buy transfer for item-priced frames: the goods leave the container, the price units leave
     * the player, the container receives the price units, and the goods reach the player.
     */
    private void buyItemItem(Player player, ItemStack itemStack, Material material, Location location, int price) {
        Bukkit.getScheduler().runTask(infiniteShops, () -> {
            Container container = getContainer(location);

            // Container removal matches stacks similar to the frame item.
            AtomicInteger amount = new AtomicInteger(itemStack.getAmount());
            Arrays.stream(container.getInventory().getContents()).filter(Objects::nonNull).forEach(i -> {
                if (amount.get() == 0)
                    return;
                if (i.isSimilar(itemStack)) {
                    if (i.getAmount() > amount.get()) {
                        i.setAmount(i.getAmount() - amount.get());
                        amount.set(0);
                    } else {
                        amount.addAndGet(-i.getAmount());
                        i.setAmount(0);
                    }
                }
            });

            // Player payment matches by material type alone, taking price units across stacks in
            // slot order, so 12 taken from stacks of 5 and 10 leaves 0 and 3.
            AtomicInteger playerAmount = new AtomicInteger(price);
            Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull).forEach(i -> {
                if (playerAmount.get() == 0)
                    return;
                if (i.getType() == material) {
                    if (i.getAmount() > playerAmount.get()) {
                        i.setAmount(i.getAmount() - playerAmount.get());
                        playerAmount.set(0);
                    } else {
                        playerAmount.addAndGet(-i.getAmount());
                        i.setAmount(0);
                    }
                }
            });

            // The container receives a single new stack of price items of the material. Whatever
            // does not fit is dropped at the container.
            container.getInventory().addItem(new ItemStack(material, price)).values().forEach(left -> location.getWorld().dropItem(location, left));

            // Same full-inventory rule as the other purchases: no empty slot means the whole stack
            // is dropped.
            if (player.getInventory().firstEmpty() == -1) {
                player.getWorld().dropItem(player.getLocation(), itemStack);
            } else {
                player.getInventory().addItem(itemStack);
            }
        });

    }

    /**
     * Sell transfer for item-priced frames: the owner's payment in the priced material leaves the
     * container, the sold items go in, the sold items leave the player, and the material is handed
     * to the player.
     */
    private void extractItemAndGiveItem(Player player, ItemStack itemStack, Material material, Location location, Double sellPrice) {
        Bukkit.getScheduler().runTask(infiniteShops, () -> {
            if (!holdsAll(player, itemStack))
                return;
            Container container = getContainer(location);
            // Rounded half up, as in the checks, so a price of 6.5 takes 7 units from the
            // container.
            AtomicInteger amount = new AtomicInteger(Integer.parseInt(String.format("%.0f", sellPrice)));
            Arrays.stream(container.getInventory().getContents()).filter(Objects::nonNull).forEach(m -> {
                if (amount.get() == 0)
                    return;
                // Matches by type alone, the same rule hasItemsContainer used when it counted the
                // units.
                if (m.getType() == material) {
                    if (m.getAmount() > amount.get()) {
                        m.setAmount(m.getAmount() - amount.get());
                        amount.set(0);
                    } else {
                        amount.addAndGet(-m.getAmount());
                        m.setAmount(0);
                    }
                }
            });

            container.getInventory().addItem(itemStack);
            AtomicInteger playerAmount = new AtomicInteger(itemStack.getAmount());

            Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull).forEach(i -> {
                if (playerAmount.get() == 0) {
                    return;
                }
                if (i.isSimilar(itemStack)) {
                    if (i.getAmount() > playerAmount.get()) {
                        i.setAmount(i.getAmount() - playerAmount.get());
                        playerAmount.set(0);
                    } else {
                        playerAmount.addAndGet(-i.getAmount());
                        i.setAmount(0);
                    }
                }
            });
            // With no empty slot the material is dropped whole; otherwise anything addItem cannot
            // place comes back in its leftover map and is dropped at the player.
            if (player.getInventory().firstEmpty() == -1) {
                player.getWorld().dropItem(player.getLocation(), new ItemStack(material, Integer.parseInt(String.format("%.0f", sellPrice))));
            } else {
                player.getInventory().addItem(new ItemStack(material, Integer.parseInt(String.format("%.0f", sellPrice)))).values().forEach(left -> player.getWorld().dropItem(player.getLocation(), left));
            }
        });
    }

    /**
     * Resolves the block at a location to a Container, or null when the location is null or the
     * block is not a container. Every caller in this class runs inside a main-thread task, so the
     * primary-thread branch is the one they reach.
     */
    @Nullable
    private Container getContainer(Location location)  {
        if (location == null)
            return null;
        location.getBlock();
        if (Bukkit.isPrimaryThread()) {
            // Any block whose state implements Container qualifies, such as a chest or barrel.
            if(location.getBlock().getState() instanceof Container){
                return (Container) location.getBlock().getState();
            } else {
                return null;
            }
        }
        AtomicReference<Container> container = new AtomicReference<>();
        Bukkit.getScheduler().runTask(infiniteShops, () -> {
            if(location.getBlock().getState() instanceof Container){
                container.set((Container) location.getBlock().getState());
            }
        });
        return container.get();
    }

    /**
     * True while the player still holds the whole sold amount. A sale checks this again in the
     * task that moves the items, as they may have moved since the first check.
     */
    private boolean holdsAll(Player player, ItemStack itemStack) {
        // Sums all similar stacks, so stacks of 3 and 5 together satisfy a sale of 8.
        return Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull).filter(i -> i.isSimilar(itemStack)).mapToInt(ItemStack::getAmount).sum() >= itemStack.getAmount();
    }

    /**
     * Counts the player's stacks similar to itemStack on the main thread and reports both the
     * verdict and the total; unlike the other checks, a need of zero passes with nothing held.
     */
    public void hasItems(Player player, ItemStack itemStack, int neededAmount, BiConsumer<Boolean, Integer> callback) {
        Bukkit.getScheduler().runTask(infiniteShops, () -> {
            AtomicInteger amount = new AtomicInteger();
            Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull).forEach(i -> {
                if (i.isSimilar(itemStack)) {
                    amount.addAndGet(i.getAmount());
                }
            });
            boolean hasEnough = amount.get() >= neededAmount;
            // The callback runs inside this main-thread task, so the caller's next steps also run
            // on the main thread.
            callback.accept(hasEnough, amount.get());
        });
    }

    /**
     * Looks up the currency manager by the enum constant's name and reports false with 0 when none
     * is loaded.
     */
    public void hasCurrency(Player player, Currencies currencies, int currencyNeeded, BiConsumer<Boolean, Integer> callBack) {
        Bukkit.getScheduler().runTask(infiniteShops, () -> {
            CurrencyManager manager = this.infiniteShops.getCurrencyManager(currencies.name());
            if(manager == null){
                callBack.accept(false, 0);
                return;
            }
            int balance = manager.balance(player);
            // A zero balance fails even against a price of zero; otherwise the balance must cover
            // currencyNeeded.
            callBack.accept(balance != 0 && balance >= currencyNeeded, balance);
        });
    }

    /**
     * Reads an online player's total experience points or level, depending on level; an offline
     * player fails with 0.
     */
    private void hasExp(OfflinePlayer offlinePlayer, boolean level, int expNeeded, BiConsumer<Boolean, Integer> callBack) {
        Bukkit.getScheduler().runTask(infiniteShops, () -> {
            if (!offlinePlayer.isOnline()) {
                callBack.accept(false, 0);
                return;
            }

            int exp;
            if (!level) {
                ExperienceManager expManager = new ExperienceManager(offlinePlayer.getPlayer());
                exp = expManager.getTotalExperience();
            } else {
                exp = Objects.requireNonNull(offlinePlayer.getPlayer()).getLevel();
            }
            // A level-mode need of 5 passes at level 5 and fails at level 4; level 0 fails
            // regardless of the need.
            boolean hasEnough = exp != 0 && exp >= expNeeded;
            callBack.accept(hasEnough, exp);
        });
    }

    /**
     * Counts every stack of the material in the container by type alone and compares the int total
     * against the unrounded double price, so 5 units do not cover a price of 5.4.
     */
    private void hasItemsContainer(Location location, Material material, Double sellPrice, BiConsumer<Boolean, Integer> callBack) {
        Bukkit.getScheduler().runTask(infiniteShops, () -> {
            AtomicInteger items = new AtomicInteger();
            Arrays.stream(getContainer(location).getInventory().getContents()).filter(Objects::nonNull).forEach(i -> {
                if (i.getType() == material) {
                    items.addAndGet(i.getAmount());
                }
            });
            boolean hasEnough = items.get() >= sellPrice;
            callBack.accept(hasEnough, items.get());
        });
    }

    /**
     * Counts the container's stacks similar to itemStack; the parameter amount is the target while
     * amountNeeded holds the running count.
     */
    private void containerHasItems(Location location, ItemStack itemStack, int amount, BiConsumer<Boolean, Integer> callBack) {
        Bukkit.getScheduler().runTask(infiniteShops, () -> {
            Container container = getContainer(location);
            AtomicInteger amountNeeded = new AtomicInteger();
            Arrays.stream(container.getInventory().getContents()).filter(Objects::nonNull).forEach(i -> {
                if (i.isSimilar(itemStack)) {
                    amountNeeded.addAndGet(i.getAmount());
                }
            });
            // An empty count fails even when the target is zero; otherwise the count must reach
            // the target.
            boolean hasEnough = amountNeeded.get() != 0 && amountNeeded.get() >= amount;
            callBack.accept(hasEnough, amountNeeded.get());
        });
    }

    private String parsePlaceholders(String string){
        Settings shopSettings = this.infiniteShops.getSettings();
        final String regex = "%[^%\\s]+%";

        final Pattern pattern = Pattern.compile(regex);
        final Matcher matcher = pattern.matcher(string);

        while (matcher.find()) {
            if(!shopSettings.getConfigValue("shop.placeholders."+matcher.group(), String.class).toString().equalsIgnoreCase("")) {
                string = string.replace(matcher.group(), String.valueOf(shopSettings.getConfigValue("shop.placeholders." + matcher.group(), String.class)));
            } else {
                string = string.replace(matcher.group(), "");
            }
        }
        return string;
    }
}
