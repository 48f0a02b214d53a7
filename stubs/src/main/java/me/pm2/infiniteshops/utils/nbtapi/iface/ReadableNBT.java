// Stand-in for the NBT library (relocated NBT-API): only the members this plug-in calls.
package me.pm2.infiniteshops.utils.nbtapi.iface;

import java.util.Set;

import me.pm2.infiniteshops.utils.nbtapi.NBTType;

public interface ReadableNBT {
    Set<String> getKeys();

    boolean hasTag(String key);

    NBTType getType(String key);

    Byte getByte(String key);

    Short getShort(String key);

    Integer getInteger(String key);

    Long getLong(String key);

    Float getFloat(String key);

    Double getDouble(String key);

    String getString(String key);

    byte[] getByteArray(String key);

    int[] getIntArray(String key);

    long[] getLongArray(String key);

    ReadableNBT getCompound(String key);
}
