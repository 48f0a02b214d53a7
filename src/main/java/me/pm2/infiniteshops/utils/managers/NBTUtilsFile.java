/*
 * Keeps named values per location key in a two-level map and mirrors them in nbt-utils.yml in the
 * plugin data folder. Construction loads the file into the map and then starts a timer. addNBT and
 * the public removeNBT update the map and the YAML together and write the file each time. Every
 * tick, an async task splits each key into a type, a world and coordinates, and asks the main
 * thread whether a matching block or entity is still there. When it is not, it drops every value
 * under that key. saveAll copies each map entry back into the YAML before writing.
 */
package me.pm2.infiniteshops.utils.managers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;

import me.pm2.infiniteshops.InfiniteShops;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.jetbrains.annotations.Nullable;

/*
 * Stores NBT values per location key in nbt-utils.yml and drops entries whose block or entity is gone.
 */
public class NBTUtilsFile {

    private final InfiniteShops infiniteShops;
    /**
     * Outer keys are location keys and inner maps go from value name to value. Both levels are
     * concurrent because the async timer and callers of the public methods use them at the same
     * time.
     */
    private final ConcurrentMap<String, ConcurrentMap<String, Object>> map;
    private File file;
    private YamlConfiguration yml;

    public NBTUtilsFile(InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;
        this.map = new ConcurrentHashMap<>();
        // load fills the map before the timer that reads it is scheduled.
        load();
        loadListener();
    }

    private void loadListener() {
        // Runs off the main thread every tick after a one-tick delay, and does nothing until the
        // plugin reports it is loaded.
        Bukkit.getScheduler().runTaskTimerAsynchronously(infiniteShops, () -> {
            if (!infiniteShops.isLoaded()) return;
            // Iterates over a copy of the keys, so removals made during this pass do not affect
            // the loop.
            new ArrayList<>(map.keySet()).forEach(key -> {
                // key format: TYPE;world;x;y;z with '#' in place of '.'
                String[] s = key.split(";");
                @Nullable Material material = null;
                @Nullable EntityType entityType = null;
                // The first part is tried as an entity type first and then as a material. If it
                // matches neither, both stay null and the main-thread check reports a mismatch, so
                // the key is removed.
                try {
                    entityType = EntityType.valueOf(s[0]);
                } catch (IllegalArgumentException e) {
                    try {
                        material = Material.valueOf(s[0]);
                    } catch (IllegalArgumentException ignored) {
                    }
                }

                // The key must split into at least five parts with numeric coordinates. The world
                // may be null if it is not loaded, and that is handled in the synchronous check.
                World world = Bukkit.getWorld(s[1]);
                // YAML paths use '.' as the separator (see key + '.' + nbt below), so decimals in
                // keys are stored with '#'. For example, "10#5" parses as 10.5.
                double x = Double.parseDouble(replaceHashes(s[2]));
                double y = Double.parseDouble(replaceHashes(s[3]));
                double z = Double.parseDouble(replaceHashes(s[4]));

                Location loc = new Location(world, x, y, z);
                boolean isExact;
                try {
                    @Nullable Material finalMaterial = material;
                    @Nullable EntityType finalEntityType = entityType;
                    // Block and entity lookups are sent to the main thread. get() blocks this
                    // async thread until that call finishes.
                    isExact = (boolean) Bukkit.getScheduler().callSyncMethod(infiniteShops, () -> {
                        if (world == null) return false;
                        if (finalMaterial == null && finalEntityType == null) return false;
                        // A material key checks the block at the exact location. An entity key
                        // looks for an entity of that type within 0.1 blocks on each axis.
                        if (finalMaterial != null) return world.getBlockAt(loc).getType().equals(finalMaterial);
                        else return world.getNearbyEntities(loc, 0.1, 0.1, 0.1)
                                    .stream()
                                    .anyMatch(e -> e.getType().equals(finalEntityType));
                    }).get();
                } catch (InterruptedException | ExecutionException e) {
                    // An interruption, or an exception inside the check, counts as a mismatch, so
                    // the key's values are removed.
                    isExact = false;
                } catch (CancellationException | IllegalPluginAccessException e) {
                    // A cancelled task, or Bukkit refusing to schedule for this plugin, counts as
                    // a match, so the data is kept.
                    isExact = true;
                }
                // The values leave the map and the in-memory YAML without writing the file. Disk
                // catches up on the next save.
                if (!isExact) removeNBT(key, "all_nbt_from_this", false);
            });
        }, 1L, 1L);
    }

    private String replaceHashes(String value) {
        // Reverses the '#'-for-'.' encoding used in key coordinates.
        return value.replace("#", ".");
    }

    private void load() {
        file = new File(infiniteShops.getDataFolder(), "nbt-utils.yml");
        // loadConfiguration yields an empty configuration when the file is missing.
        yml = YamlConfiguration.loadConfiguration(file);
        if (!file.exists()) {
            // Writing the empty configuration creates the file.
            saveYml();
        } else
            for (String s : new ArrayList<>(yml.getValues(false).keySet())) { // string = key
                ConcurrentMap<String, Object> values = new ConcurrentHashMap<>(yml.getConfigurationSection(s).getValues(false));
                map.put(s, values);
            }
    }

    /**
     * Synchronized with removeNBT and saveAll so map and YAML edits do not interleave. The inner
     * map is created on the first value for a key, and every call writes the file.
     */
    public synchronized void addNBT(String key, String nbt, Object object) {
        if (this.map.get(key) == null) {
            ConcurrentMap<String, Object> m = new ConcurrentHashMap<>();
            m.put(nbt, object);
            this.map.put(key, m);
        } else this.map.get(key).put(nbt, object);
        this.yml.set(key + '.' + nbt, object);
        saveYml();
    }

    /**
     * A name equal to "all_nbt_from_this" (any case) removes each stored name in turn. A missing
     * key or name does nothing. Removing the last name also removes the key from the map and the
     * YAML. The file is written only when update is true.
     */
    private synchronized void removeNBT(String key, String nbt, boolean update) {
        Map<String, Object> section = this.map.get(key);
        if (section == null) return;
        if ("all_nbt_from_this".equalsIgnoreCase(nbt)) {
            // Recursing with update false writes the file at most once for the whole batch.
            new ArrayList<>(section.keySet()).forEach(k -> removeNBT(key, k, false));
            if (update)
                saveYml();
            return;
        }
        if (!section.containsKey(nbt)) return;
        section.remove(nbt);
        yml.set(key + '.' + nbt, null);
        // Dropping the empty section keeps an emptied key out of the timer's checks and out of the
        // file.
        if (section.isEmpty()) {
            map.remove(key);
            yml.set(key, null);
        }
        if (update)
            saveYml();
    }

    public void removeNBT(String key, String nbt) {
        // Every public removal is written to disk.
        removeNBT(key, nbt, true);
    }

    @Nullable
    public String getNbt(String key, String nbt) {
        // Returns the stored value's toString(), or null when the key or the name is absent. It is
        // not synchronized and relies on the concurrent maps.
        if (this.map.get(key) == null) return null;
        if (this.map.get(key).get(nbt) == null) return null;
        return this.map.get(key).get(nbt).toString();
    }

    public synchronized void saveAll() {
        // Each inner map replaces the YAML value at its key before a single write.
        new ArrayList<>(map.keySet()).forEach(t -> this.yml.set(t, this.map.get(t)));
        saveYml();
    }

    private void saveYml() {
        try {
            this.yml.save(this.file);
        } catch (IOException e) {
            // An IOException propagates to the caller unchecked.
            throw new RuntimeException(e);
        }
    }

}
