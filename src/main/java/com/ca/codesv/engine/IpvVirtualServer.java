/*
 * Sits at the top of the server hierarchy, keeping one ProtocolServer per Protocol with the same
 * lock and running-flag scheme as the protocol level and forwarding every call down. Unlike the
 * protocol level, resetAll here takes only the read lock and keeps the map, so each protocol
 * server stays registered with its connections cleared.
 */
package com.ca.codesv.engine;

import com.ca.codesv.api.ProtocolServer;
import com.ca.codesv.api.Verification;
import com.ca.codesv.api.VirtualServer;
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

public class IpvVirtualServer implements VirtualServer {
    private final Map<Protocol, ProtocolServer> protocolServers = new HashMap<>();
    private final ReadWriteLock serverLock = new ReentrantReadWriteLock();
    private final AtomicBoolean running = new AtomicBoolean(false);

    @Override
    public <T extends Connection, R extends ResponseBuilder> ProtocolServer<T, R> forProtocol(Protocol<T, R> protocol) {
        serverLock.writeLock().lock();
        try {
            if (!protocolServers.containsKey(protocol)) {
                ProtocolServer<T, R> server = new IpvProtocolServer<>(protocol);

                protocolServers.put(protocol, server);
                if (running.get()) {
                    server.start();
                }
            }

            return protocolServers.get(protocol);
        } finally {
            serverLock.writeLock().unlock();
        }
    }

    @Override
    public List<Verification> getVerifications() {
        List<Verification> verifications = new ArrayList<>();

        serverLock.readLock().lock();
        try {
            for (ProtocolServer ps : protocolServers.values()) {
                verifications.addAll(ps.getVerifications());
            }
        } finally {
            serverLock.readLock().unlock();
        }

        return verifications;
    }

    @Override
    public synchronized void start() {
        serverLock.readLock().lock();
        try {
            // compareAndSet lets only the first of repeated start calls reach the protocol
            // servers.
            if (running.compareAndSet(false, true)) {
                for (ProtocolServer ps : protocolServers.values()) {
                    ps.start();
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
            // Mirrors start: only a running server stops its children, and a second stop does
            // nothing.
            if (running.compareAndSet(true, false)) {
                for (ProtocolServer ps : protocolServers.values()) {
                    ps.stop();
                }
            }
        } finally {
            serverLock.readLock().unlock();
        }
    }

    public void resetAllTracking() {
        serverLock.readLock().lock();
        try {
            for (ProtocolServer ps : protocolServers.values()) {
                ps.resetAllTracking();
            }
        } finally {
            serverLock.readLock().unlock();
        }
    }

    @Override
    public void resetAll() {
        // The read lock suffices because the map itself is not changed; each protocol server
        // clears its own connections under its own write lock.
        serverLock.readLock().lock();
        try {
            for (ProtocolServer ps : protocolServers.values()) {
                ps.resetAll();
            }
        } finally {
            serverLock.readLock().unlock();
        }
    }
}
