/*
 * Loads threshold-based taxes from the taxes.tax section of config.yml into an in-memory list when
 * constructed, and picks the tax that applies to a player for a given economy type. loadTaxes
 * validates each entry and skips only a bad one, logging why. getTax scans the list twice: first
 * for the highest threshold the player's balance or experience reaches, then for the first entry
 * with that threshold. getTaxSafe wraps getTax behind the player, feature-flag and manager checks.
 */
package me.pm2.infiniteshops.shops.tax;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Settings;
import me.pm2.infiniteshops.handlers.ExperienceHandler;
import me.pm2.infiniteshops.handlers.VaultHandler;
import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.utils.ChatUtils;
import me.pm2.infiniteshops.utils.feature.Features;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class TaxManager {
    private final InfiniteShops infiniteShops;
    /**
     * Filled once by loadTaxes in config key order, and that order decides which entry wins when
     * two share a threshold.
     */
    private final List<Taxes> taxes;

    public TaxManager(InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;
        this.taxes = new ArrayList<>();
        loadTaxes();
    }

    private void loadTaxes() {
        YamlConfiguration yml = (YamlConfiguration) infiniteShops.getFileHandlers().getConfigFile().get();
        Settings settings = infiniteShops.getSettings();

        if (settings.getConfigValue("taxes", ConfigurationSection.class) == null) return;

        // Paths are built with ';' as separator for getConfigValue, while getOrError and the raw
        // YAML lookup get the same path with ';' replaced by '.'.
        String path = "taxes;";

        if (settings.getConfigValue(path + "tax", ConfigurationSection.class) == null) {
            ChatUtils.logFailLoad("config.yml", path + "tax", "Please add a configuration section called tax in order for taxes to work");
            return;
        }

        // Each child key of taxes.tax becomes a tax id, and a return inside the lambda skips only
        // that entry.
        yml.getConfigurationSection(path.replaceAll(";", ".") + "tax").getKeys(false).forEach(tax -> {
            String p = path + "tax." + tax + ".";

            if (settings.getOrError(p.replaceAll(";", ".") + "ecoType")) return;
            if (settings.getOrError(p.replaceAll(";", ".") + "value")) return;
            if (settings.getOrError(p.replaceAll(";", ".") + "tax")) return;

            EcoType ecoType;
            try {
                ecoType = EcoType.valueOf(settings.getConfigValue(p + "ecoType", String.class).toString());
            } catch (IllegalArgumentException e) {
                ChatUtils.logFailLoad("config.yml", p + "ecoType", "Please add a valid ecoType " + Arrays.toString(EcoType.values()));
                return;
            }

            int value;
            try {
                // The setting is printed to a String and re-parsed, so text that is not an integer
                // throws NumberFormatException and skips the entry.
                value = Integer.parseInt(String.valueOf(settings.getConfigValue(p + "value", Integer.class)));
            } catch (NumberFormatException e) {
                ChatUtils.logFailLoad("config.yml", p + "value", "Please add a valid numeric value");
                return;
            }

            // Zero passes, so a zero threshold is allowed and only negatives are rejected.
            if (value < 0) {
                ChatUtils.logFailLoad("config.yml", p + "value", "Please add a valid numeric value, greater than 0");
                return;
            }

            if (settings.getOrError(p.replaceAll(";", ".") + "tax")) return;
            // The tax text is kept raw, e.g. "5%", and Taxes.getTax strips the '%' and parses it
            // later.
            String taxString = settings.getConfigValue(p + "tax", String.class).toString();

            //Exp data
            @Nullable
            String type = null;
            // EXP entries also need a type of points or levels, matched ignoring case, while other
            // eco types store a null type.
            if (ecoType == EcoType.EXP) {
                if (settings.getOrError(p.replaceAll(";", ".") + "type")) return;
                type = settings.getConfigValue(p + "type", String.class).toString();

                if (!type.equalsIgnoreCase("points") && !type.equalsIgnoreCase("levels")) {
                    ChatUtils.logFailLoad("config.yml", p + "type", "Please add a valid value, levels or points");
                    return;
                }
            }

            taxes.add(new Taxes(tax, ecoType, value, taxString, type));
        });
    }

    @Nullable
    public static Taxes getTaxSafe(InfiniteShops plugin, @Nullable Player player, EcoType ecoType, @Nullable String type) {
        // Returns null when there is no player, the TAXES feature is off, or no TaxManager is
        // registered.
        if (player == null || !Features.TAXES.getValue()) return null;
        TaxManager m = plugin.getManager(TaxManager.class);
        return m != null ? m.getTax(player, ecoType, type) : null;
    }

    /**
     * Return a tax if exists and return a null if it doesn't :)
     *
     * @param player Player
     * @param ecoType ecoType
     * @return A tax or null
     */
    @Nullable
    public Taxes getTax(@Nullable Player player, EcoType ecoType, @Nullable String type) {
        if (player == null) return null;
        // Highest threshold met so far. It stays 0 when nothing matches, when the Vault handler is
        // missing, or for an eco type with no case below.
        double lastValue = 0;
        switch (ecoType) {
            case VAULT: {
                VaultHandler vaultHandler = infiniteShops.getEconomyHandler();
                if (vaultHandler == null) break;
                for (Taxes t : taxes) {
                    // Vault thresholds are inclusive: with VAULT taxes at 0, 1000 and 5000 and a
                    // balance of 3000, lastValue ends at 1000.
                    if (t.getEcoType().equals(ecoType) && vaultHandler.balance(player) >= t.getValue() && lastValue < t.getValue()) {
                        lastValue = t.getValue();
                    }
                }
                break;
            }
            case EXP: {
                if (type == null) return null;
                ExperienceHandler experienceHandler = infiniteShops.getExperienceHandler();
                for (Taxes t : taxes) {
                    // Experience must be strictly above the threshold. It is read as levels when
                    // type is "levels" and as points otherwise, and only entries of the same type
                    // count.
                    if (t.getEcoType().equals(ecoType) && experienceHandler.getExperience(player, type.equalsIgnoreCase("levels")) > t.getValue() && type.equalsIgnoreCase(t.getType()) && lastValue < t.getValue()) {
                        lastValue = t.getValue();
                    }
                }
                break;
            }
        }
        // Returns the first entry whose threshold equals lastValue. When lastValue is still 0,
        // this picks a zero-threshold tax of that type if one exists, else null. For EXP, type is
        // non-null here because of the early return above.
        for (Taxes t : taxes) {
            if (t.getValue() == lastValue && ecoType.equals(t.getEcoType()) && (ecoType != EcoType.EXP || type.equalsIgnoreCase(t.getType()))) {
                return t;
            }
        }
        return null;
    }
}
