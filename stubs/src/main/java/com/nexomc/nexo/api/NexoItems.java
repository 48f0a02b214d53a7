// Stand-in for Nexo (com.nexomc.nexo): only the members this plug-in calls.
package com.nexomc.nexo.api;

import java.util.LinkedHashMap;
import java.util.Map;

import com.nexomc.nexo.items.ItemBuilder;

import standin.plugins.NexoPlugin;

public final class NexoItems {
    private NexoItems() {
    }

    /** Every registered item id with its builder. */
    public static Map<String, ItemBuilder> entries() {
        return new LinkedHashMap<>(NexoPlugin.get().items());
    }
}
