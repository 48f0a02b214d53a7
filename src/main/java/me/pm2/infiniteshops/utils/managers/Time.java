/*
 * Formats a millisecond duration as text, using unit labels read from the settings.
 */
package me.pm2.infiniteshops.utils.managers;

import java.util.concurrent.TimeUnit;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Settings;
import me.pm2.infiniteshops.utils.ColorUtils;

public class Time {

    /**
     * Reads "shop.time_placeholders.<name>", turns it into a string and colour-formats it. Labels
     * follow the number with no space, so any spacing must come from the label.
     */
    private static String getU(String name) {
        Settings shopSettings = InfiniteShops.getInstance().getSettings();
        name = "shop.time_placeholders." + name;
        return ColorUtils.format(String.valueOf(shopSettings.getConfigValue(name, Object.class)));
    }

    public static String processTime(long time) {
        StringBuilder sb = new StringBuilder();
        // Hours are not capped, since there are no days. Minutes and seconds are the remainders
        // after subtracting the larger units.
        long hours = TimeUnit.MILLISECONDS.toHours(time);
        time -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(time);
        time -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(time);
        // Labels are singular only for exactly 1. For example, 3,725,000 ms is 1 h, 2 min and 5 s,
        // and gives "1" + hour label + " 2" + minutes label.
        if (hours > 0) {
            if (hours > 1) {
                sb.append(hours).append(getU("hours")).append(" ");
            } else {
                sb.append(hours).append(getU("hour")).append(" ");
            }
        }
        if (minutes > 0) {
            if (minutes > 1) {
                sb.append(minutes).append(getU("minutes")).append(" ");
            } else {
                sb.append(minutes).append(getU("minute")).append(" ");
            }
        }
        // Seconds appear only when the duration is under an hour. Below one second the result is
        // empty.
        if (seconds > 0 && hours < 1) {
            if (seconds > 1) {
                sb.append(seconds).append(getU("seconds")).append(" ");
            } else {
                sb.append(seconds).append(getU("second")).append(" ");
            }
        }
        // Removes the trailing space left by the last unit.
        if (sb.toString().endsWith(" ")) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

}
