/*
 * Ten sign type constants, six prefixed ADMIN_ or PLAYER_, with no added behavior.
 */
package me.pm2.infiniteshops.shops.enums;

public enum SignType {
    ADMIN_SHOP,ADMIN_SELL,ADMIN_BUY,COMMAND,FREE,DISPOSAL,ENCHANT,PLAYER_SHOP,PLAYER_SELL,PLAYER_BUY
}
