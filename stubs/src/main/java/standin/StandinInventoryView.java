// Stand-in server (standin): an open inventory view: a top inventory over the player's own inventory, with raw slots.
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class StandinInventoryView implements InventoryView {
    private final StandinPlayer player;
    private final StandinInventory top;
    private final String title;

    public StandinInventoryView(StandinPlayer player, StandinInventory top, String title) {
        this.player = player;
        this.top = top;
        this.title = title;
    }

    /** The player's own view (crafting grid on top): raw 0 result, 1-4 grid, 5-8 armour, 9-44 storage, 45 off hand. */
    private boolean crafting() {
        return top.getType() == InventoryType.CRAFTING;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public ItemStack getCursor() {
        return player.getItemOnCursor();
    }

    @Override
    public void setCursor(ItemStack item) {
        player.setItemOnCursor(item);
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot == OUTSIDE || rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        return rawSlot < top.getSize() ? top : player.getInventory();
    }

    /** The slot within getInventory(rawSlot) that a raw slot of this view is. */
    @Override
    public int convertSlot(int rawSlot) {
        int size = top.getSize();
        if (rawSlot < size) {
            return rawSlot;
        }
        if (crafting()) {
            if (rawSlot < 9) {
                return 39 - (rawSlot - 5);
            } else if (rawSlot == 45) {
                return 40;
            } else if (rawSlot >= 36) {
                return rawSlot - 36;
            }
            return rawSlot;
        }
        int slot = rawSlot - size;
        return slot < 27 ? slot + 9 : slot - 27;
    }

    /** Top slots plus the 36 storage slots below (46 in the player's own view). */
    private int countSlots() {
        return crafting() ? 46 : top.getSize() + 36;
    }
}
