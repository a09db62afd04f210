/*
 * Stand-in for the HP SIM client class com.hp.svctools.hpsim.HPSIMEndpoint (maker's library, not
 * available): the connection to an HP SIM management server. No such server exists on this host,
 * so the endpoint logs that, never connects and never calls its callback; it answers
 * as a disconnected endpoint (no credentials, no events, no host).
 */
package com.hp.svctools.hpsim;

import com.hp.mx.soap.v5_1.client.MxpiEvent;
import java.io.File;
import java.util.logging.Logger;

public class HPSIMEndpoint
{
  /** clientKey and options: callers pass null. */
  public HPSIMEndpoint(File trustStore, File serverCert, Object clientKey, String user, String password,
      HPSIMConnectedCallback callback, Logger logger, Object options)
  {
    if (logger != null)
    {
      logger.fine("HP SIM endpoint for " + user + " (" + serverCert + "): no management server on this host");
    }
  }

  /** Whether an HP SIM management server runs on this host: none does. */
  public static boolean isActive()
  {
    return false;
  }

  public boolean isConnected()
  {
    return false;
  }

  /** The credential of a node known to the server: none while not connected. */
  public String getNodeCredential(String node, String type)
  {
    return null;
  }

  /** The server this endpoint is connected to: none. */
  public String getConnectionHost()
  {
    return "";
  }

  /** An event held by the server: none while not connected. */
  public MxpiEvent getEvent(int id)
  {
    return null;
  }
}
