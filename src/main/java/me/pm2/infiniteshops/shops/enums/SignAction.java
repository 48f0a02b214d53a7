/*
 * Three constants, BUY, SELL and SELL_ALL, with no added fields or methods.
 */
package me.pm2.infiniteshops.shops.enums;

public enum SignAction {
    BUY,SELL,SELL_ALL
}
