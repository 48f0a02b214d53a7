/*
 * Handles the rank sub-command, whose only action is info. It picks whose shopper rank to show:
 * the sender, or a named online player when the sender is the console or has the RANK_OTHER
 * permission. It then fills the SHOPPER_RANK_INFO message lines with that player's rank, level,
 * points and progress. parsedRankMessages does the filling and expands requirement and benefit
 * marker lines into extra lines from their own message lists, while execute colours and sends the
 * result. Tab completion offers info and, with RANK_OTHER, online player names.
 */
package me.pm2.infiniteshops.commands.sub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.shopper_rank.Benefits;
import me.pm2.infiniteshops.shopper_rank.Requirement;
import me.pm2.infiniteshops.shopper_rank.ShopperPlayer;
import me.pm2.infiniteshops.shopper_rank.ShopperRank;
import me.pm2.infiniteshops.shopper_rank.ShopperRankLoad;
import me.pm2.infiniteshops.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class RankSubCommand extends SubCommand {

    private final InfiniteShops infiniteShops;

    public RankSubCommand(InfiniteShops infiniteShops) {
        // Registers under the name rank with aliases r, rank and ranks and a minimum of one
        // argument, which checkUsage compares against; the permission node is looked up once, when
        // this object is constructed.
        super("rank", 1, "&fUsage: /infiniteshops rank info", getPermission("RANK"), "r", "rank", "ranks");
        this.infiniteShops = infiniteShops;
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {

        if(!hasPermission(sender, "RANK")) {
            Message.sendMessage(sender, Message.NO_PERMISSION);
            return false;
        }

        // With no arguments the rank help list is shown instead of the sender's own info.
        if(args.length == 0) {
            Message.MessageList.sendMessage(sender, Message.MessageList.SHOPPER_RANK_HELP);
            return false;
        }

        // Any first argument other than info, in any letter case, falls through to the final
        // return with no message.
        if(args[0].equalsIgnoreCase("info")) {

            List<String> msgs = Message.MessageList.SHOPPER_RANK_INFO.getMessage();

            // The console has no rank of its own, so it must name an online player; otherwise it
            // gets the console usage line.
            if(sender instanceof ConsoleCommandSender) {
                if(args.length <= 1) {
                    sender.sendMessage(ColorUtils.format(Message.SHOPPER_RANK_INFO_CONSOLE.getMsg()));
                    return false;
                }

                // getPlayerExact finds only online players, so an offline name is reported as
                // invalid.
                if(Bukkit.getPlayerExact(args[1]) == null) {
                    Message.sendMessage(sender, Message.INVALID_PLAYER);
                    return false;
                }

                Player target = Bukkit.getPlayerExact(args[1]);

                List<String> parsedMsg = parsedRankMessages(msgs, target);
                parsedMsg.forEach(s -> sender.sendMessage(ColorUtils.format(s)));
            } else {

                // A player naming someone else needs the RANK_OTHER permission on top of RANK.
                if(args.length > 1) {

                    if(!hasPermission(sender, "RANK_OTHER")) {
                        Message.sendMessage(sender, Message.NO_PERMISSION);
                        return false;
                    }

                    if(Bukkit.getPlayerExact(args[1]) == null) {
                        Message.sendMessage(sender, Message.INVALID_PLAYER);
                        return false;
                    }

                    Player target = Bukkit.getPlayerExact(args[1]);

                    List<String> parsedMsg = parsedRankMessages(msgs, target);
                    parsedMsg.forEach(s -> sender.sendMessage(ColorUtils.format(s)));

                    return false;
                }

                // Other non-player senders have no rank of their own either, so they get the
                // console usage line.
                if(!(sender instanceof Player)) {
                    sender.sendMessage(ColorUtils.format(Message.SHOPPER_RANK_INFO_CONSOLE.getMsg()));
                    return false;
                }

                // Safe to cast because only players reach this point.
                List<String> parsedMsg = parsedRankMessages(msgs, (Player) sender);
                parsedMsg.forEach(s -> sender.sendMessage(ColorUtils.format(s)));
            }
        }

        // Every path returns false, whether or not a message was sent.
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, String[] args) {

        if(!hasPermission(sender, "RANK")) {
            return Collections.emptyList();
        }

        // The first argument completes only to info; the second completes, for RANK_OTHER holders,
        // to online names that start with the typed text, matched case-sensitively.
        if(args.length == 1) {
            return Collections.singletonList("info");
        }

        if(args.length == 2 && hasPermission(sender, "RANK_OTHER")) {
            return Bukkit.getOnlinePlayers()
                    .stream()
                    .map(Player::getName)
                    .filter(name -> name.startsWith(args[1]))
                    .collect(Collectors.toList());
        }

        return Collections.emptyList();
    }

    /**
     * Builds the lines for one player from the template list, still uncoloured; a player whose
     * rank id matches no loaded rank gets a single no-rank line instead.
     */
    private List<String> parsedRankMessages(List<String> originalMessages, Player player) {

        ShopperPlayer shopperPlayer = infiniteShops.getPlayerManager().getPlayerData(player).getShopperPlayer();
        ShopperRank currentRank = infiniteShops.getManager(ShopperRankLoad.class).getShopperRank(shopperPlayer.getShopperRankId());

        if(currentRank == null)
            return Collections.singletonList(Message.SHOPPER_RANK_NO_RANK.getMsg()
                    .replace("%player%", player.getName())
            );

        int greatestLevel = currentRank.getGreatestLevel();

        // The rank after this one may not exist; it is used only once the player has reached
        // greatestLevel.
        @Nullable ShopperRank nextRank =
                infiniteShops.getManager(ShopperRankLoad.class).getShopperRank(currentRank.getNextRank());

        List<String> parsedMessages = new ArrayList<>();
        for(String s : originalMessages) {

            s = s
                    .replace("%player%", player.getName())
                    .replace("%current_rank%", currentRank.getShopperRankName(shopperPlayer.getCurrentLevel()))
                    .replace("%progress%", shopperPlayer.getProgress())
                    .replace("%current_points%", shopperPlayer.getCurrentPoints() + "")
                    .replace("%required_points%", currentRank.getRequiredPoints(shopperPlayer.getCurrentLevel()) + "");

            // Skip next rank lines when the player is at the last level of the last rank
            if(s.contains("%next_rank%") && greatestLevel <= shopperPlayer.getCurrentLevel()) {
                if(nextRank == null) continue;
            }

            // Below the top level, %next_rank% names the next level of the same rank: with
            // greatestLevel 3 and level 1 it becomes the name for getNextLevel(1). At level 3 it
            // becomes the following rank's name, and with no following rank the line was already
            // skipped above.
            if(greatestLevel > shopperPlayer.getCurrentLevel())
                s = s.replace("%next_rank%", currentRank.getShopperRankName(
                        currentRank.getNextLevel(shopperPlayer.getCurrentLevel())
                ));
            else if(nextRank != null)
                s = s.replace("%next_rank%", nextRank.getShopperRankName());

            // Checked before %benefit%, so a line holding both markers is treated only as a
            // requirement line. The marker line itself is kept, minus the marker, as a heading for
            // the lines that follow it.
            if(s.contains("%requirement%")) {
                s = s.replace("%requirement%", "");
                parsedMessages.add(s);

                boolean added = false;
                for(String rs : Message.MessageList.REQUIREMENT_RANK_INFO.getMessage()) {

                    Requirement requirement = currentRank.getRequirement(shopperPlayer.getCurrentLevel());

                    // With no requirement for this level, one REQUIREMENT_NULL line replaces the
                    // whole requirement list; the added flag keeps it from repeating for each
                    // template.
                    if(requirement == null) {

                        if(!added) {
                            parsedMessages.add(Message.REQUIREMENT_NULL.getMsg());
                            added = true;
                        }
                        continue;
                    }

                    rs = rs
                            .replace("%requirement_type%", requirement.getRequirementType().toString())
                            .replace("%amount%", requirement.getAmount() + "");

                    // Template lines about a material are dropped when the requirement has none;
                    // otherwise the enum name is shown lowercased with spaces, so DIAMOND_ORE
                    // reads diamond ore.
                    if(requirement.getMaterial() == null && rs.contains("%material%")) {
                        continue;
                    } else if(requirement.getMaterial() != null && rs.contains("%material%")) {
                        rs = rs.replace(
                                "%material%",
                                requirement.getMaterial().toString().toLowerCase().replaceAll("_", " "));
                    }
                    parsedMessages.add(rs);
                }

            } else if(s.contains("%benefit%")) {
                s = s.replace("%benefit%", "");
                parsedMessages.add(s);

                for(String bs : Message.MessageList.BENEFIT_RANK_INFO.getMessage()) {

                    Benefits benefit = currentRank.getBenefit(shopperPlayer.getCurrentLevel());

                    // Unlike requirements, a missing benefit adds no fallback line; only the
                    // heading remains.
                    if(benefit == null) continue;

                    bs = bs
                            .replace("%benefit_type%", benefit.getBenefitType().toString());

                    // NONE and RANDOM_ITEM benefits have no value to show, so their %value% lines
                    // are dropped.
                    if(bs.contains("%value%") && (
                                (benefit.getBenefitType() == Benefits.BenefitType.NONE ||
                                        benefit.getBenefitType() == Benefits.BenefitType.RANDOM_ITEM)
                        )
                    ) {
                        continue;
                    } else if(bs.contains("%value%")) {
                        bs = bs.replace("%value%", String.valueOf(benefit.getValue()));
                    }

                    // Chance lines are dropped when the benefit has no chance set.
                    if(benefit.getChance() == null && bs.contains("%chance%")) {
                        continue;
                    } else if(benefit.getChance() != null && bs.contains("%chance")) {
                        bs = bs.replace("%chance%", benefit.getChance() + "");
                    }

                    parsedMessages.add(bs);
                }

            } else {
                parsedMessages.add(s);
            }
        }

        return parsedMessages;
    }
}
