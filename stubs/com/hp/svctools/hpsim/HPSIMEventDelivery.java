/*
 * Stand-in for the HP SIM client class com.hp.svctools.hpsim.HPSIMEventDelivery (maker's library,
 * not available): installs the task and query that make the server post events to this service.
 * With no server to install them on, it does nothing.
 */
package com.hp.svctools.hpsim;

import java.io.File;

public class HPSIMEventDelivery
{
  public HPSIMEventDelivery(HPSIMEndpoint endpoint, File hpsimRoot, File taskXml, File queryXml)
  {
  }
}
