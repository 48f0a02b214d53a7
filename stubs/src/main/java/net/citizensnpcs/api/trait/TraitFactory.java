// Stand-in for Citizens (net.citizensnpcs): only the members this plug-in calls.
package net.citizensnpcs.api.trait;

import java.util.Collection;

public interface TraitFactory {
    void registerTrait(TraitInfo info);

    void deregisterTrait(TraitInfo info);

    Collection<TraitInfo> getRegisteredTraits();

    /** A new instance of the trait registered under this name, or null when none is. */
    <T extends Trait> T getTrait(String name);

    /** A new instance of this trait class, or null when it is not registered. */
    <T extends Trait> T getTrait(Class<T> clazz);
}
