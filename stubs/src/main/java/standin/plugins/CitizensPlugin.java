// Stand-in server (standin): the Citizens stand-in plug-in.
package standin.plugins;

import java.util.ArrayList;
import java.util.List;

import net.citizensnpcs.api.event.NPCRightClickEvent;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;
import net.citizensnpcs.api.trait.Trait;
import net.citizensnpcs.api.trait.TraitFactory;
import net.citizensnpcs.api.util.MemoryDataKey;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plug-in "Citizens": an NPC registry and trait factory (one per server start, reached through
 * CitizensAPI); right-clicking an NPC's entity with the main hand fires NPCRightClickEvent.
 */
public class CitizensPlugin extends JavaPlugin implements Listener {
    private static CitizensPlugin current;
    private final StandinNPCRegistry registry = new StandinNPCRegistry();
    private final StandinTraitFactory traitFactory = new StandinTraitFactory();

    public CitizensPlugin() {
        current = this;
    }

    public static NPCRegistry registry() {
        return current.registry;
    }

    public static TraitFactory traitFactory() {
        return current.traitFactory;
    }

    @Override
    public void onEnable() {
        Bukkit.getPluginManager().registerEvents(this, this);
    }

    @EventHandler
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        NPC npc = registry.getNPC(event.getRightClicked());
        if (npc == null) {
            return;
        }
        NPCRightClickEvent click = new NPCRightClickEvent(npc, event.getPlayer());
        Bukkit.getPluginManager().callEvent(click);
        if (click.isCancelled()) {
            event.setCancelled(true);
        }
    }

    /** One line per NPC: id, name, entity type, location (or "despawned") and each trait with its saved data. */
    public static List<String> describeAll() {
        List<String> lines = new ArrayList<>();
        for (NPC listed : current.registry.sorted()) {
            StandinNPC npc = (StandinNPC) listed;
            Location location = npc.getStoredLocation();
            StringBuilder line = new StringBuilder("#").append(npc.getId()).append(' ').append(npc.getFullName())
                    .append(" (").append(npc.getEntityType()).append(npc.isSneaking() ? ", sneaking" : "").append(") ");
            if (npc.getEntity() == null) {
                line.append("despawned");
            } else {
                line.append("entity ").append(npc.getEntity().getEntityId());
            }
            if (location != null) {
                line.append(" at ").append(location.getWorld().getName()).append(' ').append(location.getX())
                        .append(' ').append(location.getY()).append(' ').append(location.getZ());
            }
            line.append(" traits:");
            for (Trait trait : npc.getTraits()) {
                MemoryDataKey key = new MemoryDataKey();
                trait.save(key);
                line.append(' ').append(trait.getName()).append(key);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /** Creates a player NPC with that name, spawns it there and returns its id. */
    public static int spawn(String name, Location location) {
        return current.registry.createNPC(EntityType.PLAYER, name, location).getId();
    }
}
