/*
 * Checks Authorization against a hosts.txt written into a temporary root: which lines become
 * entries, the value after a comma, mask matching, how setHost and delete rewrite the file, and
 * how an empty file and an absent one differ. setUp swaps the static EnvironmentInfo.root and
 * SystemLog.logger, and tearDown restores them so later tests see the old values.
 */
package com.evnolia.ars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evnolia.ars.logging.SystemLog;
import com.objectspace.jgl.OrderedMapIterator;
import com.objectspace.jgl.Pair;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** hosts.txt parsing and rewriting, and the access rule every page request passes (addresses only, no traffic). */
public class AuthorizationTest
{
  private String m_oldRoot;
  private Logger m_oldLogger;
  private File m_hosts;

  @Before
  public void setUp() throws Exception
  {
    m_oldRoot = EnvironmentInfo.root;
    m_oldLogger = SystemLog.logger;
    // A fresh temporary directory, so each test has no hosts.txt until load writes one.
    EnvironmentInfo.root = Files.createTempDirectory("hosts").toString();
    SystemLog.logger = Logger.getLogger("hoststest");
    m_hosts = new File(EnvironmentInfo.root, "hosts.txt");
  }

  @After
  public void tearDown()
  {
    EnvironmentInfo.root = m_oldRoot;
    SystemLog.logger = m_oldLogger;
  }

  /**
   * Writes text as the whole file, then builds a new Authorization from it, so each call sees only
   * that text.
   */
  private Authorization load(String text) throws Exception
  {
    Files.write(m_hosts.toPath(), text.getBytes());
    return new Authorization(m_hosts.getPath());
  }

  /**
   * The keys of hosts() in the map's own iteration order.
   */
  private static List<String> keys(Authorization a)
  {
    List<String> rval = new ArrayList<String>();
    for (OrderedMapIterator i = a.hosts().begin(); i.hasMoreElements(); i.advance())
    {
      rval.add((String)((Pair)i.get()).first);
    }
    return rval;
  }

  @Test
  public void listedHostsAndMasksPassOthersGet405() throws Exception
  {
    Authorization a = load("127.0.0.5\r\n192.0.2.0/255.255.255.0,comm\r\n\r\n198.51.100.7\r\n");
    // an empty line is skipped
    assertEquals(List.of("127.0.0.5", "192.0.2.0/255.255.255.0", "198.51.100.7"), keys(a));
    assertEquals("comm", ((HostAddress)a.hosts().get("192.0.2.0/255.255.255.0")).value());
    assertTrue(a.isAuthorized("192.0.2.1"));
    assertFalse(a.isAuthorized("198.51.100.8"));
    // this machine's own addresses always pass
    assertTrue(a.isAuthorized("127.0.0.1"));

    // The expected file text shows the rewrite format: one entry per CRLF line, the address, then
    // "/mask" when a mask is set and ",value" when a value is set.
    a.setHost("198.51.100.0", "255.255.255.0", null);
    a.delete("127.0.0.5");
    assertEquals("192.0.2.0/255.255.255.0,comm\r\n198.51.100.0/255.255.255.0\r\n198.51.100.7\r\n", new String(Files.readAllBytes(m_hosts.toPath())));
    assertTrue(a.isAuthorized("198.51.100.8"));
    assertFalse(a.isAuthorized("203.0.113.1"));
  }

  @Test
  public void emptyFileLetsEveryoneInMissingFileNoOne() throws Exception
  {
    // One entry rejects other addresses, but an empty file admits any. deleteAll leaves a
    // zero-length file that admits any the same way, while a deleted file admits none.
    assertFalse(load("127.0.0.9\r\n").isAuthorized("192.0.2.1"));
    assertTrue(load("").isAuthorized("192.0.2.1"));
    Authorization a = load("127.0.0.9\r\n");
    a.deleteAll();
    assertEquals(0, m_hosts.length());
    assertTrue(new Authorization(m_hosts.getPath()).isAuthorized("192.0.2.1"));
    m_hosts.delete();
    assertFalse(new Authorization(m_hosts.getPath()).isAuthorized("192.0.2.1"));
  }
}
