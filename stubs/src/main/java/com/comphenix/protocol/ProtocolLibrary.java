// Stand-in for ProtocolLib (com.comphenix.protocol): only the members this plug-in calls.
package com.comphenix.protocol;

import standin.plugins.ProtocolLibPlugin;

public final class ProtocolLibrary {
    private ProtocolLibrary() {
    }

    public static ProtocolManager getProtocolManager() {
        return ProtocolLibPlugin.manager();
    }
}
