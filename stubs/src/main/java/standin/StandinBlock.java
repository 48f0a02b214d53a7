// Stand-in server (standin): a block of a stand-in world: its type, facing and live block-entity state.
package standin;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

public class StandinBlock implements Block {
    private final StandinWorld world;
    private final int x;
    private final int y;
    private final int z;
    private volatile Material type = Material.AIR;
    private volatile BlockFace facing;
    volatile StandinBlockState tile;

    public StandinBlock(StandinWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The facing of the block (wall signs, chests, ...), null when it has none. */
    public BlockFace getFacing() {
        return facing;
    }

    public void setFacing(BlockFace facing) {
        this.facing = facing;
    }

    @Override
    public Material getType() {
        return type;
    }

    /** Changing the type replaces the block entity (a new, empty one for chests, signs, ...). */
    @Override
    public void setType(Material type) {
        if (type == this.type) {
            return;
        }
        this.type = type;
        this.tile = StandinBlockState.tileFor(type, this);
    }

    @Override
    public BlockData getBlockData() {
        return new StandinBlockData(type, facing);
    }

    /** A snapshot; its update() writes it back. */
    @Override
    public BlockState getState() {
        StandinBlockState live = tile;
        StandinBlockState state = live != null ? live.copy() : new StandinBlockState(this, type);
        state.type = type;
        state.facing = facing;
        return state;
    }

    @Override
    public Block getRelative(BlockFace face) {
        return world.blockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    /** Blocks without collision: air, fluids, signs, banners, torches and grass. */
    @Override
    public boolean isPassable() {
        // Passability is judged by name here. A server uses the collision shape, so flowers and
        // rails, which are passable there, are not passable here.
        String name = type.name();
        return type.isAir() || name.endsWith("SIGN") || name.endsWith("BANNER") || name.contains("TORCH")
                || name.equals("WATER") || name.equals("LAVA") || name.equals("SHORT_GRASS") || name.equals("TALL_GRASS");
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof StandinBlock)) {
            return false;
        }
        StandinBlock o = (StandinBlock) obj;
        return o.world == world && o.x == x && o.y == y && o.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return "StandinBlock{" + world.getName() + "," + x + "," + y + "," + z + ",type=" + type + "}";
    }
}
