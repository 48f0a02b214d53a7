/*
 * Drives the daily shop through its menus. bootShop boots the server, creates a DailyShopManager
 * and registers it on the plugin, registers the listener, joins Alice and sets her balance. Tests
 * then open the main menu, click fixed slots and check balances, chat replies and slot lore.
 * daily() asks the current manager for Alice's items on each call. DAILY_SLOTS maps an item's
 * index in that list to its menu slot.
 */
package me.pm2.infiniteshops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.pm2.infiniteshops.dailyshop.DailyShopItem;
import me.pm2.infiniteshops.dailyshop.DailyShopListener;
import me.pm2.infiniteshops.dailyshop.DailyShopMainMenu;
import me.pm2.infiniteshops.dailyshop.DailyShopManager;
import me.pm2.infiniteshops.dailyshop.PurchaseRecord;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;
import standin.Driver;
import standin.StandinPlayer;
import standin.plugins.VaultPlugin;

/**
 * The Premium daily shop, started as DailyShopFeature.loadFeature does once its flag is on. The menu is
 * opened as /dailyshop does after its Features.DAILY_SHOP check, which stays false on the Free edition.
 */
class DailyShopTest extends StandinTest {
    /**
     * Slot of daily item i is DAILY_SLOTS[i], so indexes from limitedItem must be below 4 or the
     * lookup throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] DAILY_SLOTS = {10, 11, 12, 19};
    private DailyShopManager manager;
    private StandinPlayer alice;

    private void bootShop(double money) throws Exception {
        boot();
        startManager();
        plugin().loadListener(new DailyShopListener(plugin()));
        alice = driver.join("Alice", false);
        VaultPlugin.setBalance(alice, money);
    }

    /**
     * Replaces both the field and the object registered on the plugin, so menus opened afterwards
     * read the new manager's data.
     */
    private void startManager() {
        manager = new DailyShopManager(plugin());
        plugin().setObject(DailyShopManager.class, manager);
    }

    private void open() {
        new DailyShopMainMenu(plugin(), alice).open();
    }

    private List<DailyShopItem> daily() {
        return manager.getItemsForPlayer(alice.getUniqueId(), true);
    }

    /** The index of the first daily item that gives an item stack and has a purchase limit. */
    private int limitedItem() {
        // The loop has no bound and refetches the list each step; if no item qualifies, get throws
        // IndexOutOfBoundsException instead of looping forever.
        for (int i = 0; ; i++) {
            if (daily().get(i).getType() == DailyShopItem.ItemType.ITEM && daily().get(i).getMaxPurchases() > 0) {
                return i;
            }
        }
    }

    private void click(int slot, ClickType type) {
        driver.click("Alice", slot, type);
    }

    private String slot(int slot) {
        return Driver.describe(top("Alice").getItem(slot));
    }

    @Test
    void buysAnItemAtTheFirstPurchaseDiscountThenAtFullPrice() throws Exception {
        bootShop(1_000_000);
        open();
        int i = limitedItem();
        DailyShopItem item = daily().get(i);
        click(DAILY_SLOTS[i], ClickType.LEFT);
        // The first purchase costs 80 percent of the price; for a price of 100 that is 80, leaving
        // 999920.
        double paid = item.getPrice() * 0.8;
        assertEquals(1_000_000 - paid, VaultPlugin.balance(alice), 0.01);
        assertTrue(alice.getInventory().contains(item.getItemStack().getType()));
        assertTrue(said("Alice").contains("You bought"));
        // The slot lore counts purchases against the limit, for example 1/3 after one buy of an
        // item limited to 3.
        assertTrue(slot(DAILY_SLOTS[i]).contains("1/" + item.getMaxPurchases()));
        assertTrue(slot(46).contains("Loyalty points: 1"));

        // Picks index 1 when i is 0, otherwise 0, so a different item is bought. It is charged its
        // full price, showing the discount applied only to the first purchase.
        int other = i == 0 ? 1 : 0;
        click(DAILY_SLOTS[other], ClickType.LEFT);
        assertEquals(1_000_000 - paid - daily().get(other).getPrice(), VaultPlugin.balance(alice), 0.01);
    }

    @Test
    void refusesAPurchaseWithoutMoneyOrOverTheLimit() throws Exception {
        bootShop(0);
        open();
        int i = limitedItem();
        // With a zero balance the left click is refused and no item is given.
        click(DAILY_SLOTS[i], ClickType.LEFT);
        assertTrue(said("Alice").contains("You don't have enough money to purchase this item"));
        assertFalse(alice.getInventory().contains(daily().get(i).getItemStack().getType()));

        VaultPlugin.setBalance(alice, 10_000_000);
        // With ten million to spend, a shift-left click buys up to the limit, after which the slot
        // shows LIMIT REACHED.
        click(DAILY_SLOTS[i], ClickType.SHIFT_LEFT);
        assertTrue(slot(DAILY_SLOTS[i]).contains("LIMIT REACHED"));
        // Keeps the balance so the next, refused click can be shown to charge nothing.
        double left = VaultPlugin.balance(alice);
        click(DAILY_SLOTS[i], ClickType.LEFT);
        assertTrue(said("Alice").contains("You've reached the purchase limit for this item!"));
        assertEquals(left, VaultPlugin.balance(alice), 0.001);
    }

    @Test
    void resetStartsANewRotationAndHistoryKeepsItsOrderOverARestart() throws Exception {
        bootShop(1_000_000);
        open();
        // Buys daily items 0 and 1 from slots 10 and 11, in that order.
        click(10, ClickType.LEFT);
        click(11, ClickType.LEFT);
        String first = daily().get(0).getId();
        String second = daily().get(1).getId();

        // A new manager reloads Alice's data from what shutdown saved. Its history lists the
        // newest purchase first, so the second item comes before the first.
        manager.shutdown();
        startManager();
        List<PurchaseRecord> history = manager.getPlayerData(alice.getUniqueId()).getPurchaseHistory();
        assertEquals(second, history.get(0).getItemId());
        assertEquals(first, history.get(1).getItemId());
        open();
        assertTrue(slot(10).contains("1/"));

        // Refreshing starts a new rotation, announces it to online players, and resets the count
        // shown in slot 10 to 0.
        manager.refreshDailyItems();
        assertTrue(said("Alice").contains("New items are available!"));
        open();
        assertTrue(slot(10).contains("Purchases: 0/"));
    }

    @Test
    void wishlistSettingsAndPreview() throws Exception {
        bootShop(0);
        open();
        // Right-clicking slot 11 adds daily item 1 to the wishlist. Slot 47 opens the wishlist,
        // whose first entry, at slot 10, is that item marked as in the shop. Slot 50 there clears
        // it.
        click(11, ClickType.RIGHT);
        assertTrue(slot(11).contains("In Wishlist"));
        click(47, ClickType.LEFT);
        assertEquals(daily().get(1).getDisplayItem().getType(), top("Alice").getItem(10).getType());
        assertTrue(slot(10).contains("In the shop now!"));
        click(50, ClickType.LEFT);
        assertTrue(said("Alice").contains("Your wishlist was cleared!"));
        assertNull(top("Alice").getItem(10));

        // These clicks turn Auto Open on. After a quit and rejoin, the menu opened from slot 50
        // still shows it enabled, so the setting outlives the session.
        click(49, ClickType.LEFT);
        click(50, ClickType.LEFT);
        click(12, ClickType.LEFT);
        driver.quit("Alice");
        alice = driver.join("Alice", false);
        open();
        click(50, ClickType.LEFT);
        assertTrue(slot(12).contains("Auto Open") && slot(12).contains("Status: Enabled"));

        // The preview button at 48 depends on infiniteshops.daily_shop_preview: without it Alice
        // gets a message, with it the Preview Upcoming Items view opens.
        driver.perm("Alice", "infiniteshops.daily_shop_preview", false);
        open();
        click(48, ClickType.LEFT);
        assertTrue(said("Alice").contains("You need VIP rank to preview upcoming items!"));
        driver.perm("Alice", "infiniteshops.daily_shop_preview", true);
        click(48, ClickType.LEFT);
        assertTrue(driver.inv("Alice").get(0).contains("Preview Upcoming Items"));
    }

    @Test
    void loyaltyMilestoneIsReachedAndShown() throws Exception {
        bootShop(1_000_000);
        // Starting from 9 points, one purchase brings Alice to 10 and triggers the milestone
        // message.
        manager.getPlayerData(alice.getUniqueId()).setLoyaltyPoints(9);
        open();
        click(10, ClickType.LEFT);
        assertTrue(said("Alice").contains("You reached 10 loyalty points!"));

        // Slot 51 opens the milestones. The one at slot 10 shows as claimed and the one at 12 as
        // next. With 10 points, "15 more" places that next milestone at 25.
        click(51, ClickType.LEFT);
        assertTrue(slot(10).contains("Status: Claimed!"));
        assertTrue(slot(12).contains("Status: Next milestone!"));
        click(10, ClickType.LEFT);
        click(12, ClickType.LEFT);
        assertTrue(said("Alice").contains("Milestone 10 unlocked! Reward: Common Crate Key"));
        assertTrue(said("Alice").contains("You need 15 more points for this milestone!"));
    }
}
