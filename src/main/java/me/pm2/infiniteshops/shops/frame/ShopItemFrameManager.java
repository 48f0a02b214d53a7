/*
 * Reads shop_item_frame.no_gui_actions from config.yml once at construction into a map from
 * ItemType to a list of click-and-action pairs. Bad item type or click names, missing or unknown
 * actions, and any action whose name contains OPEN are logged and skipped. getNoGUIGuiActions then
 * finds the action for an item type and click, switching to the OR or AND item type's list when
 * the currency type is OR or AND.
 */
package me.pm2.infiniteshops.shops.frame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Settings;
import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.shops.enums.ClickAction;
import me.pm2.infiniteshops.shops.enums.GUIActions;
import me.pm2.infiniteshops.shops.enums.ItemType;
import me.pm2.infiniteshops.utils.ChatUtils;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.Nullable;

public class ShopItemFrameManager {

    private final InfiniteShops infiniteShops;
    /**
     * Each list is created on the first valid entry for its item type, so types with no valid
     * entry have no key.
     */
    private final Map<ItemType, List<Settings.ActionWrapper>> noGUIActions;

    public ShopItemFrameManager(InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;
        noGUIActions = new HashMap<>();
        loadNoGUISettings();
    }

    /**
     * Expects item type keys, each holding click kind keys with an action. Example:
     * ITEM.LEFT.action set to SELL adds the pair LEFT, SELL to ITEM's list.
     */
    private void loadNoGUISettings(){
        YamlConfiguration yml = (YamlConfiguration) infiniteShops.getFileHandlers().getConfigFile().get();
        String path = "shop_item_frame.no_gui_actions";
        // A missing path or a plain value leaves the map empty.
        if (yml.get(path) == null || !(yml.get(path) instanceof ConfigurationSection)){
            return;
        }
        for (String key : Objects.requireNonNull(yml.getConfigurationSection(path)).getKeys(false)){
            String p = path + "." + key;
            ItemType type;
            try {
                type = ItemType.valueOf(key);
            } catch (IllegalArgumentException e){
                ChatUtils.logFailLoad("config.yml",p,"Please specify a valid ItemType " + Arrays.toString(ItemType.values()));
                continue;
            }
            // An item type holding a plain value instead of a section is skipped without a log.
            if (!(yml.get(p) instanceof ConfigurationSection))continue;
            for (String subKey : Objects.requireNonNull(yml.getConfigurationSection(p)).getKeys(false)){
                String subP = p + "." + subKey;
                ClickAction action;
                try {
                    action = ClickAction.valueOf(subKey);
                } catch (IllegalArgumentException e){
                    ChatUtils.logFailLoad("config.yml",subP,"Please specify a valid ClickAction " + Arrays.toString(ClickAction.values()));
                    continue;
                }
                if (yml.get(subP + ".action") == null){
                    ChatUtils.logFailLoad("config.yml",subP + ".action","Please specify a valid GUIAction " + Arrays.toString(GUIActions.values()));
                    continue;
                }
                GUIActions guiActions;
                try {
                    guiActions = GUIActions.valueOf(yml.getString(subP + ".action"));
                } catch (IllegalArgumentException e){
                    ChatUtils.logFailLoad("config.yml",subP + ".action","Please specify a valid GUIAction " + Arrays.toString(GUIActions.values()));
                    continue;
                }
                // Of the GUIActions constants, only OPEN_MULTIPLE_SELL and OPEN_MULTIPLE_BUY
                // contain OPEN, so those two are rejected.
                if (guiActions.toString().contains("OPEN")){
                    ChatUtils.logFailLoad("config.yml",subP + ".action","Invalid GUIActions, for noGUI, you can't choose an OPEN GUI Action!");
                    continue;
                }

                if (noGUIActions.containsKey(type)){
                    noGUIActions.get(type).add(new Settings.ActionWrapper(action,guiActions));
                } else {
                    List<Settings.ActionWrapper> actionWrappers= new ArrayList<>();
                    actionWrappers.add(new Settings.ActionWrapper(action,guiActions));
                    noGUIActions.put(type,actionWrappers);
                }
            }
        }
    }

    /**
     * Returns null when nothing matches, and ignores the type argument for OR and AND currencies.
     * Example: ITEM, LEFT and a null ecoType search ITEM's list and return the action stored for
     * LEFT.
     */
    public GUIActions getNoGUIGuiActions(ItemType type, ClickAction clickAction, @Nullable EcoType ecoType) {
        // For a null currency, or one other than OR and AND, a type without a list returns null
        // here, before the loop below dereferences it.
        if (!noGUIActions.containsKey(type) && ecoType != EcoType.OR && ecoType != EcoType.AND) return null;
        if (ecoType != EcoType.OR && ecoType != EcoType.AND){
            List<Settings.ActionWrapper> wrapper = noGUIActions.get(type);
            Settings.ActionWrapper actionWrapper = null;

            // The loop keeps the last match; click keys are unique within a type section, so at
            // most one matches.
            for (Settings.ActionWrapper w : wrapper){
                if (w.clickAction.equals(clickAction)){
                    actionWrapper = w;
                }
            }
            if (actionWrapper == null)return null;
            return actionWrapper.getGuiActions();
        }
        // OR / AND currencies use the actions configured under the matching item type
        List<Settings.ActionWrapper> wrapper = noGUIActions.get(ItemType.valueOf(ecoType.toString()));
        // The OR or AND item type may have no configured list, which returns null here.
        if (wrapper == null)return null;
        Settings.ActionWrapper actionWrapper = null;

        for (Settings.ActionWrapper w : wrapper){
            if (w.clickAction.equals(clickAction)){
                actionWrapper = w;
            }
        }
        if (actionWrapper == null)return null;
        return actionWrapper.getGuiActions();
    }

}
