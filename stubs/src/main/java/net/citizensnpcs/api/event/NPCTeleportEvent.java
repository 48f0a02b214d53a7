// Stand-in for Citizens (net.citizensnpcs): only the members this plug-in calls.
package net.citizensnpcs.api.event;

import net.citizensnpcs.api.npc.NPC;

import org.bukkit.Location;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** An NPC is about to be teleported; cancelling it keeps the NPC where it is. */
public class NPCTeleportEvent extends NPCEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Location to;
    private boolean cancelled;

    public NPCTeleportEvent(NPC npc, Location to) {
        super(npc);
        this.to = to;
    }

    public Location getTo() {
        return to;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
