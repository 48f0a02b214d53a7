/*
 * Holds one gamble shop keyed by a location-string id: its prize items with optional chances, a
 * buy price, a display item and an animation, loaded from and saved to a YAML file under
 * gamble/shops. The YAML constructor and the animation and price setters call checkValid. Once the
 * shop is complete, checkValid spawns or respawns a global item hologram at the container location
 * for the id and refreshes the sign lines through GambleLoad. getItem and getItemWithSlot pick a
 * prize by comparing each item's chance against a roll. toFile writes only complete shops, and
 * delete clears a wall sign and removes the file.
 */
package me.pm2.infiniteshops.shops.gamble;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.listeners.protocollib.PlayerLookEntityListener;
import me.pm2.infiniteshops.shops.gamble.items.GambleItem;
import me.pm2.infiniteshops.utils.builder.Parser;
import me.pm2.infiniteshops.utils.managers.CompatibilityUtils;
import me.pm2.infiniteshops.utils.managers.LocationUtils;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

public class GambleShop {
    private final String id;
    private final List<GambleItem> items;
    private GambleShopAnimation animation;
    private double buyPrice;
    private ItemStack display;
    private GambleItem lastItemCreated;
    private boolean isSpawned;
    private final GambleLoad gambleLoad;
    /**
     * Starts empty with price 0, so the shop stays incomplete until an animation and a nonzero
     * price are set; checkValid is not run here.
     */
    public GambleShop(String id){
        this.id = id;
        this.items = new ArrayList<>();
        this.buyPrice = 0;
        this.isSpawned = false;
        this.gambleLoad = InfiniteShops.getInstance().getManager(GambleLoad.class);
    }
    public GambleShop(GambleLoad gambleLoad, String id, YamlConfiguration yml){
        this.gambleLoad = gambleLoad;
        this.id = id;
        this.items = new ArrayList<>();

        ConfigurationSection itemsSection = yml.getConfigurationSection("items");
        if (itemsSection != null)
            for(String key : itemsSection.getKeys(false)) {
                // Each key under items becomes one prize; a missing chance stays null, and getItem
                // treats null as always eligible.
                GambleItem gambleItem = new GambleItem(Parser.serializeItem(yml, id, "items." + key));
                gambleItem.setChance(yml.get("items." + key + ".chance") != null ?
                            yml.getDouble("items." + key + ".chance") : null);
                this.items.add(gambleItem);
            }

        try {
            // A missing or non-numeric price becomes 0, which keeps isComplete false.
            buyPrice = (yml.get("price") != null ? Double.parseDouble(Objects.requireNonNull(yml.getString("price"))) : 0);
        } catch (NumberFormatException e){
            buyPrice = 0;
        }
        display = Parser.serializeItem(yml, id, "display");


        // deserialize returns null for a missing, unknown or unusable type, which also keeps the
        // shop incomplete.
        animation = GambleShopAnimation.deserialize(id, yml);
        this.isSpawned = false;
        // Runs last so that price, display and animation are all set before any hologram is
        // spawned.
        checkValid();
    }
    public String getId(){
        return id;
    }
    public void setLastItemCreated(GambleItem lastItemCreated){
        this.lastItemCreated = lastItemCreated;
    }
    public GambleItem getLastItemCreated(){
        return this.lastItemCreated;
    }


    public void setGambleShopAnimation(GambleShopAnimation animation){
        this.animation = animation;
        checkValid();
    }
    public void setDisplay(ItemStack display){
        this.display = display;
    }
    public ItemStack getDisplay(){
        return this.display;
    }
    public void setBuyPrice(double buyPrice){
        this.buyPrice = buyPrice;
        checkValid();
    }

    /**
     * Refreshes isSpawned from the global packet map, then acts only for a complete shop. It shows
     * the display at the container location, removing the existing hologram under this id first
     * when one is present. A null display is replaced by GambleLoad's default for the animation
     * type.
     */
    private void checkValid(){
        isSpawned = InfiniteShops.getInstance().getPlayerLookEntity().getGlobalPackets().get(id) != null;
        if (isComplete()) {
            if (display == null)
                display = InfiniteShops.getInstance().getManager(GambleLoad.class)
                        .getDisplay(this.animation.getAnimationEffect());

            // Off the main thread, the location lookup runs as a synchronous task and is awaited
            // with get(), and the spawn is queued with runTask. A failed or interrupted wait is
            // rethrown unchecked.
            if(!Bukkit.isPrimaryThread()){
                try {
                    Location spawnLocation = Bukkit.getScheduler().callSyncMethod(InfiniteShops.getInstance(), () ->
                        LocationUtils.getContainerLocation(id)
                    ).get();
                    // With no container location nothing is spawned, and the early return also
                    // skips changeLines.
                    if (spawnLocation == null)
                        return;
                    if(!isSpawned)
                        Bukkit.getScheduler().runTask(InfiniteShops.getInstance(), () ->
                                PlayerLookEntityListener.spawnItem(spawnLocation, display, true, id, null));
                    else
                        Bukkit.getScheduler().runTask(InfiniteShops.getInstance(), () -> {
                            InfiniteShops.getInstance().getPlayerLookEntity().removeGlobalHologram(id);
                            PlayerLookEntityListener.spawnItem(spawnLocation, display, true, id, null);
                        });
                } catch (InterruptedException | ExecutionException e) {
                    throw new RuntimeException(e);
                }
            } else {
                Location spawnLocation = LocationUtils.getContainerLocation(id);
                if (spawnLocation == null)
                    return;
                if(!isSpawned)
                    PlayerLookEntityListener.spawnItem(spawnLocation, display,true, id, null);
                else {
                    InfiniteShops.getInstance().getPlayerLookEntity().removeGlobalHologram(id);
                    PlayerLookEntityListener.spawnItem(spawnLocation, display, true, id, null);
                }
            }
            // On the off-thread path this runs right after the spawn is queued, not after it has
            // run.
            gambleLoad.changeLines(id);
        }
    }
    public List<GambleItem> getItems(){
        return this.items;
    }
    /**
     * Gathers every item whose chance is at least the roll, plus every item with a null chance,
     * then picks one uniformly. Example: chances 50, 20 and null with roll 30 give candidates {50,
     * null}, each with probability one half. With no items at all the list stays empty and
     * nextInt(0, 0) throws IllegalArgumentException.
     */
    public GambleItem getItem(double chance){
        List<GambleItem> gambleItems = new ArrayList<>();
        for (GambleItem gambleItem : items) {
            if(gambleItem.getChance() == null){
                gambleItems.add(gambleItem);
                continue;
            }
            if (gambleItem.getChance() >= chance)
                gambleItems.add(gambleItem);
        }

        if(gambleItems.isEmpty()) {
            List<GambleItem> gItem = new ArrayList<>(items);
            // When the filter found nothing, no item had a null chance, so this descending sort
            // yields up to the three highest chances. Example: chances 5, 10, 2 and 8 with roll 20
            // give candidates 10, 8 and 5.
            gItem.sort(Comparator.comparing(GambleItem::getChance, Comparator.nullsFirst(Comparator.reverseOrder())));
            for(int i = 0; i < Math.min(3, gItem.size()); i++)
                gambleItems.add(gItem.get(i));
        }
        if(gambleItems.size() == 1) return gambleItems.get(0);
        return gambleItems.get(ThreadLocalRandom.current().nextInt(0, gambleItems.size()));
    }
    /**
     * Same selection as getItem, but returns {GambleItem, Integer index into items}, so callers
     * cast element 0 and element 1.
     */
    public Object[] getItemWithSlot(double chance){
        // Keys are positions in items, so the returned slot can be passed back to getItem(int).
        Map<Integer, GambleItem> gambleItems = new HashMap<>();
        for (int i = 0; i < this.items.size(); i++) {
            gambleItems.put(i, this.items.get(i));
        }
        Map<Integer, GambleItem> gItem = new HashMap<>();
        for (Map.Entry<Integer, GambleItem> values : gambleItems.entrySet()){
            if(values.getValue().getChance() == null){
                gItem.put(values.getKey(), values.getValue());
                continue;
            }
            if (values.getValue().getChance() >= chance)
                gItem.put(values.getKey(), values.getValue());
        }
        if(gItem.isEmpty()) {
            // Collecting into a LinkedHashMap keeps the descending order, so the first three keys
            // are the fallback candidates.
            Map<Integer, GambleItem> items = gambleItems.entrySet()
                    .stream().sorted(Map.Entry.comparingByValue(Comparator.comparing(GambleItem::getChance,
                            Comparator.nullsFirst(Comparator.reverseOrder()))))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));
            for(int i = 0; i < Math.min(3, items.size()); i++)
                gItem.put(new ArrayList<>(items.keySet()).get(i), items.get(new ArrayList<>(items.keySet()).get(i)));
        }
        if(gItem.size() == 1){
            Integer onlySlot = new ArrayList<>(gItem.keySet()).get(0);
            return new Object[]{gItem.get(onlySlot), onlySlot};
        }
        // Draws a random candidate key and reads the item back from items at that index, which is
        // the same object stored in gItem.
        int slot = new ArrayList<>(gItem.keySet()).get(ThreadLocalRandom.current().nextInt(0, gItem.size()));
        return new Object[]{this.items.get(slot), slot};
    }
    public GambleItem getItem(int slot){
        return items.get(slot);
    }
    public void addItem(GambleItem itemStack){
        this.items.add(itemStack);
    }

    public GambleShopAnimation getGambleShopAnimation(){
        return this.animation;
    }
    public double getBuyPrice(){
        return this.buyPrice;
    }


    /**
     * Display is not required here because checkValid supplies a default.
     */
    public boolean isComplete(){
        return (animation != null && animation.isValid() && buyPrice != 0);
    }
    public void toFile(){
        // Incomplete shops are never written, so an existing file keeps its old content.
        if (!isComplete()) return;

        InfiniteShops infiniteShops = InfiniteShops.getInstance();

        // Semicolons in the id become underscores in the file name; removeFile uses the same rule,
        // so both refer to one file.
        File file = new File(infiniteShops.getDataFolder().toPath()
                .resolve("gamble")
                .resolve("shops").toString(),
                id.replaceAll(";", "_") + ".yml");
        // Old keys are loaded before the file is deleted and remain in yml unless overwritten
        // below.
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        if (file.exists())
            file.delete();

        animation.serialize(yml);
        yml.set("price", buyPrice);
        Parser.deserializeItem(yml, "display", display);
        // Drops item entries loaded from the old file, so a shorter item list leaves no stale
        // indexes.
        yml.set("items", null);
        // Items are written under indexes 0 to n-1, which the YAML constructor reads back in key
        // order.
        for(int i = 0; i < items.size(); i++){
            GambleItem item = items.get(i);
            Parser.deserializeItem(yml,"items." + i, item.getItemStack());
            yml.set("items." + i + ".chance", item.getChance());
        }

        try {
            yml.save(file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    public void removeFile(){
        File file = new File(InfiniteShops.getInstance().getDataFolder().toPath()
                .resolve("gamble")
                .resolve("shops").toString(),
                id.replaceAll(";", "_") + ".yml");
        if(file.exists())
            file.delete();
    }
    /**
     * Only proceeds when the id parses to a location in a loaded world that holds a sign;
     * otherwise it returns and the file is kept.
     */
    public void delete(){
        Location location = LocationUtils.stringToLoc(id);
        if(location == null) return;
        if(location.getWorld() == null) return;
        Block block = location.getBlock();
        if(!(block.getState() instanceof Sign)) return;
        // The type name must contain WALL_SIGN, so other signs are skipped and their file is not
        // removed.
        if(!block.getType().toString().contains("WALL_SIGN")) return;

        CompatibilityUtils.clearSides((Sign)block.getState());

        removeFile();
    }
}
