// Stand-in for Citizens (net.citizensnpcs): only the members this plug-in calls.
package net.citizensnpcs.api.npc;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public interface NPCRegistry {
    NPC createNPC(EntityType type, String name);

    /** Creates the NPC and spawns it there. */
    NPC createNPC(EntityType type, String name, Location location);

    /** The NPC with this id, or null. */
    NPC getById(int id);

    /** The NPC whose entity this is, or null. */
    NPC getNPC(Entity entity);

    /** Every NPC, by id. */
    Iterable<NPC> sorted();
}
