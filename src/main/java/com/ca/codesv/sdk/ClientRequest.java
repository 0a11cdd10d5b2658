package com.ca.codesv.sdk;

/**
 * One intercepted request and the way back to its client.
 */
public interface ClientRequest {

    RawRequest getRequest();

    void sendResponse(RawResponse response);

    void responseNotVirtualized();

    void sendException(Throwable throwable);
}
