// Stand-in for ItemsAdder (dev.lone.itemsadder): only the members this plug-in calls.
package dev.lone.itemsadder.api;

import java.util.ArrayList;
import java.util.List;

import standin.plugins.ItemsAdderPlugin;

public final class ItemsAdder {
    private ItemsAdder() {
    }

    /** Every registered custom item. */
    public static List<CustomStack> getAllItems() {
        return new ArrayList<>(ItemsAdderPlugin.get().items().values());
    }
}
