package me.pm2.infiniteshops.dailyshop;

/**
 * Rarity tiers of daily shop items. The price multiplier is the fallback used when
 * pricing.rarity_multipliers in daily-shop.yml has no entry for the rarity.
 */
public enum ShopRarity {

    COMMON(1.0),

    UNCOMMON(1.25),

    RARE(1.5),

    EPIC(2.0),

    LEGENDARY(3.0),

    MYTHIC(5.0);

    private final double priceMultiplier;

    ShopRarity(double priceMultiplier) {
        this.priceMultiplier = priceMultiplier;
    }

    /**
     * Matching ignores case; null or an unknown name gives COMMON instead of an exception.
     */
    public static ShopRarity fromString(String name) {
        if (name == null) return COMMON;

        for (ShopRarity rarity : values()) {
            if (rarity.name().equalsIgnoreCase(name)) {
                return rarity;
            }
        }
        return COMMON;
    }

    public double getPriceMultiplier() {
        return priceMultiplier;
    }
}
