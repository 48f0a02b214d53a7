package me.pm2.infiniteshops.listeners;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.shops.editor.ShopEditor;
import me.pm2.infiniteshops.shops.gamble.GambleLoad;
import me.pm2.infiniteshops.shops.gamble.GambleShop;
import me.pm2.infiniteshops.shops.gamble.items.GambleItem;
import me.pm2.infiniteshops.shops.gui.PlayerShopItemFrame;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.utils.ColorUtils;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class ShopEditorListeners implements Listener {

    private static InfiniteShops infiniteShops;


    /**
     * Resolves the gamble shop for the sign tied to this player. The result may be null, so
     * callers must check it.
     */
    public static @Nullable GambleShop getGambleShop(Player player) {
        if (Bukkit.isPrimaryThread()) {
            // On the main thread the lookup runs directly. Blocking on callSyncMethod here would
            // wait for a tick that can never run while this thread is busy.
            return infiniteShops.getManager(GambleLoad.class).getGambleShop(infiniteShops.getNbtUtils().getGambleShop(infiniteShops.getManager(GambleLoad.class).getGambleSign(player)));
        }
        try {
            // Off the main thread the lookup is handed to the scheduler, and this thread blocks
            // until the next tick has run it. Interruption or a failure inside the lookup comes
            // back as an unchecked RuntimeException that wraps the cause.
            return Bukkit.getScheduler().callSyncMethod(infiniteShops, () -> infiniteShops.getManager(GambleLoad.class).getGambleShop(infiniteShops.getNbtUtils().getGambleShop(infiniteShops.getManager(GambleLoad.class).getGambleSign(player)))).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Wraps plain text as a single component for hover text.
     */
    private BaseComponent[] base(String text) {
        return new BaseComponent[]{new TextComponent(text)};
    }

    private void askKeepLore(Player player) {
        String msg = ColorUtils.format("&6Attention! &fDo you want to keep the old lore?");
        String yes = ColorUtils.format("&a[YES]");
        String no = ColorUtils.format("&c[NO]");

        BaseComponent yesComponent = new TextComponent(yes);
        // Each button runs its command when clicked. A listener that handles these commands must
        // recognise the exact strings.
        yesComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/%secret_lore_yes%"));
        yesComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, base("Keep the old lore")));

        BaseComponent noComponent = new TextComponent(no);
        noComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/%secret_lore_no%"));
        noComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, base("Remove the old lore")));

        player.sendMessage(msg);
        player.spigot().sendMessage(new BaseComponent[]{yesComponent, new TextComponent(" "), noComponent});
    }



    @EventHandler
    public void onInventory(InventoryClickEvent event) {

        Player player = (Player) event.getWhoClicked();
        ShopEditor shopEditor = infiniteShops.getShopEditor();

        // Only players with an active editor task are handled here. Clicks from everyone else pass
        // through untouched.
        if (!shopEditor.hasTask(player)) return;

        ShopEditor.@Nullable ActionWrapper wrapper = infiniteShops.getShopEditor().getActionWrapper(player);

        if (wrapper != null && wrapper.action().equalsIgnoreCase("set_slots")) {
            ItemStack item = shopEditor.getCursor(player);
            // Swapping the shop item with the cursor is denied, so the placeholder item cannot be
            // lifted out.
            if (event.getAction().equals(InventoryAction.SWAP_WITH_CURSOR)) {
                event.setResult(Event.Result.DENY);
            }

            // The branch depends on whether the clicked slot holds an item.
            if (event.getCurrentItem() != null && event.getCurrentItem().getType() != Material.AIR) {
                ClickType clickType = event.getClick();
                if (event.getClickedInventory() == null) {
                    return;
                }
                // Clicks outside the editor inventory, such as the player's own inventory, are
                // cancelled.
                if (!(event.getClickedInventory().getHolder() instanceof ShopEditor)) {
                    event.setCancelled(true);
                    return;
                }
                // On an occupied slot, shift-click writes the cursor item into it. Right-click
                // clears the slot, but only when it already holds a similar item.
                if (clickType.isShiftClick()) {
                    event.setCurrentItem(item);
                }
                if (clickType.isRightClick()) {
                    if (event.getCurrentItem().isSimilar(item)) {
                        event.setCurrentItem(null);
                    }
                }
            } else {
                // On an empty slot the default action is denied. The cursor item is placed
                // directly, so the editor, not the player's cursor, controls what lands there.
                event.setResult(Event.Result.DENY);
                if (event.getClickedInventory() == null) {
                    return;
                }
                if (!(event.getClickedInventory().getHolder() instanceof ShopEditor)) {
                    event.setCancelled(true);
                    return;
                }
                event.setCurrentItem(item);
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof ShopEditor)) {
            return;
        }
        Player player = (Player) event.getPlayer();
        ShopEditor shopEditor = infiniteShops.getShopEditor();

        if (!shopEditor.hasTask(player)) {
            return;
        }

        ShopEditor.@Nullable ActionWrapper wrapper = infiniteShops.getShopEditor().getActionWrapper(player);
        if (wrapper != null) {
            if (wrapper.action().equalsIgnoreCase("set_slots")) {
                ItemStack item = shopEditor.getCursor(player);
                ShopCategory.ShopItemWrapper shopItemWrapper = shopEditor.getShopItem(player);
                assert shopItemWrapper != null;
                Inventory inv = event.getInventory();
                List<Integer> slots = new ArrayList<>();
                // The stored slot is either a List or a single value, and each entry is parsed
                // from its string form. An entry that is not a number makes parseInt throw.
                if (shopItemWrapper.getSlot() != null) {
                    if (shopItemWrapper.getSlot() instanceof List) {
                        ((List<?>) shopItemWrapper.getSlot()).forEach(s -> {
                            if (inv.getItem(Integer.parseInt(String.valueOf(s))) == null) return;
                            if (inv.getItem(Integer.parseInt(String.valueOf(s))).isSimilar(item) && !slots.contains(Integer.parseInt(String.valueOf(s)))) {
                                slots.add(Integer.parseInt(String.valueOf(s)));
                            }
                        });
                    } else {
                        int slot = Integer.parseInt(String.valueOf(shopItemWrapper.getSlot()));
                        if (inv.getItem(slot) != null && inv.getItem(slot).isSimilar(item)) {
                            slots.add(slot);
                        }
                    }
                }
                // Every slot holding an item similar to the cursor is collected, whatever was
                // configured before. Slots that were kept above stay in front, so the saved order
                // starts with slots the item already had.
                for (int i = 0; i < inv.getSize(); i++) {
                    if (inv.getItem(i) == null) continue;
                    if (!item.isSimilar(inv.getItem(i))) continue;

                    if (!slots.contains(i)) {
                        slots.add(i);
                    }
                }
                // One slot is stored as a plain value and several as a list, matching the two
                // shapes read above. No matching slot stores null, which leaves placement to
                // addItem.
                if (!slots.isEmpty()) {
                    if (slots.size() > 1) {
                        shopItemWrapper.setSlot(slots);
                        sendMessage(player, "&a&lSet slots&f: Slots for item " + shopItemWrapper.getName() + " has been set to " + Arrays.toString(slots.toArray()));
                    } else {
                        shopItemWrapper.setSlot(slots.get(0));
                        sendMessage(player, "&a&lSet slots&f: Slot for item " + shopItemWrapper.getName() + " has been set to " + slots.get(0));
                    }
                } else {
                    shopItemWrapper.setSlot(null);
                    sendMessage(player, "&a&lSet slots&f: " + shopItemWrapper.getName() + " is using now addItem to set a slot!");
                }

                shopEditor.removeTask(player);
                // The task is removed first, so this close is not handled again. After 20 ticks,
                // about one second, the item editor reopens in "edit" mode. The item lookup must
                // still return a value at that point, or requireNonNull throws inside the task.
                Bukkit.getScheduler().runTaskLater(infiniteShops, () -> shopEditor.setupItem(player, Objects.requireNonNull(shopEditor.getShopItem(player)), "edit"), 20L);
            }

            if (wrapper.action().equalsIgnoreCase("gamble_add_items")) {
                // If no gamble shop is found, the task is still removed, so the player is not left
                // stuck in the gamble editor.
                GambleShop gambleShop = infiniteShops.getManager(GambleLoad.class).getGambleShop(infiniteShops.getNbtUtils().getGambleShop(infiniteShops.getManager(GambleLoad.class).getGambleSign(player)));
                if (gambleShop == null) {
                    shopEditor.removeTask(player);
                    return;
                }
                Inventory inv = event.getInventory();
                List<Integer> slots = shopEditor.slots();

                // Only the editor's designated slots are read, and each item found in one becomes
                // a gamble entry.
                for (Integer slot : slots) {
                    if (inv.getItem(slot) != null) {
                        gambleShop.addItem(new GambleItem(inv.getItem(slot)));
                    }
                }
                // The shop is written to file only once it reports complete. Otherwise the added
                // items stay in memory only.
                if (gambleShop.isComplete()) {
                    gambleShop.toFile();
                }
                shopEditor.removeTask(player);
            }

            if (wrapper.action().equalsIgnoreCase("category_display_editor")) {
                shopEditor.removeTask(player);
                // A one-tick delay is needed because opening an inventory inside its own close
                // event is not reliable.
                Bukkit.getScheduler().runTaskLater(infiniteShops, () -> shopEditor.openFromEditor(player), 1L);
            }
        }



    }

    @EventHandler
    public void onItemDrop(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        ShopEditor shopEditor = infiniteShops.getShopEditor();

        if (!shopEditor.hasTask(player)) {
            return;
        }

        ShopEditor.@Nullable ActionWrapper wrapper = infiniteShops.getShopEditor().getActionWrapper(player);
        if (wrapper != null) {
            if (wrapper.action().equalsIgnoreCase("set_slots")) {
                // In these modes dropping is cancelled, so the item stays in the inventory and is
                // not lost.
                event.setCancelled(true);
            }

            // Dropping an item here is how the player picks a material. Only the dropped item's
            // type is stored as the price material, and the item itself stays.
            if (wrapper.action().equalsIgnoreCase("player_shop_set_item")) {
                event.setCancelled(true);
                PlayerShopItemFrame playerShopItemFrame = infiniteShops.getNbtUtils().getPlayerShopItemFrame(shopEditor.getFrame(player));
                assert playerShopItemFrame != null;
                assert playerShopItemFrame.getPrices() != null;

                playerShopItemFrame.getPrices().setMaterial(event.getItemDrop().getItemStack().getType());
                String msg = Message.MATERIAL_PRICE_SET.getMsg();
                if (msg.contains("%material%")) {
                    // Underscores become spaces for display, so DIAMOND_ORE becomes "diamond ore".
                    msg = msg.replace("%material%", event.getItemDrop().getItemStack().getType().toString().toLowerCase().replaceAll("_", " "));
                }
                // The updated frame data is written back before the task is cleared and the entity
                // refresh is sent.
                infiniteShops.getNbtUtils().setPlayerShop(playerShopItemFrame, shopEditor.getFrame(player));
                sendMessage(player, msg);
                shopEditor.removeTask(player);
                shopEditor.setEcoType(player, false, "player_shop");
                infiniteShops.getPlayerLookEntity().notifyDestroy(playerShopItemFrame.getId());
            }
        }
    }
}
