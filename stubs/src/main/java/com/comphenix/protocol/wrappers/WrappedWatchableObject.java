// Stand-in for ProtocolLib (com.comphenix.protocol): only the members this plug-in calls.
package com.comphenix.protocol.wrappers;

/** One entry of an entity's data watcher (the form used before 1.19). */
public class WrappedWatchableObject {
    private final int index;
    private final Object value;

    public WrappedWatchableObject(int index, Object value) {
        this.index = index;
        this.value = value;
    }

    @Override
    public String toString() {
        return index + "=" + WrappedDataValue.describe(value);
    }
}
