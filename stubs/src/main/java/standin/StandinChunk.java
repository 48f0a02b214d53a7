// Stand-in server (standin): a chunk of a stand-in world (always loaded; force-loading is a flag).
package standin;

import org.bukkit.Chunk;

public class StandinChunk implements Chunk {
    private boolean forceLoaded;

    /** Chunks of a stand-in world are always loaded. */
    @Override
    public boolean load(boolean generate) {
        // generate is ignored and this always succeeds. A server returns false from load(false)
        // for a chunk never generated.
        return true;
    }

    @Override
    public void setForceLoaded(boolean forced) {
        forceLoaded = forced;
    }
}
