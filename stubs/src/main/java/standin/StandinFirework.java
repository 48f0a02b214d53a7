// Stand-in server (standin): a firework rocket entity carrying its firework meta.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.inventory.meta.FireworkMeta;

public class StandinFirework extends StandinEntity implements Firework {
    private FireworkMeta meta = (FireworkMeta) StandinItemMeta.forMaterial(Material.FIREWORK_ROCKET);

    public StandinFirework(Location location) {
        super(EntityType.FIREWORK_ROCKET, location);
    }

    @Override
    public FireworkMeta getFireworkMeta() {
        return (FireworkMeta) meta.clone();
    }

    @Override
    public void setFireworkMeta(FireworkMeta meta) {
        this.meta = (FireworkMeta) meta.clone();
    }
}
