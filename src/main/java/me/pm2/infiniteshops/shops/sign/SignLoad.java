package me.pm2.infiniteshops.shops.sign;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.shops.enums.ChannelType;
import me.pm2.infiniteshops.shops.enums.MultipleClickActions;
import me.pm2.infiniteshops.shops.enums.SignAction;
import me.pm2.infiniteshops.shops.enums.SignType;
import me.pm2.infiniteshops.utils.ChatUtils;
import me.pm2.infiniteshops.utils.managers.Eval;

import org.bukkit.Material;
import org.bukkit.block.Sign;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Parses signs.yml once, on construction. Invalid entries are logged and skipped, and do not stop
 * the rest from loading.
 */
public class SignLoad {


    // key = identifier
    private final Map<String, SignConfiguration> signs;

    // key1;key2
    private final Map<String, Object> placeholders;

    // key = offset name
    private final Map<String, Object> offsets;

    // key = SignType name
    private final Map<String, List<SignWrappedActions>> signActions;

    private final Map<UUID, Sign> confirmations;

    private final YamlConfiguration config;
    // configuration
    private ChannelType channel;
    private final boolean splitMaterialName;
    private final boolean displayMaterialAboveSign;
    private final boolean displayActionsToActionBar;
    private final boolean requireConfirmationOnBreak;
    private final String actionsBar;
    private final String disposalTitle;
    private final String freeTitle;
    /** Display name used for the item of a chest shop. */
    private final String chestShopDisplayItemName;
    /** Default cage item, GLASS if missing or invalid. */
    private final Material defaultCageItem;
    /** Whether the cage item should show as enchanted. */
    private final boolean cageEnchanted;

    public SignLoad() {
        this.signs = new HashMap<>();
        this.placeholders = new HashMap<>();
        this.offsets = new HashMap<>();
        this.signActions = new HashMap<>();
        this.confirmations = new ConcurrentHashMap<>();

        this.config = (YamlConfiguration) InfiniteShops.getInstance().getFileHandlers().getSignFile().get();
        this.channel = ChannelType.SIGN;

        // A flag is on only when its value, read as a string, equals "true" in any case. A missing
        // key or any other value leaves it off.
        this.splitMaterialName = config.get("split_materials_name") != null && Objects.requireNonNull(config.getString("split_materials_name")).equalsIgnoreCase("true");
        this.displayMaterialAboveSign = config.get("display_material_above_sign") != null && Objects.requireNonNull(config.getString("display_material_above_sign")).equalsIgnoreCase("true");
        this.displayActionsToActionBar = config.get("display_actions_to_action_bar") != null && Objects.requireNonNull(config.getString("display_actions_to_action_bar")).equalsIgnoreCase("true");
        this.actionsBar = config.get("actions_bar") != null ? config.getString("actions_bar") : "";
        this.requireConfirmationOnBreak = config.get("require_confirmation_on_break") != null && Objects.requireNonNull(config.getString("require_confirmation_on_break")).equalsIgnoreCase("true");
        this.disposalTitle = config.get("disposal_title") != null ? config.getString("disposal_title") : "";
        this.freeTitle = config.get("free_title") != null ? config.getString("free_title") : "";
        this.chestShopDisplayItemName = config.get("chest_shop_display_name") != null ? config.getString("chest_shop_display_name") : "";
        Material cageItem = Material.GLASS;
        if (config.get("default_cage_item") != null) {
            cageItem = Material.matchMaterial(Objects.requireNonNull(config.getString("default_cage_item")).toUpperCase());
            if (cageItem == null) {
                cageItem = Material.GLASS;
                ChatUtils.logFailLoad("signs.yml", "default_cage_item", "Please set a valid cageItem!");
            }
        }
        // This key is read unguarded. The get() check before it only makes sure a value is
        // present.
        this.cageEnchanted = config.get("enchanted") != null && config.getString("enchanted").equalsIgnoreCase("true");
        this.defaultCageItem = cageItem;

        // Placeholders must load before anything reads getChannel(), because the channel comes
        // from their "send-to" key. Offsets need displayMaterialAboveSign, which is already set by
        // this point.
        loadSigns();
        loadPlaceholders();
        loadSignActions();
        loadOffsets();
    }

    /**
     * This method loads the signs section
     * of signs.yml and checks for errors
     */
    private void loadSigns() {
        // check if signs exists
        if (config.get("signs") == null) return;
        // make sure signs is configuration section
        if (!(config.get("signs") instanceof ConfigurationSection)) {
            ChatUtils.logFailLoad("signs.yml", "signs", "Please make signs as a valid ConfigurationSection");
            return;
        }
        for (String key : config.getConfigurationSection("signs").getKeys(false)) {
            // check if sign exists
            if (config.get("signs." + key) == null) continue;
            // check if sign is configuration section and return error if not
            if (!(config.get("signs." + key) instanceof ConfigurationSection)) {
                ChatUtils.logFailLoad("signs.yml", "signs." + key, "Please make " + key + " as a valid ConfigurationSection");
                continue;
            }
            // set path
            String path = "signs." + key + ".";
            // check if path + identifier exists
            if (!getOrError(path + "identifier", "Please add a valid identifier to be parsed as first line!", null))
                continue;
            // check if path + lines exists and List<String>
            if (!getOrError(path + "lines", "Please add a valid lines to be parsed on the sign", List.class))
                continue;
            // check if path + lines_after_processing exits and List<String>
            if (!getOrError(path + "lines_after_processing", "Please add a valid processed lines to be parsed when sign is closed!", List.class))
                continue;
            // check if sign type exists
            if (!getOrError(path + "sign_type", "Please add a valid sign_type!", null)) continue;

            SignType signType;
            try {
                // valueOf is case-sensitive, so sign_type has to match the enum constant exactly.
                signType = SignType.valueOf(config.getString(path + "sign_type"));
            } catch (IllegalArgumentException e) {
                ChatUtils.logFailLoad("signs.yml", path + "sign_type", "Please add a valid sign_type! " + Arrays.toString(SignType.values()));
                continue;
            }

            // check if lines has all key words the sign type need
            if (!checkLines(path + "lines", signType)) continue;


            // fetch data from config
            String identifier = config.getString(path + "identifier");
            List<String> lines = config.getStringList(path + "lines");
            List<String> processedLines = config.getStringList(path + "lines_after_processing");
            // add to signs map
            SignConfiguration signConfiguration = new SignConfiguration(identifier);
            signConfiguration.setSignLines(lines);
            signConfiguration.setProcessedSignLines(processedLines);
            signConfiguration.setSignType(signType);
            signConfiguration.setPermission(config.get(path + "permission") != null
                    ? config.getString(path + "permission") : null);
            signConfiguration.setChestShopLines(config.get(path + "chest_shop_lines") != null
                    ? config.getStringList(path + "chest_shop_lines") : null);
            // A later entry with the same identifier replaces the earlier one.
            addSign(identifier, signConfiguration);
        }
    }

    /**
     * Load and check if parsedSignLines
     * has all key words
     *
     * @param path a string containing path to fetch on file
     * @return true if everything is fine and false if we missed a key word
     */
    private boolean checkLines(String path, SignType signType) {
        // A concurrent queue is used because the removals below happen while the queue is being
        // iterated. A plain list would throw ConcurrentModificationException.
        Queue<String> values = new ConcurrentLinkedQueue<>();
        switch (signType) {

            case ADMIN_SHOP: {
                values.addAll(Arrays.asList("%material%", "%sellPrice%", "%buyPrice%", "%ecoType%"));
                break;
            }
            case ADMIN_SELL: {
                values.addAll(Arrays.asList("%material%", "%sellPrice%", "%ecoType%"));
                break;
            }
            case ADMIN_BUY: {
                values.addAll(Arrays.asList("%material%", "%buyPrice%", "%ecoType%"));
                break;
            }
            case ENCHANT: {
                values.addAll(Arrays.asList("%enchantment%", "%level%"));
                break;
            }
            case COMMAND: {
                values.addAll(Arrays.asList("%executor%", "%display_line%"));
                break;
            }
            case FREE: {
                values.add("%material%");
                break;
            }
            case PLAYER_SHOP: {
                values.addAll(Arrays.asList("%sellPrice%", "%buyPrice%", "%ecoType%"));
                break;
            }
            case PLAYER_SELL: {
                values.addAll(Arrays.asList("%sellPrice%", "%ecoType%"));
                break;
            }
            case PLAYER_BUY: {
                values.addAll(Arrays.asList("%buyPrice%", "%ecoType%"));
                break;
            }
        }

        // remove each key word found in the lines; on FREE signs a %item% line counts as %material%
        List<String> signLines = config.getStringList(path);
        signLines.forEach(s -> {
            values.forEach(v -> {
                // On FREE signs, a line that is exactly "%item%" counts as %material%. Any other
                // line must contain the key word as written, since contains() is case-sensitive.
                if (v.equalsIgnoreCase("%material%") && s.equalsIgnoreCase("%item%") && signType == SignType.FREE) {
                    values.remove(v);
                }
                if (s.contains(v)) values.remove(v);
            });
        });
        if (values.isEmpty()) return true;
        ChatUtils.logFailLoad("signs.yml", path, "Please add the following missing criteria: " + values);
        return false;
    }

    /**
     * This method loads the placeholders
     * section of signs.yml
     */
    private void loadPlaceholders() {
        // check if placeholders exists
        if (config.get("placeholders") == null) return;
        // check if placeholders is type of ConfigurationSection
        if (!(config.get("placeholders") instanceof ConfigurationSection)) {
            ChatUtils.logFailLoad("signs.yml", "placeholders", "Please add a valid configuration section called placeholders!");
            return;
        }
        // start looping values
        for (String key : config.getConfigurationSection("placeholders").getKeys(false)) {
            // check if current object is configurationSection
            if (config.get("placeholders." + key) instanceof ConfigurationSection) {
                // if true loop subkeys and add each of them to the map
                for (String subkey : config.getConfigurationSection("placeholders." + key).getKeys(false)) {
                    // Only one level of nesting is flattened. A deeper section is stored whole, as
                    // the value of its "key;subkey" entry.
                    placeholders.put(key + ";" + subkey, config.get("placeholders." + key + "." + subkey));
                }
            } else {
                placeholders.put(key, config.get("placeholders." + key));
            }
        }

        // Loading the targeted channel for sending data
        try {
            // Any value is turned into a string and must match a ChannelType name exactly. An
            // invalid value falls back to SIGN.
            channel = ChannelType.valueOf(placeholders.getOrDefault("send-to", "SIGN").toString());
        } catch (IllegalArgumentException e) {
            ChatUtils.logFailLoad("signs.yml", "placeholders.send-to", "Please add a valid channel type! " + Arrays.toString(ChannelType.values()));
            channel = ChannelType.SIGN;
        }
    }

    /**
     * This method loops each sign type
     * and checks if it has the correct
     * actions
     */
    private void loadSignActions() {
        // check if actions exists
        if (config.get("actions") == null) return;
        // check if actions is type of configuration section
        if (!(config.get("actions") instanceof ConfigurationSection)) {
            ChatUtils.logFailLoad("signs.yml", "actions", "Please add a valid configuration section called actions");
            return;
        }
        // start looping configuration section
        for (String key : config.getConfigurationSection("actions").getKeys(false)) {
            // key should be a SignType for configuration parsing
            try {
                // Keys are checked against SignType, but they are stored by name, which is the
                // same name getSignWrappedActions looks up.
                SignType.valueOf(key);
            } catch (IllegalArgumentException e) {
                ChatUtils.logFailLoad("signs.yml", "actions." + key, "Please add a valid SignType! " + Arrays.toString(SignType.values()));
                continue;
            }
            // checks if it's a valid ConfigurationSection
            if (!(config.get("actions." + key) instanceof ConfigurationSection)) {
                ChatUtils.logFailLoad("signs.yml", "actions." + key, "Please add a valid configuration section with " + key + " name!");
                continue;
            }
            // now start looping each action of key SignType
            for (String subKey : config.getConfigurationSection("actions." + key).getKeys(false)) {
                // try to convert it to a MultipleClickActions value
                MultipleClickActions signClickAction;
                try {
                    signClickAction = MultipleClickActions.valueOf(subKey);
                } catch (IllegalArgumentException e) {
                    ChatUtils.logFailLoad("signs.yml", "actions." + key + "." + subKey, "Please add a valid SignClickAction! " + Arrays.toString(MultipleClickActions.values()));
                    continue;
                }
                // checks if it's a valid ConfigurationSection
                if (!(config.get("actions." + key + "." + subKey) instanceof ConfigurationSection)) {
                    ChatUtils.logFailLoad("signs.yml", "actions." + key + "." + subKey, "Please add a valid configuration section with " + subKey + " name!");
                    continue;
                }
                // check for action section, each sign should have valid action.
                // description is optional
                String path = "actions." + key + "." + subKey + ".";
                // checks for action existences
                if (config.get(path + "action") == null) {
                    ChatUtils.logFailLoad("signs.yml", path + "action", "Please add a valid SignAction! " + Arrays.toString(SignAction.values()));
                    continue;
                }
                // check if current sign action has a valid name
                SignAction signAction;
                try {
                    signAction = SignAction.valueOf(config.getString(path + "action"));
                } catch (IllegalArgumentException e) {
                    ChatUtils.logFailLoad("signs.yml", path + "action", "Please add a valid SignAction! " + Arrays.toString(SignAction.values()));
                    continue;
                }
                // description is optional
                @Nullable String description = config.get(path + "description") != null ? config.getString(path + "description") : null;
                // identifier is optional
                @Nullable String identifier = config.getString(path + "identifier") != null ? config.getString(path + "identifier") : null;

                // Actions are added in config order under the type name, so one type can have
                // several click actions.
                if (signActions.get(key) == null) {
                    List<SignWrappedActions> signWrappedActions = new ArrayList<>();
                    signWrappedActions.add(new SignWrappedActions(signClickAction, signAction, identifier, description));
                    signActions.put(key, signWrappedActions);
                } else {
                    signActions.get(key).add(new SignWrappedActions(signClickAction, signAction, identifier, description));
                }

            }
        }
    }

    /**
     * This method loads offset of sign
     * if displayMaterialAboveSign is
     * enabled
     */
    private void loadOffsets() {
        // check if offset_item exist
        if (config.get("offset_item") == null) return;
        // make sure we need to parse this thing or not
        if (!displayMaterialAboveSign) return;
        // make sure offsets is a configuration section
        if (!(config.get("offset_item") instanceof ConfigurationSection)) {
            ChatUtils.logFailLoad("signs.yml", "offset_item", "Please add a valid ConfigurationSection!");
            return;
        }
        // add keys to the map
        for (String key : config.getConfigurationSection("offset_item").getKeys(false)) {
            offsets.put(key, config.get("offset_item." + key));
        }
    }


    /**
     * This method search the given path
     * and returns an error if path is
     * not valid
     *
     * @param path          a string containing path to fetch
     * @param error         an error message if path not found
     * @param instanceClass the class the value must be an instance of, or null to skip the check
     * @return true if all good and path found or false otherwise
     */
    private boolean getOrError(String path, String error, @Nullable Class<?> instanceClass) {
        // Passing null for instanceClass only checks that the path exists. A List check does not
        // look at the element types.
        if (config.get(path) == null) {
            ChatUtils.logFailLoad("signs.yml", path, error);
            return false;
        } else if (instanceClass != null) {
            // Get the current value and check if it is an instance of the provided class
            Object value = config.get(path);
            if (!instanceClass.isInstance(value)) {
                ChatUtils.logFailLoad("signs.yml", path, "Please add a valid object to be instance of " + instanceClass.getName());
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Add a confirmation sign to break it
     *
     * @param player who is breaking a sign
     * @param sign   to be broken
     */
    public void addConfirm(Player player, Sign sign) {
        // Each player holds at most one pending confirmation. A newer sign replaces the older one.
        confirmations.put(player.getUniqueId(), sign);
    }

    public void removeConfirm(Player player) {
        confirmations.remove(player.getUniqueId());
    }

    /**
     * Checks if player has the required confirmation
     * to remove the sign
     *
     * @param player to check
     * @return the sign that need confirmation or null if none
     */
    public @Nullable Sign hasConfirmation(Player player) {
        return confirmations.getOrDefault(player.getUniqueId(), null);
    }

    public void addSign(String identifier, SignConfiguration signConfiguration) {
        signs.put(identifier, signConfiguration);
    }

    public Map<String, SignConfiguration> getSigns() {
        return signs;
    }

    /**
     * Fetch the offset of current item
     *
     * @param offset key to fetch
     * @return key offset
     */
    public double getOffset(final String offset) {
        // A missing key gives 0.0. The value is converted to text and parsed, so both numbers and
        // numeric strings are accepted.
        return (Double) Eval.scanNumber(String.valueOf(offsets.getOrDefault(offset, "0.0")), "double", true)[0];
    }

    public @Nullable Object getPlaceholder(String path) {
        if (path.contains(".")) {
            path = path.replace(".", ";");
        }
        return placeholders.getOrDefault(path, null);
    }

    public ChannelType getChannel() {
        return channel;
    }

    public boolean splitMaterialName() {
        return splitMaterialName;
    }

    public boolean displayMaterialAboveSign() {
        return displayMaterialAboveSign;
    }

    public boolean displayActionsToActionBar() {
        return displayActionsToActionBar;
    }

    public String getActionsBar() {
        return actionsBar;
    }

    public String getDisposalTitle() {
        return disposalTitle;
    }

    public String getFreeTitle() {
        return freeTitle;
    }

    public boolean requireConfirmationOnBreak() {
        return requireConfirmationOnBreak;
    }

    /** Display name used for the item of a chest shop. */
    public String getChestShopDisplayItemName() {
        return chestShopDisplayItemName;
    }

    /** Default cage item. */
    public Material getDefaultCageItem() {
        return defaultCageItem;
    }

    /** Whether the cage item shows as enchanted. */
    public boolean isCageEnchanted() {
        return cageEnchanted;
    }


    /**
     * Gives null, not an empty list, when no actions are configured for the type.
     */
    public @Nullable List<SignWrappedActions> getSignWrappedActions(SignType signType) {
        return signActions.getOrDefault(signType.toString(), null);
    }

    /**
     * This class is used to call action
     * when sign is clicked
     */
    public static class SignWrappedActions {
        public MultipleClickActions signClickAction;
        public SignAction signAction;
        @Nullable
        public String identifier;
        @Nullable
        public String description;

        public SignWrappedActions(MultipleClickActions signClickAction, SignAction signAction, @Nullable String identifier, @Nullable String description) {
            this.signClickAction = signClickAction;
            this.signAction = signAction;
            this.identifier = identifier;
            this.description = description;
        }

        public MultipleClickActions signClickAction() {
            return signClickAction;
        }

        public SignAction signAction() {
            return signAction;
        }

        public @Nullable String identifier() {
            return identifier;
        }

        public @Nullable String description() {
            return description;
        }
    }
}
