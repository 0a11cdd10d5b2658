/*
 * Binds a virtual server to a JUnit 4 test lifecycle. The constructor obtains the server from
 * VirtualServerFactory. before registers this rule as the static API instance and starts the
 * server, and after checks the recorded verifications, then stops, resets and unregisters.
 * forProtocol passes protocol setup straight to the server, so tests configure the server through
 * this rule.
 */
package com.ca.codesv.engine.junit4;

import com.ca.codesv.api.ProtocolServer;
import com.ca.codesv.api.StaticApiProvider;
import com.ca.codesv.api.Verification;
import com.ca.codesv.api.VirtualServer;
import com.ca.codesv.api.VirtualServerFactory;
import com.ca.codesv.api.VirtualServiceBuilder;
import com.ca.codesv.sdk.Connection;
import com.ca.codesv.sdk.Protocol;
import com.ca.codesv.sdk.ResponseBuilder;

import java.util.List;

import junit.framework.AssertionFailedError;

import org.hamcrest.StringDescription;
import org.junit.rules.ExternalResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VirtualServerRule extends ExternalResource implements VirtualServiceBuilder {

  private static final Logger logger = LoggerFactory.getLogger(VirtualServerRule.class);

  private VirtualServer virtualServer;

  public VirtualServerRule() {
    virtualServer = VirtualServerFactory.getVirtualServer();
  }

  @Override
  protected void before() throws Throwable {
    // The rule is registered before start, so the static API already reaches it while the server
    // runs.
    StaticApiProvider.getInstance().setApiInstance(this);
    logger.debug("Starting virtual server");
    virtualServer.start();
  }

  @Override
  protected void after() {
    // A failed verification still stops and resets the server, and finally clears the static API
    // instance.
    try {
      try {
        verify();
      } finally {
        logger.debug("Stopping virtual server");
        virtualServer.stop();
        logger.debug("Resetting virtual server");
        virtualServer.resetAll();
      }
    } finally {
      StaticApiProvider.getInstance().cleanApiInstance();
    }
  }

  /**
   * Checks each verification's expected-invocation matcher against its observed count and throws
   * at the first mismatch, so later verifications are not checked. The message holds the matcher's
   * description, a space, then its mismatch text. A null or empty list only logs.
   */
  private void verify() {
    logger.debug("Running verification for virtual server.");
    List<Verification> verifications = virtualServer.getVerifications();
    if ((verifications != null) && (!verifications.isEmpty())) {
      logger.debug("Founded {} verifications.", verifications.size());
      for (Verification verification : verifications) {
        if (!verification.expectedInvocationsMatcher().matches(verification.observedInvocationCount())) {
          StringDescription description = new StringDescription();
          description.appendDescriptionOf(verification.expectedInvocationsMatcher());
          description.appendText(" ");
          verification.expectedInvocationsMatcher().describeMismatch(
                  verification.observedInvocationCount(),
                  description
          );
          throw new AssertionFailedError("Matching failed! Description: " + description.toString());
        }
      }
    } else {
      logger.debug("No verifications has been found.");
    }
  }

  /**
   * Delegates unchanged to the wrapped server.
   */
  @Override
  public <T extends Connection, R extends ResponseBuilder> ProtocolServer<T, R> forProtocol(Protocol<T, R> protocol) {
    return virtualServer.forProtocol(protocol);
  }

}
