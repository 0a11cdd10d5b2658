package com.ca.codesv.sdk;

/**
 * A protocol plug-in: intercepts a connection's requests and converts requests and responses
 * between its raw form and the engine's.
 */
public interface Protocol<C extends Connection, R extends ResponseBuilder> extends ResponseBuilderProvider<R> {

    Interceptor getInterceptor(C connection);

    RequestTransformer getRequestTransformer();

    ResponseTransformer getResponseTransformer();

    Bundler getBundler();
}
