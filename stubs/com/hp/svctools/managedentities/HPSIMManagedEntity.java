/*
 * Stand-in for the maker's library class com.hp.svctools.managedentities.HPSIMManagedEntity
 * (not available): holds the HP SIM endpoint that keeps the HP SIM values of entities
 * (HPSIMUID, HPSIMCACHETIME) fresh. Nothing is imported here; entity values count as fresh only
 * while the endpoint is connected and HPSIMCACHETIME is recent.
 */
package com.hp.svctools.managedentities;

import com.hp.svctools.hpsim.HPSIMEndpoint;

import java.io.File;

public class HPSIMManagedEntity
{
  /** how long HP SIM values stay fresh after HPSIMCACHETIME (milliseconds since 1970) */
  static final long CACHE_LIFE = 24L * 60 * 60 * 1000;

  private static HPSIMEndpoint s_endpoint = null;

  /** a null endpoint (no HP SIM) changes nothing */
  public static void setHpsimEndpoint(HPSIMEndpoint endpoint, File saveDir)
  {
    if (endpoint != null)
    {
      s_endpoint = endpoint;
    }
  }

  static boolean isStale(String cacheTime)
  {
    if (s_endpoint == null || !s_endpoint.isConnected() || cacheTime == null)
    {
      return true;
    }
    try
    {
      return System.currentTimeMillis() - Long.parseLong(cacheTime.trim()) > CACHE_LIFE;
    }
    catch (NumberFormatException e)
    {
      return true;
    }
  }
}
