// Stand-in server (standin): an item frame hanging on a block face, holding one item.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.ItemStack;

public class StandinItemFrame extends StandinEntity implements ItemFrame {
    private final BlockFace facing;
    private ItemStack item;

    /** A frame in the block at the location, facing out of the block it hangs on. */
    public StandinItemFrame(EntityType type, Location blockLocation, BlockFace facing) {
        super(type, blockLocation);
        this.location = placed(blockLocation, facing);
        this.facing = facing;
    }

    /** The entity sits against the supporting block: the block centre moved 7/16 toward the support. */
    private static Location placed(Location block, BlockFace facing) {
        double offset = 0.46875;
        return new Location(block.getWorld(), block.getBlockX() + 0.5 - facing.getModX() * offset,
                block.getBlockY() + 0.5 - facing.getModY() * offset, block.getBlockZ() + 0.5 - facing.getModZ() * offset);
    }

    @Override
    public BlockFace getFacing() {
        return facing;
    }

    @Override
    public ItemStack getItem() {
        return item == null ? new ItemStack(Material.AIR) : item.clone();
    }

    /** A frame holds one of the item. */
    @Override
    public void setItem(ItemStack item) {
        this.item = item == null || item.getType().isAir() ? null : item.clone();
        if (this.item != null) {
            this.item.setAmount(1);
        }
    }
}
