/*
 * Builds shopper ranks from the YAML files in the plugin data folder's shopper_ranks directory
 * when the object is constructed, first copying bundled default files there if the directory does
 * not exist. A file is skipped entirely unless getOrError accepts all of its required keys. Its
 * levels, level symbols, requirements and benefits are then parsed into per-level maps, keyed by
 * the number read from each key. A bad requirement or benefit entry is logged and dropped on its
 * own, and levels that lack a symbol, requirement or benefit are only reported. Finished ranks are
 * stored by id and read back through getShopperRank.
 */
package me.pm2.infiniteshops.shopper_rank;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.utils.ChatUtils;
import me.pm2.infiniteshops.utils.builder.Parser;
import me.pm2.infiniteshops.utils.managers.Eval;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemorySection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class ShopperRankLoad {
    private final InfiniteShops plugin;
    /**
     * Ranks keyed by the id value from their YAML, filled once by loadRanks during construction; a
     * later file with the same id replaces the earlier entry.
     */
    private final Map<String, ShopperRank> shopperRanks;

    public ShopperRankLoad(InfiniteShops plugin) {
        this.plugin = plugin;
        this.shopperRanks = new HashMap<>();

        // Loading runs inside the constructor, so an IOException while walking the folder escapes
        // from here as a RuntimeException.
        loadRanks();
    }
    private void loadRanks() {
        Path path = Paths.get(plugin.getDataFolder().getPath()).resolve("shopper_ranks");
        // Defaults are copied only when the whole folder is absent, so a folder that exists but is
        // empty yields no ranks; saveResources passes true, so each bundled file overwrites any
        // file of the same name.
        if (!Files.exists(path)) {
            saveResources("apprentice_merchant", "commerce_master", "elite_dealer", "empire_builder", "golden_trader", "grand_vendor",
                    "legendary_merchant_king", "magnate_of_merchants", "market_explorer", "novice_trader", "prestigious_merchant",
                    "seasoned_seller", "supreme_seller", "trade_specialist", "tycoon_of_trade");
        }
        // Files.walk also descends into subfolders, so .yml files in nested directories are loaded
        // too; try-with-resources closes the stream.
        try (Stream<Path> paths = Files.walk(path)) {
            for (Path p : paths.collect(Collectors.toList())) {
                if (!p.toString().endsWith(".yml")) continue;
                String fileName = p.toFile().getName();
                YamlConfiguration yml = YamlConfiguration.loadConfiguration(p.toFile());
                // SECTIONS
                if (getOrError(yml, fileName, "id", String.class, "Please insert a valid id!")) continue;
                if (getOrError(yml, fileName, "display_name", String.class, "Please insert a valid display name!")) continue;
                if (getOrError(yml, fileName, "levels", List.class, "Please add a valid levels list!")) continue;
                if (getOrError(yml, fileName, "symbols", ConfigurationSection.class, "Please add a valid symbols to be replaced in display name!")) continue;
                if (getOrError(yml, fileName, "required_points", String.class, "Please add a valid required points as regular expression!")) continue;
                if (getOrError(yml, fileName, "requirements", ConfigurationSection.class, "Please set a valid requirements to advance in rank!")) continue;
                if (getOrError(yml, fileName, "benefits", ConfigurationSection.class, "Please set valid benefits for each rank!")) continue;
                // SET VARIABLES
                String id = yml.getString("id");
                ShopperRank shopperRank = new ShopperRank(id);
                shopperRank.setShopperRankName(yml.getString("display_name"));
                shopperRank.setRequired_points(yml.getString("required_points"));
                // next_rank is optional; when it is absent the rank gets null.
                shopperRank.setNextRank(yml.get("next_rank") != null ? yml.getString("next_rank") : null);
                List<String> unparsedLevels = yml.getStringList("levels");
                List<Integer> levels = new ArrayList<>(), notFound = new ArrayList<>();
                // Each level string is reduced to the first number Eval.scanNumber returns for it,
                // cast to int; symbol, requirement and benefit keys are reduced the same way below
                // so they can be matched against these levels.
                unparsedLevels.forEach(s -> levels.add((int) Eval.scanNumber(s, "int")[0]));
                shopperRank.setLevels(levels);
                Map<Integer, String> symbols = new HashMap<>();

                for (String key : yml.getConfigurationSection("symbols").getKeys(false)) {
                    symbols.put((int) Eval.scanNumber(key, "int")[0], yml.getString("symbols."+key));
                }
                shopperRank.setSymbols(symbols);
                // Missing symbols only produce a warning and the rank still loads; notFound is
                // cleared afterwards because the same list collects the gaps for requirements and
                // benefits.
                for (Integer val : levels) if (!symbols.containsKey(val)) notFound.add(val);
                if (!notFound.isEmpty()) ChatUtils.log("Found into " + fileName + " that not all levels have a symbol to parse, this will cause some issues with display_name. The levels are: " + notFound);
                notFound.clear();

                Map<Integer, Requirement> requirements = new HashMap<>();
                for (String key : yml.getConfigurationSection("requirements").getKeys(false)) {
                    // Each requirement entry is validated on its own, so a bad entry is logged and
                    // skipped while the remaining entries and the rank still load.
                    if (!(yml.get("requirements."+key) instanceof ConfigurationSection)) {
                        ChatUtils.logFailLoad(fileName, "requirements."+key, "Please make this section a valid ConfigurationSection!");
                        continue;
                    }
                    
                    Requirement.RequirementType requirementType;
                    try {
                        requirementType = yml.get("requirements."+key+".requirement_type") != null ? Requirement.RequirementType.valueOf(yml.getString("requirements."+key+".requirement_type")) : Requirement.RequirementType.valueOf("blablabal");
                    } catch (IllegalArgumentException e) {
                        ChatUtils.logFailLoad(fileName, "requirements."+key+".requirement_type", "Please add a valid RequirementType: " + Arrays.toString(Requirement.RequirementType.values()));
                        continue;
                    }
                    double amount;
                    try {
                        // A missing amount becomes 0.0, which the check below rejects, so every
                        // stored requirement has an amount above zero.
                        amount = yml.get("requirements." + key + ".amount") != null ? Double.parseDouble(Objects.requireNonNull(yml.getString("requirements." + key + ".amount"))) : 0.0;
                    } catch (NumberFormatException e) {
                        ChatUtils.logFailLoad(fileName, "requirements."+key+".amount", "Please specific a valid amount, greater than 0.0!");
                        continue;
                    }
                    if (amount <= 0.0) {
                        ChatUtils.logFailLoad(fileName, "requirements."+key+".amount", "Please specific a valid amount, greater than 0.0!");
                        continue;
                    }

                    // Only these four types read a material; for any other type material stays
                    // null, even if the YAML sets one.
                    List<Requirement.RequirementType> requirementNeedMaterial = Arrays.asList(Requirement.RequirementType.BUY_TYPE, Requirement.RequirementType.DROP, Requirement.RequirementType.COLLECT, Requirement.RequirementType.SELL_TYPE);
                    Material material = null;
                    if (requirementNeedMaterial.contains(requirementType)) {
                        try {
                            material = yml.get("requirements."+key+".material") != null ? Material.valueOf(yml.getString("requirements."+key+".material")) : Material.valueOf("blablabla");
                        } catch (IllegalArgumentException e) {
                            ChatUtils.logFailLoad(fileName, "requirements."+key+".material", "Please add a valid material for this type of Requirement!");
                            continue;
                        }
                    }

                    Requirement requirement = new Requirement(requirementType);
                    requirement.setAmount(amount);
                    requirement.setMaterial(material);
                    requirements.put((int) Eval.scanNumber(key, "int")[0], requirement);
                }
                shopperRank.setRequirements(requirements);
                // Gaps here are only logged, and a level without an entry simply has no key in the
                // requirements map.
                for (Integer val : levels) if (!requirements.containsKey(val)) notFound.add(val);
                if (!notFound.isEmpty())
                    ChatUtils.log("Found into " + fileName + " that not all levels have a requirement, this won't let the player to advance over the next levels: " + notFound);
                notFound.clear();

                Map<Integer, Benefits> benefits = new HashMap<>();
                for (String key : yml.getConfigurationSection("benefits").getKeys(false)) {
                    if (!(yml.get("benefits."+key) instanceof ConfigurationSection)) {
                        ChatUtils.logFailLoad(fileName, "benefits."+key, "Please make this section a valid ConfigurationSection!");
                        continue;
                    }
                    Benefits.BenefitType benefitType;
                    double value;
                    try {
                        benefitType = yml.get("benefits."+key+".benefit_type") != null ? Benefits.BenefitType.valueOf(yml.getString("benefits."+key+".benefit_type")) : Benefits.BenefitType.valueOf("blablabla");
                        // Assigned here so that value is definitely assigned when the parse below
                        // throws for NONE or RANDOM_ITEM and execution continues with 0.0.
                        value = 0d;
                    } catch (IllegalArgumentException e) {
                        ChatUtils.logFailLoad(fileName, "benefits."+key+".benefit_type", "Please specify a valid BenefitType: " + Arrays.toString(Benefits.BenefitType.values()));
                        continue;
                    }
                    try {
                        value = yml.get("benefits." + key + ".value") != null ? Double.parseDouble(Objects.requireNonNull(yml.getString("benefits." + key + ".value"))) : 0.0;
                    } catch (NumberFormatException e) {
                        // For NONE and RANDOM_ITEM an unparseable value is tolerated and value
                        // keeps 0.0; for any other type the entry is skipped.
                        if (benefitType != Benefits.BenefitType.NONE && benefitType != Benefits.BenefitType.RANDOM_ITEM) {
                            ChatUtils.logFailLoad(fileName, "benefits." + key + ".value", "Please insert a valid value or make benefit_type to NONE!");
                            continue;
                        }
                    }
                    // Example: a MULTIPLIER whose value is missing or 0 is rejected here, while
                    // NONE with no value loads with 0.0.
                    if (value <= 0.0 && benefitType != Benefits.BenefitType.NONE && benefitType != Benefits.BenefitType.RANDOM_ITEM) {
                        ChatUtils.logFailLoad(fileName, "benefits."+key+".value", "Please insert a valid value greater than 0.0!");
                        continue;
                    }
                    @Nullable Double chance;
                    try {
                        // Chance is read only for types other than NONE and MULTIPLIER; for those
                        // two, or when the key is absent, it stays null.
                        chance = yml.get("benefits."+key+".chance") != null && benefitType != Benefits.BenefitType.NONE && benefitType != Benefits.BenefitType.MULTIPLIER ? Double.parseDouble(Objects.requireNonNull(yml.getString("benefits."+key+".chance"))) : null;
                    } catch (NumberFormatException e) {
                        ChatUtils.logFailLoad(fileName, "benefits."+key+".chance", "Please insert a valid chance greater than 0.0 and max 100.0!");
                        continue;
                    }
                    // An accepted chance lies in the range above 0 up to 100: 100.0 passes, while
                    // 0.0 and 100.5 are rejected, and a null chance skips the check.
                    if ((chance != null && chance <= 0.0) || (chance != null && chance > 100.0)) {
                        ChatUtils.logFailLoad(fileName, "benefits."+key+".chance", "Please insert a valid chance greater than 0.0 and max 100.0!");
                        continue;
                    }
                    @Nullable List<ItemStack> items = null;
                    if (benefitType == Benefits.BenefitType.RANDOM_ITEM) {
                        // RANDOM_ITEM needs an items key, and its list is built by
                        // Parser.serializeItems; for every other type items stays null.
                        if (yml.get("benefits."+key+".items") == null) {
                            ChatUtils.logFailLoad(fileName, "benefits."+key+".items", "RandomItem benefit needs valid itemstacks!");
                            continue;
                        }
                        items = Parser.serializeItems(yml, fileName, "benefits."+key+".items");
                    }

                    Benefits benefit = new Benefits(benefitType);
                    benefit.setValue(value);
                    benefit.setChance(chance);
                    benefit.setRandomItems(items);
                    benefits.put((int) Eval.scanNumber(key, "int")[0], benefit);
                }
                shopperRank.setBenefits(benefits);
                for (Integer val : levels) if (!benefits.containsKey(val)) notFound.add(val);
                if (!notFound.isEmpty())
                    ChatUtils.log("Found into " + fileName + " that not all levels have a benefit: " + notFound);

                // Reached once the required-key checks pass; failures in individual entries above
                // never stop the rank from being stored.
                shopperRanks.put(id, shopperRank);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    private void saveResources(String... resources) {
        for (String s : resources)
            plugin.saveResource("shopper_ranks" + File.separator + s + ".yml", true);
    }
    /**
     * Returns true, after logging errorMsg, when the key is missing or has the wrong type. The
     * type test passes when the stored value's class is the expected class or a supertype of it,
     * so a String value matches String directly. The two fallbacks accept a value whose class is
     * ArrayList when List is expected, and one whose class is MemorySection when
     * ConfigurationSection is expected.
     */
    private boolean getOrError(YamlConfiguration yml, String file, String path, Class<?> instance, String errorMsg) {
        if (yml.get(path) == null) {
            ChatUtils.logFailLoad(file, path, errorMsg);
            return true;
        }
        if (!Objects.requireNonNull(yml.get(path)).getClass().isAssignableFrom(instance)) {
            if (instance.isAssignableFrom(List.class) && Objects.requireNonNull(yml.get(path)).getClass().isAssignableFrom(ArrayList.class)) {
                return false;
            }
            if (instance.isAssignableFrom(ConfigurationSection.class) && Objects.requireNonNull(yml.get(path)).getClass().isAssignableFrom(MemorySection.class)) {
                return false;
            }
            ChatUtils.logFailLoad(file, path, errorMsg);
            return true;
        }
        return false;
    }

    /**
     * Returns null for an unknown id, including the id of a file that failed a required-key check.
     */
    @Nullable
    public ShopperRank getShopperRank(String id) {
        return shopperRanks.getOrDefault(id, null);
    }
}
