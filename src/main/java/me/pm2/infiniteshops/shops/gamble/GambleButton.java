/*
 * Wraps a display item together with a gamble button action. getGambleButton passes both to the
 * plugin's NBT helper and then returns the same display instance, so an action set after that call
 * only reaches the item on the next call.
 */
package me.pm2.infiniteshops.shops.gamble;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.shops.enums.GambleButtonAction;
import me.pm2.infiniteshops.utils.managers.NBTUtils;

import org.bukkit.inventory.ItemStack;

public class GambleButton {

    private final ItemStack display;
    private GambleButtonAction gambleButtonAction;

    public GambleButton(ItemStack display) {
        this.display = display;
    }

    public void setGambleButtonAction(GambleButtonAction gambleButtonAction) {
        this.gambleButtonAction = gambleButtonAction;
    }

    public ItemStack getGambleButton() {
        NBTUtils nbt = InfiniteShops.getInstance().getNbtUtils();
        nbt.setGambleButton(display, gambleButtonAction);
        return display;
    }

    public GambleButtonAction getButtonAction() {
        return gambleButtonAction;
    }
}
