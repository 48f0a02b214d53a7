/*
 * Bridges differences between server and authlib versions by reflection. It builds textured game
 * profiles, reads profile properties through whichever accessor exists, wraps a profile in the
 * ResolvableProfile form and unwraps it again, and probes sign and inventory APIs that differ
 * between versions. The profile helpers fit together: setGameProfile produces a GameProfile that
 * resolvableProfile can wrap, getFromResolvable finds a GameProfile inside such a wrapper, and
 * propertyMap and getValue read its properties. Depending on the method, a reflective failure
 * returns false or null, falls back to another accessor, or is rethrown as RuntimeException.
 */
package me.pm2.infiniteshops.utils.managers;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.shops.sign.SignUtils;

import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public class CompatibilityUtils {
    /**
     * Builds a GameProfile for the given UUID with the fixed name "Player" and stores the base64
     * string under the "textures" key of its property map. Any reflective failure is rethrown
     * wrapped in RuntimeException.
     */
    public static Object setGameProfile(final UUID id, final String base64) {
        try {
            Class<?> gpClass = Class.forName("com.mojang.authlib.GameProfile");
            Class<?> propClass = Class.forName("com.mojang.authlib.properties.Property");
            Class<?> propMapClass = Class.forName("com.mojang.authlib.properties.PropertyMap");
            Object profile = gpClass.getConstructor(UUID.class, String.class).newInstance(id, "Player");

            Method getProperties = gpClass.getMethod("getProperties");
            Object properties = getProperties.invoke(profile);

            Constructor<?> propConstructor = propClass.getConstructor(String.class, String.class);
            Object texture = propConstructor.newInstance("textures", base64);

            // put is looked up by its erased (Object, Object) signature, because getMethod matches
            // erased parameter types of the generic map method.
            Method putMethod = propMapClass.getMethod("put", Object.class, Object.class);
            putMethod.invoke(properties, "textures", texture);

            return profile;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads a Property's value through the reflective getValue accessor; when that method is
     * absent or the call fails, it falls back to the value() accessor.
     */
    public static String getValue(final Property property) {
        try {
            Method getValue = Property.class.getDeclaredMethod("getValue");
            getValue.setAccessible(true);

            return getValue.invoke(property).toString();

        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            return property.value();
        }
    }

    /**
     * Reports whether the loaded GameProfile class has a public no-argument method of this name; a
     * missing class or method gives false.
     */
    public static boolean safeCheck(String methodName) {
        try {
            Class<?> gameProfileClass = Class.forName("com.mojang.authlib.GameProfile");
            gameProfileClass.getMethod(methodName);
            return true;
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Wraps a profile as ResolvableProfile$Static holding Either.left(profile) and a
     * PlayerSkin$Patch whose four Optional parts are all empty. Either.left is static, hence the
     * null receiver. Any failure becomes a RuntimeException whose message holds only the stack
     * trace text.
     */
    public static Object resolvableProfile(final Object profile) {

        try {
            // Найдём нужные классы
            Class<?> resolvableProfileClass = Class.forName("net.minecraft.world.item.component.ResolvableProfile$Static");
            Class<?> eitherClass = Class.forName("com.mojang.datafixers.util.Either");
            Class<?> patchClass = Class.forName("net.minecraft.world.entity.player.PlayerSkin$Patch");

            // PlayerSkin.Patch(Optional.empty() x4)

            Constructor<?> patchConstructor = patchClass.getConstructor(
                    Optional.class, Optional.class, Optional.class, Optional.class
            );
            patchConstructor.setAccessible(true);

            Object emptyPath = patchConstructor.newInstance(
                    Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty()
            );

            // Вызываем Either.left(profile)
            Method leftMethod = eitherClass.getMethod("left", Object.class);
            leftMethod.setAccessible(true);
            Object left = leftMethod.invoke(null, profile);

            // Создаём ResolvableProfile.Static(Either.left(profile), Patch())
            Constructor<?> resolvableProfileConstructor = resolvableProfileClass.getConstructor(eitherClass, patchClass);
            resolvableProfileConstructor.setAccessible(true);

            return resolvableProfileConstructor.newInstance(left, emptyPath);
        } catch (Exception e) {
            throw new RuntimeException("Failed to create ResolvableProfile: " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Returns the property map of a GameProfile, calling properties() when GameProfile has that
     * method and getProperties() otherwise; non-GameProfile input or any reflective failure yields
     * null.
     */
    public static PropertyMap propertyMap(final Object profile) {
        if(!(profile instanceof GameProfile)) return null;
        try {
            Method method = safeCheck("properties") ?
                    profile.getClass().getMethod("properties") : profile.getClass().getMethod("getProperties");
            Object result = method.invoke(profile);
            return (PropertyMap) result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the top inventory of the player's open view, found by reflection on the view's
     * runtime class; an offline player gives null, and reflective failures are rethrown as
     * RuntimeException.
     */
    public static Inventory getTopInventory(Player player) {
        try {
            Object view = player.getOpenInventory();

            if(!player.isOnline()) return null;

            Method getTopInventory = view.getClass().getMethod("getTopInventory");
            getTopInventory.setAccessible(true);
            return (Inventory) getTopInventory.invoke(view);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Computed once when the class loads: true only if the Side class exists and Sign has
     * getSide(Side).
     */
    private static final boolean HAS_SIGN_SIDE = detectSignSide();

    private static boolean detectSignSide() {
        try {
            Class<?> sideClass = Class.forName("org.bukkit.block.sign.Side");
            Sign.class.getMethod("getSide", sideClass);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * True only for blocks whose material name contains SIGN, and then only when the cached side
     * support holds.
     */
    public static boolean hasSide(Block block) {
        if(!block.getType().toString().contains("SIGN")) return false;
        return HAS_SIGN_SIDE;
    }

    /**
     * Unlike the block overload, this re-checks on every call against the sign's runtime class
     * instead of using the cached flag.
     */
    public static boolean hasSide(Sign sign) {
        try {
            Class<?> sideClass = Class.forName("org.bukkit.block.sign.Side");
            sign.getClass().getMethod("getSide", sideClass);
            return true; // метод найден → есть Side
        } catch (NoSuchMethodException | ClassNotFoundException ignored) {
            return false; // метода нет → значит старая версия
        }
    }


    /**
     * Blanks all four lines through SignUtils, then calls removeGamble on the plugin's NBT helper
     * for the same sign.
     */
    public static void clearSides(Sign sign) {
        SignUtils.setSignLines(sign.getBlock(), new String[]{"", "", "", ""});
        InfiniteShops.getInstance().getNbtUtils().removeGamble(sign);
    }

    /**
     * Searches only fields declared by the object's own class, in reflection order. It returns the
     * first field that is a GameProfile, or an Either whose left side holds one. Null fields are
     * skipped, and null is returned when nothing matches.
     */
    public static GameProfile getFromResolvable(Object profile) {
        try {
            Class<?> eitherClass = Class.forName("com.mojang.datafixers.util.Either");

            for (Field field : profile.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                Object value = field.get(profile);
                if (value == null) continue;

                if (value instanceof GameProfile) {
                    return (GameProfile) value;
                }

                if (eitherClass.isInstance(value)) {
                    Method left = eitherClass.getMethod("left");
                    Object optional = left.invoke(value);
                    if (optional instanceof Optional) {
                        Optional<?> opt = (Optional<?>) optional;
                        if (opt.isPresent()) {
                            Object gp = opt.get();
                            if (gp instanceof GameProfile) {
                                return (GameProfile) gp;
                            }
                        }
                    }
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

}
