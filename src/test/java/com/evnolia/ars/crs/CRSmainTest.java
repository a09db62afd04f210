/*
 * Runs the service as a separate process through ServiceRun and drives it from outside. It uses
 * the control page's stop and restart buttons, a raw SHUTDOWN request and ServiceManager's restart
 * and stop commands, and checks each through the exit code and the log. tearDown kills the
 * process, so a failed test leaves none running.
 */
package com.evnolia.ars.crs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The service starts, serves, stops and restarts, by its pages and by ServiceManager. */
public class CRSmainTest
{
  private ServiceRun m_run;

  @After
  public void tearDown()
  {
    if (m_run != null)
    {
      m_run.kill();
    }
  }

  @Test
  public void startServesAndStopButtonEndsTheProcess() throws Exception
  {
    m_run = new ServiceRun().start();
    assertTrue(m_run.log().contains("CRSM 8.3.7 is starting"));
    assertTrue(m_run.get("/").startsWith("200 "));
    assertTrue(m_run.get("/user/control").contains("CONTROL_BUTTON"));
    m_run.get("/user/control?CONTROL_BUTTON=STOP_BUTTON");
    assertEquals(0, m_run.waitFor(60000));
    assertTrue(m_run.log().contains("Leaving main of CRSM"));
  }

  @Test
  public void restartButtonRunsASecondPassAndAShutdownRequestEndsIt() throws Exception
  {
    m_run = new ServiceRun().start();
    m_run.get("/user/control?CONTROL_BUTTON=RESTART_BUTTON");
    assertTrue(m_run.waitForLog("Restarting CRSM", 60000));
    assertTrue(m_run.waitForLog("Service started in mode", 60000));
    assertTrue(m_run.get("/").startsWith("200 "));
    // SHUTDOWN is not a standard HTTP method, so it is written on a raw socket; the read blocks
    // until the service answers or closes the connection.
    try (java.net.Socket s = new java.net.Socket("127.0.0.1", m_run.m_port))
    {
      s.getOutputStream().write("SHUTDOWN / HTTP/1.0\r\n\r\n".getBytes());
      s.getInputStream().read();
    }
    assertEquals(0, m_run.waitFor(60000));
  }

  @Test
  public void aStopWhileTheRestartHoldsTheServerEndsAtOnce() throws Exception
  {
    m_run = new ServiceRun().start();
    m_run.get("/user/control?CONTROL_BUTTON=RESTART_BUTTON");
    // The stop is sent right after the restart, while it is still under way. The 8000 ms bound
    // shows that the stop does not wait for the restart to finish.
    long start = System.currentTimeMillis();
    m_run.get("/user/control?CONTROL_BUTTON=STOP_BUTTON");
    assertEquals(0, m_run.waitFor(60000));
    assertTrue(System.currentTimeMillis() - start < 8000);
  }

  @Test
  public void serviceManagerRestartsAndStopsTheService() throws Exception
  {
    m_run = new ServiceRun().start();
    assertEquals(0, m_run.launch("com.evnolia.ars.crs.ServiceManager", "restart").waitFor());
    assertTrue(m_run.waitForLog("Restarting CRSM", 60000));
    assertTrue(m_run.get("/").startsWith("200 "));
    assertEquals(0, m_run.launch("com.evnolia.ars.crs.ServiceManager", "stop").waitFor());
    assertEquals(0, m_run.waitFor(60000));
    assertTrue(m_run.log().contains("Leaving main of CRSM"));
  }
}
