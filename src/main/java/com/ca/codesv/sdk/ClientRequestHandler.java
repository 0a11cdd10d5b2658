/*
 * Callback an interceptor hands each intercepted client request to.
 */
package com.ca.codesv.sdk;

public interface ClientRequestHandler {

    void handleClientRequest(ClientRequest clientRequest);
}
