/*
 * Holds the request being matched in a static ThreadLocal, so each thread sees only the request it
 * set itself; constructing an instance stores it, and the static clear removes it.
 */
package com.ca.codesv.engine;

import com.ca.codesv.api.RequestAccessor;
import com.ca.codesv.sdk.Request;

/**
 * Thread safe access to the request that is currently being matched by a virtual service
 */
class RequestMatcherContext implements RequestAccessor {

    /**
     * Static, so any instance on the same thread reads whatever the last constructor on that
     * thread stored.
     */
    private static final ThreadLocal<Request> threadRequest = new ThreadLocal<Request>();

    public RequestMatcherContext(Request request) {
        if (request == null) {
            throw new IllegalArgumentException("Request cannot be null");
        }
        threadRequest.set(request);
    }

    static void clearThreadRequest() {
        threadRequest.remove();
    }

    @Override
    public Request getThreadRequest() {
        Request request = threadRequest.get();
        // Thrown when no constructor ran on this thread or the value has since been cleared.
        if (request == null) {
            throw new IllegalStateException("No request found for the current thread");
        }
        return request;
    }

}
