package me.pm2.infiniteshops.shops.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.shops.enums.ButtonAction;
import me.pm2.infiniteshops.shops.enums.ItemType;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.utils.feature.Features;
import me.pm2.infiniteshops.utils.managers.Time;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class ShopEditor implements InventoryHolder {

    private Inventory inv; //The custom inventory we're gonna use
    private final InfiniteShops infiniteShops;

    //GUI
    private final Map<UUID, Inventory> playerEditor; //This is where the registered inventories are gonna be saved one by player.
    private final Map<UUID, Integer> materialPage; //map for page memory

    private final HashSet<UUID> selector; //Players currently in selector mode

    /**
     * Setup the item creator GUI
     *
     * @param player the player
     * @param page   requested page
     * @param type   the creator type
     */
    public void loadItemCreator(Player player, int page, String type) {
        // The category comes from the player's current creator session; items of type FILLER and
        // BUTTON are left out of this list.
        ShopCategory cat = getFromCreator(player);
        List<ShopCategory.ShopItemWrapper> shopItems = new ArrayList<>();

        // Selector mode reuses this same grid but swaps every button action for its selector
        // variant, so the click handler can tell the two flows apart by action string alone.
        boolean isSelector = type.equalsIgnoreCase("selector");

        String backAction = isSelector ? "back_selector_category" : "back";
        String nextAction = isSelector ? "next_item_selector" : "next_creator";
        String previousAction = isSelector ? "previous_item_selector" : "previous_creator";
        String editAction = isSelector ? "selectItem" : "edit_item";

        //Let's make a list with every item created, skipping fillers and buttons
        cat.getItems().forEach(shopItem -> {
            if(shopItem.getItemType() == ItemType.FILLER ||
                    shopItem.getItemType() == ItemType.BUTTON) return;
            shopItems.add(shopItem);
        });

        // Equal to shopItems.size(); zero here routes to the placeholder branch below.
        int items = shopItems.isEmpty() ? 0 : shopItems.size();
        List<Integer> slots = slots();
        // Rounds up so a partial last page still counts, and never drops below 1 so an empty
        // category still has one page. Example: 30 items over 28 slots gives 2 pages.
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
            // Pages are 1-based, so page 1 starts at index 0; with 28 slots, page 3 starts at item
            // 56. A page of 0 or less gives a negative index and throws on get.
            int curr = ((page - 1) * slots.size());
            for (int i : slots) {
                if (curr >= items) break;
                ShopCategory.ShopItemWrapper iW = shopItems.get(curr);

                // Selector entries always show "Set to" plus the name; otherwise the display name
                // wins, then the name, and an empty name falls back to the type text from getType.
                String name = isSelector ? "&cSet to " + getName(iW) :
                        iW.getDisplayName() != null ? iW.getDisplayName() :
                                (getName(iW).equalsIgnoreCase("") ? getType(iW) : getName(iW));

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
                // Advancing only while another item exists and breaking otherwise stops the loop
                // on the last item, so later slots keep whatever the base inventory put there.
                if (curr < items - 1) ++curr;
                else break;
            }
        } else {
            // Only the first grid slot holds the placeholder; slots() must never be empty or this
            // throws.
            inv.setItem(slots.get(0), noItems); //Placeholder shown when there are no items
        }

        // The next arrow appears only while pages remain after this one, and the previous arrow
        // only after page 1.
        if (maxPages > page) inv.setItem(6, build("next_page", "&c&lNext page", nextAction)); //Sets next page arrow
        if (page > 1) inv.setItem(4, build("previous_page", "&c&lPrevious page", previousAction)); //Sets previous page arrow

        inv.setItem(8, back);
        // Create and import are editor-only; setting null clears those slots in selector mode.
        inv.setItem(27, isSelector ? null : create);
        inv.setItem(36, isSelector ? null : importItems);

        player.openInventory(inv);
        // The inventory is registered after opening so the player's map entry always points at the
        // menu now shown.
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
        if (wrapper.getDisplayItem() != null) {
            // The configured item id is preferred; without one the material name is lower-cased
            // with underscores turned into spaces, for example DIAMOND_SWORD becomes "diamond
            // sword". The display item is checked before the stored item.
            return infiniteShops.getSettings().getItemId(wrapper.getDisplayItem()) != null ?
                    infiniteShops.getSettings().getItemId(wrapper.getDisplayItem()) :
                    wrapper.getDisplayItem().getType().toString().toLowerCase().replaceAll("_", " ");
        } else if (wrapper.getItem() != null) {
            return infiniteShops.getSettings().getItemId(wrapper.getItem()) != null ?
                    infiniteShops.getSettings().getItemId(wrapper.getItem()) :
                    wrapper.getItem().getType().toString().toLowerCase().replaceAll("_", " ");
        }
        // Reached only when neither a display item nor an item is set.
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
        inv.setItem(30, itemType);

        //If the ItemType isn't set yet, it just opens the GUI
        if (shopItemWrapper.getItemType() == null) {
            player.openInventory(inv);
            return;
        }

        // Leaving the creator grid for an item page drops the remembered page.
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

        // Non-null is already guaranteed by the early return above.
        switch (Objects.requireNonNull(type)) {
            case BUTTON:
                // The value button is hidden only for CLOSE, which needs no value; a missing
                // action still shows it.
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

        // A null slot means the item is placed with addItem rather than at a fixed slot; a list
        // slot is shown one entry per line.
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

        @Nullable List<String> ecoParsed = shopItemWrapper.getPrices() == null ? null : getEcoType(shopItemWrapper, null, null);

        @Nullable Object[] dynamicSell = shopItemWrapper.getDynamicPricing("sell");
        @Nullable Object[] dynamicBuy = shopItemWrapper.getDynamicPricing("buy");

        // Built only when the dynamic pricing feature is on; otherwise slot 41 stays empty.
        @Nullable ItemStack dynamicPricing = isDynamic ?
                new ItemBuilder(Material.PLAYER_HEAD)
                        .asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZDRmOTA3MmQ5OWQxM2ZiNmY5NTVmZWUwMWIzMDc3NDk2N2QyYTJlMGE4MGE5MWI4ODliODVjNzlkYzhhNWE1NSJ9fX0=")
                        .withName("&cSet dynamic pricing")
                        .withAction("set_dynamic_pricing_" + type)
                        .withLore(getDynamicPricing(dynamicSell, dynamicBuy))
                        .toItem() : null;


        inv.setItem(31, material);
        inv.setItem(32, isSelector ? null : slots);
        // BUTTON and FILLER entries have no price, stock or dynamic pricing, so these slots are
        // cleared for them; COMMAND also has no sell limit.
        inv.setItem(34, typeItem != ItemType.BUTTON && typeItem != ItemType.FILLER ?
                build("eco_type", "&cSet EcoType", (isSelector ? "selector_" : "") + "set_eco_type", ecoParsed) : null);

        inv.setItem(39, typeItem != ItemType.BUTTON && typeItem != ItemType.FILLER ?
                build("limited_stock", "&cSet limited stock", "set_limited" + (isSelector ? "_selector" : ""),
                        shopItemWrapper.getDefaultStock() == null || shopItemWrapper.getResetTime() == null ?
                                null : Arrays.asList("",
                                "&fCurrent values:",
                                " &7- Stock amount: &c" + shopItemWrapper.getDefaultStock(),
                                " &7- Reset time: &c" + Time.processTime((long) shopItemWrapper.getResetTime() * 1000),
                                "")) : null);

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

                // The lore stays null when no commands exist, so the button shows no "Current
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

                // The toggle icon and the lore text both follow isAllowedIllegalStacks, so they
                // always agree.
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
        // With neither side configured there is no lore at all.
        if (dynamicSell == null && dynamicBuy == null) return null;

        List<String> values = new ArrayList<>(Arrays.asList("",
                dynamicSell == null || dynamicBuy == null ? "&fCurrent value:" : "&fCurrent values:"));

        // Index 0 is read as a boolean percentage flag and index 2 as the amount; with the flag
        // true, 5 shows as "5%".
        if (dynamicBuy != null && dynamicBuy[0] != null) {
            values.add(" &fOn buy: &c" + (Boolean.parseBoolean(dynamicBuy[0].toString()) ? dynamicBuy[2] + "%" : dynamicBuy[2]));
        }

        if (dynamicSell != null && dynamicSell[0] != null) {
            values.add(" &fOn sell: &a" + (Boolean.parseBoolean(dynamicSell[0].toString()) ? dynamicSell[2] + "%" : dynamicSell[2]));
        }

        values.add("");
        return values;
    }
}
