/*
 * Defines one shopper rank: an id, a name template, an ordered list of levels, a required-points
 * formula, per-level symbols, requirements and benefits, and an optional next rank id. The name
 * template's %level% is replaced with the level's symbol, and the formula is evaluated for a given
 * level. ShopperPlayer moves through the levels with getNextLevel and getGreatestLevel and
 * switches to nextRank after the greatest level.
 */
package me.pm2.infiniteshops.shopper_rank;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.pm2.infiniteshops.utils.managers.Eval;

import org.jetbrains.annotations.Nullable;

public class ShopperRank {
    private final String id;
    private String shopperRankName;

    // E.g. 1,2,3,4,5
    private final List<Integer> levels;

    /**
     * Display symbol for each level, inserted into the name in place of %level%.
     */
    private final Map<Integer, String> symbols;

    // equation, %level% is replaced by the level
    private String required_points;

    private final Map<Integer, Requirement> requirements;

    private final Map<Integer, Benefits> benefits;

    private @Nullable String nextRank;

    public ShopperRank(String id) {
        this.id = id;
        this.levels = new ArrayList<>();
        this.symbols = new LinkedHashMap<>();
        this.requirements = new LinkedHashMap<>();
        this.benefits = new LinkedHashMap<>();
    }

    public void setShopperRankName(String shopperRankName) {
        this.shopperRankName = shopperRankName;
    }

    public void setLevels(List<Integer> levels) {
        // The setters add to the existing collections instead of replacing them, so calling one
        // twice adds to what is already there.
        this.levels.addAll(levels);
    }

    public void setSymbols(Map<Integer, String> symbols) {
        this.symbols.putAll(symbols);
    }

    public void setRequired_points(String required_points) {
        this.required_points = required_points;
    }

    public void setRequirements(Map<Integer, Requirement> requirements) {
        this.requirements.putAll(requirements);
    }

    public void setBenefits(Map<Integer, Benefits> benefits) {
        this.benefits.putAll(benefits);
    }

    public void setNextRank(@Nullable String nextRank) {
        this.nextRank = nextRank;
    }

    public String getId() {
        return id;
    }

    public String getShopperRankName(int level) {
        // For example, "Shopper %level%" with the symbol "II" for that level gives "Shopper II".
        return shopperRankName.replace("%level%", this.symbols.get(level));
    }

    public String getShopperRankName() {
        // Gives the name with the level placeholder removed.
        return shopperRankName.replace("%level%", "");
    }

    public List<Integer> getLevels() {
        return levels;
    }

    /**
     * Get the greatest level
     *
     * @return the greatest level in the list
     */
    public int getGreatestLevel() {
        // Takes the largest value rather than the last entry, so list order does not matter here.
        // An empty list makes Collections.max throw.
        return Collections.max(this.levels);
    }

    public int getNextLevel(int currentLevel) {
        if (currentLevel == -1) {
            // -1 means "before the first level" and returns the list's first entry.
            return this.levels.get(0);
        }
        // The next level follows list order. With levels [1, 2, 3], getNextLevel(1) returns 2. A
        // level not in the list gives indexOf -1 and so returns the first entry.
        return this.levels.get(this.levels.indexOf(currentLevel) + 1);
    }

    public String getRequired_points() {
        return required_points;
    }

    public int getRequiredPoints(int level) {
        // Replaces %level% in the formula and truncates the result. For example, "50*%level%" at
        // level 3 becomes "50*3", which is 150.
        return (int) Eval.eval(this.required_points.replace("%level%", "" + level));
    }

    public Requirement getRequirement(int level) {
        // Returns null for a level with no entry; getBenefit below behaves the same.
        return requirements.get(level);
    }

    public Benefits getBenefit(int level) {
        return benefits.get(level);
    }

    public @Nullable String getNextRank() {
        return nextRank;
    }
}
