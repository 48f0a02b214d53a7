// Stand-in for ProtocolLib (com.comphenix.protocol): only the members this plug-in calls.
package com.comphenix.protocol.wrappers;

import java.util.Optional;

import net.md_5.bungee.api.chat.BaseComponent;

/** One entity data value (index, serializer, value) as sent from 1.19. */
public class WrappedDataValue {
    private final int index;
    private final WrappedDataWatcher.Serializer serializer;
    private final Object value;

    public WrappedDataValue(int index, WrappedDataWatcher.Serializer serializer, Object value) {
        this.index = index;
        this.serializer = serializer;
        this.value = value;
    }

    /** Readable form of a data value: optionals unwrapped, chat components as their legacy text in quotes. */
    static String describe(Object value) {
        if (value instanceof Optional<?> optional) {
            return optional.map(WrappedDataValue::describe).orElse("empty");
        }
        if (value instanceof BaseComponent component) {
            return '"' + component.toLegacyText() + '"';
        }
        return String.valueOf(value);
    }

    @Override
    public String toString() {
        return index + ":" + serializer + "=" + describe(value);
    }
}
