package me.pm2.infiniteshops.shops.editor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.shops.gui.PlayerShopItemFrame;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ShopEditor implements InventoryHolder {

    private Inventory inv;
    private final InfiniteShops infiniteShops;
    private final Map<UUID, ShopCategory.ShopItemWrapper> shopItem;
    private final HashSet<UUID> selector;
    /**
     * Head textures for the currency menus are kept in a String-keyed map; this class fills it
     * nowhere, so its contents come from construction.
     */
    private final Map<String, String> heads;

    @NotNull
    private static List<String> getStrings(String type) {
        // Wrapped in a new ArrayList because the fixed-size list from Arrays.asList throws on
        // remove.
        List<String> heads = new ArrayList<>(Arrays.asList(new String[]{
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYjdmYzRkZmE1ZjY1MmY2ZTFjMWIxOWZiODc2NTU5NjdlYjgyZmI1ZmE3MTkwNDJmOGM4MDVjYWQ3ZjAxZTQ4NyJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvODdkODg1YjMyYjBkZDJkNmI3ZjFiNTgyYTM0MTg2ZjhhNTM3M2M0NjU4OWEyNzM0MjMxMzJiNDQ4YjgwMzQ2MiJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMWZmMDQxOTc2YTA5ZGQwNTNlM2QxZDRlNjExYWFjMDk1OTRkNzRmYzcxYTBlYzRkYTAxMTA0MTZkMzE3ZGJhOCJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZTBhMThmZjIzMmE0YjU0MTJmZWYxODU5OTdlNDJlMGI0NDg5MWZiYTk3NzE0NDU1MDM1Y2U4NDY3ZDk2ZWM5NiJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYTZhMjc0MjMwYzlmODA3ZWI1OGU5OWM3N2EwYzc2MjE1Y2E3ZWFlMjkzNTg4Nzk2ZDU1MzdiYWI5N2QyODFhMyJ9fX0="}));
        // player shops leave out the fourth and fifth heads
        if (type.equalsIgnoreCase("player_shop")) {
            // After the first removal the former fifth head shifts to index 3, so removing index 3
            // twice drops the fourth and fifth entries; a list shorter than five entries throws
            // here.
            heads.remove(3);
            heads.remove(3);
        }
        return heads;
    }

    public void setEcoType(Player player, boolean isSpecial, String type) {
        // Membership in the selector set is sticky: once a player opens the editor as "selector",
        // every later call for that player is forced back into selector mode, whatever type is
        // passed, until the set entry is removed elsewhere.
        if (type.equalsIgnoreCase("selector")) {
            selector.add(player.getUniqueId());
        }
        if (selector.contains(player.getUniqueId())) {
            type = "selector";
        }
        boolean pS = type.equalsIgnoreCase("player_shop");
        boolean s = type.equalsIgnoreCase("selector");
        // Only player shops read the item frame the player is looking at; the assert below
        // requires it to resolve, and with assertions disabled a null frame fails later in
        // getPlayerShopLore or on the prices lookups.
        @Nullable PlayerShopItemFrame playerShopItemFrame = pS ? infiniteShops.getNbtUtils().getPlayerShopItemFrame(getFrame(player)) : null;
        String inventoryName = pS ? Message.SET_ECO_TYPE_TITLE.getMsg() : "&a&lSet EcoType";
        assert !pS || playerShopItemFrame != null;
        // Outside player shops the lore and prices come from the shopItem entry for this player,
        // so one must already be stored for the player's UUID or these lookups throw.
        List<String> currentEcoType = pS ? getPlayerShopLore(playerShopItemFrame) :
                Arrays.asList("",
                        "&fCurrent value: " + shopItem.get(player.getUniqueId()).getPrices().getEcoType(), "");
        String ecoName = pS ? Message.SET_ECO_TYPE.getMsg() : "&cChange EcoType";
        // Action strings are how clicks are routed back; the "_selector" suffix is appended only
        // to non-player-shop actions, so selector mode never changes a player-shop action.
        String ecoAction = pS ? "player_shop_item_set_eco_type" : "change_eco_type" + (s ? "_selector" : "");
        String setSell = pS ? Message.SET_SELL.getMsg() : isSpecial ? "&cSet Sell List" : "&cSet Sell Price";
        String sellAction = pS ? "player_shop_set_sell_price" :
                (isSpecial ? "set_sell_list" : "set_sell_price") + (s ? "_selector" : "");
        List<String> currentSell = pS ? getEcoType(playerShopItemFrame, "sell") :
                getEcoType(shopItem.get(player.getUniqueId()), "sell", null);
        String setBuy = pS ? Message.SET_BUY.getMsg() : isSpecial ? "&cSet Buy List" : "&cSet Buy Price";
        String buyAction = pS ? "player_shop_set_buy_price" :
                (isSpecial ? "set_buy_list" : "set_buy_price") + (s ? "_selector" : "");
        List<String> currentBuy = pS ? getEcoType(playerShopItemFrame, "buy") : getEcoType(shopItem.get(player.getUniqueId()), "buy", null);
        String saveEcoType = pS ? Message.SAVE_ECO_TYPE.getMsg() : "&aSave EcoType";
        String saveEcoAction = pS ? "player_shop_save_eco_type" : "save_eco_type" + (s ? "_selector" : "");
        String deleteEcoType = pS ? Message.DELETE_ECO_TYPE.getMsg() : "&cDelete EcoType";
        String deleteEcoAction = pS ? "player_shop_delete_eco_type" : "delete_eco_type" + (s ? "_selector" : "");

        inv = getBaseInventory(inventoryName);

        ItemStack eco = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNjdmOGQ4YzM5Zjk5MjFhNjRkN2I3NTVkZTMyMmU0NDFmZGVkNGI3NzVhNzY1N2UwYjMxOTZiNmZkYTg2MzY0NiJ9fX0=")
                .withLore(currentEcoType).withName(ecoName).withAction(ecoAction).toItem();
        ItemStack sell = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMWUzOGZhMzEzMWUyZGEwNGE4ZjhkNTA4NzJhODIzMmQ3ZDlkZWEzNDBkMDZjOTA5N2ZmYTNjYzQ4MjA4ZGYxZCJ9fX0=").withName(setSell)
                .withAction(sellAction).withLore(currentSell.isEmpty() ? null : currentSell).toItem();
        ItemStack buy = new ItemBuilder(Material.PLAYER_HEAD).asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNjhkNDA5MzUyNzk3NzFhZGM2MzkzNmVkOWM4NDYzYWJkZjVjNWJhNzhkMmU4NmNiMWVjMTBiNGQxZDIyNWZiIn19fQ==").withName(setBuy)
                .withAction(buyAction).withLore(currentBuy.isEmpty() ? null : currentBuy).toItem();

        if (type.equalsIgnoreCase("player_shop")) {
            // Material and EXP details are only built for player shops, and only one of them is
            // placed: slot 33 shows the item button for ITEM, the EXP toggle for EXP, and is
            // cleared for any other or missing eco type.
            @Nullable EcoType ecoType = playerShopItemFrame.getPrices() != null &&
                    playerShopItemFrame.getPrices().getEcoType() != null ? playerShopItemFrame.getPrices().getEcoType() : null;
            List<String> currValItem = new ArrayList<>();
            Message.MessageList.CURRENT_VALUE_MATERIAL.getMessage().forEach(i -> {
                if (i.contains("%material%") && playerShopItemFrame.getPrices().getMaterial() != null) {
                    i = i.replace("%material%",
                            playerShopItemFrame.getPrices().getMaterial().toString()
                                    .toLowerCase().replaceAll("_", " "));
                }
                currValItem.add(i);
            });
            // The frame's material is shown only when both an eco type and a material are set;
            // otherwise a textured player head with no lore stands in.
            ItemStack item = new ItemBuilder(ecoType != null && playerShopItemFrame.getPrices().getMaterial() != null ?
                    playerShopItemFrame.getPrices().getMaterial() : Material.PLAYER_HEAD).asHead(
                    ecoType != null && playerShopItemFrame.getPrices().getMaterial() != null ? null :
                            "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNDA1Mzg1MTUyN2M0YzllZjMwYTYxZmIwNjdlYmNlOTU3YzcyNmUxNjg3ZjhiNTMwZmI0YTZiZWViYTQzOGJkIn19fQ==")
                    .withName(Message.SET_ITEM.getMsg()).withAction("player_shop_set_item")
                    .withLore(ecoType != null && playerShopItemFrame.getPrices().getMaterial() != null ? currValItem : null).toItem();
            List<String> currValExp = new ArrayList<>();
            Message.MessageList.CURRENT_VALUE_EXP.getMessage().forEach(i -> {
                if (i.contains("%value%")) {
                    if (playerShopItemFrame.isLevel()) {
                        i = i.replace("%value%", Message.TRUE.getMsg());
                    } else {
                        i = i.replace("%value%", Message.FALSE.getMsg());
                    }
                }
                currValExp.add(i);
            });
            ItemStack exp = new ItemBuilder(playerShopItemFrame.isLevel() ? Material.EXPERIENCE_BOTTLE :
                    Material.GLASS_BOTTLE).withName(Message.SET_EXP.getMsg())
                    .withAction("player_shop_toggle_exp").withLore(currValExp).toItem();

            // Slots used by this menu: 30 eco type, 31 sell, 32 buy, 33 player-shop extra, 7 save,
            // 8 delete.
            inv.setItem(33, ecoType == EcoType.ITEM ? item :
                    ecoType == EcoType.EXP ? exp : null);
        }

        inv.setItem(30, eco);
        inv.setItem(31, sell);
        inv.setItem(32, buy);
        inv.setItem(7, build("save", saveEcoType, saveEcoAction));
        inv.setItem(8, build("delete", deleteEcoType, deleteEcoAction));
        player.openInventory(inv);
    }

    /**
     * Fills %ecoType% into the configured lore lines. The list returned by the message is edited
     * in place with set(), so it must be a mutable list; whether that changes the stored message
     * depends on whether getMessage returns a copy.
     */
    private List<String> getPlayerShopLore(PlayerShopItemFrame playerShopItemFrame) {
        assert playerShopItemFrame != null;
        assert playerShopItemFrame.getPrices() != null;
        assert playerShopItemFrame.getPrices().getEcoType() != null;
        List<String> ecoType = Message.MessageList.CURRENT_VALUE_ECO_TYPE.getMessage();
        for (int i = 0; i < ecoType.size(); i++) {
            String s = ecoType.get(i);
            if (s.contains("%ecoType%")) {
                s = s.replace("%ecoType%", playerShopItemFrame.getPrices().getEcoType().toString());
            }
            ecoType.set(i, s);
        }
        return ecoType;
    }

    /**
     * Opens the sell or buy list editor with two price slots; isSell equal to "sell" ignoring case
     * picks sell, any other value picks buy. The selector flag is sticky per player, as in the
     * other overload.
     */
    public void setEcoType(Player player, String isSell, boolean type) {
        if (type) {
            selector.add(player.getUniqueId());
        }
        if (selector.contains(player.getUniqueId())) {
            type = true;
        }
        boolean s = isSell.equalsIgnoreCase("sell");
        inv = getBaseInventory("&a&lSet " + (s ? "sell" : "buy") + " list");

        ShopCategory.ShopItemWrapper shopItemWrapper = getShopItem(player);
        assert shopItemWrapper != null;

        Map<EcoType, String> currencyTypes = new HashMap<>();
        // Optional currencies only get a head when their manager is present; VAULT, EXP and ITEM
        // are always covered by the fixed heads list below.
        if (infiniteShops.getCurrencyManager("CUSTOM") != null) currencyTypes.put(EcoType.CUSTOM,
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNDRjMDAxNjQyMzhkOGFkOTlhZmFkNzkwYzMwNTBmZjllZmY0MTBlMmQ0YTNmZTg1NjAwMzg5ZGNiODE4YTg0OSJ9fX0=");
        if (infiniteShops.getCurrencyManager("PLAYERPOINTS") != null) currencyTypes.put(EcoType.PLAYERPOINTS, "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMzMxNzhkMDFhYWYxMWU1Y2NmYTM4YjE5MGQ3MDg1ZmYzN2RkMDQ4ZDA5YjY2NGYwMjU3MDc3NmY5Yjk4MTQ2NiJ9fX0=");
        if (infiniteShops.getCurrencyManager("TOKENENCHANT") != null) currencyTypes.put(EcoType.TOKENENCHANT, "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvOWYwNWExMzg1MzczNGI2YTdlNGY0NWVhYjcyYmI5ZGJjYzkxN2U3ODBjZDFlYjZkNjMwNDA1ZmE4Mjk5NjY1In19fQ==");

        List<EcoType> types = Arrays.asList(EcoType.VAULT, EcoType.EXP, EcoType.ITEM);
        List<String> heads = Arrays.asList("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYjdmYzRkZmE1ZjY1MmY2ZTFjMWIxOWZiODc2NTU5NjdlYjgyZmI1ZmE3MTkwNDJmOGM4MDVjYWQ3ZjAxZTQ4NyJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvODdkODg1YjMyYjBkZDJkNmI3ZjFiNTgyYTM0MTg2ZjhhNTM3M2M0NjU4OWEyNzM0MjMxMzJiNDQ4YjgwMzQ2MiJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMWZmMDQxOTc2YTA5ZGQwNTNlM2QxZDRlNjExYWFjMDk1OTRkNzRmYzcxYTBlYzRkYTAxMTA0MTZkMzE3ZGJhOCJ9fX0=");
        @Nullable List<ShopCategory.Prices> prices = s ? shopItemWrapper.getPrices().getSellList() :
                shopItemWrapper.getPrices().getBuyList();
        String defaultBase64 = "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNjdmOGQ4YzM5Zjk5MjFhNjRkN2I3NTVkZTMyMmU0NDFmZGVkNGI3NzVhNzY1N2UwYjMxOTZiNmZkYTg2MzY0NiJ9fX0=";

        // Icon lookup order: optional currency head, then the head at the type's position in
        // types, then the default when the entry or its eco type is missing. An eco type in
        // neither list gives indexOf -1 and get throws.
        ItemStack setList1 = new ItemBuilder(Material.PLAYER_HEAD).asHead(prices != null && !prices.isEmpty() && prices.get(0).getEcoType() != null ?
                currencyTypes.containsKey(prices.get(0).getEcoType()) ? currencyTypes.get(prices.get(0).getEcoType()) :
                        heads.get(types.indexOf(prices.get(0).getEcoType())) : defaultBase64)

                .withName("&cSet " + (s ? "Sell" : "Buy") + " Price 1")
                .withAction("set_" + (s ? "sell" : "buy") + "_list_1" + (type ? "_selector" : "")).withLore(getEcoType(shopItemWrapper, isSell.equalsIgnoreCase("sell") ? "sell" : "buy", 1).isEmpty() ? null :
                        getEcoType(shopItem.get(player.getUniqueId()), isSell.equalsIgnoreCase("sell") ? "sell" : "buy", 1)).toItem();

        // Slot 2 requires at least two entries; lists longer than two are not shown in this menu.
        ItemStack setList2 = new ItemBuilder(Material.PLAYER_HEAD).asHead(prices != null && prices.size() > 1 && prices.get(1).getEcoType() != null ?
                currencyTypes.containsKey(prices.get(1).getEcoType()) ? currencyTypes.get(prices.get(1).getEcoType()) :
                        heads.get(types.indexOf(prices.get(1).getEcoType())) : defaultBase64)

                .withName("&cSet " + (s ? "Sell" : "Buy") + " Price 2")
                .withAction("set_" + (s ? "sell" : "buy") + "_list_2" + (type ? "_selector" : ""))
                .withLore(getEcoType(shopItemWrapper, s ? "sell" : "buy", 2).isEmpty() ? null :
                        getEcoType(shopItem.get(player.getUniqueId()), s ? "sell" : "buy", 2)).toItem();

        ItemStack back = new ItemBuilder(Material.PRISMARINE_SHARD).withName("&cBack to Set Eco Type")
                .withAction("back_eco_type" + (type ? "_selector" : "")).toItem();


        inv.setItem(30, setList1);
        inv.setItem(34, setList2);
        // The save action has no underscore before "list" ("save_selllist"), unlike the set
        // actions, so any handler must match it exactly.
        inv.setItem(7, build("save", "&cSave " + (s ? "sell" : "buy") + " list",
                "save_" + (s ? "sell" : "buy") + "list" + (type ? "_selector" : "")));
        inv.setItem(8, back);
        player.openInventory(inv);
    }
}
