// Stand-in for Mojang DataFixerUpper (com.mojang.datafixers): only the members this plug-in calls.
package com.mojang.datafixers.util;

import java.util.Optional;

/** A value of one of two types; only the left side is ever made here. */
public final class Either<L, R> {
    private final L left;

    private Either(L left) {
        this.left = left;
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Either<>(value);
    }

    public Optional<L> left() {
        return Optional.ofNullable(left);
    }
}
