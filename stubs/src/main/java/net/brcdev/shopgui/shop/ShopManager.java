// Stand-in for ShopGUIPlus (net.brcdev.shopgui): only the members this plug-in calls.
package net.brcdev.shopgui.shop;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.brcdev.shopgui.exception.shop.ShopsNotLoadedException;

public class ShopManager {
    private Set<Shop> shops;

    /** The loaded shops; throws until the shop files have been read. */
    public Set<Shop> getShops() throws ShopsNotLoadedException {
        if (shops == null) {
            throw new ShopsNotLoadedException("Shops have not been loaded yet");
        }
        return new LinkedHashSet<>(shops);
    }

    /** Replaces the shops with those read from the shop files. */
    public void load(Collection<Shop> loaded) {
        shops = new LinkedHashSet<>(loaded);
    }
}
