/*
 * Starts a virtual server and registers one transaction on the "orders" connection of an in-memory
 * protocol. The transaction answers getOrder requests with a templated body and a delay of 200. It
 * then sends three requests through protocol.call, which routes them over that connection, and
 * prints each request with its result before stopping the server. The registration chain runs
 * forProtocol, withConnection, virtualizeRequestsMatching and withResponse, and ends in the
 * configurer.
 */
package com.ca.codesv.example;

import com.ca.codesv.api.VirtualServer;
import com.ca.codesv.api.VirtualServerFactory;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Consumer;
import com.ca.codesv.sdk.function.Predicate;
import com.ca.codesv.stub.MemoryConnection;
import com.ca.codesv.stub.MemoryProtocol;
import com.ca.codesv.stub.MemoryRequest;
import com.ca.codesv.stub.MemoryResponseBuilder;

/**
 * Virtualizes one operation of the in-memory stand-in protocol and prints what its client gets.
 */
public class VirtualServiceExample {

    public static void main(String[] args) throws Exception {
        MemoryProtocol protocol = new MemoryProtocol();
        MemoryConnection connection = new MemoryConnection("orders");

        VirtualServer server = VirtualServerFactory.getVirtualServer();
        server.start();
        server.forProtocol(protocol).withConnection(connection)
                .virtualizeRequestsMatching(new Predicate<Request>() {
                    @Override
                    public boolean test(Request request) {
                        // Only the operation name is tested, so both getOrder requests match and
                        // cancelOrder does not.
                        return "getOrder".equals(request.getOperation());
                    }
                })
                .withResponse(new Consumer<MemoryResponseBuilder>() {
                    @Override
                    public void accept(MemoryResponseBuilder response) {
                        // For the request with id 17 this yields "order 17 ships on " followed by
                        // tomorrow's date in ISO local form.
                        response.body("order ${argument.id} ships on ${currentDate:+1d:ISO_LOCAL_DATE}")
                                .delay(200);
                    }
                });

        MemoryRequest[] requests = {
                new MemoryRequest("getOrder").argument("id", "17"),
                new MemoryRequest("getOrder").argument("id", "42"),
                new MemoryRequest("cancelOrder").argument("id", "17")
        };
        for (MemoryRequest request : requests) {
            System.out.println(request + " -> " + protocol.call(connection, request));
        }

        server.stop();
        // The engine's sender threads are not daemons.
        System.exit(0);
    }
}
