// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit;

import java.util.Locale;
import java.util.stream.Stream;

import org.bukkit.potion.PotionEffectType;

import standin.Registries;

public interface Registry<T extends Keyed> extends Iterable<T> {
    Registry<PotionEffectType> EFFECT = Registries.of(PotionEffectType.class);
    Registry<Sound> SOUNDS = Registries.of(Sound.class);

    T get(NamespacedKey key);

    Stream<T> stream();

    /** Looks a value up by its key text, e.g. "sharpness" or "minecraft:sharpness" (case and spaces forgiven). */
    default T match(String input) {
        if (input == null) throw new IllegalArgumentException("Input cannot be null");
        NamespacedKey key = NamespacedKey.fromString(input.toLowerCase(Locale.ROOT).replaceAll("\\s+", "_"));
        return key == null ? null : get(key);
    }
}
