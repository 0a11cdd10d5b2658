/*
 * Stand-in for a protocol plug-in: builds the engine's responses for MemoryProtocol, in UTF-8.
 */
package com.ca.codesv.stub;

import com.ca.codesv.sdk.Response;
import com.ca.codesv.sdk.ResponseBuilder;

import java.nio.charset.StandardCharsets;

public class MemoryResponseBuilder implements ResponseBuilder {
    private final Response response = new Response(new byte[0], StandardCharsets.UTF_8);

    public MemoryResponseBuilder body(String body) {
        response.setBody(body.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    public MemoryResponseBuilder meta(String name, String value) {
        response.getMetaData().put(name, value);
        return this;
    }

    public MemoryResponseBuilder delay(long millis) {
        response.setDelay(millis);
        return this;
    }

    public MemoryResponseBuilder magicStringsOff() {
        response.setMagicStringsEnabled(false);
        return this;
    }

    public MemoryResponseBuilder magicDatesOff() {
        response.setMagicDatesEnabled(false);
        return this;
    }

    public MemoryResponseBuilder binary() {
        response.setBinary(true);
        return this;
    }

    @Override
    public Response build() {
        return response;
    }
}
