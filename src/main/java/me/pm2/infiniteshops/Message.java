/*
 * Keeps the plugin's chat and menu texts as enum constants. Each constant holds an active text,
 * sent to players and filled in through setMsg, apart from a built-in default text. A nested enum
 * does the same for texts that span several lines. Callers pick a constant and send it to a
 * CommandSender or broadcast it, passing placeholder values as "key;value" strings. These are
 * applied one after another before the result goes through ColorUtils.format. Offline players are
 * skipped. value and nameFormatted map between constant names and lower-case hyphenated keys, for
 * example NO_PERMISSION and "no-permission".
 */
package me.pm2.infiniteshops;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.builder.Parser;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Each constant carries two strings: msg, the text that is actually sent, and defaultMsg, the
 * built-in text. The two-argument form puts "" into msg, so for those constants getMsg returns ""
 * until setMsg stores a text. Until then, the send overloads that take substitutions send nothing
 * for them. Tokens written as %name% are never filled automatically; callers pass them as
 * "key;value" pairs, and every occurrence of a key is replaced.
 */
public enum Message {
    /**
     * The constant name is what value() resolves and what nameFormatted() turns into a key, here
     * "command-for-players". Renaming a constant therefore changes the key it is stored and looked
     * up under.
     */
    COMMAND_FOR_PLAYERS("", "&4&lERROR: &fThis command can be executed only by players!"),
    INVALID_PLAYER("", "&4&lERROR: &fThis player is invalid or not online!"),
    INVALID_NUMBER("", "&4&lERROR: &fThis number is invalid or lower than 1, please try again!"),
    NO_PERMISSION("", "&4&lERROR: &fYou don't have permission!"),
    /**
     * Tokens such as %region% are plain text to this enum. A caller passing "%region%;spawn" turns
     * "the &c%region% &fregion" into "the &cspawn &fregion".
     */
    BUY_REQUIRES_REGION("", "&4&lERROR: &fYou must be inside the &c%region% &fregion to buy this!"),
    BUY_REQUIRES_TIME("", "&4&lERROR: &fThis can only be bought between &c%time% &f(world time)!"),
    /**
     * %ecoType% appears twice here. Both String.replace and replaceAll substitute every match, so
     * one pair fills both places. For example, "%money%;100", "%short%;40" and "%ecoType%; coins"
     * give "you need &c100 coins &fand are &c40 coins short".
     */
    ECONOMY_NOT_ENOUGH_MONEY("", "&4&lERROR: &fYou do not have enough money, you need &c%money%%ecoType% &fand are &c%short%%ecoType% short&f."),
    ECONOMY_NOT_ENOUGH_ITEM("", "&4&lERROR: &fNot enough items into your inventory, you need &c%amount% %type% &fand are &c%short% %type% short&f."),
    ECONOMY_MONEY_TAKEN("", "&fYou bought &c%amount%x %materialType% &fand paid &c%price%%ecoType%"),
    ECONOMY_ITEMS_TAKEN("", "&fYou bought &c%amount%x %materialType% &fand paid &c%price%%ecoType%x %priceItem%"),
    ECONOMY_ITEMS_SOLD("", "&fYou sold &a%amount%x %materialType% &fand received &a%price%x %priceItem%"),
    COMMAND_REWARDS_USAGE("", "&4&lERROR: &cUsage: /shop [shop name]"),
    ITEM_TAKEN("", "&fYou sold &a%amount%x %materialType% &fand received &a%price%%ecoType%"),
    ITEM_NOT_ENOUGH("", "&4&lERROR: &fNot enough items into your inventory, you need &c%amount% &fand are &c%short% short&f."),
    ITEM_NOT_FOUND("", "&4&lERROR: &fYou don't have any &c%materialType% &finto your inventory"),
    BLACKLISTED_PLUGIN("", "&cIMPORTANT: THIS COPY OF THE Infinite Shops HAS BEEN BLACKLISTED BECAUSE THE USER WHO PURCHASED IT IS NOT THE ONLY PERSON USING IT, OR THIS PERSON HAS REFUNDED IT. IF YOU BELIEVE THIS IS AN ERROR, PLEASE RE-DOWNLOAD THE PLUGIN (NO NEED TO REGENERATE CONFIG) AND TRY AGAIN. IF IT'S STILL NOT WORKING, PLEASE CONTACT SAMPLEDEV."),
    /**
     * Uses the one-argument constructor, so this text goes straight into msg and defaultMsg is "".
     * getMsg returns it from the start, while getDefaultMsg returns an empty string.
     */
    NEEDS_UPDATE("&9&lNOTICE: &bAdvanced Shops has an update available: v%version%"),
    COMMAND_INVALID_ACTION("", "&4&lERROR: &fInvalid action for &cCOMMAND &fitem type"),
    FILLER_INVALID_ACTION("", "&4&lERROR: &fInvalid action for &cFILLER &fitem type"),
    ENCHANT_INVALID_ACTION("", "&4&lERROR: &fInvalid action for &cENCHANT &fitem type"),
    ENCHANT_INVALID_ITEM("", "&4&lERROR: &fYou need an item in your hand"),
    ENCHANT_CANT_APPLY("", "&4&lERROR: &fYou can't apply this enchant on this item"),
    ENCHANT_ALREADY_ON_ITEM("", "&4&lERROR: &fYou already have this enchant on your item"),
    ENCHANT_NOT_ON_ITEM("", "&4&lERROR: &fYou need at least &c%enchant% level 1 &fon your item, to sell this enchant"),
    ENCHANT_NOT_EXACT("", "&4&lERROR: &fYou need &c%enchant% %level% &fon your item to sell this enchant"),
    ENCHANT_TAKEN("", "&fYou sold &a%level% of %enchant% &fand got &a%price%%ecoType%"),
    BUTTON_INVALID_ACTION("", "&4&lERROR: &fInvalid action for &cBUTTON &fitem type"),
    ECONOMY_NOT_ENOUGH_EXPERIENCE("", "&4&lERROR: &fYou do not have enough experience, you need &c%price%%ecoType% &fand are &c%short%%ecoType% short&f."),
    ECONOMY_EXPERIENCE_TAKEN("", "&fYou bought &c%amount%x %materialType% &fand paid &c%price%%ecoType%"),
    INVALID_TYPE("", "&4&lERROR: &fInvalid multiplier type, please use %types%"),
    PLAYER_HAS_GREATER_MULTIPLIER("", "&4&lERROR: &fThis player already has a multiplier greater than this!"),
    PLAYER_HAS_GREATER_SELL_MULTIPLIER("", "&4&lERROR: &fTried to give a sell multiplier of %new%, but found that the player has a greater sell multiplier of %old%"),
    PLAYER_HAS_GREATER_BUY_MULTIPLIER("", "&4&lERROR: &fTried to give a buy multiplier of %new%, but found that the player has a greater buy multiplier of %old%"),
    MULTIPLIER_ALL_RECEIVED("", "&fYou received a &asell &fand &cbuy &fmultiplier of &6%multiplier%x"),
    MULTIPLIER_BUY_RECEIVED("", "&fYou received a &cbuy &fmultiplier of &6%multiplier%x"),
    MULTIPLIER_SELL_RECEIVED("", "&fYou received a &asell &fmultiplier of &6%multiplier%x"),
    MULTIPLIER_GIVEN("", "&fYou gave &a%player% &fa &6%type% &fmultiplier of &6%multiplier%x"),
    MULTIPLIER_ALL_REMOVED("", "&fYour &6multiplier &fhas been &cremoved"),
    MULTIPLIER_BUY_REMOVED("", "&fYour &6buy multiplier &fhas been &cremoved"),
    MULTIPLIER_SELL_REMOVED("", "&fYour &6sell multiplier &fhas been &cremoved"),
    MULTIPLIER_REMOVED("", "&fYou removed &a%player%&f's &6%type% multiplier"),
    MULTIPLIER_HELP("", "&fUse &c/infiniteshop multiplier <add/remove>"),
    MULTIPLIER_REMOVE_HELP("", "&4&lERROR: &fUse &c/infiniteshop multiplier remove <type> <player>"),
    MULTIPLIER_ADD_HELP("", "&fUse &c/infiniteshop multiplier add <type> <value> <player> (optional)<time>"),
    /**
     * Starts with a space and has no label of its own. The %% after the key leaves one literal
     * percent sign once the key is filled: "%discount%;10" yields " &fand got a discount of
     * &610%".
     */
    DISCOUNT_APPLIED("", " &fand got a discount of &6%discount%%"),
    TAX_PAID("", " &fand paid a tax of &6%tax%"),
    /**
     * %ecoType% occurs twice, and a substitution replaces every occurrence. Both slots therefore
     * always receive the same value; two different texts cannot be put into them through key;value
     * pairs.
     */
    ECONOMY_AND_TYPE_TAKEN("", "&fYou bought &c%amount%x %materialType% &fand paid &c%ecoType% &fand &c%ecoType%"),
    ECONOMY_AND_TYPE_GIVEN("", "&fYou sold &a%amount%x %materialType% &fand got &a%ecoType% &fand &a%ecoType%"),
    IFRAME_HELP("", "&4&lERROR: &fInvalid command. Please use /ishop frame, /ishop frame remove or /ishop frame change!"),
    INVALID_ITEMFRAME("", "&4&lERROR: &fYou are not looking at a ShopItemFrame!"),
    ITEM_FRAME_DESTROYED("", "&cShop Delete: &fShopItemFrame removed successfully!"),
    ITEM_FOR_ITEM_FRAME("", "&4&lERROR: &fYou don't have any item in your hand!"),
    PLAYER_SHOP_ITEM_FRAME_TITLE("", "&aCreate Item Frame Shop"),
    CHANGE_ITEM("", "&cChange Item"),
    SET_LOCATION("", "&cSet container location"),
    SET_ECO_TYPE("", "&cSet price type"),
    SET_ITEM_PLAYER_SHOP_ITEM_FRAME("", "&aShop Item Frame: &fPlease right click the item frame with an item!"),
    ITEM_NOT_SET("", "&4&lERROR: &fItem was not set in the right amount of time, your shop item was set to previous item!"),
    SET_CONTAINER_PLAYER_SHOP_ITEM_FRAME("", "&aShop Item Frame: &fPlease right click a container to set it's location into your shop!"),
    CONTAINER_SET("", "&aShop Item Frame: &fThis container was set as your storage for your item frame!"),
    CONTAINER_NOT_SET("", "&4&lERROR: &fContainer was not set in the right amount of time!"),
    SET_ECO_TYPE_TITLE("", "&aSet Eco Type"),
    ECO_TYPE("", "&cSet eco type to %ecoType%"),
    SET_SELL("", "&cSet Sell Price"),
    SET_BUY("", "&cSet Buy Price"),
    SAVE_ECO_TYPE("", "&cSave Prices"),
    DELETE_ECO_TYPE("", "&cDelete Prices"),
    SET_SELL_PRICE("", "&aSet sell price: &fPlease enter a value to be a sell price!"),
    SELL_PRICE_NOT_SET("", "&4&lERROR: &fSell price was not set in the right amount of time! Please try again!"),
    BUY_PRICE_NOT_SET("", "&4&lERROR: &fBuy price was not set in the right amount of time! Please try again!"),
    SET_BUY_PRICE("", "&aSet buy price: &fPlease enter a value to be a buy price!"),
    ECO_TYPE_REQUIRED("", "&4&lERROR: &fPlease set an EcoType first!"),
    SELL_PRICE_SET("", "&aSet sell price: &f%price% was set as your sell price!"),
    BUY_PRICE_SET("", "&aSet buy price: &f%price% was set as your buy price!"),
    PRICE_REQUIRED("", "&4&lERROR: &fPlease set a sell or buy price first!"),
    PRICES_SAVED("", "&aPrice saved: &fYour price was saved successfully!"),
    PRICES_DELETED("", "&cPrice delete: &fYour price was deleted!"),
    SET_ITEM("", "&cSet item"),
    SET_EXP("", "&cSet exp type"),
    /**
     * TRUE and FALSE are ordinary constants whose keys become "true" and "false" through
     * nameFormatted. Their texts are the single words "level" and "points" rather than sentences.
     */
    TRUE("", "&alevel"),
    FALSE("", "&cpoints"),
    SET_MATERIAL("", "&aSet material price: &fPlease drop an item to be used as price!"),
    MATERIAL_PRICE_NOT_SET("", "&4&lERROR: &fMaterial was not set in the right amount of time!"),
    MATERIAL_PRICE_SET("", "&aSet material price: &f%material% was set as your price"),
    EXP_ENABLED("", "&aPrice: &fYou require &alevels &fas your price!"),
    EXP_DISABLED("", "&aPrice: &fYou require &cpoints &fas your price!"),
    NO_CONTAINER("", "&cItemFrame is not attached to a container!"),
    NO_CONTAINS("", "&cShop not contains any %item%"),
    EXP_GIVEN_FROM_SELL("", "&7[&aInfiniteShops&7] &fYou got %exp_levels% levels and %exp_points% points from sells while you were offline!"),
    OWNER_NOT_ENOUGH_MONEY("", "&4&lERROR: &fOwner of this shop doesn't have enough money to pay for your item!"),
    /**
     * Carries %owner% and %status%. The two constants that follow hold single coloured words
     * rather than sentences.
     */
    CONTAINER_OF_NOT_ENOUGH_SPACE("", "&4&lERROR: &fContainer is full, please ask %owner% to empty it's container. Current status of shop owner is %status%"),
    STATUS_ONLINE("", "&aONLINE"),
    STATUS_OFFLINE("", "&cOFFLINE"),
    EXP_SHOP_OWNER_OFFLINE("", "&4&lERROR: &fCurrently shop owner %owner% can't pay with exp because it's %status%"),
    OWNER_NOT_ENOUGH_EXP("", "&4&lERROR: &fOwner of this shop %owner% doesn't have %amount%%type% experience and is %short%%type% experience short!"),
    ITEM_SOLD("", "&7[&aInfiniteShops&7] &fYou sold %amount%x %item% and received %price%%ecoType%"),
    ITEM_BOUGHT("", "&7[&aInfiniteShops&7] &fYou bought %amount%x %item% and paid %price%%ecoType%"),
    /**
     * %material% occurs twice, so one "%material%;..." pair fills both places with the same value.
     */
    CONTAINER_NOT_ENOUGH("", "&4&lERROR: &fContainer has not enough %material%. Please ask shop owner %owner% to add %short% more %material% to fulfill the price. Current status of the shop owner is %status%"),
    MATERIAL_PRICE_NOT_SET_FRAME("", "&cOwner forgot to set a material price!"),
    SHOP_ALREADY_ON_THIS_BLOCK("", "&4&lERROR: &fThere is already a shop on this block!"),
    SEARCH_SELECTOR("", "&cSearch Shop Item"),
    SEARCH_ITEM_TYPE("", "&cSearch by ItemType"),
    SEARCH_ECO_TYPE("", "&cSearch by EcoType"),
    SEARCH_MATERIAL_TYPE("", "&cSearch by Material"),
    SEARCH_NAME_TYPE("", "&cSearch by Name/ID"),
    BACK("", "&cBack to shop"),
    SEARCH_ITEM_TYPE_MESSAGE("", "&cSearch for ItemType %itemType%"),
    SEARCH_TITLE("", "&cSearch by %criteria%"),
    NO_RESULTS_FOUND("", "&4&lERROR: &fPlease select another criteria, 0 results found!"),
    INVALID_MATERIAL("", "&4&lERROR: &fThis material is invalid (%material%). Please try another one!"),
    SEARCH_ECO_TYPE_MESSAGE("", "&cSearch for EcoType %ecoType%"),
    SPECIFY_MATERIAL("", "&7[&aInfiniteShops&7] &fPlease specify a material!"),
    SPECIFY_NAME_OR_ID("", "&7[&aInfiniteShops&7] &fPlease specify a name or id!"),
    /**
     * The _WITHOUT_TIME variants below contain no %time% token. A "%time%;..." pair passed to them
     * leaves the text unchanged, because replacing a key that does not occur changes nothing.
     */
    SOLD_OUT("", "&4&lERROR: &fInvalid stock amount, please try again in %time%, wait until someone sell %short% more, or buy max %amount%"),
    SOLD_OUT_WITHOUT_TIME("", "&4&lERROR: &fInvalid stock amount, buy max %amount% or wait until someone sell %short% more!"),
    SOLD_OUT_COMMAND_WITHOUT_TIME("", "&4&lERROR: &fInvalid stock amount, try buying maximum %amount%"),
    SOLD_OUT_COMMAND("", "&4&lERROR: &fInvalid stock amount, buy maximum %amount%, stock resets in: %time%"),
    SOLD_OUT_ENCHANT_WITHOUT_TIME("", "&4&lERROR: &fInvalid stock amount, try buying maximum %amount%"),
    SOLD_OUT_ENCHANT("", "&4&lERROR: &fInvalid stock amount, buy maximum %amount%, stock resets in %time%"),
    BUY_OUT_WITHOUT_TIME("", "&4&lERROR: &fYou can sell a maximum of %amount% due to sell limitation."),
    BUY_OUT("", "&4&lERROR: &fYou can sell a maximum of %amount% due to sell limitation. Sell limit will reset in %time%"),
    BUY_OUT_ENCHANT_WITHOUT_TIME("", "&4&lERROR: &fYou can't sell this enchant right now due to sell limitation."),
    BUY_OUT_ENCHANT_COMMAND("", "&4&lERROR: &fYou can't sell this enchant right now due to sell limitation. Sell limit will reset in %time%"),
    CONFIRM_SIGN_SHOP_DESTROY("", "&7[&aInfiniteShops&7] &fTo destroy this sign shop, please write &c'confirm' &fin chat!"),
    INVALID_SIGN_SHOP("", "&4&lERROR: &fYou must look at a sign shop"),
    COMMAND_ADDED("", "&7[&aInfiniteShops&7] &fCommand %command% added to the sign shop successfully"),
    COMMAND_REMOVED("", "&7[&aInfiniteShops&7] &fCommand %command% removed successfully from the sign shop!"),
    COMMAND_EMPTY("", "&4&lERROR: &fThis sign shop doesn't have any commands"),
    INVALID_INDEX_COMMAND("", "&4&lERROR: &fPlease try an index lower than %index%, or use /ishop sign command list to see a list of indexes"),
    COMMAND_LIST("", "&6%index%. &f%command%"),
    ENCHANT_APPLIED("", "&7[&aInfiniteShops&7] &fEnchant was applied on your item!"),
    ADD_VALUES_SIGN("", "&4&lERROR: &fSignType %signType% require all values %values%, and got the following missing values: %missing%"),
    SIGN_SHOP_COMMAND_ADD("", "&4&lERROR: &fInvalid command format, please try /ishop sign command add <command>(without /)"),
    SIGN_SHOP_COMMAND_REMOVE("", "&4&lERROR: &fInvalid command format, please try /ishop sign command remove <index>. Use /ishop sign command list too see the index of commands for this sign shop!"),
    UNSUPPORTED_ACTION("", "&4&lERROR: &fAction %action% is not supported by %signType% sign_type!"),
    ITEM_SET("", "&7[&aInfiniteShops&7] &fThe item from your hand was set as display for this signShop!"),
    CONTAINER_EMPTY("", "&4&lERROR: &fThis Chest Shop is empty!"),
    ITEM_HAND_NOT_FOUND("", "&4&lERROR: &fYou don't have any item in your hand!"),
    CAGE_ITEM_SET("", "&7[&aInfiniteShops&7] &fCage for your sign shop was changed with your item!"),
    CAGE_NOT_TRANSPARENT("", "&4&lERROR: &fPlease select another material, this is not a transparent material!"),
    INVALID_CHEST_SHOP("", "&4&lERROR: &fThis isn't a valid chest shop!"),
    FEATURE_NOT_IMPLEMENTED("", "&7[&6InfiniteShops&7] &fThis feature isn't enabled! Please install &a%plugin% &fto enable this feature!"),
    TRIED_TO_ADD_TRAIT("", "&4&lERROR: &fSomeone tried to add npcshoptrait to selected npc. All players which have selected this npc are: %senders%"),
    INVALID_ENTITY_TYPE("", "&4&lERROR: &fInvalid entityType detected (%entityType%), please use settings gui to change this npc entity type!"),
    INVALID_MERCHANT("", "&4&lERROR: &fNPCMerchant doesn't exists! Please contact an admin!"),
    NO_PERMISSION_SHOP_NPC("", "&4&lERROR: &fYou don't have permission to open this shop!"),
    NO_PERMISSION_MERCHANT_SHOP("", "&4&lERROR: &fYou don't have permission to open this merchant shop!"),
    FEATURE_NOT_ENABLED("", "&7[&6InfiniteShops&7] &fThis feature isn't enabled, please enable &a%feature% &fin order to enable this!"),
    NO_PASSABLE_BLOCK_FOUND("", "&4&lERROR: &fNo passable block found near to NPC, please contact an admin!"),
    TELEPORTED_TO_NPC("", "&aTeleport NPC: &fYou successfully teleported to NPC %id%"),
    NEXT_PAGE("", "&cNext page"),
    PREVIOUS_PAGE("", "&cPrevious page"),
    CLOSE("", "&cClose"),
    NO_NPCS_FOUND("", "&4&lERROR: &fNo NPCs found to open NPC List!"),
    NO_NPCS_FOUND_ADMIN("", "&4&lERROR: &fNo NPCs found, please create an NPC by following the instructions at /ishop npc create command!"),
    WITHDRAW_WINS("", "&7[&aInfiniteShops&7] &fPlease withdraw your last win first!"),
    NO_ITEMS_GAMBLE("", "&4&lERROR: &fThis gamble shop doesn't contains any items yet!"),
    GAMBLE_CREATE_HELP("", "&4&lERROR: &fPlease use &c/ishop gamble create"),
    INVALID_SIGN("", "&4&lERROR: &fYou must look at a wall sign!"),
    INVALID_CONTAINER("", "&4&lERROR: &fThis sign is not attached to a container!"),
    /**
     * ERROR and SUCCESS hold only a coloured label ending in "&f" with nothing after it. Sent on
     * their own, they show just the label.
     */
    ERROR("", "&4&lERROR: &f"),
    SUCCESS("", "&a&lSUCCESS: &f"),
    /**
     * The CURRENCY_ texts begin with a %prefix% token instead of a fixed label, so the value
     * paired with "%prefix%" opens the line. If no pair for it is passed, the token stays in the
     * sent text as written.
     */
    CURRENCY_BALANCE("", "%prefix%You have &a%balance%%symbol%&f."),
    CURRENCY_BALANCE_OTHER("", "%prefix%&a%player% &fhas a balance of &a%balance%%symbol%&f."),
    CURRENCY_SET_BALANCE("", "%prefix%&fYou set &a%player%&f's balance to &a%balance%%symbol%&f."),
    CURRENCY_CURRENT_BALANCE("", "%prefix%&fYou have &a%balance%%symbol%&f."),
    /**
     * %symbol% appears twice, and both slots get the same value from a single pair.
     */
    CURRENCY_NOT_ENOUGH("", "%prefix%&fYou have only %amount%%symbol% &fand are short with %short%%symbol%&f."),
    CURRENCY_PAID("", "%prefix%&fYou paid to &a%player% &fa total of &a%balance%%symbol%&f."),
    CURRENCY_GOT("", "%prefix%&fYou got from &a%player% %balance%%symbol%&f."),
    CURRENCY_SET_BALANCE_ONLINE("", "%prefix%&fYou set all online players balance to &a%balance%%symbol%&f."),
    CURRENCY_SET_BALANCE_ALL("", "%prefix%&fYou set all players balance to &a%balance%%symbol%&f."),
    CURRENCY_GIVE_ONLINE("", "%prefix%&fYou gave to all online players a total of &a%balance%%symbol%&f."),
    CURRENCY_GIVE_ALL("", "%prefix%&fYou gave to all players a total of &a%balance%%symbol%&f."),
    CURRENCY_GIVE_BALANCE("", "%prefix%&fYou gave to &a%player% &fa total of &a%balance%%symbol%&f."),
    CURRENCY_GOT_BALANCE("", "%prefix%&fYou got &a%balance%%symbol%&f."),
    CURRENCY_WITHDRAW("", "%prefix%&fYou withdraw successfully &a%amount%%symbol%&f and your current balance is &a%balance%%symbol%&f."),
    CURRENCY_NOT_WITHDRAW("", "&4&lERROR: &fThis currency doesn't implement any items to withdraw!"),
    CURRENCY_CLAIM("", "%prefix%&fYou claimed &a%balance%%symbol%&f."),
    CURRENCY_NOT_ENOUGH_OR_SHORT("", "%prefix%&fYou don't have enough %symbol%&f, you are short with %amount%%symbol%&f."),
    CURRENCY_NOT_ENABLED("", "&4&lERROR: &fSeems like currency &c%currency% &fwasn't enabled. Please contact an admin!"),
    CURRENCY_ITEMS_BOUGHT("", "%prefix%&fYou bought &c%amount%x %materialType% &fand paid &c%price%%symbol%"),
    CURRENCY_ITEMS_SOLD("", "%prefix%&fYou sold &a%amount%x %materialType% &fand received &a%price%%symbol%"),
    SHOP_CONVERT_USAGE("", "&4&lERROR: &fPlease choose one of these plugins to convert, and make sure that you have it installed: &cshopguiplus&f, &ceconomyshopgui-premium"),
    CONVERTER_USED("", "&7[&aInfiniteShops&7] &fAn admin used shop converter and your inventory was closed, please open again!"),
    SHOP_CONVERTED("", "&7[&aInfiniteShops&7] &fPlugin &a%plugin% &fconverted successfully to &aInfiniteShops &fshops, with main menu too!"),
    SHOP_CONVERTED_WITHOUT_MAIN_PAGE("", "&7[&aInfiniteShops&7] &fPlugin &a%plugin% &fconverted successfully to &aInfiniteShops &fshops, ignoring main section!"),
    INVALID_CONVERTER("", "&4&lERROR: &fTried to convert, but found that converter is invalid, or you don't have the plugin installed!"),
    SHOPPER_RANK_INFO_CONSOLE("", "&4&lERROR: &fYou must specify a player to check, console doesn't have a ShopperRank!"),
    /**
     * These four SHOPPER_RANK_PROGRESS_ texts are short fragments, a bracket or a bar in one
     * colour each, rather than complete messages.
     */
    SHOPPER_RANK_PROGRESS_BEGINING("", "&8["),
    SHOPPER_RANK_PROGRESS_CURRENT_POINTS("", "&a|"),
    SHOPPER_RANK_PROGRESS_REQUIRED_POINTS("", "&7|"),
    SHOPPER_RANK_PROGRESS_END("", "&8]"),
    SHOPPER_RANK_NOT_FOUND("", "&4&lERROR: RANK NOT FOUND!"),
    SHOPPER_RANK_RANK_UP("", "&7[&6ShopperRank&7] &fCongratulations, you advanced to %next_rank%&f!"),
    REQUIREMENT_NULL("", "&4&lERROR: &fRequirement null, you can't advance over this rank!"),
    RANDOM_ITEM_RECEIVED("", "&7[&aShopperRank&7] &fYou received a random reward: %item%"),
    INVALID_FRAME("", "&4&lERROR: &fYou need to look at a PlayerShopItemFrame!"),
    INVALID_CONFIGURATION("", "&4&lERROR: &fInvalid configuration found when trying to load menu preview! Please contact an admin. The path to error is: &c%path%"),
    NO_GAMBLE_SHOPS("", "&4&lERROR: &fCurrently there are no GambleShops available!"),
    INVALID_WORLD("", "&4&lERROR: &fInvalid world, please try again!"),
    INVALID_PLACEHOLDER("", "&4&lERROR: &fInvalid placeholder"),
    INVALID_PLAYER_PLACEHOLDER("", "&4&lERROR: &fInvalid player"),
    INVALID_NUMBER_PLACEHOLDER("", "&4&lERROR: &fInvalid number"),
    BLACK_MARKET_NO_PERMISSION("", "&4&lERROR: &fYou don't have permission to bid!"),
    BLACK_MARKET_NOT_ENOUGH("", "&4&lERROR: &fYou need at least &e$%money% &fto participate in auctions!"),
    BLACK_MARKET_TOP("", "&4&lERROR: &fYou are already the top bidder!"),
    BLACK_MARKET_AUCTION_EXTENDED("", "&6&l[BLACK MARKET] &fAuction extended by &c%time% seconds &fdue to last-second bid!"),
    BLACK_MARKET_AUCTION_BID("", "&6&l[BLACK MARKET] &e%player% &fplaced a bid of &e$%money% &fon &e%item%"),
    /**
     * A bare word with no colour code, unlike the surrounding BLACK_MARKET_ texts.
     */
    BLACK_MARKET_ANONYMOUS("", "Anonymous"),
    BLACK_MARKET_AUCTION_REFUND("", "&6&l[BLACK MARKET] &fYour bid has been refunded due to auction cancellation."),
    BLACK_MARKET_ALREADY_STARTED("", "&4&lERROR: &fBlack Market event is already active!"),
    BLACK_MARKET_STARTED("", "&6&l[BLACK MARKET] &fEvent started!"),
    BLACK_MARKET_NOT_ACTIVE("", "&4&lERROR: &fNo Black Market event is active!"),
    BLACK_MARKET_NO_FULL_MOON("", "&6&l[BLACK MARKET] &fThe Black Market is not open right now. Wait for the next full moon!"),
    BLACK_MARKET_END("", "&6&l[BLACK MARKET] &fEvent ended!"),
    FULL_INVENTORY("", "&7[&6InfiniteShops&7] &fYour inventory is full, item was dropped on the ground!"),
    BLACK_MARKET_PURCHASED("", "&6&l[BLACK MARKET] &fYou have successfully purchased &e%item%&f!"),
    TRANSACTION_LOG_TEST_USAGE("", "&cUsage: /transactionlog test <buy|sell>"),
    TRANSACTION_LOG_TOGGLE_USAGE("", "&cUsage: /transactionlog toggle <file|discord>"),
    TRANSACTION_LOG_RELOADED("", "&aTransaction logging configuration reloaded successfully!"),
    TRANSACTION_LOG_RELOAD_ERROR("", "&cFailed to reload configuration: %message%"),
    TRANSACTION_LOG_TEST_BUY("", "&aTest buy transaction logged!"),
    TRANSACTION_LOG_TEST_SELL("", "&aTest sell transaction logged!"),
    TRANSACTION_LOG_TEST_INVALID("", "&cInvalid test type! Use 'buy' or 'sell'."),

    // Transaction Log Status Messages
    ENABLED("", "&aenabled"),
    /**
     * These status constants are single coloured words. Like every other text, they are only sent
     * when a caller passes the constant.
     */
    DISABLED("", "&cdisabled"),
    AVAILABLE("", "&aavailable"),
    NOT_AVAILABLE("", "&cnot available"),

    TRANSACTION_LOG_DISCORD_SRV_NOT_PRESENT("", "&c⚠ Discord logging is enabled but DiscordSRV is not available!"),
    TRANSACTION_LOG_CHANNEL_ID_ERROR("", "&c⚠ Discord channel ID is not configured!"),
    /**
     * The "&f" after %status% resets the colour for the closing "!", so any colour the substituted
     * value carries does not extend past it.
     */
    TRANSACTION_LOG_FILE_TOGGLE("", "&6&l[TransactionLog] &fFile logging %status%&f!"),
    TRANSACTION_LOG_DISCORD_TOGGLE("", "&6&l[TransactionLog] &fDiscord logging %status%&f!"),

    DAILY_SHOP_DISABLED("", "&cThe Daily Shop is currently disabled!"),
    DAILY_SHOP_RELOADED("", "&aDaily Shop configuration reloaded!"),
    DAILY_SHOP_RESET_USAGE("", "&cUsage: /dailyshop reset <daily|weekly|all>"),
    DAILY_SHOP_DAILY_RESET("", "&aDaily items have been reset!"),
    DAILY_SHOP_WEEKLY_RESET("", "&aWeekly items have been reset!"),
    DAILY_SHOP_ALL_RESET("", "&aAll items have been reset!"),
    DAILY_SHOP_MOST_PURCHASED("", "&eMost Purchased: &f%item%"),
    DAILY_SHOP_PURCHASE_HISTORY_HEADER("", "&6&l===== Purchase History ====="),
    DAILY_SHOP_NO_PURCHASE_HISTORY("", "&7No purchase history found."),
    /**
     * Keys are matched as plain substrings, one pair at a time in argument order. %id% and
     * %itemId% stay distinct because neither occurs inside the other. A key that is a substring of
     * another key would replace part of it.
     */
    DAILY_SHOP_HISTORY("", "&7%id%. &e%itemId% x%amount% &7for &a$%price%"),
    DAILY_SHOP_HISTORY_AND_MORE("", "&7... and %items% more"),
    DAILY_SHOP_PURCHASE_HISTORY_FOOTER("", "&6&l=========================="),
    DAILY_SHOP_LIMIT_REACHED("", "&cYou've reached the purchase limit for this item!"),
    RARITY_COMMON("", "&7⚫ COMMON"),
    RARITY_UNCOMMON("", "&a⚫ UNCOMMON"),
    RARITY_RARE("", "&b⚫ RARE"),
    RARITY_EPIC("", "&5⚫ EPIC"),
    RARITY_LEGENDARY("", "&6✦ LEGENDARY"),
    /**
     * Only this RARITY_ text carries a token (%rarity%); the others above are fixed labels.
     */
    RARITY_UNKNOWN_RETURN("", "&7⚫ %rarity%"),

    /**
     * Like NEEDS_UPDATE, this uses the one-argument constructor: the text becomes the active msg
     * directly and the default is "".
     */
    ITEM_FRAME_DISPLAY_ITEM_NAME("&cPlease set an item by right clicking the itemframe with an item!"),

    BLACK_MARKET_INSUFFICIENT_FUNDS("", "&6&l[BLACK MARKET] &fYou don't have enough money for this item!"),
    BLACK_MARKET_OUTBID("", "&6&l[BLACK MARKET] &e%player% &fhas outbid you with &a$%amount%&f!"),
    BLACK_MARKET_BID_SUCCESSFULLY("", "&6&l[BLACK MARKET] &fYou have successfully bid &e$%amount%&f!"),
    BLACK_MARKET_WIN("", "&6&l[BLACK MARKET] &e&lCongratulations! &fYou won &a%item% &ffor &e$%amount%&f!"),
    BLACK_MARKET_LOSE("", "&6&l[BLACK MARKET] &fYou did not win this auction. Better luck next time!"),
    BLACK_MARKET_AUCTION_STATUS("", "&6&l[BLACK MARKET] &fBlack market auction is now %status%&f!"),
    BLACK_MARKET_BROADCASTING("", "&6&l[BLACK MARKET] &fBlack market is now &abroadcasting &fthe purchases!"),
    BLACK_MARKET_NOT_BROADCASTING("", "&6&l[BLACK MARKET] &fBlack market is &cnot broadcasting &fthe purchases!"),
    BLACK_MARKET_AUTO_OPEN("", "&6&l[BLACK MARKET] &fBlack market is now &aauto opening&f!"),
    BLACK_MARKET_NOT_AUTO_OPEN("", "&6&l[BLACK MARKET] &fBlack market is &cno longer auto opening&f!"),
    SPECTATOR_MODE("", "&cYou are in spectating mode!"),
    BLACK_MARKET_NO_AUCTIONS("", "&6&l[BLACK MARKET] &fNo auction is currently active!"),
    BLACK_MARKET_ALREADY_BOUGHT("", "&6&l[BLACK MARKET] &fYou have already purchased an item from this Black Market!"),
    TRANSACTION_LOG_INVALID_TARGET("", "&cInvalid target! Use 'file' or 'discord'."),
    DAILY_SHOP_FLASH_SALE("", "&c&l⚡ FLASH SALE! &fSpecial discounts active in the &6Daily Shop&f!"),
    DAILY_SHOP_HAPPY_HOUR("", "&a&l☺ HAPPY HOUR! &fAll items discounted in the &6Daily Shop&f!"),
    DAILY_SHOP_VIP_REQUIRED("", "&4&lERROR: &fYou need &6VIP &frank to preview upcoming items!"),
    WISHLIST_ITEM_REMOVED("", "&7[&bWISHLIST&7] &fRemoved &e%item% &ffrom wishlist!"),
    WISHLIST_FULL("", "&7[&bWISHLIST&7] &fYour wishlist is full! &7(20 items max)"),
    WISHLIST_ITEM_ADDED("", "&7[&bWISHLIST&7] &fAdded &e%item% &fto your wishlist!"),
    DAILY_SHOP_PURCHASE_LIMIT("", "&6[Daily Shop] &fYou've reached the purchase limit for this item!"),
    WISHLIST_ITEM_AVAILABLE("", "  &d• &f%item%"),
    DAILY_SHOP_VISIT("", "&7Visit /dailyshop to purchase!"),
    DAILY_SHOP_ITEM_LIMIT_PURCHASE("", "&6[Daily Shop] &fYour purchase will exceeds the maximum of purchases of this item: &e%current%&8/&6%max%"),
    DAILY_SHOP_GLOBAL_LIMIT_PURCHASE("", "&6[Daily Shop] &fYour purchase will exceeds the maximum global purchases: &e%current%&8/&6%max%"),
    DAILY_SHOP_INSUFFICIENT_FUNDS("", "&6[Daily Shop] &fYou don't have enough money to purchase this item. You need &e$%price% &fbut you have only &6$%balance%&f."),
    DAILY_SHOP_PURCHASE_SUCCESS("", "&6[Daily Shop] &fYou bought &e%item% x%amount% &fand paid &6$%price%&f."),
    DAILY_SHOP_NOT_ENOUGH("", "&6[Daily Shop] &fYou can't afford this purchase!"),
    MILESTONE_UNLOCKED("", "&6&l[MILESTONE] &fMilestone &e%milestone% &funlocked! Reward: &e%reward%"),
    MILESTONE_NEEDED_POINTS("", "&6&l[MILESTONE] &fYou need &e%needed% &fmore points for this milestone!"),
    DAILY_SHOP_PREVIEW("", "&6[Daily Shop] &fThis is only a preview! Item will be available soon!"),
    WISHLIST_CLEAR("", "&7[&bWISHLIST&7] &fYour wishlist was cleared!"),
    WISHLIST_ALREADY_EMPTY("", "&7[&bWISHLIST&7] &fYour wishlist is already empty!"),
    /**
     * "%percentage%;15" and "%change%;cheaper" give "prices are &a15% cheaper&f!", because the
     * extra % after the key survives as a literal sign. The words for %change% sit in the
     * constants directly below.
     */
    REALISTIC_SEASON_PRICE_NOTIFICATION("", "&a[Season] &2%season% &f- prices are &a%percentage%% %change%&f!"),
    MORE_EXPENSIVE("", "&cmore expensive"),
    CHEAPER("", "&acheaper"),
    BETTER("", "&abetter"),
    WORSE("", "&cworse"),
    REALISTIC_SEASON_EVENT("", "&6[InfiniteShops] &fThe season event has started!"),
    REALISTIC_SEASON_CHANGED("", "&6[InfiniteShops] &fThe season has changed to &e%season%&f!"),
    /**
     * LOGGER and LOGGER_NO_ERRORS are alternatives that depend on an error count; only the first
     * carries the %errors% token.
     */
    LOGGER("", "&6[InfiniteShops] &fFound &c%errors% errors &fof configuration. Please run &a/infiniteshops info &fto see all the errors."),
    LOGGER_NO_ERRORS("", "&6[InfiniteShops] &fNo configuration errors found. Everything is set up properly :D"),
    LOGGER_INFO_HEADER("", "&7&m &m &m &m &m &m &m &m &m &m &m &m &m &m &7]&c Errors info &7[&m &m &m &m &m &m &m &m &m &m &m &m &m &m &m"),
    LOGGER_INFO("", "&a%id%&7. &f%message%"),
    LOGGER_INFO_LIST("", "&a%id%&7. &f%messages%"),
    LOGGER_INFO_FOOTER("", "&7&m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m"),
    DAILY_SHOP_RESET_DAILY("", "&6[Daily Shop] &fNew items are available! Check out &e/dailyshop&f!"),
    DAILY_SHOP_RESET_WEEKLY("", "&6[Daily Shop] &fNew weekly items are available! Check out &e/dailyshop&f!"),
    SHOPPER_RANK_NO_RANK("", "&b[Rank] &fPlayer &a%player% &fdoesn't have any rank to display!"),

    BLACK_MARKET_OPEN("", "&6&l[BLACK MARKET] &eThe Black Market has opened! Full moon special deals available!"),
    BLACK_MARKET_ENDED("", "&6&l[BLACK MARKET] &cThe Black Market has closed. See you next full moon!"),
    BLACK_MARKET_PURCHASE("", "&6&l[BLACK MARKET] &e%player% &7purchased &f%item%&7!"),

    INVALID_FEATURE("", "&7[&6InfiniteShops&7] &fThis feature is invalid, please try another feature!"),
    FEATURE_TOGGLE("", "&7[&6InfiniteShops&7] &fFeature &a%feature% &fhas been %status%"),
    FEATURES_DISABLED_DEPENDING("", "&7[&6InfiniteShops&7] &fThe following features have been &cdisabled &fdue to disabling the feature &a%feature%&f: &7%features%"),

    SHOP_EDITOR_ADD_ITEM_HELP("", "&4&lERROR: &fInvalid command. Usage: &c/infiniteshops editor add_item <category> <optional:slot>"),
    SHOP_EDITOR_INVALID_CATEGORY("", "&4&lERROR: &fInvalid category specified!"),
    SHOP_EDITOR_INVALID_ITEM("", "&4&lERROR: &fYou don't have any item in your main or off hand!"),
    SHOP_EDITOR_REMOVE_ITEM_HELP("", "&4&lERROR: &fInvalid command. Usage: &c/infiniteshops editor remove_item <category> <itemId or material>"),
    SHOP_EDITOR_NO_ITEMS_FOUND("", "&4&lERROR: &fNo items with id %id% found into shop category %category%"),
    SHOP_EDITOR_ITEM_REMOVED("", "&7[&6InfiniteShops&7] &fItem with id &a%id% &fhas been removed from category &a%category%&f!"),

    SIGN_SHOP_INVALID_SIGN_TYPE("", "&4&lERROR: &fThis sign type is invalid!"),
    SIGN_SHOP_CREATE_ADMIN_BUY("", "&4&lERROR: &fUsage: &c/infiniteshops sign create admin-buy <amount> <buy-price> <ecoType>"),
    INVALID_ECO_TYPE("", "&4&lERROR: &fInvalid EcoType specified!"),
    SIGN_SHOP_CREATE_ADMIN_SELL("", "&4&lERROR: &fUsage: &c/infiniteshops sign create admin-sell <amount> <sell-price> <ecoType>"),
    SIGN_SHOP_CREATE_ADMIN_SHOP("", "&4&lERROR: &fUsage: &c/infiniteshops sign create admin-shop <amount> <buy-price> <sell-price> <ecoType>"),
    SIGN_SHOP_CREATE_COMMAND("", "&4&lERROR: &fUsage: &c/infiniteshops sign create command <command-type> <executor> <optional: buy_price> <optional: ecoType> <display_line>"),
    SIGN_SHOP_COMMAND_INVALID_EXECUTOR("", "&4&lERROR: &fInvalid executor found, please choose between &cconsole &for &cplayer"),
    SIGN_SHOP_INVALID_COMMAND_TYPE("", "&4&lERROR: &fInvalid command type, please use &cshop &for &csimple"),
    SIGN_SHOP_COMMAND_MUST_BE_ATTACHED("", "&4&lERROR: &fThis command-type should be attached to a container!"),
    INVALID_DISPLAY_LINE("", "&4&lERROR: &fDisplay line can't be longer than &c%length%&f!"),
    SIGN_SHOP_COMMAND_SHOP("", "&4&lERROR: &fUsage: &c/infiniteshops sign create command shop <executor> <buy_price> <ecoType> <display_line>"),
    SIGN_SHOP_CREATE_FREE("", "&4&lERROR: &fUsage: &c/infiniteshops sign create free <free-type> <rows>"),
    SIGN_SHOP_FREE_TYPE("", "&4&lERROR: &fInvalid free type, please use &citem &for &cmaterial"),
    INVALID_ROWS("", "&4&lERROR: &fInvalid number of rows, rows can be between &c1 &fand &c6&f!"),
    SIGN_SHOP_CREATE_ENCHANT("", "&4&lERROR: &fUsage: &c/infiniteshops sign create enchant <enchant-type> <enchantment> <level> <allow_enchant_illegal_itemstacks> <opt: buy_price (shop)> <opt: ecoType (shop)>"),
    SIGN_SHOP_ENCHANT_TYPE("", "&4&lERROR: &fInvalid enchant type, please use &cshop &for &cfree"),
    SIGN_SHOP_ENCHANT_SHOP("", "&4&lERROR: &fUsage: &c/infiniteshops sign create enchant shop <enchantment> <level> <allow_enchant_illegal_itemstacks> <buy_price> <ecoType>"),
    SIGN_SHOP_CHEST_MUST_BE_ATTACHED("", "&4&lERROR: &fThis sign type should be attached to a container!"),
    SIGN_SHOP_CREATE_CHEST_BUY("", "&4&lERROR: &fUsage: &c/infiniteshops sign create buy <amount> <buy_price> <ecoType>"),
    SIGN_SHOP_CREATE_CHEST_SELL("", "&4&lERROR: &fUsage: &c/infiniteshops sign create sell <amount> <sell_price> <ecoType>"),
    SIGN_SHOP_CREATE_CHEST_SHOP("", "&4&lERROR: &fUsage: &c/infiniteshops sign create chest-shop <amount> <buy_price> <sell_price> <ecoType>"),
    SIGN_SHOP_CREATED("", "&7[&6InfiniteShops&7] &fYou successfully created a sign with the identifier &a%id%&f!"),
    GAMBLE_MINESWEEPER_WITHDRAW("", "&7[&aMine&eSweeper&7] &fYou paid &a%price%$ &fto play &aMine&eSweeper"),
    GAMBLE_SLOT_WITHDRAW("", "&7[&dSlot&5Machine&7] &fYou paid &d%price%$ &fto play at &dSlot&5Machine"),

    CHEST_SHOP_ADDED("", "&7[&aChestShop&7] &fYou successfully added &a%amount%x %item% &fto your chest shop!"),
    MAX_CONTAINER("", "&7[&aChestShop&7] &fYou can't add more &c%item% &fto this chest shop because you don't have space left!"),

    CANT_ADD_TO_SELL_CHEST("", "&7[&aChestShop&7] &fYou can't add items to a &csell chest&f!"),
    NO_ITEMS_TO_SELL("", "&7[&aSell&7] &fNo item to sell in your hand, please try with an item in your hand!"),
    NO_VALID_ITEM_TO_SELL("", "&7[&aSell&7] &fNo valid category has your item listed for sell!"),
    NOT_VALID_AMOUNT("", "&4&lERROR: &fYou specified an invalid amount, please specify an amount between 1 and %maxAmount%"),

    SELL_HAND_HELP_SUBCOMMAND("", "&7[&aSell&7] &fValid usage: &a/infiniteshops sell hand <amount>"),
    SELL_HAND_HELP_COMMAND("", "&7[&aSell&7] &fValid usage: &a/sell hand <amount>"),
    NO_ITEM_TO_SELL("", "&4&lERROR: &fThis item doesn't have your item listed for sale!"),
    NO_SELL_PRICE("", "&4&lERROR: &fThis item can't be sell on shop, doesn't have a sell price!"),
    CHOOSE_ECO_TYPE("", "&7[&fSell for &a%price%%ecoType%&7]"),
    CLICK_TO_CHOOSE("", "&fClick here to choose to sell for &a%price%%ecoType%"),
    OR_ECO_TYPE_FOUND("", "&7[&aSell&7] &fFound that this item is selling for a specific EcoType, please choose an option: "),

    NO_ITEMS_TO_SELL_ALL("", "&7[&aSell&7] &fNo items in your inventory matches with any shop item!"),
    NO_ITEMS_TO_SELL_ALL_SPECIFIED("", "&7[&aSell&7] &fNo items in your inventory matches material or item id &c%material%&f!"),
    OR_ECO_TYPE_FOUND_SELL_ALL("", "&7[&aSell&7] &fFound that &a%item% &fis selling for a specific EcoType, please choose an option: "),
    SELL_ALL_HELP_COMMAND("", "&7[&aSell&7] &fValid usage: &a/infiniteshops sell all"),
    SELL_ALL_HELP_SUBCOMMAND("", "&7[&aSell&7] &fValid usage: &a/sell all"),

    /**
     * Like DISCOUNT_APPLIED, this begins with a space and ends in %%, so "%tax%;5" yields " &7*
     * Tax applied: &65%".
     */
    TAX_APPLIED("", " &7* Tax applied: &6%tax%%"),
    SELL_GUI_SUMMARY("", "&7[&aSell&7] &fSold &a%amount% &fitem type(s) from the sell GUI."),
    SELL_GUI_NO_SELLABLE("", "&7[&aSell&7] &fNo sellable items were found in the sell GUI. Items returned."),

    /**
     * The semicolon here ends the constant list. A new constant must go before it, with a comma
     * after the previous one, or the fields and methods below stop compiling.
     */
    RELOADED("", "&7[&6InfiniteShops&7] &fAll configurations reloaded successfully!");

    /**
     * This is the only mutable field of the outer enum. Enum constants are single shared
     * instances, so setMsg changes the text for every later send from any caller.
     */
    private String msg;
    /**
     * Fixed at construction and never reassigned. It holds the built-in text for two-argument
     * constants and "" for the two one-argument ones.
     */
    private final String defaultMsg;

    /**
     * Delegates with "" as the default, so the given text becomes the active msg.
     */
    Message(String msg) {
        this(msg, "");
    }

    /**
     * Argument order is active text first, default second. Every two-argument constant in this
     * enum passes "" first.
     */
    Message(String msg, String defaultMsg) {
        this.msg = msg;
        this.defaultMsg = defaultMsg;
    }

    /**
     * Turns a key back into a constant by upper-casing it and replacing hyphens with underscores,
     * then calling Enum.valueOf. Both "no-permission" and "No_Permission" give NO_PERMISSION. An
     * unknown name throws IllegalArgumentException from valueOf, and a null argument throws
     * NullPointerException at contains. Both branches give the same result as upper-casing and
     * then replacing every hyphen.
     */
    public static Message value(String formatedName) {
        if(formatedName.contains("-")) {
            // A hyphen has no special meaning in a regex outside a character class, so replaceAll
            // matches it literally.
            formatedName = formatedName.toUpperCase().replaceAll("-", "_");
        } else {
            formatedName = formatedName.toUpperCase();
        }
        return Message.valueOf(formatedName);
    }

    /**
     * Applies the same key;value substitutions as sendMessage and sends the result to everyone
     * through Bukkit.broadcastMessage. There is no emptiness check here, so a constant whose msg
     * is still "" is broadcast as an empty formatted line.
     */
    public static void broadcast(Message message, String... replaces) {
        String msg = message.getMsg();
        for(String s : replaces) {
            // Each pair needs a ";" followed by non-empty text. String.split drops trailing empty
            // strings, so "%x%" or "%x%;" gives a one-element array and split[1] throws
            // ArrayIndexOutOfBoundsException. Text after a second ";" is dropped: "%a%;b;c"
            // substitutes "b".
            String[] split = s.split(";");
            // containsMore is given the pair string s, not msg. It is true only when the key
            // occurs again inside the value. "%name%;Bob" finds the key once and takes the literal
            // path; "%p%;[%p%]" finds it twice and takes the regex path.
            if(containsMore(split[0], s)) {
                // replaceAll reads the key as a regex and the value as a replacement pattern,
                // where "$" and "\" have special meaning. % has no regex meaning, so %-delimited
                // keys still match literally.
                msg = msg.replaceAll(split[0], split[1]);
            } else {
                // String.replace is literal and replaces every occurrence, so a key appearing
                // several times in the text is filled everywhere on this path too.
                msg = msg.replace(split[0], split[1]);
            }
        }
        // Formatting runs after substitution, so the values inserted by the pairs go through
        // ColorUtils.format along with the template.
        Bukkit.broadcastMessage(ColorUtils.format(msg));
    }

    /**
     * Passes the active text on without substitutions and without the emptiness check the other
     * public overloads make, so an unset text reaches the private sender as "".
     */
    public static void sendMessage(CommandSender player, Message message) {
        sendMessage(player, message.getMsg());
    }

    /**
     * The equalsIgnoreCase("") test is true only for the empty string; a text of spaces is still
     * sent. Pairs are applied in argument order, each to the result of the previous one, so a
     * value containing a later key is replaced too. "%a%;%b%" followed by "%b%;x" turns %a% into
     * x.
     */
    public static void sendMessage(CommandSender player, Message message, String... replaces) {
        String m = message.getMsg();
        if(m.equalsIgnoreCase("")) return;
        for(String s : replaces) {
            String[] split = s.split(";");
            if(containsMore(split[0], s)) {
                m = m.replaceAll(split[0], split[1]);
            } else {
                m = m.replace(split[0], split[1]);
            }
        }
        sendMessage(player, m);
    }

    /**
     * Same substitution steps as the overload above; then the text and the given EcoType go to
     * Parser.parseEcoType, and the string it returns is what gets sent. The pairs are applied
     * before the parser sees the text.
     */
    public static void sendMessage(CommandSender player, Message message, EcoType ecoType, String... replaces) {
        String m = message.getMsg();
        if(m.equalsIgnoreCase("")) return;
        for(String s : replaces) {
            String[] split = s.split(";");
            if(containsMore(split[0], s)) {
                m = m.replaceAll(split[0], split[1]);
            } else {
                m = m.replace(split[0], split[1]);
            }
        }
        sendMessage(player, Parser.parseEcoType(ecoType, m));
    }

    /**
     * Common end point of the single-text overloads. A Player who is no longer online gets
     * nothing, while any other CommandSender, such as the console, always receives the formatted
     * text.
     */
    private static void sendMessage(CommandSender player, String message) {
        if(player instanceof Player) {
            if(!((Player) player).isOnline()) return;
        }
        player.sendMessage(ColorUtils.format(message));
    }

    /**
     * Inverse of value(): lower-cases the name and turns underscores into hyphens, so
     * CURRENCY_BALANCE_OTHER becomes "currency-balance-other". No constant name contains a hyphen,
     * so value(x.nameFormatted()) returns x for every constant.
     */
    public String nameFormatted() {
        if(this.name().toLowerCase().contains("_")) {
            return this.name().toLowerCase().replace("_", "-");
        } else {
            return this.name().toLowerCase();
        }
    }

    /**
     * Replaces the active text for all later sends. Storing null makes the overloads with
     * substitutions throw NullPointerException at their emptiness check.
     */
    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Counts non-overlapping literal matches of toSearch in message, with Pattern.quote disabling
     * regex syntax. It stops as soon as a second match is found and returns true only for two or
     * more. "%a%" in "%a%;x" counts 1 and gives false; in "%a%;%a%" it counts 2 and gives true.
     */
    private static boolean containsMore(String toSearch, String message) {
        Matcher m = Pattern.compile(Pattern.quote(toSearch)).matcher(message);
        int count = 0;
        while (m.find()) if (++count > 1) break;
        return count > 1;
    }

    /**
     * Returns the active text, which is "" for two-argument constants until setMsg has been
     * called.
     */
    public String getMsg() {
        return msg;
    }

    /**
     * Returns the built-in text, which is empty for NEEDS_UPDATE and ITEM_FRAME_DISPLAY_ITEM_NAME.
     */
    public String getDefaultMsg() {
        return defaultMsg;
    }

    /**
     * Multi-line counterpart of Message. Each constant keeps configMessages, the active lines,
     * which start as Collections.emptyList() for every constant, and message, the built-in lines.
     * getMessage returns the active list and getDefaultMessage the built-in one. Until setMessage
     * stores lines, both sendMessage overloads send nothing because of the empty-list check.
     */
    public static enum MessageList {
        /**
         * The "" entries at both ends are list elements like any other. Once such a list is
         * active, each is sent as its own chat line, so the text is framed by blank lines.
         */
        NPC_LIST_ACTION(Collections.emptyList(), Arrays.asList(
                "",
                "&aClick: &fTeleport to NPC",
                "")),
        NPC_LIST_ACTION_ADMIN(Collections.emptyList(), Arrays.asList(
                "",
                "&aRight click: &fTeleport to NPC",
                "&cLeft click: &fRemove NPC",
                "")),
        NPC_LIST_ACTION_ADMIN_WITHOUT_TELEPORT(Collections.emptyList(), Arrays.asList(
                "",
                "&cClick: &fRemove NPC",
                "")),
        NPC_LIST_ACTION_WITHOUT_TELEPORT(Collections.emptyList(), Arrays.asList(
                "",
                "&fTeleport is &cdisabled&f!",
                "")),
        CURRENT_VALUE_LOCATION(Collections.emptyList(), Arrays.asList(
                "",
                "&fCurrent value: &a%world% &7- &a%x% %y% %z%",
                "&f")),
        CURRENT_VALUE_ITEM(Collections.emptyList(), Arrays.asList(
                "",
                "&fCurrent value: &a%amount%x %item%",
                "&f")),
        CURRENT_VALUE_ECO_TYPE(Collections.emptyList(), Arrays.asList(
                "",
                "&fCurrent value: &a%ecoType%",
                "&f")),
        CURRENT_VALUE_MATERIAL(Collections.emptyList(), Arrays.asList(
                "",
                "&fCurrent value: &a%material%",
                "&f")),
        CURRENT_VALUE_EXP(Collections.emptyList(), Arrays.asList(
                "",
                "&fCurrent value: %value%",
                "&f")),
        /**
         * %ecoType% occurs on two lines here. The pair for it is applied to every line, so both
         * prices show the same value.
         */
        CURRENT_VALUE_PRICE(Collections.emptyList(), Arrays.asList(
                "",
                "&fCurrent value:",
                " &7- &fSell price: &c%sellPrice%%ecoType%",
                " &7- &fBuy price: &a%buyPrice%%ecoType%",
                "")),
        SIGN_SHOP_COMMAND_HELP(Collections.emptyList(), Arrays.asList(
                "&aUsage: ",
                " &f- /ishop sign command add <command>",
                " &f- /ishop sign command remove <command>",
                " &f- /ishop sign command list")),
        SIGN_SHOP_HELP(Collections.emptyList(), Arrays.asList(
                "&aUsage:",
                " &f- /ishop sign command",
                " &f- /ishop sign info <signType>")),
        NPC_CREATE_HELP(Collections.emptyList(), Arrays.asList(
                "&4&lERROR: &fInvalid or incomplet command!",
                "",
                "&f&aUsage:",
                "&a/ishop npc create <name> -c(center/optional) -t(entity type/optional)")),
        SHOPPER_RANK_HELP(Collections.emptyList(), Arrays.asList(
                "&cUsage:",
                "&f- &a/ishop rank info (optional:<player>)",
                "&f- &a/ishop rank progress")),
        /**
         * Keys with underscores such as %current_rank% are matched exactly as written by the
         * key;value pairs; only getMessageReplaced turns underscores into spaces, and only in its
         * id argument.
         */
        SHOPPER_RANK_INFO(Collections.emptyList(), Arrays.asList(
                "&6%player%&f:",
                "&fCurrent rank: &a%current_rank%",
                "&fNext rank: &a%next_rank%",
                "&fProgress: &a%progress%",
                "&fCurrent points &7/ &fRequired points: &a%current_points%&7/&6%required_points%",
                "&fRequirement: &a%requirement%",
                "&fBenefit: &a%benefit%")),
        REQUIREMENT_RANK_INFO(Collections.emptyList(), Arrays.asList(
                "",
                "  &fRequirement type: &e%requirement_type%",
                "  &fAmount: &e%amount%",
                "  &fMaterial: &e%material%")),
        BENEFIT_RANK_INFO(Collections.emptyList(), Arrays.asList(
                "",
                "  &fBenefit type: &e%benefit_type%",
                "  &fValue: &e%value%",
                "  &fChance: &e%chance%")),
        GAMBLE_SHOP_TELEPORT(Collections.emptyList(), Arrays.asList(
                "",
                "&aClick: &fTeleport to the gamble shop!",
                "")),
        GAMBLE_SHOP_WITHOUT_TELEPORT(Collections.emptyList(), Arrays.asList(
                "",
                "&cTeleport is disabled!",
                "&aGamble Shop Location: &f%location%",
                "")),

        BLACK_MARKET_STATUS(Collections.emptyList(), Arrays.asList(
                "&aBlack Market Status:",
                "&7- Event: &aActive",
                "&7- Current Item: &e#%item%&7/&6%totalItems%",
                "&7- Time Left: &e%time%&fs")),
        BLACK_MARKET_BIDS(Collections.emptyList(), Arrays.asList(
                "&7- Current Bid: &e$%currentBid%",
                "&7- Total Bids: &e%totalBids%",
                "&7- Unique Bidders: &e%uniqueBids%")),

        BLACK_MARKET_TOGGLE_USAGE(Collections.emptyList(), Arrays.asList(
                "&cUsage: /blackmarket toggle <setting>",
                "&7Settings: enabled, auction, broadcast, autoopen")),
        BLACK_MARKET_HELP(Collections.emptyList(), Arrays.asList(
                "&6&lBlack Market Commands:",
                "&e/blackmarket &7- Open the Black Market")),
        BLACK_MARKET_HELP_ADMIN(Collections.emptyList(), Arrays.asList(
                "&e/blackmarket start &7- Force start event",
                "&e/blackmarket stop &7- Force stop event",
                "&e/blackmarket reload &7- Reload configuration",
                "&e/blackmarket status &7- View current status",
                "&e/blackmarket toggle <setting> &7- Toggle settings")),

        TRANSACTION_LOG_STATUS(Collections.emptyList(), Arrays.asList(
                "&e&l=== Transaction Logging Status ===",
                "&7File Logging: %fileStatus%",
                "&7Discord Logging: %discordStatus%",
                "&7DiscordSRV Plugin: %discordSRVStatus%")),

        TRANSACTION_LOG_HELP(Collections.emptyList(), Arrays.asList(
                "&e&l=== Transaction Log Commands ===",
                "&7/transactionlog reload &f- Reload configuration",
                "&7/transactionlog status &f- Show logging status",
                "&7/transactionlog test <buy|sell> &f- Send test transaction",
                "&7/transactionlog toggle <file|discord> &f- Toggle logging method")),

        DAILY_SHOP_STATUS(Collections.emptyList(), Arrays.asList(
                "&6&l===== Your Daily Shop Stats =====",
                "&eTotal Purchases: &f%totalPurchases%",
                "&eTotal Spent: &f$%totalSpent%",
                "&eLoyalty Points: &f%totalLoyaltyPoints%")),
        DAILY_SHOP_HELP(Collections.emptyList(), Arrays.asList(
                "&6&l===== Daily Shop Commands =====",
                "&e/dailyshop &7- Open the Daily Shop",
                "&e/dailyshop help &7- Show this help menu",
                "&e/dailyshop stats &7- View your statistics",
                "&e/dailyshop history &7- View purchase history",
                "&e/dailyshop preview &7- Preview upcoming items")),
        DAILY_SHOP_HELP_ADMIN(Collections.emptyList(), Arrays.asList(
                "&c&lAdmin Commands:",
                "&e/dailyshop reload &7- Reload configuration",
                "&e/dailyshop reset <daily|weekly|all> &7- Force reset items",
                "&e/dailyshop toggle &7- Enable/disable the shop")),
        DAILY_SHOP_INFO(Collections.emptyList(), Arrays.asList(
                "&6&l===== Daily Shop Info =====",
                "&b◆ Daily Items &7refresh at midnight",
                "&6◆ Weekly Items &7refresh every Monday",
                "&e◆ Features:",
                "  &7• Purchase limits per item",
                "  &7• Loyalty rewards program",
                "  &7• VIP discounts",
                "  &7• Flash sales",
                "&6&l==========================")),
        WISHLIST_ALERT(Collections.emptyList(), Arrays.asList(
                "&d&l♥ WISHLIST ALERT!",
                "&7These wishlist items are now available:")),
        MILESTONE_REACHED(Collections.emptyList(), Arrays.asList(
                "&6&l[MILESTONE] &fYou reached &e%milestone% &floyalty points!",
                "&fReward &aclaimed &fautomatically!")),
        INFINITE_SHOPS_HELP(Collections.emptyList(), Arrays.asList(
                "&7&m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &7] &6&lInfiniteShops &7[&m &m &m &m &m &m &m &m &m &m &m &m &m &m &m ",
                "&e/infiniteshops &7- &fMain command for infiniteshops, which also open the shop menu",
                "&e/infiniteshops content-view &7- &fAllow players to see the content of a shulkerbox from a PlayerItemFrameShop",
                "&e/infiniteshops convert &7- &fConvert other's plugin shop as InfiniteShop",
                "&e/infiniteshops editor &7- &fMain command for ShopEditor",
                "&e/infiniteshops frame &7- &fMain command for ItemFrameShops",
                "&e/infiniteshops gamble &7- &fMain command for GambleShops",
                "&e/infiniteshops info &7- &fUtility command to see the errors of InfiniteShops",
                "&e/infiniteshops multiplier &7- &fMain command for Multipliers",
                "&e/infiniteshops npc &7- &fMain command for NPCShops (must have Citizens installed)",
                "&e/infiniteshops rank &7- &fMain command for ShopperRanks",
                "&e/infiniteshops sign &7- &fMain command for SignShops",
                "&7&m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &m ")),
        SHOP_EDITOR_HELP(Collections.emptyList(), Arrays.asList(
                "&7&m &m &m &m &m &m &m &m &m &m &m &m &m &m &m &7] &6&lShop Editor &7[&m &m &m &m &m &m &m &m &m &m &m &m &m &m &m ",
                "&e/infiniteshops editor &7- &fOpen main menu for Shop Editor",
                "&e/infiniteshops editor add_item <category> <optional:slot> &7- &fAdd the item from your hand to a specific category, optional slot",
                "&e/infiniteshops editor remove_item <category> <itemId/material> &7- &fRemove an item from a specific category, if multiple matches, the GUI will popup"));

        /**
         * The built-in lines, a fixed-size list from Arrays.asList. It is never reassigned.
         */
        private final List<String> message;
        /**
         * The active lines. The field is replaced as a whole by setMessage and only read elsewhere
         * in this enum. Its initial value, Collections.emptyList(), is immutable.
         */
        private List<String> configMessages;

        /**
         * The first argument goes to configMessages and the second to message. Every constant
         * passes the empty list first and its default lines second.
         */
        MessageList(List<String> configMessages, List<String> message) {
            this.message = message;
            this.configMessages = configMessages;
        }

        /**
         * Returns the stored active list itself, not a copy, so changes a caller makes to it show
         * up in later sends.
         */
        public List<String> getMessage() {
            return configMessages;
        }

        /**
         * Returns the built-in lines. A list from Arrays.asList cannot grow or shrink, so add or
         * remove on it throws UnsupportedOperationException.
         */
        public List<String> getDefaultMessage() {
            return message;
        }

        /**
         * Same key-to-name conversion as Message.value, with the same exceptions for unknown names
         * and null.
         */
        public static MessageList value(String formatedName) {
            if(formatedName.contains("-")) {
                formatedName = formatedName.toUpperCase().replaceAll("-", "_");
            } else {
                formatedName = formatedName.toUpperCase();
            }
            return MessageList.valueOf(formatedName);
        }

        /**
         * Same conversion as Message.nameFormatted. None of these constant names contains a
         * hyphen, so value(x.nameFormatted()) returns x.
         */
        public String nameFormatted() {
            if(this.name().toLowerCase().contains("_")) {
                return this.name().toLowerCase().replace("_", "-");
            } else {
                return this.name().toLowerCase();
            }
        }

        /**
         * Stores the given list as is, without copying. From then on it is what getMessage returns
         * and what both sendMessage overloads send.
         */
        public void setMessage(List<String> message) {
            this.configMessages = message;
        }

        /**
         * Builds a new list from the active lines, replacing the literal token replace with id,
         * whose underscores become spaces. With replace "%id%" and id "DIAMOND_SWORD", a line
         * "Item: %id%" becomes "Item: DIAMOND SWORD". No key;value parsing or formatting happens
         * here, and an empty active list yields an empty result.
         */
        public List<String> getMessageReplaced(String replace, String id) {
            List<String> message = new ArrayList<>();
            // The lambda only reassigns its own parameter m, so the lines in configMessages are
            // left unchanged.
            configMessages.forEach(m -> {
                // "_" has no regex meaning, so replaceAll here replaces every underscore
                // literally.
                m = m.replace(replace, id.replaceAll("_", " "));
                message.add(m);
            });
            return message;
        }

        /**
         * Returns nothing for an empty active list. Otherwise each active line gets every pair
         * applied in argument order, and the results are collected in a new list, so the stored
         * lines are never changed.
         */
        public static void sendMessage(CommandSender player, MessageList messageList, String... replaces) {
            List<String> parsedMessage = new ArrayList<>();
            for(String s : messageList.getMessage()) {
                String message = s;
                for(String replace : replaces) {
                    // Same pair format as in Message: a ";" followed by non-empty text is
                    // required, or split[1] throws ArrayIndexOutOfBoundsException.
                    String[] split = replace.split(";");
                    // Unlike Message, the count is taken on the unmodified line s rather than on
                    // the pair. If the key occurs at least twice in the original line, replaceAll
                    // is used; otherwise literal replace is used. Earlier substitutions on the
                    // same line never affect which path is taken. A line "%x% and %x%" with
                    // "%x%;5" goes through replaceAll and becomes "5 and 5".
                    if(Message.containsMore(split[0], s)) {
                        message = message.replaceAll(split[0], split[1]);
                    } else {
                        message = message.replace(split[0], split[1]);
                    }
                }
                parsedMessage.add(message);
            }
            // The substituted lines go to the private list sender, which sends each one separately
            // in order.
            sendMessage(player, parsedMessage);
        }

        /**
         * Sends the active lines without substitutions, so any tokens in them reach the player as
         * written.
         */
        public static void sendMessage(CommandSender player, MessageList messageList) {
            sendMessage(player, messageList.getMessage());
        }

        /**
         * An offline Player gets nothing, and an empty list also ends the call. Otherwise each
         * line is formatted and sent as its own chat message in list order, with empty strings
         * producing blank lines.
         */
        private static void sendMessage(CommandSender player, List<String> messages) {
            if(player instanceof Player) {
                if(!((Player) player).isOnline()) return;
            }
            if(messages.isEmpty()) return;
            for(String s : messages) {
                player.sendMessage(ColorUtils.format(s));

            }
        }
    }
}
