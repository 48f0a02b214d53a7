/*
 * Three named channel constants, with no fields or methods of their own.
 */
package me.pm2.infiniteshops.shops.enums;

public enum ChannelType {
    CHAT,SIGN, ACTION_BAR
}
