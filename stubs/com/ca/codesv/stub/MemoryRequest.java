/*
 * Stand-in for a protocol plug-in: the raw request a client sends through MemoryProtocol, with an
 * operation, arguments, metadata and the time it was created.
 */
package com.ca.codesv.stub;

import com.ca.codesv.sdk.RawRequest;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

public class MemoryRequest implements RawRequest {
    private final String operation;
    private final ListMultimap<String, String> arguments = ArrayListMultimap.create();
    private final ListMultimap<String, String> meta = ArrayListMultimap.create();
    private final long creationTimestamp = System.currentTimeMillis();

    public MemoryRequest(String operation) {
        this.operation = operation;
    }

    public MemoryRequest argument(String name, String value) {
        arguments.put(name, value);
        return this;
    }

    public MemoryRequest meta(String name, String value) {
        meta.put(name, value);
        return this;
    }

    public String getOperation() {
        return operation;
    }

    public ListMultimap<String, String> getArguments() {
        return arguments;
    }

    public ListMultimap<String, String> getMeta() {
        return meta;
    }

    @Override
    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    @Override
    public String toString() {
        return operation + arguments + meta;
    }
}
