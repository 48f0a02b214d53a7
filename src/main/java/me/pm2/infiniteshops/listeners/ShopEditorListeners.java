package me.pm2.infiniteshops.listeners;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.shops.editor.CategoryEditor;
import me.pm2.infiniteshops.shops.editor.FillerEditor;
import me.pm2.infiniteshops.shops.editor.PlayerMenuEditor;
import me.pm2.infiniteshops.shops.editor.ShopEditor;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.MaterialUtils;
import me.pm2.infiniteshops.utils.managers.CompatibilityUtils;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

// Handles inventory drag and click events inside the shop editor menus, along with helpers
// that write category and filler entries into a menu layout.
public class ShopEditorListeners implements Listener {
    
    /**
     * Static, so the static setMenu can reach the plugin. The latest constructed listener sets it.
     */
    private static InfiniteShops infiniteShops;
    
    public ShopEditorListeners(InfiniteShops infiniteShops) {
        ShopEditorListeners.infiniteShops = infiniteShops;
    }
    
    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if(!(event.getInventory().getHolder() instanceof ShopEditor))
            return;
        
        ShopEditor shopEditor = infiniteShops.getShopEditor();
        
        Player player = (Player) event.getWhoClicked();
        
        ShopEditor.ActionWrapper wrapper = shopEditor.getActionWrapper(player);
        
        if (wrapper == null || wrapper.action() == null)
            return;
        
        if (wrapper.action().equalsIgnoreCase("gamble_add_items")) {
            // Dragging is blocked entirely in gamble-add mode because items are placed by single
            // clicks only.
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
        if (event.getClickedInventory() == null)
            return;
        
        if (!(event.getClickedInventory().getHolder() instanceof ShopEditor))
            return;
        
        Player player = (Player) event.getWhoClicked();
        
        ShopEditor shopEditor = infiniteShops.getShopEditor();
        
        ShopEditor.ActionWrapper wrapper = shopEditor.getActionWrapper(player);
        
        if (wrapper == null || wrapper.action() == null)
            return;
        
        if (!wrapper.action().equalsIgnoreCase("gamble_add_items"))
            return;
        
        List<Integer> slots = shopEditor.slots();
        
        // Only slots listed by the editor accept gamble items. Other clicks are cancelled.
        if (!slots.contains(event.getSlot())) {
            event.setResult(Event.Result.DENY);
            return;
        }
        
        // The cursor item is cloned into the slot and the click is denied, so the player keeps
        // their item and the menu just shows a copy.
        ItemStack item = event.getCursor() == null ? new ItemStack(Material.AIR) : event.getCursor().clone();
        
        event.getInventory().setItem(event.getSlot(), item);
        event.setResult(Event.Result.DENY);
    }
    
    @EventHandler
    public void onMove(InventoryClickEvent event) {
        if (event.getClickedInventory() == null)
            return;
        
        Player player = (Player) event.getWhoClicked();
        
        // Checks the top inventory rather than the clicked one, so shift-clicks and hotbar swaps
        // from the player's own inventory are caught too.
        if (!(CompatibilityUtils.getTopInventory(player).getHolder() instanceof ShopEditor))
            return;
        
        if (!event.getAction().equals(InventoryAction.HOTBAR_SWAP) &&
                !event.getAction().equals(InventoryAction.MOVE_TO_OTHER_INVENTORY))
            return;
        
        ShopEditor shopEditor = infiniteShops.getShopEditor();
        
        ShopEditor.ActionWrapper wrapper = shopEditor.getActionWrapper(player);
        
        boolean isHolder = event.getClickedInventory().getHolder() instanceof ShopEditor;
        
        if (wrapper == null || wrapper.action() == null)
            return;
        
        if (!wrapper.action().equalsIgnoreCase("gamble_add_items"))
            return;
        
        // Slots 27 and up, or clicks in the player's own inventory, are blocked outright while
        // gamble items are being added.
        if (event.getSlot() >= 27 || !isHolder) {
            event.setResult(Event.Result.DENY);
        } else if (event.getAction().equals(InventoryAction.HOTBAR_SWAP)) {
            event.setResult(Event.Result.DENY);
            
            // A hotbar swap copies the hotbar item into the editor slot without removing it from
            // the player's hotbar.
            ItemStack itemStack = player.getInventory().getItem(event.getHotbarButton());
            event.getInventory().setItem(event.getSlot(), itemStack);
        }
        
        // Shift-clicking an editor slot clears it instead of moving the item to the player.
        // Shift-clicks from the player's inventory are only denied.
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
    
    private void sendMessage(Player player, String message, String... replaces) {
        for (String s : replaces) {
            // Each replacement is written as "target;value". An entry without a semicolon throws
            // ArrayIndexOutOfBoundsException.
            String[] split = s.split(";");
            message = message.replace(split[0], split[1]);
        }
        
        player.sendMessage(ColorUtils.format(message));
    }
    
    private void sendError(Player player, String message) {
        sendMessage(player, "&4&lERROR: &f" + message);
    }
    
    private String getEnchantment(Enchantment enchantment) {
        // Turns the enchantment's namespaced key path into words, with underscores replaced by
        // spaces.
        return enchantment.getKey().getKey().replaceAll("_", " ");
    }
    
    private void sendRunnable(Player player, Runnable runnable, @Nullable Integer time) {
        // Closing the inventory and running the task are both scheduled for a later tick, since
        // the inventory should not be closed directly inside a click handler.
        Bukkit.getScheduler().runTask(infiniteShops, ((HumanEntity) player)::closeInventory);
        
        if (time == null)
            Bukkit.getScheduler().runTask(infiniteShops, runnable);
        else
            Bukkit.getScheduler().runTaskLater(infiniteShops, runnable, 20L * time);
    }
    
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
        
        // Every click on a non-empty slot of an editor inventory is cancelled before any action is
        // handled, so editor items can never be taken.
        event.setResult(Event.Result.DENY);
        
        ShopEditor shopEditor = infiniteShops.getShopEditor();
        
        ItemStack curr = event.getCurrentItem();
        
        @Nullable String itemAction = infiniteShops.getNbtUtils().getEditorAction(curr);
        
        ShopEditor.ActionWrapper wrapper = shopEditor.getActionWrapper(player);
        
        if (wrapper == null)
            return;
        
        @Nullable String action = wrapper.action();
        
        if (action == null)
            return;
        
        if (action.startsWith("shop_add_category:")) {
            
            CategoryEditor categoryEditor = new CategoryEditor(event.getSlot(), PlayerMenuEditor.Actions.ADD);
            // The category id is the text after the first colon. Anything after a second colon is
            // dropped.
            categoryEditor.setCategoryId(action.split(":")[1]);
            
            ShopEditor.addChanges(player, categoryEditor);
            
            shopEditor.openMainMenuEdit(player, 0);
            
            // The pending category task is replaced so the player goes back to editing the main
            // menu. -1 is passed as the task's time value.
            shopEditor.removeTask(player);
            shopEditor.addTask(player, "edit_main_menu", -1);
        }
        
        if (action.startsWith("filler_set_main_menu:")) {
            if (itemAction != null && itemAction.contains("edit_main_menu_filler_set_to:")) {
                // The action suffix holds the target slot as an integer. A non-numeric suffix
                // throws NumberFormatException.
                int slot = Integer.parseInt(action.split(":")[1]);
                Material mat = MaterialUtils.valueOf(itemAction.split(":")[1]);
                
                FillerEditor fillerEditor = new FillerEditor(slot, PlayerMenuEditor.Actions.ADD);
                fillerEditor.setMaterial(mat);
                
                ShopEditor.addChanges(player, fillerEditor);
                
                shopEditor.openFillerEditor(player);
            }
            
            if (itemAction != null && itemAction.equalsIgnoreCase("delete_current_filler")) {
                int slot = Integer.parseInt(action.split(":")[1]);
                Material mat = Material.AIR;
                
                // Removing a filler is stored as a REMOVE change with AIR as its material.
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
    
    public static void setMenu(@Nullable Player player, List<String> menu, Map<Character, String> characters, CategoryEditor shopEditorChanges) {
        // Reuses the character already mapped to this category id, compared case-insensitively. A
        // fresh random character is drawn only when none exists, so repeated placements of one
        // category share a symbol.
        char newChar = characters.entrySet().stream().filter(e -> shopEditorChanges.getCategoryId().equalsIgnoreCase(e.getValue())).map(Map.Entry::getKey).findFirst().orElseGet(() -> Objects.requireNonNull(ShopEditor.getPlayerMenuEditor(player)).getGeneratorUtils().getRandomChar());
        
        setBasedOnSlot(newChar, menu, shopEditorChanges.getSlot());
        
        // Putting an existing key back with the same id leaves the map unchanged. A new character
        // becomes the layout key for this category.
        characters.put(newChar, shopEditorChanges.getCategoryId());
    }
    
    private void setMenu(Player player, List<String> menu, Map<Character, String> characters, FillerEditor shopEditorChanges) {
        // Fillers are keyed by material name, so all slots filled with the same material share one
        // layout character.
        char newChar = characters.entrySet().stream().filter(e -> shopEditorChanges.getMaterial().toString().equalsIgnoreCase(e.getValue())).map(Map.Entry::getKey).findFirst().orElseGet(() -> Objects.requireNonNull(ShopEditor.getPlayerMenuEditor(player)).getGeneratorUtils().getRandomChar());
        
        setBasedOnSlot(newChar, menu, shopEditorChanges.getSlot());
        
        characters.put(newChar, shopEditorChanges.getMaterial().toString());
    }
    
    // The slot is either a single slot index or a list of slot indexes.
    private static void setBasedOnSlot(char newChar, List<String> menu, Object slot) {
        // A list of slots recurses once per element, so every listed slot gets the same character.
        if (slot instanceof Integer) {
            int s = (Integer) slot;
            
            // Each menu row is a 9-character string, one character per inventory column. Slot 20
            // becomes row 2, column 2.
            int row = s / 9;
            int col = s % 9;
            
            // Slots past the last row are skipped. A column beyond the row string's length would
            // throw, because only the row is bounds-checked.
            if (row < 0 || row >= menu.size())
                return;
            
            String current = menu.get(row);
            
            char[] chars = current.toCharArray();
            
            chars[col] = newChar;
            
            menu.set(row, new String(chars));
        } else {
            ((List<Integer>) slot).forEach((Consumer<Integer>) s -> setBasedOnSlot(newChar, menu, s));
        }
    }
}
