// Stand-in for ProtocolLib (com.comphenix.protocol): only the members this plug-in calls.
package com.comphenix.protocol.events;

public enum ListenerPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
