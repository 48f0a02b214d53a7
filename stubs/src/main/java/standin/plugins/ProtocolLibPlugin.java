// Stand-in server (standin): the ProtocolLib stand-in plug-in and its protocol manager.
package standin.plugins;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.logging.Level;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListeningWhitelist;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandinPlayer;

/**
 * Plug-in "ProtocolLib". Packets sent to a player pass the sending listeners (which may cancel them)
 * and are then recorded in {@link StandinPlayer#packets()}; {@link #receive} feeds a client packet
 * to the receiving listeners. A plug-in's listeners are removed when it is disabled.
 */
public class ProtocolLibPlugin extends JavaPlugin implements Listener {
    private static Manager manager;

    /** Each new ProtocolLib (one per server start) gets a manager of its own. */
    public ProtocolLibPlugin() {
        manager = new Manager();
    }

    public static ProtocolManager manager() {
        return manager;
    }

    @Override
    public void onEnable() {
        Bukkit.getPluginManager().registerEvents(this, this);
    }

    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
        manager.listeners.removeIf(listener -> listener.getPlugin() == event.getPlugin());
    }

    /** Hands a packet the player's client sent (e.g. an UPDATE_SIGN) to the receiving listeners. */
    public static void receive(Player player, PacketContainer packet) {
        manager.dispatch(PacketEvent.fromClient(manager, packet, player), PacketListener::getReceivingWhitelist, false);
    }

    private static class Manager implements ProtocolManager {
        private final List<PacketListener> listeners = new CopyOnWriteArrayList<>();

        @Override
        public PacketContainer createPacket(PacketType type) {
            return new PacketContainer(type);
        }

        @Override
        public void sendServerPacket(Player receiver, PacketContainer packet) {
            PacketEvent event = PacketEvent.fromServer(this, packet, receiver);
            dispatch(event, PacketListener::getSendingWhitelist, true);
            if (event.isCancelled()) {
                return;
            }
            List<Object> packets = ((StandinPlayer) receiver).packets();
            synchronized (packets) {
                packets.add(packet);
            }
        }

        @Override
        public void addPacketListener(PacketListener listener) {
            listeners.add(listener);
        }

        /** Calls the listeners whose whitelist holds the packet's type, lowest priority first, MONITOR last. */
        private void dispatch(PacketEvent event, Function<PacketListener, ListeningWhitelist> whitelist, boolean sending) {
            List<PacketListener> matching = new ArrayList<>();
            for (PacketListener listener : listeners) {
                if (whitelist.apply(listener).getTypes().contains(event.getPacketType())) {
                    matching.add(listener);
                }
            }
            matching.sort(Comparator.comparing(listener -> whitelist.apply(listener).getPriority()));
            for (PacketListener listener : matching) {
                try {
                    if (sending) {
                        listener.onPacketSending(event);
                    } else {
                        listener.onPacketReceiving(event);
                    }
                } catch (RuntimeException e) {
                    listener.getPlugin().getLogger().log(Level.SEVERE, "Packet listener failed on " + event.getPacketType(), e);
                }
            }
        }
    }
}
