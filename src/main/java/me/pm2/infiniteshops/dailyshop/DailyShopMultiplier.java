package me.pm2.infiniteshops.dailyshop;

/**
 * One rank multiplier from limits.multipliers in daily-shop.yml: players holding the permission
 * get the multiplier.
 */
public class DailyShopMultiplier {

    private final String permission;

    private final double multiplier;

    /**
     * Values are stored as given; neither the permission nor the multiplier is checked.
     */
    public DailyShopMultiplier(String permission, double multiplier) {
        this.permission = permission;
        this.multiplier = multiplier;
    }

    public String getPermission() {
        return permission;
    }

    public double getMultiplier() {
        return multiplier;
    }
}
