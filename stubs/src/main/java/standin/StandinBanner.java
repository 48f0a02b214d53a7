// Stand-in server (standin): a banner's state: its base colour and patterns.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.block.Banner;
import org.bukkit.block.banner.Pattern;

public class StandinBanner extends StandinBlockState implements Banner {
    private DyeColor baseColor;
    private List<Pattern> patterns = new ArrayList<>();

    public StandinBanner(StandinBlock block, Material type) {
        super(block, type);
        String color = type.name().replace("_WALL_BANNER", "").replace("_BANNER", "");
        for (DyeColor dye : DyeColor.values()) {
            if (dye.name().equals(color)) {
                baseColor = dye;
            }
        }
    }

    @Override
    public StandinBlockState copy() {
        StandinBanner copy = (StandinBanner) super.copy();
        copy.patterns = new ArrayList<>(patterns);
        return copy;
    }

    @Override
    public DyeColor getBaseColor() {
        return baseColor;
    }

    @Override
    public void setBaseColor(DyeColor color) {
        this.baseColor = color;
    }

    @Override
    public List<Pattern> getPatterns() {
        return new ArrayList<>(patterns);
    }

    @Override
    public void setPatterns(List<Pattern> patterns) {
        this.patterns = new ArrayList<>(patterns);
    }

    @Override
    public Pattern getPattern(int i) {
        return patterns.get(i);
    }
}
