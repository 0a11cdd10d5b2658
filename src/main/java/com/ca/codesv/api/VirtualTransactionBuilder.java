/*
 * Configures one virtual transaction. Request parsers and an expected count may be chained in any
 * number, and a with… call ends the chain and returns the connection scope. The configurer form is
 * handed the protocol's own builder type R.
 */
package com.ca.codesv.api;

import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.Response;
import com.ca.codesv.sdk.ResponseBuilder;
import com.ca.codesv.sdk.function.Consumer;

import org.hamcrest.Matcher;

public interface VirtualTransactionBuilder<R extends ResponseBuilder> {

    VirtualTransactionBuilder<R> usingRequestParser(Consumer<Request> requestParser);

    VirtualTransactionBuilder<R> expectingInvocationCount(Matcher<Integer> countMatcher);

    VirtualTransactionBuilder<R> expectingInvocationCount(int count);

    ConnectedServer<R> withSimpleResponse(String responseBody);

    ConnectedServer<R> withResponse(Response response);

    ConnectedServer<R> withResponse(Consumer<R> responseConfigurer);
}
