/*
 * Converts a protocol's raw request into the engine's Request form.
 */
package com.ca.codesv.sdk;

public interface RequestTransformer {

    Request transform(RawRequest rawRequest);
}
