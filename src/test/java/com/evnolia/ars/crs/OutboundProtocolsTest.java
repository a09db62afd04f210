/*
 * Starts one service per test with a chosen outbound protocol (HTTP, SMTP, ISEE, SMSPI, CLI or
 * none) and a receiver on a fixed loopback port. It posts problem events to /ms/eventAsync and
 * polls the saved notifications for the status each event ends in. Loopback plays an HTTP or SMTP
 * server and records all it receives, while its answer function picks each reply, so one lambda
 * can accept some events and fail others by title. event builds the form, notification finds a
 * saved file by CASE_TITLE, value pulls out one field and status polls until the expected status
 * shows. tearDown kills the service and closes the receivers after each test, freeing the ports.
 */
package com.evnolia.ars.crs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/**
 * A started service sends events by the protocol in its settings to receivers this test
 * runs on 127.0.0.1 (each test its own port, 2580-2588); the status lands in the notification.
 */
public class OutboundProtocolsTest
{
  private static final String HOST = "127.1"; // loopback that resolveLocalHost leaves as it is
  /**
   * Set per test; tearDown skips a receiver left null.
   */
  private ServiceRun m_run;
  private Loopback m_http, m_smtp;

  @After
  public void tearDown() throws Exception
  {
    if (m_run != null)
    {
      m_run.kill();
    }
    for (Loopback l : new Loopback[] {m_http, m_smtp})
    {
      if (l != null)
      {
        // Closing makes the blocked accept throw, and the accept loop then sees isClosed and ends.
        l.m_server.close();
      }
    }
  }

  @Test
  public void httpTakesTheStatusFromTheReplyAndRetriesWithGrowingWaits() throws Exception
  {
    // "busy" cases answer "??? - " (no results yet): the sender waits 1 s, 4 s, then gives up
    m_http = new Loopback(2580, false, body -> body.contains("busy") ? "??? - busy"
        : "*** \n<?xml version=\"1.0\"?><notifications><notification><MESSAGE_ID>" + value(body, "MESSAGE_ID")
          + "</MESSAGE_ID><STATUS>Delivered</STATUS></notification></notifications>");
    start("OUTBOUND_PROTOCOL=HTTP", "OUTBOUND_NAME=127.0.0.1", "OUTBOUND_PORT=2580", "RETRIES=3");
    event("Disk one", "");
    event("Disk two", "");
    assertEquals("Delivered", status("Disk one", "Delivered"));
    assertEquals("Delivered", status("Disk two", "Delivered"));
    // The request line of every request is recorded, so the path the sender used can be checked
    // here.
    assertTrue(m_http.text().contains("POST /ms/event "));
    long t0 = System.currentTimeMillis();
    event("Disk busy", "");
    assertEquals("Stalled", status("Disk busy", "Stalled"));
    // 5000 ms is the 1 s and 4 s waits added together.
    assertTrue(System.currentTimeMillis() - t0 >= 5000);
    assertTrue(m_run.log().contains("Retry 1:") && m_run.log().contains("Retry 2:"));
  }

  @Test
  public void smtpMailsSubjectAndBodyCountsA550AsStalledAndKeepsTheFilterMap() throws Exception
  {
    // One receiver plays both the remote and the local SMTP server; a mail holding "reject" gets a
    // 550.
    m_smtp = new Loopback(2581, true, mail -> mail.contains("reject") ? "550 rejected" : "250 queued");
    start("OUTBOUND_PROTOCOL=SMTP", "REMOTE_SMTP_SERVER=127.0.0.1", "REMOTE_SMTP_PORT=2581",
        "EMAIL_REMOTE=support@test", "LOCAL_SMTP=127.0.0.1", "LOCAL_PORT=2581", "EMAIL_LOCAL=ops@test",
        "RETRIES=2", "HEARTBEAT_FREQUENCY=3", "HEARTBEAT_UNITS=Minutes");
    // The shipped map under basedir, read before any event, to compare with the run's copy at the
    // end.
    byte[] filterMap = Files.readAllBytes(new File(System.getProperty("basedir", "."), "crsm/filtermap.xml").toPath());
    event("Disk one", "");
    event("Disk two", "");
    assertEquals("Delivered", status("Disk two", "Delivered"));
    // Waits for the local copy to EMAIL_LOCAL; the remote one to EMAIL_REMOTE is in the same
    // recorded text.
    assertTrue(m_smtp.waitFor("RCPT TO:<ops@test>"));
    String mail = m_smtp.text();
    assertTrue(mail.contains("RCPT TO:<support@test>"));
    // The subject carries the status, then HOST (127.1 as posted in SYSTEM_NAME) and the title.
    assertTrue(mail.contains("Subject: Problem report-Delivered " + HOST + " Disk one"));
    assertTrue(mail.contains("View details in HTML here: ") && mail.contains("CASE_TITLE: Disk two"));
    event("Disk reject", "");
    assertEquals("Stalled", status("Disk reject", "Stalled"));
    assertTrue(m_run.log().contains("SMTP message rejected: 550"));
    // After the heartbeats, the run's filtermap.xml must still equal the shipped map byte for
    // byte.
    assertTrue(java.util.Arrays.equals(filterMap, Files.readAllBytes(new File(m_run.m_root, "filtermap.xml").toPath())));
  }

  @Test
  public void iseeSubmitsTheMappedIncidentAndRecordsItsId() throws Exception
  {
    // Managed System mode: no managed entity (whose HP SIM id the incident would need) is made
    m_smtp = new Loopback(2586, true, mail -> "250 queued");
    start("OPERATIONAL_MODE=Managed System", "OUTBOUND_PROTOCOL=ISEE", "WCCP_CENTRAL_SERVER=127.0.0.1",
        "LOCAL_SMTP=127.0.0.1", "LOCAL_PORT=2586", "LOCAL_ALERT=alerts@test");
    // Fan one has contact, serial and hardware type; two lacks a serial, three lacks contact, four
    // has an Unknown IP and five an out-of-scale severity.
    event("Fan one", CONTACT + "&SYSTEM_NUMBER=SGH1234567&HOST_HARDWARE_TYPE=ProLiant+DL380");
    event("Fan two", CONTACT);
    event("Fan three", "&SYSTEM_NUMBER=SGH1234567&HOST_HARDWARE_TYPE=ProLiant+DL380");
    event("Fan four", CONTACT + "&SYSTEM_IP=Unknown");
    event("Fan five", CONTACT + "&SYSTEM_NUMBER=SGH1234567&HOST_HARDWARE_TYPE=ProLiant&PROBLEM_SEVERITY=9");
    assertEquals("Delivered", status("Fan one", "Delivered"));
    // a severity outside the scale is sent as the default one
    assertEquals("Delivered", status("Fan five", "Delivered"));
    // a SYSTEM_IP of Unknown is Stalled once, not resent
    assertEquals("Stalled", status("Fan four", "Stalled"));
    Thread.sleep(1000);
    // No subtraction here: a split length of 2 means one log line, so the Unknown-IP event was not
    // retried.
    assertEquals(2, m_run.log().split("stalled because of no IP", -1).length);
    // no serial number: the entitlement check fails; no contact: not sent, with an alert
    assertEquals("Entitlement", status("Fan two", "Entitlement"));
    assertEquals("Configuration", status("Fan three", "Configuration"));
    assertTrue(m_smtp.waitFor("A notification from "));
    assertTrue(m_smtp.text().contains("was not sent: Missing Contact information."));
    // The incident id names two files written for the call: a text form with business and
    // description fields and an XML form.
    String id = value(notification("Fan one"), "INCIDENT_ID");
    assertTrue(id.contains("@"));
    String call = read(new File(m_run.m_root, "isee/" + id + ".txt"));
    assertTrue(call.contains("business=ProLiant") && call.contains("description=Fan one"));
    String xml = read(new File(m_run.m_root, "isee/" + id + ".xml"));
    // Severity 2 from event() comes out as major, and the form-encoded hardware type is decoded to
    // its spaced form.
    assertTrue(xml.contains("<Severity>major</Severity>") && xml.contains("value=\"ProLiant DL380\""));
  }

  @Test
  public void iseeSmspiSplitsByEnterpriseAndItsChildrenStop() throws Exception
  {
    m_http = new Loopback(2582, false, body -> "XML response");
    start("OPERATIONAL_MODE=Managed System", "OUTBOUND_PROTOCOL=ISEE&SMSPI", "SMSPI_PORT=2582",
        "WCCP_CENTRAL_SERVER=127.0.0.1");
    // SNMP_EVENT_ID comes last, so the two events differ only in enterprise: 232 goes to ISEE, 311
    // to SMSPI.
    String trap = CONTACT + "&SYSTEM_NUMBER=SGH1234567&HOST_HARDWARE_TYPE=ProLiant&EVENT_ID=36856&SNMP_EVENT_ID=";
    event("Trap compaq", trap + "snmp_trap_232.6_6013");
    event("Trap other", trap + "snmp_trap_311.1_99");
    assertEquals("Delivered", status("Trap compaq", "Delivered"));
    assertEquals("Delivered", status("Trap other", "Delivered"));
    assertTrue(value(notification("Trap compaq"), "INCIDENT_ID").contains("@"));
    // The SMSPI-only event keeps INCIDENT_ID None, and only its XML reaches the SMSPI port.
    assertEquals("None", value(notification("Trap other"), "INCIDENT_ID"));
    assertTrue(m_http.text().contains("<CASE_TITLE>Trap other</CASE_TITLE>"));
    assertFalse(m_http.text().contains("Trap compaq"));
    // Stopping must end the SMSPI sender thread: exit 0, its stop logged, and no HUNG.
    m_run.get("/user/control?CONTROL_BUTTON=STOP_BUTTON");
    assertEquals(0, m_run.waitFor(60000));
    assertTrue(m_run.log().contains("SMSPISenderThread stopped"));
    assertFalse(m_run.log().contains("HUNG"));
  }

  @Test
  public void smspiPostsXmlAndAHeartbeatPassesWithoutClassCast() throws Exception
  {
    m_http = new Loopback(2583, false, body -> "XML response");
    start("OUTBOUND_PROTOCOL=SMSPI", "SMSPI_PORT=2583", "SMSPI_SERVER=" + HOST, "HEARTBEAT_FREQUENCY=3",
        "HEARTBEAT_UNITS=Minutes", "LOG_LEVEL=FINE");
    event("Cpu one", "");
    event("Cpu two", "");
    // An empty SYSTEM_IP makes Cpu three Stalled exactly once, counted as in the ISEE test.
    event("Cpu three", "&SYSTEM_IP=");
    assertEquals("Delivered", status("Cpu one", "Delivered"));
    assertEquals("Delivered", status("Cpu two", "Delivered"));
    assertEquals("Stalled", status("Cpu three", "Stalled"));
    Thread.sleep(1000);
    assertEquals(2, m_run.log().split("stalled because of no IP", -1).length);
    assertTrue(m_http.text().contains("POST /ms/eventXML "));
    // the heartbeat gets no reply under SMSPI: it is handed back, so the next one is sent
    assertTrue(m_run.waitForLog("Received NO response to heartbeat", 30000));
    m_run.get("/user/control?CONTROL_BUTTON=REPORTING_BUTTON");
    // Two seconds for the forced heartbeat; the log must show neither a skip nor a
    // ClassCastException.
    Thread.sleep(2000);
    assertFalse(m_run.log().contains("Skipping heartbeat"));
    assertFalse(m_run.log().contains("ClassCastException"));
  }

  @Test
  public void cliRunsTheCommandWithThePlainTextReport() throws Exception
  {
    // Built without start() so working.props can be edited first; with no SENDING_ENABLED set,
    // REPORTING_BUTTON turns sending on after start.
    m_run = new ServiceRun("OUTBOUND_PROTOCOL=CLI", "CLI_FORMAT=plain text");
    File out = new File(m_run.m_root, "cli");
    out.mkdirs();
    try (java.io.FileWriter w = new java.io.FileWriter(new File(m_run.m_root, "working.props"), true))
    {
      // Copies {0} to cli/{2}.txt; the checks below show {2} becomes the case title and {0} a file
      // holding the plain-text report. cp and '/' need a POSIX system.
      w.write("COMMAND=cp {0} " + out.getPath() + "/{2}.txt\n");
    }
    m_run.start();
    m_run.get("/user/control?CONTROL_BUTTON=REPORTING_BUTTON");
    event("Psu one", "");
    event("Psu two", "");
    assertEquals("Delivered", status("Psu two", "Delivered"));
    assertTrue(read(new File(out, "Psu one.txt")).contains("CASE_TITLE=Psu one"));
    assertTrue(read(new File(out, "Psu two.txt")).contains("CASE_TITLE=Psu two"));
  }

  @Test
  public void manualAuthorizationHoldsListedSystemsBlocksOthersAndThrottlesAlerts() throws Exception
  {
    m_http = new Loopback(2584, false, body -> "*** \n<?xml version=\"1.0\"?><notifications><notification><MESSAGE_ID>"
        + value(body, "MESSAGE_ID") + "</MESSAGE_ID><STATUS>Delivered</STATUS></notification></notifications>");
    m_smtp = new Loopback(2587, true, mail -> "250 queued");
    // Only systems added on /user/managedSystem pass the remote filter, and with
    // AUTO_AUTHORIZE=Manual their events wait as Authorizing; MAX_ALERTS=2 caps the alert mails.
    start("OPERATIONAL_MODE=Managed System", "OUTBOUND_PROTOCOL=HTTP", "OUTBOUND_NAME=127.0.0.1",
        "OUTBOUND_PORT=2584", "REMOTE_FILTER=listed managed systems only", "AUTO_AUTHORIZE=Manual",
        "LOCAL_SMTP=127.0.0.1", "LOCAL_PORT=2587", "LOCAL_ALERT=alerts@test", "MAX_ALERTS=2");
    // Lists HOST so its events are held, not blocked.
    m_run.post("/user/managedSystem", FORM, "UPDATE=1&SYSTEM_NAME=" + HOST + "&SYSTEM_IP=127.0.0.1");
    event("Auth one", "");
    event("Auth two", "");
    event("Auth three", "");
    m_run.post("/ms/eventAsync", FORM, "SYSTEM_NAME=127.0.0.9&SYSTEM_IP=127.0.0.9&CASE_TITLE=Auth+other");
    assertEquals("Blocked", status("Auth other", "Blocked"));
    assertEquals("Authorizing", status("Auth three", "Authorizing"));
    String id = value(notification("Auth one"), "MESSAGE_ID");
    // Ticks only Auth one's report_<id> box, so Auth two stays held.
    m_run.post("/user/notifications", FORM, ".authChecked=Authorize&report_" + id + "=on");
    assertEquals("Delivered", status("Auth one", "Delivered"));
    assertEquals("Authorizing", status("Auth two", "Authorizing"));
    Thread.sleep(1000);
    // Split length minus one counts the alert recipients: three events waited, but only two alerts
    // were mailed.
    assertEquals(2, m_smtp.text().split("RCPT TO:<alerts@test>", -1).length - 1);
    assertTrue(m_smtp.text().contains("not authorized"));
  }

  @Test
  public void noneDeliversListedSystemsByLocalMailOnly() throws Exception
  {
    m_smtp = new Loopback(2588, true, mail -> "250 queued");
    // With no outbound protocol, a listed system's event is delivered only by the local mail to
    // EMAIL_LOCAL.
    start("OUTBOUND_PROTOCOL=none", "LOCAL_FILTER=listed managed systems only",
        "LOCAL_SMTP=127.0.0.1", "LOCAL_PORT=2588", "EMAIL_LOCAL=ops@test");
    m_run.post("/user/managedSystem", FORM, "UPDATE=1&SYSTEM_NAME=" + HOST + "&SYSTEM_IP=127.0.0.1");
    event("Local one", "");
    m_run.post("/ms/eventAsync", FORM, "SYSTEM_NAME=127.0.0.9&SYSTEM_IP=127.0.0.9&CASE_TITLE=Local+other");
    assertEquals("Delivered", status("Local one", "Delivered"));
    assertEquals("Blocked", status("Local other", "Blocked"));
    assertTrue(m_smtp.text().contains("Subject: Problem report-Delivered " + HOST + " Local one"));
    assertFalse(m_smtp.text().contains("Local other"));
    // with both filters on, NOTIFICATION_IGNORE drops an unlisted system's event
    m_run.kill();
    start("OUTBOUND_PROTOCOL=none", "LOCAL_FILTER=listed managed systems only",
        "REMOTE_FILTER=listed managed systems only", "NOTIFICATION_IGNORE=true");
    m_run.post("/ms/eventAsync", FORM, "SYSTEM_NAME=127.0.0.9&SYSTEM_IP=127.0.0.9&CASE_TITLE=Local+ignored");
    // The ignored event leaves nothing but this log text.
    assertTrue(m_run.waitForLog("Notification Local ignored from", 10000));
  }

  @Test
  public void prsMovesAttachmentsByDsnAndProxiesTheCrgPages() throws Exception
  {
    // PRS offering: the service provider is Remote.Node.Remote.Domain.crg (wwJNI stand-in, env)
    m_http = new Loopback(2585, false, body -> "*** \n<?xml version=\"1.0\"?><notifications><notification><MESSAGE_ID>"
        + value(body, "MESSAGE_ID") + "</MESSAGE_ID><STATUS>Delivered</STATUS></notification></notifications>");
    // Built without start() because the environment is edited before launch.
    m_run = new ServiceRun("SENDING_ENABLED=1", "OUTBOUND_PROTOCOL=HTTP", "OUTBOUND_NAME=127.0.0.1", "OUTBOUND_PORT=2585");
    // Remote_Node and Remote_Domain form the provider folder sp1.test.crg that attachments move
    // to.
    m_run.m_env.put("Remote_Node", "sp1");
    m_run.m_env.put("Remote_Domain", "test");
    // stubs/bin goes first on PATH so the started process finds the stub commands there; ':' is
    // the Unix separator.
    m_run.m_env.put("PATH", new File(System.getProperty("basedir", "."), "stubs/bin").getAbsolutePath() + ":"
        + System.getenv("PATH"));
    m_run.start();
    for (String page : new String[] {"registerWW", "getProblemReport", "getProblemReportHelp", "manualNotification",
        "getCaseStatus"})
    {
      // Each .asp post must reach the outbound HTTP receiver under the same path, and the echoed
      // MESSAGE_ID comes back in the page.
      assertTrue(m_run.post("/user/" + page + ".asp", FORM, "MESSAGE_ID=" + page).contains("<MESSAGE_ID>" + page + "<"));
      assertTrue(m_http.text().contains("POST /" + page + ".asp "));
    }
    File attachment = new File(m_run.m_root, "Attachments/log1.txt");
    attachment.getParentFile().mkdirs();
    Files.write(attachment.toPath(), "attached".getBytes());
    // ATTACHMENT_FILE names a file in Attachments; within 20 s it must be moved, not copied, into
    // the provider folder.
    event("Attach one", "&ATTACHMENT_FILE=log1.txt");
    File moved = new File(m_run.m_root, "sp1.test.crg/log1.txt");
    for (int i = 0; i < 100 && !moved.exists(); i++)
    {
      Thread.sleep(200);
    }
    assertTrue(moved.exists());
    assertFalse(attachment.exists());
  }

  // ------------------------------------------------------------------ helpers

  private static final String FORM = "application/x-www-form-urlencoded";
  /**
   * Full contact fields; ISEE events without them end as Configuration.
   */
  private static final String CONTACT = "&CONTACTFIRSTNAME=Ann&CONTACTLASTNAME=Lee&CONTACTPHONENUMBER=555-0100"
      + "&CONTACTEMAIL=ann@test";

  /** Starts with reporting enabled (what REPORTING_BUTTON stores), so the first heartbeat is sent too. */
  private void start(String... settings) throws Exception
  {
    // SENDING_ENABLED=1 goes after the caller's settings.
    String[] s = java.util.Arrays.copyOf(settings, settings.length + 1);
    s[settings.length] = "SENDING_ENABLED=1";
    m_run = new ServiceRun(s).start();
  }

  private void event(String title, String more) throws Exception
  {
    // Spaces in title become '+' for form encoding; more is appended raw, so it must start with
    // '&', and a repeated key leaves both values in the form.
    m_run.post("/ms/eventAsync", FORM, "SYSTEM_NAME=" + HOST + "&SYSTEM_IP=" + HOST + "&PROBLEM_SEVERITY=2"
        + "&EVENT_REPORT_GENERATOR=Insight&PRODUCT_SUPPORTING_DATA=data&CASE_TITLE=" + title.replace(' ', '+') + more);
  }

  private static String value(String text, String key)
  {
    // key is a regex found anywhere, followed by '=' (form) or '>' (XML); the value runs to the
    // next '&' or '<' and is URL-decoded. value("a=1&MESSAGE_ID=x%40y", "MESSAGE_ID") gives "x@y",
    // "<STATUS" on "<STATUS>Delivered<" gives "Delivered", and no match gives null.
    Matcher m = Pattern.compile(key + "(?:=|>)([^&<]*)").matcher(text);
    return m.find() ? java.net.URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : null;
  }

  private static String read(File f) throws Exception
  {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
  }

  /** The stored notification with this title, or "". */
  private String notification(String title) throws Exception
  {
    // listFiles gives null before the folder exists.
    File[] files = new File(m_run.m_root, "Notifications").listFiles();
    for (File f : files == null ? new File[0] : files)
    {
      String x = read(f);
      // Matching the whole element keeps "Fan one" from matching a title that only starts with it.
      if (x.contains("<CASE_TITLE>" + title + "</CASE_TITLE>"))
      {
        return x;
      }
    }
    return "";
  }

  /** Waits up to 40 s for the status and gives the last one seen. */
  private String status(String title, String expected) throws Exception
  {
    String s = null;
    // 200 rounds of 200 ms give 40 s; a missing notification yields null and polling goes on.
    // Returning the last status lets assertEquals show where it stopped.
    for (int i = 0; i < 200 && !expected.equals(s); i++)
    {
      s = value(notification(title), "<STATUS");
      Thread.sleep(200);
    }
    return s;
  }

  /** A loopback HTTP or SMTP receiver; answer maps a request body (or a mail) to the reply. */
  static class Loopback
  {
    final ServerSocket m_server;
    /**
     * A StringBuffer, since the accept thread appends while the test thread reads.
     */
    private final StringBuffer m_text = new StringBuffer();

    Loopback(int port, boolean smtp, Function<String, String> answer) throws Exception
    {
      m_server = new ServerSocket();
      // Lets the fixed port be bound again soon after the previous test closed it.
      m_server.setReuseAddress(true);
      m_server.bind(new java.net.InetSocketAddress("127.0.0.1", port));
      // Handles one connection at a time, each to its end and closed before the next accept.
      Thread t = new Thread(() -> {
        while (!m_server.isClosed())
        {
          try (Socket s = m_server.accept())
          {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = s.getOutputStream();
            if (smtp)
            {
              smtp(in, out, answer);
            }
            else
            {
              http(in, out, answer);
            }
          }
          catch (Exception e)
          {
          }
        }
      });
      // Daemon, so a thread still blocked in accept does not keep the JVM alive.
      t.setDaemon(true);
      t.start();
    }

    private void http(BufferedReader in, OutputStream out, Function<String, String> answer) throws Exception
    {
      // Records the request line, then reads headers to the blank line, keeping only
      // Content-Length (15 is the length of "content-length:").
      String line = in.readLine();
      m_text.append(line).append('\n');
      int length = 0;
      while ((line = in.readLine()) != null && line.length() > 0)
      {
        if (line.toLowerCase().startsWith("content-length:"))
        {
          length = Integer.parseInt(line.substring(15).trim());
        }
      }
      // Reads until exactly length chars arrive; with ISO-8859-1 one char is one byte, matching
      // Content-Length.
      char[] body = new char[length];
      for (int n = 0; n < length; )
      {
        n += in.read(body, n, length - n);
      }
      m_text.append(body).append('\n');
      byte[] reply = answer.apply(new String(body)).getBytes(StandardCharsets.ISO_8859_1);
      // An HTTP/1.0 reply with Content-Length; the connection then closes after this single
      // exchange.
      out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + reply.length + "\r\n\r\n")
          .getBytes(StandardCharsets.ISO_8859_1));
      out.write(reply);
      out.flush();
    }

    private void smtp(BufferedReader in, OutputStream out, Function<String, String> answer) throws Exception
    {
      // Greets with 220 and records each command; all but DATA and QUIT get 250.
      reply(out, "220 loopback");
      String line;
      while ((line = in.readLine()) != null)
      {
        m_text.append(line).append('\n');
        if (line.equalsIgnoreCase("DATA"))
        {
          reply(out, "354 go on");
          StringBuilder mail = new StringBuilder();
          // The mail runs to the lone "." line, which is not recorded; answer picks the reply to
          // the whole mail, such as 550 for a rejected one.
          while ((line = in.readLine()) != null && !line.equals("."))
          {
            mail.append(line).append('\n');
          }
          m_text.append(mail);
          reply(out, answer.apply(mail.toString()));
        }
        else if (line.equalsIgnoreCase("QUIT"))
        {
          reply(out, "221 bye");
          return;
        }
        else
        {
          reply(out, "250 ok");
        }
      }
    }

    private static void reply(OutputStream out, String s) throws Exception
    {
      out.write((s + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
      out.flush();
    }

    String text()
    {
      return m_text.toString();
    }

    /**
     * Polls for up to 20 s and reports whether the text arrived.
     */
    boolean waitFor(String text) throws Exception
    {
      for (int i = 0; i < 100 && !text().contains(text); i++)
      {
        Thread.sleep(200);
      }
      return text().contains(text);
    }
  }
}
