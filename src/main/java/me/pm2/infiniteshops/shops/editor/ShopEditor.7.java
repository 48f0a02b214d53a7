package me.pm2.infiniteshops.shops.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.shops.enums.ItemType;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * This is the inventory holder for the shop editor menus. It keeps per-player editing state keyed
 * by UUID. inv is replaced each time a menu is built, so only the last menu built is held.
 */
public class ShopEditor implements InventoryHolder {

    private Inventory inv;

    private final Map<UUID, Integer> materialPage;
    private final Map<UUID, String> searchMaterials;
    private final Map<UUID, ShopCategory.ShopItemWrapper> shopItem;

    private final Map<String, String> heads;

    /**
     * This builds the item-type picker. type chooses the title, the message template, which
     * ItemType entries are offered, their slot layout and the action prefix. Any type not matched
     * below uses the "Set Item_Type" texts and the "set_item_type_" action.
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

        // OR and AND are excluded from the choices, and the remaining values keep their enum
        // order, which the index-based removals below depend on.
        List<ItemType> items = Stream.of(ItemType.values()).filter(i -> !i.equals(ItemType.OR) && !i.equals(ItemType.AND)).collect(Collectors.toList());
        List<String> heads = new ArrayList<>(Arrays.asList(
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYjgyN2FhNWNhMDM5Mzk5ZTBmNmM1MjYxODZlYjFhYzAwM2Y2YzE5MWFiYWI1N2JlMjhkMWZkODUwMDI2MzIxNSJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYmRkZGNjZTdhNmFlNDAxOTU0YWFiYjI0MTYyN2Q3NzAzM2YzZWQxY2NjYWMyNmRlNDQ3OWQ5YjA2NTc3OGFkMiJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYmE4OTc4Y2NiZjU3NmY0NDZlMjFjNTFkM2U4MGZjN2Y4NTY2ZWI3MjY1Y2M0M2M0YWQ3MWNmYjc4YzE2NTI1NyJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMWM4ZjA4MzljMmRiNDlmZGI1ZmM0NTUxNmY3ZTBlMWY2MzE1MTY4OGEwMjY3ZDBkZmQxM2Y4MTYyMWU2ZDU0NCJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYjJmNzkwMTZjYWQ4NGQxYWUyMTYwOWM0ODEzNzgyNTk4ZTM4Nzk2MWJlMTNjMTU2ODI3NTJmMTI2ZGNlN2EifX19"
        ));

        // Operator precedence makes this read as (no "selector" and has "display") or has
        // "player". So "player_selector" enters this branch, and plain "selector" and non-display
        // types fall to the else branch.
        if(!type.contains("selector") && type.contains("display") || type.contains("player")){
            if(type.equalsIgnoreCase("set_item_type_display_type")) {
                // items and heads must stay aligned index by index, so every removal is made on
                // both lists. After remove(0), the two remove(2) calls drop the entries that were
                // originally at indices 3 and 4.
                items.remove(0);
                heads.remove(0);

                // Each remove(2) shifts the rest left, so calling it twice removes two
                // neighbouring entries.
                items.remove(2);
                items.remove(2);
                heads.remove(2);
                heads.remove(2);
            }
        }else{
            // Two remove(2) calls here drop the entries originally at indices 2 and 3, keeping 0,
            // 1 and 4 of the five heads.
            items.remove(2);
            items.remove(2);
            heads.remove(2);
            heads.remove(2);
        }
        // The loop is bounded by heads, so items must hold at least as many entries as heads after
        // the removals. Otherwise items.get(i) throws.
        for (int i = 0; i < heads.size(); i++) {
            ItemStack item = new ItemBuilder(Material.PLAYER_HEAD).asHead(heads.get(i))
                    .withAction(type.equalsIgnoreCase("selector") ? "search_item_type_" + items.get(i) :
                            type.equalsIgnoreCase("player_selector") ? "player_selector_search_item_type_" + items.get(i) :
                                    type.equalsIgnoreCase("set_item_type_display_type") ? "set_display_item_type_" + items.get(i) :
                                        "set_item_type_" + items.get(i))
                    .withName(message.replace("%itemType%", items.get(i).toString().toLowerCase())).toItem();
            // Player and plain non-display types fill consecutive slots starting at 30. Example:
            // five heads go in slots 30 to 34.
            if(!type.contains("selector") && !type.contains("display") || type.contains("player")) {
                inv.setItem(30 + i, item);
            } else {
                // Other types spread the heads out: 4 apart for display types, 2 apart otherwise.
                // Example: two display heads go in slots 30 and 34, and three selector heads go in
                // 30, 32 and 34.
                inv.setItem(30 + (i * (type.contains("display") ? 4 : 2)), item);
            }
        }

        // The task is registered with slot 30, the first slot the heads use, before the menu is
        // opened.
        addTask(player, type, 30);
        player.openInventory(inv);
    }

    public void removeShopItem(Player player){
        this.shopItem.remove(player.getUniqueId());
    }

    /**
     * This opens the display item creator for the player's current shop item. "selector" and
     * "display_build" add suffixes to every action, so clicks are routed back to the matching
     * flow.
     */
    public void loadDisplayCreator(Player player, String type) {
        // Material paging and search state are cleared so a later material picker starts fresh for
        // this player.
        this.materialPage.remove(player.getUniqueId());
        this.searchMaterials.remove(player.getUniqueId());
        ShopCategory.ShopItemWrapper shopItemWrapper = getShopItem(player);
        boolean s = type.equalsIgnoreCase("selector"), isFromDisplay = type.equalsIgnoreCase("display_build");
        // Outside selector mode the title uses the wrapper's name, so a shop item must already be
        // set for this player.
        inv = getBaseInventory(s ? "&a&lCreate display ShopItemFrame" : "&a&lCreate display for " + shopItemWrapper.getName());

        // When no material is set, an item frame stands in, and no "current value" lore is shown.
        ItemStack display = new ItemBuilder(shopItemWrapper.getMaterial() == null ? Material.ITEM_FRAME : shopItemWrapper.getMaterial())
                .clone(shopItemWrapper.getDisplayItem())
                .withAction("set_display_material" + (s ? "_selector" : isFromDisplay ? "_display_build" : "")).withName("&cSet display material")
                .withLore(shopItemWrapper.getMaterial() == null ? null : Arrays.asList("", "&fCurrent value: this", "")).toClonedItem();
        @Nullable ItemStack displayItemstack = shopItemWrapper.getDisplayItem();
        // The current name is shown only when the display item has a non-empty display name.
        // Otherwise the lore is null.
        ItemStack name = new ItemBuilder(Material.NAME_TAG).withAction("set_display_name" + (s ? "_selector" : isFromDisplay ? "_display_build" : ""))
                .withLore(displayItemstack != null && displayItemstack.getItemMeta() != null && displayItemstack.getItemMeta().hasDisplayName() && !displayItemstack.getItemMeta().getDisplayName().equalsIgnoreCase("") ? Arrays.asList("", "&fCurrent value: &c" + displayItemstack.getItemMeta().getDisplayName(), "") : null).withName("&cSet name").toItem();
        ItemStack lore = new ItemBuilder(Material.PAPER).withAction("set_display_lore" + (s ? "_selector" : isFromDisplay ? "_display_build" : ""))
                .withLore(displayItemstack != null && displayItemstack.getItemMeta() != null && displayItemstack.getItemMeta().hasLore() ? Arrays.asList("", "&fCurrent value:", "") : null,
                        displayItemstack != null && displayItemstack.getItemMeta() != null && displayItemstack.getItemMeta().hasLore() && displayItemstack.getItemMeta().getLore() != null ? displayItemstack.getItemMeta().getLore() : null).withName("&cSet lore").toItem();
        ItemStack amount = new ItemBuilder(Material.CHEST).withAction("set_display_amount" + (s ? "_selector" : isFromDisplay ? "_display_build" : ""))
                .withLore(displayItemstack == null ? null : Arrays.asList("", "&fCurrent value: &c" + displayItemstack.getAmount(), "")).withName("&cSet amount").toItem();
        List<String> itemFlags = new ArrayList<>();
        // Flag lines get a trailing blank entry only when at least one flag is set. An empty list
        // means no lore is shown.
        if(displayItemstack != null && displayItemstack.getItemMeta() != null && !displayItemstack.getItemMeta().getItemFlags().isEmpty()) {
            displayItemstack.getItemMeta().getItemFlags().forEach(f -> itemFlags.add("&f - " + f.toString().toLowerCase()));
            itemFlags.add("");
        }
        ItemStack flags = new ItemBuilder(Material.RED_BANNER).withAction("set_display_flags" + (s ? "_selector" : isFromDisplay ? "_display_build" : ""))
                .withLore(!itemFlags.isEmpty() ? Arrays.asList("", "&fCurrent value:") : null,
                        !itemFlags.isEmpty() ? itemFlags : null).withName("&cSet ItemFlags").toItem();
        // The shown toggle has no "_selector" suffix, because it is never placed in selector mode.
        ItemStack show = new ItemBuilder(shopItemWrapper.isShownInInventory() ? Material.EMERALD : Material.REDSTONE)
                .withAction("set_display_shown" + (isFromDisplay ? "_display_build" : ""))
                .withLore(Arrays.asList("", "&fCurrent value: " + (shopItemWrapper.isShownInInventory() ? "&ashown" : "&chidden"), "")).withName("&cSet shown in inventory").toItem();

        inv.setItem(30, display);
        inv.setItem(31, name);
        inv.setItem(32, lore);
        inv.setItem(33, amount);
        inv.setItem(34, flags);
        // In selector mode, setting null clears slot 41, so no shown/hidden toggle appears there.
        inv.setItem(41, s ? null : show);

        inv.setItem(7, build("save", "&aSave display item", "save_display_item" + (s ? "_selector" : isFromDisplay ? "_display_build" : "")));
        inv.setItem(8, build("delete", "&cDelete display item", "delete_display_item" + (s ? "_selector" : isFromDisplay ? "_display_build" : "")));

        player.openInventory(inv);
    }

    /**
     * This builds the item-flag toggles. itemType picks the back button's action and label, and it
     * is embedded in each toggle action. Any unmatched value returns to the item creator.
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
        // Flags present on the item's meta mark which heads show "Disable". When the item has no
        // meta, every flag shows "Enable".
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

        List<ItemFlag> flags = Arrays.stream(ItemFlag.values()).collect(Collectors.toList());
        for (int i = 0; i < flags.size(); i++) {
            // headsTrue and headsFalse are indexed by ItemFlag ordinal position and hold nine
            // entries each. An ItemFlag enum with more values would throw here.
            ItemStack item = new ItemBuilder(Material.PLAYER_HEAD).asHead(itemFlags.contains(flags.get(i)) ? headsTrue.get(i) : headsFalse.get(i))
                    .withName(itemFlags.contains(flags.get(i)) ? "&cDisable " + flags.get(i).toString().toLowerCase().replaceAll("_", " ") : "&aEnable " + flags.get(i).toString().toLowerCase().replaceAll("_", " "))
                    .withAction("toggle-itemflag-" + itemType + "-" + flags.get(i).toString())
                    .toItem();
            // This maps each flag index to a slot with gaps between rows. Indices 0 to 4 go to
            // slots 30 to 34, indices 5 and 6 to slots 39 and 40, and indices 7 and up to slots 42
            // and onward. Example: i=8 goes to slot 43.
            int offset = i < 5 ? 30 : (i >= 7 ? 35 : 34);
            inv.setItem(offset + i, item);
        }

        ItemStack back = new ItemBuilder(Material.BARRIER).withName(text).withAction(action).toItem();
        // The back button always sits in slot 8, outside the 30 to 44 flag area.
        inv.setItem(8, back);

        player.openInventory(inv);
    }

}
