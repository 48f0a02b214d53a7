// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.block.banner;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.DyeColor;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.serialization.ConfigurationSerializable;

import standin.Registries;

public class Pattern implements ConfigurationSerializable {
    private final DyeColor color;
    private final PatternType pattern;

    public Pattern(DyeColor color, PatternType pattern) {
        this.color = color;
        this.pattern = pattern;
    }

    /** From the serialize() form: "color" (dye name) and "pattern" (type key, e.g. minecraft:stripe_top). */
    public Pattern(Map<String, Object> map) {
        this.color = DyeColor.valueOf(String.valueOf(map.get("color")));
        NamespacedKey key = NamespacedKey.fromString(String.valueOf(map.get("pattern")).toLowerCase());
        this.pattern = key == null ? null : Registries.of(PatternType.class).get(key);
        if (pattern == null) throw new IllegalArgumentException("Unknown banner pattern: " + map.get("pattern"));
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("color", color.name());
        map.put("pattern", pattern.getKey().toString());
        return map;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Pattern && ((Pattern) o).color == color && ((Pattern) o).pattern.equals(pattern);
    }

    @Override
    public int hashCode() {
        return color.hashCode() * 31 + pattern.hashCode();
    }
}
