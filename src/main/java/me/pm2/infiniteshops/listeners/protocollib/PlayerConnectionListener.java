/*
 * Keeps per-player shop state in step with connections. On quit, the player is dropped from
 * NPCInventory's command senders. On join, holders of LOGGER are sent the error total, and every
 * stored global packet is replayed to the player. On world change, only packets whose key starts
 * with the new world's name are replayed. The global packets are a map from string key to a list
 * of ProtocolPacketWrapper, held by getPlayerLookEntity.
 */
package me.pm2.infiniteshops.listeners.protocollib;

import java.util.ArrayList;
import java.util.List;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.shops.gui.NPCInventory;
import me.pm2.infiniteshops.utils.ChatUtils;
import me.pm2.infiniteshops.utils.protocol.ProtocolPacketWrapper;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerConnectionListener implements Listener {

    private final InfiniteShops infiniteShops;

    public PlayerConnectionListener(InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;
    }

    /**
     * When a player leaves the server, remove them from the NPC inventory's command senders
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        infiniteShops.getDebugUtils().log("onQuit() - CALL" + " (" + e.getPlayer().getName() + ")", this.getClass());
        Player p = e.getPlayer();
        // The NPCInventory manager can be null, so removal happens only when it exists.
        if (infiniteShops.getManager(NPCInventory.class) != null)
            infiniteShops.getManager(NPCInventory.class).removeCommandSender(p);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e) {
        if (infiniteShops.getPermissions().checkPermission(e.getPlayer(), "LOGGER")) {
            // Both error collections must be non-empty before a report is sent.
            if (!ChatUtils.knownMessageError.isEmpty() && !ChatUtils.knownMessagesErrors.isEmpty()) {
                // The message is sent 10 ticks after join (half a second at the standard 20 ticks
                // per second), with %errors% replaced by ChatUtils.totalErrors().
                Bukkit.getScheduler().runTaskLater(infiniteShops,
                        () -> Message.sendMessage(e.getPlayer(), Message.LOGGER, "%errors%;" + ChatUtils.totalErrors()), 10L);
            }
        }
        if (infiniteShops.getPlayerLookEntity().getGlobalPackets().isEmpty())
            return;
        infiniteShops.getPlayerLookEntity().getGlobalPackets().forEach((s, l) -> {
            // Every wrapper in every list is sent to the joining player through
            // getByProtocolMethod.
            for (ProtocolPacketWrapper packet : l)
                packet.getByProtocolMethod(e.getPlayer());
        });
    }

    @EventHandler
    public void onChangeWorld(PlayerChangedWorldEvent event) {
        // The keys are copied into a new list so the stream walks a snapshot rather than the live
        // key set.
        List<String> ids = new ArrayList<>(infiniteShops.getPlayerLookEntity().getGlobalPackets().keySet());
        // Matching is by prefix. For example, entering world "world" also replays packets keyed
        // "world_nether…", since that key starts with "world".
        ids.stream().filter(f -> f.startsWith(event.getPlayer().getWorld().getName()))
                .forEach(s -> infiniteShops.getPlayerLookEntity().getGlobalPackets().get(s)
                        .forEach(protocol -> protocol.getByProtocolMethod(event.getPlayer())));
    }
}
