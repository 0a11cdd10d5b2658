/*
 * Stand-in for a protocol plug-in: an in-memory protocol. Its interceptor registers the engine's
 * handler for a connection, and call sends a client's request to the handler of that connection
 * and waits for the outcome; with no handler registered the request is not virtualized.
 */
package com.ca.codesv.stub;

import com.ca.codesv.sdk.Bundler;
import com.ca.codesv.sdk.ClientRequestHandler;
import com.ca.codesv.sdk.Interceptor;
import com.ca.codesv.sdk.Protocol;
import com.ca.codesv.sdk.RawRequest;
import com.ca.codesv.sdk.RawResponse;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.RequestTransformer;
import com.ca.codesv.sdk.Response;
import com.ca.codesv.sdk.ResponseTransformer;
import com.google.common.collect.ArrayListMultimap;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryProtocol implements Protocol<MemoryConnection, MemoryResponseBuilder> {
    private final Map<MemoryConnection, ClientRequestHandler> handlers =
            new ConcurrentHashMap<MemoryConnection, ClientRequestHandler>();
    private final Map<RawRequest, MemoryCall> calls = new ConcurrentHashMap<RawRequest, MemoryCall>();

    public MemoryCall call(MemoryConnection connection, MemoryRequest request) throws InterruptedException {
        MemoryCall call = new MemoryCall(request);
        ClientRequestHandler handler = handlers.get(connection);
        if (handler == null) {
            call.responseNotVirtualized();
            return call;
        }
        calls.put(request, call);
        try {
            handler.handleClientRequest(call);
            call.await();
        } finally {
            calls.remove(request);
        }
        return call;
    }

    @Override
    public Interceptor getInterceptor(final MemoryConnection connection) {
        return new Interceptor() {
            private ClientRequestHandler installed;

            @Override
            public void startInterception(ClientRequestHandler handler) {
                installed = handler;
                handlers.put(connection, handler);
            }

            @Override
            public void stopInterception() {
                handlers.remove(connection, installed);
            }
        };
    }

    @Override
    public RequestTransformer getRequestTransformer() {
        return new RequestTransformer() {
            @Override
            public Request transform(RawRequest rawRequest) {
                MemoryRequest raw = (MemoryRequest) rawRequest;
                Request request = new Request(raw.getOperation());
                request.getArguments().putAll(raw.getArguments());
                request.getMeta().putAll(raw.getMeta());
                return request;
            }
        };
    }

    @Override
    public ResponseTransformer getResponseTransformer() {
        return new ResponseTransformer() {
            @Override
            public RawResponse transformResponse(Response response) {
                MemoryResponse raw = new MemoryResponse(new String(response.getBody(), response.getCharset()),
                        ArrayListMultimap.create(response.getMetaData()));
                raw.setDelay(response.getDelay());
                return raw;
            }
        };
    }

    @Override
    public Bundler getBundler() {
        return new Bundler() {
            @Override
            public void send(RawRequest rawRequest, List<RawResponse> responses) {
                calls.get(rawRequest).bundled(responses);
            }
        };
    }

    @Override
    public Response buildSimpleResponse(String body) {
        return getResponseBuilder().body(body).build();
    }

    @Override
    public MemoryResponseBuilder getResponseBuilder() {
        return new MemoryResponseBuilder();
    }
}
