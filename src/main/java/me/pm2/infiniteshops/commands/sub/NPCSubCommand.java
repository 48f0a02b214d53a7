/*
 * Runs the "npc" subcommand, which needs a player with NPC_MENU permission who passes PremiumGate.
 * With no argument it opens the NPC GUI at page 0. Any first argument other than "create" sends
 * help and opens that GUI. "create <name…> [-c] [-t type]" needs the NPC permission and spawns a
 * Citizens NPC at the player's location. That NPC gets the shop, look-close, gravity, equipment
 * and, if available, skin traits. Its id is recorded against the player in NPCInventory before
 * that player's settings are loaded.
 */
package me.pm2.infiniteshops.commands.sub;

import java.util.Collections;
import java.util.List;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.shops.gui.NPCInventory;
import me.pm2.infiniteshops.shops.npc.NPCShopTrait;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.PremiumGate;
import me.pm2.infiniteshops.utils.managers.LocationUtils;
import me.pm2.infiniteshops.utils.managers.NPCUtils;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.trait.trait.Equipment;
import net.citizensnpcs.trait.Gravity;
import net.citizensnpcs.trait.LookClose;
import net.citizensnpcs.trait.SkinTrait;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public class NPCSubCommand extends SubCommand {

    private final InfiniteShops infiniteShops;

    public NPCSubCommand(InfiniteShops infiniteShops) {
        super(
                "npc",
                0,
                "&fUsage: /infiniteshops npc",
                getPermission("NPC"),
                "citizens",
                "citizen"
        );
        this.infiniteShops = infiniteShops;
    }

    /**
     * The fully qualified class name is checked with NPCUtils.exists before SkinTrait is added.
     */
    private static final String SKIN_TRAIT = "net.citizensnpcs.trait.SkinTrait";

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            Message.sendMessage(sender, Message.COMMAND_FOR_PLAYERS);
            return false;
        }
        if (!hasPermission(sender, "NPC_MENU")) {
            Message.sendMessage(sender, Message.NO_PERMISSION);
            return false;
        }
        Player player = (Player) sender;
        if (!PremiumGate.check(player, "In-game NPC shop editing")) {
            return false;
        }
        if (args.length == 0) {
            infiniteShops.getManager(NPCInventory.class).loadNPCGUI(player, 0);
            return false;
        }
        if (!hasPermission(sender, "NPC")) {
            Message.sendMessage(player, Message.NO_PERMISSION);
            return false;
        }
        // The match is case-sensitive, so "Create" shows help and opens the GUI.
        if (!args[0].equals("create")) {
            Message.MessageList.sendMessage(sender, Message.MessageList.NPC_CREATE_HELP);
            infiniteShops.getManager(NPCInventory.class).loadNPCGUI(player, 0);
            return false;
        }
        // "create" with no further words sends help and spawns nothing.
        if (args.length < 2) {
            Message.MessageList.sendMessage(sender, Message.MessageList.NPC_CREATE_HELP);
            return false;
        }
        // Flags may appear anywhere after "create", and the word right after "-t" is taken as the
        // type. Other words join with spaces. For ["create","-t","VILLAGER","Market","Guy"], the
        // type is VILLAGER and the name is "Market Guy".
        StringBuilder stringBuilder = new StringBuilder();
        boolean center = false;
        int nextArg = 0;
        String entityType = "";
        for (int i = 1; i < args.length; i++) {
            if (nextArg != 0 && i == nextArg) {
                entityType = args[i];
            } else if (args[i].equalsIgnoreCase("-c")) {
                center = true;
            } else if (args[i].equalsIgnoreCase("-t")) {
                nextArg = i + 1;
            } else {
                stringBuilder.append(args[i]);
                if (i < args.length - 1) {
                    stringBuilder.append(" ");
                }
            }
        }
        // PLAYER is the default. An unknown type sends INVALID_ENTITY_TYPE, but creation still
        // goes on with PLAYER.
        EntityType entity = EntityType.PLAYER;
        if (!entityType.equalsIgnoreCase("")) {
            try {
                entity = EntityType.valueOf(entityType.toUpperCase());
            } catch (IllegalArgumentException e) {
                Message.sendMessage(sender, Message.INVALID_ENTITY_TYPE, "%entityType%;" + entityType.toUpperCase());
            }
        }
        NPC npc;
        // NPCUtils.hasCreate chooses between the registry call that creates at a location and
        // creating first and then spawning. Both use the centered location when "-c" was given.
        if (NPCUtils.hasCreate()) {
            npc = CitizensAPI.getNPCRegistry().createNPC(entity, ColorUtils.format(stringBuilder.toString()), center ? LocationUtils.getLocationCentered(player.getLocation()) : player.getLocation());
        } else {
            npc = CitizensAPI.getNPCRegistry().createNPC(entity, ColorUtils.format(stringBuilder.toString()));
            npc.spawn(center ? LocationUtils.getLocationCentered(player.getLocation()) : player.getLocation());
        }
        infiniteShops.getManager(NPCInventory.class).addNPCId(player, npc.getId());
        npc.addTrait(NPCShopTrait.class);
        npc.addTrait(LookClose.class);
        npc.addTrait(Gravity.class);
        npc.addTrait(Equipment.class);
        if (NPCUtils.exists(SKIN_TRAIT)) {
            npc.addTrait(SkinTrait.class);
        }
        NPCUtils.getLookClose(npc).lookClose(true);
        Gravity gravity = NPCUtils.getGravity(npc);
        // The gravity API is picked at runtime. setHasGravity(false) is used when that method
        // exists; otherwise "gravitate" is called reflectively with false.
        if (NPCUtils.hasMethod(gravity.getClass(), "setHasGravity", boolean.class)) {
            gravity.setHasGravity(false);
        } else {
            NPCUtils.invokeMethod(gravity, "gravitate", false);
        }
        infiniteShops.getManager(NPCInventory.class).loadNPCSettings(player);
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, String[] args) {
        // Suggestions are fixed hints by position. Only the fifth argument is matched, through
        // NPCInventory.entityTypes with the typed text.
        if (sender instanceof ConsoleCommandSender)
            return Collections.emptyList();
        if (!hasPermission(sender, "NPC"))
            return Collections.emptyList();
        if (args.length == 1) {
            return Collections.singletonList("create");
        } else if (args.length == 2) {
            return Collections.singletonList("your_desired_name");
        } else if (args.length == 3) {
            return Collections.singletonList("-c (sets NPC to center of block)");
        } else if (args.length == 4) {
            return Collections.singletonList("-t (sets the entity type)");
        } else if (args.length == 5) {
            return infiniteShops.getManager(NPCInventory.class).entityTypes(args[4]);
        } else {
            return Collections.emptyList();
        }
    }
}
