/*
 * Gives JUnit 5 tests a virtual server lifecycle through beforeEach and afterEach callbacks.
 * beforeEach registers this instance with StaticApiProvider and starts the server. afterEach
 * verifies expected invocation counts, then stops, resets and unregisters. The server is obtained
 * once in the constructor and reused for each callback pair on this instance, with resetAll
 * clearing it between tests.
 */
package com.ca.codesv.engine.junit5;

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
import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VirtualServerResolver implements AfterEachCallback, BeforeEachCallback, VirtualServiceBuilder {

  private static final Logger logger = LoggerFactory.getLogger(VirtualServerResolver.class);
  private VirtualServer virtualServer;

  public VirtualServerResolver() {
    virtualServer = VirtualServerFactory.getVirtualServer();
  }

  /**
   * Compares each verification's expected-invocation matcher with the observed count and throws
   * AssertionFailedError at the first mismatch, with the matcher description followed by its
   * mismatch text. A null or empty list is only logged.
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
   * Delegates unchanged to the wrapped server, so protocol setup made through this extension
   * applies to the server started in beforeEach.
   */
  @Override
  public <T extends Connection, R extends ResponseBuilder> ProtocolServer<T, R> forProtocol(Protocol<T, R> protocol) {
    return virtualServer.forProtocol(protocol);
  }


  @Override
  public void afterEach(ExtensionContext extensionContext) throws Exception {
    // Verification runs before stop. If it throws, stop and resetAll still run, and the static API
    // instance is cleared.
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

  @Override
  public void beforeEach(ExtensionContext extensionContext) throws Exception {
    // Registration comes before start, so the static API points at this instance while the server
    // runs.
    StaticApiProvider.getInstance().setApiInstance(this);
    logger.debug("Starting virtual server");
    virtualServer.start();
  }
}
