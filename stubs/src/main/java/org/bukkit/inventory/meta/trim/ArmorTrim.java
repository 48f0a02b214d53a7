// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.inventory.meta.trim;

import java.util.Objects;

public class ArmorTrim {
    private final TrimMaterial material;
    private final TrimPattern pattern;

    /**
     * A null material or pattern throws NullPointerException here, whereas Bukkit throws
     * IllegalArgumentException.
     */
    public ArmorTrim(TrimMaterial material, TrimPattern pattern) {
        this.material = Objects.requireNonNull(material, "material");
        this.pattern = Objects.requireNonNull(pattern, "pattern");
    }

    public TrimMaterial getMaterial() {
        return material;
    }

    public TrimPattern getPattern() {
        return pattern;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArmorTrim && ((ArmorTrim) o).material.equals(material) && ((ArmorTrim) o).pattern.equals(pattern);
    }

    @Override
    public int hashCode() {
        return Objects.hash(material, pattern);
    }
}
