// Stand-in server (standin): a mob spawner's state: the spawned type and the spawn settings.
package standin;

import org.bukkit.Material;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;

public class StandinSpawner extends StandinBlockState implements CreatureSpawner {
    private EntityType spawnedType;
    private int minSpawnDelay = 200;
    private int maxSpawnDelay = 800;
    private int spawnCount = 4;
    private int maxNearbyEntities = 6;

    public StandinSpawner(StandinBlock block, Material type) {
        super(block, type);
    }

    @Override
    public EntityType getSpawnedType() {
        return spawnedType;
    }

    @Override
    public void setSpawnedType(EntityType creatureType) {
        this.spawnedType = creatureType;
    }

    @Override
    public int getMinSpawnDelay() {
        return minSpawnDelay;
    }

    @Override
    public void setMinSpawnDelay(int delay) {
        // Any delay is taken, unlike Bukkit, which rejects a minimum above the current maximum
        // spawn delay.
        this.minSpawnDelay = delay;
    }

    @Override
    public int getMaxSpawnDelay() {
        return maxSpawnDelay;
    }

    @Override
    public void setMaxSpawnDelay(int delay) {
        this.maxSpawnDelay = delay;
    }

    @Override
    public int getSpawnCount() {
        return spawnCount;
    }

    @Override
    public void setSpawnCount(int spawnCount) {
        this.spawnCount = spawnCount;
    }

    @Override
    public int getMaxNearbyEntities() {
        return maxNearbyEntities;
    }

    @Override
    public void setMaxNearbyEntities(int maxNearbyEntities) {
        this.maxNearbyEntities = maxNearbyEntities;
    }
}
