// Stand-in for Citizens (net.citizensnpcs): only the members this plug-in calls.
package net.citizensnpcs.trait;

import net.citizensnpcs.api.trait.Trait;
import net.citizensnpcs.api.trait.TraitName;
import net.citizensnpcs.api.util.DataKey;

/** Whether the NPC's entity falls; applied to the entity while it is spawned. */
@TraitName("gravity")
public class Gravity extends Trait {
    private boolean hasGravity = true;

    public Gravity() {
        super("gravity");
    }

    public boolean hasGravity() {
        return hasGravity;
    }

    public void setHasGravity(boolean hasGravity) {
        this.hasGravity = hasGravity;
        onSpawn();
    }

    @Override
    public void save(DataKey key) {
        key.setBoolean("gravity", hasGravity);
    }

    @Override
    public void onSpawn() {
        if (npc != null && npc.getEntity() != null) {
            npc.getEntity().setGravity(hasGravity);
        }
    }
}
