// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String path;
    private final String name;

    protected MemorySection() {
        this.parent = null;
        this.path = "";
        this.name = "";
    }

    protected MemorySection(MemorySection parent, String name) {
        this.parent = parent;
        this.name = name;
        this.path = parent.path.isEmpty() ? name : parent.path + "." + name;
    }

    /** The section holding the defaults for this one, if the root has defaults. */
    protected ConfigurationSection getDefaultSection() {
        MemorySection root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        ConfigurationSection defaults = root.rootDefaults();
        if (defaults == null) {
            return null;
        }
        return path.isEmpty() ? defaults : defaults.getConfigurationSection(path);
    }

    protected ConfigurationSection rootDefaults() {
        return null;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collect(keys, null, deep);
        return keys;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        collect(null, values, deep);
        return values;
    }

    /**
     * With copyDefaults on, Bukkit also adds the keys and values of the default section to getKeys
     * and getValues; this stub lists only the section's own entries.
     */
    private void collect(Set<String> keys, Map<String, Object> values, boolean deep) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (keys != null) {
                keys.add(e.getKey());
            } else {
                values.put(e.getKey(), e.getValue());
            }
            if (deep && e.getValue() instanceof MemorySection) {
                MemorySection child = (MemorySection) e.getValue();
                if (keys != null) {
                    for (String k : child.getKeys(true)) {
                        keys.add(e.getKey() + "." + k);
                    }
                } else {
                    for (Map.Entry<String, Object> c : child.getValues(true).entrySet()) {
                        values.put(e.getKey() + "." + c.getKey(), c.getValue());
                    }
                }
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    /**
     * Bukkit's isSet falls back to contains, and so counts defaults, when the root has
     * copyDefaults on; this stub ignores that option and checks only values that are set.
     */
    @Override
    public boolean isSet(String path) {
        return get(path, null) != null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getCurrentPath() {
        return path;
    }

    @Override
    public ConfigurationSection getParent() {
        return parent;
    }

    @Override
    public Object get(String path) {
        ConfigurationSection defaults = getDefaultSection();
        return get(path, defaults == null || defaults == this ? null : defaults.get(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object value = map.get(path);
            return value == null ? def : value;
        }
        Object child = map.get(path.substring(0, dot));
        return child instanceof MemorySection ? ((MemorySection) child).get(path.substring(dot + 1), def) : def;
    }

    /**
     * Paths always split on '.', where Bukkit uses the root's configurable separator, and a Map
     * value becomes a nested section here, while Bukkit's set stores the Map as given.
     */
    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            Object child = map.get(head);
            if (!(child instanceof MemorySection)) {
                if (value == null) {
                    return;
                }
                child = new MemorySection(this, head);
                map.put(head, child);
            }
            ((MemorySection) child).set(path.substring(dot + 1), value);
            return;
        }
        if (value == null) {
            map.remove(path);
        } else if (value instanceof Map) {
            MemorySection section = new MemorySection(this, path);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                section.set(String.valueOf(e.getKey()), e.getValue());
            }
            map.put(path, section);
        } else {
            map.put(path, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        set(path, new LinkedHashMap<>());
        return getConfigurationSection(path);
    }

    @Override
    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? null : value.toString();
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    /**
     * Unlike Bukkit, a value in the default section wins over the def argument, and a numeric
     * string such as "7" gives 7 through parse, where Bukkit returns def for any non-number;
     * getBoolean, getDouble and getLong take defaults in the same order.
     */
    @Override
    public int getInt(String path, int def) {
        Object value = get(path, null);
        if (value == null) {
            value = get(path);
        }
        return value instanceof Number ? ((Number) value).intValue() : parse(value, def).intValue();
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object value = get(path, null);
        if (value == null) {
            value = get(path);
        }
        return value instanceof Boolean ? (Boolean) value : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0);
    }

    @Override
    public double getDouble(String path, double def) {
        Object value = get(path, null);
        if (value == null) {
            value = get(path);
        }
        return value instanceof Number ? ((Number) value).doubleValue() : parse(value, def).doubleValue();
    }

    @Override
    public long getLong(String path) {
        return getLong(path, 0);
    }

    @Override
    public long getLong(String path, long def) {
        Object value = get(path, null);
        if (value == null) {
            value = get(path);
        }
        return value instanceof Number ? ((Number) value).longValue() : parse(value, def).longValue();
    }

    private static Number parse(Object value, Number def) {
        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (NumberFormatException ignored) {
                return def;
            }
        }
        return def;
    }

    @Override
    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    @Override
    public boolean isLong(String path) {
        Object value = get(path);
        return value instanceof Long || value instanceof Integer;
    }

    @Override
    public boolean isDouble(String path) {
        return get(path) instanceof Double;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public List<?> getList(String path) {
        Object value = get(path);
        return value instanceof List ? (List<?>) value : null;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    out.add(String.valueOf(o));
                }
            }
        }
        return out;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        for (Number n : numbers(path)) {
            out.add(n.intValue());
        }
        return out;
    }

    @Override
    public List<Long> getLongList(String path) {
        List<Long> out = new ArrayList<>();
        for (Number n : numbers(path)) {
            out.add(n.longValue());
        }
        return out;
    }

    @Override
    public List<Byte> getByteList(String path) {
        List<Byte> out = new ArrayList<>();
        for (Number n : numbers(path)) {
            out.add(n.byteValue());
        }
        return out;
    }

    /**
     * Strings go through Double.parseDouble, so "1.5" becomes 1 in getIntegerList, where Bukkit's
     * Integer.valueOf skips it; characters are dropped here, though Bukkit converts them.
     */
    private List<Number> numbers(String path) {
        List<Number> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                Number n = o instanceof Number ? (Number) o : parse(o, null);
                if (n != null) {
                    out.add(n);
                }
            }
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                if (o instanceof Map) {
                    out.add((Map<?, ?>) o);
                }
            }
        }
        return out;
    }

    @Override
    public <T> T getObject(String path, Class<T> clazz) {
        Object value = get(path);
        return clazz.isInstance(value) ? clazz.cast(value) : null;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value instanceof ConfigurationSection) {
            return (ConfigurationSection) value;
        }
        value = get(path);
        return value instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + path + "']";
    }
}
