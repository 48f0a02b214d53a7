/*
 * Formats text for chat and console by turning PlaceholderAPI placeholders, #rrggbb hex colours
 * and & codes into section-sign colour codes. It also logs to console while suppressing repeats.
 * Each single message or multi-line block that is logged is kept in static sets and skipped,
 * ignoring case, if logged again, and totalErrors counts these entries. The remaining helpers
 * strip quotes, whitespace or colour, and find the last colour code in a string.
 */
package me.pm2.infiniteshops.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import me.clip.placeholderapi.PlaceholderAPI;

import org.apache.commons.lang.StringUtils;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ChatUtils {

    /**
     * Read by toChatColor on every call; the constructor sets it, so building an instance switches
     * placeholder handling for the whole class.
     */
    public static boolean isUsingPAPI = false;
    /**
     * Single-line messages already logged through log(String), compared ignoring case.
     */
    public static HashSet<String> knownMessageError = new HashSet<>();
    /**
     * Multi-line blocks already logged through log(String[]), matched line by line.
     */
    public static HashSet<List<String>> knownMessagesErrors = new HashSet<>();

    public ChatUtils(boolean isUsingPAPI) {
        ChatUtils.isUsingPAPI = isUsingPAPI;
    }

    /**
     * Prints the block between two dashed separator lines, then records it so that a later block
     * with the same line count and equal lines, ignoring case, is skipped.
     */
    public static void log(String[] args) {
        if (matches(args)) return;

        Bukkit.getLogger().info("-----------------------------------");
        for (String arg : args)
            Bukkit.getServer().getConsoleSender().sendMessage(ChatUtils.toChatColor(arg));
        knownMessagesErrors.add(new ArrayList<>(Arrays.stream(args).collect(Collectors.toList())));
        Bukkit.getLogger().info("-----------------------------------");
    }

    /**
     * Records the message (a null becomes a single space) and prints it grey by prefixing &7.
     */
    public static void log(String s) {
        if (matches(s)) return;

        if (s == null) s = " ";
        knownMessageError.add(s);
        Bukkit.getServer().getConsoleSender().sendMessage(ChatUtils.toChatColor("&7" + s));
    }

    /**
     * Same output as log(String), but it is neither checked nor recorded, so repeats always print.
     */
    public static void logWithoutError(String s) {
        if (s == null) s = " ";
        Bukkit.getServer().getConsoleSender().sendMessage(ChatUtils.toChatColor("&7" + s));
    }

    /**
     * Only stored blocks with the same number of lines are compared; a match needs every line
     * equal, ignoring case.
     */
    private static boolean matches(String[] args) {
        List<String> message = Arrays.stream(args).collect(Collectors.toList());
        int size = message.size();

        for (List<String> m : knownMessagesErrors) {
            if (m.size() != size) continue;

            boolean linesExact = true;

            for (int i = 0; i < size; i++) {
                // Once linesExact turns false it stays false, and the remaining lines are not
                // compared.
                if (linesExact) linesExact = m.get(i).equalsIgnoreCase(message.get(i));
            }
            if (linesExact) return true;
        }
        return false;
    }

    private static boolean matches(String message) {
        for (String s : knownMessageError) {
            if (s.equalsIgnoreCase(message)) return true;
        }
        return false;
    }

    public static void logFailLoad(String shopCategory, String failLoad, String failLoadValue) {
        log(new String[]{"Failed to load " + failLoad + " for shop " + shopCategory + ": " + failLoadValue});
    }

    public static void logFailed(String path, String failLoad) {
        // Semicolons become dots, for example "shops;food;price" prints as "shops.food.price".
        if (path.contains(";")) path = path.replaceAll(";", ".");
        log(new String[]{"Failed to load value for " + path + ": " + failLoad});
    }

    public static void msg(Player p, String s) {
        p.sendMessage(ChatUtils.toChatColor(s));
    }

    public static void msg(CommandSender sender, String s) {
        sender.sendMessage(ChatUtils.toChatColor(s));
    }

    /**
     * Order of steps: replacement characters become &, placeholders are resolved, the special
     * token becomes a section sign, ColorUtils.format runs, hex codes are expanded, then & codes
     * are translated; for example "&a#00ff00Hi" ends as §a§x§0§0§f§f§0§0Hi.
     */
    public static String toChatColor(String s) {
        // Unicode replacement characters are turned into & so that they go through the &
        // translation below.
        if (s.contains("\ufffd")) s = s.replaceAll("\ufffd", "&");
        if (isUsingPAPI) {
            try {
                // Placeholders are resolved against the first online player, or null when nobody
                // is online; any exception leaves the text unchanged.
                s = PlaceholderAPI.setPlaceholders((Player) Bukkit.getOnlinePlayers().stream().findFirst().orElse(null), s);
            } catch (Exception ignored) {
            }
        }
        s = s.replace("<!!special_chat_encoding!!>", COLOR_CHAR + "");
        s = ColorUtils.format(s);
        s = translateHexColorCodes("#", "", s); // Replace #f631e9 with the section-sign hex format (§x§f§6§3§1§e§9)
        s = ChatColor.translateAlternateColorCodes('&', s);

        return s;
    }

    /**
     * Section sign, char 167, the prefix of Minecraft colour codes.
     */
    public static final char COLOR_CHAR = (char) 167;

    /**
     * Returns "" for null or empty input; startTag and endTag are put into the regex unescaped,
     * and each six-digit match becomes §x plus § before each digit, for example "#00FF7Fhi" gives
     * "§x§0§0§F§F§7§Fhi".
     */
    public static String translateHexColorCodes(String startTag, String endTag, String message) {
        if (message == null || message.isEmpty()) return "";
        final Pattern hexPattern = Pattern.compile(startTag + "([A-Fa-f0-9]{6})" + endTag);
        final Matcher matcher = hexPattern.matcher(message);
        final StringBuffer buffer = new StringBuffer(message.length() + 32);
        while (matcher.find()) {
            final String group = matcher.group(1);
            matcher.appendReplacement(buffer, COLOR_CHAR + "x"
                    + COLOR_CHAR + group.charAt(0) + COLOR_CHAR + group.charAt(1)
                    + COLOR_CHAR + group.charAt(2) + COLOR_CHAR + group.charAt(3)
                    + COLOR_CHAR + group.charAt(4) + COLOR_CHAR + group.charAt(5));
        }
        return matcher.appendTail(buffer).toString();
    }

    /**
     * Reverses the & form of hex colours: in "&x&a&b&c&d&e&f" the digits sit at indexes 3, 5, 7,
     * 9, 11 and 13 of the match, giving "#abcdef".
     */
    public static String translateToHexColorCodeOriginal(String message) {
        final Pattern originalPattern = Pattern.compile("&x" + StringUtils.repeat("&([A-Fa-f0-9])", 6));
        final Matcher matcher = originalPattern.matcher(message);
        final StringBuffer buffer = new StringBuffer(message.length() + 32);
        while (matcher.find()) {
            final String group = matcher.group(0);
            matcher.appendReplacement(buffer, "#" + group.charAt(3) + group.charAt(5)
                    + group.charAt(7) + group.charAt(9) + group.charAt(11) + group.charAt(13));
        }
        return matcher.appendTail(buffer).toString();
    }

    public static String fromChatColor(String s) {
        // Turns every section sign back into &, the inverse of the last step of toChatColor.
        return s.replace(((char) 167) + "", "&");
    }

    /**
     * Removes any number of leading and trailing quote characters of either kind, one at a time,
     * so "'\"x\"'" becomes x, and unbalanced quotes are removed too.
     */
    public static String stripQuotes(String s) {
        while (s.startsWith("'") || s.startsWith("\"")) s = s.substring(1);
        while (s.endsWith("'") || s.endsWith("\"")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * ChatColor.stripColor removes section-sign codes; the loop then drops every & character.
     */
    public static String removeColor(String s) {
        s = ChatColor.stripColor(s);
        StringBuilder newString = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != '&') newString.append(s.charAt(i));
        }
        return newString.toString();
    }

    public static String stripFromWhitespace(String s) {
        return s.replaceAll("\\s+", "");
    }

    /**
     * Works on the & form and returns the & plus the following character at the last &,
     * translated; with no & or a trailing &, it returns white (&f), and "§aHi §cthere" gives §c.
     */
    public static String lastChatColor(String s) {
        String original = fromChatColor(s);

        int index = original.lastIndexOf('&');
        if (index < 0 || index == original.length() - 1) return toChatColor("&f");
        return toChatColor(original.substring(index, index + 2));
    }

    /**
     * Sum of distinct single messages and distinct blocks recorded by the two log methods.
     */
    public static String totalErrors() {
        return String.valueOf(knownMessageError.size() + knownMessagesErrors.size());
    }
}
