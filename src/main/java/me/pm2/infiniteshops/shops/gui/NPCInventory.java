/*
 * Builds and opens the chest menus for managing Citizens NPC shops. These are a paged list of shop
 * NPCs, a settings menu for one NPC, sub-menus for entity type, shop type, shop id, location,
 * equipment, hologram and extra flags, and an editor for villager-style merchant trades. Merchant
 * definitions are read once, at construction, from yml files under the plugin's npcshop folder
 * into an in-memory list. A single instance holds per-player state in UUID-keyed maps, while one
 * shared inventory field is replaced by each load method and returned as the holder's inventory.
 * Methods that work on "the player's NPC" read the id stored by addNPCId, and getNPCId yields 0
 * when none is stored.
 */
package me.pm2.infiniteshops.shops.gui;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.shops.editor.ItemBuilder;
import me.pm2.infiniteshops.shops.editor.ShopEditor;
import me.pm2.infiniteshops.shops.enums.EntityNPCType;
import me.pm2.infiniteshops.shops.npc.NPCClickManager;
import me.pm2.infiniteshops.shops.npc.NPCShopTrait;
import me.pm2.infiniteshops.utils.ChatUtils;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.builder.Parser;
import me.pm2.infiniteshops.utils.enchant.EnchantParser;
import me.pm2.infiniteshops.utils.feature.Features;
import me.pm2.infiniteshops.utils.managers.Eval;
import me.pm2.infiniteshops.utils.managers.NPCUtils;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.trait.Trait;
import net.citizensnpcs.api.trait.trait.Equipment;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A class representing the NPC inventories handler
 */

public class NPCInventory implements InventoryHolder {

    /**
     * Plugin handle used to reach configuration files, settings, permissions, managers, the
     * hologram manager and the shop editor.
     */
    private final InfiniteShops infiniteShops;

    /**
     * The menu most recently built by any load method, whichever player it was built for;
     * getInventory returns it, and loadNPCSettings reopens it as-is while a create_merchant_recipe
     * task is active.
     */
    private Inventory inventory;

    /**
     * Player UUID to the Citizens NPC id that player is editing; read by getNPCId and searched by
     * containsNPC.
     */
    private final Map<UUID, Integer> npcIds;
    /**
     * Keyed by the sender object itself rather than a UUID, holding one NPC id per sender;
     * isFromSender and informSender search it by value.
     */
    private final Map<CommandSender, Integer> selectedNPCs;
    /**
     * Per-player page number; loadNPCGUI and loadNPCType store the 0-based page they were given,
     * loadSetShopId stores page + 1, and loadMerchantCreator stores its own 1-based page.
     */
    private final Map<UUID, Integer> page;
    /**
     * Index into the recipe list of the player's merchant in progress, naming the recipe to edit;
     * read by loadMerchantRecipeCreator in edit mode.
     */
    private final Map<UUID, Integer> merchantRecipeId;
    /**
     * Every known merchant, both loaded from disk and appended through addMerchantRecipe; lookups
     * compare names case-insensitively and return the first match, and nothing here prevents two
     * entries with the same name.
     */
    private final List<NPCMerchant> merchantMap;
    /**
     * The merchant each player is currently assembling; getCreator falls back to a fresh unstored
     * merchant when a player has no entry.
     */
    private final Map<UUID, NPCMerchant> merchantCreator;
    /**
     * Players who have switched the location selector's "center" option on; membership is the
     * whole state.
     */
    private final HashSet<UUID> center;
    /**
     * Per-player search text for the entity-type menu; loadNPCSettings clears it so that the type
     * menu starts unfiltered on the next visit.
     */
    private final Map<UUID, String> search;

    /**
     * Fetched once here, so the plugin must already hold its shop editor when this constructor
     * runs; it supplies the base inventories, the standard buttons and the slot list for paged
     * menus.
     */
    private final ShopEditor shopEditor;

    public NPCInventory(InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;

        npcIds = new HashMap<>();
        selectedNPCs = new HashMap<>();
        merchantMap = new ArrayList<>();
        page = new HashMap<>();
        merchantRecipeId = new HashMap<>();
        merchantCreator = new HashMap<>();
        center = new HashSet<>();
        search = new HashMap<>();

        shopEditor = infiniteShops.getShopEditor();

        // Runs after every collection is created because loading appends to merchantMap.
        loadMerchantMap();
    }

    /**
     * Each yml file under the npcshop folder becomes one NPCMerchant named after the file name
     * without ".yml"; each child of its Items section becomes one trade.
     */
    private void loadMerchantMap() {
        // With no npcshop folder there are no merchants and the list stays empty.
        if (!new File(infiniteShops.getDataFolder() + File.separator + "npcshop").exists()) {
            return;
        }

        Path path = Paths.get(infiniteShops.getDataFolder().getAbsolutePath() + File.separator + "npcshop");
        try {
            // Files.walk descends into sub-folders too, and only the bare file name forms the
            // merchant name, so equally named files in different folders yield merchants with the
            // same name.
            Files.walk(path)
                    .filter(f -> f.getFileName().toString()
                            .endsWith("yml"))
                    .forEach(f -> {
                        YamlConfiguration yml = YamlConfiguration.loadConfiguration(f.toFile());
                        String fileName = f.getFileName().toString().replace(".yml", "");

                        NPCMerchant npcMerchant = new NPCMerchant(fileName);

                        // A missing display_name falls back to the file name prefixed with "&c"; a
                        // present one is passed through ColorUtils.format.
                        npcMerchant.setDisplayName(yml.get("display_name") != null ? ColorUtils.format(yml.getString("display_name")) : ColorUtils.format("&c" + fileName));
                        // A missing permission is stored as null, which the merchant creator menu
                        // treats as "no current value".
                        npcMerchant.setPermission(yml.get("permission") != null ? yml.getString("permission") : null);

                        // This return leaves only the lambda, so a file with no Items section is
                        // logged and skipped while the walk continues with the next file.
                        if (getOrError(yml, fileName, "Items", "Please add a valid Items configuration section!")) {
                            return;
                        }

                        // Only direct children of Items are read, and each is an independent trade
                        // that needs its own ingredients and result.
                        for (String items : Objects.requireNonNull(yml.getConfigurationSection("Items")).getKeys(false)) {
                            // A trade missing either part is logged and skipped with continue, but
                            // the merchant is still added with its remaining trades, even if none
                            // remain.
                            if (getOrError(yml, fileName, "Items." + items + ".ingredients", "Please add at least 1 valid ingredient!")) {
                                continue;
                            }

                            if (getOrError(yml, fileName, "Items." + items + ".result", "Please add a valid result!")) {
                                continue;
                            }

                            List<ItemStack> ingredients = new ArrayList<>();
                            // Every child key under ingredients is parsed in the section's key
                            // order, and the results are passed to the recipe together.
                            for (String ingredient : Objects.requireNonNull(yml.getConfigurationSection("Items." + items + ".ingredients")).getKeys(false))
                                ingredients.add(Parser.serializeItem(yml, fileName, "Items." + items + ".ingredients." + ingredient));

                            ItemStack result = Parser.serializeItem(yml, fileName, "Items." + items + ".result");

                            // Max uses is Integer.MAX_VALUE, so the trade is built to allow as
                            // many uses as an int can count.
                            MerchantRecipe merchantRecipe = new MerchantRecipe(result, Integer.MAX_VALUE);
                            merchantRecipe.setIngredients(ingredients);
                            npcMerchant.addMerchantRecipe(merchantRecipe);
                        }

                        merchantMap.add(npcMerchant);
                    });
        } catch (IOException e) {
            // An I/O failure while walking is rethrown unchecked, so it escapes the constructor
            // instead of yielding a partial list.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true when the path is absent, after logging the file, path and message; callers read
     * true as "skip this entry".
     */
    private boolean getOrError(YamlConfiguration yml, String fileName, String path, String error) {
        if (yml.get(path) == null) {
            ChatUtils.logFailLoad(fileName, path, error);
            return true;
        }

        return false;
    }

    /**
     * A method to load the NPC GUI
     *
     * @param player the player that opened
     * @param page   the page
     */
    public void loadNPCGUI(Player player, @SuppressWarnings("SameParameterValue") int page) {
        // Collects, in the registry's sorted order, the NPCs that NPCUtils reports as carrying a
        // shop trait; list indices drive the paging below.
        List<NPC> npcs = new ArrayList<>();
        for (NPC npc : CitizensAPI.getNPCRegistry().sorted())
            if (NPCUtils.getNpcShopTrait(npc) != null)
                npcs.add(npc);

        // With no shop NPCs no menu opens; holders of the "NPC" permission get the admin variant
        // of the not-found message.
        if (npcs.isEmpty()) {
            Message.sendMessage(player, infiniteShops.getPermissions().checkPermission(player, "NPC") ? Message.NO_NPCS_FOUND_ADMIN : Message.NO_NPCS_FOUND);
            return;
        }

        NPCClickManager settings = infiniteShops.getManager(NPCClickManager.class);
        YamlConfiguration yml = (YamlConfiguration) infiniteShops.getFileHandlers().getNPCFile().get();
        // The size value is converted to a string and handed to Eval.getInventorySize, and the
        // title is colour-formatted, both read from the NPC click manager's settings.
        inventory = Bukkit.createInventory(this, Eval.getInventorySize(settings.getNPCValue("size", Integer.class).toString()), ColorUtils.format(settings.getNPCValue("name", String.class).toString()));

        // The teleport wording in the lore needs both the NPC feature flag and the npc.teleport
        // setting to be true.
        boolean teleport = Features.NPC.getValue() && (boolean) infiniteShops.getSettings().getConfigValue("npc.teleport", Boolean.class);

        // Optional explicit list of slots for NPC heads; a null or empty list makes the slots get
        // computed from free space below.
        List<Integer> slots = (List<Integer>) settings.getNPCValueWithNullType("npcSlots", List.class);
        List<Integer> usedSlots = new ArrayList<>();

        // Each fillers entry is one decoration item placed at a single "slot" or at several
        // "slots"; the slots it fills are recorded so that NPC heads avoid them.
        if (yml.get("fillers") != null) {
            for (String key : Objects.requireNonNull(yml.getConfigurationSection("fillers")).getKeys(false)) {
                ItemStack item = Parser.serializeItem(yml, "npc_inventory.yml", "fillers." + key);

                if (yml.get("fillers." + key + ".slot") != null) {
                    // A slot value that is not stored as an integer falls back to slot 0, and only
                    // the upper bound is checked against the inventory size.
                    int slot = yml.get("fillers." + key + ".slot") instanceof Integer ? yml.getInt("fillers." + key + ".slot") : 0;

                    if (slot < inventory.getSize()) {
                        usedSlots.add(slot);
                        inventory.setItem(slot, item);
                    }
                    // When "slot" is present, "slots" is never read for that filler.
                    continue;
                }

                if (yml.get("fillers." + key + ".slots") != null) {
                    List<Integer> slot = new ArrayList<>();
                    // Each list entry is read as text and parsed, so entries that are not integers
                    // are dropped silently.
                    for (String s : yml.getStringList("fillers." + key + ".slots")) {
                        try {
                            slot.add(Integer.parseInt(s));
                        } catch (NumberFormatException ignored) {
                        }
                    }

                    for (int s : slot) {
                        if (s < inventory.getSize()) {
                            usedSlots.add(s);
                            inventory.setItem(s, item);
                        }
                    }
                }
            }
        }

        // Without configured slots, every slot that is empty and not used by a filler becomes a
        // head slot; for example, a 27-slot menu with fillers on 0–8 gives slots 9–26, 18 per
        // page. The close and page buttons are placed afterwards and may land on one of these
        // slots.
        if (slots == null || slots.isEmpty()) {
            slots = new ArrayList<>();

            for (int i = 0; i < inventory.getSize(); i++)
                if (inventory.getItem(i) == null && !usedSlots.contains(i))
                    slots.add(i);
        }

        // Page p shows NPC indices p*n up to (p+1)*n, capped at the list size; with 18 slots and
        // 20 NPCs, page 0 shows 0–17 and page 1 shows 18–19.
        int start = page * slots.size();
        int end = Math.min(start + slots.size(), npcs.size());

        for (int i = start; i < end; i++) {
            // Players and NPCs not currently spawned get their skin as the head texture, and other
            // entity types use EntityNPCType's head for that type.
            ItemStack item = new ItemBuilder(Material.PLAYER_HEAD)
                    .asHead(npcs.get(i).getEntity() == null || npcs.get(i).getEntity().getType() == EntityType.PLAYER ? NPCUtils.getSkin(npcs.get(i)) : EntityNPCType.getFromName(npcs.get(i).getEntity().getType()))
                    .withName("&c" + Objects.requireNonNull(getNpcShopTrait(npcs.get(i))).getShopType() + ": " + Objects.requireNonNull(getNpcShopTrait(npcs.get(i))).getShopId())
                    .withLore(infiniteShops.getPermissions().checkPermission(player, "NPC") ?
                            (teleport ? Message.MessageList.NPC_LIST_ACTION_ADMIN.getMessage() :
                                    Message.MessageList.NPC_LIST_ACTION_ADMIN_WITHOUT_TELEPORT.getMessage())
                            :
                            (teleport ? Message.MessageList.NPC_LIST_ACTION.getMessage() :
                                    Message.MessageList.NPC_LIST_ACTION_WITHOUT_TELEPORT.getMessage()))
                    .withAction("npc_controll_item")
                    .withNPCID(npcs.get(i).getId())
                    .toItem();

            inventory.setItem(slots.get(i - start), item);
        }

        // Records the 0-based page exactly as it was given.
        addPage(player, page);

        // Button slots default to 8, 6 and 4 when absent or not stored as integers; the lines
        // below also reset out-of-range values to the same defaults.
        int close = yml.get("close.slot") != null && yml.get("close.slot") instanceof Integer ? yml.getInt("close.slot") : 8;
        int next = yml.get("next_page.slot") != null && yml.get("next_page.slot") instanceof Integer ? yml.getInt("next_page.slot") : 6;
        int previous = yml.get("previous_page.slot") != null && yml.get("previous_page.slot") instanceof Integer ? yml.getInt("previous_page.slot") : 4;

        if (close >= inventory.getSize() || close < 0) close = 8;
        if (next >= inventory.getSize() || next < 0) next = 6;
        if (previous >= inventory.getSize() || previous < 0) previous = 4;

        inventory.setItem(close, new ItemBuilder(Parser.serializeItem(yml, "npc_inventory.yml", "close")).withAction("close_list").toItem());
        // Both clauses reduce to (page + 1) * slots < NPC count; for example, 18 slots and 20 NPCs
        // give 18 < 20 on page 0, so the button shows, and 36 < 20 on page 1, so it does not.
        // Otherwise whatever item already sits there is kept.
        inventory.setItem(next, (page == 0 && npcs.size() > slots.size()) || ((page + 1) * slots.size() < npcs.size()) ? new ItemBuilder(Parser.serializeItem(yml, "npc_inventory.yml", "next_page")).withAction("next_page_list").toItem() : inventory.getItem(next) == null ? null : inventory.getItem(next));
        // Previous appears on every page except 0, and otherwise the slot keeps its current item.
        inventory.setItem(previous, page != 0 ? new ItemBuilder(Parser.serializeItem(yml, "npc_inventory.yml", "previous_page")).withAction("previous_page_list").toItem() : inventory.getItem(previous) == null ? null : inventory.getItem(previous));

        player.openInventory(inventory);
    }

    /**
     * Applies each optional part only when it is non-null; lore lines that do not start with
     * ColorUtils.format("&") are prefixed with "&f", so plain lines get white text.
     */
    private ItemStack build(Material material, @Nullable String head, @Nullable String name, @Nullable List<String> lore, @Nullable String action) {
        ItemBuilder builder = new ItemBuilder(material);

        if (head != null)
            builder.asHead(head);

        if (name != null)
            builder.withName(name);

        if (lore != null) {
            List<String> newLore = new ArrayList<>();
            for (String s : lore) {
                if (!s.startsWith(ColorUtils.format("&"))) {
                    newLore.add("&f" + s);
                } else {
                    newLore.add(s);
                }
            }

            builder.withLore(newLore);
        }

        if (action != null)
            builder.withAction(action);

        return builder.toItem();
    }

    /**
     * Same lore handling as the Material variant, but it starts from an existing stack, has no
     * head texture, and passes lore through addLore rather than withLore.
     */
    private ItemStack build(ItemStack itemStack, @Nullable String name, @Nullable List<String> lore, @Nullable String action) {
        ItemBuilder builder = new ItemBuilder(itemStack);

        if (name != null)
            builder.withName(name);

        if (lore != null) {
            List<String> newLore = new ArrayList<>();
            for (String s : lore) {
                if (!s.startsWith(ColorUtils.format("&"))) {
                    newLore.add("&f" + s);
                } else {
                    newLore.add(s);
                }
            }

            builder.addLore(newLore);
        }

        if (action != null)
            builder.withAction(action);

        return builder.toItem();
    }

    /**
     * A method to load the NPC settings
     *
     * @param player the player that opened
     */
    @SuppressWarnings("ConstantConditions")
    public void loadNPCSettings(Player player) {
        // Nothing is built for a player who has gone offline.
        if (!player.isOnline()) return;

        // While the player's editor task is create_merchant_recipe, the shared inventory is
        // reopened unchanged instead of rebuilding settings; a null wrapper or action falls
        // through to the rebuild.
        if (infiniteShops.getShopEditor().hasTask(player)) {
            if (infiniteShops.getShopEditor().getActionWrapper(player) == null || infiniteShops.getShopEditor().getActionWrapper(player).action() == null) {
            } else if (infiniteShops.getShopEditor().getActionWrapper(player).action().equalsIgnoreCase("create_merchant_recipe")) {
                player.openInventory(inventory);
                return;
            }
        }

        // Clearing search and page means the entity-type and shop-id menus open fresh from here.
        search.remove(player.getUniqueId());
        page.remove(player.getUniqueId());

        inventory = shopEditor.getBaseInventory(this, "&a&lNPC Settings");
        // Uses the NPC chosen earlier through addNPCId; getNPCId yields 0 when nothing valid is
        // stored.
        NPC npc = CitizensAPI.getNPCRegistry().getById(getNPCId(player));
        NPCShopTrait npcShopTrait = getNpcShopTrait(npc);

        // Runs before the buttons are built so that the shop id they display already reflects any
        // reset.
        checkIfWork(npcShopTrait);

        ItemStack entityType = build(Material.PLAYER_HEAD, "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMzhlZWY2MzliOWMxNTFlZTgxMGFkZjQ4OGYyOWY3NGI5MDc3ZGNjOGM0ODE2ZTI3YTM0YTY0OTFmY2UwNDY3NyJ9fX0=", "&cChange EntityType",
                Arrays.asList("", npc.getEntity() != null ? "&fCurrent value: &c" + npc.getEntity().getType().toString().toLowerCase() : "&fCurrent value: &cNull", ""),
                "change_entity_type");

        ItemStack name = build(Material.NAME_TAG, null, "&cSet name", npc.getName().equalsIgnoreCase("") ? null : Arrays.asList("", "&fCurrent value: &c" + npc.getName(), ""), "set_name");

        // The lore is null when there is no trait, when the shop id is null, or when the hologram
        // manager has no hologram for the stored id, and is the hologram's lines otherwise. The
        // action is set_hologram when the trait has no hologram id, edit_hologram when it has one,
        // and an empty string without a trait.
        ItemStack hologram = build(Material.WRITABLE_BOOK, null, "&cSet hologram", npcShopTrait != null && npcShopTrait.getShopId() == null ? null :
                        npcShopTrait == null ? null : infiniteShops.getHologramManager().getHologram(npcShopTrait.getHologramId()) == null ? null :
                                infiniteShops.getHologramManager().getHologram(npcShopTrait.getHologramId()).getLines(),
                npcShopTrait != null && (npcShopTrait.getHologramId() == null || npcShopTrait.getHologramId().equalsIgnoreCase("")) ? "set_hologram" : (npcShopTrait == null ? "" : "edit_hologram"));

        // The current value is shown lower-cased only when the type is non-null and non-empty; the
        // shop id button below applies the same rule without changing case.
        ItemStack shopType = build(Material.PLAYER_HEAD, "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZWY2MmZiNTAwODhiNjVlOThmY2M5MWExODE2MjNlZjlhMGQ4MmM4OGZjMGUwZjdmNTdmZWVkZWEzNDg3MWFiNSJ9fX0=", "&cSet Shop Type", npcShopTrait != null && npcShopTrait.getShopType() != null && !npcShopTrait.getShopType().equalsIgnoreCase("") ? Arrays.asList("", "&fCurrent value: &c" + npcShopTrait.getShopType().toLowerCase(), "") : null, "set_shop_type");
        ItemStack shopId = build(Material.PLAYER_HEAD, "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvN2UzZGViNTdlYWEyZjRkNDAzYWQ1NzI4M2NlOGI0MTgwNWVlNWI2ZGU5MTJlZTJiNGVhNzM2YTlkMWY0NjVhNyJ9fX0=", "&cSet Shop Id", npcShopTrait != null && npcShopTrait.getShopId() != null && !npcShopTrait.getShopId().equalsIgnoreCase("") ? Arrays.asList("", "&fCurrent value: &c" + npcShopTrait.getShopId(), "") : null, "set_shop_id");

        // A spawned NPC reports its live entity position; otherwise the stored location is used,
        // and "Null" is shown when neither gives a world.
        Location loc = npc.getEntity() != null ? npc.getEntity().getLocation() : npc.getStoredLocation();
        ItemStack location = build(Material.COMPASS, null, "&cSet location", Arrays.asList("", loc != null && loc.getWorld() != null ? "&fCurrent value: &c" + loc.getWorld().getName() + " " + Eval.round(loc.getX()) + " " + Eval.round(loc.getY()) + " " + Eval.round(loc.getZ()) : "&fCurrent value: &cNull", ""), "set_npc_location");

        List<String> equipmentList = getEquipmentList(npc);
        // getEquipmentList always returns three framing lines, so a size above 3 means at least
        // one piece is worn; lore is shown only then and only when an "equipment" trait exists.
        ItemStack equipment = build(Material.DIAMOND_HELMET, null, "&cSet equipment", isEquipmentTrait(npc) ? (equipmentList.size() > 3 ? equipmentList : null) : null, "set_equipment");

        // The texture and the lore both follow NPCUtils.isLookClose, with one texture for each
        // state.
        ItemStack lookClose = build(Material.PLAYER_HEAD, NPCUtils.isLookClose(npc) ? "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZjEwNjI3N2FkNTQxYWE3NmQ5ZDRhMTllN2FhYzkyNjIxYTNmMDI1MWZmOTQyN2RmZGVhNTM5YjUxZGQ4ZDFlYSJ9fX0=" : "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYjhhMDY1NTg4YzdkYmYxMjk0NTk1YWJhNzc3OTFjM2FkNjVmMTliZjFjOWFkN2E1YzIzZGE0MGI4Mjg2MGI3In19fQ==", "&cSet look close", Arrays.asList("", "&fCurrent value: " + (NPCUtils.isLookClose(npc) ? "&atrue" : "&cfalse"), ""), "set_look_close");
        // An empty or null skin falls back to a fixed texture.
        ItemStack skin = build(Material.PLAYER_HEAD, NPCUtils.getSkin(npc) != null && !NPCUtils.getSkin(npc).equalsIgnoreCase("") ? NPCUtils.getSkin(npc) : "e3RleHR1cmVzOntTS0lOOnt1cmw6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNmEzMGI3NThlZWFmZmM2MmNhYmRkNmM0ZmU0NzJmN2NlYmUxODg4NTkwNzcxYzllYTZkMWIzODFjYzhiZGMifX19", "&cSet skin", null, "set_skin");

        // The texture follows NPCUtils.hasGravity directly, while the lore prints its negation.
        ItemStack gravity = build(Material.PLAYER_HEAD, NPCUtils.hasGravity(npc) ? "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMWIyNGQ1NzhkYWYxZTg2MjRiNjJjZDY0Nzg2NDUyMmEyNmJmY2RjMDJiYWMxMTAyZjljMWQ5ZDgyZDdiMjVkMiJ9fX0=" : "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYzFiZDBlN2YzMGU1ZmU0YWMwMGIxN2FiYjdmODA5ODViODNjNjdkYTQ2NjI1NDEyNmM4NTkwZTBiYTM4NzgzNyJ9fX0=", "&cSet gravity", Arrays.asList("", "&fCurrent value: " + (!NPCUtils.hasGravity(npc) ? "&atrue" : "&cfalse"), ""), "set_gravity");
        ItemStack settings = build(Material.PLAYER_HEAD, "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYzc5M2YxNGMyZGQ0ZmMxY2M0NzA3MjBhNjg2YzExOGE4OWVhYTBhMjU0MWJmY2RlYWUzNWY0NzA3ZDMwYzU5YyJ9fX0=", "&cSet more settings", null, "set_settings");

        ItemStack removeNPC = shopEditor.build("delete", "&cRemove NPC", "remove_npc", Arrays.asList("&fClick here to remove the NPC", "&f&o* This action doesn't require confirmation!"));

        // The layout is fixed: remove at 8, one row at 30–34, a second at 39–43 and more settings
        // at 50; a click handler that maps slots or actions depends on these positions.
        inventory.setItem(8, removeNPC);

        inventory.setItem(30, entityType);
        inventory.setItem(31, name);
        inventory.setItem(32, hologram);
        inventory.setItem(33, shopType);
        inventory.setItem(34, shopId);
        inventory.setItem(39, location);
        inventory.setItem(40, equipment);
        inventory.setItem(41, lookClose);
        inventory.setItem(42, skin);
        inventory.setItem(43, gravity);
        inventory.setItem(50, settings);

        player.openInventory(inventory);
    }

    /**
     * Returns the first trait that is both named npcshoptrait, ignoring case, and an NPCShopTrait
     * instance, and null otherwise.
     */
    private NPCShopTrait getNpcShopTrait(NPC npc) {
        for (Trait trait : npc.getTraits()) {
            if (trait.getName().equalsIgnoreCase("npcshoptrait") && trait instanceof NPCShopTrait) {
                return (NPCShopTrait) trait;
            }
        }

        return null;
    }

    /**
     * Clears a shop id that cannot resolve; it changes only the id and never the type.
     */
    private void checkIfWork(NPCShopTrait npcShopTrait) {
        if (npcShopTrait == null) return;

        String type = npcShopTrait.getShopType();
        String id = npcShopTrait.getShopId();

        // These flags are true only for an empty string, and null counts as not empty.
        boolean typeNull = type != null && type.equalsIgnoreCase("");
        boolean idNull = id != null && id.equalsIgnoreCase("");

        // Clears the id when exactly one of type and id is empty; for example, type "shop" with id
        // "" clears the id, and type "" with id "x" clears it too.
        if (!typeNull && idNull)
            npcShopTrait.setShopId(null);
        else if (typeNull && !idNull)
            npcShopTrait.setShopId(null);
        else if (!typeNull) {
            // For villager, the id must name a loaded merchant: type "villager" with id "foo" and
            // no merchant named foo has its id cleared.
            if (type != null && type.equalsIgnoreCase("villager")) {
                NPCMerchant merchant = getMerchant(id);
                if (merchant == null)
                    npcShopTrait.setShopId(null);
            } else if (type != null && type.equalsIgnoreCase("shop")) {
                // For shop, the id must name an existing shop category; any other non-empty type
                // is left alone.
                ShopCategory shopCategory = infiniteShops.getShopInventory().getShopCategory(id);
                if (shopCategory == null) {
                    npcShopTrait.setShopId(null);
                }
            }
        }
    }

    /**
     * Produces the lore block: a blank line, a header, one line per occupied slot with its
     * material, and a closing blank line.
     */
    private List<String> getEquipmentList(NPC npc) {
        List<String> equipments = new ArrayList<>();
        equipments.add("");
        equipments.add("&fCurrent value:");

        Equipment equipment = NPCUtils.getEquipment(npc);
        if (equipment.get(Equipment.EquipmentSlot.HELMET) != null)
            equipments.add(" &f- Head: &c" + equipment.get(Equipment.EquipmentSlot.HELMET).getType());
        // The body slot comes from NPCUtils.getBody rather than a fixed constant.
        if (equipment.get(NPCUtils.getBody()) != null)
            equipments.add(" &f- Body: &c" + equipment.get(NPCUtils.getBody()).getType());
        if (equipment.get(Equipment.EquipmentSlot.LEGGINGS) != null)
            equipments.add(" &f- Leggings: &c" + equipment.get(Equipment.EquipmentSlot.LEGGINGS).getType());
        if (equipment.get(Equipment.EquipmentSlot.BOOTS) != null)
            equipments.add(" &f- Boots: &c" + equipment.get(Equipment.EquipmentSlot.BOOTS).getType());
        if (equipment.get(Equipment.EquipmentSlot.HAND) != null)
            equipments.add(" &f- Hand: &c" + equipment.get(Equipment.EquipmentSlot.HAND).getType());
        if (equipment.get(Equipment.EquipmentSlot.OFF_HAND) != null)
            equipments.add(" &f- Off-hand: &c" + equipment.get(Equipment.EquipmentSlot.OFF_HAND).getType());

        equipments.add("");

        return equipments;
    }

    /**
     * A method to add a new npc id to a player
     *
     * @param player the player that opened
     * @param id     the id
     */
    public void addNPCId(Player player, int id) {
        // Replaces any NPC the player had selected before.
        npcIds.put(player.getUniqueId(), id);
    }

    /**
     * A method to detect if npc is an npc shop
     *
     * @param id the npc id
     * @return true if it's contained, false otherwise
     */
    @SuppressWarnings("ConstantConditions")
    public boolean isNPCShop(Integer id) {
        // Checks by trait name only, without the instanceof test used by getNpcShopTrait; the id
        // must belong to a registered NPC because the lookup result is used directly.
        NPC npc = CitizensAPI.getNPCRegistry().getById(id);
        boolean isPresent = false;

        for (Trait trait : npc.getTraits()) {
            if (trait.getName().equalsIgnoreCase("npcshoptrait")) {
                isPresent = true;
                break;
            }
        }

        return isPresent;
    }

    /**
     * A method to get the npc id of a player
     *
     * @param player the player that requested
     * @return the id
     */
    public int getNPCId(Player player) {
        // Returns 0 both when the player has no selection and when the selected NPC has since left
        // the registry, for example after deleteNpc.
        if (npcIds.get(player.getUniqueId()) == null) return 0;
        if (CitizensAPI.getNPCRegistry().getById(npcIds.get(player.getUniqueId())) == null) return 0;
        return npcIds.getOrDefault(player.getUniqueId(), 0);
    }

    /**
     * A method to remove a player from the map
     *
     * @param player the player to remove
     */
    public void removeNPCId(Player player) {
        npcIds.remove(player.getUniqueId());
    }

    /**
     * A method to detect if npc has equipment trait
     *
     * @param npc the npc
     * @return true if it's contained, false otherwise
     */
    @SuppressWarnings("ConstantConditions")
    public boolean isEquipmentTrait(NPC npc) {
        // Matches any trait whose name is "equipment", ignoring case.
        boolean isPresent = false;

        for (Trait trait : npc.getTraits()) {
            if (trait.getName().equalsIgnoreCase("equipment")) {
                isPresent = true;
                break;
            }
        }

        return isPresent;
    }

    /**
     * A method to get the inventory
     *
     * @return the inventory
     */
    @Override
    public @NotNull Inventory getInventory() {
        // The last menu built for any player; it is null until the first load method runs.
        return inventory;
    }

    /**
     * A method to detect if npc has been already opened
     *
     * @param id the id
     * @return true if it's contained, false otherwise
     */
    public boolean containsNPC(int id) {
        // True when any player currently has this NPC id selected.
        if (npcIds.isEmpty()) return false;

        boolean found = false;

        for (Map.Entry<UUID, Integer> values : npcIds.entrySet()) {
            if (found) continue;
            // The stored Integer is unboxed against the int id, so values are compared, not
            // references; once found, later entries are skipped.
            if (values.getValue() != id) continue;
            found = true;
        }

        return found;
    }

    /**
     * A method to add a new sender
     *
     * @param sender the sender
     * @param npcId  the npc id
     */
    public void addCommandSender(CommandSender sender, int npcId) {
        // One id per sender, and a later call replaces the earlier one.
        selectedNPCs.put(sender, npcId);
    }

    /**
     * A method to remove a new sender
     *
     * @param sender the sender to remove
     */
    public void removeCommandSender(CommandSender sender) {
        selectedNPCs.remove(sender);
    }

    /**
     * A method to detect if the id is from a sender
     *
     * @param id the npc id
     * @return true if it's contained, false otherwise
     */
    public boolean isFromSender(int id) {
        // True when any sender's selection equals this id.
        boolean found = false;

        for (Map.Entry<CommandSender, Integer> values : selectedNPCs.entrySet()) {
            if (found) continue;
            if (id != values.getValue()) continue;

            found = true;
        }

        return found;
    }

    /**
     * Every sender that selected this NPC receives one message whose %senders% value is the
     * List.toString of all their names, a bracketed, comma-separated list.
     */
    public void informSender(int id) {
        List<CommandSender> sender = new ArrayList<>();
        for (Map.Entry<CommandSender, Integer> values : selectedNPCs.entrySet()) {
            if (values.getValue() != id) continue;
            sender.add(values.getKey());
        }

        List<String> names = new ArrayList<>();
        sender.forEach(s -> names.add(s.getName()));

        for (CommandSender s : sender)
            Message.sendMessage(s, Message.TRIED_TO_ADD_TRAIT, "%senders%;" + names);
    }

    /**
     * A merchant map getter method
     *
     * @return the map
     */
    public List<NPCMerchant> getMerchants() {
        // Returns the live list, so changes by callers affect every later lookup.
        return merchantMap;
    }

    /**
     * A method to get the merchant
     *
     * @param name the merchant name
     * @return the merchant, null otherwise if not found
     */
    @Nullable
    public NPCMerchant getMerchant(String name) {
        // Returns the first merchant whose name matches ignoring case, or null when none does.
        if (merchantMap.isEmpty()) return null;

        for (NPCMerchant npcMerchant : merchantMap)
            if (npcMerchant.getName().equalsIgnoreCase(name))
                return npcMerchant;

        return null;
    }

    /**
     * A method to get the merchant if the player has one
     *
     * @param player the player
     * @return the merchant
     */
    public NPCMerchant getCreator(Player player) {
        // Without a stored merchant, each call makes a new unstored merchant with a random UUID as
        // its name, so changes to it are lost unless it is passed to addMerchant.
        return merchantCreator.getOrDefault(player.getUniqueId(), new NPCMerchant(UUID.randomUUID().toString()));
    }

    /**
     * A method to detect if a merchant with the given name exists
     *
     * @param name the name to search
     * @return true if it exists, false otherwise
     */
    public boolean containsMerchant(String name) {
        // Uses the same case-insensitive match as getMerchant, answering with a boolean.
        for (NPCMerchant npcMerchant : merchantMap)
            if (npcMerchant.getName().equalsIgnoreCase(name))
                return true;

        return false;
    }

    /**
     * A method to load the NPC type choose
     *
     * @param player the player that opened
     * @param page   the page
     */
    public void loadNPCType(Player player, int page) {
        inventory = shopEditor.getBaseInventory(this, "&a&lSet entity type");
        NPC npc = CitizensAPI.getNPCRegistry().getById(getNPCId(player));
        List<Material> source = buildSourceList(player);
        List<Integer> slots = shopEditor.slots();

        int start = page * slots.size();
        int end = Math.min(start + slots.size(), source.size());

        for (int idx = start; idx < end; idx++) {
            Material current = source.get(idx);
            String type = clean(current);
            int slot = slots.get(idx - start);

            // STICK gets the player-head button; any other entry is a spawn-egg material reduced
            // to its entity name.
            if (type.equals("STICK")) {
                inventory.setItem(slot, buildPlayerHead(npc));
            } else {
                // Marks the entry matching the NPC's live entity type; an NPC that is not spawned
                // marks nothing.
                boolean same = npc.getEntity() != null && npc.getEntity().getType().toString().equalsIgnoreCase(type);
                inventory.setItem(slot, buildMobHead(type, same));
            }
        }

        // Navigation uses the full filtered count, so the next button tracks the search result.
        setNavButtons(page, source.size());
        // Stores the 0-based page as given.
        addPage(player, page);
        player.openInventory(inventory);
    }

    /**
     * Without a search term, this returns all spawn eggs with STICK first.
     */
    private List<Material> buildSourceList(Player player) {
        List<Material> mobs = loadValidSpawnEggs();
        mobs.add(0, Material.STICK);
        String s = searchType(player);
        if (s.isEmpty()) return mobs;
        // Matching is a case-sensitive substring test against upper-case names, so "ZOM" matches
        // ZOMBIE but "zom" matches nothing.
        List<Material> filtered = mobs.stream().filter(m -> clean(m).contains(s)).collect(Collectors.toList());
        // STICK survives the filter only when the term is a substring of "STICK", and it is added
        // back when the term is a substring of "PLAYER"; the two words share no letter, so it
        // never appears twice.
        if ("PLAYER".contains(s)) filtered.add(0, Material.STICK);
        return filtered;
    }

    /**
     * For example, ZOMBIE_SPAWN_EGG becomes ZOMBIE, which is the type name used in labels and
     * actions.
     */
    private String clean(Material m) {
        return m.toString().replace("_SPAWN_EGG", "");
    }

    /**
     * The option is marked current, with lore and a hidden AQUA_AFFINITY glint, when the spawned
     * entity is a player; an empty or missing skin falls back to a fixed texture.
     */
    private ItemStack buildPlayerHead(NPC npc) {
        boolean same = npc.getEntity() != null && npc.getEntity().getType() == EntityType.PLAYER;
        String tex = NPCUtils.getSkin(npc);
        String skin = (tex == null || tex.isEmpty()) ? "e3RleHR1cmVzOntTS0lOOnt1cmw6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNmEzMGI3NThlZWFmZmM2MmNhYmRkNmM0ZmU0NzJmN2NlYmUxODg4NTkwNzcxYzllYTZkMWIzODFjYzhiZGMifX19" : tex;
        return new ItemBuilder(Material.PLAYER_HEAD)
                .asHead(skin)
                .withName("&cSet to player")
                .withLore(same ? Arrays.asList("", "&fCurrent value: &cthis", "") : null)
                .withAction("set-entity-type-PLAYER")
                .withEnchant(same ? EnchantParser.getEnchant("AQUA_AFFINITY") : null, 1)
                .withHiddenAttribute()
                .toItem();
    }

    /**
     * The action is "set-entity-type-" plus the upper-case name, and the label turns
     * ZOMBIE_VILLAGER into "zombie villager".
     */
    private ItemStack buildMobHead(String type, boolean same) {
        return new ItemBuilder(Material.PLAYER_HEAD)
                .asHead(EntityNPCType.getFromName(type))
                .withName("&cSet to " + type.toLowerCase().replace("_", " "))
                .withLore(same ? Arrays.asList("", "&fCurrent value: &cthis", "") : null)
                .withAction("set-entity-type-" + type)
                .withEnchant(same ? EnchantParser.getEnchant("AQUA_AFFINITY") : null, 1)
                .withHiddenAttribute()
                .toItem();
    }

    /**
     * Places back, search and page buttons; next shows when (page + 1) * slots < total, so 28
     * slots and 70 types give pages 0, 1 and 2.
     */
    private void setNavButtons(int page, int total) {
        int size = shopEditor.slots().size();

        Material oak;
        try {
            // Material.valueOf throws IllegalArgumentException for a name the running server
            // lacks, which triggers the fallback to SIGN.
            oak = Material.valueOf("OAK_SIGN");
        } catch (IllegalArgumentException e) {
            oak = Material.valueOf("SIGN");
        }

        // Back is a barrier here, while other sub-menus use a prismarine shard.
        inventory.setItem(8, build(Material.BARRIER, null, "&cBack to NPC Settings", null, "back"));
        inventory.setItem(7, build(oak, null, "&cSearch Entity type", null, "search_type"));
        // A null item clears the slot when no further page exists.
        inventory.setItem(6, (page + 1) * size < total ? shopEditor.build("next_page", "&cNext page", "next_type") : null);
        inventory.setItem(4, page > 0 ? shopEditor.build("previous_page", "&cPrevious page", "previous_type") : null);
    }

    private String searchType(Player player) {
        // Returns an empty string when the player has no search, which buildSourceList treats as
        // no filter.
        return search.getOrDefault(player.getUniqueId(), "");
    }

    /**
     * Stored exactly as given; it is not upper-cased, although the matching in buildSourceList is
     * case-sensitive.
     */
    public void addSearch(Player player, String search) {
        this.search.put(player.getUniqueId(), search);
    }

    /**
     * Air and liquid names return false; any other name is tested against the public fields of
     * Material, ignoring case.
     */
    private boolean existsMaterial(String material) {
        switch (material) {
            case "AIR":
            case "CAVE_AIR":
            case "VOID_AIR":
            case "LAVA":
            case "WATER":
                return false;
            default:
                Class<?> objClass = Material.class;
                // Enum constants are public static fields, so any name taken from
                // Material.values() finds a match here.
                for (Field field : objClass.getFields()) {
                    if (field.getName().equalsIgnoreCase(material)) return true;
                }
                return false;
        }
    }

    /**
     * A method to load valid spawn eggs
     *
     * @return the spawn eggs
     */
    public List<Material> loadValidSpawnEggs() {
        // Returns a new mutable list on each call, which lets buildSourceList insert STICK at the
        // front.
        List<Material> materials = new ArrayList<>();

        Arrays.stream(Material.values()).forEach(m -> {
            // Keeps any material whose name contains SPAWN_EGG.
            if (!m.toString().contains("SPAWN_EGG")) return;

            if (existsMaterial(m.toString())) {
                materials.add(m);
            }
        });

        return materials;
    }

    /**
     * A method to load all entity types
     *
     * @param args handle typing and auto-complete
     * @return all entity types
     */
    public List<String> entityTypes(String args) {
        // Builds tab-complete suggestions: PLAYER is always included, and egg-derived names are
        // included when the full material name starts with args, case-sensitive.
        List<String> list = new ArrayList<>();

        List<Material> materials = loadValidSpawnEggs();

        list.add("PLAYER");

        for (Material m : materials) {
            // The prefix is tested before _SPAWN_EGG is removed, so for example "ZOM" matches both
            // ZOMBIE_SPAWN_EGG and ZOMBIE_VILLAGER_SPAWN_EGG.
            if (m.toString().startsWith(args))
                list.add(m.toString().replace("_SPAWN_EGG", ""));
        }

        // Sorted alphabetically, so PLAYER takes its alphabetical place rather than staying first.
        return list.stream().sorted(Comparator.naturalOrder()).collect(Collectors.toList());
    }

    /**
     * A method to load the shop type inventory
     *
     * @param player the player that opened
     */
    public void loadNPCShopType(Player player) {
        // Offers two shop types, shop at slot 30 and villager (merchant) at 33, marking the one
        // currently stored.
        inventory = shopEditor.getBaseInventory(this, "&a&lSet shop type");

        NPC npc = CitizensAPI.getNPCRegistry().getById(getNPCId(player));
        // The NPC must carry a shop trait, because the trait is dereferenced below without a null
        // check.
        NPCShopTrait npcShopTrait = NPCUtils.getNpcShopTrait(npc);

        ItemStack shop = build(Material.PLAYER_HEAD, "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYjU0YTA5YzhlMzZjYzA5M2UzNzUzMjg3YTVjYWM0YjM3ZTU2NTRjYTUxOGM2NTgyYWI5OWNhYTk1MTM0NTk1ZSJ9fX0=", "&cSet to open shop inventory", npcShopTrait.getShopType() != null && npcShopTrait.getShopType().equalsIgnoreCase("shop") ? Arrays.asList("", "&fCurrent value: &cthis", "") : null, "set_shop_open_inventory");
        ItemStack merchant = build(Material.PLAYER_HEAD, "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZTA0NTY4NzM3YmMzODkwYjg2MjRkOTdiMWQyNzM2NDE5NjMzYjkxMTZmYzljNTI3MzM1NWEzMGE3Nzk3ODc1ZiJ9fX0=", "&cSet to open merchant shop", npcShopTrait.getShopType() != null && npcShopTrait.getShopType().equalsIgnoreCase("villager") ? Arrays.asList("", "&fCurrent value: &cthis", "") : null, "set_shop_merchant");

        inventory.setItem(30, shop);
        inventory.setItem(33, merchant);

        player.openInventory(inventory);
    }

    /**
     * A method to choose the shop id
     *
     * @param player   the player that opened
     * @param shopType the shop type
     * @param page     the page
     */
    @SuppressWarnings("ConstantConditions")
    public void loadSetShopId(Player player, String shopType, int page) {
        // Lists shop categories or merchants, depending on shopType, as paged buttons; a type
        // other than "shop" is treated as the merchant list.
        NPC npc = CitizensAPI.getNPCRegistry().getById(getNPCId(player));
        NPCShopTrait npcShopTrait = NPCUtils.getNpcShopTrait(npc);

        List<Integer> slots = shopEditor.slots();
        List<ItemStack> inventoryItems = new ArrayList<>();

        inventory = shopEditor.getBaseInventory(this, shopType.equalsIgnoreCase("shop") ? "&a&lSelect shop category" : "&a&lSelect merchant shop");

        if (shopType.equalsIgnoreCase("shop")) {
            List<ShopCategory> shopCategories = new ArrayList<>(infiniteShops.getShopInventory().getShopCategories());
            // Categories are sorted by id using Eval.naturalCompare, and merchants are sorted the
            // same way by name further down.
            shopCategories.sort(Comparator.comparing(ShopCategory::getId, Eval::naturalCompare));

            for (ShopCategory shopCategory : shopCategories) {
                inventoryItems.add(new ItemBuilder(shopCategory.getDisplayItem())
                        .withName("&cSet to open " + shopCategory.getId())
                        .withAction("set_open_menu_" + shopCategory.getId())
                        .addLore(npcShopTrait.getShopId() != null && npcShopTrait.getShopId().equalsIgnoreCase(shopCategory.getId()) ? Arrays.asList("", "&fCurrent value: &cthis", "") : null)
                        .toItem());
            }

            // An empty list still gets one placeholder item so that the page is not blank.
            if (shopCategories.isEmpty()) {
                inventoryItems.add(build(Material.PLAYER_HEAD, "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvM2VkMWFiYTczZjYzOWY0YmM0MmJkNDgxOTZjNzE1MTk3YmUyNzEyYzNiOTYyYzk3ZWJmOWU5ZWQ4ZWZhMDI1In19fQ==", "&cNo items to display", Arrays.asList("", "&fPlease use /ishop editor to create", "&fa new shop category", ""), null));
            }
        } else {
            List<String> merchants = Arrays.asList("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMzRjY2I1Mjc1MGU5N2U4MzBhZWJmYThhMjFkNWRhMGQzNjRkMGZkYWQ5ZmIwY2MyMjBmZTJjYTg0MTE4NDJjMyJ9fX0=",
                    "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZjI3ODQzMDdiODkyZjUyYjkyZjc0ZmE5ZGI0OTg0YzRmMGYwMmViODFjNjc1MmU1ZWJhNjlhZDY3ODU4NDI3ZSJ9fX0=",
                    "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZjFiZjZhODM4NjYxZTE1ZGY2NjE5OTA5NDE2NWI3NTM4MzJjNzIzNDcxZDJiMjA0ZDRkNTA3NGFhNjA4Yzc4NCJ9fX0=",
                    "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZWY2MmZiNTAwODhiNjVlOThmY2M5MWExODE2MjNlZjlhMGQ4MmM4OGZjMGUwZjdmNTdmZWVkZWEzNDg3MWFiNSJ9fX0=",
                    "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvN2UzZGViNTdlYWEyZjRkNDAzYWQ1NzI4M2NlOGI0MTgwNWVlNWI2ZGU5MTJlZTJiNGVhNzM2YTlkMWY0NjVhNyJ9fX0=",
                    "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvOTFiZTRiNWI1OTJmZWUyMWE2NWUwZjkwMzAzOGM1MzMzYmUzODgyMzRhNDM3MzFkNGFkZmU1ZDU3ZDM2NDRlNSJ9fX0=",
                    "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZGY0ZmNkOTU5OGExZmQzOWMyOGY1MDgwOWU0Y2U4YTEzMjJhZDQ4YTlhYmQ4YzIzZjIxMTg4Y2UwYTgyODhlNCJ9fX0=",
                    "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvM2MxZGViODk0OWYzZmM0ZWNlMjE1NDYxMjU1Yjg2YzY1MDU3ZTRmZTU4NDA1ZTQyZjA4M2E3YzdjNDU2OTdkYyJ9fX0=");
            int lastUsed = 0;

            List<NPCMerchant> merchant = new ArrayList<>(merchantMap);
            merchant.sort(Comparator.comparing(NPCMerchant::getName, Eval::naturalCompare));

            for (NPCMerchant npcMerchant : merchant) {
                // Merchant heads cycle through the textures in order, so merchant i uses texture i
                // % 8; with 10 merchants, the ninth and tenth reuse the first two.
                if (lastUsed >= merchants.size()) lastUsed = 0;
                inventoryItems.add(build(Material.PLAYER_HEAD, merchants.get(lastUsed), "&cSet to open merchant " + npcMerchant.getName(), npcShopTrait.getShopId() != null && npcShopTrait.getShopId().equalsIgnoreCase(npcMerchant.getName()) ? Arrays.asList("", "&fCurrent value: &cthis", "") : null, "set_merchant_menu_" + npcMerchant.getName()));
                lastUsed++;
            }

            if (merchant.isEmpty()) {
                inventoryItems.add(build(Material.PLAYER_HEAD, "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvM2VkMWFiYTczZjYzOWY0YmM0MmJkNDgxOTZjNzE1MTk3YmUyNzEyYzNiOTYyYzk3ZWJmOWU5ZWQ4ZWZhMDI1In19fQ==", "&cNo items to display", Arrays.asList("", "&fPlease use /ishop editor to create", "&fa new shop category", ""), null));
            }
        }

        // The page argument is 0-based.
        int start = page * slots.size();
        int end = Math.min(start + slots.size(), inventoryItems.size());
        // This counts one page more than a full division gives: 27 items in 28 slots give 1 page,
        // and exactly 28 give 2, the second empty.
        int maxPages = (int) (Math.floor((double) inventoryItems.size() / slots.size()) + 1.0);

        for (int i = start; i < end; i++)
            inventory.setItem(slots.get(i - start), inventoryItems.get(i));

        // The stored page is 1-based from here on, unlike loadNPCGUI and loadNPCType.
        page++;
        this.page.put(player.getUniqueId(), page);

        inventory.setItem(8, build(Material.PRISMARINE_SHARD, null, "&cBack to NPC Settings", null, "back"));
        // With 30 items and 28 slots, maxPages is 2: page 0 becomes 1 and shows next, and page 1
        // becomes 2 and shows previous only.
        inventory.setItem(6, maxPages > page ? shopEditor.build("next_page", "&cNext page", shopType.equalsIgnoreCase("shop") ? "next_shop_id" : "next_merchant_id") : null);
        inventory.setItem(4, page <= maxPages && page > 1 ? shopEditor.build("previous_page", "&cPrevious page", shopType.equalsIgnoreCase("shop") ? "previous_shop_id" : "previous_merchant_id") : null);
        // The create-merchant button exists only in the merchant list.
        inventory.setItem(7, shopType.equalsIgnoreCase("shop") ? null : build(Material.PLAYER_HEAD, "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZGQ4YjcxNzNkODQxZjI1NjNlYzEwODg4OGIwZjc5NzkxN2VmYzE4YmUyNzg2MWYwYTY3NjFhYTNlZDkxY2UifX19", "&cCreate merchant shop", null, "create_merchant_shop"));

        player.openInventory(inventory);
    }

    /**
     * A method to get the page for the player
     *
     * @param player the player
     * @return the current page
     */
    @Nullable
    public Integer getPage(Player player) {
        // Null when the player has no stored page.
        return page.getOrDefault(player.getUniqueId(), null);
    }

    /**
     * A method to load the merchant creator
     *
     * @param player the player that opened
     * @param page   the page
     */
    public void loadMerchantCreator(Player player, int page) {
        // With no merchants loaded at all, or with a creator that has no recipes, this opens the
        // recipe creator directly, registers the create_merchant_recipe task and clears any recipe
        // index to edit.
        if (merchantMap.isEmpty() || (getCreator(player) != null && getCreator(player).getMerchantRecipe().isEmpty())) {
            loadMerchantRecipeCreator(player, false);
            infiniteShops.getShopEditor().addTask(player, "create_merchant_recipe", -1);
            removeMerchantRecipeId(player);
            return;
        }

        inventory = shopEditor.getBaseInventory(this, "&a&lCreate merchant");
        List<Integer> slots = shopEditor.slots();

        NPCMerchant npcMerchant = getCreator(player);
        // The page is 1-based here: page 1 starts at recipe 0.
        int start = (page - 1) * slots.size();
        int end = Math.min(start + slots.size(), npcMerchant.getMerchantRecipe().size());

        // Each recipe is shown by its result, named by its display name or its lower-cased
        // material name; the action index is the absolute list index, so it stays valid across
        // pages.
        for (int i = start; i < end; i++) {
            inventory.setItem(slots.get(i - start), build(npcMerchant.getMerchantRecipe().get(i).getResult(),
                    npcMerchant.getMerchantRecipe().get(i).getResult().hasItemMeta() && npcMerchant.getMerchantRecipe().get(i).getResult().getItemMeta() != null && npcMerchant.getMerchantRecipe().get(i).getResult().getItemMeta().hasDisplayName() ? npcMerchant.getMerchantRecipe().get(i).getResult().getItemMeta().getDisplayName() : "&f" + npcMerchant.getMerchantRecipe().get(i).getResult().getType().toString().toLowerCase().replaceAll("_", " "),
                    Arrays.asList("", "&aRight click to edit", "&cLeft click to delete", ""),
                    "edit_merchant_" + i));
        }

        // Stores the 1-based page.
        addPage(player, page);

        // The layout is fixed: delete at 8, save at 7, new recipe at 18, display name at 27 and
        // permission at 36.
        inventory.setItem(8, shopEditor.build("delete", "&cDelete merchant", "delete_merchant"));
        inventory.setItem(7, shopEditor.build("save", "&cSave merchant", "save_merchant"));
        inventory.setItem(18, shopEditor.build("create", "&cCreate merchant recipe", "create_merchant_recipe"));

        inventory.setItem(27, build(Material.NAME_TAG, null, "&cSet display name", Arrays.asList("", "&fCurrent value: &c" + npcMerchant.getDisplayName(), ""), "merchant_set_display"));
        inventory.setItem(36, build(Material.BARRIER, null, "&cSet permission", npcMerchant.getPermission() != null ? Arrays.asList("", "&fCurrent value: &c" + npcMerchant.getPermission(), "") : null, "merchant_set_permission"));

        // Next shows when recipes remain past this page, and previous shows on every page but 1.
        inventory.setItem(6, npcMerchant.getMerchantRecipe().size() > end ? shopEditor.build("next_page", "&aNext page", "create_merchant_recipe_next_page") : null);
        inventory.setItem(4, page != 1 ? shopEditor.build("previous_page", "&aPrevious page", "create_merchant_recipe_previous_page") : null);

        player.openInventory(inventory);
    }

    /**
     * A method to load the merchant recipe creator
     *
     * @param player the player that opened
     * @param edit   if it's only creation or editing
     */
    public void loadMerchantRecipeCreator(Player player, boolean edit) {
        // A fixed 27-slot layout in which only slots 11 and 13 (ingredients) and 15 (result) stay
        // open between the plus and equals heads.
        inventory = Bukkit.createInventory(this, 27, ColorUtils.format("&aCreate Merchant Recipe"));

        ItemStack blackGlass = new ItemBuilder(Material.BLACK_STAINED_GLASS_PANE).withName(" ").toItem();
        ItemStack greenGlass = new ItemBuilder(Material.GREEN_STAINED_GLASS_PANE).withName(" ").toItem();
        ItemStack plus = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvOWEyZDg5MWM2YWU5ZjZiYWEwNDBkNzM2YWI4NGQ0ODM0NGJiNmI3MGQ3ZjFhMjgwZGQxMmNiYWM0ZDc3NyJ9fX0=").withName(" ").toItem();
        ItemStack equal = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNDlmMTgxYjQxM2RhYTI2NDI0ZmRlMDYzZmYzMmNkOTcxNWM5NTI1NmIwZjI1MDM3YzJmMGVkZTFkNWU1M2I1In19fQ==").withName(" ").toItem();

        // These two arrays plus slots 12 and 14 cover every slot except 11, 13 and 15.
        int[] black = {0, 1, 2, 4, 6, 10, 16, 20, 21, 23, 24, 25, 26};
        int[] green = {3, 5, 7, 8, 9, 17, 18, 19, 22};

        inventory.setItem(12, plus);
        inventory.setItem(14, equal);

        Arrays.stream(black).forEach(i -> inventory.setItem(i, blackGlass));
        Arrays.stream(green).forEach(i -> inventory.setItem(i, greenGlass));

        if (edit) {
            Integer recipeId = getMerchantId(player);

            List<MerchantRecipe> recipes = getCreator(player).getMerchantRecipe();

            // A missing or out-of-range index returns here, so the menu is built but never opened
            // and no task is added.
            if (recipeId == null || recipeId < 0 || recipeId >= recipes.size())
                return;

            MerchantRecipe merchantRecipe = recipes.get(recipeId);

            // A recipe with no ingredients also returns without opening the menu.
            if (merchantRecipe.getIngredients().isEmpty()) return;

            int amountSet = 0;
            // Only the first two ingredients are placed, at 11 + 2*0 = 11 and 11 + 2*1 = 13; any
            // others are ignored.
            for (int i = 0; i < merchantRecipe.getIngredients().size(); i++) {
                if (amountSet < 2) {
                    inventory.setItem(11 + (2 * amountSet), merchantRecipe.getIngredients().get(i));
                    amountSet++;
                }
            }

            inventory.setItem(15, merchantRecipe.getResult());
        }

        player.openInventory(inventory);

        // Create mode adds no task here because loadMerchantCreator adds it itself; the task makes
        // loadNPCSettings reopen this inventory instead of rebuilding.
        if (edit)
            infiniteShops.getShopEditor().addTask(player, "create_merchant_recipe", -1);
    }

    /**
     * A method to load the location selector GUI
     *
     * @param player the player that opened
     */
    public void loadLocationSelector(Player player) {
        // The center toggle mirrors isCenter; the compass carries the get_item action for the move
        // step.
        inventory = shopEditor.getBaseInventory(this, "&a&lSet location");

        inventory.setItem(30, shopEditor.build(isCenter(player) ? "off" : "on", "&aSet center", "set_centered", Arrays.asList("", "&fCurrent value: " + (isCenter(player) ? "&atrue" : "&cfalse"), "")));
        inventory.setItem(33, build(Material.COMPASS, null, null, Arrays.asList("", "&fDrop any item to move the NPC", ""), "get_item"));

        inventory.setItem(8, build(Material.PRISMARINE_SHARD, null, "&cBack to NPC settings", null, "back"));

        player.openInventory(inventory);
    }

    /**
     * A method to load the set equipment if the npc has
     * the EquipmentTrait
     *
     * @param player the player that opened
     */
    public void loadSetEquipment(Player player) {
        // Glass panes frame the editor, and an arrow label sits next to each slot that shows the
        // NPC's current piece.
        inventory = shopEditor.getBaseInventory(this, "&a&lSet equipment");

        int[] yellowSlots = {47, 48, 51, 52, 53};
        int[] blueSlots = {38, 39, 40, 43, 44};
        int[] whiteSlots = {20, 21, 25, 26, 29, 35};

        Arrays.stream(yellowSlots).forEach(s -> inventory.setItem(s, build(Material.YELLOW_STAINED_GLASS_PANE, null, " ", null, null)));
        Arrays.stream(blueSlots).forEach(s -> inventory.setItem(s, build(Material.LIGHT_BLUE_STAINED_GLASS_PANE, null, " ", null, null)));
        Arrays.stream(whiteSlots).forEach(s -> inventory.setItem(s, build(Material.WHITE_STAINED_GLASS_PANE, null, " ", null, null)));

        inventory.setItem(22, shopEditor.build("arrow_down_right", "&cChestplate", null));
        inventory.setItem(24, shopEditor.build("arrow_right", "&cHelmet", null));
        inventory.setItem(30, shopEditor.build("arrow_left", "&cMain hand", null));
        inventory.setItem(34, shopEditor.build("arrow_right", "&cOff hand", null));
        inventory.setItem(42, shopEditor.build("arrow_right", "&cLeggings", null));
        inventory.setItem(49, shopEditor.build("arrow_left", "&cBoots", null));

        // Helmet sits at 23, chestplate at 32, main hand at 31, off hand at 33, leggings at 41 and
        // boots at 50; an empty piece leaves its slot empty.
        Equipment equipmentTrait = NPCUtils.getEquipment(CitizensAPI.getNPCRegistry().getById(getNPCId(player)));
        inventory.setItem(23, equipmentTrait.get(Equipment.EquipmentSlot.HELMET));
        inventory.setItem(32, equipmentTrait.get(Equipment.EquipmentSlot.CHESTPLATE));
        inventory.setItem(31, equipmentTrait.get(Equipment.EquipmentSlot.HAND));
        inventory.setItem(33, equipmentTrait.get(Equipment.EquipmentSlot.OFF_HAND));
        inventory.setItem(41, equipmentTrait.get(Equipment.EquipmentSlot.LEGGINGS));
        inventory.setItem(50, equipmentTrait.get(Equipment.EquipmentSlot.BOOTS));

        inventory.setItem(8, build(Material.PRISMARINE_SHARD, null, "&cBack to NPC settings", null, "back"));

        player.openInventory(inventory);
    }

    /**
     * Load the more-settings for the npc
     *
     * @param player the player opened
     */
    public void loadMoreSettings(Player player) {
        inventory = shopEditor.getBaseInventory(this, "&a&lMore settings...");

        NPC npc = CitizensAPI.getNPCRegistry().getById(getNPCId(player));
        NPCShopTrait shopTrait = NPCUtils.getNpcShopTrait(npc);

        // Newer Citizens builds expose the typed NPC.Metadata keys, and older ones use plain
        // string keys; both lists are five long and fill slots 30–34 in order.
        if (NPCUtils.hasMetadata()) {
            List<NPC.Metadata> metadata = Arrays.asList(NPC.Metadata.SILENT, NPC.Metadata.COLLIDABLE, NPC.Metadata.GLOWING, NPC.Metadata.LEASH_PROTECTED, NPC.Metadata.USE_MINECRAFT_AI);

            for (int i = 0; i < metadata.size(); i++) {
                // A flag counts as on only when its stored value's text equals "true", ignoring
                // case; a missing key counts as off.
                boolean hasMetadata = npc.data().has(metadata.get(i)) && npc.data().get(metadata.get(i)) != null && npc.data().get(metadata.get(i)).toString().equalsIgnoreCase("true");
                inventory.setItem(30 + i, shopEditor.build(!hasMetadata ? "off" : "on", !hasMetadata ? "&aEnable" : "&cDisable", "toggle-metadata-" + metadata.get(i)));
            }
        } else {
            List<String> metadata = Arrays.asList("silent-sounds", "collidable", "glowing", "protected-leash", "protected-target");

            for (int i = 0; i < metadata.size(); i++) {
                boolean hasMetadata = npc.data().has(metadata.get(i)) && npc.data().get(metadata.get(i)) != null && npc.data().get(metadata.get(i)).toString().equalsIgnoreCase("true");
                inventory.setItem(30 + i, shopEditor.build(!hasMetadata ? "off" : "on", !hasMetadata ? "&aEnable" : "&cDisable", "toggle-metadata-" + metadata.get(i)));
            }
        }

        // The sneaking toggle appears only when NPC has a setSneaking(boolean) method; it reads
        // the shop trait, so the NPC must carry one.
        if (NPCUtils.hasMethod(NPC.class, "setSneaking", boolean.class))
            inventory.setItem(41, shopEditor.build(!shopTrait.isSneaking() ? "off" : "on", (!shopTrait.isSneaking() ? "&aEnable " : "&cDisable ") + "sneaking", "toggle_sneaking"));

        inventory.setItem(8, build(Material.PRISMARINE_SHARD, null, "&cBack to NPC Settings", null, "back"));

        player.openInventory(inventory);
    }

    /**
     * true adds the player to the set and false removes them; a repeated call changes nothing.
     */
    public void setCenter(Player player, boolean centered) {
        if (centered)
            center.add(player.getUniqueId());
        else
            center.remove(player.getUniqueId());
    }

    public void loadNPCHologramEdit(Player player) {
        inventory = shopEditor.getBaseInventory(this, "&a&lEdit hologram");

        NPC npc = CitizensAPI.getNPCRegistry().getById(getNPCId(player));
        NPCShopTrait npcShopTrait = getNpcShopTrait(npc);

        // Uses the same lore rules as the settings menu's hologram button, but the action is
        // always set_hologram.
        inventory.setItem(23, build(Material.WRITABLE_BOOK, null, "&cSet hologram", npcShopTrait != null && npcShopTrait.getShopId() == null ? null :
                        npcShopTrait == null ? null : infiniteShops.getHologramManager().getHologram(npcShopTrait.getHologramId()) == null ? null :
                                infiniteShops.getHologramManager().getHologram(npcShopTrait.getHologramId()).getLines(),
                "set_hologram"));
        inventory.setItem(8, build(Material.PRISMARINE_SHARD, null, "&cBack to NPC settings", null, "back"));

        List<Double> doubles = Arrays.asList(0.1, 0.5, 1d);

        // Three rows at 30, 39 and 48 move down and at 34, 43 and 52 move up, by 0.1, 0.5 and 1.0;
        // the step is part of the action, for example "move_hologram_+1.0".
        for (int i = 0; i < 3; i++) {
            inventory.setItem(30 + (i * 9), shopEditor.build("on", "&cMove downwards -" + doubles.get(i), "move_hologram_-" + doubles.get(i), Arrays.asList("", "&fMove hologram with &c-" + doubles.get(i))));
            inventory.setItem(34 + (i * 9), shopEditor.build("off", "&aMove upwards +" + doubles.get(i), "move_hologram_+" + doubles.get(i), Arrays.asList("", "&fMove hologram with &a+" + doubles.get(i))));
        }

        player.openInventory(inventory);
    }

    public boolean isCenter(Player player) {
        return center.contains(player.getUniqueId());
    }

    public void addMerchant(Player player, NPCMerchant npcMerchant) {
        // Replaces any merchant the player was already building.
        merchantCreator.put(player.getUniqueId(), npcMerchant);
    }

    public void addPage(Player player, int page) {
        // Stored as given, with no check, so callers decide whether it is 0-based or 1-based.
        this.page.put(player.getUniqueId(), page);
    }

    public void addMerchantId(Player player, int merchantId) {
        // This index is what loadMerchantRecipeCreator uses in edit mode to pick the recipe.
        merchantRecipeId.put(player.getUniqueId(), merchantId);
    }

    @Nullable
    public Integer getMerchantId(Player player) {
        return merchantRecipeId.getOrDefault(player.getUniqueId(), null);
    }

    public void removeMerchantRecipeId(Player player) {
        merchantRecipeId.remove(player.getUniqueId());
    }

    public void removeCreator(Player player) {
        merchantCreator.remove(player.getUniqueId());
    }

    /**
     * Appends a whole merchant to the shared list without a duplicate-name check and without
     * writing anything to disk.
     */
    public void addMerchantRecipe(NPCMerchant npcMerchant) {
        merchantMap.add(npcMerchant);
    }

    /**
     * An unknown id does nothing; otherwise any non-empty hologram linked through the NPC's shop
     * trait is deleted, and then the NPC is destroyed.
     */
    @SuppressWarnings("ConstantConditions")
    public void deleteNpc(int id) {
        NPC npc = CitizensAPI.getNPCRegistry().getById(id);
        if (npc == null) return;

        // The hologram is looked up through the trait while the NPC still exists, and only when a
        // hologram manager is present.
        if (infiniteShops.getHologramManager() != null) {
            NPCShopTrait npcTrait = NPCUtils.getNpcShopTrait(npc);
            if (npcTrait == null) {
            } else if (npcTrait.getHologramId() != null && !npcTrait.getHologramId().equalsIgnoreCase("")) {
                infiniteShops.getHologramManager().deleteHologram(infiniteShops.getHologramManager().getHologram(npcTrait.getHologramId()));
            }
        }

        npc.destroy();
    }
}
