/*
 * Supplies the protocol's response builder and a shortcut for plain text responses.
 */
package com.ca.codesv.sdk;

public interface ResponseBuilderProvider<R extends ResponseBuilder> {

    Response buildSimpleResponse(String body);

    R getResponseBuilder();
}
