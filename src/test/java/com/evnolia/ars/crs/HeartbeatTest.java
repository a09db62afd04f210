/*
 * Runs one gateway service for the whole class and drives it with heartbeat form posts, plus one
 * managed-system service pointed at it. The test then checks replies, the health page,
 * notification files and what lands on disk. startGateway edits the gateway's root before starting
 * it: the cpq map is raised to 9.9, and it adds a test vendor map, a rev folder at version 5 and a
 * health.dat holding one node that is already late. All tests share that gateway and its node
 * table, so each test uses its own node names. stop kills both processes at the end.
 */
package com.evnolia.ars.crs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.objectspace.jgl.OrderedMap;
import com.objectspace.jgl.predicates.LessString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Heartbeats and USE_FILES_BUTTON: heartbeats from a managed system to a gateway, both started
 * services; then the receiver's version compare, the Health overdue rule and the reply hand-back.
 */
public class HeartbeatTest
{
  private static ServiceRun s_gateway;
  private static ServiceRun s_ms;

  /** A gateway with a newer cpq map, a second vendor, rev files and a node that is already late. */
  @BeforeClass
  public static void startGateway() throws Exception
  {
    s_gateway = new ServiceRun("OPERATIONAL_MODE=Customer Service Gateway", "HEARTBEAT_FREQUENCY=0");
    File root = s_gateway.m_root;
    File map = new File(root, "filtermap.xml");
    // Only the first version element is replaced, so the gateway's cpq map becomes newer than a
    // client's 1.0.
    write(map, read(map).replaceFirst("<version>[^<]*</version>", "<version>9.9</version>"));
    write(new File(root, "filtermap.test.xml"), "<?xml version=\"1.0\"?>\n<filtermap><version>1.0</version></filtermap>\n");
    new File(root, "cimXE").mkdir();
    // The rev folder's version is 5; a client reporting REV_FOLDER_VERSION below it (-1 in the
    // filter-map test) gets t.rev named in the reply.
    write(new File(root, "cimXE/version.txt"), "5\n");
    write(new File(root, "cimXE/t.rev"), "rev\n");
    // a node registered earlier with a 1 ms frequency; the Health cron looks every 500 ms
    Hashtable<String, CRSMNode> nodes = new Hashtable<String, CRSMNode>();
    // Because its frequency is 1 ms and its times are set at build time, the node is overdue when
    // the Health cron first looks, which the overdue test waits for.
    nodes.put("stale.node", new CRSMNode("stale.node", "127.0.0.1", new Date(), new Date(), 1, true));
    // A serialized stream reads back in written order, so the 500 ms period, the node table and
    // the four empty maps must stay in this sequence.
    try (ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(new File(root, "health.dat"))))
    {
      o.writeLong(500);
      o.writeObject(nodes);
      for (int i = 0; i < 4; i++)
      {
        o.writeObject(new OrderedMap(new LessString(), true));
      }
    }
    s_gateway.start();
  }

  @AfterClass
  public static void stop()
  {
    s_gateway.kill();
    if (s_ms != null)
    {
      s_ms.kill();
    }
  }

  @Test
  public void managedSystemHeartbeatRegistersAndFilesAreInstalledByUseFiles() throws Exception
  {
    // The outbound target is the gateway's own HTTP port, so each heartbeat is a real post to
    // /ms/heartbeat; with AUTO_UPDATE=Manual the received files stay in download/ until
    // USE_FILES_BUTTON.
    s_ms = new ServiceRun("OPERATIONAL_MODE=Managed System", "OUTBOUND_PROTOCOL=HTTP", "OUTBOUND_NAME=127.0.0.1",
        "OUTBOUND_PORT=" + s_gateway.m_port, "HEARTBEAT_FREQUENCY=3", "HEARTBEAT_UNITS=Minutes", "AUTO_UPDATE=Manual")
        .start();
    File root = s_ms.m_root;
    // t.rev exists only once the first heartbeat's reply has been handled, so it is the wait point
    // (up to 20 s).
    assertTrue(waitFor(new File(root, "download/t.rev")));
    assertTrue(new File(root, "download/filtermap.test.xml").exists());
    // (?s) lets .* run across the page's line breaks.
    assertTrue(s_ms.get("/user/control").matches("(?s).*New files</td><td>\\s*true.*"));
    assertTrue(read(new File(root, "working.props")).matches("(?s).*LAST_HEARTBEAT_TIME=\\d+.*"));

    // The button moves the downloaded files into place: t.rev into cimXE and both maps into the
    // root, leaving download/ without t.rev.
    s_ms.get("/user/control?CONTROL_BUTTON=USE_FILES_BUTTON");
    assertTrue(new File(root, "cimXE/t.rev").exists());
    assertTrue(new File(root, "filtermap.test.xml").exists());
    assertTrue(read(new File(root, "filtermap.xml")).contains("<version>9.9</version>"));
    assertFalse(new File(root, "download/t.rev").exists());

    // the forced heartbeat of REPORTING_BUTTON is sent (the first one's flag was cleared)
    s_ms.get("/user/control?CONTROL_BUTTON=REPORTING_BUTTON");
    // Counts in the managed system's own log, so 2 means the startup heartbeat and the forced one
    // were both registered.
    assertTrue(waitForCount(s_ms, "Heartbeat registered", 2));
  }

  @Test
  public void receiverRegistersNodesAndHealthPageListsSortsAndEdits() throws Exception
  {
    // 30 days in ms is past the int range
    assertTrue(heartbeat("long.node", "2592000000", "&FILTERMAP_VERSION=").contains("*** <b>Heartbeat registered."));
    // post puts the HTTP status code in front of the body, hence the "200 *** " prefix.
    assertTrue(heartbeat("a.node", "900000", "&FILTERMAP_VERSION=").startsWith("200 *** "));
    String page = s_gateway.get("/user/health?sort=expected");
    // Sorted by expected next heartbeat, the 15-minute node comes before the 30-day one.
    assertTrue(page.indexOf("node_a.node") < page.indexOf("node_long.node"));
    // The first ten characters of Date.toString give weekday, month and day 30 days ahead; a
    // frequency cut to an int would go negative and show another day.
    assertTrue(page.contains(new Date(System.currentTimeMillis() + 2592000000L).toString().substring(0, 10)));
    // Each form ticks the node's checkbox, node_<name>, and names one action key (.disable,
    // .enable, .delete); the page returned shows the new state.
    assertTrue(s_gateway.post("/user/health", "application/x-www-form-urlencoded", "node_long.node=on&.disable=x")
        .matches("(?s).*long</td><td>Offline.*"));
    assertTrue(s_gateway.post("/user/health", "application/x-www-form-urlencoded", "node_long.node=on&.enable=x")
        .matches("(?s).*long</td><td>Normal.*"));
    assertFalse(s_gateway.post("/user/health", "application/x-www-form-urlencoded", "node_a.node=on&.delete=x")
        .contains("node_a.node"));
    assertTrue(s_gateway.get("/user/health?sort=server").indexOf("node_long.node") > 0);
  }

  @Test
  public void gatewaySendsFilterMapsOnlyToOlderOrMissingVersions() throws Exception
  {
    String v51 = "&HEARTBEAT_VERSION=V5.1&REV_FOLDER_VERSION=5&FILTERMAP_VENDOR=cpq;test&FILTERMAP_VERSION=";
    // FILTERMAP_VERSION lists one version per vendor named in FILTERMAP_VENDOR, split by
    // semicolons; 9.9;1.0 matches both gateway maps, so no crs:file element comes back.
    assertFalse(heartbeat("c.node", "900000", v51 + "9.9;1.0").contains("<crs:file"));
    assertTrue(heartbeat("c.node", "900000", v51 + "1.0;1.0").contains("<crs:file name=filtermap.test.xml foldername=.>"));
    assertTrue(heartbeat("c.node", "900000", v51 + "9.9").contains("<crs:file name=filtermap.xml foldername=.>"));
    assertTrue(heartbeat("c.node", "900000", "&HEARTBEAT_VERSION=V5.1&REV_FOLDER_VERSION=-1&FILTERMAP_VERSION=9.9")
        .contains("<crs:file name=t.rev foldername=cimXE>"));
    // a 4.0 client gets the raw cpq map, and nothing when current
    assertTrue(heartbeat("c.node", "900000", "&FILTERMAP_VERSION=1.0").contains("<version>9.9</version>"));
    // An up-to-date client without HEARTBEAT_VERSION gets no XML at all.
    assertFalse(heartbeat("c.node", "900000", "&FILTERMAP_VERSION=9.9").contains("<?xml"));
  }

  @Test
  public void overdueNodeRaisesOneProblemUntilItRecovers() throws Exception
  {
    File dir = new File(s_gateway.m_root, "Notifications");
    // Waits up to 20 s for the first overdue notification, then 1.5 s more (three 500 ms cron
    // periods) so a second one would have had time to appear.
    long end = System.currentTimeMillis() + 20000;
    while (overdueCount(dir) == 0 && System.currentTimeMillis() < end)
    {
      Thread.sleep(200);
    }
    Thread.sleep(1500);
    assertEquals(1, overdueCount(dir));
    assertTrue(s_gateway.get("/user/health").matches("(?s).*stale</td><td>Overdue.*"));
    // A fresh heartbeat from the stale node brings it back to Normal without writing another
    // notification.
    heartbeat("stale.node", "900000", "&FILTERMAP_VERSION=");
    Thread.sleep(1500);
    assertTrue(s_gateway.get("/user/health").matches("(?s).*stale</td><td>Normal.*"));
    assertEquals(1, overdueCount(dir));
  }

  /** ISEE and SMSPI give no reply to a heartbeat: it is handed back so the next one is not skipped. */
  private static String heartbeat(String name, String frequency, String more) throws Exception
  {
    // more is appended as it stands, so it must start with '&'; frequency is sent in milliseconds
    // as text.
    return s_gateway.post("/ms/heartbeat", "application/x-www-form-urlencoded",
        "SYSTEM_NAME=" + name + "&REPORTING_STATE=ON&HEARTBEAT_FREQUENCY=" + frequency + more);
  }

  private static int overdueCount(File dir) throws Exception
  {
    int n = 0;
    // A missing Notifications folder counts as zero, and each file counts once however often it
    // holds the text.
    for (File f : dir.exists() ? dir.listFiles() : new File[0])
    {
      n += read(f).contains("Heartbeat Message Overdue") ? 1 : 0;
    }
    return n;
  }

  private static boolean waitForCount(ServiceRun run, String text, int count) throws Exception
  {
    long end = System.currentTimeMillis() + 20000;
    // Limit -1 keeps trailing empty parts, so a hit at the very end counts: "x A y A" split on "A"
    // gives three parts, two hits. text is taken as a regex.
    while (run.log().split(text, -1).length - 1 < count)
    {
      if (System.currentTimeMillis() > end)
      {
        return false;
      }
      Thread.sleep(200);
    }
    return true;
  }

  private static boolean waitFor(File f) throws Exception
  {
    long end = System.currentTimeMillis() + 20000;
    while (!f.exists() && System.currentTimeMillis() < end)
    {
      Thread.sleep(200);
    }
    return f.exists();
  }

  private static String read(File f) throws Exception
  {
    // ISO-8859-1 maps each byte to one char and back, so write(read(f)) keeps every byte outside
    // the edited text.
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
  }

  private static void write(File f, String text) throws Exception
  {
    Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
  }
}
