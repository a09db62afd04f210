package com.evnolia.ars.crs.ih.snmp;

import com.evnolia.ars.crs.Message;
import com.evnolia.ars.crs.MsgDefs;
import com.evnolia.ars.crs.ProblemTable;

/**
 * The problem report of an SNMP trap (direct, from CIM or from HP SIM).
 */
public class SnmpProblemTable extends ProblemTable
{
  /** Fixed: the payload is serialized into the .msf queue files. */
  private static final long serialVersionUID = 7093160318857519268L;

  public SnmpProblemTable()
  {
  }

  /**
   * Fills the trap fields from the filter map and builds the problem message. A CASE_TITLE already
   * set (CIM) is kept. PRODUCT_SUPPORTING_DATA carries the markers NimbusUtil parses.
   */
  public Message createSnmpProblemMsg(String eventID, String timeTick, String trigger, FilterMap map)
    throws Exception
  {
    put(MsgDefs.SNMP_EVENT_ID, trigger);
    put(MsgDefs.EVENT_REPORT_GENERATOR, MsgDefs.GENERATOR_SNMP);
    if (!containsKey(MsgDefs.CASE_TITLE))
    {
      String title = map.getTrapField(trigger, "title");
      put(MsgDefs.CASE_TITLE, title != null ? title : MsgDefs.SNMP_CASE_TITLE + " " + trigger);
    }
    put(MsgDefs.TRAP_TIMETICK, timeTick);
    put(MsgDefs.TRAP_DATE_TIME, Long.toString(System.currentTimeMillis()));
    put(MsgDefs.PRODUCT_SUPPORTING_DATA, supportingData(trigger, map));

    String severity = map.getTrapField(trigger, "severity");
    return createNewProblemMsg(eventID, null, severity != null ? severity : "2");
  }

  /**
   * The service text block. "Service Notes:" is always written: it ends the service action for
   * NimbusUtil.getSNMPServiceData.
   */
  private static String supportingData(String trigger, FilterMap map)
  {
    StringBuffer sb = new StringBuffer();
    sb.append("Service Action: ").append(field(map, trigger, "serviceAction")).append("\n");
    if (map.getTrapField(trigger, "failingPart") != null)
      sb.append("Failing Part: ").append(field(map, trigger, "failingPart")).append("\n");
    if (map.getTrapField(trigger, "failingPartLocation") != null)
      sb.append("Failing Part Location: ").append(field(map, trigger, "failingPartLocation")).append("\n");
    sb.append("Service Notes: ").append(field(map, trigger, "serviceNotes")).append("\n");
    if (map.getTrapField(trigger, "revision") != null)
      sb.append("Revision Date: ").append(field(map, trigger, "revision")).append("\n");
    if (map.getTrapField(trigger, "url") != null)
      sb.append(field(map, trigger, "url")).append("\n");
    sb.append("Supporting SNMP data: ").append(trigger).append("\n");
    return sb.toString();
  }

  private static String field(FilterMap map, String trigger, String name)
  {
    String value = map.getTrapField(trigger, name);
    return value == null ? "" : value;
  }

  /**
   * Stores the "oid=value" varbinds (split at the first '=') as SNMP_OIDS, in the form
   * MessageTable rebuilds it when a notification file is read back. Null adds nothing.
   */
  public void addVarbinds(String[] varbinds)
  {
    if (varbinds == null)
      return;
    StringBuffer sb = new StringBuffer("\r\n");
    for (int i = 0; i < varbinds.length; i++)
    {
      int eq = varbinds[i].indexOf('=');
      String oid = eq < 0 ? varbinds[i] : varbinds[i].substring(0, eq);
      String value = eq < 0 ? "" : varbinds[i].substring(eq + 1);
      sb.append("\t\t<OID name=\"" + oid + "\">" + XMLencode(value) + "</OID>\r\n");
    }
    put(MsgDefs.SNMP_OIDS, sb.toString());
  }
}
