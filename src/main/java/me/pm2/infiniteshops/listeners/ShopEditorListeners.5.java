package me.pm2.infiniteshops.listeners;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.shops.editor.ShopEditor;
import me.pm2.infiniteshops.shops.enums.ItemType;
import me.pm2.infiniteshops.shops.gamble.GambleShop;
import me.pm2.infiniteshops.shops.gui.PlayerShopItemFrame;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.utils.ColorUtils;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Container;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.Nullable;

public class ShopEditorListeners implements Listener {

    private static InfiniteShops infiniteShops;

    private boolean isInPlayerEditor(String msg){
        return infiniteShops.getShopEditor().hasEditors(msg);
    }

    /**
     * Placeholder resolution only happens when the message contains "%ecoType%". In that case
     * %ecoType% is replaced first, using the per-economy entry under shop.ecoType_placeholders.
     */
    private String replacer(String message, EcoType ecoType){
        YamlConfiguration config = (YamlConfiguration) infiniteShops.getFileHandlers().getConfigFile().get();
        if(message.contains("%ecoType%")){
            if(config.get("shop.ecoType_placeholders." + ecoType) != null)
                message = message.replace("%ecoType%", Objects.requireNonNull(config.getString("shop.ecoType_placeholders." + ecoType)));

            // Resolve remaining %placeholders% from the config, or strip them
            String regex = "%[^%]+%";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(message);

            // Each match is looked up as a key under shop.placeholders, including its % signs.
            // Placeholders with no entry are removed from the text, not left as they were.
            while (matcher.find()) {
                if(config.get("shop.placeholders." + matcher.group()) != null) {
                    message = message.replace(matcher.group(), Objects.requireNonNull(config.getString("shop.placeholders." + matcher.group())));
                }else{
                    message = message.replace(matcher.group(), "");
                }
            }
        }
        return message;
    }

    private void sendLore(List<String> lore, Player player, String type) {

        sendMessage(player, (type.contains("command") ? "&a&lSet commands " : "&a&lSet lore ") + "&fCurrent " + type + " is:");
        for (int i = 0; i < lore.size(); i++) {
            String x =  ColorUtils.format("&c[X]");
            String message = ColorUtils.format(lore.get(i) + " ");
            TextComponent component = new TextComponent(message);
            TextComponent xComponent = new TextComponent(x);
            // The index in "/%remove_lore_3" is zero-based and is read back by splitting on "_",
            // giving element 2; the hover text shows it one-based, so "line 4" maps to index 3.
            xComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/%remove_lore_" + i));
            xComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, base("Click here to remove " + type + " " + (i + 1))));
            player.spigot().sendMessage(component, xComponent);
        }

        String confirm = ColorUtils.format("&a[CONFIRM]");
        String delete = ColorUtils.format("&c[DELETE]");
        String cancel = ColorUtils.format("&6[CANCEL]");

        BaseComponent confirmComponent = new TextComponent(confirm);
        BaseComponent deleteComponent = new TextComponent(delete);
        BaseComponent cancelComponent = new TextComponent(cancel);
        BaseComponent s = new TextComponent(" ");

        confirmComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/%secret_confirm_lore%"));
        confirmComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, base("Click here to save " + type + "!")));
        deleteComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/%secret_delete_lore%"));
        deleteComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, base("Click here to delete current " + type + "!")));
        cancelComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/%secret_cancel_lore%"));
        cancelComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, base("Click here to cancel!")));

        player.spigot().sendMessage(confirmComponent, s, deleteComponent, s, cancelComponent);
    }

    /**
     * Shared chat-driven lore editor. The caller owns currentLore, and this method changes that
     * list in place and hands it back through loreSetter after each change; a null value passed to
     * the setter means no lore.
     */
    private void handleLoreEdit(Player player, String msg, List<String> currentLore,
                                Consumer<List<String>> loreSetter,
                                Runnable afterConfirm, Runnable afterCancel) {

        ShopEditor shopEditor = infiniteShops.getShopEditor();

        if (msg.equalsIgnoreCase("%secret_lore_yes%")) {
            sendMessage(player, "&a&lSet lore&f: Keeping the old lore!");
            sendLore(currentLore, player, "lore");
            return;
        }

        if (msg.equalsIgnoreCase("%secret_lore_no%")) {
            sendMessage(player, "&a&lSet lore&f: Old lore has been removed!");
            loreSetter.accept(null);
            sendLore(currentLore, player, "lore");
            return;
        }

        if (msg.startsWith("%remove_lore_")) {
            // For "%remove_lore_3", split("_") gives ["%remove", "lore", "3"], so element 2 is the
            // index. A trailing "%" or other non-digit would make parseInt throw.
            int index = Integer.parseInt(msg.split("_")[2]);
            // Only the upper bound is checked; an index at or past the list size is reported as an
            // already empty lore, not as an error.
            if (index >= currentLore.size()) {
                sendMessage(player, "&a&lSet lore&f: Lore is already clear!");
                return;
            }
            currentLore.remove(index);
            sendMessage(player, "&c&lRemove line lore&f: Line " + (index + 1) + " removed!");
            sendLore(currentLore, player, "lore");
            loreSetter.accept(currentLore);
            return;
        }

        if (msg.equalsIgnoreCase("%secret_confirm_lore%")) {
            loreSetter.accept(currentLore);
            // The follow-up runs on the next server tick through the scheduler, because this
            // handler may be running on the async chat thread and inventory work must happen on
            // the main thread.
            Bukkit.getScheduler().runTask(infiniteShops, afterConfirm);
            shopEditor.removeTask(player);
            return;
        }

        if (msg.equalsIgnoreCase("%secret_delete_lore%")) {
            // Unlike confirm, delete keeps the editor task active, so later chat from this player
            // is still treated as lore input.
            loreSetter.accept(null);
            Bukkit.getScheduler().runTask(infiniteShops, afterConfirm);
            return;
        }

        if (msg.equalsIgnoreCase("%secret_cancel_lore%")) {
            // Cancel clears the lore through the setter instead of restoring the previous lore,
            // then drops the task before reopening the menu.
            loreSetter.accept(null);
            shopEditor.removeTask(player);
            Bukkit.getScheduler().runTask(infiniteShops, afterCancel);
            return;
        }

        // A literal "//n" in chat splits one message into several lore lines, so "a//nb" adds "a"
        // and "b".
        if (msg.contains("//n")) {
            currentLore.addAll(Arrays.asList(msg.split("//n")));
        } else {
            currentLore.add(msg);
        }

        loreSetter.accept(currentLore);
        sendLore(currentLore, player, "lore");
    }


    /**
     * Lore editor bound directly to the item's meta. The lore is rebuilt from the meta on every
     * message, so each branch has to write the meta back to the item and then to the wrapper, or
     * the change is lost.
     */
    private void handleEditLore(Player player, String msg, ShopCategory.ShopItemWrapper shopItemWrapper, String mode) {

        ShopEditor shopEditor = infiniteShops.getShopEditor();

        final List<String> categoryLore = new ArrayList<>();
        ItemStack item = shopItemWrapper.getItem();
        ItemType itemType = shopItemWrapper.getItemType();

        // Without an item there is nothing to put lore on. The editor task is ended in every case,
        // and only ITEM-type entries are sent back to the item creator.
        if (item == null) {
            if (itemType == ItemType.ITEM) {
                sendError(player, "Please set a material first!");
                sendRunnable(player, () -> shopEditor.createItem(player, mode), 5);
            }
            shopEditor.removeTask(player);
            return;
        }

        ItemMeta meta = item.getItemMeta();
        // Some materials have no ItemMeta, so they cannot carry lore; the task is removed before
        // reopening.
        if (meta == null) {
            shopEditor.removeTask(player);
            if (itemType == ItemType.ITEM) {
                sendError(player, "This material type doesn't accept a display_name!");
                sendRunnable(player, () -> shopEditor.createItem(player, mode), 5);
            }
            return;
        }

        if (meta.getLore() != null) {
            categoryLore.addAll(meta.getLore());
        }

        if (msg.equalsIgnoreCase("%secret_lore_yes%")) {
            sendMessage(player, "&a&lSet lore&f: Keeping the old lore!");
            sendLore(categoryLore, player, "lore");

        } else if (msg.equalsIgnoreCase("%secret_lore_no%")) {
            sendMessage(player, "&a&lSet lore&f: Old lore has been removed!");
            meta.setLore(null);
            categoryLore.clear();
            sendLore(categoryLore, player, "lore");
            item.setItemMeta(meta);
            shopItemWrapper.setItem(item);

        } else if (msg.startsWith("%remove_lore_")) {
            int index = Integer.parseInt(msg.split("_")[2]);
            if (index >= categoryLore.size()) {
                sendMessage(player, "&a&lSet lore&f: Lore is already clear!");
                return;
            }
            categoryLore.remove(index);
            sendMessage(player, "&c&lRemove line lore&f: Line " + (index + 1) + " removed!");
            sendLore(categoryLore, player, "lore");
            meta.setLore(categoryLore);
            item.setItemMeta(meta);
            shopItemWrapper.setItem(item);

        } else if (msg.equalsIgnoreCase("%secret_confirm_lore%")) {
            meta.setLore(categoryLore);
            item.setItemMeta(meta);
            shopItemWrapper.setItem(item);
            if (itemType == ItemType.ITEM) {
                sendRunnable(player, () -> shopEditor.createItem(player, mode), null);
            }
            shopEditor.removeTask(player);

        } else if (msg.equalsIgnoreCase("%secret_delete_lore%")) {
            meta.setLore(null);
            item.setItemMeta(meta);
            shopItemWrapper.setItem(item);
            if (itemType == ItemType.ITEM) {
                sendRunnable(player, () -> shopEditor.createItem(player, mode), null);
            }

        } else if (msg.equalsIgnoreCase("%secret_cancel_lore%")) {
            shopEditor.removeTask(player);
            if (itemType == ItemType.ITEM) {
                sendRunnable(player, () -> shopEditor.createItem(player, mode), null);
            }

        } else {
            if (msg.contains("//n")) {
                categoryLore.addAll(Arrays.asList(msg.split("//n")));
            } else {
                categoryLore.add(msg);
            }
            meta.setLore(categoryLore);
            item.setItemMeta(meta);
            shopItemWrapper.setItem(item);
            sendLore(categoryLore, player, "lore");
        }
    }


    private void reopenGambleEditor(Player player, GambleShop gambleShop) {

        ShopEditor shopEditor = infiniteShops.getShopEditor();

        Bukkit.getScheduler().runTask(infiniteShops, () -> shopEditor.createGambleItem(player, gambleShop.getLastItemCreated()));
        shopEditor.removeTask(player);
        // The task is re-added with the gamble creation action, so the next chat input is handled
        // by the gamble item flow; the scheduled reopen runs one tick later, after this change.
        shopEditor.addTask(player, "gamble_create_item", -1);
    }

    /**
     * Commands are stored either as a single value or as a list. They are flattened into string
     * form here, edited, and always saved back as a list.
     */
    private void handleCommands(Player player, ShopCategory.ShopItemWrapper wrapper, String msg, String editType) {
        if (wrapper == null) return;

        ShopEditor shopEditor = infiniteShops.getShopEditor();

        final List<String> commands = new ArrayList<>();
        if (wrapper.getCommand() != null) {
            if (wrapper.getCommand() instanceof List) {
                ((List<?>) wrapper.getCommand()).forEach(c -> commands.add(String.valueOf(c)));
            } else {
                commands.add(String.valueOf(wrapper.getCommand()));
            }
        }

        if (msg.equalsIgnoreCase("%secret_lore_yes%")) {
            sendMessage(player, "&fKeeping the old commands!");
            sendLore(commands, player, "command");
        } else if (msg.equalsIgnoreCase("%secret_lore_no%")) {
            sendMessage(player, "&fOld commands has been removed!");
            wrapper.nullCommand();
            sendLore(commands, player, "command");
        } else if (msg.startsWith("%remove_lore_")) {
            int index = Integer.parseInt(msg.split("_")[2]);
            if (index >= commands.size()) {
                sendMessage(player, "&fLore is already clear!");
                return;
            }
            commands.remove(index);
            sendMessage(player, "&cREMOVED: &fCommand " + (index + 1) + " removed!");
            sendLore(commands, player, "command");
            wrapper.setCommand(commands);

        } else if (msg.equalsIgnoreCase("%secret_confirm_lore%")) {
            wrapper.setCommand(commands);
            // Only confirm removes the editor task. Delete and cancel reopen the setup menu but
            // leave the task in place.
            Bukkit.getScheduler().runTask(infiniteShops, () -> shopEditor.setupItem(player, wrapper, editType));
            shopEditor.removeTask(player);

        } else if (msg.equalsIgnoreCase("%secret_delete_lore%")) {
            wrapper.nullCommand();
            Bukkit.getScheduler().runTask(infiniteShops, () -> shopEditor.setupItem(player, wrapper, editType));

        } else if (msg.equalsIgnoreCase("%secret_cancel_lore%")) {
            Bukkit.getScheduler().runTask(infiniteShops, () -> shopEditor.setupItem(player, wrapper, editType));

        } else {
            if (msg.contains("//n")) {
                commands.addAll(Arrays.asList(msg.split("//n")));
            } else {
                commands.add(msg);
            }
            wrapper.setCommand(commands);
            sendLore(commands, player, "command");
        }
    }

    @EventHandler
    public void onPreProcess(PlayerCommandPreprocessEvent event){
        // Clickable chat buttons run "/%..." commands; cancelling stops the server treating them
        // as unknown commands, and the message is replayed as a chat event so the chat-driven
        // editor handlers see it. Removing every "/" turns "/%secret_confirm_lore%" into
        // "%secret_confirm_lore%", which is what the handlers compare against.
        if(event.getMessage().startsWith("/%")){
            event.setCancelled(true);
            // The recipient set holds only the clicking player, so if the chat event is not
            // cancelled downstream, nobody else would see the replayed message. The first argument
            // false marks the event as synchronous, since it is fired from the command preprocess
            // thread.
            AsyncPlayerChatEvent chatEvent = new AsyncPlayerChatEvent(false, event.getPlayer(), event.getMessage().replaceAll("/", ""), new HashSet<Player>() {{add(event.getPlayer());}});
            Bukkit.getPluginManager().callEvent(chatEvent);
        }
    }

    /**
     * True when the input holds any character other than ASCII letters or digits, so "shop_1" is
     * invalid and "shop1" is valid. An empty string is reported as valid.
     */
    private boolean isInvalidId(String input) {
        // Define the regular expression pattern for characters other than letters and numbers
        String regex = "[^A-Za-z0-9]";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);

        // If the matcher finds a match, return true
        return matcher.find();
    }

    /*
    * Import all items from container
     */
    @EventHandler
    public void onInteract(PlayerInteractEvent event){

        ShopEditor shopEditor = infiniteShops.getShopEditor();

        if(!shopEditor.hasTask(event.getPlayer())) return;
        ShopEditor.ActionWrapper wrapper = shopEditor.getActionWrapper(event.getPlayer());
        if(wrapper == null) return;
        if(!wrapper.action().equalsIgnoreCase("import_items")) return;
        if(event.getClickedBlock() == null) return;
        if(event.getClickedBlock().getType() == Material.AIR) return;

        // Only container blocks such as chests are accepted. The interaction is cancelled after
        // this check, so the container does not open while importing.
        if(!(event.getClickedBlock().getState() instanceof Container)) return;
        Container container = (Container) event.getClickedBlock().getState();

        event.setCancelled(true);

        List<ShopItemStack> itemStacks = new ArrayList<>();
        // Slots that hold the same similar stack with the same amount are grouped into one entry
        // that keeps all of their slot indexes; stacks of different amounts stay separate entries.
        for(int i = 0; i < container.getInventory().getSize(); i++){
            if(container.getInventory().getItem(i) != null){

                // Check if already exists
                ShopItemStack shopItemStack = getBy(itemStacks, container.getInventory().getItem(i), container.getInventory().getItem(i).getAmount());
                if( shopItemStack != null){
                    // Every entry similar to the match gets the slot, so entries that differ only
                    // in amount also receive this slot index.
                    for(ShopItemStack itemStack : itemStacks){
                        if(shopItemStack.itemStack.isSimilar(itemStack.itemStack)){
                            itemStack.slots().add(i);
                        }
                    }
                }else{
                    itemStacks.add(new ShopItemStack(container.getInventory().getItem(i),  new ArrayList<>(Collections.singletonList(i)), container.getInventory().getItem(i).getAmount()));
                }
            }
        }

        if(itemStacks.isEmpty()){
            event.getPlayer().sendMessage(ColorUtils.format("&4&lERROR: &fThis container is empty! Try another one!"));
            return;
        }

        itemStacks.forEach(i -> {
            ShopCategory.ShopItemWrapper itemWrapper = new ShopCategory.ShopItemWrapper(getUnique(event.getPlayer(), 	shopEditor.getFromCreator(event.getPlayer()), i.itemStack), ItemType.ITEM, i.itemStack.getType());
            itemWrapper.setItem(i.itemStack);
            itemWrapper.setDisplayItem(i.itemStack);
            // A single slot is stored as an Integer and several slots as a List, so readers of the
            // slot value must accept both forms.
            itemWrapper.setSlot(i.slots.size() == 1 ? i.slots.get(0) : i.slots);
            shopEditor.addShopItemStackWrapper(event.getPlayer(), itemWrapper);
        });

        String confirm = ColorUtils.format("&a[CONFIRM]");
        String delete = ColorUtils.format("&c[DELETE]");

        BaseComponent confirmComponent = new TextComponent(confirm);
        BaseComponent deleteComponent = new TextComponent(delete);
        BaseComponent s = new TextComponent(" ");

        confirmComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/%confirm%"));
        confirmComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, base("Click here to save all items!")));
        deleteComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/%delete%"));
        deleteComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, base("Click here to delete current all items!")));
        event.getPlayer().sendMessage(ColorUtils.format("&aIMPORT ITEMS: &fYou are about to import " + itemStacks.size() + " items. Please confirm your actions!"));
        event.getPlayer().spigot().sendMessage(confirmComponent, s, deleteComponent);
    }

    /**
     * The base ID is the material name in lower case followed by the amount, for example
     * "diamond64". If the category already has that ID, a timestamp is appended, such as
     * "diamond64-5_3_2024_14_7_9". A clash with pending import wrappers falls back to a random
     * UUID suffix instead.
     */
    private String getUnique(Player player, ShopCategory shopCategory, ItemStack itemStack){
        String currName = itemStack.getType().toString().toLowerCase() + itemStack.getAmount();

        // If it somehow exists
        if(shopCategory.getItem(currName) != null){
            LocalDateTime ldt = LocalDateTime.now();
            currName =  itemStack.getType().toString().toLowerCase() + itemStack.getAmount() + "-" + ldt.getDayOfMonth() + "_" + ldt.getMonthValue() + "_" + ldt.getYear() + "_" + ldt.getHour() + "_" + ldt.getMinute() + "_" + ldt.getSecond();
        }

        if(infiniteShops.getShopEditor().containsItemWrapper(player, currName)){
            currName = itemStack.getType().toString().toLowerCase() + itemStack.getAmount() + "-" + UUID.randomUUID();
        }
        return currName;
    }

    @EventHandler
    public void setLocation(PlayerInteractEvent event){

        ShopEditor shopEditor = infiniteShops.getShopEditor();

        if(!shopEditor.hasTask(event.getPlayer())) return;
        ShopEditor.ActionWrapper wrapper = shopEditor.getActionWrapper(event.getPlayer());
        if(wrapper == null) return;
        if(!wrapper.action().equalsIgnoreCase("set_location")) return;
        if(event.getClickedBlock() == null) return;
        if(event.getClickedBlock().getType() == Material.AIR) return;

        if(!(event.getClickedBlock().getState() instanceof Container)) return;

        event.setCancelled(true);

        PlayerShopItemFrame playerShopItemFrame = infiniteShops.getNbtUtils().getPlayerShopItemFrame(shopEditor.getFrame(event.getPlayer()));
        // The assert is only checked when assertions are enabled; otherwise a null frame fails on
        // the next line.
        assert playerShopItemFrame != null;
        playerShopItemFrame.setLocation(event.getClickedBlock().getState().getLocation());
        Message.sendMessage(event.getPlayer(), Message.CONTAINER_SET);
        infiniteShops.getNbtUtils().setPlayerShop(playerShopItemFrame, shopEditor.getFrame(event.getPlayer()));
        shopEditor.removeTask(event.getPlayer());

        // The frame is reloaded, and the viewer entity for this frame ID is destroyed so clients
        // redraw it with the new container location.
        shopEditor.loadPlayerShopItemFrame(event.getPlayer());
        infiniteShops.getPlayerLookEntity().notifyDestroy(playerShopItemFrame.getId());
    }


    @Nullable
    public ShopItemStack getBy(List<ShopItemStack> itemStacks, ItemStack material, int amount){
        ShopItemStack shopItemStack = null;
        for(ShopItemStack itemStack : itemStacks){
            if(itemStack.itemStack.isSimilar(material) && itemStack.amount == amount){
                shopItemStack = itemStack;
            }
        }
        return shopItemStack;
    }

    /**
     * One group of imported slots that share a similar item and amount. The slots list must be
     * mutable, because matching slots are appended to it during import.
     */
    public static class ShopItemStack {

        public ItemStack itemStack;
        public List<Integer> slots;
        public int amount;

        public ShopItemStack(ItemStack itemStack, List<Integer> slots, int amount) {
            this.itemStack = itemStack;
            this.slots = slots;
            this.amount = amount;
        }

        public ItemStack getItemStack() {
            return itemStack;
        }

        public int getAmount() {
            return amount;
        }

        public int amount() {
            return amount;
        }

        public List<Integer> slots() {
            return slots;
        }
    }
}
