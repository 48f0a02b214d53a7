/*
 * Stores and reads the plugin's shop markers as string or integer tags, on item stacks and on
 * entities and block states such as item frames, signs and containers. Item data always goes
 * through NBT.modify and NBT.get, and each item getter copies the value out of the callback
 * through an AtomicReference. For entities and blocks, the isPersistent flag picks the store. On
 * 1.14 or later that is the persistent data container, through NBT.modifyPersistentData and
 * getPersistentData; before that it is the NBTUtilsFile store, keyed by getId. Each setter has a
 * getter or flag check that reads the same key, and most string getters report an empty value as
 * null or false.
 */
package me.pm2.infiniteshops.utils.managers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.shops.enums.ButtonAction;
import me.pm2.infiniteshops.shops.enums.GUIActions;
import me.pm2.infiniteshops.shops.enums.GambleButtonAction;
import me.pm2.infiniteshops.shops.gui.PlayerShopItemFrame;
import me.pm2.infiniteshops.shops.sign.SignShop;
import me.pm2.infiniteshops.utils.nbtapi.NBT;
import me.pm2.infiniteshops.utils.nbtapi.iface.ReadWriteItemNBT;
import me.pm2.infiniteshops.utils.nbtapi.iface.ReadWriteNBT;
import me.pm2.infiniteshops.utils.nbtapi.iface.ReadableItemNBT;
import me.pm2.infiniteshops.utils.nbtapi.iface.ReadableNBT;
import me.pm2.infiniteshops.utils.nbtapi.utils.MinecraftVersion;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * One instance holds the tag key names as final fields, plus the version flag. checkAndRemove
 * reads these fields by reflection, so adding a String field here also adds a key that it strips.
 */
public class NBTUtils {

    /**
     * These are the key names values are stored under. Renaming one means the getters no longer
     * see values already saved under the old name on items, entities, blocks or in the file store.
     */
    private final String shop_category = "SHOP_CATEGORY";
    private final String shop_item = "SHOP_ITEM";
    private final String shop_item_category = "SHOP_ITEM_CATEGORY";

    private final String click_action = "CLICK_ACTION";

    private final String button_action = "BUTTON_ACTION";
    private final String button_value = "BUTTON_VALUE";

    private final String editor_value = "SHOP_EDITOR_VALUE_DO_NOT_TOUCH";
    private final String item_editor = "SHOP_EDITOR_ITEM_VALUE_DO_NOT_TOUCH";
    /**
     * This key is shared by setSpecialNBT on items and setSpecialFrame on entities, so
     * isSpecialItem and isSpecialFrame both read it.
     */
    private final String special_frames = "SHOP_FRAME_ADMIN";
    private final String shop_item_frame = "SHOP_ITEM_FRAME";
    /**
     * This is the marker key written by the setPlayerShop overloads for items and entities. The
     * next key is separate: it holds the serialized PlayerShopItemFrame that hasPlayerShop and
     * getPlayerShopItemFrame read.
     */
    private final String player_shop_item_frame = "PLAYER_SHOP_ITEM_FRAME";
    private final String playerShopItemFrame = "PLAYER_SHOP_ITEM_FRAME_DATA";
    private final String signIdentifier = "SIGN_IDENTIFIER";
    private final String signNeedMaterial = "SIGN_NEED_RIGHT_CLICK_MATERIAL";
    private final String signNeedItem = "SIGN_NEED_RIGHT_CLICK_ITEM";
    private final String signLines = "SIGN_PARSED_LINES";
    private final String signShop = "SIGN_ADMIN_SHOP";
    private final String chestShop = "CHEST_SHOP_ID";
    private final String chestShopSign = "CHEST_SHOP_SIGN";
    private final String npcShopId = "NPC_SHOP_ID";

    private final String gambleShop = "GAMBLE_SHOP_ID";

    private final String gambleButton = "GAMBLE_BUTTON_TYPE";

    private final String currencyValue = "INFINITE_SHOPS_CURRENCY_VALUE";
    private final String currencyManager = "INFINITE_SHOPS_CURRENCY_MANAGER";


    /**
     * Decided once per instance. When true, entity and block data goes to the persistent data
     * container; when false, it goes to the file store.
     */
    private final boolean isPersistent = MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_14_R1);

    /**
     * Used only in the branches where isPersistent is false.
     */
    private final NBTUtilsFile nbtUtilsFile;

    public NBTUtils() {
        // Fetched once here, so the plugin instance and its class manager must already exist when
        // this object is built.
        nbtUtilsFile = InfiniteShops.getInstance().getClassManager().getNbtUtilsFile();
    }


    /**
     * Removes from the item each key named by a String field of this class, reading the field's
     * value from this instance by reflection. The loop returns as soon as it meets a field of any
     * other type, so only the String fields visited before that are removed. Keys written as
     * literals, such as the editor and unique-id keys, are not fields and stay on the item.
     */
    public void checkAndRemove(ItemStack itemStack){
        for (Field declaredField : NBTUtils.class.getDeclaredFields()) {
            if (declaredField.getType() != String.class) {
                return;
            }
            NBT.modify(itemStack, (nbt) -> {
                try {
                    nbt.removeKey(declaredField.get(this).toString());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            });
        }
    }


    /**
     * Overwrites any category already on the item; getShopCategory reads it back.
     */
    public void setShopCategory(ItemStack item, String shopCategory) {
        NBT.modify(item, (nbt) -> {
            nbt.setString(shop_category, shopCategory);
        });
    }

    public void setShopItem(ItemStack item, String shopItem) {
        NBT.modify(item, (nbt) -> {
            nbt.setString(shop_item, shopItem);
        });
    }

    public void setShopItemCategory(ItemStack item, String shopItemCategory) {
        NBT.modify(item, (nbt) -> {
            nbt.setString(shop_item_category, shopItemCategory);
        });
    }

    /**
     * Stores the constant's toString, which getGuiActions turns back with valueOf, so the round
     * trip works only while toString returns the constant's name.
     */
    public void setClickAction(ItemStack item, GUIActions guiActions) {
        NBT.modify(item, (nbt) -> {
            nbt.setString(click_action, guiActions.toString());
        });
    }

    @Nullable
    public String getShopCategory(ItemStack item) {
        // NBT.get runs the lambda against the item's data. A lambda can capture only effectively
        // final locals, so the AtomicReference carries the string out.
        AtomicReference<String> result = new AtomicReference<>(null);
        NBT.get(item, (nbt) -> {
            result.set(nbt.getString(shop_category));
        });
        // An empty result means no category and comes back as null, so callers must handle null.
        if (result.get().equalsIgnoreCase("")) {
            return null;
        }
        return result.get();
    }

    @Nullable
    public String getShopItem(ItemStack item) {
        AtomicReference<String> result = new AtomicReference<>(null);
        NBT.get(item, (nbt) -> {
            result.set(nbt.getString(shop_item));
        });

        // As in getShopCategory, an empty value is returned as null.
        if (result.get().equalsIgnoreCase("")) {
            return null;
        }
        return result.get();
    }

    public @Nullable String getShopItemCategory(ItemStack item) {
        AtomicReference<String> result = new AtomicReference<>(null);
        NBT.get(item, (nbt) -> {
            result.set(nbt.getString(shop_item_category));
        });
        if (result.get().equalsIgnoreCase("")) {
            return null;
        }
        return result.get();
    }

    @Nullable
    public GUIActions getGuiActions(ItemStack item) {
        AtomicReference<String> result = new AtomicReference<>(null);
        NBT.get(item, (nbt) -> {
            result.set(nbt.getString(click_action));
        });
        if (result.get().equalsIgnoreCase("")) {
            return null;
        }
        // A stored name that matches no GUIActions constant makes valueOf throw
        // IllegalArgumentException, which is not caught here.
        return GUIActions.valueOf(result.get());
    }

    /**
     * With a null buttonValue, any button value already on the item stays in place, so
     * getButtonAction can then pair the new action with an older value.
     */
    public void setButtonAction(ItemStack item, ButtonAction buttonAction, @Nullable String buttonValue) {
        NBT.modify(item, (nbt) -> {
            nbt.setString(button_action, buttonAction.toString());
            if (buttonValue != null) {
                nbt.setString(button_value, buttonValue);
            }
        });
    }

    /**
     * Returns a one-entry map from the stored action to its value, or null when no action is
     * stored. The value is whatever getString yields for the value key, even if none was set.
     */
    @Nullable
    public Map<ButtonAction, String> getButtonAction(ItemStack item) {
        AtomicReference<ButtonAction> buttonAction = new AtomicReference<>(null);
        AtomicReference<String> value = new AtomicReference<>(null);
        NBT.get(item, (nbt) -> {
            // The empty check stops valueOf from being handed an empty name. A non-empty name that
            // matches no constant still throws.
            if (!nbt.getString(button_action).equalsIgnoreCase("")) {
                buttonAction.set(ButtonAction.valueOf(nbt.getString(button_action)));
            }
            value.set(nbt.getString(button_value));
        });
        if (buttonAction.get() != null) {
            HashMap<ButtonAction, String> buttonActionStringHashMap = new HashMap<>();
            buttonActionStringHashMap.put(buttonAction.get(), value.get());
            return buttonActionStringHashMap;
        }
        return null;
    }


    /**
     * Writes a literal key, separate from the editor_value key used by setShopEditorAction, so the
     * two editor markers are independent. removeEditor clears only this one.
     */
    public void setEditor(ItemStack itemStack, String action) {
        NBT.modify(itemStack, (nbt) -> {
            nbt.setString("igamble_shop_editor", action);
        });
    }

    @Nullable
    public String getEditorValue(ItemStack item) {
        AtomicReference<String> result = new AtomicReference<>(null);
        NBT.get(item, (nbt) -> {
            result.set(nbt.getString("igamble_shop_editor"));
        });
        if (result.get().equalsIgnoreCase("")) {
            return null;
        }
        return result.get();
    }


    public void removeEditor(ItemStack itemStack) {
        NBT.modify(itemStack, (nbt) -> {
            nbt.removeKey("igamble_shop_editor");
        });
    }

    /**
     * Read back by getEditorAction, not by getEditorValue.
     */
    public void setShopEditorAction(ItemStack item, String action) {
        NBT.modify(item, (nbt) -> {
            nbt.setString(editor_value, action);
        });
    }

    @Nullable
    public String getEditorAction(ItemStack item) {
        AtomicReference<String> result = new AtomicReference<>(null);
        NBT.get(item, (nbt) -> {
            result.set(nbt.getString(editor_value));
        });
        if (result.get().equalsIgnoreCase("")) {
            return null;
        }
        return result.get();
    }

    /**
     * getItemEditor reads this back, returning null when the value is empty.
     */
    public void setShopItemEditor(ItemStack item, String editorItem) {
        NBT.modify(item, (nbt) -> {
            nbt.setString(item_editor, editorItem);
        });
    }

    @Nullable
    public String getItemEditor(ItemStack item) {
        AtomicReference<String> result = new AtomicReference<>(null);
        NBT.get(item, (nbt) -> {
            result.set(nbt.getString(item_editor));
        });
        if (result.get().equalsIgnoreCase("")) {
            return null;
        }
        return result.get();
    }

    /**
     * Writes a fresh random UUID each call, so two otherwise equal display items carry different
     * tags and no longer compare as similar.
     */
    public void setUnique(ItemStack display) {
        // Inside this lambda, NBT names the parameter, which shadows the NBT class.
        NBT.modify(display, (NBT) -> {
            NBT.setString("unique_id_from_shop_plugin", UUID.randomUUID().toString());
        });
    }

    public void setSpecialNBT(ItemStack item, String special) {
        NBT.modify(item, (nbt) -> {
            nbt.setString(special_frames, special);
        });
    }

    /**
     * A null or AIR stack returns false before any NBT access. Any non-empty value under the
     * shared special key counts as special.
     */
    public boolean isSpecialItem(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return false;
        AtomicReference<String> result = new AtomicReference<>(null);
        NBT.get(item, (nbt) -> {
            result.set(nbt.getString(special_frames));
        });
        return !result.get().equalsIgnoreCase("");
    }

    /**
     * Tags a frame entity with shop data. Before 1.14 the record is keyed by getId, so it is found
     * only while the entity stays at the same coordinates.
     */
    public void setItemFrame(Entity entity, String data) {
        if (isPersistent) {
            NBT.modifyPersistentData(entity, (nbt) -> {
                nbt.setString(shop_item_frame, data);
            });
        } else {
            nbtUtilsFile.addNBT(getId(entity), shop_item_frame, data);
        }
    }


    /**
     * Writes the same marker text to whichever store is active; isSpecialFrame only checks that
     * the value is non-empty.
     */
    public void setSpecialFrame(Entity entity) {
        if (isPersistent) {
            NBT.modifyPersistentData(entity, (nbt) -> {
                nbt.setString(special_frames, "admin_item_frame");
            });
        } else {
            nbtUtilsFile.addNBT(getId(entity), special_frames, "admin_item_frame");
        }
    }


    /**
     * Both paths check for null as well as empty, since the file store may have no record for this
     * id.
     */
    public boolean isSpecialFrame(Entity entity) {
        final @Nullable String data;
        if (isPersistent) {
            data = NBT.getPersistentData(entity, (nbt) -> {
                return nbt.getString(special_frames);
            });
        } else {
            data = nbtUtilsFile.getNbt(getId(entity), special_frames);
        }
        return data != null && !data.equalsIgnoreCase("");
    }

    /**
     * A null entity yields an empty string, not null. A missing file-store record can still yield
     * null.
     */
    public @Nullable String getItemShop(Entity entity) {
        if (entity == null) {
            return "";
        }
        return isPersistent ? NBT.getPersistentData(entity, (nbt) -> {
            return nbt.getString(shop_item_frame);
        }) : nbtUtilsFile.getNbt(getId(entity), shop_item_frame);
    }


    /**
     * Before 1.14 this goes through nonPersistent, which turns a missing record into an empty
     * string, so equalsIgnoreCase is never called on null on that path.
     */
    public boolean hasItemShop(Entity entity) {
        return isPersistent ? !NBT.getPersistentData(entity, (nbt) -> {
            return nbt.getString(shop_item_frame);
        }).equalsIgnoreCase("") : !nonPersistent(entity, shop_item_frame).equalsIgnoreCase("");
    }


    /**
     * Returns the file-store value for this key, or an empty string when there is none or when the
     * persistent container is in use. Callers use it only in their pre-1.14 branch.
     */
    private String nonPersistent(Entity entity, String type){
        @Nullable String nonPersistent = isPersistent ? null : nbtUtilsFile.getNbt(getId(entity), type);
        if(nonPersistent == null){
            nonPersistent = "";
        }
        return isPersistent ? "" : nonPersistent;
    }

    /**
     * The file store exists only before 1.14 (see ClassManager), so it is used only there.
     */
    public void removeShopItem(Entity entity) {
        if (isPersistent) {
            NBT.modifyPersistentData(entity, (nbt) -> {
                nbt.removeKey(shop_item_frame);
            });
        } else {
            nbtUtilsFile.removeNBT(getId(entity), shop_item_frame);
        }
    }

    /**
     * Marks the item as a player shop item; isPlayerShop(ItemStack) only tests that the marker is
     * non-empty.
     */
    public void setPlayerShop(ItemStack item) {
        NBT.modify(item, (nbt) -> {
            nbt.setString(player_shop_item_frame, "player_shop_item_frame");
        });
    }

    public boolean isPlayerShop(ItemStack item){
        if (item == null || item.getType() == Material.AIR) return false;
        AtomicReference<String> result = new AtomicReference<>(null);
        NBT.get(item, (nbt) -> {
            result.set(nbt.getString(player_shop_item_frame));
        });
        return !result.get().equalsIgnoreCase("");
    }


    /**
     * Marks the entity as a player shop frame. The frame's data is stored separately by
     * setPlayerShop(PlayerShopItemFrame, Entity).
     */
    public void setPlayerShop(Entity entity){
        if (isPersistent) {
            NBT.modifyPersistentData(entity, (nbt) -> {
                nbt.setString(player_shop_item_frame, "player_shop_item_frame");
            });
        } else {
            nbtUtilsFile.addNBT(getId(entity), player_shop_item_frame, "player_shop_item_frame");
        }
    }

    /**
     * Checks the marker key only; hasPlayerShop checks the data key instead, so a frame can pass
     * one check and fail the other.
     */
    public boolean isPlayerShop(Entity entity) {
        return isPersistent ? !NBT.getPersistentData(entity, (nbt) -> {
            return nbt.getString(player_shop_item_frame);
        }).equalsIgnoreCase("") : !nonPersistent(entity, player_shop_item_frame).equalsIgnoreCase("");
    }

    /**
     * Tests for stored PlayerShopItemFrame data, not the marker.
     */
    public boolean hasPlayerShop(Entity entity){
        boolean has;
        if(isPersistent){
            has = !NBT.getPersistentData(entity, (nbt) -> {
                return nbt.getString(playerShopItemFrame);
            }).equalsIgnoreCase("");
        }else{
            has = !nonPersistent(entity, playerShopItemFrame).equalsIgnoreCase("");
        }
        return has;
    }

    /**
     * Serializes the frame with toString. getPlayerShopItemFrame rebuilds it by passing that
     * string to the PlayerShopItemFrame constructor, so the two must agree on the format.
     */
    public void setPlayerShop(PlayerShopItemFrame playerShopItemFrame, Entity entity){
        if(isPersistent){
            NBT.modifyPersistentData(entity, (nbt) -> {
                nbt.setString(this.playerShopItemFrame, playerShopItemFrame.toString());
            });
        } else{
            nbtUtilsFile.addNBT(getId(entity), this.playerShopItemFrame, playerShopItemFrame.toString());
        }
    }

    /**
     * An empty value, including a missing file record turned into "" by nonPersistent, gives null
     * instead of a frame.
     */
    public @Nullable PlayerShopItemFrame getPlayerShopItemFrame(Entity entity) {
        String data = isPersistent ? NBT.getPersistentData(entity, (nbt) -> {
            return nbt.getString(playerShopItemFrame);
        }) : nonPersistent(entity, playerShopItemFrame);
        if (data.equalsIgnoreCase("")) {
            return null;
        }
        return new PlayerShopItemFrame(data);
    }

    /**
     * Builds the file-store key as type;world;x;y;z, with each dot replaced by '#'. For example,
     * an ITEM_FRAME in world "world" at 10.5, 64.0, -3.5 gives "ITEM_FRAME;world;10#5;64#0;-3#5".
     * Block coordinates are whole numbers, so a sign at 12, 70, 8 gives "…;12#0;70#0;8#0".
     */
    public String getId(Object tileState) {
        if (tileState instanceof BlockState) {
            BlockState state = (BlockState) tileState;
            Location loc = state.getLocation();
            // Reads the type through getBlock, so it is the block's current type at that location,
            // not the snapshot's.
            return state.getBlock().getType() + ";" + loc.getWorld().getName() + ";" + String.valueOf(loc.getX()).replace(".", "#") + ";" + String.valueOf(loc.getY()).replace(".", "#") + ";" + String.valueOf(loc.getZ()).replace(".", "#");
        } else {
            // Any argument that is not a BlockState is cast to Entity, so other types throw
            // ClassCastException.
            Entity state = (Entity) tileState;
            Location loc = state.getLocation();
            return state.getType().toString().toUpperCase() + ";" + loc.getWorld().getName() + ";" + String.valueOf(loc.getX()).replace(".", "#") + ";" + String.valueOf(loc.getY()).replace(".", "#") + ";" + String.valueOf(loc.getZ()).replace(".", "#");
        }
    }


    public void setSignIdentifier(Sign tileState, String identifier) {
        if (isPersistent) {
            NBT.modifyPersistentData(tileState, (nbt) -> {
                nbt.setString(signIdentifier, identifier);
            });
        } else {
            nbtUtilsFile.addNBT(getId(tileState), signIdentifier, identifier);

        }
    }

    /**
     * Returns the raw value. Unlike most getters here, it does not map an empty string to null;
     * isSignShop handles both cases.
     */
    public @Nullable String getSignIdentifier(Sign tileState) {
        @Nullable
        String data = isPersistent ? NBT.getPersistentData(tileState, (nbt) -> {
            return nbt.getString(signIdentifier);
        }) : nbtUtilsFile.getNbt(getId(tileState), signIdentifier);
        return data;
    }


    public boolean isSignShop(Sign tileState) {
        // Reads the identifier twice, each time from the active store.
        return getSignIdentifier(tileState) != null && !getSignIdentifier(tileState).equalsIgnoreCase("");
    }

    /**
     * Reports false while the plugin is not yet loaded.
     */
    public boolean isSignShop(Block tile) {
        if (!InfiniteShops.getInstance().isLoaded()) return false;
        // Off the main thread, the check is scheduled onto the server thread with callSyncMethod,
        // and get blocks until it finishes. This keeps the block state read on the main thread.
        if (!Bukkit.isPrimaryThread()) {
            try {
                return Bukkit.getScheduler().callSyncMethod(InfiniteShops.getInstance(), () -> {
                    if (!(tile.getState() instanceof Sign)) {
                        return false;
                    }
                    return isSignShop((Sign) tile.getState());
                }).get();
            } catch (InterruptedException | ExecutionException | CancellationException e) {
                // If the wait is interrupted, or the task fails or is cancelled, the block counts
                // as not a shop.
                return false;
            }
        }
        if (!(tile.getState() instanceof Sign)) {
            return false;
        }
        return isSignShop((Sign) tile.getState());
    }

    /**
     * Does nothing if the sign already needs an item, so this method never sets the material flag
     * alongside the item flag. addSetItem makes no matching check.
     */
    public void addSetMaterial(Sign tileState) {
        if (signNeedItemStack(tileState)) {
            return;
        }
        if (isPersistent) {
            NBT.modifyPersistentData(tileState, (nbt) -> {
                nbt.setString(signNeedMaterial, "true");
            });
        } else {
            nbtUtilsFile.addNBT(getId(tileState), signNeedMaterial, true);
        }
    }


    public void removeMaterial(Sign tileState) {
        if (isPersistent) {
            NBT.modifyPersistentData(tileState, (nbt) -> {
                nbt.removeKey(signNeedMaterial);
            });
        } else {
            nbtUtilsFile.removeNBT(getId(tileState), signNeedMaterial);
        }
    }


    public boolean signNeedMaterial(Sign tileState) {
        @Nullable String data = isPersistent ? NBT.getPersistentData(tileState, (nbt) -> {
            return nbt.getString(signNeedMaterial);
        }) : nbtUtilsFile.getNbt(getId(tileState), signNeedMaterial);

        return data != null && !data.equalsIgnoreCase("");
    }


    /**
     * Joins the lines with the "%.%" separator, with no separator after the last. For example,
     * ["a", "b", "", "d"] becomes "a%.%b%.%%.%d". An empty list stores "", which getSignLines
     * returns as null.
     */
    public void addLines(Sign tileState, List<String> signLines) {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < signLines.size(); i++) {
            if (i == signLines.size() - 1) {
                lines.append(signLines.get(i));
            } else {
                lines.append(signLines.get(i)).append("%.%");
            }
        }
        if (isPersistent) {
            NBT.modifyPersistentData(tileState, (nbt) -> {
                nbt.setString(this.signLines, lines.toString());
            });
        } else {
            nbtUtilsFile.addNBT(getId(tileState), this.signLines, lines.toString());
        }
    }

    public @Nullable List<String> getSignLines(Sign tileState) {

        @Nullable String data = isPersistent ? NBT.getPersistentData(tileState, (nbt) -> {
            return nbt.getString(signLines);
        }) : nbtUtilsFile.getNbt(getId(tileState), signLines);

        if (data == null || data.equalsIgnoreCase("")) {
            return null;
        }

        // String.split treats "%.%" as a regex, where "." matches any character, so a line that
        // contains, for example, "%x%" is split as well. The limit -1 keeps trailing empty lines,
        // since the sign needs all four.
        String[] split = data.split("%.%", -1);
        return new ArrayList<>(Arrays.asList(split));
    }

    /**
     * When a SignShop is already stored, the new one is combined with it through SignShop.merge
     * and the result is written. Otherwise the given string is stored as is.
     */
    public void setSignShop(Sign tileState, String signShop) {
        boolean isSignShop = getSignShop(tileState) != null;

        if (isSignShop) {
            SignShop old = getSignShop(tileState);
            SignShop current = new SignShop(signShop);

            SignShop newSignShop = SignShop.merge(old, current);

            if (isPersistent) {
                NBT.modifyPersistentData(tileState, (nbt) -> {
                    nbt.setString(this.signShop, newSignShop.toString());
                });
            } else {
                nbtUtilsFile.addNBT(getId(tileState), this.signShop, newSignShop.toString());
            }
        } else {
            if (isPersistent) {
                NBT.modifyPersistentData(tileState, (nbt) -> {
                    nbt.setString(this.signShop, signShop);
                });
            } else {
                nbtUtilsFile.addNBT(getId(tileState), this.signShop, signShop);
            }
        }
    }

    /**
     * isGambleShop and getGambleShop read this key back.
     */
    public void setGambleShop(Sign tileState, String gambleShop) {
        if (isPersistent) {
            NBT.modifyPersistentData(tileState, (nbt) -> {
                nbt.setString(this.gambleShop, gambleShop);
            });
        } else {
            nbtUtilsFile.addNBT(getId(tileState), this.gambleShop, gambleShop);
        }
    }

    /**
     * Follows the same loaded check and main-thread handoff as isSignShop(Block), and returns
     * false on the same failures.
     */
    public boolean isGambleShop(Block tile) {
        if (!InfiniteShops.getInstance().isLoaded()) return false;
        if (!Bukkit.isPrimaryThread()) {
            try {
                return Bukkit.getScheduler().callSyncMethod(InfiniteShops.getInstance(), () -> {
                    if (!(tile.getState() instanceof Sign)) {
                        return false;
                    }
                    return isGambleShop((Sign) tile.getState());
                }).get();
            } catch (InterruptedException | ExecutionException | CancellationException e) {
                return false;
            }
        }
        if (!(tile.getState() instanceof Sign)) {
            return false;
        }
        return isGambleShop((Sign) tile.getState());
    }

    public boolean isGambleShop(Sign tileState) {
        // A null sign returns false before either store is touched.
        if (tileState == null) return false;
        @Nullable String data = isPersistent ? NBT.getPersistentData(tileState, (nbt) -> {
            return nbt.getString(gambleShop);
        }) : nbtUtilsFile.getNbt(getId(tileState), gambleShop);
        return data != null && !data.equalsIgnoreCase("");
    }

    public @Nullable String getGambleShop(Sign tileState) {
        @Nullable String data = isPersistent ? NBT.getPersistentData(tileState, (nbt) -> {
            return nbt.getString(gambleShop);
        }) : nbtUtilsFile.getNbt(getId(tileState), gambleShop);
        // An empty value becomes null; a missing file record is already null.
        if (data != null && data.equalsIgnoreCase("")) {
            return null;
        }
        return data;
    }

    public void removeGamble(Sign tileState) {
        if (isPersistent) {
            NBT.modifyPersistentData(tileState, (nbt) -> {
                nbt.removeKey(gambleShop);
            });
        } else {
            nbtUtilsFile.removeNBT(getId(tileState), gambleShop);
        }
    }

    /**
     * Parses the stored text with the SignShop constructor; null or empty gives null.
     */
    public @Nullable SignShop getSignShop(Sign tileState) {
        @Nullable String data = isPersistent ? NBT.getPersistentData(tileState, (nbt) -> {
            return nbt.getString(this.signShop);
        }) : nbtUtilsFile.getNbt(getId(tileState), this.signShop);

        if (data == null || data.equalsIgnoreCase("")) {
            return null;
        }
        return new SignShop(data);
    }

    /**
     * Unlike addSetMaterial, this sets the item flag without checking the material flag.
     */
    public void addSetItem(Sign tileState) {
        if (isPersistent) {
            NBT.modifyPersistentData(tileState, (nbt) -> {
                nbt.setString(signNeedItem, "true");
            });
        } else {
            nbtUtilsFile.addNBT(getId(tileState), signNeedItem, true);

        }
    }

    public boolean signNeedItemStack(Sign tileState) {
        @Nullable String data = isPersistent ? NBT.getPersistentData(tileState, (nbt) -> {
            return nbt.getString(signNeedItem);
        }) : nbtUtilsFile.getNbt(getId(tileState), signNeedItem);

        return data != null && !data.equalsIgnoreCase("");
    }

    public void removeItemStack(Sign tileState) {
        if (isPersistent) {
            NBT.modifyPersistentData(tileState, (nbt) -> {
                nbt.removeKey(signNeedItem);
            });
        } else {
            nbtUtilsFile.removeNBT(getId(tileState), signNeedItem);

        }
    }


    /**
     * isChestShop counts any non-empty id as a chest shop.
     */
    public void addChestShop(Container tileState, String id) {
        if (isPersistent) {
            NBT.modifyPersistentData(tileState, (nbt) -> {
                nbt.setString(chestShop, id);
            });
        } else {
            nbtUtilsFile.addNBT(getId(tileState), chestShop, id);
        }
    }

    /**
     * Stores the linked sign's location as text. getSignShop(Container) parses it with
     * LocationUtils.stringToLoc, so it must be written in that method's format.
     */
    public void addChestShopSign(Container tileState, String location) {
        if (isPersistent) {
            NBT.modifyPersistentData(tileState, (nbt) -> {
                nbt.setString(chestShopSign, location);
            });
        } else {
            nbtUtilsFile.addNBT(getId(tileState), chestShopSign, location);
        }
    }

    public boolean isChestShop(Container tileState) {
        @Nullable String data = isPersistent ? NBT.getPersistentData(tileState, (nbt) -> {
            return nbt.getString(chestShop);
        }) : nbtUtilsFile.getNbt(getId(tileState), chestShop);

        return data != null && !data.equalsIgnoreCase("");
    }

    /**
     * Follows the container's stored sign location to the block there and reads that sign's
     * SignShop.
     */
    public @Nullable SignShop getSignShop(Container tileState) {

        @Nullable String data = isPersistent ? NBT.getPersistentData(tileState, (nbt) -> {
            return nbt.getString(chestShopSign);
        }) : nbtUtilsFile.getNbt(getId(tileState), chestShopSign);

        if (data == null || data.equalsIgnoreCase("")) {
            return null;
        }
        Location location = LocationUtils.stringToLoc(data);
        assert location != null;
        // Any material whose name contains SIGN passes, including wall variants such as
        // OAK_WALL_SIGN. If the block there is no longer a sign, the result is null.
        if (location.getBlock().getType().toString().contains("SIGN")) {
            return getSignShop((Sign) location.getBlock().getState());
        } else {
            return null;
        }
    }

    public void setNPCId(ItemStack itemStack, int id) {
        NBT.modify(itemStack, (nbt) -> {
            nbt.setInteger(npcShopId, id);
        });
    }

    /**
     * A null result maps to 0, so 0 also stands for "no NPC id".
     */
    public int getNpcShopId(ItemStack itemStack) {
        AtomicReference<Integer> result = new AtomicReference<>(null);
        NBT.get(itemStack, (nbt) -> {
            result.set(nbt.getInteger(npcShopId));
        });
        return result.get() == null ? 0 : result.get();
    }

    public void setGambleButton(ItemStack itemStack, GambleButtonAction gambleButtonAction) {
        NBT.modify(itemStack, (nbt) -> {
            nbt.setString(gambleButton, gambleButtonAction.toString());
        });
    }

    /**
     * A null stack returns null before any NBT access.
     */
    public @Nullable GambleButtonAction getGambleButtonAction(ItemStack itemStack) {
        if (itemStack == null) {
            return null;
        }
        AtomicReference<String> result = new AtomicReference<>(null);
        NBT.get(itemStack, (nbt) -> {
            result.set(nbt.getString(gambleButton));
        });

        if (result.get() == null) {
            return null;
        }
        // Any stored text that names no constant makes valueOf throw, which is handled below.
        try {
            @Nullable final GambleButtonAction gambleButtonAction = GambleButtonAction.valueOf(result.get());
            return gambleButtonAction;
        } catch (IllegalArgumentException e) {
            // When the Gambling Button is not a "special" button and therefore the NBTData is not set;
            return null;
        }
    }

    /**
     * A value of 0 is indistinguishable from unset, since hasCurrencyValue treats 0 as absent.
     */
    public void setCurrencyValue(ItemStack itemStack, int value) {
        NBT.modify(itemStack, (nbt) -> {
            nbt.setInteger(currencyValue, value);
        });
    }

    public void setCurrencyManager(ItemStack itemStack, String currencyManager) {
        NBT.modify(itemStack, (nbt) -> {
            nbt.setString(this.currencyManager, currencyManager);
        });
    }

    /**
     * Returns false for a null or zero value.
     */
    public boolean hasCurrencyValue(ItemStack itemStack) {
        AtomicReference<Integer> data = new AtomicReference<>(null);

        NBT.get(itemStack, (nbt) -> {
            data.set(nbt.getInteger(currencyValue));
        });

        return data.get() != null && data.get() != 0;
    }

    public boolean hasCurrencyManager(ItemStack itemStack) {
        AtomicReference<String> data = new AtomicReference<>(null);

        NBT.get(itemStack, (nbt) -> {
            data.set(nbt.getString(currencyManager));
        });

        return data.get() != null && !data.get().equalsIgnoreCase("");
    }

    /**
     * Unboxes the Integer, so a null reference would throw NullPointerException; check
     * hasCurrencyValue first.
     */
    public int getCurrencyValue(ItemStack itemStack) {
        AtomicReference<Integer> data = new AtomicReference<>(null);

        NBT.get(itemStack, (nbt) -> {
            data.set(nbt.getInteger(currencyValue));
        });
        return data.get();

    }

    /**
     * Returns the stored string as is, with no empty-to-null mapping, unlike the check in
     * hasCurrencyManager.
     */
    public String getCurrencyManager(ItemStack itemStack) {
        AtomicReference<String> data = new AtomicReference<>(null);

        NBT.get(itemStack, (nbt) -> {
            data.set(nbt.getString(currencyManager));
        });
        return data.get();

    }

}
