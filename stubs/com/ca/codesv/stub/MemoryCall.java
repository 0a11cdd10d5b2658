/*
 * Stand-in for a protocol plug-in: one client call of MemoryProtocol and its outcome, which is the
 * responses in the order they arrived, "not virtualized", or the exception. It is complete when
 * every response of the bundle has arrived or another outcome was sent.
 */
package com.ca.codesv.stub;

import com.ca.codesv.sdk.ClientRequest;
import com.ca.codesv.sdk.RawResponse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MemoryCall implements ClientRequest {
    private final MemoryRequest request;
    private final CountDownLatch done = new CountDownLatch(1);
    private final List<MemoryResponse> responses = new CopyOnWriteArrayList<MemoryResponse>();
    private volatile List<RawResponse> bundle;
    private volatile boolean notVirtualized;
    private volatile Throwable exception;

    MemoryCall(MemoryRequest request) {
        this.request = request;
    }

    @Override
    public MemoryRequest getRequest() {
        return request;
    }

    @Override
    public synchronized void sendResponse(RawResponse response) {
        responses.add((MemoryResponse) response);
        if (bundle != null && responses.size() >= bundle.size()) {
            done.countDown();
        }
    }

    @Override
    public void responseNotVirtualized() {
        notVirtualized = true;
        done.countDown();
    }

    @Override
    public void sendException(Throwable throwable) {
        exception = throwable;
        done.countDown();
    }

    synchronized void bundled(List<RawResponse> responses) {
        bundle = responses;
        if (responses.isEmpty()) {
            done.countDown();
        }
    }

    void await() throws InterruptedException {
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("No outcome within 10 seconds for " + request);
        }
    }

    public List<MemoryResponse> getResponses() {
        return responses;
    }

    public List<RawResponse> getBundle() {
        return bundle;
    }

    public boolean isNotVirtualized() {
        return notVirtualized;
    }

    public Throwable getException() {
        return exception;
    }

    @Override
    public String toString() {
        return exception != null ? "exception: " + exception.getMessage()
                : notVirtualized ? "not virtualized" : responses.toString();
    }
}
