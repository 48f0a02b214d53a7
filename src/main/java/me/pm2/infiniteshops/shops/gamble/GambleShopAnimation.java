/*
 * Pairs a gamble animation type with an optional animation id and decides whether that pair is
 * usable. It reads and writes both values under the gamble_shop_animation section of a shop's
 * YAML.
 */
package me.pm2.infiniteshops.shops.gamble;

import java.util.Arrays;

import me.pm2.infiniteshops.EditionManager;
import me.pm2.infiniteshops.shops.enums.GambleShopType;
import me.pm2.infiniteshops.utils.ChatUtils;

import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.Nullable;

public class GambleShopAnimation {
    @Nullable
    private String id;
    private final GambleShopType animationEnum;
    public GambleShopAnimation(@Nullable String id, GambleShopType animationEnum){
        this.id = id;
        this.animationEnum = animationEnum;
    }
    public GambleShopType getAnimationEffect(){
        return this.animationEnum;
    }
    @Nullable
    public String getAnimationId(){
        return this.id;
    }
    public void setAnimationId(@Nullable String id){
        this.id = id;
    }
    /**
     * SLOT_MACHINE and MINESWEEPER need an id, RANDOM never does, and any other type is invalid.
     * GambleShop.isComplete relies on this result.
     */
    public boolean isValid(){
        return switch (animationEnum) {
            case SLOT_MACHINE, MINESWEEPER -> id != null;
            case RANDOM -> true;
            default -> false;
        };
    }
    public void serialize(YamlConfiguration yml){
        String p = "gamble_shop_animation.";
        yml.set(p + "animation_id", id);
        yml.set(p + "animation_type", animationEnum.toString());
    }

    /**
     * Returns null when the type is missing or unknown, or when a non-RANDOM type lacks an id;
     * file is used only in log messages.
     */
    public static GambleShopAnimation deserialize(String file, YamlConfiguration yml){
        String p = "gamble_shop_animation.";
        @Nullable
        String id = yml.get(p + "animation_id") != null ? yml.getString(p + "animation_id") : null;

        GambleShopType animationEnum;
        try{
            // valueOf is case-sensitive; an unknown name throws IllegalArgumentException and is
            // treated like a missing type.
            animationEnum = yml.get(p + "animation_type") != null ?
                GambleShopType.valueOf(yml.getString(p + "animation_type")) : null;
        } catch (IllegalArgumentException e){
            animationEnum = null;
        }

        if (animationEnum == null){
            ChatUtils.logFailLoad(file, p + "animation_type", "Animation type is null, please chose one of these: " + Arrays.toString(GambleShopType.values()));
            return null;
        }
        // Without the premium edition, any non-RANDOM type is downgraded to RANDOM and its id is
        // dropped. Because this runs before the id check below, the downgraded animation always
        // passes it.
        if (!EditionManager.isPremium() && animationEnum != GambleShopType.RANDOM){
            ChatUtils.log("[InfiniteShops] Gamble animation '" + animationEnum.name() + "' requires InfiniteShops Premium. Using RANDOM.");
            animationEnum = GambleShopType.RANDOM;
            id = null;
        }
        // Example: SLOT_MACHINE with no animation_id, under premium, is logged and rejected here.
        if (id == null && animationEnum != GambleShopType.RANDOM){
            ChatUtils.logFailLoad(file, p + "animation_id", "Only RANDOM GambleShopType accept null id!");
            return null;
        }

        return new GambleShopAnimation(id, animationEnum);
    }
}
