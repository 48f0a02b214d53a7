// Stand-in server (standin): a world holding blocks by position, entities, chunks and the time of day.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class StandinWorld implements World {
    private final String name;
    private final Map<Long, StandinBlock> blocks = new ConcurrentHashMap<>();
    private final Map<Long, StandinChunk> chunks = new ConcurrentHashMap<>();
    private final List<StandinEntity> entities = new CopyOnWriteArrayList<>();
    private volatile long fullTime;

    public StandinWorld(String name) {
        this.name = name;
    }

    private static long key(int a, int b, int c) {
        return ((long) (a & 0x3FFFFFF) << 38) | ((long) (c & 0x3FFFFFF) << 12) | (b & 0xFFF);
    }

    /** The block at a position; positions never touched are air. */
    public StandinBlock blockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(key(x, y, z), k -> new StandinBlock(this, x, y, z));
    }

    public void addEntity(StandinEntity entity) {
        entity.location.setWorld(this);
        entities.add(entity);
    }

    void removeEntity(StandinEntity entity) {
        entities.remove(entity);
    }

    /** Hangs an item frame in the block at the location, facing out of the block it hangs on. */
    public StandinItemFrame hangItemFrame(Location blockLocation, BlockFace facing) {
        StandinItemFrame frame = new StandinItemFrame(EntityType.ITEM_FRAME, blockLocation, facing);
        addEntity(frame);
        return frame;
    }

    /** One server tick: the clock moves on. */
    public void tick() {
        fullTime++;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return blockAt(x, y, z);
    }

    @Override
    public Block getBlockAt(Location location) {
        return blockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    public Chunk getChunkAt(Location location) {
        int x = location.getBlockX() >> 4;
        int z = location.getBlockZ() >> 4;
        return chunks.computeIfAbsent(key(x, 0, z), k -> new StandinChunk());
    }

    @Override
    public List<Entity> getEntities() {
        List<Entity> all = new ArrayList<>(entities);
        all.addAll(getPlayers());
        return all;
    }

    /** The online players standing in this world. */
    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (StandinPlayer player : StandinServer.get().players()) {
            if (player.getWorld() == this) {
                players.add(player);
            }
        }
        return players;
    }

    /**
     * Each entity counts as a point at its location, unlike Bukkit, which tests its bounding box
     * against the box around the location.
     */
    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> near = new ArrayList<>();
        for (Entity entity : getEntities()) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - location.getX()) <= x && Math.abs(at.getY() - location.getY()) <= y
                    && Math.abs(at.getZ() - location.getZ()) <= z) {
                near.add(entity);
            }
        }
        return near;
    }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        StandinItem drop = new StandinItem(location, item);
        addEntity(drop);
        return drop;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        return dropItem(location.clone().add(random.nextDouble(-0.25, 0.25), random.nextDouble(-0.25, 0.25),
                random.nextDouble(-0.25, 0.25)), item);
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        StandinEntity entity;
        // Item frames made here always face south, whatever the location.
        if (type == EntityType.ITEM_FRAME || type == EntityType.GLOW_ITEM_FRAME) {
            entity = new StandinItemFrame(type, location, BlockFace.SOUTH);
        } else if (type == EntityType.FIREWORK_ROCKET) {
            entity = new StandinFirework(location);
        } else {
            entity = new StandinEntity(type, location);
        }
        addEntity(entity);
        return entity;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz) {
        return spawn(location, clazz, null);
    }

    /**
     * Only firework and item frame classes can be spawned here, and any other class throws
     * IllegalArgumentException, unlike Bukkit, which spawns most entity classes.
     */
    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        StandinEntity entity;
        if (Firework.class.isAssignableFrom(clazz)) {
            entity = new StandinFirework(location);
        } else if (ItemFrame.class.isAssignableFrom(clazz)) {
            entity = new StandinItemFrame(EntityType.ITEM_FRAME, location, BlockFace.SOUTH);
        } else {
            throw new IllegalArgumentException("Cannot spawn an entity for " + clazz.getName());
        }
        T typed = clazz.cast(entity);
        if (function != null) {
            function.accept(typed);
        }
        addEntity(entity);
        return typed;
    }

    @Override
    public long getTime() {
        return fullTime % 24000;
    }

    @Override
    public long getFullTime() {
        return fullTime;
    }

    @Override
    public void setFullTime(long time) {
        fullTime = time;
    }

    @Override
    public String toString() {
        return "StandinWorld{name=" + name + "}";
    }
}
