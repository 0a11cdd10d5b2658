/*
 * Server scope bound to one protocol connection. Its virtualize methods open a transaction builder
 * whose final step returns this scope for further chaining. Its verify methods check requests that
 * were already recorded.
 */
package com.ca.codesv.api;

import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.ResponseBuilder;
import com.ca.codesv.sdk.function.Predicate;

import java.util.List;

import org.hamcrest.Matcher;

public interface ConnectedServer<R extends ResponseBuilder> {

    VirtualTransactionBuilder<R> virtualizeRequestsMatching(Predicate<Request> requestPredicate);

    VirtualTransactionBuilder<R> virtualizeRequestsMatching(Matcher<Request> matcher);

    /**
     * The tests expect this catch-all to be tried after specific matchers, whatever its
     * registration order.
     */
    VirtualTransactionBuilder<R> virtualizeAllRequests();

    VerifiedTransactionBuilder<R> verifyInvokedRequestMatching(Predicate<Request> requestPredicate);

    VerifiedTransactionBuilder<R> verifyInvokedRequestMatching(Matcher<Request> matcher);

    List<Verification> getVerifications();

    void start();

    void stop();

    void resetAllTracking();

    void resetAll();
}
