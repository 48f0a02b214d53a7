/*
 * GUI action constants; the item frame loaders parse these by name, one accepting only SELL and
 * BUY, the other rejecting names containing OPEN.
 */
package me.pm2.infiniteshops.shops.enums;

public enum GUIActions {
    SELL,BUY,SELL_ALL,OPEN_MULTIPLE_SELL,OPEN_MULTIPLE_BUY,
    ADD_1,ADD_8,ADD_16,ADD_32,REMOVE_1,REMOVE_8,REMOVE_16,REMOVE_32,
    EXIT, BACK, SELL_STACKS, BUY_STACKS, SET_1,SET_8,SET_16,SET_32,SET_64,SELL_STACK_1,
    SELL_STACK_2,SELL_STACK_3,SELL_STACK_4,SELL_STACK_5,SELL_STACK_6,SELL_STACK_7,
    SELL_STACK_8,SELL_STACK_9,BUY_STACK_1,BUY_STACK_2,BUY_STACK_3,BUY_STACK_4,
    BUY_STACK_5,BUY_STACK_6,BUY_STACK_7,BUY_STACK_8,BUY_STACK_9,BUY_TYPE_1,BUY_TYPE_2,
    SELL_TYPE_1,SELL_TYPE_2
}
