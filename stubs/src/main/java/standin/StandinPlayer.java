// Stand-in server (standin): an online player: messages and packets received, permissions, inventory and open view, experience, position and sight.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.Vector;

public class StandinPlayer extends StandinEntity implements Player {
    private final String name;
    private volatile boolean op;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<Object> packets = new CopyOnWriteArrayList<>();
    private final List<String> sounds = new CopyOnWriteArrayList<>();
    private final StandinPlayerInventory inventory = new StandinPlayerInventory(this);
    private final StandinInventoryView craftingView;
    private volatile StandinInventoryView view;
    private boolean closing;
    private StandinMerchant trading;
    private ItemStack cursor;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean sneaking;
    private int level;
    private float exp;
    private final Set<NamespacedKey> discoveredRecipes = ConcurrentHashMap.newKeySet();

    public StandinPlayer(String name, UUID uuid) {
        super(EntityType.PLAYER, new Location(StandinServer.get().world("world"), 0.5, 64, 0.5), uuid);
        this.name = name;
        this.craftingView = new StandinInventoryView(this,
                new StandinCraftingInventory(this, InventoryType.CRAFTING, 5, null), "Crafting");
        this.view = craftingView;
    }

    /** Every text sent to the player, in order: chat lines, "[actionbar] " lines, components as legacy text. */
    public List<String> messages() {
        return messages;
    }

    /** The packets sent to the player (by the ProtocolLib stand-in). */
    public List<Object> packets() {
        return packets;
    }

    /** The names of the sounds played to the player. */
    public List<String> sounds() {
        return sounds;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public void setPermission(String node, boolean value) {
        permissions.put(node.toLowerCase(), value);
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    /** The UUID an offline-mode server gives a name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    /** An explicit grant or denial wins; else the node's plugin.yml default, for an operator or not. */
    @Override
    public boolean hasPermission(String node) {
        Boolean value = permissions.get(node.toLowerCase());
        if (value != null) {
            return value;
        }
        return StandinServer.get().permissionDefault(node, op);
    }

    @Override
    public Player.Spigot spigot() {
        return new Player.Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                messages.add(BaseComponent.toLegacyText(components));
            }

            @Override
            public void sendMessage(ChatMessageType position, BaseComponent... components) {
                String text = BaseComponent.toLegacyText(components);
                messages.add(position == ChatMessageType.ACTION_BAR ? "[actionbar] " + text : text);
            }
        };
    }

    @Override
    public boolean isOnline() {
        return StandinServer.get().players().contains(this);
    }

    @Override
    public boolean hasPlayedBefore() {
        return StandinServer.get().hasJoinedBefore(getUniqueId());
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    @Override
    public boolean performCommand(String command) {
        return Bukkit.dispatchCommand(this, command);
    }

    /** Says a chat line: AsyncPlayerChatEvent, then "<name> message" to each recipient unless cancelled. */
    @Override
    public void chat(String message) {
        Set<Player> recipients = new HashSet<>(StandinServer.get().players());
        // Any format set on the event is ignored and the line is built from the name, unlike
        // Bukkit, which formats it with the event's format and the player's display name.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(!Bukkit.isPrimaryThread(), this, message, recipients);
        StandinServer.get().getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            for (Player recipient : recipients) {
                recipient.sendMessage("<" + name + "> " + event.getMessage());
            }
        }
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Only the sound's name is recorded and the location, volume and pitch are ignored, unlike
        // Bukkit, which sends the sound to the client at that location.
        sounds.add(String.valueOf(sound));
    }

    /** There is no client to resend the inventory to. */
    @Override
    public void updateInventory() {
    }

    @Override
    public boolean teleport(Location to) {
        // No PlayerTeleportEvent is fired and the result is always true, unlike Bukkit, which
        // fires that event and returns false when a listener cancels it.
        World from = location.getWorld();
        location = to.clone();
        if (from != to.getWorld()) {
            StandinServer.get().getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
        }
        return true;
    }

    @Override
    public Location getEyeLocation() {
        // The eye height is a fixed 1.62 even while sneaking, unlike Bukkit, where a sneaking
        // player's eyes sit lower.
        return getLocation().add(0, 1.62, 0);
    }

    @Override
    public Block getTargetBlock(Set<Material> transparent, int maxDistance) {
        return trace(transparent, maxDistance, false);
    }

    @Override
    public Block getTargetBlockExact(int maxDistance) {
        return trace(null, maxDistance, true);
    }

    /** Steps along the line of sight from the eyes; the first block that is not see-through, or (not exact) the last one reached. */
    private Block trace(Set<Material> transparent, int maxDistance, boolean exact) {
        Location eye = getEyeLocation();
        Vector direction = eye.getDirection();
        StandinWorld world = getWorld();
        StandinBlock last = null;
        for (double travelled = 0; travelled <= maxDistance; travelled += 0.02) {
            int x = Location.locToBlock(eye.getX() + direction.getX() * travelled);
            int y = Location.locToBlock(eye.getY() + direction.getY() * travelled);
            int z = Location.locToBlock(eye.getZ() + direction.getZ() * travelled);
            if (last != null && last.getX() == x && last.getY() == y && last.getZ() == z) {
                continue;
            }
            last = world.blockAt(x, y, z);
            Material type = last.getType();
            // For the exact form, any non-air block stops the trace, unlike Bukkit, which
            // ray-traces against collision shapes, so blocks that have none, such as tall grass,
            // are passed through.
            if (transparent == null ? !type.isAir() : !transparent.contains(type)) {
                return last;
            }
        }
        return exact ? null : last;
    }

    @Override
    public EntityEquipment getEquipment() {
        return inventory;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView getOpenInventory() {
        return view;
    }

    /** Opens a view of the inventory over the player's own, closing the open one (InventoryCloseEvent) first. */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        StandinInventory top = (StandinInventory) inventory;
        return open(new StandinInventoryView(this, top, top.getTitle()));
    }

    @Override
    public InventoryView openMerchant(Merchant merchant, boolean force) {
        StandinMerchant standin = (StandinMerchant) merchant;
        if (standin.isTrading() && !force) {
            return null;
        }
        StandinInventory top = new StandinInventory(null, InventoryType.MERCHANT, 3, standin.getTitle());
        InventoryView opened = open(new StandinInventoryView(this, top, top.getTitle()));
        standin.setTrader(this);
        trading = standin;
        return opened;
    }

    private InventoryView open(StandinInventoryView next) {
        if (view != craftingView) {
            closeInventory();
        }
        view = next;
        return next;
    }

    /** Fires InventoryCloseEvent for the open view, then returns to the player's own view; the cursor goes back to the inventory. */
    @Override
    public void closeInventory() {
        if (closing) {
            return;
        }
        StandinInventoryView closed = view;
        closing = true;
        try {
            StandinServer.get().getPluginManager().callEvent(new InventoryCloseEvent(closed));
        } finally {
            closing = false;
        }
        if (trading != null && closed.getTopInventory().getType() == InventoryType.MERCHANT) {
            trading.setTrader(null);
            trading = null;
        }
        if (view == closed) {
            view = craftingView;
        }
        if (cursor != null) {
            ItemStack held = cursor;
            cursor = null;
            for (ItemStack left : inventory.addItem(held).values()) {
                getWorld().dropItemNaturally(getLocation(), left);
            }
        }
    }

    @Override
    public ItemStack getItemOnCursor() {
        return cursor == null ? new ItemStack(Material.AIR) : cursor;
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        // No PlayerGameModeChangeEvent is fired, unlike Bukkit, where a listener can cancel the
        // change.
        this.gameMode = mode;
    }

    @Override
    public boolean discoverRecipe(NamespacedKey recipe) {
        return discoveredRecipes.add(recipe);
    }

    @Override
    public boolean undiscoverRecipe(NamespacedKey recipe) {
        return discoveredRecipes.remove(recipe);
    }

    @Override
    public Set<NamespacedKey> getDiscoveredRecipes() {
        return Collections.unmodifiableSet(new HashSet<>(discoveredRecipes));
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public float getExp() {
        return exp;
    }

    @Override
    public void setExp(float exp) {
        this.exp = exp;
    }

    @Override
    public String toString() {
        return "StandinPlayer{name=" + name + "}";
    }
}
