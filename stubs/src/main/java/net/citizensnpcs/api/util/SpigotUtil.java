// Stand-in for Citizens (net.citizensnpcs): only the members this plug-in calls.
package net.citizensnpcs.api.util;

/** The plug-in only checks that this class is present (Citizens has loaded its API). */
public final class SpigotUtil {
    private SpigotUtil() {
    }
}
