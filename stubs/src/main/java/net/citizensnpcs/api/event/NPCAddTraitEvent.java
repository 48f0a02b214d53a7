// Stand-in for Citizens (net.citizensnpcs): only the members this plug-in calls.
package net.citizensnpcs.api.event;

import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.trait.Trait;

import org.bukkit.event.HandlerList;

/** A trait was added to an NPC. */
public class NPCAddTraitEvent extends NPCEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Trait trait;

    public NPCAddTraitEvent(NPC npc, Trait trait) {
        super(npc);
        this.trait = trait;
    }

    public Trait getTrait() {
        return trait;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
