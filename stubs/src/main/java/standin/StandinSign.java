// Stand-in server (standin): a sign's state: the four lines of its front and of its back.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.Player;

public class StandinSign extends StandinBlockState implements Sign {
    private String[] front = {"", "", "", ""};
    private String[] back = {"", "", "", ""};

    public StandinSign(StandinBlock block, Material type) {
        super(block, type);
    }

    @Override
    public StandinBlockState copy() {
        StandinSign copy = (StandinSign) super.copy();
        copy.front = front.clone();
        copy.back = back.clone();
        return copy;
    }

    @Override
    public void setLine(int index, String line) {
        front[index] = line == null ? "" : line;
    }

    @Override
    public SignSide getSide(Side side) {
        String[] lines = side == Side.BACK ? back : front;
        return new SignSide() {
            @Override
            public void setLine(int index, String line) {
                lines[index] = line == null ? "" : line;
            }
        };
    }

    /** The four lines of a side, as players read them (for the driver and tests). */
    public String[] lines(Side side) {
        return (side == Side.BACK ? back : front).clone();
    }

    /** The side the player stands in front of; the front faces the way the sign faces. */
    @Override
    public Side getTargetSide(Player player) {
        if (facing == null || block == null) {
            return Side.FRONT;
        }
        Location at = player.getLocation();
        double dx = at.getX() - (block.getX() + 0.5);
        double dz = at.getZ() - (block.getZ() + 0.5);
        return dx * facing.getModX() + dz * facing.getModZ() >= 0 ? Side.FRONT : Side.BACK;
    }
}
