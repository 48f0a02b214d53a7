// Stand-in for ProtocolLib (com.comphenix.protocol): only the members this plug-in calls.
package com.comphenix.protocol.wrappers;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

/** A chat component; its handle is the bungeecord component standing in for the server's own. */
public class WrappedChatComponent {
    private final BaseComponent handle;

    private WrappedChatComponent(BaseComponent handle) {
        this.handle = handle;
    }

    /** One component per line of the legacy (section sign) text. */
    public static WrappedChatComponent[] fromChatMessage(String message) {
        String[] lines = message.split("\n");
        WrappedChatComponent[] components = new WrappedChatComponent[lines.length];
        for (int i = 0; i < lines.length; i++) {
            components[i] = new WrappedChatComponent(TextComponent.fromLegacy(lines[i]));
        }
        return components;
    }

    public Object getHandle() {
        return handle;
    }
}
