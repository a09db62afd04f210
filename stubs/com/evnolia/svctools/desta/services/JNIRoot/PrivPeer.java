// Stand-in for the PI peer that PrivInterface.main (the transfer test) talks to: a listener on
// 127.0.0.1 that echoes each data block back with status KAck, until the consumer says KBye.
// Run: java -cp <classes> com.evnolia.svctools.desta.services.JNIRoot.PrivPeer [port]
// (default port 9745); it serves one consumer after another until it is stopped.
package com.evnolia.svctools.desta.services.JNIRoot;

import java.net.InetAddress;
import java.net.ServerSocket;

public class PrivPeer extends PrivInterface
{
  /**
   * The listener role, bound to the loopback address only.
   */
  public PrivPeer(int port) throws java.io.IOException
  {
    m_port = port;
    m_interfaceType = KListener;
    m_ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    m_active = true;
  }

  /**
   * Accepts one consumer (with the PI handshake) and echoes its blocks until KBye or the
   * connection ends.
   *
   * @return the number of blocks echoed
   */
  public int serveOne() throws PrivException
  {
    PrivInterface source = Listen();
    int echoed = 0;
    try
    {
      while (source.GetPckAndByteData() && source.m_rph.m_Cmd != KBye)
      {
        byte[] data = (source.m_rph.m_ldataLen > 0) ? source.m_rbbuf : new byte[0];
        PckHdr ack = new PckHdr(data.length, source.m_rph.m_Cmd, KAck, 4);
        source.SendPckAndByteData(ack, data);
        echoed++;
      }
    }
    finally
    {
      source.close();
    }
    return echoed;
  }

  public static void main(String[] args)
  {
    int port = (args.length > 0) ? Integer.parseInt(args[0]) : KDefPort7920 + 1825;
    PrivPeer peer;
    try
    {
      peer = new PrivPeer(port);
    }
    catch (java.io.IOException e)
    {
      System.out.println("cannot listen on 127.0.0.1:" + port + ": " + e);
      return;
    }
    System.out.println("PI peer listening on 127.0.0.1:" + port);
    while (true)
    {
      try
      {
        System.out.println("echoed " + peer.serveOne() + " blocks");
      }
      catch (PrivException e)
      {
        System.out.println(e.toString());
      }
    }
  }
}
