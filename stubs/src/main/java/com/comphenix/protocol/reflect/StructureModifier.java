// Stand-in for ProtocolLib (com.comphenix.protocol): only the members this plug-in calls.
package com.comphenix.protocol.reflect;

import java.util.ArrayList;
import java.util.List;

/** The packet's fields of one kind, by index; a field not written yet reads as null. */
public class StructureModifier<T> {
    private final List<T> values = new ArrayList<>();

    public T read(int fieldIndex) throws FieldAccessException {
        // Out of range gives null here, where ProtocolLib throws FieldAccessException.
        return fieldIndex >= 0 && fieldIndex < values.size() ? values.get(fieldIndex) : null;
    }

    public StructureModifier<T> write(int fieldIndex, T value) throws FieldAccessException {
        while (values.size() <= fieldIndex) {
            values.add(null);
        }
        values.set(fieldIndex, value);
        return this;
    }

    /** Every field kind exists on a stand-in packet, so this always writes. */
    public StructureModifier<T> writeSafely(int fieldIndex, T value) throws FieldAccessException {
        return write(fieldIndex, value);
    }

    public int size() {
        return values.size();
    }

    /** The written values in index order. */
    public List<T> getValues() {
        return new ArrayList<>(values);
    }
}
