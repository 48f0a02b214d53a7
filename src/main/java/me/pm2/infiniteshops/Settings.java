/*
 * Loads and holds the plugin's main configuration. It fills in and alphabetizes the feature
 * toggles, flattens every config entry into a map keyed by semicolon-joined paths, reads the sell
 * command names and click-action bindings, builds shop buttons, and maps custom items from
 * ItemsAdder, Nexo or Oraxen. load runs the features, config flattening, chat setup, info and
 * buttons steps in that order, while loadSettings, registerSell and loadCustomItems are called on
 * their own. registerSell reads fields that only loadSettings assigns, so loadSettings must run
 * first. Writes go through forceSet, which saves the config file at once, and typed lookups fall
 * back to fixed defaults instead of throwing.
 */
package me.pm2.infiniteshops;

import com.nexomc.nexo.api.NexoItems;

import dev.lone.itemsadder.api.CustomStack;
import dev.lone.itemsadder.api.ItemsAdder;

import io.th0rgal.oraxen.api.OraxenItems;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import me.pm2.infiniteshops.commands.SellAllCommand;
import me.pm2.infiniteshops.commands.SellCommand;
import me.pm2.infiniteshops.commands.SellGUICommand;
import me.pm2.infiniteshops.commands.sub.SellSubCommand;
import me.pm2.infiniteshops.interfaces.files.FileHandler;
import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.shops.enums.ButtonAction;
import me.pm2.infiniteshops.shops.enums.ClickAction;
import me.pm2.infiniteshops.shops.enums.GUIActions;
import me.pm2.infiniteshops.shops.enums.ItemType;
import me.pm2.infiniteshops.shops.gui.ShopButtons;
import me.pm2.infiniteshops.utils.ChatUtils;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.MaterialUtils;
import me.pm2.infiniteshops.utils.builder.Parser;
import me.pm2.infiniteshops.utils.feature.Features;
import me.pm2.infiniteshops.utils.managers.CommandUtils;
import me.pm2.infiniteshops.utils.managers.Utils;
import me.pm2.infiniteshops.utils.managers.VersionUtils;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.Nullable;

public class Settings {

    private final InfiniteShops instance;
    /**
     * Insertion-ordered map, handed out as-is by getInfoToLog.
     */
    private final HashMap<String, String> infoToLog = new LinkedHashMap<>();
    /**
     * Flattened copy of the config in insertion order, with dots in paths replaced by semicolons,
     * so "features.sell" is stored as "features;sell". Sections are stored as ConfigurationSection
     * objects next to their children, and each parent comes before its children.
     */
    private final HashMap<String, Object> configValues = new LinkedHashMap<>();
    private final List<ShopButtons> shopButtons;
    private final YamlConfiguration yml;
    /**
     * Click bindings per item type, read from the "actions" section by loadSettings. A type with
     * no key has no bindings, and getGuiActions then returns null for it.
     */
    private final Map<ItemType, List<ActionWrapper>> actions;
    /**
     * Maps an id with its namespace prefix stripped to the item stack. Entries with the same
     * stripped id overwrite each other, and the last one put wins.
     */
    private final Map<String, ItemStack> customItemsMapped;
    /**
     * Holds the sell_command_type value and is returned by getSellCommandType.
     */
    private String sellAllCommandType;
    private String sellCommand;
    private String sellAllCommand;
    private String sellGuiCommand;
    private int sellGuiSize;
    private String sellGuiTitle;
    private boolean perCategorySellPermissions;

    public Settings(InfiniteShops instance) {
        this.instance = instance;
        this.actions = new HashMap<>();
        this.shopButtons = new ArrayList<>();
        this.customItemsMapped = new HashMap<>();
        // The cast assumes the config handler returns a YamlConfiguration. This object is captured
        // once here, while forceSet and loadShopButtons fetch the config again from the handler on
        // each call.
        this.yml = (YamlConfiguration) instance.getFileHandlers().getConfigFile().get();
    }

    public void load() {
        ChatUtils.logWithoutError("");
        // Features come first so their section is written and their values are set before
        // loadConfigValues copies the whole file, including the features entries.
        loadFeatures();
        loadConfigValues(null);
        registerChatUtils();
        loadInfo();
        ChatUtils.logWithoutError("");
        ChatUtils.logWithoutError("");
        loadShopButtons();
    }

    private void loadFeatures() {
        final File file = instance.getFileHandlers().getConfigFile().getDataFile();

        // Sorting by enum name makes the defaults written and the enabled list logged follow
        // alphabetical order.
        List<Features> features = Arrays.stream(Features.values())
                .sorted(Comparator.comparing(Features::name))
                .collect(Collectors.toList());

        // If the features section is missing, every feature this edition allows is written with
        // its default value, and then read back like any other run.
        if (!yml.isSet("features")) {
            for (Features feature : features) {
                // Premium features are left out of the file in a non-premium edition.
                if (feature.isPremium() && !EditionManager.isPremium()) {
                    continue;
                }
                yml.set("features." + feature.nameFormated(), feature.getDefaultValue());
            }
            try {
                yml.save(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        // Adds any feature key missing from an existing section. For example, a feature newly
        // added to the enum gets its default value appended here.
        for (Features feature : features) {
            if (feature.isPremium() && !EditionManager.isPremium()) {
                continue;
            }
            if (!yml.isSet("features." + feature.nameFormated())) {
                yml.set("features." + feature.nameFormated(), feature.getDefaultValue());
            }
        }
        try {
            yml.save(file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Rewrite the feature entries in alphabetical order
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> values : yml.getConfigurationSection("features").getValues(false).entrySet()) {
            map.put(values.getKey(), values.getValue());
            yml.set("features." + values.getKey(), null);
        }
        var objStr = map.entrySet().stream().sorted(Map.Entry.comparingByKey(Comparator.naturalOrder()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                        (a, b) -> a, LinkedHashMap::new));

        objStr.forEach((s, v) -> yml.set("features." + s, v));
        try {
            yml.save(file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Names that getFromNameFormated rejects, either by throwing or by returning null, are
        // deleted from the file. A known feature gets its value as a string, so a YAML true
        // becomes "true".
        for (Map.Entry<String, Object> o : yml.getConfigurationSection("features").getValues(false).entrySet()) {
            Features feature;
            try {
                feature = Features.getFromNameFormated(o.getKey());
            } catch (IllegalArgumentException e) {
                yml.set("features." + o.getKey(), null);
                continue;
            }
            if (feature == null) {
                yml.set("features." + o.getKey(), null);
                continue;
            }
            feature.setConfigValue(o.getValue().toString());
        }
        try {
            yml.save(file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Only features whose value reads true are collected, and a header is logged only when at
        // least one is enabled.
        List<Features> enabled = new ArrayList<>();
        for (Features feature : features) {
            if (feature.getValue()) {
                enabled.add(feature);
            }
        }
        try {
            yml.save(file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (!enabled.isEmpty()) {
            ChatUtils.logWithoutError("&f&lEnabled features:");
            enabled.forEach(f -> ChatUtils.logWithoutError(" &f- &a" + f.name()));
        }
    }

    /**
     * A null path means the config root, and each recursive call passes the full dotted path of a
     * section. For example, nested actions, ITEM and LEFT keys yield the keys "actions",
     * "actions;ITEM" and "actions;ITEM;LEFT". Root keys contain no dots, so no replacement is
     * needed for them.
     */
    private void loadConfigValues(@Nullable String path) {
        if (path != null) {
            for (String key : Objects.requireNonNull(yml.getConfigurationSection(path)).getKeys(false)) {
                String p = path + "." + key;
                if (yml.get(p) instanceof ConfigurationSection) {
                    configValues.put(p.replaceAll("\\.", ";"), yml.get(p));
                    loadConfigValues(p);
                } else {
                    configValues.put(p.replaceAll("\\.", ";"), yml.get(p));
                }
            }
        } else {
            for (String key : yml.getValues(false).keySet()) {
                if (yml.get(key) instanceof ConfigurationSection) {
                    configValues.put(key, yml.get(key));
                    loadConfigValues(key);
                } else {
                    configValues.put(key, yml.get(key));
                }
            }
        }
    }

    /**
     * Removes the three command names currently held in the fields. It does nothing to a sell
     * sub-command registered under the shops command.
     */
    public void unregisterSell() {
        CommandUtils.unregisterCommand(getSellCommand());
        CommandUtils.unregisterCommand(sellAllCommand);
        CommandUtils.unregisterCommand(sellGuiCommand);
    }

    public void registerSell(InfiniteShops infiniteShops) {
        // COMMAND unregisters the name first so a re-registration after reload does not clash. An
        // invalid value is logged and written to the file as NONE, but the field keeps the old
        // value until loadSettings runs again.
        switch (getSellCommandType()) {
            case "COMMAND":
                CommandUtils.unregisterCommand(getSellCommand());
                CommandUtils.registerCommand(sellCommand, "", "",
                        Collections.emptyList(), new SellCommand(infiniteShops));
                break;
            case "SUB_COMMAND":
                infiniteShops.getShopsCommand().registerSubCommand(new SellSubCommand(infiniteShops));
                break;
            case "NONE":
                break;
            default:
                ChatUtils.logFailed("sell_command_type", "Invalid sell command type, valid values are: COMMAND, SUB_COMMAND or NONE, default value set to NONE");
                forceSet("sell_command_type", "NONE");
                break;
        }
        // The sell-all and sell-GUI commands are registered whatever the sell command type is.
        CommandUtils.unregisterCommand(sellAllCommand);
        CommandUtils.registerCommand(sellAllCommand, "Sell all items", "",
                Collections.emptyList(), new SellAllCommand(infiniteShops));
        CommandUtils.unregisterCommand(sellGuiCommand);
        CommandUtils.registerCommand(sellGuiCommand, "Open sell GUI", "",
                Collections.emptyList(), new SellGUICommand(infiniteShops));
    }

    /**
     * Only the three listed plugin names do anything, and any other name leaves the map unchanged.
     * Namespaced ids keep only the second segment after splitting on ":", so "pack:ruby" becomes
     * "ruby" and "a:b:c" becomes "b".
     */
    public void loadCustomItems(String plugin) {
        switch (plugin) {
            case "ItemsAdder":
                // Each ItemsAdder source runs only when Parser.has reports the named method on
                // that API class. The registry pass runs second, so its stacks replace those from
                // getAllItems under the same id.
                if (Parser.has(ItemsAdder.class, "getAllItems") && ItemsAdder.getAllItems() != null) {
                    ItemsAdder.getAllItems().forEach(customStack -> {
                        String id = customStack.getNamespacedID();
                        if (id == null) {
                            return;
                        }
                        customItemsMapped.put(id.contains(":") ? id.split(":")[1] : id, customStack.getItemStack());
                    });
                }
                if (Parser.has(CustomStack.class, "getNamespacedIdsInRegistry")) {
                    CustomStack.getNamespacedIdsInRegistry().forEach(customStackId -> {
                        CustomStack instance = CustomStack.getInstance(customStackId);
                        if (instance == null) {
                            return;
                        }
                        String id = instance.getNamespacedID();
                        if (id == null) {
                            return;
                        }
                        customItemsMapped.put(id.contains(":") ? id.split(":")[1] : id, instance.getItemStack());
                    });
                }
                break;
            case "Nexo":
                // Each Nexo builder is built into a new stack, and entries with a null id or
                // builder are skipped.
                NexoItems.entries().forEach((id, itemBuilder) -> {
                    if (id == null || itemBuilder == null) {
                        return;
                    }
                    customItemsMapped.put(id.contains(":") ? id.split(":")[1] : id, itemBuilder.build());
                });
                break;
            case "Oraxen":
                // For Oraxen the key comes from the builder's item name, not from a registry id.
                // Builders with no name are skipped.
                OraxenItems.itemStream().forEach(itemBuilder -> {
                    if (itemBuilder == null) {
                        return;
                    }
                    String name = itemBuilder.getItemName();
                    if (name == null) {
                        return;
                    }
                    customItemsMapped.put(name.contains(":") ? name.split(":")[1] : name, itemBuilder.build());
                });
                break;
        }
    }

    /**
     * Matches on material and custom model data, where -1 stands for none. Other meta is ignored
     * unless neither side has model data, in which case the stacks must be similar. It returns
     * the first match in HashMap order, so two mapped items with the same type and model data
     * give an unpredictable id.
     */
    @Nullable
    public String getItemId(ItemStack itemStack) {
        // Null, AIR and meta-less stacks never match anything.
        if (itemStack == null || itemStack.getType() == Material.AIR) {
            return null;
        }
        final Material inputType = itemStack.getType();
        final ItemMeta inputMeta = itemStack.getItemMeta();

        if (inputMeta == null) {
            return null;
        }

        // When custom model data is unsupported, both sides are -1. Then only a mapped item that
        // is similar to the input matches.
        final int inputModelData = Parser.hasCustomModelData() ? (inputMeta.hasCustomModelData() ? inputMeta.getCustomModelData() : -1) : -1;

        // Each call scans the whole map, so lookups grow linearly with the number of mapped items.
        for (var entry : customItemsMapped.entrySet()) {
            final ItemStack mapped = entry.getValue();
            if (mapped == null || mapped.getType() != inputType) {
                continue;
            }
            final ItemMeta mappedMeta = mapped.getItemMeta();
            if (mappedMeta == null) {
                continue;
            }

            final int mappedModelData = Parser.hasCustomModelData()
                    ? (mappedMeta.hasCustomModelData()
                    ? mappedMeta.getCustomModelData() : -1) : -1;

            // For example, an input with model data 1001 matches a mapped stack of the same
            // material with 1001 even if their names differ. When both sides are -1, isSimilar
            // must also hold.
            if (inputModelData == mappedModelData && (inputModelData != -1 || mapped.isSimilar(itemStack))) {
                return entry.getKey();
            }
        }
        return null;
    }

    public boolean isCustomItem(ItemStack itemStack) {
        return getItemId(itemStack) != null;
    }

    /**
     * Compares against the stripped id exactly, so the lookup is case-sensitive and a namespaced
     * form such as "pack:ruby" does not match.
     */
    public boolean isCustomItem(String item) {
        return customItemsMapped.containsKey(item);
    }

    @Nullable
    public ItemStack getCustomItem(String item) {
        // Returns the stored stack reference itself, so changing the returned stack also changes
        // the mapped template.
        return customItemsMapped.getOrDefault(item, null);
    }

    /**
     * Builds a new list of the mapped stacks in HashMap iteration order.
     */
    public List<ItemStack> getCustomItems() {
        List<ItemStack> items = new ArrayList<>();
        for (var v : customItemsMapped.entrySet()) {
            items.add(v.getValue());
        }
        return items;
    }

    /**
     * Returns true after logging when the path has no value, and false when a value is present.
     */
    public boolean getOrError(String path) {
        if (yml.get(path) == null) {
            ChatUtils.logFailLoad("config.yml", path,
                    "Please insert a valid value!");
            return true;
        }
        return false;
    }

    public String getSellCommandType() {
        return sellAllCommandType;
    }

    public String getSellCommand() {
        return sellCommand;
    }

    public String getSellAllCommand() {
        return sellAllCommand;
    }

    public String getSellGuiCommand() {
        return sellGuiCommand;
    }

    public int getSellGuiSize() {
        return sellGuiSize;
    }

    public String getSellGuiTitle() {
        return sellGuiTitle;
    }

    public boolean isPerCategorySellPermissions() {
        return perCategorySellPermissions;
    }

    public void loadSettings() {
        // Each missing key gets a default that is assigned to the field and also written to the
        // file through forceSet. For example, a config without sellgui_command uses "sellgui" and
        // gains sellgui_command: sellgui. Every write saves the file separately.
        final boolean isNull = (yml.get("sell_command_type") == null);
        sellAllCommandType = isNull ? "COMMAND" : yml.getString("sell_command_type");
        if (isNull) forceSet("sell_command_type", "COMMAND");

        final boolean isNullSelLCommand = (yml.get("sell_command") == null);
        sellCommand = isNullSelLCommand ? "sell" : yml.getString("sell_command");
        if (isNullSelLCommand) forceSet("sell_command", "sell");

        final boolean isNullSellAll = (yml.get("sellall_command") == null);
        sellAllCommand = isNullSellAll ? "sellall" : yml.getString("sellall_command");
        if (isNullSellAll) forceSet("sellall_command", "sellall");

        final boolean isNullSellGui = (yml.get("sellgui_command") == null);
        sellGuiCommand = isNullSellGui ? "sellgui" : yml.getString("sellgui_command");
        if (isNullSellGui) forceSet("sellgui_command", "sellgui");

        // getInt already falls back to 27. The separate null check is needed only to write that
        // default back to the file.
        sellGuiSize = yml.getInt("sellgui_size", 27);
        if (yml.get("sellgui_size") == null) {
            forceSet("sellgui_size", 27);
        }

        sellGuiTitle = yml.getString("sellgui_title", "&6Drop items to sell");
        if (yml.get("sellgui_title") == null) {
            forceSet("sellgui_title", "&6Drop items to sell");
        }

        perCategorySellPermissions = yml.getBoolean("per_category_sell_permissions", false);
        if (yml.get("per_category_sell_permissions") == null) {
            forceSet("per_category_sell_permissions", false);
        }

        // Without an actions section no bindings are loaded, and every getGuiActions call for a
        // non-OR/AND type returns null.
        if (yml.getConfigurationSection("actions") == null) {
            return;
        }

        yml.getConfigurationSection("actions").getKeys(false).forEach(k -> {
            final ItemType type;
            try {
                // valueOf needs the exact enum constant name. An invalid key is logged and only
                // that key is skipped.
                type = ItemType.valueOf(k);
            } catch (IllegalArgumentException e1) {
                ChatUtils.logFailLoad("config.yml", "actions." + k,
                        "Please specify a valid ItemType " + Arrays.toString(ItemType.values()));
                return;
            }
            if (yml.getConfigurationSection("actions." + k) == null) {
                ChatUtils.logFailLoad("config.yml", "actions." + k,
                        "Please define a valid configuration section");
                return;
            }

            yml.getConfigurationSection("actions." + k).getKeys(false).forEach(m -> {
                final ClickAction action;
                try {
                    action = ClickAction.valueOf(m);
                } catch (IllegalArgumentException e1) {
                    ChatUtils.logFailLoad("config.yml", "actions." + k + "." + m,
                            "Please specify a valid ClickAction " + Arrays.toString(ClickAction.values()));
                    return;
                }
                // Each click entry needs an "action" child that names a GUIActions constant.
                // Otherwise the entry is logged and skipped.
                if (yml.get("actions." + k + "." + m + ".action") == null) {
                    ChatUtils.logFailLoad("config.yml", "actions." + k + "." + m + ".action",
                            "Please specify a valid GUIAction " + Arrays.toString(GUIActions.values()));
                    return;
                }
                final GUIActions guiActions;
                try {
                    guiActions = GUIActions.valueOf(yml.getString("actions." + k + "." + m + ".action"));
                } catch (IllegalArgumentException e1) {
                    ChatUtils.logFailLoad("config.yml", "actions." + k + "." + m + ".action",
                            "Please specify a valid GUIAction " + Arrays.toString(GUIActions.values()));
                    return;
                }

                // The list for a type is created with its first binding and appended to for later
                // ones.
                if (actions.containsKey(type)) {
                    final List<ActionWrapper> wrapper = actions.get(type);
                    wrapper.add(new ActionWrapper(action, guiActions));
                } else {
                    final List<ActionWrapper> actionWrappers = new ArrayList<>();
                    actionWrappers.add(new ActionWrapper(action, guiActions));
                    actions.put(type, actionWrappers);
                }
            });
        });
    }

    /**
     * With OR or AND the lookup uses the ItemType constant of the same name and ignores the type
     * argument, so ItemType must define those names or valueOf throws. In a normal lookup, for
     * example, type X bound as LEFT to A and RIGHT to B with a RIGHT click returns B. The loops
     * keep the last matching wrapper, and null means no binding.
     */
    public GUIActions getGuiActions(ItemType type, ClickAction clickAction, @Nullable EcoType ecoType) {
        // In the non-OR/AND branch this check ensures the list fetched later for the type is not
        // null.
        if (!actions.containsKey(type) && ecoType != EcoType.OR && ecoType != EcoType.AND) {
            return null;
        }

        ActionWrapper actionWrapper;
        if (ecoType == EcoType.OR || ecoType == EcoType.AND) {
            final List<ActionWrapper> wrapper = actions.get(ItemType.valueOf(ecoType.toString()));
            if (wrapper == null) return null;
            actionWrapper = null;
            for (ActionWrapper w : wrapper) {
                if (w.clickAction.equals(clickAction)) {
                    actionWrapper = w;
                }
            }
            if (actionWrapper == null) return null;
            return actionWrapper.getGuiActions();
        }

        final List<ActionWrapper> wrapper = actions.get(type);
        actionWrapper = null;
        for (ActionWrapper w : wrapper) {
            if (w.clickAction.equals(clickAction)) {
                actionWrapper = w;
            }
        }
        if (actionWrapper == null) return null;
        return actionWrapper.getGuiActions();
    }

    /**
     * Pairs one click action with the GUI action it triggers. Both fields are final.
     */
    public static final class ActionWrapper {
        public final GUIActions guiActions;
        public final ClickAction clickAction;

        public ActionWrapper(ClickAction clickAction, GUIActions guiActions) {
            this.clickAction = clickAction;
            this.guiActions = guiActions;
        }

        public GUIActions getGuiActions() {
            return guiActions;
        }
    }

    public enum NPCClickAction {
        TELEPORT, DELETE
    }

    /**
     * Adds the server and plugin versions through Utils.addToInfoLog.
     */
    public void loadInfo() {
        Utils.addToInfoLog(instance, "Server version", VersionUtils.getServerVersion());
        Utils.addToInfoLog(instance, "Plugin version", instance.getDescription().getVersion());
    }

    /**
     * Converts the semicolons back to dots and sets each value on a fresh handler for config.yml,
     * then saves once. Because the map is in insertion order, each section is set before its
     * children.
     */
    public void writeSettingsValues() {
        FileHandler fu = new FileHandler(instance, "config.yml", true, true);

        for (String s : getConfigValues().keySet()) {
            fu.get().set(s.replaceAll(";", "."), getConfigValues().get(s));
        }
        fu.save();
    }

    /**
     * Returns the live map, so changes made by callers affect later lookups.
     */
    public Map<String, Object> getConfigValues() {
        return configValues;
    }

    /**
     * Both a missing value and one whose class is not assignable to the requested type return
     * returnValue's default. Since canBeNull is true, nothing is logged.
     */
    public Object getConfigValueWithNullType(String path, Class<?> type) {
        if (path.contains(".")) path = path.replaceAll("\\.", ";");

        if (configValues.get(path) == null) {
            return returnValue(path, type, null, true);
        }

        if (!type.isAssignableFrom(configValues.get(path).getClass())) {
            return returnValue(path, type, null, true);
        }

        return configValues.get(path);
    }

    @SuppressWarnings("unchecked")
    public <T> T getConfigValue(String path, Class<T> type) {
        // The replacement is literal, so "a.b" becomes "a;b". A missing value logs "Value is not
        // present!", and a wrong type logs the mismatch; both return the default. For example,
        // sellgui_size 27 requested as int.class returns 27, while "abc" returns 1. Types with no
        // default, such as Map.class, come back as null.
        path = path.replace(".", ";");
        Object value = configValues.get(path);

        if (value == null) {
            return (T) returnValue(path, type, null, false);
        }

        if (!isSameType(type, value)) {
            return (T) returnValue(path, type, "Value is not instance of " + type.getSimpleName() + "!", false);
        }

        return (T) value;
    }

    /**
     * Of the primitives, only boolean, int and double are accepted, and each must match its exact
     * wrapper class. A stored Integer 5 requested as double.class fails and yields 1.0, and
     * long.class always fails.
     */
    private boolean isSameType(Class<?> expected, Object value) {
        if (expected.isPrimitive()) {
            return (expected == boolean.class && value instanceof Boolean) ||
                    (expected == int.class && value instanceof Integer) ||
                    (expected == double.class && value instanceof Double);
        }
        return expected.isInstance(value);
    }

    /**
     * Logs only when canBeNull is false. The defaults are false, 1, 1.0, an immutable empty list,
     * an empty string, or null for any other type name.
     */
    public Object returnValue(String path, Class<?> type, @Nullable String message, boolean canBeNull) {
        if (!canBeNull) {
            ChatUtils.logFailed(path, message == null ? "Value is not present!" : message);
        }
        switch (type.getName()) {
            case "boolean", "java.lang.Boolean" -> {
                return false;
            }
            case "int", "java.lang.Integer" -> {
                return 1;
            }
            case "double", "java.lang.Double" -> {
                return 1.0;
            }
            case "java.util.List", "java.util.ArrayList", "java.util.Arrays" -> {
                return Collections.emptyList();
            }
            case "java.lang.String" -> {
                return "";
            }
            default -> {
                return null;
            }
        }
    }

    public Map<String, String> getInfoToLog() {
        return infoToLog;
    }

    /**
     * Passes whether PlaceholderAPI is loaded to the ChatUtils constructor. The created object
     * itself is not kept.
     */
    public void registerChatUtils() {
        new ChatUtils(Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null);
    }

    /**
     * The file is written first, and then the flattened map is updated to match.
     */
    public void setSettings(String path, Object value) {
        forceSet(path, value);

        if (path.contains(".")) path = path.replaceAll("\\.", ";");

        if (value == null) {
            // Remove the entry itself and every nested entry below it
            List<String> paths = new ArrayList<>();
            for (String values : new ArrayList<>(configValues.keySet())) {
                if (values.equals(path) || values.startsWith(path + ";")) {
                    paths.add(values);
                }
            }
            for (String s : paths) {
                configValues.remove(s);
            }
            return;
        }

        configValues.put(path, value);
    }

    /**
     * Fetches the handler's current config and saves to disk on every call.
     */
    private void forceSet(String path, Object value) {
        final YamlConfiguration yml = (YamlConfiguration) instance.getFileHandlers().getConfigFile().get();
        yml.set(path, value);
        instance.getFileHandlers().getConfigFile().save();
    }

    private void loadShopButtons() {
        YamlConfiguration yml = (YamlConfiguration) instance.getFileHandlers().getConfigFile().get();

        if (yml.get("buttons") == null) {
            return;
        }

        if (yml.getConfigurationSection("buttons") == null) {
            return;
        }

        // Buttons are read in config key order. A button missing display_item, name or slot is
        // logged and skipped, and so is one whose material or action does not resolve.
        yml.getConfigurationSection("buttons").getKeys(false).forEach(k -> {
            String path = "buttons." + k + ".";
            if (yml.get(path + "display_item") == null) {
                ChatUtils.logFailLoad("config.yml", path + "display_item", "Please insert a valid display_item value!");
                return;
            }
            if (yml.get(path + "name") == null) {
                ChatUtils.logFailLoad("config.yml", path + "name", "Please insert a valid name value!");
                return;
            }
            if (yml.get(path + "slot") == null) {
                ChatUtils.logFailLoad("config.yml", path + "slot", "Please insert a valid slot value!");
                return;
            }

            final String name = ColorUtils.format(yml.getString(path + "name"));
            final Material material;

            try {
                material = MaterialUtils.valueOf(path + "display_item", yml.getString(path + "display_item"));
            } catch (IllegalArgumentException e1) {
                ChatUtils.logFailLoad("config.yml", path + "display_item", "Please insert a valid display_item value!");
                return;
            }

            // The slot is passed as the raw config object without conversion.
            ShopButtons shopButton = new ShopButtons(k, material, yml.get(path + "slot"));

            shopButton.setDisplay_name(name);

            if (yml.get(path + "action") != null) {
                final ButtonAction buttonAction;

                try {
                    buttonAction = ButtonAction.valueOf(yml.getString(path + "action"));
                } catch (IllegalArgumentException e1) {
                    ChatUtils.logFailLoad("config.yml", path + "action", "&fPlease add a valid action " + Arrays.toString(ButtonAction.values()));
                    return;
                }
                shopButton.setButtonAction(buttonAction);
            }

            if (yml.get(path + "value") != null) {
                String value = yml.getString(path + "value");
                shopButton.setButtonActionValue(value);
            }

            // String.valueOf(null) gives "null", which parses as false.
            if (yml.get(path + "ignore_main") == null || Boolean.parseBoolean(String.valueOf(yml.get(path + "ignore_main")))) {
                shopButton.setIgnoreMain(Boolean.parseBoolean(String.valueOf(yml.get(path + "ignore_main"))));
            }

            // A section becomes a map from category name to its raw value. The string "ALL", in
            // any case, becomes "ALL", and any other string leaves the categories unset. Anything
            // else, such as an absent key, a list or a number, sets the categories to null and
            // forces ignore_main to false, overriding the step above.
            if (yml.get(path + "categories") instanceof ConfigurationSection) {
                Map<String, Object> categories = new HashMap<>();

                yml.getConfigurationSection(path + "categories").getKeys(false)
                        .forEach(shopCategory -> categories.put(shopCategory, yml.get(path + "categories." + shopCategory)));

                shopButton.setCategories(categories);
            } else if (yml.get(path + "categories") instanceof String) {
                String str = String.valueOf(yml.get(path + "categories"));
                if (str.equalsIgnoreCase("ALL")) {
                    shopButton.setCategories("ALL");
                }
            } else {
                shopButton.setCategories(null);
                shopButton.setIgnoreMain(false);
            }

            shopButtons.add(shopButton);

        });
    }

    /**
     * Returns the live list that loadShopButtons fills.
     */
    public List<ShopButtons> getShopButtons() {
        return shopButtons;
    }

}
