// Stand-in server (standin): the Citizens stand-in's NPC registry.
package standin.plugins;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

/** NPCs by id; ids count up from 0. */
public class StandinNPCRegistry implements NPCRegistry {
    private final Map<Integer, StandinNPC> npcs = new TreeMap<>();
    private int nextId;

    @Override
    public NPC createNPC(EntityType type, String name) {
        StandinNPC npc = new StandinNPC(this, nextId++, type, name);
        npcs.put(npc.getId(), npc);
        return npc;
    }

    @Override
    public NPC createNPC(EntityType type, String name, Location location) {
        NPC npc = createNPC(type, name);
        npc.spawn(location);
        return npc;
    }

    @Override
    public NPC getById(int id) {
        return npcs.get(id);
    }

    @Override
    public NPC getNPC(Entity entity) {
        // A null entity throws here, unlike Citizens, which returns null.
        for (StandinNPC npc : npcs.values()) {
            if (npc.getEntity() != null && npc.getEntity().getUniqueId().equals(entity.getUniqueId())) {
                return npc;
            }
        }
        return null;
    }

    @Override
    public Iterable<NPC> sorted() {
        return new ArrayList<>(npcs.values());
    }

    void deregister(NPC npc) {
        npcs.remove(npc.getId());
    }
}
