// Stand-in server (standin): drives a booted server as players and the console would; used by the launcher and tests.
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;
import standin.plugins.StandinPlugins;

public class Driver {
    private final StandinServer server;

    private Driver(StandinServer server) {
        this.server = server;
    }

    /** Starts a server in a folder with the named stand-in plug-ins and the plug-in from a jar or classes folder. */
    public static Driver boot(File folder, File plugin, List<String> with) throws Exception {
        StandinServer server = new StandinServer(folder);
        for (String name : with) {
            server.getPluginManager().add(StandinPlugins.create(name), StandinPlugins.description(name), Driver.class.getClassLoader());
        }
        if (plugin != null) {
            server.getPluginManager().load(plugin);
        }
        server.getPluginManager().enableAll();
        return new Driver(server);
    }

    public StandinServer server() {
        return server;
    }

    public JavaPlugin plugin(String name) {
        return (JavaPlugin) server.getPluginManager().getPlugin(name);
    }

    public StandinPlayer player(String name) {
        StandinPlayer player = (StandinPlayer) server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("No player " + name + " is online");
        }
        return player;
    }

    private <T extends Event> T call(T event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    private static boolean cancelled(Event event) {
        return event instanceof Cancellable && ((Cancellable) event).isCancelled();
    }

    public StandinPlayer join(String name, boolean op) {
        StandinPlayer player = new StandinPlayer(name, StandinPlayer.offlineUuid(name));
        player.setOp(op);
        server.addPlayer(player);
        call(new PlayerJoinEvent(player, name + " joined the game"));
        return player;
    }

    public void quit(String name) {
        StandinPlayer player = player(name);
        player.closeInventory();
        call(new PlayerQuitEvent(player, name + " left the game"));
        server.removePlayer(player);
    }

    public void perm(String name, String node, boolean value) {
        player(name).setPermission(node, value);
    }

    /** The player types a command line (with or without the leading slash). */
    public void command(String name, String line) {
        StandinPlayer player = player(name);
        String message = line.startsWith("/") ? line : "/" + line;
        PlayerCommandPreprocessEvent event = call(new PlayerCommandPreprocessEvent(player, message));
        if (!event.isCancelled()) {
            server.dispatchCommand(player, event.getMessage().substring(1));
        }
    }

    public void console(String line) {
        server.dispatchCommand(server.getConsoleSender(), line.startsWith("/") ? line.substring(1) : line);
    }

    public void chat(String name, String text) {
        player(name).chat(text);
    }

    /** The open view: its title, size and non-empty slots, then the player's own inventory. */
    public List<String> inv(String name) {
        StandinPlayer player = player(name);
        InventoryView view = player.getOpenInventory();
        List<String> lines = new ArrayList<>();
        Inventory top = view.getTopInventory();
        lines.add("view \"" + ChatColor.stripColor(view.getTitle()) + "\" type " + top.getType() + " size " + top.getSize());
        describe(lines, top, "  ");
        lines.add("player inventory:");
        describe(lines, player.getInventory(), "  ");
        if (view.getCursor() != null && view.getCursor().getType() != Material.AIR) {
            lines.add("cursor: " + describe(view.getCursor()));
        }
        return lines;
    }

    private static void describe(List<String> lines, Inventory inventory, String indent) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && item.getType() != Material.AIR) {
                lines.add(indent + slot + ": " + describe(item));
            }
        }
    }

    public static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType() + " x" + item.getAmount());
        if (item.hasItemMeta()) {
            org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) {
                text.append(" \"").append(ChatColor.stripColor(meta.getDisplayName())).append('"');
            }
            if (meta.hasLore()) {
                List<String> lore = new ArrayList<>();
                meta.getLore().forEach(l -> lore.add(ChatColor.stripColor(l)));
                text.append(" lore=").append(lore);
            }
        }
        return text.toString();
    }

    /** A click on a raw slot of the open view (0 .. top size - 1 is the top inventory). */
    public void click(String name, int rawSlot, ClickType click) {
        StandinPlayer player = player(name);
        InventoryView view = player.getOpenInventory();
        Inventory clicked = view.getInventory(rawSlot);
        int slot = view.convertSlot(rawSlot);
        ItemStack current = clicked == null ? null : clicked.getItem(slot);
        ItemStack cursor = view.getCursor();
        boolean hasCurrent = current != null && current.getType() != Material.AIR;
        boolean hasCursor = cursor != null && cursor.getType() != Material.AIR;
        InventoryAction action;
        if (click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT) {
            action = hasCurrent ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.NOTHING;
        } else if (click == ClickType.NUMBER_KEY) {
            action = InventoryAction.HOTBAR_SWAP;
        } else if (click == ClickType.DROP) {
            action = hasCurrent ? InventoryAction.DROP_ONE_SLOT : InventoryAction.NOTHING;
        } else if (click == ClickType.MIDDLE) {
            action = hasCurrent ? InventoryAction.CLONE_STACK : InventoryAction.NOTHING;
        } else if (hasCurrent && hasCursor) {
            action = current.isSimilar(cursor) ? InventoryAction.PLACE_ALL : InventoryAction.SWAP_WITH_CURSOR;
        } else if (hasCurrent) {
            action = click == ClickType.RIGHT ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
        } else if (hasCursor) {
            action = click == ClickType.RIGHT ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL;
        } else {
            action = InventoryAction.NOTHING;
        }
        InventoryType.SlotType slotType = rawSlot < view.getTopInventory().getSize() ? InventoryType.SlotType.CONTAINER
                : slot < 9 ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER;
        // The hotbar button is always 0 and the swap below always uses hotbar slot 0, unlike a
        // real server, where the number key pressed picks a hotbar slot from 0 to 8.
        InventoryClickEvent event = call(new InventoryClickEvent(view, slotType, rawSlot, click, action, click == ClickType.NUMBER_KEY ? 0 : -1));
        if (event.isCancelled() || clicked == null || player.getOpenInventory() != view) {
            return;
        }
        switch (action) {
            case PICKUP_ALL:
                view.setCursor(current);
                clicked.setItem(slot, null);
                break;
            case PICKUP_HALF:
                ItemStack half = current.clone();
                half.setAmount((current.getAmount() + 1) / 2);
                current.setAmount(current.getAmount() - half.getAmount());
                view.setCursor(half);
                clicked.setItem(slot, current.getAmount() > 0 ? current : null);
                break;
            case PLACE_ALL:
                if (hasCurrent) {
                    int moved = Math.min(cursor.getAmount(), current.getMaxStackSize() - current.getAmount());
                    current.setAmount(current.getAmount() + moved);
                    clicked.setItem(slot, current);
                    cursor.setAmount(cursor.getAmount() - moved);
                    view.setCursor(cursor.getAmount() > 0 ? cursor : null);
                } else {
                    clicked.setItem(slot, cursor);
                    view.setCursor(null);
                }
                break;
            case PLACE_ONE:
                ItemStack one = cursor.clone();
                one.setAmount(1);
                clicked.setItem(slot, one);
                cursor.setAmount(cursor.getAmount() - 1);
                view.setCursor(cursor.getAmount() > 0 ? cursor : null);
                break;
            case SWAP_WITH_CURSOR:
                clicked.setItem(slot, cursor);
                view.setCursor(current);
                break;
            case MOVE_TO_OTHER_INVENTORY:
                Inventory other = clicked == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                clicked.setItem(slot, null);
                Map<Integer, ItemStack> left = other.addItem(current);
                if (!left.isEmpty()) {
                    clicked.setItem(slot, left.values().iterator().next());
                }
                break;
            case HOTBAR_SWAP:
                ItemStack hotbar = player.getInventory().getItem(0);
                player.getInventory().setItem(0, current);
                clicked.setItem(slot, hotbar);
                break;
            case DROP_ONE_SLOT:
                // The whole stack leaves the slot and is dropped, unlike a real server, where
                // DROP_ONE_SLOT drops a single item and leaves the rest in the slot.
                clicked.setItem(slot, null);
                player.getWorld().dropItem(player.getLocation(), current);
                break;
            default:
                break;
        }
    }

    /** Drags items of one material from the player's inventory into a top slot of the open view. */
    public void put(String name, int rawSlot, Material material, int amount) {
        StandinPlayer player = player(name);
        InventoryView view = player.getOpenInventory();
        ItemStack stack = new ItemStack(material, amount);
        if (!player.getInventory().containsAtLeast(stack, amount)) {
            player.sendMessage("[standin] not enough " + material + " to put");
            return;
        }
        player.getInventory().removeItem(stack.clone());
        Map<Integer, ItemStack> slots = new HashMap<>();
        slots.put(rawSlot, stack.clone());
        InventoryDragEvent event = call(new InventoryDragEvent(view, null, stack.clone(), false, slots));
        Inventory target = view.getInventory(rawSlot);
        if (event.isCancelled() || target == null || player.getOpenInventory() != view) {
            player.getInventory().addItem(stack);
            return;
        }
        int slot = view.convertSlot(rawSlot);
        ItemStack there = target.getItem(slot);
        if (there != null && there.isSimilar(stack)) {
            there.setAmount(there.getAmount() + amount);
            target.setItem(slot, there);
        } else {
            if (there != null && there.getType() != Material.AIR) {
                player.getInventory().addItem(there);
            }
            target.setItem(slot, stack);
        }
    }

    public void close(String name) {
        player(name).closeInventory();
    }

    public void give(String name, Material material, int amount) {
        player(name).getInventory().addItem(new ItemStack(material, amount));
    }

    public void hand(String name, Material material, int amount) {
        player(name).getInventory().setItemInMainHand(new ItemStack(material, amount));
    }

    public void tp(String name, String world, double x, double y, double z, float yaw, float pitch) {
        player(name).teleport(new Location(server.world(world), x, y, z, yaw, pitch));
    }

    /** Turns the player to face the centre of a block. */
    public void look(String name, int x, int y, int z) {
        StandinPlayer player = player(name);
        Location eye = player.getEyeLocation();
        Location at = player.getLocation().clone();
        at.setDirection(new Vector(x + 0.5 - eye.getX(), y + 0.5 - eye.getY(), z + 0.5 - eye.getZ()));
        player.teleport(at);
    }

    public Block place(String name, Material material, int x, int y, int z, BlockFace facing) {
        StandinPlayer player = player(name);
        Block block = player.getWorld().getBlockAt(x, y, z);
        BlockState replaced = block.getState();
        block.setType(material);
        if (facing != null) {
            ((StandinBlock) block).setFacing(facing);
        }
        // The block below always counts as the one placed against, and nothing is taken from the
        // player's inventory, unlike a real server, which uses the clicked block and uses up the
        // held item outside creative mode.
        BlockPlaceEvent event = call(new BlockPlaceEvent(block, replaced, block.getRelative(BlockFace.DOWN), new ItemStack(material), player, true));
        if (event.isCancelled()) {
            replaced.update(true, false);
        }
        return block;
    }

    public void sign(String name, int x, int y, int z, String[] lines) {
        StandinPlayer player = player(name);
        Block block = player.getWorld().getBlockAt(x, y, z);
        String[] four = new String[4];
        for (int i = 0; i < 4; i++) {
            four[i] = i < lines.length ? lines[i] : "";
        }
        // The event fires whatever the block is and always for the front side, unlike a real
        // server, which fires it only when a player edits a sign, on whichever side they edit.
        SignChangeEvent event = call(new SignChangeEvent(block, player, four, Side.FRONT));
        if (!event.isCancelled() && block.getState() instanceof Sign) {
            Sign sign = (Sign) block.getState();
            for (int i = 0; i < 4; i++) {
                sign.getSide(Side.FRONT).setLine(i, event.getLine(i) == null ? "" : event.getLine(i));
            }
            sign.update();
        }
    }

    public void click(String name, int x, int y, int z, boolean right, boolean sneak) {
        StandinPlayer player = player(name);
        player.setSneaking(sneak);
        Block block = player.getWorld().getBlockAt(x, y, z);
        ItemStack hand = player.getInventory().getItemInMainHand();
        // The clicked face is always UP, unlike a real server, which reports the face the player
        // actually clicked.
        call(new PlayerInteractEvent(player, right ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK,
                hand == null || hand.getType() == Material.AIR ? null : hand, block, BlockFace.UP));
        player.setSneaking(false);
    }

    public void breakBlock(String name, int x, int y, int z) {
        StandinPlayer player = player(name);
        Block block = player.getWorld().getBlockAt(x, y, z);
        // Nothing is dropped when the block goes, unlike a real server, which drops the block's
        // items unless the event turns drops off.
        if (!call(new BlockBreakEvent(block, player)).isCancelled()) {
            block.setType(Material.AIR);
        }
    }

    /** Hangs an item frame on the given face of a block; returns its entity id, or -1 when placing was cancelled. */
    public int frame(String name, int x, int y, int z, BlockFace facing) {
        StandinPlayer player = player(name);
        Block block = player.getWorld().getBlockAt(x, y, z);
        StandinItemFrame frame = player.getWorld().hangItemFrame(block.getRelative(facing).getLocation(), facing);
        HangingPlaceEvent event = call(new HangingPlaceEvent(frame, player, block, facing, new ItemStack(Material.ITEM_FRAME)));
        if (event.isCancelled()) {
            frame.remove();
            return -1;
        }
        return frame.getEntityId();
    }

    private Entity entity(StandinPlayer player, int id) {
        for (Entity entity : player.getWorld().getEntities()) {
            if (entity.getEntityId() == id) {
                return entity;
            }
        }
        throw new IllegalArgumentException("No entity " + id + " in " + player.getWorld().getName());
    }

    public void interact(String name, int id, boolean sneak) {
        StandinPlayer player = player(name);
        Entity entity = entity(player, id);
        player.setSneaking(sneak);
        // As on a real server, the client sends "interact at" and then "interact"; each is its own event.
        call(new PlayerInteractAtEntityEvent(player, entity, new Vector(0, 0, 0)));
        call(new PlayerInteractEntityEvent(player, entity));
        player.setSneaking(false);
    }

    public void hit(String name, int id) {
        StandinPlayer player = player(name);
        // The damage is always 1 and is never applied to the entity, unlike a real server, which
        // works it out from the attack and applies it when the event is not cancelled.
        call(new EntityDamageByEntityEvent(player, entity(player, id), 1));
    }

    public void drop(String name) {
        StandinPlayer player = player(name);
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand == null || hand.getType() == Material.AIR) {
            return;
        }
        player.getInventory().setItemInMainHand(null);
        org.bukkit.entity.Item item = player.getWorld().dropItem(player.getLocation(), hand);
        if (call(new PlayerDropItemEvent(player, item)).isCancelled()) {
            item.remove();
            player.getInventory().setItemInMainHand(hand);
        }
    }

    /** The packets the player was sent since the last call, described one a line. */
    public List<String> packets(String name) {
        List<Object> packets = player(name).packets();
        List<String> lines = new ArrayList<>();
        synchronized (packets) {
            packets.forEach(p -> lines.add(String.valueOf(p)));
            packets.clear();
        }
        return lines;
    }

    public void time(String world, long ticks) {
        server.world(world).setFullTime(ticks);
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tick();
        }
    }

    public void stop() {
        for (StandinPlayer player : new ArrayList<>(server.players())) {
            quit(player.getName());
        }
        server.getPluginManager().disableAll();
        server.getScheduler().shutdown();
    }

    static UUID uuid(String name) {
        return StandinPlayer.offlineUuid(name);
    }
}
