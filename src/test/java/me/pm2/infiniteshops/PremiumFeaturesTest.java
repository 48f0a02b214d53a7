/*
 * Starts premium features by hand and exercises them with simulated players: custom currency
 * commands, shopper rank data and level-ups, tax brackets and dynamic pricing from config.yml, and
 * shops on player item frames. Managers are registered with setObject and listeners with
 * loadListener or registerListener after boot, before any player acts. Trades on player frame
 * shops finish off the test thread, so those tests poll chat or balances up to 40 times, sleeping
 * and ticking between checks.
 */
package me.pm2.infiniteshops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;
import java.util.UUID;

import me.pm2.infiniteshops.currency.CurrencyLoad;
import me.pm2.infiniteshops.currency.CurrencyManager;
import me.pm2.infiniteshops.discount.DynamicPricing;
import me.pm2.infiniteshops.handlers.CurrencyHandler;
import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.listeners.CurrencyListener;
import me.pm2.infiniteshops.listeners.PlayerShopItemFrameListener;
import me.pm2.infiniteshops.listeners.ShopEditorListeners;
import me.pm2.infiniteshops.listeners.protocollib.PlayerItemFrameShopListener;
import me.pm2.infiniteshops.shopper_rank.ShopperPlayer;
import me.pm2.infiniteshops.shopper_rank.ShopperRankLoad;
import me.pm2.infiniteshops.shops.editor.ShopEditor;
import me.pm2.infiniteshops.shops.enums.GUIActions;
import me.pm2.infiniteshops.shops.frame.PlayerItemFrameManager;
import me.pm2.infiniteshops.shops.gui.PlayerShopItemFrame;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.shops.tax.TaxManager;
import me.pm2.infiniteshops.utils.shop.PlayerShopSellBuyHandler;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.StandinPlayer;
import standin.plugins.VaultPlugin;

/**
 * Premium features started as each loadFeature does once its flag is on. Shop and player data code
 * checks the taxes, dynamic pricing and shopper rank flags again, so those run through their classes.
 */
class PremiumFeaturesTest extends StandinTest {

    /**
     * Unlike the editor test there is no check that the name was found; a missing name passes a
     * negative slot to the driver.
     */
    private void click(String... names) {
        for (String name : names) {
            driver.click("Alice", slotNamed("Alice", name), ClickType.LEFT);
        }
    }

    @Test
    void customCurrencyGivePayBalanceAndBanknote() throws Exception {
        boot();
        plugin().setObject(CurrencyLoad.class, new CurrencyLoad(plugin()));
        plugin().setObject(CurrencyHandler.class, new CurrencyHandler(plugin()));
        plugin().loadListener(new CurrencyListener(plugin()));
        driver.join("Alice", false);
        driver.join("Bob", false);
        // The console gives Alice 50 gems. She pays Bob 20, leaving 30, so paying 100 fails as 70
        // short. Her own give is refused for lack of permission. She withdraws a 10-gem note and
        // right-clicks to claim it back, so her balance ends at 30.
        driver.console("gems give Alice 50");
        driver.command("Alice", "/gems pay Bob 20");
        driver.command("Alice", "/gems pay Bob 100");
        driver.command("Alice", "/gems give Alice 5");
        driver.command("Alice", "/gems withdraw 10");
        driver.click("Alice", 0, 63, 0, true, false);
        driver.command("Alice", "/gems bal");
        for (String text : new String[] {"You paid to Bob a total of 20 gems.", "You have only 30 gems and are short with 70",
                "You don't have permission!", "You claimed 10 gems.", "You have 30 gems."}) {
            assertTrue(said("Alice").contains(text), text);
        }
        assertTrue(said("Bob").contains("You got from Alice 20 gems."));
    }

    @Test
    void customCurrencyCommandSendsNoUsageAfterItsAnswer() throws Exception {
        boot();
        plugin().setObject(CurrencyLoad.class, new CurrencyLoad(plugin()));
        plugin().setObject(CurrencyHandler.class, new CurrencyHandler(plugin()));
        driver.join("Alice", false);
        driver.command("Alice", "/gems bal");
        // Exact equality proves the balance line is the only message, with no usage text after it.
        assertEquals("[Gems] You have 0 gems.\n", said("Alice"));
    }

    @Test
    void shopperRankDataSavedWithRanksOffLoadsWithRanksOn() throws Exception {
        boot();
        // getPlayerData makes a record for each player; stopping the server stores both rows in
        // infiniteshops.db, which the second boot then reads with ranks on.
        plugin().getPlayerManager().getPlayerData(driver.join("Alice", false));
        plugin().getPlayerManager().getPlayerData(driver.join("Bob", false));
        driver.stop();
        boot();
        driver.join("Alice", false);
        plugin().setObject(ShopperRankLoad.class, new ShopperRankLoad(plugin()));
        int loaded = 0;
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dataFile("infiniteshops.db"));
             ResultSet row = db.createStatement().executeQuery("SELECT * FROM asPlayerStats")) {
            // What SQLiteDataHandler.load does with each row once shopper ranks are on; Bob is offline.
            for (; row.next(); loaded++) {
                // Each stored row must give level 1, two rows must be read, and Alice, who is
                // online, must get no message.
                ShopperPlayer rank = new ShopperPlayer(UUID.fromString(row.getString("uuid")));
                rank.setShopperRankId(row.getString("shopper_rank"));
                rank.setCurrentLevel(row.getInt("shopper_level"));
                rank.setCurrentPoints(row.getInt("shopper_points"));
                assertEquals(1, rank.getCurrentLevel());
            }
        }
        assertEquals(2, loaded);
        assertEquals("", said("Alice"));
    }

    @Test
    void shopperRankLevelsUpAndMovesToTheNextRank() throws Exception {
        boot();
        driver.join("Alice", false);
        plugin().setObject(ShopperRankLoad.class, new ShopperRankLoad(plugin()));
        ShopperPlayer rank = new ShopperPlayer(driver.player("Alice").getUniqueId());
        // 99 points keep level 1 and the 100th point raises it to Novice Trader II; 500 more
        // points move the player to the apprentice_merchant rank at level I.
        rank.addPoints(99);
        assertEquals(1, rank.getCurrentLevel());
        rank.addPoints(1);
        assertTrue(said("Alice").contains("you advanced to Novice Trader II!"));
        rank.addPoints(200);
        rank.addPoints(300);
        assertEquals("apprentice_merchant", rank.getShopperRankId());
        assertTrue(said("Alice").contains("you advanced to Apprentice Merchant I!"));
    }

    @Test
    void taxBracketsAndDynamicPricing() throws Exception {
        boot();
        driver.stop();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        // Adds three brackets: Vault balances from 1000 at 7.5%, an unknown eco type NOPE, and EXP
        // levels from 5 at a flat "2". The bad entry must not stop the other brackets from
        // loading.
        config.set("taxes.tax.rich", Map.of("ecoType", "VAULT", "value", 1000, "tax", "7.5%"));
        config.set("taxes.tax.bad", Map.of("ecoType", "NOPE", "value", 5, "tax", "50%"));
        config.set("taxes.tax.exp", Map.of("ecoType", "EXP", "value", 5, "tax", "2", "type", "levels"));
        config.set("dynamic_pricing.reset_time", 0);
        config.save(dataFile("config.yml"));
        boot();
        StandinPlayer alice = driver.join("Alice", false);
        StandinPlayer bob = driver.join("Bob", false);
        VaultPlugin.setBalance(bob, 5000);
        bob.setLevel(10);

        TaxManager taxes = new TaxManager(plugin());
        // Alice, whose balance was never set, falls into the 5% bracket and Bob with 5000 into the
        // 7.5% one. Bob at level 10 gets "2%" for levels, while Alice at level 0 is below 5 and
        // gets no EXP tax (null).
        assertEquals("5%", taxes.getTax(alice, EcoType.VAULT, null).getTaxString());
        assertEquals("7.5%", taxes.getTax(bob, EcoType.VAULT, null).getTaxString());
        assertEquals("2%", taxes.getTax(bob, EcoType.EXP, "levels").getTaxString());
        assertNull(taxes.getTax(alice, EcoType.EXP, "levels"));

        driver.command("Alice", "/shop");
        DynamicPricing dynamic = new DynamicPricing(plugin());
        // config.yml sets reset_time to 0, yet resetTime() returns 3600.
        assertEquals(3600, dynamic.resetTime());
        // The key is "category;item" and the array holds the buy increase 2 and the sell decrease
        // 0.5. Alice ran /shop first, and her own copy of coal carries the change, while
        // iron_ingot in the shared inventory keeps a null increase.
        dynamic.applyNetwork(Map.of("ores;coal", new double[] {2, 0.5}));
        var own = plugin().getShopCategoriesStorage().getShopInventory(alice).getShopCategory("ores").getItem("coal").getPrices();
        assertEquals(2.0, own.getBuyPriceIncrease());
        assertEquals(0.5, own.getSellPriceDecrease());
        assertNull(plugin().getShopInventory().getShopCategory("ores").getItem("iron_ingot").getPrices().getBuyPriceIncrease());
    }

    @Test
    void playerFrameShopTellsABuyerHowMuchMoneyIsMissing() throws Exception {
        boot();
        StandinPlayer bob = driver.join("Bob", false);
        VaultPlugin.setBalance(bob, 30);
        PlayerShopItemFrame frame = new PlayerShopItemFrame(driver.join("Alice", false).getUniqueId());
        frame.setItemStack(new ItemStack(Material.DIAMOND, 5));
        ShopCategory.Prices prices = new ShopCategory.Prices();
        prices.setEcoType(EcoType.VAULT);
        prices.setBuyPrice(60.0);
        frame.setPrices(prices);
        // Bob has 30 and the price is 60, so the refusal names both the price and the 30 he lacks.
        new PlayerShopSellBuyHandler(bob, GUIActions.BUY, frame);
        for (int i = 0; i < 40 && !said("Bob").contains("short"); i++) {
            Thread.sleep(10);
        }
        assertTrue(said("Bob").contains("you need 60.0$ and are 30.0$ short"), said("Bob"));
    }

    @Test
    void playerFrameShopPaysASellerFromTheOwnersPoints() throws Exception {
        // Boots with the PlayerPoints plugin so that the PLAYERPOINTS currency manager exists.
        boot("PlayerPoints");
        StandinPlayer alice = driver.join("Alice", false);
        StandinPlayer bob = driver.join("Bob", false);
        driver.place("Alice", Material.CHEST, 0, 63, 0, null);
        PlayerShopItemFrame frame = new PlayerShopItemFrame(alice.getUniqueId());
        frame.setItemStack(new ItemStack(Material.DIAMOND, 5));
        // The frame's location is the chest, so the diamonds Bob sells are put into it.
        frame.setLocation(alice.getWorld().getBlockAt(0, 63, 0).getLocation());
        ShopCategory.Prices prices = new ShopCategory.Prices();
        prices.setEcoType(EcoType.PLAYERPOINTS);
        prices.setSellPrice(40.0);
        frame.setPrices(prices);
        driver.give("Bob", Material.DIAMOND, 5);
        CurrencyManager points = plugin().getCurrencyManager("PLAYERPOINTS");

        // Alice has no points yet, so the first sale is refused; after she gets 100, the second
        // sale moves 40 to Bob, leaving her 60, and puts 5 diamonds into the chest.
        new PlayerShopSellBuyHandler(bob, GUIActions.SELL, frame);
        for (int i = 0; i < 40 && !said("Bob").contains("Owner"); i++) {
            Thread.sleep(10);
            driver.tick(1);
        }
        assertTrue(said("Bob").contains("Owner of this shop doesn't have enough money"), said("Bob"));
        points.give(alice.getUniqueId(), 100);
        new PlayerShopSellBuyHandler(bob, GUIActions.SELL, frame);
        for (int i = 0; i < 40 && points.balance(alice.getUniqueId()) == 100; i++) {
            Thread.sleep(10);
            driver.tick(1);
        }
        assertEquals(60, points.balance(alice.getUniqueId()));
        assertEquals(40, points.balance(bob.getUniqueId()));
        Container chest = (Container) alice.getWorld().getBlockAt(0, 63, 0).getState();
        assertTrue(chest.getInventory().containsAtLeast(new ItemStack(Material.DIAMOND), 5));
    }

    @Test
    void playerItemFrameShopIsSetUpAndSellsToAnotherPlayer() throws Exception {
        boot();
        // Same reflective editor setup as in EditorTest, plus the frame manager and both frame
        // listeners, all before any player joins.
        Field field = InfiniteShops.class.getDeclaredField("shopEditor");
        field.setAccessible(true);
        field.set(plugin(), new ShopEditor(plugin()));
        plugin().registerListener(new ShopEditorListeners(plugin()));
        PlayerItemFrameManager frames = new PlayerItemFrameManager(plugin());
        plugin().setObject(PlayerItemFrameManager.class, frames);
        plugin().loadListener(new PlayerItemFrameShopListener(plugin()));
        plugin().loadListener(new PlayerShopItemFrameListener(plugin()));
        StandinPlayer alice = driver.join("Alice", false);
        StandinPlayer bob = driver.join("Bob", false);
        VaultPlugin.setBalance(bob, 1000);

        driver.place("Alice", Material.CHEST, 0, 63, 0, null);
        // Alice holds the frame-shop item and right-clicks the top of the chest, which places a
        // frame facing north; the eleven ticks let the frame be set up.
        alice.getInventory().setItemInMainHand(frames.getPlayerShopItemFrame().clone());
        driver.click("Alice", 0, 64, 0, true, false);
        int frame = driver.frame("Alice", 0, 64, 0, BlockFace.NORTH);
        driver.tick(11);
        alice.getInventory().setItemInMainHand(null);
        // With an empty hand the frame answers with the empty-hand message; with 5 diamonds in
        // hand, two interactions lead to the setup menu used below.
        driver.interact("Alice", frame, false);
        assertTrue(said("Alice").contains("You don't have any item in your hand!"));
        driver.hand("Alice", Material.DIAMOND, 5);
        driver.interact("Alice", frame, false);
        driver.interact("Alice", frame, false);
        click("Set container location");
        // Right-clicking the chest links it as the stock container, and the Vault buy price is set
        // to 100 by chat.
        driver.click("Alice", 0, 63, 0, true, false);
        click("Set price type", "Set eco type to vault", "Set Buy Price");
        driver.chat("Alice", "100");
        driver.tick(2);
        click("Save Prices");
        Container chest = (Container) alice.getWorld().getBlockAt(0, 63, 0).getState();
        chest.getInventory().addItem(new ItemStack(Material.DIAMOND, 20));

        // Bob buys the 5 diamonds for 100: Alice ends at 100, Bob at 900, and the chest keeps 15
        // of its 20.
        driver.interact("Bob", frame, false);
        for (int i = 0; i < 40 && VaultPlugin.balance(alice) == 0; i++) {
            Thread.sleep(10);
            driver.tick(1);
        }
        assertEquals(100, VaultPlugin.balance(alice), 0.001);
        assertEquals(900, VaultPlugin.balance(bob), 0.001);
        assertTrue(bob.getInventory().containsAtLeast(new ItemStack(Material.DIAMOND), 5));
        chest = (Container) alice.getWorld().getBlockAt(0, 63, 0).getState();
        assertTrue(chest.getInventory().containsAtLeast(new ItemStack(Material.DIAMOND), 15));
        assertTrue(said("Bob").contains("You bought 5x diamond and paid 100.0$"));
    }
}
