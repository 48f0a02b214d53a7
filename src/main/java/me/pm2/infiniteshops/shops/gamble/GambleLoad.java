/*
 * Loads the gamble setup from the plugin's data folder when constructed and then serves it to the
 * rest of the plugin through lookups. The constructor first makes sure double_inventory.yml exists
 * and checks it, then fills items, placeholders, displays, animations, actions and shops from
 * gamble.yml and the gamble folders, in that order. After loading, the maps and lists act as
 * shared state: signs are tracked per player, shops are added and removed at runtime, and sign
 * text is cleared or rewritten from the gamble-format placeholder. Block states are read on the
 * server thread, and the caller waits for them when it runs off that thread.
 */
package me.pm2.infiniteshops.shops.gamble;

import com.google.common.primitives.Booleans;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import me.pm2.infiniteshops.EditionManager;
import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.shops.enums.ChannelType;
import me.pm2.infiniteshops.shops.enums.GambleShopType;
import me.pm2.infiniteshops.shops.gamble.mine.GambleMinesweeper;
import me.pm2.infiniteshops.shops.gamble.slot.GambleDouble;
import me.pm2.infiniteshops.shops.gamble.slot.GambleSlotMachine;
import me.pm2.infiniteshops.shops.sign.SignUtils;
import me.pm2.infiniteshops.utils.ChatUtils;
import me.pm2.infiniteshops.utils.builder.Parser;
import me.pm2.infiniteshops.utils.managers.LocationUtils;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Sign;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class GambleLoad {

    private final InfiniteShops infiniteShops;
    /**
     * Holds top-level placeholders under their own key and one level of nested ones as
     * "key;subkey", which is why every lookup turns dots into semicolons.
     */
    private final Map<String, Object> placeholders;
    private final YamlConfiguration config;
    /**
     * Holds one sign per player UUID, so adding a second sign for the same player replaces the
     * first.
     */
    private final Map<UUID, Sign> gambleSigns;
    private final List<GambleShop> gambleShops;
    /**
     * Keyed by the raw display section key; it is emptied entirely if any of the three default-
     * keys is missing.
     */
    private final Map<String, ItemStack> displays;
    /**
     * Gets no entry for RANDOM, and stays empty when the edition is not premium.
     */
    private final Map<GambleShopType, List<GambleShopAnimation>> gambleAnimations;
    private final Map<GambleShopType, String> gambleActions;
    private final YamlConfiguration doubleInventory;
    /**
     * True when GambleDouble could parse double_inventory.yml, meaning serialize returned a
     * non-null result.
     */
    private final boolean isValid;
    private final Map<String, ItemStack> items;
    /**
     * Starts as SIGN and keeps that value unless a valid send-to placeholder is loaded.
     */
    private ChannelType channelType;

    public GambleLoad(InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;
        this.placeholders = new HashMap<>();
        this.gambleSigns = new HashMap<>();
        this.gambleShops = new ArrayList<>();
        this.displays = new HashMap<>();
        this.gambleAnimations = new HashMap<>();
        // Casts the gamble file's configuration, so the file handler must supply a
        // YamlConfiguration or construction fails with a ClassCastException.
        this.config = (YamlConfiguration) InfiniteShops.getInstance().getFileHandlers().getGambleFile().get();
        this.channelType = ChannelType.SIGN;
        this.gambleActions = new HashMap<>();
        this.items = new HashMap<>();

        Path doubleInvPath = Paths.get(infiniteShops.getDataFolder().getAbsolutePath()).resolve("gamble");
        // On first run the bundled resource is written into the data folder root and then moved
        // into the gamble subfolder, where it is read from below.
        if (!Files.exists(doubleInvPath.resolve("double_inventory.yml"))) {
            infiniteShops.saveResource("double_inventory.yml", true);
            move("double_inventory.yml", doubleInvPath);
        }

        this.doubleInventory = YamlConfiguration.loadConfiguration(new File(doubleInvPath.resolve("double_inventory.yml").toString()));
        GambleDouble gambleDouble = new GambleDouble().serialize(doubleInventory);
        this.isValid = gambleDouble != null;

        // Shops load last, after every other lookup is filled, because each GambleShop is handed
        // this loader.
        loadItems();
        loadPlaceholders();
        loadDisplays();
        loadGambleAnimations();
        loadGambleActions();
        loadGambleShops();
    }

    public YamlConfiguration getDoubleInventory() {
        return doubleInventory;
    }
    public boolean isDoubleValid() {
        return isValid;
    }

    /**
     * Walks gamble/shops recursively and builds one GambleShop for each .yml file. A missing
     * folder yields no shops, and an IO failure is rethrown unchecked.
     */
    private void loadGambleShops() {
        Path shops = infiniteShops.getDataFolder().toPath().resolve("gamble").resolve("shops");
        if (!Files.exists(shops)) return;
        try (Stream<Path> paths = Files.walk(shops)) {
            paths.forEach(path -> {
                if (!path.toString().endsWith(".yml")) return;
                File file = path.toFile();
                // The shop id is the file name without ".yml", with the last three underscores turned
                // into ";", e.g. "world_10_64_-3.yml" becomes "world;10;64;-3".
                addGambleShop(new GambleShop(this, file.getName().replace(".yml", "").replaceAll("_(?=(?:[^_]*_){0,2}[^_]*$)", ";"), YamlConfiguration.loadConfiguration(file)));
            });
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void loadItems() {
        // A missing or non-section items entry leaves the map empty without logging anything.
        if (config.get("items") == null) return;
        if (!(config.get("items") instanceof ConfigurationSection)) return;
        for (String key : config.getConfigurationSection("items").getKeys(false)) {
            ItemStack item = Parser.serializeItem(config, "gamble/gamble.yml", "items." + key);
            items.put(key, item);
        }
    }

    @Nullable
    public ItemStack getItem(String identifier) {
        return items.getOrDefault(identifier, null);
    }

    /**
     * Maps each key of the gamble_action section to a shop type and keeps the string value stored
     * under it.
     */
    private void loadGambleActions() {
        if (config.get("gamble_action") == null) return;
        if (!(config.get("gamble_action") instanceof ConfigurationSection)) return;
        for (String key : config.getConfigurationSection("gamble_action").getKeys(false)) {
            GambleShopType gambleShopType;
            try {
                // valueOf is case-sensitive, so a key has to match an enum constant's name
                // exactly; any other key is logged and skipped.
                gambleShopType = GambleShopType.valueOf(key);
            } catch (IllegalArgumentException e) {
                ChatUtils.logFailLoad("gamble/gamble.yml", "gamble_action." + key, "Invalid GambleShopType found, please choose a valid value: " + Arrays.toString(GambleShopType.values()));
                continue;
            }
            gambleActions.put(gambleShopType, config.getString("gamble_action." + key));
        }
    }

    @Nullable
    public String getGambleAction(GambleShopType gambleShopType) {
        return gambleActions.getOrDefault(gambleShopType, null);
    }

    private void loadPlaceholders() {
        // Always stored, even when the key is absent, so hasPlaceholder("admin_description") is
        // true while its value may be null.
        placeholders.put("admin_description", config.get("admin_description"));
        if (config.get("placeholders") == null) return;
        if (!(config.get("placeholders") instanceof ConfigurationSection)) {
            ChatUtils.logFailLoad("gamble/gamble.yml", "placeholders", "Please add a valid configuration section called placeholders!");
            return;
        }
        for (String key : config.getConfigurationSection("placeholders").getKeys(false)) {
            // Only one level of nesting is flattened. For example, placeholders.a.b is stored as
            // "a;b", and a deeper section is stored as the section object itself.
            if (config.get("placeholders." + key) instanceof ConfigurationSection) {
                for (String subkey : config.getConfigurationSection("placeholders." + key).getKeys(false)) {
                    placeholders.put(key + ";" + subkey, config.get("placeholders." + key + "." + subkey));
                }
            } else {
                placeholders.put(key, config.get("placeholders." + key));
            }
        }

        try {
            // Reads the flattened send-to placeholder, defaulting to SIGN. An unknown name is
            // logged and falls back to SIGN. If there is no placeholders section, the early return
            // leaves the constructor's SIGN in place.
            channelType = ChannelType.valueOf(placeholders.getOrDefault("send-to", "SIGN").toString());
        } catch (IllegalArgumentException e) {
            ChatUtils.logFailLoad("signs.yml", "placeholders.send-to", "Please add a valid channel type! " + Arrays.toString(ChannelType.values()));
            channelType = ChannelType.SIGN;
        }
    }

    /**
     * Loads every key in the displays section as an item, but only keeps them if all three default
     * keys are present.
     */
    private void loadDisplays() {
        List<String> values = Arrays.asList("default-random","default-minesweeper","default-slot_machine");
        if (config.get("displays") == null || !(config.get("displays") instanceof ConfigurationSection)) {
            ChatUtils.logFailLoad("gamble/gamble.yml", "displays", "Please add a valid configuration section called displays with these values: " + values);
            return;
        }
        // Has one slot per required default key, filled in the order the keys are met, and is used
        // only to count how many were seen.
        boolean[] all = {false, false, false};
        int index = 0;
        for (String key : config.getConfigurationSection("displays").getKeys(false)) {
            if (values.contains(key)) {
                // Each required key found advances the index. For example, finding only
                // default-random and default-slot_machine gives {true, true, false}, so the
                // displays are cleared.
                all[index] = true;
                index++;
            }
            ItemStack itemStack = Parser.serializeItem(config, "gamble/gamble.yml", "displays." + key);
            displays.put(key, itemStack);
        }
        // If some values are false it means that there has been a missing default- value in the file, so we clear this hashmap
        if (Booleans.contains(all, false)) {
            ChatUtils.logFailLoad("gamble/gamble.yml", "displays", "Not all values found into displays section! " + values);
            displays.clear();
        }
    }

    /**
     * For each shop type except RANDOM, loads every .yml in gamble/animations/<type> and skips
     * files that parse to null. If none load, the defaults are written and the folder is walked
     * again.
     */
    private void loadGambleAnimations() {
        if (!EditionManager.isPremium() ) return;
        for (GambleShopType shopType : GambleShopType.values()) {
            if (shopType == GambleShopType.RANDOM) continue;
            List<GambleShopAnimation> gambleShopAnimations = new ArrayList<>();
            AtomicBoolean isEmpty = new AtomicBoolean(true);
            // The folder name is the lowercased enum name, for example SLOT_MACHINE becomes
            // slot_machine; the folder is created if it is missing.
            Path animationDir = infiniteShops.getDataFolder().toPath().resolve("gamble").resolve("animations").resolve(shopType.toString().toLowerCase());
            if (!Files.exists(animationDir)) {
                try {
                    Files.createDirectories(animationDir);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            try (Stream<Path> paths = Files.walk(animationDir)) {
                paths.forEach(animationFile -> {
                    if (!animationFile.toString().endsWith(".yml")) return;
                    GambleShopAnimation gambleShopAnimation = loadGambleShopAnimation(shopType, animationFile);
                    if (gambleShopAnimation == null) {
                        isEmpty.set(true);
                        return;
                    }
                    isEmpty.set(false);
                    gambleShopAnimations.add(gambleShopAnimation);
                });
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            // Defaults are copied in and the folder is walked again only when the first walk found
            // no valid animation, so the list is still empty then.
            if (gambleShopAnimations.isEmpty()) {
                copyDefaults(shopType, animationDir);
                try (Stream<Path> paths = Files.walk(animationDir)) {
                    paths.forEach(animationFile -> {
                        if (!animationFile.toString().endsWith(".yml")) return;
                        GambleShopAnimation gambleShopAnimation = loadGambleShopAnimation(shopType, animationFile);
                        if (gambleShopAnimation == null) {
                            return;
                        }
                        gambleShopAnimations.add(gambleShopAnimation);
                    });
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            // Stored even when empty, for example when the default files also fail to parse.
            gambleAnimations.put(shopType, gambleShopAnimations);
        }
    }

    /**
     * SLOT_MACHINE files are parsed as slot machines and every other type as minesweeper, so a new
     * type needs its own branch here.
     */
    private GambleShopAnimation loadGambleShopAnimation(GambleShopType shopType, Path path) {
        return shopType == GambleShopType.SLOT_MACHINE
                ? GambleSlotMachine.serializeGambleSlotMachine(YamlConfiguration.loadConfiguration(new File(path.toString())))
                : GambleMinesweeper.serializeGambleMinesweeper(YamlConfiguration.loadConfiguration(new File(path.toString())));
    }

    /**
     * Writes two bundled files for the type into the data folder root, overwriting them, then
     * moves them into the target folder. The writes must come before the moves because move reads
     * from the root. Types other than these two get nothing.
     */
    private void copyDefaults(GambleShopType shopType, Path toMove) {
        if (shopType == GambleShopType.SLOT_MACHINE) {
            infiniteShops.saveResource("slot_machine_1.yml", true);
            infiniteShops.saveResource("slot_machine_2.yml", true);
            move("slot_machine_1.yml", toMove);
            move("slot_machine_2.yml", toMove);
        } else if (shopType == GambleShopType.MINESWEEPER) {
            infiniteShops.saveResource("minesweeper_1.yml", true);
            infiniteShops.saveResource("minesweeper_2.yml", true);
            move("minesweeper_1.yml", toMove);
            move("minesweeper_2.yml", toMove);
        }
    }

    /**
     * Moves a file from the data folder root into folder p, creating p first and replacing any
     * file of the same name there. Failures are rethrown unchecked.
     */
    public static void move(String resourceName, Path p) {
        try {
            if (!Files.exists(p.resolve(resourceName).getParent()))
                Files.createDirectories(p.resolve(resourceName).getParent());
            Files.move(InfiniteShops.getInstance().getDataFolder().toPath().resolve(resourceName), p.resolve(resourceName), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public List<GambleShopAnimation> getGambleAnimations(GambleShopType gambleShopType) {
        return gambleAnimations.getOrDefault(gambleShopType, null);
    }

    @Nullable
    public Object getPlaceholder(String path) {
        // Converts dotted paths to the flattened form, for example "a.b" becomes "a;b", and
        // returns null for an absent key.
        if (path.contains(".")) path = path.replace(".", ";");
        return placeholders.getOrDefault(path, null);
    }

    public ItemStack getDisplay(GambleShopType shopType) {
        // Builds the key from the lowercased type, for example MINESWEEPER becomes
        // "default-minesweeper". Returns null when the displays were cleared.
        return displays.getOrDefault("default-" + shopType.toString().toLowerCase(), null);
    }
    public boolean compatibleTypes(String path, Class<?> type) {
        if (path.contains(".")) path = path.replace(".", ";");
        if (!hasPlaceholder(path)) return false;
        Object value = getPlaceholder(path);
        // A key that is present but holds null, such as a missing admin_description, still gives
        // false, because isInstance(null) is false.
        return type.isInstance(value);
    }

    public boolean hasPlaceholder(String path) {
        if (path.contains(".")) path = path.replace(".", ";");
        return placeholders.containsKey(path);
    }

    public boolean hasPermission(Player player) {
        return infiniteShops.getPermissions().checkPermission(player, "GAMBLE");
    }

    public void addGambleSign(Player player, Sign sign) {
        gambleSigns.put(player.getUniqueId(), sign);
    }

    public Map<UUID, Sign> getGambleSigns() {
        return gambleSigns;
    }

    public List<GambleShop> getGambleShops() {
        return gambleShops;
    }

    @Nullable
    public Sign getGambleSign(Player player) {
        return gambleSigns.getOrDefault(player.getUniqueId(), null);
    }

    /**
     * Matches the animation id ignoring case, skips animations with no id, and returns null when
     * nothing matches.
     */
    public GambleShopAnimation getGambleShopAnimation(GambleShopType shopType, String id) {
        List<GambleShopAnimation> gambleShopAnimations = gambleAnimations.get(shopType);
        if (gambleShopAnimations.isEmpty()) {
            return null;
        }
        for (GambleShopAnimation gambleShopAnimation : gambleShopAnimations) {
            if (gambleShopAnimation.getAnimationId() != null && gambleShopAnimation.getAnimationId().equalsIgnoreCase(id))
                return gambleShopAnimation;
        }
        return null;
    }

    public void removeGambleSign(Player player) {
        gambleSigns.remove(player.getUniqueId());
    }

    public ChannelType getChannel() {
        return channelType;
    }

    public void addGambleShop(GambleShop gambleShop) {
        gambleShops.add(gambleShop);
    }

    @Nullable
    public GambleShop getGambleShop(String gambleShop) {
        for (GambleShop gamble : gambleShops) {
            if (gamble.getId().equalsIgnoreCase(gambleShop)) return gamble;
        }
        return null;
    }

    /**
     * Does nothing for an unknown id. Otherwise it drops the id's global hologram if one is
     * registered, deletes the shop's file and then removes it from the list. The id is matched
     * ignoring case, so the object found is what gets removed.
     */
    public void removeGambleShop(String gambleShop) {
        if (getGambleShop(gambleShop) != null) {
            if (infiniteShops.getPlayerLookEntity().getGlobalPackets().containsKey(gambleShop)) {
                infiniteShops.getPlayerLookEntity().removeGlobalHologram(gambleShop);
            }
            Objects.requireNonNull(getGambleShop(gambleShop)).removeFile();
            gambleShops.remove(getGambleShop(gambleShop));
        }
    }

    /**
     * Blanks all four lines of the sign at the location parsed from the shop id. It returns early
     * if the id does not parse.
     */
    public void removeLines(String id) {
        Location location = LocationUtils.stringToLoc(id);
        if (location == null) return;
        Sign sign;

        // Block state has to be read on the server thread; off it, the call waits on a scheduled
        // task for the result, and an interruption or failure is rethrown unchecked.
        if (Bukkit.isPrimaryThread()) sign = (Sign) location.getBlock().getState();
        else {
            try {
                sign = (Sign) Bukkit.getScheduler().callSyncMethod(infiniteShops, () -> location.getBlock().getState()).get();
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
            }
        }
        SignUtils.setSignLines(sign.getBlock(), new String[]{"", "", "", ""});
        // The update is applied on the server thread, immediately or as a scheduled task.
        if (Bukkit.isPrimaryThread()) sign.update();
        else Bukkit.getScheduler().runTask(infiniteShops, () -> sign.update());
    }

    /**
     * Rewrites the sign from the gamble-format placeholder, filling in the shop's buy price and
     * reward type. It stops without changes if the id does not parse, no shop has that id, or the
     * format is absent or empty.
     */
    public void changeLines(String id) {
        Location location = LocationUtils.stringToLoc(id);
        if (location == null) return;
        Sign sign;
        if (Bukkit.isPrimaryThread()) sign = (Sign) location.getBlock().getState();
        else {
            try {
                sign = (Sign) Bukkit.getScheduler().callSyncMethod(infiniteShops, () -> location.getBlock().getState()).get();
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
            }
        }
        GambleShop gambleShop = getGambleShop(id);
        if (gambleShop == null) return;

        List<String> lines = new ArrayList<>();
        // The placeholder must hold a list; any other value makes the cast throw, and each entry
        // is turned into a string.
        if (hasPlaceholder("gamble-format"))
            ((List<?>) Objects.requireNonNull(getPlaceholder("gamble-format"))).forEach(line -> lines.add(String.valueOf(line)));
        if (lines.isEmpty()) return;
        for (int i = 0; i < lines.size(); i++) {
            String s = lines.get(i);
            // Each line gets both substitutions, so a format line can contain %price%,
            // %rewardType%, both or neither.
            s = s.replace("%price%", "" + gambleShop.getBuyPrice());
            s = s.replace("%rewardType%", gambleShop.getGambleShopAnimation().getAnimationEffect().toString());
            lines.set(i, s);
        }
        SignUtils.setSignLines(sign.getBlock(), lines.toArray(new String[0]));
    }
}
