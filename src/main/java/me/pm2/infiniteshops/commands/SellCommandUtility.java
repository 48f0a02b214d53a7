/*
 * Sells items from a player's inventory in two forms. The "hand" form sells a chosen amount of the
 * held stack. The "all" form sells every sellable stack, or only stacks of one named material. The
 * constructor does all the work: it checks the sender, finds the first matching ITEM entry in the
 * shop categories the player may use, deep-clones it, turns its prices into per-unit values with
 * getPrices and passes it to SellBuyHandler. When an entry's eco type is OR, nothing is sold yet;
 * a clickable chat line offers the first two sell-list options, and each click reruns the same
 * command with a trailing "1" or "2". getPriceMultipliedOrTaxed and hasTax only build the text of
 * that chat line.
 */
package me.pm2.infiniteshops.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.multipliers.Multipliers;
import me.pm2.infiniteshops.shops.enums.GUIActions;
import me.pm2.infiniteshops.shops.enums.ItemType;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.shops.tax.TaxManager;
import me.pm2.infiniteshops.shops.tax.Taxes;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.builder.Parser;
import me.pm2.infiniteshops.utils.shop.SellBuyHandler;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Constructing an instance runs the whole command; apart from the static getPrices, every method
 * is a private helper of the constructor.
 */
public class SellCommandUtility {

    /**
     * Source of settings, permissions and shop categories; hasTax reads the plugin through
     * InfiniteShops.getInstance() instead of this field.
     */
    private final InfiniteShops infiniteShops;

    /**
     * args[0] picks the form: "hand <amount> [1|2]" or "all [material] [1|2]"; any other first
     * word falls to the default case and does nothing, without a message.
     */
    public SellCommandUtility(InfiniteShops infiniteShops, CommandSender sender, String[] args) {
        this.infiniteShops = infiniteShops;

        // Every path below needs an inventory, so any sender that is not a player is turned away
        // before the permission check.
        if (!(sender instanceof Player)) {Message.sendMessage(sender, Message.COMMAND_FOR_PLAYERS);
            return;
        }
        if (!infiniteShops.getPermissions().checkPermission(sender, "SELL")) {
            Message.sendMessage(sender, Message.NO_PERMISSION);
            return;
        }
        Player player = (Player) sender;

        // The help text depends on whether the sell command is its own command ("COMMAND") or a
        // subcommand, so that the usage shown matches how it is typed.
        if (args.length == 0) {
            Message.sendMessage(player, infiniteShops.getSettings().getSellCommandType().equalsIgnoreCase("COMMAND") ? Message.SELL_HAND_HELP_COMMAND : Message.SELL_HAND_HELP_SUBCOMMAND);
            return;
        }

        ShopCategory.ShopItemWrapper itemWrapper;

        switch (args[0].toLowerCase()) {
            case "hand":
                // The hand form needs an amount; without one only the help is shown.
                if (args.length < 2) {
                    Message.sendMessage(player, infiniteShops.getSettings().getSellCommandType().equalsIgnoreCase("COMMAND") ? Message.SELL_HAND_HELP_COMMAND : Message.SELL_HAND_HELP_SUBCOMMAND);
                    return;
                }

                // Takes the main-hand stack if it holds anything, otherwise the off-hand stack;
                // null means both hands are empty.
                ItemStack itemStack = getItemStack(player);

                if (itemStack == null) {
                    Message.sendMessage(player, Message.NO_ITEMS_TO_SELL);
                    return;
                }

                // A non-number and an out-of-range number get the same message, which carries the
                // held stack size as the maximum.
                int amount;
                try {
                    amount = Integer.parseInt(args[1]);
                } catch (NumberFormatException e) {
                    Message.sendMessage(player, Message.NOT_VALID_AMOUNT, "%maxAmount%;" + itemStack.getAmount());
                    return;
                }

                // The accepted range is 0 up to the held count inclusive; holding 16 items, "hand
                // 20" is refused with %maxAmount% 16.
                if (amount > itemStack.getAmount() || amount < 0) {
                    Message.sendMessage(player, Message.NOT_VALID_AMOUNT, "%maxAmount%;" + itemStack.getAmount());
                    return;
                }

                // Categories are searched in order, and the first ITEM entry similar to the held
                // stack wins. isSimilar ignores stack size, so a shop entry of 16 matches a held
                // stack of 3. Category permission is only checked when per-category sell
                // permissions are on.
                itemWrapper = null;
                for (ShopCategory category : infiniteShops.getShopInventory().getShopCategories()) {
                    if (itemWrapper == null && (!infiniteShops.getSettings().isPerCategorySellPermissions() || category.hasPermission(player)))
                        for (ShopCategory.ShopItemWrapper wrapper : category.getItems().stream().filter(s -> s.getItemType() == ItemType.ITEM).collect(Collectors.toList())) {
                            if (itemWrapper == null && wrapper.getItem() != null && wrapper.getItem().isSimilar(itemStack)) itemWrapper = wrapper;
                        }
                }

                if (itemWrapper == null) {
                    Message.sendMessage(player, Message.NO_VALID_ITEM_TO_SELL);
                    return;
                }

                // An entry can be sold when it has a sell price or a sell list. OR and AND entries
                // without a sell list are refused, and the else-if refuses any other entry that
                // has neither.
                if (itemWrapper.getPrices() == null || itemWrapper.getPrices().getSellPrice() == null) {
                    if (itemWrapper.getPrices() != null && itemWrapper.getPrices().getEcoType() != null && (itemWrapper.getPrices().getEcoType() == EcoType.OR || itemWrapper.getPrices().getEcoType() == EcoType.AND) && itemWrapper.getPrices().getSellList() == null) {
                        Message.sendMessage(player, Message.NO_SELL_PRICE);
                        return;
                    } else if (itemWrapper.getPrices() == null || itemWrapper.getPrices().getSellPrice() == null && itemWrapper.getPrices().getSellList() == null) {
                        Message.sendMessage(player, Message.NO_SELL_PRICE);
                        return;
                    }
                }

                // The later setAmount and setPrices calls act on this clone, so the shop entry
                // that every player shares stays as configured.
                itemWrapper = itemWrapper.deepClone();
                if (itemWrapper.getItem() == null) {
                    Message.sendMessage(player, Message.NO_ITEM_TO_SELL);
                    return;
                }

                // Turns the prices into per-unit values: an entry of 16 items selling for 32
                // becomes 2 per item. Each sell-list entry is divided by 16 as well.
                ShopCategory.Prices prices = getPrices(itemWrapper.getPrices(), itemWrapper.getItem().getAmount());

                // The third argument only matters for OR entries: "1" picks sell-list index 0 and
                // "2" picks index 1. For any other eco type the else branch sells directly and
                // ignores the third argument.
                if (args.length == 3 && prices.getEcoType() == EcoType.OR) {
                    if (args[2].equalsIgnoreCase("1")) itemWrapper.setPrices(prices.getSellList().get(0));
                    else if (args[2].equalsIgnoreCase("2")) itemWrapper.setPrices(prices.getSellList().get(1));
                    else {
                        Message.sendMessage(player, infiniteShops.getSettings().getSellCommandType().equalsIgnoreCase("COMMAND") ? Message.SELL_HAND_HELP_COMMAND : Message.SELL_HAND_HELP_SUBCOMMAND);
                        return;
                    }

                    // The count is set after the per-unit prices are in place, so SellBuyHandler
                    // gets the unit price together with the number to sell.
                    itemWrapper.getItem().setAmount(amount);

                    new SellBuyHandler(player, itemWrapper, GUIActions.SELL, false, true);
                } else {
                    // An OR entry with no option given is not sold; the player receives a choice
                    // line instead. The sell list must have at least two entries, and only the
                    // first two are offered.
                    if (prices.getEcoType() == EcoType.OR) {
                        List<ShopCategory.Prices> price = prices.getSellList();
                        assert price != null;

                        String choose = Message.CHOOSE_ECO_TYPE.getMsg();
                        String clickToChoose = Message.CLICK_TO_CHOOSE.getMsg();
                        String tax = Message.TAX_APPLIED.getMsg();
                        String message = Message.OR_ECO_TYPE_FOUND.getMsg();
                        BaseComponent messageComponent = new TextComponent(ColorUtils.format(message));
                        BaseComponent space = new TextComponent(" ");

                        // Each result holds a Boolean flag at index 0 and the tax value or null at
                        // index 1; index 0 is cast to boolean where the text is built.
                        Object[] hasTax1 = hasTax(player, price.get(0).getEcoType(), itemWrapper.getLevel());
                        Object[] hasTax2 = hasTax(player, price.get(1).getEcoType(), itemWrapper.getLevel());

                        BaseComponent chooseComponent1;
                        String choose1;
                        // For item payments the label is the material name in lower case with
                        // underscores turned to spaces and a leading space, so GOLD_INGOT becomes
                        // " gold ingot" for %ecoType%. Other eco types go through
                        // Parser.parseEcoType.
                        if (price.get(0).getEcoType() == EcoType.ITEM) {
                            String m = " " + price.get(0).getMaterial().toString().replaceAll("_", " ").toLowerCase();
                            // The choose text is the visible button and the clickToChoose text is
                            // its hover. Price text uses the shop stack size as the default
                            // amount, the requested amount as the current one, and the SELL
                            // action.
                            chooseComponent1 = new TextComponent(ColorUtils.format(
                                    choose.replace("%price%", getPriceMultipliedOrTaxed(price.get(0), player, itemWrapper.getItem().getAmount(), amount, itemWrapper.getLevel(), true))
                                            .replace("%ecoType%", m) + (((boolean) hasTax1[0]) ? tax.replace("%tax%", "" + hasTax1[1]) : "")));
                            choose1 = clickToChoose.replace("%price%", getPriceMultipliedOrTaxed(price.get(0), player, itemWrapper.getItem().getAmount(), amount, itemWrapper.getLevel(), true))
                                    .replace("%ecoType%", m) + (((boolean) hasTax1[0]) ? tax.replace("%tax%", "" + hasTax1[1]) : "");
                        } else {
                            chooseComponent1 = new TextComponent(ColorUtils.format(
                                    Parser.parseEcoType(price.get(0).getEcoType(),choose.replace("%price%", getPriceMultipliedOrTaxed(price.get(0), player, itemWrapper.getItem().getAmount(), amount, itemWrapper.getLevel(), true)))
                                            + (((boolean) hasTax1[0]) ? tax.replace("%tax%", "" + hasTax1[1]) : "")));
                            choose1 = Parser.parseEcoType(price.get(0).getEcoType(),clickToChoose.replace("%price%", getPriceMultipliedOrTaxed(price.get(0), player, itemWrapper.getItem().getAmount(), amount, itemWrapper.getLevel(), true)))
                                    + (((boolean) hasTax1[0]) ? tax.replace("%tax%", "" + hasTax1[1]) : "");
                        }

                        BaseComponent chooseComponent2;
                        String choose2;
                        if (price.get(1).getEcoType() == EcoType.ITEM) {
                            String m = " " + price.get(1).getMaterial().toString().replaceAll("_", " ").toLowerCase();
                            chooseComponent2 = new TextComponent(ColorUtils.format(
                                    choose.replace("%price%", getPriceMultipliedOrTaxed(price.get(1), player, itemWrapper.getItem().getAmount(), amount, itemWrapper.getLevel(), true))
                                            .replace("%ecoType%", m) + (((boolean) hasTax2[0]) ? tax.replace("%tax%", "" + hasTax2[1]) : "")));
                            choose2 = clickToChoose.replace("%price%", getPriceMultipliedOrTaxed(price.get(1), player, itemWrapper.getItem().getAmount(), amount, itemWrapper.getLevel(), true))
                                    .replace("%ecoType%", m) + (((boolean) hasTax2[0]) ? tax.replace("%tax%", "" + hasTax2[1]) : "");
                        } else {
                            chooseComponent2 = new TextComponent(ColorUtils.format(
                                    Parser.parseEcoType(price.get(1).getEcoType(),choose.replace("%price%", getPriceMultipliedOrTaxed(price.get(1), player, itemWrapper.getItem().getAmount(), amount, itemWrapper.getLevel(), true)))
                                            + (((boolean) hasTax2[0]) ? tax.replace("%tax%", "" + hasTax2[1]) : "")));
                            choose2 = Parser.parseEcoType(price.get(1).getEcoType(),clickToChoose.replace("%price%", getPriceMultipliedOrTaxed(price.get(1), player, itemWrapper.getItem().getAmount(), amount, itemWrapper.getLevel(), true)))
                                    + (((boolean) hasTax2[0]) ? tax.replace("%tax%", "" + hasTax2[1]) : "");
                        }

                        // HoverEvent takes a component array, so the formatted hover text is
                        // wrapped by base.
                        chooseComponent1.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, base(ColorUtils.format(choose1))));
                        chooseComponent2.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, base(ColorUtils.format(choose2))));
                        // The click rebuilds the command with the amount and choice: with a
                        // subcommand named "sell" and amount 5, it runs "/infiniteshops sell hand
                        // 5 1". That goes back into this constructor and takes the args.length ==
                        // 3 branch.
                        chooseComponent1.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/" + (infiniteShops.getSettings().getSellCommandType().equalsIgnoreCase("COMMAND") ? infiniteShops.getSettings().getSellCommand() : "infiniteshops " + infiniteShops.getSettings().getSellCommand()) + " hand " + amount + " 1"));
                        chooseComponent2.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/" + (infiniteShops.getSettings().getSellCommandType().equalsIgnoreCase("COMMAND") ? infiniteShops.getSettings().getSellCommand() : "infiniteshops " + infiniteShops.getSettings().getSellCommand()) + " hand " + amount + " 2"));

                        // Sent as one chat line: intro, space, option 1, space, option 2.
                        player.spigot().sendMessage(new BaseComponent[]{messageComponent, space, chooseComponent1, space, chooseComponent2});
                    } else {
                        // The clone's prices are divided by the shop stack size again (the same
                        // values as prices above), and then the requested count is set before
                        // selling.
                        itemWrapper.setPrices(getPrices(itemWrapper.getPrices(), itemWrapper.getItem().getAmount()));
                        itemWrapper.getItem().setAmount(amount);
                        new SellBuyHandler(player, itemWrapper, GUIActions.SELL, false, true);
                    }
                }
                break;

            case "all":
                // Holds deep clones of the matched shop entries, with at most one per entry name.
                List<ShopCategory.ShopItemWrapper> items = new ArrayList<>();
                String materialArg = args.length > 1 ? args[1] : "";
                String optionArg = args.length > 2 ? args[2] : "";

                // With no material, or a word that is neither a vanilla material nor a custom
                // item, the whole inventory is sold; "all foo" acts like a plain "all".
                if (materialArg.isEmpty() || !validMaterial(materialArg)) {
                    for (ItemStack i : player.getInventory().getContents()) {
                        itemWrapper = null;
                        // For each slot, the itemWrapper == null guard stops the search at the
                        // first category with a sellable entry similar to that slot.
                        for (ShopCategory category : infiniteShops.getShopInventory().getShopCategories()) {
                            if (itemWrapper == null && (!infiniteShops.getSettings().isPerCategorySellPermissions() || category.hasPermission(player)))
                                for (ShopCategory.ShopItemWrapper s : category.getItems().stream().filter(s -> s.getItemType() == ItemType.ITEM && s.getItem() != null && s.getItem().isSimilar(i)).collect(Collectors.toList())) {
                                    if (itemWrapper == null && s.getPrices() != null && (s.getPrices().getSellList() != null || s.getPrices().getSellPrice() != null) && s.getItem() != null && s.getItem().isSimilar(i))
                                        itemWrapper = s;
                                }
                        }
                        // Several stacks of the same item resolve to one entry. The name check
                        // keeps it once, and getAmount later totals all of those stacks.
                        if (itemWrapper != null && !containsItem(items, itemWrapper.getName())) items.add(itemWrapper.deepClone());
                    }

                    if (items.isEmpty()) {
                        Message.sendMessage(player, Message.NO_ITEMS_TO_SELL_ALL);
                        return;
                    }

                    // Each entry is sold with the player's total count of it. A null option means
                    // any OR entry gets its own choice line.
                    for (ShopCategory.ShopItemWrapper wrapper : items) handleSell(wrapper, player, getAmount(player, wrapper.getItem()), null);
                } else if (validMaterial(materialArg) && (optionArg.isEmpty() || !optionArg.equalsIgnoreCase("1") && !optionArg.equalsIgnoreCase("2"))) {
                    // A bare one-item vanilla stack, or the configured custom item; validMaterial
                    // above ensures this is not null.
                    ItemStack chooseItemStack = getItemStack(materialArg);
                    for (ItemStack i : player.getInventory().getContents()) {
                        // Only slots similar to the chosen item count. The lookup below uses
                        // chooseItemStack, not the slot, so every matching slot resolves to the
                        // same entry, and items ends with at most one element.
                        if (i != null && !i.getType().equals(Material.AIR) && i.isSimilar(chooseItemStack)) {
                            itemWrapper = null;
                            // There is no outer guard here: every permitted category is scanned,
                            // and the inner itemWrapper == null check keeps the first sellable
                            // match.
                            for (ShopCategory category : infiniteShops.getShopInventory().getShopCategories()) {
                                if (!infiniteShops.getSettings().isPerCategorySellPermissions() || category.hasPermission(player))
                                    for (ShopCategory.ShopItemWrapper s : category.getItems().stream().filter(s -> s.getItemType() == ItemType.ITEM && s.getItem() != null && s.getItem().isSimilar(chooseItemStack)).collect(Collectors.toList())) {
                                        if (itemWrapper == null && s.getPrices() != null && (s.getPrices().getSellList() != null || s.getPrices().getSellPrice() != null) && s.getItem() != null)
                                            itemWrapper = s;
                                    }
                            }
                            if (itemWrapper != null && !containsItem(items, itemWrapper.getName())) items.add(itemWrapper.deepClone());
                        }
                    }

                    if (items.isEmpty()) {
                        Message.sendMessage(player, Message.NO_ITEMS_TO_SELL_ALL_SPECIFIED, "%material%;" + materialArg);
                        return;
                    }

                    for (ShopCategory.ShopItemWrapper wrapper : items) handleSell(wrapper, player, getAmount(player, wrapper.getItem()), null);
                } else if (validMaterial(materialArg) && (optionArg.equalsIgnoreCase("1") || optionArg.equalsIgnoreCase("2"))) {
                    ItemStack chooseItemStack = getItemStack(materialArg);
                    for (ItemStack i : player.getInventory().getContents()) {
                        if (i != null && !i.getType().equals(Material.AIR) && i.isSimilar(chooseItemStack)) {
                            itemWrapper = null;
                            for (ShopCategory category : infiniteShops.getShopInventory().getShopCategories()) {
                                if (!infiniteShops.getSettings().isPerCategorySellPermissions() || category.hasPermission(player))
                                    for (ShopCategory.ShopItemWrapper s : category.getItems().stream().filter(s -> s.getItemType() == ItemType.ITEM && s.getItem() != null && s.getItem().isSimilar(chooseItemStack)).collect(Collectors.toList())) {
                                        if (itemWrapper == null && s.getPrices() != null && (s.getPrices().getSellList() != null || s.getPrices().getSellPrice() != null) && s.getItem() != null)
                                            itemWrapper = s;
                                    }
                            }
                            if (itemWrapper != null && !containsItem(items, itemWrapper.getName())) items.add(itemWrapper.deepClone());
                        }
                    }

                    if (items.isEmpty()) {
                        Message.sendMessage(player, Message.NO_ITEMS_TO_SELL_ALL_SPECIFIED, "%material%;" + materialArg);
                        return;
                    }

                    for (ShopCategory.ShopItemWrapper wrapper : items) handleSell(wrapper, player, getAmount(player, wrapper.getItem()), optionArg);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the price text shown in a choice button, after multipliers and, when one applies,
     * tax. An ItemStack price shows only its count, so a stack of 4 is shown as "4".
     */
    private String getPriceMultipliedOrTaxed(ShopCategory.Prices prices, Player player, int defaultAmount, int currentAmount, boolean isLevel, boolean isSell) {
        double[] multiplier = Multipliers.getMultiplierSafe(infiniteShops, player);
        // isSell picks SELL for the hand form and SELL_ALL for the all form, so each form's price
        // matches the action it will run.
        Object price = SellBuyHandler.getPrice(prices.getEcoType(), prices, multiplier, defaultAmount, currentAmount, false, isSell ? GUIActions.SELL : GUIActions.SELL_ALL);
        // getTax returns the Taxes object or null at index 0 and the taxed price at index 1; the
        // taxed price is used only when a tax exists.
        Object[] taxes = SellBuyHandler.getTax(player, prices.getEcoType(), price, isLevel);

        @Nullable Taxes tax = (Taxes) taxes[0];
        if (tax != null) price = taxes[1];

        if (price instanceof ItemStack) return "" + ((ItemStack) price).getAmount();
        else return String.valueOf(price);
    }

    /**
     * Only VAULT and EXP prices can carry tax here; any other eco type returns {false, null} at
     * once. The result is {Boolean, tax value or null}.
     */
    private Object[] hasTax(Player player, EcoType ecoType, boolean isLevel) {
        @Nullable Taxes tax = null;
        if (ecoType != EcoType.VAULT && ecoType != EcoType.EXP) return new Object[]{false, null};

        if (InfiniteShops.getInstance().getFeatureManager().containFeature("taxes")) {
            // The "levels" or "points" key follows isLevel; Boolean.TRUE.equals on the boxed
            // primitive gives the same result as isLevel itself. A tax is looked up only when the
            // "taxes" feature is on.
            @Nullable Taxes resolved = TaxManager.getTaxSafe(InfiniteShops.getInstance(), player, ecoType, Boolean.TRUE.equals(isLevel) ? "levels" : "points");
            if (resolved != null) {
                tax = (Taxes) resolved.clone();
            }
        }
        return new Object[]{tax != null, tax != null ?  tax.getTax() : null};
    }

    /**
     * Totals every inventory stack similar to the given item, so stacks of 64 and 10 give 74. The
     * clone set to one item leaves the caller's stack, which is the entry clone, unchanged.
     */
    private int getAmount(Player player, ItemStack itemStack) {
        int amount = 0;
        itemStack = itemStack.clone();
        itemStack.setAmount(1);

        for (ItemStack i : player.getInventory().getContents()) {
            // Empty slots come back as null or AIR and are skipped before isSimilar is called.
            if (i == null || i.getType() == Material.AIR) continue;
            if (i.isSimilar(itemStack)) amount += i.getAmount();
        }
        return amount;
    }

    /**
     * Sells one all-form entry in the same steps as the hand form, using the player's total count.
     * The constructor passes pickOption as null, "1" or "2".
     */
    private void handleSell(ShopCategory.ShopItemWrapper itemWrapper, Player player, int amount, @Nullable String pickOption) {
        // Same sellability rule as the hand form: a sell price or a sell list is required, and OR
        // or AND entries need a sell list.
        if (itemWrapper.getPrices() == null || itemWrapper.getPrices().getSellPrice() == null) {
            if (itemWrapper.getPrices() != null && itemWrapper.getPrices().getEcoType() != null && (itemWrapper.getPrices().getEcoType() == EcoType.OR || itemWrapper.getPrices().getEcoType() == EcoType.AND) && itemWrapper.getPrices().getSellList() == null) {
                Message.sendMessage(player, Message.NO_SELL_PRICE);
                return;
            } else if (itemWrapper.getPrices() == null || itemWrapper.getPrices().getSellPrice() == null && itemWrapper.getPrices().getSellList() == null) {
                Message.sendMessage(player, Message.NO_SELL_PRICE);
                return;
            }
        }

        // The list already holds clones; this second clone keeps the list element unchanged while
        // prices and count are set below.
        itemWrapper = itemWrapper.deepClone();
        assert itemWrapper.getItem() != null;
        ShopCategory.Prices prices = getPrices(itemWrapper.getPrices(), itemWrapper.getItem().getAmount());

        // With an option and an OR entry, the chosen sell-list entry is sold under SELL_ALL. The
        // last flag is false here, while the hand form passes true.
        if (pickOption != null && prices.getEcoType() == EcoType.OR) {
            if (pickOption.equalsIgnoreCase("1")) itemWrapper.setPrices(prices.getSellList().get(0));
            else if (pickOption.equalsIgnoreCase("2")) itemWrapper.setPrices(prices.getSellList().get(1));
            else {
                Message.sendMessage(player, infiniteShops.getSettings().getSellCommandType().equalsIgnoreCase("COMMAND") ? Message.SELL_ALL_HELP_COMMAND : Message.SELL_ALL_HELP_SUBCOMMAND);
                return;
            }

            new SellBuyHandler(player, itemWrapper, GUIActions.SELL_ALL, false, false);
        } else {
            // An OR entry reached with no option gets a choice line that names the item. Each such
            // entry in an "all" run sends its own line.
            if (prices.getEcoType() == EcoType.OR) {
                List<ShopCategory.Prices> price = prices.getSellList();
                assert price != null;

                String choose = Message.CHOOSE_ECO_TYPE.getMsg();
                String clickToChoose = Message.CLICK_TO_CHOOSE.getMsg();
                String tax = Message.TAX_APPLIED.getMsg();
                // A custom item uses its configured id; anything else uses its Material name, such
                // as DIAMOND. This id becomes the material word of the click command, and
                // validMaterial accepts both forms.
                String itemId = infiniteShops.getSettings().isCustomItem(itemWrapper.getItem()) ? infiniteShops.getSettings().getItemId(itemWrapper.getItem()) : itemWrapper.getItem().getType().toString();
                String message = Message.OR_ECO_TYPE_FOUND_SELL_ALL.getMsg().replace("%item%", itemId);
                BaseComponent messageComponent = new TextComponent(ColorUtils.format(message));
                BaseComponent space = new TextComponent(" ");

                Object[] hasTax1 = hasTax(player, price.get(0).getEcoType(), itemWrapper.getLevel());
                Object[] hasTax2 = hasTax(player, price.get(1).getEcoType(), itemWrapper.getLevel());

                BaseComponent chooseComponent1;
                String choose1;
                if (price.get(0).getEcoType() == EcoType.ITEM) {
                    String m = " " + price.get(0).getMaterial().toString().replaceAll("_", " ").toLowerCase();
                    // The current amount is counted again from the inventory for each price
                    // string, and isSell is false, so prices use the SELL_ALL action.
                    chooseComponent1 = new TextComponent(ColorUtils.format(
                            choose.replace("%price%", getPriceMultipliedOrTaxed(price.get(0), player, itemWrapper.getItem().getAmount(), getAmount(player, itemWrapper.getItem()), itemWrapper.getLevel(), false))
                                    .replace("%ecoType%", m) + (((boolean) hasTax1[0]) ? tax.replace("%tax%", "" + hasTax1[1]) : "")));
                    choose1 = clickToChoose.replace("%price%", getPriceMultipliedOrTaxed(price.get(0), player, itemWrapper.getItem().getAmount(), getAmount(player, itemWrapper.getItem()), itemWrapper.getLevel(), false))
                            .replace("%ecoType%", m) + (((boolean) hasTax1[0]) ? tax.replace("%tax%", "" + hasTax1[1]) : "");
                } else {
                    chooseComponent1 = new TextComponent(ColorUtils.format(
                            Parser.parseEcoType(price.get(0).getEcoType(),choose.replace("%price%", getPriceMultipliedOrTaxed(price.get(0), player, itemWrapper.getItem().getAmount(), getAmount(player, itemWrapper.getItem()), itemWrapper.getLevel(), false))) + (((boolean) hasTax1[0]) ? tax.replace("%tax%", "" + hasTax1[1]) : "")));
                    choose1 = Parser.parseEcoType(price.get(0).getEcoType(),clickToChoose.replace("%price%", getPriceMultipliedOrTaxed(price.get(0), player, itemWrapper.getItem().getAmount(), getAmount(player, itemWrapper.getItem()), itemWrapper.getLevel(), false))) + (((boolean) hasTax1[0]) ? tax.replace("%tax%", "" + hasTax1[1]) : "");
                }

                BaseComponent chooseComponent2;
                String choose2;
                if (price.get(1).getEcoType() == EcoType.ITEM) {
                    String m = " " + price.get(1).getMaterial().toString().replaceAll("_", " ").toLowerCase();
                    chooseComponent2 = new TextComponent(ColorUtils.format(
                            choose.replace("%price%", getPriceMultipliedOrTaxed(price.get(1), player, itemWrapper.getItem().getAmount(), getAmount(player, itemWrapper.getItem()), itemWrapper.getLevel(), false))
                                    .replace("%ecoType%", m) + (((boolean) hasTax2[0]) ? tax.replace("%tax%", "" + hasTax2[1]) : "")));
                    choose2 = clickToChoose.replace("%price%", getPriceMultipliedOrTaxed(price.get(1), player, itemWrapper.getItem().getAmount(), getAmount(player, itemWrapper.getItem()), itemWrapper.getLevel(), false))
                            .replace("%ecoType%", m) + (((boolean) hasTax2[0]) ? tax.replace("%tax%", "" + hasTax2[1]) : "");
                } else {
                    chooseComponent2 = new TextComponent(ColorUtils.format(
                            Parser.parseEcoType(price.get(1).getEcoType(),choose.replace("%price%", getPriceMultipliedOrTaxed(price.get(1), player, itemWrapper.getItem().getAmount(), getAmount(player, itemWrapper.getItem()), itemWrapper.getLevel(), false)))
                                    + (((boolean) hasTax2[0]) ? tax.replace("%tax%", "" + hasTax2[1]) : "")));
                    choose2 = Parser.parseEcoType(price.get(1).getEcoType(),clickToChoose.replace("%price%", getPriceMultipliedOrTaxed(price.get(1), player, itemWrapper.getItem().getAmount(), getAmount(player, itemWrapper.getItem()), itemWrapper.getLevel(), false)))
                            + (((boolean) hasTax2[0]) ? tax.replace("%tax%", "" + hasTax2[1]) : "");
                }

                chooseComponent1.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, base(ColorUtils.format(choose1))));
                chooseComponent2.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, base(ColorUtils.format(choose2))));
                // With the command type "COMMAND" and a command named "sell", a click runs "/sell
                // all DIAMOND 1", which reenters the constructor's third all-branch.
                chooseComponent1.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/" + (infiniteShops.getSettings().getSellCommandType().equalsIgnoreCase("COMMAND") ? infiniteShops.getSettings().getSellCommand() : "infiniteshops " + infiniteShops.getSettings().getSellCommand()) + " all " + itemId + " 1"));
                chooseComponent2.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/" + (infiniteShops.getSettings().getSellCommandType().equalsIgnoreCase("COMMAND") ? infiniteShops.getSettings().getSellCommand() : "infiniteshops " + infiniteShops.getSettings().getSellCommand()) + " all " + itemId + " 2"));

                player.spigot().sendMessage(new BaseComponent[]{messageComponent, space, chooseComponent1, space, chooseComponent2});
            } else {
                // A single eco type sells at once: per-unit prices, then the total inventory count
                // as the amount.
                itemWrapper.setPrices(getPrices(itemWrapper.getPrices(), itemWrapper.getItem().getAmount()));
                itemWrapper.getItem().setAmount(amount);
                new SellBuyHandler(player, itemWrapper, GUIActions.SELL_ALL, false, false);
            }
        }
    }

    /**
     * Accepts a vanilla material name in any case, so "diamond" matches DIAMOND. Failing that, it
     * accepts a name that resolves to a configured custom item.
     */
    private boolean validMaterial(String material) {
        try {
            Material.valueOf(material.toUpperCase());
            return true;
        } catch (IllegalArgumentException e) {return infiniteShops.getSettings().getCustomItem(material) != null;}
    }

    /**
     * Gives a one-item stack for a vanilla material, otherwise the custom item for that name, or
     * null when neither exists.
     */
    private ItemStack getItemStack(String material) {
        try {
            Material m = Material.valueOf(material.toUpperCase());
            return new ItemStack(m);
        } catch (IllegalArgumentException e) {return infiniteShops.getSettings().getCustomItem(material);}
    }

    /**
     * The main hand wins whenever it holds something; the off hand is used only when the main hand
     * is empty. Null means neither hand holds an item.
     */
    private ItemStack getItemStack(Player player) {
        if (player.getInventory().getItemInMainHand().getType() == Material.AIR && player.getInventory().getItemInOffHand().getType() != Material.AIR) return player.getInventory().getItemInOffHand();
        else if (player.getInventory().getItemInMainHand().getType() != Material.AIR && player.getInventory().getItemInOffHand().getType() == Material.AIR) return player.getInventory().getItemInMainHand();
        else if (player.getInventory().getItemInMainHand().getType() != Material.AIR && player.getInventory().getItemInOffHand().getType() != Material.AIR) return player.getInventory().getItemInMainHand();
        else return null;
    }

    /**
     * Names are compared without case, so different shop entries that share a name count as the
     * same item.
     */
    private boolean containsItem(List<ShopCategory.ShopItemWrapper> items, String itemId) {
        for (ShopCategory.ShopItemWrapper shopItemWrapper : items) if (shopItemWrapper.getName().equalsIgnoreCase(itemId)) return true;
        return false;
    }

    /**
     * Returns a new Prices with the sell and buy prices divided by amountToDivide, so no shared
     * shop data is changed. Sell-list and buy-list entries are divided the same way, recursively.
     * A null price or list stays null, and the material is copied only when an eco type is set.
     */
    public static ShopCategory.@NotNull Prices getPrices(ShopCategory.Prices wrapper, int amountToDivide) {
        ShopCategory.Prices price = new ShopCategory.Prices();
        // A price of 32 with amountToDivide 16 becomes 2; a null price stays null.
        price.setSellPrice(wrapper.getSellPrice() != null ? wrapper.getSellPrice() / amountToDivide : null);
        price.setBuyPrice(wrapper.getBuyPrice() != null ? wrapper.getBuyPrice() / amountToDivide : null);
        price.setEcoType(wrapper.getEcoType() != null ? wrapper.getEcoType() : null);
        // The material is copied only when an eco type is set; without one the copy has no
        // material either.
        price.setMaterial(wrapper.getEcoType() != null ? wrapper.getMaterial() : null);
        // The sell list is rebuilt as a new ArrayList. The buy list comes from Stream.toList and
        // so cannot be modified.
        if (wrapper.getSellList() != null) {
            List<ShopCategory.Prices> prices = new ArrayList<>();
            for (ShopCategory.Prices p : wrapper.getSellList()) {
                prices.add(getPrices(p, amountToDivide));
            }
            price.setSellList(prices);
        }
        if (wrapper.getBuyList() != null) price.setBuyList(wrapper.getBuyList().stream().map(p -> getPrices(p, amountToDivide)).toList());
        return price;
    }

    /**
     * Wraps plain text as a one-component array, the form the SHOW_TEXT HoverEvent constructor
     * takes.
     */
    private BaseComponent[] base(String text) {return new BaseComponent[]{new TextComponent(text)};}
}
