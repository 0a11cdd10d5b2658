/*
 * Keeps a static map from connection to navigator behind synchronized accessors; no shown code
 * removes entries, so a connection used again by a new IpvConnectedServer gets back its stored
 * navigator.
 */
package com.ca.codesv.engine;

import com.ca.codesv.sdk.Connection;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one transaction navigator per connection so that servers created for the
 * same connection share it.
 */
public class NavigatorKeeper {

    /**
     * Keys compare by the connection's equals and hashCode.
     */
    private static final Map<Connection, TransactionNavigator> navigators = new HashMap<Connection, TransactionNavigator>();

    static synchronized TransactionNavigator getNavigator(Connection connection) {
        return navigators.get(connection);
    }

    static synchronized void addNavigator(Connection connection, TransactionNavigator vsNavigator) {
        navigators.put(connection, vsNavigator);
    }
}
