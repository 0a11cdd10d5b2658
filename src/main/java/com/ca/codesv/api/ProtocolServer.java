/*
 * Server scope for one protocol; withConnection narrows it to a single connection scope.
 */
package com.ca.codesv.api;

import com.ca.codesv.sdk.Connection;
import com.ca.codesv.sdk.ResponseBuilder;

import java.util.List;

public interface ProtocolServer<T extends Connection, R extends ResponseBuilder> {

    ConnectedServer<R> withConnection(T connection);

    List<Verification> getVerifications();

    void start();

    void stop();

    void resetAllTracking();

    void resetAll();
}
