/*
 * Reacts to Citizens NPC events for NPCs that carry the shop trait. A right-click either opens the
 * in-game settings view (when sneaking with NPC_SETTINGS) or opens the bound shop: a shop category
 * inventory or a Bukkit merchant trade screen, depending on the trait's shop type. Removing the
 * NPC deletes its hologram, and teleporting it moves the hologram by an entity-type offset.
 * Selection and trait-add events pass the NPC id to NPCInventory, which tracks which command
 * sender is working on which NPC.
 */
package me.pm2.infiniteshops.listeners.npc;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.interfaces.externalhooks.holograms.Hologram;
import me.pm2.infiniteshops.shops.enums.EntityNPCType;
import me.pm2.infiniteshops.shops.gui.NPCInventory;
import me.pm2.infiniteshops.shops.gui.NPCMerchant;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.shops.npc.NPCShopTrait;
import me.pm2.infiniteshops.utils.PremiumGate;
import me.pm2.infiniteshops.utils.SoundUtils;
import me.pm2.infiniteshops.utils.managers.NPCUtils;

import net.citizensnpcs.api.event.NPCAddTraitEvent;
import net.citizensnpcs.api.event.NPCRemoveEvent;
import net.citizensnpcs.api.event.NPCRightClickEvent;
import net.citizensnpcs.api.event.NPCSelectEvent;
import net.citizensnpcs.api.event.NPCTeleportEvent;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Merchant;
import org.jetbrains.annotations.Nullable;

public class NPCListener implements Listener {

    private final InfiniteShops infiniteShops;
    private final NPCInventory npcInventory;

    public NPCListener(InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;
        this.npcInventory = infiniteShops.getManager(NPCInventory.class);
    }

    @EventHandler
    public void onPlayerInteract(NPCRightClickEvent event) {
        Player player = event.getClicker();
        // Shop status comes from NPCInventory's registry of NPC ids, and it is checked before the
        // trait is read.
        if (!npcInventory.isNPCShop(event.getNPC().getId())) {
            //This is not a shop npc
            return;
        }
        boolean isSneaking = player.isSneaking();
        NPCShopTrait npcShopTrait = getNpcShopTrait(event.getNPC());
        // Sneaking with the settings permission wins over opening the shop. Cancelling the event
        // consumes the click whether or not the premium gate then passes.
        if (isSneaking && infiniteShops.getPermissions().checkPermission(player, "NPC_SETTINGS")) {
            event.setCancelled(true);
            if (!PremiumGate.check(player, "In-game NPC shop editing"))
                return;
            // The NPC is associated with the player before the settings view is loaded for that
            // same player.
            npcInventory.addNPCId(player, event.getNPC().getId());
            npcInventory.loadNPCSettings(player);
            return;
        }
        // A trait with a null or empty type or id leaves the event uncancelled, so the click gets
        // the NPC's normal behaviour instead of a shop.
        if (npcShopTrait.getShopType() == null || npcShopTrait.getShopType().equalsIgnoreCase("") ||
                npcShopTrait.getShopId() == null || npcShopTrait.getShopId().equalsIgnoreCase(""))
            return;
        event.setCancelled(true);
        // The type is compared case-insensitively. Any configured type other than "shop" is
        // treated as a merchant id lookup.
        if (npcShopTrait.getShopType().equalsIgnoreCase("shop")) {
            // Categories are resolved through the clicking player's own shop inventory, not a
            // shared one.
            ShopCategory shopCategory = infiniteShops.getShopCategoriesStorage().getShopInventory(player).getShopCategory(npcShopTrait.getShopId());
            if (shopCategory == null) {
                Message.sendMessage(player, Message.INVALID_MERCHANT);
                return;
            }
            // A category with a null permission is open to every player.
            if (shopCategory.getPermission() != null && !player.hasPermission(shopCategory.getPermission())) {
                Message.sendMessage(player, Message.NO_PERMISSION_SHOP_NPC);
                SoundUtils.playSnd(player, "no_permission");
                return;
            }
            player.openInventory(infiniteShops.getShopCategoriesStorage().getShopInventory(player).getShopCategory(npcShopTrait.getShopId()).getInventory());
            return;
        }
        NPCMerchant npcMerchant = npcInventory.getMerchant(npcShopTrait.getShopId());
        if (npcMerchant == null) {
            Message.sendMessage(player, Message.INVALID_MERCHANT);
            return;
        }
        if (!npcMerchant.hasPermission((player))) {
            Message.sendMessage(player, Message.NO_PERMISSION_MERCHANT_SHOP);
            SoundUtils.playSnd(player, "no_permission");
            return;
        }
        // A new Merchant is built on every click from the stored display name and recipes. Passing
        // true to openMerchant forces the trade view open.
        Merchant merchant = Bukkit.createMerchant(npcMerchant.getDisplayName());
        merchant.setRecipes(npcMerchant.getMerchantRecipe());
        player.openMerchant(merchant, true);
    }

    private NPCShopTrait getNpcShopTrait(NPC npc) {
        return NPCUtils.getNpcShopTrait(npc);
    }

    @EventHandler
    public void onSelect(NPCSelectEvent event) {
        if (NPCUtils.getNpcShopTrait(event.getNPC()) == null)
            return;
        // Records which sender selected this NPC id, for later use by onTraitAdd and the settings
        // flow.
        npcInventory.addCommandSender(event.getSelector(), event.getNPC().getId());
    }

    @EventHandler
    public void onRemove(NPCRemoveEvent event) {
        if (NPCUtils.getNpcShopTrait(event.getNPC()) == null)
            return;
        NPCShopTrait trait = getNpcShopTrait(event.getNPC());
        if (trait == null)
            return;
        // An empty hologram id is treated the same as none.
        if (trait.getHologramId() != null && !trait.getHologramId().equalsIgnoreCase("")) {
            String id = trait.getHologramId();
            infiniteShops.getHologramManager().deleteHologram(infiniteShops.getHologramManager().getHologram(id));
        }
    }

    @EventHandler
    public void onMove(NPCTeleportEvent event) {
        @Nullable NPCShopTrait trait = getNpcShopTrait(event.getNPC());
        if (trait == null)
            return;
        if (trait.getHologramId() != null && !trait.getHologramId().equalsIgnoreCase("")) {
            String id = trait.getHologramId();
            Hologram hologram = infiniteShops.getHologramManager().getHologram(id);
            if (hologram != null) {
                // The destination is cloned so the event's own location is not changed. The
                // hologram is raised on Y by the amount EntityNPCType gives for this entity type.
                hologram.move(event.getTo().clone().add(0, EntityNPCType.getFrom(event.getNPC().getEntity().getType()), 0));
            }
        }
    }

    @EventHandler
    public void onTraitAdd(NPCAddTraitEvent event) {
        // Only the trait named npcshoptrait counts, matched case-insensitively.
        if (!event.getTrait().getName().equalsIgnoreCase("npcshoptrait"))
            return;
        // Ignored unless the NPC id was registered through a tracked sender.
        if (!npcInventory.isFromSender(event.getNPC().getId()))
            return;
        // The sender is informed first, and then the shop trait is stripped from the NPC again.
        npcInventory.informSender(event.getNPC().getId());
        event.getNPC().removeTrait(NPCShopTrait.class);
    }
}
