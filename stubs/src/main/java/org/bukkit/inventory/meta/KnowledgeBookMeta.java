// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.NamespacedKey;

public interface KnowledgeBookMeta extends ItemMeta {
    boolean hasRecipes();

    List<NamespacedKey> getRecipes();

    void addRecipe(NamespacedKey... recipes);
}
