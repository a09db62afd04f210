/*
 * Stand-in for the maker's ISEE client interface com.hp.svctools.WCCProxyClient.AppRegistryInterface
 * (not available): access to an application's registry key, implemented by the service's
 * platform AppRegistry.
 */
package com.hp.svctools.WCCProxyClient;

public interface AppRegistryInterface
{
  void closeAppRegistry();

  boolean exists();

  void writeRegistry(String key, String val);

  String readRegistry(String key);

  String readRegistry(String subkey, String key);

  int getNumberSubkeys();

  String regEnumKey(int item);

  AppRegistryInterface getAppRegistry(String industryName, String appName, String ver);

  AppRegistryInterface getAppRegistry(String regRoot);
}
