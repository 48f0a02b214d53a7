/*
 * Builds and opens the chest menus for editing shops. These cover the shop editor root, the
 * category creator, item and display item creators, enchantment and ItemFlag pickers, EcoType and
 * price lists, main-menu layout and fillers, searches, player item-frame shops and gamble shops.
 * Most menus start from getBaseInventory: 54 slots with this object as holder and black panes
 * along the top and left, leaving 28 content slots from slots(). Each button carries an action
 * string set with withAction, which is what a click on it is told apart by. Main-menu edits are
 * not written to config directly; they are recorded in a static list of PlayerMenuEditor entries
 * that merge ADD, REMOVE and DEFAULT records per slot or category. The per-player maps hold, among
 * other things, the working copy of a category and its deep-cloned original, the item being
 * edited, a remembered page and one pending timed action.
 */
package me.pm2.infiniteshops.shops.editor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.Settings;
import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.shops.editor.PlayerMenuEditor.Actions;
import me.pm2.infiniteshops.shops.enums.ButtonAction;
import me.pm2.infiniteshops.shops.enums.GambleShopType;
import me.pm2.infiniteshops.shops.enums.ItemType;
import me.pm2.infiniteshops.shops.gamble.GambleLoad;
import me.pm2.infiniteshops.shops.gamble.GambleShop;
import me.pm2.infiniteshops.shops.gamble.GambleShopAnimation;
import me.pm2.infiniteshops.shops.gamble.items.GambleItem;
import me.pm2.infiniteshops.shops.gui.PlayerShopItemFrame;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.shops.gui.ShopCategory.ShopItemWrapper;
import me.pm2.infiniteshops.storage.ShopCategoriesStorage;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.builder.Parser;
import me.pm2.infiniteshops.utils.enchant.EnchantParser;
import me.pm2.infiniteshops.utils.feature.Features;
import me.pm2.infiniteshops.utils.managers.Eval;
import me.pm2.infiniteshops.utils.managers.NBTUtils;
import me.pm2.infiniteshops.utils.managers.Time;
import me.pm2.infiniteshops.utils.shop.CategoryComparator;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Acts as the holder of the editor inventories, so a click handler can recognise an editor view by
 * its holder. Per-player editing state is kept in maps keyed by player UUID.
 * Holds the editor menus. The last menu built is kept in inv and is also what this holder reports,
 * so every method replaces it before opening.
 */
public class ShopEditor implements InventoryHolder {

    /**
     * Pairs a scheduled BukkitTask with the action string it was scheduled for. removeTask can
     * then cancel the task, and callers can read the action back, as openSetFiller does when it
     * takes the text after the first ':' of the action.
     */
    public static class ActionWrapper {

        public BukkitTask task;
        public String action;

        public ActionWrapper(BukkitTask task, String action) {
            this.task = task;
            this.action = action;
        }

        public String action() {
            return action;
        }

    }
    private Inventory inv; //The custom inventory we're gonna use
    private final InfiniteShops infiniteShops;
    //GUI
    private final Map<UUID, Inventory> playerEditor; //This is where the registered inventories are gonna be saved one by player.
    /**
     * At most one pending timed action per player. addTask cancels and replaces any earlier entry,
     * and the scheduled runnable removes its own entry when it fires, so hasTask is true only
     * while a timeout is still pending.
     */
    private final Map<UUID, ActionWrapper> tasks;
    private final Map<UUID, ShopCategory> shopCategoryCreator; //shop category on creation/edit
    /**
     * Clone of the category as it stood when editing began, stored only by
     * addShopCategoryCreator(UUID, ShopCategory). getForUndoChanges compares the working copy in
     * shopCategoryCreator against it; a missing entry means the category is new and has never been
     * saved.
     */
    private final Map<UUID, ShopCategory> originalCategory;
    private final Map<UUID, Integer> materialPage; //map for page memory
    /**
     * Every pickable material as an ItemStack, filled once by loadValidMaterials during
     * construction. The material picker, checkForMaterials and getMaterial all scan it in the same
     * order, so "first match" means first in this list.
     */
    private final List<ItemStack> validMaterials;
    /**
     * Text the player last searched for in the material picker; loadCategoryCreator and
     * loadDisplayCreator remove it so a new editing session starts unfiltered.
     */
    private final Map<UUID, String> searchMaterials;
    /**
     * The shop item wrapper currently open in the item, display, EcoType, stock, dynamic pricing
     * and enchantment editors. Many menu methods read it without a null check, so it has to be set
     * with addShopItem first; unload also adds it to the player's category on shutdown.
     */
    private final Map<UUID, ShopCategory.ShopItemWrapper> shopItem;
    /**
     * The action string the material picker was last opened with, stored by setMaterial so a later
     * click or search can tell which field the chosen material belongs to.
     */
    private final Map<UUID, String> searchAction;
    /**
     * Copy of the item being placed while the player picks slots in setSlots; setSlots clears the
     * old entry first and stores the new one only after the view is open.
     */
    private final Map<UUID, ItemStack> itemCursor;
    /**
     * Items waiting to be moved into the player's working category. A ConcurrentLinkedQueue is
     * used so transferItems can remove and append elements while iterating the same queue without
     * a ConcurrentModificationException.
     */
    private final Map<UUID, Queue<ShopCategory.ShopItemWrapper>> itemStackWrapper;
    /**
     * The item frame each player is editing. Its NBT tells the selector and player-shop menus
     * which shop item the frame already points to, so that entry can be marked "Current value".
     */
    private final Map<UUID, ItemFrame> frames;
    private final Map<UUID, ShopCategory.ShopItemWrapper> choosenItem; //used in display editor
    private final HashSet<UUID> selector; //Players currently in selector mode
    /**
     * The special item frame handed out by giveFrame; it is built once in the constructor and the
     * same ItemStack object is passed to every addItem call.
     */
    private final ItemStack frame;
    /**
     * Cached plugin settings, used for custom item ids, custom items appended to validMaterials,
     * and main-menu config values.
     */
    private final Settings settings;
    /**
     * Head textures for the currency menus are kept in a String-keyed map; this class fills it
     * only in the constructor, so its contents come from construction.
     */
    private final Map<String, String> heads;

    /**
     * Pending main-menu changes, one PlayerMenuEditor per player and possibly one with no player.
     * It is static so the static addChanges and updateChanges can reach it without an instance.
     * Every construction of a ShopEditor replaces it with an empty list.
     */
    private static List<PlayerMenuEditor> changes;

    public ShopEditor(InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;
        this.playerEditor = new HashMap<>();
        this.tasks = new HashMap<>();
        this.materialPage = new HashMap<>();
        this.validMaterials = new ArrayList<>();
        this.shopCategoryCreator = new HashMap<>();
        this.originalCategory = new HashMap<>();
        this.searchMaterials = new HashMap<>();
        this.shopItem = new HashMap<>();
        this.searchAction = new HashMap<>();
        this.itemCursor = new HashMap<>();
        this.itemStackWrapper = new HashMap<>();
        this.frames = new HashMap<>();
        this.selector = new HashSet<>();
        this.choosenItem = new HashMap<>();
        // Built once and reused by giveFrame; the AQUA_AFFINITY enchant with hidden attributes
        // gives the item a glow without showing the enchant text.
        this.frame = new ItemBuilder(Material.ITEM_FRAME).withName("&cItemFrame shop creator")
            .withEnchant(EnchantParser.getEnchant("AQUA_AFFINITY"), 1).withHiddenAttribute().isSpecial().toItem();
        // settings has to be assigned before loadValidMaterials runs, because that method appends
        // settings.getCustomItems() to the material list.
        settings = infiniteShops.getSettings();
        heads = new HashMap<>();
        // Because the list is static, constructing a second editor discards every main-menu change
        // recorded so far.
        changes = new ArrayList<>();
        loadValidMaterials();
        loadHeads();
    }

    /**
     * Fills heads with skin textures keyed by button role. build looks textures up only through
     * these keys, so a type passed to build that is not added here gives asHead a null texture.
     */
    private void loadHeads() {
        heads.put("next_page", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0"
            + "dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMWEyMGQ2ZWYxMjY4MTMwNjZh"
            + "MjU3N2NjYzVkZjcxMDI2ODNmMWFmN2MzZTk0ZTQ1YWI5YWQ2N2VkYmI1MiJ9fX0=");
        heads.put("previous_page", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0"
            + "dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNjU2NDM5YzNmNjVlOWZlNDFm"
            + "MmQ4YmU0N2JmNDkzZjE0M2FjYWRmZDVkYmVhODZmZWE2ZGJlMTllNDM1ZWEifX19");
        heads.put("save", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6"
            + "Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYTc5YTVjOTVlZTE3YWJmZWY0NWM4"
            + "ZGMyMjQxODk5NjQ5NDRkNTYwZjE5YTQ0ZjE5ZjhhNDZhZWYzZmVlNDc1NiJ9fX0=");
        heads.put("delete", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6"
            + "Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMjc1NDgzNjJhMjRjMGZhODQ1M2U0"
            + "ZDkzZTY4YzU5NjlkZGJkZTU3YmY2NjY2YzAzMTljMWVkMWU4NGQ4OTA2NSJ9fX0=");
        heads.put("eco_type", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJl"
            + "cy5taW5lY3JhZnQubmV0L3RleHR1cmUvNjdmOGQ4YzM5Zjk5MjFhNjRkN2I3NTVkZTMyMmU0NDFmZGVkNGI3NzVh"
            + "NzY1N2UwYjMxOTZiNmZkYTg2MzY0NiJ9fX0=");
        heads.put("limited_stock", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6"
            + "Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMzJkMjUwZjUzMzY0NDli"
            + "MzJiZmU5OTBiZGZkMzA3YTFiMzlhZTVjYTA3ZTlhMTU5M2IxYmI2ZWQzM2VjMTRiYSJ9fX0=");
        heads.put("limited_sell", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6"
            + "Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYTIyNmY4YzkxZTVhOTJh"
            + "ZTljYzYyZWJhMTg0M2UzNzlmNmQ1Njc1NTczNDcwM2JiNjY0ZDVjMjFmMTBmNTNkMSJ9fX0=");
        heads.put("button_action", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Im"
            + "h0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvOGJjOWI4MWNkZDI1YWQwN"
            + "zgwMTMwZjkyNDU0ODliMjk0YzJhMDgzNWE0NDI2YTBkMWVlYjYwN2E4NDE3MThjYyJ9fX0=");
        heads.put("commands", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5"
            + "taW5lY3JhZnQubmV0L3RleHR1cmUvMWM4ZjA4MzljMmRiNDlmZGI1ZmM0NTUxNmY3ZTBlMWY2MzE1MTY4OGEwMjY3Z"
            + "DBkZmQxM2Y4MTYyMWU2ZDU0NCJ9fX0=");
        heads.put("enchant", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5l"
            + "Y3JhZnQubmV0L3RleHR1cmUvN2RjOTg1YTdhNjhjNTc0ZjY4M2MwYjg1OTUyMWZlYjNmYzNkMmZmYTA1ZmEwOWRiMGJh"
            + "ZTQ0YjhhYzI5YjM4NSJ9fX0=");
        heads.put("enchant_level", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0"
            + "dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNjQxNWEzNTQ2NmM3NTk5MDNhNDIzNjgyMjZmOGI0ODV"
            + "hNDdiYjE2N2YwYTFlOTc4YjU1Mzg4ODEyNGE4OTA5ZCJ9fX0=");
        heads.put("toggle_on", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5"
            + "taW5lY3JhZnQubmV0L3RleHR1cmUvZDk5ODBjMWQyMTE4MDlhOWI2NTY1MDg4ZjU2YTM4ZjJlZjQ5MTE1YzEwNTRmYTY"
            + "2MjQ1MTIyZTllZWVkZWNjMiJ9fX0=");
        heads.put("toggle_off", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly9"
            + "0ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZWQwYTE0MjA4NDRjZTIzN2E0NWQyZTdlNTQ0ZDEzNTg0MWU5Zjg"
            + "yZDA5ZTIwMzI2N2NmODg5NmM4NTE1ZTM2MCJ9fX0=");
        heads.put("off", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5l"
            + "Y3JhZnQubmV0L3RleHR1cmUvMWUzOGZhMzEzMWUyZGEwNGE4ZjhkNTA4NzJhODIzMmQ3ZDlkZWEzNDBkMDZjOTA5N2Z"
            + "mYTNjYzQ4MjA4ZGYxZCJ9fX0=");
        heads.put("on", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3Jh"
            + "ZnQubmV0L3RleHR1cmUvNjhkNDA5MzUyNzk3NzFhZGM2MzkzNmVkOWM4NDYzYWJkZjVjNWJhNzhkMmU4NmNiMWVjMTB"
            + "iNGQxZDIyNWZiIn19fQ==");
        heads.put("create","eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3Jh"
            + "ZnQubmV0L3RleHR1cmUvZGQ4YjcxNzNkODQxZjI1NjNlYzEwODg4OGIwZjc5NzkxN2VmYzE4YmUyNzg2MWYwYTY3NjF"
            + "hYTNlZDkxY2UifX19");
        heads.put("arrow_down", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5"
            + "taW5lY3JhZnQubmV0L3RleHR1cmUvNGU4YmE3ODYzYjE1YTVlNDBmYTdkYTk2MjliYjg2NmFhMjI2OTk1NTNlOTMxZ"
            + "GYxZjY5M2NiYjFjOWYzYjYifX19");
        heads.put("arrow_down_right", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0"
            + "dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZDhiYmYxZWNhY2ZhYzVmYThlZDc0MTI5YjhlZGYxZjRlODhmYzlhODZ"
            + "mODJhMDI4YWE5NGFlYjlmMTc5MzcifX19");
        heads.put("arrow_left", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJl"
            + "cy5taW5lY3JhZnQubmV0L3RleHR1cmUvNDJiMGMwN2ZhMGU4OTIzN2Q2NzllMTMxMTZiNWFhNzVhZWJiMzRlOWM5Njh"
            + "jNmJhZGIyNTFlMTI3YmRkNWIxIn19fQ==");
        heads.put("arrow_right", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6"
            + "Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZDU5YmUxNTU3MjAxYzdmZjFhMGIzNjk2ZDE5ZWF"
            + "iNDEwNDg4MGQ2YTljZGI0ZDVmYTIxYjZkYWE5ZGIyZDEifX19");
    }

    /**
     * Makes a player-head button: the texture is looked up in heads by type, then name, action and
     * lore are applied. action and lore may be null, as with the disabled "Can't add new fillers"
     * marker in openSetFiller, which has no action.
     */
    public ItemStack build(String type, String display_name, @Nullable String action, @Nullable List<String> lore) {
        return new ItemBuilder(Material.PLAYER_HEAD).asHead(heads.get(type)).withName(display_name).withAction(action).withLore(lore).toItem();
    }

    /**
     * Convenience form of build with no lore, used for most arrows, save and delete buttons.
     */
    public ItemStack build(String type, String display_name, @Nullable String action) {
        return build(type, display_name, action, null);
    }

    /**
     * Removes all recorded changes of the player.
     */
    public void removeChanges(Player player) {
        // getPlayerMenuEditor returns null when the player has no entry, and List.remove(null)
        // then finds nothing, so calling this for a player without changes is harmless.
        changes.remove(getPlayerMenuEditor(player));
    }

    /**
     * Finds or creates the player's PlayerMenuEditor, appending a new entry to the static list on
     * first use, and then merges the incoming filler change according to its action.
     */
    public static void addChanges(Player player, FillerEditor shopChanges) {
        PlayerMenuEditor playerChanges;
        // getPlayerMenuEditor is a linear scan of the static list; when an entry exists it is run
        // a second time below to fetch it.
        boolean isNull = getPlayerMenuEditor(player) == null;
        if (isNull) {
            playerChanges = new PlayerMenuEditor(player);
            changes.add(playerChanges);
        } else {
            playerChanges = getPlayerMenuEditor(player);
        }
        // The merge rules live in handleFillerEditor; the record is not simply appended.
        handleFillerEditor(playerChanges, shopChanges);
    }

    /**
     * Reopens the inventory cached for the player, refreshing the undo button first so its lore
     * reflects edits made since the view was built. With no cached inventory nothing opens.
     */
    public void openFromEditor(Player player) {
        if (playerEditor.containsKey(player.getUniqueId())) {
            Inventory inventory = playerEditor.get(player.getUniqueId());
            ItemStack undo = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZX"
                + "h0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNWQ5YzkzZjhiOWYyZjhmOTFhYTQzNzc1NTFjMjczODAwMmE3ODgxNmQ2MTJmMzlm"
                + "MTQyZmM5MWEzZDcxM2FkIn19fQ==").withName("&cUndo all changes").withAction("undo_category").withLore(getForUndoChanges(player)).toItem();
            // Slot 6 is also where loadCategoryCreator puts its undo button, so this overwrites
            // the stale copy in place.
            inventory.setItem(6, undo);
            player.openInventory(playerEditor.get(player.getUniqueId()));
        }
    }

    /**
     * A null player stores the changes in the entry that has no player.
     */
    public static void addChanges(@Nullable Player player, CategoryEditor shopChanges) {
        // Same find-or-create step as the filler overload. Because getPlayerMenuEditor matches a
        // null player to the entry whose player is null, a null argument shares one playerless
        // entry.
        PlayerMenuEditor playerChanges;
        boolean isNull = getPlayerMenuEditor(player) == null;
        if (isNull) {
            playerChanges = new PlayerMenuEditor(player);
            changes.add(playerChanges);
        } else {
            playerChanges = getPlayerMenuEditor(player);
        }
        // Category records are merged by category id and by slot overlap, unlike fillers, which
        // match on slot number alone.
        handleCategoryEditor(playerChanges, shopChanges);
    }

    /**
     * Gets the playerMenuEditor that correspond to the player given.
     * @param player the player
     * @return the playerMenuEditor
     */
    @Nullable
    public static PlayerMenuEditor getPlayerMenuEditor(@Nullable Player player) {
        // Linear search; at most one entry per player is expected because both addChanges
        // overloads create an entry only when this returns null.
        for (PlayerMenuEditor playerMenuEditor : changes) {
            // A null argument matches only the entry whose player is null; every other entry is
            // skipped by the continue below.
            if (playerMenuEditor.getPlayer() == null && player == null) {
                return playerMenuEditor;
            }
            if (player == null) {
                continue;
            }
            assert playerMenuEditor.getUuid() != null;
            if (playerMenuEditor.getUuid().equals(player.getUniqueId())) {
                return playerMenuEditor;
            }
        }
        return null;
    }

    private static void handleFillerEditor(PlayerMenuEditor playerChanges, FillerEditor incoming) {
        PlayerMenuEditor.Actions action = incoming.getAction();
        // ADD drops earlier REMOVE records for the slot, then is added unless an ADD with the same
        // slot and material already exists. DEFAULT records for the slot are left alongside it.
        // Example: REMOVE at slot 4, then ADD STONE at 4 leaves only the ADD; a second ADD STONE
        // at 4 changes nothing.
        if (action == PlayerMenuEditor.Actions.ADD) {
            /* Remove previous remove actions */
            playerChanges.getFillerChanges().removeIf(f -> f.getSlot() == incoming.getSlot() && f.getAction() == PlayerMenuEditor.Actions.REMOVE);

            // No duplicate items
            boolean exists = playerChanges.getFillerChanges().stream().anyMatch(f -> f.getSlot() == incoming.getSlot()
                && f.getAction() == PlayerMenuEditor.Actions.ADD &&
                f.getMaterial().equals(incoming.getMaterial()));

            // An ADD with a different material at the same slot is still appended, so two ADD
            // records may share a slot.
            if (!exists) playerChanges.addChanges(incoming);
        } else if (action == PlayerMenuEditor.Actions.DEFAULT) {
            // DEFAULT is recorded only when the slot has no ADD or REMOVE, so seeded defaults
            // never override an edit. A repeated DEFAULT for the same slot is not filtered here.
            boolean exists = playerChanges.getFillerChanges().stream().anyMatch(f -> f.getSlot() == incoming.getSlot()
                && (f.getAction() == PlayerMenuEditor.Actions.ADD || f.getAction() == PlayerMenuEditor.Actions.REMOVE));

            // Example: after REMOVE at slot 9, updateChanges seeding DEFAULT at 9 adds nothing, so
            // the slot stays removed.
            if (!exists) playerChanges.addChanges(incoming);
        } else if (action == PlayerMenuEditor.Actions.REMOVE) {

            /* Remove previous add and default actions for this slot */
            playerChanges.getFillerChanges().removeIf(f -> f.getSlot() == incoming.getSlot() && (f.getAction() == PlayerMenuEditor.Actions.ADD || f.getAction() == PlayerMenuEditor.Actions.DEFAULT));

            // REMOVE first clears ADD and DEFAULT records for the slot, then is appended even if a
            // REMOVE for that slot is already present.
            playerChanges.addChanges(incoming);
        }
    }

    /**
     * Compares two slot values that may each be a single Integer or a List. Two integers use
     * equals, a list and an integer match when the list contains the integer, and two lists must
     * be equal element by element in order. Examples: [3, 4] vs 4 gives true, [3, 4] vs [4, 3]
     * gives false, and null or any other type gives false.
     */
    private static boolean sameSlot(Object slot1, Object slot2) {
        if (slot1 instanceof Integer && slot2 instanceof Integer) {
            Integer slotInt1 = (Integer) slot1;
            Integer slotInt2 = (Integer) slot2;
            return slotInt1.equals(slotInt2);
        } else if (slot1 instanceof List && slot2 instanceof Integer) {
            List<?> slotList1 = (List<?>) slot1;
            Integer slotInt2 = (Integer) slot2;
            // Containment, not equality: a category spanning slots [10, 11] collides with a single
            // record at 11.
            return slotList1.contains(slotInt2);
        } else if (slot1 instanceof Integer && slot2 instanceof List) {
            Integer slotInt1 = (Integer) slot1;
            List<?> slotList2 = (List<?>) slot2;
            return slotList2.contains(slotInt1);
        } else if (slot1 instanceof List && slot2 instanceof List) {
            List<?> slotList1 = (List<?>) slot1;
            List<?> slotList2 = (List<?>) slot2;
            // List equality is order-sensitive, so [10, 11] and [11, 10] do not count as the same
            // slot.
            return slotList1.equals(slotList2);
        }
        return false;
    }

    /**
     * Category records are identified by id, compared ignoring case. ADD removes earlier REMOVE
     * and DEFAULT records of that id, then is skipped if an ADD of the same id already occupies an
     * overlapping slot. Example: DEFAULT "ores" at 10, then ADD "ores" at 12: the DEFAULT is
     * dropped and the ADD kept. A later REMOVE "ores" leaves only the REMOVE.
     */
    private static void handleCategoryEditor(PlayerMenuEditor playerChanges, CategoryEditor incoming) {
        PlayerMenuEditor.Actions action = incoming.getAction();
        if (action == PlayerMenuEditor.Actions.ADD) {

            /* Remove previous remove and default actions */
            playerChanges.getCategoryChanges().removeIf(f -> f.getCategoryId().equalsIgnoreCase(incoming.getCategoryId())
                && (f.getAction() == PlayerMenuEditor.Actions.REMOVE
                || f.getAction() == PlayerMenuEditor.Actions.DEFAULT));

            // No duplicate items
            boolean exists = playerChanges.getCategoryChanges().stream().anyMatch(f -> sameSlot(f.getSlot(), incoming.getSlot())
                && f.getAction() == PlayerMenuEditor.Actions.ADD &&
                f.getCategoryId().equalsIgnoreCase(incoming.getCategoryId()));

            // Because the duplicate check also requires overlapping slots, an ADD of the same id
            // at a different slot is appended beside the existing ADD.
            if (!exists) playerChanges.addChanges(incoming);
        } else if (action == PlayerMenuEditor.Actions.DEFAULT) {

            // If contains add or remove do nothing.
            boolean exists = playerChanges.getCategoryChanges().stream().anyMatch(f -> sameSlot(f.getSlot(), incoming.getSlot())
                && (f.getAction() == PlayerMenuEditor.Actions.ADD
                || f.getAction() == PlayerMenuEditor.Actions.REMOVE));

            // The DEFAULT check looks only at slot overlap, not id, so any ADD or REMOVE touching
            // the slot blocks the default even when it belongs to another category.
            if (!exists) playerChanges.addChanges(incoming);
        } else if (action == PlayerMenuEditor.Actions.REMOVE) {

            /* Remove previous actions */
            playerChanges.getCategoryChanges().removeIf(f -> f.getCategoryId().equalsIgnoreCase(incoming.getCategoryId())
                && (f.getAction() == PlayerMenuEditor.Actions.ADD
                || f.getAction() == PlayerMenuEditor.Actions.DEFAULT));
            /* Ensure we don't duplicate actions */
            boolean exists = playerChanges.getCategoryChanges().stream().anyMatch(f -> f.getCategoryId().equalsIgnoreCase(incoming.getCategoryId()) &&
                f.getAction() == PlayerMenuEditor.Actions.REMOVE);
            // Only one REMOVE per category id is kept, regardless of slot.
            if (!exists) playerChanges.addChanges(incoming);
        }
    }

    /**
     * Gets the category changes of a player.
     * @param player the player
     * @return a copy of the category changes, or null if there are none
     */
    @Nullable
    public List<CategoryEditor> getCategoryChanges(Player player) {
        // getChanges(player, false) keeps every record, so it returns null exactly when the player
        // has no entry or the entry has no category records.
        if (getChanges(player, false) == null) return null;
        // The copy is made here so callers can iterate the result while addChanges changes the
        // underlying list.
        List<CategoryEditor> shopEditorChanges = new ArrayList<>(Objects.requireNonNull(getPlayerMenuEditor(player)).getCategoryChanges());
        if (shopEditorChanges.isEmpty()) return null;
        return shopEditorChanges;
    }

    /**
     * True when any record of any action, DEFAULT included, names the category, ignoring case.
     * contains and openMainMenuEdit pair it with forRemoval to tell added categories from removed
     * ones.
     */
    private boolean containsChange(Player player, String category) {
        @Nullable List<CategoryEditor> categoryEditor = getCategoryChanges(player);
        if (categoryEditor == null) return false;
        for (CategoryEditor cat : categoryEditor) {
            if (cat.getCategoryId().equalsIgnoreCase(category)) return true;
        }
        return false;
    }

    /**
     * Copy of the player's filler records, or null when the player has no entry or the entry has
     * no filler records.
     */
    @Nullable
    public List<FillerEditor> getFillerChanges(Player player) {
        if (getPlayerMenuEditor(player) == null) return null;
        List<FillerEditor> fillerChanges = new ArrayList<>(Objects.requireNonNull(getPlayerMenuEditor(player)).getFillerChanges());
        if (fillerChanges.isEmpty()) return null;
        return fillerChanges;
    }

    /**
     * With ignoreDefault true only ADD and REMOVE records are returned, which is how
     * getLoreChanges tells real edits from the seeded defaults; with false every record is
     * returned. An empty result comes back as null, not an empty list.
     */
    @Nullable
    public List<CategoryEditor> getChanges(Player player, boolean ignoreDefault) {
        if (getPlayerMenuEditor(player) == null) return null;
        List<CategoryEditor> categoryEditors = new ArrayList<>();
        for (CategoryEditor ca : getPlayerMenuEditor(player).getCategoryChanges()) {
            // The two branches together mean: keep non-DEFAULT records when ignoring defaults,
            // keep everything otherwise.
            if (ignoreDefault && ca.getAction() != Actions.DEFAULT) {
                categoryEditors.add(ca);
            } else if (!ignoreDefault) {
                categoryEditors.add(ca);
            }
        }
        if (categoryEditors.isEmpty()) return null;
        return categoryEditors;
    }

    /**
     * The frame map is set when a player starts editing a placed frame; getFrame returns null when
     * none is registered, and several menus check that before reading frame NBT.
     */
    public void addFrame(Player player, ItemFrame frame) {
        frames.put(player.getUniqueId(), frame);
    }

    public void removeFrame(Player player) {
        frames.remove(player.getUniqueId());
    }

    public ItemFrame getFrame(Player player) {
        return frames.get(player.getUniqueId());
    }

    /**
     * Adds the shared frame item; any leftover returned by addItem when the inventory is full is
     * not handled here.
     */
    public void giveFrame(Player sender) {
        sender.getInventory().addItem(frame);
    }

    /**
     * Drops the cached menu, the working category and the original, but leaves shopItem,
     * materialPage, tasks and the pending item queue untouched.
     */
    public void removeShopEditor(Player player) {
        playerEditor.remove(player.getUniqueId());
        shopCategoryCreator.remove(player.getUniqueId());
        originalCategory.remove(player.getUniqueId());
    }

    /**
     * Runs on shutdown: every category still being edited is written out with the editing player's
     * UUID string as the toFile argument. If that player also has an item in progress, a missing
     * material is replaced by COBBLESTONE and the display item rebuilt, and the item is added to
     * the category only when it has an ItemType. Nothing happens when no one is editing.
     */
    public void unload() {
        if (shopCategoryCreator.isEmpty()) return;
        shopCategoryCreator.forEach((p, s) -> {
            if (shopItem.get(p) != null) {
                ShopItemWrapper shopItemWrapper = shopItem.get(p);
                // shopItemWrapper and shopItem.get(p) are the same object, so setting the material
                // here makes the getMaterial check below non-null.
                if (shopItemWrapper.getMaterial() == null) {
                    shopItem.get(p).setMaterial(Material.COBBLESTONE);
                    shopItem.get(p).buildDisplayItem();
                }
                // Items without an ItemType are still written as part of nothing; only the
                // category itself is saved for that player.
                if (shopItemWrapper.getItemType() != null && shopItemWrapper.getMaterial() != null) {
                    s.addItem(shopItem.get(p));
                }
            }
            // The category is written whether or not an item was added.
            s.toFile(p.toString());
        });
    }

    /**
     * Appends to the player's pending queue, creating the queue on first use.
     */
    public void addShopItemStackWrapper(Player player, ShopItemWrapper wrapper) {
        if (itemStackWrapper.containsKey(player.getUniqueId())) {
            itemStackWrapper.get(player.getUniqueId()).add(wrapper);
        } else {
            Queue<ShopItemWrapper> shopItems = new ConcurrentLinkedQueue<>();
            shopItems.add(wrapper);
            itemStackWrapper.put(player.getUniqueId(), shopItems);
        }
    }

    /**
     * Case-insensitive name match over the pending queue; false when the player has no queue.
     */
    public boolean containsItemWrapper(Player player, String name) {
        if (itemStackWrapper.get(player.getUniqueId()) == null) return false;
        for (ShopItemWrapper wrapper :
                itemStackWrapper.get(player.getUniqueId())) {
            if (wrapper.getName().equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /**
     * Moves the pending queue into the player's working category, which must exist. A wrapper
     * whose name is already in the category is not added; instead it is swapped in the queue for a
     * copy named name plus a random int, keeping type, material, item and slot. Example: "stone"
     * with nextInt -15 becomes "stone-15". Afterwards the category inventory is rebuilt, items
     * reloaded and the queue dropped.
     */
    public void transferItems(Player player) {
        if (itemStackWrapper.get(player.getUniqueId()) == null) return;
        ShopCategory shopCategory = getFromCreator(player);
        itemStackWrapper.get(player.getUniqueId()).forEach(i -> {
            if (shopCategory.getByName(i.getName()) != null) {
                // nextInt() covers the whole int range, negatives included, so the suffix may
                // start with a minus sign.
                int random = ThreadLocalRandom.current().nextInt();
                ShopItemWrapper shopItemWrapper = new ShopItemWrapper(i.getName() + random,
                        i.getItemType(), i.getMaterial());
                shopItemWrapper.setItem(i.getItem());
                shopItemWrapper.setSlot(i.getSlot());
                shopItemWrapper.buildDisplayItem();
                // The renamed copy is appended to the queue being iterated;
                // ConcurrentLinkedQueue's weakly consistent iterator may reach it, and if it does
                // it is added under the new name.
                itemStackWrapper.get(player.getUniqueId()).remove(i);
                itemStackWrapper.get(player.getUniqueId()).add(shopItemWrapper);
            } else {
                shopCategory.addItem(i);
            }
        });
        // Rebuilding after the loop makes the added items appear in the category's shop inventory.
        shopCategory.createInventory(infiniteShops.getShopInventory());
        shopCategory.loadItems(null);
        // The whole queue is dropped afterwards, including any renamed copy the loop did not
        // reach.
        itemStackWrapper.remove(player.getUniqueId());
    }

    public void removeShopWrapper(Player player) {
        itemStackWrapper.remove(player.getUniqueId());
    }

    /**
     * Number of pending items, 0 when the player has no queue.
     */
    public int getItems(Player player) {
        return itemStackWrapper.get(player.getUniqueId()) != null ?
                itemStackWrapper.get(player.getUniqueId()).size() : 0;
    }

    /**
     * Reads Material's public fields by reflection. A field is dropped when its name contains any
     * nonMaterial fragment or exactly equals an illegalMaterials entry, and every remaining name
     * becomes an ItemStack. Examples: LEGACY_STONE and POTTED_FERN are dropped by fragment, AIR by
     * exact name. Custom items from settings are appended at the end.
     */
    private void loadValidMaterials() {
        Class<?> materialClass = Material.class;
        List<String> illegalMaterials = Arrays.asList("AIR", "WATER","LAVA", "BUBBLE_COLUMN", "VOID_AIR",
                "CAVE_AIR", "BAMBOO_SAPLING", "BEETROOTS", "CARROTS", "COCOA", "END_GATEWAY", "END_PORTAL",
                "FIRE", "FROSTED_ICE", "KELP_PLANT", "MELON_STEM", "MOVING_PISTON", "NETHER_PORTAL",
        "PISTON_HEAD", "POTATOES", "PUMPKIN_STEM", "REDSTONE_WIRE", "SWEET_BERRY_BUSH",
        "TALL_SEAGRASS", "TRIPWIRE", "WALL_TORCH");
        // Fragments are matched as substrings, so "_WALL_" drops names such as RED_WALL_BANNER and
        // "WALL_SIGN" drops OAK_WALL_SIGN.
        List<String> nonMaterial = Arrays.asList("LEGACY", "WALL_SIGN", "ATTACHED", "_WALL_", "POTTED_");
        // getFields returns public fields only; the order of this list decides the order of the
        // material picker.
        for (Field f : materialClass.getFields()) {
            if (!containsAny(nonMaterial, f.getName()) && !illegalMaterials.contains(f.getName())) {
                // An IllegalArgumentException or NullPointerException from valueOf or the
                // ItemStack constructor skips that name silently.
                try {
                    validMaterials.add(new ItemStack(Material.valueOf(f.getName())));
                } catch (IllegalArgumentException | NullPointerException ignored) {

                }
            }
        }
        // Custom items come after all vanilla materials, so they appear on the last picker pages.
        validMaterials.addAll(settings.getCustomItems());
    }

    /**
     * Substring test: true as soon as toCheck contains any fragment.
     */
    private boolean containsAny(List<String> nonMaterial, String toCheck) {
        for (String s : nonMaterial) {
            if (toCheck.contains(s)) return true;
        }
        return false;
    }

    public void addShopItem(Player player, ShopItemWrapper shopItemWrapper) {
        shopItem.put(player.getUniqueId(), shopItemWrapper);
    }

    @Nullable
    public ShopItemWrapper getShopItem(Player player) {
        return shopItem.getOrDefault(player.getUniqueId(), null);
    }

    /**
     * May return null when the player is not placing an item through setSlots.
     */
    public ItemStack getCursor(Player player) {
        return itemCursor.get(player.getUniqueId());
    }

    /**
     * True when at least one valid material matches searchInput as a substring of its enum name,
     * its custom item id, the name without underscores, or the name with underscores as spaces.
     * Matching is case-sensitive, so "stone" matches no enum name while "DIAMONDSWORD" matches
     * DIAMOND_SWORD through the underscore-free form.
     */
    public boolean checkForMaterials(String searchInput) {
        List<ItemStack> materials = new ArrayList<>(validMaterials).stream().filter(m ->
                m.getType().toString().contains(searchInput) || (settings.getItemId(m) != null && settings.getItemId(m).contains(searchInput))
                || m.getType().toString().replaceAll("_", "").contains(searchInput) ||
                m.getType().toString().replaceAll("_", " ").contains(searchInput))
                .collect(Collectors.toList());
        return !materials.isEmpty();
    }

    /**
     * Same four tests as checkForMaterials, but returns the type of the first match in
     * validMaterials order, or null. For a custom item only its base Material comes back, so its
     * custom identity is lost.
     */
    public Material getMaterial(String searchInput) {
        for (ItemStack item : validMaterials) {
            if (item.getType().toString().contains(searchInput) ||
                    (settings.getItemId(item) != null && settings.getItemId(item).contains(searchInput)) ||
                    item.getType().toString().replaceAll("_", "").contains(searchInput) ||
                    item.getType().toString().replaceAll("_", " ").contains(searchInput)) {
                return item.getType();
            }
        }
        return null;
    }

    public void setSearchMaterial(Player player, String searchInput) {
        searchMaterials.put(player.getUniqueId(), searchInput);
    }

    @Nullable
    public String getSearchMaterial(Player player) {
        return searchMaterials.getOrDefault(player.getUniqueId(), null);
    }

    /**
     * The 28 content slots: columns 2 to 8 of rows 2 to 5 of a 54-slot chest. Column 0 of those
     * rows (18, 27, 36, 45) holds side buttons and column 1 holds setFillers' panes. Paging maths
     * across the class divides by this list's size, 28.
     */
    public List<Integer> slots() {
        return Arrays.asList(20,21,22,23,24,25,26,
                29,30,31,32,33,34,35,
                38,39,40,41,42,43,44,
                47,48,49,50,51,52,53);
    }

    /**
     * Reopens the player's cached menu if there is one; otherwise, if a category is being edited,
     * goes straight to the category creator. Only when neither applies does it build the root
     * editor with edit, create and edit-main-menu buttons and cache it.
     */
    public void loadShopEditor(Player player) {
        if (playerEditor.containsKey(player.getUniqueId())) {
            player.openInventory(playerEditor.get(player.getUniqueId()));
            return;
        }
        // A working category means the player left mid-edit, so they resume there instead of
        // seeing the root menu.
        if (shopCategoryCreator.containsKey(player.getUniqueId())) {
            loadCategoryCreator(player);
            return;
        }
        inv = getBaseInventory("&a&lShop Editor");
        ItemStack edit = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6" +
                "Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvODJlNmNiZjRhNGVmYmE3OTQ3N2M5NDg0" +
                "YjBiNDlmM2QyOTFjNWU3ZjYyYWY0M2Q5YTY5MDgyMzU4MDJmZjU4YyJ9fX0=").withName("&aEdit category")
                .withAction("edit_category").toItem();
        ItemStack create = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0" +
                "dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNWZmMzE0MzFkNjQ1ODdmZjZlZjk4YzA2" +
                "NzU4MTA2ODFmOGMxM2JmOTZmNTFkOWNiMDdlZDc4NTJiMmZmZDEifX19").withName("&cCreate new category")
                .withAction("create_category").toItem();
        ItemStack editMain = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0" +
                "dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZjRmYTQwMjc4YzE4MmNlODUwYmNkYmI4" +
                "NDZiZjU3ZTExNGJmMWJmMmM3MzRiYzg1ZmE2ODk0NGZmOWEwNjdhOCJ9fX0=").withName("&aEdit main page")
                .withAction("edit_main_menu").toItem();
        inv.setItem(30, edit);
        inv.setItem(34, create);
        inv.setItem(41, editMain);
        // Clears page memory so the next paged menu starts from getMaterialPage's default of 1.
        materialPage.remove(player.getUniqueId());
        player.openInventory(inv);
        // Caching after opening lets loadShopEditor and openFromEditor reopen this exact
        // inventory.
        playerEditor.put(player.getUniqueId(), inv);
    }

    /**
     * Seeds the player's change list with the current main menu, but only once: if an entry
     * already exists it returns at once, so later calls never reset edits. Each row of
     * "inventory.menu" is read character by character; a character whose
     * "inventory.replaces.<char>" value is a non-empty material name becomes a DEFAULT filler.
     * Every category currently placed on the main menu becomes a DEFAULT category record at its
     * slot.
     */
    public static void updateChanges(@Nullable Player player) {
        // With no entry yet, the first addChanges call below creates it.
        if (getPlayerMenuEditor(player) != null) return;
        List<String> chars = (List<String>) InfiniteShops.getInstance().getSettings().getConfigValue("inventory.menu", List.class);
        // Each config row is one chest row of 9 slots.
        for (int i = 0; i < chars.size(); i++) {
            for (int j = 0; j < chars.get(i).length(); j++) {
                char c = chars.get(i).charAt(j);
                @Nullable Object material = InfiniteShops.getInstance().getSettings().
                        getConfigValueWithNullType("inventory.replaces." + c, String.class);
                if (material == null || material.toString().equalsIgnoreCase("")) continue;
                // Row-major slot index: row 2, column 4 gives 2 * 9 + 4 = 22.
                int slot = i * 9 + j;
                FillerEditor fE = new FillerEditor(slot, Actions.DEFAULT);
                // An unknown material name makes Material.valueOf throw IllegalArgumentException
                // out of this method.
                fE.setMaterial(Material.valueOf(material.toString()));
                addChanges(player, fE);
            }
        }
        // Categories are recorded after fillers, each at the slot the shop inventory maps it to.
        for (Entry<ShopCategory, Integer> values :
                InfiniteShops.getInstance().getShopInventory().getCategories().entrySet()) {
            CategoryEditor cE = new CategoryEditor(values.getValue(), Actions.DEFAULT);
            cE.setCategoryId(values.getKey().getId());
            addChanges(player, cE);
        }
    }

    /**
     * Lists every category sorted by id, 28 per zero-based page, with lore showing whether it is
     * on the main menu, added in pending changes, or pending removal (no lore). Each button's
     * action is add_category_main_menu:<id>. The save button appears only when getLoreChanges
     * finds non-default edits; side buttons cover preview, name, size and design.
     */
    public void openMainMenuEdit(Player player, int page) {
        inv = getBaseInventory("&a&lEdit main menu");
        // Seeding first makes sure the change checks below have the default records to compare
        // against.
        updateChanges(player);
        List<Integer> slots = slots();
        List<ShopCategory> categories =
                new ArrayList<>(infiniteShops.getShopInventory().getShopCategories());
        // Sorting by id gives a stable order, so a page index always addresses the same
        // categories.
        categories.sort(Comparator.comparing(ShopCategory::getId));
        List<ShopCategory> categoriesUsed =
                new ArrayList<>(infiniteShops.getShopInventory().getCategoriesUsed());
        // floor(n / 28) + 1 pages: 30 categories give 2, 27 give 1, and exactly 28 give 2, the
        // second empty.
        int maxPage = (int) (Math.floor((double) categories.size() / slots.size()) + 1);
        ItemStack back = new ItemBuilder(Material.PRISMARINE_SHARD)
                .withName("&cBack").withAction("shop_editor").toItem();
        // Zero-based page: page 1 covers indices 28 to 55.
        int start = page * slots.size();
        int end = Math.min(start + slots.size(), categories.size());
        for (int i = start; i < end;i++) {
            ShopCategory category = categories.get(i);
            // Lore selection: on the menu and not pending removal gives the on-menu text; on the
            // menu but pending removal gives none; off the menu but with a non-removal record
            // gives the "added into changes" text; anything else gives none.
            ItemStack item = new ItemBuilder(category.getDisplayItem().clone()).withLore(categoriesUsed.contains(category) ?
                    (forRemoval(player, category.getId())? null :
                    Arrays.asList("", "&fThis category is on main menu", "",
                            "&cShift + left click: &fRemove the category from main menu")) :
                    (containsChange(player, category.getId()) ?
                            (forRemoval(player, category.getId()) ? null :
                                    Arrays.asList("", "&fThis category has been added into changes", "",
                                            "&cShift + left click: &fRemove the category from main menu")) : null))
                    .withAction("add_category_main_menu:" + category.getId()).toItem();
            inv.setItem(slots.get(i-start), item);
        }
        // The zero-based page is stored here, before the increment below; the arrow checks then
        // use the one-based value.
        materialPage.put(player.getUniqueId(), page);
        // Example with 30 categories and maxPage 2: zero-based page 0 becomes 1, so the next arrow
        // shows; page 1 becomes 2, so only the previous arrow shows.
        ++page;
        ItemStack display = new ItemBuilder(Material.NAME_TAG).withName("&aChange menu name")
                .withLore(Arrays.asList("", "&fCurrent value: " + infiniteShops.getSettings()
                                .getConfigValue("inventory.name", String.class).toString(), ""))
                .withAction("edit_main_menu_display").toItem();
        ItemStack size = new ItemBuilder(Material.CHEST).withName("&aChange size")
                .withLore(Arrays.asList("", "&fCurrent value: &c" + infiniteShops.getSettings()
                                .getConfigValue("inventory.size", Integer.class).toString(), "")).
                        withAction("edit_main_menu_size").toItem();
        ItemStack design = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJT" +
                "S0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNDllNWQyYWM" +
                "0MmIxYjE4NTRkMTZlOGY2MWI5MWFjNjFhYzM1OWY2OTA5MDM0YWJmZDFiZDU1NTkzOTc5MDM4MiJ9fX0=")
                .withName("&aEdit shop design").withAction("edit_main_menu_design").toItem();
        ItemStack preview = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6" +
                "Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMjE4ZDQ2ZWM0ZGIxNjlhNjczMDZjZjI5ZDRhM" +
                "zk2YTZjNWQyY2M0YjI1NDg4Nzk5ZjE0OTE4OTFiOGIxODc3ZSJ9fX0=").withName("&aPreview main menu")
                .withAction("preview_main_menu_display").toItem();
        inv.setItem(8, back);
        // Slot 7 is explicitly cleared with null when there is nothing to save.
        inv.setItem(7, getLoreChanges(player) != null ?
                build("save", "&aSave changes", "edit_main_menu_save_changes:" + player.getUniqueId(),
                getLoreChanges(player)) : null);
        // The next arrow needs more than one page and a one-based page below maxPage.
        inv.setItem(6,maxPage > 1 && page < maxPage ? build("next_page", "&aNext page",
              "edit_main_menu_next") : null);
        inv.setItem(4, page > 1 ? build("previous_page", "&aPrevious page",
                "edit_main_menu_previous") : null);
        inv.setItem(18, preview);
        inv.setItem(27, display);
        inv.setItem(36, size);
        inv.setItem(45, design);
        player.openInventory(inv);
    }

    @Nullable
    private List<String> getLoreChanges(Player player) {
        // Null when there are no non-default category records and no filler records at all.
        if (getChanges(player, true) == null && getFillerChanges(player) == null) return null;
        List<String> lore = new ArrayList<>();
        lore.add("");
        if (getChanges(player, true) != null) {
            int c = (int) Objects.requireNonNull(getPlayerMenuEditor(player)).
                    getCategoryChanges().stream().filter(f -> f.getAction() != Actions.DEFAULT).count();
            // The count line is skipped when c is 0, which can happen only if the entry vanished
            // between the two lookups.
            if (c > 0) lore.add("&fYou got &c" + c + " &funsaved changes!");
        } if (getFillerChanges(player) != null) {
            if (Objects.requireNonNull(getFillerChanges(player)).stream().anyMatch(f ->
                    f.getAction() != Actions.DEFAULT)) lore.add("&fYou got unsaved changes to &cfillers&f!");
        }
        lore.add("");
        // Size 2 means only the two blank lines were added, for example when every filler record
        // is DEFAULT, so there is nothing to save.
        if (lore.size() == 2) return null;
        return lore;
    }

    public void openMainMenuEdit(Player player, @Nullable String category) {
        // Sizes that are not a multiple of 9 are treated as a row count: 5 becomes 45, while 54 or
        // 27 is used as is.
        int size = (int) infiniteShops.getSettings().
                getConfigValue("inventory.size", Integer.class) % 9 != 0 ?
                (int) infiniteShops.getSettings().
                        getConfigValue("inventory.size", Integer.class) * 9 :
                (int) infiniteShops.getSettings().
                        getConfigValue("inventory.size", Integer.class);
        // category null means a read-only preview; otherwise the player is placing that category
        // and empty slots become placement markers.
        inv = Bukkit.createInventory(this, size, ColorUtils.format(category == null
                ? "&aPreview shop" : "&aAdd&7/&cRemove &fcategory"));
        // Pending records, DEFAULT included, define what the menu will look like after saving.
        @Nullable List<CategoryEditor> changes = getCategoryChanges(player);
        if (changes != null) {
            for (CategoryEditor values : changes) {
                // Categories pending removal are left out, so their slots look free.
                if (values.getAction() == Actions.REMOVE) continue;
                ShopCategory shopCategory = infiniteShops.getShopInventory().getShopCategory(values.getCategoryId());
                // The inventory is new, so a slot is occupied here only when an earlier record
                // already drew a category there; this record then draws over it with the "replaced
                // in changes" lore.
                if (inv.getItem(values.getSlot()) != null) {
                    inv.setItem(values.getSlot(), new ItemBuilder(shopCategory.getDisplayItem())
                            .clone(shopCategory.getDisplayItem()).withLore(category == null ? null :
                                    Arrays.asList("", "&cThis category has been replaced in changes!", "")).toClonedItem());
                } else {
                    inv.setItem(values.getSlot(), new ItemBuilder(shopCategory.getDisplayItem())
                            .clone(shopCategory.getDisplayItem()).withLore(category == null ? null :
                                    Arrays.asList("", "&cClick to replace with category " + category, "")).toClonedItem());
                }
            }
        }
        ItemStack f = new ItemBuilder(Material.PLAYER_HEAD)
                .asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNzQzOGQwOGJkMDQwN" +
                        "WMwNWY0N2VhODZkNjY2NDM0MzRmZGQyZThjNDZmZjFlNmY4ODJiYjliZjg5MWM3ZDNhNSJ9fX0=")
                .withName("&cSet category here").withLore(Arrays.asList("", "&fClick to set the category here", "")).toItem();
        // Only slots still empty get the "Set category here" head, so placed categories stay
        // visible.
        if (category != null) {
            for (int i = 0; i < inv.getSize();i++) {
                if (inv.getItem(i) == null && (inv.getItem(i) == null || Objects.requireNonNull(inv.getItem(i)).getType() == Material.AIR)) {
                    inv.setItem(i, f);
                }
            }
        } else {
            // In preview mode fillers are drawn after categories, so a filler record at a slot
            // that also holds a category overwrites it in this view.
            @Nullable List<FillerEditor> fillerChanges = getFillerChanges(player);
            if (fillerChanges != null) {
                for (FillerEditor values : fillerChanges) {
                    ItemStack item = new ItemStack(values.getMaterial());
                    ItemMeta meta = item.getItemMeta();
                    if (meta != null) {
                        meta.setDisplayName(" ");
                        item.setItemMeta(meta);
                    }
                    // Each filler gets a single-space display name so no item name shows on hover.
                    inv.setItem(values.getSlot(), item);
                }
            }
        }
        player.openInventory(inv);
    }

    public void openFillerEditor(Player player) {
        // Same row-count rule as the main-menu preview: a size that is not a multiple of 9 is
        // multiplied by 9.
        int size = ((int) infiniteShops.getSettings().getConfigValue("inventory.size", Integer.class) % 9) != 0 ? (int) infiniteShops.getSettings().getConfigValue("inventory.size", Integer.class) * 9 : (int) infiniteShops.getSettings().getConfigValue("inventory.size", Integer.class);
        inv = Bukkit.createInventory(this, size, ColorUtils.format("&aEdit fillers"));
        @Nullable List<FillerEditor> changedFillers = getFillerChanges(player);
        ItemStack categoryPresent = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNDQ2NjRlZGVhNzAxOTMzMjZhYTMxZjhmNTBmODBjMjkzN2I1YThmMDczNThhNWIwODQ5ZGRmNWI1YjJjOGMzNiJ9fX0=").withName(" ").withLore(Arrays.asList("", "&fCurrently there is a category set on this slot", "&fIn order to set the filler here, you need to", "&fremove the category first!", "")).toItem();

        if (changedFillers != null) {
            for (FillerEditor fillerEditor : changedFillers) {
                int slot = fillerEditor.getSlot();
                // Needs the player's PlayerMenuEditor; requireNonNull throws without one, so
                // updateChanges or openMainMenuEdit must have run first.
                boolean hasCategory = hasCategoryAtSlot(slot, Objects.requireNonNull(getPlayerMenuEditor(player)).getCategoryChanges());
                // Three outcomes per filler record: drawn as a clickable filler when no category
                // claims the slot and it is not REMOVE; cleared when REMOVE; otherwise the
                // "category present" head.
                if (!hasCategory && fillerEditor.getAction() != PlayerMenuEditor.Actions.REMOVE) {
                    ItemStack item = new ItemBuilder(fillerEditor.getMaterial()).withName(" ").withLore(Arrays.asList("", "&fClick here to replace this filler!", "")).withAction("edit_main_menu_set_filler").toItem();
                    inv.setItem(slot, item);
                }
                else if (fillerEditor.getAction() == PlayerMenuEditor.Actions.REMOVE) {
                    inv.setItem(slot, null);
                }
                else {inv.setItem(slot, categoryPresent);}
            }
        }

        ItemStack plus = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNzQzOGQwOGJkMDQwNWMwNWY0N2VhODZkNjY2NDM0MzRmZGQyZThjNDZmZjFlNmY4ODJiYjliZjg5MWM3ZDNhNSJ9fX0=").withName(" ").withLore(Arrays.asList("", "&fClick here to set a filler!", "")).withAction("edit_main_menu_set_filler").toItem();
        // Second pass over every slot: an empty slot without a category gets the plus head, and
        // any slot claimed by a category gets the blocking head, even if the first pass put a
        // filler there. A filler on a free slot stays.
        for (int i = 0; i < inv.getSize(); i++) {
            boolean hasCategory = hasCategoryAtSlot(i, Objects.requireNonNull(getPlayerMenuEditor(player)).getCategoryChanges());
            if (inv.getItem(i) == null && !hasCategory)
                inv.setItem(i, plus);
            else if (inv.getItem(i) != null && hasCategory)
                inv.setItem(i, categoryPresent);
            else if (inv.getItem(i) == null && hasCategory)
                inv.setItem(i, categoryPresent);
        }
        player.openInventory(inv);
    }

    /**
     * Lists the distinct materials of non-REMOVE filler records, plus the just-imported material
     * if given, one per content slot up to 28. Each has an edit_main_menu_filler_set_to:<MATERIAL>
     * action. Import is offered only while fewer than 28 materials are shown.
     */
    public void openSetFiller(Player player, @Nullable Material material) {
        inv = getBaseInventory("&a&lSet&7&l/&c&lRemove &ffiller");

        // The player must have a pending timed action containing ':'. The text after the first ':'
        // is copied into the import action, for example "x:12" gives
        // "edit_main_menu_import_new_filler:12".
        ItemStack importItem = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZDE3ZTRhYWYyYmIyNGM1ODc1NGQxOTM1MzRlZmVhMzYwZTJmZTBlYjRhYjUyYTc3ZDM2NThhNGY0OWVhOGM0YSJ9fX0=")
                .withName("&aImport new filler material").withAction("edit_main_menu_import_new_filler:" + getActionWrapper(player).action.split(":")[1]).toItem();

        ItemStack removeFiller = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYzkzMTYxOGRlZTdkNGVjZGE5MWIxZDlmZDI3NDE1MzdjNmVkMjFlYTI2ZjcyYWEzZDk0MWUzOTE4NTM5MSJ9fX0=")
                .withName("&aDelete current filler").withAction("delete_current_filler").toItem();

        ItemStack x = build("delete", "&cCan't add new fillers", null, Arrays.asList("", "&fYou can't import new materials for fillers", ""));

        ItemStack back = new ItemBuilder(Material.PRISMARINE_SHARD).withName("&cBack").withAction("edit_main_menu_filler_back").withLore(Arrays.asList("", "&fCancel current filler edit and", "&fgo back to filler setup", "")).toItem();

        List<Integer> slots = slots();
        // A HashSet removes duplicates, so two slots using STONE give one button. Button order
        // follows the set's iteration order, not the order of the records.
        Set<Material> materials = new HashSet<>();
        @Nullable
        List<FillerEditor> fillerEditors = getFillerChanges(player);
        if (fillerEditors != null) {
            for (FillerEditor fE : fillerEditors) {
                if (fE.getAction() != PlayerMenuEditor.Actions.REMOVE) materials.add(fE.getMaterial());
            }
        }

        // The newly imported material joins the set, so it appears even before any filler uses it.
        if (material != null) {
            materials.add(material);
        }

        // Each iteration copies the unchanged set into a list again, so index i refers to the same
        // element in both lookups.
        for (int i = 0; i < Math.min(materials.size(), slots.size()); i++) {
            ItemStack itm = new ItemBuilder((Material) new ArrayList(materials).get(i)).withName("&aClick to set").withAction("edit_main_menu_filler_set_to:" + new ArrayList<>(materials).get(i)).toItem();
            inv.setItem(slots.get(i), itm);
        }
        inv.setItem(8, back);
        // Example: with 27 materials import is still offered; with 28 the page is full and the
        // disabled marker replaces it.
        inv.setItem(7, (materials.size() < slots.size()) ? importItem : x);
        inv.setItem(6, removeFiller);
        player.openInventory(inv);

    }

    /**
     * A record counts unless its action is REMOVE, so ADD and DEFAULT categories both block a
     * filler. The assert only runs with assertions enabled.
     */
    private boolean hasCategoryAtSlot(int slot, @Nullable List<CategoryEditor> changes) {
        assert changes != null;
        for (CategoryEditor ce : changes) {
            if (ce.getSlot() == slot && ce.getAction() != PlayerMenuEditor.Actions.REMOVE) return true;
        }
        return false;
    }

    /**
     * Needs at least one category record; with none, requireNonNull throws NullPointerException.
     */
    private boolean isDefault(Player player, String shopCategory) {
        for (CategoryEditor e : Objects.requireNonNull(getCategoryChanges(player))) {
            if (e.getCategoryId().equalsIgnoreCase(shopCategory) && e.getAction() == PlayerMenuEditor.Actions.DEFAULT)
                return true;
        }
        return false;
    }

    /**
     * True only when a REMOVE record for this id exists; a player without records gives false.
     */
    private boolean forRemoval(Player player, String shopCategory) {
        @Nullable
        List<CategoryEditor> cE = getCategoryChanges(player);
        if (cE == null) return false;
        for (CategoryEditor e : cE) {
            if (e.getCategoryId().equalsIgnoreCase(shopCategory) && e.getAction() == PlayerMenuEditor.Actions.REMOVE)
                return true;
        }
        return false;
    }

    /**
     * A category counts as on the main menu when it has a DEFAULT record, or any record that is
     * not pending removal. Since REMOVE deletes DEFAULT records of the same id, a DEFAULT hit
     * already means the category was not removed.
     */
    public boolean contains(Player player, String category) {
        if (isDefault(player, category)) return true;
        return containsChange(player, category) && !forRemoval(player, category);
    }

    // Newer servers name the sign OAK_SIGN, older ones SIGN
    private Material oak() {
        try {
            return Material.valueOf("OAK_SIGN");
        } catch (IllegalArgumentException e) {
            return Material.valueOf("SIGN");
        }
    }

    /**
     * Shared by the frame selector and the category editor. Selector mode lists only categories
     * that have items, and uses the opencategory, back_selector and *_selector actions. Editor
     * mode lists every category with editcategory actions. Both sort by id and show 28 per
     * zero-based page; selector mode also adds create and search buttons, and a current-value
     * button for a standalone frame item.
     */
    public void loadCategoryEditor(Player player, int page, String type) {
        boolean b = type.equalsIgnoreCase("selector");
        String backAction = b ? "back_selector" : "back_editor";
        String backName = b ? "&cClose" : "&cBack";
        String nextAction = b ? "next_selector" : "next_editor";
        String previousAction = b ? "previous_selector" : "previous_editor";
        String categoryAction = b ? "opencategory" : "editcategory";

        List<ShopCategory> categoriesList = new ArrayList<>();
        // Empty categories would offer nothing to pick, so the selector hides them.
        if (type.equalsIgnoreCase("selector")) {
            infiniteShops.getShopInventory().getShopCategories().forEach(c -> {
                if (c.getItems().isEmpty()) return;
                categoriesList.add(c);
            });
        } else {
            categoriesList.addAll(infiniteShops.getShopInventory().getShopCategories());
        }
        // Id order keeps page contents stable between calls.
        categoriesList.sort(Comparator.comparing(ShopCategory::getId));

        List<Integer> slots = slots();
        // floor(n / 28) + 1 pages, the same formula as the main-menu editor.
        int maxPages = (int) (Math.floor(((double) categoriesList.size() / (double) slots.size()) + 1));

        inv = getBaseInventory(type.equalsIgnoreCase("selector") ? "&a&lSELECT CATEGORY" : "&a&lEDIT CATEGORY");
        ItemStack back = new ItemBuilder(Material.PRISMARINE_SHARD).withName(backName).withAction(backAction).toItem();

        int start = page * slots.size();
        int end = Math.min(start + slots.size(), categoriesList.size());
        for (int i = start; i < end; i++) {
            // The id is appended with no separator, so "editcategory" and id "ores" give
            // "editcategoryores".
            ItemStack item = new ItemBuilder(categoriesList.get(i).getDisplayItem()).withAction(categoryAction + categoriesList.get(i).getId()).toItem();
            inv.setItem(slots.get(i - start), item);
        }
        if (type.equalsIgnoreCase("selector")) {
            ItemStack search = new ItemBuilder(oak()).withName("&cSearch Item").withAction("search_item_selector").toItem();
            ItemStack create = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYzYwYjZhODZlODZhZjEyZDQ2OGU0MDMxYWViYTFiMzIzMzUxMmUxZGMwODVkMmE3ZmQxMWRlNTJmYjIyIn19fQ==")
                    .withAction("create_item_selector").withName("&cCreate New Item").withLore(Arrays.asList("", "&f&o* This item won't belong in a category", "")).toItem();
            // Shown only when the frame already stores a non-empty reference without "%.%".
            // Category items are stored as <category>%.%<name>, as in loadItemCreator, so this
            // button appears only for standalone frame items.
            if (getFrame(player) != null && infiniteShops.getNbtUtils().getItemShop(getFrame(player)) != null && !infiniteShops.getNbtUtils().getItemShop(getFrame(player)).equalsIgnoreCase("") && !infiniteShops.getNbtUtils().getItemShop(getFrame(player)).contains("%.%")) {
                ShopCategory.ShopItemWrapper sWI = new ShopCategory.ShopItemWrapper(infiniteShops.getNbtUtils().getItemShop(getFrame(player)));
                ItemStack editCurrValue = new ItemBuilder(sWI.getDisplayItem() != null ? sWI.getDisplayItem() : new ItemStack(Material.STRUCTURE_VOID)).withName("&cEdit current value").withAction("edit_current_value_selector" + infiniteShops.getNbtUtils().getItemShop(getFrame(player))).toItem();
                inv.setItem(0, editCurrValue);
            }
            inv.setItem(27, create);
            inv.setItem(36, search);
        }

        // The zero-based page is stored before the increment used by the arrow checks.
        materialPage.put(player.getUniqueId(), page);
        page++;

        inv.setItem(8, back);
        if (maxPages > 1 && page < maxPages) inv.setItem(6, build("next_page", "&aNext page", nextAction));
        if (page > 1)
            inv.setItem(4, build("previous_page", "&cPrevious page", previousAction));


        player.openInventory(inv);
        // Cached so loadShopEditor can reopen this list.
        playerEditor.put(player.getUniqueId(), inv);
    }

    /**
     * Stores two separate clones, one to edit and one to compare. Edits to the working copy then
     * touch neither the stored category nor the snapshot getForUndoChanges uses.
     */
    public void addShopCategoryCreator(UUID uuid, ShopCategory shopCategory) {
        shopCategoryCreator.put(uuid, shopCategory.deepClone());
        originalCategory.put(uuid, shopCategory.deepClone());
    }

    /**
     * A new id stores only a working copy and no original, so the undo lore reports an unsaved
     * category. If a working copy already exists it is kept, whatever its id.
     */
    public void addShopCategoryCreator(Player player, String id) {
        if (!shopCategoryCreator.containsKey(player.getUniqueId())) {
            ShopCategory shopCategory = new ShopCategory(id);
            shopCategoryCreator.put(player.getUniqueId(), shopCategory.deepClone());
        }
        loadCategoryCreator(player);
    }

    /**
     * Defaults to 1 when nothing is stored. Stored values are zero-based for some menus and
     * one-based for others, so a reader must know which menu wrote them.
     */
    public int getMaterialPage(Player player) {
        if (materialPage.get(player.getUniqueId()) == null) return 1;
        return materialPage.get(player.getUniqueId());
    }

    /**
     * Stores 0 instead of removing the entry, so getMaterialPage then returns 0, not its default
     * of 1.
     */
    public void removeMaterialPage(Player player) {
        materialPage.put(player.getUniqueId(), 0);
    }

    public boolean hasShopCategory(Player player) {
        return shopCategoryCreator.get(player.getUniqueId()) != null;
    }

    public boolean hasOriginalCategory(Player player) {
        return originalCategory.get(player.getUniqueId()) != null;
    }

    public ShopCategory getFromCreator(Player player) {
        return shopCategoryCreator.get(player.getUniqueId());
    }

    public ShopCategory getOriginalCategory(Player player) {
        return originalCategory.get(player.getUniqueId());
    }

    /**
     * Ends an editing session: working copy, original and cached menu are all dropped.
     */
    public void removeFromCreator(Player player) {
        if (shopCategoryCreator.get(player.getUniqueId()) != null) shopCategoryCreator.remove(player.getUniqueId());
        originalCategory.remove(player.getUniqueId());
        playerEditor.remove(player.getUniqueId());
    }

    /**
     * Builds the category settings menu from the working copy, which must exist. Each button shows
     * its current value in lore when set: name, size, display material, lore, permission,
     * replacer, items and display layout. Undo, save and delete sit at 6, 7 and 8, and the menu is
     * cached.
     */
    public void loadCategoryCreator(Player player) {
        ShopCategory shopCategory = shopCategoryCreator.get(player.getUniqueId());

        inv = getBaseInventory("&a&lCreate " + shopCategory.getId());

        // Page and search memory are cleared so the material picker opened from here starts on
        // page 1 with no filter.
        materialPage.remove(player.getUniqueId());
        searchMaterials.remove(player.getUniqueId());

        ItemStack setName = new ItemBuilder(Material.NAME_TAG).withName("&cSet category name").withAction("set_name").withLore(shopCategory.getName() == null ? null : Arrays.asList(" ", "&fCurrent value: &c" + shopCategory.getName(), " ")).toItem();
        ItemStack size = new ItemBuilder(Material.CHEST).withName("&cSet shop size").withAction("set_size").withLore(shopCategory.getSize() == null ? null : Arrays.asList(" ", "&fCurrent value: &c" + shopCategory.getSize(), " ")).toItem();
        // The display button shows the chosen material itself, or an item frame when none is set.
        ItemStack display = new ItemBuilder(shopCategory.getMaterial() == null ? Material.ITEM_FRAME : shopCategory.getMaterial()).withName("&cSet shop category display item").withLore(shopCategory.getMaterial() == null ? null : Arrays.asList(" ", "&fCurrent value: &c" + shopCategory.getMaterial().toString(), " ")).withAction("set_display").toItem();
        // Header and current lore are passed as two separate lists; the header is null when there
        // is no lore, so an empty lore shows nothing.
        ItemStack paper = new ItemBuilder(Material.PAPER).withName("&cSet shop category lore").withAction("set_lore").withLore(shopCategory.getLore() == null || shopCategory.getLore().isEmpty() ? null : Arrays.asList(" ", "&fCurrent value:"), shopCategory.getLore()).toItem();
        ItemStack permission = new ItemBuilder(Material.BARRIER).withName("&cSet permission").withAction("set_permission").withLore(shopCategory.getPermission() == null ? null : Arrays.asList(" ", "&fCurrent value: " + shopCategory.getPermission(), " ")).toItem();
        ItemStack categoryDisplay = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMmI4ZDBkZTRlZDNhMjIwMDA3YTVmZDk3ZDI5NjlkMDJkMjEwNzVkYzU1ZDZmNWU0YzIxZDNiZTZlZjRlZjk4In19fQ==")
                .withName("&cSet category display").withLore(Arrays.asList("", "&fSet fillers and buttons", "")).withAction("category_display").toItem();
        ItemStack undo = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNWQ5YzkzZjhiOWYyZjhmOTFhYTQzNzc1NTFjMjczODAwMmE3ODgxNmQ2MTJmMzlmMTQyZmM5MWEzZDcxM2FkIn19fQ==")
                .withName("&cUndo all changes").withAction("undo_category").withLore(getForUndoChanges(player)).toItem();

        @Nullable
        ItemStack replacerItem = shopCategory.getReplacer();

        List<String> lore = new ArrayList<>();
        // The replacer lore lists its name and lore only when the replacer has item meta; an empty
        // list becomes no lore below.
        if (replacerItem != null && replacerItem.getItemMeta() != null) {
            lore.add("");
            lore.add("&fCurrent value:");
            if (replacerItem.getItemMeta().hasDisplayName()) {
                lore.add("&fName: &c" + replacerItem.getItemMeta().getDisplayName());
                lore.add("");
            }
            if (replacerItem.getItemMeta().hasLore()) {
                lore.add("&fLore:");
                lore.addAll(Objects.requireNonNull(replacerItem.getItemMeta().getLore()));
                lore.add("");
            }
        }
        ItemStack replacer = new ItemBuilder(shopCategory.getReplacer() == null ? Material.PAPER : shopCategory.getReplacer().getType()).
                withName("&cSet replacer").withLore(lore.isEmpty() ? null : lore).withAction("set_replacer").toItem();
        ItemStack items = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvODNkMWE5NWRkZmUwNDI4YWJmYTdlMzU2ZjVjN2ZhMWRiNzRkNmQ2Zjc3M2RiNTMyODgzNDJlZmMyYmQ1MTAxYiJ9fX0=").withName("&cEdit items").withAction("edit_items")
                .withLore(shopCategory.getItems() == null || shopCategory.getItems().isEmpty() ? null : Arrays.asList(" ", "&fCurrent items amount: &c" + shopCategory.getItems().size())).toItem();

        inv.setItem(30, setName);
        inv.setItem(31, size);
        inv.setItem(33, display);
        inv.setItem(34, categoryDisplay);
        inv.setItem(41, paper);
        inv.setItem(42, permission);
        // The replacer stands in for the category when a permission is missing, so the button
        // appears only once a permission is set.
        if (shopCategory.getPermission() != null) inv.setItem(43, replacer);
        inv.setItem(40, items);

        inv.setItem(6, undo);

        inv.setItem(7, build("save", "&aSave category", "save"));

        inv.setItem(8, build("delete", "&cDelete category", "delete"));

        player.openInventory(inv);

        playerEditor.put(player.getUniqueId(), inv);
    }

	/**
	 * Lore for the undo button. Without an original the category is reported as new. Otherwise
	 * CategoryComparator is called with the working copy first and the original second, and
	 * returns a map keyed by changed property. Example: keys "name", "item.a" (value mentions
	 * "EXTRA in A") and "item.b" (other value) give 1 category change, 1 added item and 1 changed
	 * item.
	 */
	public List<String> getForUndoChanges(Player player){
		if(!hasOriginalCategory(player))
			return Arrays.asList("", "&f&o* You don't have an original category to return to", "&f&o* Seems like this category is new and unsaved", "");
		// An empty map means the working copy matches the original.
		Map<String, String> changes =  CategoryComparator.compareCategories(shopCategoryCreator.get(player.getUniqueId()), originalCategory.get(player.getUniqueId()));
		if(changes.isEmpty()){
			return Arrays.asList("", "&f&o* No changes to reverse", "&f&o* Press the button to return to main shop editor", "");
		}
		List<String> ch = new ArrayList<>();
		ch.add("");
		int categoryChanges = 0;
		// Keys not starting with "item." are category-level properties such as name or size.
		for(Map.Entry<String, String> values : changes.entrySet()){
			if(!values.getKey().startsWith("item."))
				categoryChanges++;
		}
		if(categoryChanges != 0){
			ch.add("&f&o* You have &a&o" + categoryChanges + " &f&ocategory changes!");
			ch.add("");
		}
		int added = 0, removed = 0, changed = 0;
		for(Map.Entry<String, String> values : changes.entrySet()){
			// Values mentioning "EXTRA in A" are counted as added and "EXTRA in B" as removed; any
			// other item difference counts as changed.
			if(values.getKey().startsWith("item.")){
				if(values.getValue().contains("EXTRA in A"))
					added++;
				else if(values.getValue().contains("EXTRA in B"))
					removed++;
				else {
					changed++;
				}
			}
		}
		if(added != 0){
			ch.add("&f&o* You added &a&o" + added + " &f&oitems to the category!");
		}
		if(removed != 0){
			ch.add("&f&o* You removed &c&o" + removed + " &f&oitems from the category!");
		}
		if(changed != 0){
			ch.add("&f&o* You have a total of &6&o" + changed + " &f&ochanges to items!");
		}
		ch.add("");
		return ch;
	}

	/**
	 * Offers six sizes of 1 to 6 rows with actions set_main_size_N or set_category_size_N. Each
	 * lore line reads like "3 rows 27 slots", since slots are rows times 9.
	 */
	public void setSizeMenu(Player player, boolean main){
		inv = getBaseInventory("&a&lSet " + (main ? "main menu" : getFromCreator(player).getId()) + "'s size");
		List<String> heads = Arrays.asList("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYTg0MzJhNTc1NmEwNGViZjA2MmQ3MmE2ZjMxYmQ2MmU4ZjRkODJhOTIxMjAzMzZhZTE5NzJmZTE4ZDM4NzBiYSJ9fX0=","eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvN2U1MGM3MDk3OTk0MzEzZDk0MzIxNDJkYTc2NTFkYzZkZDYzMzU4N2UyZTFkZDlhNTYyYWJiYzc4NzhlZmI2NSJ9fX0=","eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNWRkMjJkYjhjNmUyMzhmYjhjYzA4MTlkMDJhNjU0MDMyOTdkNjNiNjdjNmM3Y2U2YjQzYmM4MjkxODk4MzdmNCJ9fX0=","eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvODU0YzFkZWQ5MjMxOWJkODM1NzNmMGYwMDQxZTczMDMzOGViN2JiNzk5N2ViNzFmZjU4M2MyOTA4MzIzODg4ZSJ9fX0=","eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNTRkYWM3Y2YyMDE3YTJhZWZjZGYyOWRjMzgzMmQ0MDdjYmQ5YzhiNmJhMGU1MWEwYTMxNjlmNmZmYjYyYzAxNSJ9fX0=","eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZGVkOWJlZGNjMWQxYzQ4Y2FlZTU3MjhlMWVmOWIwMDhkNWE1ZDMwZDJlMTRjMWM3Yjg0OWU4ZDg1NTNiNTI1NyJ9fX0=");
		int offset = 31;
		for(int i = 0; i < heads.size(); i ++){
			// The plural "s" is added only for i above 0, so only the first size reads "1 row".
			ItemStack head = new ItemBuilder(Material.PLAYER_HEAD).asHead(heads.get(i)).withName("&cSet size to " + (i + 1)).withLore(Arrays.asList(" ", "&f" + (i + 1) + " row" + (i > 0 ? "s" : "") +  " " + ((i + 1) * 9) + " slots", " ")).withAction("set_" + (main ? "main" : "category") + "_size_" + (i + 1)).toItem();
			// sizes 4 to 6 go on the next row
			if(i > 2)
				offset = 37;
			// Sizes 1 to 3 land at 31, 32 and 33; for sizes 4 to 6 the offset becomes 37, so i = 3
			// goes to slot 40, then 41 and 42.
			inv.setItem(offset + i, head);
		}
		player.openInventory(inv);
	}

	@Nullable
	public String getSearchAction(Player player){
		return searchAction.getOrDefault(player.getUniqueId(), null);
	}

	public void removeSearchAction(Player player){
		searchAction.remove(player.getUniqueId());
	}

	/**
	 * Opens the material picker for the action given. The action decides the back and search
	 * actions: prefixes actually_set_ and edit_main_menu_import_new_filler_actually: are handled
	 * first, then exact names in the switch; anything else keeps empty strings. displayedPage is
	 * one-based. Example: "actually_set_foo_material" gives back "set_foo" and search
	 * "search_actually_set_foo_material".
	 */
	public void setMaterial(Player player, String action, @Nullable String search, int displayedPage){
		this.searchAction.put(player.getUniqueId(), action);
		// This local searchAction shadows the field of the same name; the field was already
		// updated on the first line through this.searchAction.
		String backAction = "", searchAction = "";
		// Removing "actually_" and then "_material" turns the picker action back into the action
		// that opened the list.
		if(action.startsWith("actually_set_")){
			backAction = action.replace("actually_", "").replace("_material", "");
			searchAction = "search_" + action;
		}
		// The filler import keeps the part after ':' in its search action, so the target carried
		// by the action survives a search.
		if(action.startsWith("edit_main_menu_import_new_filler_actually:")){
			backAction = "edit_main_menu_design";
			searchAction = "edit_main_menu_import_new_filler_search:" + action.split(":")[1];
		}
		// Matched in lower case, so the switch ignores the action's case; case labels with no
		// match leave the prefix results in place.
		switch(action.toLowerCase()){
			case "set_replacer_material_item":{
				backAction = "back_replacer";
				searchAction = "search_replacer";
				break;
			}
			case "set_category_material":{
				backAction = "back";
				searchAction = "search";
				break;
			}
			case "set_display_material_item":{
				backAction = "back_display";
				searchAction = "search_display_material";
				break;
			}
			case "set_item_material_item":{
				backAction = "back_item";
				searchAction = "search_item_material";
				break;
			}
			case "set_sell_material":
			case "set_buy_material":{
				backAction = "back_eco_type";
				searchAction = "search_" + (action.contains("sell") ? "sell" : "buy") + "_material";
				break;
			}
			case "set_sell_material_selector":
			case "set_buy_material_selector":{
				backAction = "back_eco_type_selector";
				searchAction = "search_" + (action.contains("sell") ? "sell" : "buy") + "_material_selector";
				break;
			}
			case "set_display_selector_item":{
				backAction = "back_display_creator";
				searchAction = "search_display_material_selector";
				break;
			}
			case "set_item_material_item_selector":{
				backAction = "back_item_selector";
				searchAction = "search_item_material_selector";
				break;
			}
			case "gamble_material":{
				backAction = "gamble_items";
				searchAction = "gamble_search_material";
				break;
			}
			case "set_display_material_display_build_item":{
				backAction = "display_build_type";
				searchAction = "search_build_display";
				break;
			}
		}
		inv = getBaseInventory("&a&lSet material");
		List<ItemStack> materials;
		// The filter tests ItemStack.toString(), which contains the upper-case material name, so
		// searches must be upper case to match.
		if(search != null)
			 materials = new ArrayList<>(validMaterials).stream().filter(m -> m.toString().contains(search)).collect(Collectors.toList());
		else
			materials = new ArrayList<>(validMaterials);
		List<ItemStack> displayed = new ArrayList<>();
		List<Integer> slots = slots();
		// floor(n / 28) + 1 pages: 56 materials give 3, the last one empty.
		int maxPages = (int) (Math.floor((double) materials.size() / (double) slots.size()) + 1);
		// maxItems is displayedPage * 28, so page 2 shows indices 28 to 55.
		int maxItems = (displayedPage - 1) * (slots.size()) + slots.size();
		for(int i = (displayedPage - 1) * slots.size(); i < Math.min(maxItems, materials.size()); i++){
			displayed.add(materials.get(i));
		}
		for(int i = 0; i < Math.min(slots.size(), displayed.size()); i ++){
			ItemStack m = displayed.get(i);
			// Every material button carries the same action, so the click is identified by the
			// action plus the clicked item's type.
			inv.setItem(slots.get(i), new ItemBuilder(m).withAction(action).withName("&cSet to " + (settings.getItemId(m) != null ? settings.getItemId(m) : m.getType().toString().replaceAll("_", " "))).toItem());
		}
		String name = getString(action);
		ItemStack searchItem = new ItemBuilder(oak()).withName("&cSearch").withLore(Arrays.asList("", "&fClick here to search for materials!", "")).withAction(searchAction).toItem();
		ItemStack back = new ItemBuilder(Material.BARRIER).withName(name).withAction(backAction).toItem();
		// Next shows whenever displayedPage differs from maxPages, previous whenever it is not 1.
		if(maxPages != displayedPage)
			inv.setItem(6, build("next_page", "&aNext page", "next_" + action));
		if(displayedPage != 1)
			inv.setItem(4, build("previous_page", "&cPrevious page", "previous_" + action));
		inv.setItem(27, searchItem);
		inv.setItem(8, back);
		// The one-based displayedPage is stored for the next and previous actions.
		materialPage.put(player.getUniqueId(), displayedPage);
		player.openInventory(inv);
	}

	/**
	 * Label for the picker's back button; unknown actions get an empty name.
	 */
	@NotNull
	private static String getString(String action) {
		String name;
		switch(action.toLowerCase()){
			case "set_category_material":{
				name = "&cGo back to Category Creator";
				break;
			}
			case "set_category_material_from_search":{
				name = "&cGo back to Main Category";
				break;
			}
			case "set_replacer_material_item":{
				name = "&cGo back to Replacer Creator";
				break;
			}
			case "set_display_material_item":
			case "set_display_material_display_build_item":{
				name = "&cGo back to Display Creator";
				break;
			}
			case "set_item_material_item":{
				name = "&cGo back to Item Creator";
				break;
			}
			case "set_sell_material":
			case "set_buy_material":{
				name = "&cGo back to Price Creator";
				break;
			}
			default:{
				// For prefixed actions the third underscore-separated part names the list:
				// "actually_set_foo_material" gives "Go back to foo list".
				name = action.startsWith("actually_set_") ? "&cGo back to " + action.split("_")[2] + " list" : "";
			}
		}
		return name;
	}

	@NotNull
	@Override
	public Inventory getInventory() {
		return inv;
	}

	/**
	 * Schedules a timeout task after time seconds, at 20 ticks each, so 30 gives 600 ticks; -1
	 * means Integer.MAX_VALUE seconds. Any earlier task for the player is cancelled first. When
	 * the timeout fires and the plugin is loaded, the entry is removed and the TimeoutAction
	 * matched by the action string is executed.
	 */
	public void addTask(Player player, String action, int time){
		UUID uuid = player.getUniqueId();
		removeTask(player);
		// The timeout runs off the main server thread.
		BukkitTask task = Bukkit.getScheduler().runTaskLaterAsynchronously(infiniteShops, () -> {
			if(!infiniteShops.isLoaded())
				return;
			// Removing the entry first makes hasTask false while the timeout action runs.
			tasks.remove(uuid);
			TimeoutAction.match(action).ifPresent(a -> a.execute(player, infiniteShops, action));
		}, 20L * (time != -1 ? time : Integer.MAX_VALUE));
		// Stored after scheduling, so getActionWrapper can hand back both the task and its action.
		tasks.put(uuid, new ActionWrapper(task, action));
	}

	/**
	 * Runs runnable on the next main-thread tick and only then schedules the timeout. Until that
	 * tick, hasTask is false for the player, because removeTask has already cleared the previous
	 * task.
	 */
	public void addTask(Player player, String action, int time, Runnable runnable){
		UUID uuid = player.getUniqueId();
		removeTask(player);
		// The Boolean passed to the consumer is always true; it only marks that the runnable
		// finished.
		runTask(runnable, cons -> {
			BukkitTask task = Bukkit.getScheduler().runTaskLaterAsynchronously(infiniteShops, () -> {
				if(!infiniteShops.isLoaded())
					return;
				tasks.remove(uuid);
				TimeoutAction.match(action).ifPresent(a -> a.execute(player, infiniteShops, action));
			}, 20L * (time != -1 ? time : Integer.MAX_VALUE));
			tasks.put(uuid, new ActionWrapper(task, action));
		});
	}

	/**
	 * Runs the runnable and then the consumer in one main-thread task, so the consumer always sees
	 * the runnable's effects.
	 */
	private void runTask(Runnable runnable, Consumer<Boolean> consumer){
		Bukkit.getScheduler().runTask(infiniteShops, () -> {
			runnable.run();
			consumer.accept(true);
		});
	}

	/**
	 * Cancelling the stored BukkitTask stops a timeout that has not fired yet; a player without a
	 * task is ignored.
	 */
	public void removeTask(Player player){
		if(tasks.get(player.getUniqueId()) == null)
			return;
		tasks.get(player.getUniqueId()).task.cancel();
		tasks.remove(player.getUniqueId());
	}

	public boolean hasTask(Player player){
		return tasks.containsKey(player.getUniqueId());
	}

	/**
	 * Null when the player has no pending task, which callers such as openSetFiller read without a
	 * check.
	 */
	@Nullable
	public ActionWrapper getActionWrapper(Player player){
		if(!hasTask(player))
			return null;
		return tasks.get(player.getUniqueId());
	}

	/**
	 * Maps a delete target to its confirm and cancel actions; an unknown type leaves both empty.
	 * For EcoType the selector variant gives "delete_eco_type_type_selector" and
	 * "save_eco_type_selector".
	 */
	public void loadConfirm(Player player, String type){
		String confirmType = "";
		String cancelType = "";
		switch(type){
			case "category":{
				confirmType = "delete_category";
				cancelType = "cancel_category";
				break;
			}
			case "replacer":{
				confirmType = "delete_replacer";
				cancelType = "cancel_replacer";
				break;
			}
			case "display":{
				confirmType = "delete_display";
				cancelType = "save_display";
				break;
			}
			case "item":{
				confirmType = "delete_item";
				cancelType = "save_item";
				break;
			}
			case "item_item_type":{
				confirmType = "delete_item_item_type";
				cancelType = "save_item_item_type";
				break;
			}
			case "eco_type":
			case "eco_type_selector":{
				// The selector suffix is derived from the type text, so one case covers both
				// variants.
				confirmType = "delete_eco_type_type" + (type.contains("selector") ? "_selector" : "");
				cancelType = "save_eco_type" + (type.contains("selector") ? "_selector" : "");
				break;
			}
			case "selector":{
				confirmType = "delete_item_selector";
				cancelType = "save_item_selector";
				break;
			}
			case "display_selector":{
				confirmType = "delete_display_selector";
				cancelType = "save_display_selector";
				break;
			}
			case "selector_item_item":{
				confirmType = "delete_item_item_type_selector";
				cancelType = "save_item_item_type_selector";
			}
		}
		inv = getBaseInventory("&c&lConfirm Delete");
		inv.setItem(31, build("delete", "&c&lConfirm", confirmType));
		inv.setItem(33, build("save", "&a&lCancel", cancelType));
		player.openInventory(inv);
	}

	/**
	 * Edits the working category's replacer item, showing current material, name and lore when
	 * set.
	 */
	public void loadReplacerEditor(Player player){
		inv = getBaseInventory("&a&lReplacer Creator");
		ShopCategory shopCategory = getFromCreator(player);
		ItemStack material = new ItemBuilder(shopCategory.getReplacer() != null ? shopCategory.getReplacer().getType() : Material.ITEM_FRAME).withName("&cSet material").withLore(shopCategory.getReplacer() != null ? Arrays.asList("", "&fCurrent value: this", "") : null).withAction("set_replacer_material").toItem();
		ItemStack name = new ItemBuilder(Material.NAME_TAG).withName("&cSet name").withLore(shopCategory.getReplacer() != null && shopCategory.getReplacer().hasItemMeta() && shopCategory.getReplacer().getItemMeta() != null && shopCategory.getReplacer().getItemMeta().hasDisplayName() ? Arrays.asList("", "&fCurrent value: " + shopCategory.getReplacer().getItemMeta().getDisplayName(), "") : null).withAction("set_replacer_name").toItem();
		ItemStack lore = new ItemBuilder(Material.PAPER).withName("&cSet lore").withLore(shopCategory.getReplacer() != null && shopCategory.getReplacer().hasItemMeta() && shopCategory.getReplacer().getItemMeta() != null &&shopCategory.getReplacer().getItemMeta().hasLore() ? Arrays.asList("", "&fCurrent value:", "") : null, shopCategory.getReplacer() != null && shopCategory.getReplacer().hasItemMeta() && shopCategory.getReplacer().getItemMeta() != null && shopCategory.getReplacer().getItemMeta().hasLore() ? shopCategory.getReplacer().getItemMeta().getLore() : null).withAction("set_replacer_lore").toItem();
		inv.setItem(31, material);
		inv.setItem(32, name);
		inv.setItem(33, lore);
		// Slot 8 holds the red "Confirm" head with replacer_confirm and slot 7 the green "Cancel"
		// head with replacer_delete; the click is identified by these action strings, not the
		// labels.
		inv.setItem(8, build("delete", "&c&lConfirm", "replacer_confirm"));
		inv.setItem(7, build("save", "&a&lCancel", "replacer_delete"));
		player.openInventory(inv);
	}

    /**
     * Setup the item creator GUI
     *
     * @param player the player
     * @param page   requested page
     * @param type   the creator type
     */
    public void loadItemCreator(Player player, int page, String type) {
        // Needs the working category; page is one-based in this menu.
        ShopCategory cat = getFromCreator(player);
        List<ShopCategory.ShopItemWrapper> shopItems = new ArrayList<>();

        boolean isSelector = type.equalsIgnoreCase("selector");

        String backAction = isSelector ? "back_selector_category" : "back";
        String nextAction = isSelector ? "next_item_selector" : "next_creator";
        String previousAction = isSelector ? "previous_item_selector" : "previous_creator";
        String editAction = isSelector ? "selectItem" : "edit_item";

        //Let's make a list with every item created, skipping fillers and buttons
        cat.getItems().forEach(shopItem -> {
            // Fillers and buttons are layout pieces edited in the display editor, so they are left
            // out of this list.
            if(shopItem.getItemType() == ItemType.FILLER ||
                    shopItem.getItemType() == ItemType.BUTTON) return;
            shopItems.add(shopItem);
        });

        // Zero when the list is empty, otherwise its size; both branches give the same number.
        int items = shopItems.isEmpty() ? 0 : shopItems.size();
        List<Integer> slots = slots();
        // Ceiling with a minimum of 1, unlike the floor + 1 used elsewhere: 0 or 28 items give 1
        // page, 29 give 2.
        int maxPages = Math.max(1, (int) Math.ceil((double) shopItems.size() / (double) slots.size()));

        inv = getBaseInventory(isSelector ? "&a&lSelect Item" : "&a&lItem Creator");

        //Shop empty item
        ItemStack noItems = new ItemBuilder(Material.PLAYER_HEAD)
                .withName("&cCurrently no items to display!")
                .asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZDk2ZWM4MTQ3YzFkNjlhODc5MWJjM2MyMmY3ZWJkODJkODgzY2JjM2QxNjY3YWVjMmZlZWUzNjg3NzRkZjVmZSJ9fX0=")
                .toItem();

        //Create new shop item
        ItemStack create = new ItemBuilder(Material.PLAYER_HEAD)
                .asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYTgxMzZmZmYyZTk2MjM4MTBjNzg0ODZhNmZmZTJmOWFlZTUxNDhmM2IyODJmMmZkMjA3ZDI1NWY1OGUwZDEifX19")
                .withName("&aCreate new item")
                .withAction("create_item")
                .toItem();

        //Back button
        ItemStack back = new ItemBuilder(Material.BARRIER)
                .withName("&cBack")
                .withAction(backAction)
                .toItem();

        //Import items button
        ItemStack importItems = new ItemBuilder(Material.PLAYER_HEAD)
                .asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZGViZjZiZTgyZTgyM2U1ODJmZjhmNDVlMDFjZjUxNzUxNzM0ZDlhNzc2Y2ZmNTE0ZTg4ZWEyNmQ0OTczYmJmMCJ9fX0=")
                .withName("&cImport items from Container")
                .withLore(Arrays.asList("",
                        "&f&o* All items will be created as",
                        "&f&o ITEM ItemType, if you want to change it",
                        "&f&o click on the item you want to edit"))
                .withAction("import_items")
                .toItem();

        //Page memory
        materialPage.put(player.getUniqueId(), page);

        if (items != 0) {
            // One-based page: page 1 starts at index 0, page 2 at index 28.
            int curr = ((page - 1) * slots.size());
            for (int i : slots) {
                // Stops once every item is placed, leaving the remaining slots empty.
                if (curr >= items) break;
                ShopCategory.ShopItemWrapper iW = shopItems.get(curr);

                // The selector shows "Set to <name>". The editor prefers the display name, then
                // the item's own name, then getType's material text when the name is empty.
                String name = isSelector ? "&cSet to " + getName(iW) :
                        iW.getDisplayName() != null ? iW.getDisplayName() :
                                (getName(iW).equalsIgnoreCase("") ? getType(iW) : getName(iW));

                // Selector clicks carry "selectItem<category>%.%<name>", e.g.
                // "selectItemores%.%diamond"; editor clicks carry just "edit_item" with the item
                // named through withItemEditor. Items with no display item show as STRUCTURE_VOID.
                ItemStack itemBuilder = new ItemBuilder(iW.getDisplayItem() != null ? iW.getDisplayItem() : new ItemStack(Material.STRUCTURE_VOID))
                        .withName(name)
                        .withAction(editAction + (isSelector ? cat.getId() + "%.%" + iW.getName() : ""))
                        .withItemEditor(iW.getName())
                        .withLore(getFrame(player) != null && isSelector &&
                                infiniteShops.getNbtUtils().getItemShop(getFrame(player)) != null &&
                                infiniteShops.getNbtUtils().getItemShop(getFrame(player)).toString().equalsIgnoreCase(cat.getId() + "%.%" + iW.getName()) ?
                                Arrays.asList("", "&fCurrent value: this", "") : null)
                        .toItem();

                inv.setItem(i, itemBuilder); //Display item
                // Advances only while items remain; the last item breaks out instead.
                if (curr < items - 1) ++curr;
                else break;
            }
        } else {
            inv.setItem(slots.get(0), noItems); //Placeholder shown when there are no items
        }

        // Example: 30 items give maxPages 2, so page 1 shows next and page 2 shows previous.
        if (maxPages > page) inv.setItem(6, build("next_page", "&c&lNext page", nextAction)); //Sets next page arrow
        if (page > 1) inv.setItem(4, build("previous_page", "&c&lPrevious page", previousAction)); //Sets previous page arrow

        inv.setItem(8, back);
        // Creating and importing belong to the editor; the selector only picks existing items.
        inv.setItem(27, isSelector ? null : create);
        inv.setItem(36, isSelector ? null : importItems);

        player.openInventory(inv);
        // Cached so the item list can be reopened after an item is edited.
        playerEditor.put(player.getUniqueId(), inv);
    }

    /**
     * Gets the name that'll be displayed when the item has no name, make sure the item is
     * not null
     *
     * @param wrapper item
     * @return the id or the name of the item
     */
    public String getType(ShopCategory.ShopItemWrapper wrapper) {
        // A custom item id is preferred; otherwise the material name in lower case with spaces, so
        // DIAMOND_SWORD gives "diamond sword". The display item is checked before the item.
        if (wrapper.getDisplayItem() != null) {
            return infiniteShops.getSettings().getItemId(wrapper.getDisplayItem()) != null ?
                    infiniteShops.getSettings().getItemId(wrapper.getDisplayItem()) :
                    wrapper.getDisplayItem().getType().toString().toLowerCase().replaceAll("_", " ");
        } else if (wrapper.getItem() != null) {
            return infiniteShops.getSettings().getItemId(wrapper.getItem()) != null ?
                    infiniteShops.getSettings().getItemId(wrapper.getItem()) :
                    wrapper.getItem().getType().toString().toLowerCase().replaceAll("_", " ");
        }
        // Returned when the wrapper has neither a display item nor an item.
        return "&cDisplay name not available";
    }

    /**
     * The second part of item creation menu, new item frame. This one is focused on
     * creating the display item
     *
     * @param player  you
     * @param shopItemWrapper item
     */
    public void setupDisplayItem(Player player, ShopCategory.ShopItemWrapper shopItemWrapper) {
        //ItemType selector, to set the ItemType and unlock all those other buttons
        ItemStack itemType = new ItemBuilder(Material.PLAYER_HEAD)
                .asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYzdkYjJhZWNhNjFiNzYxNjg4OGI5MWZiZTIxNTUwMWM3MGZjNzJlZTgxNjVhYTk3MWMwMzEyMzgxZDQxYTc5NSJ9fX0=")
                .withName("&cSet ItemType")
                .withAction("display_set_item_type")
                .withLore(shopItemWrapper.getItemType() != null ? Arrays.asList("", "&fCurrent value: &a" + shopItemWrapper.getItemType(), "") : null)
                .toItem();

        //Returns the custom inventory
        inv = getBaseInventory("&a&lCreate " + shopItemWrapper.getName());
        // Until an ItemType is chosen this is the only button, since the others depend on the
        // type.
        inv.setItem(30, itemType);

        //If the ItemType isn't set yet, it just opens the GUI
        if (shopItemWrapper.getItemType() == null) {
            player.openInventory(inv);
            return;
        }

        // Page memory is cleared so sub-pickers opened from here start at page 1.
        materialPage.remove(player.getUniqueId());

        //Delete item button
        inv.setItem(8, build("delete", "&cDelete Item", "delete_display_type",
                Arrays.asList("", "&c&o* This action doesn't require confirmation", "&c&o* Make sure to delete only if wanted to")));

        //Save item button
        inv.setItem(7, build("save", "&aSave Item", "save_display_type",
                Arrays.asList("", "&f- Save and go back")));

        //Display item
        ItemStack display = new ItemBuilder(shopItemWrapper.getDisplayItem() != null ? shopItemWrapper.getDisplayItem() :
                shopItemWrapper.getMaterial() != null ? new ItemStack(shopItemWrapper.getMaterial()) : new ItemStack(Material.ITEM_FRAME))
                .withName("&cBuild display item")
                .withAction("display_build_type")
                .withLore(shopItemWrapper.getMaterial() != null || shopItemWrapper.getDisplayItem() != null ? Arrays.asList("", "&fCurrent value: this", "") : null)
                .toItem();

        //Buttons specific to the ItemType
        ItemType type = shopItemWrapper.getItemType();
        inv.setItem(34, display);

        // Only BUTTON adds extra controls; every other type gets just delete, save, type and
        // display.
        switch (Objects.requireNonNull(type)) {
            case BUTTON:
                // The button value is hidden only once the action is CLOSE; with no action set it
                // is still shown.
                if (shopItemWrapper.getButtonAction() == null || shopItemWrapper.getButtonAction() != ButtonAction.CLOSE) {
                    ItemStack buttonValue = new ItemBuilder(Material.PAPER)
                            .withName("&cSet button value")
                            .withAction("set_display_button_value")
                            .withLore(shopItemWrapper.getButtonValue() != null ?
                                    Arrays.asList("", "&fCurrent value: &c" + shopItemWrapper.getButtonValue(), "") : null)
                            .toItem();
                    inv.setItem(40, buttonValue);
                }
                inv.setItem(39, build("button_action", "&cSet button action", "display_set_button_action",
                        shopItemWrapper.getButtonAction() != null ?
                                Arrays.asList("", "&fCurrent value: &c" + shopItemWrapper.getButtonAction().toString().toLowerCase(), "") : null));
                break;
            default:break;
        }
        player.openInventory(inv);
    }

    /**
     * The second part of item creation menu, new item frame
     *
     * @param player  you
     * @param shopItemWrapper item
     * @param type the setup type
     */
    public void setupItem(Player player, ShopCategory.ShopItemWrapper shopItemWrapper, String type) {

        //Getting features
        boolean isDynamic = Features.DYNAMIC_PRICING.getValue();
        // Selector mode is remembered per player in selector, so later EcoType and price-list
        // menus keep using the selector actions.
        boolean isSelector = type.equalsIgnoreCase("selector");

        //Selector memory
        if (!isSelector) selector.remove(player.getUniqueId());
        else selector.add(player.getUniqueId());

        //ItemType selector, to set the ItemType and unlock all those other buttons
        ItemStack itemType = new ItemBuilder(Material.PLAYER_HEAD)
                .asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYzdkYjJhZWNhNjFiNzYxNjg4OGI5MWZiZTIxNTUwMWM3MGZjNzJlZTgxNjVhYTk3MWMwMzEyMzgxZDQxYTc5NSJ9fX0=")
                .withName("&cSet ItemType")
                .withAction(type.equalsIgnoreCase("selector") ? "selector_set_item_type" : "set_item_type")
                .withLore(shopItemWrapper.getItemType() != null ?
                        Arrays.asList("", "&fCurrent value: &a" + shopItemWrapper.getItemType(), "") : null)
                .toItem();

        //Returns the custom inventory
        inv = getBaseInventory(isSelector ? "&a&lCreate new ShopItemFrame" : "&a&lCreate " + shopItemWrapper.getName());
        inv.setItem(30, itemType);

        //If the ItemType isn't set yet, it just opens the GUI
        if (shopItemWrapper.getItemType() == null) {
            player.openInventory(inv);
            playerEditor.put(player.getUniqueId(), inv);
            return;
        }

        // Page memory is cleared so pickers opened from this menu start fresh.
        materialPage.remove(player.getUniqueId());

        //Delete item button
        inv.setItem(8, build("delete", "&cDelete Item", "delete_shopitemwrapper" + (isSelector ? "_selector" : "")));

        //Save item button
        inv.setItem(7, build("save", "&aSave Item", "save_shopitemwrapper" + (isSelector ? "_selector" : ""),
                Arrays.asList("", "&f- Save and go back")));

        ItemType typeItem = shopItemWrapper.getItemType();

        //Display item
        ItemStack material = new ItemBuilder(shopItemWrapper.getDisplayItem() != null ? shopItemWrapper.getDisplayItem() :
                shopItemWrapper.getMaterial() != null ? new ItemStack(shopItemWrapper.getMaterial()) : new ItemStack(Material.ITEM_FRAME))
                .withName("&cBuild display item")
                .withAction("build_display" + (type.equalsIgnoreCase("selector") ? "_selector" : ""))
                .withLore(shopItemWrapper.getMaterial() != null ? Arrays.asList("", "&fCurrent value: this", "") : null)
                .toItem();

        //Slot list
        List<String> slot = new ArrayList<>();

        // Slot lore has three shapes: no slot means the item is placed with addItem; a list shows
        // every slot; a single value shows one.
        if (shopItemWrapper.getSlot() == null) {
            slot.add("");
            slot.add("&f&o* Currently works with addItem");
            slot.add("&f&o* and doesn't have a slot");
        } else if (shopItemWrapper.getSlot() instanceof List) {
            slot.add("");
            ((List<?>) shopItemWrapper.getSlot()).forEach(slotValue -> slot.add("&f - " + slotValue));
        } else {
            slot.add("");
            slot.add("&f - " + shopItemWrapper.getSlot());
        }

        ItemStack slots = new ItemBuilder(Material.CHEST)
                .withName("&cSet slots")
                .withAction("set_slots")
                .withLore(shopItemWrapper.getSlot() != null ? Arrays.asList("", "&fCurrent value: ") : null, slot.isEmpty() ? null : slot)
                .toItem();

        // getEcoType reads the prices object directly, so it is called only when prices exist.
        @Nullable List<String> ecoParsed = shopItemWrapper.getPrices() == null ? null : getEcoType(shopItemWrapper, null, null);

        // Each side is null when no dynamic pricing is set for it; getDynamicPricing turns the
        // pair into lore.
        @Nullable Object[] dynamicSell = shopItemWrapper.getDynamicPricing("sell");
        @Nullable Object[] dynamicBuy = shopItemWrapper.getDynamicPricing("buy");

        // The button exists only when the DYNAMIC_PRICING feature is on; otherwise slot 41 stays
        // empty.
        @Nullable ItemStack dynamicPricing = isDynamic ?
                new ItemBuilder(Material.PLAYER_HEAD)
                        .asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZDRmOTA3MmQ5OWQxM2ZiNmY5NTVmZWUwMWIzMDc3NDk2N2QyYTJlMGE4MGE5MWI4ODliODVjNzlkYzhhNWE1NSJ9fX0=")
                        .withName("&cSet dynamic pricing")
                        .withAction("set_dynamic_pricing_" + type)
                        .withLore(getDynamicPricing(dynamicSell, dynamicBuy))
                        .toItem() : null;


        inv.setItem(31, material);
        inv.setItem(32, isSelector ? null : slots);
        // Price-related buttons are hidden for BUTTON and FILLER because those types are layout
        // pieces, not traded items.
        inv.setItem(34, typeItem != ItemType.BUTTON && typeItem != ItemType.FILLER ?
                build("eco_type", "&cSet EcoType", (isSelector ? "selector_" : "") + "set_eco_type", ecoParsed) : null);

        // The reset time is stored in seconds and multiplied by 1000 for Time.processTime, so 3600
        // becomes 3,600,000 ms.
        inv.setItem(39, typeItem != ItemType.BUTTON && typeItem != ItemType.FILLER ?
                build("limited_stock", "&cSet limited stock", "set_limited" + (isSelector ? "_selector" : ""),
                        shopItemWrapper.getDefaultStock() == null || shopItemWrapper.getResetTime() == null ?
                                null : Arrays.asList("",
                                "&fCurrent values:",
                                " &7- Stock amount: &c" + shopItemWrapper.getDefaultStock(),
                                " &7- Reset time: &c" + Time.processTime((long) shopItemWrapper.getResetTime() * 1000),
                                "")) : null);

        // Limited sell is also hidden for COMMAND items.
        inv.setItem(40, typeItem != ItemType.BUTTON && typeItem != ItemType.FILLER && typeItem != ItemType.COMMAND ?
                build("limited_sell", "&cSet limited sell", "set_sell_limited" + (isSelector ? "_selector" : ""),
                        shopItemWrapper.getSellStock() == null || shopItemWrapper.getSellResetTime() == null ? null
                                : Arrays.asList("", "&fCurrent values:",
                                " &7- Sell amount: &c" + shopItemWrapper.getSellStock(),
                                " &7- Sell reset time: &c" + Time.processTime((long) shopItemWrapper.getSellResetTime() * 1000))) : null);

        inv.setItem(41, typeItem != ItemType.BUTTON && typeItem != ItemType.FILLER ?
                dynamicPricing : null);

        List<String> commands; //We'll store here the command list

        switch (typeItem) { //For every particular ItemType we'll create some buttons
            case ITEM:
                ItemStack item = new ItemBuilder(shopItemWrapper.getItem() != null ? shopItemWrapper.getItem() : new ItemStack(Material.ITEM_FRAME))
                        .withName("&cSet ItemStack")
                        .withAction("set_item" + (type.equalsIgnoreCase("selector") ? "_selector" : ""))
                        .toItem();

                inv.setItem(33, item);
                break;

            case COMMAND:
                commands = new ArrayList<>(); //An empty list
                if (shopItemWrapper.getCommand() != null) {
                    if (shopItemWrapper.getCommand() instanceof List) {
                        ((List<?>) shopItemWrapper.getCommand()).forEach(command ->
                                commands.add(" &f- " + command));
                    } else {
                        commands.add(" &f- " + shopItemWrapper.getCommand());
                    }
                }

                // Null lore when the item has no commands, so the button shows no empty "Current
                // value" block.
                @Nullable List<String> c = commands.isEmpty() ? null : new ArrayList<>();
                if (c != null) {
                    c.add("");
                    c.add("&fCurrent value:");
                    c.add("");
                    c.addAll(commands);
                }

                inv.setItem(33, build("commands", "&cSet command(s)", "set_commands" + (isSelector ? "_selector" : ""), c));
                break;

            case ENCHANT:

                inv.setItem(42, build("enchant", "&cSet enchantment",
                        "set_enchantment" + (isSelector ? "_selector" : ""), shopItemWrapper.getEnchantment() != null ?
                                Arrays.asList("", "&fCurrent value: &c" + shopItemWrapper.getEnchantment().getKey().getKey().toUpperCase(), "") : null));

                inv.setItem(43, build("enchant_level", "&cSet enchantment level",
                        "set_enchantment_level" + (isSelector ? "_selector" : ""), shopItemWrapper.getEnchantLevel() != null ?
                                Arrays.asList("", "&fCurrent value: &c" + shopItemWrapper.getEnchantLevel(), "") : null));

                // For ENCHANT items slot 33 holds the illegal-enchanting toggle; its action has no
                // selector suffix.
                inv.setItem(33, build(shopItemWrapper.isAllowedIllegalStacks() ? "toggle_on" : "toggle_off",
                        "&cSet allow illegal enchanting", "toggle_allow_illegal",
                        Arrays.asList("", "&fCurrent value: " +
                                (shopItemWrapper.isAllowedIllegalStacks() ? "&aallowed" : "&cnot allowed"), "")));
                break;

            default:
                break;
        }
        player.openInventory(inv);

    }

    /**
     * Gets the dynamic pricing value of buy and sell messages
     *
     * @param dynamicSell sell values
     * @param dynamicBuy  buy values
     * @return dynamic pricing list
     */
    @Nullable
    private List<String> getDynamicPricing(@Nullable Object[] dynamicSell, @Nullable Object[] dynamicBuy) {
        // Builds lore from dynamic pricing arrays. Element 0, parsed as a boolean, decides whether
        // element 2 gets a '%' suffix: {true, _, 5} gives "5%" and {false, _, 5} gives "5". Both
        // null gives null.
        if (dynamicSell == null && dynamicBuy == null) return null;

        // The header is singular when only one side is given, as in loadDynamicPricingCreator,
        // which passes null for the other side.
        List<String> values = new ArrayList<>(Arrays.asList("",
                dynamicSell == null || dynamicBuy == null ? "&fCurrent value:" : "&fCurrent values:"));

        if (dynamicBuy != null && dynamicBuy[0] != null) {
            // The buy line is added before the sell line; a side whose element 0 is null is left
            // out.
            values.add(" &fOn buy: &c" + (Boolean.parseBoolean(dynamicBuy[0].toString()) ? dynamicBuy[2] + "%" : dynamicBuy[2]));
        }

        if (dynamicSell != null && dynamicSell[0] != null) {
            values.add(" &fOn sell: &a" + (Boolean.parseBoolean(dynamicSell[0].toString()) ? dynamicSell[2] + "%" : dynamicSell[2]));
        }

        values.add("");
        return values;
    }

    /**
     * Returns silently when the player has no item in progress. Each head shows only its own side,
     * because the other argument to getDynamicPricing is null. The back action ends in _selector
     * or _edit.
     */
    public void loadDynamicPricingCreator(Player player, String type) {

        ShopCategory.ShopItemWrapper shopItemWrapper = getShopItem(player);

        if (shopItemWrapper == null) {
            return;
        }

        inv = getBaseInventory("&a&lSet dynamic price");

        // The selector suffix on each action tells the click which editor flow to return to.
        ItemStack sell =  new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNGU0YjhiOGQyMzYyYzg2NGUwNjIzMDE0ODdkOTRkMzI3MmE2YjU3MGFmYmY4MGMyYzViMTQ4Yzk1NDU3OWQ0NiJ9fX0=")
                .withLore(getDynamicPricing(shopItemWrapper.getDynamicPricing("sell"), null)).withName("&cSet on sell").withAction("set_dynamic_on_sell" + (type.equalsIgnoreCase("selector") ? "_selector" : "")).toItem();
        ItemStack buy =  new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYjA1NmJjMTI0NGZjZmY5OTM0NGYxMmFiYTQyYWMyM2ZlZTZlZjZlMzM1MWQyN2QyNzNjMTU3MjUzMWYifX19")
                .withLore(getDynamicPricing(null, shopItemWrapper.getDynamicPricing("buy"))).withName("&cSet on buy").withAction("set_dynamic_on_buy" + (type.equalsIgnoreCase("selector") ? "_selector" : "")).toItem();
        ItemStack back = new ItemBuilder(Material.BARRIER).withName("&cBack to ItemCreator").withAction("back_setup_item" + (type.equalsIgnoreCase("selector") ? "_selector" : "_edit")).toItem();

        inv.setItem(30, sell);
        inv.setItem(34, buy);
        inv.setItem(8, back);
        player.openInventory(inv);

    }

    /**
     * Needs an item in progress; the assert checks it only with assertions enabled.
     */
    public void setLimitedStock(Player player, String type) {

        inv = getBaseInventory("&a&lSet limited stock");

        ShopCategory.ShopItemWrapper shopItemWrapper = getShopItem(player);
        assert shopItemWrapper != null;

        ItemStack limitedStock = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMzJkMjUwZjUzMzY0NDliMzJiZmU5OTBiZGZkMzA3YTFiMzlhZTVjYTA3ZTlhMTU5M2IxYmI2ZWQzM2VjMTRiYSJ9fX0=")
                .withAction("set_limited_stock" + (type.equalsIgnoreCase("selector") ? "_selector" : "")).withName("&cSet limited stock amount").withLore(shopItemWrapper.getDefaultStock() != null ? Arrays.asList("", "&fCurrent value: &c" + shopItemWrapper.getDefaultStock(), "") : null).toItem();
        // The reset time is stored in seconds and shown through Time.processTime after multiplying
        // by 1000.
        ItemStack resetTime = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNDJkM2M3MWM5NjRmN2Y3MjAxYTA2MjNkZTFhN2FmZjQzYTE3MWNiZWE0NjVhNmVkYTRkYmM5MzM3YWQwYTQ5YiJ9fX0=")
                .withAction("set_limited_stock_reset_time" + (type.equalsIgnoreCase("selector") ? "_selector" : "")).withName("&cSet reset time").withLore(shopItemWrapper.getResetTime() != null ? Arrays.asList("", "&fCurrent value: &c" + Time.processTime(shopItemWrapper.getResetTime() * 1000L), "") : null).toItem();

        inv.setItem(30, limitedStock);
        inv.setItem(34, resetTime);
        player.openInventory(inv);

    }

    /**
     * Same layout as setLimitedStock, but for how much may be sold back.
     */
    public void setLimitedSell(Player player, String type) {

        inv = getBaseInventory("&a&lSet limited sell");

        ShopCategory.ShopItemWrapper shopItemWrapper = getShopItem(player);
        assert shopItemWrapper != null;

        ItemStack limitedSell = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYTIyNmY4YzkxZTVhOTJhZTljYzYyZWJhMTg0M2UzNzlmNmQ1Njc1NTczNDcwM2JiNjY0ZDVjMjFmMTBmNTNkMSJ9fX0=")
                .withAction("set_limited_sell_amount" + (type.equalsIgnoreCase("selector") ? "_selector" : "")).withName("&cSet limited sell amount").withLore(shopItemWrapper.getSellStock() != null ? Arrays.asList("", "&fCurrent value: &c" + shopItemWrapper.getSellStock(), "") : null).toItem();
        // The sell reset time is shown as the raw stored number, unlike setLimitedStock, which
        // formats it.
        ItemStack sellResetTime = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZDIzODc3ZjlkYTFmYTczODBjYjRlMTMwM2VhZDIwODE2NDhlNTgxNmEwNWUxYWRkNTE0NzIwMmUxMTgzYWNjOCJ9fX0=")
                .withAction("set_limited_sell_reset_time" + (type.equalsIgnoreCase("selector") ? "_selector" : "")).withName("&cSet limited sell reset time").withLore(shopItemWrapper.getSellResetTime() != null ? Arrays.asList("", "&fCurrent value: &c" + shopItemWrapper.getSellResetTime(), "") : null).toItem();


        inv.setItem(30, limitedSell);
        inv.setItem(34, sellResetTime);
        player.openInventory(inv);

    }

    /**
     * Builds current-value lore for a shop item's prices, which must exist. For OR and AND it
     * lists sell and buy list entries; otherwise it shows the default buy and then sell price.
     * oneCategory limits output to "sell" or "buy", null shows both. id picks one list entry,
     * counted from 1. Every line goes through replacer for placeholders.
     */
    @NotNull
    private List<String> getEcoType(ShopCategory.ShopItemWrapper shopItemWrapper, @Nullable String oneCategory, @Nullable Integer id) {

        List<String> ecoParsed = new ArrayList<>();
        ShopCategory.Prices price = shopItemWrapper.getPrices();

        @Nullable EcoType ecoType = price.getEcoType();
        @Nullable Double sellPrice = price.getDefaultSellPrice();
        @Nullable Double buyPrice = price.getDefaultBuyPrice();
        @Nullable Material material = price.getMaterial();
        @Nullable List<ShopCategory.Prices> sellList = price.getSellList();
        @Nullable List<ShopCategory.Prices> buyList = price.getBuyList();

        ecoParsed.add("");
        ecoParsed.add("&fCurrent value:");

        // currentId counts list entries visited. Callers pass a single oneCategory with an id, so
        // numbering starts at 1 within that list. Example: sellList [VAULT 12.5, ITEM 3 DIAMOND],
        // id 2, "sell" shows EcoType ITEM and price "3 DIAMOND".
        int currentId = 0;

        if (ecoType != null) {

            ecoParsed.add("");
            ecoParsed.add("&fEcoType: &c" + ecoType);

            // OR and AND items carry several prices in sellList and buyList, not one default
            // price.
            if (ecoType == EcoType.OR || ecoType == EcoType.AND) {

                if (oneCategory == null || oneCategory.equalsIgnoreCase("sell")) {

                    if (sellList != null) {

                        ecoParsed.add("");
                        ecoParsed.add("&f &f &fSellList:");

                        for (ShopCategory.Prices sellPrices : sellList) {
                            // With an id only the matching entry is rendered; with none, every
                            // entry is.
                            if (id != null) {

                                currentId++;

                                if (id == currentId) {

                                    ecoParsed.add("");
                                    ecoParsed.add("&f &f &f EcoType: &a" + sellPrices.getEcoType());

                                    StringBuilder msg = new StringBuilder("&f &f &f price: &a");

                                    switch (Objects.requireNonNull(sellPrices.getEcoType())) {

                                        case VAULT: {
                                            // Only this sell-with-id branch passes VAULT prices
                                            // through Eval.round; the other VAULT branches append
                                            // the Double as it is.
                                            msg.append(Eval.round(sellPrices.getDefaultSellPrice())).append("%ecoType%");
                                            break;
                                        }

                                        case ITEM: {
                                            // "%.0f" rounds half up to a whole number: 2.5 gives
                                            // "3" and 2.4 gives "2".
                                            msg.append(String.format("%.0f", sellPrices.getDefaultSellPrice())).append(" ").append(sellPrices.getMaterial());
                                            break;
                                        }

                                        case EXP: {
                                            msg.append(String.format("%.0f", sellPrices.getDefaultSellPrice())).append("%ecoType%");
                                            if (shopItemWrapper.getLevel()) {
                                                // %L% and %P% are placeholders that replacer
                                                // resolves from shop.placeholders, or removes when
                                                // unset.
                                                msg.append("%L%");
                                            } else {
                                                msg.append("%P%");
                                            }
                                            break;
                                        }

                                        case TOKENENCHANT:
                                        case CUSTOM:
                                        case PLAYERPOINTS: {
                                            msg.append(String.format("%.0f", sellPrices.getDefaultSellPrice())).append("%ecoType%");
                                            break;
                                        }

                                    }

                                    ecoParsed.add(replacer(msg.toString(), sellPrices.getEcoType()));

                                }

                            } else {

                                ecoParsed.add("");
                                ecoParsed.add("&f &f &f EcoType: &a" + sellPrices.getEcoType());

                                StringBuilder msg = new StringBuilder("&f &f &f price: &a");

                                switch (Objects.requireNonNull(sellPrices.getEcoType())) {

                                    case VAULT: {
                                        // The Double is appended as text, so 10.0 shows as "10.0"
                                        // and 12.5 as "12.5".
                                        msg.append(sellPrices.getDefaultSellPrice()).append("%ecoType%");
                                        break;
                                    }

                                    case ITEM: {
                                        msg.append(String.format("%.0f", sellPrices.getDefaultSellPrice())).append(" ").append(sellPrices.getMaterial());
                                        break;
                                    }

                                    case EXP: {
                                        msg.append(String.format("%.0f", sellPrices.getDefaultSellPrice())).append("%ecoType%").append(shopItemWrapper.getLevel() ? "%L%" : "%P%");
                                        break;
                                    }

                                    case TOKENENCHANT:
                                    case CUSTOM:
                                    case PLAYERPOINTS: {
                                        msg.append(String.format("%.0f", sellPrices.getDefaultSellPrice())).append("%ecoType%");
                                        break;
                                    }

                                }

                                ecoParsed.add(replacer(msg.toString(), sellPrices.getEcoType()));

                            }
                        }

                    }
                }

                if (oneCategory == null || oneCategory.equalsIgnoreCase("buy")) {

                    if (buyList != null) {

                        ecoParsed.add("");
                        ecoParsed.add("&f &f &fBuyList:");

                        for (ShopCategory.Prices buyPrices : buyList) {
                            if (id != null) {

                                currentId++;

                                if (id == currentId) {

                                    ecoParsed.add("");
                                    ecoParsed.add("&f &f &f EcoType: &a" + buyPrices.getEcoType());

                                    StringBuilder msg = new StringBuilder("&f &f &f price: &a");

                                    switch (Objects.requireNonNull(buyPrices.getEcoType())) {

                                        case VAULT: {
                                            msg.append(buyPrices.getDefaultBuyPrice()).append("%ecoType%");
                                            break;
                                        }

                                        case ITEM: {
                                            msg.append(String.format("%.0f", buyPrices.getDefaultBuyPrice())).append(" ").append(buyPrices.getMaterial());
                                            break;
                                        }

                                        case EXP: {
                                            msg.append(String.format("%.0f", buyPrices.getDefaultBuyPrice())).append("%ecoType%").append(shopItemWrapper.getLevel() ? "%L%" : "%P%");
                                            break;
                                        }

                                        case TOKENENCHANT:
                                        case CUSTOM:
                                        case PLAYERPOINTS: {
                                            msg.append(String.format("%.0f", buyPrices.getDefaultBuyPrice())).append("%ecoType%");
                                            break;
                                        }

                                    }

                                    ecoParsed.add(replacer(msg.toString(), buyPrices.getEcoType()));

                                }

                            } else {

                                ecoParsed.add("");
                                ecoParsed.add("&f &f &f EcoType: &a" + buyPrices.getEcoType());

                                StringBuilder msg = new StringBuilder("&f &f &f price: &a");

                                switch (Objects.requireNonNull(buyPrices.getEcoType())) {

                                    case VAULT: {
                                        msg.append(buyPrices.getDefaultBuyPrice()).append("%ecoType%");
                                        break;
                                    }

                                    case ITEM: {
                                        msg.append(String.format("%.0f", buyPrices.getDefaultBuyPrice())).append(" ").append(buyPrices.getMaterial());
                                        break;
                                    }

                                    case EXP: {
                                        msg.append(String.format("%.0f", buyPrices.getDefaultBuyPrice())).append("%ecoType%").append(shopItemWrapper.getLevel() ? "%L%" : "%P%");
                                        break;
                                    }

                                    case TOKENENCHANT:
                                    case CUSTOM:
                                    case PLAYERPOINTS: {
                                        msg.append(String.format("%.0f", buyPrices.getDefaultBuyPrice())).append("%ecoType%");
                                        break;
                                    }

                                }

                                ecoParsed.add(replacer(msg.toString(), buyPrices.getEcoType()));

                            }
                        }

                    }
                }

            } else {

                // Single-price types show buy before sell here, the reverse of the list order
                // above.
                if (oneCategory == null || oneCategory.equalsIgnoreCase("buy")) {
                    if (buyPrice != null) {

                        ecoParsed.add("");

                        StringBuilder msg = new StringBuilder("&f &f &f buyPrice: &c");

                        switch (Objects.requireNonNull(ecoType)) {

                            case VAULT: {
                                msg.append(buyPrice).append("%ecoType%");
                                break;
                            }

                            case ITEM: {
                                // The material name is shown with spaces, or "Unknown" when no
                                // material is set.
                                msg.append(String.format("%.0f", buyPrice)).append(" ").append(material != null ? material.toString().replaceAll("_", " ") : "Unknown");
                                break;
                            }

                            case EXP: {
                                msg.append(String.format("%.0f", buyPrice)).append("%ecoType%").append(shopItemWrapper.getLevel() ? "%L%" : "%P%");
                                break;
                            }

                            case TOKENENCHANT:
                            case CUSTOM:
                            case PLAYERPOINTS: {
                                msg.append(String.format("%.0f", buyPrice)).append("%ecoType%");
                                break;
                            }

                        }

                        ecoParsed.add(replacer(msg.toString(), ecoType));

                    }
                }

                if (oneCategory == null || oneCategory.equalsIgnoreCase("sell")) {
                    if (sellPrice != null) {

                        ecoParsed.add("");

                        StringBuilder msg = new StringBuilder("&f &f &f sellPrice: &a");

                        switch (Objects.requireNonNull(ecoType)) {

                            case VAULT: {
                                msg.append(sellPrice).append("%ecoType%");
                                break;
                            }

                            case ITEM: {
                                msg.append(String.format("%.0f", sellPrice)).append(" ").append(material != null ? material.toString().replaceAll("_", " ") : "Unknown");
                                break;
                            }

                            case EXP: {
                                msg.append(String.format("%.0f", sellPrice)).append("%ecoType%").append(shopItemWrapper.getLevel() ? "%L%" : "%P%");
                                break;
                            }

                            case TOKENENCHANT:
                            case CUSTOM:
                            case PLAYERPOINTS: {
                                msg.append(String.format("%.0f", sellPrice)).append("%ecoType%");
                                break;
                            }

                        }

                        ecoParsed.add(replacer(msg.toString(), ecoType));

                    }
                }

            }

        }

        return ecoParsed;
    }

    /**
     * Same single-price lore for a player item-frame shop, using isLevel instead of getLevel.
     * oneCategory must be "buy" or "sell"; any other value leaves only the header lines.
     */
    @NotNull
    private List<String> getEcoType(PlayerShopItemFrame shopItemWrapper, String oneCategory) {

        List<String> ecoParsed = new ArrayList<>();
        ShopCategory.Prices price = shopItemWrapper.getPrices();

        // An empty list, not null, when the frame has no prices; callers then show no lore.
        if (price == null) {
            return ecoParsed;
        }

        @Nullable EcoType ecoType = price.getEcoType();
        @Nullable Double sellPrice = price.getDefaultSellPrice();
        @Nullable Double buyPrice = price.getDefaultBuyPrice();
        @Nullable Material material = price.getMaterial();

        ecoParsed.add("");
        ecoParsed.add("&fCurrent value:");

        if (ecoType != null) {

            ecoParsed.add("");
            ecoParsed.add("&fEcoType: &c" + ecoType);

            String str = material != null ? material.toString().replaceAll("_", " ") : "Unknown";

            // Only the requested side is rendered, since player shops show buy and sell on
            // separate buttons.
            if (oneCategory.equalsIgnoreCase("buy")) {
                if (buyPrice != null) {

                    ecoParsed.add("");

                    StringBuilder msg = new StringBuilder("&f &f &f buyPrice: &c");

                    switch (Objects.requireNonNull(ecoType)) {

                        case VAULT: {
                            msg.append(buyPrice).append("%ecoType%");
                            break;
                        }

                        case ITEM: {
                            msg.append(String.format("%.0f", buyPrice)).append(" ").append(str);
                            break;
                        }

                        case EXP: {
                            msg.append(String.format("%.0f", buyPrice)).append("%ecoType%").append(shopItemWrapper.isLevel() ? "%L%" : "%P%");
                            break;
                        }

                        case TOKENENCHANT:
                        case CUSTOM:
                        case PLAYERPOINTS: {
                            msg.append(String.format("%.0f", buyPrice)).append("%ecoType%");
                            break;
                        }

                    }

                    ecoParsed.add(replacer(msg.toString(), ecoType));

                }
            }

            if (oneCategory.equalsIgnoreCase("sell")) {
                if (sellPrice != null) {

                    ecoParsed.add("");

                    StringBuilder msg = new StringBuilder("&f &f &f sellPrice: &a");

                    switch (Objects.requireNonNull(ecoType)) {

                        case VAULT: {
                            msg.append(sellPrice).append("%ecoType%");
                            break;
                        }

                        case ITEM: {
                            msg.append(String.format("%.0f", sellPrice)).append(" ").append(str);
                            break;
                        }

                        case EXP: {
                            msg.append(String.format("%.0f", sellPrice)).append("%ecoType%").append(shopItemWrapper.isLevel() ? "%L%" : "%P%");
                            break;
                        }

                        case TOKENENCHANT:
                        case CUSTOM:
                        case PLAYERPOINTS: {
                            msg.append(String.format("%.0f", sellPrice)).append("%ecoType%");
                            break;
                        }

                    }

                    ecoParsed.add(replacer(msg.toString(), ecoType));

                }
            }

        }

        return ecoParsed;
    }

    /**
     * Resolves placeholders in a price line, reading the config on every call. Nothing changes
     * unless the message contains %ecoType%. Example: "5%ecoType%%L%" with
     * ecoType_placeholders.EXP set to " XP" and placeholders."%L%" set to " levels" gives "5 XP
     * levels".
     */
    private String replacer(String message, EcoType ecoType) {

        // The config is fetched fresh, so edits to the file show up without rebuilding this
        // object.
        YamlConfiguration config = (YamlConfiguration) infiniteShops.getFileHandlers().getConfigFile().get();

        if (message.contains("%ecoType%")) {

            // A type without a mapping keeps %ecoType% in the text, so the regex pass below looks
            // it up under shop.placeholders or removes it.
            if (config.get("shop.ecoType_placeholders." + ecoType) != null) {
                message = message.replace("%ecoType%", Objects.requireNonNull(config.getString("shop.ecoType_placeholders." + ecoType)));
            }

            // Matches the shortest run from one % to the next with no % inside, such as %L% or
            // %ecoType%.
            String regex = "%[^%]+%";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(message);

            // The matcher works on the text as it stood before this loop; each match is replaced
            // in the updated message, and unmapped tokens become empty.
            while (matcher.find()) {

                if (config.get("shop.placeholders." + matcher.group()) != null) {
                    message = message.replace(matcher.group(), Objects.requireNonNull(config.getString("shop.placeholders." + matcher.group())));
                } else {
                    message = message.replace(matcher.group(), "");
                }

            }

        }

        return message;

    }

    /**
     * Opens an ItemType picker for a title and button text chosen by type. The list is every
     * ItemType except OR and AND, paired by position with five head textures. Some types drop
     * entries below. A 30-second timeout task for type is registered before opening.
     */
    public void setItemType(Player player, String type){
        String name, message;
        switch (type){
            case "selector":
                name = "&aSearch by ITEM_TYPE";
                message = "&cSearch for items with ItemType %itemType%";
                break;
            case "player_selector":
                name = Message.SEARCH_ITEM_TYPE.getMsg();
                message = Message.SEARCH_ITEM_TYPE_MESSAGE.getMsg();
                break;
            default:
                name = "&a&lSet Item_Type";
                message = "&cSet ItemType to %itemType%";
                break;
        }
        inv = getBaseInventory(name);

        // OR and AND are left out here because they are price combinators handled in the EcoType
        // menus.
        List<ItemType> items = Stream.of(ItemType.values()).filter(i -> !i.equals(ItemType.OR) && !i.equals(ItemType.AND)).collect(Collectors.toList());
        List<String> heads = new ArrayList<>(Arrays.asList(
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYjgyN2FhNWNhMDM5Mzk5ZTBmNmM1MjYxODZlYjFhYzAwM2Y2YzE5MWFiYWI1N2JlMjhkMWZkODUwMDI2MzIxNSJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYmRkZGNjZTdhNmFlNDAxOTU0YWFiYjI0MTYyN2Q3NzAzM2YzZWQxY2NjYWMyNmRlNDQ3OWQ5YjA2NTc3OGFkMiJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYmE4OTc4Y2NiZjU3NmY0NDZlMjFjNTFkM2U4MGZjN2Y4NTY2ZWI3MjY1Y2M0M2M0YWQ3MWNmYjc4YzE2NTI1NyJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMWM4ZjA4MzljMmRiNDlmZGI1ZmM0NTUxNmY3ZTBlMWY2MzE1MTY4OGEwMjY3ZDBkZmQxM2Y4MTYyMWU2ZDU0NCJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYjJmNzkwMTZjYWQ4NGQxYWUyMTYwOWM0ODEzNzgyNTk4ZTM4Nzk2MWJlMTNjMTU2ODI3NTJmMTI2ZGNlN2EifX19"
        ));

        // Precedence reads as (not selector and display) or player. Entries are removed only for
        // "set_item_type_display_type"; other display types and player types keep all five.
        // Non-display editor types and "selector" go to the else branch.
        if(!type.contains("selector") && type.contains("display") || type.contains("player")){
            if(type.equalsIgnoreCase("set_item_type_display_type")) {
                // Starting from [a, b, c, d, e], removing index 0 and then index 2 twice leaves
                // [b, c]. Items and heads are trimmed identically so they stay paired.
                items.remove(0);
                heads.remove(0);

                items.remove(2);
                items.remove(2);
                heads.remove(2);
                heads.remove(2);
            }
        }else{
            // Removing index 2 twice from [a, b, c, d, e] leaves [a, b, e].
            items.remove(2);
            items.remove(2);
            heads.remove(2);
            heads.remove(2);
        }
        for (int i = 0; i < heads.size(); i++) {
            ItemStack item = new ItemBuilder(Material.PLAYER_HEAD).asHead(heads.get(i))
                    .withAction(type.equalsIgnoreCase("selector") ? "search_item_type_" + items.get(i) :
                            type.equalsIgnoreCase("player_selector") ? "player_selector_search_item_type_" + items.get(i) :
                                    type.equalsIgnoreCase("set_item_type_display_type") ? "set_display_item_type_" + items.get(i) :
                                        "set_item_type_" + items.get(i))
                    .withName(message.replace("%itemType%", items.get(i).toString().toLowerCase())).toItem();
            // Plain editor types and player types use consecutive slots from 30. Display types
            // step by 4 (30, 34) and "selector" steps by 2 (30, 32, 34).
            if(!type.contains("selector") && !type.contains("display") || type.contains("player")) {
                inv.setItem(30 + i, item);
            } else {
                inv.setItem(30 + (i * (type.contains("display") ? 4 : 2)), item);
            }
        }

        // The timeout is keyed by type, so the matched TimeoutAction knows which picker expired.
        addTask(player, type, 30);
        player.openInventory(inv);
    }

    public void removeShopItem(Player player){
        this.shopItem.remove(player.getUniqueId());
    }

    /**
     * Display item editor in three modes: "selector", "display_build" or plain editing. The mode
     * sets the action suffix (_selector, _display_build or none) so clicks return to the right
     * flow. Needs an item in progress; page and search memory are cleared.
     */
    public void loadDisplayCreator(Player player, String type) {
        this.materialPage.remove(player.getUniqueId());
        this.searchMaterials.remove(player.getUniqueId());
        ShopCategory.ShopItemWrapper shopItemWrapper = getShopItem(player);
        // s is the frame-selector flow and isFromDisplay the display-layout flow opened from
        // setupDisplayItem.
        boolean s = type.equalsIgnoreCase("selector"), isFromDisplay = type.equalsIgnoreCase("display_build");
        inv = getBaseInventory(s ? "&a&lCreate display ShopItemFrame" : "&a&lCreate display for " + shopItemWrapper.getName());

        ItemStack display = new ItemBuilder(shopItemWrapper.getMaterial() == null ? Material.ITEM_FRAME : shopItemWrapper.getMaterial())
                .clone(shopItemWrapper.getDisplayItem())
                .withAction("set_display_material" + (s ? "_selector" : isFromDisplay ? "_display_build" : "")).withName("&cSet display material")
                .withLore(shopItemWrapper.getMaterial() == null ? null : Arrays.asList("", "&fCurrent value: this", "")).toClonedItem();
        @Nullable ItemStack displayItemstack = shopItemWrapper.getDisplayItem();
        ItemStack name = new ItemBuilder(Material.NAME_TAG).withAction("set_display_name" + (s ? "_selector" : isFromDisplay ? "_display_build" : ""))
                .withLore(displayItemstack != null && displayItemstack.getItemMeta() != null && displayItemstack.getItemMeta().hasDisplayName() && !displayItemstack.getItemMeta().getDisplayName().equalsIgnoreCase("") ? Arrays.asList("", "&fCurrent value: &c" + displayItemstack.getItemMeta().getDisplayName(), "") : null).withName("&cSet name").toItem();
        ItemStack lore = new ItemBuilder(Material.PAPER).withAction("set_display_lore" + (s ? "_selector" : isFromDisplay ? "_display_build" : ""))
                .withLore(displayItemstack != null && displayItemstack.getItemMeta() != null && displayItemstack.getItemMeta().hasLore() ? Arrays.asList("", "&fCurrent value:", "") : null,
                        displayItemstack != null && displayItemstack.getItemMeta() != null && displayItemstack.getItemMeta().hasLore() && displayItemstack.getItemMeta().getLore() != null ? displayItemstack.getItemMeta().getLore() : null).withName("&cSet lore").toItem();
        ItemStack amount = new ItemBuilder(Material.CHEST).withAction("set_display_amount" + (s ? "_selector" : isFromDisplay ? "_display_build" : ""))
                .withLore(displayItemstack == null ? null : Arrays.asList("", "&fCurrent value: &c" + displayItemstack.getAmount(), "")).withName("&cSet amount").toItem();
        List<String> itemFlags = new ArrayList<>();
        if(displayItemstack != null && displayItemstack.getItemMeta() != null && !displayItemstack.getItemMeta().getItemFlags().isEmpty()) {
            displayItemstack.getItemMeta().getItemFlags().forEach(f -> itemFlags.add("&f - " + f.toString().toLowerCase()));
            itemFlags.add("");
        }
        ItemStack flags = new ItemBuilder(Material.RED_BANNER).withAction("set_display_flags" + (s ? "_selector" : isFromDisplay ? "_display_build" : ""))
                .withLore(!itemFlags.isEmpty() ? Arrays.asList("", "&fCurrent value:") : null,
                        !itemFlags.isEmpty() ? itemFlags : null).withName("&cSet ItemFlags").toItem();
        // The shown toggle only ever gets the _display_build suffix, because in selector mode it
        // is not placed at all.
        ItemStack show = new ItemBuilder(shopItemWrapper.isShownInInventory() ? Material.EMERALD : Material.REDSTONE)
                .withAction("set_display_shown" + (isFromDisplay ? "_display_build" : ""))
                .withLore(Arrays.asList("", "&fCurrent value: " + (shopItemWrapper.isShownInInventory() ? "&ashown" : "&chidden"), "")).withName("&cSet shown in inventory").toItem();

        inv.setItem(30, display);
        inv.setItem(31, name);
        inv.setItem(32, lore);
        inv.setItem(33, amount);
        inv.setItem(34, flags);
        // Shown-in-inventory is hidden for selector frames.
        inv.setItem(41, s ? null : show);

        inv.setItem(7, build("save", "&aSave display item", "save_display_item" + (s ? "_selector" : isFromDisplay ? "_display_build" : "")));
        inv.setItem(8, build("delete", "&cDelete display item", "delete_display_item" + (s ? "_selector" : isFromDisplay ? "_display_build" : "")));

        player.openInventory(inv);
    }

    /**
     * Toggles ItemFlags on an item. itemType chooses the back button and goes into each action as
     * "toggle-itemflag-<itemType>-<FLAG>". Heads use the "enabled" or "disabled" texture list,
     * indexed by flag position.
     */
    public void loadItemFlagsCreator(Player player, ItemStack itemStack, String itemType){
        inv = getBaseInventory("&a&lSet Item Flags");
        String action, text;
        switch (itemType) {
            case "display" -> {
                action = "back_display";
                text = "&cBack to Display Creator";
            }
            case "display_selector" -> {
                action = "back_display_selector";
                text = "&cBack to Display Creator";
            }
            case "item_selector" -> {
                action = "back_item_selector";
                text = "&cBack to Item Creator";
            }
            case "gamble" -> {
                action = "gamble_create_item";
                text = "&cBack to Gamble Item Creator";
            }
            case "display_build" -> {
                action = "display_build_type";
                text = "&cBack to Display Creator";
            }
            default -> {
                action = "back_item";
                text = "&cBack to Item Creator";
            }
        }
        List<ItemFlag> itemFlags = new ArrayList<>();
        if(itemStack.getItemMeta() != null && !itemStack.getItemMeta().getItemFlags().isEmpty())
            itemFlags.addAll(itemStack.getItemMeta().getItemFlags());

        List<String> headsTrue = Arrays.asList(
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvN2RjOTg1YTdhNjhjNTc0ZjY4M2MwYjg1OTUyMWZlYjNmYzNkMmZmYTA1ZmEwOWRiMGJhZTQ0YjhhYzI5YjM4NSJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMWUzOGZhMzEzMWUyZGEwNGE4ZjhkNTA4NzJhODIzMmQ3ZDlkZWEzNDBkMDZjOTA5N2ZmYTNjYzQ4MjA4ZGYxZCJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZmZjY2ZlNTA5NmEzMzViOWFiNzhhYjRmNzc4YWU0OTlmNGNjYWI0ZTJjOTVmYTM0OTIyN2ZkMDYwNzU5YmFhZiJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNGUwOTViNmUwOWY2MWZkNGJiNWM0ZmYyYzRhMGE3Zjk2NGYxY2U5NWZjMzljMGNmOTQyMjU2ZmI3YWJjMzY1MCJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvODAwM2MyMDdjNDAzYWYwNjkzYTllMjI2MWU2ODFkNTBlYzU3Y2Y4MmJlMmY1ZDM4NmIwYjlkMjcwN2Y3MTIwOSJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMTRjNDhhNjYxYTUyNGIwMTQyN2ZkMWMzNGFlMDcwNzZjNTcwYTA3MTFmMGFiNzAzNzM3NTAxYWYzNzIzMTYzMSJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNjBiZjFkNjQzOWM5OGI0MDY2MTdhOWIxZjdjODM0NGVjZGJiODJhYjkyMTNkMzEzZWRiMjgyMTY2OTQ2MmJkZiJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvOGM4OWNlMDk3MDdkMWQ3YmZhZmJhNGZiMzBjM2MzYTlhZjEyOThiM2VkNmQ3Yjg0YWM1YTc4NDdlNjk3MGFlIn19fQ==",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMWE4Mzc1MmE4OTNkODcwYTQzOWI1NTU2ODE2MjY5MmZjYWFhNGYwNjQ5NWQyODIxYTQwOTE1YTE0Y2NkYWVmNCJ9fX0="
        );
        List<String> headsFalse = Arrays.asList(
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvN2RjOTg1YTdhNjhjNTc0ZjY4M2MwYjg1OTUyMWZlYjNmYzNkMmZmYTA1ZmEwOWRiMGJhZTQ0YjhhYzI5YjM4NSJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNjhkNDA5MzUyNzk3NzFhZGM2MzkzNmVkOWM4NDYzYWJkZjVjNWJhNzhkMmU4NmNiMWVjMTBiNGQxZDIyNWZiIn19fQ==",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZTdhYjg5NTRmZDE5ZWFkMWE5MDQ4MjNlZGMwMGRjYTRjMDBhNDdkYzJiOTAwMWU4OWQ0MmUxYjIyZWQxNmY2ZSJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYjZhMGJlODMzY2VjZjdiY2M1Yzc4ZWYzNzY5ZjlhZjYwNmUyNzIwMzg4NjFjOTIxYThkMDIyMWE5MjQ2MTdhMSJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvN2ZlMTY3NzNlNTM2ZTkzZjA0MThlMDk4ZmQyZTA1ZTc0ZmUxYTQ2MDY3MTIzNzQ0NzVmZDRmNjllOTI5Yzg1In19fQ==",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMTc3YmI2NmZjNzNhOTdjZWZjYjNhNGJmZGNjYjEyMjgxZjQ0ZGQzMjZjY2QwZmYzOWQ0N2U5ODViZmVmZjM0MyJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNzBhZjJiM2MyN2FhNmRjMDU0Njc2NjA5OGU4NjczNTgyMmY0ODNiYjgzYjBkMmI5MGQyODEzNDc3NWUyOGNjOCJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMWFkZGIxNGJhZjJlMDhkMDcwY2VmZWYwYTNiMzgzNDk0NDBjZTQ2OTE3MmE5NGRmZjZlMzI2ODQ4MTIzNDI2ZiJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNTQ0MjE3ODJmYTllMDQxY2E4Y2NlNmFhYzNhMGIzMzdlY2MxYjk3MWIxNjhlY2JlZWY2OGI4ODEzZWUzOTZkYiJ9fX0="
        );

        // One button per ItemFlag the server defines, in enum order, each picking its texture at
        // the same index.
        List<ItemFlag> flags = Arrays.stream(ItemFlag.values()).collect(Collectors.toList());
        for (int i = 0; i < flags.size(); i++) {
            ItemStack item = new ItemBuilder(Material.PLAYER_HEAD).asHead(itemFlags.contains(flags.get(i)) ? headsTrue.get(i) : headsFalse.get(i))
                    .withName(itemFlags.contains(flags.get(i)) ? "&cDisable " + flags.get(i).toString().toLowerCase().replaceAll("_", " ") : "&aEnable " + flags.get(i).toString().toLowerCase().replaceAll("_", " "))
                    .withAction("toggle-itemflag-" + itemType + "-" + flags.get(i).toString())
                    .toItem();
            // Slots: flags 0 to 4 at 30 to 34, flags 5 and 6 at 39 and 40, and from flag 7 on at
            // 35 + i, so flag 7 lands on 42 and 41 stays empty.
            int offset = i < 5 ? 30 : (i >= 7 ? 35 : 34);
            inv.setItem(offset + i, item);
        }

        ItemStack back = new ItemBuilder(Material.BARRIER).withName(text).withAction(action).toItem();
        inv.setItem(8, back);

        player.openInventory(inv);
    }

    /**
     * Item editor for the real item a shop item hands out, as opposed to its display item; needs
     * an item in progress. The copy button reports whether the item is already similar to the
     * display item.
     */
    public void createItem(Player player, String type) {
        ShopCategory.ShopItemWrapper shopItemWrapper = getShopItem(player);
        assert shopItemWrapper != null;

        @Nullable ItemStack itemStack = shopItemWrapper.getItem();
        boolean s = type.equalsIgnoreCase("selector");
        inv = getBaseInventory(s ? "&a&lCreate item for ShopItemFrame" : "&a&lCreate item for " + shopItemWrapper.getName());
        // "Already copied" is true only when both stacks exist and isSimilar holds, meaning equal
        // apart from amount.
        ItemStack copy = new ItemBuilder(Material.STRUCTURE_VOID).withName("&cCopy from display item")
                .withAction("copy_display_to_item" + (s ? "_selector" : ""))
                .withLore(Arrays.asList(
                        "",
                        "&fAlready copied: " + ((itemStack == null || shopItemWrapper.getDisplayItem() == null) ? "&cfalse" : itemStack.isSimilar(shopItemWrapper.getDisplayItem()) ? "&atrue" : "&cfalse"),
                        "",
                        "&f&o* This is one time setting",
                        "&f&oMake sure to not copy if you don't want this!"
                )).toItem();
        ItemStack display = new ItemBuilder(itemStack == null ? Material.ITEM_FRAME : itemStack.getType())
                .clone(itemStack != null ? itemStack : new ItemStack(Material.ITEM_FRAME))
                .withAction("set_item_material" + (s ? "_selector" : ""))
                .withName("&cSet item material")
                .withLore(itemStack == null ? null : Arrays.asList("", "&fCurrent value: this" , "")).toClonedItem();
        ItemStack name = new ItemBuilder(Material.NAME_TAG)
                .withAction("set_item_name" + (s ? "_selector" : ""))
                .withLore(itemStack != null && itemStack.getItemMeta() != null && itemStack.getItemMeta().hasDisplayName() && !itemStack.getItemMeta().getDisplayName().equalsIgnoreCase("")
                        ? Arrays.asList("", "&fCurrent value: &c" + itemStack.getItemMeta().getDisplayName(), "") : null)
                .withName("&cSet name").toItem();
        ItemStack lore = new ItemBuilder(Material.PAPER)
                .withAction("set_item_lore" + (s ? "_selector" : ""))
                .withLore(itemStack != null && itemStack.getItemMeta() != null && itemStack.getItemMeta().hasLore()
                        ? Arrays.asList("", "&fCurrent value:") : null,
                        itemStack != null && itemStack.getItemMeta() != null && itemStack.getItemMeta().hasLore() && itemStack.getItemMeta().getLore() != null ? itemStack.getItemMeta().getLore() : null)
                .withName("&cSet lore").toItem();
        ItemStack amount = new ItemBuilder(Material.CHEST)
                .withAction("set_item_amount" + (s ? "_selector" : ""))
                .withLore(itemStack == null ? null : Arrays.asList("", "&fCurrent value: &c" + itemStack.getAmount(), ""))
                .withName("&cSet amount").toItem();
        List<String> itemFlags = new ArrayList<>();
        if (itemStack != null && itemStack.getItemMeta() != null && !itemStack.getItemMeta().getItemFlags().isEmpty()) {
            itemStack.getItemMeta().getItemFlags().forEach(f -> itemFlags.add("&f - " + f.toString().toLowerCase()));
            itemFlags.add("");
        }
        // Current enchantments as lore lines; the list is empty when the item is null or has none,
        // which gives no lore.
        List<String> enchants = getStrings(shopItemWrapper.getItem());
        ItemStack enchant = new ItemBuilder(Material.ENCHANTED_BOOK)
                .withLore(enchants.isEmpty() ? null : enchants)
                .withName("&cSet Enchantments")
                .withAction("set_item_enchants" + (s ? "_selector" : "")).toItem();
        ItemStack flags = new ItemBuilder(Material.RED_BANNER).withAction("set_item_flags" + (s ? "_selector" : ""))
                .withLore(!itemFlags.isEmpty() ? Arrays.asList("", "&fCurrent value:") : null, !itemFlags.isEmpty() ? itemFlags : null)
                .withName("&cSet ItemFlags").toItem();
        inv.setItem(30, display);
        inv.setItem(33, name);
        inv.setItem(34, lore);
        inv.setItem(31, amount);
        inv.setItem(42, flags);
        inv.setItem(23, copy);
        inv.setItem(40, enchant);
        inv.setItem(7, build("save", "&aSave item", "save_item_item" + (s ? "_selector" : "")));
        inv.setItem(8, build("delete", "&cDelete item", "delete_item_item" + (s ? "_selector" : "")));
        player.openInventory(inv);
    }

    /**
     * Editor for one gamble reward; itemStack is null for a new reward, and each button then shows
     * no current value.
     */
    public void createGambleItem(Player player, @Nullable GambleItem itemStack) {
        inv = getBaseInventory("&a&lCreate/Edit gamble item");

        ItemStack type = new ItemBuilder(itemStack == null ? Material.ITEM_FRAME : itemStack.getItemStack().getType())
                .withName("&aSet item type").withAction("gamble_set_material_type").toItem();
        // The current name is shown only when the reward's meta has a display name.
        @Nullable String currDisplay = itemStack != null && itemStack.getItemStack().hasItemMeta() && itemStack.getItemStack().getItemMeta() != null && itemStack.getItemStack().getItemMeta().hasDisplayName() ?
                itemStack.getItemStack().getItemMeta().getDisplayName() : null;
        ItemStack name = new ItemBuilder(Material.NAME_TAG).withName("&aSet display name")
                .withLore(currDisplay == null ? null : Arrays.asList("", "&fCurrent value: " + currDisplay, "")).withAction("gamble_set_name").toItem();
        @Nullable List<String> currLore = itemStack != null && itemStack.getItemStack().hasItemMeta() && itemStack.getItemStack().getItemMeta() != null && itemStack.getItemStack().getItemMeta().hasLore() ?
                itemStack.getItemStack().getItemMeta().getLore() : null;
        // A trailing blank line is appended to the lore list fetched from the item meta, for
        // spacing.
        if (currLore != null) {
            currLore.add("");
        }
        ItemStack lore = new ItemBuilder(Material.PAPER).withName("&aSet lore")
                .withLore(currLore != null ? Arrays.asList("", "&fCurrent value:") : null, currLore).withAction("gamble_set_lore").toItem();
        ItemStack amount = new ItemBuilder(Material.CHEST).withName("&aSet amount")
                .withLore(itemStack != null ? Arrays.asList("", "&fCurrent value: &a" + itemStack.getItemStack().getAmount(), "") : null)
                .withAction("gamble_set_amount").toItem();
        @Nullable List<String> itemFlags;
        // ItemFlags are listed only when the reward has at least one; otherwise the flags button
        // shows no lore.
        if (itemStack != null && itemStack.getItemStack().hasItemMeta() && itemStack.getItemStack().getItemMeta() != null && !itemStack.getItemStack().getItemMeta().getItemFlags().isEmpty()) {
            itemFlags = new ArrayList<>();
            itemStack.getItemStack().getItemMeta().getItemFlags().forEach(f -> itemFlags.add(" &f- " + f.toString().toLowerCase()));
            itemFlags.add("");
        } else {
            itemFlags = null;
        }
        ItemStack chance = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMjg1OTBhMTUxMmUxYjM4NGUyZmY1MDkyZjViOTJiYWFkZWUyMjU2YTBmODFiNDdmZWViN2QwYzc5YWVhNjgzNCJ9fX0=").withName("&aSet chance")
                .withLore(itemStack != null && itemStack.getChance() != null ? Arrays.asList("", "&fCurrent chance: &a" + itemStack.getChance() + "%", "") : null)
                .withAction("gamble_set_chance").toItem();
        ItemStack flags = new ItemBuilder(Material.RED_BANNER).withName("&aSet itemflags")
                .withLore(itemFlags != null ? Arrays.asList("", "&fCurrent value:", "") : null, itemFlags)
                .withAction("gamble_set_item_flags").toItem();
        List<String> enchantments = getStrings(itemStack != null ? itemStack.getItemStack() : null);
        ItemStack enchants = new ItemBuilder(Material.ENCHANTED_BOOK)
                .withName("&aSet enchants")
                .withLore(enchantments.isEmpty() ? null : enchantments)
                .withAction("gamble_set_enchants").toItem();
        ItemStack preview = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvOTI2MDdkNjY0Nzk4OTYyZTEwZThkNzk0MmIzNWYwNzExOWY4YjRiODQ2YmNkNTNkZWViYTFlNTMyNzQ3YjQ2In19fQ==")
                .withAction("gamble_preview_item").withName("&aPreview item").withLore(Arrays.asList("", "&fPreview the current item", "")).toItem();

        inv.setItem(30, type);
        inv.setItem(31, name);
        inv.setItem(32, lore);
        inv.setItem(33, amount);
        inv.setItem(34, flags);
        inv.setItem(40, enchants);
        inv.setItem(42, chance);
        inv.setItem(27, preview);
        inv.setItem(7, build("save", "&aSave item", "gamble_save_item"));
        inv.setItem(8, build("delete", "&cDelete item", "gamble_delete_item"));
        player.openInventory(inv);
    }

    /**
     * Shows the reward alone at slot 32 inside a fixed frame of gray, lime and light blue panes,
     * with a back button. The title uses the display name, or the material in lower case with
     * spaces.
     */
    public void previewGambleItem(Player player, ItemStack itemStack) {
        ItemMeta meta = itemStack.getItemMeta();
        String display = (meta != null && meta.hasDisplayName()) ? meta.getDisplayName() : itemStack.getType().toString().toLowerCase().replaceAll("_", " ");
        this.inv = getBaseInventory("&a&lPreview current: " + display);
        // Fixed decoration slots; the three lists do not share any slot, and none uses 32.
        List<Integer> gInts = Arrays.asList(20, 22, 24, 26, 30, 34, 39, 43, 47, 49, 51, 53);
        List<Integer> lInts =  Arrays.asList(21, 31, 35, 25, 42, 29, 44, 38, 48, 52);
        List<Integer> bInts =  Arrays.asList(23, 33, 40, 41, 50);
        ItemStack g = new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).withName(" ").toItem();
        ItemStack l = new ItemBuilder(Material.LIME_STAINED_GLASS_PANE).withName(" ").toItem();
        ItemStack b = new ItemBuilder(Material.LIGHT_BLUE_STAINED_GLASS_PANE).withName(" ").toItem();
        ItemStack back = new ItemBuilder(Material.PRISMARINE_SHARD).withName("&cBack")
                .withLore(Arrays.asList("", "&fGo back to Gamble Item Creator", ""))
                .withAction("gamble_create_item").toItem();

        gInts.forEach(i -> this.inv.setItem(i, g));
        lInts.forEach(i -> this.inv.setItem(i, l));
        bInts.forEach(i -> this.inv.setItem(i, b));
        this.inv.setItem(32, itemStack);
        this.inv.setItem(8, back);

        player.openInventory(this.inv);
    }

    /**
     * Formats enchantments as lore: a blank line, then one line per enchantment with its key in
     * upper case and spaces. Example: fire_aspect level 2 gives " &f- FIRE ASPECT 2". Null or no
     * enchantments give an empty list.
     */
    @NotNull
    private static List<String> getStrings(@Nullable ItemStack item) {
        List<String> enchants = new ArrayList<>();
        if (item == null) {
            return enchants;
        }
        if (!item.getEnchantments().isEmpty()) {
            enchants.add("");
            for (Map.Entry<Enchantment, Integer> values : item.getEnchantments().entrySet()) {
                // getKey().getKey() is the key without its namespace, so "minecraft:fire_aspect"
                // becomes "fire_aspect" before formatting.
                enchants.add(" &f- " + values.getKey().getKey().getKey().toUpperCase().replaceAll("_", " ") + " " + values.getValue());
            }
        }
        return enchants;
    }

    /**
     * Enchantment toggles for an item, 28 per zero-based page, sorted by key. Each book shows
     * whether the item already has the enchantment, and at what level. type picks the back action
     * and the suffix of the paging and toggle actions.
     */
    public void setEnchant(Player player, ItemStack item, String type, int page) {
        inv = getBaseInventory("&a&lSet Enchantments");
        String action = type.equalsIgnoreCase("selector") ? "back_item_selector" : type.equalsIgnoreCase("gamble") ? "gamble_create_item" : "back_item";
        String text = type.equalsIgnoreCase("selector") ? "&cBack to Item Creator" : type.equalsIgnoreCase("gamble") ? "&cBack to Gamble Item Creator" : "&cBack to Item Creator";
        // Sorting by key keeps the order stable between page loads.
        List<Enchantment> enchants = EnchantParser.getEnchants().stream().sorted(Comparator.comparing(s -> s.getKey().getKey())).collect(Collectors.toList());

        List<Integer> slots = slots();
        // Example: 39 enchantments on page 1 show indices 28 to 38, and the next arrow is gone
        // because 39 is not greater than to.
        int from = page * slots.size();
        int to = Math.min(from + slots.size(), enchants.size());

        for (int index = from; index < to; index++) {
            Enchantment enchant = enchants.get(index);
            inv.setItem(slots.get(index -  from), createEnchantItem(item, enchant, type));
        }
        materialPage.put(player.getUniqueId(), page);
        // Arrows sit at 5 and 3 here, not the 6 and 4 used by most menus.
        inv.setItem(5, enchants.size() > to ? build("next_page", "&cNext page", "next_enchant" + (type.equalsIgnoreCase("selector") ? "_selector" : type.equalsIgnoreCase("gamble") ? "_gamble" : "")) : null);
        inv.setItem(3, page > 0 ? build("previous_page", "&cPrevious page", "previous_enchant" + (type.equalsIgnoreCase("selector") ? "_selector" : type.equalsIgnoreCase("gamble") ? "_gamble" : "")) : null);
        inv.setItem(8, new ItemBuilder(Material.BARRIER).withName(text).withAction(action).toItem());
        player.openInventory(inv);
    }

    /**
     * A book named Enable or Disable and carrying the enchantment at its current level, or level 1
     * when it is absent.
     */
    private ItemStack createEnchantItem(ItemStack item, Enchantment enchant, String type) {
        boolean enabled = item.getEnchantments().containsKey(enchant);
        String name = (enabled ? "&cDisable " : "&aEnable ") + enchant.getKey().getKey().replace("_", " ");
        // Level 1 is used only for display when the item lacks the enchantment.
        int level = enabled ? item.getEnchantments().get(enchant) : 1;

        return new ItemBuilder(Material.ENCHANTED_BOOK)
                .withName(name)
                .withEnchant(enchant, level)
                .withAction(getEnchantAction(enchant, type))
                .toItem();
    }

    /**
     * Builds the toggle action from the full namespaced key, e.g. "minecraft:sharpness" in
     * selector mode gives "toggle-enchant-minecraft:sharpness-selector". Gamble and default
     * editors use their own patterns.
     */
    private String getEnchantAction(Enchantment enchant, String type) {
        // NamespacedKey.toString gives "namespace:key", so the action keeps the namespace.
        String key = enchant.getKey().toString();
        String returnSwitch;
        switch (type.toLowerCase()) {
            case "selector":
                returnSwitch = "toggle-enchant-" + key + "-selector";
                break;
            case "gamble":
                returnSwitch = "toggle-gamble-enchant-" + key;
                break;
            default:
                returnSwitch = "toggle-enchant-" + key + "-edit";
        }

        return returnSwitch;
    }

    /**
     * Picks the single enchantment an ENCHANT-type shop item sells; the current one is named
     * "Current value". Pages, sorting and arrow slots follow setEnchant.
     */
    public void setEnchantment(Player player, String type, int page) {
        inv = getBaseInventory("&a&lSet Enchantment");

        List<Enchantment> enchants = EnchantParser.getEnchants().stream().sorted(Comparator.comparing(s -> s.getKey().getKey())).collect(Collectors.toList());
        List<Integer> slots = slots();
        int from = page * slots.size();
        int to = Math.min(from + slots.size(), enchants.size());
        for (int index = from; index < to; index++) {
            Enchantment enchant = enchants.get(index);
            inv.setItem(slots.get(index - from), new ItemBuilder(Material.ENCHANTED_BOOK)
                    .withName(getShopItem(player) != null && getShopItem(player).getEnchantment() != null && getShopItem(player).getEnchantment().equals(enchant)
                            ? "&aCurrent value: " + enchant.getKey().getKey().toLowerCase().replaceAll("_", " ")
                            : "&cSet enchantment to " + enchant.getKey().getKey().replaceAll("_", " "))
                    .withEnchant(enchant, 1)
                    .withAction("set_enchantment_value" + (type.equalsIgnoreCase("selector") ? "_selector" : "")).toItem());
        }
        materialPage.put(player.getUniqueId(), page);

        ItemStack back = new ItemBuilder(Material.BARRIER).withName("&cBack to Item Creator").withAction("back_item" + (type.equalsIgnoreCase("selector") ? "_selector" : "")).toItem();

        inv.setItem(8, back);
        inv.setItem(5, enchants.size() > to ? build("next_page", "&cNext page", "next_enchantment" + (type.equalsIgnoreCase("selector") ? "_selector" : "")) : null);
        inv.setItem(3, page > 0 ? build("previous_page", "&cPrevious page", "previous_enchantment" + (type.equalsIgnoreCase("selector") ? "_selector" : "")) : null);
        player.openInventory(inv);
    }

    /**
     * Lets the player place the item into slots of the category's own layout. Every occupied slot
     * gets lore: the item being placed says right click removes it, any other says shift+left
     * click replaces it. The working category and the item's display item must be present. A
     * 1000-second "set_slots" timeout is started.
     */
    public void setSlots(Player player, ShopCategory.ShopItemWrapper shopItemWrapper) {
        itemCursor.remove(player.getUniqueId());
        ShopCategory shopCategory = shopCategoryCreator.get(player.getUniqueId());
        // createInventory is given this object as holder, so clicks arrive as editor clicks, not
        // shop clicks.
        inv = shopCategory.createInventory(this);
        ItemStack itemStack = new ItemBuilder(shopItemWrapper.getDisplayItem())
                .withLore(Arrays.asList("", "&fTo remove this item, press right click", "")).toItem();

        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) != null) {
                ItemStack item = inv.getItem(i);
                // isSimilar compares apart from amount, so every copy of the item being placed
                // gets the remove hint.
                ItemStack builder = new ItemBuilder(item)
                        .withLore(!item.isSimilar(shopItemWrapper.getDisplayItem())
                                ? Arrays.asList("", "&fTo replace this item, press shift+left click", "")
                                : Arrays.asList("", "&fTo remove this item, press right click", ""))
                        .toItem();
                inv.setItem(i, builder);
            }
        }
        player.openInventory(inv);
        // The cursor copy is stored after opening; setSlots cleared any older one at its start.
        itemCursor.put(player.getUniqueId(), itemStack);
        // A long timeout so slot editing is not cut short.
        addTask(player, "set_slots", 1000);
    }

    /**
     * EcoType picker. Heads come from getStrings(type) and are paired by position with
     * EcoType.values(): three for player_shop starting at 31, five for the rest starting at 30.
     * The type picks the title, the action prefix and the text of each button.
     */
    public void setEcoType(Player player, String type, String anotherStringToBeUnique) {
        inv = getBaseInventory(type.equalsIgnoreCase("player_shop") ? Message.SET_ECO_TYPE_TITLE.getMsg() :
                type.equalsIgnoreCase("player_selector") ? Message.SEARCH_ECO_TYPE.getMsg() :
                        type.equalsIgnoreCase("selector") ? "&a&lSearch by EcoType" : "&a&lSet EcoType"
        );
        List<String> heads = getStrings(type);
        List<EcoType> ecoTypes = Arrays.stream(EcoType.values()).collect(Collectors.toList());

        // With three player-shop heads the offset of 31 gives slots 31 to 33.
        int offset = type.equalsIgnoreCase("player_shop") ? 31 : 30;
        for (int i = 0; i < heads.size(); i++) {
            String action;
            String ecoTypeName;
            if (type.equalsIgnoreCase("player_shop")) {
                action = "player_shop_set_eco_type_" + ecoTypes.get(i);
                ecoTypeName = Message.ECO_TYPE.getMsg();
                if (ecoTypeName.contains("%ecoType%")) {
                    ecoTypeName = ecoTypeName.replace("%ecoType%", ecoTypes.get(i).toString().toLowerCase().replaceAll("_", " "));
                }
            } else if (type.equalsIgnoreCase("player_selector")) {
                action = "player_selector_search_eco_type_" + ecoTypes.get(i);
                ecoTypeName = Message.SEARCH_ECO_TYPE_MESSAGE.getMsg().replace("%ecoType%", ecoTypes.get(i).toString().toLowerCase());
            } else {
                // The selector search, the selector setter and the plain setter differ only in
                // this action prefix.
                action = (type.equalsIgnoreCase("selector") ? "search_eco_type_" :
                        type.equalsIgnoreCase("selector_eco_type") ? "selector_set_eco_type_"
                                : "set_eco_type_") + ecoTypes.get(i);
                ecoTypeName = (type.equalsIgnoreCase("selector") ? "&cSearch by EcoType " : "&cSet EcoType to ") + ecoTypes.get(i).toString().toLowerCase();
            }
            ItemStack item = new ItemBuilder(Material.PLAYER_HEAD).asHead(heads.get(i)).withName(ecoTypeName)
                    .withAction(action).toItem();
            inv.setItem(offset + i, item);
        }

        player.openInventory(inv);
    }

    @NotNull
    private static List<String> getStrings(String type) {
        // The count of this list sets how many EcoType buttons setEcoType draws, pairing textures
        // and EcoType values by index.
        List<String> heads = new ArrayList<>(Arrays.asList(new String[]{
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYjdmYzRkZmE1ZjY1MmY2ZTFjMWIxOWZiODc2NTU5NjdlYjgyZmI1ZmE3MTkwNDJmOGM4MDVjYWQ3ZjAxZTQ4NyJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvODdkODg1YjMyYjBkZDJkNmI3ZjFiNTgyYTM0MTg2ZjhhNTM3M2M0NjU4OWEyNzM0MjMxMzJiNDQ4YjgwMzQ2MiJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMWZmMDQxOTc2YTA5ZGQwNTNlM2QxZDRlNjExYWFjMDk1OTRkNzRmYzcxYTBlYzRkYTAxMTA0MTZkMzE3ZGJhOCJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZTBhMThmZjIzMmE0YjU0MTJmZWYxODU5OTdlNDJlMGI0NDg5MWZiYTk3NzE0NDU1MDM1Y2U4NDY3ZDk2ZWM5NiJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYTZhMjc0MjMwYzlmODA3ZWI1OGU5OWM3N2EwYzc2MjE1Y2E3ZWFlMjkzNTg4Nzk2ZDU1MzdiYWI5N2QyODFhMyJ9fX0="}));
        // player shops leave out the fourth and fifth heads
        if (type.equalsIgnoreCase("player_shop")) {
            heads.remove(3);
            heads.remove(3);
        }
        return heads;
    }

    /**
     * Price editor for a shop item, or for a player item-frame shop when type is "player_shop".
     * Once a player is in selector, type becomes "selector" for this and later calls, and actions
     * get _selector. isSpecial switches sell and buy to list editing, used for OR and AND. Player
     * shops also get a material or EXP toggle at slot 33.
     */
    public void setEcoType(Player player, boolean isSpecial, String type) {
        if (type.equalsIgnoreCase("selector")) {
            selector.add(player.getUniqueId());
        }
        // Selector membership persists across menus, so a caller passing "editor" is still shown
        // selector actions.
        if (selector.contains(player.getUniqueId())) {
            type = "selector";
        }
        boolean pS = type.equalsIgnoreCase("player_shop");
        boolean s = type.equalsIgnoreCase("selector");
        // Player shops read prices from the frame's NBT, so an editing frame must be registered.
        @Nullable PlayerShopItemFrame playerShopItemFrame = pS ? infiniteShops.getNbtUtils().getPlayerShopItemFrame(getFrame(player)) : null;
        String inventoryName = pS ? Message.SET_ECO_TYPE_TITLE.getMsg() : "&a&lSet EcoType";
        assert !pS || playerShopItemFrame != null;
        // The non-player-shop path reads the item's prices directly, so they must exist before
        // this menu opens.
        List<String> currentEcoType = pS ? getPlayerShopLore(playerShopItemFrame) :
                Arrays.asList("",
                        "&fCurrent value: " + shopItem.get(player.getUniqueId()).getPrices().getEcoType(), "");
        String ecoName = pS ? Message.SET_ECO_TYPE.getMsg() : "&cChange EcoType";
        String ecoAction = pS ? "player_shop_item_set_eco_type" : "change_eco_type" + (s ? "_selector" : "");
        String setSell = pS ? Message.SET_SELL.getMsg() : isSpecial ? "&cSet Sell List" : "&cSet Sell Price";
        String sellAction = pS ? "player_shop_set_sell_price" :
                (isSpecial ? "set_sell_list" : "set_sell_price") + (s ? "_selector" : "");
        List<String> currentSell = pS ? getEcoType(playerShopItemFrame, "sell") :
                getEcoType(shopItem.get(player.getUniqueId()), "sell", null);
        String setBuy = pS ? Message.SET_BUY.getMsg() : isSpecial ? "&cSet Buy List" : "&cSet Buy Price";
        String buyAction = pS ? "player_shop_set_buy_price" :
                (isSpecial ? "set_buy_list" : "set_buy_price") + (s ? "_selector" : "");
        List<String> currentBuy = pS ? getEcoType(playerShopItemFrame, "buy") : getEcoType(shopItem.get(player.getUniqueId()), "buy", null);
        String saveEcoType = pS ? Message.SAVE_ECO_TYPE.getMsg() : "&aSave EcoType";
        String saveEcoAction = pS ? "player_shop_save_eco_type" : "save_eco_type" + (s ? "_selector" : "");
        String deleteEcoType = pS ? Message.DELETE_ECO_TYPE.getMsg() : "&cDelete EcoType";
        String deleteEcoAction = pS ? "player_shop_delete_eco_type" : "delete_eco_type" + (s ? "_selector" : "");

        inv = getBaseInventory(inventoryName);

        ItemStack eco = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNjdmOGQ4YzM5Zjk5MjFhNjRkN2I3NTVkZTMyMmU0NDFmZGVkNGI3NzVhNzY1N2UwYjMxOTZiNmZkYTg2MzY0NiJ9fX0=")
                .withLore(currentEcoType).withName(ecoName).withAction(ecoAction).toItem();
        ItemStack sell = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMWUzOGZhMzEzMWUyZGEwNGE4ZjhkNTA4NzJhODIzMmQ3ZDlkZWEzNDBkMDZjOTA5N2ZmYTNjYzQ4MjA4ZGYxZCJ9fX0=").withName(setSell)
                .withAction(sellAction).withLore(currentSell.isEmpty() ? null : currentSell).toItem();
        ItemStack buy = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNjhkNDA5MzUyNzk3NzFhZGM2MzkzNmVkOWM4NDYzYWJkZjVjNWJhNzhkMmU4NmNiMWVjMTBiNGQxZDIyNWZiIn19fQ==").withName(setBuy)
                .withAction(buyAction).withLore(currentBuy.isEmpty() ? null : currentBuy).toItem();

        // Only player shops get the extra slot-33 control, since shop items set materials through
        // price lists.
        if (type.equalsIgnoreCase("player_shop")) {
            @Nullable EcoType ecoType = playerShopItemFrame.getPrices() != null &&
                    playerShopItemFrame.getPrices().getEcoType() != null ? playerShopItemFrame.getPrices().getEcoType() : null;
            List<String> currValItem = new ArrayList<>();
            Message.MessageList.CURRENT_VALUE_MATERIAL.getMessage().forEach(i -> {
                if (i.contains("%material%") && playerShopItemFrame.getPrices().getMaterial() != null) {
                    i = i.replace("%material%",
                            playerShopItemFrame.getPrices().getMaterial().toString()
                                    .toLowerCase().replaceAll("_", " "));
                }
                currValItem.add(i);
            });
            ItemStack item = new ItemBuilder(ecoType != null && playerShopItemFrame.getPrices().getMaterial() != null ?
                    playerShopItemFrame.getPrices().getMaterial() : Material.PLAYER_HEAD).asHead(
                    ecoType != null && playerShopItemFrame.getPrices().getMaterial() != null ? null :
                            "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNDA1Mzg1MTUyN2M0YzllZjMwYTYxZmIwNjdlYmNlOTU3YzcyNmUxNjg3ZjhiNTMwZmI0YTZiZWViYTQzOGJkIn19fQ==")
                    .withName(Message.SET_ITEM.getMsg()).withAction("player_shop_set_item")
                    .withLore(ecoType != null && playerShopItemFrame.getPrices().getMaterial() != null ? currValItem : null).toItem();
            List<String> currValExp = new ArrayList<>();
            Message.MessageList.CURRENT_VALUE_EXP.getMessage().forEach(i -> {
                if (i.contains("%value%")) {
                    if (playerShopItemFrame.isLevel()) {
                        i = i.replace("%value%", Message.TRUE.getMsg());
                    } else {
                        i = i.replace("%value%", Message.FALSE.getMsg());
                    }
                }
                currValExp.add(i);
            });
            ItemStack exp = new ItemBuilder(playerShopItemFrame.isLevel() ? Material.EXPERIENCE_BOTTLE :
                    Material.GLASS_BOTTLE).withName(Message.SET_EXP.getMsg())
                    .withAction("player_shop_toggle_exp").withLore(currValExp).toItem();

            // ITEM shows the payment material, EXP shows the level toggle, and other types leave
            // slot 33 empty.
            inv.setItem(33, ecoType == EcoType.ITEM ? item :
                    ecoType == EcoType.EXP ? exp : null);
        }

        inv.setItem(30, eco);
        inv.setItem(31, sell);
        inv.setItem(32, buy);
        inv.setItem(7, build("save", saveEcoType, saveEcoAction));
        inv.setItem(8, build("delete", deleteEcoType, deleteEcoAction));
        player.openInventory(inv);
    }

    /**
     * Fills the current EcoType into the configured lore lines, writing the results back into the
     * list returned by getMessage.
     */
    private List<String> getPlayerShopLore(PlayerShopItemFrame playerShopItemFrame) {
        assert playerShopItemFrame != null;
        assert playerShopItemFrame.getPrices() != null;
        assert playerShopItemFrame.getPrices().getEcoType() != null;
        List<String> ecoType = Message.MessageList.CURRENT_VALUE_ECO_TYPE.getMessage();
        for (int i = 0; i < ecoType.size(); i++) {
            String s = ecoType.get(i);
            if (s.contains("%ecoType%")) {
                s = s.replace("%ecoType%", playerShopItemFrame.getPrices().getEcoType().toString());
            }
            ecoType.set(i, s);
        }
        return ecoType;
    }

    /**
     * Overview of a sell or buy list with two entries. Each head shows the entry's EcoType through
     * its texture and the entry's price lore from getEcoType with id 1 or 2. Custom currencies get
     * their own texture only when their currency manager is registered.
     */
    public void setEcoType(Player player, String isSell, boolean type) {
        if (type) {
            selector.add(player.getUniqueId());
        }
        if (selector.contains(player.getUniqueId())) {
            type = true;
        }
        boolean s = isSell.equalsIgnoreCase("sell");
        inv = getBaseInventory("&a&lSet " + (s ? "sell" : "buy") + " list");

        ShopCategory.ShopItemWrapper shopItemWrapper = getShopItem(player);
        assert shopItemWrapper != null;

        // Extra currency textures are added only for managers that exist, so unregistered
        // currencies have no texture here.
        Map<EcoType, String> currencyTypes = new HashMap<>();
        if (infiniteShops.getCurrencyManager("CUSTOM") != null) currencyTypes.put(EcoType.CUSTOM,
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNDRjMDAxNjQyMzhkOGFkOTlhZmFkNzkwYzMwNTBmZjllZmY0MTBlMmQ0YTNmZTg1NjAwMzg5ZGNiODE4YTg0OSJ9fX0=");
        if (infiniteShops.getCurrencyManager("PLAYERPOINTS") != null) currencyTypes.put(EcoType.PLAYERPOINTS, "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMzMxNzhkMDFhYWYxMWU1Y2NmYTM4YjE5MGQ3MDg1ZmYzN2RkMDQ4ZDA5YjY2NGYwMjU3MDc3NmY5Yjk4MTQ2NiJ9fX0=");
        if (infiniteShops.getCurrencyManager("TOKENENCHANT") != null) currencyTypes.put(EcoType.TOKENENCHANT, "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvOWYwNWExMzg1MzczNGI2YTdlNGY0NWVhYjcyYmI5ZGJjYzkxN2U3ODBjZDFlYjZkNjMwNDA1ZmE4Mjk5NjY1In19fQ==");

        List<EcoType> types = Arrays.asList(EcoType.VAULT, EcoType.EXP, EcoType.ITEM);
        List<String> heads = Arrays.asList("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYjdmYzRkZmE1ZjY1MmY2ZTFjMWIxOWZiODc2NTU5NjdlYjgyZmI1ZmE3MTkwNDJmOGM4MDVjYWQ3ZjAxZTQ4NyJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvODdkODg1YjMyYjBkZDJkNmI3ZjFiNTgyYTM0MTg2ZjhhNTM3M2M0NjU4OWEyNzM0MjMxMzJiNDQ4YjgwMzQ2MiJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMWZmMDQxOTc2YTA5ZGQwNTNlM2QxZDRlNjExYWFjMDk1OTRkNzRmYzcxYTBlYzRkYTAxMTA0MTZkMzE3ZGJhOCJ9fX0=");
        // isSell is compared ignoring case; anything other than "sell" shows the buy list.
        @Nullable List<ShopCategory.Prices> prices = s ? shopItemWrapper.getPrices().getSellList() :
                shopItemWrapper.getPrices().getBuyList();
        String defaultBase64 = "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNjdmOGQ4YzM5Zjk5MjFhNjRkN2I3NTVkZTMyMmU0NDFmZGVkNGI3NzVhNzY1N2UwYjMxOTZiNmZkYTg2MzY0NiJ9fX0=";

        // Texture choice: a registered extra currency, else the built-in VAULT, EXP or ITEM
        // texture by index in types, else the default texture when the entry is missing or has no
        // EcoType.
        ItemStack setList1 = new ItemBuilder(Material.PLAYER_HEAD).asHead(prices != null && !prices.isEmpty() && prices.get(0).getEcoType() != null ?
                currencyTypes.containsKey(prices.get(0).getEcoType()) ? currencyTypes.get(prices.get(0).getEcoType()) :
                        heads.get(types.indexOf(prices.get(0).getEcoType())) : defaultBase64)

                .withName("&cSet " + (s ? "Sell" : "Buy") + " Price 1")
                .withAction("set_" + (s ? "sell" : "buy") + "_list_1" + (type ? "_selector" : "")).withLore(getEcoType(shopItemWrapper, isSell.equalsIgnoreCase("sell") ? "sell" : "buy", 1).isEmpty() ? null :
                        getEcoType(shopItem.get(player.getUniqueId()), isSell.equalsIgnoreCase("sell") ? "sell" : "buy", 1)).toItem();

        ItemStack setList2 = new ItemBuilder(Material.PLAYER_HEAD).asHead(prices != null && prices.size() > 1 && prices.get(1).getEcoType() != null ?
                currencyTypes.containsKey(prices.get(1).getEcoType()) ? currencyTypes.get(prices.get(1).getEcoType()) :
                        heads.get(types.indexOf(prices.get(1).getEcoType())) : defaultBase64)

                .withName("&cSet " + (s ? "Sell" : "Buy") + " Price 2")
                .withAction("set_" + (s ? "sell" : "buy") + "_list_2" + (type ? "_selector" : ""))
                .withLore(getEcoType(shopItemWrapper, s ? "sell" : "buy", 2).isEmpty() ? null :
                        getEcoType(shopItem.get(player.getUniqueId()), s ? "sell" : "buy", 2)).toItem();

        ItemStack back = new ItemBuilder(Material.PRISMARINE_SHARD).withName("&cBack to Set Eco Type")
                .withAction("back_eco_type" + (type ? "_selector" : "")).toItem();


        inv.setItem(30, setList1);
        inv.setItem(34, setList2);
        inv.setItem(7, build("save", "&cSave " + (s ? "sell" : "buy") + " list",
                "save_" + (s ? "sell" : "buy") + "list" + (type ? "_selector" : "")));
        inv.setItem(8, back);
        player.openInventory(inv);
    }

    /**
     * Editor for one entry of a sell or buy list; whatList is one-based. Shows EcoType heads, a
     * price sign, and a material or level control depending on the entry's type. Each action
     * carries type, entry number and an _selector or _editor suffix. Stops with an error message
     * when the item has no prices.
     */
    public void setList(Player player, String type, int whatList, String selectorOrEditor) {
        if(selectorOrEditor.equalsIgnoreCase("selector"))
            selector.add(player.getUniqueId());
        if (selector.contains(player.getUniqueId())) selectorOrEditor = "selector";

        boolean s = type.equalsIgnoreCase("sell");
        boolean sc = selectorOrEditor.equalsIgnoreCase("selector");
        inv = getBaseInventory("&a&lSet " + (s ? "sell" : "buy") + " list " + whatList);
        ShopCategory.ShopItemWrapper shopItemWrapper = getShopItem(player);
        assert shopItemWrapper != null;
        // The inventory built above is not opened in this case; only the message is sent.
        if (shopItemWrapper.getPrices() == null) {
            player.sendMessage(ColorUtils.format("&4&lERROR: &fPlease set an EcoType first!"));
            return;
        }
        // Extra currencies are offered only when their manager is registered.
        Map<EcoType, String> ecoTypeHeads = new HashMap<>();
        if (infiniteShops.getCurrencyManager("CUSTOM") != null) {
            ecoTypeHeads.put(EcoType.CUSTOM,
                    "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNDRjMDAxNjQyMzhkOGFkOTlhZmFkNzkwYzMwNTBmZjllZmY0MTBlMmQ0YTNmZTg1NjAwMzg5ZGNiODE4YTg0OSJ9fX0=");
        }
        if (infiniteShops.getCurrencyManager("PLAYERPOINTS") != null) {
            ecoTypeHeads.put(EcoType.PLAYERPOINTS,
                    "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMzMxNzhkMDFhYWYxMWU1Y2NmYTM4YjE5MGQ3MDg1ZmYzN2RkMDQ4ZDA5YjY2NGYwMjU3MDc3NmY5Yjk4MTQ2NiJ9fX0=");
        }
        if (infiniteShops.getCurrencyManager("TOKENENCHANT") != null) {
            ecoTypeHeads.put(EcoType.TOKENENCHANT,
                    "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvOWYwNWExMzg1MzczNGI2YTdlNGY0NWVhYjcyYmI5ZGJjYzkxN2U3ODBjZDFlYjZkNjMwNDA1ZmE4Mjk5NjY1In19fQ==");
        }

        @Nullable List<ShopCategory.Prices> prices = s ? shopItemWrapper.getPrices().getSellList() : shopItemWrapper.getPrices().getBuyList();
        List<String> headTextures = Arrays.asList("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYjdmYzRkZmE1ZjY1MmY2ZTFjMWIxOWZiODc2NTU5NjdlYjgyZmI1ZmE3MTkwNDJmOGM4MDVjYWQ3ZjAxZTQ4NyJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvODdkODg1YjMyYjBkZDJkNmI3ZjFiNTgyYTM0MTg2ZjhhNTM3M2M0NjU4OWEyNzM0MjMxMzJiNDQ4YjgwMzQ2MiJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMWZmMDQxOTc2YTA5ZGQwNTNlM2QxZDRlNjExYWFjMDk1OTRkNzRmYzcxYTBlYzRkYTAxMTA0MTZkMzE3ZGJhOCJ9fX0=");
        List<EcoType> ecoTypes = Arrays.asList(EcoType.VAULT, EcoType.EXP, EcoType.ITEM);
        // With only the three built-in types, the heads sit at 31 to 33. With extras the row
        // starts at 30; one extra gives 30, 31, 33 and 34, and two give 30 to 34.
        int offset = ecoTypeHeads.isEmpty() ? 31 : 30;
        for (int i = 0; i < headTextures.size() + (ecoTypeHeads.isEmpty() ? 0 : ecoTypeHeads.size()); i++) {
            // Indices past the built-in three read from the extra map. Both lookups build their
            // key list from the same map in the same call, so texture and EcoType stay paired.
            String get = headTextures.size() <= i ? ecoTypeHeads.get(new ArrayList<>(ecoTypeHeads.keySet()).get(i - headTextures.size())) : headTextures.get(i);
            EcoType ecoType = ecoTypes.size() <= i ? new ArrayList<>(ecoTypeHeads.keySet()).get(i - ecoTypes.size()) : ecoTypes.get(i);
            ItemStack item = new ItemBuilder(Material.PLAYER_HEAD).asHead(get).withName("&cSet EcoType to " + ecoType.toString().toLowerCase()).withAction("set_" + type + "_list_" + whatList + "_ecoType_" + ecoType + (sc ? "_selector" : "_editor"))
                    .withLore(prices != null && prices.size() > whatList - 1 && prices.get(whatList - 1).getEcoType() == ecoType ? Arrays.asList("", "&fCurrent value: this", "") : null).toItem();
            // with a single extra currency the middle slot is skipped
            inv.setItem(ecoTypeHeads.size() == 1 ? offset + (i <= 1 ? i : i + 1) : offset + i, item);
        }

        // VAULT prices are shown as the raw Double, and every other type with "%.0f", for example
        // 12.0 becomes "12".
        ItemStack value = new ItemBuilder(oak()).withName("&cSet price").withLore(prices != null && prices.size() > whatList - 1 && (s ? prices.get(whatList - 1).getDefaultSellPrice() != null : prices.get(whatList - 1).getDefaultBuyPrice() != null)
                ? Arrays.asList("",
                "&fCurrent value: " + (s ? (prices.size() >= whatList - 1 && prices.get(whatList - 1).getEcoType() != null && prices.get(whatList - 1).getEcoType() == EcoType.VAULT ? prices.get(whatList - 1).getDefaultSellPrice() : String.format("%.0f", prices.get(whatList - 1).getDefaultSellPrice())) : (prices.size() >= whatList - 1 && prices.get(whatList - 1).getEcoType() != null && prices.get(whatList - 1).getEcoType() == EcoType.VAULT ? prices.get(whatList - 1).getDefaultBuyPrice() : String.format("%.0f", prices.get(whatList - 1).getDefaultBuyPrice()))), "") : null).withAction("set_" + type + "_list_value_" + whatList + (sc ? "_selector" : "_editor")).toItem();

        ItemStack setItem = new ItemBuilder(prices != null && prices.size() > whatList - 1 && prices.get(whatList - 1).getEcoType() == EcoType.ITEM && prices.get(whatList - 1).getMaterial() != null ? prices.get(whatList - 1).getMaterial() : Material.ITEM_FRAME).withName("&cSet material")
                .withLore(prices != null && prices.size() > whatList - 1 && prices.get(whatList - 1).getEcoType() == EcoType.ITEM && prices.get(whatList - 1).getMaterial() != null ? Arrays.asList("", "&fCurrent value: this", "") : null).withAction("set_" + type + "_list_material_" + whatList + (sc ? "_selector" : "_editor")).toItem();

        ItemStack isLevel = new ItemBuilder(shopItemWrapper.getLevel() ? Material.EXPERIENCE_BOTTLE : Material.GLASS_BOTTLE).withAction("toggle_is_level_" + type + "_list_" + whatList + (sc ? "_selector" : "_editor")).withName("&cSet level or points")
                .withLore(Arrays.asList("", "&fCurrent value: " + (shopItemWrapper.getLevel() ? "levels" : "points"), "")).toItem();

        // ITEM entries get the material button and EXP entries the level toggle at 41; other types
        // leave it empty.
        inv.setItem(41, prices != null && prices.size() > whatList - 1 && prices.get(whatList - 1).getEcoType() == EcoType.ITEM ? setItem : (prices != null && prices.size() > whatList - 1 && prices.get(whatList - 1).getEcoType() == EcoType.EXP) ? isLevel : null);
        inv.setItem(39, value);
        inv.setItem(8, build("save", "&cSave " + type + " list " + whatList, "save_" + type + "_list_" + whatList + (sc ? "_selector" : "_editor")));
        player.openInventory(inv);
    }

    /**
     * One head per ButtonAction value, using textures by index. Actions are
     * "set-button-action-<ACTION>", prefixed with "display-" when opened from the display editor;
     * the current action is marked.
     */
    public void setButtonAction(Player player, boolean isDisplay) {
        inv = getBaseInventory("&a&lSet button action");
        List<String> headTextures = Arrays.asList("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvOGU1ZDcyNWRkOGJmZjI0MDczOGU4NWRiYWRhZWVjYTU0MmQ2ODAwYTc4MDIzOTM4ZjBmMjljY2JiZmNhOGQ2NiJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZjBlZDg3NmFiYzRhZWIyMThkYzUxZTZlY2E0NGNjZjUxY2YwYmQ2NmM2ZDc1Y2JiYjBkYjlhZDNkNmYwOTMifX19",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYzUyOTBmZTUzNTg0MGE1MGU3NjI2ZGRjY2MwMTBiZGFhN2Q1MDBjNDM2YWNkMDA4MmU1NGMyOTY1YjFmMTc5OCJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYWZkMjQwMDAwMmFkOWZiYmJkMDA2Njk0MWViNWIxYTM4NGFiOWIwZTQ4YTE3OGVlOTZlNGQxMjlhNTIwODY1NCJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMWU3NzE5MmY2YjVjZDM3OWMxNDc4NDE3ODdjNzkwODI3ZWZjNDE3MTQ4MGJmYWUwNDJmZTI3ZjUwMjVmOWJmYSJ9fX0=");
        List<ButtonAction> buttonActions = Arrays.asList(ButtonAction.values());
        int offset = 30;
        for (int i = 0; i < buttonActions.size(); i++) {
            String get = headTextures.get(i);
            ItemStack item = new ItemBuilder(Material.PLAYER_HEAD).asHead(get).withName("&cSet to " + buttonActions.get(i).toString().replaceAll("_", " ").toLowerCase()).withAction((isDisplay ? "display-" : "") + "set-button-action-" + buttonActions.get(i))
                    .withLore(this.getShopItem(player) != null && this.getShopItem(player).getButtonAction() != null && this.getShopItem(player).getButtonAction() == buttonActions.get(i) ? Arrays.asList("", "&fCurrent value: this", "") : null).toItem();
            inv.setItem(offset + i, item);
        }
        player.openInventory(inv);
    }

    /**
     * Picks the category a button opens, 28 per zero-based page, sorted by id. Actions are
     * "setOpenMenu<id>", or "buildDisplaysetOpenMenu<id>" from the display editor. The stored page
     * is one-based, after the increment below.
     */
    public void setButtonValue(Player player, int page, boolean isDisplay) {
        int items = infiniteShops.getShopInventory().getShopCategories().size();

        inv = getBaseInventory("&a&lSet button value");
        List<Integer> slots = slots();
        // floor(n / 28) + 1 pages, the same formula as the other category lists.
        int maxPages = (int) (Math.floor(((double) infiniteShops.getShopInventory().getShopCategories().size()) / (double) slots.size()) + 1);
        List<ShopCategory> shopCategories = new ArrayList<>(infiniteShops.getShopInventory().getShopCategories());
        shopCategories.sort(Comparator.comparing(ShopCategory::getId));

        // Zero-based start index: page 1 starts at 28.
        int startIndex = page * slots.size();
        int endIndex = Math.min(startIndex + slots.size(), items);
        for (int b = startIndex; b < endIndex; b++) {
            int slotIndex = b - startIndex;
            ItemStack item = new ItemBuilder(shopCategories.get(b).getDisplayItem()).withName("&cSet to open " + shopCategories.get(b).getId())
                    .withAction((isDisplay ? "buildDisplay" : "") + "setOpenMenu" + shopCategories.get(b).getId()).addLore(this.getShopItem(player) != null && this.getShopItem(player).getButtonValue() != null && this.getShopItem(player).getButtonValue().equalsIgnoreCase(shopCategories.get(b).getId())
                            ? Arrays.asList("", "&fCurrent value: this", "") : null).toItem();
            inv.setItem(slots.get(slotIndex), item);
        }
        // set to page 1 -> page 2
        page++;

        ItemStack back = new ItemBuilder(Material.PRISMARINE_SHARD).withName("&cBack to Item Creator").withAction(isDisplay ? "display_back_display" : "back_item").toItem();
        // Example with 30 categories and maxPages 2: page 0 becomes 1, so next shows; page 1
        // becomes 2, so only previous shows.
        inv.setItem(6, maxPages > page ? build("next_page", "&cNext page", (isDisplay ? "display_build_" : "") + "next_category") : null);
        inv.setItem(4, page <= maxPages && page > 1 ? build("previous_page", "&cPrevious page", (isDisplay ? "display_build_" : "") + "previous_category") : null);
        materialPage.put(player.getUniqueId(), page);
        inv.setItem(8, back); // back button
        player.openInventory(inv);
    }

    /**
     * True when any player's working category has this id, ignoring case, so a caller can tell
     * that a category is already open in an editor.
     */
    public boolean hasEditors(String msg) {
        for (Map.Entry<UUID, ShopCategory> values : shopCategoryCreator.entrySet()) {
            if (values.getValue().getId().equalsIgnoreCase(msg)) return true;
        }
        return false;
    }

    /**
     * Search criteria menu. "selector" is the player-facing version: Message texts and actions
     * ending in "_getFrom", with the back button going to back_ishop.
     */
    public void loadSearchSelector(Player player, String type) {
        boolean s = type.equalsIgnoreCase("selector");
        inv = getBaseInventory(s ? Message.SEARCH_SELECTOR.getMsg() : "&a&lSearch item by...");
        ItemStack itemType = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYzdkYjJhZWNhNjFiNzYxNjg4OGI5MWZiZTIxNTUwMWM3MGZjNzJlZTgxNjVhYTk3MWMwMzEyMzgxZDQxYTc5NSJ9fX0=").withName(s ? Message.SEARCH_ITEM_TYPE.getMsg() : "&cSearch by ItemType").withAction("search_by_item_type" + (s ? "_getFrom" : "")).toItem();
        ItemStack ecoType = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNjdmOGQ4YzM5Zjk5MjFhNjRkN2I3NTVkZTMyMmU0NDFmZGVkNGI3NzVhNzY1N2UwYjMxOTZiNmZkYTg2MzY0NiJ9fX0=").withName(s ? Message.SEARCH_ECO_TYPE.getMsg() : "&cSearch by EcoType").withAction("search_by_eco_type" + (s ? "_getFrom" : "")).toItem();
        ItemStack material = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYjU0YTA5YzhlMzZjYzA5M2UzNzUzMjg3YTVjYWM0YjM3ZTU2NTRjYTUxOGM2NTgyYWI5OWNhYTk1MTM0NTk1ZSJ9fX0=").withName(s ? Message.SEARCH_MATERIAL_TYPE.getMsg() : "&cSearch by Material").withAction("search_by_material" + (s ? "_getFrom" : "")).toItem();
        ItemStack name = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMmFkOGEzYTNiMzZhZGQ1ZDk1NDFhOGVjOTcwOTk2ZmJkY2RlYTk0MTRjZDc1NGM1MGU0OGU1ZDM0ZjFiZjYwYSJ9fX0=").withName(s ? Message.SEARCH_NAME_TYPE.getMsg() : "&cSearch by Name/ID").withAction("search_by_name" + (s ? "_getFrom" : "")).toItem();
        ItemStack back = new ItemBuilder(Material.PRISMARINE_SHARD).withName(s ? Message.BACK.getMsg() : "&cBack").withAction(s ? "back_ishop" : "back_selector_category").toItem();

        inv.setItem(30, itemType);
        inv.setItem(31, ecoType);
        inv.setItem(33, material);
        inv.setItem(34, name);
        inv.setItem(8, back);
        player.openInventory(inv);
    }

    public void loadSearch(Player player, @Nullable ItemType itemType, @Nullable EcoType ecoType, @Nullable String material, @Nullable String id, int page, String type) {
        // Runs a search on one criterion, filled in by the non-null argument. player_selector
        // searches the player's shop view from ShopCategoriesStorage, limited to the category
        // stored for them when one is set. Other types search every category. Each hit gets
        // setShopCategoryId so result buttons can name "<category>%.%<name>". Results show 28 per
        // zero-based page.
        String criteria = "";
        List<ShopCategory.ShopItemWrapper> items = new ArrayList<>();
        // itemType search
        if (itemType != null) {
            // Each non-null criterion appends to the same list and sets the title label, so
            // passing several would merge results under the last label.
            criteria = "ItemType";
            if (type.equalsIgnoreCase("player_selector")) { // search the player's shop
                @Nullable String category;
                // A stored category limits the search to the category the player opened; with none
                // every category of their shop inventory is searched.
                if ((category = ShopCategoriesStorage.shopCategory.get(player.getUniqueId())) == null) {
                    infiniteShops.getShopCategoriesStorage().getShopInventory(player).getShopCategories().forEach(c -> {
                        if (c.getItems().isEmpty()) return;
                        c.getItems().forEach(i1 -> {
                            if (i1.getItemType() == null) return;
                            if (i1.getItemType().equals(itemType)) {
                                if (!i1.hasPermission(player)) return;
                                i1.setShopCategoryId(c.getId());
                                items.add(i1);
                            }
                        });
                    });
                } else {
                    infiniteShops.getShopCategoriesStorage().getShopInventory(player).getShopCategories().forEach(c -> {
                        if (!c.getId().equalsIgnoreCase(category)) return;
                        if (c.getItems().isEmpty()) return;
                        c.getItems().forEach(i1 -> {
                            // Enums compare safely with ==, which also treats a null ItemType as
                            // no match.
                            if (i1.getItemType() == itemType) {
                                if (!i1.hasPermission(player)) return;
                                i1.setShopCategoryId(c.getId());
                                items.add(i1);
                            }
                        });
                    });
                }
            } else {
                infiniteShops.getShopInventory().getShopCategories().forEach(c -> {
                    if (c.getItems().isEmpty()) return;
                    c.getItems().forEach(i1 -> {
                        if (i1.getItemType() == null) return;
                        if (i1.getItemType().equals(itemType)) {
                            i1.setShopCategoryId(c.getId());
                            items.add(i1);
                        }
                    });
                });
            }
            // With no hits the player is told so and sent back to the ItemType picker for the same
            // type.
            if (items.isEmpty()) {
                Message.sendMessage(player, Message.NO_RESULTS_FOUND);
                setItemType(player, type);
                return;
            }
        }
        // ecoType search
        if (ecoType != null) {
            criteria = "EcoType";
            if (type.equalsIgnoreCase("player_selector")) { // search the player's shop
                @Nullable String category;
                if ((category = ShopCategoriesStorage.shopCategory.get(player.getUniqueId())) == null) {
                    infiniteShops.getShopCategoriesStorage().getShopInventory(player).getShopCategories().forEach(c -> {
                        if (c.getItems().isEmpty()) return;
                        c.getItems().forEach(i1 -> {
                            if (i1.getPrices() == null) return;
                            if (i1.getPrices().getEcoType() == null) return;
                            if (i1.getPrices().getEcoType().equals(ecoType)) {
                                if (!i1.hasPermission(player)) return;
                                i1.setShopCategoryId(c.getId());
                                items.add(i1);
                            }
                        });
                    });
                } else {
                    infiniteShops.getShopCategoriesStorage().getShopInventory(player).getShopCategories().forEach(c -> {
                        if (!c.getId().equalsIgnoreCase(category)) return;
                        if (c.getItems().isEmpty()) return;
                        c.getItems().forEach(i1 -> {
                            if (i1.getPrices() == null) return;
                            if (i1.getPrices().getEcoType() == null) return;
                            if (i1.getPrices().getEcoType().equals(ecoType)) {
                                if (!i1.hasPermission(player)) return;
                                i1.setShopCategoryId(c.getId());
                                items.add(i1);
                            }
                        });
                    });
                }
            } else {
                infiniteShops.getShopInventory().getShopCategories().forEach(c -> {
                    if (c.getItems().isEmpty()) return;
                    c.getItems().forEach(i1 -> {
                        if (i1.getPrices() == null) return;
                        if (i1.getPrices().getEcoType() == null) return;
                        if (i1.getPrices().getEcoType().equals(ecoType)) {
                            i1.setShopCategoryId(c.getId());
                            items.add(i1);
                        }
                    });
                });
            }
            if (items.isEmpty()) {
                Message.sendMessage(player, Message.NO_RESULTS_FOUND);
                // The third argument only picks this setEcoType overload; the picker reopens for
                // the same type.
                setEcoType(player, type, "unique");
                return;
            }
        }
        // material search
        if (material != null) {
            Material m;
            try {
                // valueOf needs the exact upper-case enum name, so "diamond" is rejected with an
                // invalid-material message.
                m = Material.valueOf(material);
            } catch (IllegalArgumentException e) {
                Message.sendMessage(player, Message.INVALID_MATERIAL, "%material%;" + material);
                return;
            }

            criteria = "Material";
            if (type.equalsIgnoreCase("player_selector")) { // search the player's shop
                @Nullable String category;
                if ((category = ShopCategoriesStorage.shopCategory.get(player.getUniqueId())) == null) {
                    infiniteShops.getShopCategoriesStorage().getShopInventory(player).getShopCategories().forEach(c -> {
                        if (c.getItems().isEmpty()) return;
                        c.getItems().forEach(i1 -> {
                            // In the player search the item's type is preferred over the display
                            // item's. A substring match also counts, so searching DIAMOND finds
                            // DIAMOND_SWORD.
                            if (i1.getDisplayItem() == null && i1.getItemType() == null) return;

                            // display item and item not null
                            if (i1.getDisplayItem() != null && i1.getItem() != null) {
                                // Only hits from the item and ItemType searches check
                                // hasPermission; material and id hits in the player search do not.
                                if (i1.getItem().getType() == m || i1.getItem().getType().toString().contains(m.toString())) {
                                    i1.setShopCategoryId(c.getId());
                                    items.add(i1);
                                }
                                return;
                            }

                            // display item null
                            if (i1.getDisplayItem() == null && i1.getItem() != null) {
                                if (i1.getItem().getType() == m || i1.getItem().getType().toString().contains(m.toString())) {
                                    i1.setShopCategoryId(c.getId());
                                    items.add(i1);
                                }
                                return;
                            }

                            // display item not null
                            if (i1.getDisplayItem() != null) {
                                if (i1.getDisplayItem().getType() == m || i1.getDisplayItem().getType().toString().contains(m.toString())) {
                                    i1.setShopCategoryId(c.getId());
                                    items.add(i1);
                                }
                            }
                        });
                    });
                } else {
                    infiniteShops.getShopCategoriesStorage().getShopInventory(player).getShopCategories().forEach(c -> {
                        if (!c.getId().equalsIgnoreCase(category)) return;
                        if (c.getItems().isEmpty()) return;
                        c.getItems().forEach(i1 -> {
                            if (i1.getDisplayItem() == null && i1.getItemType() == null) return;

                            // display item and item not null
                            if (i1.getDisplayItem() != null && i1.getItem() != null) {
                                if (i1.getItem().getType() == m || i1.getItem().getType().toString().contains(m.toString())) {
                                    i1.setShopCategoryId(c.getId());
                                    items.add(i1);
                                }
                                return;
                            }

                            // display item null
                            if (i1.getDisplayItem() == null && i1.getItem() != null) {
                                if (i1.getItem().getType() == m || i1.getItem().getType().toString().contains(m.toString())) {
                                    i1.setShopCategoryId(c.getId());
                                    items.add(i1);
                                }
                                return;
                            }

                            // display item not null
                            if (i1.getDisplayItem() != null) {
                                if (i1.getDisplayItem().getType() == m || i1.getDisplayItem().getType().toString().contains(m.toString())) {
                                    i1.setShopCategoryId(c.getId());
                                    items.add(i1);
                                }
                            }
                        });
                    });
                }
            } else {
                infiniteShops.getShopInventory().getShopCategories().forEach(c -> {
                    if (c.getItems().isEmpty()) return;
                    c.getItems().forEach(i1 -> {
                        // The admin search needs an exact type match, checking the item first and
                        // then the display item.
                        if (i1.getItem() != null && i1.getItem().getType().equals(m)) {
                            i1.setShopCategoryId(c.getId());
                            items.add(i1);
                            return;
                        } else if (i1.getDisplayItem() != null && i1.getDisplayItem().getType().equals(m)) {
                            items.add(i1);
                            i1.setShopCategoryId(c.getId());
                            return;
                        }
                    });
                });
            }
            // On success the pending timeout is cancelled; with no results it stays so the player
            // can search again.
            if (items.isEmpty()) {
                Message.sendMessage(player, Message.NO_RESULTS_FOUND);
                return;
            } else removeTask(player);
        }
        // id search
        if (id != null) {
            criteria = "ID/Name";
            if (type.equalsIgnoreCase("player_selector")) { // search the player's shop
                @Nullable String category;
                if ((category = ShopCategoriesStorage.shopCategory.get(player.getUniqueId())) == null) {
                    infiniteShops.getShopCategoriesStorage().getShopInventory(player).getShopCategories().forEach(c -> {
                        if (c.getItems().isEmpty()) return;
                        c.getItems().forEach(i1 -> {
                            // Case-sensitive contains against the internal name, then the display
                            // name, then the item's meta name, then the getItemsAdder id; the
                            // first hit adds the item once.
                            if (i1.getName().contains(id)) {
                                i1.setShopCategoryId(c.getId());
                                items.add(i1);
                                return;
                            } else if (i1.getDisplayName() != null && i1.getDisplayName().contains(id)) {
                                i1.setShopCategoryId(c.getId());
                                items.add(i1);
                                return;
                            } else if (i1.getItem() != null && i1.getItem().hasItemMeta() && i1.getItem().getItemMeta() != null && i1.getItem().getItemMeta().hasDisplayName() && i1.getItem().getItemMeta().getDisplayName().contains(id)) {
                                i1.setShopCategoryId(c.getId());
                                items.add(i1);
                                return;
                            } else if (i1.getItemsAdder() != null && i1.getItemsAdder().contains(id)) {
                                i1.setShopCategoryId(c.getId());
                                items.add(i1);
                            }
                        });
                    });
                } else {
                    infiniteShops.getShopCategoriesStorage().getShopInventory(player).getShopCategories().forEach(c -> {
                        if (!c.getId().equalsIgnoreCase(category)) return;
                        if (c.getItems().isEmpty()) return;
                        c.getItems().forEach(i1 -> {
                            if (i1.getName().contains(id)) {
                                i1.setShopCategoryId(c.getId());
                                items.add(i1);
                                return;
                            } else if (i1.getDisplayName() != null && i1.getDisplayName().contains(id)) {
                                i1.setShopCategoryId(c.getId());
                                items.add(i1);
                                return;
                            } else if (i1.getItem() != null && i1.getItem().hasItemMeta() && i1.getItem().getItemMeta() != null && i1.getItem().getItemMeta().hasDisplayName() && i1.getItem().getItemMeta().getDisplayName().contains(id)) {
                                i1.setShopCategoryId(c.getId());
                                items.add(i1);
                                return;
                            } else if (i1.getItemsAdder() != null && i1.getItemsAdder().contains(id)) {
                                i1.setShopCategoryId(c.getId());
                                items.add(i1);
                            }
                        });
                    });
                }
            } else {
                infiniteShops.getShopInventory().getShopCategories().forEach(c -> {
                    if (c.getItems() == null) return;
                    c.getItems().forEach(i1 -> {
                        // Same id checks for the admin search, across all categories.
                        if (i1.getName().contains(id)) { // item name
                            i1.setShopCategoryId(c.getId());
                            items.add(i1);
                            return;
                        }
                        if (i1.getDisplayName() != null && i1.getDisplayName().contains(id)) { // display name
                            i1.setShopCategoryId(c.getId());
                            items.add(i1);
                            return;
                        }
                        if (i1.getItem() != null && i1.getItem().hasItemMeta() && i1.getItem().getItemMeta() != null && i1.getItem().getItemMeta().hasDisplayName() && i1.getItem().getItemMeta().getDisplayName().contains(id)) { // vanilla item and name
                            i1.setShopCategoryId(c.getId());
                            items.add(i1);
                            return;
                        }
                        if (i1.getItemsAdder() != null && i1.getItemsAdder().contains(id)) { // ItemsAdder id
                            i1.setShopCategoryId(c.getId());
                            items.add(i1);
                            return;
                        }
                    });
                });
            }
            if (items.isEmpty()) {
                Message.sendMessage(player, Message.NO_RESULTS_FOUND);
                return;
            } else removeTask(player);
        }

        List<Integer> slots = slots();
        // floor(n / 28) + 1 pages, as in the other lists.
        int maxPages = (int) (Math.floor((double) items.size() / slots.size()) + 1);
        boolean s = type.equalsIgnoreCase("player_selector");
        // The player-facing result view uses the shop inventory as holder, so clicks go through
        // the shop, not this editor.
        inv = s ? getBaseInventory(infiniteShops.getShopInventory(), Message.SEARCH_TITLE.getMsg().replace("%criteria%", criteria)) : getBaseInventory(ShopEditor.this, "&aSearch by " + criteria);
        int start = page * slots.size(); // calculate start of slots
        int end = Math.min(start + slots.size(), items.size()); // calculate end of slots

        for (int i = start; i < end; i++) {
            int slotIndex = i - start; // index relative to the current page
            if (slotIndex < slots.size()) {
                int slot = slots.get(slotIndex);
                String name = getName(items.get(i));
                // Parser.setLore builds the item as shoppers see it, so results look like the real
                // shop entries.
                ItemBuilder builder = new ItemBuilder(Parser.setLore(items.get(i), player, true))
                        .clone(Parser.setLore(items.get(i), player, true))
                        .withName(s ? name : "&cSet to " + name)
                        .withAction("selectItem" + items.get(i).getShopCategoryId() + "%.%" + items.get(i).getName());
                if (!s && getFrame(player) != null && infiniteShops.getNbtUtils().getItemShop(getFrame(player)) != null && infiniteShops.getNbtUtils().getItemShop(getFrame(player)).toString().equalsIgnoreCase(items.get(i).getShopCategoryId() + "%.%" + items.get(i).getName())) {
                    builder.withLore(Arrays.asList("", "&fCurrent value: this", ""));
                }
                ItemStack item = builder.toItem();
                // Player results get shop item and category NBT so a click can open the item like
                // a shop entry.
                if (s) {
                    infiniteShops.getNbtUtils().setShopItem(item, items.get(i).getName());
                    infiniteShops.getNbtUtils().setShopItemCategory(item, items.get(i).getShopCategoryId());
                }
                inv.setItem(slot, item);
            } else break;
        }

        page++;

        ItemStack back = new ItemBuilder(Material.PRISMARINE_SHARD).withName(s ? Message.BACK.getMsg() : "&cBack to Item Selector").withAction(s ? "back_ishop" : "back_selector_category").toItem();
        if (s) infiniteShops.getNbtUtils().setButtonAction(back, ButtonAction.PLAYER_COMMAND, "ishop");

        // Arrow actions encode every criterion joined by "%:%", and null criteria become the text
        // "null". Example for an EcoType search: "next%:%search%:%null%:%VAULT%:%null%:%null".
        inv.setItem(6, (maxPages > page ?
                build("next_page", "&cNext page", "next%:%search%:%" + itemType + "%:%" + ecoType + "%:%" + material + "%:%" + id + (s ? "%:%player_selector" : ""))
                : null));
        inv.setItem(4, (page - 1 <= maxPages) && page > 1 ?
                build("previous_page", "&cPrevious page", "previous%:%search%:%" + itemType + "%:%" + ecoType + "%:%" + material + "%:%" + id + (s ? "%:%player_selector" : ""))
                : null);

        // The one-based page is stored after the increment.
        materialPage.put(player.getUniqueId(), page);
        inv.setItem(8, back);
        player.openInventory(inv);
    }

    /**
     * Display name first, then the item's meta display name, else an empty string, which
     * loadItemCreator replaces with getType.
     */
    private String getName(ShopCategory.ShopItemWrapper shopItemWrapper) {
        String name = "";
        if (shopItemWrapper.getDisplayName() != null) {
            name = shopItemWrapper.getDisplayName();
        } else if (shopItemWrapper.getItem() != null) {
            name = (shopItemWrapper.getItem().hasItemMeta() &&
                    shopItemWrapper.getItem().getItemMeta() != null &&
                    shopItemWrapper.getItem().getItemMeta().hasDisplayName() ?
                    shopItemWrapper.getItem().getItemMeta().getDisplayName() :
                    "");
        } else name = "";
        return name;
    }

    /**
     * Editor for a player item-frame shop: item, location and prices, with configured lore filled
     * from the frame's NBT. A registered frame with a PlayerShopItemFrame and item stack is
     * required.
     */
    public void loadPlayerShopItemFrame(Player player) {
        NBTUtils nbtUtils = infiniteShops.getNbtUtils();
        ItemFrame frame = getFrame(player);
        PlayerShopItemFrame playerShopItemFrame = nbtUtils.getPlayerShopItemFrame(frame);
        assert playerShopItemFrame != null;

        inv = getBaseInventory(Message.PLAYER_SHOP_ITEM_FRAME_TITLE.getMsg());

        assert playerShopItemFrame.getItemStack() != null;
        // The item and location lists are edited in place with set on the lists getMessage
        // returned.
        List<String> itemLore = Message.MessageList.CURRENT_VALUE_ITEM.getMessage();
        List<String> locationLore = Message.MessageList.CURRENT_VALUE_LOCATION.getMessage();
        List<String> priceLore = Message.MessageList.CURRENT_VALUE_PRICE.getMessage();

        // item
        if (playerShopItemFrame.getItemStack() != null) {
            for (int i = 0; i < itemLore.size(); i++) {
                String s = itemLore.get(i);
                s = s.replace("%amount%", playerShopItemFrame.getItemStack().getAmount() + "").replace("%item%", playerShopItemFrame.getItemStack().getType().toString().toLowerCase().replaceAll("_", " "));
                itemLore.set(i, s);
            }
        }

        // location
        if (playerShopItemFrame.getLocation() != null) {
            Location l = playerShopItemFrame.getLocation();
            for (int i = 0; i < locationLore.size(); i++) {
                String s = locationLore.get(i);
                s = s.replace("%world%", l.getWorld().getName())
                        .replace("%x%", l.getBlockX() + "")
                        .replace("%y%", l.getBlockY() + "")
                        .replace("%z%", l.getBlockZ() + "");
                locationLore.set(i, s);
            }
        }

        // prices
        if (playerShopItemFrame.getPrices() != null) {
            List<String> newLore = new ArrayList<>();
            for (String s : priceLore) {
                // The EcoType placeholders are filled first, then the price placeholders.
                s = Parser.parseEcoType(playerShopItemFrame.getPrices().getEcoType(), s);
                if (s.contains("%sellPrice%")) {
                    // A line that mentions a missing price is dropped whole instead of showing an
                    // empty value.
                    if (playerShopItemFrame.getPrices().getSellPrice() == null) continue;
                    s = s.replace("%sellPrice%", String.valueOf(playerShopItemFrame.getPrices().getSellPrice()));
                }
                if (s.contains("%buyPrice%")) {
                    if (playerShopItemFrame.getPrices().getBuyPrice() == null) continue;
                    s = s.replace("%buyPrice%", String.valueOf(playerShopItemFrame.getPrices().getBuyPrice()));
                }
                newLore.add(s);
            }
            priceLore = newLore;
        }

        ItemStack item = new ItemBuilder(playerShopItemFrame.getItemStack()).withName(Message.CHANGE_ITEM.getMsg()).withAction("change_item").withLore(playerShopItemFrame.getItemStack() != null ? itemLore : null).toItem();
        ItemStack location = new ItemBuilder(Material.CHEST).withName(Message.SET_LOCATION.getMsg()).withAction("set_location").withLore(playerShopItemFrame.getLocation() != null ? locationLore : null).toItem();
        ItemStack prices = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNjdmOGQ4YzM5Zjk5MjFhNjRkN2I3NTVkZTMyMmU0NDFmZGVkNGI3NzVhNzY1N2UwYjMxOTZiNmZkYTg2MzY0NiJ9fX0=")
                .withAction("player_shop_item_frame_set_eco_type").withName(Message.SET_ECO_TYPE.getMsg()).withLore(playerShopItemFrame.getPrices() != null ? priceLore : null).toItem();

        inv.setItem(30, item);
        inv.setItem(32, location);
        inv.setItem(34, prices);

        player.openInventory(inv);
    }

    /**
     * Load gamble shop actions
     * @param player player to load gamble shop for
     */
    public void loadGambleInventorySettings(Player player){
        // The gamble shop is found in three steps: the sign GambleLoad has on record for the
        // player, the shop id read from that sign's NBT, then the shop itself.
        GambleShop gambleShop = infiniteShops.getManager(GambleLoad.class).getGambleShop
                (infiniteShops.getNbtUtils().getGambleShop
                        (infiniteShops.getManager(GambleLoad.class).getGambleSign(player)));

        inv = getBaseInventory("&a&lGamble Shop Editor");


        ItemStack items = new ItemBuilder(Material.PLAYER_HEAD)
                .asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNjkxYzdiZDA0MTZmNjhkNmU5YjU4NmU3ODE4Mjg2M2E0ZmQwNGY5MDI5YzgwNWY5MjFhMTdjNzAzZDUyZWRlMSJ9fX0=")
                .withAction("gamble_items").withName("&aGamble Shop Items")
                .withLore(Arrays.asList("", "&fCurrent size: " + gambleShop.getItems().size(),""))
                .toItem();

        ItemStack animations = new ItemBuilder(Material.PLAYER_HEAD)
                .asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvODVlNDlhNmY4MjAxNmExN2Y3NzFjNDNhNzA1M2I4NTNlN2E1ZjRlMWRiMzE3OTA2OGUzNzQ1ZjExYjg2NTZkMyJ9fX0=")
                .withAction("gamble_animations").withName("&aSet gamble animation")
                .withLore((gambleShop.getGambleShopAnimation() != null ? Arrays.asList(
                        "", "&fCurrent type: &a" + gambleShop.getGambleShopAnimation()
                        .getAnimationEffect().toString(), "&fCurrent animation id: &a" +
                        gambleShop.getGambleShopAnimation().getAnimationId(), "") : null))
                .toItem();

        ItemStack price = new ItemBuilder(Material.PLAYER_HEAD)
                .asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvM2NjZmU5NWQzMmEyMGI0ZGZlN2IyYTcyYmZjNWI3NWRkOGY4N2NmYmFlYWY3NWVmNmZkNGIxMmZiMWYxMTU2YiJ9fX0=")
                .withName("&aSet price")
                .withAction("gamble_set_price")
                .withLore((gambleShop.getBuyPrice() != 0) ? Arrays.asList("", "&fCurrent price: &a" + gambleShop.getBuyPrice(), "") : null)
                .toItem();

        ItemStack remove = new ItemBuilder(Material.PLAYER_HEAD)
                .asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYWZkMjQwMDAwMmFkOWZiYmJkMDA2Njk0MWViNWIxYTM4NGFiOWIwZTQ4YTE3OGVlOTZlNGQxMjlhNTIwODY1NCJ9fX0=")
                .withName("&cRemove gamble shop")
                .withAction("remove_gamble_shop")
                .toItem();

        inv.setItem(30, animations);
        inv.setItem(32, items);
        inv.setItem(34, price);
        inv.setItem(8, remove);

        player.openInventory(inv);
    }

    /**
     * Load gamble shop items
     * @param player to load items for
     * @param page current page
     */
    public void loadGambleItems(Player player, int page) {
        // Same lookup through the player's gamble sign as the settings menu.
        GambleShop gambleShop = infiniteShops.getManager(GambleLoad.class).getGambleShop
                (infiniteShops.getNbtUtils().getGambleShop
                        (infiniteShops.getManager(GambleLoad.class).getGambleSign(player)));

        assert gambleShop != null;
        List<GambleItem> items = gambleShop.getItems();
        List<Integer> slots = slots();

        inv = getBaseInventory("&a&lGamble shop items");
        // 1 + floor(n / 28) pages, so 28 rewards give 2 pages.
        int maxPages = (int) ( 1.0 + Math.floor(items.size() / (double) slots.size()));

        int start = page * slots.size();
        int end = Math.min(start + slots.size(), items.size());

        for (int i = start; i < end; i++) {
            int slotIndex = i - start;
            int slot = slots.get(slotIndex);
            // The action carries the reward's index in the shop's item list, so the index of later
            // rewards shifts when one is removed.
            ItemStack item = new ItemBuilder(items.get(i).getItemStack())
                    .withAction("gamble_edit_item_" + i)
                    .withLore(Arrays.asList(
                            "",
                            "&fActions: ",
                            " &f- &aLeft click &fto edit",
                            " &f- &cRight click &fto delete"
                    ))
                    .toItem();
            inv.setItem(slot, item);

        }

        // The one-based page is stored.
        page++;
        materialPage.put(player.getUniqueId(), page);

        ItemStack back = new ItemBuilder(Material.PRISMARINE_SHARD)
                .withName("&cBack")
                .withLore(Arrays.asList("", "&fClick to go back to &aGamble Editor", ""))
                .withAction("back_gamble")
                .toItem();

        ItemStack add = new ItemBuilder(Material.PLAYER_HEAD)
                .asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZGQ4YjcxNzNkODQxZjI1NjNlYzEwODg4OGIwZjc5NzkxN2VmYzE4YmUyNzg2MWYwYTY3NjFhYTNlZDkxY2UifX19")
                .withName("&aAdd items")
                .withAction("gamble_add_items")
                .toItem();

        ItemStack create = new ItemBuilder(Material.PLAYER_HEAD)
                .asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNTRjZGZiODhjZjhjMzY1NjMwNDI1NGU0ZDY3YTBhYjAyZjZkMjdjNzlmMWIxZTQwNGRjM2E3Y2U0ZWIyZGUwMCJ9fX0=")
                .withName("&aCreate item")
                .withAction("gamble_create_item")
                .toItem();

        inv.setItem(8, back);

        // The next arrow shows only while the one-based page is below maxPages. With 28 slots
        // and 60 items, maxPages is 3, so the arrow shows on zero-based pages 0 and 1 and is gone
        // on page 2.
        inv.setItem(6, maxPages > page ? build("next_page", "&cNext page", "gamble_items_next_page") : null);
        // Example: zero-based page 1 becomes 2, so the previous arrow shows; on page 0 it does
        // not.
        inv.setItem(4, page-1

                <= maxPages &&

                page>1 ? build("previous_page", "&cPrevious page", "gamble_items_previous_page") : null);

        inv.setItem(27, add);
        inv.setItem(36, create);

        player.openInventory(inv);
    }

    /**
     * Add new items into gamble shop
     * @param player Player to add items for
     */
    public void addGambleItems(Player player){
        // An empty menu for dropping rewards in; only back, clear and save are placed, leaving the
        // content area free.
        inv = getBaseInventory("&a&lGamble shop - add items");

        ItemStack back = new ItemBuilder(Material.PRISMARINE_SHARD)
                .withName("&cBack")
                .withAction("gamble_items")
                .toItem();

        inv.setItem(8, back);
        inv.setItem(7, build("delete", "&cClear", "gamble_clear_add_items", Arrays.asList("", "&fWill delete all items from current inventory","")));
        inv.setItem(6, build("save", "&aSave", "save_gamble_items", Arrays.asList("", "&fWill add all items to the gamble shop","")));
        player.openInventory(inv);
    }

    /**
     * Load gamble animation ids
     * @param player player to load animation ids for
     * @param gambleShopAnimation animation values
     * @param page current page
     */
    public void loadGambleShopAnimation(Player player, GambleShopAnimation gambleShopAnimation, int page){
        // With no animation or effect, falls back to the type picker. Otherwise it lists every
        // animation of the current effect, 28 per zero-based page, with the current one marked.
        // Textures cycle through eight slot-machine or eight minesweeper heads.
        if(gambleShopAnimation == null || gambleShopAnimation.getAnimationEffect() == null){
            loadGambleShopAnimationType(player, null);
            return;
        }
        materialPage.put(player.getUniqueId(), page);
        GambleShopType type = gambleShopAnimation.getAnimationEffect();

        ItemStack item = new ItemBuilder(infiniteShops.getManager(GambleLoad.class).getDisplay(type))
                .withName("&aChange gamble shop type")
                .withLore(Arrays.asList("", "&fCurrent value: &c" + type.toString().replace("_", " "),""))
                .withAction("gamble_shop_animation_set")
                .toItem();

        ItemStack noItems = new ItemBuilder(Material.PLAYER_HEAD)
                .asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvM2VkMWFiYTczZjYzOWY0YmM0MmJkNDgxOTZjNzE1MTk3YmUyNzEyYzNiOTYyYzk3ZWJmOWU5ZWQ4ZWZhMDI1In19fQ==")
                .withName("&cNo items to display")
                .withLore((type == GambleShopType.RANDOM ? Arrays.asList("", "&fRANDOM type doesn't support animations","&fGives a random reward to the buyer!","") : Arrays.asList("", "&fPlease check gamble folders", "&fThis shouldn't happen","")))
                .toItem();

        ItemStack back = new ItemBuilder(Material.PRISMARINE_SHARD)
                .withName("&aBack")
                .withLore(Arrays.asList("", "&fGo back to Gamble Settings", ""))
                .withAction("back_gamble")
                .toItem();


        List<String> slot_machines = Arrays.asList(
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYTYwZjkxMmEyZjYwMGMyNTRkZjY5NjBhOGMwZWFlY2NiZjE4OTQ3ZDhkYzZjYzRmMTM0MWMxMzFhNGY2OTJiMSJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMjI2ZDNiM2FmYTA1OGJiMWEyYTdkNjE0NWYzNThkMWY1NGY3MDUyOWU3ZTA5Yjc5YmU1NzIzY2E4MTZmNmZlZCJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZDg5YzliZjFkNWVkY2NkY2ZhZmZkN2ZhODk0ZmMxMzI0MGUzZDJjN2E4Y2E4ZTUzMDAzN2U0MTNmYjExZDVhZCJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvN2UyNDlhNDEwMDk0MTQ3NmRjYzcwNDY3NjBhNzY1ZWQ1N2JkZDY5N2ZmYzgyZjRlNWZjMTk5ZDdlOTExNDMwNiJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvOGM3Yjk1MDQ4MjhmYmE5YWRjMTljOGZkNzViNzFlYWJlYzUzMzVkZGM1MWFjZGExNGU1OWEyZWQyZjcwZTRmMSJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvODQ0ODJmNGNhNmU2YTQ2MjUwNzVkMTY2NDcxNjg5MGQ0MmZkY2EwNTdkNjQ5NDE5ZDRlZjg3Y2I4ZGE3NDM4ZSJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZTc0YjhjYzcwYzQyMWQ4MDMzMTYxMDUwNDA0ZGM5ZTNjNjZhNTM5NjZiNzFlN2FkMjEyNWY3MTFkNmM1OTYwZCJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZjdmNDNjMzMwOWZkZmRkZGFjNDNiMmQ4ZjIyYWI1N2QyYjJmNmYyMGMyOGExMzI2MDQyZTJiMDYxMTVhYjAwYyJ9fX0="
        );

        List<String> mines = Arrays.asList(
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYjg4ZmI2YjJiM2VmYTZhYjI5OWY5ZjRlN2Q4YzFhMWQ3MzM4NzUzYmRmOGZlZjgxMDc1ZjIxNTU5NDNiYzY5In19fQ==",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNmM5MmUzZjQ1YjQ5ZTQwNTY3MDIyNDg5MmY5M2ViYzg0ZmE3ZjhjOTZjMzZhYWIyNGE4ODU0ZjJjYmYwYjgifX19",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNzhkMjZjNDI5M2ZhYWQ3ZTBmZDFlOTFjNzFkYzU4YjRlYmMzOGM5MGRhYmFjOTE1NTU5NzY4ZDJkOWY0YWYifX19",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMmI2YTk3YmEyNzkzZmUxZmM4M2ZkMjYxZTZkZThhYzMyOTlmOWY2NDZmMzIyYmI4ZDQwNTU0YmFhZWNmZiJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvM2U0MjdhZGZmMzU2ZjA5NDVlYmJhMzkxY2EwZWVmNDY1YWUxNzQ2MWVhN2M1M2FkMTczZmJiNmM3ZjM2YTgifX19",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMjc5YTIzNzUzNjNiZTg5MTM4MWQ0MmM0NWIzNzc1NTNjMmI2ZTBmYmRjMTZkZWY1ZmJjNmIzMmVkNWNhZDdhNyJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNTk1YWNhNzJkY2NlMTI5ODQ3NTM5OGZiN2FkZmY4NDQ3YzlhNjcwZTZjZjY0ZGQzOTMzYmJjOTQ5MThlOTkifX19",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNDE5ZWYyNTQ2MDU2Zjk0OWI4NDMxY2RhMGQxMzg1ZmQzYmUyYjcxMWQ2YzQ1ZTQ0YmQ0OGNkZWE2OTBhN2RkIn19fQ=="
        );

        inv = getBaseInventory("&a&lSet gamble shop type id");
        // Slot 32 shows the no-items head for RANDOM or when GambleLoad has no animations for this
        // effect; otherwise it is explicitly cleared.
        inv.setItem(32, type == GambleShopType.RANDOM ? noItems : (infiniteShops.getManager(GambleLoad.class).getGambleAnimations(gambleShopAnimation.getAnimationEffect()) == null ? noItems : null));

        if(infiniteShops.getManager(GambleLoad.class).getGambleAnimations(gambleShopAnimation.getAnimationEffect()) != null){

            List<GambleShopAnimation> gambleAnimations = infiniteShops.getManager(GambleLoad.class).getGambleAnimations(gambleShopAnimation.getAnimationEffect());
            List<String> currList = (gambleShopAnimation.getAnimationEffect() == GambleShopType.SLOT_MACHINE ? slot_machines : mines);
            List<Integer> slots = slots();
            // Ceiling here: 28 animations give 1 page, 29 give 2.
            int maxPages = (int) Math.ceil(gambleAnimations.size() / (double) slots.size());
            int start = page * slots.size();
            int end = Math.min(start + slots.size(), gambleAnimations.size());
            int current = 0;
            for (int i = start; i < end; i++) {
                // The texture index wraps after eight, so ten animations on a page use textures 0
                // to 7 and then 0 and 1.
                if(current >= currList.size())current = 0;
                GambleShopAnimation animation = gambleAnimations.get(i);
                ItemStack itemStack = new ItemBuilder(Material.PLAYER_HEAD)
                        .asHead(currList.get(current))
                        .withName("&aSet to " + animation.getAnimationId())
                        .withLore((gambleShopAnimation.getAnimationId() != null && gambleShopAnimation.getAnimationId().equalsIgnoreCase(animation.getAnimationId()) ? Arrays.asList("", "&fCurrent value: &cthis","") : null))
                        .withAction("gamble-set-animation-"+animation.getAnimationId())
                        .toItem();

                inv.setItem(slots.get(i - start), itemStack);
                current++;
            }
            // page is zero-based, so next needs page + 1 below maxPages: with 30 animations and 2
            // pages, page 0 shows next and page 1 does not.
            inv.setItem(6, maxPages > page+1 ? build("next_page", "&aNext page", "gamble_set_animation_next_page") : null);
            inv.setItem(4, page-1

                    <= maxPages &&

                    page>0 ? build("previous_page", "&aPrevious page", "gamble_set_animation_previous_page") : null);

           page++;
            materialPage.put(player.getUniqueId(), page);
        }
        inv.setItem(8, back);
        inv.setItem(27, item);
        player.openInventory(inv);
    }

    /**
     * Three fixed choices, RANDOM, SLOT_MACHINE and MINESWEEPER, each using GambleLoad's display
     * item, with the current one marked.
     */
    public void loadGambleShopAnimationType(Player player, @Nullable GambleShopType gambleShopType) {
        inv = getBaseInventory("&a&lSet gamble shop type");

        ItemStack r = new ItemBuilder(infiniteShops.getManager(GambleLoad.class).getDisplay(GambleShopType.RANDOM)).withAction("gamble-shop-animation-set-RANDOM")
                .withLore(gambleShopType == GambleShopType.RANDOM ? Arrays.asList("", "&fCurrent value: &cthis", "") : null)
                .withName("&aSet to RANDOM").toItem();
        ItemStack s = new ItemBuilder(infiniteShops.getManager(GambleLoad.class).getDisplay(GambleShopType.SLOT_MACHINE)).withAction("gamble-shop-animation-set-SLOT_MACHINE")
                .withLore(gambleShopType == GambleShopType.SLOT_MACHINE ? Arrays.asList("", "&fCurrent value: &cthis", "") : null)
                .withName("&aSet to SLOT MACHINE").toItem();
        ItemStack m = new ItemBuilder(infiniteShops.getManager(GambleLoad.class).getDisplay(GambleShopType.MINESWEEPER)).withAction("gamble-shop-animation-set-MINESWEEPER")
                .withLore(gambleShopType == GambleShopType.MINESWEEPER ? Arrays.asList("", "&fCurrent value: &cthis", "") : null)
                .withName("&aSet to MINESWEEPER").toItem();

        inv.setItem(30, r);
        inv.setItem(32, s);
        inv.setItem(34, m);

        player.openInventory(inv);
    }

    /**
     * Every editor menu is 54 slots with this object as holder and a colour-formatted title; panes
     * are added before buttons so buttons can overwrite them.
     */
    public Inventory getBaseInventory(String name) {
        Inventory inventory = Bukkit.createInventory(this, 54, ColorUtils.format(name));

        setFillers(inventory);
        return inventory;
    }

    /**
     * Same base menu under another holder, as the player search result view uses with the shop
     * inventory.
     */
    public Inventory getBaseInventory(InventoryHolder handler, String name) {
        Inventory inventory = Bukkit.createInventory(handler, 54, ColorUtils.format(name));

        setFillers(inventory);
        return inventory;
    }

    private void setFillers(Inventory inv) {
        ItemStack p = new ItemBuilder(Material.BLACK_STAINED_GLASS_PANE).withName(" ").toItem();

        // Panes go on slot 1, all of row 1 (9 to 17) and column 1 of rows 2 to 5. That leaves 0
        // and 2 to 8 for top buttons, column 0 for side buttons and slots() for content.
        List<Integer> s = Arrays.asList(1, 9, 10, 11, 12, 13, 14, 15, 16, 17, 19, 28, 37, 46);
        for (int i : s) {
            inv.setItem(i, p);
        }
    }

    /**
     * Preview of a player item-frame item or a shulker's contents, laid out from
     * "player_item_frame.preview" settings. A configured filler layout is drawn first, then the
     * single item or the shulker contents at the listed slots. A shulker box item is tagged so
     * clicking it opens its contents.
     */
    public void openView(Player player, ItemStack item, @Nullable ItemStack[] contents) {
        Settings s = infiniteShops.getSettings();

        String p = "player_item_frame.preview.";

        int size;
        try {
            // A non-numeric size falls back to 45.
            size = Integer.parseInt(s.getConfigValue(p + "size", Integer.class).toString());
        } catch (NumberFormatException e) {
            size = 45;
        }

        // A size not a multiple of 9 is a row count, capped at 54: 4 gives 36 and 7 gives 54.
        if (size % 9 != 0)
            size = Math.min((size * 9), 54);

        inv = Bukkit.createInventory(this, size, ColorUtils.format(contents != null ? s.getConfigValue(p + "name_shulker", String.class).toString() : s.getConfigValue(p + "name", String.class).toString()));
        // Each character of each menu row maps to a material through replaces.<char>; spaces are
        // skipped.
        if (!s.getConfigValue(p + "menu", List.class).isEmpty()) {
            List<String> menu = (List<String>) s.getConfigValue(p + "menu", List.class);
            for (int i = 0; i < menu.size(); ++i) {
                for (int j = 0; j < menu.get(i).length(); ++j) {
                    char c = menu.get(i).charAt(j);
                    if (c != ' ') {
                        // Empty replacement values and names that valueOf rejects are skipped,
                        // leaving the slot empty.
                        if (!s.getConfigValue(p + "replaces." + c, String.class).toString().equalsIgnoreCase("")) {
                            Material m;
                            try {
                                m = Material.valueOf(s.getConfigValue(p + "replaces." + c, String.class).toString());
                            } catch (IllegalArgumentException e) {
                                continue;
                            }
                            ItemStack itemStack = new ItemStack(m);
                            ItemMeta meta = itemStack.getItemMeta();
                            if (meta != null) {
                                meta.setDisplayName(" ");

                                itemStack.setItemMeta(meta);
                            }
                            inv.setItem(i * 9 + j, itemStack);
                        }
                    }
                }
            }
        }

        // Any material whose name contains SHULKER_BOX gets the open-contents action.
        if (item.getType().toString().contains("SHULKER_BOX")) {
            infiniteShops.getNbtUtils().setShopEditorAction(item, "open_shulker_content_view");
        }

        // Without contents only the single item is shown, at the configured slot.
        if (contents == null)
            inv.setItem(s.getConfigValue(p + "single_item_slot", Integer.class), item);
        else {
            List<Object> slots = (List<Object>) s.getConfigValue(p + "shulker_preview", List.class);
            for (int i = 0; i < slots.size(); ++i) {
                Object o = slots.get(i);
                // contents[i] goes to the i-th listed slot. Non-integer entries and empty content
                // positions are skipped, but the index still advances.
                if (o instanceof Integer && contents[i] != null) {
                    Integer slot = (Integer) o;
                    inv.setItem(slot, contents[i]);
                }
            }
        }

        player.openInventory(inv);
    }

    /**
     * Player-facing list of gamble shops, 28 per zero-based page, named after their animation
     * type. The lore offers teleport or shows the location, depending on gamble_teleport. With no
     * shops only a message is sent.
     */
    public void openGambleView(Player player, int page) {

        YamlConfiguration yml = (YamlConfiguration) infiniteShops.getFileHandlers().getGambleFile().get();

        inv = getBaseInventory(yml.getString("gamble_shop.gamble_list_title", "&cPlease add title to gamble_list_title"));

        List<Integer> slots = slots();

        List<GambleShop> gambleShops = infiniteShops.getManager(GambleLoad.class).getGambleShops();

        // The menu built above is not opened when there are no shops.
        if (gambleShops.isEmpty()) {
            Message.sendMessage(player, Message.NO_GAMBLE_SHOPS);
            return;
        }

        int maxPages = (int) (Math.floor((double) gambleShops.size() / (double) slots.size()) + 1);

        int start = page * slots.size();
        int end = Math.min(start + slots.size(), gambleShops.size());

        // Any value other than "true", ignoring case, counts as false.
        boolean teleport = Boolean.parseBoolean(yml.getString("gamble_shop.gamble_teleport", "false"));

        for (int i = start; i < end; i++) {
            GambleShop gambleShop = gambleShops.get(i);
            String text = gambleShop.getGambleShopAnimation() != null && gambleShop.getGambleShopAnimation().getAnimationEffect() != null
                    ? gambleShop.getGambleShopAnimation().getAnimationEffect().toString() : "unset";
            // Only the first letter is upper case: "SLOT_MACHINE" gives "Slot_machine" and "unset"
            // gives "Unset".
            String formatted = text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();

            ItemStack item = new ItemBuilder(gambleShop.getDisplay() != null ? gambleShop.getDisplay() : new ItemStack(Material.PAPER)).withName("&a" + formatted).
                    withLore(teleport ? Message.MessageList.GAMBLE_SHOP_TELEPORT.getMessage() : Message.MessageList.GAMBLE_SHOP_WITHOUT_TELEPORT.getMessageReplaced("%location%", gambleShop.getId()))
                    .withAction("teleport%gamble%" + gambleShop.getId()).toItem();
            inv.setItem(slots.get(i - start), item);
        }

        // The one-based page is stored after the increment.
        ++page;
        materialPage.put(player.getUniqueId(), page);
        inv.setItem(6, maxPages > page ? build("next_page", Message.NEXT_PAGE.getMsg(), "gamble_teleport_next_page") : null);
        inv.setItem(4, (page - 1) <= maxPages && page > 1 ? build("previous_page", Message.PREVIOUS_PAGE.getMsg(), "gamble_teleport_previous_page") : null);

        player.openInventory(inv);
    }

    /**
     * Names of the category's items whose item material name, internal name or custom id contains
     * arg, matched case-sensitively; the result feeds loadItemRemover.
     */
    public List<String> checkItems(ShopCategory category, String arg) {
        List<String> items = new ArrayList<>();
        for (ShopCategory.ShopItemWrapper shopItemWrapper : category.getItems()) {
            if ((shopItemWrapper.getItem() != null && shopItemWrapper.getItem().getType().toString().contains(arg)) || shopItemWrapper.getName().contains(arg) || (settings.getItemId(shopItemWrapper.getItem())) != null && settings.getItemId(shopItemWrapper.getItem()).contains(arg)) {
                items.add(shopItemWrapper.getName());
            }
        }

        return items;
    }

    //ITEM REMOVER
    public void loadItemRemover(Player player, ShopCategory category, List<String> items, int page) {
        // Shows one page of the matched names given, 28 per zero-based page, each with an
        // immediate "remove%.%<category>%.%<name>" action.
        inv = getBaseInventory("&a&lChoose item to remove");

        List<Integer> slots = slots();

        // floor(n / 28) + 1 pages, the same formula as the other lists.
        int maxPages = (int) (Math.floor((double) items.size() / (double) slots.size()) + 1);

        int start = page * slots.size();
        int end = Math.min(start + slots.size(), items.size());

        for (int i = start; i < end; i++) {
            // Items are read by i, so the list passed in holds every match and each page shows its
            // own slice of it.
            ItemStack item = new ItemBuilder(category.getItem(items.get(i)).getDisplayItem().clone())
                    .withLore(Arrays.asList("", "&cClick here to remove this item!", "&c&oThis action can't be undone, no confirmation required!", ""))
                    .withAction("remove%.%" + category.getId() + "%.%" + items.get(i)).toItem();
            inv.setItem(slots.get(i - start), item);
        }

        ++page;
        materialPage.put(player.getUniqueId(), page);

        // The full match list travels inside the arrow actions: List.toString gives "[a, b]",
        // trimmed here to "a, b", so the next page can rebuild the list.
        String replace = items.toString().replace("[", "").replace("]", "");

        //categoryId and items
        inv.setItem(6, (maxPages > page) ? build("next_page", "&cNext page", "next_remove_item%.%" + category.getId() + "%.%" + replace) : null);
        inv.setItem(4, (page - 1) <= maxPages && page > 1 ? build("previous_page", "&cPrevious page", "previous_remove_item%.%" + category.getId() + "%.%" + replace) : null);

        player.openInventory(inv);
    }

    public void addChoosenItem(Player player, ShopCategory.ShopItemWrapper itemWrapper) {
        choosenItem.put(player.getUniqueId(), itemWrapper);
    }

    public ShopCategory.ShopItemWrapper getChoosenItem(Player player) {
        return choosenItem.getOrDefault(player.getUniqueId(), null);
    }

    public void removeChoosen(Player player) {
        choosenItem.remove(player.getUniqueId());
    }

    /**
     * Layout editor sized to the working category. Fillers and buttons are drawn with their own
     * display item, other items as a fixed "Item here" head, and every free slot gets a plus head.
     * Fillers, buttons and the plus share one action, and the lore depends on whether a filler or
     * button has been chosen.
     */
    public void openCategoryDisplayEditor(Player player) {
        ShopCategory category = shopCategoryCreator.get(player.getUniqueId());
        assert category != null;

        assert category.getSize() != null;
        // getSize is the category's slot count and must be a valid chest size for createInventory.
        inv = Bukkit.createInventory(this, category.getSize(), ColorUtils.format("&aDisplay for " + category.getName()));

        ShopCategory.ShopItemWrapper itemWrapper = getChoosenItem(player);

        boolean hasAnyChoose = itemWrapper != null;
        // Without a choice the lore invites picking one; with a choice it lists set, change and
        // remove clicks for it.
        List<String> array = !hasAnyChoose ?
                Arrays.asList("", "&fClick here to choose a filler or button!", "") : Arrays.asList("",
                "&fCurrent selection: &c" + itemWrapper.getName(),
                "&f - &aLeft click: &fSet " + (itemWrapper.getItemType() == ItemType.FILLER ? "filler" : "button") + " here",
                "&f - &aRight click: &fChoose another filler/button",
                "&f - &aLeft click + shift: &fRemove this filler from this slot");

        ItemStack plus = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNzQzOGQwOGJkMDQwNWMwNWY0N2VhODZkNjY2NDM0MzRmZGQyZThjNDZmZjFlNmY4ODJiYjliZjg5MWM3ZDNhNSJ9fX0=")
                .withName(" ").withLore(array).withAction("edit_category_display").toItem();


        ItemStack item = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYWZkMjQwMDAwMmFkOWZiYmJkMDA2Njk0MWViNWIxYTM4NGFiOWIwZTQ4YTE3OGVlOTZlNGQxMjlhNTIwODY1NCJ9fX0=")
                .withName("&cItem here").withLore(Arrays.asList("", "&fTo change this item slot, go to edit item -> slots", "")).toItem();

        for (ShopCategory.ShopItemWrapper wrapper : category.getItems()) {
            if (wrapper.getItemType() == ItemType.FILLER || wrapper.getItemType() == ItemType.BUTTON) {
                // The button is built before the slot check, so items without a slot are simply
                // skipped.
                ItemStack i = new ItemBuilder(wrapper.getDisplayItem().clone()).withLore(array).withAction("edit_category_display").toItem();
                if (wrapper.getSlot() == null)
                    continue;

                if (wrapper.getSlot() instanceof List)
                    ((List<?>) wrapper.getSlot()).forEach(j -> inv.setItem(((Integer) j), i));
                else
                    inv.setItem((Integer) wrapper.getSlot(), i);
                continue;
            }
            //ITEM HERE
            if (wrapper.getSlot() == null)
                continue;

            if (wrapper.getSlot() instanceof List)
                ((List<?>) wrapper.getSlot()).forEach(j -> inv.setItem((Integer) j, item));
            else
                inv.setItem((Integer) wrapper.getSlot(), item);
        }
        // Only slots nothing claimed get the plus head.
        for (int i = 0; i < inv.getSize(); ++i) {
            if (inv.getItem(i) == null || inv.getItem(i).getType() == Material.AIR)
                inv.setItem(i, plus);
        }

        player.openInventory(inv);
    }

    /**
     * Lists the working category's fillers and buttons, 28 per zero-based page. Each has a
     * "choose*_*display*_*<name>" action and a create button; the stored page is one-based.
     */
    public void openCategoryDisplayEditorChoose(Player player, int page) {
        inv = getBaseInventory("&a&lChoose or create");
        ShopCategory category = getFromCreator(player);

        List<Integer> slots = slots();

        List<ShopCategory.ShopItemWrapper> items = new ArrayList<>();

        // Only layout pieces are offered, since regular items are placed through their own slot
        // setting.
        for (ShopCategory.ShopItemWrapper wrapper : category.getItems()) {
            if (wrapper.getItemType() == ItemType.FILLER || wrapper.getItemType() == ItemType.BUTTON)
                items.add(wrapper);
        }

        int maxPages = (int) (Math.floor((double) items.size() / (double) slots.size()) + 1);

        int start = page * slots.size();
        int end = Math.min(start + slots.size(), items.size());

        for (int i = start; i < end; i++) {
            // Like the remover, this indexes the filtered list by i, since it holds every filler
            // and button of the category.
            ItemStack item = new ItemBuilder(items.get(i).getDisplayItem().clone()).withAction("choose*_*display*_*" + items.get(i).getName())
                    .withLore(Arrays.asList("", "&a&o* Left click:&f Choose this item to be set", "&a&o* Right click:&f Edit this item", ""))
                    .toItem();

            inv.setItem(slots.get(i - start), item);
        }

        ++page;
        materialPage.put(player.getUniqueId(), page);

        ItemStack create = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYzYwYjZhODZlODZhZjEyZ" +
                "DQ2OGU0MDMxYWViYTFiMzIzMzUxMmUxZGMwODVkMmE3ZmQxMWRlNTJmYjIyIn19fQ==")
                .withAction("create_display_item").withName("&aCreate new filler/button").toItem();
        inv.setItem(27, create);

        inv.setItem(8, new ItemBuilder(Material.PRISMARINE_SHARD).withName("&cGo back").withAction("category_display").toItem());

        inv.setItem(6, (maxPages > page) ? build("next_page", "&cNext page", "edit_category_display_next") : null);
        inv.setItem(4, (page - 1) <= maxPages && page > 1 ? build("previous_page", "&cPrevious page", "edit_category_display_previous") : null);

        player.openInventory(inv);
    }
}
