// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.entity;

import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.inventory.EntityEquipment;

public interface LivingEntity extends Entity {
    Location getEyeLocation();

    Block getTargetBlock(Set<Material> transparent, int maxDistance);

    Block getTargetBlockExact(int maxDistance);

    EntityEquipment getEquipment();
}
