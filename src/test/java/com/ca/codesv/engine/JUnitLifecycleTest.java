/*
 * Checks that the JUnit 4 rule and the JUnit 5 extension behave the same way around one test body.
 * Each must publish a server through StaticApiProvider before the body, verify expected invocation
 * counts after it, and then clear the provider and stop virtualization. One scenario is written
 * against the Lifecycle interface, and each test adapts a framework to it.
 */
package com.ca.codesv.engine;

import static com.ca.codesv.engine.VirtualServerTest.op;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.codesv.api.StaticApiProvider;
import com.ca.codesv.engine.junit4.VirtualServerRule;
import com.ca.codesv.engine.junit5.VirtualServerResolver;
import com.ca.codesv.stub.MemoryConnection;
import com.ca.codesv.stub.MemoryProtocol;
import com.ca.codesv.stub.MemoryRequest;

import junit.framework.AssertionFailedError;

import org.junit.jupiter.api.Test;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

class JUnitLifecycleTest {
    private final MemoryProtocol protocol = new MemoryProtocol();
    private final MemoryConnection conn = new MemoryConnection("lifecycle");

    /**
     * Runs a test body the way its framework would, so that the same scenario can drive either
     * integration.
     */
    interface Lifecycle {
        void run(Statement test) throws Throwable;
    }

    /**
     * A test body that expects one call of "a" and makes the given number of calls.
     */
    private Statement testCalling(final int calls) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // Reaches the server only through StaticApiProvider, so the body depends on the
                // lifecycle having set it before evaluate.
                StaticApiProvider.getInstance().getApiInstance().forProtocol(protocol).withConnection(conn)
                        .virtualizeRequestsMatching(op("a")).expectingInvocationCount(1).withSimpleResponse("a");
                for (int i = 0; i < calls; i++) {
                    assertEquals("a", protocol.call(conn, new MemoryRequest("a")).getResponses().get(0).getBody());
                }
            }
        };
    }

    private void verifiesAroundEachTest(Lifecycle lifecycle) throws Throwable {
        lifecycle.run(testCalling(1));
        // After a passing run the provider is cleared and the connection no longer answers, which
        // shows that the server was stopped.
        assertNull(StaticApiProvider.getInstance().getApiInstance());
        assertTrue(protocol.call(conn, new MemoryRequest("a")).isNotVirtualized());

        // With zero calls the body itself finishes normally, so the failure must come from
        // verification after it, which reports "is <1> was <0>".
        AssertionFailedError failure = assertThrows(AssertionFailedError.class, () -> lifecycle.run(testCalling(0)));
        assertEquals("Matching failed! Description: is <1> was <0>", failure.getMessage());
        // Cleanup must still happen when verification fails.
        assertNull(StaticApiProvider.getInstance().getApiInstance());
        assertTrue(protocol.call(conn, new MemoryRequest("a")).isNotVirtualized());
    }

    @Test
    void junit4RuleVerifiesAroundEachTest() throws Throwable {
        final VirtualServerRule rule = new VirtualServerRule();
        verifiesAroundEachTest(test -> rule.apply(test, Description.EMPTY).evaluate());
    }

    @Test
    void junit5ExtensionVerifiesAroundEachTest() throws Throwable {
        final VirtualServerResolver resolver = new VirtualServerResolver();
        verifiesAroundEachTest(test -> {
            // Verification has to happen in afterEach here, because test.evaluate with zero calls
            // does not throw.
            resolver.beforeEach(null);
            test.evaluate();
            resolver.afterEach(null);
        });
    }
}
