// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    Map<String, Object> getValues(boolean deep);
    boolean contains(String path);
    boolean isSet(String path);
    String getName();
    String getCurrentPath();
    ConfigurationSection getParent();
    Object get(String path);
    Object get(String path, Object def);
    void set(String path, Object value);
    ConfigurationSection createSection(String path);
    String getString(String path);
    String getString(String path, String def);
    int getInt(String path);
    int getInt(String path, int def);
    boolean getBoolean(String path);
    boolean getBoolean(String path, boolean def);
    double getDouble(String path);
    double getDouble(String path, double def);
    long getLong(String path);
    long getLong(String path, long def);
    boolean isInt(String path);
    boolean isLong(String path);
    boolean isDouble(String path);
    boolean isString(String path);
    boolean isConfigurationSection(String path);
    List<?> getList(String path);
    List<String> getStringList(String path);
    List<Integer> getIntegerList(String path);
    List<Long> getLongList(String path);
    List<Byte> getByteList(String path);
    List<Map<?, ?>> getMapList(String path);
    <T> T getObject(String path, Class<T> clazz);
    ConfigurationSection getConfigurationSection(String path);
}
