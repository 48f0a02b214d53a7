/*
 * Item kinds used as no-GUI config keys; OR and AND also match currency type names.
 */
package me.pm2.infiniteshops.shops.enums;

public enum ItemType {
    ITEM,FILLER,BUTTON,COMMAND,OR,AND,ENCHANT
}
