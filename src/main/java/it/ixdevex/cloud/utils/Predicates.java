/*
 * Builds composite predicates: not inverts one predicate, and predicatesList matches only when
 * every listed predicate matches.
 */
package it.ixdevex.cloud.utils;

import java.util.Arrays;
import java.util.List;

public class Predicates {
    public static <T> Predicate<T> not(final Predicate<T> other) {
        return new Predicate<T>() {
            @Override
            public boolean matches(T param) {
                return !other.matches(param);
            }
        };
    }

    public static <T> Predicate<T> predicatesList(Predicate<T>... others) {
        // Arrays.asList is backed by the varargs array rather than copying it.
        return predicatesList(Arrays.asList(others));
    }

    /**
     * The list is held by reference, so later changes to it change what the returned predicate
     * checks.
     */
    public static <T> Predicate<T> predicatesList(final List<Predicate<T>> others) {
        return new Predicate<T>() {
            @Override
            public boolean matches(T param) {
                boolean allMatch = true;
                // &= does not short-circuit, so every predicate runs even after one fails; an
                // empty list matches everything.
                for (Predicate<T> other : others) {
                    allMatch &= other.matches(param);
                }

                return allMatch;
            }
        };
    }
}
