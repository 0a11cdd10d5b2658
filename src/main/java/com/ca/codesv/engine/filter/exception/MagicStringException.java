package com.ca.codesv.engine.filter.exception;

/**
 * Checked exception for an unresolvable magic string reference. MagicStringFilter wraps it in
 * FilterException before process returns.
 */
public class MagicStringException extends Exception {

  /**
   * Creates a new instance of the class.
   */
  public MagicStringException() {

  }

  /**
   * Creates a new instance of the class.
   *
   * @param message
   *            exception's message
   */
  public MagicStringException(final String message) {
    super(message);
  }

  /**
   * Creates a new instance of the class.
   *
   * @param message
   *            exception's message
   * @param cause
   *            exception's cause
   */
  public MagicStringException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * Creates a new instance of the class.
   *
   * @param cause
   *            exception's cause
   */
  public MagicStringException(final Throwable cause) {
    super(cause);
  }

}
