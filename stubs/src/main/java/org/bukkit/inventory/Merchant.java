// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.inventory;

import java.util.List;

public interface Merchant {
    void setRecipes(List<MerchantRecipe> recipes);
}
