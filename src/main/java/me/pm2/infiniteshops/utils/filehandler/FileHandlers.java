/*
 * Creates and holds one FileHandler for each of the plugin's configuration, data, menu, sign,
 * gamble and permission files, and exposes them through getters and setters. Construction first
 * runs loadFiles, which builds each handler, calls saveDefaults on it and picks the messages file
 * from the config's language key. It then runs loadMessages, which hands that messages file to
 * MessageHandlers. saveEverything saves the handlers it lists, writes the plugin's settings values
 * and re-runs loadMessages, so message values are read again from the saved file.
 */
package me.pm2.infiniteshops.utils.filehandler;

import java.io.File;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.interfaces.files.FileHandler;

public class FileHandlers {

    private final InfiniteShops infiniteShops;

    /**
     * Points at messages.yml or, when the language key names a translation that exists, at
     * messages_<language>.yml. It is assigned only at the end of loadFiles.
     */
    private FileHandler messageFile;
    private FileHandler currencyFile;
    private FileHandler npcFile;

    private FileHandler dataFile;
    private FileHandler sqlFile;
    private FileHandler config;
    private FileHandler sellFile;
    private FileHandler sellStackFile;
    private FileHandler buyFile;
    private FileHandler buyStackFile;
    private FileHandler signFile;
    private FileHandler gambleFile;
    private FileHandler permissionFile;

    /**
     * The order matters: loadMessages reads messageFile, which stays null until loadFiles has
     * finished.
     */
    public FileHandlers(InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;
        loadFiles();
        loadMessages();
    }

    /**
     * Each call builds new FileHandler instances and replaces the stored ones rather than reusing
     * them.
     */
    public void loadFiles() {
        // The config handler is created and given its defaults before anything else, because
        // resolveMessageFile at the end of this method reads its 'language' key.
        this.setConfigFile(new FileHandler(this.infiniteShops, "config.yml", true, false));
        this.getConfigFile().saveDefaults();

        this.setCurrencyFile(new FileHandler(this.infiniteShops, "currencies.yml", true, false));
        this.setNPCFile(new FileHandler(this.infiniteShops, "npc_inventory.yml", true, false));

        this.setDataFile(new FileHandler(this.infiniteShops, "PluginData.db", false, false));
        this.setSqlFile(new FileHandler(infiniteShops, "SQL.yml", true, false));

        // The menu file names include a shop_inventory subfolder joined with the platform
        // separator, for example shop_inventory/sellMenu.yml on Unix-like systems.
        this.setSellFile(new FileHandler(this.infiniteShops, "shop_inventory" + File.separator + "sellMenu.yml", true, false));
        this.setSellStackFile(new FileHandler(this.infiniteShops, "shop_inventory" + File.separator + "sellStackMenu.yml", true, false));
        this.setBuyFile(new FileHandler(this.infiniteShops, "shop_inventory" + File.separator + "buyMenu.yml", true, false));
        this.setBuyStackFile(new FileHandler(this.infiniteShops, "shop_inventory" + File.separator + "buyStackMenu.yml", true, false));

        this.setSignFile(new FileHandler(this.infiniteShops, "signs.yml", true, false));
        this.setGambleFile(new FileHandler(this.infiniteShops, "gamble" + File.separator + "gamble.yml", true, false));
        this.setPermissionFile(new FileHandler(this.infiniteShops, "permissions.yml", true, false));

        this.getCurrencyFile().saveDefaults();
        this.getNPCFile().saveDefaults();

        this.getDataFile().saveDefaults();
        this.getSqlFile().saveDefaults();

        this.getSellFile().saveDefaults();
        this.getSellStackFile().saveDefaults();
        this.getBuyFile().saveDefaults();
        this.getBuyStackFile().saveDefaults();

        this.getSignFile().saveDefaults();
        this.getGambleFile().saveDefaults();
        this.getPermissionFile().saveDefaults();

        // messages.yml always gets saveDefaults, even when a translation is chosen. It remains the
        // fallback and the template that the warning below tells admins to copy.
        final FileHandler englishBase =
                new FileHandler(this.infiniteShops, "messages.yml", true, false);
        englishBase.saveDefaults();
        this.setMessageFile(resolveMessageFile(englishBase));
    }

    /**
     * Pick the messages_<language>.yml file named by the 'language'
     * config key, falling back to messages.yml if unset, invalid, or the file
     * does not exist. Never throws.
     */
    private FileHandler resolveMessageFile(FileHandler englishBase) {
        try {
            String lang = this.getConfigFile().get().getString("language", "");
            if (lang == null) {
                return englishBase;
            }
            // Normalising means a value of ' FR ' becomes 'fr', so the lookup is for
            // messages_fr.yml. The values 'en' and 'default' are handled like an empty value.
            lang = lang.trim().toLowerCase();
            if (lang.isEmpty() || lang.equals("en") || lang.equals("default")) {
                return englishBase;
            }
            // Only lowercase letters, digits, underscore and hyphen pass, so the built name cannot
            // contain a dot or a path separator and always names a file directly in the data
            // folder. For example, 'pt.br' is rejected here, while 'pt_br' continues.
            if (!lang.matches("[a-z0-9_-]+")) {
                this.infiniteShops.getLogger().warning(
                        "[InfiniteShops] Ignoring invalid 'language' value '" + lang
                                + "'; using messages.yml.");
                return englishBase;
            }
            final String fileName = "messages_" + lang + ".yml";
            // A translation is used only if it already exists in the data folder. saveDefaults is
            // not called on it; it is read with loadFile instead.
            if (new java.io.File(this.infiniteShops.getDataFolder(), fileName).exists()) {
                final FileHandler fh = new FileHandler(this.infiniteShops, fileName, true, false);
                fh.loadFile();
                return fh;
            }
            this.infiniteShops.getLogger().warning(
                    "[InfiniteShops] language '" + lang + "' set but " + fileName
                            + " not found; using messages.yml. Copy messages.yml to "
                            + fileName + " and translate it.");
        } catch (Exception e) {
            // Any exception from reading the config or loading the translation ends up here and
            // falls through to the English base.
            this.infiniteShops.getLogger().warning(
                    "[InfiniteShops] Could not resolve language file; using messages.yml. ("
                            + e.getMessage() + ")");
        }
        return englishBase;
    }

    /**
     * Messages are reloaded last so that MessageHandlers reads the file as just saved, adds any
     * missing default keys and pushes the current values into the message enums.
     */
    public void saveEverything() {
        this.messageFile.save();
        this.currencyFile.save();
        this.npcFile.save();


        this.config.save();


        this.sellFile.save();
        this.sellStackFile.save();
        this.buyFile.save();
        this.buyStackFile.save();

        this.signFile.save();
        this.gambleFile.save();

        this.permissionFile.save();

        infiniteShops.getSettings().writeSettingsValues();
        loadMessages();
    }

    private void loadMessages() {
        // The MessageHandlers instance is not kept. Its constructor does all the work: filling in
        // defaults, re-sorting the file and copying values into Message and Message.MessageList.
        new MessageHandlers(this.messageFile);
    }

    public FileHandler getMessageFile() {
        return this.messageFile;
    }

    public void setMessageFile(FileHandler messageFile) {
        this.messageFile = messageFile;
    }

    public FileHandler getCurrencyFile() {
        return this.currencyFile;
    }

    public void setCurrencyFile(FileHandler currencyFile) {
        this.currencyFile = currencyFile;
    }

    public FileHandler getNPCFile() {
        return npcFile;
    }

    public void setNPCFile(FileHandler npcFile) {
        this.npcFile = npcFile;
    }

    public FileHandler getPermissionFile() {
        return permissionFile;
    }

    public void setPermissionFile(FileHandler permissionFile) {
        this.permissionFile = permissionFile;
    }

    public FileHandler getDataFile() {
        return dataFile;
    }

    public void setDataFile(FileHandler dataFile) {
        this.dataFile = dataFile;
    }

    public FileHandler getSqlFile() {
        return sqlFile;
    }

    public FileHandler getConfigFile() {
        return config;
    }

    public FileHandler getSellFile() {
        return this.sellFile;
    }

    public FileHandler getSellStackFile() {
        return this.sellStackFile;
    }

    public FileHandler getBuyFile() {
        return this.buyFile;
    }

    public FileHandler getBuyStackFile() {
        return this.buyStackFile;
    }

    public FileHandler getSignFile() {
        return this.signFile;
    }

    public FileHandler getGambleFile() {
        return this.gambleFile;
    }

    public void setConfigFile(FileHandler configFile) {
        this.config = configFile;
    }


    public void setSellFile(FileHandler sellFile) {
        this.sellFile = sellFile;
    }

    public void setSellStackFile(FileHandler sellStackFile) {
        this.sellStackFile = sellStackFile;
    }

    public void setBuyFile(FileHandler buyFile) {
        this.buyFile = buyFile;
    }

    public void setBuyStackFile(FileHandler buyStackFile) {
        this.buyStackFile = buyStackFile;
    }

    public void setSignFile(FileHandler signFile) {
        this.signFile = signFile;
    }

    public void setGambleFile(FileHandler gambleFile) {
        this.gambleFile = gambleFile;
    }

    public void setSqlFile(FileHandler sqlFile) {
        this.sqlFile = sqlFile;
    }


}
