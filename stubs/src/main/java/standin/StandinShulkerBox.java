// Stand-in server (standin): a shulker box's state (a container of 27 slots).
package standin;

import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.event.inventory.InventoryType;

public class StandinShulkerBox extends StandinContainer implements ShulkerBox {
    public StandinShulkerBox(StandinBlock block, Material type) {
        super(block, type, InventoryType.SHULKER_BOX);
    }
}
