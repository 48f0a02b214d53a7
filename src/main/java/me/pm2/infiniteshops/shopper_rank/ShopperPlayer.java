/*
 * Tracks one player's shopper rank position: a rank id, a level within that rank, and points
 * toward the next level. A new player starts at the configured start rank's first level with 0
 * points. Every change to the points runs checkRankUp, which moves at most one level or one rank
 * per call and messages the player. getProgress draws a bar of the points against the current
 * level's requirement.
 */
package me.pm2.infiniteshops.shopper_rank;

import java.util.Objects;
import java.util.UUID;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.utils.ChatUtils;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.managers.Eval;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class ShopperPlayer {
    private final InfiniteShops p = InfiniteShops.getInstance();
    private final UUID uuid;
    private String shopperRankId;
    private int currentLevel;
    private int currentPoints;

    public ShopperPlayer(UUID uuid) {
        this.uuid = uuid;
        this.shopperRankId = InfiniteShops.getInstance().getSettings().getConfigValue("shopper_ranks.start_rank", String.class).toString();
        // getNextLevel(-1) returns the first entry of the rank's levels list.
        this.currentLevel = p.getManager(ShopperRankLoad.class).getShopperRank(this.shopperRankId).getNextLevel(-1);
        this.currentPoints = 0;
    }

    public void setShopperRankId(String shopperRankId) {
        this.shopperRankId = shopperRankId;
    }

    public void setCurrentLevel(int currentLevel) {
        // Level -1, saved for a player with no rank data while shopper ranks were off, is "before
        // the first level", so it loads as the rank's first level.
        this.currentLevel = currentLevel == -1 ? p.getManager(ShopperRankLoad.class).getShopperRank(this.shopperRankId).getNextLevel(-1) : currentLevel;
    }

    public void setCurrentPoints(int currentPoints) {
        this.currentPoints = currentPoints;
        // Setting the points directly still runs the rank-up check, the same as addPoints.
        checkRankUp();
    }

    public void addPoints(int points) {
        this.currentPoints += points;
        checkRankUp();
    }

    private void checkRankUp() {
        // At the greatest level with enough points, move on to the next rank; otherwise level up once the points suffice.
        ShopperRank shopperRank = p.getManager(ShopperRankLoad.class).getShopperRank(shopperRankId);
        Player player = Bukkit.getPlayer(this.uuid);

        assert player != null;

        if (shopperRank == null) {
            ChatUtils.log("An unrecognized error occured, found that ShopperRank " + this.shopperRankId + " is invalid, and " + player.getName() + " has this rank!");
            return;
        }

        // This branch applies at the greatest level once the points reach its requirement; a move
        // to the next rank happens only here.
        if ((currentLevel >= shopperRank.getGreatestLevel()) && (currentPoints >= shopperRank.getRequiredPoints(currentLevel))) {
            if (shopperRank.getNextRank() != null) {
                this.shopperRankId = shopperRank.getNextRank();
                ShopperRank shopper = p.getManager(ShopperRankLoad.class).getShopperRank(shopperRankId);

                // The new rank starts at its first level with the points reset, and the message
                // shows the new rank's name for that level.
                this.currentLevel = shopper.getNextLevel(-1);
                this.currentPoints = 0;

                Message.sendMessage(player, Message.SHOPPER_RANK_RANK_UP, "%next_rank%;" + shopper.getShopperRankName(this.currentLevel));
            } else { // if no higher rank
                this.currentLevel = shopperRank.getGreatestLevel();
                // With no higher rank, points are held at the top requirement. For example, a
                // formula of "100*%level%" at level 5 keeps the points at 500.
                this.currentPoints = shopperRank.getRequiredPoints(this.currentLevel);
            }
            return;
        }

        // Advances a single level and resets the points to 0, so surplus is not carried over. For
        // example, 250 points against a requirement of 100 leaves 0 points at the next level.
        if ((currentPoints >= shopperRank.getRequiredPoints(currentLevel))) {
            this.currentLevel = shopperRank.getNextLevel(this.currentLevel);
            this.currentPoints = 0;
            Message.sendMessage(player, Message.SHOPPER_RANK_RANK_UP, "%next_rank%;" + shopperRank.getShopperRankName(this.currentLevel));
        }
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getShopperRankId() {
        return shopperRankId;
    }

    public int getCurrentLevel() {
        return currentLevel;
    }

    public int getCurrentPoints() {
        return currentPoints;
    }

    public String getProgress() {
        String head = Message.SHOPPER_RANK_PROGRESS_BEGINING.getMsg();
        String currPoints = Message.SHOPPER_RANK_PROGRESS_CURRENT_POINTS.getMsg();
        String reqPoints = Message.SHOPPER_RANK_PROGRESS_REQUIRED_POINTS.getMsg();
        String end = Message.SHOPPER_RANK_PROGRESS_END.getMsg();

        if (this.p.getManager(ShopperRankLoad.class).getShopperRank(this.shopperRankId) == null) {
            return ColorUtils.format(Message.SHOPPER_RANK_NOT_FOUND.getMsg());
        }

        // Points per bar segment are the current level's requirement divided by progress_lines.
        // For example, "100*%level%" at level 2 gives 200, which with 10 lines makes 20 points per
        // segment.
        double totalPoints = Eval.eval(Objects.requireNonNull(this.p.getManager(ShopperRankLoad.class).getShopperRank(this.shopperRankId)).getRequired_points().replace("%level%", this.currentLevel + "")) / (int) p.getSettings().getConfigValue("shopper_ranks.progress_lines", Integer.class);

        // With 20 points per segment, 50 points fill 2 segments (2.5 truncated).
        int totalCurrRep = (int) (this.currentPoints / totalPoints);

        // The segments left over, 8 in this example, are drawn with the required-points symbol.
        int totalMaxRep = (int) p.getSettings().getConfigValue("shopper_ranks.progress_lines", Integer.class) - totalCurrRep;

        // A char array of length n is filled with '\0'; replacing each '\0' yields n copies of the
        // symbol.
        String currPointsRepeat = new String(new char[totalCurrRep]).replace("\0", currPoints);
        String requiredPointsRepeat = new String(new char[totalMaxRep]).replace("\0", reqPoints);
        return ColorUtils.format((head + currPointsRepeat + requiredPointsRepeat + end));
    }
}
