// Stand-in for PlaceholderAPI (me.clip.placeholderapi): only the members this plug-in calls.
package me.clip.placeholderapi;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

import standin.plugins.PlaceholderAPIPlugin;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]*)%");

    private PlaceholderAPI() {
    }

    /** Replaces each %identifier_params% that a registered expansion answers; the others stay as they are. */
    public static String setPlaceholders(Player player, String text) {
        return replace(player, text);
    }

    public static List<String> setPlaceholders(Player player, List<String> text) {
        if (text == null) {
            return null;
        }
        List<String> out = new ArrayList<>();
        for (String line : text) {
            out.add(replace(player, line));
        }
        return out;
    }

    private static String replace(OfflinePlayer player, String text) {
        if (text == null || text.indexOf('%') < 0) {
            return text;
        }
        PlaceholderAPIPlugin plugin = PlaceholderAPIPlugin.get();
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = plugin.expansion(matcher.group(1));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
