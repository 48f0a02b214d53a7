// Stand-in for Citizens (net.citizensnpcs): only the members this plug-in calls.
package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPCRegistry;
import net.citizensnpcs.api.trait.TraitFactory;

import standin.plugins.CitizensPlugin;

public final class CitizensAPI {
    private CitizensAPI() {
    }

    public static NPCRegistry getNPCRegistry() {
        return CitizensPlugin.registry();
    }

    public static TraitFactory getTraitFactory() {
        return CitizensPlugin.traitFactory();
    }
}
