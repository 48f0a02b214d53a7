/*
 * Builds a slot-machine gamble animation from a YAML configuration and holds its layout: inventory
 * size and title, named lines of slot indices, an item pool with its display slots, filler items
 * and clickable buttons. The static loader reads each key in a fixed order and sets it on a fresh
 * instance. Bad optional values fall back to defaults with a logged message. It returns null when
 * lines, items_slots, items or buttons are missing or unusable. Afterwards the data is read
 * through getters that return the live collections.
 */
package me.pm2.infiniteshops.shops.gamble.slot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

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

/**
 * Extends the shared animation base, passing the id and type up, and keeps its own copies of both
 * for the getters below.
 */
public class GambleSlotMachine extends GambleShopAnimation {

    @NotNull
    private final String id;
    private final GambleShopType animationEnum;
    /**
     * Defaults to 3 in the constructor, and the loader only stores values of 1 or more.
     */
    private int animationDuration;
    /**
     * The loader keeps this between 1 and 6 and falls back to 3 otherwise.
     */
    private int size;
    /**
     * Stored raw; color codes are applied on each read in getInventoryName.
     */
    private String inventoryName;
    /**
     * Maps each key under the YAML lines section to its slot indices, in file order, with
     * non-numeric entries dropped.
     */
    private final Map<String, List<Integer>> lines;
    private final List<ItemStack> items;
    /**
     * The loader adds these sorted from the highest slot to the lowest.
     */
    private final List<Integer> itemsSlots;
    /**
     * Not final because setFillers swaps in a whole new map; keys are slots.
     */
    private Map<Integer, ItemStack> fillers;
    private final Map<Integer, GambleButton> buttons;
    @Nullable
    private String sound;

    /**
     * Starts with the same defaults the loader falls back to: duration 3, size 3, a title equal to
     * the id, no sound and empty collections.
     */
    public GambleSlotMachine(@NotNull String id, GambleShopType animationEnum) {
        super(id, animationEnum);
        this.id = id;
        this.animationDuration = 3;
        this.animationEnum = animationEnum;
        this.size = 3;
        this.inventoryName = id;
        this.lines = new HashMap<>();
        this.items = new ArrayList<>();
        this.itemsSlots = new ArrayList<>();
        this.fillers = new HashMap<>();
        this.buttons = new HashMap<>();
        this.sound = null;
    }

    public static GambleSlotMachine serializeGambleSlotMachine(YamlConfiguration yml) {

        @NotNull String id;
        GambleShopType gambleShopType;
        GambleSlotMachine gambleSlotMachine;
        int size;
        int animationDuration;
        String sound;
        String inventoryName;

        // A missing id becomes a random UUID, so every such config gets a distinct id.
        id = yml.get("id") != null ? Objects.requireNonNull(yml.getString("id")) : UUID.randomUUID().toString();

        try {
            // A missing type defaults to SLOT_MACHINE; an unknown name throws and is caught below.
            gambleShopType = GambleShopType.valueOf(yml.get("animation_type") != null ? yml.getString("animation_type") : "SLOT_MACHINE");
        } catch (IllegalArgumentException e) {
            gambleShopType = GambleShopType.SLOT_MACHINE;
            ChatUtils.logFailLoad(id, "animation_type", "Invalid animation type found, please change to SLOT_MACHINE or create a new animation in dedicated folder!");
        }
        // Any other known type is also replaced, since only the slot machine is built here.
        if (gambleShopType != GambleShopType.SLOT_MACHINE) {
            gambleShopType = GambleShopType.SLOT_MACHINE;
            ChatUtils.logFailLoad(id, "animation_type", "Invalid animation type found, please change to SLOT_MACHINE or create a new animation in dedicated folder!");
        }

        gambleSlotMachine = new GambleSlotMachine(id, gambleShopType);

        try {
            // Non-numeric text falls back to 3 with a logged message.
            size = Integer.parseInt(yml.get("size") != null ? Objects.requireNonNull(yml.getString("size")) : "3");
        } catch (NumberFormatException e) {
            size = 3;
            ChatUtils.logFailLoad(id, "size", "Invalid size found, please choose a value between 1 and 6! Size set to 3!");
        }

        // Out-of-range values such as 0 or 7 are also reset to 3.
        if (size > 6 || size < 1) {
            size = 3;
            ChatUtils.logFailLoad(id, "size", "Invalid size found, please choose a value between 1 and 6! Size set to 3!");
        }

        gambleSlotMachine.setSize(size);

        try {
            animationDuration = Integer.parseInt(yml.get("animation_duration") != null ? Objects.requireNonNull(yml.getString("animation_duration")) : "3");
        } catch (NumberFormatException e) {
            animationDuration = 3;
            ChatUtils.logFailLoad(id, "animation_duration", "Invalid animation duration found, please choose a value greater than 1!");
        }

        // Zero or negative durations are reset to 3, so -2 becomes 3.
        if (animationDuration < 1) {
            animationDuration = 3;
            ChatUtils.logFailLoad(id, "animation_duration", "Invalid animation duration found, please choose a value greater than 1!");
        }

        gambleSlotMachine.setAnimationDuration(animationDuration);

        sound = yml.get("sound") != null ? yml.getString("sound") : null;

        // A value such as "NAME;1;2" splits into three parts. The name is resolved through
        // getSoundValue, and volume and pitch must both parse as whole numbers, so "NAME;1;0.5"
        // fails. Any failure logs and leaves sound null, but loading continues.
        if (sound != null) {
            if (sound.contains(";")) {
                String[] split = sound.split(";");
                // Fewer than three parts, as in "NAME;1", is rejected.
                if (split.length <= 2) {
                    ChatUtils.logFailLoad(id, "sound", "Invalid sound format, please add SOUND;VOLUME;PITCH");
                    sound = null;
                }
                else {
                    Sound soundValue = null;
                    try {
                        soundValue = getSoundValue(split[0]);
                    } catch (IllegalArgumentException e) {
                        ChatUtils.logFailLoad(id, "sound", "Invalid sound found, please insert a valid value!");
                        sound = null;
                    }
                    if (soundValue == null) {
                        ChatUtils.logFailLoad(id, "sound", "Invalid sound found, please insert a valid value!");
                        sound = null;
                    }
                    // These values are only checked for parsing; the stored value is still the
                    // whole original string.
                    try {
                        Integer.parseInt(split[1]);
                        Integer.parseInt(split[2]);
                    } catch (NumberFormatException e) {
                        ChatUtils.logFailLoad(id, "sound", "Invalid pitch or volume found!");
                        sound = null;
                    }
                }
            }
            else {
                ChatUtils.logFailLoad(id, "sound", "Invalid sound format, please add SOUND;VOLUME;PITCH!");
                sound = null;
            }
        }

        gambleSlotMachine.setSound(sound);

        inventoryName = yml.get("inventory_name") != null ? yml.getString("inventory_name") : id;

        gambleSlotMachine.setInventoryName(inventoryName);

        // A missing or non-section lines value aborts loading with null, and the partly filled
        // object is discarded.
        if (yml.get("lines") == null || !(yml.get("lines") instanceof ConfigurationSection)) {
            ChatUtils.logFailLoad(id, "lines", "Please add a valid lines section!");
            return null;
        }

        for (String key : yml.getConfigurationSection("lines").getKeys(false)) {
            // Entries that are not lists are skipped with a log, so lines.top: 5 is rejected.
            if (!(yml.get("lines." + key) instanceof List)) {
                ChatUtils.logFailLoad(id, "lines."+key, "Invalid format for line found, please add your slots as [0, 1, 2...]");
                continue;
            }
            List<Integer> line = new ArrayList<>();
            ((List) yml.get("lines."+key)).forEach(k -> {
                int l;
                try {
                    l = Integer.parseInt(String.valueOf(k));
                } catch (NumberFormatException e) {
                    ChatUtils.logFailLoad(id, "lines."+key, "Invalid argument found: "+k);
                    // Returning from the lambda only skips this entry, and the rest of the line is
                    // still read.
                    return;
                }
                line.add(l);
            });
            gambleSlotMachine.addLine(key, line);
        }

        // items_slots is required; without a list the whole load returns null.
        if (yml.get("items_slots") == null || !(yml.get("items_slots") instanceof List)) {
            ChatUtils.logFailLoad(id, "items_slots", "Please add a valid list of slots for items to be displayed!");
            return null;
        }

        List<Integer> itemsSlots = new ArrayList<>();
        ((List) yml.get("items_slots")).forEach(k -> {
            try {
                int i = Integer.parseInt(String.valueOf(k));
                itemsSlots.add(i);
            } catch (NumberFormatException e) { ChatUtils.logFailLoad(id, "items_slots", "Invalid number found: "+k); }
        });

        // Sorts in descending order, so [1, 5, 3] is stored as [5, 3, 1].
        itemsSlots.sort(Collections.reverseOrder());

        gambleSlotMachine.addItemSlot(itemsSlots);

        // At least one item must parse, otherwise null is returned.
        List<ItemStack> items = Parser.serializeItems(yml, id, "items");
        if (items == null || items.isEmpty()) {
            ChatUtils.logFailLoad(id, "items", "Please add at least one valid item!");
            return null;
        }

        gambleSlotMachine.addItem(items);

        // Fillers are optional; without this section the empty map from the constructor remains.
        if (yml.get("fillers") != null && yml.get("fillers") instanceof ConfigurationSection) {
            Map<Integer, ItemStack> fillers = new HashMap<>();
            for (String key : yml.getConfigurationSection("fillers").getKeys(false)) {
                if (!(yml.get("fillers."+key+".slots") instanceof List)) {
                    ChatUtils.logFailLoad(id, "fillers."+key+".slots", "Please add a valid list of slots!");
                    continue;
                }
                // One item is built per filler key and shared across all its slots. If two keys
                // list the same slot, the later key in iteration wins.
                ItemStack item = Parser.serializeItem(yml, id, "fillers."+key);
                ((List) yml.get("fillers."+key+".slots")).forEach(k -> {
                    try {
                        int i = Integer.parseInt(String.valueOf(k));
                        // Non-numeric slots are dropped silently here, with no log as elsewhere in
                        // this method.
                        fillers.put(i, item);
                    } catch (NumberFormatException e) {}
                });
            }
            gambleSlotMachine.setFillers(fillers);
        }

        // The buttons section is required, but individual buttons with bad data are skipped and
        // loading continues.
        if (yml.get("buttons") == null || !(yml.get("buttons") instanceof ConfigurationSection)) {
            ChatUtils.logFailLoad(id, "buttons", "Please add a valid configuration called buttons!");
            return null;
        }

        for (String key : yml.getConfigurationSection("buttons").getKeys(false)) {
            // The item is parsed before the slot and action checks, so it is built even for
            // buttons that are then skipped.
            ItemStack item = Parser.serializeItem(yml, id, "buttons."+key);

            int slot;
            if (yml.get("buttons."+key+".slot") == null){
                ChatUtils.logFailLoad(id, "buttons."+key+".slot", "No valid slot found!");
                continue;
            }

            if (yml.get("buttons."+key+".button_action") == null) {
                ChatUtils.logFailLoad(id, "buttons."+key+".button_action", "No valid button action found!");
                continue;
            }

            try {
                slot = Integer.parseInt(Objects.requireNonNull(yml.getString("buttons."+key+".slot")));
            } catch (NumberFormatException e) {
                ChatUtils.logFailLoad(id, "buttons."+key+".slot", "No valid slot found!");
                continue;
            }
            GambleButtonAction gambleButtonAction;
            try {
                gambleButtonAction = GambleButtonAction.valueOf(yml.getString("buttons."+key+".button_action"));
            } catch (IllegalArgumentException e) {
                ChatUtils.logFailLoad(id, "buttons."+key+".button_action", "No valid button action found!");
                continue;
            }
            GambleButton gambleButton = new GambleButton(item);

            gambleButton.setGambleButtonAction(gambleButtonAction);

            // A second button on the same slot replaces the first.
            gambleSlotMachine.addButton(slot, gambleButton);
        }

        return gambleSlotMachine;
    }

    /**
     * Lowercases the enum-style name and turns underscores into dots before the SoundUtils lookup,
     * so "UI_BUTTON_CLICK" becomes "ui.button.click".
     */
    private static Sound getSoundValue(String s) {
        return SoundUtils.getSound(rFAL(s.toLowerCase()));
    }

    // Replaces the first and, if different, the last underscore with a dot
    public static String rFAL(String s) {
        // Middle underscores stay untouched, so "a_b_c_d" becomes "a.b_c.d". With a single
        // underscore, "a_b" becomes "a.b", and lastIndexOf then finds none.
        s = s.replaceFirst("_", ".");

        int last = s.lastIndexOf("_");
        if (last != -1 && last != s.indexOf("."))
            s = s.substring(0, last) + "." + s.substring(last + 1);
        return s;
    }

    @NotNull
    public String getId() {
        return id;
    }

    public GambleShopType getAnimationEnum() {
        return animationEnum;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setInventoryName(String inventoryName) {
        this.inventoryName = inventoryName;
    }

    public void addLine(String lineName, List<Integer> line) { this.lines.put(lineName, line); }

    public void addItem(ItemStack item) { this.items.add(item); }

    public void addItem(List<ItemStack> items) { this.items.addAll(items); }

    public void addItemSlot(Integer itemSlot) { this.itemsSlots.add(itemSlot); }

    public void addItemSlot(List<Integer> itemsSlots) { this.itemsSlots.addAll(itemsSlots); }

    /**
     * Stores the map reference without copying, so later addFiller calls write into the caller's
     * map.
     */
    public void setFillers(Map<Integer, ItemStack> fillers) { this.fillers = fillers; }

    public void addFiller(Integer slot, ItemStack filler) { this.fillers.put(slot, filler); }

    public void addButton(Integer slot, GambleButton button) { this.buttons.put(slot, button); }

    public void setAnimationDuration(int animationDuration) { this.animationDuration = animationDuration; }

    public void setSound(@Nullable String sound) {
        this.sound = sound;
    }

    @Nullable
    public String getSound() {
        return sound;
    }

    public int getAnimationDuration() {
        return animationDuration;
    }

    public int getSize() {
        return size;
    }

    public String getInventoryName() {
        // Formatting runs on every call; setInventoryName stores the raw name.
        return ColorUtils.format(this.inventoryName);
    }

    /**
     * Returns the live map, so changes made by callers reach this machine; the same holds for the
     * list and map getters below.
     */
    public Map<String, List<Integer>> getLines() {
        return lines;
    }

    public List<Integer> getItemsSlots() {
        return itemsSlots;
    }

    public List<ItemStack> getItems() {
        return items;
    }

    public Map<Integer, ItemStack> getFillers() {
        return fillers;
    }

    public Map<Integer, GambleButton> getButtons() {
        return buttons;
    }
}
