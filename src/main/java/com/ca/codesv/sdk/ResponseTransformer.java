/*
 * Converts an engine Response back into the protocol's raw response.
 */
package com.ca.codesv.sdk;

public interface ResponseTransformer {

    RawResponse transformResponse(Response response);
}
