package me.pm2.infiniteshops.shops.tax;

import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.utils.ChatUtils;
import me.pm2.infiniteshops.utils.managers.Eval;

import org.jetbrains.annotations.Nullable;

/**
 * The type Taxes.
 */
public class Taxes implements Cloneable {
    private final EcoType ecoType;
    /**
     * Not final because setTaxValue can change the threshold after loading.
     */
    private double value;
    private final String tax;
    @Nullable
    private final String type;
    private final String id;

    /**
     * Instantiates a new Taxes.
     *
     * @param id      the id
     * @param ecoType the eco type
     * @param value   the value
     * @param tax     the tax
     */
    public Taxes(String id, EcoType ecoType, double value, String tax, @Nullable String type) {
        this.id = id;
        this.ecoType = ecoType;
        this.value = value;
        this.tax = tax;
        this.type = type;
    }

    /**
     * Gets eco type.
     *
     * @return the eco type
     */
    public EcoType getEcoType() {
        return ecoType;
    }

    /**
     * Gets value.
     *
     * @return the value
     */
    public double getValue() {
        return value;
    }

    /**
     * Whole numbers print without decimals: a tax of 5.0 gives "5%", 7.5 gives "7.5%".
     */
    public String getTaxString() {
        double tax = getTax();
        return tax % 1 == 0 ? ((int) tax) + "%" : tax + "%";
    }

    @Nullable
    public String getType() {
        return type;
    }

    /**
     * Gets tax as double
     *
     * @return the tax
     */
    public double getTax() {
        // Parsed on every call, so an invalid string logs its error each time and then counts as a
        // 0 tax.
        String taxString = tax;
        // Lets the config write either "10" or "10%".
        if (taxString.contains("%")) taxString = taxString.replaceAll("%", "");

        double tax;

        try {
            tax = Eval.round(Double.parseDouble(taxString));
        } catch (NumberFormatException ignored) {
            ChatUtils.logFailLoad("config.yml", id, "Invalid tax, please set a new value!");
            return 0;
        }

        if (tax < 0) {
            ChatUtils.logFailLoad("config.yml", id, "Invalid tax, taxes can't be lower than 0");
            return 0;
        }

        return tax;
    }

    public void setTaxValue(double value) {
        this.value = value;
    }

    /**
     * Shallow copy; every field except value is final and immutable, so a clone may change its
     * value through setTaxValue without touching the source.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
