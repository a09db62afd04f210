package com.evnolia.ars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evnolia.ars.crs.MessageTable;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Hashtable;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

public class UtilTest
{
  @Test
  public void matchWildcardCaseAndNull()
  {
    assertTrue(Util.match(null, null));
    assertTrue(Util.match("", "x"));
    assertTrue(Util.match("  ", null));
    assertFalse(Util.match("a", null));
    assertTrue(Util.match("ERV", "myserver1"));
    assertTrue(Util.match("my*1", "MyServer1"));
    assertTrue(Util.match("s?rv", "xserver"));
    assertFalse(Util.match("s?rv", "srv"));
    assertTrue(Util.match("10.1.*", "10.1.2.3"));
    assertFalse(Util.match("10.1.", "10.11.2.3"));
    assertTrue(Util.match("a(b)+", "xa(b)+y"));
  }

  @Test
  public void validStringAndDefined()
  {
    assertNull(Util.validString(null));
    assertNull(Util.validString(" \t"));
    assertEquals("ab", Util.validString(" ab "));
    assertFalse(Util.isValidString(""));
    assertFalse(Util.defined(null));
    assertFalse(Util.defined(" "));
    assertFalse(Util.defined("Unknown"));
    assertTrue(Util.defined("SN123"));
    assertTrue(Util.isValidServerName("mail.example.com"));
    assertFalse(Util.isValidServerName("(none)"));
    assertFalse(Util.isValidServerName(" "));
  }

  @Test
  public void ipAndFqdnRules()
  {
    assertTrue(Util.isIp("10.1.2.3"));
    assertFalse(Util.isIp("10.1.2.256"));
    assertFalse(Util.isIp("10.1.2"));
    assertFalse(Util.isIp("host.a.b.c"));
    assertFalse(Util.isIp(null));
    assertTrue(Util.isFQDN("host.example.com"));
    assertFalse(Util.isFQDN("host"));
    assertFalse(Util.isFQDN("10.1.2.3"));
    assertFalse(Util.isFQDN(null));
    assertEquals("010.001.002.003", Util.zeroFillIp("10.1.2.3"));
    assertEquals("", Util.zeroFillIp(null));
    assertEquals("Unknown", Util.zeroFillIp("Unknown"));
    assertTrue(Util.isMyIP("127.0.0.1"));
    assertFalse(Util.isMyIP(null));
    assertEquals("host", Util.getMachineName("host.example.com"));
  }

  @Test
  public void enumIndexIgnoresCaseAndDefaultsToZero()
  {
    String[] filters = { "Local and Remote", "Local Only", "Remote Only", "No Reporting" };
    assertEquals(3, Util.getEnumIndex(filters, "no reporting"));
    assertEquals(1, Util.getEnumIndex(filters, "Local Only"));
    assertEquals(0, Util.getEnumIndex(filters, "other"));
    assertEquals(0, Util.getEnumIndex(filters, null));
  }

  @Test
  public void urlMachineNameOptions()
  {
    assertEquals("10.0.0.1", Util.getURLMachineName(0, "h.example.com", "h", "10.0.0.1"));
    assertEquals("h", Util.getURLMachineName(1, "h.example.com", "h", "10.0.0.1"));
    assertEquals("h.example.com", Util.getURLMachineName(2, "h.example.com", "h", "10.0.0.1"));
    assertEquals("10.0.0.1", Util.getURLMachineName(2, "10.0.0.1", "h", "10.0.0.1"));
    assertEquals("h.example.com", Util.getURLMachineName(3, "h.example.com", "h", "10.0.0.1"));
    assertEquals("h", Util.getURLMachineName(3, "10.0.0.1", "h", "10.0.0.1"));
  }

  @Test
  public void contactDataParsing()
  {
    Hashtable<String, String> c = Util.getContactData("Mary Ann  Smith;555-1234;ms@example.com");
    assertEquals("Mary Ann", c.get("FIRST"));
    assertEquals("Smith", c.get("LAST"));
    assertEquals("555-1234", c.get("PHONE"));
    assertEquals("ms@example.com", c.get("EMAIL"));
    c = Util.getContactData("Smith;null;null");
    assertNull(c.get("FIRST"));
    assertEquals("Smith", c.get("LAST"));
    assertFalse(c.containsKey("PHONE") || c.containsKey("EMAIL"));
    c = Util.getContactData("null;555;");
    assertFalse(c.containsKey("LAST") || c.containsKey("EMAIL"));
    assertEquals("555", c.get("PHONE"));
  }

  @Test
  public void emailFromAddress()
  {
    assertEquals("sys@example.com", Util.formEmailFromAddress("sys", "mail.example.com"));
    assertEquals("sys@mailhost", Util.formEmailFromAddress("sys", "mailhost"));
  }

  @Test
  public void csidRoundTripsThroughXml() throws Exception
  {
    MessageTable t = new MessageTable();
    t.put("SYSTEM_NAME", "host1");
    t.put("SYSTEM_IP", "10.0.0.1");
    t.put("SYSTEM_NUMBER", " ");
    t.put("OTHER", "x");
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    Util.genCSID(pw, null);
    pw.flush();
    assertEquals("", sw.toString());
    Util.genCSID(pw, Util.getCSID(t));
    pw.flush();
    Element sid = new SAXBuilder().build(new StringReader("<r>" + sw + "</r>")).getRootElement().getChild(Util.CSID);
    assertEquals(2, sid.getChildren().size());
    Element p = (Element) sid.getChildren().get(1);
    assertEquals("SYSTEM_IP", p.getAttributeValue(Util.CSID_NAME));
    assertEquals("10.0.0.1", p.getAttributeValue(Util.CSID_VALUE));
  }
}
