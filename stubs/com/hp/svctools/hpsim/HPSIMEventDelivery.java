/*
 * Stand-in for the HP SIM client class com.hp.svctools.hpsim.HPSIMEventDelivery (maker's library,
 * not available): installs the task and query that make the server post events to this service.
 * With no server to install them on, it records its arguments.
 */
package com.hp.svctools.hpsim;

import java.io.File;

public class HPSIMEventDelivery
{
  private HPSIMEndpoint m_endpoint;
  private File m_hpsimRoot;
  private File m_taskXml;
  private File m_queryXml;

  public HPSIMEventDelivery(HPSIMEndpoint endpoint, File hpsimRoot, File taskXml, File queryXml)
  {
    m_endpoint = endpoint;
    m_hpsimRoot = hpsimRoot;
    m_taskXml = taskXml;
    m_queryXml = queryXml;
  }
}
