// Stand-in for Oraxen (io.th0rgal.oraxen): only the members this plug-in calls.
package io.th0rgal.oraxen.api;

import java.util.ArrayList;
import java.util.stream.Stream;

import io.th0rgal.oraxen.items.ItemBuilder;

import standin.plugins.OraxenPlugin;

public final class OraxenItems {
    private OraxenItems() {
    }

    /** The builders of every registered item. */
    public static Stream<ItemBuilder> itemStream() {
        return new ArrayList<>(OraxenPlugin.get().items().values()).stream();
    }
}
