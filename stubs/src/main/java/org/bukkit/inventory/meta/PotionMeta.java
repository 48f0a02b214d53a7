// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.Color;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;

public interface PotionMeta extends ItemMeta {
    void setBasePotionType(PotionType type);

    PotionType getBasePotionType();

    boolean hasBasePotionType();

    boolean hasCustomEffects();

    List<PotionEffect> getCustomEffects();

    boolean addCustomEffect(PotionEffect effect, boolean overwrite);

    boolean hasColor();

    Color getColor();

    void setColor(Color color);

    boolean hasCustomName();

    String getCustomName();

    void setCustomName(String name);

    boolean hasDurationScale();

    float getDurationScale();

    void setDurationScale(float scale);
}
