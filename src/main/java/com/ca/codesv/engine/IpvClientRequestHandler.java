/*
 * Receives intercepted client requests and answers each one on a background thread. The protocol
 * transforms the raw request, which is then recorded in the shared LiveRequestTracker for later
 * verification and matched against the navigator's virtual transactions. A match that verifies
 * invocations is counted, and the request is then either answered with virtual responses or handed
 * back as not virtualized. Responses are copied from the matched transaction, run in order through
 * the MagicString and MagicDate filters, and converted to raw form. They go to the protocol
 * bundler as one list, and each is also scheduled on a shared three-thread timer to leave at its
 * own delay, measured from the request's creation. init must have run before the first request
 * arrives, because the worker reads protocol, navigator and tracker.
 */
package com.ca.codesv.engine;

import com.ca.codesv.engine.filter.MagicDateFilter;
import com.ca.codesv.engine.filter.MagicStringFilter;
import com.ca.codesv.engine.filter.TransactionFilter;
import com.ca.codesv.sdk.ClientRequest;
import com.ca.codesv.sdk.ClientRequestHandler;
import com.ca.codesv.sdk.Protocol;
import com.ca.codesv.sdk.RawRequest;
import com.ca.codesv.sdk.RawResponse;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.Response;
import com.ca.codesv.sdk.ResponseTransformer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class IpvClientRequestHandler implements ClientRequestHandler {
    private static final Logger logger = LoggerFactory.getLogger(IpvClientRequestHandler.class);
    /**
     * Static, so every handler instance shares one unbounded cached pool; each incoming request
     * runs on a pooled thread and the interceptor's thread returns at once.
     */
    private static ExecutorService requestHandlerPool = Executors.newCachedThreadPool();
    /**
     * Shared by all handlers: at most three responses are sent at the same moment, and later due
     * ones wait in the scheduler queue.
     */
    private static ScheduledExecutorService responseSender = Executors.newScheduledThreadPool(3);

    private Protocol protocol;
    private TransactionNavigator navigator;
    private LiveRequestTracker liveRequestTracker;
    /**
     * Filters run in insertion order, and each receives the list produced by the previous one.
     */
    private final List<TransactionFilter> transactionFilters = new LinkedList<TransactionFilter>();

    IpvClientRequestHandler(Protocol protocol,
                            TransactionNavigator navigator,
                            LiveRequestTracker liveRequestTracker) {
        init(protocol, navigator, liveRequestTracker);
    }

    /**
     * Creates a handler that must be set up through {@link #init} before use.
     */
    IpvClientRequestHandler() {
    }

    public void handleClientRequest(final ClientRequest clientRequest) {
        submitRequestEvent(clientRequest);
    }

    /**
     * Filters are appended to the existing list on each call, never replaced.
     */
    void init(Protocol protocol, TransactionNavigator navigator, LiveRequestTracker liveRequestTracker) {
        this.protocol = protocol;
        this.navigator = navigator;
        this.liveRequestTracker = liveRequestTracker;
        //Add transaction filters
        transactionFilters.add(new MagicStringFilter());
        transactionFilters.add(new MagicDateFilter());
    }

    /**
     * Any Throwable from transforming, matching or scheduling is logged and passed to the client
     * through sendException, so no exception from this path reaches the interceptor.
     */
    private void submitRequestEvent(final ClientRequest clientRequest) {
        requestHandlerPool.submit(new Runnable() {
            public void run() {
                try {
                    // Let's find out what the user wants us to do with this request.
                    RawRequest rawReq = clientRequest.getRequest();
                    Request req = protocol.getRequestTransformer().transform(rawReq);
                    // Store the transformed request for final verification
                    storeRequestForPostCallVerification(req);
                    // Null when no transaction matches; both following steps accept null.
                    VirtualTransaction vtxn = findMatchingTransaction(req);
                    trackRequest(vtxn);
                    sendResponses(rawReq, vtxn, clientRequest);
                } catch (Throwable t) {
                    logger.error("Failed to produce responses for '{}'", clientRequest, t);
                    clientRequest.sendException(t);
                }
            }
        });
    }

    private void storeRequestForPostCallVerification(Request request) {
        liveRequestTracker.addTransformedRequest(request);
    }

    private VirtualTransaction findMatchingTransaction(Request req) {
        return navigator.findMatchingTransactionIfAny(req);
    }

    private void trackRequest(VirtualTransaction vtxn) {
        // Only transactions set up to verify invocation count are counted; a miss or a
        // response-only transaction leaves counts unchanged.
        if (vtxn != null && vtxn.isVerifyingInvocationCount()) {
            vtxn.trackInvocation();
        }
    }

    private void sendResponses(RawRequest rawReq, VirtualTransaction vtxn, ClientRequest clientRequest) {
        // A matched transaction that does not virtualize responses takes the same path as no match
        // at all.
        if (vtxn != null && vtxn.isVirtualizingResponse()) {
            // Schedule responses
            scheduleResponses(rawReq, vtxn, clientRequest);
        } else {
            clientRequest.responseNotVirtualized();
        }
    }

    private void scheduleResponses(RawRequest rawRequest, VirtualTransaction vtxn, ClientRequest client) {
        // Put all configured responses back-to-back on the bundler
        List<RawResponse> prepareResponses = prepareResponses(rawRequest, vtxn);
        // The bundler receives the complete list before any delay has elapsed; the senders
        // scheduled below then push each response on its own.
        protocol.getBundler().send(rawRequest, prepareResponses);
        // Schedule sending each response
        for (RawResponse rsp : prepareResponses) {
            Runnable sender = getSender(client, rsp);
            // Delay counts from the request's creation timestamp rather than from now, so time
            // already spent transforming and matching is subtracted.
            scheduleResponse(rawRequest.getCreationTimestamp(), rsp.getDelay(), sender);
        }
    }

    private List<RawResponse> prepareResponses(RawRequest rawRequest, VirtualTransaction vtxn) {
        List<RawResponse> rawResponses = new ArrayList<RawResponse>();
        // The copy request below is looked up by transforming the raw request a second time and
        // removing the entry under that key, so a stored copy is consumed by this preparation; it
        // is null when none was stored and is still passed to every filter.
        ResponseTransformer protocolTransformer = protocol.getResponseTransformer();
        //First lookup copyRequest
        Request request = navigator.getCopyRequests().
                remove(protocol.getRequestTransformer().transform(rawRequest));
        //Setting the initial set of processed responses to be vtxn responses
        List<Response> processedResponses = new ArrayList<Response>();
        for (Response response : vtxn.getResponses()) {
            // Copies let filters rewrite responses without changing the transaction's stored ones,
            // which are reused on every later match.
            processedResponses.add(response.createCopy());
        }
        //Apply the response transaction filters in sequence
        for (TransactionFilter filter : transactionFilters) {
            // A filter may return null; later filters then receive null, and the check below turns
            // that into an empty result.
            processedResponses = filter.process(rawRequest, request, processedResponses);
        }
        //If the processed response list is not null, transform each response
        if (processedResponses != null) {
            for (Response rsp : processedResponses) {
                rawResponses.add(transformResponse(protocolTransformer, rsp));
            }
        }
        // Empty when the filters produced null, in which case the bundler gets an empty list and
        // nothing is scheduled.
        return rawResponses;
    }


    private RawResponse transformResponse(ResponseTransformer protocolTransformer, Response rsp) {
        // Delay is read before transforming and copied onto the raw response because scheduling
        // uses the raw response's delay; a response with delay 500 yields a raw response with
        // delay 500.
        long delay = rsp.getDelay();
        RawResponse rawRsp = protocolTransformer.transformResponse(rsp);
        rawRsp.setDelay(delay);
        return rawRsp;
    }

    private Runnable getSender(ClientRequest client, RawResponse rsp) {
        return new Runnable() {
            public void run() {
                try {
                    client.sendResponse(rsp);
                } catch (Throwable t) {
                    logger.error("Failed to send response '{}' for '{}'", rsp, client, t);
                } finally {
                    // Runs whether or not sending failed, so the reused scheduler thread does not
                    // carry request matcher state into its next task.
                    RequestMatcherContext.clearThreadRequest();
                }
            }
        };
    }

    private void scheduleResponse(long txnStart, long delay, Runnable sender) {
        // Example: created at 1000, delay 500, now 1120 gives 500 - 120 = 380 ms. If processing
        // already took longer than the delay the value is negative, and the scheduler runs the
        // sender immediately.
        long delayRemaining = delay - (System.currentTimeMillis() - txnStart);
        responseSender.schedule(sender, delayRemaining, TimeUnit.MILLISECONDS);
    }
}
