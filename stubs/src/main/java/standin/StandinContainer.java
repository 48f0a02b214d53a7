// Stand-in server (standin): a container block's state (barrel, hopper, furnace, ...) with its inventory.
package standin;

import org.bukkit.Material;
import org.bukkit.block.Container;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class StandinContainer extends StandinBlockState implements Container {
    /** The block's live inventory, shared by every snapshot of a placed block. */
    private StandinInventory inventory;

    public StandinContainer(StandinBlock block, Material type, InventoryType inventoryType) {
        super(block, type);
        this.inventory = new StandinInventory(this, inventoryType, inventoryType.getDefaultSize(), null);
    }

    /** Snapshots of a placed block share its inventory; a state held by an item gets its own copy. */
    @Override
    public StandinBlockState copy() {
        StandinContainer copy = (StandinContainer) super.copy();
        if (block == null) {
            copy.inventory = new StandinInventory(copy, inventory.getType(), inventory.getSize(), null);
            ItemStack[] contents = inventory.getContents();
            for (int i = 0; i < contents.length; i++) {
                copy.inventory.setItem(i, contents[i]);
            }
        }
        return copy;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
