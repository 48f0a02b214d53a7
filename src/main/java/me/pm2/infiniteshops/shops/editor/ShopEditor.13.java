package me.pm2.infiniteshops.shops.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.Settings;
import me.pm2.infiniteshops.shops.enums.GambleShopType;
import me.pm2.infiniteshops.shops.enums.ItemType;
import me.pm2.infiniteshops.shops.gamble.GambleLoad;
import me.pm2.infiniteshops.shops.gamble.GambleShop;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.Nullable;

public class ShopEditor implements InventoryHolder {

    private Inventory inv;

    private final InfiniteShops infiniteShops;

    private final Map<UUID, ShopCategory> shopCategoryCreator; //shop category on creation/edit
    private final Map<UUID, Integer> materialPage;
    private final Map<UUID, ShopCategory.ShopItemWrapper> choosenItem; //used in display editor
    private final Settings settings;

    public void loadGambleShopAnimationType(Player player, @Nullable GambleShopType gambleShopType) {
        inv = getBaseInventory("&a&lSet gamble shop type");

        // The current type gets an extra lore line marking it. Passing null marks none.
        ItemStack r = new ItemBuilder(((GambleLoad) infiniteShops.getManager(GambleLoad.class)).getDisplay(GambleShopType.RANDOM)).withAction("gamble-shop-animation-set-RANDOM")
                .withLore(gambleShopType == GambleShopType.RANDOM ? Arrays.asList("", "&fCurrent value: &cthis", "") : null)
                .withName("&aSet to RANDOM").toItem();
        ItemStack s = new ItemBuilder(((GambleLoad) infiniteShops.getManager(GambleLoad.class)).getDisplay(GambleShopType.SLOT_MACHINE)).withAction("gamble-shop-animation-set-SLOT_MACHINE")
                .withLore(gambleShopType == GambleShopType.SLOT_MACHINE ? Arrays.asList("", "&fCurrent value: &cthis", "") : null)
                .withName("&aSet to SLOT MACHINE").toItem();
        ItemStack m = new ItemBuilder(((GambleLoad) infiniteShops.getManager(GambleLoad.class)).getDisplay(GambleShopType.MINESWEEPER)).withAction("gamble-shop-animation-set-MINESWEEPER")
                .withLore(gambleShopType == GambleShopType.MINESWEEPER ? Arrays.asList("", "&fCurrent value: &cthis", "") : null)
                .withName("&aSet to MINESWEEPER").toItem();

        inv.setItem(30, r);
        inv.setItem(32, s);
        inv.setItem(34, m);

        player.openInventory(inv);
    }

    public Inventory getBaseInventory(String name) {
        Inventory inventory = Bukkit.createInventory(this, 54, ColorUtils.format(name));

        setFillers(inventory);
        return inventory;
    }


    public Inventory getBaseInventory(InventoryHolder handler, String name) {
        Inventory inventory = Bukkit.createInventory(handler, 54, ColorUtils.format(name));

        setFillers(inventory);
        return inventory;
    }

    private void setFillers(Inventory inv) {
        ItemStack p = new ItemBuilder(Material.BLACK_STAINED_GLASS_PANE).withName(" ").toItem();

        // Slot 1, the row from 9 to 17 and the column at 19, 28, 37 and 46 form the frame. Callers
        // place page buttons at 4 and 6 and content in the slots from slots().
        List<Integer> s = Arrays.asList(1, 9, 10, 11, 12, 13, 14, 15, 16, 17, 19, 28, 37, 46);
        for (int i : s) {
            inv.setItem(i, p);
        }
    }

    /**
     * Pairs a scheduled task with the editor action it belongs to.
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

    public void openView(Player player, ItemStack item, @Nullable ItemStack[] contents) {
        Settings s = infiniteShops.getSettings();

        String p = "player_item_frame.preview.";

        int size;
        try {
            size = Integer.parseInt(s.getConfigValue(p + "size", Integer.class).toString());
        } catch (NumberFormatException e) {
            size = 45;
        }

        // A size that is not a multiple of nine is read as a row count and turned into slots,
        // capped at the 54-slot maximum; 3 becomes 27, 7 becomes 54. A value such as 50 also lands
        // here and becomes 54.
        if (size % 9 != 0)
            size = Math.min((size * 9), 54);

        inv = Bukkit.createInventory(this, size, ColorUtils.format(contents != null ? s.getConfigValue(p + "name_shulker", String.class).toString() : s.getConfigValue(p + "name", String.class).toString()));
        if (!((List) s.getConfigValue(p + "menu", List.class)).isEmpty()) {
            List<String> menu = (List<String>) s.getConfigValue(p + "menu", List.class);
            for (int i = 0; i < menu.size(); ++i) {
                for (int j = 0; j < menu.get(i).length(); ++j) {
                    char c = menu.get(i).charAt(j);
                    if (c != ' ') {
                        // Only characters with a non-empty replacement in the config get an item;
                        // other characters leave their slot empty.
                        if (!s.getConfigValue(p + "replaces." + c, String.class).toString().equalsIgnoreCase("")) {
                            Material m;
                            try {
                                m = Material.valueOf(s.getConfigValue(p + "replaces." + c, String.class).toString());
                            } catch (IllegalArgumentException e) {
                                // A replacement that names no known material is skipped, leaving
                                // that slot empty instead of failing the whole view.
                                continue;
                            }
                            ItemStack itemStack = new ItemStack(m);
                            ItemMeta meta = itemStack.getItemMeta();
                            if (meta != null) {
                                meta.setDisplayName(" ");

                                itemStack.setItemMeta(meta);
                            }
                            // Each menu string is one row of nine slots, so the character at row
                            // i, column j maps to slot i * 9 + j; row 2, column 4 is slot 22.
                            // Spaces leave the slot empty.
                            inv.setItem(i * 9 + j, itemStack);
                        }
                    }
                }
            }
        }

        // Shulker boxes are tagged so a click on the previewed box can open its content view.
        if (item.getType().toString().contains("SHULKER_BOX")) {
            infiniteShops.getNbtUtils().setShopEditorAction(item, "open_shulker_content_view");
        }

        if (contents == null)
            inv.setItem((Integer) s.getConfigValue(p + "single_item_slot", Integer.class), item);
        else {
            // Entry i of this list is the target slot for shulker content i, so list order must
            // follow content order. Non-integer entries and empty content slots are skipped.
            List<Object> slots = (List<Object>) s.getConfigValue(p + "shulker_preview", List.class);
            for (int i = 0; i < slots.size(); ++i) {
                Object o = slots.get(i);
                if (o instanceof Integer && contents[i] != null) {
                    Integer slot = (Integer) o;
                    inv.setItem(slot, contents[i]);
                }
            }
        }

        player.openInventory(inv);
    }

    public void openGambleView(Player player, int page) {

        YamlConfiguration yml = (YamlConfiguration) infiniteShops.getFileHandlers().getGambleFile().get();

        inv = getBaseInventory(yml.getString("gamble_shop.gamble_list_title", "&cPlease add title to gamble_list_title"));

        List<Integer> slots = slots();

        List<GambleShop> gambleShops = ((GambleLoad) infiniteShops.getManager(GambleLoad.class)).getGambleShops();

        // With no gamble shops the player gets a message and no inventory is opened.
        if (gambleShops.isEmpty()) {
            Message.sendMessage(player, Message.NO_GAMBLE_SHOPS);
            return;
        }

        // Page count is floor(size / slots) + 1, so an exact multiple gives one extra page; 28
        // shops over 28 slots gives 2 pages, the second empty.
        int maxPages = (int) (Math.floor((double) gambleShops.size() / (double) slots.size()) + 1);

        // Pages are zero-based here; page 1 starts at index slots.size().
        int start = page * slots.size();
        int end = Math.min(start + slots.size(), gambleShops.size());

        boolean teleport = Boolean.parseBoolean(yml.getString("gamble_shop.gamble_teleport", "false"));

        for (int i = start; i < end; i++) {
            GambleShop gambleShop = gambleShops.get(i);
            String text = gambleShop.getGambleShopAnimation().getAnimationEffect().toString();
            // The animation name becomes capitalised, for example SLOT_MACHINE to Slot_machine.
            String formatted = text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();

            ItemStack item = new ItemBuilder(gambleShop.getDisplay()).withName("&a" + formatted).
                    withLore(teleport ? Message.MessageList.GAMBLE_SHOP_TELEPORT.getMessage() : Message.MessageList.GAMBLE_SHOP_WITHOUT_TELEPORT.getMessageReplaced("%location%", gambleShop.getId()))
                    .withAction("teleport%gamble%" + gambleShop.getId()).toItem();
            inv.setItem(slots.get(i - start), item);
        }

        // From here the page is one-based. The stored number is what the next and previous page
        // actions read back for this player.
        ++page;
        materialPage.put(player.getUniqueId(), page);
        // Next appears only while a later page exists. Previous appears from the second page on.
        inv.setItem(6, maxPages > page ? build("next_page", Message.NEXT_PAGE.getMsg(), "gamble_teleport_next_page") : null);
        inv.setItem(4, (page - 1) <= maxPages && page > 1 ? build("previous_page", Message.PREVIOUS_PAGE.getMsg(), "gamble_teleport_previous_page") : null);

        player.openInventory(inv);
    }

    public List<String> checkItems(ShopCategory category, String arg) {
        List<String> items = new ArrayList<>();
        for (ShopCategory.ShopItemWrapper shopItemWrapper : category.getItems()) {
            // An item matches if its material name, its wrapper name or its item id contains the
            // text; the match is case-sensitive. Each wrapper name is added at most once per call.
            if ((shopItemWrapper.getItem() != null && shopItemWrapper.getItem().getType().toString().contains(arg)) || shopItemWrapper.getName().contains(arg) || (settings.getItemId(shopItemWrapper.getItem())) != null && settings.getItemId(shopItemWrapper.getItem()).contains(arg)) {
                items.add(shopItemWrapper.getName());
            }
        }

        return items;
    }

    //ITEM REMOVER
    public void loadItemRemover(Player player, ShopCategory category, List<String> items, int page) {
        inv = getBaseInventory("&a&lChoose item to remove");

        List<Integer> slots = slots();

        // Same page count as the gamble list: floor(items / slots) + 1.
        int maxPages = (int) (Math.floor((double) items.size() / (double) slots.size()) + 1);

        int start = page * slots.size();
        int end = Math.min(start + slots.size(), items.size());

        for (int i = start; i < end; i++) {
            // Items are read by (i - start) rather than i, so the list passed in is expected to
            // hold only this page's entries, or the first entries repeat on later pages.
            ItemStack item = new ItemBuilder(category.getItem(items.get((i - start))).getDisplayItem().clone())
                    .withLore(Arrays.asList("", "&cClick here to remove this item!", "&c&oThis action can't be undone, no confirmation required!", ""))
                    .withAction("remove%.%" + category.getId() + "%.%" + items.get((i - start))).toItem();
            inv.setItem(slots.get(i - start), item);
        }

        ++page;
        materialPage.put(player.getUniqueId(), page);

        // The item names are joined into a comma-separated string without brackets and carried
        // inside the page action, so the next page can rebuild the list.
        String replace = items.toString().replace("[", "").replace("]", "");

        //categoryId and items
        inv.setItem(6, (maxPages > page) ? build("next_page", "&cNext page", "next_remove_item%%.%%" + category.getId() + "%%.%%" + replace) : null);
        inv.setItem(4, (page - 1) <= maxPages && page > 1 ? build("previous_page", "&cPrevious page", "previous_remove_item%%.%%" + category.getId() + "%%.%%" + replace) : null);

        player.openInventory(inv);
    }

    public void addChoosenItem(Player player, ShopCategory.ShopItemWrapper itemWrapper) {
        choosenItem.put(player.getUniqueId(), itemWrapper);
    }

    /**
     * Returns null when the player has made no choice.
     */
    public ShopCategory.ShopItemWrapper getChoosenItem(Player player) {
        return choosenItem.getOrDefault(player.getUniqueId(), null);
    }

    public void removeChoosen(Player player) {
        choosenItem.remove(player.getUniqueId());
    }

    public void openCategoryDisplayEditor(Player player) {
        ShopCategory category = shopCategoryCreator.get(player.getUniqueId());
        // These asserts only run with assertions enabled; otherwise a missing category or size
        // fails later on a null.
        assert category != null;

        assert category.getSize() != null;
        inv = Bukkit.createInventory(this, category.getSize(), ColorUtils.format("&aDisplay for " + category.getName()));

        ShopCategory.ShopItemWrapper itemWrapper = getChoosenItem(player);

        boolean hasAnyChoose = itemWrapper != null;
        // The lore changes with whether the player has picked a filler or button, and tells them
        // which clicks set, change or remove it.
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
                // Fillers and buttons show their own display item with the edit lore; other items
                // show the shared "Item here" head.
                ItemStack i = new ItemBuilder(wrapper.getDisplayItem().clone()).withLore(array).withAction("edit_category_display").toItem();
                if (wrapper.getSlot() == null)
                    continue;

                // A slot may be a single Integer or a list of them; each list entry gets the same
                // item.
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
        // Every slot still empty after placing items gets the plus head, so any free slot can be
        // clicked to place the current selection.
        for (int i = 0; i < inv.getSize(); ++i) {
            if (inv.getItem(i) == null || inv.getItem(i).getType() == Material.AIR)
                inv.setItem(i, plus);
        }

        player.openInventory(inv);
    }

    public void openCategoryDisplayEditorChoose(Player player, int page) {
        inv = getBaseInventory("&a&lChoose or create");
        ShopCategory category = getFromCreator(player);

        List<Integer> slots = slots();

        List<ShopCategory.ShopItemWrapper> items = new ArrayList<>();

        for (ShopCategory.ShopItemWrapper wrapper : category.getItems()) {
            if (wrapper.getItemType() == ItemType.FILLER || wrapper.getItemType() == ItemType.BUTTON)
                items.add(wrapper);
        }

        int maxPages = (int) (Math.floor((double) items.size() / (double) slots.size()) + 1);

        int start = page * slots.size();
        int end = Math.min(start + slots.size(), items.size());

        for (int i = start; i < end; i++) {
            // Unlike the remover, this indexes the filtered list by i, since it holds every filler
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
        // Slot 27 sits in the left filler column that setFillers leaves open.
        inv.setItem(27, create);

        inv.setItem(8, new ItemBuilder(Material.PRISMARINE_SHARD).withName("&cGo back").withAction("category_display").toItem());

        inv.setItem(6, (maxPages > page) ? build("next_page", "&cNext page", "edit_category_display_next") : null);
        inv.setItem(4, (page - 1) <= maxPages && page > 1 ? build("previous_page", "&cPrevious page", "edit_category_display_previous") : null);

        player.openInventory(inv);
    }


}
