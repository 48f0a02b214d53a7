package me.pm2.infiniteshops.listeners;
import java.util.ArrayList;
import java.util.List;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.shops.editor.ShopEditor;
import me.pm2.infiniteshops.shops.enums.ItemType;
import me.pm2.infiniteshops.shops.gamble.GambleLoad;
import me.pm2.infiniteshops.shops.gamble.GambleShop;
import me.pm2.infiniteshops.shops.gamble.items.GambleItem;
import me.pm2.infiniteshops.shops.gui.PlayerShopItemFrame;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.shops.gui.ShopInventory;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.enchant.EnchantParser;
import me.pm2.infiniteshops.utils.managers.Eval;
import me.pm2.infiniteshops.utils.managers.Time;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.Nullable;

/**
 * Routes every chat line from a player who has a pending editor task to the matching handler. It
 * does this by matching the task's action string, either by prefix or exactly. A plain number
 * entered while a task is open is taken as editor input and never reaches the chat.
 */
public class ShopEditorListeners implements Listener {

    /**
     * Static and assigned nowhere in this class. onChat dereferences it on every chat event, so it
     * must be set before this listener receives any event.
     */
    private static InfiniteShops infiniteShops;

    // Applies a player's typed chat reply to their pending shop editor action.
    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        ShopEditor shopEditor = infiniteShops.getShopEditor();
        // Players without a pending task return here before anything else runs, so their chat is
        // left untouched.
        if(!shopEditor.hasTask(player)) return;
        ShopEditor.ActionWrapper wrapper = infiniteShops.getShopEditor().getActionWrapper(player);
        ShopCategory.ShopItemWrapper shopItemWrapper = infiniteShops.getShopEditor().getShopItem(player);
        ShopCategory shopCategory = shopEditor.getFromCreator(player);
        // Cancelling happens only when an action wrapper exists. The message is therefore withheld
        // from public chat only while it is being consumed as editor input.
        if(wrapper != null) {
            String msg = event.getMessage();
            event.setCancelled(true);
            int page = shopEditor.getMaterialPage(player);
            // Several prefix blocks below are not exclusive of each other or of the switch. After
            // one prefix block runs, execution falls through to the switch. It is harmless only
            // because no switch case label starts with these prefixes.
            if(wrapper.action().startsWith("toggle-gamble-enchant-") || wrapper.action().startsWith("toggle-enchant-")) {
                // The enchant name sits at a fixed dash-separated position. Index 3 is used for
                // "toggle-gamble-enchant-X" and index 2 for "toggle-enchant-X". An enchant name
                // that itself contains a dash would be split and lose everything after the dash.
                Enchantment enchantment = EnchantParser.getEnchant(wrapper.action().split("-")[wrapper.action().startsWith("toggle-gamble-") ? 3 : 2]);
                int i;
                try {
                    i = Integer.parseInt(msg);
                } catch (NumberFormatException e) {
                    sendError(player, "Invalid value!");
                    return;
                }
                // A value of 1 passes this check even though the message says "greater than 1".
                // The accepted range is 1 to 32767 inclusive.
                if(i < 1) {
                    sendError(player, "Please enter a number greater than 1!");
                    return;
                }
                // The upper limit is 32767, the largest value a signed 16-bit short can hold.
                if(i > 32767) {
                    sendError(player, "This level is too higher and exceed the limit of enchants!");
                    return;
                }
                // Only the gamble branch dereferences this value. For "toggle-enchant-" actions it
                // may be null, and the item is taken from shopItemWrapper instead.
                @Nullable GambleShop gambleShop = getGambleShop(player);
                ItemStack item = wrapper.action().startsWith("toggle-gamble-") ? gambleShop.getLastItemCreated().getItemStack(): shopItemWrapper.getItem();
                item.addUnsafeEnchantment(enchantment, i);
                // The task is removed before the gamble path re-adds "gamble_create_item". That
                // way the player stays in the gamble item editor after setting an enchant.
                shopEditor.removeTask(player);
                if(wrapper.action().startsWith("toggle-gamble-")) {
                    @Nullable Double chance = gambleShop.getLastItemCreated().getChance();
                    // A new GambleItem is built from the enchanted stack so that the chance
                    // already set on the previous item is kept.
                    gambleShop.setLastItemCreated(new GambleItem(item, chance));
                    shopEditor.addTask(player, "gamble_create_item", -1);
                } else
                    shopItemWrapper.setItem(item);
                sendMessage(player, "&a&lSet enchant&f: Enchantment " + getEnchantment(enchantment) + " with a level of " + i + " has been added to your item!");
                // For the non-gamble path, the fourth dash segment is passed as the editor mode.
                // For "toggle-enchant-X-mode", index 3 is that trailing mode.
                sendRunnable(player, () -> shopEditor.setEnchant(player,
                        wrapper.action().contains("toggle-gamble-") ? gambleShop.getLastItemCreated().getItemStack() : item,
                        wrapper.action().contains("toggle-gamble-") ? "gamble" : wrapper.action().split("-")[3], page), null);
            }
            if(wrapper.action().startsWith("set_sell_list_value_") || wrapper.action().startsWith("set_buy_list_value_")) {
                // The expected action form is "set_sell_list_value_N" or "set_buy_list_value_N",
                // with an optional sixth segment. split[1] is "sell" or "buy", split[4] is the
                // 1-based list index N, and more than five parts means the selector variant.
                String[] split = wrapper.action().split("_");
                if(shopItemWrapper == null) return;
                if(shopItemWrapper.getPrices() == null) shopItemWrapper.setPrices(new ShopCategory.Prices());
                List<ShopCategory.Prices> prices = split[1].equalsIgnoreCase("sell") ? shopItemWrapper.getPrices().getSellList() : shopItemWrapper.getPrices().getBuyList();
                // N is 1-based. A list of size 2 accepts N of 1 or 2, while N = 3 is sent back to
                // choose an EcoType first. A non-numeric segment in the action would throw here.
                if(prices == null || prices.size() < Integer.parseInt(split[4])) {
                    sendRunnable(player, () -> shopEditor.setList(player, split[1], Integer.parseInt(split[4]), split.length > 5 ? "selector" : "editor"), null);
                    sendError(player, "Please set EcoType first!");
                    return;
                } else {
                    // The entry exists but has no currency yet. A price without an EcoType is
                    // refused, and the list editor is reopened.
                    if(prices.get(Integer.parseInt(split[4]) -1).getEcoType() == null) {
                        sendRunnable(player, () -> shopEditor.setList(player, split[1], Integer.parseInt(split[4]), split.length > 5 ? "selector" : "editor"), null);
                        sendError(player, "Please set EcoType first!");
                        return;
                    }
                }
                double price;
                try {
                    price = Double.parseDouble(msg);
                } catch (NumberFormatException e) {
                    sendError(player, "This value is not a valid number (" + msg + ")");
                    return;
                }
                // Rounding is applied before storing, so the confirmation message shows the stored
                // value rather than the raw input.
                price = Eval.round(price);
                if(split[1].equalsIgnoreCase("sell")) {
                    prices.get(Integer.parseInt(split[4])-1).setSellPrice(price);
                    shopItemWrapper.getPrices().setSellList(prices);
                } else {
                    prices.get(Integer.parseInt(split[4])-1).setBuyPrice(price);
                    shopItemWrapper.getPrices().setBuyList(prices);
                }
                shopEditor.removeTask(player);
                sendMessage(player, "&a&lSet " + split[1].toLowerCase() + " price&f: You set " + split[1] + " price for " + split[1] + " list " + split[4] + " to " + price);
                sendRunnable(player, () -> shopEditor.setList(player, split[1], Integer.parseInt(split[4]), split.length > 5 ? "selector" : "editor"), null);
            }
            if(wrapper.action().startsWith("search_actually_")) {
                // Search input is upper-cased, matching Bukkit Material enum names, before the
                // materials are checked.
                if(!shopEditor.checkForMaterials(msg.toUpperCase())) {
                    sendError(player, "&fYour search has 0 valid results &7(&c" + msg +"&7)");
                    sendMessage(player, "&a&lSearch material&f: Please enter another id");
                    return;
                } else {
                    shopEditor.removeTask(player);
                    // Stripping "search_" turns "search_actually_X" into "actually_X", which
                    // becomes the action the material picker opens with.
                    sendRunnable(player, () -> shopEditor.setMaterial(player, wrapper.action().replace("search_", ""), msg.toUpperCase(), 1), null);
                    shopEditor.setSearchMaterial(player, msg.toUpperCase());
                }
            }
            if(wrapper.action().startsWith("gamble_shop_item_id:")) {
                // Only yes or no are accepted. "yes" overwrites the slot whose index is encoded
                // after the colon, and "no" appends the item as a new entry.
                if(!msg.equalsIgnoreCase("yes") && !msg.equalsIgnoreCase("no")) {
                    sendMessage(player, "&a&lGamble save item&f: Invalid option, please type '&ayes&f' or '&6no&7'");
                    return;
                }
                GambleShop gambleShop = getGambleShop(player);
                if(msg.equalsIgnoreCase("yes")) {
                    int id = Integer.parseInt(wrapper.action().split(":")[1]);
                    GambleItem itemStack = gambleShop.getLastItemCreated();
                    // The editor marker is removed from the stack before it is stored, in both
                    // branches. That keeps saved shop items free of editor state.
                    infiniteShops.getNbtUtils().removeEditor(itemStack.getItemStack());
                    gambleShop.getItems().set(id, itemStack);
                    // Clearing lastItemCreated ends the draft, so the next creation starts fresh.
                    gambleShop.setLastItemCreated(null);
                    sendMessage(player, "&a&lGamble save item&f: Your last value was overwritten successfully!");
                } else {
                    GambleItem itemStack = gambleShop.getLastItemCreated();
                    infiniteShops.getNbtUtils().removeEditor(itemStack.getItemStack());
                    gambleShop.addItem(itemStack);
                    gambleShop.setLastItemCreated(null);
                    sendMessage(player, "&a&lGamble save item&f: Your item was added as a new itemstack!");
                }
                shopEditor.removeTask(player);
                sendRunnable(player, () -> shopEditor.loadGambleItems(player, 0), null);
            }
            if(wrapper.action().startsWith("edit_main_menu_import_new_filler_search:")) {
                if(!shopEditor.checkForMaterials(msg.toUpperCase())) {
                    sendMessage(player, "&a&lSearch material&f: Your search has 0 valid results &7(&c" + msg +"&7)");
                    sendMessage(player, "&a&lSearch material&f: Please enter another id");
                    return;
                } else {
                    shopEditor.removeTask(player);
                    shopEditor.setSearchMaterial(player, msg.toUpperCase());
                    // The suffix after the colon is carried over into the "..._actually:" action,
                    // so the picker keeps the same target.
                    sendRunnable(player, () -> shopEditor.setMaterial(player, "edit_main_menu_import_new_filler_actually:" + wrapper.action().split(":")[1], msg.toUpperCase(), 1), null);
                    shopEditor.setSearchMaterial(player, msg.toUpperCase());
                }
            }
            // The value is true when the message has no level or point suffix, meaning it ends in
            // neither l, L, p nor P. Only the EXP price branch reads it.
            boolean b = !msg.endsWith("l") && !msg.endsWith("p") && !msg.endsWith("L") && !msg.endsWith("P");
            switch (wrapper.action()) {
                case "gamble_set_chance" -> {
                    // Typing "null" clears the chance instead of parsing it. Each exit path
                    // re-adds "gamble_create_item" so that editing continues.
                    @Nullable Double chance = null;
                    if(msg.equalsIgnoreCase("null")) {
                        getGambleShop(player).getLastItemCreated().setChance(null);
                        sendRunnable(player, () -> shopEditor.createGambleItem(player, getGambleShop(player).getLastItemCreated()), 2);
                        sendMessage(player, "&a&lGamble chance&f: You removed the chance for this item!");
                        shopEditor.addTask(player, "gamble_create_item", -1);
                        return;
                    }
                    try {
                        chance = Double.parseDouble(msg);
                    } catch (NumberFormatException e) {
                        sendMessage(player, "&4&lERROR&f: Invalid chance set! Please choose a value between 0.1 and 100.0");
                        return;
                    }
                    // The chance must fall between 0.1 and 100 inclusive. A value of 0.05 is
                    // rejected, while 100.0 is accepted.
                    if(chance < 0.1 || chance > 100) {
                        sendMessage(player, "&4&lERROR&f: Invalid chance set! Please choose a value between 0.1 and 100.0");
                        return;
                    }
                    getGambleShop(player).getLastItemCreated().setChance(chance);
                    sendMessage(player, "&a&lGamble chance&f: &fYou set the chance for this item to " + chance);
                    sendRunnable(player, () -> shopEditor.createGambleItem(player, getGambleShop(player).getLastItemCreated()), 2);
                    shopEditor.addTask(player, "gamble_create_item", -1);
                }
                case "edit_main_menu_display" -> {
                    shopEditor.removeTask(player);
                    shopEditor.addTask(player, "edit_main_menu", -1);
                    sendMessage(player, "&a&lShop title&f: Shop title has been updated to: " + msg);
                    // The ShopInventory is rebuilt after the title setting changes so that the new
                    // inventory name takes effect.
                    infiniteShops.getSettings().setSettings("inventory.name", msg);
                    infiniteShops.setShopInventory(new ShopInventory(infiniteShops));
                    sendRunnable(player, () -> shopEditor.openMainMenuEdit(player, page), null);
                }
                // The same handler serves both stock amount and reset time. "reset_time" in the
                // action selects the field, and the value is read as whole seconds.
                case "set_limited_stock", "set_limited_stock_selector", "set_limited_stock_reset_time", "set_limited_stock_reset_time_selector" -> {
                    int amount;
                    try {
                        amount = Integer.parseInt(msg);
                    } catch (NumberFormatException e) {
                        sendError(player, "This number is invalid or lower than 1 (" + msg + ")");
                        return;
                    }
                    if(amount < 1) {
                        sendError(player, "This number is invalid or lower than 1 (" + msg + ")");
                        return;
                    }
                    shopEditor.removeTask(player);
                    if(wrapper.action().contains("reset_time"))
                        shopItemWrapper.setResetTime(amount);
                    else
                        shopItemWrapper.setDefaultStock(amount);
                    // A snapshot of the wrapper is taken now, so the later scheduled reopen shows
                    // the state as of this edit.
                    ShopCategory.ShopItemWrapper copy = shopItemWrapper.deepClone();
                    // The reset time is displayed as milliseconds. For example, 3600 becomes
                    // 3600000L before it is passed to Time.processTime. The long literal keeps
                    // large second counts from overflowing int.
                    sendMessage(player, (wrapper.action().contains("reset_time") ? "&a&lSet limited stock reset time&f: Current reset time": "&a&lSet limited stock&f: Current stock") + " for " + (wrapper.action().endsWith("selector") ? "Shop Item Frame" : shopItemWrapper.getName()) + " has been set to " + (wrapper.action().contains("reset_time") ? Time.processTime(amount * 1000L) : msg));
                    // The stock menu reopens until both stock and reset time are set. Once both
                    // exist, it goes on to the full item setup.
                    if(shopItemWrapper.getDefaultStock() == null || shopItemWrapper.getResetTime() == null)
                        sendRunnable(player, () -> shopEditor.setLimitedStock(player, wrapper.action().endsWith("selector") ? "selector" : "editor"), 2);
                    else
                        sendRunnable(player, () -> shopEditor.setupItem(player, copy, wrapper.action().endsWith("selector") ? "selector" : "editor"), 2);
                }
                case "set_limited_sell_amount", "set_limited_sell_amount_selector", "set_limited_sell_reset_time", "set_limited_sell_reset_time_selector" -> {
                    int amount;
                    try {
                        amount = Integer.parseInt(msg);
                    } catch (NumberFormatException e) {
                        sendError(player, "This number is invalid or lower than 1 (" + msg + ")");
                        return;
                    }
                    if(amount < 1) {
                        sendError(player, "This number is invalid or lower than 1 (" + msg + ")");
                        return;
                    }
                    shopEditor.removeTask(player);
                    if(wrapper.action().contains("reset_time"))
                        shopItemWrapper.setSellResetTime(amount);
                    else
                        shopItemWrapper.setDefaultSellStock(amount);
                    ShopCategory.ShopItemWrapper copy = shopItemWrapper.deepClone();
                    sendMessage(player, (wrapper.action().contains("reset_time") ? "&a&lSet limited sell reset time&f: Current sell reset time": "&a&lSet limited sell amount&f: Current sell stock") + " for " + (wrapper.action().endsWith("selector") ? "Shop Item Frame" : shopItemWrapper.getName()) + " has been set to " + (wrapper.action().contains("reset_time") ? Time.processTime(amount * 1000L) : msg));
                    // This is the sell counterpart of the limited stock case. It also reopens its
                    // own menu until both sell values are present.
                    if(shopItemWrapper.getSellStock() == null || shopItemWrapper.getSellResetTime() == null)
                        sendRunnable(player, () -> shopEditor.setLimitedSell(player, wrapper.action().endsWith("selector") ? "selector" : "editor"), 5);
                    else
                        sendRunnable(player, () -> shopEditor.setupItem(player, copy, wrapper.action().endsWith("selector") ? "selector" : "editor"), 5);
                }
                case "player_shop_set_sell_price", "player_shop_set_buy_price" -> {
                    PlayerShopItemFrame playerShopItemFrame = infiniteShops.getNbtUtils().getPlayerShopItemFrame(shopEditor.getFrame(player));
                    // An assert does nothing unless assertions are enabled, so a missing frame
                    // would throw a NullPointerException on the next line.
                    assert playerShopItemFrame != null;
                    if(playerShopItemFrame.getPrices() == null || playerShopItemFrame.getPrices().getEcoType() == null) {
                        Message.sendMessage(player, Message.ECO_TYPE_REQUIRED);
                        return;
                    }
                    ShopCategory.Prices prices = playerShopItemFrame.getPrices();
                    double price;
                    try {
                        price = Double.parseDouble(msg);
                    } catch (NumberFormatException e) {
                        Message.sendMessage(player, Message.INVALID_NUMBER);
                        return;
                    }
                    // Player shop prices below 1 are refused, so fractional amounts such as 0.5
                    // are rejected.
                    if(price < 1) {
                        Message.sendMessage(player, Message.INVALID_NUMBER);
                        return;
                    }
                    shopEditor.removeTask(player);
                    // In "player_shop_set_sell_price", index 3 is "sell", which selects the sell
                    // price over the buy price.
                    if(wrapper.action().split("_")[3].equalsIgnoreCase("sell")) {
                        prices.setSellPrice(Eval.round(price));
                        String message = Message.SELL_PRICE_SET.getMsg();
                        if(message.contains("%price%"))
                            message = message.replace("%price%", prices.getEcoType() == EcoType.VAULT ? "" + Eval.round(price) : String.format("%.0f", price));
                        sendMessage(player, message);
                    } else {
                        prices.setBuyPrice(Eval.round(price));
                        String message = Message.BUY_PRICE_SET.getMsg();
                        if(message.contains("%price%"))
                            message = message.replace("%price%",  prices.getEcoType() == EcoType.VAULT ? "" + Eval.round(price) : String.format("%.0f", price));
                        sendMessage(player, message);
                    }
                    playerShopItemFrame.setPrices(prices);
                    // The updated prices are written back onto the frame's stored data. After
                    // that, viewers are told to refresh the frame's displayed entity.
                    infiniteShops.getNbtUtils().setPlayerShop(playerShopItemFrame, shopEditor.getFrame(player));
                    sendRunnable(player, () -> shopEditor.setEcoType(player, false, "player_shop"), null);
                    infiniteShops.getPlayerLookEntity().notifyDestroy(playerShopItemFrame.getId());
                }
                case "search_by_material" ->
                    sendRunnable(player, () -> shopEditor.loadSearch(player,null, null, msg.toUpperCase(), null, 0, "selector"), null);
                case "search_by_material_getFrom" -> {
                    Material m;
                    try {
                        // An exact enum name is tried first. Only if that fails does the code fall
                        // back to the editor's material lookup.
                        m = Material.valueOf(msg.toUpperCase());
                    } catch (IllegalArgumentException e) {
                        if(!shopEditor.checkForMaterials(msg.toUpperCase())) {
                            String message = Message.INVALID_MATERIAL.getMsg();
                            message = message.replace("%material%", msg);
                            sendMessage(player, message);
                            return;
                        } else
                            m = shopEditor.getMaterial(msg.toUpperCase());
                    }
                    // AIR is rejected even when it is a valid Material, because it cannot act as a
                    // searchable item.
                    if(m == null || m == Material.AIR) {
                        String message = Message.INVALID_MATERIAL.getMsg();
                        message = message.replace("%material%", msg);
                        sendMessage(player, message);
                        return;
                    }

                    // The value is copied into an effectively final local so the scheduled lambda
                    // can capture it.
                    Material finalM = m;
                    sendRunnable(player, () -> shopEditor.loadSearch(player, null, null, finalM.toString(), null, 0, "player_selector"), null);
                }
                case "search_by_name", "search_by_name_getFrom" ->
                    sendRunnable(player, () -> shopEditor.loadSearch(player,null, null, null, msg, 0, wrapper.action().contains("getFrom") ? "player_selector" : "selector"), null);
                case "create_category" -> {
                    // Category ids must have no spaces and no special characters. They must also
                    // not be taken by another creator in progress or by an existing category.
                    if(msg.contains(" ")) {
                        sendError(player, "Shop category id can't contains any spaces!");
                        return;
                    }
                    if(isInvalidId(msg)) {
                        sendError(player, "Shop category can't contains special chars!");
                        return;
                    }
                    if(isInPlayerEditor(msg)) {
                        sendError(player, "Already someone is creating this category, please try another id!");
                        return;
                    }
                    if(infiniteShops.getShopInventory().getShopCategory(msg) != null) {
                        sendError(player, "This shop category already exists, please use EDIT!");
                        return;
                    }
                    shopEditor.removeTask(player);
                    sendMessage(player, "&a&lCreate category&f: Category created successfully!");
                    sendRunnable(player, () -> shopEditor.addShopCategoryCreator(player, msg), null);
                }
                case "set_name" -> {
                    if(!shopEditor.hasShopCategory(player)) return;
                    shopEditor.removeTask(player);
                    shopCategory.setName(msg);
                    sendMessage(player, "&a&lCategory set name&f: You set " + shopCategory.getId() + "'s shop category name to " + msg);
                    sendRunnable(player, () -> shopEditor.addShopCategoryCreator(player, msg), null);
                }
                case "set_replacer_name" -> {
                    shopEditor.removeTask(player);
                    // This calls removeTask up front, so the task is cleared even on the error
                    // exits below.
                    @Nullable ItemStack item = shopCategory.getReplacer();
                    if(item == null) {
                        sendError(player, "Please set a material first!");
                        shopEditor.removeTask(player);
                        sendRunnable(player, () -> shopEditor.loadReplacerEditor(player), 5);
                        return;
                    }
                    if(item.getItemMeta() == null) {
                        shopEditor.removeTask(player);
                        sendError(player, "This material type doesn't accept a display_name!");
                        sendRunnable(player, () -> shopEditor.loadReplacerEditor(player), 5);
                        return;
                    }
                    ItemMeta meta = item.getItemMeta();
                    meta.setDisplayName(ColorUtils.format(msg));
                    item.setItemMeta(meta);
                    shopCategory.setReplacer(item);
                    sendMessage(player, "&a&lSet replacer name&f: Name for this replacer set successfully to " + msg);
                    shopEditor.removeTask(player);
                    sendRunnable(player, () -> shopEditor.loadReplacerEditor(player), null);
                }
                // After the search is validated, each search action is mapped to the "set_" action
                // that the material picker applies the chosen material to.
                case "search_category", "search_replacer", "search_display_material", "search_display_material_selector", "search_item_material", "search_item_material_selector", "search_sell_material", "search_buy_material", "search_sell_material_selector", "search_buy_material_selector", "search_build_display" -> {
                    if(!shopEditor.checkForMaterials(msg.toUpperCase())) {
                        sendMessage(player, "&a&lSearch material&f: Your search has 0 valid results &7(&c" + msg +"&7)");
                        sendMessage(player, "&a&lSearch material&f: Please enter another id");
                        return;
                    }
                    shopEditor.removeMaterialPage(player);
                    String a;
                    switch (wrapper.action()) {
                        case "search_category" -> a = "set_category_material";
                        case "search_replacer" -> a = "set_replacer_material_item";
                        case "search_display_material" -> a = "set_display_material_item";
                        case "search_display_material_selector" -> a = "set_display_selector_item";
                        case "search_item_material" -> a = "set_item_material_item";
                        case "search_build_display" -> a = "set_display_material_display_build_item";
                        case "search_item_material_selector" -> a = "set_item_material_item_selector";
                        // For sell and buy materials, the prefix is simply swapped, for example
                        // "search_sell_material_selector" becomes "set_sell_material_selector".
                        case "search_sell_material", "search_buy_material", "search_sell_material_selector", "search_buy_material_selector"  -> a = wrapper.action().replace("search_", "set_");
                        default -> throw new IllegalStateException("Unexpected value: " + wrapper.action());
                    }
                    shopEditor.removeTask(player);
                    shopEditor.setSearchMaterial(player, msg.toUpperCase());
                    sendRunnable(player, () -> shopEditor.setMaterial(player, a, msg.toUpperCase(), 1), null);
                    shopEditor.setSearchMaterial(player, msg.toUpperCase());
                }
                case "set_lore" -> {
                    // The lore is copied into a fresh list so the handler can change it without
                    // touching the category's list until the setter runs.
                    List<String> categoryLore = new ArrayList<>();
                    if(shopCategory.getLore() != null) {
                        categoryLore.addAll(shopCategory.getLore());
                    }
                    handleLoreEdit(player, msg, categoryLore,
                            shopCategory::setLore,
                            () -> shopEditor.addShopCategoryCreator(player, shopCategory.getId()),
                            () ->  shopEditor.addShopCategoryCreator(player, shopCategory.getId()));
                }
                case "set_replacer_lore" -> {
                    ItemStack item = shopCategory.getReplacer();
                    if(item == null) {
                        sendError(player, "Please set a material first!");
                        shopEditor.removeTask(player);
                        sendRunnable(player, () -> shopEditor.loadReplacerEditor(player), 5);
                        return;
                    }
                    if(item.getItemMeta() == null) {
                        shopEditor.removeTask(player);
                        sendError(player, "This material type doesn't accept a lore!");
                        sendRunnable(player, () -> shopEditor.loadReplacerEditor(player), 5);
                        return;
                    }
                    ItemMeta meta = item.getItemMeta();
                    List<String> categoryLore = new ArrayList<>();
                    if(meta.getLore() != null) {
                        categoryLore.addAll(meta.getLore());
                    }
                    handleLoreEdit(player, msg, categoryLore,
                            lore -> {
                                meta.setLore(lore);
                                item.setItemMeta(meta);
                                shopCategory.setReplacer(item);
                            },
                            () -> shopEditor.loadReplacerEditor(player),
                            () -> shopEditor.loadReplacerEditor(player));

                }
                case "set_permission" -> {
                    // At least one dot is required, as in "shop.vip". A name without dots is
                    // refused.
                    if(!msg.contains(".")) {
                        sendError(player, "Invalid permission, permissions must contains at least 1 '.'");
                        return;
                    }
                    shopEditor.removeTask(player);
                    shopCategory.setPermission(msg);
                    sendRunnable(player, () -> shopEditor.addShopCategoryCreator(player, shopCategory.getId()), null);
                }
                case "create_item", "create_display_item" -> {
                    // Item ids must be unique within the category. The id is also the wrapper's
                    // name.
                    if(shopCategory.getByName(msg) != null) {
                        sendError(player, "An item with this id already exists in this shop category, please try another id!");
                        return;
                    }
                    ShopCategory.ShopItemWrapper sIW = new ShopCategory.ShopItemWrapper(msg, null, null);
                    shopEditor.addShopItem(player, sIW);
                    shopEditor.removeTask(player);
                    if(wrapper.action().contains("display")) {
                        sendMessage(player, "&a&lCreate filler/button&f: An item with " + msg + " id has been created");
                        sendRunnable(player, () -> shopEditor.setupDisplayItem(player, sIW), null);
                    } else {
                        sendMessage(player, "&a&lCreate item&f: An item with " + msg + " id has been created");
                        sendRunnable(player, () -> shopEditor.setupItem(player, sIW, "edit"), null);
                    }

                }
                case "set_display_name", "set_display_name_selector", "set_display_name_display_build" -> {
                    // Selector variants read the wrapper that is currently held by the editor, not
                    // the one captured when the event started.
                    if(wrapper.action().contains("selector")) shopItemWrapper = shopEditor.getShopItem(player);
                    if(shopItemWrapper == null) return;
                    if(shopItemWrapper.getMaterial() == null) {
                        sendError(player, "Please set a material first!");
                        return;
                    }
                    if(shopItemWrapper.getDisplayItem() == null) {
                        // A display item is built on first use. If its material has no ItemMeta,
                        // the name is not set, but the task is still cleared.
                        shopItemWrapper.buildDisplayItem();
                        if(shopItemWrapper.getDisplayItem().getItemMeta() == null) {
                            sendError(player, "This item doesn't have an ItemMeta!");
                        } else {
                            shopItemWrapper.setDisplayName(ColorUtils.format(msg));
                            sendMessage(player, "&a&lSet display name&f: You set this display item name value: " + msg);
                        }
                    } else {
                        if(shopItemWrapper.getDisplayItem().getItemMeta() == null) {
                            sendError(player, "This item doesn't have an ItemMeta!");
                        } else {
                            shopItemWrapper.setDisplayName(ColorUtils.format(msg));
                            shopItemWrapper.buildDisplayItem();
                            sendMessage(player, "&a&lSet display name&f: You set this display item name value: " + msg);
                        }
                    }
                    shopEditor.removeTask(player);
                    sendRunnable(player, () -> shopEditor.loadDisplayCreator(player, wrapper.action().contains("selector") ? "selector" : wrapper.action().contains("display_build") ? "display_build" : "edit" ), null);
                }
                case "set_display_lore", "set_display_lore_selector", "set_display_lore_display_build" -> {
                    if(wrapper.action().contains("selector")) shopItemWrapper = shopEditor.getShopItem(player);
                    assert shopItemWrapper != null;
                    ItemStack item = shopItemWrapper.getDisplayItem();
                    boolean display = wrapper.action().contains("display_build");
                    if(item == null) {
                        sendError(player, "Please set a material first!");
                        shopEditor.removeTask(player);
                        sendRunnable(player, () -> shopEditor.loadDisplayCreator(player, wrapper.action().contains("selector") ? "selector" : display ? "display_build" : "edit" ), 5);
                        return;
                    }
                    if(item.getItemMeta() == null) {
                        shopEditor.removeTask(player);
                        sendError(player, "This material type doesn't accept a display_name!");
                        sendRunnable(player, () -> shopEditor.loadDisplayCreator(player, wrapper.action().contains("selector") ? "selector" : display ? "display_build" : "edit"), 5);
                        return;
                    }
                    ItemMeta meta = item.getItemMeta();
                    List<String> categoryLore = new ArrayList<>();
                    if(meta.getLore() != null) {
                        categoryLore.addAll(meta.getLore());
                    }
                    // A clone is taken before the lore edit so the callback writes the new display
                    // item onto the copy.
                    ShopCategory.ShopItemWrapper copy = shopItemWrapper.deepClone();
                    handleLoreEdit(player, msg, categoryLore,
                            lore -> {
                                meta.setLore(lore);
                                item.setItemMeta(meta);
                                copy.setDisplayItem(item);
                            },
                            () -> shopEditor.loadDisplayCreator(player, wrapper.action().contains("selector") ? "selector" : display ? "display_build" : "edit"),
                            () -> shopEditor.loadDisplayCreator(player, wrapper.action().contains("selector") ? "selector" : display ? "display_build" : "edit"));
                }
                case "set_item_lore", "set_item_lore_selector" -> {
                    handleEditLore(player, msg, shopItemWrapper, wrapper.action().contains("selector") ? "selector" : "edit");
                }
                case "set_display_amount", "set_display_amount_selector", "set_item_amount", "set_item_amount_selector", "set_display_amount_display_build" -> {
                    // This flag marks the "display_build" variant, which is used to choose the
                    // reopen mode.
                    boolean a = wrapper.action().contains("display_build");
                    if(shopItemWrapper == null) return;
                    if(wrapper.action().contains("display")) {
                        if(shopItemWrapper.getMaterial() == null) {
                            sendError(player, "Please set a material first!");
                            sendRunnable(player, () -> shopEditor.loadDisplayCreator(player,  wrapper.action().contains("selector") ? "selector" : a ? "display_build" : "edit"), null);
                            return;
                        }
                    } else {
                        if(shopItemWrapper.getItem() == null) {
                            sendError(player, "Please set a material first!");
                            sendRunnable(player, () -> shopEditor.createItem(player, wrapper.action().contains("selector") ? "selector" : a ? "display_build" : "edit"), null);
                            return;
                        }
                    }
                    if(shopItemWrapper.getDisplayItem() == null) {
                        shopItemWrapper.buildDisplayItem();
                    }
                    ItemStack display = wrapper.action().contains("display")? shopItemWrapper.getDisplayItem() : shopItemWrapper.getItem();
                    int amount;
                    try {
                        amount = Integer.parseInt(msg);
                    } catch (NumberFormatException e) {
                        sendError(player, msg + " isn't a valid number");
                        return;
                    }
                    // The amount must fall between 1 and 64 inclusive, which is the largest
                    // standard stack size.
                    if(amount < 1 || amount > 64) {
                        sendError(player, "Please set an amount between 1 and 64!");
                        return;
                    }
                    shopEditor.removeTask(player);
                    display.setAmount(amount);
                    if(wrapper.action().contains("display")) {
                        shopItemWrapper.setDisplayItem(display);
                    } else {
                        shopItemWrapper.setItem(display);
                    }
                    sendMessage(player, "&a&lSet amount&f: Your amount has been set to " + amount);
                    sendRunnable(player, () -> {
                        if(wrapper.action().contains("display")) {
                            shopEditor.loadDisplayCreator(player,  wrapper.action().contains("selector") ? "selector" : a ? "display_build" : "edit");
                        } else
                            sendRunnable(player, () -> shopEditor.createItem(player, wrapper.action().contains("selector") ? "selector" : a ? "display_build" : "edit"), null);
                    }, null);
                }
                case "set_item_name", "set_item_name_selector" -> {
                    if(shopItemWrapper == null) return;
                    shopEditor.removeTask(player);
                    ItemType itemType = shopItemWrapper.getItemType();
                    if(shopItemWrapper.getItem() == null) {
                        // Without an item, only ITEM types are sent back to creation. Other types
                        // simply stop.
                        if(itemType == ItemType.ITEM) {
                            sendError(player, "Please set a material first!");
                            sendRunnable(player, () -> shopEditor.createItem(player, wrapper.action().contains("selector") ? "selector" : "edit"), null);
                        }
                        return;
                    }
                    ItemStack item = shopItemWrapper.getItem();
                    if(item.getItemMeta() == null) {
                        sendError(player, "This item doesn't accept an ItemMeta, please set another material or leave it blank!");
                        if(itemType == ItemType.ITEM) {
                            sendRunnable(player, () -> shopEditor.createItem(player, wrapper.action().contains("selector") ? "selector" : "edit"), null);
                        }
                        return;
                    }
                    ItemMeta meta = item.getItemMeta();
                    meta.setDisplayName(ColorUtils.format(msg));
                    item.setItemMeta(meta);
                    shopItemWrapper.setItem(item);
                    sendMessage(player, "&a&lSet name: &fName for your item has been set to " + msg);
                    if(itemType == ItemType.ITEM) {
                        sendRunnable(player, () -> shopEditor.createItem(player, wrapper.action().contains("selector") ? "selector" : "edit"), null);
                    }
                }
                case "set_sell_price", "set_buy_price", "set_sell_price_selector", "set_buy_price_selector" -> {
                    boolean l = wrapper.action().contains("selector");
                    if(shopItemWrapper == null) return;
                    ShopCategory.Prices price = shopItemWrapper.getPrices();
                    if(price == null) return;
                    if(price.getEcoType() == null) return;
                    // "%price%" and "%ecoType%" are filled in per currency below, and replacer
                    // completes the currency name.
                    String message = "&a&lSet " + (wrapper.action().equalsIgnoreCase("set_sell_price") ? "sell" : "buy") + " price&f: %price%%ecoType% has set as " + (wrapper.action().equalsIgnoreCase("set_sell_price") ? "sell" : "buy") + " price for " + (l ? "ShopItemFrame" : shopItemWrapper.getName());
                    double p;
                    switch (price.getEcoType()) {
                        case VAULT -> {
                            try {
                                p = Double.parseDouble(msg);
                            } catch (NumberFormatException e) {
                                sendError(player, "This value is an invalid double!");
                                return;
                            }
                            double pri = Eval.round(p);
                            // The match is exact against "set_sell_price". The "_selector" sell
                            // variant therefore falls into the buy branch.
                            if(wrapper.action().equalsIgnoreCase("set_sell_price")) {
                                price.setSellPrice(pri);
                            } else {
                                price.setBuyPrice(pri);
                            }
                            shopEditor.removeTask(player);
                            shopItemWrapper.setPrices(price);
                            message = message.replace("%price%", "" + pri);
                            sendMessage(player, replacer(message, EcoType.VAULT));
                            sendRunnable(player, () -> shopEditor.setEcoType(player, false, l ? "selector" : "edit"), null);
                        }
                        case EXP -> {
                            if(b) {
                                sendError(player, "Please specify if it's levels or points, by adding l or p at the final");
                                return;
                            }
                            // The last character is the unit, and the digits before it are the
                            // amount. For example, "30l" means 30 levels and "15p" means 15
                            // points.
                            String last = String.valueOf(msg.charAt(msg.length()-1));
                            int exp;
                            try {
                                exp = Integer.parseInt(msg.substring(0, msg.length() -1));
                            } catch (NumberFormatException e) {
                                sendError(player, "This value is not a valid number!");
                                return;
                            }
                            if(wrapper.action().equalsIgnoreCase("set_sell_price")) {
                                price.setSellPrice((double) exp);
                            } else {
                                price.setBuyPrice((double) exp);
                            }
                            shopItemWrapper.setLevel(last.equalsIgnoreCase("L") || last.equalsIgnoreCase("l"));
                            // The unit placeholder %L% or %P% is inserted after %ecoType% so that
                            // replacer can turn it into text.
                            message = message.replace("%ecoType%", !last.equalsIgnoreCase("L") && !last.equalsIgnoreCase("l") ? "%ecoType%%P%" : "%ecoType%%L%");
                            message = message.replace("%price%", "" + exp);
                            shopEditor.removeTask(player);
                            sendMessage(player, replacer(message, EcoType.EXP));
                            sendRunnable(player, () -> shopEditor.setEcoType(player,false, l ? "selector" : "edit"), null);
                        }
                        case TOKENENCHANT, PLAYERPOINTS, CUSTOM -> {
                            int amount;
                            try {
                                amount = Integer.parseInt(msg);
                            } catch (NumberFormatException e) {
                                sendError(player, "This value is not a valid number!");
                                return;
                            }
                            if(wrapper.action().equalsIgnoreCase("set_sell_price")) {
                                price.setSellPrice((double) amount);
                            } else {
                                price.setBuyPrice((double) amount);
                            }
                            shopEditor.removeTask(player);
                            message = message.replace("%price%", "" + amount);
                            sendMessage(player, replacer(message, price.getEcoType()));
                            sendRunnable(player, () -> shopEditor.setEcoType(player, false, l ? "selector" : "edit"), null);
                        }
                        case ITEM -> {
                            int amount;
                            try {
                                amount = Integer.parseInt(msg);
                            } catch (NumberFormatException e) {
                                sendError(player, "This value is not a valid number!");
                                return;
                            }
                            if(wrapper.action().equalsIgnoreCase("set_sell_price")) {
                                price.setSellPrice((double) amount);
                            } else {
                                price.setBuyPrice((double) amount);
                            }
                            shopEditor.removeTask(player);
                            message = message.replace("%price%", "" + amount);
                            sendMessage(player, replacer(message, EcoType.ITEM));
                            sendRunnable(player, () -> shopEditor.setEcoType(player, false, "edit"), null);
                            // Item prices also need a material. If none is set, the material
                            // picker is queued after the eco type menu.
                            if(shopItemWrapper.getPrices().getMaterial() == null) {
                                sendMessage(player, "&a&lSet " + (wrapper.action().equalsIgnoreCase("set_sell_price") ? "sell" : "buy") + " price&f: Please select a material, or search one");
                                sendRunnable(player, () -> shopEditor.setMaterial(player, "set_"+ (wrapper.action().equalsIgnoreCase("set_sell_price") ? "sell" : "buy")+ "_material" + (l ? "_selector" : ""), null, 1), null);
                            }

                        }
                    }
                }
                case "set_commands", "set_commands_selector" -> handleCommands(player, wrapper.action().contains("selector") ? shopEditor.getShopItem(player) : shopItemWrapper, msg, wrapper.action().contains("selector") ? "selector" : "edit");
                case "set_enchantment_level", "set_enchantment_level_selector" -> {
                    int i;
                    try {
                        i = Integer.parseInt(msg);
                    } catch (NumberFormatException e) {
                        sendError(player, "This value is an invalid level (&c" + msg + "&f)");
                        return;
                    }
                    if(i < 1) {
                        sendError(player, "Please set a value greater than 1!");
                        return;
                    }
                    shopEditor.removeTask(player);
                    shopItemWrapper.setEnchantLevel(i);
                    ShopCategory.ShopItemWrapper copy = shopItemWrapper.deepClone();
                    sendMessage(player, "&a&lSet enchantment level&f: Level for enchantment " + getEnchantment(shopItemWrapper.getEnchantment()) + " set to " + i);
                    sendRunnable(player, () -> shopEditor.setupItem(player, copy, wrapper.action().contains("selector") ? "selector" : "edit"), null);
                }
                case "set_button_value", "set_display_button_value" -> {
                    if(shopItemWrapper == null) return;
                    shopItemWrapper.setButtonValue(msg);
                    shopEditor.removeTask(player);
                    ShopCategory.ShopItemWrapper copy = shopItemWrapper.deepClone();
                    sendMessage(player, "&a&lSet button value&f: Button value for item shop " + shopItemWrapper.getName() +" has been set to: " + msg);
                    sendRunnable(player, () -> {
                        if(wrapper.action().contains("display_button_value")) {
                            shopEditor.setupDisplayItem(player, copy);
                        } else {
                            shopEditor.setupItem(player, copy, "edit");
                        }
                    }, null);
                }
                case "import_items" -> {
                    if(msg.equalsIgnoreCase("cancel")) {
                        sendMessage(player, "&c&lImport items&f: You cancelled the items importer!");
                        // The "cancel" message may still leave imported items pending. The menu
                        // always reopens and the task is always cleared.
                        if(shopEditor.getItems(player) != 0)
                            sendMessage(player, "&c&lImport items&f: You still have &c" + shopEditor.getItems(player) + "&f imported items, to delete them, press the &cdelete &fbutton!");
                    }
                    if(msg.contains("%confirm%")) {
                        sendMessage(player, "&a&lImport items&f: Successfully imported " + shopEditor.getItems(player) + " items!");
                        shopEditor.transferItems(player);
                    }
                    if(msg.contains("%delete%")) {
                        sendMessage(player, "&c&lImport items&f: You cancelled your import!");
                        shopEditor.removeShopWrapper(player);
                    }
                    sendRunnable(player, () -> shopEditor.loadItemCreator(player, 1,"edit"), null);
                    shopEditor.removeTask(player);
                }
                case "gamble_search_material" -> {
                    if(!shopEditor.checkForMaterials(msg.toUpperCase())) {
                        sendMessage(player, "&a&lSearch material&f: Your search has 0 valid materials, please try again!");
                        return;
                    }
                    sendRunnable(player, () -> shopEditor.setMaterial(player, "gamble_material", msg.toUpperCase(), 1), null);
                    shopEditor.removeTask(player);
                    // The "gamble_create_item" task is kept so the player keeps editing the draft
                    // after choosing a material.
                    shopEditor.addTask(player, "gamble_create_item", -1);
                }
                case "gamble_set_name" -> {
                    GambleShop gambleShop = getGambleShop(player);
                    ItemStack item = gambleShop.getLastItemCreated().getItemStack();
                    if(item.getItemMeta() == null) {
                        shopEditor.removeTask(player);
                        sendError(player, "This material type doesn't accept a display_name!");
                        sendRunnable(player, () -> shopEditor.createGambleItem(player, gambleShop.getLastItemCreated()), 5);
                        shopEditor.addTask(player, "gamble_create_item", -1);
                        return;
                    }
                    ItemMeta meta = item.getItemMeta();
                    meta.setDisplayName(ColorUtils.format(msg));
                    item.setItemMeta(meta);
                    // A new GambleItem is made from the stack only, so any chance that was set is
                    // not carried over here.
                    gambleShop.setLastItemCreated(new GambleItem(item));
                    sendMessage(player, "&a&lGamble set display name&f: You set your item display's name to " + msg);
                    shopEditor.removeTask(player);
                    sendRunnable(player, () -> shopEditor.createGambleItem(player, gambleShop.getLastItemCreated()), null);
                    shopEditor.addTask(player, "gamble_create_item", -1);
                }
                case "gamble_set_lore" -> {
                    GambleShop gambleShop = getGambleShop(player);
                    handleLoreEdit(player, msg,
                            gambleShop.getLastItemCreated().getItemStack().hasItemMeta() && gambleShop.getLastItemCreated().getItemStack().getItemMeta().hasLore() ?
                                    new ArrayList<>(gambleShop.getLastItemCreated().getItemStack().getItemMeta().getLore()) : new ArrayList<>(),
                            newLore -> {
                                GambleItem gambleItem = gambleShop.getLastItemCreated();
                                ItemStack item = gambleItem.getItemStack();
                                ItemMeta meta = item.getItemMeta();
                                meta.setLore(newLore.isEmpty() ? null : newLore);
                                item.setItemMeta(meta);
                                GambleItem newItem = new GambleItem(item, gambleItem.getChance());
                                gambleShop.setLastItemCreated(newItem);
                            },
                            () -> reopenGambleEditor(player, gambleShop),
                            () -> reopenGambleEditor(player, gambleShop)
                            );
                }
                case "gamble_set_amount" -> {
                    int amount;
                    try {
                        amount = Integer.parseInt(msg);
                    } catch (NumberFormatException e) {
                        sendError(player, "This value is not a valid number &7(&c" + msg + "&7)");
                        return;
                    }
                    GambleShop gambleShop = getGambleShop(player);
                    GambleItem gambleItem = gambleShop.getLastItemCreated();
                    ItemStack item = gambleItem.getItemStack();
                    // The amount is not range-checked here, unlike the shop item amount, which is
                    // limited to 1 to 64.
                    item.setAmount(amount);
                    sendMessage(player, "&a&lGamble item set amount&f: Amount for this item has been set to " + amount);
                    gambleShop.setLastItemCreated(gambleItem);
                    shopEditor.removeTask(player);
                    sendRunnable(player, () -> shopEditor.createGambleItem(player, gambleShop.getLastItemCreated()), null);
                    shopEditor.addTask(player, "gamble_create_item", -1);
                }
                case "gamble_delete_confirm" -> {
                    if(!msg.equalsIgnoreCase("confirm") && !msg.equalsIgnoreCase("cancel")) {
                        sendError(player, "Please choose '&cconfirm&f' or '&acancel&f'");
                        return;
                    }
                    GambleShop gambleShop = getGambleShop(player);
                    ItemStack itemStack = gambleShop.getLastItemCreated().getItemStack();
                    // An editor value exists only for items that are already saved, in the form
                    // "x:id". A fresh draft has none, so confirming the delete just discards it.
                    @Nullable String action = infiniteShops.getNbtUtils().getEditorValue(itemStack);
                    if(msg.equalsIgnoreCase("confirm")) {
                        if(action != null) {
                            int id = Integer.parseInt(action.split(":")[1]);
                            // The value is parsed as an int, so List.remove(int) deletes by index,
                            // not by object.
                            gambleShop.getItems().remove(id);
                        }
                        gambleShop.setLastItemCreated(null);
                        shopEditor.removeTask(player);
                        sendRunnable(player, () -> shopEditor.loadGambleItems(player, 0), null);
                        sendMessage(player, "&c&lGamble delete item&f: You deleted your current item!");

                    } else {
                        if(action != null) {
                            sendRunnable(player, () -> shopEditor.loadGambleItems(player, 0), null);
                        } else {
                            shopEditor.removeTask(player);
                            shopEditor.addTask(player, "gamble_create_item", -1);
                            sendRunnable(player, () -> shopEditor.createGambleItem(player, gambleShop.getLastItemCreated()), null);
                        }
                        sendMessage(player, "&a&lGamble delete item&f: You cancelled the deletion of the current item!");
                    }
                }
                case "gamble_set_price" -> {
                    double price;
                    try {
                        price = Double.parseDouble(msg);
                    } catch (NumberFormatException e) {
                        sendError(player, "Invalid price found, please add a value as #.##");
                        return;
                    }
                    // A price of zero is allowed here, but negative values are not.
                    if(price < 0) {
                        sendError(player, "Price can't be negative!");
                        return;
                    }
                    GambleShop gambleShop = getGambleShop(player);
                    price = Eval.round(price);
                    gambleShop.setBuyPrice(price);
                    shopEditor.removeTask(player);
                    sendMessage(player,"&a&lGamble set price&f: You set a price for this gamble shop of " + price);
                    // The shop is written to file only once it is complete. Before that, a partly
                    // configured shop is kept only in memory.
                    if(gambleShop.isComplete()) {
                        gambleShop.toFile();
                    }
                    Bukkit.getScheduler().runTask(infiniteShops, () -> shopEditor.loadGambleInventorySettings(player));
                }
                case "remove_gamble_shop"  -> {
                    if(!msg.equalsIgnoreCase("confirm") && !msg.equalsIgnoreCase("cancel")) {
                        sendError(player, "Invalid action, please write '&cconfirm&f' or '&acancel&f'!");
                        return;
                    }
                    if(msg.equalsIgnoreCase("cancel")) {
                        shopEditor.removeTask(player);
                        sendMessage(player, "&a&lRemove gamble shop&f: You cancelled the remove task!");
                        return;
                    }
                    shopEditor.removeTask(player);
                    sendMessage(player,"&c&lRemove gamble shop&f: You removed this gamble shop!");
                    // The sign and shop lookups run on the main thread through the scheduler,
                    // because this chat event may arrive off the main thread.
                    Bukkit.getScheduler().runTask(infiniteShops, () -> {
                        String id = infiniteShops.getNbtUtils().getGambleShop(((GambleLoad) infiniteShops.getManager(GambleLoad.class)).getGambleSign(player));
                        ((GambleLoad) infiniteShops.getManager(GambleLoad.class)).removeGambleShop(id);
                        infiniteShops.getNbtUtils().removeGamble(((GambleLoad) infiniteShops.getManager(GambleLoad.class)).getGambleSign(player));
                        ((GambleLoad) infiniteShops.getManager(GambleLoad.class)).removeLines(id);
                        ((GambleLoad) infiniteShops.getManager(GambleLoad.class)).removeGambleSign(player);
                    });
                }
                case "set_dynamic_on_sell", "set_dynamic_on_sell_selector" -> {
                    String v = msg;
                    // A trailing "%" marks a percentage. A dot switches parsing to double. Zero
                    // removes dynamic pricing, so "5%" is stored as "5%" and "0" clears the
                    // setting.
                    boolean isPercentage = v.contains("%");
                    v = v.replace("%", "");
                    Object price;
                    try {
                        if(v.contains(".")) price = Double.parseDouble(v);
                        else price = Integer.parseInt(v);
                    } catch (NumberFormatException e) {
                        sendError(player, "Invalid value, please set a value equal or greater than 0!");
                        return;
                    }
                    shopEditor.removeTask(player);
                    // "0.0" and "0" both compare equal to zero here and remove the setting.
                    if((v.contains(".") ? Double.parseDouble(price.toString()) : Integer.parseInt(price.toString())) == 0) {
                        sendMessage(player,"&a&lSet dynamic pricing sell&f: Dynamic price for sell removed for the current item!");
                        shopItemWrapper.setDynamicPricingSell(null);
                    } else {
                        String value = (v.contains(".") ? Eval.round(Double.parseDouble(price.toString())) : price.toString()) +
                                "" + (isPercentage ? "%" : "");
                        sendMessage(player,"&a&lSet dynamic pricing sell&f: Dynamic price sell has been set to " + value);
                        shopItemWrapper.setDynamicPricingSell(value);
                    }
                    sendRunnable(player, () -> shopEditor.loadDynamicPricingCreator(player, wrapper.action().contains("selector") ? "selector" : "edit"), null);
                }
                case "set_dynamic_on_buy", "set_dynamic_on_buy_selector" -> {
                    String v = msg;
                    boolean isPercentage = v.contains("%");
                    v = v.replace("%", "");
                    Object price;
                    try {
                        if(v.contains(".")) price = Double.parseDouble(v);
                        else price = Integer.parseInt(v);
                    } catch (NumberFormatException e) {
                        sendError(player, "Invalid value, please set a value equal or greater than 0!");
                        return;
                    }
                    shopEditor.removeTask(player);
                    if((v.contains(".") ? Double.parseDouble(price.toString()) : Integer.parseInt(price.toString())) == 0) {
                        sendMessage(player,"&a&lSet dynamic pricing buy&f: Dynamic price for buy removed for the current item!");
                        shopItemWrapper.setDynamicPricingBuy(null);
                    } else {
                        String value = (v.contains(".") ? Eval.round(Double.parseDouble(price.toString())) : price.toString()) +
                                "" + (isPercentage ? "%" : "");
                        sendMessage(player,"&a&lSet dynamic pricing buy&f: Dynamic price buy has been set to " + value);
                        shopItemWrapper.setDynamicPricingBuy(value);
                    }
                    sendRunnable(player, () -> shopEditor.loadDynamicPricingCreator(player, wrapper.action().contains("selector") ? "selector" : "edit"), null);
                }
            }
        }
    }
}
