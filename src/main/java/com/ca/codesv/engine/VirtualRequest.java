/*
 * Holds what a virtual transaction expects of a request: a matcher, an optional chain of parsers
 * applied before matching, and an optional invocation-count expectation checked against a counter.
 * The getters fill in defaults, a no-op parser and an identity matcher, when none was set.
 */
package com.ca.codesv.engine;

import com.ca.codesv.api.Verification;
import com.ca.codesv.engine.matchers.IdentityMatcher;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Composition;
import com.ca.codesv.sdk.function.Consumer;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.hamcrest.Matcher;

class VirtualRequest implements Verification {

    /**
     * May be null; getRequestMatcher then falls back to the identity matcher, while
     * getConstructorRequestMatcher returns the null.
     */
    private Matcher<Request> requestMatcher;
    private Consumer<Request> requestParser;

    private Matcher<Integer> invocationCountMatcher;
    private AtomicInteger invocationCount;

    VirtualRequest(Matcher<Request> requestMatcher) {
        this.requestMatcher = requestMatcher;
        this.requestParser = null;
        this.invocationCountMatcher = null;
        this.invocationCount = new AtomicInteger();
    }

    Matcher<Request> getConstructorRequestMatcher() {
        return requestMatcher;
    }

    Consumer<Request> getRequestParser() {
        // Returns a new no-op consumer on each call when no parser was added, so callers can
        // always invoke accept.
        return requestParser != null ? requestParser : new Consumer<Request>() {
            @Override
            public void accept(Request input) { /* NO-OP */ }
        };
    }

    void addRequestParser(Consumer<Request> parser) {
        if (requestParser == null) {
            requestParser = parser;
        }
        else {
            // Later parsers run after earlier ones: adding A then B yields A followed by B.
            requestParser = Composition.compose(requestParser).andThen(parser);
        }
    }

    void setInvocationCountMatcher(Matcher<Integer> countMatcher) {
        this.invocationCountMatcher = countMatcher;
    }

    /**
     * Only requests with a count matcher set are picked by VirtualService.getVerifiedTransactions.
     */
    boolean isVerifyingInvocationCount() {
        return invocationCountMatcher != null;
    }

    void trackInvocation() {
        // Atomic so that concurrent matches on different threads each count once.
        invocationCount.incrementAndGet();
    }

    void resetInvocationCount() {
        invocationCount.set(0);
    }

    @Override
    public int observedInvocationCount() {
        return invocationCount.get();
    }

    @Override
    public Matcher<Integer> expectedInvocationsMatcher() {
        return this.invocationCountMatcher;
    }

    public Matcher<Request> getRequestMatcher() {
        return requestMatcher != null ? requestMatcher : IdentityMatcher.identity();
    }

    public String getRequestDescription() {
        return getRequestMatcher().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VirtualRequest that = (VirtualRequest)o;
        // Compares the raw fields, so a null matcher equals only another null, not the identity
        // default.
        return (requestMatcher == that.requestMatcher || (requestMatcher != null && requestMatcher.equals(that.requestMatcher)))
            && (requestParser == that.requestParser || (requestParser != null && requestParser.equals(that.requestParser)))
            && (invocationCountMatcher == that.invocationCountMatcher || (invocationCountMatcher != null && invocationCountMatcher.equals(that.invocationCountMatcher)));
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal requests hash alike; the
        // invocation count is left out of both.
        return Arrays.hashCode(new Object[] {requestMatcher, requestParser, invocationCountMatcher});
    }
}
