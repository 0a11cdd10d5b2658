/*
 * Virtualizes and verifies traffic for one connection of one protocol. Builders created here
 * return finished transactions through addVirtualTransaction, which stores them in the
 * VirtualService under its write lock, or makes them the global fallback when no matcher was
 * given. The TransactionNavigator is shared per connection through NavigatorKeeper, so a later
 * server for the same connection points the existing navigator at its own VirtualService. start
 * installs the protocol's interceptor with a request handler that shares this navigator and the
 * LiveRequestTracker, and verification builders read that same tracker.
 */
package com.ca.codesv.engine;

import com.ca.codesv.api.ConnectedServer;
import com.ca.codesv.api.Verification;
import com.ca.codesv.api.VerifiedTransactionBuilder;
import com.ca.codesv.api.VirtualTransactionBuilder;
import com.ca.codesv.api.matchers.GenericMatchers;
import com.ca.codesv.sdk.Connection;
import com.ca.codesv.sdk.Interceptor;
import com.ca.codesv.sdk.Protocol;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.ResponseBuilder;
import com.ca.codesv.sdk.function.Consumer;
import com.ca.codesv.sdk.function.Predicate;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.hamcrest.Matcher;

class IpvConnectedServer<C extends Connection, R extends ResponseBuilder> implements ConnectedServer<R>, VirtualTransactionStoreDelegate {
    private final VirtualService vs = new VirtualService();
    private final LiveRequestTracker liveRequestTracker = new LiveRequestTracker();
    private final C connection;
    private final Protocol<C, R> protocol;

    private TransactionNavigator vsNavigator;
    private Interceptor interceptor;

    IpvConnectedServer(C connection, Protocol<C, R> protocol) {
        this.connection = connection;
        this.protocol = protocol;
        vsNavigator = NavigatorKeeper.getNavigator(connection);
        // The first server for this connection registers a new navigator; a later one reuses the
        // stored navigator and switches it to this server's VirtualService.
        if (vsNavigator == null) {
            vsNavigator = new TransactionNavigator(vs);
            NavigatorKeeper.addNavigator(connection, vsNavigator);
        } else {
            vsNavigator.setVs(vs);
        }
    }

    public VirtualTransactionBuilder<R> virtualizeRequestsMatching(Predicate<Request> requestPredicate) {
        return virtualizeRequestsMatching(GenericMatchers.customMatcher(requestPredicate));
    }

    public VirtualTransactionBuilder<R> virtualizeRequestsMatching(Matcher<Request> matcher) {
        Preconditions.checkNotNull(matcher, "Matcher cannot be null.");
        return new IpvVirtualTransactionBuilder<>(this, matcher, protocol, this);
    }

    /**
     * Virtualizes every request; the transaction is stored as the global fallback.
     */
    public VirtualTransactionBuilder<R> virtualizeAllRequests() {
        // The null matcher is what makes addVirtualTransaction route the finished transaction to
        // setGlobalFallback.
        return new IpvVirtualTransactionBuilder<>(this, null, protocol, this);
    }

    public VerifiedTransactionBuilder<R> verifyInvokedRequestMatching(Predicate<Request> requestPredicate) {
        return verifyInvokedRequestMatching(GenericMatchers.customMatcher(requestPredicate));
    }

    public VerifiedTransactionBuilder<R> verifyInvokedRequestMatching(Matcher<Request> matcher) {
        Preconditions.checkNotNull(matcher, "Matcher cannot be null.");
        // The delegate here is a LiveRequestVerifier rather than this server, so finishing the
        // builder checks recorded requests at once and stores nothing.
        return new IpvVerifiedTransactionBuilder<>(this, matcher, new LiveRequestVerifier(liveRequestTracker));
    }

    @Override
    public void addVirtualTransaction(final VirtualTransaction txn) {
        vs.getThreadSafeAccessor().writeAction(new Consumer<VirtualService>() {
            @Override
            public void accept(VirtualService input) {
                if (txn.getRequest().getConstructorRequestMatcher() != null) {
                    vs.addVirtualTransaction(txn);
                } else {
                    vs.setGlobalFallback(txn);
                }
            }
        });
    }

    @Override
    public List<Verification> getVerifications() {
        // The AtomicReference only carries the result out of the callback; the list is copied into
        // a new ArrayList under the read lock, so callers iterate it after the lock is released.
        final AtomicReference<List<Verification>> list = new AtomicReference<>();
        vs.getThreadSafeAccessor().readAction(new Consumer<VirtualService>() {

            @Override
            public void accept(VirtualService input) {
                list.set(Lists.newArrayList(Iterables.transform(vs.getVerifiedTransactions(), new Function<VirtualTransaction, Verification>() {
                    @Override
                    public Verification apply(VirtualTransaction txn) {
                        return txn.getRequest();
                    }
                })));
            }

        });
        return list.get();
    }

    @Override
    public synchronized void start() {
        // synchronized plus the null check means repeated start calls install one interceptor
        // only.
        if (interceptor == null) {
            interceptor = protocol.getInterceptor(connection);
            interceptor.startInterception(
                    new IpvClientRequestHandler(protocol, vsNavigator, liveRequestTracker));
        }
    }

    @Override
    public synchronized void stop() {
        if (interceptor != null) {
            // Recorded requests are cleared on stop, so verifying after a stop finds no requests.
            liveRequestTracker.reset();
            interceptor.stopInterception();
            interceptor = null;
        }
    }

    @Override
    public void resetAllTracking() {
        vs.getThreadSafeAccessor().readAction(new Consumer<VirtualService>() {

            @Override
            public void accept(VirtualService input) {
                // Only invocation counts are reset; stored transactions and the requests recorded
                // in the tracker are kept.
                for (VirtualTransaction tx : vs.getVerifiedTransactions()) {
                    tx.resetInvocationCount();
                }
            }

        });
    }

    @Override
    public void resetAll() {
        vs.getThreadSafeAccessor().writeAction(new Consumer<VirtualService>() {

            @Override
            public void accept(VirtualService input) {
                // Clears stored transactions only; the interceptor keeps running and recorded
                // requests remain.
                vs.clearVirtualTransactions();
            }

        });
    }
}
