/*
 * Records one pending filler change for a menu slot, pairing a fixed slot and Actions value with a
 * Material that is set later and is null until then. PlayerMenuEditor keeps these through
 * addChanges.
 */
package me.pm2.infiniteshops.shops.editor;

import org.bukkit.Material;

public class FillerEditor {

    private final int slot;
    private Material material;
    private PlayerMenuEditor.Actions action;

    public FillerEditor(int slot, PlayerMenuEditor.Actions action) {
        this.slot = slot;
        this.action = action;
    }

    public int getSlot() {
        return slot;
    }

    public PlayerMenuEditor.Actions getAction() {
        return action;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }
}
