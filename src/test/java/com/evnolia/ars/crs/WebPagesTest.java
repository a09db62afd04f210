/*
 * Starts two services through ServiceRun and tests the web pages of one of them over HTTP. The
 * remote one gets a filter map with a higher version. The one under test sends to it over HTTP,
 * and before it starts it is given a managed-system template and a stored notification. Each test
 * sends GETs and form POSTs through the helpers below, then checks the page text, the
 * working.props file read back by props(), or files in the service's root folder. Both processes
 * run for the whole class and every test shares their state.
 */
package com.evnolia.ars.crs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The control, settings, list and edit pages of a started service, aging included. A second service
 * is its remote end (HTTP outbound): it receives the heartbeats and events and offers a newer filter map.
 */
public class WebPagesTest
{
  /**
   * Content type for every POST sent through post(), so bodies must be URL-encoded by the caller.
   */
  private static final String FORM = "application/x-www-form-urlencoded";
  /**
   * Message id of the notification written before start; it is the file name, the MESSAGE_ID
   * element and the report_ checkbox key in the retry test.
   */
  private static final String STORED_ID = "2130706433_1000000000000";
  private static ServiceRun s_remote;
  private static ServiceRun s_run;

  @BeforeClass
  public static void start() throws Exception
  {
    // The remote copy of filtermap.xml is raised from version 1.0 to 1.1, so the remote offers a
    // newer map than the tested service holds; controlPageButtons checks that the tested copy ends
    // at 1.1. replace only matches the exact text, so a shipped map with another version string is
    // left as it is.
    s_remote = new ServiceRun();
    File map = new File(s_remote.m_root, "filtermap.xml");
    String text = new String(Files.readAllBytes(map.toPath()), StandardCharsets.UTF_8);
    Files.write(map.toPath(), text.replace("<version>1.0</version>", "<version>1.1</version>").getBytes(StandardCharsets.UTF_8));
    s_remote.start();
    s_run = new ServiceRun("OUTBOUND_PROTOCOL=HTTP", "OUTBOUND_NAME=127.0.0.1", "OUTBOUND_PORT=" + s_remote.m_port,
        "AUTO_UPDATE=Manual", "HEARTBEAT_FREQUENCY=60", "LOCAL_SMTP=127.0.0.1", "LOCAL_PORT=" + ServiceRun.freePort(),
        "LOCAL_ALERT=ops@example.invalid");
    // ServiceRun.copy skips ms and Notifications, so both folders are made here. Each template
    // line is name=TYPE:number:serial with an optional product. The # line and the blank line sit
    // between the entries, and managedSystemsCreateEditFilterDelete expects gamma7 and delta8 to
    // be imported.
    File ms = new File(s_run.m_root, "ms");
    ms.mkdirs();
    Files.write(new File(ms, "marconi_template.txt").toPath(),
        "# template\nGamma7=SAID:1:SNG7:PG-7\n\ndelta8=WARRANTY:2:SND8\n".getBytes(StandardCharsets.ISO_8859_1));
    File notifications = new File(s_run.m_root, "Notifications");
    notifications.mkdirs();
    // Status Configuration marks this report as waiting; notificationsListDetailAndActions expects
    // that status to be gone after a retry.
    Files.write(new File(notifications, STORED_ID + ".xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
        + "<problemReport>\n\t<MESSAGE_ID>" + STORED_ID + "</MESSAGE_ID>\n\t<STATUS>Configuration</STATUS>\n"
        + "\t<CASE_TITLE>Stored trap</CASE_TITLE>\n\t<SYSTEM_NAME>stored1</SYSTEM_NAME>\n\t<SYSTEM_IP>127.0.0.9</SYSTEM_IP>\n"
        + "\t<PROBLEM_SEVERITY>2</PROBLEM_SEVERITY>\n\t<PRODUCT_SUPPORTING_DATA>stored data</PRODUCT_SUPPORTING_DATA>\n"
        + "</problemReport>\n").getBytes(StandardCharsets.UTF_8));
    // start() returns only once "/" answers, so all files must be in place before this call.
    s_run.start();
  }

  @AfterClass
  public static void stop()
  {
    // kill ignores a process that has already ended.
    s_run.kill();
    s_remote.kill();
  }

  private static String post(String path, String body) throws IOException
  {
    // Replies start with the status code and a space (see ServiceRun.request); CRLF is folded to
    // LF so patterns such as "\n30\n" match.
    return s_run.post(path, FORM, body).replace("\r\n", "\n");
  }

  private static String get(ServiceRun run, String path) throws IOException
  {
    return run.get(path).replace("\r\n", "\n");
  }

  private static String get(String path) throws IOException
  {
    return get(s_run, path);
  }

  private static Properties props() throws IOException
  {
    // Read anew on every call, so values show what the service wrote after the latest post.
    Properties p = new Properties();
    try (FileInputStream in = new FileInputStream(new File(s_run.m_root, "working.props")))
    {
      p.load(in);
    }
    return p;
  }

  /** The text of the control page cell after the label. */
  private static String indicator(String label) throws IOException
  {
    // The label goes into the regex unescaped. DOTALL and the lazy group with \s* trim line
    // breaks, so "XE state</td><td>\n no XE on system\n</td>" yields "no XE on system".
    Matcher m = Pattern.compile(label + "</td><td>\\s*(.*?)\\s*</td>", Pattern.DOTALL).matcher(get("/user/control"));
    assertTrue(label, m.find());
    return m.group(1);
  }

  /** Link texts of a list page, in page order. */
  private static List<String> links(String page, String pattern) throws IOException
  {
    List<String> rval = new ArrayList<String>();
    Matcher m = Pattern.compile(pattern).matcher(get(page));
    while (m.find())
    {
      rval.add(m.group(1));
    }
    return rval;
  }

  private static List<String> systems(String query) throws IOException
  {
    // For a link such as managedSystem?UID=x">alpha1</a> this collects alpha1.
    return links("/user/managedSystems?" + query, "managedSystem\\?UID=[^\"]*\">([^<]*)</a>");
  }

  private static String uid(String name) throws IOException
  {
    // Takes the first match on the unfiltered list; name is also used unescaped.
    Matcher m = Pattern.compile("UID=([^\"]*)\">" + name + "<").matcher(get("/user/managedSystems"));
    assertTrue(name, m.find());
    return m.group(1);
  }

  /** Waits up to 20 s until the page of run holds text (or, with want false, no longer holds it). */
  private static boolean waitFor(ServiceRun run, String path, String text, boolean want) throws Exception
  {
    // 100 tries with 200 ms sleeps give about 20 s, plus the request time.
    for (int i = 0; i < 100; i++)
    {
      if (get(run, path).contains(text) == want)
      {
        return true;
      }
      Thread.sleep(200);
    }
    return false;
  }

  private static void event(String title, String name, String ip) throws IOException
  {
    // Title and name go into the body unencoded, so callers write + for a space ("Disk+1" is
    // listed as "Disk 1"). "placed on queue" only confirms acceptance; processing is asynchronous,
    // so tests poll.
    assertTrue(post("/ms/eventLocal", "CASE_TITLE=" + title + "&PROBLEM_SEVERITY=2&SYSTEM_NAME=" + name + "&SYSTEM_IP=" + ip
        + "&EVENT_REPORT_GENERATOR=test&PRODUCT_SUPPORTING_DATA=see+http://example.invalid/" + name).contains("placed on queue"));
  }

  @Test
  public void controlPageButtons() throws Exception
  {
    assertEquals("no XE on system", indicator("XE state"));
    // The button flips SENDING_ENABLED. If it was on, a second press turns it back on, so
    // reporting is enabled either way, as checked below.
    boolean on = "1".equals(props().getProperty("SENDING_ENABLED"));
    assertTrue(get("/user/control?CONTROL_BUTTON=REPORTING_BUTTON").contains("url=/user/control"));
    assertEquals(on ? "0" : "1", props().getProperty("SENDING_ENABLED"));
    if (on)
    {
      get("/user/control?CONTROL_BUTTON=REPORTING_BUTTON");
    }
    assertEquals("Reporting enabled", indicator("Reporting"));
    // the forced heartbeat reaches the remote end, whose reply offers the newer filter map
    assertTrue(waitFor(s_remote, "/user/health", "<td>Normal</td>", true));
    // "\ntrue" after the cell only matches once CRLF has been folded by get().
    assertTrue(waitFor(s_run, "/user/control", "New files</td><td>\ntrue", true));
    get("/user/control?CONTROL_BUTTON=USE_FILES_BUTTON");
    assertEquals("false", props().getProperty("NEW_FILES"));
    assertTrue(new String(Files.readAllBytes(new File(s_run.m_root, "filtermap.xml").toPath()), StandardCharsets.UTF_8)
        .contains("<version>1.1</version>"));
    // an event the remote end leaves stalled raises local alerts
    event("Alert+test", "alerted", "127.0.0.8");
    // Waits until the Alerts sent cell no longer reads 0; CLEAR_BUTTON then sets it back to 0.
    assertTrue(waitFor(s_run, "/user/control", "Alerts sent</td><td>\n0\n", false));
    get("/user/control?CONTROL_BUTTON=CLEAR_BUTTON");
    assertEquals("0", indicator("Alerts sent"));
    assertTrue(get("/user/control?CONTROL_BUTTON=INIT_XE_BUTTON").contains("url=/user/control"));
  }

  @Test
  public void settingsPagesStoreAndRestore() throws Exception
  {
    // Each pair is a page and a body whose first key is that page's submit signal. SMSPI_PORT is
    // posted twice, 8950 then 8951, and the later value is the one checked.
    String[][] pages = {{"settings", "MAX_ALERTS=7"}, {"settingsLocal", "LOCAL_SMTP=127.0.0.1&EMAIL_LOCAL=a@example.invalid"},
        {"settingsAdvanced", "INBOUND_PORT=" + s_run.m_port + "&NOTIFICATIONS_AGE_HOURS=48"}, {"companyInfo", "CUSTOMER_NAME=Acme"},
        {"settingsRemote", "OUTBOUND_PORT=" + s_remote.m_port + "&HEARTBEAT_FREQUENCY=20"}, {"settingsRemoteSmtp", "REMOTE_SMTP_PORT=2525&REMOTE_SMTP_SERVER=smtp1.example.com"},
        {"settingsCLI", "COMMAND=echo+%7B0%7D&CLI_FORMAT=plain+text"}, {"settingsISEE", "WCCP_PORT=7921"},
        {"settingsSmspi", "SMSPI_PORT=8950"}, {"settingsISEESmspi", "SMSPI_PORT=8951&ISEE_ENTERPRISE_OIDS=11,232"}};
    for (String[] page : pages)
    {
      // The signal is the key before the first '=', e.g. "INBOUND_PORT" from
      // "INBOUND_PORT=...&NOTIFICATIONS_AGE_HOURS=48".
      String signal = page[1].substring(0, page[1].indexOf('='));
      assertTrue(page[0], get("/user/" + page[0]).contains("document.settings." + signal + "."));
      post("/user/" + page[0], page[1]);
    }
    Properties p = props();
    assertEquals("7", p.getProperty("MAX_ALERTS"));
    assertEquals("a@example.invalid", p.getProperty("EMAIL_LOCAL"));
    assertEquals("48", p.getProperty("NOTIFICATIONS_AGE_HOURS"));
    assertEquals("Acme", p.getProperty("CUSTOMER_NAME"));
    assertEquals("20", p.getProperty("HEARTBEAT_FREQUENCY"));
    assertEquals("2525", p.getProperty("REMOTE_SMTP_PORT"));
    // No sender was posted, yet REMOTE_SENDER takes the domain of the server smtp1.example.com.
    assertTrue(p.getProperty("REMOTE_SENDER").endsWith("@example.com"));
    // a sender typed in the same post as a new server is kept
    post("/user/settingsRemoteSmtp", "REMOTE_SMTP_PORT=2525&REMOTE_SMTP_SERVER=smtp2.example.com&REMOTE_SENDER=ops@custom.test");
    assertEquals("ops@custom.test", props().getProperty("REMOTE_SENDER"));
    // a change of letter case alone is stored
    post("/user/companyInfo", "CUSTOMER_NAME=ACME");
    assertEquals("ACME", props().getProperty("CUSTOMER_NAME"));
    // p is still the snapshot read before the two later posts; %7B0%7D has been decoded to {0}.
    assertEquals("echo {0}", p.getProperty("COMMAND"));
    assertEquals("plain text", p.getProperty("CLI_FORMAT"));
    assertEquals("7921", p.getProperty("WCCP_PORT"));
    assertEquals("8951", p.getProperty("SMSPI_PORT"));
    assertEquals("11,232", p.getProperty("ISEE_ENTERPRISE_OIDS"));
    assertEquals("true", p.getProperty("RESTART_REQUIRED"));
    String page = get("/user/settingsCLI");
    assertTrue(page.contains("document.settings.COMMAND.value = \"echo {0}\";"));
    assertTrue(page.contains("CLI_FORMAT.options[0] = new Option(\"plain text\", \"plain text\",true,true);"));
    // Each page script holds a case per field that restores its coded default: empty for COMMAND,
    // 10 for MAX_ALERTS.
    assertTrue(page.contains("case \"COMMAND\" : document.settings.COMMAND.value = \"\";"));
    assertTrue(get("/user/settings").contains("case \"MAX_ALERTS\" : document.settings.MAX_ALERTS.value = \"10\";"));
    // without the page's submit signal nothing is stored; restoring posts the coded defaults
    post("/user/settings", "RETRIES=9");
    post("/user/settings", "MAX_ALERTS=10");
    post("/user/settingsCLI", "COMMAND=&CLI_FORMAT=XML");
    // The bogus format is rejected with a message, and the XML posted just before stays stored.
    assertTrue(post("/user/settingsCLI", "COMMAND=&CLI_FORMAT=bogus").contains("Invalid setting value bogus"));
    p = props();
    assertFalse("9".equals(p.getProperty("RETRIES")));
    assertEquals("10", p.getProperty("MAX_ALERTS"));
    assertEquals("", p.getProperty("COMMAND"));
    assertEquals("XML", p.getProperty("CLI_FORMAT"));
  }

  @Test
  public void wizardAndInfoPages() throws Exception
  {
    // Info and wizard pages are checked only for values set up in this class or shown by the
    // service.
    assertTrue(get("/logo").contains("\n8.3.7\n"));
    assertTrue(get("/mode").contains("\nCustomer Service Gateway\n"));
    assertTrue(get("/commands").contains("OUTBOUND_PROTOCOL</td><td>\nHTTP\n"));
    assertTrue(get("/user/config_mode").contains("\nCustomer Service Gateway\n"));
    assertTrue(get("/user/config_done").startsWith("200 "));
    String register = get("/user/register");
    assertTrue(register.contains("\nregisterWW.asp\n") && !register.contains("EXCEPTION"));
    assertTrue(get("/user/config_ms").contains("\n127.0.0.1\n"));
    // The reply shows the new frequency, but MAX_ALERTS=3 is not stored (see below).
    assertTrue(post("/user/config_qsap", "HEARTBEAT_FREQUENCY=30&MAX_ALERTS=3").contains("\n30\n"));
    assertTrue(post("/user/config", "EMAIL_LOCAL=b@example.invalid").contains("\nb@example.invalid\n"));
    Properties p = props();
    assertEquals("30", p.getProperty("HEARTBEAT_FREQUENCY"));
    assertEquals("b@example.invalid", p.getProperty("EMAIL_LOCAL"));
    assertFalse("3".equals(p.getProperty("MAX_ALERTS")));
  }

  @Test
  public void authorizedSystemsEditHostsFile() throws Exception
  {
    String hosts = "/user/authorizedSystems";
    String link = "authorizedSystem\\?HOST=[^\"]*\">([^<]*)</a>";
    // hosts.txt keeps entries sorted ascending with CRLF ends; a mask is stored as host/mask and
    // listed as "host / mask", and "[bad" is refused.
    assertTrue(post("/user/authorizedSystem", "HOST=localhost&UPDATE=Save").contains("Authorized system saved"));
    post("/user/authorizedSystem", "HOST=127.0.0.1&UPDATE=Save");
    post("/user/authorizedSystem", "HOST=127.0.0.0&MASK=255.255.255.0&UPDATE=Save");
    assertTrue(post("/user/authorizedSystem", "HOST=[bad&UPDATE=Save").contains("not saved"));
    File file = new File(s_run.m_root, "hosts.txt");
    assertEquals("127.0.0.0/255.255.255.0\r\n127.0.0.1\r\nlocalhost\r\n", new String(Files.readAllBytes(file.toPath())));
    assertEquals(List.of("127.0.0.0 / 255.255.255.0", "127.0.0.1", "localhost"), links(hosts, link));
    // sortdirection=down reverses the default ascending order.
    assertEquals(List.of("localhost", "127.0.0.1", "127.0.0.0 / 255.255.255.0"), links(hosts + "?sortdirection=down", link));
    assertTrue(get("/user/authorizedSystem?HOST=127.0.0.0/255.255.255.0").contains("document.authorizedSystem.MASK.value = \"255.255.255.0\";"));
    // A checked report_<host> box plus .deleteChecked removes that row only.
    post(hosts, "report_localhost=on&.deleteChecked=Delete");
    assertEquals(List.of("127.0.0.0 / 255.255.255.0", "127.0.0.1"), links(hosts, link));
    // clearall leaves hosts.txt empty but still present (length 0).
    assertTrue(post(hosts, "clearall=Clear").contains("url=/user/authorizedSystems"));
    assertEquals(0, file.length());
    assertTrue(links(hosts, link).isEmpty());
  }

  @Test
  public void communitiesListSortPage() throws Exception
  {
    String list = "/user/communities";
    // Captures the text of right-aligned cells, linked or not, so each row yields its host and
    // then its value.
    String cell = "<td align = \"right\">(?:<A [^>]*>)?([^<]*)<";
    assertTrue(post("/user/community", "HOST=localhost&VALUE=zeta&UPDATE=Save").contains("Community saved"));
    post("/user/community", "HOST=127.0.0.0/255.255.255.0&VALUE=alpha&UPDATE=Save");
    assertTrue(post("/user/community", "HOST=[bad&VALUE=x&UPDATE=Save").contains("Community not saved"));
    // Saving an existing host replaces its value: the file holds one line per host, sorted by
    // host.
    post("/user/community", "HOST=localhost&VALUE=omega&UPDATE=Save");
    assertEquals("127.0.0.0/255.255.255.0,alpha\r\nlocalhost,omega\r\n",
        new String(Files.readAllBytes(new File(s_run.m_root, "communities.txt").toPath())));
    assertTrue(get("/user/community?HOST=localhost").contains("document.community.VALUE.value = \"omega\";"));
    assertEquals(List.of("localhost", "omega", "127.0.0.0 / 255.255.255.0", "alpha"), links(list + "?sortcolumn=value&sortdirection=down", cell));
    // Two rows plus 21 new ones make 23. The assertions expect page=1 to hold 3 rows (6 cells) and
    // the list to show 2 pages.
    for (int i = 1; i <= 21; i++)
    {
      post("/user/community", "HOST=127.0.1." + i + "&VALUE=c" + i + "&UPDATE=Save");
    }
    assertEquals(6, links(list + "?page=1", cell).size());
    assertTrue(get(list).contains("of\n2\n"));
    // Deleting localhost removes its value omega with it.
    post(list, "report_localhost=on&.deleteChecked=Delete");
    assertFalse(get(list + "?page=1").contains("omega"));
    post(list, "clearall=Clear");
    assertEquals(0, new File(s_run.m_root, "communities.txt").length());
  }

  @Test
  public void managedSystemsCreateEditFilterDelete() throws Exception
  {
    // the template lines were imported at start, each with its own serial and product
    assertEquals(List.of("gamma7"), systems("nameFilter=gamma7"));
    String delta = get("/user/managedSystem?UID=" + uid("delta8"));
    assertTrue(delta.contains("ENTERED_SERIAL.value = \"SND8\";"));
    // Each template line keeps its own product, so delta8 does not show gamma7's PG-7.
    assertFalse(delta.contains("PG-7"));
    assertTrue(post("/user/managedSystem", "SYSTEM_NAME=alpha1&SYSTEM_IP=127.0.0.11&ENTERED_SERIAL=XS111&TYPE=1&UPDATE=Save")
        .contains("Managed system saved"));
    post("/user/managedSystem", "SYSTEM_NAME=beta2&SYSTEM_IP=127.0.0.12&ENTERED_SERIAL=XS222&TYPE=5&UPDATE=Save");
    // An empty name and IP are refused and the reply shows UnknownHostException.
    assertTrue(post("/user/managedSystem", "SYSTEM_NAME=&SYSTEM_IP=&ENTERED_SERIAL=&UPDATE=Save").contains("UnknownHostException"));
    String alpha = uid("alpha1");
    // Posting with the UID updates the existing system instead of adding one.
    assertTrue(post("/user/managedSystem", "UID=" + alpha + "&SYSTEM_NAME=alpha1&SYSTEM_IP=127.0.0.21&ENTERED_SERIAL=XS999&TYPE=3&UPDATE=Save")
        .contains("Managed system saved"));
    String page = get("/user/managedSystem?UID=" + alpha);
    assertTrue(page.contains("SYSTEM_IP.value = \"127.0.0.21\";"));
    assertTrue(page.contains("ENTERED_SERIAL.value = \"XS999\";"));
    assertTrue(page.contains("TYPE.value = \"3\";"));
    assertEquals(List.of("alpha1", "beta2"), systems("snFilter=XS"));
    // typeFilter=EVA lists only beta2, saved with TYPE=5, and not alpha1, now TYPE=3.
    assertEquals(List.of("beta2"), systems("typeFilter=EVA"));
    assertEquals(List.of("beta2", "alpha1"), systems("snFilter=XS&sortcolumn=serial&sortdirection=up"));
    assertEquals(List.of("alpha1", "beta2"), systems("snFilter=XS&sortcolumn=ip&sortdirection=down"));
    post("/user/managedSystems", "report_" + uid("beta2") + "=on&.deleteChecked=Delete");
    assertFalse(systems("").contains("beta2"));
    // The reply names alpha1, and the list below still holds it.
    assertTrue(post("/user/managedSystems", "report_" + alpha + "=on&.deleteAcquired=Delete").contains("alpha1"));
    // clearall with nameFilter clears only matching systems. delta8 (SND8) would match
    // nameFilter=a&snFilter=S below, so only alpha1 (XS999) and gamma7 (SNG7) remain.
    post("/user/managedSystems", "nameFilter=delta&clearall=Clear");
    assertEquals(List.of("alpha1", "gamma7"), systems("nameFilter=a&snFilter=S"));
    post("/user/managedSystems", "clearall=Clear");
    assertTrue(systems("").isEmpty());
  }

  @Test
  public void notificationsListDetailAndActions() throws Exception
  {
    String titles = "id=[0-9_]*\">([^<]*)</a>";
    event("Disk+1", "host1", "127.0.0.2");
    event("Fan+2", "host2", "127.0.0.3");
    event("Disk+3", "host3", "127.0.0.4");
    List<String> disks = null;
    // Polls every 200 ms, up to 100 times, until both Disk events appear, since events are
    // processed asynchronously.
    for (int i = 0; i < 100 && !List.of("Disk 1", "Disk 3").equals(disks); i++)
    {
      Thread.sleep(200);
      disks = links("/user/notifications?titleFilter=Disk&sortcolumn=title&sortdirection=up", titles);
    }
    assertEquals(List.of("Disk 1", "Disk 3"), disks);
    // Sorting by system name down gives host3, host2, host1; subList drops the first row.
    assertEquals(List.of("Fan 2", "Disk 1"), links("/user/notifications?systemNameFilter=host&sortcolumn=systemname&sortdirection=down", titles).subList(1, 3));
    // The two Disk events fit on the first page, so page=1 is empty.
    assertTrue(links("/user/notifications?titleFilter=Disk&page=1", titles).isEmpty());
    Matcher m = Pattern.compile("notification\\?id=([0-9_]*)\">Fan 2").matcher(get("/user/notifications"));
    assertTrue(m.find());
    String id = m.group(1);
    String detail = get("/user/notification?id=" + id);
    assertTrue(detail.contains("<h2>Fan 2</h2>"));
    assertTrue(detail.contains("<td>SYSTEM_NAME</td><td>host2</td>"));
    // The URL in PRODUCT_SUPPORTING_DATA is rendered as a link that opens in a new window.
    assertTrue(get("/supportingData?id=" + id).contains("<a target=\"_blank\" href=\"http://example.invalid/host2\">"));
    // a stored notification waiting for configuration is resent when retried
    post("/user/notifications", "report_" + STORED_ID + "=on&.retryChecked=Retry");
    // The retry is first seen in the log, then the row loses its Configuration status.
    assertTrue(s_run.waitForLog("Retrying " + STORED_ID, 10000));
    assertTrue(waitFor(s_run, "/user/notifications?titleFilter=Stored", "<td>Configuration</td>", false));
    assertTrue(post("/user/updateStatus", "MESSAGE_ID=" + id + "&NEW_STATUS=Authorizing").contains("updated successfully"));
    post("/user/notifications", "report_" + id + "=on&.authChecked=Authorize");
    // After authorizing, the Fan row no longer shows the Authorizing status set just before.
    assertFalse(get("/user/notifications?titleFilter=Fan").contains("<td>Authorizing</td>"));
    assertTrue(post("/user/notifications", "retryStalled=Retry").contains("url=/user/notifications"));
    post("/user/notifications", "report_" + id + "=on&.deleteChecked=Delete");
    assertTrue(links("/user/notifications?titleFilter=Fan", titles).isEmpty());
    // Deleting also removes the report's file from the Notifications folder.
    assertFalse(new File(s_run.m_root, "Notifications/" + id + ".xml").exists());
    post("/user/notifications", "clearall=Clear");
    assertTrue(links("/user/notifications", titles).isEmpty());
  }
}
