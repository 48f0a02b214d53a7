// Stand-in server (standin): the block data of a block: its material and facing, as Minecraft writes it.
package standin;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

public class StandinBlockData implements BlockData {
    private final Material material;
    private final BlockFace facing;

    public StandinBlockData(Material material, BlockFace facing) {
        this.material = material;
        this.facing = facing;
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    /** e.g. "minecraft:oak_wall_sign[facing=north,waterlogged=false]". */
    @Override
    public String getAsString() {
        // Only facing and, for signs and chests, waterlogged=false are written, unlike Bukkit,
        // which writes every property of the block, such as a chest's type.
        String name = material.name();
        boolean waterloggable = name.contains("SIGN") || name.contains("CHEST");
        StringBuilder properties = new StringBuilder();
        if (facing != null) {
            properties.append("facing=").append(facing.name().toLowerCase());
        }
        if (waterloggable) {
            properties.append(properties.length() > 0 ? "," : "").append("waterlogged=false");
        }
        String id = "minecraft:" + name.toLowerCase();
        return properties.length() == 0 ? id : id + "[" + properties + "]";
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
