/*
 * Each getVirtualServer call returns a new, separate engine-backed VirtualServer instance.
 */
package com.ca.codesv.api;

import com.ca.codesv.engine.IpvVirtualServer;

public class VirtualServerFactory {

    private VirtualServerFactory() {
    }

    public static VirtualServer getVirtualServer() {
        return new IpvVirtualServer();
    }
}
