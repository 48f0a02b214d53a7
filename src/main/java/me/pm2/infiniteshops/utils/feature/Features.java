/*
 * Lists every feature flag with its default and whether it needs the premium edition. It also
 * keeps each flag's current value as a string, read by getValue and written by setValue. Values
 * start empty, so every flag reads false until setConfigValue or setValue stores one.
 */
package me.pm2.infiniteshops.utils.feature;

import java.io.File;
import java.io.IOException;

import me.pm2.infiniteshops.EditionManager;
import me.pm2.infiniteshops.InfiniteShops;

import org.bukkit.configuration.file.YamlConfiguration;

public enum Features {

    /**
     * Arguments are the initial config string, the default value and the premium flag.
     */
    BLACK_MARKET("", true, false),
    DAILY_SHOP("", true, true),
    CUSTOM_CURRENCIES("", true, true),
    GAMBLE("", true, false),
    MULTIPLIERS("", true, false),
    SIGN("", true, false),
    SHOPPER_RANK("", true, true),
    ITEM_DISCOUNT("", true, false),
    STACK_DISCOUNT("", true, false),
    TAXES("", true, true),
    DYNAMIC_PRICING("", true, true),
    FRAME_SHOP("", true, false),
    PLAYER_FRAME_SHOP("", true, true),
    LIMITED_STOCK("", true, true),
    LIMITED_SELL("", true, true),
    NPC("", true, false),
    REALISTIC_SEASON("", false, false),
    TRANSACTION_LOGGING("", true, false);

    private String configValue;
    private final boolean defaultValue;
    private final boolean premium;

    Features(String configValue, boolean defaultValue, boolean premium) {
        this.configValue = configValue;
        this.defaultValue = defaultValue;
        this.premium = premium;
    }

    public boolean isPremium() {
        return premium;
    }

    /**
     * Gives the config key form; for example, BLACK_MARKET becomes "black-market".
     */
    public String nameFormated() {
        return this.name().toLowerCase().replaceAll("_", "-");
    }

    /**
     * Inverse of nameFormated: "daily-shop" yields DAILY_SHOP, and an unknown name yields null.
     */
    public static Features getFromNameFormated(String nameFormated) {
        try {
            return Features.valueOf(nameFormated.toUpperCase().replaceAll("-", "_"));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public void setConfigValue(String configValue) {
        this.configValue = configValue;
    }

    /**
     * Does nothing for premium features on the free edition. Otherwise it stores the value and
     * saves it under "features.<name>" in the config file, rethrowing a save failure as an
     * unchecked exception.
     */
    public void setValue(boolean configValue) {
        if (premium && !EditionManager.isPremium()) return;
        this.configValue = String.valueOf(configValue);
        YamlConfiguration yml = (YamlConfiguration) InfiniteShops.getInstance().getFileHandlers().getConfigFile().get();
        File f = InfiniteShops.getInstance().getFileHandlers().getConfigFile().getDataFile();
        yml.set("features." + nameFormated(), configValue);
        try {
            yml.save(f);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean getDefaultValue() {
        return defaultValue;
    }

    /**
     * Only a string equal to "true", ignoring case, counts as on; premium features always read
     * false on the free edition.
     */
    public boolean getValue() {
        if (premium && !EditionManager.isPremium()) return false;
        if (configValue.isEmpty()) return false;
        return configValue.equalsIgnoreCase("true");
    }
}
