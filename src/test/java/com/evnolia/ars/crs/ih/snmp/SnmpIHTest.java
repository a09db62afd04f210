/*
 * Points EnvironmentInfo.root at a fresh temporary folder for each test, writes filtermap*.xml
 * files there, and checks what FilterMap reads from them: trap actions, enumeration labels,
 * per-file versions, refresh after a rewrite, and refresh over a malformed file. The last test
 * passes the map to SnmpProblemTable.createSnmpProblemMsg and reads the problem fields back, both
 * directly and through NimbusUtil. During that test CRSsettings.operationalMode is forced to 0 and
 * then restored.
 */
package com.evnolia.ars.crs.ih.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.EnvironmentInfo;
import com.evnolia.ars.crs.CRSsettings;
import com.evnolia.ars.crs.ih.nimbus.NimbusUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the SNMP jobs rest on: filter-map lookups and refresh, the SNMP problem fields.
 */
public class SnmpIHTest
{
  @Rule
  public TemporaryFolder m_dir = new TemporaryFolder();

  /**
   * Root in force before the test; restoreRoot puts it back so later tests see the original value
   * of this static field.
   */
  private String m_oldRoot;

  /**
   * Base map: one trap with action 1, severity 4, service texts and an enumeration mapping raw
   * value 4 to "failed", and one trap with action 0 and nothing else.
   */
  private static final String CPQ = "<?xml version=\"1.0\"?>\n<filtermap><version>1.0</version>\n"
    + "<trap trigger=\"snmp_trap_232_6_3023\" action=\"1\" severity=\"4\"><title>Fan failed</title>"
    + "<serviceAction>Replace the fan.</serviceAction><failingPart>Fan 2</failingPart>"
    + "<failingPartLocation>Bay 1</failingPartLocation><url>http://example.invalid/fan</url>"
    + "<enumeration oid=\"1.3.6.1.4.1.232.6.2.6.7.1.4\"><value raw=\"4\" label=\"failed\"/></enumeration></trap>\n"
    + "<trap trigger=\"snmp_trap_232_6_1\" action=\"0\"/></filtermap>\n";

  @Before
  public void setRoot()
  {
    m_oldRoot = EnvironmentInfo.root;
    // The maps are written under this root, so each test writes its files before constructing the
    // FilterMap.
    EnvironmentInfo.root = m_dir.getRoot().getPath();
  }

  @After
  public void restoreRoot()
  {
    EnvironmentInfo.root = m_oldRoot;
  }

  private void write(String name, String text) throws IOException
  {
    FileWriter w = new FileWriter(new File(m_dir.getRoot(), name));
    w.write(text);
    w.close();
  }

  @Test
  public void filterMapActionsEnumerationsAndVersions() throws Exception
  {
    write("filtermap.xml", CPQ);
    // The test expects this file's traps to be merged with the base file's, its version to be
    // keyed "acme", and the base file's version to be keyed "cpq".
    write("filtermap.acme.xml", "<filtermap><version>2.1</version><trap trigger=\"snmp_trap_9_6_7\" action=\"3\"/></filtermap>");
    FilterMap map = new FilterMap();

    assertEquals("1", map.getFilterAction("snmp_trap_232_6_3023"));
    assertEquals("3", map.getFilterAction("snmp_trap_9_6_7"));
    assertEquals("0", map.getFilterAction("snmp_trap_232_6_1"));
    // An unknown trigger yields the empty string, not null; its enumeration table comes back
    // empty.
    assertEquals("", map.getFilterAction("snmp_trap_232_6_999"));

    Hashtable<String, Hashtable<String, String>> enums = map.getEnumerationData("snmp_trap_232_6_3023");
    assertEquals("failed", enums.get("1.3.6.1.4.1.232.6.2.6.7.1.4").get("4"));
    assertTrue(map.getEnumerationData("snmp_trap_232_6_999").isEmpty());

    Hashtable<String, String> venver = map.getvenver();
    assertEquals("1.0", venver.get("cpq"));
    assertEquals("2.1", venver.get("acme"));

    // Asking with the version the map already holds returns null, while an older version ("0.9")
    // returns a reader whose first line is the base file's XML declaration.
    assertNull(map.getFilterMapStream("1.0"));
    BufferedReader r = map.getFilterMapStream("0.9");
    assertTrue(r.readLine().startsWith("<?xml"));
    r.close();
  }

  @Test
  public void refreshRereadsAndReportsABadFile() throws Exception
  {
    write("filtermap.xml", CPQ);
    FilterMap map = new FilterMap();
    // The file changes only after the map was built, so the new action and version can only come
    // from refresh.
    write("filtermap.xml", CPQ.replace("action=\"1\"", "action=\"2\"").replace("1.0", "1.1"));
    map.refresh();
    assertEquals("2", map.getFilterAction("snmp_trap_232_6_3023"));
    assertEquals("1.1", map.getvenver().get("cpq"));

    // A truncated second file makes refresh throw ARSException, and the catch checks that action
    // 2, loaded earlier, is still answered.
    write("filtermap.bad.xml", "<filtermap><version>");
    try
    {
      map.refresh();
      fail("a malformed filter map is reported");
    }
    catch (ARSException e)
    {
      assertEquals("2", map.getFilterAction("snmp_trap_232_6_3023"));
    }
  }

  @Test
  public void snmpProblemFieldsAndVarbinds() throws Exception
  {
    write("filtermap.xml", CPQ);
    FilterMap map = new FilterMap();
    Field mode = CRSsettings.class.getDeclaredField("operationalMode");
    mode.setAccessible(true);
    // operationalMode is static, so its old value is kept here and put back in the finally block.
    int oldMode = mode.getInt(null);
    mode.setInt(null, 0); // managed system: no CSG context
    try
    {
      SnmpProblemTable t = new SnmpProblemTable();
      t.put("MESSAGE_ID", "test_1");
      // The second argument lands in TRAP_TIMETICK; severity, title and service texts come from
      // the trap's filter-map entry.
      t.createSnmpProblemMsg("36856", "4711", "snmp_trap_232_6_3023", map);
      assertEquals("IM agent", t.get("EVENT_REPORT_GENERATOR"));
      assertEquals("4", t.get("PROBLEM_SEVERITY"));
      assertEquals("Fan failed", t.get("CASE_TITLE"));
      assertEquals("4711", t.get("TRAP_TIMETICK"));
      assertEquals("In transit", t.get("STATUS"));
      String service = NimbusUtil.getSNMPServiceData(t);
      assertEquals("Replace the fan.", NimbusUtil.getSNMPServiceActionText(service, true));
      assertEquals("Fan 2", NimbusUtil.getSNMPServiceFRUText(service));
      assertEquals("Bay 1", NimbusUtil.getSNMPServiceLocationText(service));
      assertEquals("http://example.invalid/fan", NimbusUtil.getServiceCenterURL(t));

      SnmpProblemTable u = new SnmpProblemTable();
      u.put("MESSAGE_ID", "test_2");
      u.put("CASE_TITLE", "SNMP Trap from CIM-XE");
      // Unknown trigger and an empty time tick: a CASE_TITLE set beforehand is kept, and severity
      // falls back to 2.
      u.createSnmpProblemMsg("36800", "", "snmp_trap_232_6_999", map);
      assertEquals("SNMP Trap from CIM-XE", u.get("CASE_TITLE"));
      assertEquals("2", u.get("PROBLEM_SEVERITY"));

      // A null array adds nothing, so SNMP_OIDS stays unset.
      u.addVarbinds(null);
      assertNull(u.get("SNMP_OIDS"));
      // Each entry splits at its first '=': "1.3.6.1.4.1.232.1=x=y" gives that name and the value
      // "x=y". Values are XML-escaped, so "a<b&c" becomes "a&lt;b&amp;c".
      u.addVarbinds(new String[] { "1.3.6.1.2.1.1.5.0=a<b&c", "1.3.6.1.4.1.232.1=x=y" });
      assertEquals("\r\n\t\t<OID name=\"1.3.6.1.2.1.1.5.0\">a&lt;b&amp;c</OID>\r\n"
        + "\t\t<OID name=\"1.3.6.1.4.1.232.1\">x=y</OID>\r\n", u.get("SNMP_OIDS"));
    }
    finally
    {
      mode.setInt(null, oldMode);
    }
  }
}
