// Stand-in for the NBT library (relocated NBT-API): only the members this plug-in calls.
package me.pm2.infiniteshops.utils.nbtapi;

import java.util.function.Consumer;
import java.util.function.Function;

import me.pm2.infiniteshops.utils.nbtapi.iface.ReadWriteItemNBT;
import me.pm2.infiniteshops.utils.nbtapi.iface.ReadWriteNBT;
import me.pm2.infiniteshops.utils.nbtapi.iface.ReadableItemNBT;
import me.pm2.infiniteshops.utils.nbtapi.iface.ReadableNBT;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

import standin.StandinItemMeta;
import standin.StandinPersistentData;

/**
 * Item tags live in a hidden compound of the stand-in's item meta (and the data components in a second one);
 * entity and block-state tags are the compound behind their PersistentDataContainer (for a placed block state, the
 * live block entity's, as NBT-API reads and writes the tile entity rather than the snapshot).
 */
public final class NBT {
    private NBT() {
    }

    public static void get(ItemStack item, Consumer<ReadableItemNBT> getter) {
        getter.accept(readNbt(item));
    }

    /** A copy of the item's tags (empty for air). */
    public static ReadableItemNBT readNbt(ItemStack item) {
        StandinItemMeta meta = (StandinItemMeta) item.getItemMeta();
        return meta == null ? new NBTCompound() : meta.nbt().copy();
    }

    /** Runs the consumer on the item's tags and writes them back onto the item. */
    public static void modify(ItemStack item, Consumer<ReadWriteItemNBT> consumer) {
        StandinItemMeta meta = meta(item);
        consumer.accept(meta.nbt());
        item.setItemMeta(meta);
    }

    public static void getComponents(ItemStack item, Consumer<ReadableNBT> getter) {
        StandinItemMeta meta = (StandinItemMeta) item.getItemMeta();
        getter.accept(meta == null ? new NBTCompound() : meta.components().copy());
    }

    public static void modifyComponents(ItemStack item, Consumer<ReadWriteNBT> consumer) {
        StandinItemMeta meta = meta(item);
        consumer.accept(meta.components());
        item.setItemMeta(meta);
    }

    private static StandinItemMeta meta(ItemStack item) {
        StandinItemMeta meta = (StandinItemMeta) item.getItemMeta();
        if (meta == null) throw new NbtApiException("Can't modify the NBT of an air item");
        return meta;
    }

    private static NBTCompound persistent(Object holder) {
        return StandinPersistentData.of(holder).nbt();
    }

    public static <T> T getPersistentData(Entity entity, Function<ReadableNBT, T> getter) {
        return getter.apply(persistent(entity).copy());
    }

    public static <T> T getPersistentData(BlockState blockState, Function<ReadableNBT, T> getter) {
        return getter.apply(persistent(blockState).copy());
    }

    public static void modifyPersistentData(Entity entity, Consumer<ReadWriteNBT> consumer) {
        consumer.accept(persistent(entity));
    }

    public static void modifyPersistentData(BlockState blockState, Consumer<ReadWriteNBT> consumer) {
        consumer.accept(persistent(blockState));
    }

    /** Parses SNBT text, e.g. {id:"x",count:1b}. */
    public static ReadWriteNBT parseNBT(String nbt) {
        return NBTCompound.parse(nbt);
    }
}
