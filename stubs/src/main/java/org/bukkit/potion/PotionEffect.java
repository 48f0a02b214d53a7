// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.serialization.ConfigurationSerializable;

import standin.Registries;

public class PotionEffect implements ConfigurationSerializable {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;
    private final boolean icon;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        if (type == null) throw new IllegalArgumentException("effect type cannot be null");
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this(type, duration, amplifier, false, true, true);
    }

    /** From the serialize() form: "effect" (key), "duration", "amplifier", "ambient", "has-particles", "has-icon". */
    public PotionEffect(Map<String, Object> map) {
        this(effect(map.get("effect")), number(map, "duration"), number(map, "amplifier"), flag(map, "ambient", false),
                flag(map, "has-particles", true), flag(map, "has-icon", true));
    }

    private static PotionEffectType effect(Object value) {
        NamespacedKey key = value == null ? null : NamespacedKey.fromString(value.toString().toLowerCase());
        PotionEffectType type = key == null ? null : Registries.of(PotionEffectType.class).get(key);
        if (type == null) throw new IllegalArgumentException("Unknown potion effect: " + value);
        return type;
    }

    private static int number(Map<String, Object> map, String key) {
        Object v = map.get(key);
        if (!(v instanceof Number)) throw new IllegalArgumentException(key + " must be a number");
        return ((Number) v).intValue();
    }

    private static boolean flag(Map<String, Object> map, String key, boolean def) {
        Object v = map.get(key);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    public PotionEffectType getType() {
        return type;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("effect", type.getKey().toString());
        map.put("duration", duration);
        map.put("amplifier", amplifier);
        map.put("ambient", ambient);
        map.put("has-particles", particles);
        map.put("has-icon", icon);
        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PotionEffect)) return false;
        PotionEffect e = (PotionEffect) o;
        return type.equals(e.type) && duration == e.duration && amplifier == e.amplifier && ambient == e.ambient
                && particles == e.particles && icon == e.icon;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, duration, amplifier, ambient, particles, icon);
    }

    @Override
    public String toString() {
        return type.getKey() + (ambient ? ":(" : ":") + duration + "t-x" + amplifier + (ambient ? ")" : "");
    }
}
