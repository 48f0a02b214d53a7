/*
 * Tests sign shops by placing wall signs with the driver, writing their lines and clicking them,
 * then checking the sign text, balances and chest stock. Signs stand at (x, 64, 0) facing north,
 * so a chest at (x, 64, 1) is behind them. start boots the server, joins Alice with true and Bob
 * with false, and gives each 100. lines reads a sign's front text with colour codes stripped,
 * stock counts the diamonds in the chest behind it, and has reports a player as balance/diamond
 * count; right clicks buy and left clicks sell.
 */
package me.pm2.infiniteshops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.BlockPosition;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.sign.Side;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.StandinSign;
import standin.plugins.ProtocolLibPlugin;
import standin.plugins.VaultPlugin;

class SignShopTest extends StandinTest {

    private String lines(int x) {
        Object state = driver.player("Alice").getWorld().getBlockAt(x, 64, 0).getState();
        // "§." removes each formatting code, the § sign plus the one character after it. Any block
        // that is not a sign reads as "none", which is how a broken sign shows up.
        return state instanceof StandinSign ? Arrays.toString(((StandinSign) state).lines(Side.FRONT)).replaceAll("§.", "") : "none";
    }

    private int count(Inventory inventory, Material material) {
        // Adds the amounts of every stack of the material, so 64 and 32 count as 96.
        return inventory.all(material).values().stream().mapToInt(ItemStack::getAmount).sum();
    }

    /** The chest behind the sign at x. */
    private int stock(int x) {
        return count(((Container) driver.player("Bob").getWorld().getBlockAt(x, 64, 1).getState()).getInventory(), Material.DIAMOND);
    }

    /** Money/diamonds, e.g. "90.0/2". */
    private String has(String player) {
        return VaultPlugin.balance(driver.player(player)) + "/" + count(driver.player(player).getInventory(), Material.DIAMOND);
    }

    private String write(String player, int x, String... lines) {
        // The wall sign faces north, so it hangs on whatever is at z = 1, where the tests put the
        // shop chests.
        driver.place(player, Material.OAK_WALL_SIGN, x, 64, 0, BlockFace.NORTH);
        driver.sign(player, x, 64, 0, lines);
        return lines(x);
    }

    private void click(String player, int x, boolean right) {
        driver.click(player, x, 64, 0, right, false);
    }

    private void start() throws Exception {
        boot();
        driver.join("Alice", true);
        driver.join("Bob", false);
        VaultPlugin.setBalance(driver.player("Alice"), 100);
        VaultPlugin.setBalance(driver.player("Bob"), 100);
    }

    @Test
    void writtenAdminSignBuysOnRightAndSellsOnLeftClick() throws Exception {
        start();
        // "2* diamond" becomes "2x DIAMOND" and "s:5 b:10" becomes the sell and buy prices. A
        // right click buys 2 for 10, giving 90.0/2; a left click sells them for 5, giving 95.0/0.
        // With 3 left, a buy changes nothing.
        assertEquals("[[Admin Shop], 2x DIAMOND, S 5$, B 10$]", write("Alice", 0, "admin-shop", "2* diamond", "s:5 b:10", "vault"));
        click("Bob", 0, true);
        assertEquals("90.0/2", has("Bob"));
        click("Bob", 0, false);
        assertEquals("95.0/0", has("Bob"));
        VaultPlugin.setBalance(driver.player("Bob"), 3);
        click("Bob", 0, true);
        assertEquals("3.0/0", has("Bob"));
        assertTrue(said("Bob").contains("You do not have enough money"));
    }

    @Test
    void badSignsShowTheirErrorAndMakeNoShop() throws Exception {
        start();
        // Each bad sign shows its own error: Bob lacks permission, the material is unknown, the
        // price lacks "b:", the currency is unknown, and a player sign needs a container. Clicking
        // Bob's error sign afterwards must not charge him.
        assertEquals("[[Error], No permission, , ]", write("Bob", 0, "admin-buy", "1* diamond", "b:5", "vault"));
        assertEquals("[[Error], Invalid, material, ]", write("Alice", 2, "admin-buy", "1* nothing", "b:5", "vault"));
        assertEquals("[[Error], Invalid, buy price, ]", write("Alice", 4, "admin-buy", "1* stone", "5", "vault"));
        assertEquals("[[Error], Invalid, currency, ]", write("Alice", 6, "admin-buy", "1* stone", "b:5", "gems"));
        assertEquals("[[Error], Place the sign, on a container, ]", write("Bob", 8, "player-buy", "1", "b:5", "vault"));
        click("Bob", 0, true);
        assertEquals("100.0/0", has("Bob"));
    }

    @Test
    void commandCreatesTheSignTheAdminLooksAtWhichTakesTheClickedItem() throws Exception {
        start();
        write("Alice", 0);
        driver.tp("Alice", "world", 0.5, 64, -2.5, 0, 0);
        driver.look("Alice", 0, 64, 0);
        // Four attempts: amount 0 is invalid, gems is not an EcoType, player-buy needs a
        // container, and the fourth succeeds.
        driver.command("Alice", "/infiniteshops sign create admin-buy 0 5 vault");
        driver.command("Alice", "/infiniteshops sign create admin-buy 2 5 gems");
        driver.command("Alice", "/infiniteshops sign create player-buy 2 5 vault");
        driver.command("Alice", "/infiniteshops sign create admin-buy 2 5 vault");
        driver.tick(2);
        String said = said("Alice");
        assertTrue(said.contains("This number is invalid") && said.contains("Invalid EcoType")
                && said.contains("should be attached to a container") && said.contains("created a sign with the identifier admin-buy"));
        driver.hand("Alice", Material.DIAMOND, 1);
        // The first right click with a diamond in hand sets the sign's item; the second buys 2 for
        // 5, so Alice has 95.0 and 3 diamonds.
        click("Alice", 0, true);
        assertEquals("[[Admin Buy], 2x DIAMOND, B 5$, ]", lines(0));
        click("Alice", 0, true);
        assertEquals("95.0/3", has("Alice"));

        driver.place("Alice", Material.CHEST, 2, 64, 1, null);
        write("Alice", 2);
        driver.look("Alice", 2, 64, 0);
        // With no arguments, the command answers with its usage.
        driver.command("Alice", "/infiniteshops sign create");
        assertTrue(said("Alice").contains("/ishop sign command"));
        driver.command("Alice", "/infiniteshops sign create player-buy 2 5 vault");
        driver.tick(2);
        click("Alice", 2, true);
        // A player sign shows its owner's name, Alice, on its first line.
        assertEquals("[Alice, 2x DIAMOND, B 5$, ]", lines(2));
    }

    @Test
    void freeAndEnchantSignsFromTheShippedFileGiveItemsAndEnchantForTheirPrice() throws Exception {
        start();
        write("Alice", 0, "free", "diamond", "1", "");
        click("Bob", 0, true);
        // Sums to 576 diamonds over the view that the free sign opens.
        assertEquals(9 * 64, count(top("Bob"), Material.DIAMOND));
        driver.close("Bob");
        write("Alice", 2);
        driver.tp("Alice", "world", 2.5, 64, -2.5, 0, 0);
        driver.look("Alice", 2, 64, 0);
        // An enchant sign that gives sharpness 2 for 10 through Vault.
        driver.command("Alice", "/infiniteshops sign create enchant shop sharpness 2 false 10 vault");
        driver.tick(2);
        driver.hand("Bob", Material.DIAMOND_SWORD, 1);
        click("Bob", 2, true);
        assertEquals(2, driver.player("Bob").getInventory().getItemInMainHand().getEnchantmentLevel(Enchantment.SHARPNESS));
        assertEquals("90.0/0", has("Bob"));
    }

    @Test
    void chestShopsTradeWithTheOwnersChest() throws Exception {
        start();
        driver.place("Bob", Material.CHEST, 0, 64, 1, null);
        driver.place("Bob", Material.CHEST, 2, 64, 1, null);
        write("Bob", 0, "player-buy", "2", "b:10", "vault");
        write("Bob", 2, "player-sell", "2", "s:5", "vault");
        driver.hand("Bob", Material.DIAMOND, 3);
        // Holding 3 diamonds, Bob's first clicks set the items of the buy and sell signs; his
        // second click on the buy sign puts all 3 into its chest.
        click("Bob", 0, true);
        click("Bob", 2, true);
        assertEquals("[Bob, 2x DIAMOND, B 10$, ]", lines(0));
        click("Bob", 0, true);
        assertEquals(3, stock(0));
        click("Alice", 0, true);
        // Alice buys 2 for 10, leaving 1 in the chest, so her second buy is refused: Alice ends at
        // 90.0/2, Bob at 110.0/0, stock at 1.
        click("Alice", 0, true);
        assertTrue(said("Alice").contains("Container has not enough diamond"));
        assertEquals("90.0/2 110.0/0 1", has("Alice") + " " + has("Bob") + " " + stock(0));

        VaultPlugin.setBalance(driver.player("Bob"), 4);
        // The sell sign pays from the owner: Bob with 4 cannot pay 5, while with exactly 5 he ends
        // at 0.0, Alice at 95.0 and the chest at 2.
        click("Alice", 2, false);
        assertTrue(said("Alice").contains("doesn't have enough money"));
        VaultPlugin.setBalance(driver.player("Bob"), 5);
        click("Alice", 2, false);
        assertEquals("95.0/0 0.0/0 2", has("Alice") + " " + has("Bob") + " " + stock(2));
        // A chest placed at x = 1, between the two shop chests, is not kept and the block stays
        // air.
        driver.place("Alice", Material.CHEST, 1, 64, 1, null);
        assertEquals(Material.AIR, driver.player("Alice").getWorld().getBlockAt(1, 64, 1).getType());
    }

    @Test
    void shopSignsBreakOnlyForAdminsAndTheirOwner() throws Exception {
        start();
        driver.place("Alice", Material.CHEST, 0, 64, 1, null);
        write("Alice", 0, "admin-buy", "1* stone", "b:5", "vault");
        driver.place("Bob", Material.CHEST, 4, 64, 1, null);
        write("Bob", 4, "player-buy", "1", "b:5", "vault");
        // Bob can break neither Alice's admin sign nor the chest behind it; only Alice and Bob,
        // each on their own sign, break them.
        driver.breakBlock("Bob", 0, 64, 0);
        driver.breakBlock("Bob", 0, 64, 1);
        assertTrue(said("Bob").contains("You don't have permission"));
        assertEquals(Material.CHEST, driver.player("Bob").getWorld().getBlockAt(0, 64, 1).getType());
        assertEquals("[[Admin Buy], 1x STONE, B 5$, ]", lines(0));
        driver.breakBlock("Alice", 0, 64, 0);
        driver.breakBlock("Bob", 4, 64, 0);
        assertEquals("nonenone", lines(0) + lines(4));
    }

    @Test
    void disposalSignOpensABinThatKeepsNothing() throws Exception {
        start();
        // The disposal sign opens a hopper view; items put in are gone when it is reopened, and
        // Bob is not paid for them.
        write("Alice", 0, "disposal");
        driver.give("Bob", Material.DIAMOND, 8);
        click("Bob", 0, true);
        assertEquals("HOPPER", top("Bob").getType().toString());
        driver.put("Bob", 0, Material.DIAMOND, 8);
        driver.close("Bob");
        click("Bob", 0, true);
        assertEquals(null, top("Bob").getItem(0));
        assertEquals("100.0/0", has("Bob"));
    }

    @Test
    void lookingAtAChestShopShowsItsActionsAndItemUntilLookingAway() throws Exception {
        start();
        driver.place("Bob", Material.CHEST, 0, 64, 1, null);
        write("Bob", 0, "player-shop", "2", "s:5 b:10", "vault");
        driver.hand("Bob", Material.DIAMOND, 3);
        click("Bob", 0, true);
        driver.tp("Bob", "world", 0.5, 64, -2.5, 0, 0);
        // Bob stands three blocks south of the player-shop sign and looks at it, which should send
        // a display including the diamond and an action bar line.
        driver.look("Bob", 0, 64, 0);
        String packets = await("GLASS");
        assertTrue(packets.contains("ItemStack{DIAMOND"));
        assertTrue(said("Bob").contains("[actionbar] Left-click sell  Right-click buy"));
        // Looking away must send an ENTITY_DESTROY packet.
        driver.look("Bob", 0, 64, -9);
        assertTrue(await("ENTITY_DESTROY").contains("ENTITY_DESTROY"));
    }

    /** The look checks run off the main thread: waits for Bob's packet. */
    private String await(String packet) throws InterruptedException {
        // Waits at most 200 rounds of one tick and 20 ms, adding each round's packets to those
        // already seen, until the wanted packet name has been sent and Bob has an action bar
        // message.
        String packets = "";
        for (int i = 0; i < 200 && !(packets.contains(packet) && said("Bob").contains("[actionbar]")); i++) {
            driver.tick(1);
            Thread.sleep(20);
            packets += driver.packets("Bob");
        }
        return packets;
    }

    @Test
    void signEditPacketsWriteOnlySignsInReach() throws Exception {
        start();
        driver.place("Bob", Material.OAK_WALL_SIGN, 5, 64, 0, BlockFace.NORTH);
        // Bob sends the same sign update once from 0.5 blocks away and once from 95 blocks away;
        // only the near text "from 5.5" may end up on the sign.
        for (double x : new double[] {5.5, 100.5}) {
            driver.tp("Bob", "world", x, 64, -1.5, 0, 0);
            PacketContainer packet = new PacketContainer(PacketType.Play.Client.UPDATE_SIGN);
            packet.getBlockPositionModifier().write(0, new BlockPosition(5, 64, 0));
            packet.getStringArrays().write(0, new String[] {"from " + x, "", "", ""});
            ProtocolLibPlugin.receive(driver.player("Bob"), packet);
            driver.tick(2);
        }
        assertEquals("[from 5.5, , , ]", lines(5));
    }
}
