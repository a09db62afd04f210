package com.evnolia.ars.crs.ih.snmp;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.crs.CRSmain;
import com.evnolia.ars.crs.Message;
import com.evnolia.ars.crs.MsgDefs;
import com.evnolia.ars.crs.Outbound;
import com.evnolia.ars.crs.SnmpTrapReceiver;
import com.evnolia.ars.crs.snmpJNI;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.logging.Trace;
import com.evnolia.ars.plugins.Plugin;
import com.evnolia.ars.plugins.PluginFactory;
import com.evnolia.ars.plugins.PluginManager;

import java.util.Enumeration;
import java.util.logging.Logger;

/**
 * SNMP input handler: takes the traps of the native listener, keeps the filter map, and forwards
 * SNMP problems (direct traps, CIM and HP SIM events) to Outbound. Its thread count is the number of
 * threads working inside it at the moment.
 */
public class SnmpIH implements Plugin, SnmpTrapReceiver
{
  static class SnmpIHfactory extends PluginFactory
  {
    public Plugin create() throws Exception
    {
      return new SnmpIH();
    }
  }

  static
  {
    synchronized (PluginManager.pluginFactories)
    {
      PluginManager.pluginFactories.put("com.evnolia.ars.crs.ih.snmp.SnmpIH", new SnmpIHfactory());
    }
  }

  /**
   * The filter map, loaded on first use; there whether or not the plugin was created.
   */
  public static synchronized FilterMap getFilterMap()
  {
    if (s_filterMap == null)
      s_filterMap = new FilterMap();
    return s_filterMap;
  }

  /**
   * The trigger of a trap: "snmp_trap_" + enterprise below 1.3.6.1.4.1 + "_" + generic + "_" +
   * specific. 1.3.6.1.3.94 (FC management, experimental) becomes 0.94; other OIDs stay whole.
   */
  public static String makeTrigger(String enterpriseOID, int generic, int specific)
  {
    String enterprise = enterpriseOID.startsWith(".") ? enterpriseOID.substring(1) : enterpriseOID;
    if (enterprise.startsWith(ENTERPRISES))
      enterprise = enterprise.substring(ENTERPRISES.length());
    else if (enterprise.equals(FC_MGMT) || enterprise.startsWith(FC_MGMT + "."))
      enterprise = "0.94" + enterprise.substring(FC_MGMT.length());
    return "snmp_trap_" + enterprise + "_" + generic + "_" + specific;
  }

  /**
   * The OID registered with the native listener for a trigger: full enterprise OID, "." generic,
   * "." specific (snmp_trap_232_6_11003 gives 1.3.6.1.4.1.232.6.11003); null for a malformed
   * trigger.
   */
  static String triggerToTrapOid(String trigger)
  {
    if (!trigger.startsWith("snmp_trap_"))
      return null;
    String[] parts = trigger.substring("snmp_trap_".length()).split("_");
    if (parts.length != 3)
      return null;
    String enterprise = parts[0];
    if (enterprise.equals("0.94") || enterprise.startsWith("0.94."))
      enterprise = FC_MGMT + enterprise.substring("0.94".length());
    else if (!enterprise.startsWith("1.3.6.1."))
      enterprise = ENTERPRISES + enterprise;
    return enterprise + "." + parts[1] + "." + parts[2];
  }

  public void insertPlugin() throws ARSException
  {
    SystemLog.logger.fine("initializing SnmpIH");
    if (CRSmain.m_loadcrsmJNI)
      snmpJNI.getInstance().subscribe(this);
  }

  /**
   * Refuses further traps; may be called several times.
   */
  public synchronized void removePlugin() throws ARSException
  {
    if (!m_removed)
      SystemLog.logger.fine("removing SnmpIH");
    m_removed = true;
  }

  public Object getInfo(Object info) throws ARSException
  {
    return getFilterMap();
  }

  public synchronized int getThreadCount()
  {
    return m_active;
  }

  /**
   * Runs on the native listener thread before it listens: the listener passes only the traps
   * registered here.
   */
  public void initJNIFilter()
  {
    snmpJNI jni = snmpJNI.getInstance();
    jni.freeOidTree();
    int count = 0;
    Enumeration<String> triggers = getFilterMap().getTriggers();
    while (triggers.hasMoreElements())
    {
      String trigger = triggers.nextElement();
      String oid = triggerToTrapOid(trigger);
      if (oid == null)
      {
        SystemLog.warn("Filter map trigger not registered: " + trigger);
        continue;
      }
      jni.registerTrap(oid);
      count++;
    }
    s_tracer.fine("Registered " + count + " traps with the trap listener");
  }

  /**
   * A trap from the native listener (arguments in snmpJNI's order; timeStamp is the TimeTicks
   * value). An actionable trap becomes an SNMP problem that is forwarded.
   */
  public void receiveTrap(String srcip, String host, String ip, String community, String enterpriseOID,
    int generic, int specific, int timeStamp, String[] varBinds) throws Exception
  {
    if (!enter())
    {
      SystemLog.info("SnmpIH removed, trap from " + host + " dropped");
      return;
    }
    try
    {
      String trigger = makeTrigger(enterpriseOID, generic, specific);
      FilterMap map = getFilterMap();
      String action = map.getFilterAction(trigger);
      if (!action.equals("1") && !action.equals("2") && !action.equals("3"))
      {
        s_tracer.finest("rejected: " + trigger + ", cause: not actionable");
        return;
      }

      SnmpProblemTable t = new SnmpProblemTable();
      t.addHostID(host, ip);
      t.put(MsgDefs.SNMP_TRAP_COMMUNITY, community);
      Message m = t.createSnmpProblemMsg(MsgDefs.EVENT_ID_SNMP_TRAP, Integer.toUnsignedString(timeStamp), trigger, map);
      t.put("ROUTE_ACTION", action);
      t.addVarbinds(varBinds);
      forwardSnmpMessage(m);
      SystemLog.info(t.gets(MsgDefs.MESSAGE_ID), "SNMP trap placed on queue: " + trigger + " from " + host + "\\" + ip);
    }
    finally
    {
      busy(-1);
    }
  }

  public void listenerStopped()
  {
    SystemLog.info("SNMP trap listener stopped");
  }

  /**
   * Hands an SNMP problem to Outbound. SNMP_RETRY is left unset: no device query is made, so the
   * problem is never held as "Configuration" waiting for one.
   */
  public void forwardSnmpMessage(Message m) throws Exception
  {
    busy(1);
    try
    {
      s_tracer.finest("forwarding " + m.getValue(MsgDefs.SNMP_EVENT_ID));
      Outbound.forward(m);
    }
    finally
    {
      busy(-1);
    }
  }

  /**
   * Counts a thread in unless the plugin was removed.
   */
  private synchronized boolean enter()
  {
    if (m_removed)
      return false;
    m_active++;
    return true;
  }

  private synchronized void busy(int delta)
  {
    m_active += delta;
  }

  private static final String ENTERPRISES = "1.3.6.1.4.1.";
  private static final String FC_MGMT = "1.3.6.1.3.94";

  private static FilterMap s_filterMap = null;
  private static Logger s_tracer = Trace.getTracer("TRACE_SNMP");

  private boolean m_removed = false;
  private int m_active = 0;
}
