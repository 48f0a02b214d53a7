package me.pm2.infiniteshops.utils.builder;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import me.pm2.infiniteshops.utils.managers.CompatibilityUtils;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Builds player heads from a texture or a player name, and reads the texture back. The texture
 * lives in the "profile" field of the server's skull meta, which is reached by reflection.
 */
public class SkullCreator {

    private SkullCreator() { }

    /**
     * A head carrying the base64 "textures" value. The profile id is derived from the texture, so
     * two heads made from the same texture are alike. Servers whose meta keeps a wrapper instead
     * of a GameProfile get the profile wrapped.
     */
    public static ItemStack itemFromBase64(String base64) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        Object profile = CompatibilityUtils.setGameProfile(
                UUID.nameUUIDFromBytes(base64.getBytes(StandardCharsets.UTF_8)), base64);
        try {
            Field field = profileField(meta);
            field.set(meta, field.getType().isInstance(profile) ? profile : CompatibilityUtils.resolvableProfile(profile));
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        // getItemMeta hands out a copy, so the field written above only reaches the item once the
        // meta is set back.
        item.setItemMeta(meta);
        return item;
    }

    /**
     * A head owned by the named player; the server fills in that player's skin.
     */
    @SuppressWarnings("deprecation")
    public static ItemStack itemFromName(String name) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        meta.setOwner(name);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The first "textures" value of the head's profile, or null when the head has no profile or
     * the profile holds no texture.
     */
    public static String getBase64(SkullMeta meta) {
        try {
            Object value = profileField(meta).get(meta);
            if (value == null) return null;
            // Any other value is taken as the wrapper and unwrapped to its GameProfile.
            GameProfile profile = value instanceof GameProfile ? (GameProfile) value : CompatibilityUtils.getFromResolvable(value);
            PropertyMap properties = CompatibilityUtils.propertyMap(profile);
            if (properties == null) return null;
            // The loop returns on its first pass, so only the first texture counts. An empty
            // collection falls through to null.
            for (Property property : properties.get("textures")) {
                return CompatibilityUtils.getValue(property);
            }
            return null;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks for the "profile" field from the meta's own class up through its superclasses.
     */
    private static Field profileField(SkullMeta meta) throws NoSuchFieldException {
        // The server's meta class may inherit the field rather than declare it, so the search
        // climbs until getSuperclass gives null.
        for (Class<?> clazz = meta.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField("profile");
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        // Reached only when no class in the chain declares the field.
        throw new NoSuchFieldException("profile");
    }
}
