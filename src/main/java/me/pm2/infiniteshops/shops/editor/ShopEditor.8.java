package me.pm2.infiniteshops.shops.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.shops.gamble.items.GambleItem;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.utils.enchant.EnchantParser;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the editor menus. The last menu built is kept in inv and is also what this holder reports,
 * so every method replaces it before opening. Per-player state is keyed by UUID.
 */
public class ShopEditor implements InventoryHolder {
    private Inventory inv;

    private final Map<UUID, ShopCategory> shopCategoryCreator;
    private final Map<UUID, Integer> materialPage;
    private final Map<UUID, ItemStack> itemCursor;
    private final Map<String, String> heads;

    /**
     * Builds the item creator menu. When type is "selector" (any case), every action gets a
     * "_selector" suffix, so clicks go to the selector handlers and not the shop item ones. The
     * wrapper for the player is expected to exist.
     */
    public void createItem(Player player, String type) {
        ShopCategory.ShopItemWrapper shopItemWrapper = getShopItem(player);
        assert shopItemWrapper != null;

        @Nullable ItemStack itemStack = shopItemWrapper.getItem();
        boolean s = type.equalsIgnoreCase("selector");
        inv = getBaseInventory(s ? "&a&lCreate item for ShopItemFrame" : "&a&lCreate item for " + shopItemWrapper.getName());
        // The "Already copied" line reads true only when both the item and the display item exist
        // and are similar. If either is null it reads false.
        ItemStack copy = new ItemBuilder(Material.STRUCTURE_VOID).withName("&cCopy from display item")
                .withAction("copy_display_to_item" + (s ? "_selector" : ""))
                .withLore(Arrays.asList(
                        "",
                        "&fAlready copied: " + ((itemStack == null || shopItemWrapper.getDisplayItem() == null) ? "&cfalse" : itemStack.isSimilar(shopItemWrapper.getDisplayItem()) ? "&atrue" : "&cfalse"),
                        "",
                        "&f&o* This is one time setting",
                        "&f&oMake sure to not copy if you don't want this!"
                )).toItem();
        // With no item yet, an item frame stands in for both the icon and the clone source. The
        // "Current value" lore is left out in that case.
        ItemStack display = new ItemBuilder(itemStack == null ? Material.ITEM_FRAME : itemStack.getType())
                .clone(itemStack != null ? itemStack : new ItemStack(Material.ITEM_FRAME))
                .withAction("set_item_material" + (s ? "_selector" : ""))
                .withName("&cSet item material")
                .withLore(itemStack == null ? null : Arrays.asList("", "&fCurrent value: this" , "")).toClonedItem();
        // Name lore is shown only for a non-empty display name. An empty name counts as no name.
        ItemStack name = new ItemBuilder(Material.NAME_TAG)
                .withAction("set_item_name" + (s ? "_selector" : ""))
                .withLore(itemStack != null && itemStack.getItemMeta() != null && itemStack.getItemMeta().hasDisplayName() && !itemStack.getItemMeta().getDisplayName().equalsIgnoreCase("")
                        ? Arrays.asList("", "&fCurrent value: &c" + itemStack.getItemMeta().getDisplayName(), "") : null)
                .withName("&cSet name").toItem();
        // The lore button takes two lore parts: a header and the item's own lines. Both are null
        // unless the item has lore.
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
        // Flag names are lowercased for display. A trailing blank line is added only when at least
        // one flag exists.
        if (itemStack != null && itemStack.getItemMeta() != null && !itemStack.getItemMeta().getItemFlags().isEmpty()) {
            itemStack.getItemMeta().getItemFlags().forEach(f -> itemFlags.add("&f - " + f.toString().toLowerCase()));
            itemFlags.add("");
        }
        // An empty list means no item or no enchantments. It becomes null lore, so the button
        // shows no lore at all.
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
     * A null GambleItem opens a blank creator. Each button then shows no current value.
     */
    public void createGambleItem(Player player, @Nullable GambleItem itemStack) {
        inv = getBaseInventory("&a&lCreate/Edit gamble item");

        ItemStack type = new ItemBuilder(itemStack == null ? Material.ITEM_FRAME : itemStack.getItemStack().getType())
                .withName("&aSet item type").withAction("gamble_set_material_type").toItem();
        @Nullable String currDisplay = itemStack != null && itemStack.getItemStack().hasItemMeta() && itemStack.getItemStack().getItemMeta() != null && itemStack.getItemStack().getItemMeta().hasDisplayName() ?
                itemStack.getItemStack().getItemMeta().getDisplayName() : null;
        ItemStack name = new ItemBuilder(Material.NAME_TAG).withName("&aSet display name")
                .withLore(currDisplay == null ? null : Arrays.asList("", "&fCurrent value: " + currDisplay, "")).withAction("gamble_set_name").toItem();
        @Nullable List<String> currLore = itemStack != null && itemStack.getItemStack().hasItemMeta() && itemStack.getItemStack().getItemMeta() != null && itemStack.getItemStack().getItemMeta().hasLore() ?
                itemStack.getItemStack().getItemMeta().getLore() : null;
        // The trailing blank line is appended to the list returned by getLore.
        if (currLore != null) {
            currLore.add("");
        }
        ItemStack lore = new ItemBuilder(Material.PAPER).withName("&aSet lore")
                .withLore(currLore != null ? Arrays.asList("", "&fCurrent value:") : null, currLore).withAction("gamble_set_lore").toItem();
        ItemStack amount = new ItemBuilder(Material.CHEST).withName("&aSet amount")
                .withLore(itemStack != null ? Arrays.asList("", "&fCurrent value: &a" + itemStack.getItemStack().getAmount(), "") : null)
                .withAction("gamble_set_amount").toItem();
        @Nullable List<String> itemFlags;
        if (itemStack != null && itemStack.getItemStack().hasItemMeta() && itemStack.getItemStack().getItemMeta() != null && !itemStack.getItemStack().getItemMeta().getItemFlags().isEmpty()) {
            itemFlags = new ArrayList<>();
            itemStack.getItemStack().getItemMeta().getItemFlags().forEach(f -> itemFlags.add(" &f- " + f.toString().toLowerCase()));
            itemFlags.add("");
        } else {
            itemFlags = null;
        }
        // Chance lore appears only when a chance is set. It is shown with a percent sign.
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
     * Shows the item in slot 32, framed by coloured panes. Without a display name, the title falls
     * back to the material name, lowercased with underscores as spaces, e.g. DIAMOND_SWORD becomes
     * "diamond sword".
     */
    public void previewGambleItem(Player player, ItemStack itemStack) {
        ItemMeta meta = itemStack.getItemMeta();
        String display = (meta != null && meta.hasDisplayName()) ? meta.getDisplayName() : itemStack.getType().toString().toLowerCase().replaceAll("_", " ");
        this.inv = getBaseInventory("&a&lPreview current: " + display);
        // These three slot lists must not overlap each other or slot 32, or a later fill would
        // overwrite an earlier one.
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
     * Returns an empty list for a null item or one with no enchantments. Otherwise the list starts
     * with a blank spacer line, then one " - NAME level" line per enchantment, using the key path
     * uppercased with spaces for underscores.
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
                enchants.add(" &f- " + values.getKey().getKey().getKey().toUpperCase().replaceAll("_", " ") + " " + values.getValue());
            }
        }
        return enchants;
    }

    /**
     * Paged enchantment toggle menu. type picks the back button and the action suffix: "selector",
     * "gamble", or anything else for the shop item editor.
     */
    public void setEnchant(Player player, ItemStack item, String type, int page) {
        inv = getBaseInventory("&a&lSet Enchantments");
        String action = type.equalsIgnoreCase("selector") ? "back_item_selector" : type.equalsIgnoreCase("gamble") ? "gamble_create_item" : "back_item";
        String text = type.equalsIgnoreCase("selector") ? "&cBack to Item Creator" : type.equalsIgnoreCase("gamble") ? "&cBack to Gamble Item Creator" : "&cBack to Item Creator";
        // Sorting by key path gives each page a stable order, so page indexes point at the same
        // enchantments between opens.
        List<Enchantment> enchants = EnchantParser.getEnchants().stream().sorted(Comparator.comparing(s -> s.getKey().getKey())).collect(Collectors.toList());

        List<Integer> slots = slots();
        // If slots() held 21 slots, page 1 would cover indexes 21 to 41, and to is clamped to the
        // list size. A page past the end leaves from >= to, so no books are placed.
        int from = page * slots.size();
        int to = Math.min(from + slots.size(), enchants.size());

        for (int index = from; index < to; index++) {
            Enchantment enchant = enchants.get(index);
            inv.setItem(slots.get(index -  from), createEnchantItem(item, enchant, type));
        }
        // The page is stored per player, so the next and previous handlers can work out the
        // neighbouring page.
        materialPage.put(player.getUniqueId(), page);
        // Next appears only when enchantments remain beyond this page, and previous only after
        // page 0. Passing null clears the slot.
        inv.setItem(5, enchants.size() > to ? build("next_page", "&cNext page", "next_enchant" + (type.equalsIgnoreCase("selector") ? "_selector" : type.equalsIgnoreCase("gamble") ? "_gamble" : "")) : null);
        inv.setItem(3, page > 0 ? build("previous_page", "&cPrevious page", "previous_enchant" + (type.equalsIgnoreCase("selector") ? "_selector" : type.equalsIgnoreCase("gamble") ? "_gamble" : "")) : null);
        inv.setItem(8, new ItemBuilder(Material.BARRIER).withName(text).withAction(action).toItem());
        player.openInventory(inv);
    }

    /**
     * An enchantment already on the item is shown as "Disable" at its current level. A missing one
     * is shown as "Enable" at level 1.
     */
    private ItemStack createEnchantItem(ItemStack item, Enchantment enchant, String type) {
        boolean enabled = item.getEnchantments().containsKey(enchant);
        String name = (enabled ? "&cDisable " : "&aEnable ") + enchant.getKey().getKey().replace("_", " ");
        int level = enabled ? item.getEnchantments().get(enchant) : 1;

        return new ItemBuilder(Material.ENCHANTED_BOOK)
                .withName(name)
                .withEnchant(enchant, level)
                .withAction(getEnchantAction(enchant, type))
                .toItem();
    }

    /**
     * Uses the full namespaced key, e.g. "minecraft:sharpness", not just the path. Handlers must
     * parse it in this form.
     */
    private String getEnchantAction(Enchantment enchant, String type) {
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
     * Menu for choosing a single enchantment value for the player's shop item. It uses the same
     * sort order and paging math as setEnchant.
     */
    public void setEnchantment(Player player, String type, int page) {
        inv = getBaseInventory("&a&lSet Enchantment");

        List<Enchantment> enchants = EnchantParser.getEnchants().stream().sorted(Comparator.comparing(s -> s.getKey().getKey())).collect(Collectors.toList());
        List<Integer> slots = slots();
        int from = page * slots.size();
        int to = Math.min(from + slots.size(), enchants.size());
        for (int index = from; index < to; index++) {
            Enchantment enchant = enchants.get(index);
            // The enchantment matching the wrapper's current one is labelled as the current value.
            // A missing wrapper or enchantment labels every book as a choice.
            inv.setItem(slots.get(index - from), new ItemBuilder(Material.ENCHANTED_BOOK)
                    .withName(getShopItem(player) != null && getShopItem(player).getEnchantment() != null && getShopItem(player).getEnchantment().equals(enchant)
                            ? "&aCurrent value: " + enchant.getKey().getKey().toLowerCase().replaceAll("_", " ")
                            : "&cSet enchantment to " + enchant.getKey().getKey().replaceAll("_", " "))
                    .withEnchant(enchant, 1)
                    .withAction("set_enchantment_value" + (type.equalsIgnoreCase("selector") ? "_selector" : "")).toItem());
        }
        // This shares the per-player page map with the other paged menus. Opening one menu
        // overwrites the page stored by another.
        materialPage.put(player.getUniqueId(), page);

        ItemStack back = new ItemBuilder(Material.BARRIER).withName("&cBack to Item Creator").withAction("back_item" + (type.equalsIgnoreCase("selector") ? "_selector" : "")).toItem();

        inv.setItem(8, back);
        inv.setItem(5, enchants.size() > to ? build("next_page", "&cNext page", "next_enchantment" + (type.equalsIgnoreCase("selector") ? "_selector" : "")) : null);
        inv.setItem(3, page > 0 ? build("previous_page", "&cPrevious page", "previous_enchantment" + (type.equalsIgnoreCase("selector") ? "_selector" : "")) : null);
        player.openInventory(inv);
    }

    /**
     * The player must already have a category in shopCategoryCreator. The cursor entry is cleared
     * first, so no stale item is held while the menu is rebuilt.
     */
    public void setSlots(Player player, ShopCategory.ShopItemWrapper shopItemWrapper) {
        itemCursor.remove(player.getUniqueId());
        ShopCategory shopCategory = shopCategoryCreator.get(player.getUniqueId());
        inv = shopCategory.createInventory(this);
        ItemStack itemStack = new ItemBuilder(shopItemWrapper.getDisplayItem())
                .withLore(Arrays.asList("", "&fTo remove this item, press right click", "")).toItem();

        // Each filled slot gets hint lore. Slots similar to the item being placed can be removed
        // with right click, and other slots can be replaced with shift+left click.
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) != null) {
                ItemStack item = inv.getItem(i);
                ItemStack builder = new ItemBuilder(item)
                        .withLore(!item.isSimilar(shopItemWrapper.getDisplayItem())
                                ? Arrays.asList("", "&fTo replace this item, press shift+left click", "")
                                : Arrays.asList("", "&fTo remove this item, press right click", ""))
                        .toItem();
                inv.setItem(i, builder);
            }
        }
        player.openInventory(inv);
        // The cursor item is stored only after the menu opens, before the timed "set_slots" task
        // is scheduled.
        itemCursor.put(player.getUniqueId(), itemStack);
        addTask(player, "set_slots", 1000);
    }

    /**
     * The third parameter is not read. Only the signature uses it.
     */
    public void setEcoType(Player player, String type, String anotherStringToBeUnique) {
        inv = getBaseInventory(type.equalsIgnoreCase("player_shop") ? Message.SET_ECO_TYPE_TITLE.getMsg() :
                type.equalsIgnoreCase("player_selector") ? Message.SEARCH_ECO_TYPE.getMsg() :
                        type.equalsIgnoreCase("selector") ? "&a&lSearch by EcoType" : "&a&lSet EcoType"
        );
        // Head textures line up by index with EcoType.values() order. There must be no more heads
        // than EcoType values, since each index also reads ecoTypes.get(i).
        List<String> heads = getStrings(type);
        List<EcoType> ecoTypes = Arrays.stream(EcoType.values()).collect(Collectors.toList());

        // The player shop layout starts one slot further right, at 31 instead of 30.
        int offset = type.equalsIgnoreCase("player_shop") ? 31 : 30;
        for (int i = 0; i < heads.size(); i++) {
            String action;
            String ecoTypeName;
            if (type.equalsIgnoreCase("player_shop")) {
                action = "player_shop_set_eco_type_" + ecoTypes.get(i);
                ecoTypeName = Message.ECO_TYPE.getMsg();
                // The placeholder is replaced only when present, so a message without %ecoType% is
                // shown as it is.
                if (ecoTypeName.contains("%ecoType%")) {
                    ecoTypeName = ecoTypeName.replace("%ecoType%", ecoTypes.get(i).toString().toLowerCase().replaceAll("_", " "));
                }
            } else if (type.equalsIgnoreCase("player_selector")) {
                action = "player_selector_search_eco_type_" + ecoTypes.get(i);
                ecoTypeName = Message.SEARCH_ECO_TYPE_MESSAGE.getMsg().replace("%ecoType%", ecoTypes.get(i).toString().toLowerCase());
            } else {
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
}
