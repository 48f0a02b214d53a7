// Stand-in server (standin): loads, enables and disables plug-ins, and hands them events.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

public class StandinPluginManager implements PluginManager {
    private final StandinServer server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();

    StandinPluginManager(StandinServer server) {
        this.server = server;
    }

    /** Loads a plug-in from a jar or a classes folder that holds its plugin.yml. */
    public JavaPlugin load(File source) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {source.toURI().toURL()}, getClass().getClassLoader());
        PluginDescriptionFile description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(in);
        }
        Constructor<?> constructor = Class.forName(description.getMain(), true, loader).getDeclaredConstructor();
        constructor.setAccessible(true);
        return add((JavaPlugin) constructor.newInstance(), description, loader);
    }

    /** Adds a plug-in whose classes are already on the server's class path (the stand-in plug-ins). */
    public JavaPlugin add(JavaPlugin plugin, PluginDescriptionFile description, ClassLoader loader) throws ReflectiveOperationException {
        File dataFolder = new File(server.pluginsFolder(), description.getName());
        plugin.init(server, description, dataFolder, loader);
        plugins.put(description.getName(), plugin);
        Constructor<PluginCommand> constructor = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
        constructor.setAccessible(true);
        for (Map.Entry<String, Map<String, Object>> entry : description.getCommands().entrySet()) {
            PluginCommand command = constructor.newInstance(entry.getKey(), plugin);
            Map<String, Object> values = entry.getValue() == null ? Map.of() : entry.getValue();
            if (values.get("description") != null) {
                command.setDescription(String.valueOf(values.get("description")));
            }
            if (values.get("usage") != null) {
                command.setUsage(String.valueOf(values.get("usage")));
            }
            if (values.get("permission") != null) {
                command.setPermission(String.valueOf(values.get("permission")));
            }
            List<String> aliases = new ArrayList<>();
            Object alias = values.get("aliases");
            if (alias instanceof List) {
                ((List<?>) alias).forEach(a -> aliases.add(String.valueOf(a)));
            } else if (alias != null) {
                aliases.add(String.valueOf(alias));
            }
            command.setAliases(aliases);
            server.getCommandMap().register(description.getName(), command);
        }
        return plugin;
    }

    /** Enables every loaded plug-in, each after the plug-ins it depends on. */
    public void enableAll() {
        List<String> done = new ArrayList<>();
        for (String name : plugins.keySet()) {
            enableInOrder(name, done);
        }
    }

    private void enableInOrder(String name, List<String> done) {
        JavaPlugin plugin = plugins.get(name);
        if (plugin == null || done.contains(name)) {
            return;
        }
        done.add(name);
        List<String> before = new ArrayList<>(plugin.getDescription().getDepend());
        before.addAll(plugin.getDescription().getSoftDepend());
        for (String dependency : before) {
            enableInOrder(dependency, done);
        }
        for (String dependency : plugin.getDescription().getDepend()) {
            if (!isPluginEnabled(dependency)) {
                server.getLogger().severe("Could not load '" + name + "': unknown dependency " + dependency);
                return;
            }
        }
        enablePlugin(plugin);
    }

    public void enablePlugin(JavaPlugin plugin) {
        server.getLogger().info("[" + plugin.getName() + "] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
            return;
        }
        callEvent(new PluginEnableEvent(plugin));
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        server.getLogger().info("[" + plugin.getName() + "] Disabling " + plugin.getName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        server.getScheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
        callEvent(new PluginDisableEvent(plugin));
    }

    /** Disables the plug-ins in the reverse order of loading. */
    public void disableAll() {
        List<JavaPlugin> list = new ArrayList<>(plugins.values());
        for (int i = list.size() - 1; i >= 0; i--) {
            disablePlugin(list.get(i));
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new org.bukkit.plugin.IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        List<Method> methods = new ArrayList<>();
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            methods.addAll(List.of(c.getDeclaredMethods()));
        }
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            handlerList(method.getParameterTypes()[0]).register(new RegisteredListener(listener, method, plugin, handler.priority(), handler.ignoreCancelled()));
        }
    }

    private static HandlerList handlerList(Class<?> eventClass) {
        for (Class<?> c = eventClass; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException ignored) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Unable to find handler list for event " + eventClass.getName());
    }

    @Override
    public void callEvent(Event event) {
        // There is no thread check here, unlike Bukkit, which throws IllegalStateException when a
        // synchronous event is called off the main thread or an asynchronous one is called from
        // within a synchronous event.
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled()) {
                continue;
            }
            try {
                registration.callEvent(event);
            } catch (InvocationTargetException e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + registration.getPlugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The default of a permission node that no player was given or denied, from the plug-ins' plugin.yml. */
    public boolean permissionDefault(String node, boolean op) {
        for (JavaPlugin plugin : plugins.values()) {
            Map<String, Object> permission = plugin.getDescription().getPermissions().get(node);
            if (permission != null && permission.get("default") != null) {
                String value = String.valueOf(permission.get("default")).toLowerCase();
                // Only "not op" and "!op" give the inverse of op. Other spellings that Bukkit
                // reads as not-op, such as "notop" or "!operator", fall through to the op result
                // here. Bukkit rejects a value it does not know, while this stub treats it as op
                // too.
                switch (value) {
                    case "true":
                        return true;
                    case "false":
                        return false;
                    case "not op":
                    case "!op":
                        return !op;
                    default:
                        return op;
                }
            }
        }
        return op;
    }
}
