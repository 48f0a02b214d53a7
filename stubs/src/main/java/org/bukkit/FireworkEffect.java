// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.serialization.ConfigurationSerializable;

public final class FireworkEffect implements ConfigurationSerializable {
    public enum Type {
        BALL, BALL_LARGE, STAR, BURST, CREEPER
    }

    private final boolean flicker;
    private final boolean trail;
    private final List<Color> colors;
    private final List<Color> fadeColors;
    private final Type type;

    FireworkEffect(boolean flicker, boolean trail, List<Color> colors, List<Color> fadeColors, Type type) {
        // An empty colour list throws IllegalStateException here; Bukkit's FireworkEffect rejects
        // it with IllegalArgumentException.
        if (colors.isEmpty()) throw new IllegalStateException("Cannot make FireworkEffect without any color");
        this.flicker = flicker;
        this.trail = trail;
        this.colors = List.copyOf(colors);
        this.fadeColors = List.copyOf(fadeColors);
        this.type = type;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean flicker;
        private boolean trail;
        private final List<Color> colors = new ArrayList<>();
        private final List<Color> fadeColors = new ArrayList<>();
        private Type type = Type.BALL;

        Builder() {
        }

        public Builder with(Type type) {
            this.type = type;
            return this;
        }

        public Builder withFlicker() {
            return flicker(true);
        }

        public Builder flicker(boolean flicker) {
            this.flicker = flicker;
            return this;
        }

        public Builder trail(boolean trail) {
            this.trail = trail;
            return this;
        }

        public Builder withColor(Color... colors) {
            // Null colours are added without a check, whereas Bukkit's builder rejects each null
            // with IllegalArgumentException.
            this.colors.addAll(Arrays.asList(colors));
            return this;
        }

        public Builder withColor(Iterable<?> colors) {
            // A non-Color entry fails here with ClassCastException, and a null entry is kept;
            // Bukkit's builder rejects both with IllegalArgumentException.
            colors.forEach(c -> this.colors.add((Color) c));
            return this;
        }

        public Builder withFade(Color... colors) {
            this.fadeColors.addAll(Arrays.asList(colors));
            return this;
        }

        public Builder withFade(Iterable<?> colors) {
            colors.forEach(c -> this.fadeColors.add((Color) c));
            return this;
        }

        public FireworkEffect build() {
            return new FireworkEffect(flicker, trail, colors, fadeColors, type);
        }
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("flicker", flicker);
        map.put("trail", trail);
        map.put("colors", new ArrayList<>(colors));
        map.put("fade-colors", new ArrayList<>(fadeColors));
        map.put("type", type.name());
        return map;
    }

    /** Reads the serialize() form; colours may be Color objects or their serialized maps. */
    @SuppressWarnings("unchecked")
    public static ConfigurationSerializable deserialize(Map<String, Object> map) {
        Object type = map.get("type");
        if (type == null) throw new IllegalArgumentException("FireworkEffect needs a type");
        // A missing flicker or trail is read as false and a missing fade list as empty here, and
        // map entries are accepted as colours; Bukkit's deserialize fails on the missing keys and
        // takes only Color entries.
        return builder().flicker(Boolean.TRUE.equals(map.get("flicker"))).trail(Boolean.TRUE.equals(map.get("trail")))
                .withColor(colorList(map.get("colors"))).withFade(colorList(map.get("fade-colors")))
                .with(Type.valueOf(type.toString())).build();
    }

    @SuppressWarnings("unchecked")
    private static List<Color> colorList(Object value) {
        List<Color> list = new ArrayList<>();
        if (value instanceof List) {
            for (Object o : (List<?>) value) list.add(o instanceof Color ? (Color) o : Color.deserialize((Map<String, Object>) o));
        }
        return list;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FireworkEffect)) return false;
        FireworkEffect e = (FireworkEffect) o;
        return flicker == e.flicker && trail == e.trail && type == e.type && colors.equals(e.colors) && fadeColors.equals(e.fadeColors);
    }

    @Override
    public int hashCode() {
        return serialize().hashCode();
    }

    @Override
    public String toString() {
        return "FireworkEffect:" + serialize();
    }
}
