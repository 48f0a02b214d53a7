// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.block.banner;

import org.bukkit.Keyed;

import standin.Registries;

public interface PatternType extends Keyed {
    PatternType BASE = Registries.patternType("base");
    PatternType SQUARE_BOTTOM_LEFT = Registries.patternType("square_bottom_left");
    PatternType SQUARE_BOTTOM_RIGHT = Registries.patternType("square_bottom_right");
    PatternType SQUARE_TOP_LEFT = Registries.patternType("square_top_left");
    PatternType SQUARE_TOP_RIGHT = Registries.patternType("square_top_right");
    PatternType STRIPE_BOTTOM = Registries.patternType("stripe_bottom");
    PatternType STRIPE_TOP = Registries.patternType("stripe_top");
    PatternType STRIPE_LEFT = Registries.patternType("stripe_left");
    PatternType STRIPE_RIGHT = Registries.patternType("stripe_right");
    PatternType STRIPE_CENTER = Registries.patternType("stripe_center");
    PatternType STRIPE_MIDDLE = Registries.patternType("stripe_middle");
    PatternType STRIPE_DOWNRIGHT = Registries.patternType("stripe_downright");
    PatternType STRIPE_DOWNLEFT = Registries.patternType("stripe_downleft");
    PatternType SMALL_STRIPES = Registries.patternType("small_stripes");
    PatternType CROSS = Registries.patternType("cross");
    PatternType STRAIGHT_CROSS = Registries.patternType("straight_cross");
    PatternType TRIANGLE_BOTTOM = Registries.patternType("triangle_bottom");
    PatternType TRIANGLE_TOP = Registries.patternType("triangle_top");
    PatternType TRIANGLES_BOTTOM = Registries.patternType("triangles_bottom");
    PatternType TRIANGLES_TOP = Registries.patternType("triangles_top");
    PatternType DIAGONAL_LEFT = Registries.patternType("diagonal_left");
    PatternType DIAGONAL_UP_RIGHT = Registries.patternType("diagonal_up_right");
    PatternType DIAGONAL_UP_LEFT = Registries.patternType("diagonal_up_left");
    PatternType DIAGONAL_RIGHT = Registries.patternType("diagonal_right");
    PatternType CIRCLE = Registries.patternType("circle");
    PatternType RHOMBUS = Registries.patternType("rhombus");
    PatternType HALF_VERTICAL = Registries.patternType("half_vertical");
    PatternType HALF_HORIZONTAL = Registries.patternType("half_horizontal");
    PatternType HALF_VERTICAL_RIGHT = Registries.patternType("half_vertical_right");
    PatternType HALF_HORIZONTAL_BOTTOM = Registries.patternType("half_horizontal_bottom");
    PatternType BORDER = Registries.patternType("border");
    PatternType CURLY_BORDER = Registries.patternType("curly_border");
    PatternType CREEPER = Registries.patternType("creeper");
    PatternType GRADIENT = Registries.patternType("gradient");
    PatternType GRADIENT_UP = Registries.patternType("gradient_up");
    PatternType BRICKS = Registries.patternType("bricks");
    PatternType SKULL = Registries.patternType("skull");
    PatternType FLOWER = Registries.patternType("flower");
    PatternType MOJANG = Registries.patternType("mojang");
    PatternType GLOBE = Registries.patternType("globe");
    PatternType PIGLIN = Registries.patternType("piglin");
    PatternType FLOW = Registries.patternType("flow");
    PatternType GUSTER = Registries.patternType("guster");
}
