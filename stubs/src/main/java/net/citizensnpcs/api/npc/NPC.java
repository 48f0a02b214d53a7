// Stand-in for Citizens (net.citizensnpcs): only the members this plug-in calls.
package net.citizensnpcs.api.npc;

import java.util.Optional;

import net.citizensnpcs.api.trait.Trait;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.player.PlayerTeleportEvent;

public interface NPC {
    int getId();

    /** The name without colour codes. */
    String getName();

    void setName(String name);

    /** The entity while spawned, else null. */
    Entity getEntity();

    Location getStoredLocation();

    boolean spawn(Location location);

    void destroy();

    void teleport(Location location, PlayerTeleportEvent.TeleportCause cause);

    void setBukkitEntityType(EntityType type);

    void setSneaking(boolean sneaking);

    MetadataStore data();

    void addTrait(Class<? extends Trait> trait);

    void removeTrait(Class<? extends Trait> trait);

    /** The attached trait of that class, or null. */
    <T extends Trait> T getTrait(Class<T> trait);

    <T extends Trait> Optional<T> getTraitOptional(Class<T> trait);

    Iterable<Trait> getTraits();

    enum Metadata {
        COLLIDABLE("collidable"),
        GLOWING("glowing"),
        LEASH_PROTECTED("protected-leash"),
        SILENT("silent-sounds"),
        USE_MINECRAFT_AI("minecraft-ai");

        private final String key;

        Metadata(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
