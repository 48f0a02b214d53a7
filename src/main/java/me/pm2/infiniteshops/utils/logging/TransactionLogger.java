/*
 * Records shop buy and sell transactions as lines in a date-named file under logs/. When enabled
 * and the DiscordSRV plugin is running, it also posts them to a Discord channel. The four public
 * log methods all funnel into logTransaction, two of them first building the shop description.
 * logTransaction snapshots the timestamp, item name and amount, then starts separate async tasks
 * for the file write and the Discord send. Discord output is an embed unless disabled, with a
 * plain formatted line as the fallback if the embed fails. Settings are read from the plugin
 * config in the constructor and again on reload.
 */
package me.pm2.infiniteshops.utils.logging;

import github.scarsz.discordsrv.dependencies.jda.api.EmbedBuilder;
import github.scarsz.discordsrv.dependencies.jda.api.MessageBuilder;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;
import github.scarsz.discordsrv.util.DiscordUtil;

import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CompletableFuture;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.utils.ChatUtils;
import me.pm2.infiniteshops.utils.managers.Eval;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Simple transaction logger - logs to file and optionally Discord
 */
public class TransactionLogger {

    private final InfiniteShops plugin;
    /**
     * Fixed at construction: the name carries the date the logger was built, so entries go to that
     * file until a new TransactionLogger is created. reload does not change it.
     */
    private final File logFile;
    private final DateTimeFormatter formatter;

    /**
     * These settings change only on construction or reload. The embed options, by contrast, are
     * read from the config on each Discord send.
     */
    private boolean discordEnabled;
    private String discordChannelId;
    private boolean fileLoggingEnabled;
    private String logFormat;
    private String discordFormat;

    public TransactionLogger(InfiniteShops plugin) {
        this.plugin = plugin;
        this.formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        // Create logs directory
        File logsDir = new File(plugin.getDataFolder(), "logs");
        // The result of mkdirs is not checked. If the folder cannot be created, createNewFile in
        // logToFile throws an IOException, which is logged there.
        if (!logsDir.exists()) {
            logsDir.mkdirs();
        }

        // Log file named after the current date: logs/transactions-YYYY-MM-DD.log
        String date = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        this.logFile = new File(logsDir, "transactions-" + date + ".log");

        loadConfig();
    }

    /**
     * Each getter carries its own default, so missing keys still give working values: file logging
     * on, Discord off and an empty channel id.
     */
    private void loadConfig() {
        FileConfiguration config = plugin.getConfig();

        // File logging settings
        this.fileLoggingEnabled = config.getBoolean("transaction-logging.file.enabled", true);
        this.logFormat = config.getString("transaction-logging.file.format",
                "[{timestamp}] {player} {action} {amount}x {item} for {price} {currency} {shop_info}");

        // Discord settings
        this.discordEnabled = config.getBoolean("transaction-logging.discord.enabled", false);
        this.discordChannelId = config.getString("transaction-logging.discord.channel-id", "");
        this.discordFormat = config.getString("transaction-logging.discord.format",
                "**{action}** | {player} {action_verb} {amount}x {item} for {price} {currency} {shop_info}");

        // Create default config if needed
        if (!config.contains("transaction-logging")) {
            // Defaults are written only when the whole transaction-logging section is absent. A
            // section that exists but lacks some keys is left as is.
            saveDefaultConfig();
        }
    }

    /**
     * Writes the placeholder channel id that logToDiscord treats as unconfigured, plus the embed
     * options read by sendDiscordEmbed. buy-color and sell-color are not written, so their
     * built-in defaults apply until an admin sets them.
     */
    private void saveDefaultConfig() {
        FileConfiguration config = plugin.getConfig();
        config.set("transaction-logging.file.enabled", true);
        config.set("transaction-logging.file.format", "[{timestamp}] {player} {action} {amount}x {item} for {price} {currency} {shop_info}");
        config.set("transaction-logging.discord.enabled", false);
        config.set("transaction-logging.discord.channel-id", "YOUR_CHANNEL_ID_HERE");
        config.set("transaction-logging.discord.format", "**{action}** | {player} {action_verb} {amount}x {item} for {price} {currency} {shop_info}");
        config.set("transaction-logging.discord.embed.enabled", true);
        config.set("transaction-logging.discord.embed.color", "#00FF00");
        config.set("transaction-logging.discord.embed.title", "Shop Transaction");
        config.set("transaction-logging.discord.embed.thumbnail", "https://mc-heads.net/avatar/{player_uuid}/64");
        plugin.saveConfig();
    }

    /**
     * Log an admin shop transaction (player buying from server)
     */
    public void logBuy(Player buyer, ItemStack item, double price, String currency, String shopInfo) {
        // No shop owner is passed, so {shop_owner} renders as Server and the embed gets no Shop
        // Owner field.
        logTransaction(TransactionType.BUY, buyer, null, item, price, currency, shopInfo);
    }

    /**
     * Log a sell transaction
     */
    public void logSell(Player seller, OfflinePlayer shopOwner, ItemStack item, double price, String currency, String shopInfo) {
        logTransaction(TransactionType.SELL, seller, shopOwner, item, price, currency, shopInfo);
    }

    /**
     * Log a player shop purchase by a player from another player's shop
     * @param buyer The player making the purchase
     * @param shopOwner The owner of the shop being purchased from
     * @param item The item being purchased
     * @param price The price paid
     * @param currency The currency used
     * @param location The location of the shop
     */
    public void logPlayerShopBuy(Player buyer, OfflinePlayer shopOwner, ItemStack item, double price, String currency, String location) {
        // An owner named <name> at <location> gives "from <name>'s shop at <location>"; a null
        // owner gives just "at <location>".
        String shopInfo = shopOwner != null ? "from " + shopOwner.getName() + "'s shop at " + location : "at " + location;
        logTransaction(TransactionType.BUY, buyer, shopOwner, item, price, currency, shopInfo);
    }

    /**
     * Log a player shop sale by a player to another player's shop
     * @param seller The player making the sale
     * @param shopOwner The owner of the shop being sold to
     * @param item The item being sold
     * @param price The price received
     * @param currency The currency used
     * @param location The location of the shop
     */
    public void logPlayerShopSell(Player seller, OfflinePlayer shopOwner, ItemStack item, double price, String currency, String location) {
        String shopInfo = shopOwner != null ? "to " + shopOwner.getName() + "'s shop at " + location : "at " + location;
        logTransaction(TransactionType.SELL, seller, shopOwner, item, price, currency, shopInfo);
    }

    private void logTransaction(TransactionType type, Player player, OfflinePlayer shopOwner,
                               ItemStack item, double price, String currency, String shopInfo) {

        // Timestamp, item name and amount are taken on the calling thread before the async
        // hand-off, so later changes to the ItemStack do not alter the entry. item must be
        // non-null.
        String timestamp = LocalDateTime.now().format(formatter);
        String itemName = getItemDisplayName(item);
        int amount = item.getAmount();

        // File logging (async)
        if (fileLoggingEnabled) {
            // runAsync without an executor runs on the common ForkJoinPool, so the caller never
            // waits on disk or network I/O.
            CompletableFuture.runAsync(() -> {
                logToFile(type, player, shopOwner, itemName, amount, price, currency, shopInfo, timestamp);
            });
        }

        // Discord logging (async - using DiscordSRV)
        if (discordEnabled && isDiscordSRVAvailable()) {
            // DiscordSRV's presence and enabled state are checked on every transaction, not cached
            // in loadConfig.
            CompletableFuture.runAsync(() -> {
                logToDiscord(type, player, shopOwner, itemName, amount, price, currency, shopInfo, timestamp);
            });
        }
    }

    private void logToFile(TransactionType type, Player player, OfflinePlayer shopOwner,
                          String itemName, int amount, double price, String currency,
                          String shopInfo, String timestamp) {
        try {
            if (!logFile.exists()) {
                logFile.createNewFile();
            }

            String logEntry = formatLogMessage(logFormat, type, player, shopOwner, itemName, amount, price, currency, shopInfo, timestamp);

            // Append mode adds one line per transaction to the end of the file, and
            // try-with-resources closes the writer even if the write throws.
            try (FileWriter writer = new FileWriter(logFile, true)) {
                writer.write(logEntry + "\n");
                writer.flush();
            }
        } catch (IOException e) {
            ChatUtils.log("&cFailed to write transaction log: " + e.getMessage());
        }
    }

    private void logToDiscord(TransactionType type, Player player, OfflinePlayer shopOwner,
                             String itemName, int amount, double price, String currency,
                             String shopInfo, String timestamp) {
        try {
            // An empty id, or the placeholder written by saveDefaultConfig, means no channel is
            // set, so nothing is sent.
            if (discordChannelId.isEmpty() || discordChannelId.equals("YOUR_CHANNEL_ID_HERE")) {
                return; // Channel not configured
            }

            FileConfiguration config = plugin.getConfig();
            // Read on every call, so changing embed.enabled takes effect without a reload.
            boolean useEmbed = config.getBoolean("transaction-logging.discord.embed.enabled", true);

            if (useEmbed) {
                sendDiscordEmbed(type, player, shopOwner, itemName, amount, price, currency, shopInfo, timestamp);
            } else {
                String message = formatLogMessage(discordFormat, type, player, shopOwner, itemName, amount, price, currency, shopInfo, timestamp);
                DiscordUtil.sendMessage(DiscordUtil.getTextChannelById(discordChannelId), message);
            }

        } catch (Exception e) {
            ChatUtils.log("&cFailed to send Discord message: " + e.getMessage());
        }
    }

    private void sendDiscordEmbed(TransactionType type, Player player, OfflinePlayer shopOwner,
                                 String itemName, int amount, double price, String currency,
                                 String shopInfo, String timestamp) {
        try {
            FileConfiguration config = plugin.getConfig();

            EmbedBuilder embed = new EmbedBuilder();

            // Color
            String colorHex = config.getString("transaction-logging.discord.embed.color", "#00FF00");
            // buy-color is used for BUY and sell-color for SELL. Color.decode accepts strings like
            // '#FF8C00'; an unparsable value throws NumberFormatException, and the catch below
            // turns that into a plain-text send.
            if (type == TransactionType.BUY) {
                colorHex = config.getString("transaction-logging.discord.embed.buy-color", "#00FF00");
            } else {
                colorHex = config.getString("transaction-logging.discord.embed.sell-color", "#FF8C00");
            }
            embed.setColor(Color.decode(colorHex));

            // Title
            String title = config.getString("transaction-logging.discord.embed.title", "Shop Transaction");
            embed.setTitle(title);

            // Fields
            embed.addField("Player", player.getName(), true);
            // Player, Action, Item and Price are inline fields, so Discord may place them side by
            // side; Shop Info further down is full width.
            embed.addField("Action", type.getDisplayName(), true);
            embed.addField("Item", amount + "x " + itemName, true);
            embed.addField("Price", Eval.round(price) + String.format(" %s", currency), true);

            if (shopOwner != null) {
                embed.addField("Shop Owner", shopOwner.getName(), true);
            }

            if (shopInfo != null && !shopInfo.isEmpty()) {
                embed.addField("Shop Info", shopInfo, false);
            }

            // Thumbnail
            String thumbnailUrl = config.getString("transaction-logging.discord.embed.thumbnail", "");
            // An empty thumbnail setting skips the image; otherwise both {player_uuid} and
            // {player} are substituted into it.
            if (!thumbnailUrl.isEmpty()) {
                thumbnailUrl = thumbnailUrl.replace("{player_uuid}", player.getUniqueId().toString())
                                          .replace("{player}", player.getName());
                embed.setThumbnail(thumbnailUrl);
            }

            // Timestamp
            embed.setTimestamp(Instant.now());

            // Send embed
            Message message =
                new MessageBuilder(embed).build();

            // The blocking send holds only the async worker thread, never the caller of
            // logTransaction.
            DiscordUtil.sendMessageBlocking(
                DiscordUtil.getTextChannelById(discordChannelId),
                message,
                false
            );

        } catch (Exception e) {
            // Fallback to simple message
            String message = formatLogMessage(discordFormat, type, player, shopOwner, itemName, amount, price, currency, shopInfo, timestamp);
            // If this fallback also throws, the exception propagates to the catch in logToDiscord
            // and is logged there.
            DiscordUtil.sendMessage(DiscordUtil.getTextChannelById(discordChannelId), message);
        }
    }

    private String formatLogMessage(String format, TransactionType type, Player player,
                                   OfflinePlayer shopOwner, String itemName, int amount,
                                   double price, String currency, String shopInfo, String timestamp) {
        // Each placeholder is replaced literally wherever it appears, and placeholders missing
        // from the format are simply skipped. With the default file format, a BUY of 16 oak logs
        // gives "[<timestamp>] <player> BUY 16x oak log for <rounded price> <currency>
        // <shop_info>". {action} is the enum name, while {action_verb} is bought or sold. currency
        // must be non-null, because String.replace rejects a null replacement.
        return format
                .replace("{timestamp}", timestamp)
                .replace("{player}", player.getName())
                .replace("{player_uuid}", player.getUniqueId().toString())
                .replace("{action}", type.name())
                .replace("{action_verb}", type.getVerb())
                .replace("{amount}", String.valueOf(amount))
                .replace("{item}", itemName)
                .replace("{price}", "" + Eval.round(price))
                .replace("{currency}", currency)
                .replace("{shop_owner}", shopOwner != null ? shopOwner.getName() : "Server")
                .replace("{shop_info}", shopInfo != null ? shopInfo : "");
    }

    private String getItemDisplayName(ItemStack item) {
        // A custom display name wins, with colour codes stripped. Otherwise the material name is
        // used, so OAK_LOG becomes "oak log".
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            return ChatUtils.removeColor(item.getItemMeta().getDisplayName());
        }
        return item.getType().name().toLowerCase().replace("_", " ");
    }

    private boolean isDiscordSRVAvailable() {
        return plugin.getServer().getPluginManager().getPlugin("DiscordSRV") != null &&
               plugin.getServer().getPluginManager().isPluginEnabled("DiscordSRV");
    }

    public void reload() {
        // Only the settings fields are re-read; the log file chosen in the constructor stays the
        // same.
        loadConfig();
    }

    /**
     * displayName fills the embed's Action field and verb fills {action_verb}, while name()
     * supplies {action}.
     */
    public enum TransactionType {
        BUY("Purchase", "bought"),
        SELL("Sale", "sold");

        private final String displayName;
        private final String verb;

        TransactionType(String displayName, String verb) {
            this.displayName = displayName;
            this.verb = verb;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getVerb() {
            return verb;
        }
    }
}
