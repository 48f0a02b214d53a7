/*
 * Bundles a firework power with one or more firework effects and writes them onto an item's meta
 * through applyTo. Rocket meta receives the power and every effect in the list. Firework-effect
 * meta receives only the first effect. Any other meta leaves the item untouched.
 */
package me.pm2.infiniteshops.interfaces.items;

import java.util.Collections;
import java.util.List;

import org.bukkit.FireworkEffect;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkEffectMeta;
import org.bukkit.inventory.meta.FireworkMeta;

public class CompressedFireworkData {
    int power;
    List<FireworkEffect> effectList;
    boolean isStar = false;

    public CompressedFireworkData(List<FireworkEffect> effectList, int power){
        this.effectList = effectList;
        this.power = power;
    }

    public CompressedFireworkData(List<FireworkEffect> effectList, int power, boolean IsStar){
        this.effectList = effectList;
        this.power = power;
        this.isStar = IsStar;
    }

    /**
     * The single-effect constructors leave power at the int default of 0 and wrap the effect in an
     * immutable one-element list.
     */
    public CompressedFireworkData(FireworkEffect effectList) {
        this.effectList = Collections.singletonList(effectList);
    }

    public CompressedFireworkData(FireworkEffect effectList, boolean IsStar) {
        this.effectList = Collections.singletonList(effectList);
        this.isStar = IsStar;
    }

    public int getPower() {
        return power;
    }

    public List<FireworkEffect> getEffectList() {
        return effectList;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public void setEffectList(List<FireworkEffect> effectList) {
        this.effectList = effectList;
    }

    /**
     * This replaces the list with an immutable one-element list, so a later add on getEffectList()
     * would throw UnsupportedOperationException.
     */
    public void setEffectList(FireworkEffect effectList) {
        this.effectList = Collections.singletonList(effectList);
    }

    /**
     * Package-private. The edited meta is written back with setItemMeta, because Bukkit's
     * getItemMeta hands out a copy. The same stack object is returned.
     */
    ItemStack applyTo(ItemStack stack){
        if(stack.getItemMeta() instanceof FireworkMeta) {
            FireworkMeta f = (FireworkMeta) stack.getItemMeta();
            f.setPower(power);
            // addEffects appends to any effects already on the meta rather than replacing them, so
            // applying twice to one stack doubles the effects.
            f.addEffects(effectList);
            stack.setItemMeta(f);
        }else if(stack.getItemMeta() instanceof FireworkEffectMeta){
            FireworkEffectMeta f = (FireworkEffectMeta)stack.getItemMeta();
            // An empty effect list makes get(0) throw IndexOutOfBoundsException.
            f.setEffect(effectList.get(0));
            stack.setItemMeta(f);
        }
        return stack;
    }

}
