/*
 * Protocol-level response carrying the delay applied before it is sent.
 */
package com.ca.codesv.sdk;

public interface RawResponse {

    long getDelay();

    void setDelay(long delay);
}
