/*
 * Decides whether a player may buy a shop item by checking the item's optional region requirement
 * and then its time-window requirement. canBuy stops at the first failed check, sends the matching
 * message with the configured value as placeholder, and returns false. A missing or blank
 * requirement never blocks, and a time window that cannot be parsed does not block either. The
 * region check reaches WorldGuard only through reflection, and the time check converts the world's
 * tick clock into minutes of the day to compare against the configured window.
 */
package me.pm2.infiniteshops.utils.shop;

import java.util.Iterator;

import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.shops.gui.ShopCategory;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class PurchaseRequirements {

    private PurchaseRequirements() {
    }

    /**
     * A null item passes. Requirement values are trimmed before use, so " spawn " is checked and
     * shown as "spawn".
     */
    public static boolean canBuy(Player player, ShopCategory.ShopItemWrapper item) {
        if (item == null) return true;

        String requiredRegion = item.getRequiredRegion();
        if (requiredRegion != null && !requiredRegion.trim().isEmpty()) {
            if (!inRegion(player, requiredRegion.trim())) {
                Message.sendMessage(player, Message.BUY_REQUIRES_REGION, "%region%;" + requiredRegion.trim());
                return false;
            }
        }

        String window = item.getBuyTimeWindow();
        if (window != null && !window.trim().isEmpty()) {
            if (!inTimeWindow(player, window.trim())) {
                Message.sendMessage(player, Message.BUY_REQUIRES_TIME, "%time%;" + window.trim());
                return false;
            }
        }

        return true;
    }

    /**
     * Uses WorldGuard reflection (optional dependency).
     * If WorldGuard is not installed, we can't enforce region requirements.
     */
    private static boolean inRegion(Player player, String regionId) {
        // Without the WorldGuard plugin loaded, every region requirement passes.
        if (Bukkit.getPluginManager().getPlugin("WorldGuard") == null) {
            return true;
        }
        try {
            Class<?> wgClass = Class.forName("com.sk89q.worldguard.WorldGuard");
            Object wg = wgClass.getMethod("getInstance").invoke(null);
            Object platform = wg.getClass().getMethod("getPlatform").invoke(wg);
            Object container = platform.getClass().getMethod("getRegionContainer").invoke(platform);
            Object query = container.getClass().getMethod("createQuery").invoke(container);

            // Build WorldEdit location (Bukkit adapter) for the player's location.
            Class<?> adapter = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter");
            Object weLoc = adapter.getMethod("adapt", Location.class).invoke(null, player.getLocation());

            Class<?> weLocClass = Class.forName("com.sk89q.worldedit.util.Location");
            // Regions are looked up at the player's current location.
            Object regionSet = query.getClass().getMethod("getApplicableRegions", weLocClass).invoke(query, weLoc);

            Object regions = regionSet.getClass().getMethod("getRegions").invoke(regionSet);
            Iterator<?> iterator = ((Iterable<?>) regions).iterator();
            while (iterator.hasNext()) {
                Object r = iterator.next();
                Object id = r.getClass().getMethod("getId").invoke(r);
                // Region ids match case-insensitively. If the loop finishes with no match, the
                // method falls through to return false and the purchase is refused.
                if (regionId.equalsIgnoreCase(String.valueOf(id))) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
            // If reflection fails, do NOT block purchases.
            return true;
        }
        return false;
    }

    /**
     * Supports HH:mm - HH:mm (24h) against player's world time (0-23999).
     */
    private static boolean inTimeWindow(Player player, String window) {
        try {
            String[] parts = window.split("-");
            if (parts.length != 2) return true; // invalid config => don't block
            int start = parseHHmm(parts[0]);
            int end = parseHHmm(parts[1]);
            // Unparsable times, or equal start and end, disable the check instead of refusing the
            // purchase.
            if (start < 0 || end < 0 || start == end) return true;

            int now = worldTimeMinutes(player.getWorld().getTime());
            if (start < end) {
                // Start is inclusive and end is exclusive: with "08:00 - 18:00", which parses to
                // 480 and 1080, a time of exactly 18:00 fails.
                return now >= start && now < end;
            } else {
                // wrap-around window (e.g., 22:00 - 06:00)
                return now >= start || now < end;
            }
        } catch (Exception ignored) {
            return true;
        }
    }

    private static int parseHHmm(String s) {
        String[] hm = s.trim().split(":");
        // Expects H:m form with hours 0 to 23 and minutes 0 to 59. For example, "9:05" gives
        // 9*60+5 = 545, while anything else returns -1.
        if (hm.length != 2) return -1;
        try {
            int h = Integer.parseInt(hm[0].trim());
            int m = Integer.parseInt(hm[1].trim());
            if (h < 0 || h > 23 || m < 0 || m > 59) return -1;
            return h * 60 + m;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static int worldTimeMinutes(long ticks) {
        // 0 ticks => 06:00 in Minecraft day cycle.
        long t = ((ticks % 24000L) + 24000L) % 24000L;
        // The double modulo keeps negative ticks within 0 to 23999, and each 1000 ticks is one
        // hour. For example, 1500 ticks gives hour 7 and minute 500*60/1000 = 30, returning 450,
        // while 18000 ticks wraps to hour 0, which is midnight.
        int hour = (int) (((t / 1000L) + 6L) % 24L);
        int minute = (int) ((t % 1000L) * 60L / 1000L);
        return hour * 60 + minute;
    }
}
