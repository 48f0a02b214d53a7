/*
 * Routes the clicks, drags, closes, item drops, block clicks and chat lines of a player working in
 * the shop editor GUI into the per-player state kept by ShopEditor, and reopens the next menu.
 * Clicked editor items carry an action string read through the NBT helper. onInventoryClick and
 * onInventoryClickWithTask parse that string by prefix, by split parts and by exact match, then
 * change the category, shop item, gamble item or item-frame data being edited. Actions that need
 * typed input register a pending task with ShopEditor.addTask and close the inventory, and onChat
 * later applies the next chat line according to that task's action string. Clickable chat buttons
 * run "/%..." commands, which onPreProcess cancels and re-fires as chat events so they reach
 * onChat too; menus opened from chat are scheduled because chat arrives off the main thread.
 */
package me.pm2.infiniteshops.listeners;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.shops.editor.CategoryEditor;
import me.pm2.infiniteshops.shops.editor.FillerEditor;
import me.pm2.infiniteshops.shops.editor.ItemBuilder;
import me.pm2.infiniteshops.shops.editor.PlayerMenuEditor;
import me.pm2.infiniteshops.shops.editor.ShopEditor;
import me.pm2.infiniteshops.shops.enums.ButtonAction;
import me.pm2.infiniteshops.shops.enums.GambleShopType;
import me.pm2.infiniteshops.shops.enums.ItemType;
import me.pm2.infiniteshops.shops.gamble.GambleLoad;
import me.pm2.infiniteshops.shops.gamble.GambleShop;
import me.pm2.infiniteshops.shops.gamble.GambleShopAnimation;
import me.pm2.infiniteshops.shops.gamble.items.GambleItem;
import me.pm2.infiniteshops.shops.gui.PlayerShopItemFrame;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.shops.gui.ShopInventory;
import me.pm2.infiniteshops.storage.ShopCategoriesStorage;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.MaterialUtils;
import me.pm2.infiniteshops.utils.SoundUtils;
import me.pm2.infiniteshops.utils.enchant.EnchantParser;
import me.pm2.infiniteshops.utils.managers.CompatibilityUtils;
import me.pm2.infiniteshops.utils.managers.Eval;
import me.pm2.infiniteshops.utils.managers.LocationUtils;
import me.pm2.infiniteshops.utils.managers.Time;
import me.pm2.infiniteshops.utils.shop.CategoryComparator;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Container;
import org.bukkit.block.ShulkerBox;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.Nullable;

// Handles inventory drag and click events inside the shop editor menus, along with helpers
// that write category and filler entries into a menu layout.
public class ShopEditorListeners implements Listener {
    
    /**
     * Shared plugin instance used by every handler below to reach the editor, settings, NBT
     * helpers and storages.
     * Static, so the static setMenu can reach the plugin. The latest constructed listener sets it.
     */
    private static InfiniteShops infiniteShops;
    
    /**
     * Sets the static field that every handler and the static helpers setMenu and getGambleShop
     * read, so a listener must be constructed before any of them runs. Constructing a second
     * listener makes all instances share the newer plugin reference.
     */
    public ShopEditorListeners(InfiniteShops infiniteShops) {
        ShopEditorListeners.infiniteShops = infiniteShops;
    }
    
    /**
     * Blocks drags over an editor inventory only while the dragging player's pending task is
     * gamble_add_items, where items are copied into slots by onClick and onMove instead of being
     * moved. With any other task, or none, this handler leaves the drag untouched.
     */
    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        // event.getInventory() is the top inventory of the view, so the check holds whether the
        // drag covers editor slots, player slots or both.
        if(!(event.getInventory().getHolder() instanceof ShopEditor))
            return;
        
        ShopEditor shopEditor = infiniteShops.getShopEditor();
        
        // The cast relies on drags in editor menus coming from players; any other HumanEntity
        // would throw here.
        Player player = (Player) event.getWhoClicked();
        
        ShopEditor.ActionWrapper wrapper = shopEditor.getActionWrapper(player);
        
        // The wrapper is the player's pending task; a null wrapper or null action means there is
        // no task, and the drag passes through.
        if (wrapper == null || wrapper.action() == null)
            return;
        
        if (wrapper.action().equalsIgnoreCase("gamble_add_items")) {
            event.setResult(Event.Result.DENY);
        }
    }
    
    /**
     * Handles clicks inside the shop editor inventory while gamble items are being added.
     *
     * @param event the event that was fired when clicking
     */
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Clicks outside both inventories, such as on the border of the view, have no clicked
        // inventory and are skipped before the holder check would dereference it.
        if (event.getClickedInventory() == null)
            return;
        
        // Only clicks inside the editor count here; clicks in the player's own inventory below it
        // are left to onMove.
        if (!(event.getClickedInventory().getHolder() instanceof ShopEditor))
            return;
        
        Player player = (Player) event.getWhoClicked();
        
        ShopEditor shopEditor = infiniteShops.getShopEditor();
        
        ShopEditor.ActionWrapper wrapper = shopEditor.getActionWrapper(player);
        
        if (wrapper == null || wrapper.action() == null)
            return;
        
        // Only the gamble add-items screen is handled here; every other editor click is left to
        // onInventoryClick and onInventoryClickWithTask, which listen for the same event.
        if (!wrapper.action().equalsIgnoreCase("gamble_add_items"))
            return;
        
        // slots() lists the slot indexes that form the drop area of the gamble add-items screen. A
        // click on any other editor slot, buttons included, is denied with no further effect.
        List<Integer> slots = shopEditor.slots();
        
        if (!slots.contains(event.getSlot())) {
            event.setResult(Event.Result.DENY);
            return;
        }
        
        // Copies what the player holds rather than moving it: a clone of the cursor goes into the
        // slot, and the denied result leaves the cursor as it was. Example: holding 16 diamonds
        // and clicking drop slot 3 puts 16 diamonds in slot 3 while the player still holds 16. An
        // empty cursor writes AIR, which clears the slot.
        ItemStack item = event.getCursor() == null ? new ItemStack(Material.AIR) : event.getCursor().clone();
        
        // The clone is written into the top inventory, which the holder check above showed to be
        // the editor.
        event.getInventory().setItem(event.getSlot(), item);
        event.setResult(Event.Result.DENY);
    }
    
    /**
     * Handles the two actions that move items between inventories without using the cursor,
     * number-key hotbar swaps and shift-clicks, while the editor is open on top with the
     * gamble_add_items task. Inside the drop area they copy or clear; everywhere else they are
     * denied.
     */
    @EventHandler
    public void onMove(InventoryClickEvent event) {
        if (event.getClickedInventory() == null)
            return;
        
        Player player = (Player) event.getWhoClicked();
        
        // The top inventory is checked instead of the clicked one, so shift-clicks from the
        // player's own inventory, which would push items into the editor, are caught as well.
        if (!(CompatibilityUtils.getTopInventory(player).getHolder() instanceof ShopEditor))
            return;
        
        // Any other action returns here, which leaves plain clicks to onClick.
        if (!event.getAction().equals(InventoryAction.HOTBAR_SWAP) &&
                !event.getAction().equals(InventoryAction.MOVE_TO_OTHER_INVENTORY))
            return;
        
        ShopEditor shopEditor = infiniteShops.getShopEditor();
        
        ShopEditor.ActionWrapper wrapper = shopEditor.getActionWrapper(player);
        
        // isHolder separates clicks inside the editor from clicks in the player's inventory below
        // it.
        boolean isHolder = event.getClickedInventory().getHolder() instanceof ShopEditor;
        
        if (wrapper == null || wrapper.action() == null)
            return;
        
        if (!wrapper.action().equalsIgnoreCase("gamble_add_items"))
            return;
        
        // event.getSlot() counts from 0 within the clicked inventory, so editor slots 0 to 26 are
        // where copying is allowed. Any higher editor slot, and any slot of the player's own
        // inventory, is denied.
        if (event.getSlot() >= 27 || !isHolder) {
            event.setResult(Event.Result.DENY);
        } else if (event.getAction().equals(InventoryAction.HOTBAR_SWAP)) {
            event.setResult(Event.Result.DENY);
            
            ItemStack itemStack = player.getInventory().getItem(event.getHotbarButton());
            event.getInventory().setItem(event.getSlot(), itemStack);
        }
        
        // Shift-clicks are denied in every case, so no stack moves. Inside the drop area the click
        // empties the slot instead, which is how a copied item is taken back out; shift-clicks
        // from the player inventory are only denied.
        if (event.getAction().equals(InventoryAction.MOVE_TO_OTHER_INVENTORY)) {
            event.setResult(Event.Result.DENY);
            
            if (isHolder) {
                if (event.getSlot() < 27) {
                    event.getClickedInventory().setItem(event.getSlot(), null);
                } else {
                    event.setResult(Event.Result.DENY);
                }
            }
        }
    }
    
    /**
     * Applies each replacement as a "target;value" pair before formatting, e.g. "%id%;apple" turns
     * every %id% into apple. Each entry needs text after its first ';', since split drops trailing
     * empty parts and split[1] must exist; a second ';' cuts the value short.
     */
    private void sendMessage(Player player, String message, String... replaces) {
        for (String s : replaces) {
            String[] split = s.split(";");
            message = message.replace(split[0], split[1]);
        }
        
        // Formatting runs after the replacements, so colour codes inside substituted values are
        // translated as well.
        player.sendMessage(ColorUtils.format(message));
    }
    
    /**
     * Adds the bold red ERROR prefix used for every validation failure in this listener.
     */
    private void sendError(Player player, String message) {
        sendMessage(player, "&4&lERROR: &f" + message);
    }
    
    /**
     * Uses the key part of the enchantment's namespaced key with underscores turned into spaces,
     * so the key fire_aspect is shown as "fire aspect".
     */
    private String getEnchantment(Enchantment enchantment) {
        return enchantment.getKey().getKey().replaceAll("_", " ");
    }
    
    /**
     * Closes the player's inventory and then runs the follow-up on the main thread: on the next
     * tick when time is null, or time seconds later at 20 ticks per second, so 5 gives 100 ticks.
     * Because it only schedules, it can be called from the asynchronous chat handler.
     */
    private void sendRunnable(Player player, Runnable runnable, @Nullable Integer time) {
        // The close is queued before the follow-up so that a menu the runnable opens is not closed
        // by it afterwards.
        Bukkit.getScheduler().runTask(infiniteShops, ((HumanEntity) player)::closeInventory);
        
        if (time == null)
            Bukkit.getScheduler().runTask(infiniteShops, runnable);
        else
            Bukkit.getScheduler().runTaskLater(infiniteShops, runnable, 20L * time);
    }
    
    /**
     * Handles the second click of two-step main menu edits, where the pending task says what to do
     * and the clicked slot or item supplies the value: placing a category on the layout, and
     * setting, deleting or leaving a filler for a slot. Changes are only recorded through
     * ShopEditor.addChanges; edit_main_menu_save_changes writes them to the settings.
     */
    @EventHandler
    public void onInventoryClickWithTask(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player))
            return;
        
        Player player = (Player) event.getWhoClicked();
        
        if (event.getClickedInventory() == null)
            return;
        
        if (!(event.getClickedInventory().getHolder() instanceof ShopEditor))
            return;
        
        if (event.getCurrentItem() == null)
            return;
        
        // Every click on an item inside an editor is denied before the task is looked at, so menu
        // items cannot be taken even when no task matches.
        event.setResult(Event.Result.DENY);
        
        ShopEditor shopEditor = infiniteShops.getShopEditor();
        
        ItemStack curr = event.getCurrentItem();
        
        // itemAction is the action tagged on the clicked item, while action below is the player's
        // pending task; the filler branch needs both.
        @Nullable String itemAction = infiniteShops.getNbtUtils().getEditorAction(curr);
        
        ShopEditor.ActionWrapper wrapper = shopEditor.getActionWrapper(player);
        
        if (wrapper == null)
            return;
        
        @Nullable String action = wrapper.action();
        
        if (action == null)
            return;
        
        // Task "shop_add_category:<id>" is set by the add_category_main_menu button, and the next
        // click in the main menu editor picks the slot. Example: with task
        // "shop_add_category:tools", clicking slot 13 records an ADD change placing tools at slot
        // 13, reopens the editor at page 0 and swaps the task back to edit_main_menu.
        if (action.startsWith("shop_add_category:")) {
            
            CategoryEditor categoryEditor = new CategoryEditor(event.getSlot(), PlayerMenuEditor.Actions.ADD);
            categoryEditor.setCategoryId(action.split(":")[1]);
            
            ShopEditor.addChanges(player, categoryEditor);
            
            shopEditor.openMainMenuEdit(player, 0);
            
            // The placement task is removed before edit_main_menu is added, so the next click in
            // the reopened editor no longer places the category.
            shopEditor.removeTask(player);
            shopEditor.addTask(player, "edit_main_menu", -1);
        }
        
        // Task "filler_set_main_menu:<slot>" carries the target slot chosen by
        // edit_main_menu_set_filler or by the filler import. The item clicked in the filler menu
        // decides whether a material is set, the filler is deleted, or the player goes back.
        if (action.startsWith("filler_set_main_menu:")) {
            if (itemAction != null && itemAction.contains("edit_main_menu_filler_set_to:")) {
                // Example: task "filler_set_main_menu:12" with item action
                // "edit_main_menu_filler_set_to:STONE" records an ADD filler of stone for slot 12.
                // The material name is resolved through MaterialUtils.
                int slot = Integer.parseInt(action.split(":")[1]);
                Material mat = MaterialUtils.valueOf(itemAction.split(":")[1]);
                
                FillerEditor fillerEditor = new FillerEditor(slot, PlayerMenuEditor.Actions.ADD);
                fillerEditor.setMaterial(mat);
                
                ShopEditor.addChanges(player, fillerEditor);
                
                shopEditor.openFillerEditor(player);
            }
            
            // A REMOVE change with AIR marks the slot's filler for removal; save_changes skips
            // REMOVE entries when it rebuilds the layout.
            if (itemAction != null && itemAction.equalsIgnoreCase("delete_current_filler")) {
                int slot = Integer.parseInt(action.split(":")[1]);
                Material mat = Material.AIR;
                
                FillerEditor fillerEditor = new FillerEditor(slot, PlayerMenuEditor.Actions.REMOVE);
                fillerEditor.setMaterial(mat);
                
                ShopEditor.addChanges(player, fillerEditor);
                
                shopEditor.openFillerEditor(player);
            }
            
            if (itemAction != null && itemAction.equalsIgnoreCase("edit_main_menu_filler_back")) {
                shopEditor.openFillerEditor(player);
                
                shopEditor.addTask(player, "edit_main_menu", -1);
            }
        }
    }
    
    /**
     * Places one category into a menu layout and records which layout char stands for it. A char
     * already mapped to the same id, compared without case, is reused, so a category in several
     * slots shares one char. Otherwise a new char comes from the player's PlayerMenuEditor, and
     * requireNonNull throws when there is none. Example: characters {'a' -> "tools"} and a change
     * for tools at slot 10 write 'a' at row 1, column 1.
     */
    public static void setMenu(@Nullable Player player, List<String> menu, Map<Character, String> characters, CategoryEditor shopEditorChanges) {
        char newChar = characters.entrySet().stream().filter(e -> shopEditorChanges.getCategoryId().equalsIgnoreCase(e.getValue())).map(Map.Entry::getKey).findFirst().orElseGet(() -> Objects.requireNonNull(ShopEditor.getPlayerMenuEditor(player)).getGeneratorUtils().getRandomChar());
        
        setBasedOnSlot(newChar, menu, shopEditorChanges.getSlot());
        
        // The mapping is stored after the layout is written; when the char was reused, put simply
        // writes the same id again.
        characters.put(newChar, shopEditorChanges.getCategoryId());
    }
    
    /**
     * Filler counterpart of the static setMenu above. The map is keyed by material name, so every
     * slot filled with the same material shares one layout char, e.g. two STONE fillers use one
     * char whose value is "STONE".
     */
    private void setMenu(Player player, List<String> menu, Map<Character, String> characters, FillerEditor shopEditorChanges) {
        char newChar = characters.entrySet().stream().filter(e -> shopEditorChanges.getMaterial().toString().equalsIgnoreCase(e.getValue())).map(Map.Entry::getKey).findFirst().orElseGet(() -> Objects.requireNonNull(ShopEditor.getPlayerMenuEditor(player)).getGeneratorUtils().getRandomChar());
        
        setBasedOnSlot(newChar, menu, shopEditorChanges.getSlot());
        
        characters.put(newChar, shopEditorChanges.getMaterial().toString());
    }
    
    // The slot is either a single slot index or a list of slot indexes.
    private static void setBasedOnSlot(char newChar, List<String> menu, Object slot) {
        // An Integer slot becomes a layout position with row = slot / 9 and column = slot % 9, so
        // slot 13 gives row 1, column 4. Rows beyond the layout are ignored, and each row string
        // needs at least column + 1 chars, which the nine-space rows built by save_changes have.
        // Any other slot value is handled as a list of slots, each element placed the same way.
        if (slot instanceof Integer) {
            int s = (Integer) slot;
            
            int row = s / 9;
            int col = s % 9;
            
            if (row < 0 || row >= menu.size())
                return;
            
            String current = menu.get(row);
            
            char[] chars = current.toCharArray();
            
            chars[col] = newChar;
            
            // Strings are immutable, so the row is rebuilt from the changed char array and stored
            // back into the list.
            menu.set(row, new String(chars));
        } else {
            ((List<Integer>) slot).forEach((Consumer<Integer>) s -> setBasedOnSlot(newChar, menu, s));
        }
    }

    /**
     * Main dispatcher for clicks on editor items. The action tagged on the clicked item is tested
     * first by a series of independent if statements on prefixes, many of which parse fields out
     * of the action by splitting on '_', '-', ':' or other separators. After them an exact-match
     * switch runs unless a branch has returned.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();

        if (event.getClickedInventory() == null) return;
        if (!(event.getClickedInventory().getHolder() instanceof ShopEditor)) return;
        if (event.getCurrentItem() == null) return;
        // Denied up front, so no click inside an editor moves items whatever the action turns out
        // to be.
        event.setResult(Event.Result.DENY);

        @Nullable
        String action = infiniteShops.getNbtUtils().getEditorAction(event.getCurrentItem());
        // Items without an editor action are decoration and do nothing.
        if (action == null) return;

        ShopEditor shopEditor = infiniteShops.getShopEditor();

        // The category and shop item being edited are read once here. Branches that replace the
        // player's shop item read it again through getShopItem instead of using this snapshot.
        ShopCategory shopCategory = shopEditor.getFromCreator(player);
        ShopCategory.@Nullable ShopItemWrapper shopItemWrapper = shopEditor.getShopItem(player);

        // Format "remove%.%<category>%.%<item>", e.g. "remove%.%tools%.%apple" removes apple from
        // category tools. split takes a regex, in which '.' matches any char, so the literal "%.%"
        // separators match. The category is written back with toFile before the storage is closed
        // and the player told.
        if (action.startsWith("remove%.%")) {
            String[] split = action.split("%.%");
            ShopCategory category = infiniteShops.getShopInventory().getShopCategory(split[1]);
            category.removeShopItem(split[2]);
            category.toFile(null);
            infiniteShops.getShopCategoriesStorage().removeAndClose();
            Message.sendMessage(player, Message.SHOP_EDITOR_ITEM_REMOVED, "%id%;" + split[2], "%category%;" + split[1]);
            player.closeInventory();
        }

        // The item list travels inside the action as a ", " joined string, so
        // "next_remove_item%.%tools%.%a, b, c" reloads the remover for category tools with items
        // [a, b, c].
        if (action.startsWith("next_remove_item%.%") || action.startsWith("previous_remove_item%.%")) {
            String[] split = action.split("%.%");
            String[] is = split[2].split(", ");
            List<String> items = new ArrayList<>(Arrays.asList(is));
            // The stored page is one more than the page shown, so next reloads with it as it is and
            // previous with two less.
            shopEditor.loadItemRemover(player, infiniteShops.getShopInventory().getShopCategory(split[1]),
                    items, (action.contains("next_remove") ? shopEditor.getMaterialPage(player) : shopEditor.getMaterialPage(player) - 2));
        }

        // Size actions end with a row count as the fourth '_' part: "set_main_size_3" splits into
        // [set, main, size, 3] and sets 27 slots, and "set_category_size_4" sets 36. The main menu
        // size goes to the inventory.size setting and ShopInventory is rebuilt so it applies; a
        // category's size only changes in the editor until saved. The branch returns, so the
        // switch below is skipped.
        if (action.contains("set_category_size_") || action.contains("set_main_size")) {
            shopEditor.removeTask(player);
            if (action.contains("main")) {
                shopEditor.addTask(player, "edit_main_menu", -1);
                infiniteShops.getSettings().setSettings("inventory.size", Integer.parseInt(action.split("_")[3]) * 9);
                infiniteShops.setShopInventory(new ShopInventory(infiniteShops));
                shopEditor.openMainMenuEdit(player, 0);
            } else {
                shopCategory.setSize(Integer.parseInt(action.split("_")[3]) * 9);
                shopEditor.addShopCategoryCreator(player, shopCategory.getId());
            }
            // For the main menu the size is recomputed from the action for the message, while a
            // category's size is read back after setSize.
            sendMessage(player, "&a&lSet " + (action.contains("main") ? "main menu" : (shopCategory.getId())) + " size&f: You set the size to " + (action.contains("main") ? (Integer.parseInt(action.split("_")[3]) * 9) : shopCategory.getSize()) + " slots");
            return;
        }

        // Sets the EcoType of one entry in an AND/OR price list. "set_sell_list_2_ecoType_VAULT"
        // splits into [set, sell, list, 2, ecoType, VAULT]: part 1 picks the sell or buy list,
        // part 3 the 1-based position and part 5 the EcoType. A seventh part marks selector mode
        // for the reopened list editor.
        if (action.contains("set_sell_list_1_ecoType_") || action.contains("set_sell_list_2_ecoType_")
                || action.contains("set_buy_list_1_ecoType_") || action.contains("set_buy_list_2_ecoType_")) {
            String[] split = action.split("_");
            assert shopItemWrapper != null;
            List<ShopCategory.Prices> prices;
             if (split[1].equalsIgnoreCase("sell")) {
                 prices = shopItemWrapper.getPrices().getSellList();
             } else {
                 prices = shopItemWrapper.getPrices().getBuyList();
             }
             int times = Integer.parseInt(split[3]);
             // A missing or short list is padded with empty Prices before the position is written.
             // Traced: an empty list with position 2 runs the loop for i = 0, 1 and 2 and adds
             // three entries; a list of one with position 2 runs it for i = 0 and 1 and adds two.
             if (prices == null || prices.size() < times) {
                if (prices == null) {
                    prices = new ArrayList<>();
                }
                for (int i = 0; i <= times - (prices.isEmpty() ? 0 : prices.size()); i++) {
                    prices.add(new ShopCategory.Prices());
                }
            }

            // check is the index of the other entry of a two-entry list: 1 when setting position
            // 1, else 0. When that entry has a type equal to the new one the change is refused, so
            // the first two entries of one list cannot share an EcoType. With position 1 the test
            // needs at least three entries, with position 2 at least two.
            int check = times == 1 ? 1 : 0;
            if (prices.size() > check+1 && prices.get(check).getEcoType() != null) {
                if (prices.get(check).getEcoType() == EcoType.valueOf(split[5])) {
                    sendError(player, "This EcoType can be used only once per list, please chose another one!");
                    return;
                }
            }
            // Writes into position - 1 and stores the list back, which matters when a new list was
            // made above and is not yet attached to the prices.
            prices.get(times - 1).setEcoType(EcoType.valueOf(split[5]));
            if (split[1].equalsIgnoreCase("sell")) {
                shopItemWrapper.getPrices().setSellList(prices);
            } else {
                shopItemWrapper.getPrices().setBuyList(prices);
            }
            sendMessage(player, "&a&lSet " + split[1].toUpperCase() + " list: &fEcoType for " + split[1] + " list " + times + " has been set to " + split[5]);
            shopEditor.setList(player, split[1], times, split.length > 6 ? "selector" : "editor");
        }

        // Flips whether EXP prices count in levels, then reopens the list editor. The action
        // carries the list type at part 3 and the position at part 5, as in
        // "toggle_is_level_sell_list_1", and a seventh part selects selector mode.
        if (action.contains("toggle_is_level_")) {
            String[] split = action.split("_");
            shopItemWrapper.setLevel(!shopItemWrapper.getLevel());
            shopEditor.setList(player, split[3], Integer.parseInt(split[5]), split.length > 6 ? "selector" : "editor");
        }

        // Waits for a typed price. The whole action becomes the task, and onChat reads the list
        // type from part 1 and the position from part 4, so "set_buy_list_value_2" targets buy
        // list entry 2.
        if (action.contains("set_sell_list_value_") || action.contains("set_buy_list_value_")) {
            String[] split = action.split("_");
            sendMessage(player, "&a&lSet " + split[1].toUpperCase() + " list price: &fPlease enter a value to set the " + split[1] + " price!");
            player.closeInventory();
            shopEditor.removeTask(player);
            shopEditor.addTask(player, action, 30);
        }

        // Toggles one ItemFlag on one of five items. The flag name is the fourth '-' part, so
        // "toggle-itemflag-display-HIDE_ENCHANTS" yields HIDE_ENCHANTS; the underscores survive
        // because the split is on '-'. The marker after "toggle-itemflag-" decides whether the
        // gamble item, the selector item or display, or the edited item's display or item is
        // changed.
        if (action.contains("toggle-itemflag-item-") || action.contains("toggle-itemflag-display-") || action.contains("toggle-itemflag-item_selector") || action.contains("toggle-itemflag-gamble") || action.contains("toggle-itemflag-display_selector")) {
            ItemFlag flag = ItemFlag.valueOf(action.split("-")[3]);


            ItemStack item = action.contains("gamble") ? getGambleShop(player).getLastItemCreated().getItemStack() : (action.contains("-item_selector") ? shopEditor.getShopItem(player).getItem() : action.contains("-display_selector") ? shopEditor.getShopItem(player).getDisplayItem() : (action.contains("-display-") ? shopItemWrapper.getDisplayItem() : shopItemWrapper.getItem()));
            // The gamble item's chance is read first so the GambleItem rebuilt after the toggle
            // keeps it.
            @Nullable
            Double chance = action.contains("gamble") ? getGambleShop(player).getLastItemCreated().getChance() : null;

            if (item == null) {
                sendError(player, "Something went wrong and the item is null, please try again!");
                return;
            }

            // A flag already on the meta is removed, otherwise added. The meta is a copy, so it is
            // written back with setItemMeta for the change to reach the stack.
            Set<ItemFlag> flags = Objects.requireNonNull(item.getItemMeta()).getItemFlags();
            ItemMeta meta = item.getItemMeta();
            if (flags.contains(flag)) {
                meta.removeItemFlags(flag);
            } else {
                meta.addItemFlags(flag);
            }
            item.setItemMeta(meta);
            // The changed stack is stored back where it was read from, chosen by the same markers,
            // and the flags menu reopens for it.
            if (action.contains("-item-")) {
                shopItemWrapper.setItem(item);
            } else if (action.contains("-item_selector")) {
                shopEditor.getShopItem(player).setItem(item);
            } else if (action.contains("-gamble")) {
                getGambleShop(player).setLastItemCreated(new GambleItem(item, chance));
            } else if (action.contains("-display_selector")) {
                shopEditor.getShopItem(player).setDisplayItem(item);
            } else {
                shopItemWrapper.setDisplayItem(item);
            }
            shopEditor.loadItemFlagsCreator(player, item, action.contains("-item-") ? "item" : (action.contains("-display-") ? "display" : (action.contains("-gamble") ? "gamble" : "item_selector")));
        }

        // "set_item_type_COMMAND" gives COMMAND at part 3. The pending task, not the clicked
        // action, picks the mode: a task containing "selector" reopens setup in selector mode, any
        // other reopens it in edit mode, and the task is removed either way.
        if (action.contains("set_item_type_")) {
            if (shopEditor.getShopItem(player) != null) {
                Objects.requireNonNull(shopEditor.getShopItem(player)).setItemType(ItemType.valueOf(action.split("_")[3]));
            }
            if (shopEditor.getActionWrapper(player) != null && shopEditor.getActionWrapper(player).action().contains("selector")) {
                shopEditor.setupItem(player, Objects.requireNonNull(shopEditor.getShopItem(player)), "selector");
                shopEditor.removeTask(player);
                return;
            }
            shopEditor.setupItem(player, Objects.requireNonNull(shopEditor.getShopItem(player)), "edit");
            shopEditor.removeTask(player);
        }

        // Display counterpart with the type at part 4, as in "set_display_item_type_BUTTON"; the
        // display setup reopens with the changed wrapper.
        if (action.contains("set_display_item_type_")) {
            if (shopItemWrapper != null) {
                shopItemWrapper.setItemType(ItemType.valueOf(action.split("_")[4]));
            }
            shopEditor.setupDisplayItem(player, shopItemWrapper);
            shopEditor.removeTask(player);
        }

        // The two forms store the name and mode in different places. "toggle-enchant-<name>-<mode>"
        // has the name at index 2, while "toggle-gamble-enchant-<name>" has the mode ("gamble")
        // at index 1 and the name at index 3.
        if (action.startsWith("toggle-enchant-") || action.startsWith("toggle-gamble-enchant-")) {
            int check = action.startsWith("toggle-gamble-enchant-") ? 3 : 2;
            int e = action.startsWith("toggle-gamble-enchant-") ? 1 : 3;
            Enchantment enchantment = EnchantParser.getEnchant(action.split("-")[check]);
            ItemStack item = action.startsWith("toggle-gamble-enchant-") ? getGambleShop(player).getLastItemCreated().getItemStack() : shopItemWrapper.getItem();
            // An enchantment already on the item is removed at once and the enchant menu reopens
            // on the same page. An absent one becomes a pending task, and onChat applies the level
            // typed next.
            if (item.getEnchantments().containsKey(enchantment)) {
                sendMessage(player, "&a&lRemove enchant: &fEnchantment " + getEnchantment(enchantment) + " removed from the item!");
                item.removeEnchantment(enchantment);
                if (!action.startsWith("toggle-gamble-enchant-")) shopItemWrapper.setItem(item);
                shopEditor.setEnchant(player, item, action.split("-")[e], shopEditor.getMaterialPage(player));
            } else {
                // The whole action is kept as the task so onChat can recover the enchantment name
                // and mode from it.
                shopEditor.addTask(player, action, 30);
                sendMessage(player, "&a&lSet enchant level: &fPlease enter a valiue for enchant " + getEnchantment(enchantment) + ". Keep in mind that safe values are between 1 and " + enchantment.getMaxLevel());
                player.closeInventory();
            }
        }

        // "set_eco_type_VAULT" holds the type at part 3 and "selector_set_eco_type_VAULT" at part
        // 4. AND and OR make setEcoType open the price-list view, other types the single-price
        // view.
        if (action.startsWith("set_eco_type_") || action.startsWith("selector_set_eco_type_")) {
            int c = action.startsWith("set_eco_type") ? 3 : 4;
            EcoType ecoType = EcoType.valueOf(action.split("_")[c]);
            shopItemWrapper.getPrices().setEcoType(ecoType);
            sendMessage(player, "&a&lSet EcoType: &fEcoType for " + (c > 3 ? "ShopItemFrame" : (" item " + shopItemWrapper.getName() + " set to " + ecoType)));
            shopEditor.setEcoType(player, ecoType == EcoType.AND || ecoType == EcoType.OR, action.startsWith("selector") ? "selector" : "edit");
        }

        // Material picker paging. Dropping the prefix leaves the picker action, which reopens one
        // page on with the stored search filter: "next_actually_set_sell_list_material_2" reopens
        // "actually_set_sell_list_material_2".
        if (action.startsWith("next_actually_set_") || action.startsWith("next_edit_main_menu_import_new_filler_actually:")) {
            shopEditor.setMaterial(player, action.replace("next_", ""), shopEditor.getSearchMaterial(player), shopEditor.getMaterialPage(player) + 1);
        }

        if (action.startsWith("previous_actually_set_") || action.startsWith("previous_edit_main_menu_import_new_filler_actually:")) {
            shopEditor.setMaterial(player, action.replace("previous_", ""), shopEditor.getSearchMaterial(player), shopEditor.getMaterialPage(player) - 1);
        }

        // Two-stage material choice for an ITEM entry of a price list. The first click, e.g.
        // "set_sell_list_material_2" ([set, sell, list, material, 2]), opens the picker with
        // action "actually_set_sell_list_material_2". A material clicked there arrives as that
        // action, with the type now at part 2 and the position at part 5, and the clicked item's
        // material is stored.
        if (action.startsWith("set_sell_list_material_") || action.startsWith("set_buy_list_material_") || action.startsWith("actually_set_")) {
            String[] split = action.split("_");
            if (shopItemWrapper == null) return;
            // Prices are created on demand so the list lookups below have an object to read.
            if (shopItemWrapper.getPrices() == null) {
                shopItemWrapper.setPrices(new ShopCategory.Prices());
            }
            boolean isActual = action.startsWith("actually_set_");
            int typeIndex = isActual ? 2 : 1;
            int posIndex  = isActual ? 5 : 4;
            String type     = split[typeIndex];
            int    position = Integer.parseInt(split[posIndex]);

            List<ShopCategory.Prices> prices = type.equalsIgnoreCase("sell")
                    ? shopItemWrapper.getPrices().getSellList()
                    : shopItemWrapper.getPrices().getBuyList();

            // The entry at that position must exist, otherwise the list editor reopens with an
            // error. In the first stage a sixth part names the mode directly; in the second a
            // seventh part means selector.
            if (prices == null || prices.size() < position) {
                shopEditor.setList(player, type, position, isActual ? (split.length > 6 ? "selector" : "editor") : (split.length > 5 ? split[5] : "editor"));
                sendError(player, "Please set an EcoType first!");
                return;
            }

            ShopCategory.Prices entry = prices.get(position - 1);

            // Only ITEM entries are paid in a material, so other types are refused.
            if (entry.getEcoType() != EcoType.ITEM) {
                sendError(player, "This option is available only for ITEM EcoType!");
                return;
            }

            if (isActual) {
                entry.setMaterial(event.getCurrentItem().getType());
                if (type.equalsIgnoreCase("sell")) {
                    shopItemWrapper.getPrices().setSellList(prices);
                } else {
                    shopItemWrapper.getPrices().setBuyList(prices);
                }
                sendMessage(player, "&a&lSet material: &fMaterial for " + type + " list " + position + " has been set successfully!");
            } else {
                sendMessage(player, "&a&lSet " + type.toLowerCase() + "list material: &fPlease select a material or search one!");
                shopEditor.setMaterial(player, "actually_" + action, null, 1);
            }
        }


        // Waits for a typed search; onChat matches the task prefix and, when there are results,
        // reopens the picker with "search_" dropped and the typed text as filter.
        if (action.startsWith("search_actually_")) {
            shopEditor.addTask(player, action, 30);
            sendMessage(player, "&a&lSearch item: &fPlease enter a value!");
            player.closeInventory();
        }

        // "set-button-action-CLOSE" holds the action at part 3; the display form
        // "display-set-button-action-CLOSE" has one more part before it, so part 4.
        if (action.startsWith("set-button-action-") || action.startsWith("display-set-button-action")) {
            if (shopItemWrapper == null) return;
            boolean isDisplay = action.contains("display-set-button-action");

            String[] s = action.split("-");
            ButtonAction buttonAction = ButtonAction.valueOf(s[isDisplay ? 4 : 3]);
            shopItemWrapper.setButtonAction(buttonAction);
            sendMessage(player, "&a&lSet button action: &fButton action for shop item " + shopItemWrapper.getName() + " has been set to " + buttonAction);
            if (isDisplay) {
                shopEditor.setupDisplayItem(player, shopItemWrapper);
            } else {
                shopEditor.setupItem(player, shopItemWrapper, "edit");
            }
        }

        // Everything after the prefix is the button value, so "setOpenMenutools" stores "tools" as
        // the menu to open.
        if (action.startsWith("setOpenMenu") || action.startsWith("buildDisplaysetOpenMenu")) {
            if (shopItemWrapper == null) return;
            String forReplace = action.startsWith("setOpenMenu") ? "setOpenMenu" : "buildDisplaysetOpenMenu";
            shopItemWrapper.setButtonValue(action.replace(forReplace, ""));
            sendMessage(player, "&a&lSet button value: &fButton has set to open menu " + action.replace(forReplace, ""));
            if (action.startsWith("buildDisplaysetOpenMenu")) {
                shopEditor.setupDisplayItem(player, shopItemWrapper);
            } else {
                shopEditor.setupItem(player, shopItemWrapper, "edit");
            }
        }

        // The category id follows the prefix; editcategory opens its creator, and opencategory
        // below opens its item list in selector mode from page 1.
        if (action.startsWith("editcategory")) {
            shopEditor.addShopCategoryCreator(player.getUniqueId(), infiniteShops.getShopInventory().getShopCategory(action.replace("editcategory", "")));
            shopEditor.loadCategoryCreator(player);
        }

        if (action.startsWith("opencategory")) {
            shopEditor.addShopCategoryCreator(player.getUniqueId(), infiniteShops.getShopInventory().getShopCategory(action.replace("opencategory", "")));
            shopEditor.loadItemCreator(player, 1, "selector");
        }

        // Links an item frame to a shop item. "selectItem<category>%.%<item>" stores
        // "<category>%.%<item>" on the frame, loads the category to look the item up, then shows
        // the item for ITEM types or the display item for COMMAND and ENCHANT; for any other type
        // the item stays null. The frame is released from the editor at the end.
        if (action.startsWith("selectItem")) {
            infiniteShops.getNbtUtils().setItemFrame(shopEditor.getFrame(player), action.replace("selectItem", ""));
            shopEditor.addShopCategoryCreator(player.getUniqueId(), infiniteShops.getShopInventory().getShopCategory(action.replace("selectItem", "").split("%.%")[0]));
            ShopCategory.ShopItemWrapper shopItem = infiniteShops.getShopEditor().getFromCreator(player).getByName(action.replace("selectItem", "").split("%.%")[1]);
            shopEditor.removeFromCreator(player);
            player.closeInventory();
            ItemStack item = null;
            new ShopCategory.ShopItemWrapper(shopItem.toString());
            switch (shopItem.getItemType()) {
                case ITEM:
                    item = shopItem.getItem();
                    break;
                case COMMAND:
                case ENCHANT:
                    item = shopItem.getDisplayItem();
                    break;
            }
            infiniteShops.getNbtUtils().setItemFrame(shopEditor.getFrame(player), action.replace("selectItem", ""));
            shopEditor.getFrame(player).setItem(item);
            shopEditor.removeFrame(player);
        }

        // Starts a filtered search at page 0; the item type is part 3 here and part 5 in the
        // "player_selector_" form below.
        if (action.startsWith("search_item_type_")) {
            shopEditor.loadSearch(player, ItemType.valueOf(action.split("_")[3]), null, null, null, 0, "selector");
        }

        if (action.startsWith("player_selector_search_item_type_")) {
            shopEditor.loadSearch(player, ItemType.valueOf(action.split("_")[5]), null, null, null, 0, "player_selector");
        }

        // EcoType filters: "player_selector_search_eco_type_VAULT" has the type at part 5,
        // "search_eco_type_VAULT" at part 3.
        if (action.startsWith("player_selector_search_eco_type")) {
            shopEditor.loadSearch(player, null, EcoType.valueOf(action.split("_")[5]), null, null, 0, "player_selector");
        }

        if (action.startsWith("search_eco_type_")) {
            shopEditor.loadSearch(player, null, EcoType.valueOf(action.split("_")[3]), null, null, 0, "selector");
        }

        // Paged search keeps its filters inside the action:
        // "next%:%search%:%ITEM%:%null%:%STONE%:%null" yields item type ITEM, no EcoType, material
        // STONE and no name, the literal "null" marking an unused filter. Next passes the stored
        // page and previous two less, as with the item remover.
        if (action.startsWith("next%:%search%:%") || action.startsWith("previous%:%search%:%")) {
            String[] split = action.split("%:%");
            @Nullable
            ItemType itemType = split[2].equalsIgnoreCase("null") ? null : ItemType.valueOf(split[2]);
            @Nullable
            EcoType ecoType = split[3].equalsIgnoreCase("null") ? null : EcoType.valueOf(split[3]);
            @Nullable
            String material = split[4].equalsIgnoreCase("null") ? null : split[4];
            @Nullable
            String name = split[5].equalsIgnoreCase("null") ? null : split[5];
            shopEditor.loadSearch(player, itemType, ecoType, material, name, split[0].equalsIgnoreCase("next") ? shopEditor.getMaterialPage(player) : shopEditor.getMaterialPage(player)-2, "selector");
        }

        // The remainder is a serialized wrapper like the one save_shopitemwrapper_selector writes
        // onto frames, rebuilt here into an editable wrapper.
        if (action.startsWith("edit_current_value_selector")) {
            shopEditor.addShopItem(player, new ShopCategory.ShopItemWrapper(action.replace("edit_current_value_selector", "")));
            shopEditor.setupItem(player, shopEditor.getShopItem(player), "selector");
        }

        // "player_shop_set_eco_type_VAULT" splits into six parts with the type last. Prices are
        // created when the frame has none and written back to the frame's NBT, and notifyDestroy
        // is called with the frame id, as after every change to player shop frame data in this
        // listener.
        if (action.startsWith("player_shop_set_eco_type_")) {
            String[] s = action.split("_");
            PlayerShopItemFrame playerShopItemFrame = infiniteShops.getNbtUtils().getPlayerShopItemFrame(shopEditor.getFrame(player));
            ShopCategory.Prices prices;
            if (playerShopItemFrame.getPrices() == null) {
                prices = new ShopCategory.Prices();
            } else {
                prices = playerShopItemFrame.getPrices();
            }
            prices.setEcoType(EcoType.valueOf(s[5]));
            playerShopItemFrame.setPrices(prices);
            infiniteShops.getNbtUtils().setPlayerShop(playerShopItemFrame, shopEditor.getFrame(player));
            shopEditor.setEcoType(player, false, "player_shop");
            infiniteShops.getPlayerLookEntity().notifyDestroy(playerShopItemFrame.getId());
        }


        // "gamble_edit_item_<n>" edits the gamble item at list index n. A clone is tagged
        // "gamble_shop_item_id:<n>" and becomes the last created item, so the stored item is
        // untouched until saved; gamble_save_item later finds the tag and asks whether to
        // overwrite index n. Left click opens the item creator, right click asks for a typed
        // delete confirmation.
        if (action.startsWith("gamble_edit_item_")) {
            GambleShop gambleShop = getGambleShop(player);
            int option = Integer.parseInt(action.split("_")[3]);
            ItemStack item = gambleShop.getItems().get(option).getItemStack().clone();
            @Nullable
            Double chance = gambleShop.getItems().get(option).getChance();
            infiniteShops.getNbtUtils().setEditor(item, "gamble_shop_item_id:" + option);
            gambleShop.setLastItemCreated(new GambleItem(item, chance));
            if (event.isLeftClick()) {
                shopEditor.addTask(player, "gamble_create_item", -1);
                shopEditor.createGambleItem(player, gambleShop.getLastItemCreated());
            } else if (event.isRightClick()) {
                shopEditor.addTask(player, "gamble_delete_confirm", 30);
                sendMessage(player, "&c&lDelete Gamble Item: &fTo delete this item, please write '&cconfirm&f' to delete or '&acancel&f' to cancel the process!");
                player.closeInventory();
            }
        }

        // "gamble-shop-animation-set-<TYPE>" takes the animation type from part 4 and starts a new
        // animation with no id, with the display taken from the gamble loader for that type. The
        // shop is written to file only when isComplete is true.
        if (action.startsWith("gamble-shop-animation-set-")) {
            GambleShop gambleShop = getGambleShop(player);
            GambleShopType gambleShopType = GambleShopType.valueOf(action.split("-")[4]);
            GambleShopAnimation gambleShopAnimation = new GambleShopAnimation(null, gambleShopType);
            gambleShop.setDisplay(infiniteShops.getManager(GambleLoad.class).getDisplay(gambleShopType));
            gambleShop.setGambleShopAnimation(gambleShopAnimation);
            if (gambleShop.isComplete()) {
                gambleShop.toFile();
            }
            shopEditor.loadGambleShopAnimation(player, gambleShopAnimation, 0);
        }

        // The animation id is part 3 of "gamble-set-animation-<id>"; here the shop is saved
        // without the isComplete check used elsewhere.
        if (action.startsWith("gamble-set-animation-")) {
            GambleShop gambleShop = getGambleShop(player);
            GambleShopAnimation gambleShopAnimation = gambleShop.getGambleShopAnimation();
            gambleShopAnimation.setAnimationId(action.split("-")[3]);
            gambleShop.setGambleShopAnimation(gambleShopAnimation);
            shopEditor.loadGambleInventorySettings(player);
            gambleShop.toFile();
        }

        // Shift+left on a category already in the layout records a REMOVE change and stays on the
        // current page. Any other click sets task "shop_add_category:<id>", whose next slot click
        // onInventoryClickWithTask handles, with a callback that opens the main menu editor for
        // that category.
        if (action.startsWith("add_category_main_menu:")) {
            String category = action.split(":")[1];
            if (event.isShiftClick() && event.isLeftClick()) {
                if (shopEditor.contains(player, category)) {
                    CategoryEditor cE = new CategoryEditor(0, PlayerMenuEditor.Actions.REMOVE);
                    cE.setCategoryId(category);
                    ShopEditor.addChanges(player, cE);
                    shopEditor.openMainMenuEdit(player, shopEditor.getMaterialPage(player));
                }
                return;
            }
            shopEditor.addTask(player, "shop_add_category:" + category, 30, () -> shopEditor.openMainMenuEdit(player, category));
        }

        // The slot after ':' travels into the picker action, so a material click comes back as
        // "edit_main_menu_import_new_filler_actually:<slot>" and is handled a few branches below.
        if (action.startsWith("edit_main_menu_import_new_filler:")) {
            shopEditor.addTask(player, "edit_main_menu_import_new_filler_actually:", 120);
            shopEditor.setMaterial(player, "edit_main_menu_import_new_filler_actually:" + action.split(":")[1], null, 1);
        }

        // Waits for a typed material search; onChat matches the task prefix and reopens the picker
        // with the slot kept.
        if (action.startsWith("edit_main_menu_import_new_filler_search:")) {
            shopEditor.addTask(player, action, 30);
            player.closeInventory();
            sendMessage(player, "&a&lSearch material&f: Please specify a material id");
        }

        // The chosen material is passed to the filler menu, and the task becomes
        // "filler_set_main_menu:<slot>" so the confirming click goes to onInventoryClickWithTask.
        if (action.startsWith("edit_main_menu_import_new_filler_actually:")) {
            shopEditor.removeTask(player);
            int slot = Integer.parseInt(action.split(":")[1]);
            shopEditor.addTask(player, "filler_set_main_menu:" + slot, -1);
            shopEditor.openSetFiller(player, event.getCurrentItem().getType());
        }

        // "teleport%gamble%world;10;64;-5" splits on '%' into [teleport, gamble, world;10;64;-5],
        // and the location into a world name and integer block coordinates. An unknown or unloaded
        // world sends INVALID_WORLD; otherwise the player goes to the centre of that block.
        if (action.startsWith("teleport%gamble%")) {
            String locString = action.split("%")[2];
            String[] s = locString.split(";");
            World world = Bukkit.getWorld(s[0]);
            if (world == null) {
                Message.sendMessage(player, Message.INVALID_WORLD);
                return;
            }
            Location baseLoc = new Location(world, Integer.parseInt(s[1]), Integer.parseInt(s[2]), Integer.parseInt(s[3]));
            player.teleport(LocationUtils.getLocationCentered(baseLoc));
            player.closeInventory();
        }

        // Rebuilds and saves the main menu from the recorded changes. The UUID after ':' selects
        // whose changes are read, while messages and clean-up go to the clicking player. Each
        // change becomes a char in a layout of nine-char rows; categories and fillers get separate
        // char maps, written to inventory.categories and inventory.replaces, and the rows go to
        // inventory.menu.
        if (action.startsWith("edit_main_menu_save_changes:")) {
            UUID uuid = UUID.fromString(action.split(":")[1]);
            Player p = Bukkit.getPlayer(uuid);
            @Nullable
            List<CategoryEditor> categoryChanges = shopEditor.getCategoryChanges(p);
            @Nullable
            List<FillerEditor> fillerChanges = shopEditor.getFillerChanges(p);
            List<String> menu = new ArrayList<>();
            Map<Character, String> replaces = new HashMap<>();
            Map<Character, String> categories = new HashMap<>();
            String s = "         ";
            // The size setting becomes a row count: a size above 9 that divides by 9 gives size /
            // 9 rows, so 45 gives 5; any other size above 9 gives 6; and a value of 9 or less is
            // used as the row count unchanged.
            int size = Integer.parseInt(infiniteShops.getSettings().getConfigValue("inventory.size", Integer.class).toString());
            if (size > 9) {
                if (size % 9 == 0) {
                    size = (size / 9);
                } else {
                    size = 6;
                }
            }

            // Every row starts as nine spaces so setBasedOnSlot can replace single chars and unset
            // slots stay blank.
            for (int i = 0; i < size; i++) {
                menu.add(s);
            }

            // Fillers are written before categories, so a category placed on a slot that also has
            // a filler ends up in that slot. Changes marked REMOVE are skipped, so a removal works
            // by not being written.
            if (fillerChanges != null) {
                for (FillerEditor fE : fillerChanges) {
                    if (fE.getAction() != PlayerMenuEditor.Actions.REMOVE) {
                        setMenu(player, menu, replaces, fE);
                    }
                }
            }
            if (categoryChanges != null) {
                for (CategoryEditor cE : categoryChanges) {
                    if (cE.getAction() != PlayerMenuEditor.Actions.REMOVE) {
                        setMenu(player, menu, categories, cE);
                    }
                }
            }
            // Both sections are cleared before the new entries go in, so chars of the old layout
            // do not remain.
            infiniteShops.getSettings().setSettings("inventory.categories", null);
            infiniteShops.getSettings().setSettings("inventory.replaces", null);
            for (Map.Entry<Character, String> v : categories.entrySet()) {
                infiniteShops.getSettings().setSettings("inventory.categories." + v.getKey(), v.getValue());
            }
            for (Map.Entry<Character, String> v : replaces.entrySet()) {
                infiniteShops.getSettings().setSettings("inventory.replaces." + v.getKey(), v.getValue());
            }
            infiniteShops.getSettings().setSettings("inventory.menu", menu);
            sendMessage(player, "&a&lEdit main menu: &fYour new main menu has been loaded successfully!");
            player.closeInventory();
            shopEditor.removeChanges(player);
            shopEditor.removeTask(player);
            // The shop inventory is rebuilt and the category storage cleared so players opening
            // the shop get the new layout.
            infiniteShops.setShopInventory(new ShopInventory(infiniteShops));
            infiniteShops.getShopCategoriesStorage().removeAndClose();
        }

        // The item name is part 2 after splitting on the literal "*_*", escaped because '*' is a
        // regex symbol. Left click makes it the item to place in the category display editor; any
        // other click opens its display setup.
        if (action.startsWith("choose*_*display*_*")) {
            String[] s = action.split("\\*_\\*");
            boolean isLeft = event.isLeftClick();
            if (isLeft) {
                shopEditor.addChoosenItem(player, shopCategory.getItem(s[2]));
                shopEditor.openCategoryDisplayEditor(player);
                shopEditor.addTask(player, "category_display_editor", -1);
            } else {
                shopEditor.addShopItem(player, shopCategory.getItem(s[2]));
                shopEditor.setupDisplayItem(player, shopCategory.getItem(s[2]));
            }
        }

        // Page values shared by the switch below. With a stored page of 3: previous is 2 for
        // "previous" actions and 4 otherwise; next is 3 for "next" actions and 1 otherwise, for
        // screens whose stored page runs one ahead of the one shown; next1 is 4 for "next" actions
        // and 2 otherwise.
        int page = shopEditor.getMaterialPage(player);
        int previous = page + (action.contains("previous") ? -1 : 1);
        int next = action.contains("next") ? page : page - 2;
        int next1 = page + (action.contains("next") ? 1 : -1);

        switch (action) {
            case "gamble_teleport_next_page", "gamble_teleport_previous_page":
                shopEditor.openGambleView(player, next);
                break;
            case "gamble_set_chance":
                shopEditor.addTask(player, "gamble_set_chance", 30);
                player.closeInventory();
                sendMessage(player, "&a&lGamble chance&f: &fPlease enter a value between 0 and 100 to be used as chance of win this item.");
                sendMessage(player, "&a&lGamble chance&f: &fTo remove the chance, enter &anull&f.");
                return;
            // Leaving a category editor: the message is sent only when CategoryComparator finds
            // differences from the original, and the editor, item and creator state are cleared
            // before the category list reopens in edit mode.
            case "undo_category":
                if (!CategoryComparator.compareCategories(shopEditor.getFromCreator(player), shopEditor.getOriginalCategory(player)).isEmpty()) {
                    sendMessage(player, "&a&lUndo&f: You cancelled the editor for category &a" + shopCategory.getId() + "&f!");
                }
                shopEditor.removeShopEditor(player);
                shopEditor.removeShopItem(player);
                shopEditor.removeFromCreator(player);
                shopEditor.loadCategoryEditor(player, 0, "edit");
                return;
            case "delete_display_type":
                shopEditor.removeShopItem(player);
                shopEditor.openCategoryDisplayEditorChoose(player, 0);
                return;
            // A filler or button needs an ItemType and a display item; a BUTTON also needs an
            // action, and a value unless that action is CLOSE.
            case "save_display_type":
                if (shopItemWrapper == null) return;

                if (shopItemWrapper.getItemType() == null) {
                    sendMessage(player, "&4&lERROR: &fPlease set an ItemType first!");
                    return;
                }

                if (shopItemWrapper.getDisplayItem() == null) {
                    sendMessage(player, "&4&lERROR: &fPlease set a display item first!");
                    return;
                }

                if (shopItemWrapper.getItemType() == ItemType.BUTTON) {
                    if (shopItemWrapper.getButtonAction() == null) {
                        sendMessage(player, "&4&lERROR: &fPlease set a button action first!");
                        return;
                    }

                    if (shopItemWrapper.getButtonValue() == null && !shopItemWrapper.getButtonAction().equals(ButtonAction.CLOSE)) {
                        sendMessage(player, "&4&lERROR: &fThis button action requires a button value!");
                        return;
                    }
                }

                shopCategory.addItem(shopItemWrapper);
                shopEditor.openCategoryDisplayEditorChoose(player, 0);
                break;
            // Without a size the display editor cannot be laid out, so the size menu opens first.
            case "category_display":
                if (shopCategory.getSize() == null) {
                    shopEditor.setSizeMenu(player, false);
                    return;
                }

                shopEditor.openCategoryDisplayEditor(player);
                shopEditor.addTask(player, "category_display_editor", -1);
                break;
            // Places chosen items in the category display editor. Left click moves the chosen item
            // onto the clicked slot, first taking that slot from any item that held it; shift+left
            // clears the slot from its item; any other click drops the choice and returns to the
            // item chooser.
            case "edit_category_display", "edit_category_display_next", "edit_category_display_previous":
                shopEditor.removeTask(player);
                if (shopEditor.getChoosenItem(player) != null) {
                    ShopCategory.ShopItemWrapper wrap = shopEditor.getChoosenItem(player);
                    boolean shift = event.isShiftClick();
                    boolean left = event.isLeftClick();
                    if (left && !shift) {
                        ShopCategory.ShopItemWrapper w = shopCategory.getItem(event.getSlot());
                        if (w != null) {
                            shopCategory.getItem(w.getName()).removeSlot(event.getSlot());
                        }
                        shopCategory.getItem(wrap.getName()).setSlot(event.getSlot());
                        shopEditor.removeTask(player);
                    } else if (left && shift) {
                        ShopCategory.ShopItemWrapper w = shopCategory.getItem(event.getSlot());
                        if (w == null) {
                            shopEditor.removeTask(player);
                        } else {
                            w.removeSlot(event.getSlot());
                            shopEditor.removeTask(player);
                        }
                    } else {
                        shopEditor.removeTask(player);
                        shopEditor.removeChoosen(player);
                        shopEditor.openCategoryDisplayEditorChoose(player, 0);
                        return;
                    }
                    shopEditor.openCategoryDisplayEditor(player);
                    shopEditor.addTask(player, "category_display_editor", -1);

                }

                // With no item chosen the chooser opens at the stored page for next, one less for
                // previous, and 0 otherwise.
                if (shopEditor.getChoosenItem(player) == null) {
                    shopEditor.openCategoryDisplayEditorChoose(player, action.contains("next") ? shopEditor.getMaterialPage(player) : (action.contains("previous")) ? shopEditor.getMaterialPage(player) - 1 : 0);
                }
                break;
            // Paging for every material picker: the prefix is dropped to get the picker action,
            // which reopens one page forward or back with the same search filter.
            case "next_set_replacer_material_item", "previous_set_replacer_material_item", "next_set_category_material", "previous_set_category_material", "next_set_display_material_item", "previous_set_display_material_item", "next_set_item_material_item", "previous_set_item_material_item", "next_set_sell_material", "previous_set_sell_material", "next_set_buy_material", "previous_set_buy_material", "next_set_sell_material_selector", "previous_set_sell_material_selector", "next_set_buy_material_selector", "previous_set_buy_material_selector", "next_set_display_selector_item", "previous_set_display_selector_item", "next_set_item_material_item_selector", "previous_set_item_material_item_selector", "next_gamble_material", "previous_gamble_material", "next_set_display_material_display_build_item", "previous_set_display_material_display_build_item":
                shopEditor.setMaterial(player, action.replace(action.startsWith("next_") ? "next_" : "previous_", ""), shopEditor.getSearchMaterial(player), shopEditor.getMaterialPage(player) + (action.startsWith("next_") ? 1 : -1));
                break;
            // Only block-state metas are read, and the state is cast to ShulkerBox, so this action
            // has to be tagged only on shulker box items.
            case "open_shulker_content_view":
                ItemMeta meta = event.getCurrentItem().getItemMeta();
                if (meta == null) return;
                if (meta instanceof BlockStateMeta) {
                    ShulkerBox shulkerBox = (ShulkerBox) (((BlockStateMeta) meta).getBlockState());
                    shopEditor.openView(player, event.getCurrentItem(), shulkerBox.getInventory().getContents());
                }
                break;
            case "shop_editor":
                shopEditor.loadShopEditor(player);
                break;
            case "preview_main_menu_display":
                shopEditor.removeTask(player);
                shopEditor.addTask(player, action, -1);
                shopEditor.openMainMenuEdit(player, null);
                break;
            case "edit_main_menu_design":
                shopEditor.openFillerEditor(player);
                break;
            case "edit_main_menu_size":
                shopEditor.removeTask(player);
                shopEditor.addTask(player, action, 30);
                shopEditor.setSizeMenu(player, true);
                break;
            // The clicked layout slot becomes the filler target carried in the task name.
            case "edit_main_menu_set_filler":
                shopEditor.removeTask(player);
                shopEditor.addTask(player, "filler_set_main_menu:" + event.getSlot(), -1);
                shopEditor.openSetFiller(player, null);
                break;
            case "edit_main_menu_display":
                shopEditor.removeTask(player);
                shopEditor.addTask(player, action, 30);
                player.closeInventory();
                sendMessage(player, "&a&lShop title&f: Please insert a value to be used for shop menu name. Color codes are accepted!");
                break;
            // Both directions use next1, which is already one more for "next" and one less
            // otherwise; the plain action opens page 0.
            case "edit_main_menu", "edit_main_menu_next", "edit_main_menu_previous":
                shopEditor.addTask(player, "edit_main_menu", -1);
                shopEditor.openMainMenuEdit(player, action.contains("next") ? next1 : (action.contains("previous") ? next1 : 0));
                break;
            case "set_limited", "set_limited_selector":
                shopEditor.setLimitedStock(player, action.endsWith("selector") ? "selector" : "editor");
                break;
            case "set_sell_limited", "set_sell_limited_selector":
                shopEditor.setLimitedSell(player, action.endsWith("selector") ? "selector" : "editor");
                break;
            // Returns to the shop: to the category the player last had open when
            // ShopCategoriesStorage holds one for them, otherwise to the player's main shop
            // inventory.
            case "back_ishop":
                if (ShopCategoriesStorage.shopCategory.get(player.getUniqueId()) != null) {
                    SoundUtils.playSnd(player, "navigate");
                    player.openInventory(infiniteShops.getShopCategoriesStorage().getShopInventory(player).getShopCategory(ShopCategoriesStorage.shopCategory.get(player.getUniqueId())).getInventory());
                    break;
                }
                SoundUtils.playSnd(player, "navigate");
                player.openInventory(infiniteShops.getShopCategoriesStorage().getShopInventory(player).getInventory());
                break;

            // Clears the frame's item so the player can set a new one under the change_item task;
            // the frame data is saved and notifyDestroy called before the inventory closes.
            case "change_item":
                PlayerShopItemFrame playerShopItemFrame = infiniteShops.getNbtUtils().getPlayerShopItemFrame(shopEditor.getFrame(player));
                playerShopItemFrame.setItemStack(null);
                infiniteShops.getNbtUtils().setPlayerShop(playerShopItemFrame, shopEditor.getFrame(player));
                Message.sendMessage(player, Message.SET_ITEM_PLAYER_SHOP_ITEM_FRAME);
                shopEditor.addTask(player, "change_item", 30);
                player.closeInventory();
                infiniteShops.getPlayerLookEntity().notifyDestroy(playerShopItemFrame.getId());
                break;

            // A frame without prices or EcoType gets the EcoType picker; one with a type gets the
            // price editor.
            case "player_shop_item_frame_set_eco_type":
                playerShopItemFrame = infiniteShops.getNbtUtils().getPlayerShopItemFrame(shopEditor.getFrame(player));
                if (playerShopItemFrame.getPrices() == null || playerShopItemFrame.getPrices().getEcoType() == null) {
                    shopEditor.setEcoType(player, "player_shop", "unique:D");
                    break;
                }
                shopEditor.setEcoType(player, false, "player_shop");
                break;
            // Saving requires an EcoType and at least one of sell or buy price.
            case "player_shop_save_eco_type":
                playerShopItemFrame = infiniteShops.getNbtUtils().getPlayerShopItemFrame(shopEditor.getFrame(player));
                if (playerShopItemFrame.getPrices() == null || playerShopItemFrame.getPrices().getEcoType() == null) {
                    Message.sendMessage(player, Message.ECO_TYPE_REQUIRED);
                    return;
                }
                if (playerShopItemFrame.getPrices().getSellPrice() == null && playerShopItemFrame.getPrices().getBuyPrice() == null) {
                    Message.sendMessage(player, Message.PRICE_REQUIRED);
                    return;
                }
                Message.sendMessage(player, Message.PRICES_SAVED);
                player.closeInventory();
                infiniteShops.getPlayerLookEntity().notifyDestroy(playerShopItemFrame.getId());
                break;
            case "player_shop_toggle_exp":
                playerShopItemFrame = infiniteShops.getNbtUtils().getPlayerShopItemFrame(shopEditor.getFrame(player));
                playerShopItemFrame.setIsLevel(!playerShopItemFrame.isLevel());
                Message.sendMessage(player, playerShopItemFrame.isLevel() ? Message.EXP_ENABLED : Message.EXP_DISABLED);
                infiniteShops.getNbtUtils().setPlayerShop(playerShopItemFrame, shopEditor.getFrame(player));
                shopEditor.setEcoType(player, false, "player_shop");
                infiniteShops.getPlayerLookEntity().notifyDestroy(playerShopItemFrame.getId());
                break;
            case "player_shop_delete_eco_type":
                playerShopItemFrame = infiniteShops.getNbtUtils().getPlayerShopItemFrame(shopEditor.getFrame(player));
                playerShopItemFrame.setPrices(null);
                infiniteShops.getNbtUtils().setPlayerShop(playerShopItemFrame, shopEditor.getFrame(player));
                Message.sendMessage(player, Message.PRICES_DELETED);
                shopEditor.loadPlayerShopItemFrame(player);
                infiniteShops.getPlayerLookEntity().notifyDestroy(playerShopItemFrame.getId());
                break;
            // Waits for the player to drop an item; onItemDrop takes its material as the price
            // material.
            case "player_shop_set_item":
                Message.sendMessage(player, Message.SET_MATERIAL);
                shopEditor.addTask(player, action, 30);
                player.closeInventory();
                infiniteShops.getPlayerLookEntity().notifyDestroy(infiniteShops.getNbtUtils().getPlayerShopItemFrame(shopEditor.getFrame(player)).getId());
                break;
            case "player_shop_item_set_eco_type":
                shopEditor.setEcoType(player, "player_shop", "unique:D");
                break;
            case "search_item_selector":
                shopEditor.loadSearchSelector(player, "editor");
                break;
            case "search_by_item_type", "search_by_item_type_getFrom":
                shopEditor.setItemType(player, action.contains("getFrom") ? "player_selector" : "selector");
                break;
            case "search_by_eco_type", "search_by_eco_type_getFrom":
                shopEditor.setEcoType(player, action.contains("getFrom") ? "player_selector" : "selector", "unique");
                break;
            // Prompts for chat input. The search material filter is reset, the task is the action
            // itself except "search", which is stored as "search_category", and set_location gets
            // 60 where the others get 30. Each action then gets its own prompt; onChat, onInteract
            // or setLocation consume the reply.
            case "create_category", "set_name", "search", "search_by_name", "search_by_name_getFrom", "search_by_material", "search_by_material_getFrom", "player_shop_set_sell_price", "player_shop_set_buy_price", "set_permission", "set_limited_stock", "set_limited_stock_selector", "set_limited_stock_reset_time", "set_limited_stock_reset_time_selector", "set_limited_sell_amount", "set_limited_sell_amount_selector", "set_limited_sell_reset_time", "set_limited_sell_reset_time_selector", "set_location", "search_replacer", "set_replacer_name", "create_item", "search_display_material", "search_display_material_selector", "set_display_name", "set_display_name_selector", "set_display_amount", "set_display_amount_selector", "search_item_material", "search_item_material_selector", "set_item_name", "set_item_name_selector", "set_item_amount", "set_item_amount_selector", "search_sell_material", "search_buy_material", "search_sell_material_selector", "search_buy_material_selector", "gamble_set_price", "remove_gamble_shop", "set_dynamic_on_sell", "set_dynamic_on_buy", "create_display_item", "search_build_display", "set_display_name_display_build":
                shopEditor.setSearchMaterial(player, null);
                shopEditor.addTask(player, action.equalsIgnoreCase("search") ? "search_category" : action, action.equalsIgnoreCase("set_location") ? 60 : 30);
                player.closeInventory();
                switch (action) {
                    case "create_category" -> sendMessage(player, "&a&lCreate category&f: Please specify a unique id for this category");
                    case "set_name" ->
                            sendMessage(player, "&a&lSet " + shopCategory.getId() + " name&f: Please specify a name for this category, color codes are accepted!");
                    case "search", "search_replacer", "search_display_material", "search_display_material_selector", "search_item_material", "search_item_material_selector", "search_build_display" ->
                            sendMessage(player, "&a&lSearch material&f: Please specify a material id");
                    case "search_by_name", "search_by_name_getFrom" ->
                            sendMessage(player, action.contains("getFrom") ? Message.SPECIFY_NAME_OR_ID.getMsg() : "&a&lSearch by name/id: &fPlease specify an id or name!");
                    case "search_by_material", "search_by_material_getFrom" ->
                            sendMessage(player, action.contains("getFrom") ? Message.SPECIFY_MATERIAL.getMsg() : "&a&lSearch by material: &fPlease specify a material!");
                    case "player_shop_set_sell_price", "player_shop_set_buy_price" ->
                            Message.sendMessage(player, action.contains("sell") ? Message.SET_SELL_PRICE : Message.SET_BUY_PRICE);
                    case "set_permission" -> sendMessage(player, "&a&lSet permission&f: Please specify a permission");
                    case "set_limited_stock", "set_limited_stock_selector" ->
                            sendMessage(player, "&a&lSet limited stock: &fPlease insert an amount to be used as limited stock. Stock increase by selling items: " + (infiniteShops.getSettings().getConfigValue("limited_stock.increase_stock_on_selling", Boolean.class) ? "&atrue" : "&cfalse") + "&f!");
                    case "set_limited_stock_reset_time", "set_limited_stock_reset_time_selector" ->
                            sendMessage(player, "&a&lSet limited stock reset time: &fPlease insert your willing reset time. Time must be in seconds, for example: 3600 (1 hour)!");
                    case "set_limited_sell_amount", "set_limited_sell_amount_selector" ->
                            sendMessage(player, "&a&lSet limited sell stock: &fPlease insert an amount to be used as limited sell amount. Limited sell increase by buying items: " + (infiniteShops.getSettings().getConfigValue("limited_sell.increase_sell_on_buying", Boolean.class) ? "&atrue" : "&cfalse") + "&f!");
                    case "set_limited_sell_reset_time", "set_limited_sell_reset_time_selector" ->
                            sendMessage(player, "&a&lSet limited sell reset time: &fPlease insert your willing sell reset time. Time must be in seconds, for example 3600 (1 hour)!");
                    case "set_location" ->
                            Message.sendMessage(player, Message.SET_CONTAINER_PLAYER_SHOP_ITEM_FRAME);
                    case "set_replacer_name" ->
                            sendMessage(player, "&a&lSet replacer name&f: Please specify a name for this replacer, color codes are accepted!");
                    case "create_item" ->
                            sendMessage(player, "&a&lCreate item: &fPlease insert a unique id for your item!");
                    case "create_display_item" ->
                            sendMessage(player, "&a&lCreate filler/button: &fPlease insert a unique id for your item!");
                    case "set_display_name", "set_display_name_selector", "set_item_name", "set_item_name_selector", "set_display_name_display_build" ->
                            sendMessage(player, "&a&lSet " + (action.contains("display") ? "display " : "item ") + "name&f: Please enter a display name. Color codes are accepted!");
                    case "set_display_amount", "set_display_amount_selector", "set_item_amount", "set_item_amount_selector" ->
                            sendMessage(player, "&a&lSet amount: &fPlease enter a value between 1 and 64!");
                    case "search_sell_material", "search_buy_material", "search_sell_material_selector", "search_buy_material_selector" ->
                            sendMessage(player, "&a&lSearch " + (action.contains("sell") ? "sell" : "buy") + " material&f: Please specify a material id");
                    case "gamble_set_price" ->
                            sendMessage(player, "&a&lGamble set price&f: Please enter a value to be used as price for this gamble shop!");
                    case "remove_gamble_shop" ->
                            sendMessage(player, "&c&lRemove gamble shop&f: Please write '&cconfirm&f' to remove or '&acancel&f' to cancel the action!");
                    case "set_dynamic_on_sell" ->
                            sendMessage(player, "&a&lSet dynamic price sell&f: Please insert a value to be used as dynamic increase/decrease for sell!");
                    case "set_dynamic_on_buy" ->
                            sendMessage(player, "&a&lSet dynamic price buy&f: Please insert a value to be used as dynamic increase/decrease for buy!");
                }
                break;
            // Category list paging: the stored page plus or minus one, or 0 for the entry actions,
            // in selector mode when the action contains "selector".
            case "edit_category", "next_editor", "previous_editor", "next_selector", "previous_selector", "back_selector_category":
                shopEditor.loadCategoryEditor(player, action.contains("next") ? page + 1 : (action.contains("previous") ? page - 1 : 0), action.contains("selector") ? "selector" : "edit");
                break;
            case "back_editor":
                shopEditor.removeShopEditor(player);
                shopEditor.loadShopEditor(player);
                break;
            case "back_selector":
                player.closeInventory();
                shopEditor.removeShopEditor(player);
                break;
            case "next_item_selector", "previous_item_selector":
                shopEditor.loadItemCreator(player, Integer.parseInt(next1 + ""), "selector");
                break;
            case "set_size":
                shopEditor.addTask(player, "set_size", 30);
                shopEditor.setSizeMenu(player, false);
                break;
            // set_display opens the category material picker at the stored page; next and previous
            // reopen whatever picker getSearchAction recorded, at next1.
            case "set_display", "next", "previous":
                shopEditor.setMaterial(player, action.contains("set_display") ? "set_category_material" : shopEditor.getSearchAction(player), shopEditor.getSearchMaterial(player), action.contains("set_display") ? page : next1);
                break;
            case "set_category_material":
                shopCategory.setMaterial(event.getCurrentItem().getType());
                shopEditor.removeSearchAction(player);
                shopEditor.addShopCategoryCreator(player, shopCategory.getId());
                break;
            case "back":
                shopEditor.addShopCategoryCreator(player, shopCategory.getId());
                break;
            // Saving a category requires a size, a name and a material, plus a replacer when a
            // permission is set. Each failure closes the menu and reopens the creator after 5
            // seconds. On success the category is written to file, both caches are cleared and
            // categories are loaded again so the shop reflects the save.
            case "save":
                if (shopCategory.getSize() == null) {
                    sendError(player, "You need to set a size before saving!");
                    sendRunnable(player, () -> shopEditor.addShopCategoryCreator(player, shopCategory.getId()), 5);
                    return;
                }
                if (shopCategory.getName() == null) {
                    sendError(player, "You need to set a name before saving!");
                    sendRunnable(player, () -> shopEditor.addShopCategoryCreator(player, shopCategory.getId()), 5);
                    return;
                }
                if (shopCategory.getMaterial() == null) {
                    sendError(player, "You need to set a material before saving!");
                    sendRunnable(player, () -> shopEditor.addShopCategoryCreator(player, shopCategory.getId()), 5);
                    return;
                }
                if (shopCategory.getPermission() != null && shopCategory.getReplacer() == null) {
                    sendError(player, "You have a permission to open this menu, please set a replacer!");
                    sendRunnable(player, () -> shopEditor.addShopCategoryCreator(player, shopCategory.getId()), 5);
                    return;
                }
                shopCategory.toFile(null);
                player.closeInventory();
                shopEditor.removeShopEditor(player);
                infiniteShops.getShopInventory().getShopCategories().clear();
                infiniteShops.getShopCategoriesStorage().getShopInventories().clear();
                infiniteShops.getShopInventory().loadCategories();
                sendMessage(player, "&a&lSave&f: Shop category with id " + shopCategory.getId() + " has been saved!");
                break;
            // Deletion asks for confirmation in a separate menu; delete_category and
            // cancel_category are handled below.
            case "delete":
                shopEditor.addTask(player, "confirm_delete", 15);
                sendRunnable(player, () -> shopEditor.loadConfirm(player, "category"), null);
                break;
            case "delete_category":
                shopEditor.removeTask(player);
                sendMessage(player, "&c&lDelete: &fShop category with id " + shopCategory.getId() + " has been deleted!");
                shopEditor.getFromCreator(player).delete();
                shopEditor.removeFromCreator(player);
                shopEditor.removeShopEditor(player);
                player.closeInventory();
                break;
            case "cancel_category":
                shopEditor.removeTask(player);
                sendMessage(player, "&a&lDelete: &fYou cancelled the deletion of shop category with id " + shopCategory.getId());
                sendRunnable(player, () -> shopEditor.addShopCategoryCreator(player, shopCategory.getId()), null);
                break;
            case "replacer_confirm":
                if (shopCategory.getReplacer() == null) {
                    player.closeInventory();
                    sendError(player, "You need to set a material first!");
                    sendRunnable(player, () -> shopEditor.loadReplacerEditor(player), 5);
                    return;
                }
                sendMessage(player, "&a&lReplacer&f: Replacer set successfully!");
                sendRunnable(player, () -> shopEditor.addShopCategoryCreator(player, shopCategory.getId()), null);
                break;
            case "replacer_delete":
                shopEditor.addTask(player, "confirm_delete_replacer", 15);
                sendRunnable(player, () -> shopEditor.loadConfirm(player, "replacer"), null);
                break;
            // Confirmation for the replacer deletion started by replacer_delete; it removes the
            // task and reports the deletion.
            case "delete_replacer":
                shopEditor.removeTask(player);
                sendMessage(player, "&c&lDelete: &fReplacer for " + shopCategory.getId() + " has been deleted!");
                break;
            case "cancel_replacer":
                shopEditor.removeTask(player);
                sendMessage(player, "&a&lDelete: &fYou cancelled the deletion of replacer of " + shopCategory.getId());
                sendRunnable(player, () -> shopEditor.loadReplacerEditor(player), null);
                break;
            case "set_replacer":
                sendRunnable(player, () -> shopEditor.loadReplacerEditor(player), null);
                break;
            case "set_replacer_material", "set_display_material", "set_display_material_display_build":
                shopEditor.setMaterial(player, action + "_item", shopEditor.getSearchMaterial(player), page);
                break;
            // A new replacer starts as a plain stack of the clicked material; an existing one only
            // changes type, keeping its name and lore.
            case "set_replacer_material_item":
                ItemStack item;
                if (shopCategory.getReplacer() == null) {
                    item = new ItemStack(event.getCurrentItem().getType());
                } else {
                    item = shopCategory.getReplacer();
                    item.setType(event.getCurrentItem().getType());
                }
                shopCategory.setReplacer(item);
                shopEditor.loadReplacerEditor(player);
                shopEditor.removeSearchAction(player);
                break;
            // The item list opens only once name, size and material are set; each missing field
            // stops with its own error.
            case "edit_items":
                if (shopCategory.getName() == null) {
                    sendError(player, "In order to not lose progress, please set a name for your category first!");
                    return;
                }
                if (shopCategory.getSize() == null) {
                    sendError(player, "In order to not lose progress, please set a size first!");
                    return;
                }
                if (shopCategory.getMaterial() == null) {
                    sendError(player, "In order to not lose progress, please set a material first!");
                    return;
                }
                sendRunnable(player, () -> shopEditor.loadItemCreator(player, 1, "edit"), null);
                break;
            case "create_item_selector":
                shopEditor.addShopItem(player, new ShopCategory.ShopItemWrapper());
                shopEditor.setupItem(player, shopEditor.getShopItem(player), "selector");
                break;
            case "set_item_type", "selector_set_item_type", "display_set_item_type":
                sendRunnable(player, () -> shopEditor.setItemType(player, action.contains("selector") ? "selector_edit" : (action.contains("display") ? "set_item_type_display_type" : "edit")), null);
                break;
            // The clicked item carries the shop item's name in its item-editor tag; untagged items
            // do nothing.
            case "edit_item":
                if (infiniteShops.getNbtUtils().getItemEditor(event.getCurrentItem()) == null) return;
                shopEditor.addShopItem(player, shopCategory.getByName(infiniteShops.getNbtUtils().getItemEditor(event.getCurrentItem())));
                shopEditor.setupItem(player, shopCategory.getByName(infiniteShops.getNbtUtils().getItemEditor(event.getCurrentItem())), "edit");
                break;
            case "build_display", "back_display", "back_display_selector", "build_display_selector", "display_build_type":
                shopEditor.loadDisplayCreator(player, action.contains("selector") ? "selector" : (action.equalsIgnoreCase("display_build_type") ? "display_build" : "edit"));
                break;
            // Sets the display material. A new display item is a plain stack; an existing one only
            // changes type and keeps its meta. The display_build_item form reopens display build
            // mode.
            case "set_display_material_item", "set_display_selector_item", "set_display_material_display_build_item":
                if (shopItemWrapper == null) return;
                if (shopItemWrapper.getDisplayItem() == null) {
                    item = new ItemStack(event.getCurrentItem().getType());
                    shopItemWrapper.setMaterial(event.getCurrentItem().getType());
                } else {
                    item = shopItemWrapper.getDisplayItem();
                    item.setType(event.getCurrentItem().getType());
                }
                shopItemWrapper.setMaterial(event.getCurrentItem().getType());
                shopItemWrapper.setDisplayItem(item);
                shopEditor.removeSearchAction(player);
                shopEditor.loadDisplayCreator(player, action.contains("selector") ? "selector" : (action.contains("display_build_item")) ? "display_build" : "edit");
                shopEditor.removeSearchAction(player);
                break;
            case "set_display_material_selector":
                shopEditor.setMaterial(player, "set_display_selector_item", shopEditor.getSearchMaterial(player), page);
                break;
            case "set_display_shown", "set_display_shown_display_build":
                assert shopItemWrapper != null;
                shopItemWrapper.setIsShown(!shopItemWrapper.isShownInInventory());
                shopEditor.loadDisplayCreator(player, action.contains("display_build") ? "display_build" : "edit");
                break;
            // Starts lore editing for the category, the replacer, the gamble item, a display item
            // or an item. The source is checked first and the task is set with 120 instead of the
            // 30 of single-line prompts. When the source already has lore, the player is asked to
            // keep or remove it through clickable buttons whose commands come back through
            // onPreProcess as chat.
            case "set_lore", "set_replacer_lore", "gamble_set_lore", "set_display_lore", "set_display_lore_selector", "set_display_lore_display_build", "set_item_lore", "set_item_lore_selector":
                item = null;
                switch (action) {
                    case "set_replacer_lore" -> {
                        item = shopCategory.getReplacer();
                    }
                    case "gamble_set_lore" -> {
                        GambleShop gambleShop = getGambleShop(player);
                        if (gambleShop.getLastItemCreated() == null) {
                            sendError(player, "Please set a material first!");
                            return;
                        }
                        item = gambleShop.getLastItemCreated().getItemStack();
                    }
                    case "set_display_lore", "set_display_lore_selector", "set_display_lore_display_build" -> {
                        if (shopItemWrapper == null || shopItemWrapper.getMaterial() == null) {
                            sendError(player, "Please set a material first!");
                            shopEditor.loadDisplayCreator(player, action.endsWith("selector") ? "selector" : (action.contains("display_build") ? "display_build" : "edit"));
                            return;
                        }
                        item = shopItemWrapper.getDisplayItem();
                    }
                    case "set_item_lore", "set_item_lore_selector" -> {
                        if (shopItemWrapper == null) return;
                        ItemType type = shopItemWrapper.getItemType();
                        if (shopItemWrapper.getItem() == null) {
                            if (type == ItemType.ITEM) {
                                sendError(player, "Please set a material first!");
                                shopEditor.createItem(player, action.endsWith("selector") ? "selector" : "edit");
                            }
                            return;
                        }
                        item = shopItemWrapper.getItem();
                    }
                }
                shopEditor.removeTask(player);
                shopEditor.addTask(player, action, 120);
                player.closeInventory();
                sendMessage(player, "&a&lSet lore&f: To set lore, please add your text, for a new line, please use //n");
                List<String> lore = null;
                if (action.equals("set_lore")) {
                    lore = shopCategory.getLore();
                } else if (item != null && item.getItemMeta() != null && item.getItemMeta().hasLore()) {
                    lore = item.getItemMeta().getLore();
                }
                // The question is only asked for non-empty lore; without it the first chat line is
                // simply taken as new lore text.
                if (lore != null && !lore.isEmpty()) askKeepLore(player);
                break;
            // A missing display item is built from the wrapper first so the flags menu has a stack
            // to change.
            case "set_display_flags", "set_display_flags_selector", "set_display_flags_display_build":
                if (shopItemWrapper == null) return;
                if (shopItemWrapper.getMaterial() == null) {
                    sendError(player, "Please set a material first!");
                    return;
                }
                if (shopItemWrapper.getDisplayItem() == null) {
                    shopItemWrapper.buildDisplayItem();
                }
                shopEditor.loadItemFlagsCreator(player, shopItemWrapper.getDisplayItem(), action.contains("selector") ? "display_selector" : (action.contains("display_build") ? "display_build" : "display"));
                break;
            // The selector form stores task "confirm_delete_display" and opens the
            // "display_selector" confirmation; the plain form uses "confirm_delete" and "display".
            case "delete_display_item", "delete_display_item_selector":
                shopEditor.addTask(player, "confirm_delete"+(action.contains("selector") ? "_display" : ""), 15);
                shopEditor.loadConfirm(player, "display"+(action.contains("selector") ? "_selector" : ""));
                break;
            case "delete_display_item_display_build":
                shopItemWrapper.setDisplayItem(null);
                sendMessage(player, "&c&lDelete display&f: Display for filler/button " + shopItemWrapper.getName() + " deleted successfully!");
                shopEditor.setupDisplayItem(player, shopItemWrapper);
                break;
            // Removing a display clears the display item, its material and its name together;
            // without a wrapper the item list reopens.
            case "delete_display", "delete_display_selector":
                if (shopItemWrapper == null) {
                    shopEditor.loadItemCreator(player, 1, action.contains("selector") ? "selector" : "edit");
                    return;
                }
                sendMessage(player, "&c&lDelete item&f: Shop item with id " + (action.contains("selector") ? "ShopItemFrame" : shopItemWrapper.getName()) + " has been removed!");
                shopItemWrapper.setDisplayItem(null);
                shopItemWrapper.setMaterial(null);
                shopItemWrapper.setDisplayName(null);
                shopEditor.setupItem(player, shopItemWrapper, action.contains("selector") ? "selector" : "edit");
                shopEditor.removeTask(player);
                break;
            case "save_display":
                shopEditor.loadDisplayCreator(player, "edit");
                shopEditor.removeTask(player);
                break;
            case "save_display_item_selector", "save_display_item":
                if (shopItemWrapper == null) {
                    shopEditor.loadItemCreator(player, 1, action.contains("selector") ? "selector" : "edit");
                    return;
                }
                if (shopItemWrapper.getMaterial() == null) {
                    sendError(player, "Please set a material first!");
                    return;
                }
                sendMessage(player, "&a&lSet display&f: Display item for " + (action.contains("selector") ? "ShopItemFrame" : shopItemWrapper.getName()) + " set successfully");
                shopEditor.setupItem(player, shopItemWrapper, action.contains("selector") ? "selector" : "edit");
                break;
            case "save_display_item_display_build":
                if (shopItemWrapper == null) {
                    shopEditor.loadDisplayCreator(player, "display_build");
                    return;
                }
                if (shopItemWrapper.getItemType() == null) {
                    shopEditor.loadDisplayCreator(player, "display_build");
                    return;
                }
                sendMessage(player, "&a&lSet display&f: Display item for filler/button " + shopItemWrapper.getName() + " set successfully");
                shopEditor.setupDisplayItem(player, shopItemWrapper);
                break;
            case "save_display_selector":
                shopEditor.loadDisplayCreator(player, "selector");
                shopEditor.removeTask(player);
                break;
            // Saving a shop item requires an ItemType and a display item, and then per type a
            // command, an enchantment and level, an item, or a button value and action. A name not
            // yet in the category is added; for an existing name only the message is sent.
            case "save_shopitemwrapper":
                if (shopItemWrapper == null) return;
                if (shopItemWrapper.getItemType() == null) {
                    sendError(player, "Please set an ItemType first!");
                    return;
                }
                if (shopItemWrapper.getDisplayItem() == null) {
                    sendError(player, "Please set a display item first!");
                    return;
                }
                switch (shopItemWrapper.getItemType()) {
                    case COMMAND:
                        if (shopItemWrapper.getCommand() == null) {
                            sendError(player, "Please set a command first!");
                            return;
                        }
                        break;
                    case ENCHANT:
                        if (shopItemWrapper.getEnchantment() == null) {
                            sendError(player, "Please set an enchantment first!");
                            return;
                        }
                        if (shopItemWrapper.getEnchantLevel() == null) {
                            sendError(player, "Please set an enchantment level first!");
                            return;
                        }
                        break;
                    case ITEM:
                        if (shopItemWrapper.getItem() == null) {
                            sendError(player, "Please set an item first!");
                            return;
                        }
                        break;
                    case BUTTON:
                        if (shopItemWrapper.getButtonValue() == null) {
                            sendError(player, "Please set a button value first!");
                            return;
                        }
                        if (shopItemWrapper.getButtonAction() == null) {
                            sendError(player, "Please set a button action first!");
                            return;
                        }
                        break;
                }
                if (shopCategory.getByName(shopItemWrapper.getName()) == null) {
                    shopCategory.addItem(shopItemWrapper);
                    sendMessage(player, "&a&lItem saved&f: Shop item with id " + shopItemWrapper.getName() + " has been added to the shop category " + shopCategory.getId());
                } else {
                    sendMessage(player, "&a&lItem saved&f: Item saved into it's shop category!");
                }
                shopEditor.removeShopItem(player);
                shopEditor.loadItemCreator(player, 1, "edit");
                break;
            // Frame variant of saving. Validation matches the category save, but the frame's shown
            // item is set per type and the wrapper is written onto the frame as its toString form,
            // which edit_current_value_selector reads back. Types other than COMMAND, ENCHANT and
            // ITEM skip the frame item and go straight to the NBT write.
            case "save_shopitemwrapper_selector":
                ShopCategory.ShopItemWrapper sWI = shopEditor.getShopItem(player);
                if (sWI == null) return;
                if (sWI.getItemType() == null) {
                    sendError(player, "Please set an ItemType first!");
                    return;
                }
                if (sWI.getDisplayItem() == null) {
                    sendError(player, "Please set a display item first!");
                    return;
                }
                switch (sWI.getItemType()) {
                    case COMMAND:
                        if (sWI.getCommand() == null) {
                            sendError(player, "Please set a command first!");
                            return;
                        }
                        shopEditor.getFrame(player).setItem(sWI.getDisplayItem());
                        break;
                    case ENCHANT:
                        if (sWI.getEnchantment() == null) {
                            sendError(player, "Please set an enchantment first!");
                            return;
                        }
                        if (sWI.getEnchantLevel() == null) {
                            sendError(player, "Please set an enchantment level first!");
                            return;
                        }
                        shopEditor.getFrame(player).setItem(sWI.getDisplayItem());
                        break;
                    case ITEM:
                        if (sWI.getItem() == null) {
                            sendError(player, "Please set an item first!");
                            return;
                        }
                        shopEditor.getFrame(player).setItem(sWI.getItem());
                        break;
                }
                infiniteShops.getNbtUtils().setItemFrame(shopEditor.getFrame(player), sWI.toString());
                shopEditor.removeShopItem(player);
                player.closeInventory();
                break;
            // The confirmation menu is scheduled for the next tick rather than opened inside this
            // click handler.
            case "delete_shopitemwrapper":
                shopEditor.addTask(player, "confirm_delete", 15);
                Bukkit.getScheduler().runTask(infiniteShops, () -> shopEditor.loadConfirm(player, "item"));
                break;
            case "delete_shopitemwrapper_selector":
                shopEditor.addTask(player, "confirm_delete_selector", 15);
                Bukkit.getScheduler().runTask(infiniteShops, () -> shopEditor.loadConfirm(player, "selector"));
                break;
            case "delete_item":
                if (shopItemWrapper == null) return;
                if (shopCategory.getByName(shopItemWrapper.getName()) == null) {
                    sendMessage(player, "&c&fItem delete&f: Item with id " + shopItemWrapper.getName() + " has been deleted");
                } else {
                    shopCategory.removeShopItem(shopItemWrapper.getName());
                    sendMessage(player, "&c&lItem delete&f: Item with id " + shopItemWrapper.getName() + " has been deleted from category " + shopCategory.getId());
                }
                shopEditor.removeShopItem(player);
                shopEditor.removeTask(player);
                shopEditor.loadItemCreator(player, 1, "edit");
                break;
            // Resets the frame to a placeholder player head named with an instruction to
            // right-click the frame, and removes the shop item data from the frame.
            case "delete_item_selector":
                sWI = shopEditor.getShopItem(player);
                if (sWI == null) return;
                ItemStack noItems = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZWQwYTE0MjA4NDRjZTIzN2E0NWQyZTdlNTQ0ZDEzNTg0MWU5ZjgyZDA5ZTIwMzI2N2NmODg5NmM4NTE1ZTM2MCJ9fX0=")
                        .withName("&cPlease set an item by right clicking the itemframe!").toItem();
                shopEditor.getFrame(player).setItem(noItems);
                sendMessage(player, "&c&lItem delete: &fItem for ShopItemFrame has been deleted!");
                infiniteShops.getNbtUtils().removeShopItem(shopEditor.getFrame(player));
                shopEditor.removeTask(player);
                shopEditor.loadCategoryEditor(player, 0, "selector");
                break;
            // Cancel of the item deletion: returns to the item setup.
            case "save_item", "save_item_selector":
                shopEditor.removeTask(player);
                shopEditor.setupItem(player, shopItemWrapper, action.contains("selector") ? "selector" : "edit");
                sendMessage(player, "&a&lItem delete&f: You cancel the delete of " + (action.contains("selector") ? "ShopItemFrame" : shopItemWrapper.getName()));
                break;
            case "set_item", "set_item_selector":
                shopEditor.createItem(player, action.contains("selector") ? "selector" : "edit");
                break;
            // An ITEM-type shop item returns to the item creator; other types return to the setup
            // menu.
            case "back_item", "back_item_selector":
                if (shopItemWrapper.getItemType() == ItemType.ITEM) {
                    shopEditor.createItem(player, action.contains("selector") ? "selector" : "edit");
                    return;
                }
                shopEditor.setupItem(player, shopItemWrapper, action.contains("selector") ? "selector" : "edit");
                break;
            case "display_back_display":
                shopEditor.setupDisplayItem(player, shopItemWrapper);
                break;
            // Copying requires a display item that differs from the item. isSimilar ignores
            // amount, so a display that differs only in amount counts as already similar.
            case "copy_display_to_item", "copy_display_to_item_selector":
                if (shopItemWrapper == null) return;
                if (shopItemWrapper.getDisplayItem() == null) {
                    sendError(player, "Your display item is null, can't copy it!");
                    return;
                }
                if (shopItemWrapper.getDisplayItem().isSimilar(shopItemWrapper.getItem())) {
                    sendError(player, "Your item is already similar with display item");
                    return;
                }
                shopItemWrapper.setItem(shopItemWrapper.getDisplayItem());
                sendMessage(player, "&a&lCopy settings&f: You copied your display item to your item!");
                shopEditor.createItem(player, action.contains("selector") ? "selector" : "edit");
                break;
            case "set_item_material":
                shopEditor.setMaterial(player, "set_item_material_item", shopEditor.getSearchMaterial(player), page);
                break;
            // A new item starts as a plain stack; an existing one only changes type and keeps its
            // meta.
            case "set_item_material_item", "set_item_material_item_selector":
                if (shopItemWrapper == null) return;
                if (shopItemWrapper.getItem() == null) {
                    item = new ItemStack(event.getCurrentItem().getType());
                } else {
                    item = shopItemWrapper.getItem();
                    item.setType(event.getCurrentItem().getType());
                }
                shopItemWrapper.setItem(item);
                shopEditor.createItem(player, action.contains("selector") ? "selector" : "edit");

                shopEditor.removeSearchAction(player);
                break;
            case "set_item_material_selector":
                shopEditor.setMaterial(player, "set_item_material_item_selector", shopEditor.getSearchMaterial(player), page);
                break;
            case "next_enchantment", "next_enchantment_selector", "previous_enchantment", "previous_enchantment_selector":
                shopEditor.setEnchantment(player, action.contains("selector") ? "selector" : "edit", previous);
                break;
            case "set_item_flags", "set_item_flags_selector":
                if (shopItemWrapper == null) return;
                if (shopItemWrapper.getItem() == null) {
                    sendError(player, "Please set a material first!");
                    return;
                }
                shopEditor.loadItemFlagsCreator(player, shopItemWrapper.getItem(), action.contains("selector") ? "item_selector" : "item");
                break;
            case "set_enchantment", "set_enchantment_selector":
                if (shopItemWrapper == null) return;
                shopEditor.setEnchantment(player, action.contains("selector") ? "selector" : "edit", 0);
                break;
            // The enchantment comes from the clicked menu item's own enchantments; the loop keeps
            // the last entry, and an item without enchantments gives null.
            case "set_enchantment_value", "set_enchantment_value_selector":
                if (shopItemWrapper == null) return;
                Enchantment enchantment = null;
                for (Map.Entry<Enchantment, Integer> values : event.getCurrentItem().getEnchantments().entrySet()) {
                    enchantment = values.getKey();
                }
                shopItemWrapper.setEnchantment(enchantment);
                sendMessage(player, "&a&lSet enchantment&f: Enchant has been set to " + getEnchantment(enchantment));
                shopEditor.setupItem(player, shopItemWrapper, action.endsWith("_selector") ? "selector" : "edit");
                break;
            // The level is typed in chat, so an enchantment must be chosen first; without one the
            // setup reopens after 3 seconds.
            case "set_enchantment_level", "set_enchantment_level_selector":
                if (shopItemWrapper == null) return;
                @Nullable
                Enchantment enchantment1 = shopItemWrapper.getEnchantment();
                if (enchantment1 == null) {
                    player.closeInventory();
                    sendError(player, "Please set an enchantment value first!");
                    sendRunnable(player, () -> shopEditor.setupItem(player, shopItemWrapper, action.endsWith("selector") ? "selector" : "edit"), 3);
                    return;
                }
                shopEditor.addTask(player, action, 30);
                sendMessage(player, "&a&lSet enchantment level&f: Please enter a level, keep in mind that safe values are between 1 and " + enchantment1.getMaxLevel());
                player.closeInventory();
                break;
            case "set_item_enchants", "set_item_enchants_selector":
                if (shopItemWrapper == null) return;
                if (shopItemWrapper.getItem() == null) {
                    sendError(player, "Please set a material first!");
                    return;
                }
                shopEditor.setEnchant(player, shopItemWrapper.getItem(), action.contains("selector") ? "selector" : "edit", 0);
                break;
            case "save_item_item", "save_item_item_selector":
                if (shopItemWrapper == null) return;
                if (shopItemWrapper.getItem() == null) {
                    sendError(player, "Please set a material first!");
                    return;
                }
                sendMessage(player, "&a&lSave item&f: Item for shop item " + (action.contains("selector") ? "ShopItemFrame" : shopItemWrapper.getName()) + " has been saved!");
                shopEditor.setupItem(player, shopItemWrapper, action.contains("selector") ? "selector" : "edit");
                break;
            case "delete_item_item", "delete_item_item_selector":
                if (shopItemWrapper == null) return;
                shopEditor.addTask(player, action, 30);
                shopEditor.loadConfirm(player, action.contains("selector") ? "selector_item_item" : "item_item_type");
                break;
            case "delete_item_item_type", "delete_item_item_type_selector":
                if (shopItemWrapper == null) return;
                shopItemWrapper.setItem(null);
                sendMessage(player, "&c&lDelete item&f: Item for shop item " + (action.contains("selector") ? "ShopItemFrame" : shopItemWrapper.getName()) + " has been deleted!");
                shopEditor.removeTask(player);
                shopEditor.setupItem(player, shopItemWrapper, action.contains("selector") ? "selector" : "edit");
                break;
            case "save_item_item_type", "save_item_item_type_selector":
                if (shopItemWrapper == null) return;
                sendMessage(player, "&a&lDelete item&f: You cancelled the deletion of item for shop item " + (action.contains("selector") ? "ShopItemFrame" : shopItemWrapper.getName()));
                shopEditor.createItem(player, action.contains("selector") ? "selector" : "edit");
                break;
            // The slot editor opens only once a material is set; the chosen slots are read back in
            // onInventoryClose.
            case "set_slots":
                if (shopItemWrapper == null) return;
                if (shopItemWrapper.getMaterial() == null) {
                    sendError(player, "Please set a material first!");
                    return;
                }
                shopEditor.setSlots(player, shopItemWrapper);
                break;
            // Opens the price editor, creating Prices when missing. Without an EcoType the type
            // picker opens instead, and AND or OR open the list view.
            case "set_eco_type", "selector_set_eco_type":
                if (shopItemWrapper == null) return;
                if (shopItemWrapper.getMaterial() == null) {
                    shopEditor.setupItem(player, shopItemWrapper, action.contains("selector") ? "selector" : "edit");
                    sendError(player, "Please set a material first!");
                    return;
                }
                if (shopItemWrapper.getPrices() == null) {
                    shopItemWrapper.setPrices(new ShopCategory.Prices());
                }
                if (shopItemWrapper.getPrices().getEcoType() == null) {
                    shopEditor.setEcoType(player, action.contains("selector") ? "selector_eco_type" : "edit", action.contains("selector") ? "selector" : "editor");
                    return;
                }
                shopEditor.setEcoType(player, (shopItemWrapper.getPrices().getEcoType() == EcoType.AND || shopItemWrapper.getPrices().getEcoType() == EcoType.OR), action.contains("selector") ? "selector" : "edit");
                break;
            // Checks that the prices fit their EcoType before returning to setup: single-price
            // types need a sell or buy price, ITEM also a material, and AND or OR at least one
            // list, each present list holding two entries. The selector form splits into four '_'
            // parts, so more than three selects selector mode.
            case "save_eco_type", "save_eco_type_selector":
                if (shopItemWrapper == null) return;
                ShopCategory.Prices price = shopItemWrapper.getPrices();
                if (price == null) {
                    sendError(player, "Please set an EcoType first!");
                    return;
                }
                if (price.getEcoType() == null) {
                    sendError(player, "Please set an EcoType first!");
                    return;
                }
                shopEditor.removeTask(player);
                switch (price.getEcoType()) {
                    case VAULT, TOKENENCHANT, PLAYERPOINTS, CUSTOM, EXP:
                        if (price.getSellPrice() == null && price.getBuyPrice() == null) {
                            sendError(player, "Please set a sell or buy price first!");
                            return;
                        }
                        sendMessage(player, "&a&lSet EcoType&f: Prices for " + (action.split("_").length > 3 ? "ShopItemFrame" : shopItemWrapper.getName()) + " saved successfully!");
                        shopEditor.setupItem(player, shopItemWrapper, action.split("_").length > 3 ? "selector" : "edit");
                        break;
                    case ITEM:
                        if (price.getSellPrice() == null && price.getBuyPrice() == null) {
                            sendError(player, "Please set a sell or buy price first!");
                            return;
                        }
                        if (price.getMaterial() == null) {
                            sendError(player, "EcoType ITEM needs a material value!");
                            return;
                        }
                        sendMessage(player, "&a&lSet EcoType&f: Prices for " + (action.split("_").length > 3 ? "ShopItemFrame" : shopItemWrapper.getName()) + " saved successfully!");
                        shopEditor.setupItem(player, shopItemWrapper, action.split("_").length > 3 ? "selector" : "edit");
                        break;
                    case AND, OR:
                        if (price.getSellList() == null && price.getBuyList() == null) {
                            sendError(player, "Please set a sell or buy list first!");
                            return;
                        }
                        if (price.getSellList() != null && price.getSellList().size() < 2) {
                            sendError(player, "Please add 2 values for sell list!");
                            return;
                        }
                        if (price.getBuyList() != null && price.getBuyList().size() < 2) {
                            sendError(player, "Please add 2 values for buy list!");
                            return;
                        }
                        sendMessage(player, "&a&lSet EcoType&f: Prices for " + (action.split("_").length > 3 ? "ShopItemFrame" : shopItemWrapper.getName()) + " saved successfully!");
                        shopEditor.setupItem(player, shopItemWrapper, action.split("_").length > 3 ? "selector" : "edit");
                        break;
                }
                break;
            case "change_eco_type", "change_eco_type_selector":
                if (shopItemWrapper == null) return;
                if (shopItemWrapper.getPrices() == null) {
                    shopItemWrapper.setPrices(new ShopCategory.Prices());
                }
                shopEditor.setEcoType(player, action.contains("selector") ? "selector_eco_type" : "edit", action.contains("selector") ? "select" : "editor");
                break;
            // Waits for a typed price; onChat parses it according to the item's EcoType.
            case "set_sell_price", "set_buy_price", "set_sell_price_selector", "set_buy_price_selector":
                if (shopItemWrapper == null) return;
                shopEditor.addTask(player, action, 30);
                sendMessage(player, "&a&lSet " + (action.contains("sell") ? "sell" : "buy") + " price&f: Please enter a value to be a " + (action.contains("sell") ? "sell" : "buy") + " price!");
                player.closeInventory();
                break;
            case "back_eco_type", "back_eco_type_selector":
                if (shopItemWrapper == null) return;
                if (shopItemWrapper.getPrices() == null) return;
                if (shopItemWrapper.getPrices().getEcoType() == null) return;
                if (shopItemWrapper.getPrices().getEcoType() == EcoType.ITEM && shopItemWrapper.getPrices().getMaterial() == null) {
                    sendError(player, "Please select a material first!");
                    return;
                }
                shopEditor.removeTask(player);
                shopEditor.setEcoType(player, (shopItemWrapper.getPrices().getEcoType() == EcoType.AND || shopItemWrapper.getPrices().getEcoType() == EcoType.OR), action.contains("selector") ? "selector" : "edit");
                break;
            // Stores the clicked material as the price material. The plain actions split into
            // three '_' parts and the selector forms into four, which picks the mode.
            case "set_sell_material", "set_buy_material", "set_sell_material_selector", "set_buy_material_selector":
                if (shopItemWrapper == null) return;
                if (shopItemWrapper.getPrices() == null) return;
                if (shopItemWrapper.getPrices().getEcoType() == null) return;
                shopEditor.removeTask(player);
                shopItemWrapper.getPrices().setMaterial(event.getCurrentItem().getType());
                sendMessage(player, "&a&lSet " + (action.contains("sell") ? "sell" : "buy") + " price&f: Material for " + (action.contains("sell") ? "sell" : "buy") + " price has been set successfully!");
                shopEditor.setEcoType(player, false, action.split("_").length > 3 ? "selector" : "edit");
                shopEditor.removeSearchAction(player);
                break;
            case "delete_eco_type", "delete_eco_type_selector":
                shopEditor.addTask(player, "delete_eco_type"+(action.contains("selector") ? "_selector" : ""), 30);
                shopEditor.loadConfirm(player, "eco_type"+(action.contains("selector") ? "_selector" : ""));
                break;
            case "delete_eco_type_type", "delete_eco_type_type_selector":
                if (shopItemWrapper == null) return;
                shopItemWrapper.setPrices(null);
                sendMessage(player, "&c&lDelete EcoType&f: EcoType for shop item " + (action.contains("selector") ? "ShopItemFrame" : shopItemWrapper.getName()) + " has been deleted!");
                shopEditor.removeTask(player);
                shopEditor.setupItem(player, shopItemWrapper, action.contains("selector") ? "selector" : "edit");
                break;
            // Opens the list picker for "sell" or "buy", taken from part 1 of the action.
            case "set_sell_list", "set_buy_list", "set_sell_list_selector", "set_buy_list_selector":
                if (shopItemWrapper == null) return;
                shopEditor.setEcoType(player, action.split("_")[1], action.endsWith("selector"));
                break;
            // Opens one list entry: "set_buy_list_2_selector" gives type buy, position 2 and mode
            // selector, while a form without a fifth part uses editor.
            case "set_sell_list_1", "set_sell_list_2", "set_buy_list_1", "set_buy_list_2", "set_sell_list_1_selector", "set_sell_list_2_selector", "set_buy_list_1_selector", "set_buy_list_2_selector":
                if (shopItemWrapper == null) return;
                String[] s = action.split("_");
                shopEditor.setList(player, s[1], Integer.parseInt(s[3]), s.length > 4 ? s[4] : "editor");
                break;
            // Checks one list entry before leaving it: it must exist, have an EcoType, a price for
            // the list's direction, and a material when the type is ITEM. With more than one entry
            // the AND/OR editor reopens, otherwise the list picker.
            case "save_sell_list_1", "save_sell_list_2", "save_buy_list_1", "save_buy_list_2", "save_sell_list_1_selector", "save_sell_list_2_selector", "save_buy_list_1_selector", "save_buy_list_2_selector":
                if (shopItemWrapper == null) return;
                s = action.split("_");
                if (shopItemWrapper.getPrices() == null) {
                    shopItemWrapper.setPrices(new ShopCategory.Prices());
                    sendError(player, "Please configure " + s[1] + " list " + s[3] + " first!");
                    return;
                }

                List<ShopCategory.Prices> prices = s[1].equalsIgnoreCase("sell") ? shopItemWrapper.getPrices().getSellList() : shopItemWrapper.getPrices().getBuyList();
                if (prices == null || prices.size() < Integer.parseInt(s[3])) {
                    sendError(player, "Please configure " + s[1] + " list " + s[3] + " first!");
                    return;
                }
                EcoType ecoType = prices.get(Integer.parseInt(s[3]) - 1).getEcoType();
                if (ecoType == null) {
                    sendError(player, "Please set EcoType first!");
                    return;
                }
                @Nullable
                Double listPrice;
                if (s[1].equalsIgnoreCase("sell")) {
                    listPrice = prices.get(Integer.parseInt(s[3]) - 1).getSellPrice();
                } else {
                    listPrice = prices.get(Integer.parseInt(s[3]) - 1).getBuyPrice();
                }
                if (listPrice == null) {
                    sendError(player, "Please set a price value first!");
                    return;
                }

                if (ecoType == EcoType.ITEM && prices.get(Integer.parseInt(s[3]) - 1).getMaterial() == null) {
                    sendError(player, "Please set a material first!");
                    return;
                }

                sendMessage(player, "&a&lSave prices&f: " + (s[1].equalsIgnoreCase("sell") ? "Sell" : "Buy") + " List " + s[3] + " saved successfully!");

                if (prices.size() > 1) {
                    shopEditor.setEcoType(player, (shopItemWrapper.getPrices().getEcoType() == EcoType.AND || shopItemWrapper.getPrices().getEcoType() == EcoType.OR), s.length > 4 ? s[4] : "edit");
                    return;
                }
                shopEditor.setEcoType(player, s[1], action.endsWith("selector"));
                break;
            // Commands are typed in chat over several lines. When the item already has commands
            // the player is asked to keep or remove them, using the same keep and remove commands
            // as lore.
            case "set_commands", "set_commands_selector":
                if (shopItemWrapper == null) return;
                shopEditor.addTask(player, action, 120);
                player.closeInventory();
                sendMessage(player, "&a&lSet commands&f: To set commands, please add your text, to use a player value, use &c&o%player%");
                if (shopItemWrapper.getCommand() == null) return;
                if (shopItemWrapper.getCommand() instanceof List) {
                    if (((List) shopItemWrapper.getCommand()).isEmpty()) return;
                }
                String msg = ColorUtils.format("&6Attention! &fDo you want to keep the old commands?");
                String yes = ColorUtils.format("&a[YES]");
                String no = ColorUtils.format("&c[NO]");
                BaseComponent yesComponent = new TextComponent(yes);
                yesComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/%secret_lore_yes%"));
                yesComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, base("Keep the old commands")));
                BaseComponent noComponent = new TextComponent(no);
                noComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/%secret_lore_no%"));
                noComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, base("Remove the old commands")));
                BaseComponent space = new TextComponent(" ");
                player.sendMessage(msg);
                player.spigot().sendMessage(new BaseComponent[]{yesComponent, space, noComponent});
                break;
            case "toggle_allow_illegal", "toggle_allow_illegal_selector":
                if (shopItemWrapper == null) return;
                shopItemWrapper.setAllowIllegalStacks(!shopItemWrapper.isAllowedIllegalStacks());
                sendMessage(player, "&a&lAllow illegal enchanting: &f" + (shopItemWrapper.isAllowedIllegalStacks() ? "You &callowed &fenchanting of illegal itemstacks" : "You &adisallowed &fenchanting of illegal itemstack"));
                shopEditor.setupItem(player, shopItemWrapper, action.contains("selector") ? "selector" : "edit");
                break;
            case "set_button_action", "display_set_button_action":
                if (shopItemWrapper == null) return;
                shopEditor.setButtonAction(player, action.contains("display"));
                break;
            // OPEN_MENU values are picked from the category list; CLOSE and SEARCH take no value
            // and return here; any other action waits for a typed command.
            case "set_button_value", "set_display_button_value":
                if (shopItemWrapper == null) return;
                if (shopItemWrapper.getButtonAction() == null) {
                    sendError(player, "Please set a ButtonAction first!");
                    return;
                }
                if (shopItemWrapper.getButtonAction() == ButtonAction.OPEN_MENU) {
                    shopEditor.setButtonValue(player, 0, action.contains("display_button_value"));
                    break;
                }


                if (shopItemWrapper.getButtonAction() == ButtonAction.CLOSE || shopItemWrapper.getButtonAction() == ButtonAction.SEARCH)
                    return;
                shopEditor.addTask(player, action, 30);
                player.closeInventory();
                sendMessage(player, "&a&lButton command&f: Please insert a command to be executed by this button");
                sendMessage(player, "&a&lButton command&f: For player reference, use &a%player%");
                break;
            // Category list for the button value, paged with next.
            case "next_category", "previous_category", "display_build_next_category", "display_build_previous_category":
                shopEditor.setButtonValue(player, next, action.contains("display_build"));
                break;
            case "next_creator", "previous_creator":
                shopEditor.loadItemCreator(player, next1, "edit");
                break;
            // Import waits for the player to click a container block; onInteract reads it and
            // onChat handles confirm, delete or cancel.
            case "import_items":
                shopEditor.addTask(player, "import_items", 30);
                sendMessage(player, "&a&lImport items&f: Please right click a container to import items from it.");
                sendMessage(player, "&a&lImport items&f: If you want to cancel the action, type &ccancel");
                player.closeInventory();
                break;

            case "gamble_items":
                shopEditor.removeTask(player);
                shopEditor.loadGambleItems(player, 0);
                break;
            case "gamble_items_next_page", "gamble_items_previous_page":
                shopEditor.loadGambleItems(player, next);
                break;
            case "back_gamble":
                shopEditor.loadGambleInventorySettings(player);
                break;
            // While this task is set, onDrag, onClick and onMove copy items into the drop slots
            // and onInventoryClose stores them.
            case "gamble_add_items":
                shopEditor.addGambleItems(player);
                shopEditor.addTask(player, "gamble_add_items", -1);
                break;
            case "gamble_clear_add_items":
                Inventory inv = event.getClickedInventory();
                List<Integer> slots = shopEditor.slots();
                for (int i : slots) {
                    inv.setItem(i, null);
                }
                break;
            // Every non-empty drop slot becomes a new gamble item; the shop is saved only when
            // complete.
            case "save_gamble_items":
                GambleShop gambleShop = getGambleShop(player);

                shopEditor.removeTask(player);
                inv = event.getInventory();
                slots = shopEditor.slots();
                for (int i : slots) {
                    if (inv.getItem(i) != null) {
                        gambleShop.addItem(new GambleItem(inv.getItem(i)));
                    }
                }
                if (gambleShop.isComplete()) {
                    gambleShop.toFile();
                }
                shopEditor.loadGambleItems(player, 0);
                break;
            // Without an item in progress the material picker comes first, since the gamble item
            // is built from a material; otherwise the creator reopens with the current item.
            case "gamble_create_item":
                gambleShop = getGambleShop(player);
                if (gambleShop.getLastItemCreated() == null) {
                    shopEditor.addTask(player, "gamble_create_item", -1);
                    shopEditor.setMaterial(player, "gamble_material", null, 1);
                } else {
                    shopEditor.addTask(player, "gamble_create_item", -1);
                    shopEditor.createGambleItem(player, gambleShop.getLastItemCreated());
                }
                break;
            case "gamble_set_material_type":
                shopEditor.setMaterial(player, "gamble_material", null, 1);
                break;
            // A new gamble item starts from the clicked material; an existing one changes type and
            // keeps its meta.
            case "gamble_material":
                gambleShop = getGambleShop(player);
                if (gambleShop.getLastItemCreated() == null) {
                    item = new ItemStack(event.getCurrentItem().getType());
                    gambleShop.setLastItemCreated(new GambleItem(item));
                } else {
                    gambleShop.getLastItemCreated().getItemStack().setType(event.getCurrentItem().getType());
                }
                shopEditor.createGambleItem(player, gambleShop.getLastItemCreated());
                shopEditor.removeSearchAction(player);
                break;
            case "gamble_search_material":
                shopEditor.removeTask(player);
                shopEditor.addTask(player, "gamble_search_material", 30);
                sendMessage(player, "&a&lGamble search item&f: Please enter a value to search!");
                player.closeInventory();
                break;
            case "gamble_set_name":
                gambleShop = getGambleShop(player);
                if (gambleShop.getLastItemCreated() == null) {
                    sendError(player, "Please select a material first!");
                    return;
                }
                shopEditor.removeTask(player);
                shopEditor.addTask(player, "gamble_set_name", 30);
                sendMessage(player, "&a&lGamble set display name&f: Please insert a display name for this item, can include color codes!");
                player.closeInventory();
                break;
            case "gamble_set_amount":
                gambleShop = getGambleShop(player);
                if (gambleShop.getLastItemCreated() == null) {
                    sendError(player, "Please set a material first!");
                    return;
                }
                shopEditor.removeTask(player);
                shopEditor.addTask(player, "gamble_set_amount", 30);
                sendMessage(player, "&aGamble item set amount&f: Please insert a value to be used as item amount!");
                player.closeInventory();
                break;
            case "gamble_set_item_flags":
                gambleShop = getGambleShop(player);
                if (gambleShop.getLastItemCreated() == null) {
                    sendError(player, "Please set a material first!");
                    return;
                }
                shopEditor.loadItemFlagsCreator(player, gambleShop.getLastItemCreated().getItemStack(), "gamble");
                break;
            case "next_enchant", "next_enchant_selector", "next_enchant_gamble", "previous_enchant", "previous_enchant_selector", "previous_enchant_gamble":
                shopEditor.setEnchant(player, action.contains("gamble") ? getGambleShop(player).getLastItemCreated().getItemStack() : shopItemWrapper.getItem(), action.contains("selector") ? "selector" : (action.contains("gamble") ? "gamble" : "editor"), previous);
                break;
            case "gamble_set_enchants":
                gambleShop = getGambleShop(player);
                if (gambleShop.getLastItemCreated() == null) {
                    sendError(player, "Please set a material first!");
                    return;
                }
                shopEditor.setEnchant(player, gambleShop.getLastItemCreated().getItemStack(), "gamble", 0);
                break;
            case "gamble_preview_item":
                gambleShop = getGambleShop(player);
                if (gambleShop.getLastItemCreated() == null) {
                    sendError(player, "Please set a material first!");
                    return;
                }
                shopEditor.previewGambleItem(player, gambleShop.getLastItemCreated().getItemStack());
                break;
            // The editor tag set by gamble_edit_item_ marks an edited item. The player is then
            // asked in chat whether to overwrite index n or add a new item, with the tag value
            // itself as the task, which onChat matches by its "gamble_shop_item_id:" prefix. An
            // untagged item is added directly.
            case "gamble_save_item":
                gambleShop = getGambleShop(player);
                if (gambleShop.getLastItemCreated() == null) {
                    sendError(player, "Please set a material first!");
                    return;
                }
                @Nullable
                String value = infiniteShops.getNbtUtils().getEditorValue(gambleShop.getLastItemCreated().getItemStack());
                if (value != null) {
                    sendMessage(player, "&a&lGamble save item&f: Do you want to overwrite the old itemstack or do you want to add a new itemstack?");
                    sendMessage(player, "&a&lGamble save item&f: Type '&ayes&f' if you want to overwrite or '&6no&f' if you want to add a new itemstack!");
                    shopEditor.removeTask(player);
                    shopEditor.addTask(player, value, 30);
                    player.closeInventory();
                } else {
                    gambleShop.addItem(gambleShop.getLastItemCreated());
                    gambleShop.setLastItemCreated(null);
                    shopEditor.removeTask(player);
                    shopEditor.loadGambleItems(player, 0);
                }
                if (gambleShop.isComplete()) {
                    gambleShop.toFile();
                }
                break;
            // Without an item in progress there is nothing to delete and the item list reopens;
            // otherwise deletion waits for a typed confirm or cancel.
            case "gamble_delete_item":
                gambleShop = getGambleShop(player);
                if (gambleShop.getLastItemCreated() == null) {
                    shopEditor.removeTask(player);
                    shopEditor.loadGambleItems(player, 0);
                    return;
                }
                shopEditor.removeTask(player);
                shopEditor.addTask(player, "gamble_delete_confirm", 30);
                player.closeInventory();
                sendMessage(player, "&c&lDelete gamble item&f: To delete this item, please write '&cconfirm&f' to delete or '&acancel&f' to cancel the process!");
                if (gambleShop.isComplete()) {
                    gambleShop.toFile();
                }
                break;
            case "gamble_animations":
                gambleShop = getGambleShop(player);
                shopEditor.loadGambleShopAnimation(player, gambleShop.getGambleShopAnimation(), 0);
                break;
            case "gamble_set_animation_next_page", "gamble_set_animation_previous_page":
                gambleShop = getGambleShop(player);
                shopEditor.loadGambleShopAnimation(player, gambleShop.getGambleShopAnimation(), next);
                break;
            case "gamble_shop_animation_set":
                gambleShop = getGambleShop(player);
                shopEditor.loadGambleShopAnimationType(player, gambleShop.getGambleShopAnimation().getAnimationEffect());
                break;
            // Part 3 of the action, selector or edit, is the mode; dynamic pricing needs prices
            // set first.
            case "set_dynamic_pricing_selector", "set_dynamic_pricing_edit":
                if (shopItemWrapper.getPrices() == null) {
                    sendError(player, "Please set a price first!");
                    return;
                }
                shopEditor.loadDynamicPricingCreator(player, action.split("_")[3]);
                break;
            // Part 3 of the action is again the mode passed to setupItem.
            case "back_setup_item_selector", "back_setup_item_edit":
                shopEditor.setupItem(player, shopItemWrapper, action.split("_")[3]);
                break;
        }
    }

    /**
     * Finds the gamble shop tied to the player through three lookups: the gamble sign the loader
     * holds for the player, the shop id stored in that sign's NBT, and the loaded shop for that
     * id. Off the main thread, as from chat, the lookup is handed to the main thread and the
     * caller blocks until it completes; interruption or failure is rethrown unchecked.
     */
    public static @Nullable GambleShop getGambleShop(Player player) {
        if (Bukkit.isPrimaryThread()) {
            return infiniteShops.getManager(GambleLoad.class).getGambleShop(infiniteShops.getNbtUtils().getGambleShop(infiniteShops.getManager(GambleLoad.class).getGambleSign(player)));
        }
        try {
            return Bukkit.getScheduler().callSyncMethod(infiniteShops, () -> infiniteShops.getManager(GambleLoad.class).getGambleShop(infiniteShops.getNbtUtils().getGambleShop(infiniteShops.getManager(GambleLoad.class).getGambleSign(player)))).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Wraps plain text as the one-component array that the HoverEvent constructor takes.
     */
    private BaseComponent[] base(String text) {
        return new BaseComponent[]{new TextComponent(text)};
    }

    /**
     * Sends the keep-or-remove question for existing lore. The buttons run "/%secret_lore_yes%"
     * and "/%secret_lore_no%", which onPreProcess turns into chat lines for the pending lore task.
     */
    private void askKeepLore(Player player) {
        String msg = ColorUtils.format("&6Attention! &fDo you want to keep the old lore?");
        String yes = ColorUtils.format("&a[YES]");
        String no = ColorUtils.format("&c[NO]");

        BaseComponent yesComponent = new TextComponent(yes);
        yesComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/%secret_lore_yes%"));
        yesComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, base("Keep the old lore")));

        BaseComponent noComponent = new TextComponent(no);
        noComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/%secret_lore_no%"));
        noComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, base("Remove the old lore")));

        player.sendMessage(msg);
        player.spigot().sendMessage(new BaseComponent[]{yesComponent, new TextComponent(" "), noComponent});
    }

    /**
     * Slot marking for the set_slots task, where shopEditor.getCursor gives the marker stack. A
     * shift-click on a filled editor slot places the marker, a right-click on a slot holding it
     * clears it, and a click on an empty editor slot places it. Clicks in the player's own
     * inventory are cancelled.
     */
    @EventHandler
    public void onInventory(InventoryClickEvent event) {

        Player player = (Player) event.getWhoClicked();
        ShopEditor shopEditor = infiniteShops.getShopEditor();

        // Players without a task are ignored before the action wrapper is read.
        if (!shopEditor.hasTask(player)) return;

        ShopEditor.@Nullable ActionWrapper wrapper = infiniteShops.getShopEditor().getActionWrapper(player);

        if (wrapper != null && wrapper.action().equalsIgnoreCase("set_slots")) {
            ItemStack item = shopEditor.getCursor(player);
            if (event.getAction().equals(InventoryAction.SWAP_WITH_CURSOR)) {
                event.setResult(Event.Result.DENY);
            }

            // Filled and empty slots are handled apart: a filled slot reacts only to shift and
            // right clicks, while any click on an empty slot puts the marker there.
            if (event.getCurrentItem() != null && event.getCurrentItem().getType() != Material.AIR) {
                ClickType clickType = event.getClick();
                if (event.getClickedInventory() == null) {
                    return;
                }
                if (!(event.getClickedInventory().getHolder() instanceof ShopEditor)) {
                    event.setCancelled(true);
                    return;
                }
                if (clickType.isShiftClick()) {
                    event.setCurrentItem(item);
                }
                if (clickType.isRightClick()) {
                    if (event.getCurrentItem().isSimilar(item)) {
                        event.setCurrentItem(null);
                    }
                }
            } else {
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

    /**
     * Ends editor tasks that finish when the menu closes: the set_slots selection is stored,
     * drop-area items are added to the gamble shop, and the category display editor hands control
     * back.
     */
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
                // The chosen slots are read back from where the marker now sits. Stored slots that
                // still hold it come first, in their stored order, then every other marked slot in
                // index order; stored slot 5 with markers at 3 and 5 gives [5, 3]. One slot is
                // saved as an Integer, several as a list, none as null.
                ItemStack item = shopEditor.getCursor(player);
                ShopCategory.ShopItemWrapper shopItemWrapper = shopEditor.getShopItem(player);
                assert shopItemWrapper != null;
                Inventory inv = event.getInventory();
                List<Integer> slots = new ArrayList<>();
                if (shopItemWrapper.getSlot() != null) {
                    if (shopItemWrapper.getSlot() instanceof List) {
                        ((List<?>) shopItemWrapper.getSlot()).forEach(s -> {
                            // Entries may be stored as numbers or as strings, so each goes through
                            // String.valueOf before parsing.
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
                for (int i = 0; i < inv.getSize(); i++) {
                    if (inv.getItem(i) == null) continue;
                    if (!item.isSimilar(inv.getItem(i))) continue;

                    if (!slots.contains(i)) {
                        slots.add(i);
                    }
                }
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
                // The setup menu reopens 20 ticks, one second, after the close instead of inside
                // the close event.
                Bukkit.getScheduler().runTaskLater(infiniteShops, () -> shopEditor.setupItem(player, Objects.requireNonNull(shopEditor.getShopItem(player)), "edit"), 20L);
            }

            // Every non-empty drop slot becomes a new gamble item when the menu closes; without a
            // gamble shop for the player the task is just dropped.
            if (wrapper.action().equalsIgnoreCase("gamble_add_items")) {
                GambleShop gambleShop = infiniteShops.getManager(GambleLoad.class).getGambleShop(infiniteShops.getNbtUtils().getGambleShop(infiniteShops.getManager(GambleLoad.class).getGambleSign(player)));
                if (gambleShop == null) {
                    shopEditor.removeTask(player);
                    return;
                }
                Inventory inv = event.getInventory();
                List<Integer> slots = shopEditor.slots();

                for (Integer slot : slots) {
                    if (inv.getItem(slot) != null) {
                        gambleShop.addItem(new GambleItem(inv.getItem(slot)));
                    }
                }
                if (gambleShop.isComplete()) {
                    gambleShop.toFile();
                }
                shopEditor.removeTask(player);
            }

            if (wrapper.action().equalsIgnoreCase("category_display_editor")) {
                shopEditor.removeTask(player);
                // Reopened one tick later, since opening an inventory during its own close event
                // is not reliably applied.
                Bukkit.getScheduler().runTaskLater(infiniteShops, () -> shopEditor.openFromEditor(player), 1L);
            }
        }



    }

    /**
     * Drops during editor tasks: with set_slots the drop is cancelled, and with
     * player_shop_set_item the dropped item's material becomes the frame's price material while
     * the drop is cancelled so the item stays with the player.
     */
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
                event.setCancelled(true);
            }

            if (wrapper.action().equalsIgnoreCase("player_shop_set_item")) {
                event.setCancelled(true);
                PlayerShopItemFrame playerShopItemFrame = infiniteShops.getNbtUtils().getPlayerShopItemFrame(shopEditor.getFrame(player));
                assert playerShopItemFrame != null;
                assert playerShopItemFrame.getPrices() != null;

                playerShopItemFrame.getPrices().setMaterial(event.getItemDrop().getItemStack().getType());
                String msg = Message.MATERIAL_PRICE_SET.getMsg();
                // %material% becomes the lowercase name with spaces, so DIAMOND_SWORD is shown as
                // "diamond sword".
                if (msg.contains("%material%")) {
                    msg = msg.replace("%material%", event.getItemDrop().getItemStack().getType().toString().toLowerCase().replaceAll("_", " "));
                }
                infiniteShops.getNbtUtils().setPlayerShop(playerShopItemFrame, shopEditor.getFrame(player));
                sendMessage(player, msg);
                shopEditor.removeTask(player);
                shopEditor.setEcoType(player, false, "player_shop");
                infiniteShops.getPlayerLookEntity().notifyDestroy(playerShopItemFrame.getId());
            }
        }
    }

    /**
     * Applies a player's typed chat reply to their pending shop editor action.
     * Routes every chat line from a player who has a pending editor task to the matching handler. It
     * does this by matching the task's action string, either by prefix or exactly. A plain number
     * entered while a task is open is taken as editor input and never reaches the chat.
     */
    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        ShopEditor shopEditor = infiniteShops.getShopEditor();
        if(!shopEditor.hasTask(player)) return;
        ShopEditor.ActionWrapper wrapper = infiniteShops.getShopEditor().getActionWrapper(player);
        // The current item and category are read once; the display name and display lore cases
        // replace shopItemWrapper with getShopItem for selector tasks.
        ShopCategory.ShopItemWrapper shopItemWrapper = infiniteShops.getShopEditor().getShopItem(player);
        ShopCategory shopCategory = shopEditor.getFromCreator(player);
        if(wrapper != null) {
            String msg = event.getMessage();
            event.setCancelled(true);
            // The page is captured before any reset so menus reopened later return to it.
            int page = shopEditor.getMaterialPage(player);
            // Level for an enchantment chosen in the enchant menu, with the enchantment name taken
            // from the task the menu click stored. The level must be a whole number from 1 to
            // 32767, the largest short value, and addUnsafeEnchantment lets it pass the
            // enchantment's normal maximum. The menu then reopens on the captured page.
            if(wrapper.action().startsWith("toggle-gamble-enchant-") || wrapper.action().startsWith("toggle-enchant-")) {
                Enchantment enchantment = EnchantParser.getEnchant(wrapper.action().split("-")[wrapper.action().startsWith("toggle-gamble-") ? 3 : 2]);
                int i;
                try {
                    i = Integer.parseInt(msg);
                } catch (NumberFormatException e) {
                    sendError(player, "Invalid value!");
                    return;
                }
                if(i < 1) {
                    sendError(player, "Please enter a number greater than 1!");
                    return;
                }
                if(i > 32767) {
                    sendError(player, "This level is too higher and exceed the limit of enchants!");
                    return;
                }
                @Nullable GambleShop gambleShop = getGambleShop(player);
                ItemStack item = wrapper.action().startsWith("toggle-gamble-") ? gambleShop.getLastItemCreated().getItemStack(): shopItemWrapper.getItem();
                item.addUnsafeEnchantment(enchantment, i);
                shopEditor.removeTask(player);
                // A gamble item is rebuilt with its old chance and the task returns to
                // gamble_create_item so the creator stays the active screen.
                if(wrapper.action().startsWith("toggle-gamble-")) {
                    @Nullable Double chance = gambleShop.getLastItemCreated().getChance();
                    gambleShop.setLastItemCreated(new GambleItem(item, chance));
                    shopEditor.addTask(player, "gamble_create_item", -1);
                } else
                    shopItemWrapper.setItem(item);
                sendMessage(player, "&a&lSet enchant&f: Enchantment " + getEnchantment(enchantment) + " with a level of " + i + " has been added to your item!");
                sendRunnable(player, () -> shopEditor.setEnchant(player,
                        wrapper.action().contains("toggle-gamble-") ? gambleShop.getLastItemCreated().getItemStack() : item,
                        wrapper.action().contains("toggle-gamble-") ? "gamble" : wrapper.action().split("-")[3], page), null);
            }
            // Typed price for one list entry: "set_sell_list_value_2" gives the sell list and
            // position 2. The entry must exist with an EcoType; the price is parsed as a double,
            // rounded through Eval.round and written to that entry.
            if(wrapper.action().startsWith("set_sell_list_value_") || wrapper.action().startsWith("set_buy_list_value_")) {
                String[] split = wrapper.action().split("_");
                if(shopItemWrapper == null) return;
                if(shopItemWrapper.getPrices() == null) shopItemWrapper.setPrices(new ShopCategory.Prices());
                List<ShopCategory.Prices> prices = split[1].equalsIgnoreCase("sell") ? shopItemWrapper.getPrices().getSellList() : shopItemWrapper.getPrices().getBuyList();
                if(prices == null || prices.size() < Integer.parseInt(split[4])) {
                    sendRunnable(player, () -> shopEditor.setList(player, split[1], Integer.parseInt(split[4]), split.length > 5 ? "selector" : "editor"), null);
                    sendError(player, "Please set EcoType first!");
                    return;
                } else {
                    if(prices.get(Integer.parseInt(split[4]) -1).getEcoType() == null) {
                        sendRunnable(player, () -> shopEditor.setList(player, split[1], Integer.parseInt(split[4]), split.length > 5 ? "selector" : "editor"), null);
                        sendError(player, "Please set EcoType first!");
                        return;
                    }
                }
                double price;
                try {
                    price = Double.parseDouble(msg);
                } catch (NumberFormatException e) {
                    sendError(player, "This value is not a valid number (" + msg + ")");
                    return;
                }
                price = Eval.round(price);
                if(split[1].equalsIgnoreCase("sell")) {
                    prices.get(Integer.parseInt(split[4])-1).setSellPrice(price);
                    shopItemWrapper.getPrices().setSellList(prices);
                } else {
                    prices.get(Integer.parseInt(split[4])-1).setBuyPrice(price);
                    shopItemWrapper.getPrices().setBuyList(prices);
                }
                shopEditor.removeTask(player);
                sendMessage(player, "&a&lSet " + split[1].toLowerCase() + " price&f: You set " + split[1] + " price for " + split[1] + " list " + split[4] + " to " + price);
                sendRunnable(player, () -> shopEditor.setList(player, split[1], Integer.parseInt(split[4]), split.length > 5 ? "selector" : "editor"), null);
            }
            // With results, the picker reopens with "search_" dropped from the task, so
            // "search_actually_set_sell_list_material_2" reopens
            // "actually_set_sell_list_material_2" filtered by the upper-cased text. Without
            // results the task stays so the player can type again.
            if(wrapper.action().startsWith("search_actually_")) {
                if(!shopEditor.checkForMaterials(msg.toUpperCase())) {
                    sendError(player, "&fYour search has 0 valid results &7(&c" + msg +"&7)");
                    sendMessage(player, "&a&lSearch material&f: Please enter another id");
                    return;
                } else {
                    shopEditor.removeTask(player);
                    sendRunnable(player, () -> shopEditor.setMaterial(player, wrapper.action().replace("search_", ""), msg.toUpperCase(), 1), null);
                    shopEditor.setSearchMaterial(player, msg.toUpperCase());
                }
            }
            // Answer to the overwrite question from gamble_save_item: yes replaces index n of the
            // item list, no appends. The editor tag is removed from the stack first so stored
            // items carry no editor value.
            if(wrapper.action().startsWith("gamble_shop_item_id:")) {
                if(!msg.equalsIgnoreCase("yes") && !msg.equalsIgnoreCase("no")) {
                    sendMessage(player, "&a&lGamble save item&f: Invalid option, please type '&ayes&f' or '&6no&7'");
                    return;
                }
                GambleShop gambleShop = getGambleShop(player);
                if(msg.equalsIgnoreCase("yes")) {
                    int id = Integer.parseInt(wrapper.action().split(":")[1]);
                    GambleItem itemStack = gambleShop.getLastItemCreated();
                    infiniteShops.getNbtUtils().removeEditor(itemStack.getItemStack());
                    gambleShop.getItems().set(id, itemStack);
                    gambleShop.setLastItemCreated(null);
                    sendMessage(player, "&a&lGamble save item&f: Your last value was overwritten successfully!");
                } else {
                    GambleItem itemStack = gambleShop.getLastItemCreated();
                    infiniteShops.getNbtUtils().removeEditor(itemStack.getItemStack());
                    gambleShop.addItem(itemStack);
                    gambleShop.setLastItemCreated(null);
                    sendMessage(player, "&a&lGamble save item&f: Your item was added as a new itemstack!");
                }
                shopEditor.removeTask(player);
                sendRunnable(player, () -> shopEditor.loadGambleItems(player, 0), null);
            }
            // Filler search: on a hit the picker reopens with the slot from the task; with no hit
            // the task stays for another try.
            if(wrapper.action().startsWith("edit_main_menu_import_new_filler_search:")) {
                if(!shopEditor.checkForMaterials(msg.toUpperCase())) {
                    sendMessage(player, "&a&lSearch material&f: Your search has 0 valid results &7(&c" + msg +"&7)");
                    sendMessage(player, "&a&lSearch material&f: Please enter another id");
                    return;
                } else {
                    shopEditor.removeTask(player);
                    shopEditor.setSearchMaterial(player, msg.toUpperCase());
                    sendRunnable(player, () -> shopEditor.setMaterial(player, "edit_main_menu_import_new_filler_actually:" + wrapper.action().split(":")[1], msg.toUpperCase(), 1), null);
                    shopEditor.setSearchMaterial(player, msg.toUpperCase());
                }
            }
            // b is true when the text ends in neither l nor p in either case; only the EXP price
            // case uses it, to require a levels or points suffix.
            boolean b = !msg.endsWith("l") && !msg.endsWith("p") && !msg.endsWith("L") && !msg.endsWith("P");
            switch (wrapper.action()) {
                // Chance for the gamble item: "null" removes it, otherwise any number from 0.1 to
                // 100 inclusive is accepted. The creator reopens after 2 seconds with the task
                // reset to gamble_create_item.
                case "gamble_set_chance" -> {
                    @Nullable Double chance = null;
                    if(msg.equalsIgnoreCase("null")) {
                        getGambleShop(player).getLastItemCreated().setChance(null);
                        sendRunnable(player, () -> shopEditor.createGambleItem(player, getGambleShop(player).getLastItemCreated()), 2);
                        sendMessage(player, "&a&lGamble chance&f: You removed the chance for this item!");
                        shopEditor.addTask(player, "gamble_create_item", -1);
                        return;
                    }
                    try {
                        chance = Double.parseDouble(msg);
                    } catch (NumberFormatException e) {
                        sendMessage(player, "&4&lERROR&f: Invalid chance set! Please choose a value between 0.1 and 100.0");
                        return;
                    }
                    if(chance < 0.1 || chance > 100) {
                        sendMessage(player, "&4&lERROR&f: Invalid chance set! Please choose a value between 0.1 and 100.0");
                        return;
                    }
                    getGambleShop(player).getLastItemCreated().setChance(chance);
                    sendMessage(player, "&a&lGamble chance&f: &fYou set the chance for this item to " + chance);
                    sendRunnable(player, () -> shopEditor.createGambleItem(player, getGambleShop(player).getLastItemCreated()), 2);
                    shopEditor.addTask(player, "gamble_create_item", -1);
                }
                // The typed title goes to inventory.name and ShopInventory is rebuilt so the new
                // title is used.
                case "edit_main_menu_display" -> {
                    shopEditor.removeTask(player);
                    shopEditor.addTask(player, "edit_main_menu", -1);
                    sendMessage(player, "&a&lShop title&f: Shop title has been updated to: " + msg);
                    infiniteShops.getSettings().setSettings("inventory.name", msg);
                    infiniteShops.setShopInventory(new ShopInventory(infiniteShops));
                    sendRunnable(player, () -> shopEditor.openMainMenuEdit(player, page), null);
                }
                // Stock and reset time must be whole numbers of at least 1. The reset time is in
                // seconds and shown through Time.processTime in milliseconds, so 3600 is passed as
                // 3,600,000. While either value is missing the limited-stock menu reopens after 2
                // seconds; once both are set the setup menu opens with a deep copy taken now.
                case "set_limited_stock", "set_limited_stock_selector", "set_limited_stock_reset_time", "set_limited_stock_reset_time_selector" -> {
                    int amount;
                    try {
                        amount = Integer.parseInt(msg);
                    } catch (NumberFormatException e) {
                        sendError(player, "This number is invalid or lower than 1 (" + msg + ")");
                        return;
                    }
                    if(amount < 1) {
                        sendError(player, "This number is invalid or lower than 1 (" + msg + ")");
                        return;
                    }
                    shopEditor.removeTask(player);
                    if(wrapper.action().contains("reset_time"))
                        shopItemWrapper.setResetTime(amount);
                    else
                        shopItemWrapper.setDefaultStock(amount);
                    ShopCategory.ShopItemWrapper copy = shopItemWrapper.deepClone();
                    sendMessage(player, (wrapper.action().contains("reset_time") ? "&a&lSet limited stock reset time&f: Current reset time": "&a&lSet limited stock&f: Current stock") + " for " + (wrapper.action().endsWith("selector") ? "Shop Item Frame" : shopItemWrapper.getName()) + " has been set to " + (wrapper.action().contains("reset_time") ? Time.processTime(amount * 1000L) : msg));
                    if(shopItemWrapper.getDefaultStock() == null || shopItemWrapper.getResetTime() == null)
                        sendRunnable(player, () -> shopEditor.setLimitedStock(player, wrapper.action().endsWith("selector") ? "selector" : "editor"), 2);
                    else
                        sendRunnable(player, () -> shopEditor.setupItem(player, copy, wrapper.action().endsWith("selector") ? "selector" : "editor"), 2);
                }
                // Same flow as limited stock, for the sell limit, with a reopen delay of 5
                // seconds.
                case "set_limited_sell_amount", "set_limited_sell_amount_selector", "set_limited_sell_reset_time", "set_limited_sell_reset_time_selector" -> {
                    int amount;
                    try {
                        amount = Integer.parseInt(msg);
                    } catch (NumberFormatException e) {
                        sendError(player, "This number is invalid or lower than 1 (" + msg + ")");
                        return;
                    }
                    if(amount < 1) {
                        sendError(player, "This number is invalid or lower than 1 (" + msg + ")");
                        return;
                    }
                    shopEditor.removeTask(player);
                    if(wrapper.action().contains("reset_time"))
                        shopItemWrapper.setSellResetTime(amount);
                    else
                        shopItemWrapper.setDefaultSellStock(amount);
                    ShopCategory.ShopItemWrapper copy = shopItemWrapper.deepClone();
                    sendMessage(player, (wrapper.action().contains("reset_time") ? "&a&lSet limited sell reset time&f: Current sell reset time": "&a&lSet limited sell amount&f: Current sell stock") + " for " + (wrapper.action().endsWith("selector") ? "Shop Item Frame" : shopItemWrapper.getName()) + " has been set to " + (wrapper.action().contains("reset_time") ? Time.processTime(amount * 1000L) : msg));
                    if(shopItemWrapper.getSellStock() == null || shopItemWrapper.getSellResetTime() == null)
                        sendRunnable(player, () -> shopEditor.setLimitedSell(player, wrapper.action().endsWith("selector") ? "selector" : "editor"), 5);
                    else
                        sendRunnable(player, () -> shopEditor.setupItem(player, copy, wrapper.action().endsWith("selector") ? "selector" : "editor"), 5);
                }
                // Price for a player shop frame: an EcoType must be set and the price must be at
                // least 1. The stored value is rounded by Eval.round; the message shows it that
                // way for VAULT and with no decimals otherwise, so 12.7 is shown as 13. Part 3 of
                // the task, sell or buy, picks the field.
                case "player_shop_set_sell_price", "player_shop_set_buy_price" -> {
                    PlayerShopItemFrame playerShopItemFrame = infiniteShops.getNbtUtils().getPlayerShopItemFrame(shopEditor.getFrame(player));
                    assert playerShopItemFrame != null;
                    if(playerShopItemFrame.getPrices() == null || playerShopItemFrame.getPrices().getEcoType() == null) {
                        Message.sendMessage(player, Message.ECO_TYPE_REQUIRED);
                        return;
                    }
                    ShopCategory.Prices prices = playerShopItemFrame.getPrices();
                    double price;
                    try {
                        price = Double.parseDouble(msg);
                    } catch (NumberFormatException e) {
                        Message.sendMessage(player, Message.INVALID_NUMBER);
                        return;
                    }
                    if(price < 1) {
                        Message.sendMessage(player, Message.INVALID_NUMBER);
                        return;
                    }
                    shopEditor.removeTask(player);
                    if(wrapper.action().split("_")[3].equalsIgnoreCase("sell")) {
                        prices.setSellPrice(Eval.round(price));
                        String message = Message.SELL_PRICE_SET.getMsg();
                        if(message.contains("%price%"))
                            message = message.replace("%price%", prices.getEcoType() == EcoType.VAULT ? "" + Eval.round(price) : String.format("%.0f", price));
                        sendMessage(player, message);
                    } else {
                        prices.setBuyPrice(Eval.round(price));
                        String message = Message.BUY_PRICE_SET.getMsg();
                        if(message.contains("%price%"))
                            message = message.replace("%price%",  prices.getEcoType() == EcoType.VAULT ? "" + Eval.round(price) : String.format("%.0f", price));
                        sendMessage(player, message);
                    }
                    playerShopItemFrame.setPrices(prices);
                    infiniteShops.getNbtUtils().setPlayerShop(playerShopItemFrame, shopEditor.getFrame(player));
                    sendRunnable(player, () -> shopEditor.setEcoType(player, false, "player_shop"), null);
                    infiniteShops.getPlayerLookEntity().notifyDestroy(playerShopItemFrame.getId());
                }
                case "search_by_material" ->
                    sendRunnable(player, () -> shopEditor.loadSearch(player,null, null, msg.toUpperCase(), null, 0, "selector"), null);
                // An exact Material name is tried first; otherwise, when the fuzzy check finds
                // matches, getMaterial chooses one. AIR and no match are rejected with
                // INVALID_MATERIAL.
                case "search_by_material_getFrom" -> {
                    Material m;
                    try {
                        m = Material.valueOf(msg.toUpperCase());
                    } catch (IllegalArgumentException e) {
                        if(!shopEditor.checkForMaterials(msg.toUpperCase())) {
                            String message = Message.INVALID_MATERIAL.getMsg();
                            message = message.replace("%material%", msg);
                            sendMessage(player, message);
                            return;
                        } else
                            m = shopEditor.getMaterial(msg.toUpperCase());
                    }
                    if(m == null || m == Material.AIR) {
                        String message = Message.INVALID_MATERIAL.getMsg();
                        message = message.replace("%material%", msg);
                        sendMessage(player, message);
                        return;
                    }

                    Material finalM = m;
                    sendRunnable(player, () -> shopEditor.loadSearch(player, null, null, finalM.toString(), null, 0, "player_selector"), null);
                }
                case "search_by_name", "search_by_name_getFrom" ->
                    sendRunnable(player, () -> shopEditor.loadSearch(player,null, null, null, msg, 0, wrapper.action().contains("getFrom") ? "player_selector" : "selector"), null);
                // A new category id must have no spaces, only ASCII letters and digits, must not
                // be open in another editor and must not exist already.
                case "create_category" -> {
                    if(msg.contains(" ")) {
                        sendError(player, "Shop category id can't contains any spaces!");
                        return;
                    }
                    if(isInvalidId(msg)) {
                        sendError(player, "Shop category can't contains special chars!");
                        return;
                    }
                    if(isInPlayerEditor(msg)) {
                        sendError(player, "Already someone is creating this category, please try another id!");
                        return;
                    }
                    if(infiniteShops.getShopInventory().getShopCategory(msg) != null) {
                        sendError(player, "This shop category already exists, please use EDIT!");
                        return;
                    }
                    shopEditor.removeTask(player);
                    sendMessage(player, "&a&lCreate category&f: Category created successfully!");
                    sendRunnable(player, () -> shopEditor.addShopCategoryCreator(player, msg), null);
                }
                case "set_name" -> {
                    if(!shopEditor.hasShopCategory(player)) return;
                    shopEditor.removeTask(player);
                    shopCategory.setName(msg);
                    sendMessage(player, "&a&lCategory set name&f: You set " + shopCategory.getId() + "'s shop category name to " + msg);
                    sendRunnable(player, () -> shopEditor.addShopCategoryCreator(player, msg), null);
                }
                // The replacer's display name is set through its meta; a missing replacer, or a
                // material without meta, sends the player back to the replacer editor after 5
                // seconds.
                case "set_replacer_name" -> {
                    shopEditor.removeTask(player);
                    @Nullable ItemStack item = shopCategory.getReplacer();
                    if(item == null) {
                        sendError(player, "Please set a material first!");
                        shopEditor.removeTask(player);
                        sendRunnable(player, () -> shopEditor.loadReplacerEditor(player), 5);
                        return;
                    }
                    if(item.getItemMeta() == null) {
                        shopEditor.removeTask(player);
                        sendError(player, "This material type doesn't accept a display_name!");
                        sendRunnable(player, () -> shopEditor.loadReplacerEditor(player), 5);
                        return;
                    }
                    ItemMeta meta = item.getItemMeta();
                    meta.setDisplayName(ColorUtils.format(msg));
                    item.setItemMeta(meta);
                    shopCategory.setReplacer(item);
                    sendMessage(player, "&a&lSet replacer name&f: Name for this replacer set successfully to " + msg);
                    shopEditor.removeTask(player);
                    sendRunnable(player, () -> shopEditor.loadReplacerEditor(player), null);
                }
                // A material search with results opens the picker whose clicks set the material of
                // the field being edited. The sell and buy searches map by swapping the prefix, so
                // "search_sell_material_selector" becomes "set_sell_material_selector"; the others
                // map through the table. The stored page is dropped before the picker opens at
                // page 1.
                case "search_category", "search_replacer", "search_display_material", "search_display_material_selector", "search_item_material", "search_item_material_selector", "search_sell_material", "search_buy_material", "search_sell_material_selector", "search_buy_material_selector", "search_build_display" -> {
                    if(!shopEditor.checkForMaterials(msg.toUpperCase())) {
                        sendMessage(player, "&a&lSearch material&f: Your search has 0 valid results &7(&c" + msg +"&7)");
                        sendMessage(player, "&a&lSearch material&f: Please enter another id");
                        return;
                    }
                    shopEditor.removeMaterialPage(player);
                    String a;
                    switch (wrapper.action()) {
                        case "search_category" -> a = "set_category_material";
                        case "search_replacer" -> a = "set_replacer_material_item";
                        case "search_display_material" -> a = "set_display_material_item";
                        case "search_display_material_selector" -> a = "set_display_selector_item";
                        case "search_item_material" -> a = "set_item_material_item";
                        case "search_build_display" -> a = "set_display_material_display_build_item";
                        case "search_item_material_selector" -> a = "set_item_material_item_selector";
                        case "search_sell_material", "search_buy_material", "search_sell_material_selector", "search_buy_material_selector"  -> a = wrapper.action().replace("search_", "set_");
                        default -> throw new IllegalStateException("Unexpected value: " + wrapper.action());
                    }
                    shopEditor.removeTask(player);
                    shopEditor.setSearchMaterial(player, msg.toUpperCase());
                    sendRunnable(player, () -> shopEditor.setMaterial(player, a, msg.toUpperCase(), 1), null);
                    shopEditor.setSearchMaterial(player, msg.toUpperCase());
                }
                // handleLoreEdit gets a copy of the category lore; the setter writes each change
                // to the category, and both confirm and cancel return to the creator.
                case "set_lore" -> {
                    List<String> categoryLore = new ArrayList<>();
                    if(shopCategory.getLore() != null) {
                        categoryLore.addAll(shopCategory.getLore());
                    }
                    handleLoreEdit(player, msg, categoryLore,
                            shopCategory::setLore,
                            () -> shopEditor.addShopCategoryCreator(player, shopCategory.getId()),
                            () ->  shopEditor.addShopCategoryCreator(player, shopCategory.getId()));
                }
                // Replacer lore edits go through the replacer's meta; each change rewrites the
                // meta and stores the replacer again.
                case "set_replacer_lore" -> {
                    ItemStack item = shopCategory.getReplacer();
                    if(item == null) {
                        sendError(player, "Please set a material first!");
                        shopEditor.removeTask(player);
                        sendRunnable(player, () -> shopEditor.loadReplacerEditor(player), 5);
                        return;
                    }
                    if(item.getItemMeta() == null) {
                        shopEditor.removeTask(player);
                        sendError(player, "This material type doesn't accept a lore!");
                        sendRunnable(player, () -> shopEditor.loadReplacerEditor(player), 5);
                        return;
                    }
                    ItemMeta meta = item.getItemMeta();
                    List<String> categoryLore = new ArrayList<>();
                    if(meta.getLore() != null) {
                        categoryLore.addAll(meta.getLore());
                    }
                    handleLoreEdit(player, msg, categoryLore,
                            lore -> {
                                meta.setLore(lore);
                                item.setItemMeta(meta);
                                shopCategory.setReplacer(item);
                            },
                            () -> shopEditor.loadReplacerEditor(player),
                            () -> shopEditor.loadReplacerEditor(player));

                }
                // Permission nodes must contain at least one '.'.
                case "set_permission" -> {
                    if(!msg.contains(".")) {
                        sendError(player, "Invalid permission, permissions must contains at least 1 '.'");
                        return;
                    }
                    shopEditor.removeTask(player);
                    shopCategory.setPermission(msg);
                    sendRunnable(player, () -> shopEditor.addShopCategoryCreator(player, shopCategory.getId()), null);
                }
                // The id must be new in the category; the display form opens the display setup and
                // the plain form the item setup.
                case "create_item", "create_display_item" -> {
                    if(shopCategory.getByName(msg) != null) {
                        sendError(player, "An item with this id already exists in this shop category, please try another id!");
                        return;
                    }
                    ShopCategory.ShopItemWrapper sIW = new ShopCategory.ShopItemWrapper(msg, null, null);
                    shopEditor.addShopItem(player, sIW);
                    shopEditor.removeTask(player);
                    if(wrapper.action().contains("display")) {
                        sendMessage(player, "&a&lCreate filler/button&f: An item with " + msg + " id has been created");
                        sendRunnable(player, () -> shopEditor.setupDisplayItem(player, sIW), null);
                    } else {
                        sendMessage(player, "&a&lCreate item&f: An item with " + msg + " id has been created");
                        sendRunnable(player, () -> shopEditor.setupItem(player, sIW, "edit"), null);
                    }

                }
                // Selector tasks edit the player's current shop item. A display item is built when
                // missing before the name is applied; when one exists the name is set and the
                // display rebuilt.
                case "set_display_name", "set_display_name_selector", "set_display_name_display_build" -> {
                    if(wrapper.action().contains("selector")) shopItemWrapper = shopEditor.getShopItem(player);
                    if(shopItemWrapper == null) return;
                    if(shopItemWrapper.getMaterial() == null) {
                        sendError(player, "Please set a material first!");
                        return;
                    }
                    if(shopItemWrapper.getDisplayItem() == null) {
                        shopItemWrapper.buildDisplayItem();
                        if(shopItemWrapper.getDisplayItem().getItemMeta() == null) {
                            sendError(player, "This item doesn't have an ItemMeta!");
                        } else {
                            shopItemWrapper.setDisplayName(ColorUtils.format(msg));
                            sendMessage(player, "&a&lSet display name&f: You set this display item name value: " + msg);
                        }
                    } else {
                        if(shopItemWrapper.getDisplayItem().getItemMeta() == null) {
                            sendError(player, "This item doesn't have an ItemMeta!");
                        } else {
                            shopItemWrapper.setDisplayName(ColorUtils.format(msg));
                            shopItemWrapper.buildDisplayItem();
                            sendMessage(player, "&a&lSet display name&f: You set this display item name value: " + msg);
                        }
                    }
                    shopEditor.removeTask(player);
                    sendRunnable(player, () -> shopEditor.loadDisplayCreator(player, wrapper.action().contains("selector") ? "selector" : wrapper.action().contains("display_build") ? "display_build" : "edit" ), null);
                }
                // Display lore edits change the display stack's meta and set that stack on a deep
                // copy of the wrapper taken before editing.
                case "set_display_lore", "set_display_lore_selector", "set_display_lore_display_build" -> {
                    if(wrapper.action().contains("selector")) shopItemWrapper = shopEditor.getShopItem(player);
                    assert shopItemWrapper != null;
                    ItemStack item = shopItemWrapper.getDisplayItem();
                    boolean display = wrapper.action().contains("display_build");
                    if(item == null) {
                        sendError(player, "Please set a material first!");
                        shopEditor.removeTask(player);
                        sendRunnable(player, () -> shopEditor.loadDisplayCreator(player, wrapper.action().contains("selector") ? "selector" : display ? "display_build" : "edit" ), 5);
                        return;
                    }
                    if(item.getItemMeta() == null) {
                        shopEditor.removeTask(player);
                        sendError(player, "This material type doesn't accept a display_name!");
                        sendRunnable(player, () -> shopEditor.loadDisplayCreator(player, wrapper.action().contains("selector") ? "selector" : display ? "display_build" : "edit"), 5);
                        return;
                    }
                    ItemMeta meta = item.getItemMeta();
                    List<String> categoryLore = new ArrayList<>();
                    if(meta.getLore() != null) {
                        categoryLore.addAll(meta.getLore());
                    }
                    ShopCategory.ShopItemWrapper copy = shopItemWrapper.deepClone();
                    handleLoreEdit(player, msg, categoryLore,
                            lore -> {
                                meta.setLore(lore);
                                item.setItemMeta(meta);
                                copy.setDisplayItem(item);
                            },
                            () -> shopEditor.loadDisplayCreator(player, wrapper.action().contains("selector") ? "selector" : display ? "display_build" : "edit"),
                            () -> shopEditor.loadDisplayCreator(player, wrapper.action().contains("selector") ? "selector" : display ? "display_build" : "edit"));
                }
                case "set_item_lore", "set_item_lore_selector" -> {
                    handleEditLore(player, msg, shopItemWrapper, wrapper.action().contains("selector") ? "selector" : "edit");
                }
                // Amount from 1 to 64 for the display or the item, chosen by whether the task
                // contains "display". The matching material or item must exist first, and a
                // display item is built when missing so there is a stack to change.
                case "set_display_amount", "set_display_amount_selector", "set_item_amount", "set_item_amount_selector", "set_display_amount_display_build" -> {
                    boolean a = wrapper.action().contains("display_build");
                    if(shopItemWrapper == null) return;
                    if(wrapper.action().contains("display")) {
                        if(shopItemWrapper.getMaterial() == null) {
                            sendError(player, "Please set a material first!");
                            sendRunnable(player, () -> shopEditor.loadDisplayCreator(player,  wrapper.action().contains("selector") ? "selector" : a ? "display_build" : "edit"), null);
                            return;
                        }
                    } else {
                        if(shopItemWrapper.getItem() == null) {
                            sendError(player, "Please set a material first!");
                            sendRunnable(player, () -> shopEditor.createItem(player, wrapper.action().contains("selector") ? "selector" : a ? "display_build" : "edit"), null);
                            return;
                        }
                    }
                    if(shopItemWrapper.getDisplayItem() == null) {
                        shopItemWrapper.buildDisplayItem();
                    }
                    ItemStack display = wrapper.action().contains("display")? shopItemWrapper.getDisplayItem() : shopItemWrapper.getItem();
                    int amount;
                    try {
                        amount = Integer.parseInt(msg);
                    } catch (NumberFormatException e) {
                        sendError(player, msg + " isn't a valid number");
                        return;
                    }
                    if(amount < 1 || amount > 64) {
                        sendError(player, "Please set an amount between 1 and 64!");
                        return;
                    }
                    shopEditor.removeTask(player);
                    display.setAmount(amount);
                    if(wrapper.action().contains("display")) {
                        shopItemWrapper.setDisplayItem(display);
                    } else {
                        shopItemWrapper.setItem(display);
                    }
                    sendMessage(player, "&a&lSet amount&f: Your amount has been set to " + amount);
                    sendRunnable(player, () -> {
                        if(wrapper.action().contains("display")) {
                            shopEditor.loadDisplayCreator(player,  wrapper.action().contains("selector") ? "selector" : a ? "display_build" : "edit");
                        } else
                            sendRunnable(player, () -> shopEditor.createItem(player, wrapper.action().contains("selector") ? "selector" : a ? "display_build" : "edit"), null);
                    }, null);
                }
                // The item name goes into the item's meta with colour codes translated; the
                // creator reopens only for ITEM types.
                case "set_item_name", "set_item_name_selector" -> {
                    if(shopItemWrapper == null) return;
                    shopEditor.removeTask(player);
                    ItemType itemType = shopItemWrapper.getItemType();
                    if(shopItemWrapper.getItem() == null) {
                        if(itemType == ItemType.ITEM) {
                            sendError(player, "Please set a material first!");
                            sendRunnable(player, () -> shopEditor.createItem(player, wrapper.action().contains("selector") ? "selector" : "edit"), null);
                        }
                        return;
                    }
                    ItemStack item = shopItemWrapper.getItem();
                    if(item.getItemMeta() == null) {
                        sendError(player, "This item doesn't accept an ItemMeta, please set another material or leave it blank!");
                        if(itemType == ItemType.ITEM) {
                            sendRunnable(player, () -> shopEditor.createItem(player, wrapper.action().contains("selector") ? "selector" : "edit"), null);
                        }
                        return;
                    }
                    ItemMeta meta = item.getItemMeta();
                    meta.setDisplayName(ColorUtils.format(msg));
                    item.setItemMeta(meta);
                    shopItemWrapper.setItem(item);
                    sendMessage(player, "&a&lSet name: &fName for your item has been set to " + msg);
                    if(itemType == ItemType.ITEM) {
                        sendRunnable(player, () -> shopEditor.createItem(player, wrapper.action().contains("selector") ? "selector" : "edit"), null);
                    }
                }
                // Parses a typed sell or buy price according to the item's EcoType and returns to
                // the price editor. The message template keeps %price% and %ecoType% tokens that
                // replacer fills from the config.
                case "set_sell_price", "set_buy_price", "set_sell_price_selector", "set_buy_price_selector" -> {
                    boolean l = wrapper.action().contains("selector");
                    if(shopItemWrapper == null) return;
                    ShopCategory.Prices price = shopItemWrapper.getPrices();
                    if(price == null) return;
                    if(price.getEcoType() == null) return;
                    String message = "&a&lSet " + (wrapper.action().startsWith("set_sell_price") ? "sell" : "buy") + " price&f: %price%%ecoType% has set as " + (wrapper.action().startsWith("set_sell_price") ? "sell" : "buy") + " price for " + (l ? "ShopItemFrame" : shopItemWrapper.getName());
                    double p;
                    switch (price.getEcoType()) {
                        // VAULT accepts decimals, rounded through Eval.round before storing.
                        case VAULT -> {
                            try {
                                p = Double.parseDouble(msg);
                            } catch (NumberFormatException e) {
                                sendError(player, "This value is an invalid double!");
                                return;
                            }
                            double pri = Eval.round(p);
                            if(wrapper.action().startsWith("set_sell_price")) {
                                price.setSellPrice(pri);
                            } else {
                                price.setBuyPrice(pri);
                            }
                            shopEditor.removeTask(player);
                            shopItemWrapper.setPrices(price);
                            message = message.replace("%price%", "" + pri);
                            sendMessage(player, replacer(message, EcoType.VAULT));
                            sendRunnable(player, () -> shopEditor.setEcoType(player, false, l ? "selector" : "edit"), null);
                        }
                        // EXP needs a number followed by l for levels or p for points: "30l"
                        // stores 30 and marks levels, "150p" stores 150 as points. The suffix adds
                        // %L% or %P% after %ecoType% so the config can label the unit. A bare "l"
                        // leaves nothing to parse and is rejected.
                        case EXP -> {
                            if(b) {
                                sendError(player, "Please specify if it's levels or points, by adding l or p at the final");
                                return;
                            }
                            String last = String.valueOf(msg.charAt(msg.length()-1));
                            int exp;
                            try {
                                exp = Integer.parseInt(msg.substring(0, msg.length() -1));
                            } catch (NumberFormatException e) {
                                sendError(player, "This value is not a valid number!");
                                return;
                            }
                            if(wrapper.action().startsWith("set_sell_price")) {
                                price.setSellPrice((double) exp);
                            } else {
                                price.setBuyPrice((double) exp);
                            }
                            shopItemWrapper.setLevel(last.equalsIgnoreCase("L") || last.equalsIgnoreCase("l"));
                            message = message.replace("%ecoType%", !last.equalsIgnoreCase("L") && !last.equalsIgnoreCase("l") ? "%ecoType%%P%" : "%ecoType%%L%");
                            message = message.replace("%price%", "" + exp);
                            shopEditor.removeTask(player);
                            sendMessage(player, replacer(message, EcoType.EXP));
                            sendRunnable(player, () -> shopEditor.setEcoType(player,false, l ? "selector" : "edit"), null);
                        }
                        // These types take whole numbers only, stored as doubles.
                        case TOKENENCHANT, PLAYERPOINTS, CUSTOM -> {
                            int amount;
                            try {
                                amount = Integer.parseInt(msg);
                            } catch (NumberFormatException e) {
                                sendError(player, "This value is not a valid number!");
                                return;
                            }
                            if(wrapper.action().startsWith("set_sell_price")) {
                                price.setSellPrice((double) amount);
                            } else {
                                price.setBuyPrice((double) amount);
                            }
                            shopEditor.removeTask(player);
                            message = message.replace("%price%", "" + amount);
                            sendMessage(player, replacer(message, price.getEcoType()));
                            sendRunnable(player, () -> shopEditor.setEcoType(player, false, l ? "selector" : "edit"), null);
                        }
                        // ITEM prices are item counts; when no material is set yet, the material
                        // picker for the matching side opens after the price.
                        case ITEM -> {
                            int amount;
                            try {
                                amount = Integer.parseInt(msg);
                            } catch (NumberFormatException e) {
                                sendError(player, "This value is not a valid number!");
                                return;
                            }
                            if(wrapper.action().startsWith("set_sell_price")) {
                                price.setSellPrice((double) amount);
                            } else {
                                price.setBuyPrice((double) amount);
                            }
                            shopEditor.removeTask(player);
                            message = message.replace("%price%", "" + amount);
                            sendMessage(player, replacer(message, EcoType.ITEM));
                            sendRunnable(player, () -> shopEditor.setEcoType(player, false, "edit"), null);
                            if(shopItemWrapper.getPrices().getMaterial() == null) {
                                sendMessage(player, "&a&lSet " + (wrapper.action().startsWith("set_sell_price") ? "sell" : "buy") + " price&f: Please select a material, or search one");
                                sendRunnable(player, () -> shopEditor.setMaterial(player, "set_"+ (wrapper.action().startsWith("set_sell_price") ? "sell" : "buy")+ "_material" + (l ? "_selector" : ""), null, 1), null);
                            }

                        }
                    }
                }
                // Selector tasks edit the player's current shop item.
                case "set_commands", "set_commands_selector" -> handleCommands(player, wrapper.action().contains("selector") ? shopEditor.getShopItem(player) : shopItemWrapper, msg, wrapper.action().contains("selector") ? "selector" : "edit");
                // The enchantment level must be at least 1; the setup reopens with a deep copy
                // taken after the change.
                case "set_enchantment_level", "set_enchantment_level_selector" -> {
                    int i;
                    try {
                        i = Integer.parseInt(msg);
                    } catch (NumberFormatException e) {
                        sendError(player, "This value is an invalid level (&c" + msg + "&f)");
                        return;
                    }
                    if(i < 1) {
                        sendError(player, "Please set a value greater than 1!");
                        return;
                    }
                    shopEditor.removeTask(player);
                    shopItemWrapper.setEnchantLevel(i);
                    ShopCategory.ShopItemWrapper copy = shopItemWrapper.deepClone();
                    sendMessage(player, "&a&lSet enchantment level&f: Level for enchantment " + getEnchantment(shopItemWrapper.getEnchantment()) + " set to " + i);
                    sendRunnable(player, () -> shopEditor.setupItem(player, copy, wrapper.action().contains("selector") ? "selector" : "edit"), null);
                }
                // Stores the typed text as the button value and reopens the display or item setup
                // from a deep copy.
                case "set_button_value", "set_display_button_value" -> {
                    if(shopItemWrapper == null) return;
                    shopItemWrapper.setButtonValue(msg);
                    shopEditor.removeTask(player);
                    ShopCategory.ShopItemWrapper copy = shopItemWrapper.deepClone();
                    sendMessage(player, "&a&lSet button value&f: Button value for item shop " + shopItemWrapper.getName() +" has been set to: " + msg);
                    sendRunnable(player, () -> {
                        if(wrapper.action().contains("display_button_value")) {
                            shopEditor.setupDisplayItem(player, copy);
                        } else {
                            shopEditor.setupItem(player, copy, "edit");
                        }
                    }, null);
                }
                // Reply to the container import. "cancel" reports how many imported items remain
                // pending; text containing "%confirm%" moves them into the category and "%delete%"
                // discards them, both sent by the buttons from onInteract. Any reply ends the task
                // and reopens the item list.
                case "import_items" -> {
                    if(msg.equalsIgnoreCase("cancel")) {
                        sendMessage(player, "&c&lImport items&f: You cancelled the items importer!");
                        if(shopEditor.getItems(player) != 0)
                            sendMessage(player, "&c&lImport items&f: You still have &c" + shopEditor.getItems(player) + "&f imported items, to delete them, press the &cdelete &fbutton!");
                    }
                    if(msg.contains("%confirm%")) {
                        sendMessage(player, "&a&lImport items&f: Successfully imported " + shopEditor.getItems(player) + " items!");
                        shopEditor.transferItems(player);
                    }
                    if(msg.contains("%delete%")) {
                        sendMessage(player, "&c&lImport items&f: You cancelled your import!");
                        shopEditor.removeShopWrapper(player);
                    }
                    sendRunnable(player, () -> shopEditor.loadItemCreator(player, 1,"edit"), null);
                    shopEditor.removeTask(player);
                }
                // Material search for the gamble item; the task returns to gamble_create_item
                // while the picker is open.
                case "gamble_search_material" -> {
                    if(!shopEditor.checkForMaterials(msg.toUpperCase())) {
                        sendMessage(player, "&a&lSearch material&f: Your search has 0 valid materials, please try again!");
                        return;
                    }
                    sendRunnable(player, () -> shopEditor.setMaterial(player, "gamble_material", msg.toUpperCase(), 1), null);
                    shopEditor.removeTask(player);
                    shopEditor.addTask(player, "gamble_create_item", -1);
                }
                // Sets the gamble item's display name and rebuilds the GambleItem with its chance
                // kept.
                case "gamble_set_name" -> {
                    GambleShop gambleShop = getGambleShop(player);
                    ItemStack item = gambleShop.getLastItemCreated().getItemStack();
                    if(item.getItemMeta() == null) {
                        shopEditor.removeTask(player);
                        sendError(player, "This material type doesn't accept a display_name!");
                        sendRunnable(player, () -> shopEditor.createGambleItem(player, gambleShop.getLastItemCreated()), 5);
                        shopEditor.addTask(player, "gamble_create_item", -1);
                        return;
                    }
                    ItemMeta meta = item.getItemMeta();
                    meta.setDisplayName(ColorUtils.format(msg));
                    item.setItemMeta(meta);
                    gambleShop.setLastItemCreated(new GambleItem(item, gambleShop.getLastItemCreated().getChance()));
                    sendMessage(player, "&a&lGamble set display name&f: You set your item display's name to " + msg);
                    shopEditor.removeTask(player);
                    sendRunnable(player, () -> shopEditor.createGambleItem(player, gambleShop.getLastItemCreated()), null);
                    shopEditor.addTask(player, "gamble_create_item", -1);
                }
                // Gamble lore starts from a copy of the current lore; an empty result clears the
                // lore to null.
                case "gamble_set_lore" -> {
                    GambleShop gambleShop = getGambleShop(player);
                    handleLoreEdit(player, msg,
                            gambleShop.getLastItemCreated().getItemStack().hasItemMeta() && gambleShop.getLastItemCreated().getItemStack().getItemMeta().hasLore() ?
                                    new ArrayList<>(gambleShop.getLastItemCreated().getItemStack().getItemMeta().getLore()) : new ArrayList<>(),
                            newLore -> {
                                GambleItem gambleItem = gambleShop.getLastItemCreated();
                                ItemStack item = gambleItem.getItemStack();
                                ItemMeta meta = item.getItemMeta();
                                meta.setLore(newLore == null || newLore.isEmpty() ? null : newLore);
                                item.setItemMeta(meta);
                                GambleItem newItem = new GambleItem(item, gambleItem.getChance());
                                gambleShop.setLastItemCreated(newItem);
                            },
                            () -> reopenGambleEditor(player, gambleShop),
                            () -> reopenGambleEditor(player, gambleShop)
                            );
                }
                // Sets the stack amount of the gamble item to the typed whole number.
                case "gamble_set_amount" -> {
                    int amount;
                    try {
                        amount = Integer.parseInt(msg);
                    } catch (NumberFormatException e) {
                        sendError(player, "This value is not a valid number &7(&c" + msg + "&7)");
                        return;
                    }
                    GambleShop gambleShop = getGambleShop(player);
                    GambleItem gambleItem = gambleShop.getLastItemCreated();
                    ItemStack item = gambleItem.getItemStack();
                    item.setAmount(amount);
                    sendMessage(player, "&a&lGamble item set amount&f: Amount for this item has been set to " + amount);
                    gambleShop.setLastItemCreated(gambleItem);
                    shopEditor.removeTask(player);
                    sendRunnable(player, () -> shopEditor.createGambleItem(player, gambleShop.getLastItemCreated()), null);
                    shopEditor.addTask(player, "gamble_create_item", -1);
                }
                // Typed confirm or cancel for a gamble item deletion. An item tagged
                // "gamble_shop_item_id:<n>" is removed from index n on confirm. On cancel a tagged
                // item returns to the list and an untagged one to the creator.
                case "gamble_delete_confirm" -> {
                    if(!msg.equalsIgnoreCase("confirm") && !msg.equalsIgnoreCase("cancel")) {
                        sendError(player, "Please choose '&cconfirm&f' or '&acancel&f'");
                        return;
                    }
                    GambleShop gambleShop = getGambleShop(player);
                    ItemStack itemStack = gambleShop.getLastItemCreated().getItemStack();
                    @Nullable String action = infiniteShops.getNbtUtils().getEditorValue(itemStack);
                    if(msg.equalsIgnoreCase("confirm")) {
                        if(action != null) {
                            int id = Integer.parseInt(action.split(":")[1]);
                            gambleShop.getItems().remove(id);
                        }
                        gambleShop.setLastItemCreated(null);
                        shopEditor.removeTask(player);
                        sendRunnable(player, () -> shopEditor.loadGambleItems(player, 0), null);
                        sendMessage(player, "&c&lGamble delete item&f: You deleted your current item!");

                    } else {
                        if(action != null) {
                            sendRunnable(player, () -> shopEditor.loadGambleItems(player, 0), null);
                        } else {
                            shopEditor.removeTask(player);
                            shopEditor.addTask(player, "gamble_create_item", -1);
                            sendRunnable(player, () -> shopEditor.createGambleItem(player, gambleShop.getLastItemCreated()), null);
                        }
                        sendMessage(player, "&a&lGamble delete item&f: You cancelled the deletion of the current item!");
                    }
                }
                // The gamble price must be zero or more; it is rounded, saved when the shop is
                // complete, and the settings menu reopens on the main thread.
                case "gamble_set_price" -> {
                    double price;
                    try {
                        price = Double.parseDouble(msg);
                    } catch (NumberFormatException e) {
                        sendError(player, "Invalid price found, please add a value as #.##");
                        return;
                    }
                    if(price < 0) {
                        sendError(player, "Price can't be negative!");
                        return;
                    }
                    GambleShop gambleShop = getGambleShop(player);
                    price = Eval.round(price);
                    gambleShop.setBuyPrice(price);
                    shopEditor.removeTask(player);
                    sendMessage(player,"&a&lGamble set price&f: You set a price for this gamble shop of " + price);
                    if(gambleShop.isComplete()) {
                        gambleShop.toFile();
                    }
                    Bukkit.getScheduler().runTask(infiniteShops, () -> shopEditor.loadGambleInventorySettings(player));
                }
                // On confirm the removal runs on the main thread. The shop id is read from the
                // sign's NBT before that tag is removed, then the shop, the sign tag, its lines
                // and the player's sign link are removed in turn.
                case "remove_gamble_shop"  -> {
                    if(!msg.equalsIgnoreCase("confirm") && !msg.equalsIgnoreCase("cancel")) {
                        sendError(player, "Invalid action, please write '&cconfirm&f' or '&acancel&f'!");
                        return;
                    }
                    if(msg.equalsIgnoreCase("cancel")) {
                        shopEditor.removeTask(player);
                        sendMessage(player, "&a&lRemove gamble shop&f: You cancelled the remove task!");
                        return;
                    }
                    shopEditor.removeTask(player);
                    sendMessage(player,"&c&lRemove gamble shop&f: You removed this gamble shop!");
                    Bukkit.getScheduler().runTask(infiniteShops, () -> {
                        String id = infiniteShops.getNbtUtils().getGambleShop(infiniteShops.getManager(GambleLoad.class).getGambleSign(player));
                        infiniteShops.getManager(GambleLoad.class).removeGambleShop(id);
                        infiniteShops.getNbtUtils().removeGamble(infiniteShops.getManager(GambleLoad.class).getGambleSign(player));
                        infiniteShops.getManager(GambleLoad.class).removeLines(id);
                        infiniteShops.getManager(GambleLoad.class).removeGambleSign(player);
                    });
                }
                // Dynamic sell change: a '%' anywhere marks a percentage and is stripped; text
                // with '.' parses as a double, otherwise as an int. Zero removes the setting; "5%"
                // stores "5%", and a decimal value is stored rounded through Eval.round.
                case "set_dynamic_on_sell", "set_dynamic_on_sell_selector" -> {
                    String v = msg;
                    boolean isPercentage = v.contains("%");
                    v = v.replace("%", "");
                    Object price;
                    try {
                        if(v.contains(".")) price = Double.parseDouble(v);
                        else price = Integer.parseInt(v);
                    } catch (NumberFormatException e) {
                        sendError(player, "Invalid value, please set a value equal or greater than 0!");
                        return;
                    }
                    shopEditor.removeTask(player);
                    if((v.contains(".") ? Double.parseDouble(price.toString()) : Integer.parseInt(price.toString())) == 0) {
                        sendMessage(player,"&a&lSet dynamic pricing sell&f: Dynamic price for sell removed for the current item!");
                        shopItemWrapper.setDynamicPricingSell(null);
                    } else {
                        String value = (v.contains(".") ? Eval.round(Double.parseDouble(price.toString())) : price.toString()) +
                                "" + (isPercentage ? "%" : "");
                        sendMessage(player,"&a&lSet dynamic pricing sell&f: Dynamic price sell has been set to " + value);
                        shopItemWrapper.setDynamicPricingSell(value);
                    }
                    sendRunnable(player, () -> shopEditor.loadDynamicPricingCreator(player, wrapper.action().contains("selector") ? "selector" : "edit"), null);
                }
                // Same parsing as the dynamic sell change, for buying.
                case "set_dynamic_on_buy", "set_dynamic_on_buy_selector" -> {
                    String v = msg;
                    boolean isPercentage = v.contains("%");
                    v = v.replace("%", "");
                    Object price;
                    try {
                        if(v.contains(".")) price = Double.parseDouble(v);
                        else price = Integer.parseInt(v);
                    } catch (NumberFormatException e) {
                        sendError(player, "Invalid value, please set a value equal or greater than 0!");
                        return;
                    }
                    shopEditor.removeTask(player);
                    if((v.contains(".") ? Double.parseDouble(price.toString()) : Integer.parseInt(price.toString())) == 0) {
                        sendMessage(player,"&a&lSet dynamic pricing buy&f: Dynamic price for buy removed for the current item!");
                        shopItemWrapper.setDynamicPricingBuy(null);
                    } else {
                        String value = (v.contains(".") ? Eval.round(Double.parseDouble(price.toString())) : price.toString()) +
                                "" + (isPercentage ? "%" : "");
                        sendMessage(player,"&a&lSet dynamic pricing buy&f: Dynamic price buy has been set to " + value);
                        shopItemWrapper.setDynamicPricingBuy(value);
                    }
                    sendRunnable(player, () -> shopEditor.loadDynamicPricingCreator(player, wrapper.action().contains("selector") ? "selector" : "edit"), null);
                }
            }
        }
    }

    /**
     * Tells whether another editor is already working on a category with this id.
     */
    private boolean isInPlayerEditor(String msg){
        return infiniteShops.getShopEditor().hasEditors(msg);
    }

    /**
     * Fills the EcoType and unit placeholders of a price message; only messages with %ecoType%
     * change. %ecoType% becomes the value at shop.ecoType_placeholders.<TYPE> when set, then each
     * remaining %token% is looked up as shop.placeholders.<token> with its percent signs, e.g.
     * shop.placeholders.%L%, or removed when unset.
     */
    private String replacer(String message, EcoType ecoType){
        YamlConfiguration config = (YamlConfiguration) infiniteShops.getFileHandlers().getConfigFile().get();
        if(message.contains("%ecoType%")){
            if(config.get("shop.ecoType_placeholders." + ecoType) != null)
                message = message.replace("%ecoType%", Objects.requireNonNull(config.getString("shop.ecoType_placeholders." + ecoType)));

            // Resolve remaining %placeholders% from the config, or strip them
            String regex = "%[^%]+%";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(message);

            while (matcher.find()) {
                if(config.get("shop.placeholders." + matcher.group()) != null) {
                    message = message.replace(matcher.group(), Objects.requireNonNull(config.getString("shop.placeholders." + matcher.group())));
                }else{
                    message = message.replace(matcher.group(), "");
                }
            }
        }
        return message;
    }

    /**
     * Shows the working list, lore lines or commands, one per line with an [X] button running
     * "/%remove_lore_<i>" for its 0-based index, then the [CONFIRM], [DELETE] and [CANCEL]
     * buttons. Each button's command comes back through onPreProcess as chat for the pending task.
     */
    private void sendLore(List<String> lore, Player player, String type) {

        sendMessage(player, (type.contains("command") ? "&a&lSet commands " : "&a&lSet lore ") + "&fCurrent " + type + " is:");
        for (int i = 0; i < lore.size(); i++) {
            String x =  ColorUtils.format("&c[X]");
            // Lines are formatted so colour codes show as they will on the item.
            String message = ColorUtils.format(lore.get(i) + " ");
            TextComponent component = new TextComponent(message);
            TextComponent xComponent = new TextComponent(x);
            xComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/%remove_lore_" + i));
            xComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, base("Click here to remove " + type + " " + (i + 1))));
            player.spigot().sendMessage(component, xComponent);
        }

        String confirm = ColorUtils.format("&a[CONFIRM]");
        String delete = ColorUtils.format("&c[DELETE]");
        String cancel = ColorUtils.format("&6[CANCEL]");

        BaseComponent confirmComponent = new TextComponent(confirm);
        BaseComponent deleteComponent = new TextComponent(delete);
        BaseComponent cancelComponent = new TextComponent(cancel);
        BaseComponent s = new TextComponent(" ");

        confirmComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/%secret_confirm_lore%"));
        confirmComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, base("Click here to save " + type + "!")));
        deleteComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/%secret_delete_lore%"));
        deleteComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, base("Click here to delete current " + type + "!")));
        cancelComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/%secret_cancel_lore%"));
        cancelComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, base("Click here to cancel!")));

        player.spigot().sendMessage(confirmComponent, s, deleteComponent, s, cancelComponent);
    }

    /**
     * Applies one chat line to a lore list. currentLore is a fresh copy the caller builds from the
     * stored lore on every line, so only loreSetter carries changes between lines. The yes and no
     * commands answer the keep question, "%remove_lore_<i>" drops line i, confirm and delete store
     * the list or null and run afterConfirm, cancel runs afterCancel, and any other text is added.
     */
    private void handleLoreEdit(Player player, String msg, List<String> currentLore,
                                Consumer<List<String>> loreSetter,
                                Runnable afterConfirm, Runnable afterCancel) {

        ShopEditor shopEditor = infiniteShops.getShopEditor();

        if (msg.equalsIgnoreCase("%secret_lore_yes%")) {
            sendMessage(player, "&a&lSet lore&f: Keeping the old lore!");
            sendLore(currentLore, player, "lore");
            return;
        }

        if (msg.equalsIgnoreCase("%secret_lore_no%")) {
            sendMessage(player, "&a&lSet lore&f: Old lore has been removed!");
            loreSetter.accept(null);
            sendLore(currentLore, player, "lore");
            return;
        }

        if (msg.startsWith("%remove_lore_")) {
            // "%remove_lore_2" splits on '_' into [%remove, lore, 2], giving index 2, the third
            // line; an index at or past the end only sends a message.
            int index = Integer.parseInt(msg.split("_")[2]);
            if (index >= currentLore.size()) {
                sendMessage(player, "&a&lSet lore&f: Lore is already clear!");
                return;
            }
            currentLore.remove(index);
            sendMessage(player, "&c&lRemove line lore&f: Line " + (index + 1) + " removed!");
            sendLore(currentLore, player, "lore");
            loreSetter.accept(currentLore);
            return;
        }

        if (msg.equalsIgnoreCase("%secret_confirm_lore%")) {
            loreSetter.accept(currentLore);
            // The follow-up menu is scheduled on the main thread because this can run from the
            // asynchronous chat event.
            Bukkit.getScheduler().runTask(infiniteShops, afterConfirm);
            shopEditor.removeTask(player);
            return;
        }

        if (msg.equalsIgnoreCase("%secret_delete_lore%")) {
            loreSetter.accept(null);
            Bukkit.getScheduler().runTask(infiniteShops, afterConfirm);
            shopEditor.removeTask(player);
            return;
        }

        if (msg.equalsIgnoreCase("%secret_cancel_lore%")) {
            // Cancel leaves the lore as it is, drops the task and reopens the menu.
            shopEditor.removeTask(player);
            Bukkit.getScheduler().runTask(infiniteShops, afterCancel);
            return;
        }

        if (msg.contains("//n")) {
            // "first//nsecond" adds two lines, first and second.
            currentLore.addAll(Arrays.asList(msg.split("//n")));
        } else {
            currentLore.add(msg);
        }

        // Plain text is stored at once and the updated list shown, so the task stays open for more
        // lines.
        loreSetter.accept(currentLore);
        sendLore(currentLore, player, "lore");
    }

    /**
     * Item variant of handleLoreEdit that writes into the shop item's own stack. Without a stack
     * or meta the task ends, with an error and the creator reopened only for ITEM types. Each
     * branch rewrites the meta and stores the item again, so changes are live before confirm.
     */
    private void handleEditLore(Player player, String msg, ShopCategory.ShopItemWrapper shopItemWrapper, String mode) {

        ShopEditor shopEditor = infiniteShops.getShopEditor();

        final List<String> categoryLore = new ArrayList<>();
        ItemStack item = shopItemWrapper.getItem();
        ItemType itemType = shopItemWrapper.getItemType();

        if (item == null) {
            if (itemType == ItemType.ITEM) {
                sendError(player, "Please set a material first!");
                sendRunnable(player, () -> shopEditor.createItem(player, mode), 5);
            }
            shopEditor.removeTask(player);
            return;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            shopEditor.removeTask(player);
            if (itemType == ItemType.ITEM) {
                sendError(player, "This material type doesn't accept a display_name!");
                sendRunnable(player, () -> shopEditor.createItem(player, mode), 5);
            }
            return;
        }

        if (meta.getLore() != null) {
            categoryLore.addAll(meta.getLore());
        }

        if (msg.equalsIgnoreCase("%secret_lore_yes%")) {
            sendMessage(player, "&a&lSet lore&f: Keeping the old lore!");
            sendLore(categoryLore, player, "lore");

        } else if (msg.equalsIgnoreCase("%secret_lore_no%")) {
            sendMessage(player, "&a&lSet lore&f: Old lore has been removed!");
            meta.setLore(null);
            categoryLore.clear();
            sendLore(categoryLore, player, "lore");
            item.setItemMeta(meta);
            shopItemWrapper.setItem(item);

        } else if (msg.startsWith("%remove_lore_")) {
            // Same index format as handleLoreEdit: "%remove_lore_0" removes the first line.
            int index = Integer.parseInt(msg.split("_")[2]);
            if (index >= categoryLore.size()) {
                sendMessage(player, "&a&lSet lore&f: Lore is already clear!");
                return;
            }
            categoryLore.remove(index);
            sendMessage(player, "&c&lRemove line lore&f: Line " + (index + 1) + " removed!");
            sendLore(categoryLore, player, "lore");
            meta.setLore(categoryLore);
            item.setItemMeta(meta);
            shopItemWrapper.setItem(item);

        } else if (msg.equalsIgnoreCase("%secret_confirm_lore%")) {
            // Confirm stores the current lines; only ITEM types reopen the creator.
            meta.setLore(categoryLore);
            item.setItemMeta(meta);
            shopItemWrapper.setItem(item);
            if (itemType == ItemType.ITEM) {
                sendRunnable(player, () -> shopEditor.createItem(player, mode), null);
            }
            shopEditor.removeTask(player);

        } else if (msg.equalsIgnoreCase("%secret_delete_lore%")) {
            meta.setLore(null);
            item.setItemMeta(meta);
            shopItemWrapper.setItem(item);
            if (itemType == ItemType.ITEM) {
                sendRunnable(player, () -> shopEditor.createItem(player, mode), null);
            }
            shopEditor.removeTask(player);

        } else if (msg.equalsIgnoreCase("%secret_cancel_lore%")) {
            // Cancel leaves lines already stored by earlier inputs in place.
            shopEditor.removeTask(player);
            if (itemType == ItemType.ITEM) {
                sendRunnable(player, () -> shopEditor.createItem(player, mode), null);
            }

        } else {
            if (msg.contains("//n")) {
                categoryLore.addAll(Arrays.asList(msg.split("//n")));
            } else {
                categoryLore.add(msg);
            }
            meta.setLore(categoryLore);
            item.setItemMeta(meta);
            shopItemWrapper.setItem(item);
            sendLore(categoryLore, player, "lore");
        }
    }

    /**
     * Reopens the gamble item creator on the main thread and resets the task to
     * gamble_create_item.
     */
    private void reopenGambleEditor(Player player, GambleShop gambleShop) {

        ShopEditor shopEditor = infiniteShops.getShopEditor();

        Bukkit.getScheduler().runTask(infiniteShops, () -> shopEditor.createGambleItem(player, gambleShop.getLastItemCreated()));
        shopEditor.removeTask(player);
        shopEditor.addTask(player, "gamble_create_item", -1);
    }

    /**
     * Command editing with the lore protocol. A stored command may be one value or a list, and
     * both become a list of strings. Edits are written to the wrapper as they happen; confirm,
     * delete and cancel reopen the item setup in the given mode on the main thread.
     */
    private void handleCommands(Player player, ShopCategory.ShopItemWrapper wrapper, String msg, String editType) {
        if (wrapper == null) return;

        ShopEditor shopEditor = infiniteShops.getShopEditor();

        final List<String> commands = new ArrayList<>();
        if (wrapper.getCommand() != null) {
            if (wrapper.getCommand() instanceof List) {
                ((List<?>) wrapper.getCommand()).forEach(c -> commands.add(String.valueOf(c)));
            } else {
                commands.add(String.valueOf(wrapper.getCommand()));
            }
        }

        if (msg.equalsIgnoreCase("%secret_lore_yes%")) {
            sendMessage(player, "&fKeeping the old commands!");
            sendLore(commands, player, "command");
        } else if (msg.equalsIgnoreCase("%secret_lore_no%")) {
            sendMessage(player, "&fOld commands has been removed!");
            wrapper.nullCommand();
            sendLore(commands, player, "command");
        } else if (msg.startsWith("%remove_lore_")) {
            // "%remove_lore_1" removes the second command.
            int index = Integer.parseInt(msg.split("_")[2]);
            if (index >= commands.size()) {
                sendMessage(player, "&fLore is already clear!");
                return;
            }
            commands.remove(index);
            sendMessage(player, "&cREMOVED: &fCommand " + (index + 1) + " removed!");
            sendLore(commands, player, "command");
            wrapper.setCommand(commands);

        } else if (msg.equalsIgnoreCase("%secret_confirm_lore%")) {
            wrapper.setCommand(commands);
            Bukkit.getScheduler().runTask(infiniteShops, () -> shopEditor.setupItem(player, wrapper, editType));
            shopEditor.removeTask(player);

        } else if (msg.equalsIgnoreCase("%secret_delete_lore%")) {
            wrapper.nullCommand();
            Bukkit.getScheduler().runTask(infiniteShops, () -> shopEditor.setupItem(player, wrapper, editType));
            shopEditor.removeTask(player);

        } else if (msg.equalsIgnoreCase("%secret_cancel_lore%")) {
            Bukkit.getScheduler().runTask(infiniteShops, () -> shopEditor.setupItem(player, wrapper, editType));
            shopEditor.removeTask(player);

        } else {
            if (msg.contains("//n")) {
                commands.addAll(Arrays.asList(msg.split("//n")));
            } else {
                commands.add(msg);
            }
            wrapper.setCommand(commands);
            sendLore(commands, player, "command");
        }
    }

    /**
     * Commands starting "/%" come from this editor's chat buttons. They are cancelled and re-fired
     * as a chat event seen only by the player, with every '/' removed, so "/%secret_confirm_lore%"
     * reaches onChat as "%secret_confirm_lore%".
     */
    @EventHandler
    public void onPreProcess(PlayerCommandPreprocessEvent event){
        if(event.getMessage().startsWith("/%")){
            event.setCancelled(true);
            // The chat event is created as synchronous because command preprocessing runs on the
            // main thread.
            AsyncPlayerChatEvent chatEvent = new AsyncPlayerChatEvent(false, event.getPlayer(), event.getMessage().replaceAll("/", ""), new HashSet<Player>() {{add(event.getPlayer());}});
            Bukkit.getPluginManager().callEvent(chatEvent);
        }
    }

    /**
     * Any char outside ASCII letters and digits makes the id invalid, so "shop_1" and "shop-1"
     * fail and "shop1" passes.
     */
    private boolean isInvalidId(String input) {
        // Define the regular expression pattern for characters other than letters and numbers
        String regex = "[^A-Za-z0-9]";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);

        // If the matcher finds a match, return true
        return matcher.find();
    }

    /*
    * Import all items from container
     */
    @EventHandler
    public void onInteract(PlayerInteractEvent event){

        ShopEditor shopEditor = infiniteShops.getShopEditor();

        if(!shopEditor.hasTask(event.getPlayer())) return;
        ShopEditor.ActionWrapper wrapper = shopEditor.getActionWrapper(event.getPlayer());
        if(wrapper == null) return;
        if(!wrapper.action().equalsIgnoreCase("import_items")) return;
        if(event.getClickedBlock() == null) return;
        if(event.getClickedBlock().getType() == Material.AIR) return;

        if(!(event.getClickedBlock().getState() instanceof Container)) return;
        Container container = (Container) event.getClickedBlock().getState();

        event.setCancelled(true);

        List<ShopItemStack> itemStacks = new ArrayList<>();
        // Example: 64 stone in slots 0 and 4 and 32 stone in slot 1 give two groups, stone x64 at
        // [0, 4] and stone x32 at [1].
        for(int i = 0; i < container.getInventory().getSize(); i++){
            if(container.getInventory().getItem(i) != null){

                // Check if already exists
                ShopItemStack shopItemStack = getBy(itemStacks, container.getInventory().getItem(i), container.getInventory().getItem(i).getAmount());
                if( shopItemStack != null){
                    // Groups are unique by similarity and amount, so one entry receives the slot.
                    for(ShopItemStack itemStack : itemStacks){
                        if(shopItemStack.itemStack.isSimilar(itemStack.itemStack) && shopItemStack.amount == itemStack.amount){
                            itemStack.slots().add(i);
                        }
                    }
                }else{
                    // A mutable list is used because later slots are appended to it.
                    itemStacks.add(new ShopItemStack(container.getInventory().getItem(i),  new ArrayList<>(Collections.singletonList(i)), container.getInventory().getItem(i).getAmount()));
                }
            }
        }

        if(itemStacks.isEmpty()){
            event.getPlayer().sendMessage(ColorUtils.format("&4&lERROR: &fThis container is empty! Try another one!"));
            return;
        }

        // Each group keeps its stack as both item and display, and its slots as one number or the
        // list.
        itemStacks.forEach(i -> {
            ShopCategory.ShopItemWrapper itemWrapper = new ShopCategory.ShopItemWrapper(getUnique(event.getPlayer(), 	shopEditor.getFromCreator(event.getPlayer()), i.itemStack), ItemType.ITEM, i.itemStack.getType());
            itemWrapper.setItem(i.itemStack);
            itemWrapper.setDisplayItem(i.itemStack);
            itemWrapper.setSlot(i.slots.size() == 1 ? i.slots.get(0) : i.slots);
            shopEditor.addShopItemStackWrapper(event.getPlayer(), itemWrapper);
        });

        String confirm = ColorUtils.format("&a[CONFIRM]");
        String delete = ColorUtils.format("&c[DELETE]");

        BaseComponent confirmComponent = new TextComponent(confirm);
        BaseComponent deleteComponent = new TextComponent(delete);
        BaseComponent s = new TextComponent(" ");

        // The buttons come back through onPreProcess as "%confirm%" and "%delete%" chat lines for
        // the import_items task.
        confirmComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/%confirm%"));
        confirmComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, base("Click here to save all items!")));
        deleteComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/%delete%"));
        deleteComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, base("Click here to delete current all items!")));
        event.getPlayer().sendMessage(ColorUtils.format("&aIMPORT ITEMS: &fYou are about to import " + itemStacks.size() + " items. Please confirm your actions!"));
        event.getPlayer().spigot().sendMessage(confirmComponent, s, deleteComponent);
    }

    /**
     * Builds an item id from the lowercase material and amount, e.g. "stone64". When the category
     * already has that id, the current date and time are appended; when a pending import already
     * uses the result, a random UUID is appended to the base instead.
     */
    private String getUnique(Player player, ShopCategory shopCategory, ItemStack itemStack){
        String currName = itemStack.getType().toString().toLowerCase() + itemStack.getAmount();

        // If it somehow exists
        if(shopCategory.getItem(currName) != null){
            LocalDateTime ldt = LocalDateTime.now();
            currName =  itemStack.getType().toString().toLowerCase() + itemStack.getAmount() + "-" + ldt.getDayOfMonth() + "_" + ldt.getMonthValue() + "_" + ldt.getYear() + "_" + ldt.getHour() + "_" + ldt.getMinute() + "_" + ldt.getSecond();
        }

        if(infiniteShops.getShopEditor().containsItemWrapper(player, currName)){
            currName = itemStack.getType().toString().toLowerCase() + itemStack.getAmount() + "-" + UUID.randomUUID();
        }
        return currName;
    }

    /**
     * While the set_location task is open, clicking a container stores its location on the player
     * shop frame, and the click is cancelled so the container does not open. The task ends and the
     * frame menu reopens.
     */
    @EventHandler
    public void setLocation(PlayerInteractEvent event){

        ShopEditor shopEditor = infiniteShops.getShopEditor();

        if(!shopEditor.hasTask(event.getPlayer())) return;
        ShopEditor.ActionWrapper wrapper = shopEditor.getActionWrapper(event.getPlayer());
        if(wrapper == null) return;
        if(!wrapper.action().equalsIgnoreCase("set_location")) return;
        if(event.getClickedBlock() == null) return;
        if(event.getClickedBlock().getType() == Material.AIR) return;

        if(!(event.getClickedBlock().getState() instanceof Container)) return;

        event.setCancelled(true);

        PlayerShopItemFrame playerShopItemFrame = infiniteShops.getNbtUtils().getPlayerShopItemFrame(shopEditor.getFrame(event.getPlayer()));
        assert playerShopItemFrame != null;
        playerShopItemFrame.setLocation(event.getClickedBlock().getState().getLocation());
        Message.sendMessage(event.getPlayer(), Message.CONTAINER_SET);
        infiniteShops.getNbtUtils().setPlayerShop(playerShopItemFrame, shopEditor.getFrame(event.getPlayer()));
        shopEditor.removeTask(event.getPlayer());

        shopEditor.loadPlayerShopItemFrame(event.getPlayer());
        infiniteShops.getPlayerLookEntity().notifyDestroy(playerShopItemFrame.getId());
    }

    /**
     * Returns the last group whose stack is similar to the given one with the same amount, or null
     * when none matches.
     */
    @Nullable
    public ShopItemStack getBy(List<ShopItemStack> itemStacks, ItemStack material, int amount){
        ShopItemStack shopItemStack = null;
        for(ShopItemStack itemStack : itemStacks){
            if(itemStack.itemStack.isSimilar(material) && itemStack.amount == amount){
                shopItemStack = itemStack;
            }
        }
        return shopItemStack;
    }

    /**
     * One group of identical stacks found in an imported container: the stack, the container slots
     * holding it, and the amount shared by all of them. amount() and getAmount() return the same
     * field.
     */
    public static class ShopItemStack {

        public ItemStack itemStack;
        public List<Integer> slots;
        public int amount;

        public ShopItemStack(ItemStack itemStack, List<Integer> slots, int amount) {
            this.itemStack = itemStack;
            this.slots = slots;
            this.amount = amount;
        }

        public ItemStack getItemStack() {
            return itemStack;
        }

        public int getAmount() {
            return amount;
        }

        public int amount() {
            return amount;
        }

        public List<Integer> slots() {
            return slots;
        }
    }
}
