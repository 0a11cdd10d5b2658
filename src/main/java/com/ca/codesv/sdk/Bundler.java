package com.ca.codesv.sdk;

import java.util.List;

/**
 * Receives every response prepared for a raw request before any of them is sent.
 */
public interface Bundler {

    void send(RawRequest rawRequest, List<RawResponse> responses);
}
