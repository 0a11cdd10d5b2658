/*
 * Protocol-level request whose creation time is the base for response delays.
 */
package com.ca.codesv.sdk;

public interface RawRequest {

    long getCreationTimestamp();
}
