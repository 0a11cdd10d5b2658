/*
 * Exercises the engine end to end through the public API, using an in-memory protocol. The tests
 * cover match order and fallbacks, request parsers, invocation counting and verification, magic
 * strings and dates, response delay, and the lifecycle of interception. Most tests register
 * transactions on the "shop" connection, start the server, send requests with protocol.call and
 * inspect the returned MemoryCall. That call holds the responses, the bundle, an exception or a
 * not-virtualized flag. stopServer runs after every test, so interception set up in one test does
 * not carry into the next.
 */
package com.ca.codesv.engine;

import static org.hamcrest.Matchers.greaterThan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.codesv.api.ConnectedServer;
import com.ca.codesv.api.ProtocolServer;
import com.ca.codesv.api.Verification;
import com.ca.codesv.api.VirtualServer;
import com.ca.codesv.api.VirtualServerFactory;
import com.ca.codesv.api.matchers.GenericMatchers;
import com.ca.codesv.engine.filter.exception.FilterException;
import com.ca.codesv.engine.filter.exception.MagicDateException;
import com.ca.codesv.sdk.Interceptor;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Predicate;
import com.ca.codesv.stub.MemoryCall;
import com.ca.codesv.stub.MemoryConnection;
import com.ca.codesv.stub.MemoryProtocol;
import com.ca.codesv.stub.MemoryRequest;
import com.ca.codesv.stub.MemoryResponse;
import com.ca.codesv.stub.MemoryResponseBuilder;
import com.google.common.collect.ImmutableListMultimap;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class VirtualServerTest {
    private final MemoryProtocol protocol = new MemoryProtocol();
    private final MemoryConnection conn = new MemoryConnection("shop");
    /**
     * JUnit 5 creates a new instance for each test method, so every test gets its own server.
     */
    private final VirtualServer server = VirtualServerFactory.getVirtualServer();

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /**
     * Shared with JUnitLifecycleTest; a request whose operation is null does not match, because
     * equals(null) is false.
     */
    static Predicate<Request> op(String operation) {
        return r -> operation.equals(r.getOperation());
    }

    private ConnectedServer<MemoryResponseBuilder> connected() {
        return server.forProtocol(protocol).withConnection(conn);
    }

    private MemoryCall send(String operation) throws InterruptedException {
        return protocol.call(conn, new MemoryRequest(operation));
    }

    private static MemoryResponse response(MemoryCall call) {
        // Fails unless exactly one response came back, printing the whole call in the message.
        assertEquals(1, call.getResponses().size(), call.toString());
        return call.getResponses().get(0);
    }

    @Test
    void answersMatchingRequestsWithTheirResponses() throws Exception {
        // Covers three ways to supply a response: a plain body, a prebuilt Response matched
        // through a Hamcrest matcher, and a configurer on the protocol's builder.
        connected().virtualizeRequestsMatching(op("simple")).withSimpleResponse("plain")
                .virtualizeRequestsMatching(GenericMatchers.customMatcher(op("given")))
                .withResponse(new MemoryResponseBuilder().body("ready").build())
                .virtualizeRequestsMatching(op("built")).withResponse(b -> b.body("built").meta("k", "v"));
        server.start();

        MemoryCall call = send("built");
        assertEquals("built", response(call).getBody());
        assertEquals(ImmutableListMultimap.of("k", "v"), response(call).getMeta());
        // The bundle equals the responses, so the Bundler received the same single response that
        // was sent.
        assertEquals(call.getBundle(), call.getResponses());
        assertEquals("plain", response(send("simple")).getBody());
        assertEquals("ready", response(send("given")).getBody());
    }

    @Test
    void triesTheFirstMatchFirstAndTheFallbackLast() throws Exception {
        // The catch-all is registered first, yet "a" with id=1 gets "first": specific matchers are
        // expected in registration order, with the catch-all last.
        connected().virtualizeAllRequests().withSimpleResponse("fallback")
                .virtualizeRequestsMatching(op("a")).withSimpleResponse("first")
                .virtualizeRequestsMatching(r -> r.getArguments().containsKey("id")).withSimpleResponse("second");
        MemoryConnection bare = new MemoryConnection("bare");
        // Transactions are kept per connection, so "c" on the bare connection matches nothing and
        // is not virtualized.
        server.forProtocol(protocol).withConnection(bare).virtualizeRequestsMatching(op("a")).withSimpleResponse("bare");
        server.start();

        assertEquals("first", response(protocol.call(conn, new MemoryRequest("a").argument("id", "1"))).getBody());
        // Operation "b" fails the first matcher but has an id argument, so the second matcher
        // answers.
        assertEquals("second", response(protocol.call(conn, new MemoryRequest("b").argument("id", "1"))).getBody());
        assertEquals("fallback", response(send("c")).getBody());
        assertTrue(protocol.call(bare, new MemoryRequest("c")).isNotVirtualized());
    }

    @Test
    void parsesACopyOfTheRequestInOrderBeforeMatching() throws Exception {
        // The matcher needs t=12, which exists only after both parsers run in order: the first
        // adds step=1, and the second reads "1" and appends "2".
        connected().virtualizeRequestsMatching(r -> r.getTemplateMap().containsEntry("t", "12"))
                .usingRequestParser(r -> r.getAttributes().put("step", "1"))
                .usingRequestParser(r -> r.getTemplateMap().put("t", r.getAttributes().get("step").get(0) + "2"))
                .withSimpleResponse("${attribute.step}|${template.t}");
        server.start();

        // The template is filled from the parsed copy, so attribute.step gives 1 and template.t
        // gives 12.
        assertEquals("1|12", response(send("any")).getBody());
    }

    private static List<Integer> counts(List<Verification> verifications) {
        List<Integer> counts = new ArrayList<Integer>();
        for (Verification verification : verifications) {
            counts.add(verification.observedInvocationCount());
        }
        return counts;
    }

    @Test
    void countsInvocationsAndResets() throws Exception {
        ProtocolServer<MemoryConnection, MemoryResponseBuilder> protocolServer = server.forProtocol(protocol);
        ConnectedServer<MemoryResponseBuilder> connected = protocolServer.withConnection(conn);
        connected.virtualizeRequestsMatching(op("a")).expectingInvocationCount(2).withSimpleResponse("a")
                .virtualizeRequestsMatching(op("b")).expectingInvocationCount(greaterThan(0)).withSimpleResponse("b")
                .virtualizeRequestsMatching(op("c")).withSimpleResponse("c");
        server.start();
        send("a");
        send("a");
        send("b");
        send("c");

        // Only "a" and "b" carry expected counts, so two verifications exist, with counts 2 and 1;
        // "c" has no expectation and is not listed.
        assertEquals(Arrays.asList(2, 1), counts(server.getVerifications()));
        assertEquals(Arrays.asList(2, 1), counts(protocolServer.getVerifications()));
        assertEquals(Arrays.asList(2, 1), counts(connected.getVerifications()));
        assertTrue(server.getVerifications().get(0).expectedInvocationsMatcher().matches(2));

        // Tracking reset zeroes the counts but keeps the transactions, so "a" is still answered.
        protocolServer.resetAllTracking();
        assertEquals(Arrays.asList(0, 0), counts(server.getVerifications()));
        assertEquals("a", response(send("a")).getBody());

        // resetAll removes transactions and verifications as well, so "a" is no longer
        // virtualized.
        server.resetAll();
        assertTrue(server.getVerifications().isEmpty());
        assertTrue(send("a").isNotVirtualized());

        // The tests expect a VirtualRequest built from null to keep its hash after trackInvocation
        // and to describe itself as "a non-null Request".
        VirtualRequest anyRequest = new VirtualRequest(null);
        int hash = anyRequest.hashCode();
        anyRequest.trackInvocation();
        assertEquals(hash, anyRequest.hashCode());
        assertEquals("a non-null Request", anyRequest.getRequestDescription());
    }

    @Test
    void verifiesRecordedRequestsAtOnce() throws Exception {
        ConnectedServer<MemoryResponseBuilder> connected = connected();
        server.start();
        send("a");
        send("a");
        send("b");

        // These checks match requests already sent: three were recorded, and the parser adds p to
        // each, so the third check counts all 3.
        connected.verifyInvokedRequestMatching(op("a")).expectingInvocationCount(2)
                .verifyInvokedRequestMatching(GenericMatchers.customMatcher(op("b"))).expectingInvocationCount(greaterThan(0))
                .verifyInvokedRequestMatching(r -> r.getAttributes().containsKey("p"))
                .usingRequestParser(r -> r.getAttributes().put("p", "1")).expectingInvocationCount(3);
        // A wrong count and a pattern that matches nothing fail with different messages.
        AssertionError error = assertThrows(AssertionError.class,
                () -> connected.verifyInvokedRequestMatching(op("a")).expectingInvocationCount(3));
        assertEquals("Invocation count did not match for matching request.", error.getMessage());
        error = assertThrows(AssertionError.class,
                () -> connected.verifyInvokedRequestMatching(op("z")).expectingInvocationCount(1));
        assertEquals("No matching requests found.", error.getMessage());

        // The test expects that after the connection scope stops, no "a" requests remain recorded,
        // so a count of 0 passes.
        connected.stop();
        connected.verifyInvokedRequestMatching(op("a")).expectingInvocationCount(0);
    }

    @Test
    void fillsMagicStringsFromTheParsedRequest() throws Exception {
        connected().virtualizeRequestsMatching(op("get"))
                .usingRequestParser(r -> {
                    r.getAttributes().put("a", "attr");
                    r.getTemplateMap().put("t", "tmpl");
                })
                .withResponse(b -> b.body("${argument.id} ${attribute.a} ${metadata.m} ${template.t} ${operation}")
                        .meta("key-${argument.id}", "${operation}"))
                .virtualizeRequestsMatching(op("missing")).withSimpleResponse("${argument.nope}")
                .virtualizeRequestsMatching(op("off")).withResponse(b -> b.body("${operation}").magicStringsOff())
                .virtualizeRequestsMatching(op("binary"))
                .withResponse(b -> b.body("${operation}").meta("op", "${operation}").binary());
        server.start();

        // The request has id=7 and meta m=mv, the parser adds a=attr and t=tmpl, and the operation
        // is "get". That gives "7 attr mv tmpl get", and the metadata key and value are filled as
        // well.
        MemoryResponse filled = response(protocol.call(conn, new MemoryRequest("get").argument("id", "7").meta("m", "mv")));
        assertEquals("7 attr mv tmpl get", filled.getBody());
        assertEquals(ImmutableListMultimap.of("key-7", "get"), filled.getMeta());
        // A placeholder naming an absent argument makes the call carry a FilterException, whose
        // cause names the key.
        Throwable missing = send("missing").getException();
        assertInstanceOf(FilterException.class, missing);
        assertEquals("Request's arguments don't contain key with name <nope>", missing.getCause().getMessage());
        // With magic strings off the placeholder is returned unchanged.
        assertEquals("${operation}", response(send("off")).getBody());
        // A binary response keeps its body as written but still has its metadata filled.
        MemoryResponse binary = response(send("binary"));
        assertEquals("${operation}", binary.getBody());
        assertEquals(ImmutableListMultimap.of("op", "binary"), binary.getMeta());
    }

    @Test
    void fillsMagicDates() throws Exception {
        // The operation name is itself a date, so ${operation:…} can parse it.
        connected().virtualizeRequestsMatching(op("2026-03-04"))
                .usingRequestParser(r -> {
                    r.getAttributes().put("d", "2026-01-01T00:00:00Z");
                    r.getTemplateMap().put("d", "20260101");
                })
                .withSimpleResponse("${argument.d:\"yyyy-MM-dd'T'HH:mm:ss.SSSX\":ISO_DEFAULT}"
                        + " ${attribute.d:ISO_OFFSET_DATE_TIME:-1d}"
                        + " ${metadata.d:ISO_LOCAL_DATE:+2w:BASIC_ISO_DATE}"
                        + " ${template.d:BASIC_ISO_DATE:\"dd.MM.yy HH:mm\"}"
                        + " ${operation:ISO_LOCAL_DATE:+1d:ISO_LOCAL_DATE}"
                        + " ${currentDate:+1d:ISO_LOCAL_DATE}|${currentDate:-1d}|${currentDate:ISO_LOCAL_DATE}")
                .virtualizeRequestsMatching(op("now")).withSimpleResponse("${currentDate}")
                .virtualizeRequestsMatching(op("off"))
                .withResponse(b -> b.body("${currentDate:ISO_LOCAL_DATE}").magicDatesOff())
                .virtualizeRequestsMatching(op("badOffset")).withSimpleResponse("${currentDate:+1x}")
                .virtualizeRequestsMatching(op("badFormat")).withSimpleResponse("${currentDate:+1d:NOPE}")
                .virtualizeRequestsMatching(op("badSource")).withSimpleResponse("${request.d:ISO_LOCAL_DATE}");
        server.start();

        String body = response(protocol.call(conn, new MemoryRequest("2026-03-04")
                .argument("d", "2026-01-02T03:04:05.678Z").meta("d", "2026-03-04"))).getBody();
        // The body is split on "|" because the currentDate parts depend on the clock.
        String[] parts = body.split("\\|");
        LocalDate today = LocalDate.now();
        // Expected values from the template: argument.d is reparsed as 2026-01-02T03:04:05.678Z,
        // and attribute.d minus 1d gives 2025-12-31T00:00:00.000Z. metadata 2026-03-04 plus 2w
        // gives 20260318, template 20260101 gives 01.01.26 00:00, and operation plus 1d gives
        // 2026-03-05.
        assertEquals("2026-01-02T03:04:05.678Z 2025-12-31T00:00:00.000Z 20260318 01.01.26 00:00 2026-03-05 "
                + today.plusDays(1), parts[0]);
        // currentDate with only an offset prints a date-time, so only the date prefix is checked.
        assertTrue(parts[1].startsWith(today.minusDays(1) + "T"), parts[1]);
        assertEquals(today.toString(), parts[2]);

        // Plain ${currentDate} is expected in yyyy-MM-dd'T'HH:mm:ss.SSSX form, and the parsed time
        // must fall within 5 seconds of now.
        long now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX").parse(response(send("now")).getBody()).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - now) < 5000);
        assertEquals("${currentDate:ISO_LOCAL_DATE}", response(send("off")).getBody());
        // An unknown offset unit, an unknown format name and an unknown source must each surface
        // as a FilterException caused by a MagicDateException.
        for (String bad : Arrays.asList("badOffset", "badFormat", "badSource")) {
            Throwable error = send(bad).getException();
            assertInstanceOf(FilterException.class, error, bad);
            assertInstanceOf(MagicDateException.class, error.getCause(), bad);
        }
    }

    @Test
    void sendsTheResponseAtItsDelayFromTheRequestsCreation() throws Exception {
        connected().virtualizeRequestsMatching(op("slow")).withResponse(b -> b.body("slow").delay(300));
        server.start();
        MemoryRequest slow = new MemoryRequest("slow");

        assertEquals("slow", response(protocol.call(conn, slow)).getBody());
        // The delay is measured from the request's creation timestamp; the bound of 295 rather
        // than 300 leaves 5 ms of timing tolerance.
        assertTrue(System.currentTimeMillis() - slow.getCreationTimestamp() >= 295);
    }

    @Test
    void startsAndStopsInterceptionOnceAndHandsTheNavigatorOn() throws Exception {
        final AtomicInteger installed = new AtomicInteger();
        // Counts getInterceptor calls to show how often interception is installed.
        MemoryProtocol counting = new MemoryProtocol() {
            @Override
            public Interceptor getInterceptor(MemoryConnection connection) {
                installed.incrementAndGet();
                return super.getInterceptor(connection);
            }
        };
        ConnectedServer<MemoryResponseBuilder> connected = server.forProtocol(counting).withConnection(conn);
        connected.virtualizeRequestsMatching(op("a")).withSimpleResponse("first");
        server.start();
        server.start();
        connected.start();
        // Two server starts plus a connection start must install interception only once.
        assertEquals(1, installed.get());
        assertEquals("first", response(counting.call(conn, new MemoryRequest("a"))).getBody());

        MemoryConnection late = new MemoryConnection("late");
        // A connection added after start answers at once, without another start.
        server.forProtocol(protocol).withConnection(late).virtualizeAllRequests().withSimpleResponse("late");
        assertEquals("late", response(protocol.call(late, new MemoryRequest("x"))).getBody());

        VirtualServer other = VirtualServerFactory.getVirtualServer();
        // The test expects a second server, never started, to take over answering on the same
        // protocol and connection.
        other.forProtocol(counting).withConnection(conn).virtualizeRequestsMatching(op("a")).withSimpleResponse("other");
        assertEquals("other", response(counting.call(conn, new MemoryRequest("a"))).getBody());

        // A repeated stop must not throw, and afterwards neither connection, including the late
        // one, is virtualized.
        server.stop();
        server.stop();
        assertTrue(counting.call(conn, new MemoryRequest("a")).isNotVirtualized());
        assertTrue(protocol.call(late, new MemoryRequest("x")).isNotVirtualized());
    }
}
