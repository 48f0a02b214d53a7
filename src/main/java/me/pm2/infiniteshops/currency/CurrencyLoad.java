/*
 * Reads the currency section of the currency file once, at construction, and turns each enabled
 * entry into a currency manager registered with the plugin. For each entry it checks the enabled
 * flag, the type and that the type is unique, then sets the placeholder prefix and creates the
 * manager for that type. It then applies the symbol and prefix from the placeholders section,
 * attaches banknote items, and builds a command whose sub commands are chosen by executor name.
 * Managers are added to the plugin before their command is built, and loading stops once the
 * plugin already holds two managers. A problem with one entry or sub entry is logged and only that
 * entry is skipped; the load is not aborted.
 */
package me.pm2.infiniteshops.currency;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.currency.commands.CurrencyCustomBal;
import me.pm2.infiniteshops.currency.commands.CurrencyCustomCheck;
import me.pm2.infiniteshops.currency.commands.CurrencyCustomGive;
import me.pm2.infiniteshops.currency.commands.CurrencyCustomPay;
import me.pm2.infiniteshops.currency.commands.CurrencyCustomSetBalance;
import me.pm2.infiniteshops.currency.commands.CurrencyCustomWithdraw;
import me.pm2.infiniteshops.currency.commands.CustomExecutors;
import me.pm2.infiniteshops.currency.utils.Currencies;
import me.pm2.infiniteshops.currency.utils.CurrencyItem;
import me.pm2.infiniteshops.placeholders.PlaceholderManager;
import me.pm2.infiniteshops.utils.ChatUtils;
import me.pm2.infiniteshops.utils.builder.Parser;
import me.pm2.infiniteshops.utils.managers.CommandUtils;
import me.pm2.infiniteshops.utils.managers.Eval;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.Nullable;

public class CurrencyLoad
{

    private final InfiniteShops infiniteShops;
    private final YamlConfiguration yml;
    /**
     * Name of the last command registered by the load loop; each currency with a command
     * overwrites it, so getCommand returns only the final one.
     */
    private String command;
    /**
     * Every command name registered, in configuration order; public and mutable.
     */
    public List<String> commands;


    /**
     * Loading runs from the constructor, so the plugin's file handlers and placeholder manager
     * must already be available when this is created, and the currency file must really be a
     * YamlConfiguration for the cast to succeed.
     */
    public CurrencyLoad(InfiniteShops infiniteShops)
    {
        this.infiniteShops = infiniteShops;
        this.yml = (YamlConfiguration) infiniteShops.getFileHandlers().getCurrencyFile().get();
        this.commands = new ArrayList<>();
        loadCurrency();
    }

    private void loadCurrency()
    {
        // A missing currency key, or one holding a plain value instead of a section, leaves
        // nothing loaded and registers no command.
        if(yml.get("currency") == null || !(yml.get("currency") instanceof ConfigurationSection))
            return;

        List<Currencies> currencies = new ArrayList<>();
        PlaceholderManager placeholderManager = infiniteShops.getPlaceholderManager();
        for(String c : Objects.requireNonNull(yml.getConfigurationSection("currency")).getKeys(false)) {
            String currencyPath = "currency." + c + ".";

            // The enabled value is compared as text ignoring case, so only a value reading true
            // lets the entry through; a missing value skips the entry silently, without a log
            // line.
            if(yml.get(currencyPath + "enabled") == null
                    || !Objects.requireNonNull(yml.getString(currencyPath + "enabled")).equalsIgnoreCase("true"))
                continue;

            // The limit counts managers the plugin already holds, not entries read here; once two
            // are present the loop ends, so every later entry is ignored after a single log line.
            if(infiniteShops.getCurrenciesManagers().size() >= 2) {
                ChatUtils.logFailLoad("currencies.yml", "currency." + c
                        , "You can't enable more than 2 custom currencies!");
                break;
            }

            if(yml.get(currencyPath + "type") == null) {
                ChatUtils.logFailLoad("currencies.yml", currencyPath + "type"
                        , "Please add a valid currency type to support!");
                continue;
            }

            String currency = yml.getString(currencyPath + "type");
            Currencies curr;
            try {
                // Enum lookup is exact and case sensitive, so CUSTOM is accepted but custom is
                // logged and skipped.
                curr = Currencies.valueOf(currency);
            } catch (IllegalArgumentException e) {
                ChatUtils.logFailLoad("currencies.yml", currencyPath + "type"
                        , "Invalid currency found, please set one of these values: " + Arrays.toString(Currencies.values()));
                continue;
            }

            if(currencies.contains(curr)) {
                ChatUtils.logFailLoad("currencies.yml", currencyPath + "type"
                        , "Each currency type can be used just once!");
                continue;
            }

            // The type is recorded before its manager is created, so a PLAYERPOINTS or
            // TOKENENCHANT entry skipped below for a missing plugin still makes any later entry of
            // that type a duplicate.
            currencies.add(curr);

            // The placeholder prefix is handed to the placeholder manager before the plugin check
            // below, so it is set even for a type that is then skipped; a missing prefix becomes
            // an empty string.
            switch (curr) {
                case CUSTOM:
                    placeholderManager.setCustomCurrencyPlaceholder(yml.get(currencyPath + "placeholder_prefix") != null
                            ? yml.getString(currencyPath + "placeholder_prefix")
                            : "");
                    break;
                case PLAYERPOINTS:
                    placeholderManager.setPlayerPointsPlaceholder(yml.get(currencyPath + "placeholder_prefix") != null
                            ? yml.getString(currencyPath + "placeholder_prefix")
                            : "");
                    break;
                case TOKENENCHANT:
                    placeholderManager.setTokensEnchantPlaceholder(yml.get(currencyPath + "placeholder_prefix") != null
                            ? yml.getString(currencyPath + "placeholder_prefix")
                            : "");
                    break;
            }

            CurrencyManager currencyManager = null;

            // The manager stays null when the backing plugin is not installed, and the check after
            // the switch skips the rest of the entry.
            switch (curr) {
                case CUSTOM:
                    currencyManager = new CurrencyCustomManager();
                    break;
                case PLAYERPOINTS:
                    if(Bukkit.getPluginManager().getPlugin("PlayerPoints") == null) {
                        Bukkit.getLogger().warning("[InfiniteShops] PlayerPoints currency is enabled in currencies.yml but PlayerPoints"
                                + " is not installed; skipping this currency.");
                        break;
                    }
                    currencyManager = new CurrencyPlayerPointsManager();
                    break;
                case TOKENENCHANT:
                    if(Bukkit.getPluginManager().getPlugin("TokenEnchant") == null) {
                        Bukkit.getLogger().warning("[InfiniteShops] TokenEnchant currency is enabled in currencies.yml but TokenEnchant"
                                + " is not installed; skipping this currency.");
                        break;
                    }
                    currencyManager = new CurrencyTokensEnchantManager();
                    break;
            }

            if(currencyManager == null)
                continue;

            // Symbol and prefix come from the top-level placeholders section keyed by the type
            // name, not from this entry's own section.
            loadCurrencyPlaceholder(currencyManager, curr);

            // Banknotes are optional; each needs a value that parses as a whole number above zero,
            // so value 100 passes while 0, -5 or 2.5 is logged and skipped.
            if(yml.get(currencyPath + "banknotes") != null
                    && yml.get(currencyPath + "banknotes") instanceof ConfigurationSection) {
                for(String banknote : Objects.requireNonNull(yml.getConfigurationSection(currencyPath + "banknotes")).getKeys(false)) {
                    if(yml.get(currencyPath + "banknotes." + banknote + ".value") == null) {
                        ChatUtils.logFailLoad("currencies.yml", currencyPath + "banknotes." + banknote + ".value"
                                , "Please add a valid value for this banknote!");
                        continue;
                    }

                    int value;
                    try {
                        value = Integer.parseInt(Objects.requireNonNull(yml.getString(currencyPath + "banknotes." + banknote + ".value")));
                    } catch (NumberFormatException e) {
                        ChatUtils.logFailLoad("currencies.yml", currencyPath + "banknotes." + banknote + ".value"
                                , "Please add a valid value greater than 0!");
                        continue;
                    }

                    if(value <= 0) {
                        ChatUtils.logFailLoad("currencies.yml", currencyPath + "banknotes." + banknote + ".value"
                                , "Please add a valid value greater than 0!");
                        continue;
                    }

                    // The item is built by Parser from the banknote's own section, carries the
                    // parsed value, and is tagged with the manager's name.
                    currencyManager.addCurrencyItem(new CurrencyItem(Parser.serializeItem(yml, "currencies",currencyPath + "banknotes." + banknote), value
                            , currencyManager.getName()));
                }
            }

            // Only CUSTOM requires a command; other types without one still load but register no
            // command.
            if(yml.get(currencyPath + "command.name") == null
                    && curr == Currencies.CUSTOM) {
                ChatUtils.logFailLoad("currencies.yml", currencyPath + "command", "CUSTOM currency require a command!");
                continue;
            }

            // The manager is added before the command name is checked, so a non-CUSTOM currency
            // without command.name still counts toward the two-manager limit.
            infiniteShops.addCurrencyManager(currencyManager);
            if(yml.get(currencyPath + "command.name") == null)
                continue;
            // Only the name is required; description and usage default to empty strings and
            // aliases to an empty list.
            command = yml.getString(currencyPath + "command.name");
            String description = yml.get(currencyPath + "command.description") != null
                    ? yml.getString(currencyPath + "command.description")
                    : "";
            String usage = yml.get(currencyPath + "command.usage") != null
                    ? yml.getString(currencyPath + "command.usage")
                    : "";
            List<String> aliases = yml.get(currencyPath + "command.aliases") != null
                    ? yml.getStringList(currencyPath + "command.aliases")
                    : new ArrayList<>();

            commands.add(command);

            // Sub commands are added to this manager's map below; customExecutors holds the
            // executors already used by this currency so that repeats can be rejected.
            CurrencyCommandManager currencyCommandManager = new CurrencyCommandManager(command, InfiniteShops.getInstance());
            List<CustomExecutors> customExecutors = new ArrayList<>();

            // command_help is applied only when it is a list; any other value is ignored without a
            // log line.
            if(yml.get(currencyPath + "command_help") != null
                    && yml.get(currencyPath + "command_help") instanceof List) {
                currencyCommandManager.addHelp(yml.getStringList(currencyPath + "command_help"));
            }

            if(yml.get(currencyPath + "subcommands") != null
                    && yml.get(currencyPath + "subcommands") instanceof ConfigurationSection) {
                String path = currencyPath + "subcommands";
                // Each sub command's config key serves both as its name and as its key in the sub
                // command map.
                for(String key : Objects.requireNonNull(yml.getConfigurationSection(path)).getKeys(false)) {
                    String p = path + "." + key + ".";

                    if(yml.get(p + "executor") == null) {
                        ChatUtils.logFailLoad("currencies.yml", p + "executor"
                                , "Please add a valid executor for each sub command, do not use the same executor twice!");
                        continue;
                    }

                    CustomExecutors customExecutor;
                    try {
                        customExecutor = CustomExecutors.valueOf(yml.getString(p + "executor"));
                    } catch (IllegalArgumentException e) {
                        ChatUtils.logFailLoad("currencies.yml", p + "executor"
                                , "Invalid CustomExecutor found!");
                        continue;
                    }

                    // A repeated executor is rejected only within one currency, since the list is
                    // created anew for each entry.
                    if(customExecutors.contains(customExecutor)) {
                        ChatUtils.logFailLoad("currencies.yml", p + "executor"
                                , "Executor was added twice, please change!");
                        continue;
                    }

                    // Usage is required because getArg reads the positions of <player> and
                    // <amount> from it.
                    if(yml.get(p + "usage") == null) {
                        ChatUtils.logFailLoad("currencies.yml", p + "usage"
                                , "Please add a valid usage, plugin is detecting by usage how to set args!");
                        continue;
                    }

                    // The executor is recorded only after every check passes, so a rejected sub
                    // command does not block a later one that uses the same executor.
                    customExecutors.add(customExecutor);

                    // Permission is null when absent, and aliases fall back to an empty list.
                    @Nullable String permission = yml.get(p + "permission") != null
                            ? yml.getString(p + "permission")
                            : null;
                    List<String> alias = yml.get(p + "aliases") != null
                            ? yml.getStringList(p + "aliases")
                            : Collections.emptyList();
                    int minArgs = (int) Eval.scanNumber(yml.getString(p + "min_args"), "int")[0];
                    String u = yml.getString(p + "usage");
                    assert u != null;

                    // Only the argument positions each sub command needs are set: pay, set balance
                    // and give take player and amount, withdraw takes amount, check takes player,
                    // and bal takes neither.
                    switch (customExecutor) {
                        case CUSTOM_BAL:
                            CurrencyCustomBal customBal = new CurrencyCustomBal(key, minArgs, u, permission, alias.toArray(new String[0]));
                            customBal.setCurrencyManager(currencyManager);
                            currencyCommandManager.subCommands.put(key, customBal);
                            break;
                        case CUSTOM_PAY:
                            CurrencyCustomPay customPay = new CurrencyCustomPay(key, minArgs, u, permission, alias.toArray(new String[0]));
                            customPay.setCurrencyManager(currencyManager);
                            customPay.setPlayerArg(getArg(u, "<player>"));
                            customPay.setAmountArg(getArg(u, "<amount>"));
                            currencyCommandManager.subCommands.put(key, customPay);
                            break;
                        case CUSTOM_SET_BALANCE:
                            CurrencyCustomSetBalance customSetBalance = new CurrencyCustomSetBalance(key, minArgs, u, permission, alias.toArray(new String[0]));
                            customSetBalance.setCurrencyManager(currencyManager);
                            customSetBalance.setPlayerArg(getArg(u, "<player>"));
                            customSetBalance.setAmountArg(getArg(u, "<amount>"));
                            currencyCommandManager.subCommands.put(key, customSetBalance);
                            break;
                        case CUSTOM_WITHDRAW:
                            CurrencyCustomWithdraw customWithdraw = new CurrencyCustomWithdraw(key, minArgs, u, permission, alias.toArray(new String[0]));
                            customWithdraw.setCurrencyManager(currencyManager);
                            customWithdraw.setAmountArg(getArg(u, "<amount>"));
                            currencyCommandManager.subCommands.put(key, customWithdraw);
                            break;
                        case CUSTOM_CHECK:
                            CurrencyCustomCheck customCheck = new CurrencyCustomCheck(key, minArgs, u, permission, alias.toArray(new String[0]));
                            customCheck.setCurrencyManager(currencyManager);
                            customCheck.setPlayerArg(getArg(u, "<player>"));
                            currencyCommandManager.subCommands.put(key, customCheck);
                            break;
                        case CUSTOM_GIVE:
                            CurrencyCustomGive customGive = new CurrencyCustomGive(key, minArgs, u, permission, alias.toArray(new String[0]));
                            customGive.setCurrencyManager(currencyManager);
                            customGive.setPlayerArg(getArg(u, "<player>"));
                            customGive.setAmountArg(getArg(u, "<amount>"));
                            currencyCommandManager.subCommands.put(key, customGive);
                            break;
                    }
                }
            }

            // Registration runs before the lookups that follow, which attach the same
            // CurrencyCommandManager as both executor and tab completer.
            CommandUtils.registerCommand(command, description, usage, aliases, currencyCommandManager);
            infiniteShops.getCommand(command).setExecutor(currencyCommandManager);
            infiniteShops.getCommand(command).setTabCompleter(currencyCommandManager);
        }
    }

    private void loadCurrencyPlaceholder(CurrencyManager manager, Currencies currency)
    {
        // The key uses the enum name, for example placeholders.PLAYERPOINTS, and must be a
        // section; otherwise both values are replaced with random digits.
        if(yml.get("placeholders." + currency) == null
                || !(yml.get("placeholders." + currency) instanceof ConfigurationSection)) {
            ChatUtils.logFailLoad("currencies.yml", "placeholders." + currency
                    , "Please add a valid symbol and prefix for this currency! For now, has been replaced with random numbers!");
            // nextInt(0, 9) excludes 9, so each fallback is a single digit from 0 to 8; prefix and
            // symbol are drawn separately and may differ.
            manager.setPrefix("" + ThreadLocalRandom.current().nextInt(0, 9));
            manager.setSymbol("" + ThreadLocalRandom.current().nextInt(0, 9));
            return;
        }

        // A missing symbol falls back to a random digit; a present prefix is still applied.
        if(yml.get("placeholders." + currency + ".symbol") == null) {
            manager.setSymbol("" + ThreadLocalRandom.current().nextInt(0, 9));
        } else {
            manager.setSymbol(yml.getString("placeholders." + currency + ".symbol"));
        }

        // A missing prefix also falls back to a random digit, keeping the configured symbol.
        if(yml.get("placeholders." + currency + ".prefix") == null) {
            manager.setPrefix("" + ThreadLocalRandom.current().nextInt(0, 9));
        } else {
            manager.setPrefix(yml.getString("placeholders." + currency + ".prefix"));
        }
    }

    /**
     * Returns the command name of the last currency that registered one, or null if none did.
     */
    public String getCommand() {
        return command;
    }

    // Usage starts with the command and the sub command, so argument indexes are shifted by two
    private int getArg(String usage, String arg)
    {
        // For usage "/coins pay <player> <amount>" the tokens are /coins, pay, <player> and
        // <amount>, so <player> gives 0 and <amount> gives 1; matching ignores case, and a
        // placeholder that is absent gives -1.
        String[] split = usage.split(" ");
        for(int i = 0; i < split.length; i++) {
            if(split[i].equalsIgnoreCase(arg)) {
                return i - 2;
            }
        }

        return -1;
    }
}
