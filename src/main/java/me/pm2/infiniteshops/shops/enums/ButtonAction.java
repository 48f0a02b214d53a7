/*
 * Five named button action constants, with no fields or methods.
 */
package me.pm2.infiniteshops.shops.enums;

public enum ButtonAction {
    OPEN_MENU,PLAYER_COMMAND,CONSOLE_COMMAND,CLOSE,SEARCH
}
