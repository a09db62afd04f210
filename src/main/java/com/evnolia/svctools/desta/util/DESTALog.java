package com.evnolia.svctools.desta.util;

/**
 * Log of the PI library: each item goes to standard error with its level.
 */
public class DESTALog
{
  public static void logItem(String message, int level)
  {
    System.err.println(new java.util.Date() + " DESTA[" + level + "] " + message);
  }

  public static void logItem(String message, Exception e, int level)
  {
    logItem(message + " " + e, level);
  }
}
