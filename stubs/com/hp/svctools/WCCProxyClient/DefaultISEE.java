/*
 * Stand-in for the maker's ISEE client class com.hp.svctools.WCCProxyClient.DefaultISEE (not
 * available), which hands incidents to the ISEE agent. No agent exists on this host, so this
 * connection is the local end: each submission is recorded under <root>/isee/ as <id>.txt (the
 * call, its arguments and the event/device/contact tables), <id>.xml (the ISEE-Event document of
 * the V5 calls) and <id>.dat (the attached data), and answered with the incident id it assigns,
 * "<n>@<host>", n counting on from the highest id already recorded. The values submitted are held
 * by the connection and answered by getCoreValue/getPartnerValue.
 */
package com.hp.svctools.WCCProxyClient;

import com.evnolia.ars.EnvironmentInfo;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Iterator;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class DefaultISEE implements ISEE
{
  private static boolean s_tryLocal = true;
  /** highest incident number recorded; -1 until the folder was read */
  private static int s_lastIncident = -1;

  private String m_host;
  private int m_port;
  private boolean m_connected = true;
  private boolean m_keepTemp = false;
  private Hashtable<String,String> m_values = new Hashtable<String,String>();

  private DefaultISEE(String host, int port)
  {
    m_host = host;
    m_port = port;
  }

  /** A connection to the agent at host:port (tries: connection attempts). */
  public static ISEE getISEE(String host, int port, int tries)
  {
    return new DefaultISEE(host, port);
  }

  public static void setTryLocal(boolean tryLocal)
  {
    s_tryLocal = tryLocal;
  }

  public boolean IsConnected()
  {
    return m_connected;
  }

  public void close()
  {
    m_connected = false;
  }

  public int getPeerPIVersion()
  {
    return -1;
  }

  public void setKeepTemp(boolean keepTemp)
  {
    m_keepTemp = keepTemp;
  }

  public boolean isV5Client()
  {
    return true;
  }

  public String getCoreValue(String name)
  {
    return m_values.get(name);
  }

  public String getPartnerValue(String name)
  {
    return m_values.get(name);
  }

  public String submitIncident(Hashtable event, String area, String description, byte[] data, String dataType)
      throws IOException
  {
    return submit("submitIncident", "area=" + area + "\ndescription=" + description + "\n",
        new Hashtable[] { event, null, null }, null, data, dataType);
  }

  public String submitIncidentExt(String business, String area, String description, Document incident,
      Object[] data) throws IOException
  {
    return submit("submitIncidentExt", "business=" + business + "\narea=" + area + "\ndescription=" + description
        + "\n", null, incident, (byte[])data[0], (String)data[1]);
  }

  public String submitProxiedIncidentExt(String business, String area, String description, Document incident,
      Object[] data) throws IOException
  {
    return submit("submitProxiedIncidentExt", "business=" + business + "\narea=" + area + "\ndescription="
        + description + "\n", null, incident, (byte[])data[0], (String)data[1]);
  }

  public String submitProxiedNewInstallation(Hashtable event, Hashtable device, Hashtable contact, boolean keep,
      byte[] data, String dataType) throws IOException
  {
    return submit("submitProxiedNewInstallation", "keep=" + keep + "\n", new Hashtable[] { event, device, contact },
        null, data, dataType);
  }

  public String submitProxiedEntitlementIncident(Hashtable event, Hashtable device, Hashtable contact,
      boolean keep, byte[] data, String dataType) throws IOException
  {
    return submit("submitProxiedEntitlementIncident", "keep=" + keep + "\n",
        new Hashtable[] { event, device, contact }, null, data, dataType);
  }

  public String submitProxiedIncident(Hashtable event, String area, String description, Hashtable device,
      Hashtable contact, boolean keep, byte[] data, String dataType) throws IOException
  {
    return submit("submitProxiedIncident", "area=" + area + "\ndescription=" + description + "\nkeep=" + keep
        + "\n", new Hashtable[] { event, device, contact }, null, data, dataType);
  }

  /** Records one submission and returns its incident id. */
  private synchronized String submit(String call, String arguments, Hashtable[] tables, Document incident,
      byte[] data, String dataType) throws IOException
  {
    if (!m_connected)
    {
      throw new IOException("ISEE connection to " + m_host + ":" + m_port + " is closed");
    }
    String root = (EnvironmentInfo.root != null) ? EnvironmentInfo.root : System.getProperty("user.dir");
    File dir = new File(root, "isee");
    dir.mkdirs();
    String id = nextIncidentId(dir) + "@" + m_host;
    String name = id.replaceAll("[^A-Za-z0-9._@-]", "_");

    Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, name + ".txt")), "UTF-8");
    try
    {
      w.write("call=" + call + "\nincidentId=" + id + "\nagent=" + m_host + ":" + m_port + "\ntryLocal=" + s_tryLocal
          + "\nkeepTemp=" + m_keepTemp + "\n" + arguments + "dataType=" + dataType + "\ndataLength="
          + ((data == null) ? 0 : data.length) + "\n");
      String[] titles = { "event", "device", "contact" };
      for (int t = 0; tables != null && t < tables.length; t++)
      {
        if (tables[t] != null)
        {
          w.write("[" + titles[t] + "]\n");
          for (Iterator i = tables[t].keySet().iterator(); i.hasNext();)
          {
            Object key = i.next();
            String value = String.valueOf(tables[t].get(key));
            w.write(key + "=" + value + "\n");
            m_values.put(key.toString(), value);
          }
        }
      }
    }
    finally
    {
      w.close();
    }
    if (incident != null)
    {
      OutputStream out = new FileOutputStream(new File(dir, name + ".xml"));
      try
      {
        new XMLOutputter(Format.getPrettyFormat()).output(incident, out);
      }
      finally
      {
        out.close();
      }
      holdValues(incident.getRootElement());
    }
    if (data != null && data.length > 0)
    {
      OutputStream out = new FileOutputStream(new File(dir, name + ".dat"));
      try
      {
        out.write(data);
      }
      finally
      {
        out.close();
      }
    }
    return id;
  }

  /**
   * Holds the name/value of each Property element and the text of each leaf element, under its
   * name with a lower-case first letter (EntitlementType -> entitlementType).
   */
  private void holdValues(Element e)
  {
    if (e.getAttribute("name") != null && e.getAttribute("value") != null)
    {
      m_values.put(e.getAttributeValue("name"), e.getAttributeValue("value"));
    }
    else if (e.getChildren().isEmpty() && e.getTextTrim().length() > 0)
    {
      String name = e.getName();
      m_values.put(Character.toLowerCase(name.charAt(0)) + name.substring(1), e.getTextTrim());
    }
    for (Iterator i = e.getChildren().iterator(); i.hasNext();)
    {
      holdValues((Element)i.next());
    }
  }

  private static synchronized int nextIncidentId(File dir)
  {
    if (s_lastIncident < 0)
    {
      s_lastIncident = 0;
      String[] names = dir.list();
      for (int i = 0; names != null && i < names.length; i++)
      {
        int at = names[i].indexOf('@');
        if (at > 0 && names[i].substring(0, at).matches("[0-9]{1,9}"))
        {
          s_lastIncident = Math.max(s_lastIncident, Integer.parseInt(names[i].substring(0, at)));
        }
      }
    }
    return ++s_lastIncident;
  }
}
