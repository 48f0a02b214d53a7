/*
 * Three constants, each naming a supported kind of currency.
 */
package me.pm2.infiniteshops.currency.utils;

public enum Currencies {
    TOKENENCHANT, PLAYERPOINTS, CUSTOM
}
