/*
 * Builds a 54-slot chest view that shows a player's loyalty points against eight fixed point
 * thresholds, and handles clicks in it. The constructor looks up the DailyShopManager and this
 * player's DailyShopPlayerData once, creates the inventory with this object as its holder, and
 * fills it through setupGUI; open then shows it to the player. Every panel reads the points from
 * that same player data while being built, so the contents reflect the moment of construction.
 * MILESTONE_SLOTS, MILESTONES and MILESTONE_REWARDS are parallel arrays matched by index.
 * handleClick takes slot numbers of this inventory and either returns to DailyShopMainMenu or
 * reports on the clicked milestone.
 */
package me.pm2.infiniteshops.dailyshop;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.SoundUtils;
import me.pm2.infiniteshops.utils.enchant.EnchantParser;
import me.pm2.infiniteshops.utils.managers.Eval;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class LoyaltyRewardsGUI implements InventoryHolder {

    private final InfiniteShops plugin;
    private final Player player;
    private final DailyShopManager manager;
    private final DailyShopPlayerData playerData;
    private final Inventory inventory;

    /**
     * Six rows of nine give slots 0 to 53; INFO_SLOT is the middle of the top row and BACK_SLOT
     * the middle of the bottom row.
     */
    private static final int INVENTORY_SIZE = 54;
    private static final int BACK_SLOT = 49;
    private static final int INFO_SLOT = 4;

    /**
     * Index i of this array shows MILESTONES[i] and MILESTONE_REWARDS[i], laid out as two rows of
     * four. The loop in displayMilestones bounds only this array and MILESTONES, so
     * MILESTONE_REWARDS must have at least as many entries.
     */
    private static final int[] MILESTONE_SLOTS = {10, 12, 14, 16, 28, 30, 32, 34};
    /**
     * Seven bar segments on the row between the two milestone rows, filled left to right.
     */
    private static final int[] PROGRESS_SLOTS = {19, 20, 21, 22, 23, 24, 25};

    /**
     * Must stay in ascending order: displayMilestones, displayProgressBar and addCurrentStats each
     * stop at the first value above the player's points and treat it as the next milestone.
     */
    private static final int[] MILESTONES = {10, 25, 50, 100, 200, 500, 1000, 2500};
    private static final String[] MILESTONE_REWARDS = {
        "Common Crate Key", "Rare Crate Key", "Epic Crate Key", "Legendary Crate Key",
        "$5,000 Bonus", "VIP Rank (3 Days)", "Mystery Box x3", "Exclusive Title"
    };

    public LoyaltyRewardsGUI(InfiniteShops plugin, Player player) {
        this.plugin = plugin;
        this.player = player;
        this.manager = plugin.getManager(DailyShopManager.class);
        this.playerData = manager.getPlayerData(player.getUniqueId());
        this.inventory = Bukkit.createInventory(this, INVENTORY_SIZE, ColorUtils.format("&6Loyalty Rewards"));

        setupGUI();
    }

    /**
     * The border goes in first so that later items replace its panes in shared slots; the back
     * button is placed last and so replaces the pane that fillBorder puts at slot 49.
     */
    private void setupGUI() {
        fillBorder();
        addInfoButton();
        displayMilestones();
        displayProgressBar();
        addCurrentStats();
        addBackButton();
    }

    /**
     * Fills the top row except INFO_SLOT, the whole bottom row, and slots 9, 17, 18, 26, 27, 35,
     * 36 and 44 of the side columns (i * 9 and i * 9 + 8 for i from 1 to 4).
     */
    private void fillBorder() {
        ItemStack borderGlass = createItem(Material.ORANGE_STAINED_GLASS_PANE, "&6", null);

        for (int i = 0; i < 9; i++) {
            if (i != INFO_SLOT) {
                inventory.setItem(i, borderGlass);
            }
            if (i != BACK_SLOT) {
                inventory.setItem(45 + i, borderGlass);
            }
        }

        for (int i = 1; i < 5; i++) {
            inventory.setItem(i * 9, borderGlass);
            inventory.setItem(i * 9 + 8, borderGlass);
        }
    }

    private void addInfoButton() {
        List<String> lore = new ArrayList<>();
        lore.add("&7━━━━━━━━━━━━━━━━━");
        lore.add("&7Earn loyalty points with");
        lore.add("&7every purchase!");
        lore.add("");
        lore.add("&7Points per item: &e1");

        // The weekday is taken in the manager's configured timezone, so the weekend line follows
        // that zone's calendar, not the server clock; here it is only a lore line.
        DayOfWeek today = LocalDate.now(ZoneId.of(manager.getTimezone())).getDayOfWeek();
        if (today == DayOfWeek.SATURDAY || today == DayOfWeek.SUNDAY) {
            lore.add("&a✦ Weekend Bonus Active! (2x)");
        }

        lore.add("");
        lore.add("&7Your points: &6" + playerData.getLoyaltyPoints());
        lore.add("&7Total purchases: &6" + playerData.getTotalPurchases());

        lore.add("");
        boolean autoClaim = manager.isLoyaltyAutoClaimEnabled();
        lore.add("&7Auto-claim: " + (autoClaim ? "&aEnabled" : "&cDisabled"));
        lore.add("&7━━━━━━━━━━━━━━━━━");

        ItemStack info = createItem(Material.BOOK, "&6&lLoyalty Program", lore);
        inventory.setItem(INFO_SLOT, info);
    }

    /**
     * A milestone is drawn as reached when the points are at least its value, and as "next" only
     * when it is the first value in MILESTONES that the points are below. Example with 30 points:
     * 10 and 25 are reached, the inner scan breaks at index 2, so only 50 is marked next and 100
     * to 2500 are locked.
     */
    private void displayMilestones() {
        int currentPoints = playerData.getLoyaltyPoints();

        for (int i = 0; i < MILESTONE_SLOTS.length && i < MILESTONES.length; i++) {
            int milestone = MILESTONES[i];
            String reward = MILESTONE_REWARDS[i];
            // Reaching the points is all that counts as claimed here; no separate claim record is
            // read.
            boolean claimed = currentPoints >= milestone;
            boolean nextMilestone = false;

            for (int j = 0; j < MILESTONES.length; j++) {
                if (currentPoints < MILESTONES[j]) {
                    nextMilestone = (j == i);
                    break;
                }
            }

            displayMilestone(MILESTONE_SLOTS[i], milestone, reward, claimed, nextMilestone);
        }
    }

    /**
     * Picks one of three looks in priority order: reached (lime), next (yellow, glowing), or
     * locked (red).
     */
    private void displayMilestone(int slot, int requiredPoints, String reward, boolean claimed, boolean isNext) {
        List<String> lore = new ArrayList<>();
        Material material;
        String name;

        if (claimed) {
            material = Material.LIME_STAINED_GLASS_PANE;
            name = "&a&l✔ " + requiredPoints + " POINTS";
            lore.add("&7Status: &aClaimed!");
        } else if (isNext) {
            material = Material.YELLOW_STAINED_GLASS_PANE;
            name = "&e&l⚡ " + requiredPoints + " POINTS";
            lore.add("&7Status: &eNext milestone!");
        } else {
            material = Material.RED_STAINED_GLASS_PANE;
            name = "&c&l✖ " + requiredPoints + " POINTS";
            lore.add("&7Status: &cLocked");
        }

        lore.add("");
        lore.add("&7Reward: &6" + reward);
        lore.add("");

        int currentPoints = playerData.getLoyaltyPoints();

        // In this branch the points are below requiredPoints, so needed is always at least 1 and
        // progress stays below 100 percent.
        if (!claimed) {
            int needed = requiredPoints - currentPoints;
            lore.add("&7Points needed: &e" + needed);
            lore.add("&7Progress: &e" + currentPoints + "&7/" + requiredPoints);

            // Example: 30 points toward the 50 milestone gives 30 / 50 * 100 = 60.0 percent.
            double progress = ((double) currentPoints / requiredPoints) * 100;
            lore.add("&7Completion: &e" + String.format("%.1f", progress) + "%");

            if (isNext) {
                lore.add("");
                lore.add("&e▸ Keep shopping to unlock!");
            }
        } else {
            lore.add("&7Points when claimed: &a" + requiredPoints);
            lore.add("");
            lore.add("&a✔ Reward claimed!");
        }

        ItemStack milestone = createItem(material, name, lore);

        // Adds a hidden enchantment so the next milestone shows the enchant glint without an
        // enchantment line in its tooltip.
        if (isNext) {
            ItemMeta meta = milestone.getItemMeta();
            if (meta != null) {
                meta.addEnchant(EnchantParser.getEnchant("AQUA_AFFINITY"), 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                milestone.setItemMeta(meta);
            }
        }

        inventory.setItem(slot, milestone);
    }

    /**
     * Measures progress only between the last reached milestone and the next one, not from zero.
     * Below 10 points, previous stays 0 and next is 10.
     */
    private void displayProgressBar() {
        int currentPoints = playerData.getLoyaltyPoints();

        int nextMilestoneValue = 0;
        int previousMilestoneValue = 0;

        for (int milestone : MILESTONES) {
            if (currentPoints < milestone) {
                nextMilestoneValue = milestone;
                break;
            }
            previousMilestoneValue = milestone;
        }

        // With 2500 or more points the loop never breaks and next stays 0; setting both ends to
        // 2500 makes range 0, so percentage becomes 1.0 and every segment is lime.
        if (nextMilestoneValue == 0) {
            nextMilestoneValue = MILESTONES[MILESTONES.length - 1];
            previousMilestoneValue = nextMilestoneValue;
        }

        int range = nextMilestoneValue - previousMilestoneValue;
        int progress = currentPoints - previousMilestoneValue;
        // Example with 30 points: previous 25, next 50, range 25, progress 5, so percentage is
        // 0.2.
        double percentage = range > 0 ? (double) progress / range : 1.0;

        for (int i = 0; i < PROGRESS_SLOTS.length; i++) {
            double slotThreshold = (double) (i + 1) / PROGRESS_SLOTS.length;

            Material material;
            String name;

            // Segment i is full once percentage reaches (i + 1) / 7, and half-shown within 0.1
            // below that. With 0.2: segment 0 (threshold 0.143) is lime, segment 1 (0.286, so
            // 0.186 after the tolerance) is yellow, and segments 2 to 6 are gray.
            if (percentage >= slotThreshold) {
                material = Material.LIME_STAINED_GLASS_PANE;
                name = "&a█";
            } else if (percentage >= slotThreshold - 0.1) {
                material = Material.YELLOW_STAINED_GLASS_PANE;
                name = "&e▌";
            } else {
                material = Material.GRAY_STAINED_GLASS_PANE;
                name = "&7░";
            }

            List<String> lore = new ArrayList<>();
            lore.add("&7Progress to next milestone");
            lore.add("&7Current: &6" + currentPoints + " points");
            lore.add("&7Next at: &6" + nextMilestoneValue + " points");
            lore.add("&7Progress: &e" + String.format("%.1f", percentage * 100) + "%");

            ItemStack progressItem = createItem(material, name, lore);
            inventory.setItem(PROGRESS_SLOTS[i], progressItem);
        }
    }

    private void addCurrentStats() {
        List<String> lore = new ArrayList<>();
        lore.add("&7━━━━━━━━━━━━━━━━━");
        lore.add("&7Your Statistics:");
        lore.add("");
        lore.add("&7Current Points: &6" + playerData.getLoyaltyPoints());
        lore.add("&7Total Purchases: &e" + playerData.getTotalPurchases());
        lore.add("&7Total Spent: &e$" + Eval.round(playerData.getTotalSpent()));
        lore.add("");

        int claimedMilestones = 0;

        // Counts reached thresholds; with 30 points this gives 2 of 8.
        for (int milestone : MILESTONES) {
            if (playerData.getLoyaltyPoints() >= milestone) {
                claimedMilestones++;
            }
        }

        lore.add("&7Milestones Claimed: &a" + claimedMilestones + "&7/" + MILESTONES.length);

        int nextMilestone = 0;

        for (int milestone : MILESTONES) {
            if (playerData.getLoyaltyPoints() < milestone) {
                nextMilestone = milestone;
                break;
            }
        }

        // nextMilestone stays 0 only when the points are at or above every value in MILESTONES.
        if (nextMilestone > 0) {
            lore.add("&7Next Milestone: &e" + nextMilestone + " points");
            lore.add("&7Points Needed: &e" + (nextMilestone - playerData.getLoyaltyPoints()));
        } else {
            lore.add("&aAll milestones achieved!");
        }

        lore.add("&7━━━━━━━━━━━━━━━━━");

        ItemStack stats = createItem(Material.GOLD_INGOT, "&6&lYour Stats", lore);
        // Slot 40 is the middle of row five, directly above the back button.
        inventory.setItem(40, stats);
    }

    private void addBackButton() {
        List<String> lore = new ArrayList<>();
        lore.add("&7Return to the shop");
        lore.add("");
        lore.add("&e▸ Click to go back");

        ItemStack back = createItem(Material.ARROW, "&e&lBack", lore);
        inventory.setItem(BACK_SLOT, back);
    }

    /**
     * BACK_SLOT closes this view and opens a new DailyShopMainMenu. A milestone slot sends a
     * message about that milestone and plays the click sound; any other slot only plays the click
     * sound.
     */
    public void handleClick(int slot) {
        switch (slot) {
            case BACK_SLOT:
                player.closeInventory();
                new DailyShopMainMenu(plugin, player).open();
                break;

            default:
                for (int i = 0; i < MILESTONE_SLOTS.length; i++) {
                    if (MILESTONE_SLOTS[i] == slot) {
                        int milestone = MILESTONES[i];
                        String reward = MILESTONE_REWARDS[i];

                        // Compares the current points from the player data at click time with the
                        // milestone value; placeholders are passed as "key;value" strings.
                        if (playerData.getLoyaltyPoints() >= milestone) {
                            if (manager.isLoyaltyAutoClaimEnabled()) {
                                Message.sendMessage(player, Message.MILESTONE_UNLOCKED, "%milestone%;" + milestone, "%reward%;" + reward);
                            } else {
                                Message.sendMessage(player, Message.MILESTONE_UNLOCKED, "%milestone%;" + milestone, "%reward%;" + reward);
                            }
                        } else {
                            // Positive here because the points are below the milestone.
                            int needed = milestone - playerData.getLoyaltyPoints();
                            Message.sendMessage(player, Message.MILESTONE_NEEDED_POINTS, "%needed%;" + needed);
                        }

                        SoundUtils.playSnd(player, "daily_shop_click");
                        return;
                    }
                }

                SoundUtils.playSnd(player, "daily_shop_click");
                break;
        }
    }

    /**
     * A null or empty lore list leaves the lore unset; the name and the lore lines go through
     * ColorUtils.format before being stored.
     */
    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ColorUtils.format(name));
            if (lore != null && !lore.isEmpty()) {
                meta.setLore(ColorUtils.format(lore));
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * The inventory is already filled by the constructor, so opening needs no further setup.
     */
    public void open() {
        player.openInventory(inventory);
        SoundUtils.playSnd(player, "daily_shop_open");
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
