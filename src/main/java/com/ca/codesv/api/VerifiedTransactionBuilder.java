/*
 * Checks requests already recorded: parsers run before matching, and each count check returns the
 * connection scope for chaining.
 */
package com.ca.codesv.api;

import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.ResponseBuilder;
import com.ca.codesv.sdk.function.Consumer;

import org.hamcrest.Matcher;

public interface VerifiedTransactionBuilder<R extends ResponseBuilder> {

    VerifiedTransactionBuilder<R> usingRequestParser(Consumer<Request> requestParser);

    ConnectedServer<R> expectingInvocationCount(Matcher<Integer> countMatcher);

    ConnectedServer<R> expectingInvocationCount(int count);
}
