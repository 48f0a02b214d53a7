// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> ALL_LISTS = new CopyOnWriteArrayList<>();
    private final List<RegisteredListener> handlers = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL_LISTS.add(this);
    }

    /**
     * Duplicate registration is accepted here and the listener ends up twice in the list, unlike
     * Bukkit, which throws IllegalStateException.
     */
    public void register(RegisteredListener listener) {
        handlers.add(listener);
        List<RegisteredListener> sorted = new ArrayList<>(handlers);
        sorted.sort(Comparator.comparing(RegisteredListener::getPriority));
        handlers.clear();
        handlers.addAll(sorted);
    }

    public RegisteredListener[] getRegisteredListeners() {
        return handlers.toArray(new RegisteredListener[0]);
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList list : ALL_LISTS) {
            list.handlers.removeIf(r -> r.getListener() == listener);
        }
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : ALL_LISTS) {
            list.handlers.removeIf(r -> r.getPlugin() == plugin);
        }
    }
}
