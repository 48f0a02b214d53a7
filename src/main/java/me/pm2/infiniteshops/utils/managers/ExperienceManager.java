package me.pm2.infiniteshops.utils.managers;

import org.bukkit.entity.Player;

/**
 * Reads and sets a player's experience as one total of points, worked out from the level and the
 * progress bar with the standard Minecraft formulas.
 */
public class ExperienceManager {

    private final Player player;

    public ExperienceManager(Player player) {
        this.player = player;
    }

    /**
     * The points needed to reach the level plus the points shown on the progress bar, rounded,
     * e.g. level 5 with the bar at 0.25 gives 55 + 4 (a quarter of 17).
     */
    public int getTotalExperience() {
        int level = player.getLevel();
        return getExperienceAtLevel(level) + Math.round(player.getExp() * getExperienceToNextLevel(level));
    }

    /**
     * Sets the level and the progress bar that hold the given total; a negative total is set as
     * 0.
     */
    public void setTotalExperience(int experience) {
        int points = Math.max(0, experience);
        int level = 0;
        // Each level's cost is taken off until the rest does not fill the next one. For example,
        // 60 points: 7+9+11+13+15 = 55 reach level 5, leaving 5 of 17.
        while (points >= getExperienceToNextLevel(level)) {
            points -= getExperienceToNextLevel(level);
            level++;
        }
        player.setLevel(level);
        // Every cost is at least 7 and points is below it here, so the bar is in [0, 1).
        player.setExp((float) points / getExperienceToNextLevel(level));
    }

    /**
     * Points from level 0 up to the start of the given level.
     */
    private static int getExperienceAtLevel(int level) {
        // Level 16 gives 352. Adding its cost of 42 gives 394, where the middle formula starts at
        // level 17.
        if (level <= 16) return level * level + 6 * level;
        if (level <= 31) return (int) (2.5 * level * level - 40.5 * level + 360);
        return (int) (4.5 * level * level - 162.5 * level + 2220);
    }

    /**
     * Points from the start of the given level to the next one.
     */
    private static int getExperienceToNextLevel(int level) {
        if (level <= 15) return 2 * level + 7;
        if (level <= 30) return 5 * level - 38;
        return 9 * level - 158;
    }
}
