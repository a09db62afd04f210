/*
 * Stand-in for the maker's ISEE client interface com.hp.svctools.WCCProxyClient.AppRegistryInterface
 * (not available): access to an application's registry key, implemented by the service's
 * platform AppRegistry. No call goes through the interface here, so it declares no members.
 */
package com.hp.svctools.WCCProxyClient;

public interface AppRegistryInterface
{
}
