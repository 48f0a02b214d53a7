/*
 * Abstract base for shop importers: subclasses supply convert and getName and inherit the plugin
 * instance captured at construction. Helpers pick a random Material, produce a type-based default
 * value, and cast values through ReflectionUtilities.
 */
package me.pm2.infiniteshops.converter;

import java.util.Collections;
import java.util.List;
import java.util.Random;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.utils.managers.ReflectionUtilities;

import org.bukkit.Material;

public abstract class ConverterManager {
    protected final InfiniteShops instance;
    private String name;

    public ConverterManager(String name){
        this.instance = InfiniteShops.getInstance();
        this.name = name;
    }


    /**
     * Snapshot of every Material taken once per converter; getRandomMaterial indexes it uniformly
     * with random.
     */
    protected final Material[] materials = Material.values();
    protected final Random random = new Random();

    protected Material getRandomMaterial() {
        return materials[random.nextInt(materials.length)];
    }

    /**
     * Checks run in order, and isAssignableFrom also matches supertypes. For example,
     * compare(Object.class) hits the first branch and returns a random Material, not a List. Types
     * matching none of the three branches yield null.
     */
    protected Object compare(Class<?> classValue) {
        if (classValue.isAssignableFrom(Material.class)) {
            return getRandomMaterial();
        } else if (classValue.isAssignableFrom(List.class)) {
            return Collections.emptyList();
        } else if (classValue.isAssignableFrom(String.class)) {
            return "";
        }
        return null;
    }

    protected <T> T cast(Object obj, Class<T> clazz) {
        return ReflectionUtilities.safeCast(obj, clazz);
    }

    public ConverterManager(){
        this.instance = InfiniteShops.getInstance();
    }
    public abstract void convert(boolean copyMain);
    public abstract String getName();
}
