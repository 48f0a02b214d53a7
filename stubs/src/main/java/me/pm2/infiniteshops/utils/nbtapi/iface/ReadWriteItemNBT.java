// Stand-in for the NBT library (relocated NBT-API): only the members this plug-in calls.
package me.pm2.infiniteshops.utils.nbtapi.iface;

public interface ReadWriteItemNBT extends ReadWriteNBT, ReadableItemNBT {
}
