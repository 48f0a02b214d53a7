/*
 * Four click kinds; config loaders parse them with exact, case-sensitive valueOf.
 */
package me.pm2.infiniteshops.shops.enums;

public enum ClickAction {
    LEFT,RIGHT,SHIFT_LEFT,SHIFT_RIGHT
}
