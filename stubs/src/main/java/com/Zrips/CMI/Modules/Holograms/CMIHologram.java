// Stand-in for CMI (com.Zrips.CMI): only the members this plug-in calls.
package com.Zrips.CMI.Modules.Holograms;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.Zrips.CMI.CMI;

import net.Zrips.CMILib.Container.CMILocation;

import org.bukkit.Location;

public class CMIHologram {
    private final String name;
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private final List<String> shown = new CopyOnWriteArrayList<>();
    private CMILocation location;
    private boolean persistent;

    public CMIHologram(String name, CMILocation location) {
        this.name = name;
        this.location = location;
    }

    public String getName() {
        return name;
    }

    CMILocation getLocation() {
        return location;
    }

    boolean isPersistent() {
        return persistent;
    }

    /** The lines (the live list). */
    public List<String> getLines() {
        return lines;
    }

    public void setLines(List<String> lines) {
        this.lines.clear();
        this.lines.addAll(lines);
    }

    /** Shows the current lines. */
    public void update() {
        shown.clear();
        shown.addAll(lines);
    }

    /** Marks the hologram to be written by the manager's save. */
    public void makePersistent() {
        persistent = true;
    }

    public void moveTo(Location location) {
        this.location = new CMILocation(location.getWorld(), location.getX(), location.getY(), location.getZ());
    }

    /** Hides the hologram and takes it out of the manager (and out of the file when persistent). */
    public void remove() {
        shown.clear();
        CMI.getInstance().getHologramManager().removeHolo(this);
        if (persistent) {
            CMI.getInstance().getHologramManager().save();
        }
    }
}
