/*
 * Describes one client-side entity packet (spawn, item metadata, byte metadata or equipment) built
 * through chained setters, and sends it through ProtocolLib to one player or to every online
 * player in the location's world. Each send method records its kind in usedMethod, so
 * getByProtocolMethod can later resend the same packet. toString writes the non-null fields as
 * {name|_:_|value} pairs, and the String constructor parses them back by reflection. entityId is
 * not written but recomputed from the listener's global packet map, so wrappers rebuilt with the
 * same identifier and dependent share one id.
 */
package me.pm2.infiniteshops.utils.protocol;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.reflect.FieldAccessException;
import com.comphenix.protocol.utility.MinecraftReflection;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.Pair;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.comphenix.protocol.wrappers.WrappedDataValue;
import com.comphenix.protocol.wrappers.WrappedDataWatcher;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.listeners.protocollib.PlayerLookEntityListener;
import me.pm2.infiniteshops.shops.sign.SignLoad;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.builder.Encrypt;
import me.pm2.infiniteshops.utils.managers.LocationUtils;
import me.pm2.infiniteshops.utils.nbtapi.utils.MinecraftVersion;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class ProtocolPacketWrapper {

    /**
     * Packet created by every send method, so it must be set before any send.
     */
    private PacketType packetType;
    private EntityType entityType;
    private int entityId;
    private UUID entityUUID;
    private Location location;
    private ItemStack itemStack;
    private byte[] bytes;
    /**
     * Metadata indexes read in step with bytes: index[i] receives bytes[i], so this array needs at
     * least as many entries as bytes.
     */
    private int[] index;
    /**
     * Equipment slot set by setItemSlot; the field's own name is the key used in the serialized
     * text.
     */
    private EnumWrappers.ItemSlot enumWrapper;
    /**
     * Tag compared case-insensitively against other wrappers under the same identifier to reuse
     * their entity id; the value GAMBLE_ITEM also suppresses the item's custom name.
     */
    private String protocolDependent;
    /**
     * Key into the listener's global packet map, used by getByDependent.
     */
    private String identifier;
    /**
     * Kind of the most recent send, kept so getByProtocolMethod can replay it; it is serialized
     * and restored like the other fields.
     */
    private ProtocolMethod usedMethod;

    public ProtocolPacketWrapper() {
    }

    /**
     * Rebuilds a wrapper from text in the toString format, assigning each pair to the declared
     * field of that name and converting the value according to the field's type.
     */
    public ProtocolPacketWrapper(String data) {
        // Group 1 is the field name and group 2 the value; the lazy value match stops at the first
        // closing brace, so {identifier|_:_|shop1}{entityType|_:_|ARMOR_STAND} yields two matches.
        String regexField = "\\{(.*?)\\|_:_\\|(.*?)}";

        Pattern fieldPattern = Pattern.compile(regexField);
        Matcher fieldMatcher = fieldPattern.matcher(data);

        while (fieldMatcher.find()) {
            String fieldName = fieldMatcher.group(1);
            String fieldValue = fieldMatcher.group(2);

            try {
                // A name with no matching field raises NoSuchFieldException, which is rethrown
                // below as a RuntimeException.
                Field field = ProtocolPacketWrapper.class.getDeclaredField(fieldName);
                field.setAccessible(true); // Allow access to private fields

                if (PacketType.class.isAssignableFrom(field.getType())) {
                    // fromName returns a collection of matching types; the first one in its
                    // iteration order is used.
                    field.set(this, new ArrayList<>(PacketType.fromName(fieldValue)).get(0));
                } else if (EntityType.class.isAssignableFrom(field.getType())) {
                    field.set(this, EntityType.valueOf(fieldValue));
                } else if (UUID.class.isAssignableFrom(field.getType())) {
                    field.set(this, UUID.fromString(fieldValue));
                } else if (Location.class.isAssignableFrom(field.getType())) {
                    field.set(this, LocationUtils.stringToLocationExact(fieldValue));
                } else if (ItemStack.class.isAssignableFrom(field.getType())) {
                    field.set(this, Encrypt.itemStackFromBase64(fieldValue));
                } else if (byte[].class.isAssignableFrom(field.getType())) {
                    // Parses the Arrays.toString form: "[0, 32]" becomes the tokens "0" and "32".
                    // An empty array "[]" leaves a single empty token, which Byte.decode rejects
                    // with NumberFormatException.
                    String[] split = fieldValue.replace("[", "").replace("]", "").replace(" ", "").split(",");
                    byte[] bytes = new byte[split.length];
                    for (int i = 0; i < split.length; i++) {
                        bytes[i] = Byte.decode(split[i]);
                    }
                    field.set(this, bytes);
                } else if (int[].class.isAssignableFrom(field.getType())) {
                    // Same text format as the byte array, parsed with Integer.parseInt.
                    String[] split = fieldValue.replace("[", "").replace("]", "").replace(" ", "").split(",");
                    int[] indexes = new int[split.length];
                    for (int i = 0; i < split.length; i++) {
                        indexes[i] = Integer.parseInt(split[i]);
                    }
                    field.set(this, indexes);
                } else if (EnumWrappers.ItemSlot.class.isAssignableFrom(field.getType())) {
                    field.set(this, EnumWrappers.ItemSlot.valueOf(fieldValue));
                } else if (ProtocolMethod.class.isAssignableFrom(field.getType())) {
                    field.set(this, ProtocolMethod.valueOf(fieldValue));
                } else {
                    // The remaining fields, identifier and protocolDependent, take the text
                    // unchanged.
                    field.set(this, fieldValue);
                }
            } catch (NoSuchFieldException | IllegalAccessException | IOException e) {
                throw new RuntimeException(e);
            }
        }

        // entityId is never serialized, so it is derived last, once identifier and
        // protocolDependent have been assigned.
        this.entityId = getByDependent();
    }

    /**
     * Serializes every non-null declared field as {name|_:_|value} in reflection order, in the
     * format the String constructor parses.
     */
    @Override
    public String toString() {
        StringBuilder data = new StringBuilder();

        for (Field f : ProtocolPacketWrapper.class.getDeclaredFields()) {
            f.setAccessible(true);
            // entityId is left out because the constructor recomputes it.
            if (f.getName().equalsIgnoreCase("$assertionsDisabled") || f.getName().equalsIgnoreCase("entityId")) continue;
            try {
                if (f.get(this) != null) {
                    if (PacketType.class.isAssignableFrom(f.getType())) {
                        // PacketType is written by its name, which the constructor resolves again
                        // with PacketType.fromName.
                        data.append("{").append(f.getName()).append("|_:_|").append(packetType.name()).append("}");
                    } else if (EntityType.class.isAssignableFrom(f.getType())) {
                        data.append("{").append(f.getName()).append("|_:_|").append(f.get(this)).append("}");
                    } else if (UUID.class.isAssignableFrom(f.getType())) {
                        data.append("{").append(f.getName()).append("|_:_|").append(f.get(this)).append("}");
                    } else if (Location.class.isAssignableFrom(f.getType())) {
                        data.append("{").append(f.getName()).append("|_:_|").append(LocationUtils.locationExactToString((Location) f.get(this))).append("}");
                    } else if (ItemStack.class.isAssignableFrom(f.getType())) {
                        data.append("{").append(f.getName()).append("|_:_|").append(Encrypt.itemStackToBase64((ItemStack) f.get(this))).append("}");
                    } else if (byte[].class.isAssignableFrom(f.getType())) {
                        data.append("{").append(f.getName()).append("|_:_|").append(Arrays.toString((byte[]) f.get(this))).append("}");
                    } else if (int[].class.isAssignableFrom(f.getType())) {
                        data.append("{").append(f.getName()).append("|_:_|").append(Arrays.toString((int[]) f.get(this))).append("}");
                    } else {
                        // Remaining fields, such as the enums and strings, are appended as they
                        // are.
                        data.append("{").append(f.getName()).append("|_:_|").append(f.get(this)).append("}");
                    }
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        return data.toString();
    }

    /**
     * Every setter returns this, so a wrapper can be built in one chained expression.
     */
    public ProtocolPacketWrapper setPacketType(PacketType packetType) {
        this.packetType = packetType;
        return this;
    }

    public ProtocolPacketWrapper setEntityType(EntityType entityType) {
        this.entityType = entityType;
        return this;
    }

    /**
     * An id set here is replaced when a wrapper is rebuilt from text, because the constructor
     * calls getByDependent.
     */
    public ProtocolPacketWrapper setEntityId(int entityId) {
        this.entityId = entityId;
        return this;
    }

    public ProtocolPacketWrapper setEntityUUID(UUID entityUUID) {
        this.entityUUID = entityUUID;
        return this;
    }

    public ProtocolPacketWrapper setLocation(Location location) {
        this.location = location;
        return this;
    }

    public ProtocolPacketWrapper setItemStack(ItemStack itemStack) {
        this.itemStack = itemStack;
        return this;
    }

    public ProtocolPacketWrapper setBytes(byte[] bytes) {
        this.bytes = bytes;
        return this;
    }

    public ProtocolPacketWrapper setItemSlot(EnumWrappers.ItemSlot itemSlot) {
        this.enumWrapper = itemSlot;
        return this;
    }

    public ProtocolPacketWrapper setIndex(int[] index) {
        this.index = index;
        return this;
    }

    public ProtocolPacketWrapper setIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public ProtocolPacketWrapper setDependent(String dependent) {
        this.protocolDependent = dependent;
        return this;
    }

    public PacketType getPacketType() {
        return packetType;
    }

    /**
     * Returns the entity id of a stored wrapper under the same identifier whose protocolDependent
     * matches, ignoring case; when several match, the last one wins. With no list for the
     * identifier or no match, it takes the shared reference counter's current value and decrements
     * it, so each fresh id is one below the one before.
     */
    public int getByDependent() {
        PlayerLookEntityListener playerLookEntity = InfiniteShops.getInstance().getPlayerLookEntity();
        List<ProtocolPacketWrapper> protocols = playerLookEntity.getGlobalPackets().get(identifier);
        if (protocols == null) return playerLookEntity.getReference().getAndDecrement();
        Integer found = null;
        for (ProtocolPacketWrapper protocol : protocols) {
            if (protocol.protocolDependent.equalsIgnoreCase(protocolDependent)) found = protocol.entityId;
        }
        return found != null ? found : playerLookEntity.getReference().getAndDecrement();
    }

    /**
     * Builds the spawn packet at location with entityId and an optional UUID, and sends it only
     * when the player is in the same world as location.
     */
    public void sendSpawnEntityPacket(Player player) {
        usedMethod = ProtocolMethod.SPAWN_ENTITY;
        // Fallback integers for the two entity types named here, used only when the packet has no
        // writable entity-type field.
        Map<String, Integer> entityIdMap = new HashMap<String, Integer>() {{
            put("DROPPED_ITEM", 2);
            put("ARMOR_STAND", 78);
        }};

        PacketContainer packet = InfiniteShops.getInstance().getProtocolManager().createPacket(this.packetType);
        try {
            // When ProtocolLib cannot write an entity-type field, it throws FieldAccessException
            // and the type is written instead as an integer at index 6, looked up from entityIdMap
            // by the upper-cased type name.
            packet.getEntityTypeModifier().write(0, this.entityType);
        } catch (FieldAccessException e) {
            packet.getIntegers().write(6, entityIdMap.get(entityType.toString().toUpperCase()));
        }
        packet.getIntegers().write(0, entityId);
        if (entityUUID != null) packet.getUUIDs().write(0, entityUUID);
        packet.getIntegers().write(1, 1);
        // Position comes from location's x, y and z, written in that order to doubles 0 to 2.
        packet
                .getDoubles()
                .write(0, location.getX())
                .write(1, location.getY())
                .write(2, location.getZ());

        PacketContainer velocity = null;

        // Before 1.19, a zero-velocity packet for the same entity id is created and sent right
        // after the spawn packet.
        if (!MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_19_R1)) {
            velocity = InfiniteShops.getInstance().getProtocolManager().createPacket(PacketType.Play.Server.ENTITY_VELOCITY);
            velocity.getIntegers().write(0, entityId);
            velocity.getIntegers().write(1, 0).write(2, 0).write(3, 0);
        }

        if (player.getWorld().equals(location.getWorld())) {
            InfiniteShops.getInstance().getProtocolManager().sendServerPacket(player, packet);
            if (velocity != null) InfiniteShops.getInstance().getProtocolManager().sendServerPacket(player, velocity);
        }
    }

    /**
     * Sends the spawn packet to each online player in location's world.
     */
    public void sendSpawnEntityPacket() {
        usedMethod = ProtocolMethod.SPAWN_ENTITY;
        Bukkit.getOnlinePlayers().forEach(p -> {
            if (p.getWorld() == location.getWorld()) {
                sendSpawnEntityPacket(p);
            }
        });
    }

    /**
     * Sends the item's metadata: the item itself with its amount forced to 1, a true flag at index
     * 5 and, unless protocolDependent is GAMBLE_ITEM, a visible custom name built from the sign
     * manager's display template.
     */
    public void sendMetadataItemPacket(Player player) {
        usedMethod = ProtocolMethod.ITEM_METADATA;
        PacketContainer packet = InfiniteShops.getInstance().getProtocolManager().createPacket(this.packetType);
        packet.getIntegers().write(0, entityId);

        WrappedDataWatcher.Serializer itemStackSerializer = WrappedDataWatcher.Registry.getItemStackSerializer(false);
        WrappedDataWatcher.Serializer chatSerializer = WrappedDataWatcher.Registry.getChatComponentSerializer(true);
        WrappedDataWatcher.Serializer boolSerializer = WrappedDataWatcher.Registry.get(Boolean.class);

        if (!MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_19_R2)) {

            int initAmount = itemStack.getAmount();

            // The amount is 1 only while the watcher takes the item and is restored right after,
            // so the display name below reads the real amount.
            itemStack.setAmount(1);
            // The watcher from getItemWrapped already holds the item at its version's index; it is
            // then changed and sent in full.
            WrappedDataWatcher wrappedDataWatcher = PlayerLookEntityListener.getItemWrapped(location, itemStack);

            itemStack.setAmount(initAmount);
            wrappedDataWatcher.setObject(5, boolSerializer, true, false);

            // Without the SignLoad manager, the name template is empty.
            String displayName = InfiniteShops.getInstance().getManager(SignLoad.class) != null ? InfiniteShops.getInstance().getManager(SignLoad.class).getChestShopDisplayItemName() : "";

            int amount = itemStack != null ? itemStack.getAmount() : 1;

            // For example, a template "&e%amount%x" with an amount of 16 becomes "&e16x" before
            // ColorUtils.format runs.
            displayName = displayName.replace("%amount%", "" + amount);

            if (!this.protocolDependent.equalsIgnoreCase("GAMBLE_ITEM")) {
                // fromChatMessage returns an array of components; only the first one's handle is
                // sent, wrapped in Optional to suit the optional chat serializer.
                Optional<?> optChat = Optional.of(WrappedChatComponent.fromChatMessage(ColorUtils.format(displayName))[0].getHandle());
                wrappedDataWatcher.setObject(2, chatSerializer, optChat);
                wrappedDataWatcher.setObject(3, boolSerializer, true, false);
            }

            packet.getWatchableCollectionModifier().write(0, wrappedDataWatcher.getWatchableObjects());

        } else {

            // From 1.19.3 metadata is sent as a list of data values rather than a watcher; the
            // indexes and values match the older branch.
            List<WrappedDataValue> dataValues = new ArrayList<>();

            int initAmount = itemStack.getAmount();

            // As in the older branch, the item is stored with an amount of 1; here it is converted
            // to its server handle and placed at index 8.
            itemStack.setAmount(1);

            dataValues.add(new WrappedDataValue(8, itemStackSerializer, MinecraftReflection.getMinecraftItemStack(itemStack)));

            itemStack.setAmount(initAmount);
            dataValues.add(new WrappedDataValue(5, boolSerializer, true));

            String displayName = InfiniteShops.getInstance().getManager(SignLoad.class) != null ? InfiniteShops.getInstance().getManager(SignLoad.class).getChestShopDisplayItemName() : "";

            int amount = itemStack != null ? itemStack.getAmount() : 1;

            displayName = displayName.replace("%amount%", "" + amount);

            // The name and its visibility flag are added only when this is not a GAMBLE_ITEM
            // entry.
            if (!this.protocolDependent.equalsIgnoreCase("GAMBLE_ITEM")) {
                Optional<?> optChat = Optional.of(WrappedChatComponent.fromChatMessage(ColorUtils.format(displayName))[0].getHandle());
                dataValues.add(new WrappedDataValue(2, chatSerializer, optChat));
                Boolean nameVisible = true;
                dataValues.add(new WrappedDataValue(3, boolSerializer, nameVisible));
            }

            packet.getDataValueCollectionModifier().write(0, dataValues);

        }

        // Sent only to a player in location's world, although the packet is built either way.
        if (player.getWorld().equals(location.getWorld())) InfiniteShops.getInstance().getProtocolManager().sendServerPacket(player, packet);
    }

    /**
     * Sends the item metadata to each online player in location's world.
     */
    public void sendMetadataItemPacket() {
        usedMethod = ProtocolMethod.ITEM_METADATA;
        Bukkit.getOnlinePlayers().forEach(p -> {
            if (p.getWorld() == location.getWorld()) {
                sendMetadataItemPacket(p);
            }
        });
    }

    /**
     * Writes each bytes[i] at metadata index index[i] for entityId; when bytes is null, the packet
     * carries only the entity id.
     */
    public void sendMetadataPacket(Player player) {
        usedMethod = ProtocolMethod.METADATA;
        PacketContainer packet = InfiniteShops.getInstance().getProtocolManager().createPacket(this.packetType);
        packet.getIntegers().write(0, entityId);

        WrappedDataWatcher.Serializer byteSerializer = WrappedDataWatcher.Registry.get(Byte.class);

        if (bytes != null) {

            if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_19_R2)) {
                List<WrappedDataValue> dataValues = new ArrayList<>();
                for (int i = 0; i < bytes.length; i++) {
                    // For example, bytes [32] with index [0] gives a single byte value at index 0.
                    dataValues.add(new WrappedDataValue(index[i], byteSerializer, bytes[i]));
                }
                packet.getDataValueCollectionModifier().write(0, dataValues);
            } else {
                // Older versions start from the listener's base entity watcher and overwrite the
                // given indexes, so the packet carries every watchable object of that watcher.
                WrappedDataWatcher wrappedDataWatcher = PlayerLookEntityListener.getEntityWrapped(location, false, false);
                for (int i = 0; i < bytes.length; i++) {
                    wrappedDataWatcher.setObject(index[i], byteSerializer, bytes[i]);
                }
                packet.getWatchableCollectionModifier().write(0, wrappedDataWatcher.getWatchableObjects());
            }

        }
        if (player.getWorld().equals(location.getWorld())) InfiniteShops.getInstance().getProtocolManager().sendServerPacket(player, packet);
    }

    /**
     * Sends itemStack in slot enumWrapper for entityId to a player in location's world.
     */
    public void sendEquipmentPacket(Player player) {
        usedMethod = ProtocolMethod.EQUIPMENT;
        PacketContainer packet = InfiniteShops.getInstance().getProtocolManager().createPacket(this.packetType);
        packet.getIntegers().write(0, this.entityId);
        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_14_R1)) {
            // From 1.14 on, equipment is a list of slot and item pairs, here holding one pair;
            // writeSafely skips the write rather than throwing when the field is absent.
            packet.getSlotStackPairLists().writeSafely(0, Collections.singletonList(new Pair<>(enumWrapper, itemStack)));
        } else {
            // Before 1.14, the slot and the item are written to separate fields.
            packet.getItemSlots().write(0, enumWrapper);
            packet.getItemModifier().write(0, itemStack);
        }
        if (player.getWorld().equals(location.getWorld())) InfiniteShops.getInstance().getProtocolManager().sendServerPacket(player, packet);
    }

    /**
     * Repeats the send kind stored in usedMethod for one player in location's world; values
     * without a case below, such as DISPLAY_NAME, send nothing.
     */
    public void getByProtocolMethod(Player player) {
        if (player.getWorld() != location.getWorld()) return;
        switch (usedMethod) {
            case SPAWN_ENTITY:
                sendSpawnEntityPacket(player);
                break;
            case ITEM_METADATA:
                sendMetadataItemPacket(player);
                break;
            case METADATA:
                sendMetadataPacket(player);
                break;
            case EQUIPMENT:
                sendEquipmentPacket(player);
                break;
        }
    }

    public void getByProtocolMethod() {
        // Replays the send for every online player, and the per-player overload filters them by
        // world.
        if (Bukkit.getOnlinePlayers().isEmpty()) return;
        Bukkit.getOnlinePlayers().forEach(this::getByProtocolMethod);
    }

    /**
     * Returns this when the last send kind equals protocolMethod and null otherwise, so it can act
     * as a filter over stored wrappers.
     */
    public ProtocolPacketWrapper getByProtocolMethod(ProtocolMethod protocolMethod) {
        if (usedMethod == protocolMethod) return this;
        return null;
    }

    public int getEntityId() {
        return entityId;
    }

}
