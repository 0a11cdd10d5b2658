/*
 * Collects a request matcher, optional request parsers and an expected invocation count, then
 * wraps them in a VirtualTransaction and passes it to the delegate. Either
 * expectingInvocationCount call ends the chain by adding the transaction and returning the parent
 * server.
 */
package com.ca.codesv.engine;

import com.ca.codesv.api.ConnectedServer;
import com.ca.codesv.api.VerifiedTransactionBuilder;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.ResponseBuilder;
import com.ca.codesv.sdk.function.Consumer;

import org.hamcrest.CoreMatchers;
import org.hamcrest.Matcher;

class IpvVerifiedTransactionBuilder<R extends ResponseBuilder> implements VerifiedTransactionBuilder<R> {
    private final ConnectedServer<R> parent;
    private final VirtualRequest req;
    private final VirtualTransactionStoreDelegate txnDelegate;

    IpvVerifiedTransactionBuilder(ConnectedServer<R> parent,
                                  Matcher<Request> reqMatcher,
                                  VirtualTransactionStoreDelegate txnDelegate) {
        this.parent = parent;
        this.req = new VirtualRequest(reqMatcher);
        this.txnDelegate = txnDelegate;
    }

    public VerifiedTransactionBuilder<R> usingRequestParser(Consumer<Request> requestParser) {
        req.addRequestParser(requestParser);
        return this;
    }

    public ConnectedServer<R> expectingInvocationCount(Matcher<Integer> countMatcher) {
        req.setInvocationCountMatcher(countMatcher);
        buildAndAddTransaction();
        return parent;
    }

    public ConnectedServer<R> expectingInvocationCount(int count) {
        // A count of 2 becomes is(2), which a matched count of exactly 2 satisfies.
        req.setInvocationCountMatcher(CoreMatchers.is(count));
        buildAndAddTransaction();
        return parent;
    }

    /**
     * When IpvConnectedServer creates this builder the delegate is a LiveRequestVerifier, so this
     * call may throw AssertionError to the caller of expectingInvocationCount.
     */
    private void buildAndAddTransaction() {
        VirtualTransaction vt = new VirtualTransaction(req);
        txnDelegate.addVirtualTransaction(vt);
    }
}
