// Stand-in for Citizens (net.citizensnpcs): only the members this plug-in calls.
package net.citizensnpcs.api.trait;

import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.util.DataKey;

/** A piece of NPC behaviour or data, attached to one NPC. */
public abstract class Trait {
    private final String name;
    protected NPC npc;

    protected Trait(String name) {
        this.name = name.toLowerCase();
    }

    public String getName() {
        return name;
    }

    /** Called by the NPC the trait is being attached to, before onAttach. */
    public void linkToNPC(NPC npc) {
        // Citizens throws when a trait is linked twice; this stub just overwrites.
        this.npc = npc;
    }

    public void load(DataKey key) {
    }

    public void save(DataKey key) {
    }

    /** Called once the trait is attached to its NPC. */
    public void onAttach() {
    }

    /** Called when the NPC's entity spawns (or at attach time, if it is already spawned). */
    public void onSpawn() {
    }
}
