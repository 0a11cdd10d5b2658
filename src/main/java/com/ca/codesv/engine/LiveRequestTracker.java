/*
 * Records every transformed request the handler receives and counts how many of them match a given
 * transaction's matcher, for the verifier to compare with the expected count.
 */
package com.ca.codesv.engine;

import com.ca.codesv.api.matchers.GenericMatchers;
import com.ca.codesv.sdk.Request;

import java.util.ArrayList;
import java.util.List;

public class LiveRequestTracker {
    private List<Request> transformedRequests = new ArrayList<Request>();

    LiveRequestTracker() {
    }


    protected void addTransformedRequest(Request request) {
        transformedRequests.add(request);
    }


    /**
     * Each record is copied before the transaction's parser mutates it, so records stay as
     * received and other verifications can parse them again. Example: three recorded requests of
     * which two match gives 2.
     */
    protected int getMatchedRequestsCount(VirtualTransaction virtualTransaction) {

        int matchCount = 0;
        for (Request request : transformedRequests) {
            Request requestCopy = request.createCopy();
            virtualTransaction.getRequest().getRequestParser().accept(requestCopy);
            RequestMatcherContext context = new RequestMatcherContext(requestCopy);
            // The matcher context is set per request and cleared in finally, even when the matcher
            // throws.
            GenericMatchers.setRequestAccessor(context);
            try {
                if (virtualTransaction.getRequest().getRequestMatcher().matches(requestCopy)) {
                    matchCount++;
                }
            } finally {
                RequestMatcherContext.clearThreadRequest();
            }
        }
        return matchCount;
    }

    protected void reset() {
        // The size check only skips clearing an already empty list.
        if (transformedRequests != null && transformedRequests.size() > 0) {
            transformedRequests.clear();
        }
    }


    protected List<Request> getTransformedRequests() {
        return transformedRequests;
    }
}
