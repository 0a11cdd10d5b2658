/*
 * Single-argument callback, used for request parsers and response configurers.
 */
package com.ca.codesv.sdk.function;

public interface Consumer<T> {

    void accept(T input);
}
