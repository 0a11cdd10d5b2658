/*
 * Pairs one virtual request with the responses to return for it, forwarding invocation tracking
 * and the verification flag to that request. Equality and hash depend on the request alone, so two
 * transactions with the same request but different responses are equal.
 */
package com.ca.codesv.engine;

import com.ca.codesv.sdk.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class VirtualTransaction {

    private VirtualRequest request;
    private List<Response> responses;

    VirtualTransaction(VirtualRequest request) {
        this.request = request;
        this.responses = new ArrayList<Response>();
    }

    boolean isVerifyingInvocationCount() {
        return request.isVerifyingInvocationCount();
    }

    void resetInvocationCount() {
        request.resetInvocationCount();
    }

    boolean isVirtualizingResponse() {
        return responses.size() > 0;
    }

    void trackInvocation() {
        getRequest().trackInvocation();
    }

    void addResponse(Response response) {
        responses.add(response);
    }

    VirtualRequest getRequest() {
        return request;
    }

    List<Response> getResponses() {
        // Read-only view; new responses go through addResponse.
        return Collections.unmodifiableList(responses);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VirtualTransaction that = (VirtualTransaction)o;
        return request.equals(that.request);
    }

    @Override
    public int hashCode() {
        return request.hashCode();
    }
}
