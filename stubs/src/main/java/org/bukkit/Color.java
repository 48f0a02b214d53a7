// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.serialization.ConfigurationSerializable;

public final class Color implements ConfigurationSerializable {
    public static final Color WHITE = fromRGB(0xFFFFFF);
    public static final Color SILVER = fromRGB(0xC0C0C0);
    public static final Color GRAY = fromRGB(0x808080);
    public static final Color BLACK = fromRGB(0x000000);
    public static final Color RED = fromRGB(0xFF0000);
    public static final Color MAROON = fromRGB(0x800000);
    public static final Color YELLOW = fromRGB(0xFFFF00);
    public static final Color OLIVE = fromRGB(0x808000);
    public static final Color LIME = fromRGB(0x00FF00);
    public static final Color GREEN = fromRGB(0x008000);
    public static final Color AQUA = fromRGB(0x00FFFF);
    public static final Color TEAL = fromRGB(0x008080);
    public static final Color BLUE = fromRGB(0x0000FF);
    public static final Color NAVY = fromRGB(0x000080);
    public static final Color FUCHSIA = fromRGB(0xFF00FF);
    public static final Color PURPLE = fromRGB(0x800080);
    public static final Color ORANGE = fromRGB(0xFFA500);

    private final int alpha;
    private final int red;
    private final int green;
    private final int blue;

    private Color(int alpha, int red, int green, int blue) {
        for (int c : new int[]{alpha, red, green, blue}) {
            if (c < 0 || c > 255) throw new IllegalArgumentException("Colour channel out of range 0-255: " + c);
        }
        this.alpha = alpha;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public static Color fromRGB(int red, int green, int blue) {
        return new Color(255, red, green, blue);
    }

    public static Color fromRGB(int rgb) {
        if ((rgb >> 24) != 0) throw new IllegalArgumentException("Extraneous data in: " + Integer.toHexString(rgb));
        return fromRGB(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
    }

    public int asRGB() {
        return red << 16 | green << 8 | blue;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("ALPHA", alpha);
        map.put("RED", red);
        map.put("BLUE", blue);
        map.put("GREEN", green);
        return map;
    }

    /** Reads RED, GREEN, BLUE (and ALPHA, default 255) channels; a missing colour channel counts as 0. */
    public static Color deserialize(Map<String, Object> map) {
        return new Color(channel(map, "ALPHA", 255), channel(map, "RED", 0), channel(map, "GREEN", 0), channel(map, "BLUE", 0));
    }

    /**
     * A missing or non-numeric channel gives the default here, whereas Bukkit's Color.deserialize
     * throws IllegalArgumentException for either.
     */
    private static int channel(Map<String, Object> map, String key, int def) {
        Object v = map.get(key);
        return v instanceof Number ? ((Number) v).intValue() : def;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color && ((Color) o).asRGB() == asRGB() && ((Color) o).alpha == alpha;
    }

    @Override
    public int hashCode() {
        return asRGB() ^ alpha << 24;
    }

    @Override
    public String toString() {
        return "Color:[argb0x" + Integer.toHexString(alpha << 24 | asRGB()).toUpperCase() + "]";
    }
}
