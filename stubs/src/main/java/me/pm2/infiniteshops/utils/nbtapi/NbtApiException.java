// Stand-in for the NBT library (relocated NBT-API): only the members this plug-in calls.
package me.pm2.infiniteshops.utils.nbtapi;

public class NbtApiException extends RuntimeException {
    public NbtApiException(String message) {
        super(message);
    }
}
