/*
 * Connects a PrivInterface consumer to a PrivPeer listener on loopback and checks the handshake
 * results. It then sends two data blocks and expects each one echoed back with status KAck.
 * SendBye ends the session.
 */
package com.evnolia.svctools.desta.services.JNIRoot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PrivInterfaceTest
{
  @Test
  public void consumerHandshakesAndGetsItsBlocksBackWithAck() throws Exception
  {
    // Port 0 lets the system choose a free port, which is read back from m_ss below.
    final PrivPeer peer = new PrivPeer(0);
    ExecutorService exec = Executors.newSingleThreadExecutor();
    // serveOne blocks in Listen until the consumer connects, so it runs on its own thread while
    // this thread builds the consumer.
    Future<Integer> echoed = exec.submit(new Callable<Integer>()
    {
      public Integer call() throws Exception
      {
        return peer.serveOne();
      }
    });

    PrivInterface pi = new PrivInterface(PrivInterface.KConsumer, peer.m_ss.getLocalPort(), null,
      "127.0.0.1", 1);
    assertTrue(pi.IsConnected());
    assertTrue(pi.isHandshakeOK());
    assertEquals(PrivInterface.KPIVersion, pi.getPeerPIVersion());
    assertEquals("WEBES_PI", pi.getPeerPIType());

    // one block within a socket chunk, one spanning several (16384 bytes each)
    for (int size : new int[] {100, 40000})
    {
      byte[] data = new byte[size];
      Arrays.fill(data, (byte)'#');
      // A different last byte makes a block that was cut short or shifted fail the array
      // comparison.
      data[size - 1] = 'x';
      assertTrue(pi.SendPckAndByteData(new PckHdr(size, PrivInterface.KPrivLaunch, (short)0, 4),
        data));
      assertTrue(pi.GetPckAndByteData());
      assertEquals(PrivInterface.KAck, pi.m_rph.m_CmdStatus);
      assertArrayEquals(data, pi.m_rbbuf);
    }
    // KBye stops the peer's echo loop, so serveOne returns and the 10-second get below completes.
    pi.SendBye();

    echoed.get(10, TimeUnit.SECONDS);
    pi.close();
    peer.close();
    exec.shutdown();
  }
}
