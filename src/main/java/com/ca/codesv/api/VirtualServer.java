/*
 * Top-level server that adds lifecycle, verifications and reset to the protocol entry point.
 */
package com.ca.codesv.api;

import java.util.List;

public interface VirtualServer extends VirtualServiceBuilder {

    List<Verification> getVerifications();

    void start();

    void stop();

    void resetAll();
}
