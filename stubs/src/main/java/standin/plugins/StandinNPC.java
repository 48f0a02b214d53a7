// Stand-in server (standin): an NPC of the Citizens stand-in.
package standin.plugins;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.event.NPCAddTraitEvent;
import net.citizensnpcs.api.event.NPCRemoveEvent;
import net.citizensnpcs.api.event.NPCTeleportEvent;
import net.citizensnpcs.api.npc.MetadataStore;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.trait.Trait;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.player.PlayerTeleportEvent;

/** An NPC: id, name, entity type, traits and data; while spawned it has an entity in the world. */
public class StandinNPC implements NPC {
    private final StandinNPCRegistry registry;
    private final int id;
    private String name;
    private EntityType type;
    private Entity entity;
    private Location storedLocation;
    private boolean sneaking;
    private final Map<Class<? extends Trait>, Trait> traits = new LinkedHashMap<>();
    private final Map<String, Object> data = new HashMap<>();
    private final MetadataStore store = new MetadataStore() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(Metadata key) {
            return (T) data.get(key.getKey());
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(String key) {
            return (T) data.get(key);
        }

        @Override
        public boolean has(Metadata key) {
            return data.containsKey(key.getKey());
        }

        @Override
        public boolean has(String key) {
            return data.containsKey(key);
        }

        @Override
        public void set(String key, Object value) {
            if (value == null) {
                data.remove(key);
            } else {
                data.put(key, value);
            }
        }
    };

    StandinNPC(StandinNPCRegistry registry, int id, EntityType type, String name) {
        this.registry = registry;
        this.id = id;
        this.type = type;
        this.name = name;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return ChatColor.stripColor(name);
    }

    /** The name with its colour codes. */
    public String getFullName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Entity getEntity() {
        return entity;
    }

    public EntityType getEntityType() {
        return type;
    }

    /** Where the NPC is, or was last while spawned. */
    @Override
    public Location getStoredLocation() {
        return entity != null ? entity.getLocation() : storedLocation;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    /** Spawns the NPC's entity there through the world; false when it is already spawned. */
    @Override
    public boolean spawn(Location location) {
        // This stub fires no NPCSpawnEvent, so nothing can cancel a spawn, unlike Citizens, which
        // fires that cancellable event before spawning.
        if (entity != null) {
            return false;
        }
        entity = location.getWorld().spawnEntity(location, type);
        storedLocation = location.clone();
        for (Trait trait : new ArrayList<>(traits.values())) {
            trait.onSpawn();
        }
        return true;
    }

    /** Removes the entity from the world; the NPC stays registered. */
    public void despawn() {
        // This stub fires no NPCDespawnEvent and calls no trait's onDespawn, unlike Citizens,
        // which does both when an NPC despawns.
        if (entity != null) {
            storedLocation = entity.getLocation();
            entity.remove();
            entity = null;
        }
    }

    @Override
    public void destroy() {
        Bukkit.getPluginManager().callEvent(new NPCRemoveEvent(this));
        despawn();
        registry.deregister(this);
    }

    @Override
    public void teleport(Location location, PlayerTeleportEvent.TeleportCause cause) {
        // Teleporting never spawns the NPC: when it has no entity, only the stored location
        // changes.
        NPCTeleportEvent event = new NPCTeleportEvent(this, location);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        storedLocation = location.clone();
        if (entity != null) {
            entity.teleport(location);
        }
    }

    /** A spawned NPC is respawned in place as the new type. */
    @Override
    public void setBukkitEntityType(EntityType type) {
        this.type = type;
        if (entity != null) {
            Location location = entity.getLocation();
            despawn();
            spawn(location);
        }
    }

    @Override
    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    @Override
    public MetadataStore data() {
        return store;
    }

    /**
     * Creates the trait through the trait factory (nothing is added when it is not registered),
     * attaches it, calls onAttach, and onSpawn when spawned, then fires NPCAddTraitEvent.
     */
    @Override
    public void addTrait(Class<? extends Trait> clazz) {
        Trait trait = CitizensAPI.getTraitFactory().getTrait(clazz);
        if (trait == null) {
            Bukkit.getLogger().severe("Trait " + clazz.getName() + " is not registered with Citizens");
            return;
        }
        trait.linkToNPC(this);
        traits.put(clazz, trait);
        trait.onAttach();
        if (entity != null && traits.get(clazz) == trait) {
            trait.onSpawn();
        }
        Bukkit.getPluginManager().callEvent(new NPCAddTraitEvent(this, trait));
    }

    @Override
    public void removeTrait(Class<? extends Trait> clazz) {
        // In this stub the trait is only dropped from the map, unlike Citizens, which also fires
        // NPCRemoveTraitEvent, calls onDespawn when the NPC is spawned, and calls the trait's
        // onRemove.
        traits.remove(clazz);
    }

    @Override
    public <T extends Trait> T getTrait(Class<T> clazz) {
        return clazz.cast(traits.get(clazz));
    }

    @Override
    public <T extends Trait> Optional<T> getTraitOptional(Class<T> clazz) {
        return Optional.ofNullable(getTrait(clazz));
    }

    @Override
    public Iterable<Trait> getTraits() {
        return new ArrayList<>(traits.values());
    }
}
