/*
 * The four ClickAction names plus ALL, declared as a separate type.
 */
package me.pm2.infiniteshops.shops.enums;

public enum MultipleClickActions {
    LEFT,RIGHT,SHIFT_LEFT,SHIFT_RIGHT,ALL
}
