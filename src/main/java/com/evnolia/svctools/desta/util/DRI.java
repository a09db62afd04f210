package com.evnolia.svctools.desta.util;

/**
 * Settings of the PI library, read from the Java system properties (-Dname=value).
 */
public class DRI
{
  /**
   * @return the value, or null when it is not set
   */
  public static String getProperty(String name)
  {
    return System.getProperty(name);
  }
}
