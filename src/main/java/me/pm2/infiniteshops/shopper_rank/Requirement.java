/*
 * Holds one requirement of a shopper rank level: its type, a numeric amount and an optional
 * material, which stays null unless it is set.
 */
package me.pm2.infiniteshops.shopper_rank;

import org.bukkit.Material;
import org.jetbrains.annotations.Nullable;

public class Requirement {
    private final RequirementType requirementType;
    private @Nullable Material material;
    private double amount;

    public Requirement(RequirementType requirementType) {
        this.requirementType = requirementType;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setMaterial(@Nullable Material material) {
        this.material = material;
    }

    public RequirementType getRequirementType() {
        return requirementType;
    }

    public @Nullable Material getMaterial() {
        return material;
    }

    public double getAmount() {
        return amount;
    }

    public enum RequirementType {
        SELL_BUY, SELL, BUY, SPEND, GAIN, SELL_TYPE, BUY_TYPE, COLLECT, DROP
    }
}
