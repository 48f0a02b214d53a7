/*
 * Reads and changes a player's experience either as whole levels or as total experience points,
 * chosen by isLevel. Points go through a fresh ExperienceManager built on each call. A null
 * isLevel makes hasExperience false and getExperience 0, and makes the add and withdraw methods do
 * nothing.
 */
package me.pm2.infiniteshops.handlers;

import me.pm2.infiniteshops.utils.managers.ExperienceManager;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * ExperienceHandler handles experience
 */
public class ExperienceHandler {

    public boolean hasExperience(Player player, int experience,
                                 @Nullable Boolean isLevel)
    {
        if (isLevel == null)
            return false;
        if (isLevel)
            return player.getLevel() >= experience;
        return new ExperienceManager(player).getTotalExperience() >= experience;
    }

    public void addExperience(Player player, int experience,
                              @Nullable Boolean isLevel)
    {
        if (isLevel == null)
            return;
        if (isLevel)
            player.setLevel(player.getLevel() + experience);
        else {
            // Points mode reads the total and writes back the sum, e.g. 100 points plus 50 sets
            // 150.
            ExperienceManager experienceManager = new ExperienceManager(player);
            experienceManager.setTotalExperience(experienceManager.getTotalExperience() + experience);
        }
    }

    public void withdrawExperience(Player player, int experience,
                                   @Nullable Boolean isLevel)
    {
        if (isLevel == null)
            return;
        if (isLevel)
            player.setLevel(player.getLevel() - experience);
        else {
            // Withdrawing works the same way with a difference, e.g. 100 points minus 30 sets 70.
            ExperienceManager experienceManager = new ExperienceManager(player);
            experienceManager.setTotalExperience(experienceManager.getTotalExperience() - experience);
        }
    }

    /**
     * Returns the value in the same unit that hasExperience compares against.
     */
    public int getExperience(Player player,
                             @Nullable Boolean isLevel)
    {
        if (isLevel == null)
            return 0;

        if (isLevel)
            return player.getLevel();

        return new ExperienceManager(player).getTotalExperience();
    }
}
