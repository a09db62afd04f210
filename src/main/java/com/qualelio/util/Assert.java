package com.qualelio.util;

/**
 * <p>Contains utility methods for verifying argument conditions.</p>
 *
 */
public class Assert {
  
  /**
   * Throws an IllegalArgumentException with the given message if the
   * expression is <b>true</b>.
   */
  public static void isFalse(final boolean b, final String s) {
    // The check is inverted relative to isTrue: a true argument is the failure, and the given
    // message, even null, becomes the exception text.
    if (b) {
      throw new IllegalArgumentException(s);
    }
  }
  
  /**
   * Throws an IllegalArgumentException with the given message if the
   * expression is <b>false</b>.
   */
  public static void isTrue(final boolean b, final String s) {
    // Same test as notFalse(b, s); both exist so call sites can read as the condition they expect.
    if (!b) {
      throw new IllegalArgumentException(s);
    }
  }
  
  /**
   * <p>Determines if <b>boolean expression</b> is <b>true</b>.</p>
   *
   * <ul>
   * <li>Parameter <b>boolean expression</b></li>
   * <li><b>boolean expression</b> specifies the boolean result to validate.</li>
   * </ul>
   *
   * <p>If an exception is thrown, then the actual argument is
   * guaranteed to have a value of <b>false</b>.</p>
   */
  public static void notFalse(final boolean b)
  throws IllegalArgumentException {
    // A false argument fails with a fixed message, so the caller's context is lost; use the
    // two-argument form when the message matters.
    if (!b) {
      throw new IllegalArgumentException("boolean expression false");
    }
  }
  
  /**
   * <p>Determines if <b>boolean expression</b> is <b>true</b>.</p>
   *
   * <ul>
   * <li>Parameter <b>boolean expression</b></li>
   * <li><b>boolean expression</b> specifies the boolean result to validate.</li>
   * </ul>
   *
   * <p>If an exception is thrown, then the actual argument is
   * guaranteed to have a value of <b>false</b>.</p>
   * 
   * @param b boolean expression to validate
   * @param s message to report on failure of verification
   */
  public static void notFalse(final boolean b, final String s)
  throws IllegalArgumentException {
    if (!b) {
      throw new IllegalArgumentException(s);
    }
  }
  
  /**
   * <p>Determines if <b>object</b> is <b>null</b>.</p>
   *
   * <ul>
   * <li>Parameter <b>object</b></li>
   * <li><b>object</b> specifies the object to validate.</li>
   * </ul>
   *
   * <p>If an exception is thrown, then the actual argument is
   * guaranteed to have a null value.</p>
   * 
   * @param o object to test for <b>null</b>
   */
  public static void notNull(final Object o)
  throws IllegalArgumentException {
    // Only a null reference fails; empty strings or arrays pass.
    if (o == null) {
      throw new IllegalArgumentException("null argument");
    }
  }
  
  /**
   * <p>Determines if <b>object</b> is <b>null</b>.</p>
   *
   * <ul>
   * <li>Parameter <b>object</b></li>
   * <li><b>object</b> specifies the object to validate.</li>
   * </ul>
   *
   * <p>If an exception is thrown, then the actual argument is
   * guaranteed to have a null value.</p>
   * 
   * @param o object to test for <b>null</b>
   * @param s message to report on failure of verification
   */
  public static void notNull(final Object o, final String s)
  throws IllegalArgumentException {
    // The given message is passed through unchanged.
    if (o == null) {
      throw new IllegalArgumentException(s);
    }
  }
}
