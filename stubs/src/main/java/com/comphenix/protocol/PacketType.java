// Stand-in for ProtocolLib (com.comphenix.protocol): only the members this plug-in calls.
package com.comphenix.protocol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PacketType {
    private final String protocol;
    private final boolean server;
    private final String name;

    private PacketType(String protocol, boolean server, String name) {
        this.protocol = protocol;
        this.server = server;
        this.name = name;
    }

    public static class Play {
        public static class Server {
            public static final PacketType SPAWN_ENTITY = new PacketType("Play", true, "SPAWN_ENTITY");
            public static final PacketType ENTITY_METADATA = new PacketType("Play", true, "ENTITY_METADATA");
            public static final PacketType ENTITY_EQUIPMENT = new PacketType("Play", true, "ENTITY_EQUIPMENT");
            public static final PacketType ENTITY_VELOCITY = new PacketType("Play", true, "ENTITY_VELOCITY");
            public static final PacketType ENTITY_DESTROY = new PacketType("Play", true, "ENTITY_DESTROY");
            public static final PacketType RECIPES = new PacketType("Play", true, "RECIPES");
            public static final PacketType RECIPE_UPDATE = new PacketType("Play", true, "RECIPE_UPDATE");
        }

        public static class Client {
            public static final PacketType UPDATE_SIGN = new PacketType("Play", false, "UPDATE_SIGN");
        }
    }

    /** Every known type with this name (server and client types may share one). */
    public static Collection<PacketType> fromName(String name) {
        List<PacketType> found = new ArrayList<>();
        // Only these eight types are searched, so any other name gives an empty collection in this
        // stub, whereas ProtocolLib searches every packet type it knows.
        for (PacketType type : List.of(Play.Server.SPAWN_ENTITY, Play.Server.ENTITY_METADATA, Play.Server.ENTITY_EQUIPMENT,
                Play.Server.ENTITY_VELOCITY, Play.Server.ENTITY_DESTROY, Play.Server.RECIPES, Play.Server.RECIPE_UPDATE,
                Play.Client.UPDATE_SIGN)) {
            if (type.name.equals(name)) {
                found.add(type);
            }
        }
        return found;
    }

    public String name() {
        return name;
    }

    public boolean isServer() {
        return server;
    }

    @Override
    public String toString() {
        return protocol + "." + (server ? "Server" : "Client") + "." + name;
    }
}
