/*
 * Builds a field-by-field difference report between two shop categories. compareCategories fills
 * one insertion-ordered map in a fixed sequence: top-level fields first, then the lore list, then
 * items matched by name, with each item's own fields and finally its prices. Each key names the
 * differing field, and each value reads "left vs right". Item keys take the item name as a prefix,
 * as in "Sword.slot" or "prices.Sword.buyPrice", while an item present on only one side gets a
 * single "item.<name>" entry. An empty map means no difference was found.
 */
package me.pm2.infiniteshops.utils.shop;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import me.pm2.infiniteshops.shops.gui.ShopCategory;

public final class CategoryComparator {

    private CategoryComparator() {}

    /**
     * Returns a new map on each call, and both categories must be non-null because their getters
     * are called directly. Category-level keys carry no prefix: for example, a size of 27 against
     * 54 gives "size" mapped to "27 vs 54".
     */
    public static Map<String, String> compareCategories(ShopCategory a, ShopCategory b) {
        Map<String, String> diff = new LinkedHashMap<>();

        compare("id", a.getId(), b.getId(), diff);
        compare("name", a.getName(), b.getName(), diff);
        compare("size", a.getSize(), b.getSize(), diff);
        compare("material", a.getMaterial(), b.getMaterial(), diff);
        compare("permission", a.getPermission(), b.getPermission(), diff);

        compareLists("lore", a.getLore(), b.getLore(), diff);
        compareItems(a.getItems(), b.getItems(), diff);

        return diff;
    }

    private static void compareItems(
            List<ShopCategory.ShopItemWrapper> a,
            List<ShopCategory.ShopItemWrapper> b,
            Map<String, String> diff
    ) {
        // Items are matched by name rather than by list position, so reordering items alone adds
        // no entry. Within one list, a later item with an equal name replaces an earlier one in
        // the index.
        Map<String, ShopCategory.ShopItemWrapper> mapA = indexByName(a);
        Map<String, ShopCategory.ShopItemWrapper> mapB = indexByName(b);

        // The union of names covers items missing from either side. HashSet iteration has no fixed
        // order, so item entries may land in any order after the category-level entries.
        Set<String> allKeys = new HashSet<>();
        allKeys.addAll(mapA.keySet());
        allKeys.addAll(mapB.keySet());

        for (String key : allKeys) {
            ShopCategory.ShopItemWrapper ia = mapA.get(key);
            ShopCategory.ShopItemWrapper ib = mapB.get(key);

            // "B" and "A" refer to the second and first category passed to compareCategories.
            if (ia == null) {
                diff.put("item." + key, "EXTRA in B");
                continue;
            }
            if (ib == null) {
                diff.put("item." + key, "EXTRA in A");
                continue;
            }

            compareItem(key, ia, ib, diff);
        }
    }

    private static void compareItem(
            String key,
            ShopCategory.ShopItemWrapper a,
            ShopCategory.ShopItemWrapper b,
            Map<String, String> diff
    ) {
        compare("itemType", a.getItemType(), b.getItemType(), diff, key);
        compare("material", a.getMaterial(), b.getMaterial(), diff, key);
        compare("name", a.getName(), b.getName(), diff, key);
        compare("showInInventory", a.isShownInInventory(), b.isShownInInventory(), diff, key);
        compare("displayName", a.getDisplayName(), b.getDisplayName(), diff, key);
        compare("item", a.getItem(), b.getItem(), diff, key);
        compare("command", a.getCommand(), b.getCommand(), diff, key);
        compare("enchantment", a.getEnchantment(), b.getEnchantment(), diff, key);
        compare("enchantLevel", a.getEnchantLevel(), b.getEnchantLevel(), diff, key);
        compare("allowIllegalStacks", a.isAllowedIllegalStacks(), b.isAllowedIllegalStacks(), diff, key);
        compare("buttonAction", a.getButtonAction(), b.getButtonAction(), diff, key);
        compare("buttonValue", a.getButtonValue(), b.getButtonValue(), diff, key);
        compare("slot", a.getSlot(), b.getSlot(), diff, key);
        compare("replacer", a.getReplacer(), b.getReplacer(), diff, key);
        compare("show", a.isShownInInventory(), b.isShownInInventory(), diff, key);

        // Prices are compared only when at least one side has them, so two items without prices
        // add nothing here.
        if (a.getPrices() != null || b.getPrices() != null) {
            comparePrices(key, a.getPrices(), b.getPrices(), diff);
        }
    }

    private static void comparePrices(
            String key,
            ShopCategory.Prices a,
            ShopCategory.Prices b,
            Map<String, String> diff
    ) {
        // At this point exactly one side is null, so the whole prices object is reported under
        // "prices.<name>" using its toString.
        if (a == null || b == null) {
            diff.put("prices." + key, a + " vs " + b);
            return;
        }

        compare("ecoType", a.getEcoType(), b.getEcoType(), diff, "prices." + key);
        compare("buyPrice", a.getDefaultBuyPrice(), b.getDefaultBuyPrice(), diff, "prices." + key);
        compare("sellPrice", a.getDefaultSellPrice(), b.getDefaultSellPrice(), diff, "prices." + key);
        compare("material", a.getMaterial(), b.getMaterial(), diff, "prices." + key);
    }

    private static Map<String, ShopCategory.ShopItemWrapper> indexByName(List<ShopCategory.ShopItemWrapper> list) {
        Map<String, ShopCategory.ShopItemWrapper> map = new HashMap<>();
        if (list != null) {
            // A null list is treated as empty, so comparing it with a non-empty list reports every
            // item of the other side as extra.
            list.forEach(i -> map.put(i.getName(), i));
        }
        return map;
    }

    private static void compare(String field, Object a, Object b, Map<String, String> diff) {
        // Objects.equals treats two nulls as equal and otherwise uses the first value's equals.
        // The stored text relies on toString, so a null prints as "null".
        if (!Objects.equals(a, b)) {
            diff.put(field, a + " vs " + b);
        }
    }

    private static void compare(String field, Object a, Object b, Map<String, String> diff, String prefix) {
        if (!Objects.equals(a, b)) {
            diff.put(prefix + "." + field, a + " vs " + b);
        }
    }

    /**
     * When only one list is null, the entry shows the other list's size, as in "null vs 3".
     * Otherwise any difference stores both lists in full.
     */
    private static void compareLists(String field, List<?> a, List<?> b, Map<String, String> diff) {
        if (a == null && b != null) {
            diff.put(field, null + " vs " + b.size());
            return;
        }
        if (a != null && b == null) {
            diff.put(field, a.size() + " vs " + null);
            return;
        }
        // Both lists null are equal.
        if (a == null) {
            return;
        }

        int sizeListA = a.size();
        int sizeListB = b.size();

        if (sizeListA != sizeListB) {
            diff.put(field, a + " vs " + b);
        }

        // List equality compares elements in order, so the same lore lines in a different order
        // still produce an entry.
        if (!Objects.equals(a, b)) {
            diff.put(field, a + " vs " + b);
        }
    }

}
