// Stand-in server (standin): a player's inventory: hotbar 0-8, storage 9-35, armour 36-39, off hand 40; also the equipment.
package standin;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandinPlayerInventory extends StandinInventory implements PlayerInventory, EntityEquipment {
    /** The selected hotbar slot (the stand-in has no slot switching). */
    private static final int MAIN_HAND = 0;
    private static final int OFF_HAND = 40;

    public StandinPlayerInventory(HumanEntity owner) {
        super(owner, InventoryType.PLAYER, 41, null);
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    private ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    @Override
    public ItemStack getItemInMainHand() {
        return orAir(getItem(MAIN_HAND));
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(MAIN_HAND, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return orAir(getItem(OFF_HAND));
    }
}
