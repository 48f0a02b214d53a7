// Stand-in for ProtocolLib (com.comphenix.protocol): only the members this plug-in calls.
package com.comphenix.protocol.events;

import java.util.LinkedHashSet;
import java.util.Set;

import com.comphenix.protocol.PacketType;

import org.bukkit.plugin.Plugin;

public abstract class PacketAdapter implements PacketListener {
    protected Plugin plugin;
    private final ListeningWhitelist sending;
    private final ListeningWhitelist receiving;

    public PacketAdapter(Plugin plugin, ListenerPriority listenerPriority, PacketType... types) {
        this.plugin = plugin;
        Set<PacketType> server = new LinkedHashSet<>();
        Set<PacketType> client = new LinkedHashSet<>();
        for (PacketType type : types) {
            (type.isServer() ? server : client).add(type);
        }
        this.sending = new ListeningWhitelist(listenerPriority, server);
        this.receiving = new ListeningWhitelist(listenerPriority, client);
    }

    @Override
    public void onPacketSending(PacketEvent event) {
    }

    @Override
    public void onPacketReceiving(PacketEvent event) {
    }

    @Override
    public ListeningWhitelist getSendingWhitelist() {
        return sending;
    }

    @Override
    public ListeningWhitelist getReceivingWhitelist() {
        return receiving;
    }

    @Override
    public Plugin getPlugin() {
        return plugin;
    }
}
