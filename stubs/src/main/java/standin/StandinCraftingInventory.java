// Stand-in server (standin): a crafting inventory: slot 0 holds the result, the rest the crafting grid.
package standin;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandinCraftingInventory extends StandinInventory implements CraftingInventory {
    public StandinCraftingInventory(InventoryHolder holder, InventoryType type, int size, String title) {
        super(holder, type, size, title);
    }

    @Override
    public void setResult(ItemStack newResult) {
        setItem(0, newResult);
    }
}
