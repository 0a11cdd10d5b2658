/*
 * Stand-in for a protocol plug-in: a connection of the in-memory protocol, named and compared by
 * its name, so equal connections share one server and one navigator.
 */
package com.ca.codesv.stub;

import com.ca.codesv.sdk.Connection;

public class MemoryConnection implements Connection {
    private final String name;

    public MemoryConnection(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MemoryConnection && name.equals(((MemoryConnection) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
