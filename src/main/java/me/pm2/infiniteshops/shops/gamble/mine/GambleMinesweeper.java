/*
 * Builds a minesweeper gamble shop definition from a YAML configuration and then serves its
 * settings to the game. serializeGambleMinesweeper reads each key in turn, replaces bad values
 * with defaults, logs each problem through ChatUtils.logFailLoad, and fills the object through its
 * setters and add methods. The three slot maps load in a fixed nesting: inventory, then game_map,
 * then buttons. The object is returned only when all three sections exist and each map ends up
 * non-empty; every other path returns null. Bomb and prize counts are stored as text ranges, and
 * parseRange draws a fresh random count on every getter call.
 */
package me.pm2.infiniteshops.shops.gamble.mine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import me.pm2.infiniteshops.shops.enums.GambleButtonAction;
import me.pm2.infiniteshops.shops.enums.GambleShopType;
import me.pm2.infiniteshops.shops.gamble.GambleButton;
import me.pm2.infiniteshops.shops.gamble.GambleShopAnimation;
import me.pm2.infiniteshops.utils.ChatUtils;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.SoundUtils;
import me.pm2.infiniteshops.utils.builder.Parser;

import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GambleMinesweeper extends GambleShopAnimation {

    private final @NotNull String id;
    private final GambleShopType gambleShopType;
    private int size;
    private String inventoryName;
    /**
     * Slot number to button for the base layout, filled from the inventory section; one
     * GambleButton instance is stored under every slot listed for the same key.
     */
    private final Map<Integer, GambleButton> defaultInventory;
    /**
     * Slot number to button from the buttons section; entries whose button_action is not a valid
     * constant never reach this map during loading.
     */
    private final Map<Integer, GambleButton> buttons;
    private final Map<Integer, ItemStack> gameMap;
    /**
     * Kept as text, either one number such as 4 or a range such as 2-7, and turned into a count by
     * parseRange on each read.
     */
    private String bombAmount;
    private String prizeAmount;
    private ItemStack bomb;
    /**
     * Both sounds use the form NAME;VOLUME;PITCH with whole-number volume and pitch. Each is null
     * when absent or rejected at load.
     */
    private @Nullable String sound;
    private @Nullable String tntSound;

    /**
     * The loader overwrites the size, name, bomb and prize defaults set here. The three maps start
     * empty and are filled only through the add methods.
     */
    public GambleMinesweeper(@NotNull String id, GambleShopType animationEnum) {
        super(id, animationEnum);
        this.id = id;
        this.size = 6;
        this.inventoryName = id;
        bombAmount = "2-7";
        prizeAmount = "1-5";
        this.gambleShopType = animationEnum;
        defaultInventory = new HashMap<>();
        buttons = new HashMap<>();
        gameMap = new HashMap<>();
    }

    /**
     * Returns null when a required section is missing or yields no usable entries, so callers must
     * check the result before use.
     */
    public static GambleMinesweeper serializeGambleMinesweeper(YamlConfiguration yml) {
        // A missing id falls back to a random UUID string, so such a shop gets a different id on
        // each load.
        final @NotNull String id = (yml.get("id") != null) ? Objects.requireNonNull(yml.getString("id")) : UUID.randomUUID().toString();
        GambleShopType gambleShopType;
        try {
            gambleShopType =
                    GambleShopType.valueOf((yml.get("animation_type") != null) ? yml.getString("animation_type") : "MINESWEEPER");
        } catch (IllegalArgumentException e) {
            gambleShopType = GambleShopType.MINESWEEPER;
            ChatUtils.logFailLoad(id, "animation_type", "Invalid animation type found, please change to MINESWEEPER or create a new animation in dedicated folder!");
        }

        // A valid enum name other than MINESWEEPER passes valueOf but is forced back here, so the
        // stored type is MINESWEEPER on every path.
        if(gambleShopType != GambleShopType.MINESWEEPER) {
            gambleShopType = GambleShopType.MINESWEEPER;
            ChatUtils.logFailLoad(id, "animation_type", "Invalid animation type found, please change to MINESWEEPER or create a new animation in dedicated folder!");
        }

        final GambleMinesweeper gambleMinesweeper = new GambleMinesweeper(id, gambleShopType);

        int size;
        try {
            // Non-numeric text falls to 6 in the catch, and a number outside 1 to 6 is reset to 6
            // below; for example, 0 and 9 both load as 6.
            size = Integer.parseInt((yml.get("size") != null) ? Objects.requireNonNull(yml.getString("size")) : "6");
        } catch (NumberFormatException e) {
            size = 6;
            ChatUtils.logFailLoad(id, "size", "Invalid size found, please choose a value between 1-6! Size set to 6!");
        }
        if(size > 6 || size < 1) {
            size = 6;
            ChatUtils.logFailLoad(id, "size", "Invalid size found, please choose a value between 1-6! Size set to 6!");
        }
        gambleMinesweeper.setSize(size);

        @Nullable String sound = (yml.get("sound") != null) ? yml.getString("sound") : null;
        @Nullable String tntSound = (yml.get("tnt_sound") != null) ? yml.getString("tnt_sound") : null;
        // Each failed check only sets the local value to null, so a rejected sound is stored as
        // null and never played.
        if(sound != null) {
            if(sound.contains(";")) {
                String[] split = sound.split(";");
                // Fewer than three parts, as in NAME;1, is rejected; parts after the pitch are
                // ignored.
                if(split.length <= 2) {
                    sound = null;
                    ChatUtils.logFailLoad(id, "sound", "Invalid sound format, please add SOUND;VOLUME;PITCH");
                } else {
                    Sound soundValue = null;
                    try {
                        // getSoundValue lowercases the name and turns its first and last
                        // underscores into dots before the lookup. Both a thrown
                        // IllegalArgumentException and a null result reject the sound.
                        soundValue = getSoundValue(split[0]);
                    } catch (IllegalArgumentException e) {
                        sound = null;
                        ChatUtils.logFailLoad(id, "sound", "Invalid sound found, please insert a valid value!");
                    }

                    if(soundValue == null) {
                        sound = null;
                        ChatUtils.logFailLoad(id, "sound", "Invalid sound found, please insert a valid value!");
                    }

                    // Volume and pitch must parse as whole numbers because
                    // GambleMinesweeperPlayer.playSound reads them with Integer.parseInt; a value
                    // such as 0.5 rejects the whole sound.
                    try {
                        Integer.parseInt(split[1]);
                        Integer.parseInt(split[2]);
                    } catch (NumberFormatException e) {
                        sound = null;
                        ChatUtils.logFailLoad(id, "sound", "Invalid pitch or volume found!");
                    }
                }
            } else {
                sound = null;
                ChatUtils.logFailLoad(id, "sound", "Invalid sound format, please add SOUND;VOLUME;PITCH!");
            }
        }
        gambleMinesweeper.setSound(sound, "sound");

        // Same checks as for the main sound, applied to tnt_sound and stored under the tnt type.
        if(tntSound != null) {
            if(tntSound.contains(";")) {
                String[] split = tntSound.split(";");
                if(split.length <= 2) {
                    tntSound = null;
                    ChatUtils.logFailLoad(id, "sound", "Invalid sound format, please add SOUND;VOLUME;PITCH");
                } else {
                    Sound soundValue = null;
                    try {
                        soundValue = getSoundValue(split[0]);
                    } catch (IllegalArgumentException e) {
                        tntSound = null;
                        ChatUtils.logFailLoad(id, "sound", "Invalid sound found, please insert a valid value!");
                    }

                    if(soundValue == null) {
                        tntSound = null;
                        ChatUtils.logFailLoad(id, "sound", "Invalid sound found, please insert a valid value!");
                    }

                    try {
                        Integer.parseInt(split[1]);
                        Integer.parseInt(split[2]);
                    } catch (NumberFormatException e) {
                        tntSound = null;
                        ChatUtils.logFailLoad(id, "sound", "Invalid pitch or volume found!");
                    }
                }
            } else {
                tntSound = null;
                ChatUtils.logFailLoad(id, "sound", "Invalid sound format, please add SOUND;VOLUME;PITCH!");
            }
        }

        gambleMinesweeper.setSound(tntSound, "tnt");

        // Without inventory_name the id becomes the title; colour codes are applied later in
        // getInventoryName, not here.
        String inventoryName = (yml.get("inventory_name") != null ) ? yml.getString("inventory_name") : id;
        gambleMinesweeper.setInventoryName(inventoryName);

        @Nullable String bombsAmount = (yml.get("bombs_amount") != null) ? yml.getString("bombs_amount") : null;
        if(bombsAmount == null) {
            ChatUtils.logFailLoad(id, "bombs_amount", "Invalid bombs amount found, please set as number or range: ex: 3-5");
            bombsAmount = "3-5";
        }

        // Range branch; only the first two dash-separated parts are read. A leading dash, as in
        // -3-5, leaves an empty first part that fails to parse and falls back to 3-5.
        if(bombsAmount.contains("-")) {
            int s1;
            int s2;
            String[] split = bombsAmount.split("-");
            try {
                s1 = Integer.parseInt(split[0]);
                s2 = Integer.parseInt(split[1]);
            } catch (NumberFormatException e) {
                // These fallbacks only need to be non-zero and ascending, so the checks below
                // leave the default text unchanged.
                s1 = 3;
                s2 = 5;
                bombsAmount = "3-5";
                ChatUtils.logFailLoad(id, "bombs_amount", "Found valid bombs amount format, but numbers are invalid. Default set to 3-5!");
            }
            boolean shouldContinue = true;

            // A zero on either side resets the text to 3-5 and skips the reordering below.
            if(s1 == 0 || s2 == 0) {
                ChatUtils.logFailLoad(id, "bombs_amount", "Invalid bombs amount found, please set values greater than 0 and different!");
                bombsAmount = "3-5";
                shouldContinue = false;
            }

            if(shouldContinue) {
                // A reversed range is rewritten in ascending order, so 7-2 becomes 2-7. A 1-1
                // range becomes 1-2, which parseRange still turns into 1 because its upper bound
                // is exclusive. Other equal pairs such as 4-4 are kept and give exactly 4.
                if(s1 > s2) {
                    bombsAmount = s2 +"-"+s1;
                } else if(s1 == s2 && s1 == 1) {
                    bombsAmount = s2 +"-"+(s1+1);
                }
            }
        } else {
            // A single number is kept as written once it parses; zero or negative values are not
            // checked on this path.
            try {
                Integer.parseInt(bombsAmount);
            } catch (NumberFormatException e) {
                ChatUtils.logFailLoad(id, "bombs_amount", "Invalid bombs amount! Default set to 3-5!");
                bombsAmount = "3-5";
            }
        }

        gambleMinesweeper.setBombAmount(bombsAmount);

        // prize_amount goes through the same checks as bombs_amount, with 1-3 as its default.
        @Nullable String prizeAmount = (yml.get("prize_amount") != null) ? yml.getString("prize_amount") : null;
        if(prizeAmount == null) {
            ChatUtils.logFailLoad(id, "prize_amount", "Invalid bombs amount found, please set as number or range: ex: 1-3");
            prizeAmount = "1-3";
        }

        if(prizeAmount.contains("-")) {
            int s1;
            int s2;
            String[] split = prizeAmount.split("-");
            try {
                s1 = Integer.parseInt(split[0]);
                s2 = Integer.parseInt(split[1]);
            } catch (NumberFormatException e) {
                // As with the bombs, these values only keep the checks below from altering the 1-3
                // default text.
                s1 = 3;
                s2 = 5;
                prizeAmount = "1-3";
                ChatUtils.logFailLoad(id, "prize_amount", "Found valid bombs amount format, but numbers are invalid. Default set to 1-3!");
            }
            boolean shouldContinue = true;

            if(s1 == 0 || s2 == 0) {
                ChatUtils.logFailLoad(id, "prize_amount", "Invalid bombs amount found, please set values greater than 0 and different!");
                prizeAmount = "1-3";
                shouldContinue = false;
            }

            if(shouldContinue) {
                if(s1 > s2) {
                    prizeAmount = s2 +"-"+s1;
                } else if(s1 == s2 && s1 == 1) {
                    prizeAmount = s2 +"-"+(s1+1);
                }
            }

        } else {
            try {
                Integer.parseInt(prizeAmount);
            } catch (NumberFormatException e) {
                ChatUtils.logFailLoad(id, "prize_amount", "Invalid bombs amount! Default set to 1-3!");
                prizeAmount = "1-3";
            }
        }

        gambleMinesweeper.setPrizeAmount(prizeAmount);

        final ItemStack bomb = Parser.serializeItem(yml, id, "bomb");
        gambleMinesweeper.setBomb(bomb);

        // The game_map and buttons sections are read only inside this branch, so a missing
        // inventory section stops loading of everything after it.
        if(yml.get("inventory") != null && (yml.get("inventory") instanceof ConfigurationSection)) {
            for(String key : yml.getConfigurationSection("inventory").getKeys(false)) {
                // An entry needs slots or slot; when both are present only the slots list is used.
                if(yml.get("inventory." + key + ".slots") != null || yml.get("inventory." + key + ".slot") != null) {
                    final ItemStack item = Parser.serializeItem(yml, id, "inventory." + key);
                    GambleButtonAction gambleButtonAction;
                    try {
                        // A missing or unknown button_action quietly becomes NONE here, unlike the
                        // buttons section, where an unknown action skips the entry.
                        gambleButtonAction =
                                GambleButtonAction.valueOf((yml.get("inventory." + key + ".button_action") != null) ? yml.getString("inventory." + key + ".button_action") : "NONE");
                    } catch (IllegalArgumentException e) {
                        gambleButtonAction = GambleButtonAction.NONE;
                    }

                    // One button object is built per key and shared by every slot that key lists.
                    final GambleButton gb = new GambleButton(item);
                    gb.setGambleButtonAction(gambleButtonAction);

                    if(yml.get("inventory." + key + ".slots") != null) {
                        //loading multiple slots
                        ((List) yml.get("inventory." + key + ".slots")).forEach(k -> {
                            try {
                                int i1 = Integer.parseInt(String.valueOf(k));
                                gambleMinesweeper.addDefaultInventoryItem(i1, gb);
                            } catch (NumberFormatException ignored) {
                            }
                        });
                    } else {
                        //loading single slot
                        try {
                            // The outer check guarantees slot is set when slots is absent; a
                            // non-numeric value is dropped without a log.
                            int i = Integer.parseInt(Objects.requireNonNull(yml.getString("inventory." + key + ".slot")));
                            gambleMinesweeper.addDefaultInventoryItem(i, gb);
                        } catch (NumberFormatException ignored) {
                        }
                    }

                } else {
                    ChatUtils.logFailLoad(id, "inventory."+key, "Invalid slots or slot found, please add!");
                }
            }

            // Stops when no slot parsed, so a shop never loads with an empty base layout.
            if(gambleMinesweeper.getDefaultInventory().isEmpty()) {
                ChatUtils.logFailLoad(id, "inventory", "Something went wrong and default inventory is empty, please check your configuration!");
                return null;
            }

            //default inventory has been loaded

            //game_map loading
            if(yml.get("game_map") != null && (yml.get("game_map") instanceof ConfigurationSection)) {
                for(String key : yml.getConfigurationSection("game_map").getKeys(false)) {
                    // game_map entries must give slots as a list; a lone slot key is not accepted
                    // here and is logged as invalid.
                    if(yml.get("game_map." + key + ".slots") != null && (yml.get("game_map." + key + ".slots") instanceof List)) {

                        // The item is parsed once per key, and the same ItemStack reference goes
                        // into each listed slot.
                        ItemStack item = Parser.serializeItem(yml, id, "game_map." + key);

                        ((List) yml.get("game_map." + key + ".slots")).forEach(k -> {
                            try {
                                int i = Integer.parseInt(String.valueOf(k));
                                gambleMinesweeper.addGameMapItem(i, item);
                            } catch (NumberFormatException ignored) {}
                        });

                    } else {
                        ChatUtils.logFailLoad(id, "game_map."+key, "Invalid slots found!");
                    }
                }

                if(gambleMinesweeper.getGameMap().isEmpty()) {
                    ChatUtils.logFailLoad(id, "game_map", "Something went wrong and game_map is empty. Found slots, seems like all slots are not valid numbers!");
                    return null;
                }

                //game_map has been loaded

                //buttons section
                if(yml.get("buttons") != null && (yml.get("buttons") instanceof ConfigurationSection)) {
                    // Each button needs both slot and button_action; an entry missing either is
                    // logged and left out, and an unknown action skips it through continue.
                    for(String key : yml.getConfigurationSection("buttons").getKeys(false)) {
                        if(yml.get("buttons." + key + ".slot") != null) {
                            if(yml.get("buttons." + key + ".button_action") != null) {

                                ItemStack item = Parser.serializeItem(yml, id, "buttons." + key);

                                GambleButtonAction gambleButtonAction;
                                try {
                                    gambleButtonAction = GambleButtonAction.valueOf(yml.getString("buttons." + key + ".button_action"));
                                } catch (IllegalArgumentException e) {
                                    ChatUtils.logFailLoad(id, "buttons." + key + ".button_action", "Invalid button_action found!");
                                    continue;
                                }

                                try {
                                    // A non-numeric slot is dropped without a log; a later key
                                    // using the same slot replaces the earlier button.
                                    int i = Integer.parseInt(Objects.requireNonNull(yml.getString("buttons." + key + ".slot")));
                                    GambleButton gb = new GambleButton(item);
                                    gb.setGambleButtonAction(gambleButtonAction);

                                    gambleMinesweeper.addButton(i, gb);

                                } catch (NumberFormatException ignored) {}

                            } else {
                                ChatUtils.logFailLoad(id, "buttons." + key + ".button_action", "Please add a valid button_action!");
                            }
                        } else {
                            ChatUtils.logFailLoad(id, "buttons." + key + ".slot", "Please add a valid slot!");
                        }
                    }

                    // Reaching the non-null return below means inventory, game_map and buttons all
                    // produced at least one entry.
                    if(gambleMinesweeper.getButtons().isEmpty()) {
                        ChatUtils.logFailLoad(id, "buttons", "Something went wrong and buttons is empty. Please check your configuration!");
                        return null;
                    }
                    return gambleMinesweeper;
                } else {
                    ChatUtils.logFailLoad(id, "buttons", "Please add a valid section called buttons!");
                }
            } else {
                ChatUtils.logFailLoad(id, "game_map", "Please add a valid section called game_map!");
            }


        } else {
            ChatUtils.logFailLoad(id, "inventory", "Please add a valid configuration section called inventory!");
        }

        return null;
    }

    /**
     * Example: BLOCK_NOTE_BLOCK_PLING becomes block_note_block_pling, and rFAL then gives
     * block.note_block.pling, the key passed to SoundUtils.getSound.
     */
    private static Sound getSoundValue(String s) {
        return SoundUtils.getSound(rFAL(s.toLowerCase()));
    }

    // Turns the first and the last underscore into dots to build a sound key
    public static String rFAL(String s) {
        // Only the first and last underscores change and middle ones stay, so a_b_c_d becomes
        // a.b_c.d. A single underscore, as in a_b, becomes a.b and leaves no later underscore to
        // replace.
        s = s.replaceFirst("_", ".");
        int last = s.lastIndexOf("_");
        if(last != -1 && last != s.indexOf(".")) {
            s = s.substring(0, last) + "." + s.substring(last+1);
        }
        return s;
    }

    public @NotNull String getId() {
        return id;
    }

    public GambleShopType getAnimationEnum() {
        return gambleShopType;
    }

    public int getSize() {
        return size;
    }

    public String getInventoryName() {
        // Colour codes are applied on each call; the stored name stays raw.
        return ColorUtils.format(inventoryName);
    }

    public Map<Integer, GambleButton> getDefaultInventory() {
        return defaultInventory;
    }

    public Map<Integer, GambleButton> getButtons() {
        return buttons;
    }

    public Map<Integer, ItemStack> getGameMap() {
        return gameMap;
    }

    public int getBombAmount() {
        // Draws a new value on every call, so two calls may differ; a caller that needs one count
        // for a game must keep the first result.
        return parseRange(bombAmount);
    }

    /**
     * Accepts one number or a lo-hi range. ThreadLocalRandom.nextInt excludes its upper bound, so
     * 2-7 yields 2 to 6 and 3-5 yields 3 or 4, while equal bounds return that number. Non-numeric
     * text throws NumberFormatException.
     */
    private static int parseRange(String range) {
        if (!range.contains("-")) return Integer.parseInt(range);

        String[] s = range.split("-");
        int lo = Integer.parseInt(s[0]);
        int hi = Integer.parseInt(s[1]);
        // The swap also orders ranges set directly through setBombAmount or setPrizeAmount, which
        // the loader's reordering never sees.
        if (lo > hi) { int t = lo; lo = hi; hi = t; }
        return (lo >= hi) ? lo : ThreadLocalRandom.current().nextInt(lo, hi);
    }

    public ItemStack getBomb() {
        return bomb;
    }

    /**
     * The comparison ignores case, and any type other than tnt returns the main sound; setSound
     * stores values by the same rule.
     */
    public @Nullable String getSound(String soundType) {
        if(soundType.equalsIgnoreCase("tnt")) {
            return tntSound;
        } else {
            return sound;
        }
    }

    public int getPrizeAmount() {
        return parseRange(prizeAmount);
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setInventoryName(String inventoryName) {
        this.inventoryName = inventoryName;
    }

    /**
     * Like the other add methods, a put here replaces any entry already at that slot.
     */
    public void addDefaultInventoryItem(Integer slot, GambleButton gambleButton) {
        defaultInventory.put(slot, gambleButton);
    }

    public void addGameMapItem(Integer slot, ItemStack itemStack) {
        gameMap.put(slot, itemStack);
    }

    public void addButton(Integer slot, GambleButton gambleButton) {
        buttons.put(slot, gambleButton);
    }

    public void setBombAmount(String bombAmount) {
        this.bombAmount = bombAmount;
    }

    public void setBomb(ItemStack bomb) {
        this.bomb = bomb;
    }

    public void setSound(@Nullable String sound, String soundType) {
        if(soundType.equalsIgnoreCase("tnt")) {
            this.tntSound = sound;
        } else {
            this.sound = sound;
        }
    }

    public void setPrizeAmount(String prizeAmount) {
        this.prizeAmount = prizeAmount;
    }
}
