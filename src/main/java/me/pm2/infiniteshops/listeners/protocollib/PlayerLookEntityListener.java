package me.pm2.infiniteshops.listeners.protocollib;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.utility.MinecraftReflection;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.comphenix.protocol.wrappers.WrappedDataValue;
import com.comphenix.protocol.wrappers.WrappedDataWatcher;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.events.PlayerDestroyShopItemFrameEvent;
import me.pm2.infiniteshops.events.PlayerLookAtShopItemFrameEvent;
import me.pm2.infiniteshops.events.PlayerLookPlayerShopEvent;
import me.pm2.infiniteshops.events.PlayerUnlookPlayerShopEvent;
import me.pm2.infiniteshops.shops.editor.ItemBuilder;
import me.pm2.infiniteshops.shops.gui.PlayerShopItemFrame;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.shops.sign.SignLoad;
import me.pm2.infiniteshops.shops.sign.SignShop;
import me.pm2.infiniteshops.utils.enchant.EnchantParser;
import me.pm2.infiniteshops.utils.managers.LocationUtils;
import me.pm2.infiniteshops.utils.managers.NBTUtils;
import me.pm2.infiniteshops.utils.nbtapi.utils.MinecraftVersion;
import me.pm2.infiniteshops.utils.protocol.ProtocolMethod;
import me.pm2.infiniteshops.utils.protocol.ProtocolPacketWrapper;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * Watches which item frame each player looks at and fires the frame look events on the main
 * thread, and owns the client-side entities sent through ProtocolLib: the per-player holograms and
 * item displays, and the global displays kept by id (a chest shop's container id or a gamble
 * shop's id) that are saved and sent again to players who join or change world.
 */
public class PlayerLookEntityListener {

    /** Same reach as the sign look tasks. */
    private static final int LOOK_DISTANCE = 6;
    /** Ticks the item won at a gamble shop stays shown to the winner. */
    private static final long WON_ITEM_TICKS = 40L;

    /** Entity flag byte (index 0) that makes an entity invisible. */
    private static final byte INVISIBLE = 0x20;
    /** Armor stand flag byte that makes it a marker: no hitbox, so it never blocks a click. */
    private static final byte MARKER = 0x10;

    /** A marker armor stand shows its name about this far above its feet. */
    private static final double NAME_HEIGHT = 0.5;
    /** Height of the lowest hologram line above the frame's centre. */
    private static final double HOLOGRAM_HEIGHT = 0.6;
    private static final double LINE_SPACING = 0.25;
    /**
     * The head block of a full-size armor stand sits about 1.75 above its feet and a floating item
     * about 0.25 above its own location, so this puts the cage around the item.
     */
    private static final double CAGE_OFFSET = -1.5;

    /**
     * Tags given to setDependent, one per kind of display part. The gamble branch of spawnItem
     * looks a display's entity id up by its tag.
     */
    private static final String SIGN_ITEM = "SIGN_ITEM";
    private static final String SIGN_CAGE = "SIGN_CAGE";
    private static final String GAMBLE_ITEM = "GAMBLE_ITEM";
    private static final String HOLOGRAM = "HOLOGRAM";

    /**
     * Ids for client-side entities count down from the top of the int range, so they never meet
     * the server's own ids. It is static so a reload does not hand out ids still in use.
     */
    private static final AtomicInteger REFERENCE = new AtomicInteger(Integer.MAX_VALUE);

    private final InfiniteShops infiniteShops;
    /** Global displays by id; each list is saved by SQLiteHandler and replayed to joining players. */
    private final Map<String, List<ProtocolPacketWrapper>> globalPackets;
    /** Entity ids of the per-player holograms and item displays, removed by destroyHologram. */
    private final ConcurrentMap<UUID, List<Integer>> holograms;
    /** The shop item frame each player was last told about with PlayerLookAtShopItemFrameEvent. */
    private final ConcurrentMap<UUID, ItemFrame> shopFrames;
    /** The player shop frame each player was last told about with PlayerLookPlayerShopEvent. */
    private final ConcurrentMap<UUID, ItemFrame> playerFrames;

    /**
     * Nothing registers this class, so it starts its own look check, every tick on the main thread
     * so the events are called there.
     */
    public PlayerLookEntityListener() {
        // Every map is concurrent. destroyHologram removes entries while notifyDestroy and
        // notifyDestroyShop are still iterating, and ConcurrentHashMap.forEach allows that without
        // a ConcurrentModificationException.
        this.infiniteShops = InfiniteShops.getInstance();
        this.globalPackets = new ConcurrentHashMap<>();
        this.holograms = new ConcurrentHashMap<>();
        this.shopFrames = new ConcurrentHashMap<>();
        this.playerFrames = new ConcurrentHashMap<>();

        // The first check runs one tick after construction, then once every tick.
        Bukkit.getScheduler().runTaskTimer(infiniteShops, this::checkLooks, 1L, 1L);
    }

    /**
     * Fires the look-away events before the look events, so a hologram is destroyed before the
     * next one is spawned.
     */
    private void checkLooks() {
        // Until the plugin has loaded, no events fire and the recorded frames are left as they
        // are.
        if (!infiniteShops.isLoaded()) {
            return;
        }

        // Players who left are forgotten, so a player who rejoins in front of the same frame is
        // shown its hologram again.
        shopFrames.keySet().removeIf(uuid -> Bukkit.getPlayer(uuid) == null);
        playerFrames.keySet().removeIf(uuid -> Bukkit.getPlayer(uuid) == null);
        // The client drops its entities when it disconnects, so the ids of players who left are
        // dropped without sending a destroy packet.
        holograms.keySet().removeIf(uuid -> Bukkit.getPlayer(uuid) == null);

        NBTUtils nbtUtils = infiniteShops.getNbtUtils();

        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID uuid = player.getUniqueId();
            @Nullable ItemFrame target = getTargetFrame(player);

            @Nullable ItemFrame shopFrame = target != null && nbtUtils.hasItemShop(target) ? target : null;
            // PlayerLookPlayerShopListener needs the frame's shop data, so a frame without it
            // doesn't count yet.
            @Nullable ItemFrame playerFrame = target != null && nbtUtils.isPlayerShop(target)
                    && nbtUtils.hasPlayerShop(target) ? target : null;

            @Nullable ItemFrame lastShopFrame = shopFrames.get(uuid);
            @Nullable ItemFrame lastPlayerFrame = playerFrames.get(uuid);

            // If the player turns from one frame to another in the same tick, the look-away event
            // fires here first. The entry is removed, so the look event for the new frame fires
            // below in the same pass.
            if (lastShopFrame != null && !isSameFrame(lastShopFrame, shopFrame)) {
                shopFrames.remove(uuid);
                Bukkit.getPluginManager().callEvent(new PlayerDestroyShopItemFrameEvent(player, lastShopFrame));
            }
            if (lastPlayerFrame != null && !isSameFrame(lastPlayerFrame, playerFrame)) {
                playerFrames.remove(uuid);
                Bukkit.getPluginManager().callEvent(new PlayerUnlookPlayerShopEvent(player, lastPlayerFrame));
            }

            // The frame is recorded before the event, so the event fires once per look.
            if (shopFrame != null && !shopFrames.containsKey(uuid)) {
                shopFrames.put(uuid, shopFrame);
                Bukkit.getPluginManager().callEvent(new PlayerLookAtShopItemFrameEvent(player, shopFrame));
            }
            if (playerFrame != null && !playerFrames.containsKey(uuid)) {
                playerFrames.put(uuid, playerFrame);
                Bukkit.getPluginManager().callEvent(new PlayerLookPlayerShopEvent(player, playerFrame));
            }
        }
    }

    private boolean isSameFrame(ItemFrame last, @Nullable ItemFrame current) {
        // Frames are compared by entity UUID, not by reference, so two ItemFrame objects for the
        // same entity count as one. A null current frame counts as looking away.
        return current != null && last.getUniqueId().equals(current.getUniqueId());
    }

    /**
     * Block ray tracing passes through frames, so the targeted block is the one a frame hangs on;
     * frames are searched around it the way the frame listeners do, and the one nearest the player
     * is taken.
     */
    private @Nullable ItemFrame getTargetFrame(Player player) {
        Block block = LocationUtils.targetBlock(player, LOOK_DISTANCE);
        // With no targeted block there is no frame, and the caller treats that as looking away.
        if (block == null) {
            return null;
        }

        ItemFrame found = null;
        // The box is centred on the block with half-sides of 0.6, so it reaches 0.1 past every
        // face. For a block at (10, 64, 10), it spans 9.9 to 11.1 on each axis and catches a frame
        // hanging on any side.
        for (Entity ent : block.getLocation().getWorld().getNearbyEntities(
                block.getLocation().clone().add(.5, .5, .5), .6, .6, .6)) {
            if (!(ent instanceof ItemFrame)) {
                continue;
            }
            // Distances are measured from the player's feet. The comparison is strict, so on a tie
            // the first frame found is kept.
            if (found == null || LocationUtils.distance(player.getLocation(), ent.getLocation())
                    < LocationUtils.distance(player.getLocation(), found.getLocation())) {
                found = (ItemFrame) ent;
            }
        }
        return found;
    }

    /**
     * This is the live map, not a copy. Changes made through it are what gets saved and replayed.
     */
    public Map<String, List<ProtocolPacketWrapper>> getGlobalPackets() {
        return globalPackets;
    }

    /**
     * Only stores the list; the caller sends the packets.
     */
    public void addGlobalHologram(String id, List<ProtocolPacketWrapper> packets) {
        // This replaces any list already kept under the id. The entities of the replaced list are
        // not destroyed for anyone.
        globalPackets.put(id, packets);
    }

    /**
     * Forgets the display kept under this id and destroys its entities for every online player.
     */
    public void removeGlobalHologram(String id) {
        // The entry is removed before anything is sent, so a second call for the same id finds
        // nothing and sends nothing.
        @Nullable List<ProtocolPacketWrapper> packets = globalPackets.remove(id);
        if (packets == null) {
            return;
        }
        // The wrappers of one entity share an id, and this list holds each id only once, so a
        // cage's spawn, metadata and equipment give a single id.
        List<Integer> entityIds = getEntityIds(packets);
        Bukkit.getOnlinePlayers().forEach(p -> sendDestroy(p, entityIds));
    }

    /**
     * This is the static counter, shared with every instance.
     */
    public AtomicInteger getReference() {
        return REFERENCE;
    }

    /**
     * Shows an item above a gamble shop's container. With global true it becomes the shop's
     * display for everyone, kept under id. Otherwise only the given player sees this item for a
     * moment: in place of the shop's display when there is one, else as an item of its own.
     */
    public static void spawnItem(Location location, ItemStack itemStack, boolean global, String id, @Nullable Player player) {
        PlayerLookEntityListener playerLookEntity = InfiniteShops.getInstance().getPlayerLookEntity();
        Location display = LocationUtils.getLocationCentered(location).add(0, 1, 0);

        ProtocolPacketWrapper metadata = new ProtocolPacketWrapper()
                .setPacketType(PacketType.Play.Server.ENTITY_METADATA)
                .setLocation(display)
                .setItemStack(itemStack.clone())
                .setIdentifier(id)
                .setDependent(GAMBLE_ITEM);

        if (global) {
            // The first id handed out is 2147483647, the next 2147483646, and so on.
            int entityId = REFERENCE.getAndDecrement();
            ProtocolPacketWrapper spawn = newItemSpawn(display, entityId, id, GAMBLE_ITEM);
            metadata.setEntityId(entityId);
            // The spawn goes before the metadata, because the client ignores metadata for an
            // entity it has not spawned.
            spawn.sendSpawnEntityPacket();
            metadata.sendMetadataItemPacket();
            // This is a resizable copy, because Arrays.asList alone is fixed-size.
            playerLookEntity.addGlobalHologram(id, new ArrayList<>(Arrays.asList(spawn, metadata)));
            return;
        }

        // Takes the id of the shop's display entity when there is one, so only its item changes.
        metadata.setEntityId(metadata.getByDependent());
        // This is read once. The task below acts on this answer even if a display is added or
        // removed during the 40 ticks.
        boolean hasDisplay = playerLookEntity.getGlobalPackets().get(id) != null;

        if (!hasDisplay) {
            newItemSpawn(display, metadata.getEntityId(), id, GAMBLE_ITEM).sendSpawnEntityPacket(player);
        }
        metadata.sendMetadataItemPacket(player);

        // 40 ticks is two seconds at 20 ticks per second.
        Bukkit.getScheduler().runTaskLater(InfiniteShops.getInstance(), () -> {
            if (!hasDisplay) {
                playerLookEntity.sendDestroy(player, Collections.singletonList(metadata.getEntityId()));
                return;
            }
            // The shop's own item is sent again, if the display is still there.
            @Nullable List<ProtocolPacketWrapper> packets = playerLookEntity.getGlobalPackets().get(id);
            // If the display was removed in the meantime, removeGlobalHologram has already
            // destroyed it, so there is nothing to restore.
            if (packets == null) {
                return;
            }
            for (ProtocolPacketWrapper packet : packets) {
                @Nullable ProtocolPacketWrapper itemMetadata = packet.getByProtocolMethod(ProtocolMethod.ITEM_METADATA);
                if (itemMetadata != null) {
                    itemMetadata.getByProtocolMethod(player);
                }
            }
        }, WON_ITEM_TICKS);
    }

    /**
     * Shows a sign shop's item, in a cage when the shop has a container. A shop with a container
     * and no owner gets a permanent display for everyone, kept under its container id, and is left
     * as it is when one is already kept; any other shop's item is shown only to this player until
     * destroyHologram.
     */
    public void spawnItem(Player player, Location location, ItemStack itemStack, SignShop signShop) {
        boolean permanent = signShop.getOwner() == null && signShop.getContainerLocation() != null;
        // Every display of a shop with an owner or without a container is kept under the player's
        // UUID, next to that player's hologram lines.
        String identifier = permanent ? signShop.getContainerId() : player.getUniqueId().toString();

        // This check runs before any id is taken, so calling again for a kept display spends no
        // ids and sends nothing.
        if (permanent && globalPackets.containsKey(identifier)) {
            return;
        }

        List<ProtocolPacketWrapper> packets = new ArrayList<>();

        // The send methods record which method each wrapper used, so the permanent display can
        // then be replayed to the other players.
        int itemId = REFERENCE.getAndDecrement();
        ProtocolPacketWrapper spawn = newItemSpawn(location, itemId, identifier, SIGN_ITEM);
        spawn.sendSpawnEntityPacket(player);
        packets.add(spawn);

        ProtocolPacketWrapper metadata = new ProtocolPacketWrapper()
                .setPacketType(PacketType.Play.Server.ENTITY_METADATA)
                .setEntityId(itemId)
                .setLocation(location)
                .setItemStack(itemStack.clone())
                .setIdentifier(identifier)
                .setDependent(SIGN_ITEM);
        metadata.sendMetadataItemPacket(player);
        packets.add(metadata);

        // A permanent display always has a container, so it always gets a cage.
        if (signShop.getContainerLocation() != null) {
            packets.addAll(spawnCage(player, location, signShop, identifier));
        }

        if (!permanent) {
            // The ids are added to whatever the player already has, so one destroyHologram removes
            // items, cages and hologram lines together.
            holograms.computeIfAbsent(player.getUniqueId(), k -> new CopyOnWriteArrayList<>()).addAll(getEntityIds(packets));
            return;
        }

        // It is stored before the loop. The looking player is skipped because that player was
        // already sent every packet above.
        globalPackets.put(identifier, packets);
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getUniqueId().equals(player.getUniqueId())) {
                continue;
            }
            packets.forEach(packet -> packet.getByProtocolMethod(online));
        }
    }

    /**
     * The cage is an invisible marker armor stand wearing the shop's cage block, or the default
     * one from signs.yml, on its head.
     */
    private List<ProtocolPacketWrapper> spawnCage(Player player, Location location, SignShop signShop, String identifier) {
        SignLoad signLoad = infiniteShops.getManager(SignLoad.class);
        // A shop without its own cage block uses the default one.
        Material cage = signShop.getCageItem() != null ? signShop.getCageItem() : signLoad.getDefaultCageItem();
        // Any enchantment makes the head item render with the enchantment glint.
        ItemStack cageItem = signLoad.isCageEnchanted()
                ? new ItemBuilder(cage).withEnchant(EnchantParser.getEnchant("AQUA_AFFINITY"), 1).toItem()
                : new ItemStack(cage);

        // For an item at y 65.0, the stand's feet are at 63.5 and its head is at about 65.25. The
        // item floats at about 65.25, inside the cage.
        Location cageLocation = location.clone().add(0, CAGE_OFFSET, 0);
        int cageId = REFERENCE.getAndDecrement();

        ProtocolPacketWrapper spawn = newArmorStandSpawn(cageLocation, cageId, identifier, SIGN_CAGE);
        spawn.sendSpawnEntityPacket(player);

        ProtocolPacketWrapper metadata = new ProtocolPacketWrapper()
                .setPacketType(PacketType.Play.Server.ENTITY_METADATA)
                .setEntityId(cageId)
                .setLocation(cageLocation)
                .setBytes(new byte[]{INVISIBLE, MARKER})
                .setIndex(new int[]{0, getArmorStandFlagsIndex()})
                .setIdentifier(identifier)
                .setDependent(SIGN_CAGE);
        metadata.sendMetadataPacket(player);

        ProtocolPacketWrapper equipment = new ProtocolPacketWrapper()
                .setPacketType(PacketType.Play.Server.ENTITY_EQUIPMENT)
                .setEntityId(cageId)
                .setLocation(cageLocation)
                .setItemSlot(EnumWrappers.ItemSlot.HEAD)
                .setItemStack(cageItem)
                .setIdentifier(identifier)
                .setDependent(SIGN_CAGE);
        equipment.sendEquipmentPacket(player);

        // They are returned in send order, so a replay also spawns the stand before its metadata
        // and equipment.
        return new ArrayList<>(Arrays.asList(spawn, metadata, equipment));
    }

    /**
     * Shows the lines above the frame to this player only, first line on top, one invisible marker
     * armor stand per line; an empty line only leaves its space.
     */
    public void spawnHologram(Player player, ItemFrame itemFrame, List<String> lines) {
        String identifier = player.getUniqueId().toString();
        List<Integer> entityIds = new ArrayList<>();

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.isEmpty()) {
                continue;
            }

            // With three lines, the top stand goes 0.6 + 2 × 0.25 − 0.5 = 0.6 above the frame and
            // the bottom stand 0.1 above it. Their names show at 1.1 and 0.6, and the lowest name
            // is at HOLOGRAM_HEIGHT.
            Location location = itemFrame.getLocation().clone()
                    .add(0, HOLOGRAM_HEIGHT + (lines.size() - 1 - i) * LINE_SPACING - NAME_HEIGHT, 0);
            int entityId = REFERENCE.getAndDecrement();

            newArmorStandSpawn(location, entityId, identifier, HOLOGRAM).sendSpawnEntityPacket(player);
            sendHologramLine(player, entityId, location, line);
            entityIds.add(entityId);
        }

        // With no lines, or only empty ones, nothing is sent, but the player still gets an empty
        // entry here.
        holograms.computeIfAbsent(player.getUniqueId(), k -> new CopyOnWriteArrayList<>()).addAll(entityIds);
    }

    /**
     * Sends the metadata of one hologram line: invisible, named, name shown, and a marker.
     */
    private void sendHologramLine(Player player, int entityId, Location location, String line) {
        PacketContainer packet = infiniteShops.getProtocolManager().createPacket(PacketType.Play.Server.ENTITY_METADATA);
        packet.getIntegers().write(0, entityId);

        WrappedDataWatcher.Serializer byteSerializer = WrappedDataWatcher.Registry.get(Byte.class);
        WrappedDataWatcher.Serializer chatSerializer = WrappedDataWatcher.Registry.getChatComponentSerializer(true);
        // fromChatMessage returns an array, and only its first component becomes the name. The
        // name is an optional component in entity data, hence the Optional.
        Optional<?> name = Optional.of(WrappedChatComponent.fromChatMessage(line)[0].getHandle());

        // From this version on, the metadata packet carries a list of data values rather than
        // watchable objects.
        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_19_R2)) {
            List<WrappedDataValue> dataValues = new ArrayList<>();
            dataValues.add(new WrappedDataValue(0, byteSerializer, INVISIBLE));
            dataValues.add(new WrappedDataValue(2, chatSerializer, name));
            dataValues.add(new WrappedDataValue(3, WrappedDataWatcher.Registry.get(Boolean.class), true));
            dataValues.add(new WrappedDataValue(getArmorStandFlagsIndex(), byteSerializer, MARKER));
            packet.getDataValueCollectionModifier().write(0, dataValues);
        } else {
            // getEntityWrapped already sets indices 0 and 3, so only the name and the flags are
            // added here.
            WrappedDataWatcher wrappedDataWatcher = getEntityWrapped(location, true, true);
            wrappedDataWatcher.setObject(2, chatSerializer, name);
            wrappedDataWatcher.setObject(getArmorStandFlagsIndex(), byteSerializer, MARKER);
            packet.getWatchableCollectionModifier().write(0, wrappedDataWatcher.getWatchableObjects());
        }

        infiniteShops.getProtocolManager().sendServerPacket(player, packet);
    }

    /**
     * Destroys this player's holograms and item displays. The player's looked-at frames are
     * forgotten too, so a frame still looked at is shown again, with fresh data, on the next tick.
     */
    public void destroyHologram(Player player) {
        shopFrames.remove(player.getUniqueId());
        playerFrames.remove(player.getUniqueId());
        @Nullable List<Integer> entityIds = holograms.remove(player.getUniqueId());
        // An empty or missing list sends no packet.
        if (entityIds != null && !entityIds.isEmpty()) {
            sendDestroy(player, entityIds);
        }
    }

    /**
     * Destroys every per-player hologram and item display. The global displays stay stored, since
     * they are saved afterwards.
     */
    public void destroyHolograms() {
        // Offline players' ids are dropped without a packet, because their client no longer has
        // these entities.
        holograms.forEach((uuid, entityIds) -> {
            @Nullable Player player = Bukkit.getPlayer(uuid);
            if (player != null && !entityIds.isEmpty()) {
                sendDestroy(player, entityIds);
            }
        });
        // Clearing happens after the loop so that every online player is sent a destroy first.
        holograms.clear();
        shopFrames.clear();
        playerFrames.clear();
    }

    /**
     * Called when a player shop frame's data changes: players looking at the frame with this
     * PlayerShopItemFrame id lose their hologram and get it rebuilt on the next tick.
     */
    public void notifyDestroy(String id) {
        playerFrames.forEach((uuid, frame) -> {
            @Nullable PlayerShopItemFrame playerShopItemFrame = infiniteShops.getNbtUtils().getPlayerShopItemFrame(frame);
            if (playerShopItemFrame == null || !id.equals(playerShopItemFrame.getId())) {
                return;
            }
            @Nullable Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                // This also forgets the player's shop frame, so a shop hologram on the same frame
                // is rebuilt as well.
                destroyHologram(player);
            }
        });
    }

    /**
     * Called when a shop item's stock changes: players looking at a shop item frame of the item
     * with this stock id lose their hologram and get it rebuilt on the next tick.
     */
    public void notifyDestroyShop(String id) {
        shopFrames.forEach((uuid, frame) -> {
            // A frame whose stock id can't be built gives null, which never equals id.
            if (!id.equals(getStockId(frame))) {
                return;
            }
            @Nullable Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                destroyHologram(player);
            }
        });
    }

    /**
     * Finds the frame's item the way PlayerLookShopItemFrame does and builds its stock id the way
     * Parser does: "category;name", or only the name for an item without a category.
     */
    private @Nullable String getStockId(ItemFrame frame) {
        @Nullable String item = infiniteShops.getNbtUtils().getItemShop(frame);
        if (item == null) {
            return null;
        }

        ShopCategory.ShopItemWrapper itemWrapper;
        if (item.contains("%.%")) {
            String[] s = item.split("%.%");
            // A tag that splits into fewer than two parts has no item name, so there is no stock
            // id.
            if (s.length < 2) return null;
            ShopCategory category = infiniteShops.getShopInventory().getShopCategory(s[0]);
            if (category == null) return null;
            itemWrapper = category.getByName(s[1]);
        } else {
            itemWrapper = new ShopCategory.ShopItemWrapper(item);
        }

        if (itemWrapper == null) return null;
        // A category id "ores" and a name "coal" give "ores;coal".
        return itemWrapper.getShopCategoryId() != null ? itemWrapper.getShopCategoryId() + ";" + itemWrapper.getName() : itemWrapper.getName();
    }

    /**
     * The shop frame, set up or not, that the player is looking at right now, or null.
     */
    public @Nullable ItemFrame getItemFrame(Player player) {
        @Nullable ItemFrame frame = getTargetFrame(player);
        // Unlike checkLooks, this also returns frames that are not set up yet.
        return frame != null && infiniteShops.getNbtUtils().isSpecialFrame(frame) ? frame : null;
    }

    /**
     * Removes a shop frame; players looking at it lose its hologram on the next tick. The shop tag
     * is cleared first so the file store used before 1.14 keeps nothing for that spot.
     */
    public void destroyEntity(ItemFrame itemFrame) {
        infiniteShops.getNbtUtils().removeShopItem(itemFrame);
        itemFrame.remove();
    }

    /**
     * Whether the player is looking at a player shop frame.
     */
    public boolean isLooking(Player player) {
        return playerFrames.containsKey(player.getUniqueId());
    }

    /**
     * The player shop frame the player is looking at, or null.
     */
    public @Nullable ItemFrame getPlayerFrame(Player player) {
        return playerFrames.get(player.getUniqueId());
    }

    /**
     * Watcher for a floating item, used before 1.19, holding the item at its version's index. The
     * location is not needed to build it.
     */
    public static WrappedDataWatcher getItemWrapped(Location location, ItemStack itemStack) {
        WrappedDataWatcher wrappedDataWatcher = new WrappedDataWatcher();
        wrappedDataWatcher.setObject(getItemIndex(), WrappedDataWatcher.Registry.getItemStackSerializer(false),
                MinecraftReflection.getMinecraftItemStack(itemStack));
        return wrappedDataWatcher;
    }

    /**
     * Watcher for an entity, used before 1.19, optionally invisible (index 0) and with its custom
     * name shown (index 3). The location is not needed to build it.
     */
    public static WrappedDataWatcher getEntityWrapped(Location location, boolean invisible, boolean nameVisible) {
        WrappedDataWatcher wrappedDataWatcher = new WrappedDataWatcher();
        if (invisible) {
            wrappedDataWatcher.setObject(0, WrappedDataWatcher.Registry.get(Byte.class), INVISIBLE);
        }
        if (nameVisible) {
            wrappedDataWatcher.setObject(3, WrappedDataWatcher.Registry.get(Boolean.class), true);
        }
        return wrappedDataWatcher;
    }

    /**
     * The dropped item type is ITEM from 1.20.5 and DROPPED_ITEM before, so it is looked up by
     * name.
     */
    private static ProtocolPacketWrapper newItemSpawn(Location location, int entityId, String identifier, String dependent) {
        // valueOf throws IllegalArgumentException if the chosen name is missing from the running
        // server's EntityType.
        EntityType itemType = EntityType.valueOf(MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_20_R4) ? "ITEM" : "DROPPED_ITEM");
        return new ProtocolPacketWrapper()
                .setPacketType(PacketType.Play.Server.SPAWN_ENTITY)
                .setEntityType(itemType)
                .setEntityId(entityId)
                .setEntityUUID(UUID.randomUUID())
                .setLocation(location)
                .setIdentifier(identifier)
                .setDependent(dependent);
    }

    private static ProtocolPacketWrapper newArmorStandSpawn(Location location, int entityId, String identifier, String dependent) {
        return new ProtocolPacketWrapper()
                .setPacketType(PacketType.Play.Server.SPAWN_ENTITY)
                .setEntityType(EntityType.ARMOR_STAND)
                .setEntityId(entityId)
                .setEntityUUID(UUID.randomUUID())
                .setLocation(location)
                .setIdentifier(identifier)
                .setDependent(dependent);
    }

    /**
     * Index of a floating item's item stack, which moved as entity data grew.
     */
    private static int getItemIndex() {
        // 1.17 and later give 8, 1.14 to 1.16 give 7, and anything older gives 6.
        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_17_R1)) return 8;
        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_14_R1)) return 7;
        return 6;
    }

    /**
     * Index of the armor stand's own flag byte, which moved as entity data grew.
     */
    private static int getArmorStandFlagsIndex() {
        // 1.17 and later give 15, 1.15 and 1.16 give 14, 1.14 gives 13, and anything older gives
        // 11.
        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_17_R1)) return 15;
        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_15_R1)) return 14;
        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_14_R1)) return 13;
        return 11;
    }

    private static List<Integer> getEntityIds(List<ProtocolPacketWrapper> packets) {
        List<Integer> entityIds = new ArrayList<>();
        for (ProtocolPacketWrapper packet : packets) {
            // The first-seen order is kept.
            if (!entityIds.contains(packet.getEntityId())) entityIds.add(packet.getEntityId());
        }
        return entityIds;
    }

    /**
     * The destroy packet holds an int[] before 1.17 and a fastutil IntList from 1.17, as in
     * SQLiteHandler.saveGlobalHolograms.
     */
    private void sendDestroy(Player player, List<Integer> entityIds) {
        PacketContainer packet = infiniteShops.getProtocolManager().createPacket(PacketType.Play.Server.ENTITY_DESTROY);
        // An empty list still builds and sends a packet with no ids.
        int[] ids = entityIds.stream().mapToInt(Integer::intValue).toArray();
        if (!MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_17_R1)) {
            packet.getModifier().write(0, ids);
        } else {
            packet.getModifier().write(0, IntList.of(ids));
        }
        infiniteShops.getProtocolManager().sendServerPacket(player, packet);
    }
}
