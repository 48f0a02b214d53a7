// Stand-in for CMILib (net.Zrips.CMILib): only the members this plug-in calls.
package net.Zrips.CMILib.Container;

import org.bukkit.Location;
import org.bukkit.World;

public class CMILocation extends Location {
    public CMILocation(World world, double x, double y, double z) {
        super(world, x, y, z);
    }
}
