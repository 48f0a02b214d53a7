/*
 * Three named gamble shop type constants, with no added behavior.
 */
package me.pm2.infiniteshops.shops.enums;

public enum GambleShopType {
    RANDOM,MINESWEEPER,SLOT_MACHINE
}
