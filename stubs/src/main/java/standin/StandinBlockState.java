// Stand-in server (standin): a block state snapshot; the sign, container, spawner and banner states extend it.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.persistence.PersistentDataContainer;

public class StandinBlockState implements BlockState, Cloneable {
    /** The block this state was taken from; null for a state held by an item. */
    StandinBlock block;
    Material type;
    BlockFace facing;
    StandinPersistentData data = new StandinPersistentData();

    public StandinBlockState(StandinBlock block, Material type) {
        this.block = block;
        this.type = type;
    }

    /** A state not placed in a world (as held by an item's BlockStateMeta) for the material. */
    public static StandinBlockState create(Material type) {
        StandinBlockState state = tileFor(type, null);
        return state != null ? state : new StandinBlockState(null, type);
    }

    /** The block entity a material carries, or null when it has none. */
    static StandinBlockState tileFor(Material type, StandinBlock block) {
        String name = type.name();
        if (name.endsWith("SIGN")) {
            return new StandinSign(block, type);
        } else if (name.endsWith("BANNER")) {
            return new StandinBanner(block, type);
        } else if (name.equals("SPAWNER")) {
            return new StandinSpawner(block, type);
        } else if (name.equals("CHEST") || name.equals("TRAPPED_CHEST")) {
            return new StandinChest(block, type);
        } else if (name.endsWith("SHULKER_BOX")) {
            return new StandinShulkerBox(block, type);
        } else if (name.equals("BARREL")) {
            return new StandinContainer(block, type, InventoryType.BARREL);
        } else if (name.equals("HOPPER")) {
            return new StandinContainer(block, type, InventoryType.HOPPER);
        } else if (name.equals("DISPENSER")) {
            return new StandinContainer(block, type, InventoryType.DISPENSER);
        } else if (name.equals("DROPPER")) {
            return new StandinContainer(block, type, InventoryType.DROPPER);
        } else if (name.equals("FURNACE") || name.equals("BLAST_FURNACE") || name.equals("SMOKER")) {
            return new StandinContainer(block, type, InventoryType.FURNACE);
        }
        return null;
    }

    /** A copy of this state; subclasses copy their own data. */
    public StandinBlockState copy() {
        try {
            StandinBlockState copy = (StandinBlockState) super.clone();
            copy.data = new StandinPersistentData(data);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public Block getBlock() {
        return block;
    }

    @Override
    public Material getType() {
        return type;
    }

    @Override
    public BlockData getBlockData() {
        return new StandinBlockData(type, facing);
    }

    @Override
    public Location getLocation() {
        return block == null ? null : block.getLocation();
    }

    @Override
    public boolean update() {
        return update(false, true);
    }

    /** Writes the snapshot back to its block; a changed block type needs force. */
    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        // applyPhysics is ignored, so no neighbour updates follow as they would on a server.
        if (block == null) {
            return true;
        }
        if (block.getType() != type) {
            if (!force) {
                return false;
            }
            block.setType(type);
        }
        block.setFacing(facing);
        if (block.tile != null && block.tile.getClass() == getClass()) {
            block.tile = copy();
        }
        return true;
    }
}
