/*
 * Joins two consumers into one that runs both, in order, on the same input.
 */
package com.ca.codesv.sdk.function;

/**
 * Chains consumers: compose(first).andThen(next) runs first, then next, on the same input.
 */
public class Composition<T> {

    private final Consumer<T> first;

    private Composition(Consumer<T> first) {
        this.first = first;
    }

    public static <T> Composition<T> compose(Consumer<T> first) {
        return new Composition<T>(first);
    }

    public Consumer<T> andThen(final Consumer<T> next) {
        return new Consumer<T>() {
            @Override
            public void accept(T input) {
                // Because first runs before next, next sees any change first made; if first
                // throws, next does not run.
                first.accept(input);
                next.accept(input);
            }
        };
    }
}
