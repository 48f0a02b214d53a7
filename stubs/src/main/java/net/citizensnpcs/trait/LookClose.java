// Stand-in for Citizens (net.citizensnpcs): only the members this plug-in calls.
package net.citizensnpcs.trait;

import net.citizensnpcs.api.trait.Trait;
import net.citizensnpcs.api.trait.TraitName;
import net.citizensnpcs.api.util.DataKey;

/** Whether the NPC turns to look at nearby players. */
@TraitName("lookclose")
public class LookClose extends Trait {
    private boolean enabled;

    public LookClose() {
        super("lookclose");
    }

    public void lookClose(boolean lookClose) {
        this.enabled = lookClose;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void save(DataKey key) {
        key.setBoolean("enabled", enabled);
    }
}
