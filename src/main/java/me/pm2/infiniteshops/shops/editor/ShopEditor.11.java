package me.pm2.infiniteshops.shops.editor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.shops.enums.ButtonAction;
import me.pm2.infiniteshops.shops.enums.ItemType;
import me.pm2.infiniteshops.shops.gui.PlayerShopItemFrame;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.storage.ShopCategoriesStorage;
import me.pm2.infiniteshops.utils.builder.Parser;
import me.pm2.infiniteshops.utils.managers.NBTUtils;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class ShopEditor implements InventoryHolder {

    private Inventory inv;
    private final InfiniteShops infiniteShops;
    private final Map<UUID, Integer> materialPage;

    /**
     * Runs at most one search per non-null criterion, in the order item type, eco type, material,
     * id. Results from every criterion that runs add to the same list, and criteria keeps the
     * label of the last one. In player_selector mode the search covers the player's shop and skips
     * items the player lacks permission for, narrowed to one category if the player has one
     * selected. The editor mode searches the main shop and does no permission check.
     */
    public void loadSearch(Player player, @Nullable ItemType itemType, @Nullable EcoType ecoType, @Nullable String material, @Nullable String id, int page, String type) {
        String criteria = "";
        List<ShopCategory.ShopItemWrapper> items = new ArrayList<>();
        // itemType search
        if (itemType != null) {
            criteria = "ItemType";
            if (type.equalsIgnoreCase("player_selector")) { // search the player's shop
                @Nullable String category;
                // With no category stored for the player, every category of their shop is
                // searched. With one stored, only the category whose id matches, ignoring case, is
                // searched.
                if ((category = ShopCategoriesStorage.shopCategory.get(player.getUniqueId())) == null) {
                    infiniteShops.getShopCategoriesStorage().getShopInventory(player).getShopCategories().forEach(c -> {
                        if (c.getItems().isEmpty()) return;
                        c.getItems().forEach(i1 -> {
                            if (i1.getItemType() == null) return;
                            if (i1.getItemType().equals(itemType)) {
                                if (!i1.hasPermission(player)) return;
                                // The category id is written onto the shared item wrapper itself,
                                // so it stays set after the search and is later used to build the
                                // action and NBT tags.
                                i1.setShopCategoryId(c.getId());
                                items.add(i1);
                            }
                        });
                    });
                } else {
                    infiniteShops.getShopCategoriesStorage().getShopInventory(player).getShopCategories().forEach(c -> {
                        if (!c.getId().equalsIgnoreCase(category)) return;
                        if (c.getItems().isEmpty()) return;
                        c.getItems().forEach(i1 -> {
                            // This branch compares with == while the others use equals. Both agree
                            // for enum constants, and neither accepts a null item type.
                            if (i1.getItemType() == itemType) {
                                if (!i1.hasPermission(player)) return;
                                i1.setShopCategoryId(c.getId());
                                items.add(i1);
                            }
                        });
                    });
                }
            } else {
                infiniteShops.getShopInventory().getShopCategories().forEach(c -> {
                    if (c.getItems().isEmpty()) return;
                    c.getItems().forEach(i1 -> {
                        if (i1.getItemType() == null) return;
                        if (i1.getItemType().equals(itemType)) {
                            i1.setShopCategoryId(c.getId());
                            items.add(i1);
                        }
                    });
                });
            }
            // An empty result sends the player back to the item type picker, and the later
            // criteria never run.
            if (items.isEmpty()) {
                Message.sendMessage(player, Message.NO_RESULTS_FOUND);
                setItemType(player, type);
                return;
            }
        }
        // ecoType search
        if (ecoType != null) {
            criteria = "EcoType";
            if (type.equalsIgnoreCase("player_selector")) { // search the player's shop
                @Nullable String category;
                if ((category = ShopCategoriesStorage.shopCategory.get(player.getUniqueId())) == null) {
                    infiniteShops.getShopCategoriesStorage().getShopInventory(player).getShopCategories().forEach(c -> {
                        if (c.getItems().isEmpty()) return;
                        c.getItems().forEach(i1 -> {
                            if (i1.getPrices() == null) return;
                            if (i1.getPrices().getEcoType() == null) return;
                            if (i1.getPrices().getEcoType().equals(ecoType)) {
                                if (!i1.hasPermission(player)) return;
                                i1.setShopCategoryId(c.getId());
                                items.add(i1);
                            }
                        });
                    });
                } else {
                    infiniteShops.getShopCategoriesStorage().getShopInventory(player).getShopCategories().forEach(c -> {
                        if (!c.getId().equalsIgnoreCase(category)) return;
                        if (c.getItems().isEmpty()) return;
                        c.getItems().forEach(i1 -> {
                            if (i1.getPrices() == null) return;
                            if (i1.getPrices().getEcoType() == null) return;
                            if (i1.getPrices().getEcoType().equals(ecoType)) {
                                if (!i1.hasPermission(player)) return;
                                i1.setShopCategoryId(c.getId());
                                items.add(i1);
                            }
                        });
                    });
                }
            } else {
                infiniteShops.getShopInventory().getShopCategories().forEach(c -> {
                    if (c.getItems().isEmpty()) return;
                    c.getItems().forEach(i1 -> {
                        if (i1.getPrices() == null) return;
                        if (i1.getPrices().getEcoType() == null) return;
                        if (i1.getPrices().getEcoType().equals(ecoType)) {
                            i1.setShopCategoryId(c.getId());
                            items.add(i1);
                        }
                    });
                });
            }
            // An empty result sends the player back to the eco type picker, and the later criteria
            // never run.
            if (items.isEmpty()) {
                Message.sendMessage(player, Message.NO_RESULTS_FOUND);
                setEcoType(player, type, "unique");
                return;
            }
        }
        // material search
        if (material != null) {
            Material m;
            try {
                // The material must be the exact enum constant name, because valueOf is case
                // sensitive. An unknown name ends the whole search with a message.
                m = Material.valueOf(material);
            } catch (IllegalArgumentException e) {
                Message.sendMessage(player, Message.INVALID_MATERIAL, "%material%;" + material);
                return;
            }

            criteria = "Material";
            if (type.equalsIgnoreCase("player_selector")) { // search the player's shop
                @Nullable String category;
                if ((category = ShopCategoriesStorage.shopCategory.get(player.getUniqueId())) == null) {
                    infiniteShops.getShopCategoriesStorage().getShopInventory(player).getShopCategories().forEach(c -> {
                        if (c.getItems().isEmpty()) return;
                        c.getItems().forEach(i1 -> {
                            // An entry with neither a display item nor an item type is skipped
                            // before any material check.
                            if (i1.getDisplayItem() == null && i1.getItemType() == null) return;

                            // display item and item not null
                            if (i1.getDisplayItem() != null && i1.getItem() != null) {
                                // A match is an exact material or any material whose name contains
                                // the searched one. For example, searching for a plain log also
                                // finds the stripped variants whose names contain it.
                                if (i1.getItem().getType() == m || i1.getItem().getType().toString().contains(m.toString())) {
                                    i1.setShopCategoryId(c.getId());
                                    items.add(i1);
                                }
                                // When both are set, only the real item is matched, and the
                                // display item is never checked.
                                return;
                            }

                            // display item null
                            if (i1.getDisplayItem() == null && i1.getItem() != null) {
                                if (i1.getItem().getType() == m || i1.getItem().getType().toString().contains(m.toString())) {
                                    i1.setShopCategoryId(c.getId());
                                    items.add(i1);
                                }
                                return;
                            }

                            // display item not null
                            if (i1.getDisplayItem() != null) {
                                if (i1.getDisplayItem().getType() == m || i1.getDisplayItem().getType().toString().contains(m.toString())) {
                                    i1.setShopCategoryId(c.getId());
                                    items.add(i1);
                                }
                            }
                        });
                    });
                } else {
                    infiniteShops.getShopCategoriesStorage().getShopInventory(player).getShopCategories().forEach(c -> {
                        if (!c.getId().equalsIgnoreCase(category)) return;
                        if (c.getItems().isEmpty()) return;
                        c.getItems().forEach(i1 -> {
                            if (i1.getDisplayItem() == null && i1.getItemType() == null) return;

                            // display item and item not null
                            if (i1.getDisplayItem() != null && i1.getItem() != null) {
                                if (i1.getItem().getType() == m || i1.getItem().getType().toString().contains(m.toString())) {
                                    i1.setShopCategoryId(c.getId());
                                    items.add(i1);
                                }
                                return;
                            }

                            // display item null
                            if (i1.getDisplayItem() == null && i1.getItem() != null) {
                                if (i1.getItem().getType() == m || i1.getItem().getType().toString().contains(m.toString())) {
                                    i1.setShopCategoryId(c.getId());
                                    items.add(i1);
                                }
                                return;
                            }

                            // display item not null
                            if (i1.getDisplayItem() != null) {
                                if (i1.getDisplayItem().getType() == m || i1.getDisplayItem().getType().toString().contains(m.toString())) {
                                    i1.setShopCategoryId(c.getId());
                                    items.add(i1);
                                }
                            }
                        });
                    });
                }
            } else {
                infiniteShops.getShopInventory().getShopCategories().forEach(c -> {
                    if (c.getItems().isEmpty()) return;
                    c.getItems().forEach(i1 -> {
                        // Editor mode matches only the exact material, with no substring matching.
                        // The real item is checked first, then the display item.
                        if (i1.getItem() != null && i1.getItem().getType().equals(m)) {
                            i1.setShopCategoryId(c.getId());
                            items.add(i1);
                            return;
                        } else if (i1.getDisplayItem() != null && i1.getDisplayItem().getType().equals(m)) {
                            items.add(i1);
                            i1.setShopCategoryId(c.getId());
                            return;
                        }
                    });
                });
            }
            if (items.isEmpty()) {
                Message.sendMessage(player, Message.NO_RESULTS_FOUND);
                return;
            } else removeTask(player);
        }
        // id search
        if (id != null) {
            criteria = "ID/Name";
            if (type.equalsIgnoreCase("player_selector")) { // search the player's shop
                @Nullable String category;
                if ((category = ShopCategoriesStorage.shopCategory.get(player.getUniqueId())) == null) {
                    infiniteShops.getShopCategoriesStorage().getShopInventory(player).getShopCategories().forEach(c -> {
                        if (c.getItems().isEmpty()) return;
                        c.getItems().forEach(i1 -> {
                            // Name, display name, item meta display name and ItemsAdder id are
                            // tried in that order. The check is case sensitive, and the first hit
                            // adds the item once.
                            if (i1.getName().contains(id)) {
                                i1.setShopCategoryId(c.getId());
                                items.add(i1);
                                return;
                            } else if (i1.getDisplayName() != null && i1.getDisplayName().contains(id)) {
                                i1.setShopCategoryId(c.getId());
                                items.add(i1);
                                return;
                            } else if (i1.getItem() != null && i1.getItem().hasItemMeta() && i1.getItem().getItemMeta() != null && i1.getItem().getItemMeta().hasDisplayName() && i1.getItem().getItemMeta().getDisplayName().contains(id)) {
                                i1.setShopCategoryId(c.getId());
                                items.add(i1);
                                return;
                            } else if (i1.getItemsAdder() != null && i1.getItemsAdder().contains(id)) {
                                i1.setShopCategoryId(c.getId());
                                items.add(i1);
                            }
                        });
                    });
                } else {
                    infiniteShops.getShopCategoriesStorage().getShopInventory(player).getShopCategories().forEach(c -> {
                        if (!c.getId().equalsIgnoreCase(category)) return;
                        if (c.getItems().isEmpty()) return;
                        c.getItems().forEach(i1 -> {
                            if (i1.getName().contains(id)) {
                                i1.setShopCategoryId(c.getId());
                                items.add(i1);
                                return;
                            } else if (i1.getDisplayName() != null && i1.getDisplayName().contains(id)) {
                                i1.setShopCategoryId(c.getId());
                                items.add(i1);
                                return;
                            } else if (i1.getItem() != null && i1.getItem().hasItemMeta() && i1.getItem().getItemMeta() != null && i1.getItem().getItemMeta().hasDisplayName() && i1.getItem().getItemMeta().getDisplayName().contains(id)) {
                                i1.setShopCategoryId(c.getId());
                                items.add(i1);
                                return;
                            } else if (i1.getItemsAdder() != null && i1.getItemsAdder().contains(id)) {
                                i1.setShopCategoryId(c.getId());
                                items.add(i1);
                            }
                        });
                    });
                }
            } else {
                infiniteShops.getShopInventory().getShopCategories().forEach(c -> {
                    // This branch checks for a null item list instead of an empty one. An empty
                    // list simply runs no iterations.
                    if (c.getItems() == null) return;
                    c.getItems().forEach(i1 -> {
                        if (i1.getName().contains(id)) { // item name
                            i1.setShopCategoryId(c.getId());
                            items.add(i1);
                            return;
                        }
                        if (i1.getDisplayName() != null && i1.getDisplayName().contains(id)) { // display name
                            i1.setShopCategoryId(c.getId());
                            items.add(i1);
                            return;
                        }
                        if (i1.getItem() != null && i1.getItem().hasItemMeta() && i1.getItem().getItemMeta() != null && i1.getItem().getItemMeta().hasDisplayName() && i1.getItem().getItemMeta().getDisplayName().contains(id)) { // vanilla item and name
                            i1.setShopCategoryId(c.getId());
                            items.add(i1);
                            return;
                        }
                        if (i1.getItemsAdder() != null && i1.getItemsAdder().contains(id)) { // ItemsAdder id
                            i1.setShopCategoryId(c.getId());
                            items.add(i1);
                            return;
                        }
                    });
                });
            }
            if (items.isEmpty()) {
                Message.sendMessage(player, Message.NO_RESULTS_FOUND);
                return;
            } else removeTask(player);
        }

        List<Integer> slots = slots();
        // Page count is floor(size / slots) + 1, so an exact multiple gets one extra empty page:
        // 14 items over 7 slots gives 3 pages, with the third left blank.
        int maxPages = (int) (Math.floor((double) items.size() / slots.size()) + 1);
        boolean s = type.equalsIgnoreCase("player_selector");
        // Player selector results use the shop inventory as holder with a configurable title. The
        // editor view uses this editor as holder, and clicks are sent to a handler based on which
        // holder it is.
        inv = s ? getBaseInventory(infiniteShops.getShopInventory(), Message.SEARCH_TITLE.getMsg().replace("%criteria%", criteria)) : getBaseInventory(ShopEditor.this, "&aSearch by " + criteria);
        // The page is zero-based here. With 7 slots, page 2 shows items 14 to 20, and end is
        // clamped to the item count so a short last page stops early.
        int start = page * slots.size(); // calculate start of slots
        int end = Math.min(start + slots.size(), items.size()); // calculate end of slots

        for (int i = start; i < end; i++) {
            int slotIndex = i - start; // index relative to the current page
            // This is always true, since end is at most start plus slots.size().
            if (slotIndex < slots.size()) {
                int slot = slots.get(slotIndex);
                String name = getName(items.get(i));
                // The lore is built twice, once for the constructor and once for clone, so
                // Parser.setLore runs two times per item.
                ItemBuilder builder = new ItemBuilder(Parser.setLore(items.get(i), player, true))
                        .clone(Parser.setLore(items.get(i), player, true))
                        .withName(s ? name : "&cSet to " + name)
                        .withAction("selectItem" + items.get(i).getShopCategoryId() + "%.%" + items.get(i).getName());
                // The entry that matches the frame's current item, compared as category%.%name
                // ignoring case, is marked as the current value in the editor view.
                if (!s && infiniteShops.getNbtUtils().getItemShop(getFrame(player)).toString().equalsIgnoreCase(items.get(i).getShopCategoryId() + "%.%" + items.get(i).getName())) {
                    builder.withLore(Arrays.asList("", "&fCurrent value: this", ""));
                }
                ItemStack item = builder.toItem();
                // The player selector view tags the built item with its name and category, so a
                // click can find the shop item without parsing the action string.
                if (s) {
                    infiniteShops.getNbtUtils().setShopItem(item, items.get(i).getName());
                    infiniteShops.getNbtUtils().setShopItemCategory(item, items.get(i).getShopCategoryId());
                }
                inv.setItem(slot, item);
            } else break;
        }

        // The page is turned one-based from here on. The next, previous and stored page values all
        // use this shifted number, so any caller passing it back must subtract one.
        page++;

        ItemStack back = new ItemBuilder(Material.PRISMARINE_SHARD).withName(s ? Message.BACK.getMsg() : "&cBack to Item Selector").withAction(s ? "back_ishop" : "back_selector_category").toItem();
        if (s) infiniteShops.getNbtUtils().setButtonAction(back, ButtonAction.PLAYER_COMMAND, "ishop");

        // A next button is set only while pages remain past the current one-based page. Otherwise
        // the slot is set to null, which clears a button left from earlier.
        inv.setItem(6, (maxPages > page ?
                build("next_page", "&cNext page", "next%:%search%:%" + itemType + "%:%" + ecoType + "%:%" + material + "%:%" + id + (s ? "%:%player_selector" : ""))
                : null));
        // The previous button appears only from the second page onward. The page - 1 <= maxPages
        // part holds whenever the page is in range.
        inv.setItem(4, (page - 1 <= maxPages) && page > 1 ?
                build("previous_page", "&cPrevious page", "previous%:%search%:%" + itemType + "%:%" + ecoType + "%:%" + material + "%:%" + id + (s ? "%:%player_selector" : ""))
                : null);

        // The one-based page is stored per player so later clicks can tell which page is open.
        materialPage.put(player.getUniqueId(), page);
        inv.setItem(8, back);
        player.openInventory(inv);
    }

    /**
     * Display name first, then the item's meta display name. The result is an empty string when
     * neither exists, so it is never null.
     */
    private String getName(ShopCategory.ShopItemWrapper shopItemWrapper) {
        String name = "";
        if (shopItemWrapper.getDisplayName() != null) {
            name = shopItemWrapper.getDisplayName();
        } else if (shopItemWrapper.getItem() != null) {
            name = (shopItemWrapper.getItem().hasItemMeta() &&
                    shopItemWrapper.getItem().getItemMeta() != null &&
                    shopItemWrapper.getItem().getItemMeta().hasDisplayName() ?
                    shopItemWrapper.getItem().getItemMeta().getDisplayName() :
                    "");
        } else name = "";
        return name;
    }

    /**
     * Opens the editor for the player shop item frame linked to the player. The item, location and
     * prices buttons each show their current value in the lore when that value is set.
     */
    public void loadPlayerShopItemFrame(Player player) {
        NBTUtils nbtUtils = infiniteShops.getNbtUtils();
        ItemFrame frame = getFrame(player);
        PlayerShopItemFrame playerShopItemFrame = nbtUtils.getPlayerShopItemFrame(frame);
        // Asserts only run with -ea. Without it, a missing frame fails at the first use below
        // instead.
        assert playerShopItemFrame != null;

        inv = getBaseInventory(Message.PLAYER_SHOP_ITEM_FRAME_TITLE.getMsg());

        assert playerShopItemFrame.getItemStack() != null;
        // The placeholders are replaced in these lists in place with set(i, ...). This is only
        // harmless if getMessage returns a fresh list on each call, or the placeholders would be
        // lost after the first open.
        List<String> itemLore = Message.MessageList.CURRENT_VALUE_ITEM.getMessage();
        List<String> locationLore = Message.MessageList.CURRENT_VALUE_LOCATION.getMessage();
        List<String> priceLore = Message.MessageList.CURRENT_VALUE_PRICE.getMessage();

        // item
        if (playerShopItemFrame.getItemStack() != null) {
            for (int i = 0; i < itemLore.size(); i++) {
                String s = itemLore.get(i);
                // For example, an amount of 16 of OAK_LOG shows as "16" and "oak log".
                s = s.replace("%amount%", playerShopItemFrame.getItemStack().getAmount() + "").replace("%item%", playerShopItemFrame.getItemStack().getType().toString().toLowerCase().replaceAll("_", " "));
                itemLore.set(i, s);
            }
        }

        // location
        if (playerShopItemFrame.getLocation() != null) {
            Location l = playerShopItemFrame.getLocation();
            for (int i = 0; i < locationLore.size(); i++) {
                String s = locationLore.get(i);
                s = s.replace("%world%", l.getWorld().getName())
                        .replace("%x%", l.getBlockX() + "")
                        .replace("%y%", l.getBlockY() + "")
                        .replace("%z%", l.getBlockZ() + "");
                locationLore.set(i, s);
            }
        }

        // prices
        if (playerShopItemFrame.getPrices() != null) {
            List<String> newLore = new ArrayList<>();
            // Any lore line asking for a sell or buy price that is not set is left out, rather
            // than shown with the placeholder.
            for (String s : priceLore) {
                s = Parser.parseEcoType(playerShopItemFrame.getPrices().getEcoType(), s);
                if (s.contains("%sellPrice%")) {
                    if (playerShopItemFrame.getPrices().getSellPrice() == null) continue;
                    s = s.replace("%sellPrice%", String.valueOf(playerShopItemFrame.getPrices().getSellPrice()));
                }
                if (s.contains("%buyPrice%")) {
                    if (playerShopItemFrame.getPrices().getBuyPrice() == null) continue;
                    s = s.replace("%buyPrice%", String.valueOf(playerShopItemFrame.getPrices().getBuyPrice()));
                }
                newLore.add(s);
            }
            priceLore = newLore;
        }

        // The lore is passed as null when the value is unset, so the button has no value lore.
        ItemStack item = new ItemBuilder(playerShopItemFrame.getItemStack()).withName(Message.CHANGE_ITEM.getMsg()).withAction("change_item").withLore(playerShopItemFrame.getItemStack() != null ? itemLore : null).toItem();
        ItemStack location = new ItemBuilder(Material.CHEST).withName(Message.SET_LOCATION.getMsg()).withAction("set_location").withLore(playerShopItemFrame.getLocation() != null ? locationLore : null).toItem();
        ItemStack prices = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNjdmOGQ4YzM5Zjk5MjFhNjRkN2I3NTVkZTMyMmU0NDFmZGVkNGI3NzVhNzY1N2UwYjMxOTZiNmZkYTg2MzY0NiJ9fX0=")
                .withAction("player_shop_item_frame_set_eco_type").withName(Message.SET_ECO_TYPE.getMsg()).withLore(playerShopItemFrame.getPrices() != null ? priceLore : null).toItem();

        // The slot positions 30, 32 and 34 are what the click handling expects, through the action
        // tags set above.
        inv.setItem(30, item);
        inv.setItem(32, location);
        inv.setItem(34, prices);

        player.openInventory(inv);
    }
}
