// Stand-in for Citizens (net.citizensnpcs): only the members this plug-in calls.
package net.citizensnpcs.api.event;

import net.citizensnpcs.api.npc.NPC;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A player right-clicked an NPC's entity; cancelling it cancels the entity interaction. */
public class NPCRightClickEvent extends NPCEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player clicker;
    private boolean cancelled;

    public NPCRightClickEvent(NPC npc, Player clicker) {
        super(npc);
        this.clicker = clicker;
    }

    public Player getClicker() {
        return clicker;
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
