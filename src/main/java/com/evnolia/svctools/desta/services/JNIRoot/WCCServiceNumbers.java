package com.evnolia.svctools.desta.services.JNIRoot;

/**
 * Service numbers shared by the proxy agents (WCCProxyAgent). None is referenced here.
 */
public interface WCCServiceNumbers
{
}
