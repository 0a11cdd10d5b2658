/*
 * Boolean test on a value, used to decide which requests a transaction matches.
 */
package com.ca.codesv.sdk.function;

public interface Predicate<T> {

    boolean test(T input);
}
