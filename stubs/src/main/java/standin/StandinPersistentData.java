// Stand-in server (standin): a PersistentDataContainer, kept as an NBT compound of "namespace:key" tags as on a real server.
package standin;

import java.util.LinkedHashSet;
import java.util.Set;

import me.pm2.infiniteshops.utils.nbtapi.NBTCompound;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.persistence.PersistentDataType;

public class StandinPersistentData implements PersistentDataContainer, PersistentDataAdapterContext {
    private final NBTCompound nbt;

    public StandinPersistentData() {
        this.nbt = new NBTCompound();
    }

    public StandinPersistentData(StandinPersistentData other) {
        this.nbt = other.nbt.copy();
    }

    /**
     * The container the NBT stand-in reads and writes for a holder (entity or block state). For a block state of a
     * block in a world it is the block's live block-entity container, not the snapshot's, as NBT-API works on the
     * tile entity itself; otherwise the holder's own.
     */
    public static StandinPersistentData of(Object holder) {
        if (holder instanceof StandinBlockState) {
            StandinBlock block = ((StandinBlockState) holder).block;
            StandinBlockState live = block == null ? null : block.tile;
            if (live != null) return live.data;
        }
        return (StandinPersistentData) ((PersistentDataHolder) holder).getPersistentDataContainer();
    }

    /** The live compound behind this container (what the NBT stand-in's persistent-data calls read and write). */
    public NBTCompound nbt() {
        return nbt;
    }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (value == null) throw new IllegalArgumentException("The value cannot be null");
        nbt.set(key.toString(), type.toPrimitive(value, this));
    }

    /** True when the key holds a value of the type's primitive class (BOOLEAN and BYTE both match a byte). */
    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(nbt.get(key.toString()));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = nbt.get(key.toString());
        if (value == null) return null;
        if (!type.getPrimitiveType().isInstance(value)) {
            throw new IllegalArgumentException("The found tag instance (" + value.getClass().getSimpleName()
                    + ") cannot store " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(value), this);
    }

    /** The namespaced keys; raw tags without a namespace (written through the NBT stand-in) are left out. */
    @Override
    public Set<NamespacedKey> getKeys() {
        Set<NamespacedKey> keys = new LinkedHashSet<>();
        for (String key : nbt.getKeys()) {
            if (key.indexOf(':') > 0) {
                NamespacedKey namespacedKey = NamespacedKey.fromString(key);
                if (namespacedKey != null) keys.add(namespacedKey);
            }
        }
        return keys;
    }

    public boolean isEmpty() {
        return nbt.isEmpty();
    }

    @Override
    public PersistentDataContainer newPersistentDataContainer() {
        return new StandinPersistentData();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinPersistentData && ((StandinPersistentData) o).nbt.equals(nbt);
    }

    @Override
    public int hashCode() {
        return nbt.hashCode();
    }
}
