package me.pm2.infiniteshops.utils.managers;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.utils.ChatUtils;

/**
 * Debug lines for the console, shown only while "debug" is true in config.yml (false when
 * missing). The key is read on every call, so a reload switches it at once.
 */
public class DebugUtils {

    private final InfiniteShops infiniteShops;

    public DebugUtils(InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;
    }

    /**
     * Follows the debug setting, so nothing is shown while it is off.
     */
    public void log(String message, Class<?> clazz) {
        log(message, clazz, false);
    }

    /**
     * With force true the line is shown even while debug is off, e.g. for database writes; reads
     * pass false, like the two-argument form. Each line names the class it comes from.
     */
    public void log(String message, Class<?> clazz, boolean force) {
        // A missing or non-boolean key reads as false and keeps debug off.
        if (!force && !infiniteShops.getConfig().getBoolean("debug", false)) return;
        ChatUtils.logWithoutError("[InfiniteShops] [Debug] [" + clazz.getSimpleName() + "] " + message);
    }
}
