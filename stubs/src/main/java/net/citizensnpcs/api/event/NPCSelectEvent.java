// Stand-in for Citizens (net.citizensnpcs): only the members this plug-in calls.
package net.citizensnpcs.api.event;

import net.citizensnpcs.api.npc.NPC;

import org.bukkit.command.CommandSender;
import org.bukkit.event.HandlerList;

/** A sender selected an NPC. */
public class NPCSelectEvent extends NPCEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final CommandSender selector;

    public NPCSelectEvent(NPC npc, CommandSender selector) {
        super(npc);
        this.selector = selector;
    }

    public CommandSender getSelector() {
        return selector;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
