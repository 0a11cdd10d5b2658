/*
 * Fluent builder for a virtual transaction. The matcher (null means all requests), parsers and
 * optional expected count accumulate on one VirtualRequest. Each with* method finishes by wrapping
 * exactly one response in a VirtualTransaction, handing it to the delegate and returning the
 * parent server. Simple responses and response builders come from the provider, which
 * IpvConnectedServer supplies as the protocol.
 */
package com.ca.codesv.engine;

import com.ca.codesv.api.ConnectedServer;
import com.ca.codesv.api.VirtualTransactionBuilder;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.Response;
import com.ca.codesv.sdk.ResponseBuilder;
import com.ca.codesv.sdk.ResponseBuilderProvider;
import com.ca.codesv.sdk.function.Consumer;

import java.util.Collections;
import java.util.List;

import org.hamcrest.CoreMatchers;
import org.hamcrest.Matcher;

class IpvVirtualTransactionBuilder<R extends ResponseBuilder> implements VirtualTransactionBuilder<R> {
    private final ConnectedServer<R> parent;
    private final VirtualRequest req;
    private final ResponseBuilderProvider<R> provider;
    private final VirtualTransactionStoreDelegate txnDelegate;

    IpvVirtualTransactionBuilder(ConnectedServer<R> parent,
                                 Matcher<Request> reqMatcher,
                                 ResponseBuilderProvider<R> provider,
                                 VirtualTransactionStoreDelegate txnDelegate) {
        this.parent = parent;
        this.req = new VirtualRequest(reqMatcher);
        this.provider = provider;
        this.txnDelegate = txnDelegate;
    }

    public VirtualTransactionBuilder<R> usingRequestParser(Consumer<Request> requestParser) {
        req.addRequestParser(requestParser);
        return this;
    }

    /**
     * Unlike the verified builder, setting a count does not finish the chain; a response must
     * still be given.
     */
    public VirtualTransactionBuilder<R> expectingInvocationCount(Matcher<Integer> countMatcher) {
        req.setInvocationCountMatcher(countMatcher);
        return this;
    }

    public VirtualTransactionBuilder<R> expectingInvocationCount(int count) {
        req.setInvocationCountMatcher(CoreMatchers.is(count));
        return this;
    }

    public ConnectedServer<R> withSimpleResponse(String responseBody) {
        buildAndAddTransaction(Collections.singletonList(provider.buildSimpleResponse(responseBody)));
        return parent;
    }

    public ConnectedServer<R> withResponse(Response response) {
        buildAndAddTransaction(Collections.singletonList(response));
        return parent;
    }

    /**
     * The configurer runs synchronously on a fresh builder, and build is called once afterwards.
     */
    public ConnectedServer<R> withResponse(Consumer<R> responseConfigurer) {
        R builder = provider.getResponseBuilder();
        responseConfigurer.accept(builder);
        buildAndAddTransaction(Collections.singletonList(builder.build()));
        return parent;
    }

    private void buildAndAddTransaction(List<Response> rs) {
        // Every with* call on the same builder shares this one VirtualRequest, so calling two of
        // them adds two transactions over the same request.
        VirtualTransaction vt = new VirtualTransaction(req);

        for (Response r : rs) {
            vt.addResponse(r);
        }

        txnDelegate.addVirtualTransaction(vt);
    }
}
