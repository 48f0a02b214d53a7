/*
 * Six constants, one for each custom currency command executor.
 */
package me.pm2.infiniteshops.currency.commands;

public enum CustomExecutors {
    CUSTOM_BAL, CUSTOM_PAY, CUSTOM_SET_BALANCE, CUSTOM_WITHDRAW, CUSTOM_CHECK, CUSTOM_GIVE,
}
