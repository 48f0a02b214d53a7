/*
 * Turns an editor action string into a handler that tells the player a pending input was not given
 * and sends them back to an editor menu. A caller resolves the string with match, which tries
 * exact keys before prefixes, then calls execute with the player, the plugin and that same string.
 * Each handler builds its text with error and sends it through msg, which reaches online players
 * only. It then reopens a menu through runSync, which queues the work on the Bukkit main thread
 * either on the next tick or after a delay in seconds. A few handlers also change editor state,
 * such as tasks, searches, prices or frames, before or inside that queued work.
 */
package me.pm2.infiniteshops.shops.editor;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.listeners.ShopEditorListeners;
import me.pm2.infiniteshops.shops.gui.NPCInventory;
import me.pm2.infiniteshops.shops.gui.PlayerShopItemFrame;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.TriConsumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Each constant pairs one or more action keys with a handler. Declaration order matters because
 * match returns the first constant whose key fits, so an earlier constant with a shorter key can
 * take prefix matches that a later constant would also accept.
 */
public enum TimeoutAction {
    /**
     * Reached by prefix, since the key ends in a dash. extract splits the action on dashes and
     * takes the fourth piece, so "toggle-enchant-a-b" passes "b" to setEnchant, and a shorter
     * action passes "UNKNOWN".
     */
    TOGGLE_ENCHANT("toggle-enchant-", (player, plugin, action) -> {
        msg(player, error(TimeoutMessage.ENCHANT_LEVEL.getMsg(), 30, true));

        // The shop item is read inside the scheduled task, so it reflects the editor state when
        // the task runs rather than when the handler fired.
        runSync(() -> plugin.getShopEditor()
                .setEnchant(player, plugin.getShopEditor().getShopItem(player).getItem(),
                        extract(action, 3, true), 0));
    }),
    SEARCH_ACC("search_actually", (player, plugin, action) -> {

        msg(player, error(TimeoutMessage.SEARCH_ACTUALLY.getMsg(), 30, true));

        // Stripping "search_" turns the exact key into "actually". A longer action matched by
        // prefix, such as "search_actually_x", becomes "actually_x".
        runSync(() -> plugin.getShopEditor().setMaterial(player, action.replace("search_", ""), null, 1));

    }),
    EDIT_MERCHANT_RECIPE("edit_merchant_recipe", (player, plugin, action) -> {
        msg(player, error(TimeoutMessage.OPTION_PICK.getMsg(), 30, true));

        runSync(() -> plugin.getManager(NPCInventory.class).loadMerchantCreator(player, 1));
    }),
    /**
     * The key ends in an underscore, so actions arrive with a suffix.
     * "set_sell_list_value_4_selector" splits on underscores into set, sell, list, value, 4 and
     * selector, so the value is 4 and the mode is selector. If the fifth piece is missing, extract
     * returns "UNKNOWN" and Integer.parseInt throws NumberFormatException inside the scheduled
     * task.
     */
    SET_SELL_LIST("set_sell_list_value_", (player, plugin, action) -> runSync(() -> plugin.getShopEditor()
            .setList(player, "sell", Integer.parseInt(extract(action, 4, false)),
                    action.endsWith("selector") ? "selector" : "editor"))),
    /**
     * Same parsing as SET_SELL_LIST; only the list name passed to setList changes to "buy".
     */
    SET_BUY_LIST("set_buy_list_value_", (player, plugin, action) -> runSync(() -> plugin.getShopEditor()
            .setList(player, "buy", Integer.parseInt(extract(action, 4, false)),
                    action.endsWith("selector") ? "selector" : "editor"))),
    GAMBLE_SHOP_ITEM_ID("gamble_shop_item_id:", (player, plugin, action) -> {
        msg(player, error(TimeoutMessage.OPTION_PICK.getMsg(), 30, true));

        runSync(() -> {
            // The gamble shop is looked up through ShopEditorListeners when the task runs, and its
            // last created item is reopened. Only after that is gamble_create_item registered
            // again with -1.
            plugin.getShopEditor().createGambleItem(player, ShopEditorListeners.getGambleShop(player).getLastItemCreated());
            plugin.getShopEditor().addTask(player, "gamble_create_item", -1);
        });
    }),
    /**
     * These three handlers only send a Message text and schedule nothing, so no menu is reopened.
     */
    PLAYER_SHOP_SET_ITEM("player_shop_set_item", (player, plugin, action) ->
            msg(player, Message.MATERIAL_PRICE_NOT_SET.getMsg())),
    PLAYER_SHOP_SET_SELL_PRICE("player_shop_set_sell_price", (player, plugin, action) ->
            msg(player, Message.SELL_PRICE_NOT_SET.getMsg())),
    PLAYER_SHOP_SET_BUY_PRICE("player_shop_set_buy_price", (player, plugin, action) ->
            msg(player, Message.BUY_PRICE_NOT_SET.getMsg())),
    CHANGE_ITEM("change_item", (player, plugin, action) -> {
        msg(player, Message.ITEM_NOT_SET.getMsg());

        // This handler runs entirely on the calling thread with no scheduling. removeFrame is
        // called after every getFrame call that the item copy and the NBT write depend on.
        PlayerShopItemFrame playerShopItemFrame =
                plugin.getNbtUtils().getPlayerShopItemFrame(plugin.getShopEditor().getFrame(player));

        // The frame's current item is copied into the stored player shop data, which setPlayerShop
        // then writes back onto the same frame.
        playerShopItemFrame.setItemStack(plugin.getShopEditor().getFrame(player).getItem());
        plugin.getNbtUtils().setPlayerShop(playerShopItemFrame, plugin.getShopEditor().getFrame(player));
        plugin.getShopEditor().removeFrame(player);
    }),
    SET_LIMITED_STOCK(Arrays.asList("set_limited_stock", "set_limited_stock_selector"),
            (player, plugin, action) -> {
        // The replace call binds only to the non-selector operand of the ternary. As a result,
        // "%id%" is filled, and getShopItem(...).getName() is evaluated, only for the editor
        // variant; the selector texts carry no placeholder.
        msg(player, error(action.contains("selector") ?
                TimeoutMessage.LIMITED_STOCK_SELECTOR.getMsg() : TimeoutMessage.LIMITED_STOCK.getMsg()
                .replace("%id%", plugin.getShopEditor().getShopItem(player).getName()), 30, true));

        ShopCategory.ShopItemWrapper shopItemWrapper = plugin.getShopEditor().getShopItem(player);

        //If stock and reset time are already set, reopen the item setup, else it still runs setLimitedStock
        if (shopItemWrapper.getDefaultStock() != null && shopItemWrapper.getResetTime() != null) {
            // The 5 is passed as seconds, so the reopen waits 100 ticks. The mode is "selector"
            // only when the action ends with "selector", and "editor" otherwise.
            runSync(() -> {
                plugin.getShopEditor().setupItem(player, shopItemWrapper, action.endsWith("selector")
                        ? "selector" : "editor");
            }, 5);
        } else {
            runSync(() -> {
                plugin.getShopEditor().setLimitedStock(player, action.endsWith("selector")
                        ? "selector" : "editor");
            }, 5);
        }
    }),
    SET_LIMITED_SELL_AMOUNT(Arrays.asList("set_limited_sell_amount", "set_limited_sell_amount_selector"),
            (player, plugin, action) -> {
        msg(player, error(action.contains("selector") ? TimeoutMessage.LIMITED_SELL_STOCK_SELECTOR.getMsg() :
                TimeoutMessage.LIMITED_SELL_STOCK.getMsg()
                        .replace("%id%", plugin.getShopEditor().getShopItem(player).getName()), 30, true));

        ShopCategory.ShopItemWrapper shopItemWrapper = plugin.getShopEditor().getShopItem(player);

        // This test uses the sell stock and the sell reset time instead of the default stock and
        // reset time. The fallback branch still calls setLimitedStock.
        if (shopItemWrapper.getSellStock() != null && shopItemWrapper.getSellResetTime() != null) {
            runSync(() -> plugin.getShopEditor().setupItem(player, shopItemWrapper, action.endsWith("selector")
                    ? "selector" : "editor"), 5);
        } else {
            runSync(() -> {
                plugin.getShopEditor().setLimitedStock(player, action.endsWith("selector")
                        ? "selector" : "editor");
            }, 5);
        }
    }),
    SET_LIMITED_STOCK_RESET_TIME(Arrays.asList("set_limited_stock_reset_time",
            "set_limited_stock_reset_time_selector"), (player, plugin, action) -> {
        // The wrapper is fetched before the message is built, so its name can fill "%id%". As in
        // SET_LIMITED_STOCK, only the non-selector message is filled.
        ShopCategory.ShopItemWrapper shopItemWrapper = plugin.getShopEditor().getShopItem(player);

        msg(player, error(action.contains("selector") ?
                TimeoutMessage.LIMITED_STOCK_RESET_TIME_SELECTOR.getMsg() : TimeoutMessage.LIMITED_STOCK_RESET_TIME.getMsg()
                .replace("%id%", shopItemWrapper.getName()), 30, true));

        // This is the same test as SET_LIMITED_STOCK: both the default stock and the reset time
        // must be non-null to go back to setupItem after 5 seconds.
        if (shopItemWrapper.getDefaultStock() != null && shopItemWrapper.getResetTime() != null) {
            runSync(() -> {
                plugin.getShopEditor().setupItem(player, shopItemWrapper, action.endsWith("selector")
                        ? "selector" : "editor");
            }, 5);
        } else {
            runSync(() -> {
                plugin.getShopEditor().setLimitedStock(player, action.endsWith("selector")
                        ? "selector" : "editor");
            }, 5);
        }
    }),
    SET_LIMITED_SELL_RESET_TIME(Arrays.asList("set_limited_sell_reset_time",
            "set_limited_sell_reset_time_selector"),
            (player, plugin, action) -> {
        ShopCategory.ShopItemWrapper shopItemWrapper = plugin.getShopEditor().getShopItem(player);

        msg(player, error(action.contains("selector") ? TimeoutMessage.LIMITED_SELL_RESET_TIME_SELECTOR.getMsg() :
                TimeoutMessage.LIMITED_SELL_RESET_TIME.getMsg().replace("%id%", shopItemWrapper.getName()), 30, true));

        // This mirrors SET_LIMITED_SELL_AMOUNT by checking the sell stock and the sell reset time.
        if (shopItemWrapper.getSellStock() != null && shopItemWrapper.getSellResetTime() != null) {
            runSync(() -> {
                plugin.getShopEditor().setupItem(player, shopItemWrapper, action.endsWith("selector")
                        ? "selector" : "editor");
            }, 5);
        } else {
            runSync(() -> {
                plugin.getShopEditor().setLimitedStock(player, action.endsWith("selector")
                        ? "selector" : "editor");
            }, 5);
        }
    }),
    SET_CONTAINER_LOCATION("set_location", (player, plugin, action) -> {
        msg(player, Message.CONTAINER_NOT_SET.getMsg());
        // The frame is dropped on the next tick, after the message has already been sent on the
        // calling thread.
        runSync(() -> plugin.getShopEditor().removeFrame(player));
    }),
    CREATE_CATEGORY("create_category", (player, plugin, action) -> {
        msg(player, error(TimeoutMessage.CATEGORY_FAILED.getMsg(), 30, true));
        runSync(() -> plugin.getShopEditor().loadShopEditor(player));
    }),
    SET_NAME("set_name", (player, plugin, action) -> {
        msg(player, error(TimeoutMessage.INVALID_NAME.getMsg(), 30, true));
        runSync(() -> plugin.getShopEditor().loadCategoryCreator(player));
    }),
    SET_REPLACER_NAME("set_replacer_name", (player, plugin, action) -> {
        msg(player, error(TimeoutMessage.INVALID_NAME.getMsg(), 30, true));
        runSync(() -> plugin.getShopEditor().loadReplacerEditor(player));
    }),
    /**
     * "confirm_delete" shares this handler, while "confirm_delete_selector" has its own constant.
     * Because exact matching runs first, that longer string reaches CONFIRM_DELETE_SELECTOR even
     * though it also starts with "confirm_delete".
     */
    SET_SIZE(Arrays.asList("set_size", "confirm_delete"), (player, plugin, action) -> {
        runSync(() -> plugin.getShopEditor().loadCategoryCreator(player));
    }),
    /**
     * No message is sent here; the item creator simply reopens at page 1 in selector mode.
     */
    CONFIRM_DELETE_SELECTOR("confirm_delete_selector", (player, plugin, action) -> {
        runSync(() -> plugin.getShopEditor().loadItemCreator(player, 1, "selector"));
    }),
    SET_MATERIAL(Arrays.asList("search_category", "search_replacer", "search_display_material",
            "search_display_material_selector", "search_item_material", "search_item_material_selector",
            "search_build_display"),
            (player, plugin, action) -> {
        // Insertion-ordered map from a search action to the material action setMaterial receives.
        // The create_display_item and set_display_name_display_build entries have no matching key
        // in this constant's list.
        Map<String, String> ac = new LinkedHashMap<String, String>() {{
            put("search_category", "set_category_material");
            put("search_replacer", "set_replacer_material");
            put("search_display_material", "set_display_material");
            put("search_display_material_selector", "set_display_material_selector");
            put("search_item_material", "set_item_material");
            put("search_item_material_selector", "set_item_material_selector");
            put("create_display_item", "create_display_item");
            put("search_build_display", "set_display_material_display_build_item");
            put("set_display_name_display_build", "set_display_name_display_build");
        }};

        msg(player, error(TimeoutMessage.SEARCH_ACTUALLY.getMsg(), 30, true));

        // The map is rebuilt on every call, and ac.get uses the whole action string. Only an
        // action equal to a map key yields a material action; any other string gives null to
        // setMaterial.
        runSync(() -> plugin.getShopEditor().setMaterial(player, ac.get(action), null, 1));
    }),
    /**
     * Both keys end in an underscore, so only the prefix pass of match reaches this constant.
     * "set_main_size_3" contains "main" and opens the main menu size screen, while
     * "set_category_size_3" does not.
     */
    SET_SIZE_MAIN_CATEGORY(Arrays.asList("set_category_size_", "set_main_size_"),
            (player, plugin, action) -> {
        msg(player, error("Failed to set a size", 30, true));
        runSync(() -> plugin.getShopEditor().setSizeMenu(player, action.contains("main")));
    }),
    SEARCH_SELL_BUY_MATERIAL(Arrays.asList("search_sell_material", "search_buy_material"),
            (player, plugin, action) -> {
        msg(player, error(TimeoutMessage.SEARCH_ACTUALLY.getMsg(), 30, true));

        // The chosen price is cleared at once on the calling thread, before the eco type screen is
        // scheduled. Any action without "sell" clears the buy price.
        if (action.contains("sell")) {
            plugin.getShopEditor().getShopItem(player).getPrices().setSellPrice(null);
        } else {
            plugin.getShopEditor().getShopItem(player).getPrices().setBuyPrice(null);
        }

        runSync(() -> plugin.getShopEditor().setEcoType(player, false, "editor"));
    }),
    SET_LORE("set_lore", (player, plugin, action) -> {
        // Lore inputs pass 2 with seconds false, so the text reads "in 2 minutes" instead of the
        // "in 30 seconds" most handlers show.
        msg(player, error(TimeoutMessage.INVALID_LORE.getMsg(), 2, false));
        runSync(() -> plugin.getShopEditor().loadCategoryCreator(player));
    }),
    SET_REPLACER_LORE("set_replacer_lore", (player, plugin, action) -> {
        msg(player, error(TimeoutMessage.INVALID_LORE.getMsg(), 2, false));
        runSync(() -> plugin.getShopEditor().loadReplacerEditor(player));
    }),
    SET_DISPLAY_LORE(Arrays.asList("set_display_lore", "set_display_lore_selector"),
            (player, plugin, action) -> {
        msg(player, error(TimeoutMessage.INVALID_LORE.getMsg(), 2, false));
        // Without the selector suffix the mode passed here is "edit", not "editor".
        runSync(() -> plugin.getShopEditor().loadDisplayCreator(player, action.endsWith("selector")
                ? "selector" : "edit"));
    }),
    SET_ITEM_LORE(Arrays.asList("set_item_lore", "set_item_lore_selector"),
            (player, plugin, action) -> {
        msg(player, error(TimeoutMessage.INVALID_LORE.getMsg(), 2, false));
        runSync(() -> plugin.getShopEditor().createItem(player, action.endsWith("selector")
                ? "selector" : "edit"));
    }),
    SET_PERMISSION("set_permission", (player, plugin, action) -> {
        msg(player, error(TimeoutMessage.INVALID_PERMISSION.getMsg(), 30, true));
        runSync(() -> plugin.getShopEditor().loadCategoryCreator(player));
    }),
    CONFIRM_DELETE_REPLACER("confirm_delete_replacer", (player, plugin, action) ->
            runSync(() -> plugin.getShopEditor().loadReplacerEditor(player))),
    CREATE_ITEM("create_item", (player, plugin, action) -> {
        msg(player, error(TimeoutMessage.SEARCH_ACTUALLY.getMsg(), 30, true));
        runSync(() -> plugin.getShopEditor().loadItemCreator(player, 1, "edit"));
    }),
    DISPLAY_MANAGER(Arrays.asList("set_display_name", "set_display_name_selector",
            "set_display_amount", "set_display_amount_selector"), (player, plugin, action) -> {
        // An action containing "amount" picks the amount message, and any other action picks the
        // name message. Separately, "selector" in the action picks the creator mode.
        msg(player, error(action.contains("amount") ? TimeoutMessage.INVALID_AMOUNT.getMsg() :
                TimeoutMessage.INVALID_NAME.getMsg(), 30, true));

        runSync(() -> plugin.getShopEditor().loadDisplayCreator(player, action.contains("selector")
                ? "selector" : "edit"));
    }),
    ITEM_MANAGER(Arrays.asList("set_item_name", "set_item_name_selector", "set_item_amount"),
            (player, plugin, action) -> {
        msg(player, error(action.contains("amount") ? TimeoutMessage.INVALID_AMOUNT.getMsg() :
                TimeoutMessage.INVALID_NAME.getMsg(), 30, true));

        runSync(() -> plugin.getShopEditor().createItem(player, action.contains("selector")
                ? "selector" : "edit"));
    }),
    /**
     * Deleting sends no message and only reopens the item creator in the matching mode.
     */
    DELETE_ITEM(Arrays.asList("delete_item_item", "delete_item_item_selector"), (player, plugin, action) ->
            runSync(() -> plugin.getShopEditor().createItem(player, action.contains("selector")
                    ? "selector" : "edit"))),
    SELL_BUY_PRICE(Arrays.asList("set_sell_price", "set_sell_price_selector",
            "set_buy_price", "set_buy_price_selector"), (player, plugin, action) -> {
        msg(player, error(TimeoutMessage.INVALID_VALUE.getMsg(), 30, true));
        runSync(() -> plugin.getShopEditor().setEcoType(player, false, action.contains("selector")
                ? "selector" : "editor"));
    }),
    DELETE_ECO(Arrays.asList("delete_eco_type", "delete_eco_type_selector"), (player, plugin, action) -> {
        msg(player, error(TimeoutMessage.INVALID_ACTION.getMsg(), 30, true));

        runSync(() -> plugin.getShopEditor().setEcoType(player, false, action.contains("selector")
                ? "selector" : "editor"));
    }),
    SET_COMMANDS_AND_ENCHANTS(Arrays.asList("set_commands", "set_commands_selector",
            "set_enchantment_level", "set_enchantment_level_selector"), (player, plugin, action) -> {
        // Commands and levels get different texts. "set_commands" yields error(INVALID_COMMAND, 2,
        // false), read as 2 minutes, while "set_enchantment_level" yields error(INVALID_LEVEL, 30,
        // true), read as 30 seconds.
        msg(player, error(action.contains("commands") ? TimeoutMessage.INVALID_COMMAND.getMsg() :
                        TimeoutMessage.INVALID_LEVEL.getMsg(), action.contains("commands") ? 2 : 30,
                !action.contains("commands")));

        // requireNonNull makes a missing shop item throw NullPointerException inside the scheduled
        // task instead of passing null on to setupItem.
        runSync(() -> plugin.getShopEditor()
                .setupItem(player, Objects.requireNonNull(plugin.getShopEditor().getShopItem(player)),
                        action.contains("selector") ? "selector" : "edit"));
    }),
    SEARCH_MATERIAL("search_by_material", (player, plugin, action) -> {
        msg(player, error(TimeoutMessage.INVALID_MATERIAL.getMsg(), 30, true));
        runSync(() -> plugin.getShopEditor().loadSearchSelector(player, "editor"));
    }),
    SEARCH_NAME(Arrays.asList("search_by_name", "search_by_name_getFrom"), (player, plugin, action) -> {
        msg(player, error(TimeoutMessage.INVALID_NAME_OR_ID.getMsg(), 30, true));

        // "search_by_name_getFrom" contains "getFrom" and reopens the search in "player_selector"
        // mode; the plain key uses "editor".
        runSync(() -> plugin.getShopEditor().loadSearchSelector(player, action.contains("getFrom")
                ? "player_selector" : "editor"));
    }),
    SET_NPC_NAME(Arrays.asList("set_npc_name", "set_shop_type", "set_npc_location", "set_npc_skin"),
            (player, plugin, action) -> {
        // minutes is false only for "set_npc_location", compared ignoring case.
        boolean minutes = !action.equalsIgnoreCase("set_npc_location");

        Map<String, TimeoutMessage> ac = new HashMap<String, TimeoutMessage>() {{
            put("set_npc_name", TimeoutMessage.INVALID_NAME);
            put("set_shop_type", TimeoutMessage.INVALID_TYPE);
            put("set_npc_location", TimeoutMessage.OPTION_PICK);
            put("set_npc_skin", TimeoutMessage.INVALID_PLAYER_NAME);
        }};

        // The map is rebuilt per call and the lookup uses the full action string. Only the four
        // exact keys find a TimeoutMessage; any other string returns null from the map.
        msg(player, error(ac.get(action).getMsg(), minutes ? 2 : 30, minutes));

        runSync(() -> plugin.getManager(NPCInventory.class).loadNPCSettings(player));
    }),
    CREATE_MERCHANT_SHOP("create_merchant_shop", (player, plugin, action) -> {
        msg(player, error(TimeoutMessage.SEARCH_ACTUALLY.getMsg(), 30, true));
        runSync(() -> plugin.getManager(NPCInventory.class)
                .loadSetShopId(player, "villager", 0));
    }),
    MERCHANT_DISPLAY_AND_PERMISSION(Arrays.asList("merchant_set_display", "merchant_set_permission"),
            (player, plugin, action) -> {
        msg(player, error(action.contains("permission") ? TimeoutMessage.INVALID_PERMISSION.getMsg()
                : TimeoutMessage.INVALID_DISPLAY_NAME.getMsg(), 30, true));

        runSync(() -> plugin.getManager(NPCInventory.class)
                .loadMerchantRecipeCreator(player, false));
    }),
    DELETE_MERCHANT("delete_merchant", (player, plugin, action) -> {
        msg(player, error(TimeoutMessage.OPTION_PICK.getMsg(), 30, true));

        runSync(() -> plugin.getManager(NPCInventory.class).loadMerchantCreator(player, 1));
    }),
    GET_ITEM("get_item", (player, plugin, action) -> {
        msg(player, error(TimeoutMessage.INVALID_DROPPED_ITEM.getMsg(), 30, true));

        runSync(() -> plugin.getManager(NPCInventory.class).loadLocationSelector(player));
    }),
    SEARCH_NPC_TYPE("search_npc_type", (player, plugin, action) -> {
        msg(player, error(TimeoutMessage.INVALID_VALUE.getMsg(), 30, true));
        // The NPC type search is reset to an empty string on the calling thread before loadNPCType
        // is scheduled at page 0.
        plugin.getManager(NPCInventory.class).addSearch(player, "");
        runSync(() -> plugin.getManager(NPCInventory.class).loadNPCType(player, 0));
    }),
    GAMBLE_SEARCH_MATERIAL("gamble_search_material", (player, plugin, action) -> {
        msg(player, error(TimeoutMessage.INVALID_MATERIAL.getMsg(), 30, true));

        // Unlike GAMBLE_SHOP_ITEM_ID, the task is registered on the calling thread before the
        // material screen is scheduled, not inside the task.
        plugin.getShopEditor().addTask(player, "gamble_create_item", -1);
        runSync(() -> plugin.getShopEditor().setMaterial(player, "gamble_material", null, 1));
    }),
    GAMBLE_EDITOR(Arrays.asList("gamble_set_name", "gamble_set_lore", "gamble_set_amount", "gamble_confirm_delete"),
            (player, plugin, action) -> {
        Map<String, TimeoutMessage> ac = new HashMap<String, TimeoutMessage>() {{
            put("gamble_set_name", TimeoutMessage.INVALID_DISPLAY_NAME);
            put("gamble_set_lore", TimeoutMessage.INVALID_LORE);
            put("gamble_set_amount", TimeoutMessage.INVALID_AMOUNT);
            put("gamble_confirm_delete", TimeoutMessage.OPTION_PICK);
        }};

        // "gamble_set_lore" is the only key for which minutes is true.
        boolean minutes = action.equalsIgnoreCase("gamble_set_lore");

        msg(player, error(ac.get(action).getMsg(), minutes ? 2 : 30, minutes));

        // addTask runs immediately, while createGambleItem waits for the next tick and looks up
        // the gamble shop only then.
        plugin.getShopEditor().addTask(player, "gamble_create_item", -1);
        runSync(() -> plugin.getShopEditor().createGambleItem(player, ShopEditorListeners.getGambleShop(player).getLastItemCreated()));
    }),
    GAMBLE_REMOVE("remove_gamble_shop", (player, plugin, action) -> {
        msg(player, error(TimeoutMessage.OPTION_PICK.getMsg(), 30, true));
        runSync(() -> plugin.getShopEditor().loadGambleInventorySettings(player));
    }),
    GAMBLE_DELETE_CONFIRM("gamble_delete_confirm", (player, plugin, action) -> {
        msg(player, error(TimeoutMessage.OPTION_PICK.getMsg(), 30, true));
        runSync(() -> plugin.getShopEditor().createGambleItem(player, ShopEditorListeners.getGambleShop(player).getLastItemCreated()));
    }),
    EDIT_MAIN_MENU_DISPLAY("edit_main_menu_display", (player, plugin, action) -> {
        msg(player, error(TimeoutMessage.INVALID_DISPLAY_NAME.getMsg(), 30, true));
        runSync(() -> plugin.getShopEditor().openMainMenuEdit(player, 0));
    }),
    /**
     * Keys ending in a colon, like this one and the two filler keys below, carry a suffix. They
     * reach their constant through the prefix pass of match.
     */
    ADD_CATEGORY("add_category:", (player, plugin, action) -> {
        msg(player, error("Failed to set a category into main menu", 30, true));
        runSync(() -> plugin.getShopEditor().openMainMenuEdit(player, 0));
    }),
    EDIT_FILLER("edit_main_menu_import_new_filler_actually:", (player, plugin, action) -> {
        msg(player, error("Failed to set a filler", 2, false));
        runSync(() -> plugin.getShopEditor().openFillerEditor(player));
    }),
    EDIT_FILLER_SEARCH("edit_main_menu_import_new_filler_search:", (player, plugin, action) -> {
        msg(player, error(TimeoutMessage.SEARCH_ACTUALLY.getMsg(), 30, true));
        runSync(() -> plugin.getShopEditor().openSetFiller(player, null));
    }),
    SET_NPC_HOLOGRAM("set_npc_hologram", (player, plugin, action) -> {
        msg(player, error("Failed to set hologram lines", 2, false));
        runSync(() -> plugin.getManager(NPCInventory.class).loadNPCSettings(player));
    }),
    EDIT_MAIN_MENU_SIZE("edit_main_menu_size", (player, plugin, action) -> {
        msg(player, error("Failed to set main menu size", 30, true));
        runSync(() -> plugin.getShopEditor().openMainMenuEdit(player, 0));
    }),
    SET_BUTTON_VALUE(Arrays.asList("set_display_button_value", "set_button_value"), (player, plugin, action) -> {
        msg(player, error("Failed to set button value", 30, true));
        // The shop item is read inside the task and handed to setupDisplayItem for both button
        // value keys.
        runSync(() -> plugin.getShopEditor().setupDisplayItem(player, plugin.getShopEditor().getShopItem(player)));
    }),
    IMPORT_ITEMS("import_items", (player, plugin, action) -> {
        msg(player, error("Failed to import items", 30, true));

        runSync(() -> {
            // The shop wrapper is removed before loadItemCreator runs, and both calls happen
            // inside one task on the same tick.
            plugin.getShopEditor().removeShopWrapper(player);
            plugin.getShopEditor().loadItemCreator(player, 1, "edit");
        });
    }),
    GAMBLE_SAVE_ITEM("gamble_save_item", (player, plugin, action) -> {
        msg(player, error(TimeoutMessage.OPTION_PICK.getMsg(), 30, true));

        runSync(() -> {
            // This is the same reopen-then-register order as GAMBLE_SHOP_ITEM_ID.
            plugin.getShopEditor().createGambleItem(player, ShopEditorListeners.getGambleShop(player).getLastItemCreated());
            plugin.getShopEditor().addTask(player, "gamble_create_item", -1);
        });
    }),
    GAMBLE_SET_CHANCE("gamble_set_chance", (player, plugin, action) -> {
        msg(player, error("Failed to set a chance",30, true));

        runSync(() -> {
            // This is the same reopen-then-register order again, with only the message text
            // changed.
            plugin.getShopEditor().createGambleItem(player, ShopEditorListeners.getGambleShop(player).getLastItemCreated());
            plugin.getShopEditor().addTask(player, "gamble_create_item", -1);
        });
    });

    /**
     * Holds the keys this constant answers to; a single-key constant holds a one-element list.
     */
    private final List<String> keys;
    /**
     * Called with the player, the plugin and the full action string, including any suffix past the
     * matched key.
     */
    private final TriConsumer<Player, InfiniteShops, String> timeoutHandler;

    /**
     * Fixed message texts passed to error. The LIMITED_* entries without SELECTOR contain "%id%",
     * which the limited stock handlers replace with the shop item name.
     */
    public enum TimeoutMessage {
        ENCHANT_LEVEL("Failed to set enchant, didn't specified a level"),
        SEARCH_ACTUALLY("You didn't specified an id"),
        OPTION_PICK("You didn't pick an option"),
        LIMITED_STOCK("Failed to set limited stock for %id%"),
        LIMITED_STOCK_SELECTOR("Failed to set limited stock for this Shop Item Frame"),
        LIMITED_SELL_STOCK("Failed to set limited sell stock for %id%"),
        LIMITED_SELL_STOCK_SELECTOR("Failed to set limited sell stock for this Shop Item Frame"),
        LIMITED_STOCK_RESET_TIME("Failed to set reset time for %id%"),
        LIMITED_STOCK_RESET_TIME_SELECTOR("Failed to set reset time for Shop Item Frame"),
        LIMITED_SELL_RESET_TIME("Failed to set limited sell reset time for %id%"),
        LIMITED_SELL_RESET_TIME_SELECTOR("Failed to set limited sell reset time for Shop Item Frame"),
        CATEGORY_FAILED("Failed to create a new category, you didn't specified an id"),
        INVALID_NAME("You didn't specified a name"),
        INVALID_LORE("You didn't specified a lore"),
        INVALID_PERMISSION("You didn't specified a permission"),
        INVALID_AMOUNT("You didn't specified an amount"),
        INVALID_VALUE("You didn't specified a value"),
        INVALID_ACTION("You didn't took an action"),
        INVALID_COMMAND("You didn't gave a command"),
        INVALID_LEVEL("You didn't specified a level"),
        INVALID_MATERIAL("You didn't specified a material"),
        INVALID_NAME_OR_ID("You didn't specified a name/id"),
        INVALID_TYPE("You didn't selected a type"),
        INVALID_DISPLAY_NAME("You didn't specified a display name"),
        INVALID_PLAYER_NAME("You didn't specified any player name"),
        INVALID_DROPPED_ITEM("You didn't dropped any item");

        private final String message;

        TimeoutMessage(String message) {
            this.message = message;
        }

        public String getMsg() {
            return message;
        }
    }

    TimeoutAction(String key, TriConsumer<Player, InfiniteShops, String> handler) {
        // Wraps the key in an immutable one-element list, so both constructors leave keys as a
        // List that match can stream the same way.
        this.keys = Collections.singletonList(key);
        this.timeoutHandler = handler;
    }

    TimeoutAction(List<String> keys, TriConsumer<Player, InfiniteShops, String> handler) {
        this.keys = keys;
        this.timeoutHandler = handler;
    }


    /**
     * Makes two passes over values() in declaration order: first for a key equal to the action,
     * then for a key the action starts with. "add_category:shop" has no equal key and reaches
     * ADD_CATEGORY by prefix. An action that fits neither pass gives an empty Optional.
     */
    public static Optional<TimeoutAction> match(String action) {
        Optional<TimeoutAction> exact = Arrays.stream(values())
                .filter(candidate -> candidate.keys.stream().anyMatch(k -> k.equals(action)))
                .findFirst();
        // The exact pass has to come first. "confirm_delete_replacer" equals a key of
        // CONFIRM_DELETE_REPLACER but also starts with SET_SIZE's "confirm_delete", which is
        // declared earlier. A prefix-only search would send it to SET_SIZE.
        if (exact.isPresent()) {
            return exact;
        }
        return Arrays.stream(values())
                .filter(candidate -> candidate.keys.stream().anyMatch(action::startsWith))
                .findFirst();
    }

    /**
     * Runs the handler on the caller's thread; only the work a handler wraps in runSync moves to
     * the main thread.
     */
    public void execute(Player player, InfiniteShops plugin, String action) {
        timeoutHandler.accept(player, plugin, action);
    }

    private static  void runSync(Runnable runnable) {
        // runTask queues the work on the server main thread for the next tick, where Bukkit
        // expects inventory and entity calls to run.
        Bukkit.getScheduler().runTask(InfiniteShops.getInstance(), runnable);
    }

    private static void runSync(Runnable runnable, int time) {
        // The time is in seconds. Multiplying by 20L converts it to ticks as a long, so 5 becomes
        // 100 ticks, about five seconds at the normal tick rate.
        Bukkit.getScheduler().runTaskLater(InfiniteShops.getInstance(), runnable, time * 20L);
    }

    private static String error(String msg, int time, boolean seconds) {
        // error("You didn't specified a name", 30, true) yields "&4&lERROR: &fYou didn't specified
        // a name in &c30 seconds&f. Please try again!" before ColorUtils.format. The boolean only
        // picks the unit word, and time is printed as given.
        return ColorUtils.format("&4&lERROR: &f" + msg + " in &c" + time + (seconds ? " seconds" : " minutes") + "&f. Please try again!");
    }

    private static String extract(String action, int index, boolean minus) {
        // split takes a regex, but "-" and "_" have no special meaning there, so they split
        // literally. Doubled delimiters leave empty pieces that still count toward index, while
        // trailing empty pieces are dropped.
        String[] split = action.split(minus ? "-" : "_");
        // An index past the end returns "UNKNOWN" instead of throwing
        // ArrayIndexOutOfBoundsException.
        return split.length > index ? split[index] : "UNKNOWN";
    }

    private static void msg(Player player, String msg) {
        // Messages to players who have gone offline are dropped. Every text is formatted here, so
        // plain Message strings that never pass through error are also formatted.
        if (player.isOnline()) {
            player.sendMessage(ColorUtils.format(msg));
        }
    }
}
