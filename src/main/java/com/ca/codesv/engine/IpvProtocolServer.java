/*
 * Keeps one ConnectedServer per connection for a single protocol and forwards lifecycle, reset and
 * verification calls to all of them. A read-write lock guards the map: creation and full reset
 * take the write lock, and iteration takes the read lock. The running flag remembers whether start
 * was called, so servers created afterwards are started at once.
 */
package com.ca.codesv.engine;

import com.ca.codesv.api.ConnectedServer;
import com.ca.codesv.api.ProtocolServer;
import com.ca.codesv.api.Verification;
import com.ca.codesv.sdk.Connection;
import com.ca.codesv.sdk.Protocol;
import com.ca.codesv.sdk.ResponseBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class IpvProtocolServer<T extends Connection, R extends ResponseBuilder> implements ProtocolServer<T, R> {
    private final Protocol<T, R> protocol;
    private final Map<Connection, ConnectedServer<R>> connectedServers = new HashMap<>();
    private final ReadWriteLock serverLock = new ReentrantReadWriteLock();
    private final AtomicBoolean running = new AtomicBoolean(false);

    IpvProtocolServer(Protocol<T, R> protocol) {
        this.protocol = protocol;
    }

    /**
     * Get-or-create under the write lock, so two callers with equal connections receive the same
     * server; keys compare by the connection's equals and hashCode.
     */
    public ConnectedServer<R> withConnection(T connection) {
        serverLock.writeLock().lock();
        try {
            if (!connectedServers.containsKey(connection)) {
                ConnectedServer<R> server = new IpvConnectedServer<>(connection, protocol);

                connectedServers.put(connection, server);
                // A server created while running is started here, since start below only reaches
                // servers already in the map.
                if (running.get()) {
                    server.start();
                }
            }

            return connectedServers.get(connection);
        } finally {
            serverLock.writeLock().unlock();
        }
    }

    @Override
    public List<Verification> getVerifications() {
        List<Verification> verifications = new ArrayList<>();

        serverLock.readLock().lock();
        try {
            for (ConnectedServer<R> cs : connectedServers.values()) {
                verifications.addAll(cs.getVerifications());
            }
        } finally {
            serverLock.readLock().unlock();
        }

        // Combined in map iteration order, which HashMap does not define.
        return verifications;
    }

    @Override
    public synchronized void start() {
        serverLock.readLock().lock();
        try {
            // compareAndSet makes a repeated start a no-op; the read lock suffices because the map
            // is only read, and synchronized keeps start and stop from interleaving.
            if (running.compareAndSet(false, true)) {
                for (ConnectedServer<R> cs : connectedServers.values()) {
                    cs.start();
                }
            }
        } finally {
            serverLock.readLock().unlock();
        }
    }

    @Override
    public synchronized void stop() {
        serverLock.readLock().lock();
        try {
            if (running.compareAndSet(true, false)) {
                for (ConnectedServer<R> cs : connectedServers.values()) {
                    cs.stop();
                }
            }
        } finally {
            serverLock.readLock().unlock();
        }
    }

    @Override
    public void resetAllTracking() {
        serverLock.readLock().lock();
        try {
            for (ConnectedServer<R> cs : connectedServers.values()) {
                cs.resetAllTracking();
            }
        } finally {
            serverLock.readLock().unlock();
        }
    }

    @Override
    public void resetAll() {
        serverLock.writeLock().lock();
        try {
            for (ConnectedServer<R> cs : connectedServers.values()) {
                cs.resetAll();
            }

            // Servers are dropped after resetting, so the next withConnection builds a new one,
            // which for the same connection picks up the navigator kept in NavigatorKeeper.
            connectedServers.clear();
        } finally {
            serverLock.writeLock().unlock();
        }
    }
}
