package me.pm2.infiniteshops.shops.editor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Settings;
import me.pm2.infiniteshops.shops.editor.PlayerMenuEditor.Actions;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.shops.gui.ShopCategory.ShopItemWrapper;
import me.pm2.infiniteshops.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.Nullable;

/**
 * Inventory holder for the shop editor screens. It keeps the per-player editing state, keyed by
 * UUID, across menu openings.
 */
public class ShopEditor implements InventoryHolder {

    private Inventory inv;

    private final InfiniteShops infiniteShops;

    private final Map<UUID, Inventory> playerEditor;

    private final Map<UUID, ShopCategory> shopCategoryCreator;

    private final Map<UUID, ShopCategory> originalCategory;

    private final Map<UUID, Integer> materialPage;

    private final List<ItemStack> validMaterials;

    private final Map<UUID, String> searchMaterials;

    private final Map<UUID, ShopItemWrapper> shopItem;

    private final Map<UUID, ItemStack> itemCursor;

    private final Map<UUID, Queue<ShopItemWrapper>> itemStackWrapper;

    private final Map<UUID, ItemFrame> frames;

    private final ItemStack frame;

    private final Settings settings;

    private static List<PlayerMenuEditor> changes;

    @Nullable
    public List<CategoryEditor> getChanges(Player player, boolean ignoreDefault) {
        if (getPlayerMenuEditor(player) == null) return null;
        List<CategoryEditor> categoryEditors = new ArrayList<>();
        for (CategoryEditor ca : getPlayerMenuEditor(player).getCategoryChanges()) {
            // With ignoreDefault, entries that only mirror the loaded config (Actions.DEFAULT) are
            // skipped, so only real edits are counted.
            if (ignoreDefault && ca.getAction() != Actions.DEFAULT) {
                categoryEditors.add(ca);
            } else if (!ignoreDefault) {
                categoryEditors.add(ca);
            }
        }
        // The result is null rather than an empty list, and callers test it against null.
        if (categoryEditors.isEmpty()) return null;
        return categoryEditors;
    }

    public void addFrame(Player player, ItemFrame frame) {
        frames.put(player.getUniqueId(), frame);
    }

    public void removeFrame(Player player) {
        frames.remove(player.getUniqueId());
    }

    public ItemFrame getFrame(Player player) {
        return frames.get(player.getUniqueId());
    }

    public void giveFrame(Player sender) {
        sender.getInventory().addItem(frame);
    }

    /**
     * Clears all three per-player editing states together. Pending items, search and frames are
     * kept.
     */
    public void removeShopEditor(Player player) {
        playerEditor.remove(player.getUniqueId());
        shopCategoryCreator.remove(player.getUniqueId());
        originalCategory.remove(player.getUniqueId());
    }

    public void unload() {
        // On unload, every category still being created is written to a file named by the player's
        // UUID. A pending shop item with no material gets COBBLESTONE first, so it is not lost.
        if (shopCategoryCreator.isEmpty()) return;
        shopCategoryCreator.forEach((p, s) -> {
            if (shopItem.get(p) != null) {
                ShopItemWrapper shopItemWrapper = shopItem.get(p);
                if (shopItemWrapper.getMaterial() == null) {
                    shopItem.get(p).setMaterial(Material.COBBLESTONE);
                    shopItem.get(p).buildDisplayItem();
                }
                // The item is added only once both its type and its material are set.
                if (shopItemWrapper.getItemType() != null && shopItemWrapper.getMaterial() != null) {
                    s.addItem(shopItem.get(p));
                }
            }
            s.toFile(p.toString());
        });
    }

    public void addShopItemStackWrapper(Player player, ShopItemWrapper wrapper) {
        if (itemStackWrapper.containsKey(player.getUniqueId())) {
            itemStackWrapper.get(player.getUniqueId()).add(wrapper);
        } else {
            Queue<ShopItemWrapper> shopItems = new ConcurrentLinkedQueue<>();
            shopItems.add(wrapper);
            itemStackWrapper.put(player.getUniqueId(), shopItems);
        }
    }

    public boolean containsItemWrapper(Player player, String name) {
        if (itemStackWrapper.get(player.getUniqueId()) == null) return false;
        for (ShopItemWrapper wrapper :
                itemStackWrapper.get(player.getUniqueId())) {
            if (wrapper.getName().equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    public void transferItems(Player player) {
        if (itemStackWrapper.get(player.getUniqueId()) == null) return;
        ShopCategory shopCategory = getFromCreator(player);
        itemStackWrapper.get(player.getUniqueId()).forEach(i -> {
            if (shopCategory.getByName(i.getName()) != null) {
                // A queued item whose name already exists in the category is re-queued under its
                // name plus a random int, so "stone" might become "stone-12345". The
                // ConcurrentLinkedQueue lets the loop remove and add entries while it iterates.
                int random = ThreadLocalRandom.current().nextInt();
                ShopItemWrapper shopItemWrapper = new ShopItemWrapper(i.getName() + random,
                        i.getItemType(), i.getMaterial());
                shopItemWrapper.setItem(i.getItem());
                shopItemWrapper.setSlot(i.getSlot());
                shopItemWrapper.buildDisplayItem();
                itemStackWrapper.get(player.getUniqueId()).remove(i);
                itemStackWrapper.get(player.getUniqueId()).add(shopItemWrapper);
            } else {
                shopCategory.addItem(i);
            }
        });
        // The category inventory is rebuilt after the additions, so the new items show up when it
        // is next opened.
        shopCategory.createInventory(infiniteShops.getShopInventory());
        shopCategory.loadItems(null);
        // The queue is dropped once it has been transferred, so getItems returns 0 afterwards.
        itemStackWrapper.remove(player.getUniqueId());
    }

    public void removeShopWrapper(Player player) {
        itemStackWrapper.remove(player.getUniqueId());
    }

    public int getItems(Player player) {
        return itemStackWrapper.get(player.getUniqueId()) != null ?
                itemStackWrapper.get(player.getUniqueId()).size() : 0;
    }

    private void loadValidMaterials() {
        Class<?> materialClass = Material.class;
        List<String> illegalMaterials = Arrays.asList("AIR", "WATER","LAVA", "BUBBLE_COLUMN", "VOID_AIR",
                "CAVE_AIR", "BAMBOO_SAPLING", "BEETROOTS", "CARROTS", "COCOA", "END_GATEWAY", "END_PORTAL",
                "FIRE", "FROSTED_ICE", "KELP_PLANT", "MELON_STEM", "MOVING_PISTON", "NETHER_PORTAL",
        "PISTON_HEAD", "POTATOES", "PUMPKIN_STEM", "REDSTONE_WIRE", "SWEET_BERRY_BUSH",
        "TALL_SEAGRASS", "TRIPWIRE", "WALL_TORCH");
        // These are substring filters that drop every name containing them, while the list above
        // is matched by exact name only.
        List<String> nonMaterial = Arrays.asList("LEGACY", "WALL_SIGN", "ATTACHED", "_WALL_", "POTTED_");
        // Material constants are read through reflection as public fields of the enum.
        for (Field f : materialClass.getFields()) {
            if (!containsAny(nonMaterial, f.getName()) && !illegalMaterials.contains(f.getName())) {
                try {
                    // Fields that do not resolve to a Material through valueOf are skipped without
                    // notice.
                    validMaterials.add(new ItemStack(Material.valueOf(f.getName())));
                } catch (IllegalArgumentException | NullPointerException ignored) {

                }
            }
        }
        // Custom items from settings are appended after the vanilla materials, so search checks
        // them last.
        validMaterials.addAll(settings.getCustomItems());
    }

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

    public ItemStack getCursor(Player player) {
        return itemCursor.get(player.getUniqueId());
    }

    /**
     * A material matches if its enum name contains the input as it stands, or with underscores
     * removed, or with underscores turned into spaces. Its custom id can also match. The match is
     * case-sensitive.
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
     * Returns the first match in validMaterials order, or null if none match.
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
     * These are columns 2 to 8 of rows 2 to 5 in a 54-slot inventory: 28 slots, which is the page
     * size used by openMainMenuEdit.
     */
    public List<Integer> slots() {
        return Arrays.asList(20,21,22,23,24,25,26,
                29,30,31,32,33,34,35,
                38,39,40,41,42,43,44,
                47,48,49,50,51,52,53);
    }

    public void loadShopEditor(Player player) {
        // An editor inventory already open for this player is reused, so its state survives
        // closing and reopening.
        if (playerEditor.containsKey(player.getUniqueId())) {
            player.openInventory(playerEditor.get(player.getUniqueId()));
            return;
        }
        // An unfinished category creation takes priority over the main editor screen.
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
        // Clears the remembered page, so the next paged view starts fresh.
        materialPage.remove(player.getUniqueId());
        player.openInventory(inv);
        // The inventory is cached only after it is fully built and opened.
        playerEditor.put(player.getUniqueId(), inv);
    }

    public static void updateChanges(@Nullable Player player) {
        // Defaults are loaded only when the player has no menu editor yet, so calling this again
        // never adds the config fillers and categories a second time.
        if (getPlayerMenuEditor(player) != null) return;
        List<String> chars = (List<String>) InfiniteShops.getInstance().getSettings().getConfigValue("inventory.menu", List.class);
        for (int i = 0; i < chars.size(); i++) {
            for (int j = 0; j < chars.get(i).length(); j++) {
                char c = chars.get(i).charAt(j);
                @Nullable Object material = InfiniteShops.getInstance().getSettings().
                        getConfigValueWithNullType("inventory.replaces." + c, String.class);
                // Characters with no replacement, or an empty one, leave their slot without a
                // filler.
                if (material == null || material.toString().equalsIgnoreCase("")) continue;
                // Each config row string is one inventory row of 9 slots, so the character at row
                // 2, column 3 maps to slot 21.
                int slot = i * 9 + j;
                FillerEditor fE = new FillerEditor(slot, Actions.DEFAULT);
                // Material.valueOf throws if the configured name is not an exact Material
                // constant.
                fE.setMaterial(Material.valueOf(material.toString()));
                addChanges(player, fE);
            }
        }
        for (Entry<ShopCategory, Integer> values :
                InfiniteShops.getInstance().getShopInventory().getCategories().entrySet()) {
            CategoryEditor cE = new CategoryEditor(values.getValue(), Actions.DEFAULT);
            cE.setCategoryId(values.getKey().getId());
            addChanges(player, cE);
        }
    }

    public void openMainMenuEdit(Player player, int page) {
        inv = getBaseInventory("&a&lEdit main menu");
        updateChanges(player);
        List<Integer> slots = slots();
        List<ShopCategory> categories =
                new ArrayList<>(infiniteShops.getShopInventory().getShopCategories());
        categories.sort(Comparator.comparing(ShopCategory::getId));
        List<ShopCategory> categoriesUsed =
                new ArrayList<>(infiniteShops.getShopInventory().getCategoriesUsed());
        // Page count is floor(categories / slots) + 1, so 30 categories over 28 slots gives 2
        // pages and 10 categories gives 1.
        int maxPage = (int) (Math.floor((double) categories.size() / slots.size()) + 1);
        ItemStack back = new ItemBuilder(Material.PRISMARINE_SHARD)
                .withName("&cBack").withAction("shop_editor").toItem();
        // The page argument is zero-based here: page 0 covers indices 0 to 27 and page 1 starts at
        // 28, with end clamped to the list size.
        int start = page * slots.size();
        int end = Math.min(start + slots.size(), categories.size());
        for (int i = start; i < end;i++) {
            ShopCategory category = categories.get(i);
            // Lore depends on state: a category on the main menu, or one with a pending change,
            // shows the removal hint unless it is already marked for removal. Otherwise the lore
            // is cleared.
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
        materialPage.put(player.getUniqueId(), page);
        // From here on, page is one-based, so the next and previous buttons compare it against
        // maxPage and against 1.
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
        // The save button appears only when there are unsaved non-default changes.
        inv.setItem(7, getLoreChanges(player) != null ?
                build("save", "&aSave changes", "edit_main_menu_save_changes:" + player.getUniqueId(),
                getLoreChanges(player)) : null);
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
        // Returns null when there is nothing unsaved, which also hides the save button.
        if (getChanges(player, true) == null && getFillerChanges(player) == null) return null;
        List<String> lore = new ArrayList<>();
        lore.add("");
        if (getChanges(player, true) != null) {
            int c = (int) Objects.requireNonNull(getPlayerMenuEditor(player)).
                    getCategoryChanges().stream().filter(f -> f.getAction() != Actions.DEFAULT).count();
            if (c > 0) lore.add("&fYou got &c" + c + " &funsaved changes!");
        } if (getFillerChanges(player) != null) {
            if (Objects.requireNonNull(getFillerChanges(player)).stream().anyMatch(f ->
                    f.getAction() != Actions.DEFAULT)) lore.add("&fYou got unsaved changes to &cfillers&f!");
        }
        lore.add("");
        // Two entries means only the two blank padding lines were added, i.e. every change was
        // DEFAULT.
        if (lore.size() == 2) return null;
        return lore;
    }

    public void openMainMenuEdit(Player player, @Nullable String category) {
        // A size that is not a multiple of 9 is taken as a row count and multiplied by 9, so 3
        // becomes 27, while 27 or 54 are used as they are.
        int size = (int) infiniteShops.getSettings().
                getConfigValue("inventory.size", Integer.class) % 9 != 0 ?
                (int) infiniteShops.getSettings().
                        getConfigValue("inventory.size", Integer.class) * 9 :
                (int) infiniteShops.getSettings().
                        getConfigValue("inventory.size", Integer.class);
        inv = Bukkit.createInventory(this, size, ColorUtils.format(category == null
                ? "&aPreview shop" : "&aAdd&7/&cRemove &fcategory"));
        @Nullable List<CategoryEditor> changes = getCategoryChanges(player);
        if (changes != null) {
            for (CategoryEditor values : changes) {
                // Categories marked for removal are left out of the preview.
                if (values.getAction() == Actions.REMOVE) continue;
                ShopCategory shopCategory = infiniteShops.getShopInventory().getShopCategory(values.getCategoryId());
                // If an earlier change already filled this slot, the later category overwrites it
                // and is labelled as a replacement.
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
        // When placing a category, every free slot is filled with the "set here" marker. Otherwise
        // the configured fillers are drawn instead.
        if (category != null) {
            for (int i = 0; i < inv.getSize();i++) {
                if (inv.getItem(i) == null && (inv.getItem(i) == null || Objects.requireNonNull(inv.getItem(i)).getType() == Material.AIR)) {
                    inv.setItem(i, f);
                }
            }
        } else {
            @Nullable List<FillerEditor> fillerChanges = getFillerChanges(player);
            if (fillerChanges != null) {
                for (FillerEditor values : fillerChanges) {
                    ItemStack item = new ItemStack(values.getMaterial());
                    ItemMeta meta = item.getItemMeta();
                    if (meta != null) {
                        // A blank display name keeps filler items from showing their material
                        // name.
                        meta.setDisplayName(" ");
                        item.setItemMeta(meta);
                    }
                    inv.setItem(values.getSlot(), item);
                }
            }
        }
        player.openInventory(inv);
    }

}
