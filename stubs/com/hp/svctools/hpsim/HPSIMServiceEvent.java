/*
 * Stand-in for the HP SIM client class com.hp.svctools.hpsim.HPSIMServiceEvent (maker's library,
 * not available): adds and updates service events on the server. With no server, nothing is kept;
 * added events get decimal ids from a counter.
 */
package com.hp.svctools.hpsim;

import com.hp.mx.soap.v5_1.client.MxpiEvent;
import java.io.File;

public class HPSIMServiceEvent
{
  private static int s_lastId = 0;

  public HPSIMServiceEvent(HPSIMEndpoint endpoint, File hpsimRoot, File xsl)
  {
  }

  /** The event's new id (decimal). */
  public static synchronized String addServiceEvent(MxpiEvent event, String msgId)
  {
    int id = ++s_lastId;
    event.setNoticeID(id);
    return Integer.toString(id);
  }

  public static void updateServiceEvent(MxpiEvent event, String msgId)
  {
  }
}
