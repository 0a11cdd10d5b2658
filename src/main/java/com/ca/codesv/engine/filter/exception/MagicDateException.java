package com.ca.codesv.engine.filter.exception;

/**
 * Checked exception. Each constructor delegates to the matching Exception constructor, and the
 * no-argument form leaves message and cause null.
 */
public class MagicDateException extends Exception {

  /**
   * Creates a new instance of the class.
   */
  public MagicDateException() {

  }

  /**
   * Creates a new instance of the class.
   *
   * @param message
   *            exception's message
   */
  public MagicDateException(final String message) {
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
  public MagicDateException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * Creates a new instance of the class.
   *
   * @param cause
   *            exception's cause
   */
  public MagicDateException(final Throwable cause) {
    super(cause);
  }

}
