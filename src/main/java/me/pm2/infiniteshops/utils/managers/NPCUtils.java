/*
 * Static helpers that work across Citizens API levels. Most methods use reflection to probe for a
 * newer method such as getTraitOptional, getRegisteredTraits or deregisterTrait, then take either
 * the newer or the older call path. The same reflection helpers also read private fields, invoke
 * methods by name with a primitive-parameter fallback, test whether classes exist and read a
 * metadata key. Probes are not cached, so each helper call repeats its lookup.
 */
package me.pm2.infiniteshops.utils.managers;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.shops.npc.NPCShopTrait;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;
import net.citizensnpcs.api.trait.TraitFactory;
import net.citizensnpcs.api.trait.TraitInfo;
import net.citizensnpcs.api.trait.trait.Equipment;
import net.citizensnpcs.trait.Gravity;
import net.citizensnpcs.trait.LookClose;
import net.citizensnpcs.trait.SkinTrait;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"unchecked"})
public class NPCUtils {

    @SuppressWarnings("deprecation")
    public static void registerTrait() {
        // The newer path checks the registered set for NPCShopTrait and registers it with stats
        // opt-in. The older path looks it up by the name "npcshoptrait" and registers it under
        // that name. Either path dispatches "citizens reload" twice from the console in the next
        // main-thread task.
        if (hasMethod(TraitFactory.class, "getRegisteredTraits")) {
            if (!CitizensAPI.getTraitFactory().getRegisteredTraits().contains(TraitInfo.create(NPCShopTrait.class))) {
                CitizensAPI.getTraitFactory().registerTrait(TraitInfo.create(NPCShopTrait.class).optInToStats());
                Bukkit.getScheduler().runTask(InfiniteShops.getInstance(), () -> {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "citizens reload");
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "citizens reload");
                });
            }
        } else {
            if (CitizensAPI.getTraitFactory().getTrait("npcshoptrait") == null) {
                CitizensAPI.getTraitFactory().registerTrait(TraitInfo.create(NPCShopTrait.class).withName("npcshoptrait"));
                Bukkit.getScheduler().runTask(InfiniteShops.getInstance(), () -> {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "citizens reload");
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "citizens reload");
                });
            }
        }
    }

    public static void unregisterTrait() {
        // Returns without doing anything when TraitFactory has no public
        // deregisterTrait(TraitInfo).
        if (!hasMethod(TraitFactory.class, "deregisterTrait", TraitInfo.class)) return;
        if (hasMethod(TraitFactory.class, "getRegisteredTraits")) {
            // Matches the trait by the name "npcshoptrait" ignoring case, and deregisters only the
            // first match.
            TraitInfo traitInfo = CitizensAPI.getTraitFactory().getRegisteredTraits()
                    .stream()
                    .filter(trait -> trait.getTraitName().equalsIgnoreCase("npcshoptrait"))
                    .findFirst()
                    .orElse(null);
            if (traitInfo != null)
                CitizensAPI.getTraitFactory().deregisterTrait(traitInfo);
        } else if (CitizensAPI.getTraitFactory().getTrait(NPCShopTrait.class) != null)
            CitizensAPI.getTraitFactory().deregisterTrait(TraitInfo.create(NPCShopTrait.class));
    }

    public static boolean hasGravity(NPC npc) {
        if (hasMethod(NPC.class, "getTraitOptional", Class.class))
            return npc.getTraitOptional(Gravity.class).isPresent() && !npc.getTraitOptional(Gravity.class).get().hasGravity();
        else return npc.getTrait(Gravity.class) != null && npc.getTrait(Gravity.class).hasGravity();
    }

    public static @Nullable NPCShopTrait getNpcShopTrait(NPC npc) {
        // Returns null on either path when the NPC has no NPCShopTrait.
        if (hasMethod(NPC.class, "getTraitOptional", Class.class)) {
            if (npc.getTraitOptional(NPCShopTrait.class).isPresent())
                return npc.getTraitOptional(NPCShopTrait.class).get();
            return null;
        } else {
            if (npc.getTrait(NPCShopTrait.class) != null)
                return (npc.getTrait(NPCShopTrait.class));
            return null;
        }
    }

    public static String getSkin(NPC npc) {
        // The newer path needs a SkinTrait attached, because Optional.get throws otherwise. The
        // older path reads the NPC data entry "player-skin-textures" as a String.
        if (hasMethod(NPC.class, "getTraitOptional", Class.class))
            return (npc.getTraitOptional(SkinTrait.class)).get().getTexture();
        else return (String) npc.data().get("player-skin-textures");
    }

    public static Equipment getEquipment(NPC npc) {
        // On the newer path the Equipment trait must be attached, or Optional.get throws. The same
        // holds for getLookClose and getGravity below.
        if (hasMethod(NPC.class, "getTraitOptional", Class.class)) return npc.getTraitOptional(Equipment.class).get();
        else return npc.getTrait(Equipment.class);
    }

    public static Equipment.EquipmentSlot getBody() {
        // Tries the constant "BODY" first and falls back to "CHESTPLATE" when the enum has no such
        // constant.
        try {
            return Equipment.EquipmentSlot.valueOf("BODY");
        } catch (IllegalArgumentException e) {
            return Equipment.EquipmentSlot.valueOf("CHESTPLATE");
        }
    }

    public static LookClose getLookClose(NPC npc) {
        if (hasMethod(NPC.class, "getTraitOptional", Class.class)) return npc.getTraitOptional(LookClose.class).get();
        else return npc.getTrait(LookClose.class);
    }

    public static Gravity getGravity(NPC npc) {
        if (hasMethod(NPC.class, "getTraitOptional", Class.class)) return npc.getTraitOptional(Gravity.class).get();
        else return npc.getTrait(Gravity.class);
    }

    public static boolean isLookClose(NPC npc) {
        // The older path reads the private "enabled" field of LookClose reflectively and parses
        // its string form, so "true" gives true.
        if (hasMethod(NPC.class, "getTraitOptional", Class.class))
            return npc.getTraitOptional(LookClose.class).get().isEnabled();
        else return npc.getTrait(LookClose.class) != null && Boolean.parseBoolean(getObject(npc.getTrait(LookClose.class), "enabled").toString());
    }

    public static boolean hasMethod(Class<?> clazz, String name, Class<?>... args) {
        try {
            // getMethod sees only public methods, inherited ones included, whose parameter types
            // match exactly.
            clazz.getMethod(name, args);
            return true;
        } catch (NoSuchMethodException ignored) {
            return false;
        }
    }

    public static Object getObject(Object instance, String field) {
        try {
            // getDeclaredField searches only the instance's own runtime class, not its
            // superclasses. A missing field or denied access becomes a RuntimeException.
            Field f = instance.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(instance);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean hasMetadata() {
        try {
            // True when Citizens has the nested type NPC.Metadata.
            Class.forName("net.citizensnpcs.api.npc.NPC$Metadata");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    public static boolean hasCreate() {
        try {
            // True when NPCRegistry offers createNPC(EntityType, String, Location).
            NPCRegistry.class.getMethod("createNPC", EntityType.class, String.class, Location.class);
            return true;
        } catch (NoSuchMethodException ignored) {
        }
        return false;
    }

    // Maps each wrapper class to its primitive type, so invokeMethod can find methods declared
    // with primitive parameters.
    private static final Map<Class<?>, Class<?>> PRIMITIVES = new HashMap<Class<?>, Class<?>>() {{
        put(Integer.class, Integer.TYPE);
        put(Boolean.class, Boolean.TYPE);
        put(Double.class, Double.TYPE);
        put(Float.class, Float.TYPE);
        put(Long.class, Long.TYPE);
        put(Short.class, Short.TYPE);
        put(Byte.class, Byte.TYPE);
        put(Character.class, Character.TYPE);
    }};

    public static void invokeMethod(Object instance, String method, Object arg) {
        // arg must be non-null. The lookup uses its exact runtime class, so a method declared with
        // a supertype parameter is not found.
        final Class<?> type = arg.getClass();
        final Class<?> primitive = PRIMITIVES.get(type);
        try {
            Method m;
            try {
                // For example, Boolean true first tries method(Boolean), then method(boolean)
                // through PRIMITIVES.
                m = instance.getClass().getMethod(method, type);
            } catch (final NoSuchMethodException e) {
                if (primitive == null) {
                    // Arguments that are not wrapper types have no fallback, so the lookup failure
                    // is rethrown.
                    throw e;
                }
                m = instance.getClass().getMethod(method, primitive);
            }
            m.setAccessible(true);
            m.invoke(instance, arg);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Checks if a class exists given its name.
     *
     * @param className Name of the class
     * @return true if the class exists, false otherwise
     */
    public static boolean exists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    public static String getStringFromMeta(Object meta) {
        try {
            final Class<?> clazz = Class.forName("net.citizensnpcs.api.npc.NPC$Metadata");
            // meta must be non-null. A value that is not an NPC.Metadata gives "null_metadata". If
            // the type or getKey cannot be reached reflectively, the result falls back to
            // meta.toString().
            if (!clazz.isAssignableFrom(meta.getClass())) return "null_metadata";
            final Method method = clazz.getMethod("getKey");
            method.setAccessible(true);
            return String.valueOf(method.invoke(meta));
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException ignored) {
            return meta.toString();
        }
    }
}
