// Stand-in for ShopGUIPlus (net.brcdev.shopgui): only the members this plug-in calls.
package net.brcdev.shopgui.exception.shop;

public class ShopsNotLoadedException extends Exception {
    public ShopsNotLoadedException(String message) {
        super(message);
    }
}
