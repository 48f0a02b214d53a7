// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit;

public interface Chunk {
    boolean load(boolean generate);

    void setForceLoaded(boolean forced);
}
