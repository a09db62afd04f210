/*
 * Stand-in for the maker's ISEE client class com.hp.svctools.WCCProxyClient.RegistryKey (not
 * available): is handed the registry access the ISEE client library is to use; the ISEE client
 * stand-in reads no registry, so nothing is kept.
 */
package com.hp.svctools.WCCProxyClient;

public class RegistryKey
{
  public static void setari(AppRegistryInterface ari)
  {
  }
}
