// Stand-in for ShopGUIPlus (net.brcdev.shopgui): only the members this plug-in calls.
package net.brcdev.shopgui.shop.item;

public enum ShopItemType {
    ITEM, COMMAND, PERMISSION, ENCHANTMENT, SHOP_LINK, DUMMY
}
