/*
 * Finds the first transaction of a virtual service whose matcher accepts a request, working under
 * the service's read lock. For each transaction a fresh copy of the request is run through that
 * transaction's parser. The copy is then published to the generic matchers through a thread-bound
 * context and matched. The copy that matched is stored against the original request.
 */
package com.ca.codesv.engine;

import com.ca.codesv.api.matchers.GenericMatchers;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Consumer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.hamcrest.Matcher;

class TransactionNavigator {

    private VirtualService vs;
    /**
     * Maps each original request to the parsed copy that matched it; the concurrent map lets
     * several threads put into it, and entries are never removed here.
     */
    private Map<Request, Request> copyRequests = new ConcurrentHashMap<Request, Request>();

    TransactionNavigator(VirtualService vs) {
        this.vs = vs;
    }

    public void setVs(VirtualService vs) {
        this.vs = vs;
    }

    VirtualTransaction findMatchingTransactionIfAny(final Request req) {
        final AtomicReference<VirtualTransaction> matching = new AtomicReference<VirtualTransaction>();

        vs.getThreadSafeAccessor().readAction(new Consumer<VirtualService>() {
            @Override
            public void accept(VirtualService vs) {
                for (VirtualTransaction vt : vs.getTransactions()) {
                    // A new copy per transaction keeps one transaction's parser from changing what
                    // the next transaction tests.
                    Request toTest = req.createCopy();

                    vt.getRequest().getRequestParser().accept(toTest);
                    Matcher<Request> matcher = vt.getRequest().getRequestMatcher();

                    RequestMatcherContext context = new RequestMatcherContext(toTest);
                    // Must precede matches so that matchers reading the thread request see this
                    // parsed copy.
                    GenericMatchers.setRequestAccessor(context);

                    if (matcher.matches(toTest)) {
                        copyRequests.put(req, toTest);
                        matching.set(vt);
                        break;
                    }
                }
            }
        });

        // Null when no transaction, fallback included, matched.
        return matching.get();
    }
    
    public Map<Request, Request> getCopyRequests() {
        return copyRequests;
    }
}
