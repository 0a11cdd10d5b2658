/*
 * Stand-in for a protocol plug-in: the raw response MemoryProtocol hands its client, with the body
 * as text, the metadata and the delay.
 */
package com.ca.codesv.stub;

import com.ca.codesv.sdk.RawResponse;
import com.google.common.collect.ListMultimap;

public class MemoryResponse implements RawResponse {
    private final String body;
    private final ListMultimap<String, String> meta;
    private long delay;

    MemoryResponse(String body, ListMultimap<String, String> meta) {
        this.body = body;
        this.meta = meta;
    }

    public String getBody() {
        return body;
    }

    public ListMultimap<String, String> getMeta() {
        return meta;
    }

    @Override
    public long getDelay() {
        return delay;
    }

    @Override
    public void setDelay(long delay) {
        this.delay = delay;
    }

    @Override
    public String toString() {
        return body;
    }
}
