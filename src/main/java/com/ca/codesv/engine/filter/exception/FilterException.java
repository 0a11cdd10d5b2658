package com.ca.codesv.engine.filter.exception;

/**
 * Unchecked exception a transaction filter throws when it cannot process the responses. The
 * request handler passes it to the client.
 */
public class FilterException extends RuntimeException {

  /**
   * Creates a new instance of the class.
   *
   * @param message
   *            exception's message
   * @param cause
   *            exception's cause
   */
  public FilterException(final String message, final Throwable cause) {
    super(message, cause);
  }

}
