// Stand-in for Citizens (net.citizensnpcs): only the members this plug-in calls.
package net.citizensnpcs.api.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** A data key kept in memory. */
public class MemoryDataKey extends DataKey {
    /**
     * Keys are kept flat in one map here, while Citizens nests dotted keys as configuration
     * sections.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public boolean getBoolean(String key) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    @Override
    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? "" : value.toString();
    }

    @Override
    public void setBoolean(String key, boolean value) {
        values.put(key, value);
    }

    @Override
    public void setString(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
