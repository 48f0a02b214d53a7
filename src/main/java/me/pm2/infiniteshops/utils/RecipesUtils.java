/*
 * Tracks, per player, the recipe keys seen in outgoing recipe-update packets through a ProtocolLib
 * listener registered by the constructor. Callers can query, add or remove keys, and send a packet
 * that adds or removes a recipe on one client. Server classes are found by reflection in a package
 * named from MinecraftVersion, with MC replaced by v. The map is concurrent and the sets are
 * synchronized because packet events and plugin calls may run on different threads.
 */
package me.pm2.infiniteshops.utils;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.utils.nbtapi.utils.MinecraftVersion;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class RecipesUtils {

    private final InfiniteShops infiniteShops;
    /**
     * Player UUID to known recipe keys; sets are created on first use and dropped only by
     * removePlayer.
     */
    private final Map<UUID, Set<NamespacedKey>> discoveredRecipes;

    public RecipesUtils(InfiniteShops infiniteShops){
        this.infiniteShops = infiniteShops;
        this.discoveredRecipes = new ConcurrentHashMap<>();
        this.listen();
    }

    private void listen(){
        // MONITOR priority; the handler only reads the packet and never changes it.
        infiniteShops.getProtocolManager().addPacketListener(new PacketAdapter(infiniteShops, ListenerPriority.MONITOR, PacketType.Play.Server.RECIPE_UPDATE){
            @Override
            public void onPacketSending(PacketEvent event) {
                // Reads the first List field of the packet; each element is turned into a key by
                // getKey and added to the player's set.
                List<?> recipes = event.getPacket().getSpecificModifier(List.class).read(0);
                for(Object o : recipes){
                    discoveredRecipes.computeIfAbsent(event.getPlayer().getUniqueId(), uuid -> Collections.synchronizedSet(new HashSet<>())).add(getKey(o));
                }
            }
        });
    }

    private @Nullable NamespacedKey getKey(Object recipe){
        try {
            // The class name is built from the version with MC replaced by v, so one lookup covers
            // whichever server version is running.
            Class<?> minecraftKeyClass = Class.forName("net.minecraft.server." + MinecraftVersion.getVersion().toString().replace("MC", "v") + ".MinecraftKey");
            // getKey is invoked reflectively on the recipe object; a null key gives a null result.
            Method getKeyMethod = recipe.getClass().getMethod("getKey");
            Object mcKey = getKeyMethod.invoke(recipe);
            if (mcKey == null) return null;

            // The key's string form is parsed back through getNamespacedKey.
            Method toString = minecraftKeyClass.getMethod("toString");
            return NamespacedKeyUtils.getNamespacedKey(toString.invoke(mcKey).toString());
        } catch (ReflectiveOperationException e){
            // Reflection failures are rethrown unchecked, so they propagate out of the caller,
            // including the packet handler.
            throw new RuntimeException(e);
        }
    }

    public boolean contains(Player player, NamespacedKey namespacedKey){
        // A player with no recorded set reports false.
        if(discoveredRecipes.get(player.getUniqueId()) == null) return false;
        return discoveredRecipes.getOrDefault(player.getUniqueId(), Collections.emptySet()).contains(namespacedKey);
    }

    public void removePlayer(Player player){
        discoveredRecipes.remove(player.getUniqueId());
    }

    /**
     * Creates the player's set on first use, with the same factory the listener uses.
     */
    public void addRecipe(Player player, NamespacedKey namespacedKey){
        discoveredRecipes.computeIfAbsent(player.getUniqueId(), uuid -> Collections.synchronizedSet(new HashSet<>())).add(namespacedKey);
    }

    public void removeRecipe(Player player, NamespacedKey namespacedKey){
        // Nothing to remove when the player has no set.
        if(discoveredRecipes.get(player.getUniqueId()) == null) return;
        discoveredRecipes.getOrDefault(player.getUniqueId(), Collections.emptySet()).remove(namespacedKey);
    }

    /**
     * Sends a RECIPES packet to this player only, with action ADD or REMOVE and a single key; the
     * tracked set is not touched, which is the job of addRecipe and removeRecipe.
     */
    public void displayRecipe(Player player, NamespacedKey key, boolean add){
        try {
            String v = MinecraftVersion.getVersion().toString().replace("MC", "v");

            Class<?> mcKeyClass = Class.forName("net.minecraft.server." + v + ".MinecraftKey");
            Class<?> actionEnum = Class.forName("net.minecraft.server." + v + ".PacketPlayOutRecipes$Action");

            // Create MinecraftKey object
            Object mcKey = mcKeyClass.getConstructor(String.class, String.class).newInstance(key.getNamespace(), key.getKey());
            // Picks ADD or REMOVE from the server's action enum according to add.
            Object action = Enum.valueOf((Class<Enum>) actionEnum, add ? "ADD" : "REMOVE");

            // Create packet
            PacketContainer packet = infiniteShops.getProtocolManager().createPacket(PacketType.Play.Server.RECIPES);
            // The action goes into the first enum field, and the one-element key list into the
            // first List field.
            packet.getEnumModifier((Class) actionEnum, 0).write(0, (Enum) action);
            packet.getSpecificModifier(List.class).write(0, Collections.singletonList(mcKey));

            infiniteShops.getProtocolManager().sendServerPacket(player, packet);
        } catch (ReflectiveOperationException e){
            throw new RuntimeException(e);
        }
    }
}
