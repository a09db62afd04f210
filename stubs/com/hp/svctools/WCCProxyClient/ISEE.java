/*
 * Stand-in for the maker's ISEE client interface com.hp.svctools.WCCProxyClient.ISEE (not
 * available): a connection to the ISEE agent that submits incidents and answers their incident
 * ids. The submit calls throw when the incident cannot be handed over.
 */
package com.hp.svctools.WCCProxyClient;

import java.io.IOException;
import java.util.Hashtable;
import org.jdom.Document;

public interface ISEE
{
  boolean IsConnected();

  void close();

  /** The agent's protocol version; -1 for a local connection. */
  int getPeerPIVersion();

  void setKeepTemp(boolean keepTemp);

  boolean isV5Client();

  String getCoreValue(String name);

  String getPartnerValue(String name);

  String submitIncident(Hashtable event, String area, String description, byte[] data, String dataType)
      throws IOException;

  /** data: { byte[] data, String dataType } */
  String submitIncidentExt(String business, String area, String description, Document incident, Object[] data)
      throws IOException;

  String submitProxiedIncidentExt(String business, String area, String description, Document incident,
      Object[] data) throws IOException;

  String submitProxiedNewInstallation(Hashtable event, Hashtable device, Hashtable contact, boolean keep,
      byte[] data, String dataType) throws IOException;

  String submitProxiedEntitlementIncident(Hashtable event, Hashtable device, Hashtable contact, boolean keep,
      byte[] data, String dataType) throws IOException;

  String submitProxiedIncident(Hashtable event, String area, String description, Hashtable device,
      Hashtable contact, boolean keep, byte[] data, String dataType) throws IOException;
}
