/*
 * Starts the service through ServiceRun, posts URL-encoded forms to its event pages, and checks
 * the replies, the XML notifications under Notifications/ and the .msf files under
 * messages/remote. The first test runs without outbound delivery, so its events end Stalled. The
 * second points delivery at a local port, first with nothing listening and later with a JDK
 * HttpServer that answers with a status document. Files can appear after a reply, so the helpers
 * poll the disk within time limits.
 */
package com.evnolia.ars.crs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/**
 * Events posted as managed systems post them (URL-encoded forms) to a
 * started service, the notifications they leave under Notifications/, the queue files under
 * messages/ and the status answers.
 */
public class EventIntakeTest
{
  private ServiceRun m_run;
  private HttpServer m_http;

  @After
  public void tearDown()
  {
    if (m_run != null)
    {
      m_run.kill();
    }
    if (m_http != null)
    {
      m_http.stop(0);
    }
  }

  /**
   * Builds the form body from name/value pairs, URL-encoding only the values; for example ("A", "x
   * y") gives A=x+y. kv must have an even length, or kv[i + 1] throws.
   */
  private String post(String path, String... kv) throws Exception
  {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < kv.length; i += 2)
    {
      b.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
    }
    return m_run.post(path, "application/x-www-form-urlencoded", b.toString());
  }

  /**
   * Text of the first <tag ...>text</tag>; null when the element is absent or holds a nested tag,
   * since the text part may contain no '<'.
   */
  private static String value(String text, String tag)
  {
    Matcher m = Pattern.compile("<" + tag + "[^>]*>([^<]*)</" + tag + ">").matcher(text);
    return m.find() ? m.group(1) : null;
  }

  /** The notification file holding the title, once its STATUS is the one given (any when null). */
  private String notice(String title, String status) throws Exception
  {
    // Polls every 200 ms for up to 30 s. last keeps the latest file with that title, so the
    // failure message shows the status it had.
    long end = System.currentTimeMillis() + 30000;
    String last = null;
    while (System.currentTimeMillis() < end)
    {
      File[] files = new File(m_run.m_root, "Notifications").listFiles();
      for (File f : files == null ? new File[0] : files)
      {
        // Read as ISO-8859-1 so every byte decodes. Titles are matched as raw XML text, so a title
        // with '&' must be given as &amp;.
        String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
        if (s.contains("<CASE_TITLE>" + title + "</CASE_TITLE>"))
        {
          last = s;
          if (status == null || status.equals(value(s, "STATUS")))
          {
            return s;
          }
        }
      }
      Thread.sleep(200);
    }
    fail("notification " + title + " with status " + status + ": " + last);
    return null;
  }

  private String[] queueFiles()
  {
    return new File(m_run.m_root, "messages/remote").list((d, n) -> n.endsWith(".msf"));
  }

  /** The .msf files of the remote queue, once there are count of them (or after 20 s). */
  private String[] queueFiles(int count) throws Exception
  {
    long end = System.currentTimeMillis() + 20000;
    // After 20 s it returns whatever is there, even if the count was not reached; callers assert
    // the length themselves.
    while (queueFiles().length != count && System.currentTimeMillis() < end)
    {
      Thread.sleep(200);
    }
    return queueFiles();
  }

  @Test
  public void localOnlyEventsAreSavedAnsweredAndUpdated() throws Exception
  {
    m_run = new ServiceRun().start();

    // reporting disabled: no results, the notice is Stalled (and stays so, without a status loop)
    String r = post("/ms/event", "CASE_TITLE", "Disabled event", "SYSTEM_NAME", "localhost", "EVENT_REPORT_GENERATOR", "WBEM");
    assertTrue(r, r.startsWith("200 !!! - results not available"));
    notice("Disabled event", "Stalled");
    // Pressing the reporting button is what lets the next event get a code answer instead of the
    // "results not available" line.
    m_run.get("/user/control?CONTROL_BUTTON=REPORTING_BUTTON");

    // protocol none, no local mail: the code answers Stalled
    r = post("/ms/event", "CASE_TITLE", "Disk failure", "PROBLEM_SEVERITY", "3", "SYSTEM_NAME", "localhost",
      "EVENT_REPORT_GENERATOR", "WBEM", "PRODUCT_SUPPORTING_DATA", "disk 0 failed");
    assertTrue(r, r.startsWith("200 *** ") && r.contains("<STATUS>Stalled</STATUS>"));
    // The MESSAGE_ID in the reply names the file Notifications/<id>.xml, which is read at once
    // without polling.
    String id = value(r, "MESSAGE_ID");
    String n = new String(Files.readAllBytes(new File(m_run.m_root, "Notifications/" + id + ".xml").toPath()));
    assertEquals("Stalled", value(n, "STATUS"));
    assertEquals("3", value(n, "PROBLEM_SEVERITY"));
    // Only the first line of PRODUCT_SUPPORTING_DATA is compared, because the stored text may
    // carry more lines after the posted one.
    assertEquals("disk 0 failed", value(n, "PRODUCT_SUPPORTING_DATA").trim().split("\n")[0]);
    // With no CASE_TITLE and no severity, the event gets the title "Unknown Logged Entry" and
    // severity 2. Its id is kept for the Authorized update below.
    r = post("/ms/event", "SYSTEM_NAME", "localhost", "EVENT_REPORT_GENERATOR", "WBEM");
    String id2 = value(r, "MESSAGE_ID");
    n = notice("Unknown Logged Entry", "Stalled");
    assertEquals("2", value(n, "PROBLEM_SEVERITY"));
    // events that arrive at once get their own ids and files
    ExecutorService pool = Executors.newFixedThreadPool(10);
    List<Future<String>> replies = new ArrayList<Future<String>>();
    for (int i = 0; i < 100; i++)
    {
      replies.add(pool.submit(() -> value(post("/ms/event", "CASE_TITLE", "Burst", "SYSTEM_NAME", "localhost"), "MESSAGE_ID")));
    }
    Set<String> ids = new HashSet<String>();
    for (Future<String> reply : replies)
    {
      ids.add(reply.get());
    }
    assertEquals(100, ids.size());
    assertTrue(ids.stream().allMatch(i -> new File(m_run.m_root, "Notifications/" + i + ".xml").exists()));

    // queued forms, the WEBES form (with and without route_code) and the local one
    String queued = "200 ***  Report placed on queue";
    assertTrue(post("/ms/eventAsync", "CASE_TITLE", "Async event", "SYSTEM_NAME", "localhost",
      "EVENT_REPORT_GENERATOR", "WBEM").startsWith(queued));
    assertTrue(post("/qsap.asp", "CASE_TITLE", "Qsap event", "SYSTEM_NAME", "localhost",
      "EVENT_REPORT_GENERATOR", "WBEM").startsWith(queued));
    // A form with log_info and no CASE_TITLE. The notification takes its title from the line after
    // "Brief description:", the serial number up to the first space, and the hardware type from
    // type and model joined by a space. ROUTE_CODE comes from route_code and IR_TYPE from Subject
    // in upper case.
    assertTrue(post("/qsap.asp", "log_info", "Brief description:\nCPU fault\nSystem serial number: SN123 x\n"
      + "System type: AlphaServer\nModel: ES40\n", "Subject", "Problem", "route_code", "RC1").startsWith(queued));
    // The same form without route_code leaves no ROUTE_CODE element at all.
    assertTrue(post("/qsap.asp", "log_info", "Brief description:\nMemory fault\n").startsWith(queued));
    assertTrue(post("/ms/eventLocal", "CASE_TITLE", "Local event").startsWith(queued));
    notice("Async event", "Stalled");
    notice("Qsap event", "Stalled");
    n = notice("CPU fault", "Stalled");
    assertEquals("WEBES", value(n, "EVENT_REPORT_GENERATOR"));
    assertEquals("AlphaServer ES40", value(n, "HOST_HARDWARE_TYPE"));
    assertEquals("SN123", value(n, "SYSTEM_NUMBER"));
    assertEquals("RC1", value(n, "ROUTE_CODE"));
    assertEquals("PROBLEM", value(n, "IR_TYPE"));
    assertEquals(null, value(notice("Memory fault", "Stalled"), "ROUTE_CODE"));
    assertEquals(System.getProperty("os.name"), value(notice("Local event", "Stalled"), "HOST_OS_TYPE"));

    // the answer shows the saved notification
    r = post("/user/manualNotification", "CASE_TITLE", "Manual event", "PROBLEM_SEVERITY", "3");
    assertTrue(r, r.startsWith("200 ") && r.contains("Manual event") && !r.contains("has been deleted"));
    assertEquals("ProblemRpt", value(notice("Manual event", null), "EVENT_ID"));
    // A status update by GET; Delivered then shows in the "Disk failure" notification, which
    // carries that id.
    assertTrue(m_run.get("/user/updateStatus?MESSAGE_ID=" + id + "&NEW_STATUS=Delivered")
      .contains("Message " + id + " updated successfully!"));
    assertEquals("Delivered", value(notice("Disk failure", null), "STATUS"));
    // forwarded: the authorizer sends an Authorized notice on, and with no remote it stalls
    assertTrue(post("/user/updateStatus", "MESSAGE_ID", id2, "NEW_STATUS", "Authorized").contains("updated successfully!"));
    notice("Unknown Logged Entry", "Stalled");
    assertTrue(post("/user/updateStatus", "MESSAGE_ID", "nosuch_1", "NEW_STATUS", "Delivered")
      .contains("Warning: Message nosuch_1 not found!"));

    assertFalse(m_run.log().contains("Delivery results arrived too late"));

    // the WEBES table check maps its sample form
    m_run.get("/user/control?CONTROL_BUTTON=STOP_BUTTON");
    assertEquals(0, m_run.waitFor(60000));
    // Launched only after the service has exited. The class's sample mapping shows in the run's
    // log, where route_code and the default title are looked for.
    Process p = m_run.launch("com.evnolia.ars.crs.WebesProblemTable");
    assertTrue(p.waitFor(60, TimeUnit.SECONDS));
    assertTrue(m_run.log(), m_run.log().contains("ROUTE_CODE=route code to ROUTE_CODE")
      && m_run.log().contains("CASE_TITLE=WEBES Logged Entry"));
  }

  @Test
  public void remoteAnswersTimeoutAndQueueReloadInOrder() throws Exception
  {
    List<String> posts = new CopyOnWriteArrayList<String>();
    // A free port for the remote, left closed until the HttpServer binds it later.
    int remotePort = ServiceRun.freePort();
    // The settings are outbound HTTP to that port, CHS_WAIT_TIMEOUT 1, 10 retries and a one-hour
    // notification age. The service starts only after the old notices are written.
    m_run = new ServiceRun("SENDING_ENABLED=1", "OUTBOUND_PROTOCOL=HTTP", "OUTBOUND_NAME=127.0.0.1",
      "OUTBOUND_PORT=" + remotePort, "CHS_WAIT_TIMEOUT=1", "RETRIES=10", "NOTIFICATIONS_AGE_HOURS=1");

    // aging: three delivered notices two hours old, for the aging cron's first pass a minute after the start
    List<File> old = new ArrayList<File>();
    new File(m_run.m_root, "Notifications").mkdirs();
    for (int i = 1; i <= 3; i++)
    {
      old.add(new File(m_run.m_root, "Notifications/old_" + i + ".xml"));
      // Each old notice is Delivered, with an EVENT_DATE_TIME 7200000 ms (two hours) back plus i
      // ms. It is therefore past the one-hour limit and due for deletion.
      Files.write(old.get(i - 1).toPath(), ("<problemReport><STATUS>Delivered</STATUS><MESSAGE_ID>old_" + i
        + "</MESSAGE_ID><SYSTEM_NAME>localhost</SYSTEM_NAME><CASE_TITLE>Old</CASE_TITLE><EVENT_DATE_TIME>"
        + (System.currentTimeMillis() - 7200000 + i) + "</EVENT_DATE_TIME></problemReport>").getBytes());
    }
    m_run.start();

    // the remote is down: the synchronous event gets the timeout answer, the others wait queued
    CompletableFuture<String> sync = CompletableFuture.supplyAsync(() ->
    {
      try
      {
        return post("/ms/event", "CASE_TITLE", "Sync event", "SYSTEM_NAME", "localhost", "EVENT_REPORT_GENERATOR", "WBEM");
      }
      catch (Exception e)
      {
        return e.toString();
      }
    });
    // Waiting for "In transit" ensures the sync event is being retried before the queued events
    // are posted.
    notice("Sync event", "In transit");
    for (String title : new String[] {"Queued 1 & co", "Queued 2", "Queued 3"})
    {
      post("/ms/eventAsync", "CASE_TITLE", title, "SYSTEM_NAME", "localhost", "EVENT_REPORT_GENERATOR", "WBEM");
    }
    assertEquals(4, queueFiles(4).length);
    // Message, run as a program on one queue file, prints its destination and form fields, which
    // are then checked in the log.
    Process p = m_run.launch("com.evnolia.ars.crs.Message", "messages/remote/" + queueFiles()[0]);
    assertTrue(p.waitFor(60, TimeUnit.SECONDS));
    assertTrue(m_run.log().contains("Destination URL:\t/ms/event") && m_run.log().contains("CASE_TITLE="));
    String r = sync.get(150, TimeUnit.SECONDS);
    assertTrue(r, r.startsWith("200 *** ") && r.contains("<STATUS>Delivering</STATUS>"));
    long end = System.currentTimeMillis() + 30000;
    // Gives the aging pass up to 30 s more to delete all three old files.
    while (old.stream().anyMatch(File::exists) && System.currentTimeMillis() < end)
    {
      Thread.sleep(200);
    }
    assertTrue(old.stream().noneMatch(File::exists));
    notice("Sync event", null);

    // stop: the message being retried is given up (Stalled), the waiting ones stay on disk
    m_run.get("/user/control?CONTROL_BUTTON=STOP_BUTTON");
    assertEquals(0, m_run.waitFor(60000));
    // Three files remain, so the sync event's file was dropped when it was given up, while the
    // queued ones stay for the next start.
    assertEquals(3, queueFiles().length);

    // the remote answers with a (formatted) status document, or its time-out line for "stall" titles
    m_http = HttpServer.create(new InetSocketAddress("127.0.0.1", remotePort), 0);
    // The handler records each form's CASE_TITLE and answers "*** ". It then sends either the
    // timed-out line or an XML document that marks that MESSAGE_ID Delivered with incident INC7.
    m_http.createContext("/", x ->
    {
      String title = "", id = "";
      for (String f : new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&"))
      {
        // Each field is split at its first '=' and its value is URL-decoded, so "Queued 1 & co"
        // arrives whole even though '&' separates fields.
        String v = URLDecoder.decode(f.substring(f.indexOf('=') + 1), "UTF-8");
        title = f.startsWith("CASE_TITLE=") ? v : title;
        id = f.startsWith("MESSAGE_ID=") ? v : id;
      }
      posts.add(title);
      byte[] reply = ("*** \r\n" + (title.contains("stall") ? "??? - timed out\r\n" : "<?xml version=\"1.0\"?>\r\n<notifications>\r\n <notification>"
        + "\r\n  <MESSAGE_ID>" + id + "</MESSAGE_ID>\r\n  <STATUS>Delivered</STATUS>\r\n  <INCIDENTID>INC7</INCIDENTID>"
        + "\r\n  <INCIDENTIP>127.0.0.1</INCIDENTIP>\r\n </notification>\r\n</notifications>\r\n")).getBytes();
      x.sendResponseHeaders(200, reply.length);
      x.getResponseBody().write(reply);
      x.close();
    });
    m_http.start();

    // start again: the queued messages reload and go out in creation order
    m_run.start();
    end = System.currentTimeMillis() + 30000;
    while (posts.size() < 3 && System.currentTimeMillis() < end)
    {
      Thread.sleep(200);
    }
    // The remote must receive the three titles in the order they were created.
    assertEquals(Arrays.asList("Queued 1 & co", "Queued 2", "Queued 3"), posts);
    // In the XML the title's '&' is stored as &amp;, so the search uses that form.
    String n = notice("Queued 1 &amp; co", "Delivered");
    // The remote's INCIDENTID is stored as INCIDENT_ID, and the reloaded message keeps its
    // EVENT_REPORT_GENERATOR.
    assertEquals("INC7", value(n, "INCIDENT_ID"));
    assertEquals("WBEM", value(n, "EVENT_REPORT_GENERATOR"));
    // Delivered messages leave the queue, so the polling waits for zero files.
    assertEquals(0, queueFiles(0).length);

    // with the remote up, an event's answer is relayed and lands in the notification
    r = post("/ms/event", "CASE_TITLE", "Remote event", "SYSTEM_NAME", "localhost", "EVENT_REPORT_GENERATOR", "WBEM");
    assertTrue(r, r.startsWith("200 *** ") && r.contains("<STATUS>Delivered</STATUS>") && r.contains("<INCIDENTID>INC7</INCIDENTID>"));
    assertEquals("INC7", value(notice("Remote event", "Delivered"), "INCIDENT_ID"));
    // A title containing "stall" makes the remote send its timed-out line. The reply relays it,
    // and the notice ends Stalled.
    r = post("/ms/event", "CASE_TITLE", "Remote stall", "SYSTEM_NAME", "localhost", "EVENT_REPORT_GENERATOR", "WBEM");
    assertTrue(r, r.startsWith("200 ??? - timed out"));
    notice("Remote stall", "Stalled");
  }
}
