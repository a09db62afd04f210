/*
 * Starts one service with four input-handler plug-ins, an HTTP receiver and a UDP socket on
 * loopback, then feeds it traps and CIM and Webes documents. It checks the saved notifications,
 * the forms the receiver got, the service log and a trap datagram. Traps come from TrapDriver,
 * started as the service's main class with four trap specs; the documents are posted to /ms
 * endpoints. Tests run in name order in one shared process: t4 needs the problem t1 made, and t6
 * restarts and then stops the service, so it must come last. Notifications, posts and log text
 * pile up across tests, so every count matches text unique to one event.
 */
package com.evnolia.ars.crs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The input-handler plug-ins in one started service that forwards by HTTP to a
 * loopback receiver and sends its service traps to a loopback UDP receiver (NIMBUS_HOST host:port;
 * URL_BESTIPMATCH off, as the notification URL cannot match such a destination). The traps come in as
 * the native listener hands them on (TrapDriver), with the shipped filtermap.xml.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InputHandlersTest
{
  /**
   * Class names under com.evnolia.ars.crs.ih; t6 checks each was inserted and removed the same
   * number of times.
   */
  private static final String[] PLUGINS = { "cim.CimIH", "snmp.SnmpIH", "webes.WebesIH", "nimbus.NimbusIH" };
  /**
   * A CIM-XE event whose trap ids match the first TrapDriver spec; tests change NoticeID (77, 76,
   * 78, 79) to tell their problems apart.
   */
  private static final String CIM = "<?xml version=\"1.0\"?><event><event_specific>"
    + "<TrapEnterpriseID>.1.3.6.1.4.1.232</TrapEnterpriseID><TrapGenericID>6</TrapGenericID>"
    + "<TrapSpecificID>3023</TrapSpecificID><SystemIP>127.0.0.1</SystemIP><SystemName>cimhost</SystemName>"
    + "<SNMPOids><OID name=\"1.3.6.1.4.1.232.6.2.6.7.1.4\">4</OID></SNMPOids><NoticeID>77</NoticeID>"
    + "</event_specific></event>";

  private static ServiceRun s_run;
  private static HttpServer s_http;
  private static DatagramSocket s_udp;
  /**
   * The HTTP server's handler thread appends while the test thread streams it, hence a
   * copy-on-write list.
   */
  private static List<String> s_posts = new CopyOnWriteArrayList<String>();

  @BeforeClass
  public static void start() throws Exception
  {
    s_http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    s_http.createContext("/", x ->
    {
      // Stores the URL-decoded form body; reading it as ISO-8859-1 hands every byte to the decoder
      // unchanged.
      s_posts.add(URLDecoder.decode(new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), "UTF-8"));
      byte[] reply = "*** Report placed on queue\r\n".getBytes();
      x.sendResponseHeaders(200, reply.length);
      x.getResponseBody().write(reply);
      x.close();
    });
    s_http.start();
    s_udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
    // receive throws after 10 s with no datagram, so t4 fails instead of hanging.
    s_udp.setSoTimeout(10000);
    s_run = new ServiceRun("LOG_LEVEL=FINEST", "TRACE_SNMP=true", "TRACE_CIM7=true", "OUTBOUND_PROTOCOL=HTTP",
      "OUTBOUND_NAME=127.0.0.1", "OUTBOUND_PORT=" + s_http.getAddress().getPort(), "SENDING_ENABLED=1",
      "NIMBUS_HOST=127.0.0.1:" + s_udp.getLocalPort(), "URL_BESTIPMATCH=false");
    // The compiled TrapDriver is copied under the run's classes folder so the started process can
    // load it by name.
    File driver = new File(TrapDriver.class.getResource("TrapDriver.class").toURI());
    Files.copy(driver.toPath(), new File(s_run.m_root, "classes/com/evnolia/ars/crs/TrapDriver.class").toPath());
    // Each spec gives enterprise, generic id, specific id, community and one oid=value pair; t1
    // checks what each one became.
    s_run.start("com.evnolia.ars.crs.TrapDriver", "1.3.6.1.4.1.232,6,3023,public,1.3.6.1.4.1.232.6.2.6.7.1.4=4",
      "1.3.6.1.4.1.232,6,3029,pub2,1.3.6.1.2.1.1.5.0=srv2", ".1.3.6.1.3.94,6,4,pub3,1.3.6.1.3.94.1.6.1.1=x",
      "1.3.6.1.4.1.232,6,1,pub4,1.3.6.1.2.1.1.5.0=srv4");
  }

  @AfterClass
  public static void stop()
  {
    s_run.kill();
    s_http.stop(0);
    s_udp.close();
  }

  private static List<String> notifications() throws Exception
  {
    List<String> list = new ArrayList<String>();
    File[] files = new File(s_run.m_root, "Notifications").listFiles();
    // listFiles gives null until the folder exists, which is treated as no notifications.
    for (File f : files == null ? new File[0] : files)
      list.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1));
    return list;
  }

  /** The saved notification holding all the given texts, waiting up to 20 s; null if none. */
  private static String notification(String... texts) throws Exception
  {
    // 100 rounds of 200 ms give the 20 s limit; the files are reread each round because problems
    // are written after the triggering call returns.
    for (int i = 0; i < 100; i++)
    {
      for (String n : notifications())
        if (Arrays.stream(texts).allMatch(n::contains))
          return n;
      Thread.sleep(200);
    }
    return null;
  }

  private static String id(String notification)
  {
    // Replaces the whole text with the MESSAGE_ID content; a text without MESSAGE_ID comes back
    // unchanged.
    return notification.replaceAll("(?s).*<MESSAGE_ID>([^<]*)<.*", "$1");
  }

  /** The number of forms the receiver got holding all the given texts. */
  private static long posts(String... texts)
  {
    return s_posts.stream().filter(p -> Arrays.stream(texts).allMatch(p::contains)).count();
  }

  private static int count(String text) throws Exception
  {
    // Limit -1 keeps a trailing empty part so a hit at the log's end counts; text is a regex, so
    // its dots match any char.
    return s_run.log().split(text, -1).length - 1;
  }

  private static void waitCount(String text, int n) throws Exception
  {
    // Waits up to 60 s and returns either way; the callers assert the counts themselves.
    for (int i = 0; i < 300 && count(text) < n; i++)
      Thread.sleep(200);
  }

  @Test
  public void t1TrapsBecomeSnmpProblemsByFilterAction() throws Exception
  {
    // The 3029 trap becomes a Blocked problem that is never posted, while 3023 and the .94 trap
    // are Forwarded and posted once each; the pub4 trap with specific id 1 is rejected before any
    // notification or post.
    assertTrue(notification("<SNMP_EVENT_ID>snmp_trap_232_6_3029<", "<SNMP_TRAP_COMMUNITY>pub2<",
      "<EVENT_ID>36856<", "<OID name=\"1.3.6.1.2.1.1.5.0\">srv2</OID>", "<STATUS>Blocked<") != null);
    assertTrue(notification("snmp_trap_232_6_3023<", "<SNMP_TRAP_COMMUNITY>public<", "<EVENT_ID>36856<",
      "<STATUS>Forwarded<", "<OID name=\"1.3.6.1.4.1.232.6.2.6.7.1.4\">4</OID>") != null);
    assertTrue(notification("snmp_trap_0.94_6_4<", "<SNMP_TRAP_COMMUNITY>pub3<", "<STATUS>Forwarded<") != null);
    assertEquals(1, posts("SNMP_EVENT_ID=snmp_trap_232_6_3023", "EVENT_ID=36856", "SNMP_TRAP_COMMUNITY=public"));
    assertEquals(1, posts("SNMP_EVENT_ID=snmp_trap_0.94_6_4", "SNMP_TRAP_COMMUNITY=pub3"));
    assertEquals(0, posts("snmp_trap_232_6_3029"));
    assertTrue(s_run.log().contains("rejected: snmp_trap_232_6_1, cause: not actionable"));
    assertEquals(0, posts("pub4"));
    assertTrue(notifications().stream().noneMatch(n -> n.contains("pub4")));
  }

  @Test
  public void t2CimEventBecomesAProblemOrIsRejected() throws Exception
  {
    // The 200 answers the post; the problem file is polled for afterwards.
    assertTrue(s_run.post("/ms/eventXML", "text/xml", CIM).startsWith("200 "));
    assertTrue(notification("<EVENT_ID>36800<", "<NOTICE_ID>77<", "snmp_trap_232_6_3023<",
      "<CASE_TITLE>SNMP Trap from CIM-XE<", "<OID name=\"1.3.6.1.4.1.232.6.2.6.7.1.4\">4</OID>", "<STATUS>Forwarded<") != null);
    // the symbolic enterprise gives the same problem
    s_run.post("/ms/eventXML", "text/xml", CIM.replace(".1.3.6.1.4.1.", ".iso.org.dod.internet.private.enterprises.").replace("77", "76"));
    assertTrue(notification("<NOTICE_ID>76<", "snmp_trap_232_6_3023<", "<STATUS>Forwarded<") != null);
    // Specific id 1 has no action, so the post still gets 200 but the event is rejected and no
    // notification holds NoticeID 78.
    assertTrue(s_run.post("/ms/eventXML", "text/xml", CIM.replace("3023", "1").replace("77", "78")).startsWith("200 "));
    assertTrue(s_run.waitForLog("rejected: 232, cause: not actionable", 10000));
    assertTrue(notifications().stream().noneMatch(n -> n.contains("<NOTICE_ID>78<")));
    // Exactly one post for NoticeID 77 shows that event was forwarded once, not per retry.
    assertEquals(1, posts("NOTICE_ID=77", "EVENT_ID=36800"));
  }

  @Test
  public void t3WebesDocumentBecomesOneProblem() throws Exception
  {
    // Two ProblemReports: the first carries description, callout id and node, the second the
    // obligation number; all of them must end up in one problem.
    String doc = "<?xml version=\"1.0\"?><WebesReports><ProblemReport><CAProblemReport>"
      + "<BriefDescription>Disk failure predicted</BriefDescription><CalloutID>3A.10</CalloutID>"
      + "<NodeName>127.0.0.1</NodeName></CAProblemReport></ProblemReport>"
      + "<ProblemReport><Obligation><ObligationNumber>42</ObligationNumber></Obligation></ProblemReport></WebesReports>";
    assertTrue(s_run.post("/ms/eventWebesXML", "text/xml", doc).startsWith("200 "));
    assertTrue(notification("<EVENT_ID>webes_ca<", "<CASE_TITLE>Disk failure predicted<", "<CA_CALLOUT_ID>3A.10<",
      "<OBLIGATION_NUMBER>42<", "<STATUS>Forwarded<") != null);
    assertEquals(1, posts("CASE_TITLE=Disk failure predicted", "EVENT_ID=webes_ca"));
  }

  /** Minimal BER reader: tag, length (short or long form), content. */
  static class Ber
  {
    /**
     * b is the buffer read and pos the index of its next unread byte; callers read both to peek at
     * a tag or test for the end.
     */
    byte[] b;
    int pos;

    Ber(byte[] b)
    {
      this.b = b;
    }

    /**
     * Asserts the tag, then reads the length: one byte, or above 0x80 its low seven bits count the
     * big-endian length bytes that follow; 82 01 2C gives n = 2 and len = 0x012C = 300. Returns a
     * copy of the content and moves pos past it.
     */
    byte[] next(int tag)
    {
      assertEquals("tag at " + pos, tag, b[pos++] & 0xff);
      int len = b[pos++] & 0xff;
      if (len > 0x80)
      {
        int n = len & 0x7f;
        len = 0;
        while (n-- > 0)
          len = (len << 8) | (b[pos++] & 0xff);
      }
      byte[] content = Arrays.copyOfRange(b, pos, pos + len);
      pos += len;
      return content;
    }

    long integer(int tag)
    {
      // BigInteger reads the content as big-endian two's complement, so a leading 0x00 keeps a
      // large value positive.
      return new BigInteger(next(tag)).longValue();
    }
  }

  @Test
  public void t4StatusUpdateSendsAServiceTrap() throws Exception
  {
    // The Forwarded 3023 problem from t1; its id links the status update to the trap checked
    // below.
    String id = id(notification("snmp_trap_232_6_3023<", "<EVENT_ID>36856<"));
    assertTrue(s_run.get("/user/updateStatus?MESSAGE_ID=" + id + "&NEW_STATUS=Delivered").contains("updated"));
    List<byte[]> values = new ArrayList<byte[]>();
    Ber pdu = null;
    // Reads datagrams until one's fifth varbind value equals the message id, skipping traps sent
    // for other notifications; each receive waits up to 10 s.
    while (values.size() < 5 || !new String(values.get(4)).equals(id))
    {
      DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
      s_udp.receive(p);
      // An SNMPv1 message: outer SEQUENCE, version, community, then the trap PDU (tag 0xA4) read
      // field by field: enterprise, agent address, generic and specific id, time stamp and varbind
      // list.
      Ber message = new Ber(new Ber(Arrays.copyOf(p.getData(), p.getLength())).next(0x30));
      message.next(0x02);
      assertEquals("public", new String(message.next(0x04)));
      pdu = new Ber(message.next(0xA4));
      assertArrayEquals(new byte[] { 0x2b, 6, 1, 4, 1, (byte) 0x81, 0x68, (byte) 0x81, 0x24 }, pdu.next(0x06));
      pdu.next(0x40);
      assertEquals(6, pdu.integer(0x02));
      assertEquals(164002, pdu.integer(0x02));
      pdu.next(0x43);
      Ber list = new Ber(pdu.next(0x30));
      values.clear();
      while (list.pos < list.b.length)
      {
        Ber varbind = new Ber(list.next(0x30));
        varbind.next(0x06);
        // Each varbind is a SEQUENCE of name OID and value; the value's tag is peeked from the
        // next byte, so any value type is accepted.
        values.add(varbind.next(varbind.b[varbind.pos] & 0xff));
      }
    }
    // The asserts cover only the matched trap: 15 varbinds, an integer second, a link to this
    // notification third, a text fourth and an OID eleventh.
    assertEquals(15, values.size());
    assertArrayEquals(new byte[] { 3 }, values.get(1));
    assertTrue(new String(values.get(2)).endsWith("/user/notification?id=" + id));
    assertEquals("SNMP Trap: component failed", new String(values.get(3)));
    assertArrayEquals(new byte[] { 0x2b, 6, 1, 4, 1, (byte) 0x81, 0x68, (byte) 0x97, 0x4f }, values.get(10));
  }

  @Test
  public void t5HpSimAndInsightXeReportAbsent() throws Exception
  {
    // The test host has neither HP SIM nor Insight Manager XE; both absences are logged and
    // /eventNotification is not served.
    assertTrue(s_run.log().contains("Systems Insight Manager is not installed"));
    assertTrue(s_run.log().contains("Insight Manager XE is not installed"));
    assertTrue(s_run.post("/eventNotification", "text/xml", "<x/>").contains("404 Not Found"));
    // Whitespace is stripped so the table cells compare without layout spacing.
    String commands = s_run.get("/commands").replaceAll("\\s", "");
    assertTrue(commands.contains("HPSIM_EXISTS</td><td>false") && commands.contains("XE_EXISTS</td><td>false"));
    assertTrue(s_run.get("/user/control").contains("no XE on system"));
    // The button still redirects to the control page, but no success is logged.
    assertTrue(s_run.get("/user/control?CONTROL_BUTTON=INIT_XE_BUTTON").contains("url=/user/control"));
    assertFalse(s_run.log().contains("successfully pushed Initialize Insight Manager button"));
    // PlugXE, run beside the live service, exits 0 and only warns in the shared log that the CRSM
    // must be stopped first.
    assertEquals(0, s_run.launch("com.evnolia.ars.crs.ih.cim.PlugXE", "initialize").waitFor());
    assertTrue(s_run.log().contains("Stop the CRSM before using this command interface"));
  }

  @Test
  public void t6PluginsInsertAndRemoveOnRestartAndStopAndLoadStandAlone() throws Exception
  {
    // Each plug-in has been inserted once, during the start in @BeforeClass.
    for (String p : PLUGINS)
      assertEquals(p, 1, count("Inserted plugin: com.evnolia.ars.crs.ih." + p));
    s_run.get("/user/control?CONTROL_BUTTON=RESTART_BUTTON");
    // NimbusIH's second insert is taken as the sign the restart is done.
    waitCount("Inserted plugin: com.evnolia.ars.crs.ih.nimbus.NimbusIH", 2);
    for (String p : PLUGINS)
      assertEquals(p, 1, count("Removed plugin: com.evnolia.ars.crs.ih." + p));
    // A CIM event after the restart checks that the reinserted handler still makes problems.
    assertTrue(s_run.post("/ms/eventXML", "text/xml", CIM.replace("77", "79")).startsWith("200 "));
    assertTrue(notification("<NOTICE_ID>79<", "<STATUS>Forwarded<") != null);
    s_run.get("/user/control?CONTROL_BUTTON=STOP_BUTTON");
    // STOP_BUTTON must end the process with exit code 0 within 60 s, leaving two inserts and two
    // removals per plug-in.
    assertEquals(0, s_run.waitFor(60000));
    for (String p : PLUGINS)
    {
      assertEquals(p, 2, count("Inserted plugin: com.evnolia.ars.crs.ih." + p));
      assertEquals(p, 2, count("Removed plugin: com.evnolia.ars.crs.ih." + p));
    }

    // Log length before the stand-alone runs, so only their own output is checked.
    int end = s_run.log().length();
    // Runs the plug-in manager and PlugXE as separate processes with the service stopped; neither
    // may log an error or exception.
    assertEquals(0, s_run.launch("com.evnolia.ars.plugins.PluginManager").waitFor());
    assertEquals(0, s_run.launch("com.evnolia.ars.crs.ih.cim.PlugXE", "initialize").waitFor());
    String out = s_run.log().substring(end);
    assertTrue(out, out.contains("Insight Manager XE is not installed") && !out.contains("Error") && !out.contains("*** Exception"));
  }
}
