package me.pm2.infiniteshops.shops.editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.UUID;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Settings;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.utils.enchant.EnchantParser;
import org.bukkit.Material;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.Nullable;

/**
 * Acts as the holder of the editor inventories, so a click handler can recognise an editor view by
 * its holder. Per-player editing state is kept in maps keyed by player UUID.
 */
public class ShopEditor implements InventoryHolder {

    /**
     * Pairs a scheduled task with the action it belongs to.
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
    private Inventory inv;
    private final InfiniteShops infiniteShops;
    private final Map<UUID, Inventory> playerEditor;
    private final Map<UUID, ActionWrapper> tasks;
    private final Map<UUID, ShopCategory> shopCategoryCreator;
    private final Map<UUID, ShopCategory> originalCategory;
    private final Map<UUID, Integer> materialPage;
    private final List<ItemStack> validMaterials;
    private final Map<UUID, String> searchMaterials;
    private final Map<UUID, ShopCategory.ShopItemWrapper> shopItem;
    private final Map<UUID, String> searchAction;
    private final Map<UUID, ItemStack> itemCursor;
    private final Map<UUID, Queue<ShopCategory.ShopItemWrapper>> itemStackWrapper;
    private final Map<UUID, ItemFrame> frames;
    private final Map<UUID, ShopCategory.ShopItemWrapper> choosenItem;
    private final HashSet<UUID> selector;
    private final ItemStack frame;
    private final Settings settings;
    private final Map<String, String> heads;

    /**
     * Static and shared by every ShopEditor. The constructor replaces it with a new list, so
     * creating another ShopEditor drops all recorded changes of all players.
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
        this.frame = new ItemBuilder(Material.ITEM_FRAME).withName("&cItemFrame shop creator")
            .withEnchant(EnchantParser.getEnchant("AQUA_AFFINITY"), 1).withHiddenAttribute().isSpecial().toItem();
        settings = infiniteShops.getSettings();
        heads = new HashMap<>();
        // Must run before any addChanges or getPlayerMenuEditor call, because the static methods
        // iterate this list and would fail on null before the first instance exists.
        changes = new ArrayList<>();
        loadValidMaterials();
        loadHeads();
    }

    /**
     * Maps a button type to the texture value handed to ItemBuilder.asHead. build() looks up these
     * keys, so a key used there must exist here.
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
     * The type must be a key loaded by loadHeads; an unknown key hands null to asHead.
     */
    public ItemStack build(String type, String display_name, @Nullable String action, @Nullable List<String> lore) {
        return new ItemBuilder(Material.PLAYER_HEAD).asHead(heads.get(type)).withName(display_name).withAction(action).withLore(lore).toItem();
    }

    public ItemStack build(String type, String display_name, @Nullable String action) {
        return build(type, display_name, action, null);
    }

    /**
     * Removes all recorded changes of the player.
     */
    public void removeChanges(Player player) {
        // Removes only the entry found for this player. When none is found the list is left
        // unchanged.
        changes.remove(getPlayerMenuEditor(player));
    }

    /**
     * Creates the player's change entry on first use, so callers never need to register a player
     * beforehand.
     */
    public static void addChanges(Player player, FillerEditor shopChanges) {
        PlayerMenuEditor playerChanges;
        boolean isNull = getPlayerMenuEditor(player) == null;
        if (isNull) {
            playerChanges = new PlayerMenuEditor(player);
            changes.add(playerChanges);
        } else {
            playerChanges = getPlayerMenuEditor(player);
        }
        handleFillerEditor(playerChanges, shopChanges);
    }

    /**
     * Does nothing unless an editor inventory was stored for this player. Slot 6 is rebuilt on
     * every open so the undo button's lore lists the player's current changes, not the ones from
     * when the inventory was made.
     */
    public void openFromEditor(Player player) {
        if (playerEditor.containsKey(player.getUniqueId())) {
            Inventory inventory = playerEditor.get(player.getUniqueId());
            ItemStack undo = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZX"
                + "h0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNWQ5YzkzZjhiOWYyZjhmOTFhYTQzNzc1NTFjMjczODAwMmE3ODgxNmQ2MTJmMzlm"
                + "MTQyZmM5MWEzZDcxM2FkIn19fQ==").withName("&cUndo all changes").withAction("undo_category").withLore(getForUndoChanges(player)).toItem();
            inventory.setItem(6, undo);
            player.openInventory(playerEditor.get(player.getUniqueId()));
        }
    }

    /**
     * A null player stores the changes in the entry that has no player.
     */
    public static void addChanges(@Nullable Player player, CategoryEditor shopChanges) {
        PlayerMenuEditor playerChanges;
        boolean isNull = getPlayerMenuEditor(player) == null;
        if (isNull) {
            playerChanges = new PlayerMenuEditor(player);
            changes.add(playerChanges);
        } else {
            playerChanges = getPlayerMenuEditor(player);
        }
        handleCategoryEditor(playerChanges, shopChanges);
    }

    /**
     * Gets the playerMenuEditor that correspond to the player given.
     * @param player the player
     * @return the playerMenuEditor
     */
    @Nullable
    public static PlayerMenuEditor getPlayerMenuEditor(@Nullable Player player) {
        // Returns the first match. A null player matches only an entry whose player is null. A
        // non-null player is compared by UUID, so a reconnected player with a new Player object
        // still finds their entry.
        for (PlayerMenuEditor playerMenuEditor : changes) {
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

    /**
     * Keeps at most one meaningful record per slot. ADD replaces an earlier REMOVE. DEFAULT is
     * ignored once the slot has an ADD or REMOVE. REMOVE discards earlier ADD and DEFAULT records
     * and is always appended.
     */
    private static void handleFillerEditor(PlayerMenuEditor playerChanges, FillerEditor incoming) {
        PlayerMenuEditor.Actions action = incoming.getAction();
        if (action == PlayerMenuEditor.Actions.ADD) {
            /* Remove previous remove actions */
            playerChanges.getFillerChanges().removeIf(f -> f.getSlot() == incoming.getSlot() && f.getAction() == PlayerMenuEditor.Actions.REMOVE);

            // No duplicate items
            boolean exists = playerChanges.getFillerChanges().stream().anyMatch(f -> f.getSlot() == incoming.getSlot()
                && f.getAction() == PlayerMenuEditor.Actions.ADD &&
                f.getMaterial().equals(incoming.getMaterial()));

            // Duplicates are judged by slot, ADD action and material together. An ADD of a
            // different material in the same slot is still recorded alongside the first.
            if (!exists) playerChanges.addChanges(incoming);
        } else if (action == PlayerMenuEditor.Actions.DEFAULT) {
            boolean exists = playerChanges.getFillerChanges().stream().anyMatch(f -> f.getSlot() == incoming.getSlot()
                && (f.getAction() == PlayerMenuEditor.Actions.ADD || f.getAction() == PlayerMenuEditor.Actions.REMOVE));

            if (!exists) playerChanges.addChanges(incoming);
        } else if (action == PlayerMenuEditor.Actions.REMOVE) {

            /* Remove previous add and default actions for this slot */
            playerChanges.getFillerChanges().removeIf(f -> f.getSlot() == incoming.getSlot() && (f.getAction() == PlayerMenuEditor.Actions.ADD || f.getAction() == PlayerMenuEditor.Actions.DEFAULT));

            playerChanges.addChanges(incoming);
        }
    }

    /**
     * Slots may be a single Integer or a List. An Integer matches a List that contains it, for
     * example 3 and [1, 3] match. Two lists match only if they are equal in order and content, so
     * [1, 3] and [3, 1] do not. Any other type combination never matches.
     */
    private static boolean sameSlot(Object slot1, Object slot2) {
        if (slot1 instanceof Integer && slot2 instanceof Integer) {
            Integer slotInt1 = (Integer) slot1;
            Integer slotInt2 = (Integer) slot2;
            return slotInt1.equals(slotInt2);
        } else if (slot1 instanceof List && slot2 instanceof Integer) {
            List<?> slotList1 = (List<?>) slot1;
            Integer slotInt2 = (Integer) slot2;
            return slotList1.contains(slotInt2);
        } else if (slot1 instanceof Integer && slot2 instanceof List) {
            Integer slotInt1 = (Integer) slot1;
            List<?> slotList2 = (List<?>) slot2;
            return slotList2.contains(slotInt1);
        } else if (slot1 instanceof List && slot2 instanceof List) {
            List<?> slotList1 = (List<?>) slot1;
            List<?> slotList2 = (List<?>) slot2;
            return slotList1.equals(slotList2);
        }
        return false;
    }

    /**
     * Category ids are compared without case. The removals in ADD and REMOVE match on id alone,
     * but the duplicate check for ADD also needs a matching slot. The DEFAULT check looks only at
     * the slot, so an ADD or REMOVE of any category in that slot blocks a DEFAULT.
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

            // An ADD for the same id in a non-matching slot is recorded as a separate entry.
            if (!exists) playerChanges.addChanges(incoming);
        } else if (action == PlayerMenuEditor.Actions.DEFAULT) {

            // If contains add or remove do nothing.
            boolean exists = playerChanges.getCategoryChanges().stream().anyMatch(f -> sameSlot(f.getSlot(), incoming.getSlot())
                && (f.getAction() == PlayerMenuEditor.Actions.ADD
                || f.getAction() == PlayerMenuEditor.Actions.REMOVE));

            if (!exists) playerChanges.addChanges(incoming);
        } else if (action == PlayerMenuEditor.Actions.REMOVE) {

            /* Remove previous actions */
            playerChanges.getCategoryChanges().removeIf(f -> f.getCategoryId().equalsIgnoreCase(incoming.getCategoryId())
                && (f.getAction() == PlayerMenuEditor.Actions.ADD
                || f.getAction() == PlayerMenuEditor.Actions.DEFAULT));
            /* Ensure we don't duplicate actions */
            boolean exists = playerChanges.getCategoryChanges().stream().anyMatch(f -> f.getCategoryId().equalsIgnoreCase(incoming.getCategoryId()) &&
                f.getAction() == PlayerMenuEditor.Actions.REMOVE);
            // Unlike the filler case, a second REMOVE for the same category is not appended.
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
        // Returns a copy, so callers may change the list without touching the recorded changes.
        if (getChanges(player, true) == null) return null;
        List<CategoryEditor> shopEditorChanges = new ArrayList<>(Objects.requireNonNull(getPlayerMenuEditor(player)).getCategoryChanges());
        // An empty list is reported as null, so callers only need a null check to know there is
        // nothing to show.
        if (shopEditorChanges.isEmpty()) return null;
        return shopEditorChanges;
    }

    /**
     * True when any recorded category change has this id, ignoring case and whatever the action
     * is.
     */
    private boolean containsChange(Player player, String category) {
        @Nullable List<CategoryEditor> categoryEditor = getCategoryChanges(player);
        if (categoryEditor == null) return false;
        for (CategoryEditor cat : categoryEditor) {
            if (cat.getCategoryId().equalsIgnoreCase(category)) return true;
        }
        return false;
    }

    @Nullable
    public List<FillerEditor> getFillerChanges(Player player) {
        // Same contract as getCategoryChanges: a copied list, or null when the player has no entry
        // or no filler changes.
        if (getPlayerMenuEditor(player) == null) return null;
        List<FillerEditor> fillerChanges = new ArrayList<>(Objects.requireNonNull(getPlayerMenuEditor(player)).getFillerChanges());
        if (fillerChanges.isEmpty()) return null;
        return fillerChanges;
    }
}
