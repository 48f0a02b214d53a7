package me.pm2.infiniteshops.utils;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;

/**
 * Turns the colour codes written in the files into section-sign codes.
 */
public class ColorUtils {

    private ColorUtils() { }

    /**
     * Hex colours are translated first, in the forms {@code &#RRGGBB}, {@code <#RRGGBB>} and
     * {@code #RRGGBB}, each to {@code §x§R§R§G§G§B§B}; the '&' codes go last. For example,
     * {@code "&#ff0000Hi &lthere"} gives {@code "§x§f§f§0§0§0§0Hi §lthere"}. A null text gives an
     * empty one.
     */
    public static String format(String s) {
        // "&#" goes before "#", or the '&' would be left in front of the translated colour.
        s = ChatUtils.translateHexColorCodes("&#", "", s);
        // The "<#" form also goes before the bare "#" form, or the colour would be translated and
        // the '<' and '>' left around it.
        s = ChatUtils.translateHexColorCodes("<#", ">", s);
        s = ChatUtils.translateHexColorCodes("#", "", s);
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    /**
     * Formats each line into a new list; the given list is left as it is.
     */
    public static List<String> format(List<String> lines) {
        // The new list has the same length and order as the given one.
        return lines.stream().map(ColorUtils::format).collect(Collectors.toList());
    }
}
