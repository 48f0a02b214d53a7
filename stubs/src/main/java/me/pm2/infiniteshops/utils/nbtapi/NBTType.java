// Stand-in for the NBT library (relocated NBT-API): only the members this plug-in calls.
package me.pm2.infiniteshops.utils.nbtapi;

public enum NBTType {
    NBTTagEnd(0), NBTTagByte(1), NBTTagShort(2), NBTTagInt(3), NBTTagLong(4), NBTTagFloat(5), NBTTagDouble(6),
    NBTTagByteArray(7), NBTTagString(8), NBTTagList(9), NBTTagCompound(10), NBTTagIntArray(11), NBTTagLongArray(12);

    private final int id;

    NBTType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /** The tag type of a stored value (null for none). */
    public static NBTType of(Object value) {
        if (value == null) return NBTTagEnd;
        if (value instanceof Byte) return NBTTagByte;
        if (value instanceof Short) return NBTTagShort;
        if (value instanceof Integer) return NBTTagInt;
        if (value instanceof Long) return NBTTagLong;
        if (value instanceof Float) return NBTTagFloat;
        if (value instanceof Double) return NBTTagDouble;
        if (value instanceof byte[]) return NBTTagByteArray;
        if (value instanceof String) return NBTTagString;
        if (value instanceof java.util.List) return NBTTagList;
        if (value instanceof NBTCompound) return NBTTagCompound;
        if (value instanceof int[]) return NBTTagIntArray;
        if (value instanceof long[]) return NBTTagLongArray;
        throw new IllegalArgumentException("Not an NBT value: " + value.getClass());
    }
}
