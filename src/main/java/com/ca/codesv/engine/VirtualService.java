/*
 * Keeps a virtual service's transactions in insertion order, plus an optional fallback that is
 * always iterated last. Matching walks getTransactions, and verification uses
 * getVerifiedTransactions. Callers wrap access in the read or write action of the service's
 * lock-holding accessor.
 */
package com.ca.codesv.engine;

import com.ca.codesv.sdk.function.Consumer;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class VirtualService {

    private ThreadSafeAccessor accessor = new ThreadSafeAccessor(this);

    /**
     * The LinkedHashSet keeps insertion order, which is the matching order, and ignores a
     * transaction equal to one already added.
     */
    private Set<VirtualTransaction> transactions = new LinkedHashSet<VirtualTransaction>();
    private VirtualTransaction fallback = null;

    ThreadSafeAccessor getThreadSafeAccessor() {
        return accessor;
    }

    void addVirtualTransaction(VirtualTransaction txn) {
        transactions.add(txn);
    }

    void setGlobalFallback(VirtualTransaction fallback) {
        this.fallback = fallback;
    }

    Iterable<VirtualTransaction> getTransactions() {
        // Example: transactions A and B with fallback F iterate as A, B, F; without a fallback
        // they iterate as A, B.
        Iterable<VirtualTransaction> txns = (fallback == null)
                ? transactions
                : Iterables.concat(transactions, Collections.singletonList(fallback));
        return Iterables.unmodifiableIterable(txns);
    }

    Iterable<VirtualTransaction> getVerifiedTransactions() {
        // The fallback is not included, so it is never verified; the result is a live filtered
        // view of the set.
        return Iterables.filter(transactions, new Predicate<VirtualTransaction>() {
            @Override
            public boolean apply(VirtualTransaction input) {
                return input.isVerifyingInvocationCount();
            }
        });
    }

    void clearVirtualTransactions() {
        transactions.clear();
        fallback = null;
    }

    static class ThreadSafeAccessor {

        private final ReadWriteLock vsLock = new ReentrantReadWriteLock();
        private final VirtualService vs;

        private ThreadSafeAccessor(VirtualService vs) {
            this.vs = vs;
        }

        /**
         * Several read actions may run at once; a write action waits for them and excludes all
         * others.
         */
        void readAction(Consumer<VirtualService> vsAction) {
            vsLock.readLock().lock();
            try {
                vsAction.accept(vs);
            } finally {
                vsLock.readLock().unlock();
            }
        }

        void writeAction(Consumer<VirtualService> vsAction) {
            vsLock.writeLock().lock();
            try {
                vsAction.accept(vs);
            } finally {
                vsLock.writeLock().unlock();
            }
        }
    }
}
