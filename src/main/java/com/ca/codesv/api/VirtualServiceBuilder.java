package com.ca.codesv.api;

import com.ca.codesv.sdk.Connection;
import com.ca.codesv.sdk.Protocol;
import com.ca.codesv.sdk.ResponseBuilder;

/**
 * Entry point of a test: the server that virtualizes a protocol's traffic.
 */
public interface VirtualServiceBuilder {

    <T extends Connection, R extends ResponseBuilder> ProtocolServer<T, R> forProtocol(Protocol<T, R> protocol);
}
