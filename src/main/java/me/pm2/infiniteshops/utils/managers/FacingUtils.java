/*
 * Maps an entity to one of six directions, using getFacing by name when Entity has that method.
 * Otherwise, with zero pitch, an exact yaw of 0, 90 or 180 gives SOUTH, WEST or NORTH, and any
 * other yaw gives EAST; nonzero pitch gives DOWN when negative and UP otherwise.
 */
package me.pm2.infiniteshops.utils.managers;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public enum FacingUtils {
    SOUTH, NORTH, WEST, EAST, UP, DOWN;

    public static FacingUtils getByLocation(Entity entity) {
        // valueOf throws IllegalArgumentException for any facing name outside these six constants.
        if(hasFacing()) return FacingUtils.valueOf(entity.getFacing().toString());

        Location loc = entity.getLocation();

        boolean pitch0 = loc.getPitch() == 0.0F;

        if(pitch0) {
            float yaw = loc.getYaw();
            if(yaw == 0.0F) {
                return SOUTH;
            } else if (yaw == 90.0F) {
                return WEST;
            } else if (yaw == 180.0F) {
                return NORTH;
            } else return EAST;
        } else {
            float pitch = loc.getPitch();
            if(pitch < 0.0F) return DOWN;
            else return UP;
        }
    }

    private static boolean hasFacing() {
        try {
            Entity.class.getMethod("getFacing");
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
