/*
 * Seven named gamble button action constants, with no added behavior.
 */
package me.pm2.infiniteshops.shops.enums;

public enum GambleButtonAction {
    PLAY,DOUBLE,WITHDRAW,NONE,DISPLAY,RESET,PLACEHOLDER
}
