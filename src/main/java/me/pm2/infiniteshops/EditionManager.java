/*
 * Decides once, when the class loads, whether the plugin runs as the premium or free edition, and
 * exposes the result as a flag and a display name.
 */
package me.pm2.infiniteshops;

import java.io.InputStream;

public class EditionManager {
    private static final boolean premium;

    // Premium requires both the marker class and the edition resource
    static {
        boolean marker = false;
        try { Class.forName("me.pm2.infiniteshops.premium.PremiumMarker"); marker = true; } catch (ClassNotFoundException ignored) {}
        boolean resource = false;
        try (java.io.InputStream is = EditionManager.class.getResourceAsStream("/edition.dat")) {
            if (is != null) {
                byte[] data = new byte[64];
                // Only this one read of up to 64 bytes is compared, after trimming surrounding
                // whitespace.
                int len = is.read(data);
                if (len > 0) resource = "premium".equals(new String(data, 0, len).trim());
            }
        } catch (Exception ignored) {}
        premium = marker && resource;
    }

    public static boolean isPremium() {
        return premium;
    }

    public static String getEdition() {
        return premium ? "Premium" : "Free";
    }
}
