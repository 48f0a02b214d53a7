// Stand-in for the NBT library (relocated NBT-API): only the members this plug-in calls.
package me.pm2.infiniteshops.utils.nbtapi.utils;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;

/**
 * Server versions by their CraftBukkit revision, oldest first; the running one is found from the stand-in
 * server's Bukkit version (e.g. "1.21.4-R0.1-SNAPSHOT" is MC1_21_R3).
 */
public enum MinecraftVersion {
    UNKNOWN(),
    MC1_7_R4("1.7.10"),
    MC1_8_R3("1.8.8"),
    MC1_9_R1("1.9", "1.9.2"),
    MC1_9_R2("1.9.4"),
    MC1_10_R1("1.10", "1.10.1", "1.10.2"),
    MC1_11_R1("1.11", "1.11.1", "1.11.2"),
    MC1_12_R1("1.12", "1.12.1", "1.12.2"),
    MC1_13_R1("1.13"),
    MC1_13_R2("1.13.1", "1.13.2"),
    MC1_14_R1("1.14", "1.14.1", "1.14.2", "1.14.3", "1.14.4"),
    MC1_15_R1("1.15", "1.15.1", "1.15.2"),
    MC1_16_R1("1.16.1"),
    MC1_16_R2("1.16.2", "1.16.3"),
    MC1_16_R3("1.16.4", "1.16.5"),
    MC1_17_R1("1.17", "1.17.1"),
    MC1_18_R1("1.18", "1.18.1"),
    MC1_18_R2("1.18.2"),
    MC1_19_R1("1.19", "1.19.1", "1.19.2"),
    MC1_19_R2("1.19.3"),
    MC1_19_R3("1.19.4"),
    MC1_20_R1("1.20", "1.20.1"),
    MC1_20_R2("1.20.2"),
    MC1_20_R3("1.20.3", "1.20.4"),
    MC1_20_R4("1.20.5", "1.20.6"),
    MC1_21_R1("1.21", "1.21.1"),
    MC1_21_R2("1.21.2", "1.21.3"),
    MC1_21_R3("1.21.4"),
    MC1_21_R4("1.21.5"),
    MC1_21_R5("1.21.6", "1.21.7", "1.21.8");

    private static MinecraftVersion version;
    private final List<String> minecraftVersions;

    MinecraftVersion(String... minecraftVersions) {
        this.minecraftVersions = Arrays.asList(minecraftVersions);
    }

    /** The running server's version; UNKNOWN (newest code paths) when its Bukkit version isn't listed. */
    public static MinecraftVersion getVersion() {
        if (version == null) {
            String mc = Bukkit.getBukkitVersion().split("-")[0];
            version = Arrays.stream(values()).filter(v -> v.minecraftVersions.contains(mc)).findFirst().orElse(UNKNOWN);
        }
        return version;
    }

    /** True when the server is this version or newer; an UNKNOWN server counts as newer than all. */
    public static boolean isAtLeastVersion(MinecraftVersion version) {
        return rank(getVersion()) >= rank(version);
    }

    public static boolean isNewerThan(MinecraftVersion version) {
        return rank(getVersion()) > rank(version);
    }

    private static int rank(MinecraftVersion v) {
        return v == UNKNOWN ? Integer.MAX_VALUE : v.ordinal();
    }
}
