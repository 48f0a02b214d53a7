package me.pm2.infiniteshops.shops.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class ShopEditor implements InventoryHolder {
    private Inventory inv;
    private final InfiniteShops infiniteShops;
    private final Map<UUID, Inventory> playerEditor;
    private final Map<UUID, ShopCategory> shopCategoryCreator;
    private final Map<UUID, ShopCategory> originalCategory;

    private final Map<UUID, String> searchMaterials;
    private static List<PlayerMenuEditor> changes;

    public void openFillerEditor(Player player) {
        // A configured size that is not a multiple of 9 is read as a row count and multiplied by
        // 9, so 6 becomes 54 slots while 54 stays 54. A value such as 10 yields 90, which is
        // beyond a chest's 54-slot limit.
        int size = ((int) infiniteShops.getSettings().getConfigValue("inventory.size", Integer.class) % 9) != 0 ? (int) infiniteShops.getSettings().getConfigValue("inventory.size", Integer.class) * 9 : (int) infiniteShops.getSettings().getConfigValue("inventory.size", Integer.class);
        inv = Bukkit.createInventory(this, size, ColorUtils.format("&aEdit fillers"));
        @Nullable List<FillerEditor> changedFillers = getFillerChanges(player);
        ItemStack categoryPresent = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNDQ2NjRlZGVhNzAxOTMzMjZhYTMxZjhmNTBmODBjMjkzN2I1YThmMDczNThhNWIwODQ5ZGRmNWI1YjJjOGMzNiJ9fX0=").withName(" ").withLore(Arrays.asList("", "&fCurrently there is a category set on this slot", "&fIn order to set the filler here, you need to", "&fremove the category first!", "")).toItem();

        if (changedFillers != null) {
            for (FillerEditor fillerEditor : changedFillers) {
                int slot = fillerEditor.getSlot();
                // Every filler is checked against the player's pending category changes, so
                // getPlayerMenuEditor must return an editor here; requireNonNull throws if the
                // player has none.
                boolean hasCategory = hasCategoryAtSlot(slot, Objects.requireNonNull(getPlayerMenuEditor(player)).getCategoryChanges());
                // A slot whose category is not marked REMOVE wins over a filler, so the filler is
                // drawn only on a slot that is free of categories and is not itself being removed.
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
        // The second pass fills each slot left empty by the filler pass with the "set filler"
        // button, and puts the warning head on any slot that holds a live category, including one
        // that already shows a filler.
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

    public void openSetFiller(Player player, @Nullable Material material) {
        inv = getBaseInventory("&a&lSet&7&l/&c&lRemove &ffiller");

        ItemStack importItem = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZDE3ZTRhYWYyYmIyNGM1ODc1NGQxOTM1MzRlZmVhMzYwZTJmZTBlYjRhYjUyYTc3ZDM2NThhNGY0OWVhOGM0YSJ9fX0=")
                .withName("&aImport new filler material").withAction("edit_main_menu_import_new_filler:" + getActionWrapper(player).action.split(":")[1]).toItem();

        ItemStack removeFiller = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYzkzMTYxOGRlZTdkNGVjZGE5MWIxZDlmZDI3NDE1MzdjNmVkMjFlYTI2ZjcyYWEzZDk0MWUzOTE4NTM5MSJ9fX0=")
                .withName("&aDelete current filler").withAction("delete_current_filler").toItem();

        ItemStack x = build("delete", "&cCan't add new fillers", null, Arrays.asList("", "&fYou can't import new materials for fillers", ""));

        ItemStack back = new ItemBuilder(Material.PRISMARINE_SHARD).withName("&cBack").withAction("edit_main_menu_filler_back").withLore(Arrays.asList("", "&fCancel current filler edit and", "&fgo back to filler setup", "")).toItem();

        List<Integer> slots = slots();
        Set<Material> materials = new HashSet<>();
        @Nullable
        List<FillerEditor> fillerEditors = getFillerChanges(player);
        if (fillerEditors != null) {
            for (FillerEditor fE : fillerEditors) {
                // Fillers marked REMOVE leave no material on offer; the set removes duplicates, so
                // a material used on many slots appears once.
                if (fE.getAction() != PlayerMenuEditor.Actions.REMOVE) materials.add(fE.getMaterial());
            }
        }

        // A freshly imported material is offered alongside the existing ones, even when no filler
        // uses it yet.
        if (material != null) {
            materials.add(material);
        }

        // The set is copied to a list on every pass and a HashSet keeps no fixed order, so which
        // material lands in which slot is not stable between openings; only the first slots.size()
        // materials are shown.
        for (int i = 0; i < Math.min(materials.size(), slots.size()); i++) {
            ItemStack itm = new ItemBuilder((Material) new ArrayList(materials).get(i)).withName("&aClick to set").withAction("edit_main_menu_filler_set_to:" + new ArrayList<>(materials).get(i)).toItem();
            inv.setItem(slots.get(i), itm);
        }
        inv.setItem(8, back);
        // The import button is offered only while a free slot remains for another material; once
        // the materials fill every slot, the "can't add" item takes its place.
        inv.setItem(7, (materials.size() < slots.size()) ? importItem : x);
        inv.setItem(6, removeFiller);
        player.openInventory(inv);

    }

    /**
     * The list must not be null. With assertions disabled a null list fails at the loop instead of
     * at the assert.
     */
    private boolean hasCategoryAtSlot(int slot, @Nullable List<CategoryEditor> changes) {
        assert changes != null;
        for (CategoryEditor ce : changes) {
            if (ce.getSlot() == slot && ce.getAction() != PlayerMenuEditor.Actions.REMOVE) return true;
        }
        return false;
    }

    /**
     * A DEFAULT entry matches the category id without regard to case. A null change list makes
     * requireNonNull throw, unlike forRemoval, which returns false.
     */
    private boolean isDefault(Player player, String shopCategory) {
        for (CategoryEditor e : Objects.requireNonNull(getCategoryChanges(player))) {
            if (e.getCategoryId().equalsIgnoreCase(shopCategory) && e.getAction() == PlayerMenuEditor.Actions.DEFAULT)
                return true;
        }
        return false;
    }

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
     * A DEFAULT category always counts as present; any other category counts only if it has a
     * change that is not a pending REMOVE.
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
     * The "selector" type, matched without regard to case, opens the player-facing picker that
     * hides empty categories; any other type opens the editor that lists them all.
     */
    public void loadCategoryEditor(Player player, int page, String type) {
        boolean b = type.equalsIgnoreCase("selector");
        String backAction = b ? "back_selector" : "back_editor";
        String backName = b ? "&cClose" : "&cBack";
        String nextAction = b ? "next_selector" : "next_editor";
        String previousAction = b ? "previous_selector" : "previous_editor";
        String categoryAction = b ? "opencategory" : "editcategory";

        List<ShopCategory> categoriesList = new ArrayList<>();
        if (type.equalsIgnoreCase("selector")) {
            infiniteShops.getShopInventory().getShopCategories().forEach(c -> {
                if (c.getItems().isEmpty()) return;
                categoriesList.add(c);
            });
        } else {
            categoriesList.addAll(infiniteShops.getShopInventory().getShopCategories());
        }
        // Sorting by id keeps page contents stable between openings, because the page is only an
        // offset into this list.
        categoriesList.sort(Comparator.comparing(ShopCategory::getId));

        List<Integer> slots = slots();
        // Pages are counted as floor(count / slots) + 1, so an exact multiple gets one extra empty
        // page. For example, 28 categories with 28 slots gives 2 pages, the second of them blank.
        int maxPages = (int) (Math.floor(((double) categoriesList.size() / (double) slots.size()) + 1));

        inv = getBaseInventory(type.equalsIgnoreCase("selector") ? "&a&lSELECT CATEGORY" : "&a&lEDIT CATEGORY");
        ItemStack back = new ItemBuilder(Material.PRISMARINE_SHARD).withName(backName).withAction(backAction).toItem();

        // The page passed in is zero-based. For example, page 1 with 28 slots shows list indices
        // 28 to 55.
        int start = page * slots.size();
        int end = Math.min(start + slots.size(), categoriesList.size());
        for (int i = start; i < end; i++) {
            // The category id is added straight onto the action prefix with no separator, so the
            // click handler has to strip "opencategory" or "editcategory" to get the id back.
            ItemStack item = new ItemBuilder(categoriesList.get(i).getDisplayItem()).withAction(categoryAction + categoriesList.get(i).getId()).toItem();
            inv.setItem(slots.get(i - start), item);
        }
        if (type.equalsIgnoreCase("selector")) {
            ItemStack search = new ItemBuilder(oak()).withName("&cSearch Item").withAction("search_item_selector").toItem();
            ItemStack create = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYzYwYjZhODZlODZhZjEyZDQ2OGU0MDMxYWViYTFiMzIzMzUxMmUxZGMwODVkMmE3ZmQxMWRlNTJmYjIyIn19fQ==")
                    .withAction("create_item_selector").withName("&cCreate New Item").withLore(Arrays.asList("", "&f&o* This item won't belong in a category", "")).toItem();
            // The "edit current value" button appears only when the player's frame carries a shop
            // value that is neither empty nor the "%.%" marker.
            if (getFrame(player) != null && infiniteShops.getNbtUtils().getItemShop(getFrame(player)) != null && !infiniteShops.getNbtUtils().getItemShop(getFrame(player)).equalsIgnoreCase("") && !infiniteShops.getNbtUtils().getItemShop(getFrame(player)).contains("%.%")) {
                ShopCategory.ShopItemWrapper sWI = new ShopCategory.ShopItemWrapper(infiniteShops.getNbtUtils().getItemShop(getFrame(player)));
                ItemStack editCurrValue = new ItemBuilder(sWI.getDisplayItem() != null ? sWI.getDisplayItem() : new ItemStack(Material.STRUCTURE_VOID)).withName("&cEdit current value").withAction("edit_current_value_selector" + infiniteShops.getNbtUtils().getItemShop(getFrame(player))).toItem();
                inv.setItem(0, editCurrValue);
            }
            inv.setItem(27, create);
            inv.setItem(36, search);
        }

        // The zero-based page is saved before the increment below, and the navigation checks that
        // follow work with the one-based value.
        materialPage.put(player.getUniqueId(), page);
        page++;

        inv.setItem(8, back);
        // With one-based page numbers, the next button shows until the last page and the previous
        // button shows from page 2 on.
        if (maxPages > 1 && page < maxPages) inv.setItem(6, build("next_page", "&aNext page", nextAction));
        if (page > 1)
            inv.setItem(4, build("previous_page", "&cPrevious page", previousAction));


        player.openInventory(inv);
        playerEditor.put(player.getUniqueId(), inv);
    }

    private final Map<UUID, Integer> materialPage;

    public void addShopCategoryCreator(UUID uuid, ShopCategory shopCategory) {
        // Keeping two separate deep clones means edits to the working copy leave both the live
        // category and the original copy for undo untouched.
        shopCategoryCreator.put(uuid, shopCategory.deepClone());
        originalCategory.put(uuid, shopCategory.deepClone());
    }

    public void addShopCategoryCreator(Player player, String id) {
        // A creator session already in progress is resumed rather than replaced, so the id given
        // here is ignored in that case.
        if (!shopCategoryCreator.containsKey(player.getUniqueId())) {
            ShopCategory shopCategory = new ShopCategory(id);
            shopCategoryCreator.put(player.getUniqueId(), shopCategory.deepClone());
        }
        loadCategoryCreator(player);
    }

    public int getMaterialPage(Player player) {
        // When no page is stored this returns 1, while removeMaterialPage stores 0, so callers see
        // different defaults depending on how the page was cleared.
        if (materialPage.get(player.getUniqueId()) == null) return 1;
        return materialPage.get(player.getUniqueId());
    }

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

    public void removeFromCreator(Player player) {
        if (shopCategoryCreator.get(player.getUniqueId()) != null) shopCategoryCreator.remove(player.getUniqueId());
        originalCategory.remove(player.getUniqueId());
        playerEditor.remove(player.getUniqueId());
    }

    public void loadCategoryCreator(Player player) {
        // A creator entry must already exist for the player; if it does not, reading the id below
        // throws a NullPointerException.
        ShopCategory shopCategory = shopCategoryCreator.get(player.getUniqueId());

        inv = getBaseInventory("&a&lCreate " + shopCategory.getId());

        // Opening the creator clears the player's material paging and search state, so the next
        // material browse starts fresh.
        materialPage.remove(player.getUniqueId());
        searchMaterials.remove(player.getUniqueId());

        ItemStack setName = new ItemBuilder(Material.NAME_TAG).withName("&cSet category name").withAction("set_name").withLore(shopCategory.getName() == null ? null : Arrays.asList(" ", "&fCurrent value: &c" + shopCategory.getName(), " ")).toItem();
        ItemStack size = new ItemBuilder(Material.CHEST).withName("&cSet shop size").withAction("set_size").withLore(shopCategory.getSize() == null ? null : Arrays.asList(" ", "&fCurrent value: &c" + shopCategory.getSize(), " ")).toItem();
        ItemStack display = new ItemBuilder(shopCategory.getMaterial() == null ? Material.ITEM_FRAME : shopCategory.getMaterial()).withName("&cSet shop category display item").withLore(shopCategory.getMaterial() == null ? null : Arrays.asList(" ", "&fCurrent value: &c" + shopCategory.getMaterial().toString(), " ")).withAction("set_display").toItem();
        ItemStack paper = new ItemBuilder(Material.PAPER).withName("&cSet shop category lore").withAction("set_lore").withLore(shopCategory.getLore() == null || shopCategory.getLore().isEmpty() ? null : Arrays.asList(" ", "&fCurrent value:"), shopCategory.getLore()).toItem();
        ItemStack permission = new ItemBuilder(Material.BARRIER).withName("&cSet permission").withAction("set_permission").withLore(shopCategory.getPermission() == null ? null : Arrays.asList(" ", "&fCurrent value: " + shopCategory.getPermission(), " ")).toItem();
        ItemStack categoryDisplay = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMmI4ZDBkZTRlZDNhMjIwMDA3YTVmZDk3ZDI5NjlkMDJkMjEwNzVkYzU1ZDZmNWU0YzIxZDNiZTZlZjRlZjk4In19fQ==")
                .withName("&cSet category display").withLore(Arrays.asList("", "&fSet fillers and buttons", "")).withAction("category_display").toItem();
        ItemStack undo = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNWQ5YzkzZjhiOWYyZjhmOTFhYTQzNzc1NTFjMjczODAwMmE3ODgxNmQ2MTJmMzlmMTQyZmM5MWEzZDcxM2FkIn19fQ==")
                .withName("&cUndo all changes").withAction("undo_category").withLore(getForUndoChanges(player)).toItem();

        @Nullable
        ItemStack replacerItem = shopCategory.getReplacer();

        List<String> lore = new ArrayList<>();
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
        // The replacer button is shown only once a permission is set, since a replacer only
        // matters when a category can be locked.
        if (shopCategory.getPermission() != null) inv.setItem(43, replacer);
        inv.setItem(40, items);

        inv.setItem(6, undo);

        inv.setItem(7, build("save", "&aSave category", "save"));

        inv.setItem(8, build("delete", "&cDelete category", "delete"));

        player.openInventory(inv);

        playerEditor.put(player.getUniqueId(), inv);
    }


}
