// Stand-in server (standin): an inventory: slots of items, stacking by isSimilar, its holder, type and title.
package standin;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandinInventory implements Inventory {
    private final InventoryHolder holder;
    private final InventoryType type;
    private final String title;
    private final ItemStack[] items;

    public StandinInventory(InventoryHolder holder, InventoryType type, int size, String title) {
        this.holder = holder;
        this.type = type;
        this.title = title;
        this.items = new ItemStack[size];
    }

    /** The title the inventory was made with, or its type's default. */
    public String getTitle() {
        return title != null ? title : type.getDefaultTitle();
    }

    /** The slots that items are added to and searched in (all of them, except in a player inventory). */
    protected int storageSize() {
        return items.length;
    }

    private static boolean empty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    /** The item in the slot itself (changes to it change the slot), or null when empty. */
    @Override
    public ItemStack getItem(int index) {
        ItemStack item = items[index];
        return empty(item) ? null : item;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = empty(item) ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... toAdd) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < toAdd.length; i++) {
            // A null item fails here with a NullPointerException, where Bukkit rejects it with an
            // IllegalArgumentException.
            ItemStack item = toAdd[i];
            while (true) {
                int partial = firstPartial(item);
                if (partial == -1) {
                    int free = firstEmpty();
                    if (free == -1) {
                        leftover.put(i, item);
                        break;
                    }
                    int max = Math.min(item.getMaxStackSize(), 64);
                    if (item.getAmount() > max) {
                        ItemStack stack = item.clone();
                        stack.setAmount(max);
                        setItem(free, stack);
                        item.setAmount(item.getAmount() - max);
                    } else {
                        setItem(free, item);
                        break;
                    }
                } else {
                    ItemStack partialItem = items[partial];
                    int total = item.getAmount() + partialItem.getAmount();
                    int max = partialItem.getMaxStackSize();
                    if (total <= max) {
                        partialItem.setAmount(total);
                        break;
                    }
                    partialItem.setAmount(max);
                    item.setAmount(total - max);
                }
            }
        }
        return leftover;
    }

    private int firstPartial(ItemStack item) {
        for (int i = 0; i < storageSize(); i++) {
            ItemStack slot = getItem(i);
            if (slot != null && slot.getAmount() < slot.getMaxStackSize() && slot.isSimilar(item)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... toRemove) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < toRemove.length; i++) {
            ItemStack item = toRemove[i];
            int remaining = item.getAmount();
            while (remaining > 0) {
                int slot = firstSimilar(item);
                if (slot == -1) {
                    item.setAmount(remaining);
                    leftover.put(i, item);
                    break;
                }
                ItemStack stack = items[slot];
                if (stack.getAmount() <= remaining) {
                    remaining -= stack.getAmount();
                    items[slot] = null;
                } else {
                    stack.setAmount(stack.getAmount() - remaining);
                    remaining = 0;
                }
            }
        }
        return leftover;
    }

    private int firstSimilar(ItemStack item) {
        for (int i = 0; i < storageSize(); i++) {
            ItemStack slot = getItem(i);
            if (slot != null && slot.isSimilar(item)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) {
            contents[i] = getItem(i);
        }
        return contents;
    }

    @Override
    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) {
            throw new IllegalArgumentException("Invalid inventory size; expected " + items.length + " or less");
        }
        for (int i = 0; i < items.length; i++) {
            setItem(i, i < contents.length ? contents[i] : null);
        }
    }

    @Override
    public boolean contains(Material material) {
        return !all(material).isEmpty();
    }

    @Override
    public boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null) {
            return false;
        }
        if (amount <= 0) {
            return true;
        }
        for (int i = 0; i < storageSize(); i++) {
            ItemStack slot = getItem(i);
            if (slot != null && slot.isSimilar(item)) {
                amount -= slot.getAmount();
                if (amount <= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public HashMap<Integer, ItemStack> all(Material material) {
        HashMap<Integer, ItemStack> found = new HashMap<>();
        for (int i = 0; i < storageSize(); i++) {
            ItemStack slot = getItem(i);
            if (slot != null && slot.getType() == material) {
                found.put(i, slot);
            }
        }
        return found;
    }

    @Override
    public HashMap<Integer, ItemStack> all(ItemStack item) {
        HashMap<Integer, ItemStack> found = new HashMap<>();
        for (int i = 0; item != null && i < storageSize(); i++) {
            ItemStack slot = getItem(i);
            if (slot != null && slot.equals(item)) {
                found.put(i, slot);
            }
        }
        return found;
    }

    @Override
    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) {
            if (getItem(i) == null) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < items.length; i++) {
            if (getItem(i) != null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void clear() {
        Arrays.fill(items, null);
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }
}
