// Stand-in server (standin): a chest's state (a container of 27 slots).
package standin;

import org.bukkit.Material;
import org.bukkit.block.Chest;
import org.bukkit.event.inventory.InventoryType;

public class StandinChest extends StandinContainer implements Chest {
    public StandinChest(StandinBlock block, Material type) {
        super(block, type, InventoryType.CHEST);
    }
}
