/*
 * Describes one benefit of a shopper rank level: its type, a numeric value, an optional chance and
 * an optional pool of items. giveItem draws one item from the pool, gives it to the player, drops
 * at the player's location whatever does not fit, then sends a message naming the item.
 */
package me.pm2.infiniteshops.shopper_rank;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.utils.builder.Parser;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class Benefits {
    private final BenefitType benefitType;

    // MULTIPLIER, DISCOUNT, TAX_REDUCE
    private double value;

    /**
     * May be null; it is stored and returned here but not used by any method of this class.
     */
    private @Nullable Double chance;

    // RANDOM_ITEM
    private @Nullable List<ItemStack> randomItems;


    public Benefits(BenefitType benefitType) {
        this.benefitType = benefitType;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public void setChance(@Nullable Double chance) {
        this.chance = chance;
    }

    public void setRandomItems(@Nullable List<ItemStack> randomItems) {
        this.randomItems = randomItems;
    }

    public BenefitType getBenefitType() {
        return benefitType;
    }

    public double getValue() {
        return value;
    }

    public @Nullable Double getChance() {
        return chance;
    }

    public @Nullable List<ItemStack> getRandomItems() {
        return randomItems;
    }

    public ItemStack getRandomItem() {
        if (this.randomItems == null) {
            return null;
        }
        // A single-item pool returns that item without using the random source; otherwise the
        // index is drawn from 0 up to but not including size.
        if (this.randomItems.size() == 1) {
            return this.randomItems.get(0);
        }
        return this.randomItems.get(ThreadLocalRandom.current().nextInt(0, this.randomItems.size()));
    }

    public void giveItem(Player player) {
        // getRandomItem is called twice, so the item given is a fresh draw; this first call only
        // checks whether a pool exists.
        if (getRandomItem() == null) {
            return;
        }

        ItemStack item = getRandomItem();

        // A full inventory drops the whole stack. Otherwise addItem returns the amounts that did
        // not fit, and those are dropped.
        if (player.getInventory().firstEmpty() == -1) {
            player.getWorld().dropItem(player.getLocation(), item);
        } else {
            player.getInventory().addItem(item).values().forEach(left -> player.getWorld().dropItem(player.getLocation(), left));
        }

        // The placeholder is passed as "%item%;" followed by the item's display text.
        Message.sendMessage(player, Message.RANDOM_ITEM_RECEIVED, "%item%;" + Parser.parseDisplay(item, true));
    }

    public enum BenefitType {
        MULTIPLIER, DISCOUNT, TAX_REDUCE, RANDOM_ITEM, NONE
    }

}
