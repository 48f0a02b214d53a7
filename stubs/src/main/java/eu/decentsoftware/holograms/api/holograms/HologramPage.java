// Stand-in for DecentHolograms (eu.decentsoftware.holograms): only the members this plug-in calls.
package eu.decentsoftware.holograms.api.holograms;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HologramPage {
    private final List<HologramLine> lines = new CopyOnWriteArrayList<>();

    /** The lines of this page, top first (the live list). */
    public List<HologramLine> getLines() {
        return lines;
    }

    public HologramLine removeLine(int index) {
        return lines.remove(index);
    }
}
