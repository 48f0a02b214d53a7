/*
 * Checks, through PlaceholderAPI and player commands, that the plug-in's placeholders report live
 * black-market state and that the custom currency keeps balances across a server restart under
 * both storage settings. Each test boots the server in the temporary folder set up by the base
 * class, often edits a data or config file before a boot, and then drives commands, clicks and
 * ticks. It then reads back chat, console output or expanded placeholder text. loadCurrencies
 * builds its objects from the running plug-in, so it must follow start, and both are repeated
 * after each stop.
 */
package me.pm2.infiniteshops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import me.clip.placeholderapi.PlaceholderAPI;
import me.pm2.infiniteshops.currency.CurrencyLoad;
import me.pm2.infiniteshops.handlers.CurrencyHandler;
import me.pm2.infiniteshops.utils.managers.CommandUtils;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;
import standin.plugins.RealisticSeasonsPlugin;
import standin.plugins.VaultPlugin;

class PlaceholderTest extends StandinTest {

    /**
     * Expands the placeholders in the text as they would read for the named online player.
     */
    private String papi(String player, String text) {
        return PlaceholderAPI.setPlaceholders(driver.player(player), text);
    }

    private String run(String player, String line) {
        // Clearing first makes the result hold only what this one command sent, so an assertion
        // can't match an earlier message.
        driver.player(player).messages().clear();
        driver.command(player, line);
        return said(player);
    }

    /** A restart is a new JVM, which forgets the cached store-data setting. */
    private void start() throws Exception {
        // The next boot runs in the same JVM as the previous one, so the static cache must be
        // emptied or a changed store-data setting would not take effect.
        SettingsValue.clearCache();
        boot("PlaceholderAPI");
        // Alice joins with the flag set and Bob without it; the tests rely on Alice being able to
        // start the black market and give gems while Bob is refused.
        driver.join("Alice", true);
        driver.join("Bob", false);
    }

    /** What CustomCurrenciesFeature.loadFeature does once the Premium gate has passed: /gems from currencies.yml. */
    private void loadCurrencies() {
        // The order follows the feature: loader, then handler, then the currency placeholders,
        // which the %gems_...% assertions depend on.
        plugin().setObject(CurrencyLoad.class, new CurrencyLoad(plugin()));
        plugin().setObject(CurrencyHandler.class, new CurrencyHandler(plugin()));
        plugin().getPlaceholderManager().registerCurrencyPlaceholders();
    }

    /** The default config.yml with one setting changed, in place before the first start. */
    private void writeConfig(String from, String to) throws Exception {
        Path config = folder.resolve("plugins/InfiniteShops/config.yml");
        Files.createDirectories(config.getParent());
        // Reads the packaged default from the build output, so the text to replace must match it
        // exactly; if it doesn't, replace changes nothing and the test runs with the default.
        Files.writeString(config, Files.readString(Path.of("target/classes/config.yml")).replace(from, to));
    }

    @Test
    void infiniteShopsPlaceholdersGiveRealValues() throws Exception {
        start();
        // Before any event: inactive, no items and the text None for the current item.
        assertEquals("false 0 None", papi("Bob", "%infiniteshops_blackmarket_active% "
                + "%infiniteshops_blackmarket_total_items% %infiniteshops_blackmarket_current_item%"));
        driver.command("Alice", "/blackmarket start");
        // The total depends on the shipped black-market contents, so it is read back and reused
        // rather than fixed.
        String total = papi("Bob", "%infiniteshops_blackmarket_total_items%");
        // Straight after starting, the first item is showing and the full 30s remain, since no
        // ticks have passed.
        assertEquals("true 1 " + total + " 30s", papi("Bob", "%infiniteshops_blackmarket_active% "
                + "%infiniteshops_blackmarket_item_index% %infiniteshops_blackmarket_total_items% %infiniteshops_blackmarket_timeleft%"));
        assertTrue(Integer.parseInt(total) > 0);
        // With no custom currency loaded, the sell multiplier stays at 1.0 and the custom-currency
        // check is false.
        assertEquals("1.0 false", papi("Bob", "%infiniteshops_multiplier_sell% %infiniteshops_has_currency_custom%"));
        assertTrue(papi("Bob", "%infiniteshops_nothing_here%").contains("Invalid placeholder"));
    }

    @Test
    void customCurrencyCommandsFromBehindTheGateAndTheirDataSurvivesARestart() throws Exception {
        start();
        loadCurrencies();
        // Bob gets 50, pays Alice 20 and keeps 30, then asks to pay 200 and is told he is short by
        // 200 − 30 = 170. The failed payment and Bob's refused give leave both balances unchanged.
        assertTrue(run("Alice", "/gems give Bob 50").contains("You gave to Bob a total of 50 gems"));
        assertTrue(run("Bob", "/gems bal").contains("You have 50 gems"));
        assertTrue(run("Bob", "/gems pay Alice 20").contains("You paid to Alice a total of 20 gems"));
        assertTrue(run("Bob", "/gems pay Alice 200").contains("short with 170 gems"));
        assertTrue(run("Bob", "/gems give Bob 5").contains("You don't have permission"));
        // %gems_balance% and %infiniteshops_balance_custom% both read Bob's 30, the _Alice suffix
        // reads her 20, and has_currency_custom is now true.
        assertEquals("30 30 20 true", papi("Bob", "%gems_balance% %infiniteshops_balance_custom% "
                + "%gems_balance_Alice% %infiniteshops_has_currency_custom%"));

        // After stopping and starting again, Bob's 30 must be read back from the default SQLITE
        // storage.
        driver.stop();
        start();
        loadCurrencies();
        assertTrue(run("Bob", "/gems bal").contains("You have 30 gems"));
        // As CustomCurrenciesFeature.unloadFeature takes the command away.
        CommandUtils.unregisterCommand("gems");
        // /gem also fails once gems is unregistered, so the shorter name goes with it.
        assertTrue(run("Bob", "/gem bal").contains("Unknown command"));
    }

    @Test
    void aCurrencyWithoutACommandOrSymbolLoadsWithTheOthers() throws Exception {
        Path currencies = folder.resolve("plugins/InfiniteShops/currencies.yml");
        Files.createDirectories(currencies.getParent());
        // Puts a tokens currency at the head of the currency section with no command, and removes
        // the gems symbol, so the balance line ends with the bare number.
        Files.writeString(currencies, Files.readString(Path.of("target/classes/currencies.yml"))
                .replace("currency:\n", "currency:\n  tokens:\n    enabled: true\n    type: TOKENENCHANT\n    placeholder_prefix: tk\n")
                .replace("    symbol: ' gems'\n", ""));
        SettingsValue.clearCache();
        // TokenEnchant is booted alongside because the added currency has that type.
        boot("PlaceholderAPI", "TokenEnchant");
        driver.join("Bob", false);
        loadCurrencies();
        // Bob was never given gems, so 0 shows, with no symbol after it.
        assertTrue(run("Bob", "/gems bal").contains("[Gems] You have 0"));
    }

    @Test
    void flatFileStorageKeepsDataOverARestart() throws Exception {
        // Written before the first start, so the cached store-data setting is FLATFILE from the
        // beginning.
        writeConfig("store-data: SQLITE", "store-data: FLATFILE");
        start();
        loadCurrencies();
        driver.command("Alice", "/gems give Bob 40");
        driver.stop();
        // After the stop, the 40 gems are on disk in PlayerDataStorage.yml, read here straight
        // from the file.
        assertTrue(Files.readString(dataFile("PlayerDataStorage.yml").toPath()).contains("points: 40"));

        start();
        loadCurrencies();
        assertTrue(run("Bob", "/gems bal").contains("You have 40 gems"));
    }

    @Test
    void playerPointsPricesLoadAtStart() throws Exception {
        // This first boot only writes the default shop files, so drops.yml exists to be edited.
        boot("PlayerPoints");
        driver.stop();
        Path drops = dataFile("shops/drops.yml").toPath();
        // replaceFirst changes only the first VAULT entry, which is enough to make one price use
        // PlayerPoints.
        Files.writeString(drops, Files.readString(drops).replaceFirst("ecoType: VAULT", "ecoType: PLAYERPOINTS"));
        boot("PlayerPoints");
        // PlayerPoints is loaded, so the second boot must accept that price without the
        // not-enabled warning.
        assertFalse(driver.server().console().messages().toString().contains("This currency isn't enabled"));
    }

    @Test
    void seasonalPricesLoadEveryDefaultMaterialAndRoundTheNotice() throws Exception {
        writeConfig("realistic-season: false", "realistic-season: true");
        boot("RealisticSeasons");
        driver.join("Alice", false);
        // The console is checked only after 40 more ticks, so anything logged in that time counts
        // too.
        driver.tick(40);
        assertFalse(driver.server().console().messages().toString().contains("Invalid material"));
        RealisticSeasonsPlugin.setSeason(driver.server().world("world"), "SPRING");
        VaultPlugin.setBalance(driver.player("Alice"), 100);
        driver.command("Alice", "/shop farm");
        // Slot 10 opens the buy view for the first farm item and slot 13 buys it; the buy sends
        // the seasonal notice with the percentage as a whole number.
        driver.click("Alice", 10, ClickType.LEFT);
        driver.click("Alice", 13, ClickType.LEFT);
        assertTrue(said("Alice").contains("Spring - prices are 20% more expensive!"));
    }
}
