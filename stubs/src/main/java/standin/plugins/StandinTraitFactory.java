// Stand-in server (standin): the Citizens stand-in's trait registry.
package standin.plugins;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.citizensnpcs.api.trait.Trait;
import net.citizensnpcs.api.trait.TraitFactory;
import net.citizensnpcs.api.trait.TraitInfo;
import net.citizensnpcs.api.trait.trait.Equipment;
import net.citizensnpcs.trait.Gravity;
import net.citizensnpcs.trait.LookClose;
import net.citizensnpcs.trait.SkinTrait;

/** Traits by name; Citizens' own traits are registered from the start. */
public class StandinTraitFactory implements TraitFactory {
    private final Map<String, TraitInfo> registered = new LinkedHashMap<>();

    public StandinTraitFactory() {
        // This stub registers only these four of Citizens' own traits, while Citizens registers
        // many more built-in traits from the start.
        registerTrait(TraitInfo.create(Equipment.class));
        registerTrait(TraitInfo.create(Gravity.class));
        registerTrait(TraitInfo.create(LookClose.class));
        registerTrait(TraitInfo.create(SkinTrait.class));
    }

    @Override
    public void registerTrait(TraitInfo info) {
        registered.put(info.getTraitName(), info);
    }

    @Override
    public void deregisterTrait(TraitInfo info) {
        registered.remove(info.getTraitName());
    }

    @Override
    public Collection<TraitInfo> getRegisteredTraits() {
        return new ArrayList<>(registered.values());
    }

    @Override
    public <T extends Trait> T getTrait(String name) {
        TraitInfo info = registered.get(name.toLowerCase());
        return info == null ? null : create(info.getTraitClass());
    }

    @Override
    public <T extends Trait> T getTrait(Class<T> clazz) {
        return registered.values().stream().anyMatch(info -> info.getTraitClass() == clazz) ? create(clazz) : null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Trait> T create(Class<? extends Trait> clazz) {
        try {
            return (T) clazz.getDeclaredConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            throw new IllegalStateException("Could not create trait " + clazz.getName(), e);
        }
    }
}
