// Stand-in for the NBT library (relocated NBT-API): only the members this plug-in calls.
package me.pm2.infiniteshops.utils.nbtapi.iface;

public interface ReadWriteNBT extends ReadableNBT {
    void setByte(String key, Byte value);

    void setShort(String key, Short value);

    void setInteger(String key, Integer value);

    void setLong(String key, Long value);

    void setFloat(String key, Float value);

    void setDouble(String key, Double value);

    void setString(String key, String value);

    void setByteArray(String key, byte[] value);

    void setIntArray(String key, int[] value);

    void setLongArray(String key, long[] value);

    void removeKey(String key);

    ReadWriteNBT getOrCreateCompound(String key);

    void mergeCompound(ReadableNBT other);
}
