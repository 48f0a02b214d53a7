/*
 * Citizens trait that marks an NPC as a shop and keeps its shop id, shop type, sneaking state,
 * hologram id and five boolean metadata flags across saves. load and save use the same keys, with
 * each flag stored under "metadata." plus its name. Depending on NPCUtils.hasMetadata(), flags are
 * keyed by NPC.Metadata constants or by plain strings, and each loaded flag is also written into
 * the NPC's data store. On attach the trait removes itself from NPCs that the NPC inventory
 * manager does not know.
 */
package me.pm2.infiniteshops.shops.npc;

import java.util.HashMap;
import java.util.Map;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.shops.gui.NPCInventory;
import me.pm2.infiniteshops.utils.managers.NPCUtils;

import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.persistence.Persist;
import net.citizensnpcs.api.trait.Trait;
import net.citizensnpcs.api.trait.TraitName;
import net.citizensnpcs.api.util.DataKey;

import org.jetbrains.annotations.Nullable;

@TraitName("npcshoptrait")
public class NPCShopTrait extends Trait {
    private final InfiniteShops infiniteShops;
    public NPCShopTrait() {
        super("npcshoptrait");

        this.infiniteShops = InfiniteShops.getInstance();
    }

    /**
     * These Persist names match the keys that load and save use explicitly.
     */
    @Persist("shopNPC") boolean isShop = true;
    @Persist("shop-id") @Nullable String shopId = null;
    @Persist("shop-type") @Nullable String shopType = null;
    @Persist("sneaking") boolean isSneaking = false;
    @Persist("hologram-id") String hologramId = null;

    /**
     * Keys are NPC.Metadata constants or plain strings, depending on which branch of load filled
     * the map.
     */
    Map<Object, Boolean> metadata = new HashMap<>();

    public void load(DataKey key) {
        // load overwrites every field from the stored key, including the default true of isShop.
        this.isShop = key.getBoolean("shopNPC");
        this.shopId = key.getString("shop-id");
        this.shopType = key.getString("shop-type");
        this.isSneaking = key.getBoolean("sneaking");
        this.hologramId = key.getString("hologram-id");

        if (NPCUtils.hasMetadata()) {
            metadata.put(NPC.Metadata.SILENT, getMeta(key, NPC.Metadata.SILENT.getKey()));
            metadata.put(NPC.Metadata.COLLIDABLE, getMeta(key, NPC.Metadata.COLLIDABLE.getKey()));
            metadata.put(NPC.Metadata.GLOWING, getMeta(key, NPC.Metadata.GLOWING.getKey()));
            metadata.put(NPC.Metadata.LEASH_PROTECTED, getMeta(key, NPC.Metadata.LEASH_PROTECTED.getKey()));
            metadata.put(NPC.Metadata.USE_MINECRAFT_AI, getMeta(key, NPC.Metadata.USE_MINECRAFT_AI.getKey()));

            // setMetadata writes back into this map while it is iterated; this works because it
            // only replaces values of existing keys, which a HashMap does not count as a
            // structural change.
            metadata.forEach(this::setMetadata);
        } else {
            metadata.put("silent-sounds", getMeta(key, "silent-sounds"));
            metadata.put("collidable", getMeta(key, "collidable"));
            metadata.put("glowing", getMeta(key, "glowing"));
            metadata.put("protected-leash", getMeta(key, "protected-leash"));
            metadata.put("protected-target", getMeta(key, "protected-target"));

            metadata.forEach(this::setMetadata);
        }
    }

    public void save(DataKey key) {
        key.setBoolean("shopNPC", this.isShop);
        key.setString("shop-id", this.shopId);
        key.setString("shop-type", this.shopType);
        key.setBoolean("sneaking", this.isSneaking);
        key.setString("hologram-id", this.hologramId);

        // Each flag is saved under the same string name getMeta reads back, so both key styles
        // round-trip.
        metadata.forEach((meta, bool) ->
                key.setBoolean("metadata." + NPCUtils.getStringFromMeta(meta), bool));
    }

    public void setMetadata(Object meta, boolean value) {
        // The NPC data store is keyed by the same name the trait saves under: a Metadata constant's
        // key, or the string itself.
        this.npc.data().set(NPCUtils.getStringFromMeta(meta), value);
        this.metadata.put(meta, value);
    }

    private boolean getMeta(DataKey dataKey, String meta) {
        return dataKey.getBoolean("metadata." + meta);
    }

    public void setShopType(@Nullable String shopType) {
        this.shopType = shopType;
    }

    public void setShopId(@Nullable String shopId) {
        this.shopId = shopId;
    }

    @Nullable
    public String getShopId() {
        return this.shopId;
    }

    @Nullable
    public String getShopType() {
        return this.shopType;
    }

    public boolean isSneaking() {
        return this.isSneaking;
    }

    public void setSneaking(boolean isSneaking) {
        this.isSneaking = isSneaking;
    }

    public boolean isShop() {
        return this.isShop;
    }

    public void setHologramId(String hologramId) {
        this.hologramId = hologramId;
    }

    @Nullable
    public String getHologramId() {
        return this.hologramId;
    }

    @Override
    public void onAttach() {
        // With no NPCInventory manager registered, the trait is removed at once.
        if (this.infiniteShops.getManager(NPCInventory.class) == null) {
            this.npc.removeTrait(NPCShopTrait.class);
            return;
        }

        // An NPC unknown to the manager loses the trait only once the plugin reports it is loaded;
        // while the plugin is still loading, the trait is kept.
        if (!this.infiniteShops.getManager(NPCInventory.class).containsNPC(this.npc.getId()) && this.infiniteShops.isLoaded()) {
            this.npc.removeTrait(NPCShopTrait.class);
        }
    }
}
