/*
 * Plays sounds for players. playSnd reads "sounds.<name>" from settings, and getSoundValue parses
 * "name;volume;pitch", where an empty value means no sound and volume and pitch default to 1.
 * Names are looked up in the Bukkit sound Registry when the server has one, and the Sound enum is
 * the fallback. Invalid names are logged and not played.
 */
package me.pm2.infiniteshops.utils;

import java.util.Objects;

import me.pm2.infiniteshops.InfiniteShops;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

public class SoundUtils {

    public static void playSnd(Player player, String sound) {
        Object[] o = getSoundValue(InfiniteShops.getInstance().getSettings().getConfigValue("sounds." + sound, String.class).toString());
        // An empty config value gives a one-element array holding null, so nothing plays and o[1]
        // is never read.
        if (o[0] != null) {
            playSound(player, (String) o[0], (float) o[1], (float) o[2]);
        }
    }

    public static Object[] getSoundValue(String sound) {
        // Result is {name, volume, pitch}; for example "block.note_block.pling;0.5" gives {name,
        // 0.5f, 1f}, and unparsable numbers fall back to 1.
        if (sound.equalsIgnoreCase("")) return new Object[]{null};

        if (!sound.contains(";")) {
            return new Object[]{sound, 1f, 1f};
        }

        String[] s = sound.split(";");
        float volume;
        try {
            volume = Float.parseFloat(s[1]);
        } catch (NumberFormatException e) {
            volume = 1f;
        }

        if (s.length == 2) {
            return new Object[]{s[0], volume, 1f};
        }

        float pitch;
        try {
            pitch = Float.parseFloat(s[2]);
        } catch (NumberFormatException e) {
            pitch = 1f;
        }

        return new Object[]{s[0], volume, pitch};
    }

    //Default volume = 1 and pitch = 1;
    public static void playSound(Player player, String sound) {

        // Checked here and again in the four-argument overload.
        if (!isSoundValid(sound)) {
            ChatUtils.log("Invalid sound found, please check the value " + sound);
            return;
        }

        playSound(player, sound, 1, 1);
    }

    public static void playSound(Player player, String sound, float volume, float pitch) {
        if (!isSoundValid(sound)) {
            ChatUtils.log("Invalid sound found, please check the value " + sound);
            return;
        }

        // Falls back to ENTITY_PLAYER_LEVELUP when getSound returns null.
        player.playSound(player.getLocation(), getSound(sound) != null ? Objects.requireNonNull(getSound(sound)) : Sound.ENTITY_PLAYER_LEVELUP, volume, pitch);
    }

    /**
     * A Registry hit on the dotted key is accepted first; a registry miss or a missing registry
     * falls back to the Sound enum by name.
     */
    private static boolean isSoundValid(String sound) {
        NamespacedKey namespaced = NamespacedKeyUtils.getNamespacedKey(getNamespaced(sound));
        try {
            // Probing the class and its SOUNDS field by reflection lets this run on servers that
            // lack them.
            Class<?> registry = Class.forName("org.bukkit.Registry");
            registry.getField("SOUNDS");
            if (Registry.SOUNDS.get(namespaced) != null) return true;
        } catch (ClassNotFoundException | NoSuchFieldException ignored) {
            //Seems the server doesn't have the registry class, so we have to use a try catch.
            Object experiment = tryEnum(sound);
            return experiment != null;
        }
        Object experiment = tryEnum(sound);
        return experiment != null;
    }

    public static Sound getSound(String sound) {
        NamespacedKey namespaced = NamespacedKeyUtils.getNamespacedKey(getNamespaced(sound));

        //try to use the registry first. If it returns null, we will use the annoying try catch.
        Sound s = null;
        try {
            Class<?> registry = Class.forName("org.bukkit.Registry");
            registry.getField("SOUNDS");
            s = Registry.SOUNDS.get(namespaced);
        } catch (ClassNotFoundException | NoSuchFieldException ignored) {
            //Seems the server doesn't have the registry class, so we have to use a try catch.
        }

        // A registry miss or a missing registry falls through to the enum lookup.
        return s != null ? s : tryEnum(sound);
    }

    /**
     * Only the first and last underscores become dots: "ENTITY_PLAYER_LEVELUP" becomes
     * "entity.player.levelup" and "BLOCK_NOTE_BLOCK_PLING" becomes "block.note_block.pling"; names
     * that have a dot, or fewer than two underscores, are only lower-cased.
     */
    private static String getNamespaced(String sound) {
        String lower = sound.toLowerCase();

        //already namespaced, so leave as is.
        if (lower.contains(".")) return lower;

        int first = lower.indexOf('_');
        int last = lower.lastIndexOf('_');

        if (first == -1 || first == last) {
            return lower;
        }

        return lower.substring(0, first) +
                "." +
                lower.substring(first + 1, last) +
                "." +
                lower.substring(last + 1);
    }

    /**
     * Upper-cases the name for Sound.valueOf; any Throwable yields null.
     */
    private static Sound tryEnum(String name) {
        try {
            return Sound.valueOf(name.toUpperCase());
        } catch (Throwable ignored) {
        }
        return null;
    }
}
