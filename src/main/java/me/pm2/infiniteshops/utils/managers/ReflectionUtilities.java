package me.pm2.infiniteshops.utils.managers;

/**
 * Reflection helpers shared by the converters and the reload.
 */
public class ReflectionUtilities {

    private ReflectionUtilities() { }

    /**
     * The object as the given type, or null when it is null or not an instance of that type.
     */
    public static <T> T safeCast(Object object, Class<T> clazz) {
        // isInstance is false for null, so null needs no separate check.
        return clazz.isInstance(object) ? clazz.cast(object) : null;
    }

    /**
     * Called on reload to drop looked-up reflection state. Nothing here is cached, so there is
     * nothing to drop.
     */
    public static void clearLoaded() {
    }
}
