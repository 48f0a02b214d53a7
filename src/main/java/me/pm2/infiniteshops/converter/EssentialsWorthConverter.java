/*
 * Imports an Essentials worth.yml as sell-only shop pages. convert drives the whole run: it finds
 * the file, backs up existing shop files, and resolves each worth key to a Material, keeping the
 * highest price per material. It then writes one category file per 45 items, linked by arrow
 * buttons, and can optionally back up config.yml and rebuild the main menu before recreating the
 * shop inventory. A shared report list is passed through every helper and written to a text file
 * at the end. Each key is resolved through the Essentials item database by reflection, then an
 * enum lookup, matchMaterial, and a rename table.
 */
package me.pm2.infiniteshops.converter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.shops.editor.ItemBuilder;
import me.pm2.infiniteshops.shops.enums.ButtonAction;
import me.pm2.infiniteshops.shops.enums.ItemType;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.shops.gui.ShopInventory;
import me.pm2.infiniteshops.utils.ChatUtils;
import me.pm2.infiniteshops.utils.managers.LetterGenerator;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Imports an Essentials worth table into sell-only shop menus. Each item's
 * worth value becomes its sell price; buying is disabled (buy=null).
 *
 * Large catalogs are split into multiple menus of up to 45 items each,
 * linked by Next/Previous arrows. Optionally the main menu is rebuilt so
 * slot 5 opens page 1.
 *
 * Source: plugins/Essentials(X)/worth.yml  (section 'worth: ITEM: value')
 */
public class EssentialsWorthConverter extends ConverterManager {

    /**
     * Checked in this order and the first folder holding a worth.yml wins, so Essentials takes
     * precedence over EssentialsX.
     */
    private static final String[] ESS_FOLDERS = {"Essentials", "EssentialsX"};
    /** Maximum number of items placed on one page. */
    private static final int ITEMS_PER_PAGE = 45;

    private final String name;

    public EssentialsWorthConverter(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void convert(boolean copyMainToConfigMainMenu) {
        // When no file or no 'worth' section is found, the method returns before any backup or
        // report file is made.
        File worthFile = findWorthFile();
        if (worthFile == null) {
            ChatUtils.log("&c[InfiniteShops] No Essentials worth.yml found in plugins/Essentials(X)/. Nothing imported.");
            return;
        }
        YamlConfiguration worthCfg = YamlConfiguration.loadConfiguration(worthFile);
        ConfigurationSection worth = worthCfg.getConfigurationSection("worth");
        if (worth == null) {
            ChatUtils.log("&c[InfiniteShops] worth.yml has no 'worth' section. Nothing imported.");
            return;
        }

        List<String> report = new ArrayList<>();
        report.add("Essentials worth.yml import from: " + worthFile.getParentFile().getName());
        report.add("");
        // An array is used so the two counters can be bumped inside loops; index 0 counts pages
        // written and index 1 counts items placed.
        int[] counts = {0, 0}; // {pages, itemsImported}

        // Runs before any category file is written, so existing shop files are copied before
        // toFile can overwrite ones with the same id.
        backupExistingShops(report);

        // Resolve every entry to a Material; consolidate duplicates by max value.
        LinkedHashMap<Material, Double> byMaterial = new LinkedHashMap<>();
        // Only top-level keys are read. The LinkedHashMap keeps file order, and a duplicate keeps
        // its first position even when a later, higher price replaces its value.
        for (String key : worth.getKeys(false)) {
            Material mat = resolveMaterial(key);
            if (mat == null) {
                report.add("Skipped '" + key + "': unresolvable / non-item material (custom or legacy).");
                continue;
            }
            Double price = extractPrice(worth, key, report);
            // Zero, negative and unparsable values all land here.
            if (price == null || price <= 0) {
                report.add("Skipped '" + key + "': no positive sell value.");
                continue;
            }
            Double prev = byMaterial.get(mat);
            if (prev != null) {
                report.add("Duplicate material " + mat + " (from '" + key + "'): kept the higher price.");
                // On an equal price the earlier entry is kept. The duplicate line is reported
                // whether or not the price was replaced.
                if (price <= prev) continue;
            }
            byMaterial.put(mat, price);
        }

        List<Map.Entry<Material, Double>> sellables = new ArrayList<>(byMaterial.entrySet());
        if (sellables.isEmpty()) {
            ChatUtils.log("&c[InfiniteShops] No sellable items found in worth.yml.");
            return;
        }

        // For example, 100 materials give ceil(100/45) = 3 pages holding 45, 45 and 10 items.
        int pages = (int) Math.ceil(sellables.size() / (double) ITEMS_PER_PAGE);
        Map<Integer, String> mainMenu = new LinkedHashMap<>(); // mainSlot -> categoryId

        for (int p = 0; p < pages; p++) {
            // Page 1 is essentials_worth and later pages are essentials_worth_2, _3 and so on; the
            // arrow targets below use the same scheme.
            String categoryId = (p == 0) ? "essentials_worth" : ("essentials_worth_" + (p + 1));
            ShopCategory category = new ShopCategory(categoryId);
            category.setName("&6Sell Shop" + (pages > 1 ? " &7(" + (p + 1) + "/" + pages + ")" : ""));
            category.setMaterial(Material.GOLD_INGOT);
            // For page index 2 of 100 items this is min(45, 100 - 90) = 10.
            int onThisPage = Math.min(ITEMS_PER_PAGE, sellables.size() - (p * ITEMS_PER_PAGE));
            // Multi-page shops always get 6 rows so slots 45 and 53 exist for arrows. A single
            // page gets ceil(items/9) rows, so 20 items gives 3; 45 items at most means no more
            // than 5 rows.
            category.setSize(pages > 1 ? 6 : Math.max(1, Math.min(6, (int) Math.ceil(onThisPage / 9.0))));

            int start = p * ITEMS_PER_PAGE;
            int end = Math.min(start + ITEMS_PER_PAGE, sellables.size());
            // Slots restart at 0 on each page and reach at most 44, leaving the bottom row free
            // for arrows.
            int slot = 0;
            for (int i = start; i < end; i++) {
                Map.Entry<Material, Double> e = sellables.get(i);
                // The id is the lowercase material name, which is unique within a page because
                // duplicates were merged above.
                ShopCategory.ShopItemWrapper w = new ShopCategory.ShopItemWrapper(e.getKey().name().toLowerCase(), ItemType.ITEM, e.getKey());
                ItemStack display = new ItemStack(e.getKey());
                w.setDisplayItem(display);
                // A clone, so the sold item and the display item are separate stacks.
                w.setItem(display.clone());
                w.setShopCategoryId(categoryId);
                w.setShowInInventory(true);
                w.setSlot(slot++);
                ShopCategory.Prices prices = new ShopCategory.Prices();
                prices.setEcoType(EcoType.VAULT);
                prices.setBuyPrice(null);                 // Essentials: sell-only
                prices.setSellPrice(e.getValue());        // sell = worth value
                w.setPrices(prices);
                category.addItem(w);
                counts[1]++;
            }

            // arrows on multi-page shops (none on a single page)
            if (pages > 1) {
                // Every page except the last gets a next arrow, and every page except the first
                // gets a previous arrow. For p = 1 the back target is the unsuffixed first id; for
                // p = 2 it is essentials_worth_2, the second page.
                if (p < pages - 1)
                    category.addItem(navButton(categoryId, true, "essentials_worth_" + (p + 2)));
                if (p > 0)
                    category.addItem(navButton(categoryId, false,
                            p == 1 ? "essentials_worth" : ("essentials_worth_" + p)));
            }
            category.toFile(null);
            counts[0]++;
            // Only page 1 goes into the main menu. Key 4 is the zero-based fifth slot of the top
            // row.
            if (p == 0) mainMenu.put(4, categoryId); // main-menu slot 5 -> page 1
        }
        // Called once after all page files are written and before the shop inventory is recreated.
        instance.getShopCategoriesStorage().removeAndClose();

        if (copyMainToConfigMainMenu) {
            // A failed config backup is only reported; the rebuild still goes ahead.
            backupConfig(report);
            try {
                buildMainMenu(mainMenu, report);
            } catch (Exception e) {
                report.add("ERROR rebuilding main menu: " + e.getMessage());
            }
        }

        // Recreated after the pages and any main-menu settings are saved, so the new inventory is
        // built from them.
        instance.setShopInventory(new ShopInventory(instance));
        writeReport(report);
        ChatUtils.log("&a[InfiniteShops] Imported " + counts[1] + " sellable item(s) into " + counts[0]
                + " page(s) from Essentials worth.yml"
                + (copyMainToConfigMainMenu ? " (main menu rebuilt)." : "; open with /shop essentials_worth.")
                + " See import-report-essentialsworth.txt.");
    }

    /**
     * For a subsection of data values, it prefers "0", then "*", then the first other positive
     * numeric key, and returns null if none is found. A scalar is read as a number, or else parsed
     * from a trimmed string, so " 12.5 " gives 12.5. Non-positive scalars are returned unchanged
     * and the caller filters them out.
     */
    private Double extractPrice(ConfigurationSection worth, String key, List<String> report) {
        if (worth.isConfigurationSection(key)) {
            ConfigurationSection sub = worth.getConfigurationSection(key);
            for (String preferred : new String[]{"0", "*"}) {
                if (isNumeric(sub, preferred) && sub.getDouble(preferred) > 0) {
                    report.add("Item '" + key + "': used data-value '" + preferred + "' price; other variants not imported.");
                    return sub.getDouble(preferred);
                }
            }
            for (String dk : sub.getKeys(false)) {
                if (isNumeric(sub, dk) && sub.getDouble(dk) > 0) {
                    report.add("Item '" + key + "': used data-value '" + dk + "' price; other variants not imported.");
                    return sub.getDouble(dk);
                }
            }
            return null;
        }
        if (worth.isDouble(key) || worth.isInt(key) || worth.isLong(key)) return worth.getDouble(key);
        String s = worth.getString(key);
        if (s != null) {
            try { return Double.parseDouble(s.trim()); } catch (NumberFormatException ignored) { }
        }
        return null;
    }

    /**
     * Only values stored as numbers count, so a numeric string inside a subsection is skipped,
     * unlike a top-level string value.
     */
    private boolean isNumeric(ConfigurationSection sec, String dataKey) {
        return sec.isDouble(dataKey) || sec.isInt(dataKey) || sec.isLong(dataKey);
    }

    /** Looks for worth.yml in the Essentials / EssentialsX plugin folders. */
    private File findWorthFile() {
        // The parent of this plugin's data folder is the plugins directory.
        File plugins = instance.getDataFolder().getParentFile();
        for (String folder : ESS_FOLDERS) {
            File f = new File(new File(plugins, folder), "worth.yml");
            if (f.isFile()) return f;
        }
        return null;
    }

    // Known renamed materials that a plain enum lookup or
    // Material.matchMaterial would miss (e.g. SCUTE -> TURTLE_SCUTE).
    private static final java.util.Map<String, String> MATERIAL_RENAMES = new java.util.HashMap<>();
    static {
        // Consulted last and keyed by the uppercased input. A target missing from the running
        // server's enum makes valueOf throw, which the lookup turns into null.
        MATERIAL_RENAMES.put("SCUTE", "TURTLE_SCUTE");
        MATERIAL_RENAMES.put("FIREWORK", "FIREWORK_ROCKET");
        MATERIAL_RENAMES.put("FIREWORK_CHARGE", "FIREWORK_STAR");
        MATERIAL_RENAMES.put("GRASS", "SHORT_GRASS");
        MATERIAL_RENAMES.put("GRASS_PATH", "DIRT_PATH");
        MATERIAL_RENAMES.put("ZOMBIE_PIGMAN_SPAWN_EGG", "ZOMBIFIED_PIGLIN_SPAWN_EGG");
    }

    /**
     * Resolve an Essentials worth.yml item name (e.g. "DIAMOND",
     * "minecraft:oak_sign") to a modern Material, or null if it is a
     * legacy/non-item/unknown name. Consults Essentials' own item database
     * first (via reflection - no compile-time dep), then a direct enum
     * lookup, then Material.matchMaterial, and finally the list of known
     * renames.
     */
    private static Material resolveMaterial(String name) {
        // Null or blank names are rejected before any lookup.
        if (name == null || name.trim().isEmpty()) return null;
        String trimmed = name.trim();

        // The Essentials database is tried first, so any alias it knows wins over the enum lookups
        // below.
        Material viaEss = resolveViaEssentials(trimmed);
        if (viaEss != null) return viaEss;

        String upper = trimmed.toUpperCase();
        try {
            // Exact match on the uppercased name; legacy constants are not returned here and fall
            // through to the next lookup.
            Material direct = Material.valueOf(upper);
            if (!direct.isLegacy()) return validItem(direct);
        } catch (IllegalArgumentException ignored) { }

        // matchMaterial also accepts namespaced forms such as "minecraft:oak_sign".
        Material m = Material.matchMaterial(trimmed);
        if (m != null && !m.isLegacy()) return validItem(m);

        String renamed = MATERIAL_RENAMES.get(upper);
        if (renamed != null) {
            try { return validItem(Material.valueOf(renamed)); } catch (IllegalArgumentException ignored) { }
        }
        return null;
    }

    /**
     * Every reflection failure is swallowed and gives null. Only a plugin registered under the
     * name "Essentials" is consulted.
     */
    private static Material resolveViaEssentials(String name) {
        try {
            org.bukkit.plugin.Plugin ess = Bukkit.getPluginManager().getPlugin("Essentials");
            if (ess == null) return null;
            Object itemDb = ess.getClass().getMethod("getItemDb").invoke(ess);
            if (itemDb == null) return null;

            try {
                // If get returns a stack whose type fails validItem, the code falls through to
                // getFromLegacy.
                Object stack = itemDb.getClass().getMethod("get", String.class).invoke(itemDb, name);
                if (stack instanceof ItemStack) {
                    Material m = validItem(((ItemStack) stack).getType());
                    if (m != null) return m;
                }
            } catch (Throwable ignored) { }

            try {
                Object mat = itemDb.getClass().getMethod("getFromLegacy", String.class).invoke(itemDb, name);
                // A result that is not a Material falls out of the try and gives null.
                if (mat instanceof Material) return validItem((Material) mat);
            } catch (Throwable ignored) { }
        } catch (Throwable ignored) { }
        return null;
    }

    /**
     * Rejects null, AIR, legacy constants and materials that have no item form.
     */
    private static Material validItem(Material m) {
        return (m == null || m == Material.AIR || m.isLegacy() || !m.isItem()) ? null : m;
    }

    /** A navigation button to another generated category. */
    private ShopCategory.ShopItemWrapper navButton(String categoryId, boolean next, String targetCategory) {
        // The ids differ for next and previous, so a middle page holding both arrows has no clash.
        ShopCategory.ShopItemWrapper button = new ShopCategory.ShopItemWrapper(
                next ? "next" : "previous", ItemType.BUTTON, Material.ARROW);
        ItemStack item = new ItemBuilder(Material.ARROW)
                .withName(next ? "&aNext page" : "&cPrevious page")
                .withLore(Arrays.asList("", "&fClick to go to &a" + targetCategory))
                .toItem();
        button.setDisplayItem(item);
        button.setShopCategoryId(categoryId);
        button.setButtonAction(ButtonAction.OPEN_MENU);
        button.setButtonValue(targetCategory);
        // Slots 45 and 53 are the first and last slots of the sixth row, matching the 6-row size
        // set for multi-page shops.
        button.setSlot(next ? 53 : 45); // bottom row of the 6-row page, right / left
        return button;
    }

    /** Copy existing shop files aside before they are replaced. */
    private void backupExistingShops(List<String> report) {
        File shops = new File(instance.getDataFolder(), "shops");
        // Only .yml files are matched. listFiles gives null when the shops folder is absent, so
        // there is nothing to back up.
        File[] existing = shops.listFiles((dir, n) -> n.toLowerCase().endsWith(".yml"));
        if (existing == null || existing.length == 0) return;
        // The millisecond timestamp gives each import run its own backup folder.
        File backup = new File(instance.getDataFolder(), "shops_backup_worth_import_" + System.currentTimeMillis());
        if (!backup.exists() && !backup.mkdirs()) {
            report.add("WARNING: could not create backup folder; existing shops were NOT backed up.");
            return;
        }
        int n = 0;
        for (File f : existing) {
            try {
                // One failed copy does not stop the others, and n counts only the successful
                // copies.
                Files.copy(f.toPath(), new File(backup, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                n++;
            } catch (IOException e) {
                report.add("WARNING: failed to back up " + f.getName() + ": " + e.getMessage());
            }
        }
        report.add("Backed up " + n + " existing shop file(s) to " + backup.getName() + "/.");
        report.add("");
    }

    /** Back up config.yml before the main menu is overwritten. */
    private void backupConfig(List<String> report) {
        try {
            File cfg = new File(instance.getDataFolder(), "config.yml");
            // With no config.yml there is no backup and no report line.
            if (!cfg.isFile()) return;
            File dest = new File(instance.getDataFolder(), "config_backup_worth_import_" + System.currentTimeMillis() + ".yml");
            // Without REPLACE_EXISTING the copy throws if the target already exists; the catch
            // below reports this.
            Files.copy(cfg.toPath(), dest.toPath());
            report.add("WARNING: main menu will be overwritten. Backed up config.yml to " + dest.getName() + ".");
        } catch (IOException e) {
            report.add("WARNING: could not back up config.yml before rebuilding the main menu: " + e.getMessage());
        }
    }

    /**
     * Rebuild the main config menu so that slot 5 opens the first sell page
     * (or the only page); all other slots get a filler pane.
     */
    private void buildMainMenu(Map<Integer, String> mainMenu, List<String> report) {
        if (mainMenu.isEmpty()) {
            report.add("Main menu not rebuilt: nothing to place.");
            return;
        }
        // With the single key 4, rows = 4/9 + 1 = 1.
        int maxSlot = mainMenu.keySet().stream().mapToInt(Integer::intValue).max().orElse(8);
        int rows = Math.max(1, Math.min(6, (maxSlot / 9) + 1));
        String prefix = "inventory.";
        instance.getSettings().setSettings(prefix + "size", rows);
        List<String> menu = new ArrayList<>();
        Map<Character, String> categories = new LinkedHashMap<>();
        // The filler is a random letter, and each category letter is drawn while excluding the
        // filler and the letters already used. Slot 4 alone gives a row of four fillers, one
        // category letter, then four fillers.
        String filler = LetterGenerator.getRandom(null);
        for (int r = 0; r < rows; r++) {
            StringBuilder row = new StringBuilder();
            for (int c = 0; c < 9; c++) {
                int slot = (r * 9) + c;
                if (mainMenu.containsKey(slot)) {
                    List<Character> used = new ArrayList<>(categories.keySet());
                    used.add(filler.charAt(0));
                    String ch = LetterGenerator.getRandom(used);
                    row.append(ch);
                    categories.put(ch.charAt(0), mainMenu.get(slot));
                } else {
                    row.append(filler);
                }
            }
            menu.add(row.toString());
        }
        // Each key is set to null before it is rewritten, so old rows, category letters and
        // replacements do not survive next to the new ones.
        instance.getSettings().setSettings(prefix + "menu", null);
        instance.getSettings().setSettings(prefix + "menu", menu);
        instance.getSettings().setSettings(prefix + "categories", null);
        for (Map.Entry<Character, String> e : categories.entrySet()) {
            instance.getSettings().setSettings(prefix + "categories." + e.getKey(), e.getValue());
        }
        instance.getSettings().setSettings(prefix + "replaces", null);
        // Maps the filler letter to a gray glass pane.
        instance.getSettings().setSettings(prefix + "replaces." + filler, Material.GRAY_STAINED_GLASS_PANE.toString());
        // Saved once, after all the settings changes.
        instance.getFileHandlers().getConfigFile().save();
        report.add("Main menu rebuilt to point at the imported sell shop.");
    }

    private void writeReport(List<String> report) {
        // The report file is overwritten on each run. Write errors are ignored, so the console
        // message at the end of convert is then the only record.
        try (FileWriter w = new FileWriter(new File(instance.getDataFolder(), "import-report-essentialsworth.txt"))) {
            for (String line : report) w.write(line + System.lineSeparator());
        } catch (IOException ignored) { }
    }
}
