/*
 * Models one shop category: its title, size, display item, permission and ordered list of entries.
 * It also builds the Bukkit inventory and saves everything to a YAML file under the shops folder.
 * Setters and addItem fill the category, and createInventory makes the inventory and calls
 * loadItems to tag and place each entry. toFile merges the current state into the existing file
 * and deletes sections queued by removeShopItem. ShopItemWrapper holds one entry, keeps its stock
 * counters and window times through the plugin's SQLite handler, and can be encoded to and decoded
 * from a single string built by reflection. Prices holds the currency type, base prices, nested
 * AND/OR price lists and the running dynamic adjustments that getBuyPrice and getSellPrice apply.
 */
package me.pm2.infiniteshops.shops.gui;

import dev.lone.itemsadder.api.CustomStack;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;
import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Settings;
import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.shops.enums.ButtonAction;
import me.pm2.infiniteshops.shops.enums.ItemType;
import me.pm2.infiniteshops.utils.ChatUtils;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.builder.Encrypt;
import me.pm2.infiniteshops.utils.builder.Parser;
import me.pm2.infiniteshops.utils.enchant.EnchantParser;
import me.pm2.infiniteshops.utils.feature.Features;
import me.pm2.infiniteshops.utils.managers.Eval;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.Nullable;

public class ShopCategory {


    /**
     * Plugin instance captured when the category is constructed, so the plugin instance must
     * already exist before any category is created. Its NBT utilities tag display items in
     * loadItems, and its data folder locates the YAML file.
     */
    private final InfiniteShops p = InfiniteShops.getInstance();
    /**
     * Internal Id, used to identify the shop category.
     */
    private final String id;
    /**
     * Name of the shop category, this is the name that will be displayed in the GUI.
     */
    private String name;
    /**
     * Inventory size in slots. It stays null until set, and createInventory then fills in 54.
     * setSize ignores null, so once set it cannot be cleared through the setter.
     */
    @Nullable
    private Integer size;
    /**
     * Material of the shop category that is set in categories.yml, this is the material that is displayed in the Main Category inventory.
     */
    private Material material;
    /**
     * List of items in the shop category.
     */
    private List<ShopItemWrapper> items;
    /**
     * Title text for the inventory. When present it is used as the title instead of the name, and
     * toFile writes it as inventory_texture.
     */
    @Nullable
    private String inventoryTexture;
    /**
     * Lore lines for the category's display item, already color-formatted by setLore; null means
     * no lore.
     */
    @Nullable
    private List<String> lore;
    /**
     * Inventory built by createInventory. It is null until that runs, and loadItems writes every
     * placed stack into it.
     */
    private Inventory inv;
    /**
     * Cached display item for the main category menu. getDisplayItem or createInventory build it
     * lazily unless setDisplayItem supplied one.
     */
    private ItemStack item;
    /**
     * Permission node needed for the category; null lets every player in.
     */
    @Nullable
    private String permission;
    /**
     * Stack stored by buildReplacer or setReplacer and written under replacer by toFile. loadItems
     * does not use it; it uses each entry's own replacer name instead.
     */
    private ItemStack replacer;

    /**
     * Strips every .yml occurrence, so a file name like ores.yml gives the id ores, which toFile
     * and delete turn back into shops/ores.yml.
     */
    public ShopCategory(String id) {
        this.id = id.replace(".yml", "");
        this.items = new ArrayList<>();
    }

    public void setName(String name) {
        // The name is stored color-formatted, so getName and the inventory title already carry
        // formatting; setIfNotNull turns section signs back into ampersands when saving.
        this.name = ColorUtils.format(name);
    }

    public void setSize(@Nullable Integer size) {
        // A null size is ignored rather than clearing an earlier value.
        if (size == null) return;
        this.size = size;
    }

    public void setInventoryTexture(@Nullable String inventoryTexture) {
        this.inventoryTexture = inventoryTexture;
    }

    @Nullable
    public String getInventoryTexture() {
        return inventoryTexture;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public Integer getSize() {
        return size;
    }

    public void setLore(@Nullable List<String> lore) {
        // Each line is formatted into a fresh list, so later changes to the caller's list do not
        // reach this category; null clears the lore.
        if(lore != null) {
            this.lore = new ArrayList<>();
            lore.forEach(l -> this.lore.add(ColorUtils.format(l)));
        } else {
            this.lore = null;
        }
    }
    public void setPermission(@Nullable String permission) {
        this.permission = permission;
    }

    public boolean hasPermission(Player player) {
        // No configured permission means every player may open the category.
        if(permission == null) return true;
        return player.hasPermission(permission);
    }

    @Nullable
    public List<String> getLore() {
        return lore;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }

    public void addItem(ShopItemWrapper item) {
        // The first entry is added directly because there is nothing to compare names with.
        if(items.isEmpty()) {
            this.items.add(item);
            return;
        }
        Integer slot = null;

        // Looks for an existing entry with the same name, ignoring case; if several match, the
        // last index wins.
        for (int i = 0; i < this.items.size(); i++) {
            if (items.get(i).getName().equalsIgnoreCase(item.getName())) {
                slot = i;
            }
        }
        // A same-named entry is replaced at its old index, keeping its order; otherwise the new
        // one is appended. For example, adding b to [a, B, c] gives [a, b, c].
        if(slot != null) {
            this.items.remove((int) slot);
            this.items.add((int) slot, item);
        } else {
            this.items.add(item);
        }

    }

    /**
     * Returns the live list, so changes made through it act on the category directly.
     */
    public List<ShopItemWrapper> getItems() {
        return items;
    }

    /**
     * Removes items that use a Premium-only item type or currency type.
     */
    public void enforceFreeRestrictions() {
        // An entry is kept only when its type is not COMMAND and its currency is null, VAULT, EXP
        // or PLAYERPOINTS. Any other entry is reported through ChatUtils.logFailLoad and removed.
        // A COMMAND entry with VAULT prices is removed and reported as an item type problem,
        // because the type check is tested first when building the message.
        this.items.removeIf(item -> {
            ItemType type = item.getItemType();
            Prices prices = item.getPrices();
            EcoType eco = prices != null ? prices.getEcoType() : null;
            boolean premiumType = type == ItemType.COMMAND;
            boolean premiumEco = eco != null && eco != EcoType.VAULT && eco != EcoType.EXP && eco != EcoType.PLAYERPOINTS;
            if(!premiumType && !premiumEco) return false;
            ChatUtils.logFailLoad(this.id, item.getName(),
                    "Uses a Premium-only " + (premiumType ? "item type (" + type + ")" : "currency type (" + eco + ")")
                    + ". Item skipped. Upgrade to InfiniteShops Premium to use it.");
            return true;
        });
    }

    /**
     * Returns the first entry in list order whose slot matches, or null when no entry claims the
     * slot. A list slot matches when it contains the number; any other slot value is compared
     * after parsing its text. Entries without a slot are skipped.
     */
    public ShopItemWrapper getItem(int slot) {

        for (ShopItemWrapper itemWrapper : this.items) {
            @Nullable Object s = itemWrapper.getSlot();
            if(s == null) continue;
            if(s instanceof List) {
               if(((List<?>) s).contains(slot)) {
                   return itemWrapper;
               }
            } else {
                // A slot stored as text, such as one restored by the string constructor, is parsed
                // here; text that is not a whole number makes parseInt throw.
                if(Integer.parseInt(s.toString()) == slot) return itemWrapper;
            }
        }


        return null;
    }
    /**
     * Case-insensitive name lookup; the first match wins and null means none.
     */
    public ShopItemWrapper getItem(String id) {
        for (ShopItemWrapper itemWrapper : this.items) {
          if(itemWrapper.getName().equalsIgnoreCase(id)) return itemWrapper;
        }
        return null;
    }
    /**
     * Null until createInventory has run.
     */
    public Inventory getInventory() {
        return this.inv;
    }

    /**
     * Builds the display item on first use and returns the same cached stack afterwards.
     */
    public ItemStack getDisplayItem() {
        if(this.item == null) buildDisplayItem();
        return item;
    }

    /**
     * Creates a fresh stack of the configured material with the category name and lore. material
     * must be set, since the ItemStack needs a type.
     */
    private void buildDisplayItem() {

        this.item = new ItemStack(this.material);
        ItemMeta meta = item.getItemMeta();
        assert meta != null;
        meta.setDisplayName(this.name);
        meta.setLore(this.lore == null ? null : this.lore);
        item.setItemMeta(meta);

    }

    /**
     * Stores the stack as given; the effect is the same as setReplacer.
     */
    public void buildReplacer(ItemStack item) {
        this.replacer = item;
    }

    /**
     * Substitutes PlaceholderAPI placeholders for the given player into the name and lore, but
     * only when that plugin is loaded. The results overwrite the stored fields, so the placeholder
     * text is gone afterwards. The cached display item is not rebuilt here.
     */
    public void buildDisplayItem(Player player) {
        if(Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            this.name = PlaceholderAPI.setPlaceholders(player, this.name);

            if(this.lore != null) {
                List<String> placeholderedLore = new ArrayList<>();
                this.lore.forEach(l -> placeholderedLore.add(PlaceholderAPI.setPlaceholders(player, l)));
                this.lore = placeholderedLore;
            }
        }
    }

    /**
     * Lists the slot indexes from 0 to size minus one that no entry claims, in ascending order.
     * For size 9 with one entry in slot 0 and another in [1, 2], the result is 3 to 8. size must
     * be set, and each entry's slot is cast as an Integer or a collection of Integers.
     */
    public List<Integer> getEmptySlots() {
        List<Integer> empty = new ArrayList<>();
        List<Integer> notEmpty = new ArrayList<>();
        int maxSlots = this.size -1;

        for (ShopItemWrapper shopItem : this.items) {
            if (shopItem.getSlot() instanceof List) {
                notEmpty.addAll((Collection<? extends Integer>) shopItem.getSlot());
            } else {
                notEmpty.add((Integer) shopItem.getSlot());
            }
        }
        for (int i = 0; i <= maxSlots; i++) {
            if (notEmpty.contains(i)) continue;
            empty.add(i);
        }

        return empty;
    }


    /**
     * Replaces the cached display item, so getDisplayItem and createInventory will not rebuild it.
     */
    public void setDisplayItem(ItemStack itemStack) {
        this.item = itemStack;
    }

    /**
     * Makes a new inventory for the holder on each call and replaces the stored one. It fills the
     * inventory without player-specific lore, because it passes a null player to loadItems.
     */
    public Inventory createInventory(InventoryHolder holder) {
        if(item == null) buildDisplayItem();
        // Size 54 is used when none was configured, and it stays in the field afterwards.
        if(size == null) size = 54;
        // The title is inventoryTexture when present, otherwise the name, passed through color
        // formatting.
        inv = Bukkit.createInventory(holder, size, ColorUtils.format(inventoryTexture == null ? this.name : inventoryTexture));
        loadItems(null);

        return inv;
    }

    /**
     * Places every shown entry into the stored inventory, so createInventory must have run first.
     * Each display item is first tagged with the category id and entry name, and also with the
     * button action and value when both are set. With a null player the plain display item is
     * used. With a player, permitted entries get lore from Parser.setLore and the others show the
     * entry named by their replacer.
     */
    public void loadItems(@Nullable Player player) {
       // An empty category has nothing to place.
       if(items.isEmpty()) return;
        items.forEach(i -> {

            // Hidden entries are skipped; a return inside the lambda only ends this entry's turn,
            // not the loop.
            if(!i.isShownInInventory()) return;
            p.getNbtUtils().setShopItemCategory(i.getDisplayItem(), this.id);
            p.getNbtUtils().setShopItem(i.getDisplayItem(), i.getName());
            if(i.buttonAction != null && i.buttonValue != null) p.getNbtUtils().setButtonAction(i.getDisplayItem(), i.getButtonAction(), i.getButtonValue());
            ItemStack display = i.getDisplayItem();
            if(player == null) {
                //dont do anything
            } else {
                if(i.hasPermission(player)) {
                   display = Parser.setLore(i, player, true);
                } else {

                    // The replacer is looked up by name among this category's own entries. When it
                    // is missing or has no display item, the failure is logged and this entry is
                    // not placed at all.
                    ShopItemWrapper replacer = getByName(i.getReplacer());
                    if(replacer == null || replacer.getDisplayItem() == null) {
                        ChatUtils.logFailLoad(this.id, i.getName(), "Invalid replacer value, please try another value");
                        return;
                    }
                    display = replacer.getDisplayItem();
                }
            }
            if(i.getSlot() != null) {
                // A slot list puts the same stack in each listed slot, so slots [10, 11] show the
                // entry twice.
                if(i.getSlot() instanceof List) {
                    ItemStack finalDisplay = display;
                    ((List<?>) i.getSlot()).forEach(slot -> {
                        int here;
                        // A list element that is not a whole number makes the stack go to the
                        // first free slot through addItem.
                        try {
                            here = Integer.parseInt(String.valueOf(slot));
                        } catch (NumberFormatException e) {
                            inv.addItem(finalDisplay);
                            return;
                        }
                        // An index past the inventory, such as 60 in a 54-slot inventory, is not
                        // set directly. The stack is marked unique and added to a free slot if one
                        // exists; otherwise it is not shown.
                        if (here < inv.getSize())
                            inv.setItem(here, finalDisplay);
                        else {
                            if (inv.firstEmpty() != -1) {
                                p.getNbtUtils().setUnique(finalDisplay);
                                inv.addItem(finalDisplay);
                            }
                        }
                    });
                } else {
                    // A single slot follows the same rules as a list element: numeric and in range
                    // is set directly, non-numeric goes through addItem, and out of range goes to
                    // a free slot.
                    int here;
                    try {
                        here = Integer.parseInt(String.valueOf(i.getSlot()));
                    } catch (NumberFormatException e) {
                        inv.addItem(display);
                        return;
                    }
                    if (here < inv.getSize())
                        inv.setItem(here, display);
                    else {
                        if (inv.firstEmpty() != -1) {
                            p.getNbtUtils().setUnique(display);
                            inv.addItem(display);
                        }
                    }
                }
            } else {
                // Entries without any slot are marked unique and added to the first free slot, in
                // list order.
                p.getNbtUtils().setUnique(display);
                inv.addItem(display);
            }
        });
    }

    /**
     * Case-insensitive lookup used for replacers, giving the same result as getItem(String).
     */
    public ShopItemWrapper getByName(String name) {
        if(this.items.isEmpty()) return null;
        for (ShopItemWrapper iW : this.items) {
            if(iW.getName().equalsIgnoreCase(name)) return iW;
        }
        return null;
    }
    /**
     * Writes the category to shops/<id>.yml, or to shops/<path>_uuid___<id>.yml when a path is
     * given. The existing file is loaded first and keys are written onto it, so keys this method
     * does not write stay in the file.
     */
    public void toFile(@Nullable String path) {
        File file = new File(p.getDataFolder(), path != null ? "/shops/" + path + "_uuid___" + this.id + ".yml" : "/shops/" + this.id + ".yml");
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);

        // Unset fields are skipped, keeping whatever the file already holds for them.
        if(name != null) setIfNotNull(yml, "name", name);
        if(inventoryTexture != null) setIfNotNull(yml, "inventory_texture", inventoryTexture);
        if(size != null) setIfNotNull(yml, "size", size);
        if(material != null) setIfNotNull(yml, "category_display_item", material.toString());
        setIfNotNull(yml, "lore", lore);
        setIfNotNull(yml, "permission", permission);
        setIfNotNull(yml, "replacer", replacer);
        // Entries removed with removeShopItem are deleted from the loaded file before saving, and
        // the pending set is then cleared. Without this step their old sections would survive,
        // because the file is merged rather than rewritten.
        removedItemKeys.forEach(k -> yml.set("items." + k, null));
        removedItemKeys.clear();
        // Each entry becomes its own section under items.<name> through serializeShopItem.
        if(!items.isEmpty()) {
            items.forEach(i -> {
                setIfNotNull(yml, "items", i);
            });
        }
        try {
            // An IOException during save is rethrown unchecked.
            yml.options().copyDefaults(true);
            yml.save(file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Deletes shops/<id>.yml if it exists and then rebuilds the shop inventory. When this category
     * appears in the main menu, its menu characters and their category mappings are removed from
     * the settings first, and the rebuild runs inside that callback; otherwise the rebuild runs at
     * once.
     */
    public void delete() {
        //ShopCategoriesStorage. remove and close, then after that, setShopInventory to new shop inventory with the new data.
        File file = new File(p.getDataFolder(), "/shops/" + this.id + ".yml");

        if(file.exists()) file.delete();
        InfiniteShops.getInstance().getSettings();
        if(InfiniteShops.getInstance().getShopInventory().isMainCategory(this.id)) {
            setConsumer((Consumer<Boolean>) accept -> {
                //do final changes
                InfiniteShops.getInstance().getShopCategoriesStorage().removeAndClose();
                InfiniteShops.getInstance().setShopInventory(new ShopInventory(InfiniteShops.getInstance()));
            });
        } else {
            InfiniteShops.getInstance().getShopCategoriesStorage().removeAndClose();
            InfiniteShops.getInstance().setShopInventory(new ShopInventory(InfiniteShops.getInstance()));
        }

    }

    /**
     * Clears inventory.categories.<c> for each character that pointed at this category, stores the
     * rewritten menu rows, then runs the callback with true, all in the same call.
     */
    private void setConsumer(Consumer<Boolean> accepted) {
        Settings settings = InfiniteShops.getInstance().getSettings();
        biList((newMenu, characters) -> {
            for (Character c : characters) {
                settings.setSettings("inventory.categories." + c, null);
            }
            settings.setSettings("inventory.menu", newMenu);
            accepted.accept(true);
        });
    }

    /**
     * Rewrites the inventory.menu rows by blanking each character whose inventory.categories entry
     * equals this id, ignoring case, and passes the new rows and the matched characters to the
     * consumer. A row ABA where A maps to this id becomes space, B, space, and A is recorded once,
     * because replace blanks every occurrence before the loop reaches the second one.
     */
    private void biList(BiConsumer<List<String>, List<Character>> consumer) {
        Settings settings = InfiniteShops.getInstance().getSettings();
        List<String> menu = (List<String>) InfiniteShops.getInstance().getSettings().getConfigValue("inventory.menu", List.class);
        List<String> newM = new ArrayList<>();
        List<Character> characters = new ArrayList<>();
        for (String line : menu) {
            for (int j = 0; j < line.length(); j++) {
                char c = line.charAt(j);
                // Every character in the row, spaces included, is looked up as a category key, and
                // the result's text is compared with the id.
                if (settings.getConfigValueWithNullType("inventory.categories." + c, String.class).toString().equalsIgnoreCase(id)) {
                    line = line.replace(c + "", " ");
                    characters.add(c);
                }


            }
            newM.add(line);
        }

        consumer.accept(newM, characters);
    }

    /**
     * Central YAML writer. Null values and values whose text is empty are skipped, so the existing
     * keys stay as they are. ItemStacks and shop entries go to their own serializers, and other
     * strings have section signs replaced with ampersands before being set.
     */
    private void setIfNotNull(YamlConfiguration y, String path, @Nullable Object obj) {
        if(obj == null) return;
        if(String.valueOf(obj).equalsIgnoreCase("")) return;
        // Every list element is written as text, with section signs in strings turned into
        // ampersands.
        if(obj instanceof List) {
            ArrayList<String> list = new ArrayList<>();
            boolean isSlot = false;
            for (Object o : ((List<?>) obj)) {
                if(o instanceof String) {
                    if(((String) o).contains("§")) o = ((String) o).replaceAll("§", "&");
                } else if(o instanceof Integer) {
                    isSlot = true;
                }
                list.add(String.valueOf(o));
            }

            // A list holding any Integer, such as slots [10, 11], is still stored as the strings
            // 10 and 11, but it is passed to YAML as an array rather than a List.
            if(isSlot) {
                y.set(path, list.toArray());
            } else {
                y.set(path, list);
            }

        } else if(obj instanceof ItemStack) {
            serializeItem(y, path, ((ItemStack) obj));
        } else if (obj instanceof ShopItemWrapper) {

            serializeShopItem(y, path, ((ShopItemWrapper) obj));

        } else {
            if(obj instanceof String && ((String) obj).contains("§")) obj = ((String) obj).replaceAll("§", "&");
            y.set(path, obj);
        }
    }

    /**
     * Writes one entry under <path>.<name>., for example items.diamond.slot. The item type must be
     * non-null, since its text is taken first. Common fields come first, then prices under shop,
     * then the fields specific to COMMAND, BUTTON, ITEM or ENCHANT.
     */
    private void serializeShopItem(YamlConfiguration y, String path, ShopItemWrapper obj) {
        String objPath = path + "." + obj.getName() + ".";

        setIfNotNull(y, objPath + "itemType", obj.getItemType().toString());
        setIfNotNull(y, objPath + "display_item", obj.getDisplayItem());
        setIfNotNull(y, objPath + "slot", obj.getSlot());
        // show is a boolean, so false is written too; setIfNotNull only skips null values or empty
        // text.
        setIfNotNull(y, objPath + "show", obj.isShownInInventory());
        setIfNotNull(y, objPath + "limited_stock", obj.getDefaultStock());
        setIfNotNull(y, objPath + "reset_time", obj.getResetTime());
        setIfNotNull(y, objPath + "limited_sell", obj.getSellStock());
        setIfNotNull(y, objPath + "sell_reset_time", obj.getSellResetTime());

        // Dynamic pricing arrays are [isPercentage, isDouble, value], and a percentage is written
        // back with its percent sign. A stored 5% is saved as 5%, while a plain 5 is saved as the
        // number.
        Object[] onSell = obj.getDynamicPricing("sell");
        Object[] onBuy = obj.getDynamicPricing("buy");
        setIfNotNull(y, objPath + "dynamic_pricing.on_sell", onSell != null ? Boolean.parseBoolean(onSell[0].toString()) ? onSell[2] + "%" : onSell[2] : null);
        setIfNotNull(y, objPath + "dynamic_pricing.on_buy", onBuy != null ? Boolean.parseBoolean(onBuy[0].toString()) ? onBuy[2] + "%" : onBuy[2] : null);

        // Prices go under shop and use the buyPrice and sellPrice keys at this top level.
        if(obj.getPrices() != null)
        serializePrices(y, objPath + "shop", obj.getPrices(), false);

        switch (obj.getItemType()) {
            case COMMAND:
              setIfNotNull(y, objPath + "command", obj.getCommand());
              break;
            case BUTTON:
                objPath += "button.";
                setIfNotNull(y, objPath + "action", obj.getButtonAction() != null ? obj.getButtonAction().toString() : null);
                setIfNotNull(y, objPath + "value", obj.getButtonValue());
                break;
            case ITEM:
               // ITEM writes the stack itself at item and its copy flag at item.copy_attribute.
               objPath += "item";
               setIfNotNull(y, objPath, obj.getItem());
               setIfNotNull(y, objPath + ".copy_attribute", obj.copyAttribute);
                break;
            case ENCHANT:
               objPath += "enchant.";
               // Enchantments are saved as the text of their namespaced key.
               setIfNotNull(y, objPath + "type", obj.getEnchantment() != null ? obj.getEnchantment().getKey().toString() : null);
               setIfNotNull(y, objPath + "level", obj.getEnchantLevel());
               setIfNotNull(y, objPath + "allow_enchant_illegal_items",  obj.isAllowedIllegalStacks());
                break;
            default:
               break;
        }

    }

    /**
     * Writes ecoType, buy and sell prices and material under objPath. ecoType must be non-null
     * because its text is taken unconditionally. For AND and OR types the sub-prices are written
     * recursively, and nested entries pass fromOrAnd true so their price goes under price.
     * getBuyPrice and getSellPrice include any dynamic adjustment, so with dynamic pricing on, the
     * adjusted value is the one saved.
     */
    private void serializePrices(YamlConfiguration y, String objPath, Prices prices, boolean fromOrAnd) {

        setIfNotNull(y, objPath + ".ecoType", prices.getEcoType().toString());

        if(prices.getBuyPrice() != null) setIfNotNull(y, !fromOrAnd ? objPath + ".buyPrice" : objPath + ".price", prices.getBuyPrice());
        if(prices.getSellPrice() != null) setIfNotNull(y, !fromOrAnd ? objPath + ".sellPrice" : objPath + ".price", prices.getSellPrice());
        if(prices.getMaterial() != null) setIfNotNull(y, objPath + ".material", prices.getMaterial().toString());
        if(prices.getEcoType() == EcoType.AND || prices.getEcoType() == EcoType.OR) {
            if(prices.getSellList() != null) {

                // Numbering starts at 1, so the first OR option goes to shop.sellPrice.1 and the
                // next to shop.sellPrice.2.
                int path = 1;
                for (Prices price : prices.getSellList()) {
                    String p = objPath;
                    p += ".sellPrice." + path;
                    serializePrices(y, p, price, true);
                    path ++;
                }
            }
            if(prices.getBuyList() != null) {

                int path = 1;
                for (Prices price : prices.getBuyList()) {
                    String p = objPath;
                    p += ".buyPrice." + path;
                    serializePrices(y, p, price, true);
                    path ++;
                }

            }

        }
    }

    /**
     * Stacks without item meta, such as air, are not written; others are passed to
     * Parser.deserializeItem together with the YAML and path.
     */
    private void serializeItem(YamlConfiguration y, String path, ItemStack item) {
        if(item.getItemMeta() == null) return;
        Parser.deserializeItem(y, path, item);

    }


    public ItemStack getReplacer() {
        return replacer;
    }

    @Nullable
    public String getPermission() {
        return permission;
    }

    public void setReplacer(ItemStack item) {
        this.replacer = item;
    }

    /**
     * Names of entries removed since the last toFile; toFile deletes their sections and clears the
     * set. deepClone does not copy it.
     */
    private final Set<String> removedItemKeys = new HashSet<>();

    /**
     * Removes the last entry whose name matches, ignoring case, and queues its name so the next
     * toFile deletes its section from the file. An unknown name changes nothing.
     */
    public void removeShopItem(String name) {
        ShopItemWrapper shopItem = null;
        for (ShopItemWrapper sh : this.items) {
            if(sh.getName().equalsIgnoreCase(name)) shopItem = sh;
        }

        if(shopItem != null) {
            this.items.remove(shopItem);
            removedItemKeys.add(shopItem.getName());
        }
    }

    /**
     * Copies the category with cloned stacks, a copied lore list and deep-cloned entries, so
     * changes to the copy's entries do not touch the original. The inventory, inventoryTexture and
     * pending removals are not carried over.
     */
    public ShopCategory deepClone() {
        ShopCategory copy = new ShopCategory(this.id);
        copy.name = this.name;
        copy.size = this.size;
        copy.material = this.material;
        if(this.lore != null) copy.lore = new ArrayList<>(this.lore);
        if(this.item != null) copy.item = this.item.clone();
        copy.permission = this.permission;
        if(this.replacer != null) copy.replacer = this.replacer.clone();
        if(!this.items.isEmpty()) {
            List<ShopItemWrapper> wrappers = new ArrayList<>();
            this.items.forEach(i -> {
                wrappers.add(i.deepClone());
            });
            copy.items = wrappers;
        }
        return copy;
    }

    /**
     * One shop entry: its type, display item, slot or slots, prices, type-specific data, and
     * limits on stock and selling. It can be encoded to a string with toString and rebuilt with
     * the string constructor, and deepClone gives an independent copy.
     */
    public static final class ShopItemWrapper {
        @Nullable
        private ItemType itemType;
        @Nullable
        private Material material;
        private String name;
        private boolean showInInventory;
        @Nullable
        private String displayName;
        @Nullable
        private ItemStack item;
        /**
         * Holds either a String or a List of strings, depending on which setCommand overload was
         * used.
         */
        @Nullable
        private Object command;
        private Enchantment enchantment;
        private Integer enchantLevel;
        @Nullable
        private Boolean allowIllegalStacks;
        @Nullable
        private String itemsAdder;
        @Nullable
        private ButtonAction buttonAction;
        @Nullable
        private String buttonValue;
        private Prices prices;
        /**
         * An Integer, a List of Integers once setSlot has run more than once, or raw text when
         * rebuilt from a string; null means no fixed slot.
         */
        @Nullable
        private Object slot;
        /**
         * Starts empty, and setLore appends to it.
         */
        private List<String> lore = new ArrayList<>();
        @Nullable
        private Boolean copyAttribute;
        /**
         * Stack shown in inventories, made by buildDisplayItem or set directly; loadItems tags it
         * with NBT.
         */
        private ItemStack displayItem;
        @Nullable
        private Boolean level;
        @Nullable
        private String permission;
        /**
         * Name of another entry in the same category, shown instead of this one when the player
         * lacks the permission.
         */
        private String replace;
        @Nullable
        private String requiredRegion;
        @Nullable
        private String buyTimeWindow;
        @Nullable
        private String shopCategoryId;
        /**
         * Buy stock that getCurrentStock returns when no window is active or the window has
         * passed; sellStock plays the same part for selling.
         */
        @Nullable
        private Integer defaultStock;
        /**
         * Length of the stock window in seconds, compared with a millisecond timestamp from the
         * database.
         */
        @Nullable
        private Integer resetTime;
        @Nullable
        private Integer sellStock;
        @Nullable
        private Integer sellResetTime;
        /**
         * Text such as 5 or 2.5%, turned into numbers by getDynamicPricing.
         */
        @Nullable
        private String dynamicPricingSell;
        @Nullable
        private String dynamicPricingBuy;
        public ShopItemWrapper(String name, @Nullable ItemType itemType, @Nullable Material material) {
            this.name = name;
            this.itemType = itemType;
            this.material = material;
            this.showInInventory = true;
        }
        /**
         * A random UUID becomes the name, so a new unnamed entry gets its own key; deepClone
         * overwrites it.
         */
        public ShopItemWrapper() {
            this.name = UUID.randomUUID().toString();
            this.showInInventory = true;
        }


        /**
         * Rebuilds a wrapper from the string format written by {@link #toString()}.
         * @param fromString string to convert from
         */
        public ShopItemWrapper(String fromString) {
            // Each pair has the form {name|_:_|value}. The lazy groups end the name at the first
            // separator and the value at the first closing brace.
            String regexField = "\\{(.*?)\\|_:_\\|(.*?)}";
            Pattern fieldPattern = Pattern.compile(regexField);
            Matcher fieldMatcher = fieldPattern.matcher(fromString);

            while (fieldMatcher.find()) {
                String fieldName = fieldMatcher.group(1);
                String fieldValue = fieldMatcher.group(2);

                try {
                    boolean isPricesField = false;
                    Field field;
                    // Names are looked up on the wrapper first and then on Prices. A pair that
                    // matches neither throws and stops the whole rebuild.
                    try {
                        field = ShopItemWrapper.class.getDeclaredField(fieldName);
                        // The wrapper's own material is written before any Prices field, so a
                        // later "material" pair belongs to Prices.
                        if(fieldName.equals("material") && (this.material != null || this.prices != null)) {
                            field = Prices.class.getDeclaredField(fieldName);
                            isPricesField = true;
                        }
                    } catch (NoSuchFieldException e) {
                        try {
                            field = Prices.class.getDeclaredField(fieldName);
                            isPricesField = true;
                        } catch (NoSuchFieldException ignored) {
                            throw new NoSuchFieldException("Field " + fieldName + " not found in ShopItemWrapper or Prices");
                        }
                    }

                    field.setAccessible(true);
                    // split is only used for wrapper List fields: a value of [a,b] becomes a and
                    // b, and a value of one character is kept as it is.
                    String[] split = new String[1];
                    if(fieldValue.length() > 1) {
                        split = fieldValue.substring(1, fieldValue.length() - 1).split(",");
                    } else {
                        split[0] = fieldValue;
                    }

                    if (isPricesField) {

                        // The Prices object is created by the first Prices pair and filled in by
                        // every later one.
                        if(this.prices == null) this.prices = new Prices();
                        Field pricesField = Prices.class.getDeclaredField(fieldName);
                        pricesField.setAccessible(true);
                        if(pricesField.getType() == Double.class || pricesField.getType() == double.class) {
                            pricesField.set(this.prices, Double.valueOf(fieldValue));
                        } else if(pricesField.getType() == Integer.class || pricesField.getType() == int.class) {
                            pricesField.set(this.prices, Integer.valueOf(fieldValue));
                        } else if(List.class.isAssignableFrom(pricesField.getType())) {
                            // A nested price list is written as [entry,entry]. Entries are
                            // separated by commas, fields within an entry by semicolons, and each
                            // name from its value by the separator, for example
                            // [ecoType|_:_|VAULT;sellPrice|_:_|5.0].
                            if(fieldValue.startsWith("[") && fieldValue.endsWith("]")) {
                               fieldValue = fieldValue.replace("[", "").replace("]", "");
                                List<Prices> deserializedList = new ArrayList<>();
                                String[] s = fieldValue.split(",");
                                for (String value : s) {

                                    String[] priceSubString = value.split(";");
                                    Prices price = new Prices();
                                    for (String string : priceSubString) {

                                        String[] fieldSubString = string.split("\\|_:_\\|");
                                        Field f = price.getClass().getDeclaredField(fieldSubString[0]);
                                        if(Double.class.isAssignableFrom(f.getType()) || double.class.isAssignableFrom(f.getType())) {
                                            f.set(price, Double.parseDouble(fieldSubString[1]));
                                        } else if(Material.class.isAssignableFrom(f.getType())) {
                                            f.set(price, Material.valueOf(fieldSubString[1]));
                                        } else if(EcoType.class.isAssignableFrom(f.getType())) {
                                            f.set(price, EcoType.valueOf(fieldSubString[1]));
                                        } else {
                                            f.set(price, fieldSubString[1]);
                                        }
                                    }
                                    deserializedList.add(price);
                                }

                                pricesField.set(this.prices, deserializedList);

                            }
                        } else if(EcoType.class.isAssignableFrom(pricesField.getType())) {
                            pricesField.set(this.prices, EcoType.valueOf(fieldValue));
                        } else if(Material.class.isAssignableFrom(pricesField.getType())) {
                            pricesField.set(this.prices, Material.valueOf(fieldValue));
                        } else {
                            // Other Prices fields take the text, with the literal null turned into
                            // a real null.
                            pricesField.set(this.prices, fieldValue.equals("null") ? null : fieldValue);
                        }
                    } else {
                        // A list field is set only when the value is bracketed. An element saved
                        // as a single space trims to an empty string, which restores an empty lore
                        // line.
                        if (List.class.isAssignableFrom(field.getType())) {
                            if(fieldValue.startsWith("[") && fieldValue.endsWith("]")) {
                                List<String> deserializedList = new ArrayList<>();
                                for (String item : split) {
                                    deserializedList.add(item.trim().equals(" ") ? "" : item.trim());
                                }
                                field.set(this, deserializedList);
                            }
                        } else if (ItemStack.class.isAssignableFrom(field.getType())) {
                            try {
                                // ItemStacks are stored as Base64 text through Encrypt, the same
                                // form toString writes.
                                field.set(this, Encrypt.itemStackFromBase64(fieldValue));
                            } catch (Exception e) {
                                throw new RuntimeException("Failed to deserialize ItemStack", e);
                            }
                        } else if (boolean.class.isAssignableFrom(field.getType()) || Boolean.class.isAssignableFrom(field.getType())) {
                            field.set(this, Boolean.valueOf(fieldValue));
                        } else if (Material.class.isAssignableFrom(field.getType())) {
                            field.set(this, Material.valueOf(fieldValue));
                        } else if (ItemType.class.isAssignableFrom(field.getType())) {
                            field.set(this, ItemType.valueOf(fieldValue));
                        } else if (ButtonAction.class.isAssignableFrom(field.getType())) {
                            field.set(this, ButtonAction.valueOf(fieldValue));
                        } else if (Enchantment.class.isAssignableFrom(field.getType())) {
                            // Enchantments are resolved from their saved key text by
                            // EnchantParser.
                            field.set(this, EnchantParser.getEnchant(fieldValue));
                        } else if (Integer.class.isAssignableFrom(field.getType()) || int.class.isAssignableFrom(field.getType())) {
                            field.set(this, Integer.parseInt(fieldValue));
                        } else if (Long.class.isAssignableFrom(field.getType()) || long.class.isAssignableFrom(field.getType())) {
                            field.set(this, Long.parseLong(fieldValue));
                        } else if (Enchantment.class.isAssignableFrom(field.getType())) {
                            field.set(this, EnchantParser.getEnchant(fieldValue));
                        } else if (fieldName.equals("prices")) {
                            // Only the ecoType part of the prices string is read
                            if (this.prices == null) {
                                this.prices = new Prices();
                            }
                            try {
                                // Parse the prices string
                                String[] priceParts = fieldValue.split("\\|_:_\\|");
                                if (priceParts.length == 2) {
                                    String priceType = priceParts[0];
                                    String priceValue = priceParts[1];

                                    // Update the prices object based on the type
                                    if (priceType.equals("ecoType")) {
                                        this.prices.setEcoType(EcoType.valueOf(priceValue));
                                    }
                                } else {
                                    throw new IllegalArgumentException("Invalid price format: " + fieldValue);
                                }
                            } catch (Exception e) {
                                Bukkit.getLogger().severe("Error deserializing 'prices': " + e.getMessage());
                                throw new RuntimeException("Failed to deserialize 'prices' field", e);
                            }
                        } else {
                            // Fields declared as Object, such as slot and command, end up here
                            // along with plain String fields. So a slot comes back as text rather
                            // than as an Integer or List, and the text null becomes a real null.
                            field.set(this, fieldValue.equals("null") ? null : fieldValue);
                        }
                    }
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    Bukkit.getLogger().severe("Error deserializing field: " + fieldName);
                    throw new RuntimeException("Failed to deserialize field: " + fieldName, e);
                }
            }


        }





        public void setDefaultSellStock(@Nullable Integer sellStock) {
            this.sellStock = sellStock;
        }

        public void setDefaultStock(@Nullable Integer defaultStock) {
            this.defaultStock = defaultStock;
        }
        /**
         * Stores the current sell-limit count in the database under the given id, not on this
         * object.
         */
        public void setCurrentSellStock(String id, @Nullable Integer currentSellStock) {
         InfiniteShops.getInstance().getSqLiteHandler().addItemsToLimitedSell(id, currentSellStock);
        }

        /**
         * Stores the current stock count in the database under the given id.
         */
        public void setCurrentStock(String id, @Nullable Integer currentStock) {
        InfiniteShops.getInstance().getSqLiteHandler().addItemsToStock(id, currentStock);
        }
        public void setSellResetTime(@Nullable Integer sellResetTime) {
            this.sellResetTime = sellResetTime;
        }

        public void setResetTime(@Nullable Integer resetTime) {
            this.resetTime = resetTime;
        }

        /**
         * Stores in the database the millisecond timestamp that the sell window is measured from.
         */
        public void setSellCurrentTime(String id, @Nullable Long currentTime) {
         InfiniteShops.getInstance().getSqLiteHandler().addSellTime(id, currentTime);
        }

        public void setCurrentTime(String id, @Nullable Long currentTime) {
          InfiniteShops.getInstance().getSqLiteHandler().addTime(id, currentTime);
        }

        /**
         * When the database network mode is active, the cached count is returned, and sellStock
         * covers a missing entry. Otherwise the stored count is used only while the window is
         * open. With a stored time of 1,000,000 ms, a reset time of 60 and the clock at 1,030,000,
         * 30,000 ms remain, so the database count is returned; at 1,070,000 the window has passed
         * and sellStock is returned.
         */
        @Nullable
        public Integer getCurrentSellStock(String id) {
           if(InfiniteShops.getInstance().getSqLiteHandler().isNetworkActive()) {
               Integer cached = InfiniteShops.getInstance().getSqLiteHandler().getItemsFromLimitedStock(id);
               return cached != null ? cached : this.sellStock;
           }
            // Without a reset time, or below without a stored time, the configured sellStock is
            // the answer.
            if(this.sellResetTime == null) {
                return this.sellStock;
            }
            if(this.getCurrentSellTime(id) != null) {
                long time = getCurrentSellTime(id) + (sellResetTime * 1000L) - System.currentTimeMillis();
                if(time <= 0) {
                    return this.sellStock;
                } else {
                    return InfiniteShops.getInstance().getSqLiteHandler().getItemsFromLimitedStock(id);
                }
            } else {
                return this.sellStock;
            }

        }

        /**
         * Follows the same rules as getCurrentSellStock, using the buy stock count, the buy window
         * time and defaultStock.
         */
        @Nullable
        public Integer getCurrentStock(String id) {
            if( InfiniteShops.getInstance().getSqLiteHandler().isNetworkActive()) {
                Integer cached = InfiniteShops.getInstance().getSqLiteHandler().getItemsFromStock(id);
                return cached != null ? cached : this.defaultStock;
            }
            if(this.resetTime == null) {
                return this.defaultStock;
            }
            if(this.getCurrentTime(id) != null) {
                // resetTime is in seconds, so it is multiplied by 1000 before being compared with
                // the millisecond clock.
                long time = this.getCurrentTime(id) + (resetTime * 1000L) - System.currentTimeMillis();
                if(time <= 0) {
                    return this.defaultStock;
                } else {
                    return InfiniteShops.getInstance().getSqLiteHandler().getItemsFromStock(id);
                }
            } else {
                return this.defaultStock;
            }
        }
        @Nullable
        public Integer getSellStock() {
            return sellStock;
        }

        @Nullable
        public Integer getDefaultStock() {
            return defaultStock;
        }

        @Nullable
        public Long getCurrentSellTime(String id) {
            return InfiniteShops.getInstance().getSqLiteHandler().getSellTime(id);
        }

        @Nullable
        public Long getCurrentTime(String id) {
            return InfiniteShops.getInstance().getSqLiteHandler().getTime(id);
        }

        @Nullable
        public Integer getSellResetTime() {
            return sellResetTime;
        }

        @Nullable
        public Integer getResetTime() {
            return resetTime;
        }

        public void setShopCategoryId(@Nullable String id) {
            this.shopCategoryId = id;
        }

        @Nullable
        public String getShopCategoryId() {
            return shopCategoryId;
        }

        public void setItemType(@Nullable ItemType itemType) {
            this.itemType = itemType;
        }

        public String getName() {
            return name;
        }

        public void setPermission(@Nullable String permission) {
            this.permission = permission;
        }
        @Nullable
        public String getRequiredRegion() {
            return requiredRegion;
        }
        public void setRequiredRegion(@Nullable String requiredRegion) {
            this.requiredRegion = requiredRegion;
        }

        @Nullable
        public String getBuyTimeWindow() {
            return buyTimeWindow;
        }

        public void setBuyTimeWindow(@Nullable String buyTimeWindow) {
            this.buyTimeWindow = buyTimeWindow;
        }

        public void setReplacer(String item) {
            this.replace = item;
        }

        /**
         * A null value means shown.
         */
        public void setShowInInventory(@Nullable Boolean value) {
            this.showInInventory = Optional.ofNullable(value).orElse(true);
        }

        public boolean isShownInInventory() {
            return showInInventory;
        }

        /**
         * Without a permission every player may use the entry, and loadItems shows its normal
         * display item.
         */
        public boolean hasPermission(Player player) {
            if(permission == null) return true;
            return player.hasPermission(this.permission);
        }
        public String getReplacer() {
            return replace;
        }

        public void setDisplayName(@Nullable String displayName) {
            this.displayName = displayName;
        }
        @Nullable
        public String getDisplayName() {
            return this.displayName;
        }
        public void setItem(@Nullable ItemStack item) {
            this.item = item;
        }

        public void setCopyAttribute(@Nullable Boolean copyAttribute) {
            this.copyAttribute = copyAttribute;
        }
        public void setItemsAdder(@Nullable String itemsAdder) {
            this.itemsAdder = itemsAdder;
        }
        public void setButtonAction(@Nullable ButtonAction buttonAction) {
            this.buttonAction = buttonAction;
        }
        public void setButtonValue(@Nullable String buttonValue) {
            this.buttonValue = buttonValue;
        }

        public void setDynamicPricingSell(@Nullable String dynamicPricingSell) {
            this.dynamicPricingSell = dynamicPricingSell;
        }

        public void setDynamicPricingBuy(@Nullable String dynamicPricingBuy) {
            this.dynamicPricingBuy = dynamicPricingBuy;
        }

        /**
         * Returns null when the chosen side has no value, and any type other than sell, ignoring
         * case, reads the buy side. The result is [isPercentage, isDouble, first value from
         * Eval.scanNumber]. For example, 5% is scanned in int mode with isPercentage true, and 2.5
         * is scanned in double mode with isDouble true because it contains a dot.
         */
        @Nullable
        public Object[] getDynamicPricing(String dynamicPriceType) {
            if(dynamicPriceType.equalsIgnoreCase("sell")) {
                if(this.dynamicPricingSell == null) return null;
                boolean isPercentage = this.dynamicPricingSell.contains("%");
                boolean isDouble = false;
                String dynamic = this.dynamicPricingSell;
                // The percent sign is removed before scanning, so only the number is parsed.
                dynamic = dynamic.replace("%", "");
                Object price;
                if(dynamic.contains(".")) {
                    price = Eval.scanNumber(dynamic, "double")[0];
                    isDouble = true;
                } else {
                    price = Eval.scanNumber(dynamic, "int")[0];
                }

                return new Object[]{isPercentage, isDouble, price};
            } else {
                if(this.dynamicPricingBuy == null) return null;
                boolean isPercentage = this.dynamicPricingBuy.contains("%");
                boolean isDouble = false;
                String dynamic = this.dynamicPricingBuy;
                dynamic = dynamic.replace("%", "");
                Object price;
                if(dynamic.contains(".")) {
                    price = Eval.scanNumber(dynamic, "double")[0];
                    isDouble = true;
                } else {
                    price = Eval.scanNumber(dynamic, "int")[0];
                }

                return new Object[]{isPercentage, isDouble, price};
            }

        }
        @Nullable
        public ButtonAction getButtonAction() {
            return buttonAction;
        }

        @Nullable
        public String getButtonValue() {
            return buttonValue;
        }
        /**
         * Null until buildDisplayItem or setDisplayItem runs, and buildDisplayItem also leaves it
         * null when no material is set.
         */
        public ItemStack getDisplayItem() {
            return this.displayItem;
        }

        /**
         * Builds the shown stack. Nothing is built without a material; otherwise the stack starts
         * from the material and is swapped for the registered custom stack when itemsAdder names
         * one. The meta comes from item when it is set, so a configured stack's meta is shown. The
         * display name is color-formatted, or cleared when null.
         */
        public void buildDisplayItem() {
            if(material == null) {
                this.displayItem = null;
                return;
            }
            displayItem = new ItemStack(material);
            int modelData = 0;
            if(itemsAdder != null) {


              if(CustomStack.isInRegistry(this.itemsAdder)) {
                  displayItem = CustomStack.getInstance(this.itemsAdder).getItemStack();
              }
              // The custom stack's model data is captured so it can be put on whichever meta is
              // used below.
              if(Parser.hasCustomModelData() && displayItem.getItemMeta().hasCustomModelData()) {
                  modelData = displayItem.getItemMeta().getCustomModelData();
              }

        }
            ItemMeta displayMeta = Optional.ofNullable(item).orElse(displayItem).getItemMeta();
            assert displayMeta != null;
            displayMeta.setDisplayName(this.displayName != null ? ColorUtils.format(this.displayName) : null);
            if(modelData > 0) {
                if(Parser.hasCustomModelData()) displayMeta.setCustomModelData(modelData);
            }

            // The shown amount copies the item's amount but is capped at 64, so an item of 128
            // shows 64.
            if(item != null) {
                displayItem.setAmount(Math.min(item.getAmount(), 64));
            }
            displayItem.setItemMeta(displayMeta);

        }
        public void setLevel(@Nullable Boolean isLevel) {
            this.level = isLevel;
        }
        public void setEnchantment(Enchantment enchantment) {
            this.enchantment = enchantment;
        }

        public void setEnchantLevel(Integer enchantLevel) {
            this.enchantLevel = enchantLevel;
        }
        public void setAllowIllegalStacks(@Nullable Boolean allowIllegalStacks) {
            this.allowIllegalStacks = allowIllegalStacks;
        }

        /**
         * A null flag counts as false.
         */
        public boolean isAllowedIllegalStacks() {
            return allowIllegalStacks != null && allowIllegalStacks;
        }
        public Enchantment getEnchantment() {
            return enchantment;
        }
        public Integer getEnchantLevel() {
            return enchantLevel;
        }
        /**
         * A null flag counts as false.
         */
        public boolean getLevel() {
            return level != null && level;
        }
        @Nullable
        public ItemStack getItem() {
            return item;
        }

        @Nullable
        public ItemType getItemType() {
            return itemType;
        }
        @Nullable
        public Material getMaterial() {
            return material;
        }

        public void loadPrices(Prices prices) {
            this.prices = prices;
        }
        public Prices getPrices() {
            return prices;
        }
        /**
         * The first call stores the value as given, and later calls grow a list: setSlot(3) then
         * setSlot(7) gives [3, 7], and further calls append parsed numbers. A null value added to
         * an existing list is ignored, and a slot of any other kind, such as text, is left as it
         * is.
         */
        public void setSlot(@Nullable Object slot) {
            if(this.slot == null) {
                this.slot = slot;
            } else if(this.slot instanceof List && slot != null) {
                ((List<Integer>) this.slot).add(Integer.parseInt(slot.toString()));
            } else if(this.slot instanceof Integer) {
                List<Integer> list = new ArrayList<>();
                list.add((Integer) this.slot);
                list.add((Integer) slot);
                this.slot = list;
            }
        }
        @Nullable
        public Object getSlot() {
            return slot;
        }

        /**
         * Appends to the existing lines rather than replacing them.
         */
        public void setLore(List<String> lore) {
            this.lore.addAll(lore);
        }
        public List<String> getLore() {
            return lore;
        }
        public void setPrices(Prices prices) {
            this.prices = prices;
        }
        /**
         * Both a list and a single string are accepted; getCommand returns whichever was stored
         * last.
         */
        public void setCommand(@Nullable List<String> stringList) {
            this.command = stringList;
        }
        public void setCommand(@Nullable String string) {
            this.command = string;
        }
        public void nullCommand() {
            this.command = null;
        }

        @Nullable
        public Object getCommand() {
            return command;
        }

        /**
         * Sets item to the registered custom stack when itemsAdder names one; otherwise item is
         * left as it is.
         */
        public void buildFromItemsAdder() {

            if(!CustomStack.isInRegistry(this.itemsAdder)) return;
              if(CustomStack.getInstance(this.itemsAdder) == null) return;
            item = CustomStack.getInstance(this.itemsAdder).getItemStack();
        }

        public void setMaterial(@Nullable Material material) {
            this.material = material;
        }

        public void setIsShown(boolean isShown) {
            this.showInInventory = isShown;
        }
        public void setDisplayItem(ItemStack item) {
            this.displayItem = item;
        }
        /**
         * Encodes every non-null field as {name|_:_|value}, in the order reflection lists the
         * fields, and the string constructor reads this back. Lists become [a,b] with empty
         * strings written as a single space, stacks become Base64, and enchantments become their
         * key. The prices object is flattened into pairs of its own rather than written as one
         * field.
         */
        @Override
        public String toString() {
            StringBuilder data = new StringBuilder();
            for (Field f : ShopItemWrapper.class.getDeclaredFields()) {
                f.setAccessible(true);
                // Skips the static $assertionsDisabled field, which exists because this class uses
                // assert, so it is not encoded as data.
                if(f.getName().equalsIgnoreCase("$assertionsDisabled")) continue;
                try {
                    if(f.get(this) == null) {
                        continue;
                    }
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }


                if(List.class.isAssignableFrom(f.getType())) {
                    try {
                        // Empty lists are left out entirely, which the string constructor treats
                        // the same as a list that was never set.
                        if(!((List<?>) f.get(this)).isEmpty()) {
                            data.append("{").append(f.getName()).append("|_:_|");
                            data.append("[");
                            List<?> list = (List<?>) f.get(this);

                            for (int i = 0; i < list.size(); i++) {
                                if(i < list.size() -1) {
                                    data.append(list.get(i).toString().equalsIgnoreCase("") ? " " : list.get(i)).append(",");
                                } else {
                                    data.append(list.get(i).toString().equalsIgnoreCase("") ? " " : list.get(i));
                                }

                            }

                            data.append("]").append("}");
                        }

                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                } else if(Prices.class.isAssignableFrom(f.getType())) {


                    // Each non-null Prices field becomes a top-level pair beside the wrapper's own
                    // fields.
                    for (Field priceField : Prices.class.getDeclaredFields()) {
                        priceField.setAccessible(true);
                        try {
                            if(priceField.get(prices) == null) continue;
                        } catch (IllegalAccessException e) {
                            throw new RuntimeException(e);
                        }
                        if(List.class.isAssignableFrom(priceField.getType())) {
                            try {
                                if(!((List<?>) priceField.get(prices)).isEmpty()) {
                                    data.append("{").append(priceField.getName()).append("|_:_|").append("[");
                                    List<Prices> list = (List<Prices>) priceField.get(prices);
                                    // The count of non-null fields decides how many separators
                                    // follow: an entry with three set fields gets two semicolons
                                    // and none after its last field. Entries are then joined by
                                    // commas.
                                    int nofNotNullFields = 0;
                                    for (int i = 0; i < list.size(); i++) {
                                        for (Field listPrice : list.get(i).getClass().getDeclaredFields()) {
                                            listPrice.setAccessible(true);
                                            if(listPrice.get(list.get(i)) != null) nofNotNullFields ++;
                                        }
                                        for (Field listPrice : list.get(i).getClass().getDeclaredFields()) {
                                            listPrice.setAccessible(true);
                                            if(listPrice.get(list.get(i)) != null) {
                                                data.append(listPrice.getName()).append("|_:_|").append(listPrice.get(list.get(i)));
                                                if(nofNotNullFields > 1) {
                                                    data.append(";");
                                                    nofNotNullFields --;
                                                }
                                            }
                                        }
                                        nofNotNullFields = 0;
                                        if(i < list.size() -1) {
                                            data.append(",");
                                        }

                                    }
                                    data.append("]").append("}");
                                }
                            } catch (IllegalAccessException e) {
                                throw new RuntimeException(e);
                            }
                        } else if(EcoType.class.isAssignableFrom(priceField.getType())){
                            try {
                                data.append("{").append(priceField.getName()).append("|_:_|").append(priceField.get(prices)).append("}");
                            } catch (IllegalAccessException e) {
                                throw new RuntimeException(e);
                            }
                        } else {
                            try {
                                data.append("{").append(priceField.getName()).append("|_:_|").append(priceField.get(prices)).append("}");
                            } catch (IllegalAccessException e) {
                                throw new RuntimeException(e);
                            }
                        }

                    }

                } else if (ItemStack.class.isAssignableFrom(f.getType())) {
                    try {
                        data.append("{").append(f.getName()).append("|_:_|").append(Encrypt.itemStackToBase64((ItemStack) f.get(this))).append("}");
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                } else if (Enchantment.class.isAssignableFrom(f.getType())) {
                    try {
                        data.append("{").append(f.getName()).append("|_:_|").append(((Enchantment)f.get(this)).getKey()).append("}");
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    try {
                        data.append("{").append(f.getName()).append("|_:_|").append(f.get(this)).append("}");
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            return data.toString();
        }

        @Nullable
        public String getItemsAdder() {
            return itemsAdder;
        }

        /**
         * Drops every occurrence of the number from a slot list, leaving an empty list if it was
         * the only one. A single slot is cleared whatever its value.
         */
        public void removeSlot(int slot) {
            if(this.slot == null) return;
            if(this.slot instanceof List) {
                List<Integer> list = new ArrayList<>();
                for (Integer i : ((List<Integer>) this.slot)) {
                    if(i == slot) continue;
                    list.add(i);
                }

                this.slot = list;

            } else {
                this.slot = null;
            }
        }

        /**
         * Copies every field. Stacks and prices are cloned and the slot and lore lists get new
         * list objects, while the command value is shared with the original.
         */
        public ShopItemWrapper deepClone() {
            ShopItemWrapper copy = new ShopItemWrapper();
            copy.itemType = this.itemType;
            copy.material = this.material;
            copy.name = this.name;
            copy.showInInventory = this.showInInventory;
            copy.displayName = this.displayName;
            if(this.item != null) copy.item = this.item.clone();
            copy.command = this.command;
            copy.enchantment = this.enchantment;
            copy.enchantLevel = this.enchantLevel;
            copy.allowIllegalStacks = this.allowIllegalStacks;
            copy.itemsAdder = this.itemsAdder;
            copy.buttonAction = this.buttonAction;
            copy.buttonValue = this.buttonValue;
            if(this.prices != null) copy.prices = this.prices.deepClone();
            copy.slot = this.slot instanceof List ? new ArrayList<Object>((List<?>) this.slot) : this.slot;
            if(!this.lore.isEmpty()) copy.lore = new ArrayList<>(this.lore);
            if(this.displayItem != null) copy.displayItem = this.displayItem.clone();
            copy.level = this.level;
            copy.permission = this.permission;
            copy.replace = this.replace;
            copy.requiredRegion = this.requiredRegion;
            copy.buyTimeWindow = this.buyTimeWindow;
            copy.shopCategoryId = this.shopCategoryId;
            copy.defaultStock = this.defaultStock;
            copy.resetTime = this.resetTime;
            copy.sellStock = this.sellStock;
            copy.sellResetTime = this.sellResetTime;
            copy.dynamicPricingSell = this.dynamicPricingSell;
            copy.dynamicPricingBuy = this.dynamicPricingBuy;
            return copy;
        }
    }

    /**
     * Currency type, base buy and sell prices, optional nested price lists for AND and OR
     * currencies, a material for item-based prices, and the running dynamic adjustments.
     */
    public static final class Prices {
        @Nullable
        private EcoType ecoType;
        @Nullable
        private Double sellPrice;
        @Nullable
        private Double buyPrice;
        @Nullable
        private List<Prices> buyList;
        @Nullable
        private List<Prices> sellList;
        @Nullable
        private Material material;
        /**
         * Running total subtracted from sellPrice while dynamic pricing is on; volatile makes each
         * write visible to other threads. buyPriceIncrease below is the matching total added to
         * buyPrice.
         */
        @Nullable
        private volatile Double sellPriceDecrease;
        @Nullable
        private volatile Double buyPriceIncrease;

        {
            // Sets every field except material to null, which is the same as the Java default.
            this.ecoType = null;
            this.sellPrice = null;
            this.buyPrice = null;
            this.buyList = null;
            this.sellList = null;
            this.sellPriceDecrease = null;
            this.buyPriceIncrease = null;
        }

        /**
         * Adds to the running decrease, so 1.0 followed by 0.5 leaves 1.5. Passing null resets it,
         * and the Raw setters below overwrite the value without adding.
         */
        public void setSellPriceDecrease(@Nullable Double sellPriceDecrease) {
            if(sellPriceDecrease != null) {
                if(this.sellPriceDecrease == null) {
                    this.sellPriceDecrease = sellPriceDecrease;
                } else
                    this.sellPriceDecrease = this.sellPriceDecrease + sellPriceDecrease;
            } else this.sellPriceDecrease = null;
        }

        /**
         * Uses the same accumulation for the buy increase: values add up, and null resets.
         */
        public void setBuyPriceIncrease(@Nullable Double buyPriceIncrease) {
            if(buyPriceIncrease != null) {
                if(this.buyPriceIncrease == null) {
                this.buyPriceIncrease = buyPriceIncrease;
            } else
                this.buyPriceIncrease = this.buyPriceIncrease + buyPriceIncrease;
            } else this.buyPriceIncrease = null;
        }

        public void setBuyPriceIncreaseRaw(@Nullable Double buyPriceIncrease) {
            this.buyPriceIncrease = buyPriceIncrease;
        }

        public void setSellPriceDecreaseRaw(@Nullable Double sellPriceDecrease) {
            this.sellPriceDecrease = sellPriceDecrease;
        }
        /**
         * Copies the base values, material and nested lists entry by entry. An empty nested list
         * becomes null in the copy, and the dynamic adjustments are not copied, so the copy starts
         * at the base prices.
         */
        public Prices deepClone() {
            Prices copy = new Prices();
            copy.ecoType = this.ecoType;
            copy.sellPrice = this.sellPrice;
            copy.buyPrice = this.buyPrice;
            if(this.buyList != null && !this.buyList.isEmpty()) {
                List<Prices> copyBuyList = new ArrayList<>();
                this.buyList.forEach(p -> {
                    copyBuyList.add(p.deepClone());
                });
                copy.buyList = copyBuyList;
            }
            if(this.sellList != null && !this.sellList.isEmpty()) {
                List<Prices> copySellList = new ArrayList<>();
                this.sellList.forEach(p -> {
                    copySellList.add(p.deepClone());
                });
                copy.sellList = copySellList;
            }
            copy.material = this.material;
            return copy;
        }
        @Nullable
        public Double getSellPriceDecrease() {
            return sellPriceDecrease;
        }
        @Nullable
        public Double getBuyPriceIncrease() {
            return buyPriceIncrease;
        }
        public void setMaterial(@Nullable Material material) {
            this.material = material;
        }
        @Nullable
        public Material getMaterial() {
            return material;
        }
        public void setEcoType(@Nullable EcoType ecoType) {
            this.ecoType = ecoType;
        }

        @Nullable
        public EcoType getEcoType() {
            return ecoType;
        }

        /**
         * Setting a new base price drops any accumulated decrease.
         */
        public void setSellPrice(@Nullable Double sellPrice) {
            this.sellPrice = sellPrice;
            this.sellPriceDecrease = null;
        }

        /**
         * Base price without any dynamic adjustment.
         */
        @Nullable
        public Double getDefaultSellPrice() {
            return sellPrice;
        }
        /**
         * With dynamic pricing enabled and a decrease recorded, returns the base minus the
         * decrease, so 10 minus 4 gives 6. A result of zero or less, such as 10 minus 12, clears
         * the decrease and returns the base 10.
         */
        @Nullable
        public Double getSellPrice() {
           if(Features.DYNAMIC_PRICING.getValue() && sellPriceDecrease != null && sellPrice != null) {
               double value = sellPrice - sellPriceDecrease;
               if(value <= 0) {
                   this.sellPriceDecrease = null;
                    return sellPrice;
               } else {
                   return value;
               }
           } else {
               return sellPrice;
           }
        }

        /**
         * Setting a new base price drops any accumulated increase.
         */
        public void setBuyPrice(@Nullable Double buyPrice) {
            this.buyPrice = buyPrice;
            this.buyPriceIncrease = null;
        }

        @Nullable
        public Double getDefaultBuyPrice() {
            return buyPrice;
        }
        /**
         * Adds the increase instead of subtracting. The reset branch is reached only when a
         * negative increase brings the price to zero or below, for example 10 plus -12.
         */
        @Nullable
        public Double getBuyPrice() {
            if(Features.DYNAMIC_PRICING.getValue() && buyPriceIncrease != null && buyPrice != null) {
                double value = buyPrice + buyPriceIncrease;
                if(value <= 0) {
                    this.buyPriceIncrease = null;
                    return buyPrice;
                } else {
                    return value;
                }
            } else {
                return buyPrice;
            }
        }

        public void setBuyList(@Nullable List<Prices> buyList) {
            this.buyList = buyList;
        }



        public void setSellList(@Nullable List<Prices> sellList) {
           this.sellList = sellList;
        }
        @Nullable
        public List<Prices> getBuyList() {
            return buyList;
        }
        @Nullable
        public List<Prices> getSellList() {
            return sellList;
        }

        /**
         * True only for a non-null, non-empty list.
         */
        public boolean hasSellList() {
            return this.sellList != null && !this.sellList.isEmpty();
        }

        public boolean hasBuyList() {
            return this.buyList != null && !this.buyList.isEmpty();
        }

    }

}
