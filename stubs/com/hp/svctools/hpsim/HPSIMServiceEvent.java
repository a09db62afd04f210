/*
 * Stand-in for the HP SIM client class com.hp.svctools.hpsim.HPSIMServiceEvent (maker's library,
 * not available): adds and updates service events on the server. With no server, events are kept
 * here by message id, and added events get decimal ids from a counter.
 */
package com.hp.svctools.hpsim;

import com.hp.mx.soap.v5_1.client.MxpiEvent;
import java.io.File;
import java.util.Hashtable;

public class HPSIMServiceEvent
{
  private static int s_lastId = 0;
  private static Hashtable<String,MxpiEvent> s_events = new Hashtable<String,MxpiEvent>();

  private HPSIMEndpoint m_endpoint;
  private File m_hpsimRoot;
  private File m_xsl;

  public HPSIMServiceEvent(HPSIMEndpoint endpoint, File hpsimRoot, File xsl)
  {
    m_endpoint = endpoint;
    m_hpsimRoot = hpsimRoot;
    m_xsl = xsl;
  }

  /** Records the event for the message and returns its new id (decimal). */
  public static synchronized String addServiceEvent(MxpiEvent event, String msgId)
  {
    int id = ++s_lastId;
    event.setNoticeID(id);
    s_events.put(msgId, event);
    return Integer.toString(id);
  }

  public static synchronized void updateServiceEvent(MxpiEvent event, String msgId)
  {
    s_events.put(msgId, event);
  }
}
