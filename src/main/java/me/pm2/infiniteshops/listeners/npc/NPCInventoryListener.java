/*
 * Drives the NPC editor from inventory clicks, chat lines and dropped items. onClick reads the
 * editor action stored on a clicked item and then opens another NPCInventory menu, changes the NPC
 * or its NPCShopTrait at once, or registers a ShopEditor task through prompt. That task decides
 * what later events mean: onChat passes replies for CHAT_TASKS to onInput on the main thread,
 * onDrop moves the NPC for get_item, and onClose turns the recipe creator's slots into a merchant
 * recipe. Each event looks up the edited NPC from the id that NPCInventory stores for the player,
 * and the equipment set is the only state this class keeps itself.
 */
package me.pm2.infiniteshops.listeners.npc;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.Settings;
import me.pm2.infiniteshops.interfaces.externalhooks.holograms.Hologram;
import me.pm2.infiniteshops.shops.editor.ShopEditor;
import me.pm2.infiniteshops.shops.enums.EntityNPCType;
import me.pm2.infiniteshops.shops.gui.NPCInventory;
import me.pm2.infiniteshops.shops.gui.NPCMerchant;
import me.pm2.infiniteshops.shops.npc.NPCClickManager;
import me.pm2.infiniteshops.shops.npc.NPCShopTrait;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.managers.LocationUtils;
import me.pm2.infiniteshops.utils.managers.NPCUtils;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.trait.trait.Equipment;
import net.citizensnpcs.trait.Gravity;
import net.citizensnpcs.trait.SkinTrait;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.jetbrains.annotations.Nullable;

/**
 * Handles every inventory whose holder is NPCInventory: the NPC list, the NPC settings and their
 * sub-menus, the merchant editor and its recipe creator, and the chat and item-drop replies to the
 * NPC editor tasks.
 */
public class NPCInventoryListener implements Listener {

    /**
     * Editor tasks answered by a chat line; the other NPC tasks are answered in a menu or by
     * dropping an item.
     */
    private static final List<String> CHAT_TASKS = Arrays.asList("set_npc_name", "set_npc_skin", "set_npc_hologram",
            "search_npc_type", "create_merchant_shop", "merchant_set_display", "merchant_set_permission",
            "delete_merchant", "edit_merchant_recipe");

    private final InfiniteShops infiniteShops;
    /**
     * The shared manager that builds the NPC menus and holds each player's editing state, which
     * the handlers here read back: NPC id, page, merchant being created, recipe index and the
     * centre flag.
     */
    private final NPCInventory npcInventory;

    /**
     * Players whose open NPC menu is the equipment editor, since every NPC menu shares one holder.
     */
    private final Set<UUID> equipment;

    public NPCInventoryListener(InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;
        this.npcInventory = infiniteShops.getManager(NPCInventory.class);
        // Filled when the equipment menu is loaded and emptied whenever any NPC menu closes.
        this.equipment = new HashSet<>();
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        if (event.getClickedInventory() == null) return;
        // Only clicks inside the NPC menu itself are handled. Clicks in the player's own inventory
        // still go through, which is how the player picks up the item whose copy is placed in the
        // recipe or equipment slots.
        if (!(event.getClickedInventory().getHolder() instanceof NPCInventory)) return;
        Player player = (Player) event.getWhoClicked();
        // Every click in an NPC menu is denied, so no menu item can be taken.
        event.setResult(Event.Result.DENY);

        ShopEditor shopEditor = infiniteShops.getShopEditor();
        // The index within the clicked inventory, so the fixed slot numbers below refer to the
        // menu layout.
        int slot = event.getSlot();

        // Slots 11 and 13 (ingredients) and 15 (result) of the recipe creator take a copy of the
        // cursor item, and an empty cursor clears them; the player keeps the item itself.
        if (isTask(player, "create_merchant_recipe") && event.getClickedInventory().getSize() == 27) {
            if (slot == 11 || slot == 13 || slot == 15)
                event.getClickedInventory().setItem(slot, copy(event.getCursor()));
            // This return comes before any editor action is read, so while the task is set no
            // other slot of a 27-slot NPC menu reacts to clicks.
            return;
        }

        // Looked up again on each click from the id stored for the player. The registry gives null
        // for an unknown id, which is why trait is only read from a non-null npc.
        NPC npc = CitizensAPI.getNPCRegistry().getById(npcInventory.getNPCId(player));

        // The equipment slots work the same way and put the copy on the NPC at once.
        if (equipment.contains(player.getUniqueId()) && equipmentSlot(slot) != null) {
            // Each call to copy makes its own clone, so the NPC and the menu slot hold separate
            // items. For example, a click on slot 23 puts the cursor's copy on the HELMET slot.
            NPCUtils.getEquipment(npc).set(equipmentSlot(slot), copy(event.getCursor()));
            event.getClickedInventory().setItem(slot, copy(event.getCursor()));
            return;
        }

        if (event.getCurrentItem() == null) return;
        @Nullable String action = infiniteShops.getNbtUtils().getEditorAction(event.getCurrentItem());
        // Items that carry no editor action, such as fillers, end here; the click is still denied.
        if (action == null) return;

        NPCShopTrait trait = npc == null ? null : NPCUtils.getNpcShopTrait(npc);

        switch (action) {
            // The list head's NPC id comes from the item's NBT and not from the stored id, since
            // one list shows many NPCs.
            case "npc_controll_item" -> controlNpc(player, event.getClick(), infiniteShops.getNbtUtils().getNpcShopId(event.getCurrentItem()));
            case "next_page_list" -> npcInventory.loadNPCGUI(player, npcInventory.getPage(player) + 1);
            case "previous_page_list" -> npcInventory.loadNPCGUI(player, npcInventory.getPage(player) - 1);
            case "close_list" -> player.closeInventory();
            case "remove_npc" -> {
                // The stored id is still needed for the delete, so it is cleared only afterwards.
                npcInventory.deleteNpc(npcInventory.getNPCId(player));
                npcInventory.removeNPCId(player);
                player.closeInventory();
                sendMessage(player, "&c&lRemove NPC&f: The NPC has been removed!");
            }
            case "back" -> {
                // Leaving a sub-menu drops its pending task, so it can't time out later.
                shopEditor.removeTask(player);
                npcInventory.loadNPCSettings(player);
            }
            case "change_entity_type" -> npcInventory.loadNPCType(player, 0);
            case "next_type" -> npcInventory.loadNPCType(player, npcInventory.getPage(player) + 1);
            case "previous_type" -> npcInventory.loadNPCType(player, npcInventory.getPage(player) - 1);
            // The number is the timeout handed to ShopEditor.addTask; the reply then arrives
            // through onChat.
            case "search_type" -> prompt(player, "search_npc_type", 30, "&a&lSearch entity type&f: Please specify the entity type to search for");
            case "set_name" -> prompt(player, "set_npc_name", 120, "&a&lSet NPC name&f: Please specify a name for this NPC, color codes are accepted!");
            case "set_skin" -> prompt(player, "set_npc_skin", 120, "&a&lSet NPC skin&f: Please specify the name of the player whose skin to use");
            case "set_hologram" -> prompt(player, "set_npc_hologram", 120, "&a&lSet hologram&f: Please add the hologram text, for a new line, please use //n");
            case "edit_hologram" -> npcInventory.loadNPCHologramEdit(player);
            case "set_shop_type" -> {
                npcInventory.loadNPCShopType(player);
                // The task is registered after the menu loads. Either shop-type choice below
                // removes it again, and so does back.
                shopEditor.addTask(player, "set_shop_type", 120);
            }
            case "set_shop_open_inventory", "set_shop_merchant" -> {
                shopEditor.removeTask(player);
                // "villager" selects the merchant shops and "shop" the open-inventory shops. The
                // same strings choose the list in loadSetShopId and in the paging cases below.
                String type = action.equals("set_shop_merchant") ? "villager" : "shop";
                trait.setShopType(type);
                npcInventory.loadSetShopId(player, type, 0);
            }
            case "set_shop_id" -> {
                // With no type stored there is no list to show. An empty string is treated the
                // same as null.
                if (trait.getShopType() == null || trait.getShopType().equalsIgnoreCase("")) {
                    sendError(player, "Please set a shop type first!");
                    return;
                }
                npcInventory.loadSetShopId(player, trait.getShopType(), 0);
            }
            // The shop id menu stores its page 1-based, so the stored value is already the 0-based
            // index of the next page.
            case "next_shop_id", "next_merchant_id" -> npcInventory.loadSetShopId(player, action.contains("shop") ? "shop" : "villager", npcInventory.getPage(player));
            // Example: if the stored page is 3, the menu shows index 2. Next loads index 3, and
            // previous loads 3 - 2 = 1.
            case "previous_shop_id", "previous_merchant_id" -> npcInventory.loadSetShopId(player, action.contains("shop") ? "shop" : "villager", npcInventory.getPage(player) - 2);
            case "create_merchant_shop" -> prompt(player, "create_merchant_shop", 30, "&a&lCreate merchant shop&f: Please specify a unique id for this merchant shop");
            case "set_npc_location" -> {
                shopEditor.addTask(player, "set_npc_location", 30);
                npcInventory.loadLocationSelector(player);
            }
            case "set_centered" -> {
                // The flag is read later by onDrop to choose between the exact and the centred
                // location.
                npcInventory.setCenter(player, !npcInventory.isCenter(player));
                npcInventory.loadLocationSelector(player);
            }
            // onDrop answers this task, so the reply is a dropped item and not a chat line.
            case "get_item" -> prompt(player, "get_item", 30, "&a&lSet location&f: Drop any item to move the NPC to your location");
            case "set_equipment" -> {
                if (!npcInventory.isEquipmentTrait(npc)) {
                    sendError(player, "This NPC doesn't have the equipment trait!");
                    return;
                }
                npcInventory.loadSetEquipment(player);
                // Added only after the menu is loaded, because onClose empties the entry whenever
                // an NPC menu closes, including one being replaced.
                equipment.add(player.getUniqueId());
            }
            case "set_look_close" -> {
                // The new value is the inverse of the NPC's current state, so each click flips it.
                NPCUtils.getLookClose(npc).lookClose(!NPCUtils.isLookClose(npc));
                npcInventory.loadNPCSettings(player);
            }
            case "set_gravity" -> {
                // Turned through whichever method the installed Citizens version offers, as the
                // npc create command does.
                Gravity gravity = NPCUtils.getGravity(npc);
                boolean gravitate = !gravity.hasGravity();
                if (NPCUtils.hasMethod(gravity.getClass(), "setHasGravity", boolean.class)) {
                    gravity.setHasGravity(gravitate);
                } else {
                    NPCUtils.invokeMethod(gravity, "gravitate", gravitate);
                }
                npcInventory.loadNPCSettings(player);
            }
            case "set_settings" -> npcInventory.loadMoreSettings(player);
            case "toggle_sneaking" -> {
                // The trait is flipped first and the NPC is then set from the trait, so both end
                // with the same value.
                trait.setSneaking(!trait.isSneaking());
                NPCUtils.invokeMethod(npc, "setSneaking", trait.isSneaking());
                npcInventory.loadMoreSettings(player);
            }
            case "delete_merchant" -> prompt(player, "delete_merchant", 30, "&c&lDelete merchant&f: Please write '&cconfirm&f' or '&acancel&f'");
            case "save_merchant" -> {
                NPCMerchant merchant = npcInventory.getCreator(player);
                // The merchant is written to its file and then detached from the player. Its name
                // is still read from the local reference for the message.
                merchant.toFile();
                npcInventory.removeCreator(player);
                sendMessage(player, "&a&lSave merchant&f: Merchant shop " + merchant.getName() + " has been saved!");
                npcInventory.loadSetShopId(player, "villager", 0);
            }
            case "create_merchant_recipe" -> {
                // Clearing the stored index makes onClose append the new recipe instead of
                // replacing one. The task turns on the slot-copy branch at the top of onClick and
                // the save in onClose.
                npcInventory.removeMerchantRecipeId(player);
                npcInventory.loadMerchantRecipeCreator(player, false);
                shopEditor.addTask(player, "create_merchant_recipe", -1);
            }
            case "create_merchant_recipe_next_page" -> npcInventory.loadMerchantCreator(player, npcInventory.getPage(player) + 1);
            case "create_merchant_recipe_previous_page" -> npcInventory.loadMerchantCreator(player, npcInventory.getPage(player) - 1);
            case "merchant_set_display" -> prompt(player, "merchant_set_display", 30, "&a&lSet display name&f: Please specify a display name for this merchant shop, color codes are accepted!");
            case "merchant_set_permission" -> prompt(player, "merchant_set_permission", 30, "&a&lSet permission&f: Please specify a permission for this merchant shop, or 'null' to remove it");
            default -> {
                if (action.startsWith("set-entity-type-")) {
                    // For example, "set-entity-type-ZOMBIE" gives EntityType.ZOMBIE.
                    // EntityType.valueOf throws IllegalArgumentException for a name it doesn't
                    // know.
                    npc.setBukkitEntityType(EntityType.valueOf(action.replace("set-entity-type-", "")));
                    npcInventory.loadNPCSettings(player);
                } else if (action.startsWith("set_open_menu_") || action.startsWith("set_merchant_menu_")) {
                    // For example, "set_open_menu_shop1" stores the shop id "shop1" on the trait.
                    trait.setShopId(action.replace(action.startsWith("set_open_menu_") ? "set_open_menu_" : "set_merchant_menu_", ""));
                    npcInventory.loadNPCSettings(player);
                } else if (action.startsWith("move_hologram_")) {
                    // The suffix is a signed step such as "+0.5" or "-0.1".
                    Hologram hologram = infiniteShops.getHologramManager().getHologram(trait.getHologramId());
                    // When the NPC has no hologram, the menu only reloads.
                    if (hologram != null)
                        hologram.move(Double.parseDouble(action.replace("move_hologram_", "")));
                    npcInventory.loadNPCHologramEdit(player);
                } else if (action.startsWith("toggle-metadata-")) {
                    // The suffix is the metadata key that toggleMetadata flips.
                    toggleMetadata(npc, trait, action.replace("toggle-metadata-", ""));
                    npcInventory.loadMoreSettings(player);
                } else if (action.startsWith("edit_merchant_")) {
                    // Right click edits the recipe in the creator; left click asks to delete it.
                    npcInventory.addMerchantId(player, Integer.parseInt(action.replace("edit_merchant_", "")));
                    if (event.getClick().isRightClick()) {
                        npcInventory.loadMerchantRecipeCreator(player, true);
                    } else {
                        prompt(player, "edit_merchant_recipe", 30, "&c&lDelete merchant recipe&f: Please write '&cconfirm&f' or '&acancel&f'");
                    }
                }
            }
        }
    }

    /**
     * Runs the configured list action for an NPC head. Players without the NPC permission can only
     * teleport, and with teleport disabled an admin click always removes the NPC, as the item lore
     * tells.
     */
    private void controlNpc(Player player, ClickType click, int id) {
        boolean teleport = (boolean) infiniteShops.getSettings().getConfigValue("npc.teleport", Boolean.class);
        // A null action comes from a player without permission while teleport is off, or from an
        // unmapped click. It matches neither branch below, so the click does nothing.
        Settings.NPCClickAction clickAction = !infiniteShops.getPermissions().checkPermission(player, "NPC") ?
                (teleport ? Settings.NPCClickAction.TELEPORT : null) :
                (teleport ? getClickAction(click) : Settings.NPCClickAction.DELETE);

        if (clickAction == Settings.NPCClickAction.DELETE) {
            npcInventory.deleteNpc(id);
            sendMessage(player, "&c&lRemove NPC&f: NPC " + id + " has been removed!");
            player.closeInventory();
            // The list is built again from page 0, so the removed NPC's head is gone.
            npcInventory.loadNPCGUI(player, 0);
        } else if (clickAction == Settings.NPCClickAction.TELEPORT) {
            // The player lands on a free spot beside the NPC, never inside it.
            NPC target = CitizensAPI.getNPCRegistry().getById(id);
            // The live entity's location is used while the NPC is spawned, and the stored location
            // otherwise. Index 1 of the result holds the free location, or null when none was
            // found.
            Object[] air = LocationUtils.checkForAir(target.getEntity() != null ? target.getEntity().getLocation() : target.getStoredLocation());
            if (air[1] == null) {
                Message.sendMessage(player, Message.NO_PASSABLE_BLOCK_FOUND);
                return;
            }
            player.closeInventory();
            player.teleport(LocationUtils.getLocationCentered((Location) air[1]));
            // The placeholder is passed as "key;value" for Message to replace.
            Message.sendMessage(player, Message.TELEPORTED_TO_NPC, "%id%;" + id);
        }
    }

    /**
     * An ALL mapping wins over the mapping of the click itself. Clicks other than left, right and
     * their shift forms have no mapping.
     */
    private Settings.NPCClickAction getClickAction(ClickType click) {
        NPCClickManager clickManager = infiniteShops.getManager(NPCClickManager.class);
        if (clickManager.getNpcClickAction("ALL") != null) return clickManager.getNpcClickAction("ALL");
        try {
            // The ClickType constant name, such as SHIFT_RIGHT, is the lookup key. A name without
            // a matching mapping raises IllegalArgumentException, which is caught below.
            return clickManager.getNpcClickAction(click.toString());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Flips one of the five toggles of the more-settings menu, read the same way the menu reads it.
     */
    private void toggleMetadata(NPC npc, NPCShopTrait trait, String key) {
        // When hasMetadata is true, the key must be an NPC.Metadata constant name, and valueOf
        // throws for any other. Otherwise the raw string is used as the data key. In both cases
        // the new value is true unless the stored value prints as "true", so a missing or null
        // entry is switched on.
        if (NPCUtils.hasMetadata()) {
            NPC.Metadata meta = NPC.Metadata.valueOf(key);
            trait.setMetadata(meta, !(npc.data().has(meta) && npc.data().get(meta) != null && npc.data().get(meta).toString().equalsIgnoreCase("true")));
        } else {
            trait.setMetadata(key, !(npc.data().has(key) && npc.data().get(key) != null && npc.data().get(key).toString().equalsIgnoreCase("true")));
        }
    }

    /**
     * The slots form a figure in column 5 of a 9-wide menu, since 23, 32, 41 and 50 all leave
     * remainder 5 when divided by 9. Slots 31 and 33 sit beside the chestplate. Any other slot
     * gives null, so onClick goes on to the action lookup.
     */
    private Equipment.EquipmentSlot equipmentSlot(int slot) {
        return switch (slot) {
            case 23 -> Equipment.EquipmentSlot.HELMET;
            case 32 -> Equipment.EquipmentSlot.CHESTPLATE;
            case 31 -> Equipment.EquipmentSlot.HAND;
            case 33 -> Equipment.EquipmentSlot.OFF_HAND;
            case 41 -> Equipment.EquipmentSlot.LEGGINGS;
            case 50 -> Equipment.EquipmentSlot.BOOTS;
            default -> null;
        };
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof NPCInventory)) return;
        Player player = (Player) event.getPlayer();
        // Any NPC menu closing ends equipment editing, whichever NPC menu it was.
        equipment.remove(player.getUniqueId());

        Inventory inv = event.getInventory();
        if (inv.getSize() != 27 || !isTask(player, "create_merchant_recipe")) return;
        // The task is removed first, so later clicks in the reopened menu go through the action
        // lookup again instead of the slot-copy branch.
        infiniteShops.getShopEditor().removeTask(player);

        NPCMerchant merchant = npcInventory.getCreator(player);
        @Nullable Integer recipeId = npcInventory.getMerchantId(player);
        // The index is read and then cleared, so the next recipe starts as a new one unless
        // edit_merchant_ sets it again.
        npcInventory.removeMerchantRecipeId(player);

        List<ItemStack> ingredients = new ArrayList<>();
        // Ingredients keep slot order. If only slot 13 is filled, it becomes the first and only
        // ingredient.
        if (inv.getItem(11) != null) ingredients.add(inv.getItem(11));
        if (inv.getItem(13) != null) ingredients.add(inv.getItem(13));

        if (inv.getItem(15) == null || ingredients.isEmpty()) {
            sendError(player, "A merchant recipe needs a result and at least one ingredient, this recipe wasn't saved!");
        } else {
            // The maximum int is used as the max uses, as for the recipes loaded from file.
            MerchantRecipe merchantRecipe = new MerchantRecipe(inv.getItem(15), Integer.MAX_VALUE);
            merchantRecipe.setIngredients(ingredients);
            if (recipeId != null) {
                // Replacing at the stored index keeps the recipe's position in the merchant's
                // list.
                merchant.getMerchantRecipe().set(recipeId, merchantRecipe);
            } else {
                merchant.addMerchantRecipe(merchantRecipe);
            }
            sendMessage(player, "&a&lMerchant recipe&f: Recipe has been " + (recipeId != null ? "edited" : "added") + " to merchant shop " + merchant.getName());
        }

        // A merchant without recipes would open the recipe creator again, so the player leaves
        // instead. Reopening waits a tick, since opening inside a close event is not reliable.
        if (!merchant.getMerchantRecipe().isEmpty())
            Bukkit.getScheduler().runTaskLater(infiniteShops, () -> npcInventory.loadMerchantCreator(player, 1), 1L);
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        // Drops are only caught while the get_item task is set. At any other time items drop
        // normally.
        if (!isTask(player, "get_item")) return;
        // The item is only the signal, so it stays with the player.
        event.setCancelled(true);
        infiniteShops.getShopEditor().removeTask(player);

        NPC npc = CitizensAPI.getNPCRegistry().getById(npcInventory.getNPCId(player));
        // The NPC takes the player's exact location, or its centred form when set_centered was
        // switched on.
        npc.teleport(npcInventory.isCenter(player) ? LocationUtils.getLocationCentered(player.getLocation()) : player.getLocation(), PlayerTeleportEvent.TeleportCause.PLUGIN);
        sendMessage(player, "&a&lSet location&f: The NPC has been moved to your location!");
        npcInventory.loadNPCSettings(player);
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        ShopEditor shopEditor = infiniteShops.getShopEditor();
        // Without an editor there are no tasks, so chat passes through untouched.
        if (shopEditor == null) return;
        ShopEditor.ActionWrapper wrapper = shopEditor.getActionWrapper(player);
        // Tasks outside CHAT_TASKS, such as get_item, leave chat alone.
        if (wrapper == null || !CHAT_TASKS.contains(wrapper.action())) return;
        // Cancelling keeps the reply out of public chat.
        event.setCancelled(true);
        String msg = event.getMessage();
        // Chat arrives off the main thread, while NPCs and inventories must be changed on it.
        Bukkit.getScheduler().runTask(infiniteShops, () -> onInput(player, wrapper.action(), msg));
    }

    /**
     * Applies a chat reply to its task. A refused reply keeps the task, so the player can try again
     * until it times out.
     */
    private void onInput(Player player, String action, String msg) {
        NPC npc = CitizensAPI.getNPCRegistry().getById(npcInventory.getNPCId(player));
        NPCMerchant merchant = npcInventory.getCreator(player);
        boolean confirm = msg.equalsIgnoreCase("confirm");

        // Only these two tasks need the fixed words, compared without regard to case. Any other
        // text is refused here and the task stays set.
        if ((action.equals("delete_merchant") || action.equals("edit_merchant_recipe")) && !confirm && !msg.equalsIgnoreCase("cancel")) {
            sendError(player, "Invalid action, please write '&cconfirm&f' or '&acancel&f'!");
            return;
        }
        // A duplicate merchant id is refused before the task is removed, so the player can send
        // another one.
        if (action.equals("create_merchant_shop") && npcInventory.containsMerchant(msg)) {
            sendError(player, "This merchant shop already exists, please try another id!");
            return;
        }
        // Removed before reopening a menu, since a menu may register a task of its own.
        infiniteShops.getShopEditor().removeTask(player);

        switch (action) {
            case "set_npc_name" -> {
                // Colour codes are applied to the name, while the message shows the raw text.
                npc.setName(ColorUtils.format(msg));
                sendMessage(player, "&a&lSet NPC name&f: NPC name has been set to " + msg);
                npcInventory.loadNPCSettings(player);
            }
            case "set_npc_skin" -> {
                npc.getTraitOptional(SkinTrait.class).get().setSkinName(msg);
                sendMessage(player, "&a&lSet NPC skin&f: NPC skin has been set to " + msg + "'s skin");
                npcInventory.loadNPCSettings(player);
            }
            case "set_npc_hologram" -> {
                NPCShopTrait trait = NPCUtils.getNpcShopTrait(npc);
                Hologram hologram = infiniteShops.getHologramManager().getHologram(trait.getHologramId());
                // A new hologram is raised above the NPC by the height of its entity type, as when
                // the NPC moves.
                if (hologram == null) {
                    hologram = infiniteShops.getHologramManager().createHologram(npc.getEntity().getLocation().clone().add(0, EntityNPCType.getFrom(npc.getEntity().getType()), 0));
                    trait.setHologramId(hologram.getId());
                }
                // For example, "Shop//nOpen now" gives the two lines "Shop" and "Open now", each
                // colour-formatted.
                hologram.setLines(ColorUtils.format(Arrays.asList(msg.split("//n"))).toArray(new String[0]));
                sendMessage(player, "&a&lSet hologram&f: Hologram lines have been set!");
                npcInventory.loadNPCSettings(player);
            }
            case "search_npc_type" -> {
                // The search is made to match EntityType constant names, so "iron golem" becomes
                // "IRON_GOLEM".
                npcInventory.addSearch(player, msg.toUpperCase().replace(" ", "_"));
                npcInventory.loadNPCType(player, 0);
            }
            case "create_merchant_shop" -> {
                // The merchant joins the merchant list at once; it reaches its file when saved.
                NPCMerchant created = new NPCMerchant(msg);
                npcInventory.addMerchantRecipe(created);
                npcInventory.addMerchant(player, created);
                sendMessage(player, "&a&lCreate merchant shop&f: Merchant shop " + msg + " created, please add its first recipe!");
                npcInventory.loadMerchantCreator(player, 1);
            }
            case "merchant_set_display" -> {
                merchant.setDisplayName(msg);
                sendMessage(player, "&a&lSet display name&f: Display name of " + merchant.getName() + " has been set to " + msg);
                npcInventory.loadMerchantCreator(player, 1);
            }
            case "merchant_set_permission" -> {
                // "null" in any case clears the permission. Any other text is stored as the
                // permission.
                merchant.setPermission(msg.equalsIgnoreCase("null") ? null : msg);
                sendMessage(player, "&a&lSet permission&f: Permission of " + merchant.getName() + " has been set to " + msg);
                npcInventory.loadMerchantCreator(player, 1);
            }
            case "delete_merchant" -> {
                // Cancel returns to the creator and keeps the merchant.
                if (!confirm) {
                    npcInventory.loadMerchantCreator(player, 1);
                    return;
                }
                npcInventory.getMerchants().remove(merchant);
                // Both the in-memory list entry and the file npcshop/<name>.yml in the plugin's
                // data folder are removed.
                new File(infiniteShops.getDataFolder() + File.separator + "npcshop", merchant.getName() + ".yml").delete();
                npcInventory.removeCreator(player);
                sendMessage(player, "&c&lDelete merchant&f: Merchant shop " + merchant.getName() + " has been deleted!");
                npcInventory.loadSetShopId(player, "villager", 0);
            }
            case "edit_merchant_recipe" -> {
                if (confirm) {
                    // The cast makes List.remove(int) remove by index. An Integer argument would
                    // call remove(Object) and look for an equal element instead.
                    merchant.getMerchantRecipe().remove((int) npcInventory.getMerchantId(player));
                    sendMessage(player, "&c&lDelete merchant recipe&f: The recipe has been deleted!");
                }
                // The index is cleared after both confirm and cancel, so a later recipe isn't
                // taken as an edit.
                npcInventory.removeMerchantRecipeId(player);
                npcInventory.loadMerchantCreator(player, 1);
            }
        }
    }

    /**
     * Registers a task that waits for the player's reply, and closes the menu so the player can
     * answer.
     */
    private void prompt(Player player, String task, int time, String message) {
        // The task is registered before the menu closes, so the player's next chat line or drop is
        // taken as the reply.
        infiniteShops.getShopEditor().addTask(player, task, time);
        player.closeInventory();
        sendMessage(player, message);
    }

    private boolean isTask(Player player, String task) {
        ShopEditor shopEditor = infiniteShops.getShopEditor();
        if (shopEditor == null) return false;
        ShopEditor.ActionWrapper wrapper = shopEditor.getActionWrapper(player);
        return wrapper != null && task.equals(wrapper.action());
    }

    private @Nullable ItemStack copy(@Nullable ItemStack cursor) {
        // Null and AIR both count as an empty cursor, so the slot is cleared. Otherwise a clone is
        // returned, so the item on the player's cursor stays theirs.
        return cursor == null || cursor.getType() == Material.AIR ? null : cursor.clone();
    }

    private void sendMessage(Player player, String message) {
        player.sendMessage(ColorUtils.format(message));
    }

    private void sendError(Player player, String message) {
        // Errors get a red bold prefix and then go through the same colour formatting as other
        // messages.
        sendMessage(player, "&4&lERROR: &f" + message);
    }
}
