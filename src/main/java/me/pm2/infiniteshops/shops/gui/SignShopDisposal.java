/*
 * Gives each player, by UUID, a lazily created hopper-type disposal inventory titled from
 * SignLoad's disposal title, alongside one shared inventory used as this holder's own. A
 * per-player counter cycles through indices for getAndIncrease, and clearDisposal drops both the
 * inventory and the counter.
 */
package me.pm2.infiniteshops.shops.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.shops.sign.SignLoad;
import me.pm2.infiniteshops.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

public class SignShopDisposal implements InventoryHolder {

    private final Map<UUID, Inventory> disposalInventories;
    private final Map<UUID, Integer> disposalRemove;
    private final Inventory inventory;

    public SignShopDisposal() {
        this.disposalInventories = new HashMap<>();
        this.disposalRemove = new HashMap<>();
        this.inventory = Bukkit.createInventory(this, InventoryType.HOPPER, ColorUtils.format(InfiniteShops.getInstance().getManager(SignLoad.class).getDisposalTitle()));
    }

    public Inventory getDisposal(Player player) {
        return getDisposal(player.getUniqueId());
    }

    public Inventory getDisposal(UUID uuid) {
        // Created on first request and reused after that; each one has this object as its holder.
        return disposalInventories.computeIfAbsent(uuid, k -> Bukkit.createInventory(this, InventoryType.HOPPER, ColorUtils.format(InfiniteShops.getInstance().getManager(SignLoad.class).getDisposalTitle())));
    }

    public void clearDisposal(UUID uuid) {
        disposalInventories.remove(uuid);
        disposalRemove.remove(uuid);
    }

    @NotNull
    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Returns the next index for the player, starting at 0 and wrapping before size. With size 5,
     * repeated calls give 0, 1, 2, 3, 4, 0.
     */
    public int getAndIncrease(int size, Player player) {
        int remove = disposalRemove.getOrDefault(player.getUniqueId(), -1) + 1;
        if (remove >= size) {
            disposalRemove.put(player.getUniqueId(), 0);
            return 0;
        }
        disposalRemove.put(player.getUniqueId(), remove);
        return remove;
    }

    public Map<UUID, Inventory> getDisposalInventories() {
        return disposalInventories;
    }
}
