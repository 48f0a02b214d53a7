/*
 * Immutable holder of a rank string, a level and a point count, set once in the constructor and
 * read through accessors named after each field.
 */
package me.pm2.infiniteshops.shopper_rank;

public class ShopperRankStoredData {
    private final String rank;
    private final int level;
    private final int points;

    public ShopperRankStoredData(String rank, int level, int points) {
        this.rank = rank;
        this.level = level;
        this.points = points;
    }

    public String rank() {
        return rank;
    }
    public int level() {
        return level;
    }
    public int points() {
        return points;
    }
}
