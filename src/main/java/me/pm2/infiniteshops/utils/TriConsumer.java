/*
 * Three-argument counterpart of BiConsumer: accepts three values, returns nothing.
 */
package me.pm2.infiniteshops.utils;

@FunctionalInterface
public interface TriConsumer<A, B, C> {
    void accept(A arg1, B arg2, C arg3);
}
