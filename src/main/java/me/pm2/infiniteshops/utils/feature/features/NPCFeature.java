/*
 * Feature toggle for shop NPCs that depends on the external plugin named in requiredPlugin.
 * Loading registers an NPCClickManager and an NPCInventory on the plugin, registers the NPC trait,
 * attaches two listeners, and adds the npc sub-command. Unloading clears both objects, unregisters
 * the trait while the required plugin is still enabled, detaches the same listener instances, and
 * removes the sub-command by the name "npc". requiredPluginEnabled answers through its consumer,
 * possibly later, after polling on the server scheduler.
 */
package me.pm2.infiniteshops.utils.feature.features;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.commands.sub.NPCSubCommand;
import me.pm2.infiniteshops.listeners.npc.NPCInventoryListener;
import me.pm2.infiniteshops.listeners.npc.NPCListener;
import me.pm2.infiniteshops.shops.gui.NPCInventory;
import me.pm2.infiniteshops.shops.npc.NPCClickManager;
import me.pm2.infiniteshops.utils.feature.FeatureInterface;
import me.pm2.infiniteshops.utils.feature.Features;
import me.pm2.infiniteshops.utils.managers.NPCUtils;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitRunnable;
import org.jetbrains.annotations.Nullable;

public class NPCFeature implements FeatureInterface {

    private final InfiniteShops infiniteShops;
    private final String name;

    @Nullable
    private final Features requiredFeature;
    @Nullable
    private final String requiredPlugin;

    private final Features feature;

    /**
     * These listener references are kept from loadFeature so that unloadFeature detaches exactly
     * the instances that were attached.
     */
    private NPCListener npcListener;
    private NPCInventoryListener npcInventoryListener;

    public NPCFeature(InfiniteShops infiniteShops, String name) {
        this.infiniteShops = infiniteShops;
        this.name = name;
        this.requiredFeature = null;
        this.requiredPlugin = "Citizens";
        this.feature = Features.NPC;
    }

    @Override
    public Features feature() {
        return feature;
    }

    @Override
    public String featureName() {
        return name;
    }

    @Override
    @Nullable
    public Features requiredFeature() {
        return requiredFeature;
    }

    @Override
    @Nullable
    public String requiredPlugin() {
        return requiredPlugin;
    }

    @Override
    public void loadFeature() {
        if (!feature.getValue()) return;
        infiniteShops.setObject(NPCClickManager.class, new NPCClickManager(infiniteShops));
        NPCInventory npcInventory = new NPCInventory(infiniteShops);

        infiniteShops.setObject(NPCInventory.class, npcInventory);
        NPCUtils.registerTrait();

        npcListener = new NPCListener(infiniteShops);
        infiniteShops.loadListener(npcListener);
        npcInventoryListener = new NPCInventoryListener(infiniteShops);
        infiniteShops.loadListener(npcInventoryListener);

        NPCSubCommand npcSubCommand = new NPCSubCommand(infiniteShops);
        infiniteShops.getShopsCommand().registerSubCommand(npcSubCommand);
    }

    @Override
    public void unloadFeature() {
        if (feature.getValue()) return;
        infiniteShops.setObject(NPCClickManager.class, null);
        infiniteShops.setObject(NPCInventory.class, null);
        // The trait is unregistered only while the required plugin is enabled, so unloading still
        // completes after that plugin has been disabled.
        if (Bukkit.getPluginManager().isPluginEnabled(requiredPlugin)) {
            NPCUtils.unregisterTrait();
        }

        infiniteShops.unloadListener(npcListener);
        infiniteShops.unloadListener(npcInventoryListener);

        // Removed by a fixed name rather than by a stored instance, because loadFeature keeps the
        // sub-command only as a local variable.
        infiniteShops.getShopsCommand().unregisterSubCommand("npc");
    }

    @Override
    public void toggleFeature() {
        feature.setValue(!feature.getValue());
        if (feature.getValue()) {
            loadFeature();
        } else {
            unloadFeature();
        }
    }

    @Override
    public void requiredPluginEnabled(Consumer<Boolean> consumer) {
        assert requiredPlugin != null;
        // If the plugin is not installed at all, the answer is false at once and nothing is
        // scheduled.
        if (Bukkit.getPluginManager().getPlugin(requiredPlugin) == null) {
            consumer.accept(false);
            return;
        }
        // Counts failed polls. The timer below first runs after 10 ticks and then every 10 ticks,
        // so the 60th failure comes at tick 600, about 30 seconds at 20 ticks per second.
        AtomicInteger citizensChecks = new AtomicInteger(0);
        new BukkitRunnable() {
            @Override
            public void run() {
                // If the plugin's API class cannot be loaded, polling stops immediately with
                // false, without waiting for the counter.
                try {
                    Class.forName("net.citizensnpcs.api.util.SpigotUtil");
                } catch (Exception e) {
                    cancel();
                    consumer.accept(false);
                    return;
                }
                // Once the plugin reports enabled, the task cancels itself before answering, so
                // the consumer is called exactly once.
                if (Bukkit.getPluginManager().isPluginEnabled(requiredPlugin)) {
                    cancel();
                    consumer.accept(true);
                } else {
                    citizensChecks.getAndIncrement();
                    if (citizensChecks.get() >= 60) {
                        cancel();
                        consumer.accept(false);
                    }
                }
            }
        }.runTaskTimer(infiniteShops, 10L, 10L);
    }

    @Override
    public void setFeature(boolean feature) {
        // Only stores the config value and leaves the running state untouched.
        this.feature.setConfigValue(String.valueOf(feature));
    }
}
