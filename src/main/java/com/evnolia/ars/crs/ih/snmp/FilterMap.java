package com.evnolia.ars.crs.ih.snmp;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.EnvironmentInfo;
import com.evnolia.ars.logging.SystemLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;

/**
 * The SNMP filter map: which traps are reported and how. It is read from root/filtermap.xml (vendor
 * "cpq") and root/filtermap.&lt;vendor&gt;.xml. Each file holds a first &lt;version&gt; element and one
 * &lt;trap&gt; element per trigger "snmp_trap_&lt;enterprise&gt;_&lt;generic&gt;_&lt;specific&gt;":
 *
 * <pre>
 * &lt;trap trigger="snmp_trap_232_6_3023" action="1" severity="2"&gt;
 *   &lt;title&gt;..&lt;/title&gt; &lt;serviceAction&gt;..&lt;/serviceAction&gt; &lt;failingPart&gt;..&lt;/failingPart&gt;
 *   &lt;failingPartLocation&gt;..&lt;/failingPartLocation&gt; &lt;serviceNotes&gt;..&lt;/serviceNotes&gt;
 *   &lt;revision&gt;..&lt;/revision&gt; &lt;url&gt;http://..&lt;/url&gt;
 *   &lt;enumeration oid="1.3.6.1.4.1.232.6.2.6.7.1.4"&gt;&lt;value raw="4" label="failed"/&gt;&lt;/enumeration&gt;
 * &lt;/trap&gt;
 * </pre>
 *
 * A trigger listed in several files takes the values of the file read last (cpq first, then the
 * other vendors by name).
 */
public class FilterMap
{
  /** The texts kept per trigger, from the child elements of the same name. */
  private static final String[] TEXT_FIELDS = { "title", "serviceAction", "failingPart", "failingPartLocation",
    "serviceNotes", "revision", "url" };

  public FilterMap()
  {
    try
    {
      refresh();
    }
    catch (ARSException e)
    {
      SystemLog.error(e);
    }
  }

  /**
   * Rereads the filter-map files of the root folder. Files that can be read replace the loaded map
   * even when another one fails; the failure is then thrown.
   */
  public void refresh() throws ARSException
  {
    Hashtable<String, Hashtable<String, String>> traps = new Hashtable<String, Hashtable<String, String>>();
    Hashtable<String, Hashtable<String, Hashtable<String, String>>> enums =
      new Hashtable<String, Hashtable<String, Hashtable<String, String>>>();
    Hashtable<String, String> venver = new Hashtable<String, String>();
    File cpqFile = null;
    ARSException failure = null;

    File root = new File(EnvironmentInfo.root == null ? "." : EnvironmentInfo.root);
    String[] names = root.list();
    if (names == null)
      names = new String[0];
    Arrays.sort(names);

    // filtermap.cpq.xml is preferred to filtermap.xml for cpq, as HeartbeatSender does for downloads
    File plain = new File(root, "filtermap.xml");
    File cpqNamed = new File(root, "filtermap.cpq.xml");
    if (cpqNamed.isFile())
      cpqFile = cpqNamed;
    else if (plain.isFile())
      cpqFile = plain;

    if (cpqFile != null)
      failure = readFile(cpqFile, "cpq", traps, enums, venver);

    for (int i = 0; i < names.length; i++)
    {
      String lower = names[i].toLowerCase();
      if (!lower.startsWith("filtermap.") || !lower.endsWith(".xml") || lower.equals("filtermap.xml"))
        continue;
      String vendor = names[i].substring("filtermap.".length(), names[i].length() - ".xml".length());
      if (vendor.length() == 0 || vendor.equals("cpq"))
        continue;
      ARSException e = readFile(new File(root, names[i]), vendor, traps, enums, venver);
      if (failure == null)
        failure = e;
    }

    synchronized (this)
    {
      m_traps = traps;
      m_enums = enums;
      m_venver = venver;
      m_cpqFile = cpqFile;
    }
    SystemLog.logger.fine("Filter map loaded: " + traps.size() + " traps, vendors " + venver);
    if (failure != null)
      throw failure;
  }

  /**
   * Reads one file into the tables; returns the failure instead of throwing so the other files are
   * still read.
   */
  private ARSException readFile(File file, String vendor, Hashtable<String, Hashtable<String, String>> traps,
    Hashtable<String, Hashtable<String, Hashtable<String, String>>> enums, Hashtable<String, String> venver)
  {
    Document doc;
    try
    {
      SAXBuilder builder = new SAXBuilder();
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      doc = builder.build(file);
    }
    catch (Exception e)
    {
      return new ARSException("FILTERMAP_READ_FAIL", file.getPath(), e.toString());
    }

    // the version is the text of the first <version> element, as HeartbeatSender reads it
    String version = "";
    Iterator versions = doc.getDescendants(new ElementFilter("version"));
    if (versions.hasNext())
      version = ((Element) versions.next()).getText();
    venver.put(vendor, version);

    Iterator it = doc.getDescendants(new ElementFilter("trap"));
    while (it.hasNext())
    {
      Element trap = (Element) it.next();
      String trigger = trap.getAttributeValue("trigger");
      if (trigger == null || trigger.trim().length() == 0)
        continue;
      trigger = trigger.trim();

      Hashtable<String, String> fields = new Hashtable<String, String>();
      fields.put("action", trap.getAttributeValue("action", "").trim());
      String severity = trap.getAttributeValue("severity");
      if (severity != null)
        fields.put("severity", severity.trim());
      for (int i = 0; i < TEXT_FIELDS.length; i++)
      {
        String text = trap.getChildTextTrim(TEXT_FIELDS[i]);
        if (text != null && text.length() > 0)
          fields.put(TEXT_FIELDS[i], text);
      }
      traps.put(trigger, fields);

      Hashtable<String, Hashtable<String, String>> oidLabels = new Hashtable<String, Hashtable<String, String>>();
      List enumerations = trap.getChildren("enumeration");
      for (int i = 0; i < enumerations.size(); i++)
      {
        Element enumeration = (Element) enumerations.get(i);
        String oid = enumeration.getAttributeValue("oid");
        if (oid == null)
          continue;
        Hashtable<String, String> labels = new Hashtable<String, String>();
        List values = enumeration.getChildren("value");
        for (int j = 0; j < values.size(); j++)
        {
          Element value = (Element) values.get(j);
          String raw = value.getAttributeValue("raw");
          String label = value.getAttributeValue("label");
          if (raw != null && label != null)
            labels.put(raw, label);
        }
        oidLabels.put(oid.trim(), labels);
      }
      enums.put(trigger, oidLabels);
    }
    return null;
  }

  /**
   * "1" local and remote, "2" local only, "3" remote only; any other value (also "" for a trigger
   * not in the map) means the trap is dropped.
   */
  public synchronized String getFilterAction(String trigger)
  {
    String action = getTrapField(trigger, "action");
    return action == null ? "" : action;
  }

  /**
   * A field of the trigger's entry: action, severity or one of the texts; null when absent.
   */
  public synchronized String getTrapField(String trigger, String field)
  {
    Hashtable<String, String> fields = m_traps.get(trigger);
    return fields == null ? null : fields.get(field);
  }

  /**
   * Varbind OID prefix -> (raw value -> label) for the trigger; empty when it has none.
   */
  public synchronized Hashtable<String, Hashtable<String, String>> getEnumerationData(String trigger)
  {
    Hashtable<String, Hashtable<String, String>> data = m_enums.get(trigger);
    return data == null ? new Hashtable<String, Hashtable<String, String>>() : data;
  }

  /**
   * Every trigger of the map, whatever its action.
   */
  public synchronized Enumeration<String> getTriggers()
  {
    return m_traps.keys();
  }

  /**
   * Vendor -> installed version. A copy: the heartbeat receiver clears and marks it.
   */
  public synchronized Hashtable<String, String> getvenver()
  {
    return new Hashtable<String, String>(m_venver);
  }

  /**
   * The cpq filter-map file when its version sorts after the client's, else null (the client is
   * current or no cpq file is installed).
   */
  public BufferedReader getFilterMapStream(String clientVersion) throws Exception
  {
    String version;
    File file;
    synchronized (this)
    {
      version = m_venver.get("cpq");
      file = m_cpqFile;
    }
    if (version == null || version.compareTo(clientVersion) <= 0)
      return null;
    return new BufferedReader(new FileReader(file));
  }

  private Hashtable<String, Hashtable<String, String>> m_traps = new Hashtable<String, Hashtable<String, String>>();
  private Hashtable<String, Hashtable<String, Hashtable<String, String>>> m_enums =
    new Hashtable<String, Hashtable<String, Hashtable<String, String>>>();
  private Hashtable<String, String> m_venver = new Hashtable<String, String>();
  private File m_cpqFile = null;
}
