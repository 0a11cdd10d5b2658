/*
 * Acts as a transaction store that keeps nothing: adding a transaction immediately counts the
 * matching recorded requests and throws AssertionError when the expected-invocations matcher
 * rejects that count.
 */
package com.ca.codesv.engine;

public class LiveRequestVerifier implements VirtualTransactionStoreDelegate {

    private LiveRequestTracker liveRequestTracker;

    LiveRequestVerifier(LiveRequestTracker liveRequestTracker) {
        this.liveRequestTracker = liveRequestTracker;
    }

    @Override
    public void addVirtualTransaction(VirtualTransaction virtualTransaction) throws AssertionError {
        int matchedRequestsCount = liveRequestTracker.getMatchedRequestsCount(virtualTransaction);
        boolean requestMatches = virtualTransaction.getRequest().expectedInvocationsMatcher().matches(matchedRequestsCount);
        // First assert if expectInvocations didn't match and matchedCount was zero, then error is "no matching requests found"
        // Second assert if expectInvocations didn't match but matchedCount was non-zero, then error "no. of invocations didn't match"
        if (matchedRequestsCount == 0 && !requestMatches) {
            throw new AssertionError("No matching requests found.");
        } else if (!requestMatches) {
            throw new AssertionError("Invocation count did not match for matching request.");
        }

    }
}
