package me.pm2.infiniteshops.shops.editor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.shops.enums.ButtonAction;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.utils.ColorUtils;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class ShopEditor implements InventoryHolder {

    private Inventory inv;
    private final InfiniteShops infiniteShops;
    private final Map<UUID, ShopCategory> shopCategoryCreator;
    private final Map<UUID, Integer> materialPage;
    private final HashSet<UUID> selector;
    private final Map<String, String> heads;

    /**
     * Once a player has opened a list in selector mode they stay in the selector set, so later
     * calls with "editor" are still treated as selector.
     */
    public void setList(Player player, String type, int whatList, String selectorOrEditor) {
        if(selectorOrEditor.equalsIgnoreCase("selector"))
            selector.add(player.getUniqueId());
        // The set is never cleared in this method, so selector mode sticks to the player across
        // calls.
        if (selector.contains(player.getUniqueId())) selectorOrEditor = "selector";

        boolean s = type.equalsIgnoreCase("sell");
        boolean sc = selectorOrEditor.equalsIgnoreCase("selector");
        inv = getBaseInventory("&a&lSet " + (s ? "sell" : "buy") + " list " + whatList);
        ShopCategory.ShopItemWrapper shopItemWrapper = getShopItem(player);
        // The assert is skipped when assertions are disabled, so a player with no shop item would
        // fail on the next line with a NullPointerException.
        assert shopItemWrapper != null;
        // Without a prices holder no list can be edited, so the menu is not opened and only the
        // error message is sent.
        if (shopItemWrapper.getPrices() == null) {
            player.sendMessage(ColorUtils.format("&4&lERROR: &fPlease set an EcoType first!"));
            return;
        }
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

        // The list may be null or shorter than whatList, so every read below first checks both,
        // using whatList - 1 as the index because lists are numbered from 1.
        @Nullable List<ShopCategory.Prices> prices = s ? shopItemWrapper.getPrices().getSellList() : shopItemWrapper.getPrices().getBuyList();
        List<String> headTextures = Arrays.asList("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYjdmYzRkZmE1ZjY1MmY2ZTFjMWIxOWZiODc2NTU5NjdlYjgyZmI1ZmE3MTkwNDJmOGM4MDVjYWQ3ZjAxZTQ4NyJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvODdkODg1YjMyYjBkZDJkNmI3ZjFiNTgyYTM0MTg2ZjhhNTM3M2M0NjU4OWEyNzM0MjMxMzJiNDQ4YjgwMzQ2MiJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMWZmMDQxOTc2YTA5ZGQwNTNlM2QxZDRlNjExYWFjMDk1OTRkNzRmYzcxYTBlYzRkYTAxMTA0MTZkMzE3ZGJhOCJ9fX0=");
        List<EcoType> ecoTypes = Arrays.asList(EcoType.VAULT, EcoType.EXP, EcoType.ITEM);
        // With no optional currencies the three fixed heads start one slot later, at 31, so the
        // row of three stays centred.
        int offset = ecoTypeHeads.isEmpty() ? 31 : 30;
        for (int i = 0; i < headTextures.size() + (ecoTypeHeads.isEmpty() ? 0 : ecoTypeHeads.size()); i++) {
            // Slots past the three fixed textures take the optional currency heads, read in the
            // map's key iteration order, which a HashMap does not fix from run to run.
            String get = headTextures.size() <= i ? ecoTypeHeads.get(new ArrayList<>(ecoTypeHeads.keySet()).get(i - headTextures.size())) : headTextures.get(i);
            // The fixed EcoType list and the texture list both have three entries, so index i
            // lines up with the same optional-currency key on both sides.
            EcoType ecoType = ecoTypes.size() <= i ? new ArrayList<>(ecoTypeHeads.keySet()).get(i - ecoTypes.size()) : ecoTypes.get(i);
            ItemStack item = new ItemBuilder(Material.PLAYER_HEAD).asHead(get).withName("&cSet EcoType to " + ecoType.toString().toLowerCase()).withAction("set_" + type + "_list_" + whatList + "_ecoType_" + ecoType + (sc ? "_selector" : "_editor"))
                    .withLore(prices != null && prices.size() > whatList - 1 && prices.get(whatList - 1).getEcoType() == ecoType ? Arrays.asList("", "&fCurrent value: this", "") : null).toItem();
            // with a single extra currency the middle slot is skipped
            inv.setItem(ecoTypeHeads.size() == 1 ? offset + (i <= 1 ? i : i + 1) : offset + i, item);
        }

        // VAULT prices are shown as stored, while every other currency is formatted with no
        // decimals, for example 12.6 is shown as "13".
        ItemStack value = new ItemBuilder(oak()).withName("&cSet price").withLore(prices != null && prices.size() > whatList - 1 && (s ? prices.get(whatList - 1).getDefaultSellPrice() != null : prices.get(whatList - 1).getDefaultBuyPrice() != null)
                ? Arrays.asList("",
                "&fCurrent value: " + (s ? (prices.size() >= whatList - 1 && prices.get(whatList - 1).getEcoType() != null && prices.get(whatList - 1).getEcoType() == EcoType.VAULT ? prices.get(whatList - 1).getDefaultSellPrice() : String.format("%.0f", prices.get(whatList - 1).getDefaultSellPrice())) : (prices.size() >= whatList - 1 && prices.get(whatList - 1).getEcoType() != null && prices.get(whatList - 1).getEcoType() == EcoType.VAULT ? prices.get(whatList - 1).getDefaultBuyPrice() : String.format("%.0f", prices.get(whatList - 1).getDefaultBuyPrice()))), "") : null).withAction("set_" + type + "_list_value_" + whatList + (sc ? "_selector" : "_editor")).toItem();

        ItemStack setItem = new ItemBuilder(prices != null && prices.size() > whatList - 1 && prices.get(whatList - 1).getEcoType() == EcoType.ITEM && prices.get(whatList - 1).getMaterial() != null ? prices.get(whatList - 1).getMaterial() : Material.ITEM_FRAME).withName("&cSet material")
                .withLore(prices != null && prices.size() > whatList - 1 && prices.get(whatList - 1).getEcoType() == EcoType.ITEM && prices.get(whatList - 1).getMaterial() != null ? Arrays.asList("", "&fCurrent value: this", "") : null).withAction("set_" + type + "_list_material_" + whatList + (sc ? "_selector" : "_editor")).toItem();

        ItemStack isLevel = new ItemBuilder(shopItemWrapper.getLevel() ? Material.EXPERIENCE_BOTTLE : Material.GLASS_BOTTLE).withAction("toggle_is_level_" + type + "_list_" + whatList + (sc ? "_selector" : "_editor")).withName("&cSet level or points")
                .withLore(Arrays.asList("", "&fCurrent value: " + (shopItemWrapper.getLevel() ? "levels" : "points"), "")).toItem();

        // Slot 41 holds the material picker only for ITEM prices and the level toggle only for EXP
        // prices; for any other currency it is left empty.
        inv.setItem(41, prices != null && prices.size() > whatList - 1 && prices.get(whatList - 1).getEcoType() == EcoType.ITEM ? setItem : (prices != null && prices.size() > whatList - 1 && prices.get(whatList - 1).getEcoType() == EcoType.EXP) ? isLevel : null);
        inv.setItem(39, value);
        // The action string carries type, list number and mode so the click handler can tell which
        // list to save and which menu to return to.
        inv.setItem(8, build("save", "&cSave " + type + " list " + whatList, "save_" + type + "_list_" + whatList + (sc ? "_selector" : "_editor")));
        player.openInventory(inv);
    }
    /**
     * Builds one head per ButtonAction value, so the enum must have no more constants than there
     * are textures, or get(i) throws.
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
            // Underscores in the enum name become spaces in the display name, for example
            // OPEN_MENU is shown as "open menu".
            ItemStack item = new ItemBuilder(Material.PLAYER_HEAD).asHead(get).withName("&cSet to " + buttonActions.get(i).toString().replaceAll("_", " ").toLowerCase()).withAction((isDisplay ? "display-" : "") + "set-button-action-" + buttonActions.get(i))
                    .withLore(this.getShopItem(player) != null && this.getShopItem(player).getButtonAction() != null && this.getShopItem(player).getButtonAction() == buttonActions.get(i) ? Arrays.asList("", "&fCurrent value: this", "") : null).toItem();
            inv.setItem(offset + i, item);
        }
        player.openInventory(inv);
    }

    /**
     * page is zero-based on entry, and the one-based page number is stored for the player when the
     * menu is built.
     */
    public void setButtonValue(Player player, int page, boolean isDisplay) {
        int items = infiniteShops.getShopInventory().getShopCategories().size();

        inv = getBaseInventory("&a&lSet button value");
        List<Integer> slots = slots();
        // One is always added, so an exact multiple gets an extra, empty page; for example 28
        // categories with 28 slots give 2 pages.
        int maxPages = (int) (Math.floor(((double) infiniteShops.getShopInventory().getShopCategories().size()) / (double) slots.size()) + 1);
        List<ShopCategory> shopCategories = new ArrayList<>(infiniteShops.getShopInventory().getShopCategories());
        // Sorting by id keeps each category on the same page between opens, whatever order the
        // underlying collection returns.
        shopCategories.sort(Comparator.comparing(ShopCategory::getId));

        // A page past the end gives a start index at or above items, so the loop does nothing and
        // an empty page is shown.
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
        // After the increment, page is the one-based number of the page shown, so a next button
        // appears only while more pages remain.
        inv.setItem(6, maxPages > page ? build("next_page", "&cNext page", (isDisplay ? "display_build_" : "") + "next_category") : null);
        // The previous button is hidden on the first page.
        inv.setItem(4, page <= maxPages && page > 1 ? build("previous_page", "&cPrevious page", (isDisplay ? "display_build_" : "") + "previous_category") : null);
        materialPage.put(player.getUniqueId(), page);
        inv.setItem(8, back); // back button
        player.openInventory(inv);
    }

    /**
     * Matches ids ignoring case, so a new id that differs only in case from one being created
     * counts as taken.
     */
    public boolean hasEditors(String msg) {
        for (Map.Entry<UUID, ShopCategory> values : shopCategoryCreator.entrySet()) {
            if (values.getValue().getId().equalsIgnoreCase(msg)) return true;
        }
        return false;
    }

    /**
     * In selector mode the titles come from configurable messages and each action gets the
     * "_getFrom" suffix; otherwise fixed editor texts are used.
     */
    public void loadSearchSelector(Player player, String type) {
        boolean s = type.equalsIgnoreCase("selector");
        inv = getBaseInventory(s ? Message.SEARCH_SELECTOR.getMsg() : "&a&lSearch item by...");
        ItemStack itemType = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYzdkYjJhZWNhNjFiNzYxNjg4OGI5MWZiZTIxNTUwMWM3MGZjNzJlZTgxNjVhYTk3MWMwMzEyMzgxZDQxYTc5NSJ9fX0=").withName(s ? Message.SEARCH_ITEM_TYPE.getMsg() : "&cSearch by ItemType").withAction("search_by_item_type" + (s ? "_getFrom" : "")).toItem();
        ItemStack ecoType = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNjdmOGQ4YzM5Zjk5MjFhNjRkN2I3NTVkZTMyMmU0NDFmZGVkNGI3NzVhNzY1N2UwYjMxOTZiNmZkYTg2MzY0NiJ9fX0=").withName(s ? Message.SEARCH_ECO_TYPE.getMsg() : "&cSearch by EcoType").withAction("search_by_eco_type" + (s ? "_getFrom" : "")).toItem();
        ItemStack material = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYjU0YTA5YzhlMzZjYzA5M2UzNzUzMjg3YTVjYWM0YjM3ZTU2NTRjYTUxOGM2NTgyYWI5OWNhYTk1MTM0NTk1ZSJ9fX0=").withName(s ? Message.SEARCH_MATERIAL_TYPE.getMsg() : "&cSearch by Material").withAction("search_by_material" + (s ? "_getFrom" : "")).toItem();
        ItemStack name = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMmFkOGEzYTNiMzZhZGQ1ZDk1NDFhOGVjOTcwOTk2ZmJkY2RlYTk0MTRjZDc1NGM1MGU0OGU1ZDM0ZjFiZjYwYSJ9fX0=").withName(s ? Message.SEARCH_NAME_TYPE.getMsg() : "&cSearch by Name/ID").withAction("search_by_name" + (s ? "_getFrom" : "")).toItem();
        // Selector mode returns to the main shop, while the editor goes back to the category
        // selector.
        ItemStack back = new ItemBuilder(Material.PRISMARINE_SHARD).withName(s ? Message.BACK.getMsg() : "&cBack").withAction(s ? "back_ishop" : "back_selector_category").toItem();

        inv.setItem(30, itemType);
        inv.setItem(31, ecoType);
        // Slot 32 is left empty between the two pairs of search heads.
        inv.setItem(33, material);
        inv.setItem(34, name);
        inv.setItem(8, back);
        player.openInventory(inv);
    }

}
