/*
 * Runs the gamble feature. When the GAMBLE flag is on, loadFeature publishes a GambleLoad and a
 * GambleManager, registers two listeners and adds a gamble subcommand to the shops command. When
 * the flag is off, unloadFeature removes the subcommand and listeners, clears both shared objects
 * and then calls unregister. unregister works on the GambleLoad kept in a field: it strips the
 * gamble tag and text from the signs of unfinished shops, writes finished shops to file and
 * deletes unfinished ones. toggleFeature flips the flag before dispatching, as both methods check
 * it first.
 */
package me.pm2.infiniteshops.utils.feature.features;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.commands.sub.GambleSubCommand;
import me.pm2.infiniteshops.listeners.gamble.GambleInventoryInteract;
import me.pm2.infiniteshops.listeners.gamble.GambleShopInteract;
import me.pm2.infiniteshops.shops.gamble.GambleLoad;
import me.pm2.infiniteshops.shops.gamble.GambleShop;
import me.pm2.infiniteshops.shops.gui.GambleManager;
import me.pm2.infiniteshops.shops.sign.SignUtils;
import me.pm2.infiniteshops.utils.feature.FeatureInterface;
import me.pm2.infiniteshops.utils.feature.Features;
import me.pm2.infiniteshops.utils.managers.NBTUtils;

import org.bukkit.Bukkit;
import org.bukkit.block.Sign;
import org.jetbrains.annotations.Nullable;

public class GambleFeature implements FeatureInterface {
    private final InfiniteShops infiniteShops;
    private final String name;
    @Nullable
    private final Features requiredFeature;
    @Nullable
    private final String requiredPlugin;
    private final Features feature;
    /**
     * This field outlives setObject(GambleLoad.class, null) in unloadFeature, so unregister can
     * still walk its signs and shops once the plugin no longer exposes it.
     */
    private GambleLoad gambleLoad;
    private GambleShopInteract gambleShopInteract;
    private GambleInventoryInteract gambleInventoryInteract;
    private GambleSubCommand gambleSubCommand;

    public GambleFeature(InfiniteShops infiniteShops, String name) {
        this.infiniteShops = infiniteShops;
        this.name = name;
        this.requiredFeature = null;
        this.requiredPlugin = null;
        this.feature = Features.GAMBLE;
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
    public void loadFeature() {
        if (!feature.getValue()) {
            return;
        }

        gambleLoad = new GambleLoad(infiniteShops);
        infiniteShops.setObject(GambleLoad.class, gambleLoad);

        GambleManager gambleManager = new GambleManager(infiniteShops);
        infiniteShops.setObject(GambleManager.class, gambleManager);

        gambleShopInteract = new GambleShopInteract(infiniteShops);
        infiniteShops.loadListener(gambleShopInteract);

        gambleInventoryInteract = new GambleInventoryInteract(infiniteShops);
        infiniteShops.loadListener(gambleInventoryInteract);

        gambleSubCommand = new GambleSubCommand(infiniteShops);
        infiniteShops.getShopsCommand().registerSubCommand(gambleSubCommand);
    }

    @Override
    public void unloadFeature() {
        if (feature.getValue()) {
            return;
        }

        infiniteShops.getShopsCommand().unregisterSubCommand(gambleSubCommand.getName());
        infiniteShops.unloadListener(gambleShopInteract);
        infiniteShops.unloadListener(gambleInventoryInteract);

        // Only the plugin's registry slot is cleared. The gambleLoad field keeps its value, and
        // unregister below depends on it.
        infiniteShops.setObject(GambleLoad.class, null);
        infiniteShops.setObject(GambleManager.class, null);

        unregister();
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
        consumer.accept(true);
    }

    /**
     * For each sign in the GambleLoad map, reads the gamble shop id stored on the sign through
     * NBTUtils and looks that shop up. If the shop exists and isComplete is false, it removes the
     * tag and blanks the sign. It then saves or deletes every shop. When gambleLoad is null,
     * nothing happens.
     */
    private void unregister() {
        NBTUtils nbtUtils = infiniteShops.getNbtUtils();

        if (gambleLoad != null) {
            for (Map.Entry<UUID, Sign> values : gambleLoad.getGambleSigns().entrySet()) {
                // Sign and NBT changes are made on the server's main thread. On that thread the
                // work runs inline; otherwise it is handed to callSyncMethod.
                if (Bukkit.isPrimaryThread()) {
                    // Entries with a null sign are skipped. A shop that is complete or not found
                    // leaves its sign untouched.
                    if (values.getValue() == null) {
                        continue;
                    }
                    String gambleSign = nbtUtils.getGambleShop(values.getValue());
                    GambleShop gambleShop = gambleLoad.getGambleShop(gambleSign);
                    if (gambleShop != null && !gambleShop.isComplete()) {
                        nbtUtils.removeGamble(values.getValue());
                        Sign sign = values.getValue();
                        removeLines(sign);
                    }
                } else {
                    try {
                        // get() blocks the calling thread until the main thread has run the task.
                        // Signs are therefore handled one at a time, and all of them before the
                        // shop loop below.
                        Bukkit.getScheduler().callSyncMethod(infiniteShops, () -> {
                            if (values.getValue() == null) {
                                return false;
                            }
                            String gambleSign = nbtUtils.getGambleShop(values.getValue());
                            GambleShop gambleShop = gambleLoad.getGambleShop(gambleSign);
                            if (gambleShop != null && !gambleShop.isComplete()) {
                                nbtUtils.removeGamble(values.getValue());
                                Sign sign = values.getValue();
                                removeLines(sign);
                            }
                            return true;
                        }).get();
                    } catch (InterruptedException | ExecutionException e) {
                        // An interrupt or a failure inside the task is rethrown unchecked. That
                        // ends unregister before the remaining signs and shops are handled.
                        throw new RuntimeException(e);
                    }
                }
            }


            // For example, with two shops where only the first is complete, the first is written
            // by toFile and the second is removed by delete.
            for (GambleShop gambleShop : gambleLoad.getGambleShops()) {
                if (gambleShop.isComplete()) {
                    gambleShop.toFile();
                } else {
                    gambleShop.delete();
                }
            }
        }
    }

    private void removeLines(Sign sign) {
        // Four empty strings, one for each line of the sign, clear all its text.
        SignUtils.setSignLines(sign.getBlock(), new String[]{"", "", "", ""});
    }

    @Override
    public Features requiredFeature() {
        return requiredFeature;
    }

    @Override
    @Nullable
    public String requiredPlugin() {
        return requiredPlugin;
    }

    @Override
    public void setFeature(boolean feature) {
        this.feature.setConfigValue(String.valueOf(feature));
    }
}
