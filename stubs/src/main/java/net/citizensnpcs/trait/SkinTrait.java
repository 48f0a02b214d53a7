// Stand-in for Citizens (net.citizensnpcs): only the members this plug-in calls.
package net.citizensnpcs.trait;

import net.citizensnpcs.api.trait.Trait;
import net.citizensnpcs.api.trait.TraitName;
import net.citizensnpcs.api.util.DataKey;

/**
 * A player NPC's skin: the name of the player whose skin is used and the skin's texture value. The
 * texture of a named skin is fetched from Mojang's servers by the real plug-in, which the stand-in
 * cannot reach, so it stays unset after setSkinName.
 */
@TraitName("skintrait")
public class SkinTrait extends Trait {
    private String skinName;
    private String textureRaw;

    public SkinTrait() {
        super("skintrait");
    }

    public void setSkinName(String name) {
        this.skinName = name;
        this.textureRaw = null;
    }

    /** The base64 "textures" value, or null when none is known. */
    public String getTexture() {
        return textureRaw;
    }

    @Override
    public void save(DataKey key) {
        key.setString("skinName", skinName);
    }
}
