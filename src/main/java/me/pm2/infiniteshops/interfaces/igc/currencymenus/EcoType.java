/*
 * Lists the currency kinds a click cost can use, each carrying readable description text.
 * descriptors() gathers those texts into a list.
 */
package me.pm2.infiniteshops.interfaces.igc.currencymenus;

import java.util.ArrayList;
import java.util.List;

public enum EcoType {
    VAULT("Vault economy will be used as the currency for the click cost."),
    EXP("EXP will be used as the currency for the click cost."),
    ITEM("Items will be used as the currency for the click cost."),
    OR("New ecoType which allow to use one or other economy type"),
    AND("New ecoType which allow to use multiple economy types for an item"),
    CUSTOM("Default ecoType for InfiniteShops, which allows you to add points"),
    TOKENENCHANT("Default ecoType for InfiniteShops TokenEnchant interpretation"),
    PLAYERPOINTS("Default ecoType for InfiniteShops PlayerPoints interpretation");

    private final String descriptor;

    EcoType(String descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * Builds a new mutable list on each call, in declaration order. Index 0 holds the VAULT text
     * and index 7 the PLAYERPOINTS text.
     */
    public static List<String> descriptors() {
        ArrayList<String> descriptors = new ArrayList<>();
        for (EcoType types : EcoType.values()) {
            descriptors.add(types.descriptor);
        }
        return descriptors;
    }

}
