// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.spawner;

import org.bukkit.entity.EntityType;

public interface Spawner {
    EntityType getSpawnedType();

    void setSpawnedType(EntityType type);

    int getMinSpawnDelay();

    void setMinSpawnDelay(int delay);

    int getMaxSpawnDelay();

    void setMaxSpawnDelay(int delay);

    int getMaxNearbyEntities();

    void setMaxNearbyEntities(int maxNearbyEntities);

    int getSpawnCount();

    void setSpawnCount(int spawnCount);
}
