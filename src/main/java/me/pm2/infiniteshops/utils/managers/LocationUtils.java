/*
 * Location helpers. They convert locations to and from semicolon-separated text, find the block a
 * wall sign hangs on, and measure distance across worlds. They also clear two-block columns and
 * pick a free horizontal neighbour. The text form is world;x;y;z with dots in the world name
 * written as '|', and the readers turn '|' back into dots.
 */
package me.pm2.infiniteshops.utils.managers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;

public class LocationUtils {

    private LocationUtils() { }

    /**
     * Uses getTargetBlockExact when the Player API has it, otherwise the older getTargetBlock with
     * a null transparent set.
     */
    public static Block targetBlock(Player player, int distance) {
        try {
            Player.class.getMethod("getTargetBlockExact", int.class);
            return player.getTargetBlockExact(distance);
        } catch (NoSuchMethodException e) {
            return player.getTargetBlock(null, distance);
        }
    }

    public static double distance(Location from, Location to) {

        // Missing or different worlds give Double.MAX_VALUE instead of letting Location.distance
        // throw, so any range comparison fails.
        if(from.getWorld() == null || to.getWorld() == null) return Double.MAX_VALUE;

        if(!from.getWorld().equals(to.getWorld()))
            return Double.MAX_VALUE;

        return from.distance(to);
    }

    public static String locToString(Location location) {
        // Block coordinates are floored, so (10.7, 64, -3.2) in "my.world" becomes
        // "my|world;10;64;-4".
        return location.getWorld().getName().replace(".", "|") + ";" + location.getBlockX() + ";" + location.getBlockY() + ";" + location.getBlockZ();
    }

    /**
     * Returns the block one step opposite the facing of a wall sign; it returns null for text with
     * fewer than four parts, unknown worlds, or blocks that are not wall signs.
     */
    public static Location getContainerLocation(String parsedLocation) {

        String [] split = parsedLocation.split(";");
        if(split.length < 4) return null;

        Location loc = new Location(Bukkit.getWorld(split[0].replace("|", ".")), Integer.parseInt(split[1]), Integer.parseInt(split[2]), Integer.parseInt(split[3]));

        if(loc.getWorld() == null) return null;

        if(!loc.getBlock().getType().toString().endsWith("WALL_SIGN")) return null;

        Sign sign = (Sign) loc.getBlock().getState();
        Location containerLocation = null;

        // The block data text splits on commas into entries that contain "facing=north"-style
        // pairs; the value after '=' in the entry naming facing selects the BlockFace.
        String blockData = sign.getBlockData().getAsString();
        String [] facing = blockData.split(",");

        int where = 0;
        for(int i = 0; i < facing.length; i++) {
            if(facing[i].contains("facing")) {
                where = i;
            }
        }

        BlockFace blockFace = BlockFace.valueOf(facing[where].split("=")[1].toUpperCase());

        // Facing north points toward -z, so the block the sign hangs on lies at z+1; each case
        // steps back the same way.
        switch (blockFace) {
            case WEST:
                containerLocation = sign.getLocation().clone().add(1, 0, 0);
                break;
            case EAST:
                containerLocation = sign.getLocation().clone().add(-1, 0, 0);
                break;
            case SOUTH:
                containerLocation = sign.getLocation().clone().add(0, 0, -1);
                break;
            case NORTH:
                containerLocation = sign.getLocation().clone().add(0, 0, 1);
                break;
        }

        return containerLocation;
    }

    public static Location stringToLoc(String text) {
        String [] split = text.split(";");
        if(split.length < 4) return null;

        // Unlike getContainerLocation, an unknown world name leaves the returned Location's world
        // null; non-integer coordinates throw NumberFormatException.
        return new Location(Bukkit.getWorld(split[0].replace("|", ".")), Integer.parseInt(split[1]), Integer.parseInt(split[2]), Integer.parseInt(split[3]));
    }

    public static Location stringToLocationExact(String value) {
        String [] split = value.split(";");
        if(split.length < 4) return null;

        return new Location(Bukkit.getWorld(split[0].replace("|", ".")), Double.parseDouble(split[1]), Double.parseDouble(split[2]), Double.parseDouble(split[3]));

    }

    /**
     * Writes full double coordinates for stringToLocationExact to read back; yaw and pitch are not
     * written.
     */
    public static String locationExactToString(Location location) {
        return location.getWorld().getName().replace(".", "|") + ";" + location.getX() + ";" + location.getY() + ";" + location.getZ();
    }

    public static Location getLocationCentered(Location location) {
        // Centres on the block in x and z but keeps y at the block's floor, and drops yaw and
        // pitch.
        return new Location(location.getWorld(), location.getBlockX() + 0.5, location.getBlockY(), location.getBlockZ() + 0.5);
    }

    /**
     * Turns the block at the location and the one directly above it into air.
     */
    public static void removeDubBlocks(Location location) {
        if(location.getBlock() != null) location.getBlock().setType(Material.AIR);

        Location shifted = location.clone();
        shifted.setY(shifted.getY() + 1);

        if(shifted.getBlock() != null) shifted.getBlock().setType(Material.AIR);
    }

    /**
     * Returns {BlockFace, Location, Block} for a random one of the four horizontal neighbours
     * whose block and the block above are both passable, or three nulls when none qualify. South
     * maps to z+1, west to x-1, north to z-1 and east to x+1.
     */
    public static Object[] checkForAir(Location location) {
        List<BlockFace> blockFaces = new ArrayList<>();

        Location southCheck = location.clone().add(0, 0, 1),
                westCheck = location.clone().add(-1, 0, 0),
                northCheck = location.clone().add(0, 0, -1),
                eastCheck = location.clone().add(1, 0, 0);

        if(isPassable(southCheck)) blockFaces.add(BlockFace.SOUTH);
        if(isPassable(westCheck)) blockFaces.add(BlockFace.WEST);
        if(isPassable(northCheck)) blockFaces.add(BlockFace.NORTH);
        if(isPassable(eastCheck)) blockFaces.add(BlockFace.EAST);

        BlockFace blockFace = blockFaces.isEmpty() ? null :
                blockFaces.size() == 1 ? blockFaces.get(0) : blockFaces.get(ThreadLocalRandom.current().nextInt(blockFaces.size()));

        if(blockFace == null) return new Object[] {null, null, null};

        Location checkLoc;
        switch (blockFace) {
            case WEST:
                checkLoc = westCheck;
                break;
            case SOUTH:
                checkLoc = southCheck;
                break;
            case NORTH:
                checkLoc = northCheck;
                break;
            default:
                checkLoc = eastCheck;
                break;
        }

        return new Object[]{blockFace, checkLoc, checkLoc.getBlock()};
    }

    private static boolean isPassable(Location loc) {
        return loc.getBlock().isPassable() && loc.clone().add(0, 1, 0).getBlock().isPassable();
    }
}
