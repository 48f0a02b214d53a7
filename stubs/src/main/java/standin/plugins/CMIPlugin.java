// Stand-in for CMI (com.Zrips.CMI): the plug-in, holograms by name, the persistent ones saved to its file.
package standin.plugins;

import com.Zrips.CMI.CMI;

public class CMIPlugin extends CMI {
    @Override
    public void onEnable() {
        getHologramManager().load();
    }
}
