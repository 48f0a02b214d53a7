// Stand-in server (standin): an entity in a stand-in world (the base of players, item frames, dropped items, ...).
package standin;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.persistence.PersistentDataContainer;

public class StandinEntity implements Entity {
    private static final AtomicInteger IDS = new AtomicInteger();

    private final int id = nextId();
    private final UUID uuid;
    private final EntityType type;
    protected Location location;
    private volatile boolean removed;
    private final StandinPersistentData data = new StandinPersistentData();
    private boolean gravity = true;
    private boolean invulnerable;
    private boolean silent;

    public StandinEntity(EntityType type, Location location) {
        this(type, location, UUID.randomUUID());
    }

    public StandinEntity(EntityType type, Location location, UUID uuid) {
        this.type = type;
        this.location = location.clone();
        this.uuid = uuid;
    }

    public static int nextId() {
        return IDS.incrementAndGet();
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public StandinWorld getWorld() {
        return (StandinWorld) location.getWorld();
    }

    /** Moves the entity, from one world's entity list to the other's when the world changes. */
    @Override
    public boolean teleport(Location to) {
        // Unlike Bukkit, which refuses to teleport a removed entity and returns false, this always
        // moves the entity and returns true; a removed entity only stays out of the world lists.
        World from = location.getWorld();
        location = to.clone();
        if (from != to.getWorld() && !removed) {
            if (from instanceof StandinWorld) {
                ((StandinWorld) from).removeEntity(this);
            }
            ((StandinWorld) to.getWorld()).addEntity(this);
        }
        return true;
    }

    @Override
    public int getEntityId() {
        return id;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    /** The horizontal direction of the yaw: 0 south, 90 west, 180 north, 270 east. */
    @Override
    public BlockFace getFacing() {
        BlockFace[] faces = {BlockFace.SOUTH, BlockFace.WEST, BlockFace.NORTH, BlockFace.EAST};
        return faces[Math.floorMod(Math.round(location.getYaw() / 90f), 4)];
    }

    @Override
    public void remove() {
        removed = true;
        if (location.getWorld() instanceof StandinWorld) {
            ((StandinWorld) location.getWorld()).removeEntity(this);
        }
    }

    @Override
    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    @Override
    public void setInvulnerable(boolean flag) {
        this.invulnerable = flag;
    }

    @Override
    public void setSilent(boolean flag) {
        this.silent = flag;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** Entities other than players read no chat, as on a real server. */
    @Override
    public void sendMessage(String message) {
    }

    @Override
    public void sendMessage(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    @Override
    public String getName() {
        // The name comes from the type alone, so ARMOR_STAND gives "Armor stand", while Bukkit
        // gives the entity's own display name, such as "Armor Stand" or a custom name.
        String name = type.name().toLowerCase().replace('_', ' ');
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    @Override
    public boolean hasPermission(String name) {
        return StandinServer.get().permissionDefault(name, isOp());
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public CommandSender.Spigot spigot() {
        return new CommandSender.Spigot();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ",type=" + type + ",location=" + location + "}";
    }
}
