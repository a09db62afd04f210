package com.qualelio.util.license;

/**
 * Expiry check of the library licence. The licence ran until the date below; there is no key or
 * setting that extends it.
 */
public class TimeBomb
{
  // 1 January 2004, 00:00 UTC, in milliseconds since 1970.
  private static final long s_expiry = 1072915200000L;

  /**
   * @return true once the expiry date has passed
   */
  public static boolean hasExpired()
  {
    return System.currentTimeMillis() >= s_expiry;
  }
}
