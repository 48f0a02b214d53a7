// Stand-in for ProtocolLib (com.comphenix.protocol): only the members this plug-in calls.
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketListener;

import org.bukkit.entity.Player;

public interface ProtocolManager {
    PacketContainer createPacket(PacketType type);

    void sendServerPacket(Player receiver, PacketContainer packet);

    void addPacketListener(PacketListener listener);
}
