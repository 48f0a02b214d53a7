/*
 * Imports EconomyShopGUI section and shop YAML files from a sibling plugin folder into
 * InfiniteShops categories, then optionally rewrites the main-menu layout in the config. convert
 * locates the source folder, backs up existing shop files, and walks every .yml under sections
 * recursively. Each one goes to importSection, which pairs it with the same relative path under
 * shops and builds one category per page through buildItem, applyMeta, readPrice and setSlot. A
 * shared report list and a two-element counts array are threaded through every step, and the
 * report is written to a text file at the end. Slots claimed by top-level sections collect in a
 * map that buildMainMenu turns into a character grid.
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
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.enchant.EnchantParser;
import me.pm2.infiniteshops.utils.managers.LetterGenerator;

import org.bukkit.Material;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Imports the EconomyShopGUI sections/shops layout into InfiniteShops.
 *
 * <p>Each ESGUI section page becomes one InfiniteShops category (a multi-page section becomes several
 * categories joined by prev/next buttons), items with {@code section: <name>} become buttons that open
 * that category, and the main menu can be rebuilt from the top-level section slots.
 *
 * <p>Economies with no Free equivalent default to VAULT; items that cannot be imported are skipped with
 * a report entry. Existing InfiniteShops shop files are backed up first.
 */
public class EconomyShopGuiFreeConverter extends ConverterManager {

    /** Plugin folder names to probe, in priority order. */
    private static final String[] ESGUI_FOLDERS = {"EconomyShopGUI", "EconomyShopGUI-Premium"};

    /**
     * Held here and returned by getName; the superclass keeps its own separate name field.
     */
    private final String name;

    /**
     * Runs the no-argument ConverterManager constructor implicitly, which captures the plugin
     * instance used for every data-folder, storage and settings access below.
     */
    public EconomyShopGuiFreeConverter(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void convert(boolean copyMain) {
        // When this is null the method returns at once, so no backup, report file or inventory
        // rebuild happens.
        File esgui = findEsguiFolder();
        if (esgui == null) {
            ChatUtils.log("&c[InfiniteShops] No EconomyShopGUI folder with a /sections directory found in plugins/. "
                    + "Nothing imported.");
            return;
        }

        // Neither directory is created here. If shops is missing, every section is later skipped
        // by importSection's existence check.
        File sectionsDir = new File(esgui, "sections");
        File shopsDir = new File(esgui, "shops");

        List<String> report = new ArrayList<>();
        report.add("EconomyShopGUI Free import from: " + esgui.getName());
        report.add("");

        // Passed by reference so importSection and buildItem can increment it. Index 0 counts
        // category pages kept, and index 1 counts priced items (navigation and section buttons are
        // not counted).
        int[] counts = {0, 0}; // {categories, items}
        // Filled by importSection in file order; a later section with the same slot replaces the
        // earlier entry.
        Map<Integer, String> mainMenu = new LinkedHashMap<>(); // grid slot -> first category id

        // Runs before any category is written, so the backup holds the pre-import shop files.
        backupExistingShops(report);

        List<File> files = new ArrayList<>();
        collectYml(sectionsDir, files);

        // Each section is wrapped separately, so one failure is reported and the loop continues.
        // Pages of that section saved before the exception stay saved.
        for (File f : files) {
            try {
                importSection(f, sectionsDir, shopsDir, mainMenu, report, counts);
            } catch (Exception ex) {
                report.add("ERROR importing section '" + f.getName() + "': " + ex.getMessage());
            }
        }

        // Close the cached shop categories storage.
        instance.getShopCategoriesStorage().removeAndClose();

        // Skipped entirely when copyMain is false, leaving the existing main-menu settings
        // untouched.
        if (copyMain) {
            try {
                buildMainMenu(mainMenu, report);
            } catch (Exception ex) {
                report.add("ERROR rebuilding main menu: " + ex.getMessage());
            }
        }

        // Created last, after all category files and menu settings have been written.
        instance.setShopInventory(new ShopInventory(instance));

        // writeReport prepends the summary line, so the log message below repeats what the file
        // starts with.
        writeReport(report, counts, copyMain);
        ChatUtils.log("&a[InfiniteShops] Imported " + counts[0] + " categories / " + counts[1] + " items from "
                + "EconomyShopGUI. See import-report-economyshopgui.txt for skipped/simplified entries.");
    }

    /** Convert one ESGUI section (and its paired shops file) into one or more InfiniteShops categories. */
    private void importSection(File sectionFile, File sectionsDir, File shopsDir,
                               Map<Integer, String> mainMenu, List<String> report, int[] counts) {
        // Path of the section file relative to sections, with forward slashes. For example,
        // sections/ores/gems.yml gives "ores/gems.yml", which is then looked up under shops.
        String relative = sectionsDir.toURI().relativize(sectionFile.toURI()).getPath();
        // Strips the extension case-insensitively: "Gems.YML" becomes "Gems", and that becomes the
        // category id.
        String baseId = sectionFile.getName().replaceAll("(?i)\\.yml$", "");
        // True only for files directly inside sections; nested files can still be imported but
        // never claim a main-menu slot.
        boolean topLevel = sectionFile.getParentFile().equals(sectionsDir);

        YamlConfiguration sec = YamlConfiguration.loadConfiguration(sectionFile);
        // A missing enable key counts as enabled.
        if (!sec.getBoolean("enable", true)) {
            report.add("Section '" + baseId + "': disabled (enable: false), skipped.");
            return;
        }
        // Display-only sections are skipped before the shops file is even looked up.
        if (sec.getBoolean("display-item", false)) {
            report.add("Section '" + baseId + "': decorative display-item, skipped (no shop).");
            return;
        }
        // Only sections with a matching shops file are imported.
        File shopFile = new File(shopsDir, relative);
        // Resolves to the same sub-path under shops; sections without that counterpart produce no
        // category.
        if (!shopFile.exists()) {
            report.add("Section '" + baseId + "': no matching shops/" + relative + ", skipped.");
            return;
        }

        YamlConfiguration shop = YamlConfiguration.loadConfiguration(shopFile);
        ConfigurationSection pages = shop.getConfigurationSection("pages");
        if (pages == null) {
            report.add("Section '" + baseId + "': shops file has no 'pages', skipped.");
            return;
        }

        // Title fallback chain: title, then item.name, then item.displayname, and finally the file
        // base name.
        String titleRaw = sec.getString("title", sec.getString("item.name", sec.getString("item.displayname", baseId)));
        Material icon = resolveMaterial(sec.getString("item.material"));
        List<String> sectionLore = sec.getStringList("item.lore");
        // Parsed once per section, so an unsupported economy is reported once rather than per
        // item.
        EcoType sectionEco = parseSectionEconomy(sec.getString("economy"), baseId, report);
        // Boxed so that an absent key can be told apart from an explicit slot 0.
        Integer slotValue = sec.contains("slot") ? sec.getInt("slot") : null; // null = not pinned to main menu

        // Pages are processed in the order the configuration returns their keys. The index, not
        // the key name, drives the id suffix and the navigation targets.
        List<String> pageKeys = new ArrayList<>(pages.getKeys(false));
        for (int pi = 0; pi < pageKeys.size(); pi++) {
            ConfigurationSection page = pages.getConfigurationSection(pageKeys.get(pi));
            if (page == null) continue;
            ConfigurationSection itemsSec = page.getConfigurationSection("items");
            if (itemsSec == null) continue;

            // The first page keeps the section id; later pages get a numeric suffix (id2, id3, ...).
            String categoryId = (pi == 0) ? baseId : baseId + (pi + 1);

            // Counts every declared page, including ones skipped for lacking items.
            boolean multiPage = pageKeys.size() > 1;
            ShopCategory category = new ShopCategory(categoryId);
            category.setName(titleRaw);
            category.setMaterial(icon != null ? icon : Material.CHEST);
            // Rows = max(declared gui-rows, rows needed for the items), capped at 6; a multi-page
            // section always uses 6 rows so the nav buttons land on the bottom row.
            int itemCount = itemsSec.getKeys(false).size();
            // Example: 10 items give ceil(10/9.0) = 2 rows. With gui-rows: 3, rows becomes max(3,
            // 2) = 3; with no gui-rows it becomes 2.
            int neededRows = Math.max(1, (int) Math.ceil(itemCount / 9.0));
            int rows = multiPage ? 6 : Math.max(1, Math.min(6, Math.max(page.getInt("gui-rows", 0), neededRows)));
            category.setSize(rows);
            if (!sectionLore.isEmpty()) category.setLore(sectionLore);

            // Advances only when an item or button was actually built, so skipped entries leave no
            // gap. It also advances for items that set their own slot.
            int autoSlot = 0;
            for (String itemKey : itemsSec.getKeys(false)) {
                ConfigurationSection itemSec = itemsSec.getConfigurationSection(itemKey);
                if (itemSec == null) continue;
                try {
                    // Errors thrown while building one item are caught below, so the remaining
                    // items of the page still import.
                    ShopCategory.ShopItemWrapper wrapper = buildItem(categoryId, itemKey, itemSec, sectionEco, report, counts, autoSlot);
                    if (wrapper != null) {
                        category.addItem(wrapper);
                        autoSlot++;
                    }
                } catch (Exception ex) {
                    report.add("Item '" + categoryId + "/" + itemKey + "': import error ("
                            + ex.getClass().getSimpleName() + ") - skipped.");
                }
            }

            if (multiPage) {
                // Every page but the last links forward. On page index 0 of "gems" the target is
                // "gems2".
                if (pi < pageKeys.size() - 1) category.addItem(navButton(categoryId, true, baseId + (pi + 2)));
                // Page index 1 links back to the unsuffixed base id because the first page has
                // none. Index 2 links back to "gems2".
                if (pi > 0) category.addItem(navButton(categoryId, false, pi == 1 ? baseId : baseId + pi));
            }

            // A page of a multi-page section always holds at least one nav button, so only
            // single-page sections can be dropped here.
            if (category.getItems().isEmpty()) {
                report.add("Category '" + categoryId + "': no importable items, skipped.");
                continue;
            }

            // Each page is persisted as it is built, before the main-menu check.
            category.toFile(null);
            counts[0]++;

            // Only a top-level, visible, non-sub section with a slot owns a main-menu grid slot.
            if (pi == 0 && topLevel && !sec.getBoolean("sub-section", false) && !sec.getBoolean("hidden", false)
                    && slotValue != null) {
                // Records only the first page's id, so the main menu opens the start of a
                // paginated section.
                mainMenu.put(slotValue, categoryId);
            }
        }
    }

    /** Legacy material names mapped to their current equivalents. */
    private static final Map<String, String> MATERIAL_RENAMES = new HashMap<>();
    static {
        // Consulted only after the enum lookup and both matchMaterial attempts fail. If the mapped
        // name also doesn't exist on the running server, resolution still yields null.
        MATERIAL_RENAMES.put("SCUTE", "TURTLE_SCUTE");
        MATERIAL_RENAMES.put("FIREWORK", "FIREWORK_ROCKET");
        MATERIAL_RENAMES.put("FIREWORK_CHARGE", "FIREWORK_STAR");
        MATERIAL_RENAMES.put("DISC_FRAGMENT", "DISC_FRAGMENT_5");
        MATERIAL_RENAMES.put("GRASS", "SHORT_GRASS");
        MATERIAL_RENAMES.put("GRASS_PATH", "DIRT_PATH");
        MATERIAL_RENAMES.put("ZOMBIE_PIGMAN_SPAWN_EGG", "ZOMBIFIED_PIGLIN_SPAWN_EGG");
    }

    /** Case-insensitive, alias-aware material lookup with a legacy-rename fallback; null if unresolvable. */
    private static Material resolveMaterial(String name) {
        // Null or blank input yields null; callers then fall back to CHEST for buttons or skip the
        // item.
        if (name == null || name.trim().isEmpty()) return null;
        String trimmed = name.trim();
        String upper = trimmed.toUpperCase();
        try {
            // Exact path: " diamond " is trimmed and uppercased to DIAMOND.
            return Material.valueOf(upper);
        } catch (IllegalArgumentException ignored) {
            // Not a current enum name: try the alias lookup, then a legacy rename (e.g. SCUTE).
            Material m = Material.matchMaterial(trimmed);
            // The second call with true also accepts legacy material names.
            if (m == null) m = Material.matchMaterial(trimmed, true);
            if (m != null) return m;
            String renamed = MATERIAL_RENAMES.get(upper);
            if (renamed != null) {
                try {
                    return Material.valueOf(renamed);
                } catch (IllegalArgumentException ignoredToo) {
                    return null;
                }
            }
            return null;
        }
    }

    /** Build one InfiniteShops item from an ESGUI item, or null when the item cannot be imported. */
    private ShopCategory.ShopItemWrapper buildItem(String categoryId, String key, ConfigurationSection itemSec,
                                                   EcoType sectionEco, List<String> report, int[] counts, int autoSlot) {
        // Prefix reused in every report line for this item.
        String ctx = "Item '" + categoryId + "/" + key + "'";

        // An item that points at another section becomes an OPEN_MENU button. It gets no price and
        // is not counted in counts[1].
        String section = itemSec.getString("section");
        if (section != null && !section.isEmpty()) {
            Material sel = resolveMaterial(itemSec.getString("material"));
            // The material is resolved again inside applyMeta, which returns null only when it is
            // unresolvable; the button then keeps no display item.
            ShopCategory.ShopItemWrapper btn = new ShopCategory.ShopItemWrapper(key, ItemType.BUTTON,
                    sel != null ? sel : Material.CHEST);
            ItemStack disp = applyMeta(itemSec, btn, report, ctx);
            if (disp != null) btn.setDisplayItem(disp);
            btn.setShopCategoryId(categoryId);
            btn.setButtonAction(ButtonAction.OPEN_MENU);
            // The raw section name is stored as the button target, unchanged.
            btn.setButtonValue(section);
            setSlot(btn, itemSec, autoSlot);
            return btn;
        }

        Material material = resolveMaterial(itemSec.getString("material"));
        // Items without a resolvable vanilla material are skipped and reported.
        if (material == null) {
            report.add(ctx + ": unresolvable material '" + itemSec.getString("material") + "' (custom/unsupported item) - skipped.");
            return null;
        }

        // Missing, zero or negative stack-size becomes 1; 64 stays 64.
        int amount = Math.max(1, itemSec.getInt("stack-size", 1));

        ItemStack stack = new ItemStack(material, amount);

        // Same resolved material as the stack, so the material check above also holds here.
        ShopCategory.ShopItemWrapper wrapper = new ShopCategory.ShopItemWrapper(key, ItemType.ITEM, material);
        // The display copy carries the name, lore and enchantments; its amount is then set to the
        // stack size.
        ItemStack disp = applyMeta(itemSec, wrapper, report, ctx);
        if (disp != null) {
            disp.setAmount(amount);
            wrapper.setDisplayItem(disp);
            // Cloned so that the sold item and the display item are separate stacks.
            wrapper.setItem(disp.clone());
        } else {
            wrapper.setDisplayItem(stack);
            wrapper.setItem(stack.clone());
        }

        wrapper.setShopCategoryId(categoryId);
        wrapper.setShowInInventory(true);
        setSlot(wrapper, itemSec, autoSlot);

        // A one-element array lets readPrice switch the currency. Buy is read first, then sell.
        // For example, a flat buy of 10 in an EXP section plus sell-prices of VAULT::5 ends with
        // VAULT for both prices.
        EcoType[] ecoHolder = {sectionEco};
        Double buy = readPrice(itemSec, "buy", "buy-prices", ecoHolder, report, ctx);
        Double sell = readPrice(itemSec, "sell", "sell-prices", ecoHolder, report, ctx);
        // Reached only when both prices are missing, negative or in no Free currency; one of them
        // alone is enough to keep the item.
        if (buy == null && sell == null) {
            report.add(ctx + ": no Free-compatible buy or sell price - skipped.");
            return null;
        }

        ShopCategory.Prices prices = new ShopCategory.Prices();
        prices.setEcoType(ecoHolder[0]);
        prices.setBuyPrice(buy);
        prices.setSellPrice(sell);
        wrapper.setPrices(prices);

        // Counted only after the item has at least one price.
        counts[1]++;
        return wrapper;
    }

    /** Build a display item from the ESGUI meta (name, lore, enchantments, spawner type); null if the material is unknown. */
    private ItemStack applyMeta(ConfigurationSection itemSec, ShopCategory.ShopItemWrapper wrapper,
                                List<String> report, String ctx) {
        // Resolved here too so the method serves both buttons and priced items.
        Material material = resolveMaterial(itemSec.getString("material"));
        if (material == null) return null;
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Materials such as AIR have no meta; the bare stack is returned then.
        if (meta == null) return item;

        // name wins over displayname; both are color-formatted.
        String name = itemSec.getString("name", itemSec.getString("displayname"));
        if (name != null) meta.setDisplayName(ColorUtils.format(name));

        List<String> lore = itemSec.getStringList("lore");
        if (!lore.isEmpty()) {
            List<String> fixed = new ArrayList<>();
            for (String line : lore) fixed.add(ColorUtils.format(line));
            meta.setLore(fixed);
        }

        // Enchantments as "name:level" strings; the level defaults to 1.
        for (String line : itemSec.getStringList("enchantments")) {
            // Example: "sharpness:5" gives level 5, while "sharpness" or "sharpness:x" keep level
            // 1.
            String[] split = line.split(":");
            Enchantment ench = EnchantParser.getEnchant(split[0]);
            int level = 1;
            if (split.length > 1) {
                try { level = Integer.parseInt(split[1]); } catch (NumberFormatException ignored) { /* keep 1 */ }
            }
            if (ench == null) {
                report.add(ctx + ": unknown enchantment '" + split[0] + "' ignored.");
                continue;
            }
            // Enchanted books store the enchantment rather than wear it. The true argument allows
            // levels above the vanilla maximum.
            if (meta instanceof EnchantmentStorageMeta) {
                ((EnchantmentStorageMeta) meta).addStoredEnchant(ench, level, true);
            } else {
                meta.addEnchant(ench, level, true);
            }
        }

        // Legacy spawner type.
        if (material == Material.SPAWNER && itemSec.getString("spawnertype") != null
                && meta instanceof BlockStateMeta) {
            // Invalid entity names from EntityType.valueOf land in the catch, and the spawner
            // stays untyped.
            try {
                BlockStateMeta bsm = (BlockStateMeta) meta;
                if (bsm.getBlockState() instanceof CreatureSpawner) {
                    CreatureSpawner cs = (CreatureSpawner) bsm.getBlockState();
                    // The name is uppercased first, so "zombie" becomes ZOMBIE.
                    cs.setSpawnedType(EntityType.valueOf(itemSec.getString("spawnertype").toUpperCase()));
                    // The edited state must be written back into the meta, and the meta back into
                    // the item further down.
                    bsm.setBlockState(cs);
                    meta = bsm;
                }
            } catch (Exception ex) {
                report.add(ctx + ": unknown spawnertype '" + itemSec.getString("spawnertype") + "', imported as a blank spawner.");
            }
        }

        // Applied once, after every edit above.
        item.setItemMeta(meta);

        // Exotic Free fields with no InfiniteShops storage - reported, not silently dropped.
        for (String exotic : new String[]{"potiontypes", "recipes", "skullowner", "armorcolor"}) {
            if (itemSec.contains(exotic)) {
                report.add(ctx + ": '" + exotic + "' is not imported (advanced item meta).");
            }
        }

        return item;
    }

    /** Read Free's flat {@code buy}/{@code sell} number, else the multi-currency {@code buy-prices.prices}. */
    private Double readPrice(ConfigurationSection itemSec, String flatKey, String multiKey,
                             EcoType[] ecoHolder, List<String> report, String ctx) {
        // Only numeric YAML values count; a quoted "10" falls through to the multi-currency check.
        // A negative flat price means "not offered" and yields null, while 0 is kept.
        if (itemSec.isDouble(flatKey) || itemSec.isInt(flatKey) || itemSec.isLong(flatKey)) {
            double v = itemSec.getDouble(flatKey);
            return v < 0 ? null : v;
        }
        // Checked only when the flat key is absent or not numeric.
        if (itemSec.isConfigurationSection(multiKey)) {
            List<String> prices = itemSec.getStringList(multiKey + ".prices");
            Double vault = null, exp = null, pp = null;
            boolean other = false;
            for (String p : prices) {
                // The first segment is the currency and the last is the amount. For example,
                // "vault::250" gives VAULT and 250.
                String[] split = p.split("::");
                // Entries without a separator, with a non-numeric amount, or with a negative
                // amount are ignored.
                if (split.length < 2) continue;
                String eco = split[0].toUpperCase();
                double cost;
                try { cost = Double.parseDouble(split[split.length - 1]); } catch (NumberFormatException ex) { continue; }
                if (cost < 0) continue;
                // A repeated currency keeps its last listed amount.
                if (eco.equals("VAULT")) vault = cost;
                else if (eco.equals("EXP")) exp = cost;
                else if (eco.equals("PLAYER_POINTS") || eco.equals("PLAYERPOINTS")) pp = cost;
                else other = true;
            }
            if (other) report.add(ctx + ": dropped Premium/custom currencies from " + multiKey + ".");
            // Priority is VAULT, then EXP, then PLAYERPOINTS. Only one amount survives, and it
            // sets the shared currency.
            if (vault != null) { ecoHolder[0] = EcoType.VAULT; return vault; }
            if (exp != null) { ecoHolder[0] = EcoType.EXP; return exp; }
            if (pp != null) { ecoHolder[0] = EcoType.PLAYERPOINTS; return pp; }
            // Also reached when the list is empty; the method then returns null.
            report.add(ctx + ": " + multiKey + " has no Free currency (VAULT/EXP/PLAYERPOINTS).");
        }
        return null;
    }

    /** Use an explicit integer ESGUI {@code slot:} when present, else the next automatic slot. */
    private void setSlot(ShopCategory.ShopItemWrapper wrapper, ConfigurationSection itemSec, int autoSlot) {
        // Only integer values count; a string slot such as "10" falls back to the running
        // automatic slot. Slot values are not range-checked.
        if (itemSec.contains("slot") && itemSec.isInt("slot")) {
            wrapper.setSlot(itemSec.getInt("slot"));
        } else {
            wrapper.setSlot(autoSlot);
        }
    }

    /** Build a prev/next navigation button for a paginated section. */
    private ShopCategory.ShopItemWrapper navButton(String categoryId, boolean next, String targetCategory) {
        // The key is "next" or "previous", so each page holds at most one of each.
        ShopCategory.ShopItemWrapper btn = new ShopCategory.ShopItemWrapper(next ? "next" : "previous",
                ItemType.BUTTON, Material.ARROW);
        ItemStack disp = new ItemBuilder(Material.ARROW)
                .withName(next ? "&aNext page" : "&cPrevious page")
                .withLore(Arrays.asList("", "&fClick to go to &a" + targetCategory))
                .toItem();
        btn.setDisplayItem(disp);
        btn.setShopCategoryId(categoryId);
        btn.setButtonAction(ButtonAction.OPEN_MENU);
        btn.setButtonValue(targetCategory);
        // On a 6-row grid, 53 (6*9-1) is the bottom-right cell and 45 (5*9) the bottom-left, which
        // is why multi-page categories are forced to 6 rows.
        btn.setSlot(next ? 53 : 45);
        return btn;
    }

    /** Map a section's {@code economy:} (possibly {@code EXP:lvl}) to a Free currency; Premium ones default to VAULT. */
    private EcoType parseSectionEconomy(String economy, String sectionId, List<String> report) {
        // Blank or missing economy defaults to VAULT without a report line.
        if (economy == null || economy.trim().isEmpty()) return EcoType.VAULT;
        // Takes the text before the first colon or whitespace. For example, "exp:level" gives
        // "EXP".
        String eco = economy.trim().split("[:\\s]")[0].toUpperCase();
        switch (eco) {
            case "VAULT": return EcoType.VAULT;
            case "EXP":
            case "LEVELS": return EcoType.EXP;
            case "PLAYER_POINTS":
            case "PLAYERPOINTS": return EcoType.PLAYERPOINTS;
            default:
                report.add("Section '" + sectionId + "': economy '" + economy + "' is Premium/custom in "
                        + "InfiniteShops Free - items defaulted to VAULT.");
                return EcoType.VAULT;
        }
    }

    /** Find a plugins/EconomyShopGUI[/-Premium] folder that contains a /sections directory. */
    private File findEsguiFolder() {
        // Parent of this plugin's data folder, the shared plugins directory.
        File plugins = instance.getDataFolder().getParentFile();
        for (String folder : ESGUI_FOLDERS) {
            File candidate = new File(plugins, folder);
            // The first folder in ESGUI_FOLDERS order that has a sections directory wins.
            if (new File(candidate, "sections").isDirectory()) return candidate;
        }
        return null;
    }

    private void collectYml(File dir, List<File> out) {
        // Null for a missing directory or an I/O failure, which ends that branch quietly.
        // listFiles order is not guaranteed, so the import order and slot conflicts follow the
        // file system.
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File c : children) {
            if (c.isDirectory()) collectYml(c, out);
            else if (c.getName().toLowerCase().endsWith(".yml")) out.add(c);
        }
    }

    /** Snapshot existing shops YMLs to a timestamped backup folder before the import overwrites them. */
    private void backupExistingShops(List<String> report) {
        File shopsDir = new File(instance.getDataFolder(), "shops");
        // Only .yml files directly in shops are copied; subfolders are not.
        File[] existing = shopsDir.listFiles((d, n) -> n.toLowerCase().endsWith(".yml"));
        // With nothing to back up, no folder is created and no report line is added.
        if (existing == null || existing.length == 0) return;

        // A millisecond timestamp keeps each run's backup folder distinct.
        File backupDir = new File(instance.getDataFolder(), "shops_backup_esgui_import_" + System.currentTimeMillis());
        if (!backupDir.exists() && !backupDir.mkdirs()) {
            report.add("WARNING: could not create backup folder; existing shops were NOT backed up.");
            return;
        }
        int n = 0;
        for (File f : existing) {
            try {
                // A failed copy is reported and the remaining files are still attempted; n counts
                // only successes.
                Files.copy(f.toPath(), new File(backupDir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                n++;
            } catch (IOException ex) {
                report.add("WARNING: failed to back up " + f.getName() + ": " + ex.getMessage());
            }
        }
        report.add("Backed up " + n + " existing shop file(s) to " + backupDir.getName() + "/.");
        report.add("");
    }

    /** Rebuild the InfiniteShops main menu from the top-level sections that owned a grid slot. */
    private void buildMainMenu(Map<Integer, String> mainMenu, List<String> report) {
        // Leaves the existing menu settings untouched.
        if (mainMenu.isEmpty()) {
            report.add("Main menu not rebuilt: no top-level sections with a 'slot' were imported.");
            return;
        }
        // The map is non-empty here, so the 8 fallback is never used.
        int max = mainMenu.keySet().stream().mapToInt(Integer::intValue).max().orElse(8);
        // rows = highest slot / 9 + 1, clamped to 3..6. Slot 22 gives 3 rows, slot 40 gives 5, and
        // slot 60 is clamped to 6, so it gets no cell.
        int rows = Math.max(3, Math.min(6, (max / 9) + 1));

        String p = "inventory.";
        instance.getSettings().setSettings(p + "size", rows);

        List<String> menu = new ArrayList<>();
        Map<Character, String> categories = new LinkedHashMap<>();
        // The filler letter marks every empty cell and is mapped to glass panes below.
        String filler = LetterGenerator.getRandom(null);
        char fillerChar = filler.charAt(0);

        for (int r = 0; r < rows; r++) {
            StringBuilder row = new StringBuilder();
            for (int c = 0; c < 9; c++) {
                int slot = r * 9 + c;
                if (mainMenu.containsKey(slot)) {
                    // Excludes all letters already assigned plus the filler, so each category gets
                    // a distinct character.
                    List<Character> excluded = new ArrayList<>(categories.keySet());
                    excluded.add(fillerChar);
                    String ch = LetterGenerator.getRandom(excluded);
                    row.append(ch);
                    categories.put(ch.charAt(0), mainMenu.get(slot));
                } else {
                    row.append(filler);
                }
            }
            menu.add(row.toString());
        }

        // Nulled first so the old list doesn't linger before the new rows are stored.
        instance.getSettings().setSettings(p + "menu", null);
        instance.getSettings().setSettings(p + "menu", menu);
        // Cleared because categories are then written key by key; otherwise letters from a
        // previous layout could stay.
        instance.getSettings().setSettings(p + "categories", null);
        for (Map.Entry<Character, String> e : categories.entrySet()) {
            instance.getSettings().setSettings(p + "categories." + e.getKey(), e.getValue());
        }
        instance.getSettings().setSettings(p + "replaces", null);
        instance.getSettings().setSettings(p + "replaces." + filler, Material.GRAY_STAINED_GLASS_PANE.toString());

        // Saved once after every inventory.* key is set.
        instance.getFileHandlers().getConfigFile().save();
        report.add("Main menu rebuilt with " + categories.size() + " section(s).");
    }

    private void writeReport(List<String> report, int[] counts, boolean copyMain) {
        // Inserted at index 0, ahead of the backup lines added during the run.
        report.add(0, "Imported " + counts[0] + " categories and " + counts[1] + " items"
                + (copyMain ? " (main menu rebuilt)." : " (categories accessible via /shop <id>)."));
        File reportFile = new File(instance.getDataFolder(), "import-report-economyshopgui.txt");
        // The false flag overwrites the report from any earlier import; a write failure is only
        // logged.
        try (FileWriter fw = new FileWriter(reportFile, false)) {
            for (String line : report) fw.write(line + System.lineSeparator());
        } catch (IOException ex) {
            ChatUtils.log("&c[InfiniteShops] Could not write import report: " + ex.getMessage());
        }
    }
}
