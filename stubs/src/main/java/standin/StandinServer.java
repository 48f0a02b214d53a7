// Stand-in server (standin): the server that the plug-in runs on: players, worlds, commands, services.
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.StreamHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Registry;
import org.bukkit.Server;
import org.bukkit.Tag;
import org.bukkit.UnsafeValues;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

public class StandinServer implements Server {
    private static StandinServer instance;
    private final File folder;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final StandinPluginManager pluginManager = new StandinPluginManager(this);
    private final StandinScheduler scheduler = new StandinScheduler();
    private final StandinServicesManager servicesManager = new StandinServicesManager();
    private final StandinConsole console = new StandinConsole();
    private final List<StandinPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<UUID> joinedBefore = ConcurrentHashMap.newKeySet();
    private final Map<String, StandinWorld> worlds = new LinkedHashMap<>();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private volatile Thread mainThread = Thread.currentThread();

    public StandinServer(File folder) {
        this.folder = folder;
        instance = this;
        Bukkit.setServer(this);
        logger.setUseParentHandlers(false);
        for (java.util.logging.Handler handler : logger.getHandlers()) {
            logger.removeHandler(handler);
        }
        StreamHandler handler = new StreamHandler(System.out, new Formatter() {
            @Override
            public String format(LogRecord record) {
                String text = "[" + record.getLevel() + "] " + formatMessage(record) + System.lineSeparator();
                if (record.getThrown() != null) {
                    java.io.StringWriter trace = new java.io.StringWriter();
                    record.getThrown().printStackTrace(new java.io.PrintWriter(trace));
                    text += trace;
                }
                return text;
            }
        }) {
            @Override
            public synchronized void publish(LogRecord record) {
                super.publish(record);
                flush();
            }
        };
        logger.addHandler(handler);
        world("world");
    }

    public static StandinServer get() {
        return instance;
    }

    public File pluginsFolder() {
        return new File(folder, "plugins");
    }

    public SimpleCommandMap getCommandMap() {
        return commandMap;
    }

    public StandinConsole console() {
        return console;
    }

    /** Makes the calling thread the server's main thread (the one that runs ticks). */
    public void takeMainThread() {
        mainThread = Thread.currentThread();
    }

    public List<StandinPlayer> players() {
        return players;
    }

    public void addPlayer(StandinPlayer player) {
        players.add(player);
    }

    public void removePlayer(StandinPlayer player) {
        players.remove(player);
        joinedBefore.add(player.getUniqueId());
    }

    /** True once a player with this UUID has left after a session on this run. */
    public boolean hasJoinedBefore(UUID uuid) {
        return joinedBefore.contains(uuid);
    }

    public synchronized StandinWorld world(String name) {
        return worlds.computeIfAbsent(name, StandinWorld::new);
    }

    public synchronized Collection<StandinWorld> worlds() {
        return new ArrayList<>(worlds.values());
    }

    public long currentTick() {
        return scheduler.currentTick();
    }

    /** One server tick: the worlds' clocks move on, then the due main-thread tasks run. */
    public void tick() {
        for (StandinWorld world : worlds()) {
            world.tick();
        }
        scheduler.tick();
    }

    public boolean permissionDefault(String node, boolean op) {
        return pluginManager.permissionDefault(node, op);
    }

    @Override
    public String getName() {
        return "Standin";
    }

    @Override
    public String getVersion() {
        return "standin (MC: 1.21.4)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public StandinPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandinScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(players);
    }

    /**
     * After an exact match, this returns the first online player, in join order, whose name starts
     * with the given text, unlike CraftBukkit, which picks the prefix match with the shortest
     * name.
     */
    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        for (StandinPlayer player : players) {
            if (player.getName().toLowerCase().startsWith(name.toLowerCase())) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandinPlayer player : players) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (StandinPlayer player : players) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        return online != null ? online : new StandinOfflinePlayer(StandinPlayer.offlineUuid(name), name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        return online != null ? online : new StandinOfflinePlayer(id, null);
    }

    /**
     * The name is looked up as given, so case matters, unlike CraftBukkit, which lowercases the
     * name first.
     */
    @Override
    public World getWorld(String name) {
        synchronized (this) {
            return worlds.get(name);
        }
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds());
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        Command command = commandMap.getCommand(name);
        return command instanceof PluginCommand ? (PluginCommand) command : null;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (commandMap.dispatch(sender, commandLine)) {
            return true;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    /**
     * Every online player and the console get the message with no permission check, unlike Bukkit,
     * which sends it only to holders of the user broadcast permission and counts those.
     */
    @Override
    public int broadcastMessage(String message) {
        for (StandinPlayer player : players) {
            player.sendMessage(message);
        }
        console.sendMessage(message);
        return players.size() + 1;
    }

    /**
     * The thread that built this server counts as the main thread until takeMainThread is called.
     */
    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /**
     * Any size is taken, unlike CraftBukkit, which throws unless the size is a multiple of 9 from
     * 9 to 54.
     */
    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new StandinInventory(holder, InventoryType.CHEST, size, title);
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, InventoryType type, String title) {
        return new StandinInventory(holder, type, type.getDefaultSize(), title);
    }

    @Override
    public Merchant createMerchant(String title) {
        return new StandinMerchant(title);
    }

    @Override
    public boolean addRecipe(Recipe recipe) {
        if (recipe instanceof Keyed) {
            recipes.put(((Keyed) recipe).getKey(), recipe);
        }
        return true;
    }

    @Override
    public boolean removeRecipe(NamespacedKey key) {
        return recipes.remove(key) != null;
    }

    public Map<NamespacedKey, Recipe> recipes() {
        return recipes;
    }

    @Override
    public <T extends Keyed> Registry<T> getRegistry(Class<T> type) {
        return Registries.of(type);
    }

    @Override
    public <T extends Keyed> Tag<T> getTag(String registry, NamespacedKey key, Class<T> type) {
        return Registries.tag(registry, key, type);
    }

    @Override
    public UnsafeValues getUnsafe() {
        return new UnsafeValues() {
            @Override
            public <T extends Keyed> T get(Registry<T> registry, NamespacedKey key) {
                return registry.get(key);
            }
        };
    }
}
