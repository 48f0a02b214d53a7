// Stand-in for Citizens (net.citizensnpcs): only the members this plug-in calls.
package net.citizensnpcs.api.event;

import net.citizensnpcs.api.npc.NPC;

import org.bukkit.event.HandlerList;

/** An NPC is being destroyed. */
public class NPCRemoveEvent extends NPCEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public NPCRemoveEvent(NPC npc) {
        super(npc);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
