/*
 * Installs and removes interception, passing each request to the given handler.
 */
package com.ca.codesv.sdk;

public interface Interceptor {

    void startInterception(ClientRequestHandler handler);

    void stopInterception();
}
