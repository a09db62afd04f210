/*
 * Stand-in for the maker's ISEE client class com.hp.svctools.WCCProxyClient.RegistryKey (not
 * available): holds the registry access the ISEE client library is to use.
 */
package com.hp.svctools.WCCProxyClient;

public class RegistryKey
{
  private static AppRegistryInterface s_ari = null;

  public static void setari(AppRegistryInterface ari)
  {
    s_ari = ari;
  }
}
