/*
 * Handles the sign subcommand for the sign a player targets within six blocks. It creates a shop
 * from a configured sign type, sets a shop's item or cage display, edits a shop's command list,
 * and offers tab completion. Shop data lives on the sign itself. getNbtUtils().getSignShop reads
 * it and setSignShop stores the serialized string, so every change is a read, modify and
 * write-back. Creation checks the arguments for the chosen type and fills the configured line
 * template. It writes the lines, fires a SignChangeEvent a tick later and stores the new SignShop.
 * Chest-backed types find their container from the wall sign's facing.
 */
package me.pm2.infiniteshops.commands.sub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.Message.MessageList;
import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.shops.enums.SignType;
import me.pm2.infiniteshops.shops.sign.SignConfiguration;
import me.pm2.infiniteshops.shops.sign.SignLoad;
import me.pm2.infiniteshops.shops.sign.SignShop;
import me.pm2.infiniteshops.shops.sign.SignUtils;
import me.pm2.infiniteshops.utils.PremiumGate;
import me.pm2.infiniteshops.utils.enchant.EnchantParser;
import me.pm2.infiniteshops.utils.managers.CompatibilityUtils;
import me.pm2.infiniteshops.utils.managers.LocationUtils;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * Every action except tab completion needs a Player sender with the SIGN permission whose target
 * block is a sign.
 */
public class SignSubCommand extends SubCommand {

    /**
     * Plugin instance that supplies the NBT helper holding each SignShop, the SignLoad manager of
     * configured sign types, the scheduler owner and the currency managers.
     */
    private final InfiniteShops infiniteShops;

    public SignSubCommand(InfiniteShops infiniteShops) {
        super("sign", 1, "&fUsage: /infiniteshops sign add_item/change_display/command", getPermission("SIGN"), "signs");

        this.infiniteShops = infiniteShops;
    }

    /**
     * Checks run in this order: player sender, permission, a target block within six blocks, that
     * block being a sign, then routing. Every path returns false, the successful ones included.
     */
    @Override
    public boolean execute(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            Message.sendMessage(sender, Message.COMMAND_FOR_PLAYERS);
            return false;
        }

        if (!hasPermission(sender, "SIGN")) {
            Message.sendMessage(sender, Message.NO_PERMISSION);
            return false;
        }

        Player player = (Player) sender;

        // A null target gets the same invalid-sign-shop message as a block that is not a sign.
        if (LocationUtils.targetBlock(player, 6) == null) {
            Message.sendMessage(sender, Message.INVALID_SIGN_SHOP);
            return false;
        }

        if (!(Objects.requireNonNull(LocationUtils.targetBlock(player, 6)).getState() instanceof Sign)) {
            Message.sendMessage(sender, Message.INVALID_SIGN_SHOP);
            return false;
        }


        Sign sign = (Sign) Objects.requireNonNull(LocationUtils.targetBlock(player, 6)).getState();
        // Creation is tested before the shop-exists check because create applies only to a sign
        // with no SignShop yet. Create on a sign that already is a shop reaches the switch below,
        // matches no case and prints the help list. create is matched ignoring case, while the
        // names in the switch must match exactly.
        if (infiniteShops.getNbtUtils().getSignShop(sign) == null && args[0].equalsIgnoreCase("create")) {
            handleSignCreate((Player) sender, sign, args);
            return false;
        }

        if (infiniteShops.getNbtUtils().getSignShop(sign) == null) {
            Message.sendMessage(sender, Message.INVALID_SIGN_SHOP);
            return false;
        }

        // Each handler here may assume the sign holds a SignShop, since the check above returned
        // otherwise.
        switch (args[0]) {
            case "add_item":
                handleItemAdd((Player) sender, sign);
                break;
            case "change_display":
                handleChangeDisplay((Player) sender, sign);
                break;
            case "command":
                handleCommand(sender, args, sign);
                break;
            default:
                MessageList.sendMessage(sender, MessageList.SIGN_SHOP_HELP);
                break;
        }

        return false;
    }

    /**
     * Builds a shop from arguments laid out as create <type> followed by type-specific values.
     * Each case checks its values in order and leaves the switch with break on the first bad one.
     * That leaves signShop null and complete false, so nothing is stored and no creation message
     * is sent. On success the configured lines are filled in, written to the sign and announced
     * through callEvent, and the SignShop is stored.
     */
    private void handleSignCreate(Player player, Sign sign, String[] args) {
        SignLoad signLoad = infiniteShops.getManager(SignLoad.class);
        List<String> signs = new ArrayList<>();
        // Configured names are copied under upper-case keys so the type argument matches ignoring
        // case. For example, a key admin-buy is found from admin-buy, Admin-Buy or ADMIN-BUY.
        Map<String, SignConfiguration> signConfigurations = signLoad.getSigns();
        Map<String, SignConfiguration> configurationsUpper = new HashMap<>();
        for (Map.Entry<String, SignConfiguration> values : signConfigurations.entrySet()) {
            signs.add(values.getKey().toUpperCase());
            configurationsUpper.put(values.getKey().toUpperCase(), values.getValue());
        }

        // With only create given, the player gets the help list before args[1] is read.
        if (args.length < 2) {
            MessageList.sendMessage(player, MessageList.SIGN_SHOP_HELP);
            return;
        }

        // Unknown names stop here, so each later configurationsUpper.get(args[1].toUpperCase())
        // without a suffix finds an entry.
        if (!signs.contains(args[1].toUpperCase())) {
            Message.sendMessage(player, Message.SIGN_SHOP_INVALID_SIGN_TYPE);
            return;
        }

        // Null means the configured type has no permission of its own, and the SIGN permission
        // alone is enough to create it.
        @Nullable String permission = configurationsUpper.get(args[1].toUpperCase()).getPermission();
        SignType signType;
        // The enum name is the argument upper-cased with hyphens turned into underscores, so
        // admin-buy resolves to ADMIN_BUY.
        try {
            signType = SignType.valueOf(args[1].toUpperCase().replace("-", "_"));
        } catch (IllegalArgumentException e) {
            // Sign names without a matching type map to the player chest shops
            if (args[1].equalsIgnoreCase("BUY")) {
                signType = SignType.PLAYER_BUY;
            } else if (args[1].equalsIgnoreCase("SELL")) {
                signType = SignType.PLAYER_SELL;
            } else {
                signType = SignType.PLAYER_SHOP;
            }

        }
        // The per-type permission is tested only after the type is resolved, and thanks to the
        // fallback above resolving cannot fail.
        if (permission != null && !player.hasPermission(permission)) {
            Message.sendMessage(player, Message.NO_PERMISSION);
            return;
        }

        // signShop stays null and complete stays false unless a case reaches its end. The code
        // after the switch relies on both to decide whether to store and announce.
        SignShop signShop = null;
        // Configured identifier shown in the creation message; the command, free and enchant cases
        // append a suffix for their variant.
        String identifier = configurationsUpper.get(args[1].toUpperCase()).getIdentifier();
        boolean complete = false;

        int amount;
        double price;
        EcoType ecoType;
        switch (signType) {
            case ADMIN_BUY:
            case ADMIN_SELL:
                // Expects create <type> <amount> <price> <ecoType>, five arguments. For example,
                // create admin-buy 16 10 vault gives amount 16, price 10.0 and the eco type VAULT,
                // taken from the upper-cased word. The usage message is chosen by whether the type
                // name contains BUY.
                if (args.length < 5) {
                    Message.sendMessage(player, signType.toString().contains("BUY") ? Message.SIGN_SHOP_CREATE_ADMIN_BUY : Message.SIGN_SHOP_CREATE_ADMIN_SELL);
                    break;
                }

                // Catching IllegalArgumentException also covers its subclass
                // NumberFormatException, so text such as ten lands here.
                try {
                    amount = Integer.parseInt(args[2]);
                } catch (IllegalArgumentException e) {
                    Message.sendMessage(player, Message.INVALID_NUMBER);
                    break;
                }

                if (amount < 1) {
                    Message.sendMessage(player, Message.INVALID_NUMBER);
                    break;
                }

                try {
                    price = Double.parseDouble(args[3]);
                } catch (IllegalArgumentException e) {
                    Message.sendMessage(player, Message.INVALID_NUMBER);
                    break;
                }

                // Prices below 1 are refused, so 0.5 fails while 1 and 1.5 pass; the same bound
                // applies to every price in this method.
                if (price < 1) {
                    Message.sendMessage(player, Message.INVALID_NUMBER);
                    break;
                }

                try {
                    ecoType = EcoType.valueOf(args[4].toUpperCase());
                } catch (IllegalArgumentException e) {
                    Message.sendMessage(player, Message.INVALID_ECO_TYPE);
                    break;
                }

                List<String> lines = new ArrayList<>();

                // No item is known yet, so %material% shows blank until add_item sets one. Only
                // the price placeholder for this sign's direction is filled, and a price of 10
                // appears as 10.0 because it is a double.
                for (String s : configurationsUpper.get(args[1].toUpperCase()).getSignLines()) {
                    lines.add(s.replace("%material%", "blank")
                            .replace("%amount%", "" + amount)
                            .replace((signType.toString().contains("BUY") ? "%buyPrice%" : "%sellPrice%"), "" + price)
                            .replace("%ecoType%", ecoType.toString()));
                }

                SignUtils.setSignLines(sign.getBlock(), lines.toArray(new String[0]));
                callEvent(sign, player, lines);
                signShop = new SignShop();
                // isContainer and containerLocation give false and null for a freestanding sign,
                // so an admin sign needs no container and then records none.
                signShop.setIsChest(isContainer(sign, sign.getLocation()));
                signShop.setAmount(amount);
                signShop.setContainerLocation(containerLocation(sign, sign.getLocation()));
                signShop.setEcoType(ecoType);

                // Only the price for the sign's direction is set on the shop.
                if (signType.toString().contains("BUY")) signShop.setBuyPrice(price);
                else signShop.setSellPrice(price);

                complete = true;
                break;
            case ADMIN_SHOP:
                // Expects create <type> <amount> <buyPrice> <sellPrice> <ecoType>, six arguments,
                // and both price placeholders are filled.
                if (args.length < 6) {
                    Message.sendMessage(player, Message.SIGN_SHOP_CREATE_ADMIN_SHOP);
                    break;
                }

                try {
                    amount = Integer.parseInt(args[2]);
                } catch (NumberFormatException e) {
                    Message.sendMessage(player, Message.INVALID_NUMBER);
                    break;
                }

                if (amount < 1) {
                    Message.sendMessage(player, Message.INVALID_NUMBER);
                    break;
                }

                double buy_price;
                try {
                    buy_price = Double.parseDouble(args[3]);
                } catch (NumberFormatException e) {
                    Message.sendMessage(player, Message.INVALID_NUMBER);
                    break;
                }

                if (buy_price < 1) {
                    Message.sendMessage(player, Message.INVALID_NUMBER);
                    break;
                }

                double sell_price;
                try {
                    sell_price = Double.parseDouble(args[4]);
                } catch (NumberFormatException e) {
                    Message.sendMessage(player, Message.INVALID_NUMBER);
                    break;
                }

                if (sell_price < 1) {
                    Message.sendMessage(player, Message.INVALID_NUMBER);
                    break;
                }

                try {
                    ecoType = EcoType.valueOf(args[5].toUpperCase());
                } catch (IllegalArgumentException e) {
                    Message.sendMessage(player, Message.INVALID_ECO_TYPE);
                    break;
                }

                // Same fill as the admin buy and sell signs, except that both price placeholders
                // are replaced.
                lines = new ArrayList<>();

                for (String s : configurationsUpper.get(args[1].toUpperCase()).getSignLines()) {
                    lines.add(s.replace("%material%", "blank")
                            .replace("%amount%", "" + amount)
                            .replace("%buyPrice%", "" + buy_price)
                            .replace("%sellPrice%", "" + sell_price)
                            .replace("%ecoType%", ecoType.toString()));
                }

                SignUtils.setSignLines(sign.getBlock(), lines.toArray(new String[0]));
                callEvent(sign, player, lines);
                signShop = new SignShop();
                signShop.setIsChest(isContainer(sign, sign.getLocation()));
                signShop.setAmount(amount);
                signShop.setContainerLocation(containerLocation(sign, sign.getLocation()));
                signShop.setEcoType(ecoType);
                signShop.setBuyPrice(buy_price);
                signShop.setSellPrice(sell_price);
                complete = true;
                break;
            case COMMAND:
                // When the gate's check returns false, the method returns at once and nothing is
                // written to the sign.
                if (!PremiumGate.check(player, "Command signs")) return;
                // Both command variants need at least create <type> <simple|shop> <executor> plus
                // one more value.
                if (args.length < 5) {
                    Message.sendMessage(player, Message.SIGN_SHOP_CREATE_COMMAND);
                    break;
                }

                String type = args[2];
                String executor;
                StringBuilder display_line = new StringBuilder();
                @Nullable Double buy_price_command = null;
                @Nullable EcoType ecoType_command = null;

                // The shop variant charges a price, so it must be a wall sign on a container. Its
                // layout is create <type> shop <executor> <price> <ecoType> <display words...>, at
                // least seven arguments.
                if (type.equalsIgnoreCase("shop")) {

                    if (!sign.getType().toString().contains("WALL")) {
                        Message.sendMessage(player, Message.SIGN_SHOP_COMMAND_MUST_BE_ATTACHED);
                        break;
                    }

                    if (!isContainer(sign, sign.getLocation())) {
                        Message.sendMessage(player, Message.SIGN_SHOP_COMMAND_MUST_BE_ATTACHED);
                        break;
                    }

                    if (args.length < 7) {
                        Message.sendMessage(player, Message.SIGN_SHOP_COMMAND_SHOP);
                        break;
                    }

                    // The executor is stored upper-cased, so console or Player becomes CONSOLE or
                    // PLAYER.
                    executor = args[3].toUpperCase();

                    if (!executor.equalsIgnoreCase("CONSOLE") && !executor.equalsIgnoreCase("PLAYER")) {
                        Message.sendMessage(player, Message.SIGN_SHOP_COMMAND_INVALID_EXECUTOR);
                        break;
                    }

                    try {
                        buy_price_command = Double.parseDouble(args[4]);
                    } catch (NumberFormatException e) {
                        Message.sendMessage(player, Message.INVALID_NUMBER);
                        break;
                    }

                    // Prices below 1 are refused here as for every other sign type.
                    if (buy_price_command < 1) {
                        Message.sendMessage(player, Message.INVALID_NUMBER);
                        break;
                    }

                    try {
                        ecoType_command = EcoType.valueOf(args[5].toUpperCase());
                    } catch (IllegalArgumentException e) {
                        Message.sendMessage(player, Message.INVALID_ECO_TYPE);
                        break;
                    }

                    // Words from the seventh argument on are joined with single spaces. For
                    // example, Buy and Diamonds give Buy Diamonds, which is 12 characters.
                    for (int i = 6; i < args.length; i++) {
                        display_line.append(args[i]);
                        if (i < (args.length-1)) {
                            display_line.append(" ");
                        }
                    }

                    // Hanging signs fit fewer characters per line
                    int signLineMax = sign.getType().toString().contains("HANGING") ? 10 : 15;
                    // The limit applies to the joined text. Buy Diamonds passes the limit of 15
                    // but fails on a hanging sign's limit of 10, and the message reports the limit
                    // that applied.
                    if (display_line.toString().length() > signLineMax) {
                        Message.sendMessage(player, Message.INVALID_DISPLAY_LINE, "%length%;" + signLineMax);
                        break;
                    }

                } else {
                    // Any type other than simple or shop is refused here. simple takes create
                    // <type> simple <executor> <display words...> with no price or eco type.
                    if (!type.equalsIgnoreCase("simple")) {
                        Message.sendMessage(player, Message.SIGN_SHOP_INVALID_COMMAND_TYPE);
                        break;
                    }


                    executor = args[3].toUpperCase();

                    if (!executor.equalsIgnoreCase("CONSOLE") && !executor.equalsIgnoreCase("PLAYER")) {
                        Message.sendMessage(player, Message.SIGN_SHOP_COMMAND_INVALID_EXECUTOR);
                        break;
                    }

                    // Display words start at the fifth argument because simple has no price or eco
                    // type. With exactly four arguments the display line is empty.
                    for (int i = 4; i < args.length; i++) {
                        display_line.append(args[i]);
                        if (i < (args.length-1)) {
                            display_line.append(" ");
                        }
                    }

                    int signLineMax = sign.getType().toString().contains("HANGING") ? 10 : 15;
                    if (display_line.toString().length() > signLineMax) {
                        Message.sendMessage(player, Message.INVALID_DISPLAY_LINE, "%length%;" + signLineMax);
                        break;
                    }
                }

                lines = new ArrayList<>();

                // The shop variant reads its lines from a separate entry, the type name plus
                // -SHOP, for example COMMAND-SHOP. The simple variant uses the type name itself.
                // For simple the eco type is null, so %ecoType% becomes empty.
                for (String s : configurationsUpper.get(args[1].toUpperCase() + (type.equalsIgnoreCase("shop") ? "-SHOP" : "")).getSignLines()) {
                    lines.add(s.replace("%buyPrice%", "" + buy_price_command)
                            .replace("%ecoType%", ecoType_command != null ? ecoType_command.toString(): "")
                            .replace("%buyPrice%", buy_price_command != null ? buy_price_command + "" : "")
                            .replace("%executor%", executor)
                            .replace("%display_line%", display_line.toString()));
                }

                // Only the shop variant changes the identifier, so an identifier X is reported as
                // X-Shop.
                identifier = type.equalsIgnoreCase("shop") ? identifier + "-Shop" : identifier;

                SignUtils.setSignLines(sign.getBlock(), lines.toArray(new String[0]));
                callEvent(sign, player, lines);
                signShop = new SignShop();
                signShop.setIsChest(isContainer(sign, sign.getLocation()));
                signShop.setContainerLocation(containerLocation(sign, sign.getLocation()));
                signShop.setCommandExecutor(executor);
                signShop.setDisplayLine(display_line.toString());
                // Both price and eco type stay null for the simple variant.
                signShop.setEcoType(ecoType_command);
                signShop.setBuyPrice(buy_price_command);
                complete = true;
                break;
            case FREE:
                // Expects create <type> <item|material> <rows>, four arguments. Rows must be 1 to
                // 6, so 0 and 7 get the invalid-rows message.
                if (args.length < 4) {
                    Message.sendMessage(player, Message.SIGN_SHOP_CREATE_FREE);
                    break;
                }

                String freeType = args[2];
                if (!(freeType.equalsIgnoreCase("item") || freeType.equalsIgnoreCase("material"))) {
                    Message.sendMessage(player, Message.SIGN_SHOP_FREE_TYPE);
                    break;
                }

                int rows;
                try {
                    rows = Integer.parseInt(args[3]);
                } catch (NumberFormatException e) {
                    Message.sendMessage(player, Message.INVALID_NUMBER);
                    break;
                }

                if (rows < 1 || rows > 6) {
                    Message.sendMessage(player, Message.INVALID_ROWS);
                    break;
                }


                lines = new ArrayList<>();

                // The item variant reads the entry for the type name plus -ITEM. Both %item% and
                // %material% are written as blank here.
                for (String s : configurationsUpper.get(args[1].toUpperCase() + (freeType.equalsIgnoreCase("item") ? "-ITEM" : "")).getSignLines()) {
                    lines.add(s.replace("%item%", "blank")
                            .replace("%material%", "blank")
                            .replace("%rows%", "" + rows));
                }

                identifier = freeType.equalsIgnoreCase("item") ? identifier + "-Item" : identifier;

                SignUtils.setSignLines(sign.getBlock(), lines.toArray(new String[0]));
                callEvent(sign, player, lines);
                signShop = new SignShop();
                signShop.setIsChest(isContainer(sign, sign.getLocation()));
                signShop.setContainerLocation(containerLocation(sign, sign.getLocation()));
                signShop.setRows(rows);
                complete = true;
                break;
            case ENCHANT:
                // Expects create <type> <shop|free> <enchantment> <level> <allowIllegal>, six
                // arguments. The shop variant also needs <price> <ecoType>, eight in all.
                if (args.length < 6) {
                    Message.sendMessage(player, Message.SIGN_SHOP_CREATE_ENCHANT);
                    break;
                }

                String enchantType = args[2];
                if (!(enchantType.equalsIgnoreCase("shop") || enchantType.equalsIgnoreCase("free"))) {
                    Message.sendMessage(player, Message.SIGN_SHOP_ENCHANT_TYPE);
                    break;
                }

                // An unknown enchantment name is answered with the usage message rather than its
                // own error.
                Enchantment enchantment = EnchantParser.getEnchant(args[3].toUpperCase());
                if (enchantment == null) {
                    Message.sendMessage(player, Message.SIGN_SHOP_CREATE_ENCHANT);
                    break;
                }
                int level;

                try {
                    level = Integer.parseInt(args[4]);
                } catch (NumberFormatException e) {
                    Message.sendMessage(player, Message.INVALID_NUMBER);
                    break;
                }

                // Level 0 is accepted; only negative levels are refused.
                if (level < 0) {
                    Message.sendMessage(player, Message.INVALID_NUMBER);
                    break;
                }

                // Only the word true, in any case, enables it. Any other text means false rather
                // than raising an error.
                boolean allow_illegal = args[5].equalsIgnoreCase("true");

                @Nullable Double buy_price_enchant = null;
                @Nullable EcoType ecoType_enchant = null;
                if (enchantType.equalsIgnoreCase("shop")) {
                    if (args.length < 8) {
                        Message.sendMessage(player, Message.SIGN_SHOP_ENCHANT_SHOP);
                        break;
                    }

                    try {
                        buy_price_enchant = Double.parseDouble(args[6]);
                    } catch (NumberFormatException e) {
                        Message.sendMessage(player, Message.INVALID_NUMBER);
                        break;
                    }

                    // As elsewhere, a price below 1 is refused.
                    if (buy_price_enchant < 1) {
                        Message.sendMessage(player, Message.INVALID_NUMBER);
                        break;
                    }

                    try {
                        ecoType_enchant = EcoType.valueOf(args[7].toUpperCase());
                    } catch (IllegalArgumentException e) {
                        Message.sendMessage(player, Message.INVALID_ECO_TYPE);
                        break;
                    }
                }

                lines = new ArrayList<>();

                // The shop variant reads the entry for the type name plus -BUY, for example
                // ENCHANT-BUY. For free, the price and eco type placeholders become empty. The
                // enchantment shown is the parser's placeholder form of the key with underscores
                // turned into spaces.
                for (String s : configurationsUpper.get(args[1].toUpperCase() + (enchantType.equalsIgnoreCase("shop") ? "-BUY" : "")).getSignLines()) {
                    lines.add(s.replace("%enchantment%", EnchantParser.getByPlaceholders(enchantment.getKey().getKey()).replaceAll("_", " "))
                            .replace("%level%", "" + level)
                            .replace("%allow_enchant_illegal_itemstack%", "" + allow_illegal)
                            .replace("%buyPrice%", (buy_price_enchant != null ? "" + buy_price_enchant : ""))
                            .replace("%ecoType%", (ecoType_enchant != null ? ecoType_enchant.toString() : "")));
                }

                identifier = enchantType.equalsIgnoreCase("shop") ? identifier + "-Buy" : identifier;

                SignUtils.setSignLines(sign.getBlock(), lines.toArray(new String[0]));
                callEvent(sign, player, lines);
                signShop = new SignShop();
                signShop.setIsChest(isContainer(sign, sign.getLocation()));
                signShop.setContainerLocation(containerLocation(sign, sign.getLocation()));
                signShop.setEcoType(ecoType_enchant);
                signShop.setBuyPrice(buy_price_enchant);
                signShop.setEnchantment(enchantment);
                signShop.setEnchantmentLevel(level);
                signShop.setAllowEnchantIllegalItemstack(allow_illegal);
                complete = true;
                break;
            case DISPOSAL:
                // Disposal signs take no values: the configured lines are written as they are and
                // the event is fired. No SignShop is built, so nothing is stored and no creation
                // message is sent.
                lines = new ArrayList<>(configurationsUpper.get(args[1].toUpperCase()).getSignLines());
                SignUtils.setSignLines(sign.getBlock(), lines.toArray(new String[0]));
                callEvent(sign, player, lines);
                break;
            case PLAYER_BUY:
            case PLAYER_SELL:
                // Player chest shops must be wall signs on a container. This is checked before the
                // arguments, so a misplaced sign is reported first.
                if (!sign.getType().toString().contains("WALL")) {
                    Message.sendMessage(player, Message.SIGN_SHOP_CHEST_MUST_BE_ATTACHED);
                    break;
                }

                if (!isContainer(sign, sign.getLocation())) {
                    Message.sendMessage(player, Message.SIGN_SHOP_CHEST_MUST_BE_ATTACHED);
                    break;
                }

                // Same layout as the admin buy and sell signs: create <type> <amount> <price>
                // <ecoType>.
                if (args.length < 5) {
                    Message.sendMessage(player, signType.toString().contains("BUY") ? Message.SIGN_SHOP_CREATE_CHEST_BUY : Message.SIGN_SHOP_CREATE_CHEST_SELL);
                    break;
                }

                try {
                    amount = Integer.parseInt(args[2]);
                } catch (NumberFormatException e) {
                    Message.sendMessage(player, Message.INVALID_NUMBER);
                    break;
                }

                if (amount < 1) {
                    Message.sendMessage(player, Message.INVALID_NUMBER);
                    break;
                }

                try {
                    price = Double.parseDouble(args[3]);
                } catch (NumberFormatException e) {
                    Message.sendMessage(player, Message.INVALID_NUMBER);
                    break;
                }

                if (price < 1) {
                    Message.sendMessage(player, Message.INVALID_NUMBER);
                    break;
                }

                try {
                    ecoType = EcoType.valueOf(args[4].toUpperCase());
                } catch (IllegalArgumentException e) {
                    Message.sendMessage(player, Message.INVALID_ECO_TYPE);
                    break;
                }

                lines = new ArrayList<>();

                for (String s : configurationsUpper.get(args[1].toUpperCase()).getSignLines()) {
                    // Only the price placeholder for this direction is filled, as for the admin
                    // signs.
                    lines.add(s.replace((signType.toString().contains("SELL") ? "%sellPrice%" : "%buyPrice%"), "" + price).replace("%amount%", "" + amount)
                            .replace("%ecoType%", ecoType.toString()));
                }

                SignUtils.setSignLines(sign.getBlock(), lines.toArray(new String[0]));
                callEvent(sign, player, lines);
                signShop = new SignShop();
                signShop.setIsChest(isContainer(sign, sign.getLocation()));
                signShop.setAmount(amount);
                signShop.setContainerLocation(containerLocation(sign, sign.getLocation()));
                signShop.setEcoType(ecoType);
                // The creating player is recorded as owner; change_display later picks its refresh
                // path by whether an owner is set.
                signShop.setOwner(player);

                if (signType.toString().contains("BUY")) {
                    signShop.setBuyPrice(price);
                } else {
                    signShop.setSellPrice(price);
                }

                // The container block's state is tagged through addChestShop with the shop's
                // container id. The cast and the non-null location hold because the container
                // check at the top of this case passed.
                infiniteShops.getNbtUtils().addChestShop((Container) containerLocation(sign, sign.getLocation()).getBlock().getState(), signShop.getContainerId());
                complete = true;
                break;
            case PLAYER_SHOP:
                if (!sign.getType().toString().contains("WALL")) {
                    Message.sendMessage(player, Message.SIGN_SHOP_CHEST_MUST_BE_ATTACHED);
                    break;
                }

                if (!isContainer(sign, sign.getLocation())) {
                    Message.sendMessage(player, Message.SIGN_SHOP_CHEST_MUST_BE_ATTACHED);
                    break;
                }

                // Expects create <type> <amount> <buyPrice> <sellPrice> <ecoType>, six arguments.
                if (args.length < 6) {
                    Message.sendMessage(player, Message.SIGN_SHOP_CREATE_CHEST_SHOP);
                    break;
                }

                try {
                    amount = Integer.parseInt(args[2]);
                } catch (NumberFormatException e) {
                    Message.sendMessage(player, Message.INVALID_NUMBER);
                    break;
                }

                if (amount < 1) {
                    Message.sendMessage(player, Message.INVALID_NUMBER);
                    break;
                }

                try {
                    buy_price = Double.parseDouble(args[3]);
                } catch (NumberFormatException e) {
                    Message.sendMessage(player, Message.INVALID_NUMBER);
                    break;
                }

                if (buy_price < 1) {
                    Message.sendMessage(player, Message.INVALID_NUMBER);
                    break;
                }

                try {
                    sell_price = Double.parseDouble(args[4]);
                } catch (NumberFormatException e) {
                    Message.sendMessage(player, Message.INVALID_NUMBER);
                    break;
                }

                if (sell_price < 1) {
                    Message.sendMessage(player, Message.INVALID_NUMBER);
                    break;
                }

                try {
                    ecoType = EcoType.valueOf(args[5].toUpperCase());
                } catch (IllegalArgumentException e) {
                    Message.sendMessage(player, Message.INVALID_ECO_TYPE);
                    break;
                }

                lines = new ArrayList<>();

                for (String s : configurationsUpper.get(args[1].toUpperCase()).getSignLines()) {
                    lines.add(s.replace("%sellPrice%", "" + sell_price).replace("%buyPrice%", "" + buy_price).replace("%amount%", "" + amount)
                            .replace("%ecoType%", ecoType.toString()));
                }

                SignUtils.setSignLines(sign.getBlock(), lines.toArray(new String[0]));
                callEvent(sign, player, lines);
                signShop = new SignShop();
                signShop.setIsChest(isContainer(sign, sign.getLocation()));
                signShop.setAmount(amount);
                signShop.setContainerLocation(containerLocation(sign, sign.getLocation()));
                signShop.setEcoType(ecoType);
                signShop.setOwner(player);
                signShop.setBuyPrice(buy_price);
                signShop.setSellPrice(sell_price);
                // Registers the container the same way as the buy and sell chest shops.
                infiniteShops.getNbtUtils().addChestShop((Container) containerLocation(sign, sign.getLocation()).getBlock().getState(), signShop.getContainerId());
                complete = true;
                break;
            default:
                break;
        }

        // The shop is serialized with toString and stored on the sign; later reads go through
        // getSignShop.
        if (signShop != null) {
            infiniteShops.getNbtUtils().setSignShop(sign, signShop.toString());
        }

        // Reached only when a case finished; the message shows the identifier with any variant
        // suffix.
        if (complete) {
            Message.sendMessage(player, Message.SIGN_SHOP_CREATED, "%id%;" + identifier);
        }
    }

    /**
     * Fires a SignChangeEvent carrying the player and the new lines. runTask runs it on the main
     * thread on a later server tick, and the list is copied into the array only when the task
     * runs. When hasSide is true for the sign, the event names the front side.
     */
    private void callEvent(Sign sign, Player player, List<String> lines) {
        if (CompatibilityUtils.hasSide(sign)) {
            Bukkit.getScheduler().runTask(infiniteShops, () -> Bukkit.getPluginManager().callEvent(new SignChangeEvent(sign.getBlock(), player, lines.toArray(new String[0]), Side.FRONT)));
        } else {
            Bukkit.getScheduler().runTask(infiniteShops, () -> Bukkit.getPluginManager().callEvent(new SignChangeEvent(sign.getBlock(), player, lines.toArray(new String[0]))));
        }
    }

    /**
     * Returns the block a wall sign is attached to, or null for a non-wall sign or when that block
     * is not a container. The second parameter is only a starting value. It is replaced for the
     * four horizontal facings and returned as given for any other facing.
     */
    private Location containerLocation(Sign sign, Location containerLocation) {
        if (!sign.getType().toString().contains("WALL")) {
            return null;
        }

        if (!isContainer(sign, containerLocation)) {
            return null;
        }

        // The attached block is found from the "facing" property of the sign's block data
        if (sign.getType().toString().contains("HANGING")) {
            // Block data reads like
            // minecraft:oak_wall_hanging_sign[facing=north,waterlogged=false]. Splitting on commas
            // and then on = picks the value of the token containing facing, here north, which is
            // upper-cased into a BlockFace.
            String hangingBlockData = sign.getBlockData().getAsString();
            String[] hangingFacing = hangingBlockData.split(",");
            int hangingWhere = 0;
            for (int i = 0; i < hangingFacing.length; i++) {
                if (hangingFacing[i].contains("facing")) {
                    hangingWhere = i;
                }
            }
            BlockFace hangingBlockFace = BlockFace.valueOf(hangingFacing[hangingWhere].split("=")[1].toUpperCase());

            // Hanging signs use offsets turned a quarter from wall signs: west goes to z+1, east
            // to z-1, south to x-1 and north to x+1.
            switch (hangingBlockFace) {
                case WEST:
                    containerLocation = sign.getLocation().clone().add(0.0, 0.0, 1.0);
                    break;
                case EAST:
                    containerLocation = sign.getLocation().clone().add(0.0, 0.0, -1.0);
                    break;
                case SOUTH:
                    containerLocation = sign.getLocation().clone().add(-1.0, 0.0, 0.0);
                    break;
                case NORTH:
                    containerLocation = sign.getLocation().clone().add(1.0, 0.0, 0.0);
                    break;
            }

            return containerLocation;
        }

        // A wall sign faces away from the block it hangs on, so the container is one block
        // opposite its facing. Facing west looks at x+1, and facing north looks at z+1.
        String blockData = sign.getBlockData().getAsString();
        String[] facing = blockData.split(",");
        int where = 0;
        for (int i = 0; i < facing.length; i++) {
            if (facing[i].contains("facing")) {
                where = i;
            }
        }
        BlockFace blockFace = BlockFace.valueOf(facing[where].split("=")[1].toUpperCase());

        switch (blockFace) {
            case WEST:
                containerLocation = sign.getLocation().clone().add(1.0, 0.0, 0.0);
                break;
            case EAST:
                containerLocation = sign.getLocation().clone().add(-1.0, 0.0, 0.0);
                break;
            case SOUTH:
                containerLocation = sign.getLocation().clone().add(0.0, 0.0, -1.0);
                break;
            case NORTH:
                containerLocation = sign.getLocation().clone().add(0.0, 0.0, 1.0);
                break;
        }

        return containerLocation;
    }

    /**
     * Repeats the offset math of containerLocation and reports whether the block there has a
     * Container state, such as a chest. Non-wall signs give false without any lookup.
     */
    private boolean isContainer(Sign sign, Location containerLocation) {
        if (!sign.getType().toString().contains("WALL")) {
            return false;
        }

        if (sign.getType().toString().contains("HANGING")) {
            String hangingBlockData = sign.getBlockData().getAsString();
            String[] hangingFacing = hangingBlockData.split(",");
            int hangingWhere = 0;
            for (int i = 0; i < hangingFacing.length; i++) {
                if (hangingFacing[i].contains("facing")) {
                    hangingWhere = i;
                }
            }
            BlockFace hangingBlockFace = BlockFace.valueOf(hangingFacing[hangingWhere].split("=")[1].toUpperCase());

            switch (hangingBlockFace) {
                case WEST:
                    containerLocation = sign.getLocation().clone().add(0.0, 0.0, 1.0);
                    break;
                case EAST:
                    containerLocation = sign.getLocation().clone().add(0.0, 0.0, -1.0);
                    break;
                case SOUTH:
                    containerLocation = sign.getLocation().clone().add(-1.0, 0.0, 0.0);
                    break;
                case NORTH:
                    containerLocation = sign.getLocation().clone().add(1.0, 0.0, 0.0);
                    break;
            }

            return containerLocation.getBlock().getState() instanceof Container;
        }

        String blockData = sign.getBlockData().getAsString();
        String[] facing = blockData.split(",");
        int where = 0;
        for (int i = 0; i < facing.length; i++) {
            if (facing[i].contains("facing")) {
                where = i;
            }
        }
        BlockFace blockFace = BlockFace.valueOf(facing[where].split("=")[1].toUpperCase());

        switch (blockFace) {
            case WEST:
                containerLocation = sign.getLocation().clone().add(1.0, 0.0, 0.0);
                break;
            case EAST:
                containerLocation = sign.getLocation().clone().add(-1.0, 0.0, 0.0);
                break;
            case SOUTH:
                containerLocation = sign.getLocation().clone().add(0.0, 0.0, -1.0);
                break;
            case NORTH:
                containerLocation = sign.getLocation().clone().add(0.0, 0.0, 1.0);
                break;
        }

        return containerLocation.getBlock().getState() instanceof Container;
    }

    /**
     * Sets the item a shop deals in from the player's hand, with its amount set to 1 before
     * storing. The shop is read from the sign, changed and written back, and without the final
     * setSignShop the change would not be kept.
     */
    private void handleItemAdd(Player player, Sign sign) {
        ItemStack itemStack = getItemStack(player);

        if (itemStack == null) {
            Message.sendMessage(player, Message.ITEM_HAND_NOT_FOUND);
            return;
        }
        SignShop signShop = infiniteShops.getNbtUtils().getSignShop(sign);
        itemStack.setAmount(1);
        // The assert is checked only when assertions are enabled; execute routes here only after
        // finding a shop on this sign.
        assert signShop != null;
        signShop.setItemStack(itemStack);

        infiniteShops.getNbtUtils().setSignShop(sign, signShop.toString());

        Message.sendMessage(player, Message.ITEM_SET);
    }

    /**
     * Sets the cage item for a shop tied to a container, taken from the item in hand.
     */
    private void handleChangeDisplay(Player player, Sign sign) {
        ItemStack itemStack = getItemStack(player);

        if (itemStack == null) {
            Message.sendMessage(player, Message.ITEM_HAND_NOT_FOUND);
            return;
        }

        // requireNonNull holds because execute routes here only for a shop sign. A shop without a
        // container location, such as a freestanding admin sign, is refused.
        if (Objects.requireNonNull(infiniteShops.getNbtUtils().getSignShop(sign)).getContainerLocation() == null) {
            Message.sendMessage(player, Message.INVALID_CHEST_SHOP);
            return;
        }

        // The item must be solid but not occluding. Glass passes, while stone, which occludes, is
        // refused.
        if (itemStack.getType().isSolid() && !itemStack.getType().isOccluding()) {
            SignShop signShop = infiniteShops.getNbtUtils().getSignShop(sign);
            assert signShop != null;
            signShop.setCageItem(itemStack.getType());
            infiniteShops.getNbtUtils().setSignShop(sign, signShop.toString());
            Message.sendMessage(player, Message.CAGE_ITEM_SET);

            // Owned and unowned shops get different display refreshes. Both need a container
            // location, which the check above already ensured.
            if (signShop.getOwner() != null && signShop.getContainerLocation() != null) {
                infiniteShops.getSignLook().changeDisplay(sign);
            } else if (signShop.getOwner() == null && signShop.getContainerLocation() != null) {
                infiniteShops.getSignLook().changePermanentDisplay(player, sign);
            }

        } else {
            Message.sendMessage(player, Message.CAGE_NOT_TRANSPARENT);
        }
    }

    /**
     * Routes command add, remove or list. The sub-names are matched exactly, so Add falls to the
     * help list.
     */
    private void handleCommand(CommandSender sender, String[] args, Sign sign) {
        if (args.length < 2) {
            MessageList.sendMessage(sender, MessageList.SIGN_SHOP_COMMAND_HELP);
            return;
        }

        switch (args[1]) {
            case "add":
                handleAddCommand(sender, args, sign);
                break;
            case "remove":
                handleRemoveCommand(sender, args, sign);
                break;
            case "list":
                handleListCommand(sender, sign);
                break;
            default:
                MessageList.sendMessage(sender, MessageList.SIGN_SHOP_COMMAND_HELP);
                break;
        }
    }

    /**
     * Joins every argument from the third on with single spaces, so command add say hello stores
     * say hello. The shop is then written back to the sign.
     */
    private void handleAddCommand(CommandSender sender, String[] args, Sign sign) {
        if (args.length < 3) {
            Message.sendMessage(sender, Message.SIGN_SHOP_COMMAND_ADD);
            return;
        }

        StringBuilder command = new StringBuilder();

        for (int i = 2; i < args.length; i++) {
            command.append(args[i]);
            if (i < (args.length-1)) {
                command.append(" ");
            }
        }

        SignShop signShop = infiniteShops.getNbtUtils().getSignShop(sign);
        assert signShop != null;
        signShop.addCommand(command.toString());
        infiniteShops.getNbtUtils().setSignShop(sign, signShop.toString());
        Message.sendMessage(sender, Message.COMMAND_ADDED, "%command%;" + command);
    }

    /**
     * Takes the 1-based index shown by list and passes it 0-based, so remove 2 removes the second
     * entry. removeCommand answers with a pair: a true/false flag, then either the removed command
     * or a reason. A null reason is reported as an empty list and index_greater as an invalid
     * index.
     */
    private void handleRemoveCommand(CommandSender sender, String[] args, Sign sign) {
        if (args.length < 3) {
            Message.sendMessage(sender, Message.SIGN_SHOP_COMMAND_REMOVE);
            return;
        }

        SignShop signShop = infiniteShops.getNbtUtils().getSignShop(sign);

        try {
            // Zero and negatives are refused before removeCommand is called; a non-number is
            // caught below.
            if (Integer.parseInt(args[2]) < 1) {
                Message.sendMessage(sender, Message.INVALID_NUMBER);
                return;
            }

            assert signShop != null;
            Object[] remove = signShop.removeCommand(Integer.parseInt(args[2])-1);

            if (Boolean.parseBoolean(remove[0].toString())) {
                Message.sendMessage(sender, Message.COMMAND_REMOVED, "%command%;" + remove[1].toString());
            } else {
                if (remove[1].toString().equalsIgnoreCase("null")) {
                    Message.sendMessage(sender, Message.COMMAND_EMPTY);
                } else if (remove[1].toString().equalsIgnoreCase("index_greater")) {
                    Message.sendMessage(sender, Message.INVALID_INDEX_COMMAND, "%index%;" + args[2]);
                }
            }
        } catch (NumberFormatException e) {
            Message.sendMessage(sender, Message.INVALID_NUMBER);
        }
    }

    /**
     * Prints each command with a 1-based index, the numbering remove expects; a null or empty list
     * gives the empty message.
     */
    private void handleListCommand(CommandSender sender, Sign sign) {
        SignShop signShop = infiniteShops.getNbtUtils().getSignShop(sign);
        assert signShop != null;
        if (signShop.getCommands() == null || signShop.getCommands().isEmpty()) {
            Message.sendMessage(sender, Message.COMMAND_EMPTY);
            return;
        }

        List<String> commands = signShop.getCommands();

        for (int i = 0; i < commands.size(); i++) {
            Message.sendMessage(sender, Message.COMMAND_LIST, "%index%;" + (i+1), "%command%;" + commands.get(i));
        }
    }

    /**
     * Prefers the main hand and uses the off hand only when the main hand is empty. Returns null
     * when both hands hold air.
     */
    private ItemStack getItemStack(Player player) {
        if (player.getInventory().getItemInMainHand().getType() == Material.AIR && player.getInventory().getItemInOffHand().getType() != Material.AIR) {
            return player.getInventory().getItemInOffHand();
        } else if (player.getInventory().getItemInMainHand().getType() != Material.AIR && player.getInventory().getItemInOffHand().getType() == Material.AIR) {
            return player.getInventory().getItemInMainHand();
        } else if (player.getInventory().getItemInMainHand().getType() != Material.AIR && player.getInventory().getItemInOffHand().getType() != Material.AIR) {
            return player.getInventory().getItemInMainHand();
        }
        return null;
    }

    /**
     * Same six-block target lookup as execute. Returns the shop on the targeted sign, or null when
     * there is no target, the target is not a sign, or the sign holds no shop.
     */
    @Nullable
    public SignShop getSignShop(Player player) {
        if (LocationUtils.targetBlock(player, 6) == null) {
            return null;
        }

        if (!(Objects.requireNonNull(LocationUtils.targetBlock(player, 6)).getState() instanceof Sign)) {
            return null;
        }

        Sign sign = (Sign) Objects.requireNonNull(LocationUtils.targetBlock(player, 6)).getState();
        return infiniteShops.getNbtUtils().getSignShop(sign);
    }

    /**
     * Suggests arguments by position, and args.length counts the word being typed. After create
     * admin-buy with 1 typed, the length is 3 and the <amount> hint is filtered by 1, so it
     * disappears.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, String[] args) {
        // Console senders stop here, so the Player cast further down is reached only by other
        // senders.
        if (sender instanceof ConsoleCommandSender) {
            return Collections.emptyList();
        }

        if (!hasPermission(sender, "SIGN")) {
            return Collections.emptyList();
        }

        if (args.length == 1) {
            // Prefix match ignoring case over the four first words.
            return Stream.of("add_item", "change_display", "command", "create").filter(s1 -> s1.toLowerCase().startsWith(args[0].toLowerCase())).collect(Collectors.toList());

        }

        if (args[0].equalsIgnoreCase("create")) {
            if (args.length == 2) {
                List<String> l = new ArrayList<>();
                // Only sign types with a permission the sender holds are offered, so types without
                // a permission are not listed. The command-shop, enchant-buy and free-item entries
                // are hidden because the third argument of command, enchant and free selects them.
                for (Map.Entry<String, SignConfiguration> s : infiniteShops.getManager(SignLoad.class).getSigns().entrySet()) {
                    if (s.getValue().getPermission() != null && sender.hasPermission(s.getValue().getPermission())) {
                        if (!s.getKey().equalsIgnoreCase("command-shop") && !s.getKey().equalsIgnoreCase("enchant-buy") && !s.getKey().equalsIgnoreCase("free-item")) {
                            // Keys are shown lower-case with underscores turned into hyphens, the
                            // form the switch below expects.
                            l.add(s.getKey().replace("_", "-").toLowerCase());
                        }
                    }
                }
                l.sort(String::compareTo);

                return l.stream().filter(s1 -> s1.startsWith(args[1].toLowerCase())).collect(Collectors.toList());
            } else {
                // Matches the offered names exactly, so other spellings get no further hints and
                // fall through to the checks below.
                switch (args[1]) {
                    case "chest-shop":
                    case "admin-shop":
                        if (args.length == 3) {
                            // Placeholder hints such as <amount> show only while the typed word is
                            // empty or a prefix of the hint, so typing 16 hides it.
                            return Stream.of("<amount>").filter(s -> s.startsWith(args[2])).collect(Collectors.toList());
                        } else if (args.length == 4) {
                            return Stream.of("<buy_price>").filter(s -> s.startsWith(args[3])).collect(Collectors.toList());
                        } else if (args.length == 5) {
                            return Stream.of("<sell_price>").filter(s -> s.startsWith(args[4])).collect(Collectors.toList());
                        } else if (args.length == 6) {
                            return getList(args[5]);
                        }
                        break;
                    case "buy":
                    case "admin-buy":
                    case "sell":
                    case "admin-sell":
                        if (args.length == 3) {
                            return Stream.of("<amount>").filter(s -> s.startsWith(args[2])).collect(Collectors.toList());
                        } else if (args.length == 4) {
                            // Names containing buy, such as buy and admin-buy, hint <buy_price>;
                            // the others hint <sell_price>.
                            return Stream.of("<" + (args[1].contains("buy") ? "buy" : "sell") + "_price>").filter(s -> s.startsWith(args[3])).collect(Collectors.toList());
                        } else if (args.length == 5) {
                            return getList(args[4]);
                        }
                        break;
                    case "command":
                        if (args.length == 3) {
                            return Stream.of("simple", "shop").filter(s -> s.startsWith(args[2])).collect(Collectors.toList());
                        } else if (args.length == 4) {
                            return Stream.of("console", "player").filter(s -> s.startsWith(args[3])).collect(Collectors.toList());
                        } else if (args.length == 5 && args[2].equalsIgnoreCase("simple")) {
                            return Stream.of("<display_line>").filter(s -> s.startsWith(args[4])).collect(Collectors.toList());
                        } else if (args.length == 5 && !args[2].equalsIgnoreCase("simple")) {
                            return Stream.of("<buy_price>").filter(s -> s.startsWith(args[4])).collect(Collectors.toList());
                        } else if (args.length == 6 && !args[2].equalsIgnoreCase("simple")) {
                            return getList(args[5]);
                        } else if (args.length == 7 && !args[2].equalsIgnoreCase("simple")) {
                            return Stream.of("<display_line>").filter(s -> s.startsWith(args[6])).collect(Collectors.toList());
                        }
                        break;
                    case "free":
                        if (args.length == 3) {
                            return Stream.of("item", "material").filter(s -> s.startsWith(args[2])).collect(Collectors.toList());
                        } else if (args.length == 4) {
                            return Stream.of("<rows>").filter(s -> s.startsWith(args[3])).collect(Collectors.toList());
                        }
                        break;
                    case "enchant":
                        if (args.length == 3) {
                            return Stream.of("free", "shop").filter(s -> s.startsWith(args[2])).collect(Collectors.toList());
                        } else if (args.length == 4) {
                            // Enchantment keys are matched against the lower-cased input.
                            return enchants(args[3].toLowerCase());
                        } else if (args.length == 5) {
                            return Stream.of("<level>").filter(s -> s.startsWith(args[4])).collect(Collectors.toList());
                        } else if (args.length == 6) {
                            return Stream.of("false", "true").filter(s -> s.startsWith(args[5])).collect(Collectors.toList());
                        } else if (args.length == 7 && args[2].equalsIgnoreCase("shop")) {
                            return Stream.of("<buy_price>").filter(s -> s.startsWith(args[6])).collect(Collectors.toList());
                        } else if (args.length == 8 && args[2].equalsIgnoreCase("shop")) {
                            return getList(args[7]);
                        }
                        break;
                }
            }
        }


        // Reached for other first words and for create positions with no hint, so add, list and
        // remove are offered only when the first word is command.
        if (args.length == 2 && args[0].equalsIgnoreCase("command")) {
            return Stream.of("add", "list", "remove").filter(s1 -> s1.toLowerCase().startsWith(args[1].toLowerCase())).collect(Collectors.toList());
        }

        // Looked up for every completion that reaches this point, including ones that end up
        // empty.
        @Nullable SignShop signShop = getSignShop((Player) sender);
        if (args.length == 3 && args[0].equalsIgnoreCase("command") && args[1].equalsIgnoreCase("add")) {
            if (signShop == null) {
                return Collections.singletonList("Not looking on a sign shop!");
            }

            return Collections.singletonList("your_command_here");
        } else if (args.length == 3 && args[0].equalsIgnoreCase("command") && args[1].equalsIgnoreCase("remove")) {
            if (signShop == null) {
                return Collections.singletonList("Not looking on a sign shop!");
            }

            if (signShop.getCommands() == null || signShop.getCommands().isEmpty()) {
                return Collections.singletonList("Sign shop doesn't have commands! Add some first!");
            }

            List<String> l = new ArrayList<>();

            // Offers 1 up to the list size, the 1-based indexes that remove accepts.
            for (int i = 0; i < signShop.getCommands().size(); i++) {
                l.add((i+1) + "");
            }

            return l;
        }

        return Collections.emptyList();
    }

    /**
     * Offers custom, exp, playerpoints, tokenenchant and vault in that order, filtered by the
     * lower-cased prefix; only exp and vault are offered without a manager check.
     */
    private List<String> getList(String arg) {
        // Currencies whose manager is not loaded are left out
        return Stream.of((infiniteShops.getCurrencyManager("CUSTOM") != null ? "custom" : null), "exp",
                (infiniteShops.getCurrencyManager("PLAYERPOINTS") != null ? "playerpoints" : null),
                (infiniteShops.getCurrencyManager("TOKENENCHANT") != null ? "tokenenchant": null),
                "vault").filter(s -> s != null && s.startsWith(arg.toLowerCase())).collect(Collectors.toList());
    }

    /**
     * Lists every enchantment from EnchantParser by the lower-cased key name and keeps those
     * starting with the input, which the caller has already lower-cased.
     */
    private List<String> enchants(String arg) {
        return EnchantParser.getEnchants().stream().map(e -> e.getKey().getKey().toLowerCase()).filter(s -> s.startsWith(arg)).collect(Collectors.toList());
    }
}
