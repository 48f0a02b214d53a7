/*
 * Implements the Free-edition editor subcommand. execute lowercases the first argument and routes
 * it to one handler per action; most handlers validate their arguments, look up the category and
 * item, edit ShopCategory objects and then persist them. Item edits save through apply, which
 * writes the category and closes the shop categories storage. createcategory instead writes a new
 * category and then replaces the ShopInventory through reloadShops. Validation helpers message the
 * player themselves and return null or true on failure, so handlers just return. Prices go through
 * parsePrice and badPrice, where "none" becomes null and an unparsable value becomes NaN, and tab
 * completion mirrors each action's argument positions.
 */
package me.pm2.infiniteshops.commands.sub;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.shops.enums.ItemType;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.shops.gui.ShopInventory;
import me.pm2.infiniteshops.utils.ColorUtils;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.Nullable;

/**
 * Free-Edition shop editor ({@code /infiniteshops editor ...}).
 * Edits the stored categories directly through commands; the item to add is the one
 * the player is holding.
 */
public class FreeEditorSubCommand extends SubCommand {

    // Free Edition can only name VAULT, EXP and PLAYERPOINTS.
    private static final List<EcoType> FREE_ECONOMIES =
            Arrays.asList(EcoType.VAULT, EcoType.EXP, EcoType.PLAYERPOINTS);

    /**
     * Plugin instance giving access to the shop inventory and the shop categories storage;
     * reloadShops replaces the ShopInventory, so this file always fetches it through the getter
     * instead of keeping a reference.
     */
    private final InfiniteShops infiniteShops;

    public FreeEditorSubCommand(InfiniteShops infiniteShops) {
        super("editor", 0,
                "&fUsage: /infiniteshops editor <additem|removeitem|setslot|setprice|setname|setlore|createcategory|deletecategory|reload>",
                getPermission("EDITOR"), "e", "edit");
        this.infiniteShops = infiniteShops;
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        // Non-players are rejected before the permission check, because additem and createcategory
        // read the held item and every handler takes a Player.
        if (!(sender instanceof Player)) {
            Message.sendMessage(sender, Message.COMMAND_FOR_PLAYERS);
            return false;
        }
        if (!hasPermission(sender, "EDITOR")) {
            Message.sendMessage(sender, Message.NO_PERMISSION);
            return false;
        }
        Player player = (Player) sender;
        if (args.length == 0) {
            sendHelp(sender);
            return false;
        }

        // Lowercasing makes actions case-insensitive, so "SetPrice" works; unknown actions fall to
        // the help text, and execute returns false on every path.
        switch (args[0].toLowerCase()) {
            case "additem":
                addItem(player, args);
                break;
            case "removeitem":
                removeItem(player, args);
                break;
            case "setslot":
                setSlot(player, args);
                break;
            case "setprice":
                setPrice(player, args);
                break;
            case "setname":
                setName(player, args);
                break;
            case "setlore":
                setLore(player, args);
                break;
            case "createcategory":
                createCategory(player, args);
                break;
            case "deletecategory":
                deleteCategory(player, args);
                break;
            case "reload":
                reloadShops(sender);
                break;
            default:
                sendHelp(sender);
                break;
        }
        return false;
    }

    // ---------- item ----------

    private void addItem(Player player, String[] args) {
        // args[0] is the action itself, so four elements are the minimum: "additem ores 10 none
        // 13" gives category "ores", buy 10.0, sell none and slot 13.
        if (args.length < 4) {
            msg(player, "&fUsage: /infiniteshops editor additem <category> <buyPrice|none> <sellPrice|none> [slot]");
            return;
        }
        ShopCategory category = getCategory(player, args[1]);
        if (category == null) return;

        // The held stack stays in the player's inventory; only clones of it are stored below.
        ItemStack held = getHeldItem(player);
        if (held == null) {
            msg(player, "&cHold the item you want to add.");
            return;
        }

        Double buy = parsePrice(args[2]);
        Double sell = parsePrice(args[3]);
        // Both prices are parsed before either is checked; because of the short-circuit, only the
        // first bad price gets a message.
        if (badPrice(player, args[2], buy) || badPrice(player, args[3], sell)) return;
        // Two "none" prices would give an item that can be neither bought nor sold, so that case
        // is refused.
        if (buy == null && sell == null) {
            msg(player, "&cSet at least a buy or a sell price (a number; use 'none' for the other).");
            return;
        }

        // The item id comes from getUnique: a held stack of 16 DIAMOND, for example, gives
        // "diamond16".
        ShopCategory.ShopItemWrapper wrapper = new ShopCategory.ShopItemWrapper(
                getUnique(category, held), ItemType.ITEM, held.getType());
        wrapper.setShopCategoryId(category.getId());
        wrapper.setShowInInventory(true);
        // The display item and the sold item are separate clones, so setname and setlore, which
        // change only the display item, leave the stack that is sold unchanged.
        wrapper.setDisplayItem(held.clone());
        wrapper.setItem(held.clone());

        ShopCategory.Prices prices = new ShopCategory.Prices();
        // New items are always priced in VAULT; only setprice can choose another currency.
        prices.setEcoType(EcoType.VAULT);
        prices.setBuyPrice(buy);
        prices.setSellPrice(sell);
        wrapper.setPrices(prices);

        // The slot is optional. A negative or non-numeric slot only produces a warning, the item
        // is still added, and setSlot is not called.
        if (args.length > 4) {
            try {
                int slot = Integer.parseInt(args[4]);
                if (slot < 0) {
                    msg(player, "&eIgnoring negative slot '" + args[4] + "'.");
                } else {
                    wrapper.setSlot(slot);
                }
            } catch (NumberFormatException ignored) {
                // Not a number: keep no explicit slot rather than failing the whole insert.
                msg(player, "&eIgnoring invalid slot '" + args[4] + "'.");
            }
        }

        // The wrapper is added to the category before apply, so the saved category includes it.
        category.addItem(wrapper);
        apply(category);
        msg(player, "&aAdded &f" + wrapper.getName() + "&a to category &f" + category.getId() + "&a.");
    }

    private void removeItem(Player player, String[] args) {
        if (args.length < 3) {
            msg(player, "&fUsage: /infiniteshops editor removeitem <category> <itemId>");
            return;
        }
        ShopCategory category = getCategory(player, args[1]);
        if (category == null) return;
        // Existence is checked first, so a wrong id reports an error instead of saving an
        // unchanged category.
        if (category.getItem(args[2]) == null) {
            msg(player, "&cNo item '" + args[2] + "' in category '" + category.getId() + "'.");
            return;
        }
        category.removeShopItem(args[2]);
        apply(category);
        msg(player, "&aRemoved &f" + args[2] + "&a from &f" + category.getId() + "&a.");
    }

    private void setSlot(Player player, String[] args) {
        if (args.length < 4) {
            msg(player, "&fUsage: /infiniteshops editor setslot <category> <itemId> <slot>");
            return;
        }
        ShopCategory category = getCategory(player, args[1]);
        if (category == null) return;
        ShopCategory.ShopItemWrapper wrapper = getItem(player, category, args[2]);
        if (wrapper == null) return;
        int slot;
        // Parsing happens after the category and item lookups, so those errors are reported first;
        // negative slots are rejected, but no upper bound is checked here.
        try {
            slot = Integer.parseInt(args[3]);
        } catch (NumberFormatException e) {
            msg(player, "&cSlot must be a number.");
            return;
        }
        if (slot < 0) {
            msg(player, "&cSlot must be 0 or greater.");
            return;
        }
        wrapper.setSlot(slot);
        apply(category);
        msg(player, "&aMoved &f" + wrapper.getName() + "&a to slot &f" + slot + "&a.");
    }

    private void setPrice(Player player, String[] args) {
        // Needs the action, category, item, buy and sell: "setprice ores diamond16 none 5 EXP"
        // sets buy none, sell 5.0 and currency EXP.
        if (args.length < 5) {
            msg(player, "&fUsage: /infiniteshops editor setprice <category> <itemId> <buy|none> <sell|none> [VAULT|EXP|PLAYERPOINTS]");
            return;
        }
        ShopCategory category = getCategory(player, args[1]);
        if (category == null) return;
        ShopCategory.ShopItemWrapper wrapper = getItem(player, category, args[2]);
        if (wrapper == null) return;

        Double buy = parsePrice(args[3]);
        Double sell = parsePrice(args[4]);
        if (badPrice(player, args[3], buy) || badPrice(player, args[4], sell)) return;
        if (buy == null && sell == null) {
            msg(player, "&cSet at least a buy or a sell price (a number; use 'none' for the other).");
            return;
        }

        // Without a sixth argument the currency resets to VAULT, so an item priced in EXP switches
        // back unless EXP is named again.
        EcoType eco = EcoType.VAULT;
        if (args.length > 5) {
            EcoType parsed = parseFreeEco(args[5]);
            if (parsed == null) {
                msg(player, "&cCurrency must be one of: VAULT, EXP, PLAYERPOINTS (other currencies require Premium).");
                return;
            }
            eco = parsed;
        }

        // An existing Prices object is reused, so fields not set here keep their values; a fresh
        // one is created only when the item had none.
        ShopCategory.Prices prices = wrapper.getPrices() != null ? wrapper.getPrices() : new ShopCategory.Prices();
        prices.setBuyPrice(buy);
        prices.setSellPrice(sell);
        prices.setEcoType(eco);
        wrapper.setPrices(prices);
        apply(category);
        msg(player, "&aUpdated prices for &f" + wrapper.getName() + "&a (buy: " + str(buy) + ", sell: " + str(sell) + ", " + eco.name() + ").");
    }

    private void setName(Player player, String[] args) {
        if (args.length < 4) {
            msg(player, "&fUsage: /infiniteshops editor setname <category> <itemId> <name... (& colour codes allowed)>");
            return;
        }
        ShopCategory category = getCategory(player, args[1]);
        if (category == null) return;
        ShopCategory.ShopItemWrapper wrapper = getItem(player, category, args[2]);
        if (wrapper == null) return;

        // Everything after the item id is joined with single spaces, so "setname ores diamond16
        // &bShiny Gem" gives "&bShiny Gem", which is colour-formatted below.
        String name = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
        ItemStack display = wrapper.getDisplayItem();
        if (display == null) {
            msg(player, "&cThis item has no display item.");
            return;
        }
        // Bukkit's getItemMeta returns a copy, so the edited meta must be written back with
        // setItemMeta, and setDisplayItem then stores the stack in the wrapper.
        ItemMeta meta = display.getItemMeta();
        if (meta == null) {
            msg(player, "&cThis item cannot carry a custom name.");
            return;
        }
        meta.setDisplayName(ColorUtils.format(name));
        display.setItemMeta(meta);
        wrapper.setDisplayItem(display);
        apply(category);
        msg(player, "&aRenamed &f" + wrapper.getName() + "&a.");
    }

    private void setLore(Player player, String[] args) {
        if (args.length < 4) {
            msg(player, "&fUsage: /infiniteshops editor setlore <category> <itemId> <clear | set <line1|line2|...>>");
            return;
        }
        ShopCategory category = getCategory(player, args[1]);
        if (category == null) return;
        ShopCategory.ShopItemWrapper wrapper = getItem(player, category, args[2]);
        if (wrapper == null) return;

        ItemStack display = wrapper.getDisplayItem();
        if (display == null) {
            msg(player, "&cThis item has no display item.");
            return;
        }
        ItemMeta meta = display.getItemMeta();
        if (meta == null) {
            msg(player, "&cThis item cannot carry lore.");
            return;
        }

        // "clear" and "set" are matched ignoring case; "set" with no text after it falls through
        // to the usage message.
        if (args[3].equalsIgnoreCase("clear")) {
            meta.setLore(new ArrayList<>());
        } else if (args[3].equalsIgnoreCase("set") && args.length > 4) {
            // The remainder is one '|'-separated lore string, to avoid quoting hassles.
            String raw = String.join(" ", Arrays.copyOfRange(args, 4, args.length));
            // "set &aLine one | &7Line two" splits into "&aLine one " and " &7Line two", which are
            // trimmed into two lore lines; the pipe is escaped because split takes a regex.
            List<String> lore = Arrays.stream(raw.split("\\|"))
                    .map(line -> ColorUtils.format(line.trim()))
                    .collect(Collectors.toList());
            meta.setLore(lore);
        } else {
            msg(player, "&fUsage: /infiniteshops editor setlore <category> <itemId> <clear | set <line1|line2|...>>");
            return;
        }
        // Only the display item's lore changes, and its meta copy is stored back just as in
        // setName.
        display.setItemMeta(meta);
        wrapper.setDisplayItem(display);
        apply(category);
        msg(player, "&aUpdated lore for &f" + wrapper.getName() + "&a.");
    }

    // ---------- category ----------

    private void createCategory(Player player, String[] args) {
        // The id, buy and sell are required; the held item becomes both the category icon and its
        // first item.
        if (args.length < 4) {
            msg(player, "&fUsage: /infiniteshops editor createcategory <id> <buy|none> <sell|none> [displayName...]");
            return;
        }
        // Ids are lowercased before the duplicate check and before storage, so "Ores" and "ores"
        // name the same new category.
        String id = args[1].toLowerCase();
        if (infiniteShops.getShopInventory().getShopCategory(id) != null) {
            msg(player, "&cA category with id '" + id + "' already exists.");
            return;
        }

        ItemStack held = getHeldItem(player);
        if (held == null) {
            msg(player, "&cHold an item to use as the category icon and first item.");
            return;
        }
        Double buy = parsePrice(args[2]);
        Double sell = parsePrice(args[3]);
        if (badPrice(player, args[2], buy) || badPrice(player, args[3], sell)) return;
        if (buy == null && sell == null) {
            msg(player, "&cThe first item needs at least a buy or a sell price.");
            return;
        }

        // The display name defaults to the id; any extra words are joined with spaces.
        String name = args.length > 4 ? String.join(" ", Arrays.copyOfRange(args, 4, args.length)) : id;

        ShopCategory category = new ShopCategory(id);
        category.setName(name);
        category.setMaterial(held.getType());
        category.setSize(6);

        ShopCategory.ShopItemWrapper wrapper = new ShopCategory.ShopItemWrapper(
                getUnique(category, held), ItemType.ITEM, held.getType());
        wrapper.setShopCategoryId(id);
        wrapper.setShowInInventory(true);
        wrapper.setDisplayItem(held.clone());
        wrapper.setItem(held.clone());
        // The first item is fixed at slot 0.
        wrapper.setSlot(0);

        ShopCategory.Prices prices = new ShopCategory.Prices();
        prices.setEcoType(EcoType.VAULT);
        prices.setBuyPrice(buy);
        prices.setSellPrice(sell);
        wrapper.setPrices(prices);

        // Attach before saving so the item is written with the new category.
        category.addItem(wrapper);
        // The category is written to file before reloadShops constructs the new ShopInventory,
        // which also closes the storage, so apply is not needed here.
        category.toFile(null);
        reloadShops(player); // picks up the new category
        msg(player, "&aCreated category &f" + id + "&a with 1 item. Open it with &f/shop " + id
                + "&a, or add more with &f/infiniteshops editor additem " + id + " ...");
    }

    private void deleteCategory(Player player, String[] args) {
        if (args.length < 2) {
            msg(player, "&fUsage: /infiniteshops editor deletecategory <id>");
            return;
        }
        ShopCategory category = infiniteShops.getShopInventory().getShopCategory(args[1]);
        if (category == null) {
            msg(player, "&cNo category with id '" + args[1] + "'.");
            return;
        }
        category.delete();
        msg(player, "&aDeleted category &f" + args[1] + "&a.");
    }

    private void reloadShops(CommandSender sender) {
        // A new ShopInventory replaces the old one on the plugin, so lookups made after this call
        // go to the new instance, while objects fetched earlier still belong to the old one.
        this.infiniteShops.setShopInventory(new ShopInventory(this.infiniteShops));
        // Close the shop categories storage so it is reopened on next use.
        this.infiniteShops.getShopCategoriesStorage().removeAndClose();
        msg(sender, "&aReloaded shop categories.");
    }

    /**
     * Persist a category change, then close the shop categories storage so the next
     * shop read reopens it.
     */
    private void apply(ShopCategory category) {
        category.toFile(null);
        this.infiniteShops.getShopCategoriesStorage().removeAndClose();
    }

    // ---------- helpers ----------

    private @Nullable ShopCategory getCategory(CommandSender sender, String id) {
        // The lookup helpers message the sender themselves and return null, so each handler only
        // checks for null and returns.
        ShopCategory category = infiniteShops.getShopInventory().getShopCategory(id);
        if (category == null) msg(sender, "&cNo shop category with id '" + id + "'.");
        return category;
    }

    private @Nullable ShopCategory.ShopItemWrapper getItem(CommandSender sender, ShopCategory category, String itemId) {
        ShopCategory.ShopItemWrapper wrapper = category.getItem(itemId);
        if (wrapper == null) msg(sender, "&cNo item '" + itemId + "' in category '" + category.getId() + "'.");
        return wrapper;
    }

    private @Nullable ItemStack getHeldItem(Player player) {
        // The main hand is preferred; the off hand is used only when the main hand is null or AIR,
        // and null means both hands are empty.
        ItemStack main = player.getInventory().getItemInMainHand();
        if (main != null && main.getType() != Material.AIR) return main;
        ItemStack off = player.getInventory().getItemInOffHand();
        if (off != null && off.getType() != Material.AIR) return off;
        return null;
    }

    private @Nullable Double parsePrice(String arg) {
        // There are three outcomes: "none" in any case gives null (no price), a number gives its
        // value ("12.5" gives 12.5), and anything else gives NaN, so badPrice can tell a bad entry
        // from "none".
        if (arg.equalsIgnoreCase("none")) return null;
        try {
            return Double.parseDouble(arg);
        } catch (NumberFormatException e) {
            return Double.NaN; // a distinct "bad" value
        }
    }

    /** @return true (and messages the player) if a non-null price is NaN or negative. */
    private boolean badPrice(Player player, String arg, @Nullable Double value) {
        // NaN is tested first because NaN < 0 is false, so the negative test alone would not catch
        // it.
        if (value != null && value.isNaN()) {
            msg(player, "&cPrice '" + arg + "' must be a number or 'none'.");
            return true;
        }
        if (value != null && value < 0) {
            msg(player, "&cPrice '" + arg + "' cannot be negative.");
            return true;
        }
        return false;
    }

    private @Nullable EcoType parseFreeEco(String arg) {
        // Matching ignores case and is limited to FREE_ECONOMIES, so "exp" gives EXP while any
        // other EcoType name gives null.
        for (EcoType type : FREE_ECONOMIES) {
            if (type.name().equalsIgnoreCase(arg)) return type;
        }
        return null;
    }

    private String getUnique(ShopCategory shopCategory, ItemStack itemStack) {
        // The base id is the lowercased material followed by the stack amount, so 1 diamond gives
        // "diamond1" and 16 give "diamond16".
        String currName = itemStack.getType().toString().toLowerCase() + itemStack.getAmount();
        // When the base id is already taken, a "-day_month_year_hour_minute_second" suffix from
        // the current local time is appended; otherwise the base id is used as it is.
        if (shopCategory.getItem(currName) != null) {
            LocalDateTime ldt = LocalDateTime.now();
            currName = currName + "-" + ldt.getDayOfMonth() + "_" + ldt.getMonthValue() + "_"
                    + ldt.getYear() + "_" + ldt.getHour() + "_" + ldt.getMinute() + "_" + ldt.getSecond();
        }
        return currName;
    }

    private String str(@Nullable Double value) {
        // Null prices print as "none", the same word parsePrice accepts.
        return value == null ? "none" : String.valueOf(value);
    }

    private void msg(CommandSender sender, String message) {
        // Every editor message carries the same "[Shop Editor]" prefix and goes through
        // ColorUtils.format, so & colour codes render.
        sender.sendMessage(ColorUtils.format("&8[&aShop Editor&8] " + message));
    }

    private void sendHelp(CommandSender sender) {
        msg(sender, "&fFree editor commands:");
        // The help lines are sent without the msg prefix, so only the heading line carries it.
        sender.sendMessage(ColorUtils.format("&7/is editor additem <category> <buy|none> <sell|none> [slot] &8- add held item"));
        sender.sendMessage(ColorUtils.format("&7/is editor removeitem <category> <itemId>"));
        sender.sendMessage(ColorUtils.format("&7/is editor setslot <category> <itemId> <slot>"));
        sender.sendMessage(ColorUtils.format("&7/is editor setprice <category> <itemId> <buy|none> <sell|none> [VAULT|EXP|PLAYERPOINTS]"));
        sender.sendMessage(ColorUtils.format("&7/is editor setname <category> <itemId> <name...>"));
        sender.sendMessage(ColorUtils.format("&7/is editor setlore <category> <itemId> <clear | set <line1|line2|...>>"));
        sender.sendMessage(ColorUtils.format("&7/is editor createcategory <id> <buy|none> <sell|none> [displayName...] &8- held item = icon + first item"));
        sender.sendMessage(ColorUtils.format("&7/is editor deletecategory <id>"));
        sender.sendMessage(ColorUtils.format("&7/is editor reload"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, String[] args) {
        // Only players get suggestions, matching the player check in execute.
        if (!(sender instanceof Player)) return Collections.emptyList();
        if (!hasPermission(sender, "EDITOR")) return Collections.emptyList();

        // The first argument is completed by case-insensitive prefix over all nine actions.
        if (args.length == 1) {
            return startsWith(Arrays.asList("additem", "removeitem", "setslot", "setprice",
                    "setname", "setlore", "createcategory", "deletecategory", "reload"), args[0]);
        }

        String action = args[0].toLowerCase();

        // args[1] is a category id for most actions (but not for createcategory / reload).
        if (args.length == 2 && !action.equals("createcategory") && !action.equals("reload")) {
            // "setslot o", for example, lists the category ids that start with "o".
            return startsWith(infiniteShops.getShopInventory().getShopCategories().stream()
                    .map(ShopCategory::getId).collect(Collectors.toList()), args[1]);
        }

        // args[2] is an item id for the per-item actions.
        if (args.length == 3 && isItemAction(action)) {
            // Item names come from the category named in args[1]; an unknown category falls
            // through the later checks and ends in an empty list.
            ShopCategory category = infiniteShops.getShopInventory().getShopCategory(args[1]);
            if (category != null) {
                return startsWith(category.getItems().stream()
                        .map(ShopCategory.ShopItemWrapper::getName).collect(Collectors.toList()), args[2]);
            }
        }

        // args[5] for setprice is the Free-allowed currency.
        if (action.equals("setprice") && args.length == 6) {
            // This uses the same FREE_ECONOMIES list that parseFreeEco accepts, so suggested and
            // accepted currencies stay in step.
            return startsWith(FREE_ECONOMIES.stream().map(Enum::name).collect(Collectors.toList()), args[5]);
        }

        // setlore accepts "clear" or "set"; the lore lines themselves are free text, so
        // we don't suggest anything past "set".
        if (action.equals("setlore") && args.length == 4) {
            return startsWith(Arrays.asList("clear", "set"), args[3]);
        }

        return Collections.emptyList();
    }

    private boolean isItemAction(String action) {
        // additem is left out because its args[2] is a buy price, not an item id.
        return action.equals("removeitem") || action.equals("setslot") || action.equals("setprice")
                || action.equals("setname") || action.equals("setlore");
    }

    private List<String> startsWith(List<String> options, String typed) {
        // The typed text is lowercased once; an empty string matches and returns every option.
        String t = typed.toLowerCase();
        return options.stream()
                .filter(o -> o.toLowerCase().startsWith(t))
                .collect(Collectors.toList());
    }
}
