/*
 * Builds a Bukkit chest menu that lets a player pick how many units of one shop item to sell or
 * buy. The constructor copies the shop entry, turns its total prices into per-unit prices, and
 * loads the sell or buy menu layout from YAML. Buttons are placed from the `inventory` section,
 * then the display item is drawn on top at its configured slot. Amount changes go through
 * `setItemAmount` or `updateItem`, which keep the display copy and the transaction copy at the
 * same count and redraw the price lore. `getWrapper` hands back a copy of the entry carrying the
 * chosen amount.
 */
package me.pm2.infiniteshops.shops.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.multipliers.Multipliers;
import me.pm2.infiniteshops.shops.enums.GUIActions;
import me.pm2.infiniteshops.shops.tax.TaxManager;
import me.pm2.infiniteshops.shops.tax.Taxes;
import me.pm2.infiniteshops.utils.ChatUtils;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.feature.Features;
import me.pm2.infiniteshops.utils.managers.Eval;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds one selection session: the display and transaction item copies, per-unit prices, and the
 * built inventory.
 */
public class ShopMultipleSelect {

    private final InfiniteShops infiniteShops = InfiniteShops.getInstance();
    /**
     * Stays null if the selection is neither "sell" nor "buy", and also if `load` returns before
     * creating it.
     */
    private Inventory inv;
    private final ItemStack itemStack, displayItem;
    /**
     * Holds per-unit prices. It stays null when the wrapped entry has no prices.
     */
    private ShopCategory.Prices prices;
    private final String selection;
    /**
     * Lore template read from `display_item.lore`. It stays null until
     * `updateDisplay(YamlConfiguration)` finds that key.
     */
    private List<String> lore;
    /**
     * Menu size in slots after row conversion. The slot checks in `load` compare against it.
     */
    private int size;
    /**
     * Slot of the display item. It defaults to 0 and is also used by `getBySlot`.
     */
    private int slot;
    private final ShopCategory.ShopItemWrapper wrapper;
    @Nullable
    private final Player player;

    /**
     * Build the multiple selector for sell and buy menu
     *
     * @param selection the select 'sell' | 'buy'
     * @param wrapper   the data of shop item
     */
    public ShopMultipleSelect(String selection, ShopCategory.ShopItemWrapper wrapper, @Nullable Player player) {

        this.player = player;
        this.wrapper = wrapper;
        this.selection = selection;
        // The display item is cloned so amount and lore edits here never touch the stored shop
        // entry.
        this.displayItem = wrapper.getDisplayItem().clone();
        assert wrapper.getItem() != null;
        this.itemStack = wrapper.getItem().clone();

        // The display copy must start at the transaction item's amount, because `updateItem`
        // changes each copy from its own current count.
        this.displayItem.setAmount(itemStack.getAmount());

        if (wrapper.getPrices() != null) {
            // Must run after `itemStack` is set, because the division uses its amount.
            prices = getPrices(wrapper);
        }

        // The boolean result is ignored, so an unknown selection just leaves `inv` null.
        loadInventory(this.infiniteShops.getShopInventory());
    }

    @NotNull
    private ShopCategory.Prices getPrices(ShopCategory.ShopItemWrapper wrapper) {
        ShopCategory.Prices price = new ShopCategory.Prices();
        price.setSellPrice(wrapper.getPrices().getSellPrice() != null ?
                (wrapper.getPrices().getSellPrice() / itemStack.getAmount()) : null);
        price.setBuyPrice(wrapper.getPrices().getBuyPrice() != null ?
                (wrapper.getPrices().getBuyPrice() / itemStack.getAmount()) : null);
        price.setEcoType(wrapper.getPrices().getEcoType() != null ?
                wrapper.getPrices().getEcoType() : null);
        price.setMaterial(wrapper.getPrices().getEcoType() != null ?
                wrapper.getPrices().getMaterial() : null);
        return price;
    }

    /**
     * Load the inventory from configuration file
     *
     * @return true if the selection is 'sell' or 'buy'
     */
    public boolean loadInventory(InventoryHolder holder) {
        // The flag only records whether the selection matched; the result of `load` is not used.
        boolean isld = false;
        switch (selection) {
            case "sell":
                load((YamlConfiguration) InfiniteShops.getInstance().getFileHandlers().getSellFile().get(), "shop_inventory/sellMenu.yml", holder);
                isld = true;
                break;
            case "buy":
                load((YamlConfiguration) InfiniteShops.getInstance().getFileHandlers().getBuyFile().get(), "shop_inventory/buyMenu.yml", holder);
                isld = true;
                break;
        }
        return isld;
    }

    /**
     * Load inventory from configuration file
     *
     * @param yml               the configuration file
     * @param configurationName the configuration file name
     * @param holder            the holder of inventory
     * @return true if all data is correct
     */
    private boolean load(YamlConfiguration yml, String configurationName, InventoryHolder holder) {

        // The four required keys are checked before anything is built, so a missing key logs once
        // and leaves `inv` unset.
        if (yml.get("name") == null) {
            ChatUtils.logFailLoad(configurationName, "name", "Please specify a valid name for sell menu");
            return false;
        }
        if (yml.get("size") == null) {
            ChatUtils.logFailLoad(configurationName, "size", "Please specify a valid size between 1 and 6 or multiple of 9");
            return false;
        }
        if (yml.get("display_item") == null) {
            ChatUtils.logFailLoad(configurationName, "display_item", "Please add a configuration section called display_item");
            return false;
        }
        if (yml.get("inventory") == null) {
            ChatUtils.logFailLoad(configurationName, "inventory", "Please add a configuration section called inventory");
            return false;
        }

        String name = yml.getString("name");

        if (name.contains("%materialType%")) {
            // Prefers the item's custom display name, otherwise uses the material name lowercased
            // with underscores turned into spaces, so DIAMOND_SWORD becomes "diamond sword".
            name = name.replace("%materialType%", itemStack.hasItemMeta() && itemStack.getItemMeta() != null && itemStack.getItemMeta().hasDisplayName() ? itemStack.getItemMeta().getDisplayName() : itemStack.getType().toString().toLowerCase().replaceAll("_", " "));
        }

        int size;
        try {
            size = Integer.parseInt(String.valueOf(yml.get("size")));
        } catch (NumberFormatException e) {
            ChatUtils.logFailLoad(configurationName, "size", "Please specify a valid size between 1 and 6 or multiple of 9");
            return false;
        }

        // Values 1 to 6 count as rows, so 3 becomes 27 slots. Any other value must already be a
        // multiple of 9: 27 stays 27, while 10 is rejected.
        if (size <= 6 && size > 0) {
            size *= 9;
        } else if (size % 9 != 0) {
            ChatUtils.logFailLoad(configurationName, "size", "Please add a valid GUI size, between 1-6 or multiple of 9");
            return false;
        }

        // Stored before the per-button lambda runs, because the lambda's slot checks read the
        // field and not the local.
        this.size = size;

        inv = Bukkit.createInventory(holder, size, ColorUtils.format(name));

        // This runs after `inv` is created, so failing here leaves an empty inventory in place
        // instead of null.
        if (yml.getConfigurationSection("inventory") == null) {
            ChatUtils.logFailLoad(configurationName, "inventory", "Please specify a configuration section called inventory in order to make MultipleSelect Inventory functional");
            return false;
        }

        yml.getConfigurationSection("inventory").getKeys(false).forEach(i -> {

            // Path prefix for this button's keys, such as `inventory.back.material`.
            String p = "inventory." + i + ".";

            Material material;

            if (yml.get(p + "material") == null) {
                ChatUtils.logFailLoad(configurationName, p + "material", "Please specify a valid material ID");
                // Returning from the lambda skips only this button; the other entries still load.
                return;
            }

            try {
                material = Material.valueOf(yml.getString(p + "material"));
            } catch (IllegalArgumentException e) {
                ChatUtils.logFailLoad(configurationName, p + "material", "Please specify a valid material ID");
                return;
            }

            int amount;
            if (yml.get(p + "amount") == null) {
                // A missing amount quietly defaults to 1, while a malformed one also defaults to 1
                // but is logged.
                amount = 1;
            } else {
                try {
                    amount = Integer.parseInt(String.valueOf(yml.get(p + "amount")));
                } catch (NumberFormatException e) {
                    amount = 1;
                    ChatUtils.logFailLoad(configurationName, p + "amount", "Please specify a valid amount");
                }
            }

            ItemStack item = new ItemStack(material, amount);
            ItemMeta meta = item.getItemMeta();

            // Name order: the configured name with colour codes, then the shop item's custom name,
            // then the button material lowercased with its underscores kept.
            meta.setDisplayName(yml.get(p + "name") != null ? ColorUtils.format(yml.getString(p + "name")) : (itemStack.getItemMeta() != null && itemStack.getItemMeta().hasDisplayName()) ? itemStack.getItemMeta().getDisplayName() : item.getType().toString().toLowerCase());

            item.setItemMeta(meta);

            if (yml.get(p + "action") != null) {

                GUIActions guiActions;

                try {
                    guiActions = GUIActions.valueOf(yml.getString(p + "action"));
                } catch (IllegalArgumentException e) {
                    ChatUtils.logFailLoad(configurationName, p + "action", "Please specify a valid GUI Action " + Arrays.toString(Arrays.stream(GUIActions.values()).toArray()));
                    // An unknown action drops the whole button, not just the action tag.
                    return;
                }

                infiniteShops.getNbtUtils().setClickAction(item, guiActions);

                // These three actions carry the shop category from the display item's NBT so the
                // click handler can tell which category they belong to.
                if (guiActions.equals(GUIActions.BACK)
                        || guiActions.equals(GUIActions.SELL_STACKS)
                        || guiActions.equals(GUIActions.BUY_STACKS)) {
                    infiniteShops.getNbtUtils().setShopItemCategory(item, infiniteShops.getNbtUtils().getShopItemCategory(displayItem));
                }
            }

            if (yml.get(p + "slot") != null) {
                if (yml.get(p + "slot") instanceof List<?>) {
                    ((List<?>) yml.get(p + "slot")).forEach(elem -> {
                        int slot;
                        try {
                            slot = Integer.parseInt(String.valueOf(elem));
                        } catch (NumberFormatException e) {
                            ChatUtils.logFailLoad(configurationName, p + "slot", "Please modify a value into the array, invalid value " + elem);
                            return;
                        }
                        // Slots past the end of the menu are logged and the button goes to the first
                        // free slot instead.
                        if (slot >= this.size) {
                            ChatUtils.logFailLoad(configurationName, p + "slot", "Please specify a slot lower than the size of the menu " + slot + " > " + this.size);
                            inv.addItem(item);
                        } else {
                            inv.setItem(slot, item);
                        }
                    });
                } else {

                    // A single slot value that is not an integer is not logged, and the button is
                    // not placed anywhere.
                    boolean isInt = true;
                    int slot = 0;

                    try {
                        slot = Integer.parseInt(String.valueOf(yml.get(p + "slot")));
                    } catch (NumberFormatException e) {
                        isInt = false;
                    }

                    if (isInt) {
                        if (slot >= this.size) {
                            ChatUtils.logFailLoad(configurationName, p + "slot", "Please specify a slot lower than the size of the menu " + slot + " > " + this.size);
                            inv.addItem(item);
                        } else {
                            inv.setItem(slot, item);
                        }
                    }
                }
            } else {
                // Without a slot key, the button goes into the first free slot.
                inv.addItem(item);
            }
        });

        // Runs last so the display item overwrites any button configured at the same slot.
        updateDisplay(yml);

        return true;
    }

    /**
     * Obtain the new shop wrapper data with changed amount
     */
    public ShopCategory.ShopItemWrapper getWrapper() {
        // The deep clone keeps the wrapper's other data, then the item, prices and display item
        // are replaced with this session's objects. The prices are the per-unit values from
        // `getPrices`, not totals.
        ShopCategory.ShopItemWrapper shopItemWrapper = wrapper.deepClone();

        shopItemWrapper.setItem(itemStack);
        shopItemWrapper.setPrices(prices);
        shopItemWrapper.setDisplayItem(displayItem);

        return shopItemWrapper;
    }

    /**
     * Set display item properties and call the general update display method
     *
     * @param yml the configuration file with display item data
     */
    public void updateDisplay(YamlConfiguration yml) {

        // Without a lore key, the previous template is kept; on first load that means none, so
        // only the item's own lore is shown.
        if (yml.get("display_item.lore") != null) {
            lore = yml.getStringList("display_item.lore");
        }
        if (yml.get("display_item.slot") == null) {
            // A missing or non-numeric slot falls back to slot 0 without logging.
            this.slot = 0;
        } else {
            try {
                this.slot = Integer.parseInt(String.valueOf(yml.get("display_item.slot")));
            } catch (NumberFormatException e) {
                this.slot = 0;
            }
        }

        if (yml.get("display_item.action") != null) {

            GUIActions actions = null;

            try {
                // An invalid action is logged, and the display item keeps whatever click action it
                // already had.
                actions = GUIActions.valueOf(yml.getString("display_item.action"));
            } catch (IllegalArgumentException e) {
                ChatUtils.logFailLoad(yml.getName(), "display_item.action", "Please select a valid actions " + Arrays.toString(Arrays.stream(GUIActions.values()).toArray()));
            }

            if (actions != null) {
                infiniteShops.getNbtUtils().setClickAction(displayItem, actions);
            }
        }

        // The config-free overload does the actual drawing, so amount changes can redraw without
        // reloading YAML.
        updateDisplay();
    }

    /**
     * Method that set data to display item and add them to the inventory
     */
    public void updateDisplay() {

        // Index 0 scales sell prices by multiplication and index 1 scales buy prices by division.
        double[] multiplier = Multipliers.getMultiplierSafe(infiniteShops, this.player);
        // Read on every redraw, so placeholder values follow the current config contents.
        YamlConfiguration config = (YamlConfiguration) infiniteShops.getFileHandlers().getConfigFile().get();

        ItemMeta meta = displayItem.getItemMeta();
        List<String> parsedLore = new ArrayList<>();

        //Check if has tax
        boolean present = infiniteShops.getFeatureManager().containFeature("taxes");
        // Taxes apply only when the feature flag is on and the feature manager lists "taxes". When
        // they are hidden, the tax is still charged in the price, but no tax lore is appended.
        boolean taxEnabled = Features.TAXES.getValue() && present;
        boolean taxHidden = (boolean) infiniteShops.getSettings().getConfigValue("taxes.hidden", Boolean.class);
        String taxLore = taxEnabled && !taxHidden ? infiniteShops.getSettings().getConfigValue("taxes.tax_lore", String.class).toString() : "";

        // The item's own lore comes first, and each template line is appended after it.
        if (itemStack.getItemMeta().getLore() != null) {
            parsedLore.addAll(itemStack.getItemMeta().getLore());
        }

        //Lore Parsing
        if (lore != null && !lore.isEmpty()) {
            lore.forEach(m -> {

                //Here enters only if there is %price% in the message
                if (m.contains("%price%")) {
                    //Sell format
                    if (selection.equalsIgnoreCase("sell") && prices.getSellPrice() != null) {
                        //Exp format
                        if (prices.getEcoType() == EcoType.EXP) {

                            // Experience tax is looked up as "levels" or "points", depending on
                            // whether the entry trades levels.
                            Taxes tax = taxEnabled ? TaxManager.getTaxSafe(infiniteShops, player, EcoType.EXP, wrapper.getLevel() ? "levels" : "points") : null;

                            if (tax != null) {

                                double totalPriceItems = prices.getSellPrice() * itemStack.getAmount();
                                // The tax is taken as a percentage of the total. For example, a
                                // unit price of 4, 10 units and a 5 percent tax give a total of
                                // 40, and 40 − 2 = 38; with multiplier 1.5 that is 57, shown as
                                // "57".
                                double price = totalPriceItems - ((totalPriceItems * tax.getTax()) / 100);

                                // The tax lore is appended before substitution, so any `%price%`
                                // or `%tax%` it contains is filled in by the next lines.
                                m = m + taxLore;
                                m = m.replace("%price%", String.format("%.0f", Double.parseDouble(String.valueOf(price * multiplier[0]))));
                                if (m.contains("%tax%")) {
                                    m = m.replace("%tax%", tax.getTaxString());
                                }
                            } else {
                                m = m.replace("%price%", String.format("%.0f", Double.parseDouble(String.valueOf((prices.getSellPrice() * itemStack.getAmount()) * multiplier[0]))));
                            }
                        }
                        //Vault economy format
                        else if (prices.getEcoType() == EcoType.VAULT) {

                            Taxes tax = taxEnabled ? TaxManager.getTaxSafe(infiniteShops, player, EcoType.VAULT, null) : null;

                            if (tax != null) {

                                double totalPriceItems = prices.getSellPrice() * itemStack.getAmount();
                                // Same tax formula as the experience branch, but the result is
                                // rounded with `Eval.round` instead of being printed with no
                                // decimals.
                                double price = totalPriceItems - (totalPriceItems * tax.getTax() / 100);

                                m = m + taxLore;
                                m = m.replace("%price%", "" + Eval.round(Double.parseDouble(String.valueOf(price * multiplier[0]))));
                                if (m.contains("%tax%")) {
                                    m = m.replace("%tax%", tax.getTaxString());
                                }

                            } else {
                                m = m.replace("%price%", "" + Eval.round(Double.parseDouble(String.valueOf((prices.getSellPrice() * itemStack.getAmount()) * multiplier[0]))));
                            }
                        }
                        //Custom format
                        else if (prices.getEcoType() == EcoType.CUSTOM
                                || prices.getEcoType() == EcoType.PLAYERPOINTS
                                || prices.getEcoType() == EcoType.TOKENENCHANT
                        ) {
                            // These currencies use neither the sell multiplier nor taxes, only
                            // unit price times amount.
                            m = m.replace("%price%", String.format("%.0f", prices.getSellPrice() * itemStack.getAmount()));
                        } else {
                            // Item-priced trades round to whole units and append the material
                            // name. For example, 2.5 per unit × 3 = 7.5 becomes "8 gold ingot".
                            m = m.replace("%price%", ((int) Math.round(prices.getSellPrice() * itemStack.getAmount())) + " " + prices.getMaterial().toString().toLowerCase().replaceAll("_", " "));
                        }
                    }
                    //Buy format
                    if (selection.equalsIgnoreCase("buy") && prices.getBuyPrice() != null) {
                        //Exp format
                        if (prices.getEcoType() == EcoType.EXP) {
                            // Buy prices are divided by the buy multiplier and are never taxed, so
                            // a multiplier of 2 halves the shown cost.
                            m = m.replace("%price%", String.format("%.0f", Double.parseDouble(String.valueOf((prices.getBuyPrice() * itemStack.getAmount()) / multiplier[1]))));
                        }
                        //Vault economy format
                        else if (prices.getEcoType() == EcoType.VAULT) {
                            m = m.replace("%price%", "" + Eval.round(Double.parseDouble(String.valueOf((prices.getBuyPrice() * itemStack.getAmount()) / multiplier[1]))));
                        }
                        //Custom format
                        else if (prices.getEcoType() == EcoType.CUSTOM
                                || prices.getEcoType() == EcoType.PLAYERPOINTS
                                || prices.getEcoType() == EcoType.TOKENENCHANT
                        ) {
                            m = m.replace("%price%", String.format("%.0f", prices.getBuyPrice() * itemStack.getAmount()));
                        } else {
                            m = m.replace("%price%", ((int) Math.round(prices.getBuyPrice() * itemStack.getAmount())) + " " + prices.getMaterial().toString().toLowerCase().replaceAll("_", " "));
                        }
                    }
                }

                //Material type placeholder
                if (m.contains("%materialType%")) {
                    // Unlike the menu title, the fallback name here keeps its underscores.
                    m = m.replace("%materialType%", itemStack.hasItemMeta() && itemStack.getItemMeta() != null && itemStack.getItemMeta().hasDisplayName() ? itemStack.getItemMeta().getDisplayName() : itemStack.getType().toString().toLowerCase());
                }

                if (m.contains("%amount%")) {
                    // Shows the display copy's amount, which the amount methods keep equal to the
                    // transaction item's amount.
                    m = m.replace("%amount%", displayItem.getAmount() + "");
                }

                if (m.contains("%ecoType%") && prices.getEcoType() != null) {

                    if (prices.getEcoType() == EcoType.EXP) {
                        // For experience, the token becomes `%ecoType%` followed by `%L%` or
                        // `%P%`. The lines below resolve `%ecoType%`, and the generic pass further
                        // down resolves the suffix.
                        m = m.replaceAll("%ecoType%", (wrapper.getLevel() ? "%ecoType%%L%" : "%ecoType%%P%"));
                    }

                    // Fallback order: a per-currency placeholder from config, then the registered
                    // currency manager's symbol, then the NOT_ENABLED text (blank for ITEM), and
                    // finally blank.
                    if (config.getString("shop.ecoType_placeholders." + prices.getEcoType()) != null) {
                        m = m.replace("%ecoType%", Objects.requireNonNull(config.getString("shop.ecoType_placeholders." + prices.getEcoType())));
                    } else if (infiniteShops.getCurrencyManager(prices.getEcoType().toString()) != null) {
                        m = m.replace("%ecoType%", infiniteShops.getCurrencyManager(prices.getEcoType().toString()).symbol());
                    } else if (config.getString("shop.ecoType_placeholders.NOT_ENABLED") != null) {
                        if (prices.getEcoType() != EcoType.ITEM) {
                            m = m.replace("%ecoType%", Objects.requireNonNull(config.getString("shop.ecoType_placeholders.NOT_ENABLED")));
                        } else {
                            m = m.replace("%ecoType%", "");
                        }
                    } else {
                        m = m.replace("%ecoType%", "");
                    }
                }
                //Placeholders configurable like %empty%
                String regex = "%[^%]+%";
                Pattern pattern = Pattern.compile(regex);
                // The matcher scans the line as it was before these replacements. A repeated token
                // is replaced everywhere at its first match, and text inserted by a replacement is
                // not scanned again.
                Matcher matcher = pattern.matcher(m);
                while (matcher.find()) {
                    if (config.get("shop.placeholders." + matcher.group()) != null) {
                        m = m.replace(matcher.group(), Objects.requireNonNull(config.getString("shop.placeholders." + matcher.group())));
                    } else {
                        m = m.replace(matcher.group(), "");
                    }
                }
                parsedLore.add(ColorUtils.format(m));
            });
        }


        meta.setLore(parsedLore);
        displayItem.setItemMeta(meta);
        // The display item is placed last, so it replaces whatever occupies its slot, including a
        // button.
        inv.setItem(slot, displayItem);
    }

    /**
     * Set a new amount to the displayItem and itemStack
     *
     * @param amount the amount
     */
    public void setItemAmount(int amount) {
        // No clamping is done here, unlike `updateItem`; both copies take the given amount as is.
        displayItem.setAmount(amount);
        itemStack.setAmount(amount);

        updateDisplay();
    }


    /**
     * Update item amount plus the amount given
     *
     * @param amount the amount to add to the current
     */
    public void updateItem(int amount) {

        // Keeps both copies between 1 and the item's max stack size. For example, 3 − 5 becomes 1,
        // and 60 + 10 with a max of 64 becomes 64.
        if ((displayItem.getAmount() + amount) < 1) {
            displayItem.setAmount(1);
            itemStack.setAmount(1);
        } else {

            displayItem.setAmount(Math.min(displayItem.getAmount() + amount, itemStack.getMaxStackSize()));
            itemStack.setAmount(Math.min(itemStack.getAmount() + amount, itemStack.getMaxStackSize()));
        }

        updateDisplay();
    }


    /**
     * Return the itemstack that is in the display slot
     *
     * @return item in the slot
     */
    public ItemStack getBySlot() {
        // After a redraw this is the display item, unless something else has since changed that
        // slot.
        return inv.getItem(slot);
    }


    /**
     * Get the inventory
     *
     * @return the current inventory
     */
    public Inventory getInventory() {
        return inv;
    }

    /**
     * Return the item that the inventory will sell or buy
     *
     * @return get the item to put in the transaction
     */
    public ItemStack getItemStack() {
        // This is the live transaction copy whose amount the selector changes.
        return itemStack;
    }

    /**
     * Obtain the prices given by the shop configuration
     *
     * @return the prices
     */
    public ShopCategory.Prices getPrices() {
        // Returns unit prices, or null when the entry had none.
        return prices;
    }

}
