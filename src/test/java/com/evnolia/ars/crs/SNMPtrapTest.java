package com.evnolia.ars.crs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;

/**
 * The SNMPv1 trap SNMPtrap builds, decoded field by field, and its delivery over loopback UDP.
 */
public class SNMPtrapTest
{
  private static final String LONG = new String(new char[300]).replace('\0', 'x');

  private static byte[] build()
  {
    return SNMPtrap.buildSNMPTrapMsg("public", "1.3.6.1.4.1.232.164", "127.0.0.1", "6", "164003", "1700000000",
      new String[] { "1.3.6.1.2.1.1.5.0 STRING my host", "#.232.164.2.2.0 INTEGER 3", "#.232.164.2.13.0 STRING " + LONG,
        "#.232.164.2.11.0 OID #.232.11003", null, "1.3.6.1.2.1.1.5.0 STRING after the end" });
  }

  /** Minimal BER reader: tag, length (short or long form), content. */
  static class Ber
  {
    byte[] b;
    int pos;

    Ber(byte[] b)
    {
      this.b = b;
    }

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
      return new BigInteger(next(tag)).longValue();
    }
  }

  @Test
  public void trapHeaderAndVarbinds()
  {
    byte[] msg = build();
    Ber outer = new Ber(msg);
    Ber message = new Ber(outer.next(0x30));
    assertEquals(msg.length, outer.pos);

    assertEquals(0, message.integer(0x02));
    assertEquals("public", new String(message.next(0x04)));
    Ber pdu = new Ber(message.next(0xA4));
    assertArrayEquals(new byte[] { 0x2b, 6, 1, 4, 1, (byte) 0x81, 0x68, (byte) 0x81, 0x24 }, pdu.next(0x06));
    assertArrayEquals(new byte[] { 127, 0, 0, 1 }, pdu.next(0x40));
    assertEquals(6, pdu.integer(0x02));
    assertEquals(164003, pdu.integer(0x02));
    assertEquals(1700000000L, pdu.integer(0x43));

    byte[] list = pdu.next(0x30);
    assertEquals(pdu.b.length, pdu.pos);
    Ber varbinds = new Ber(list);
    Ber first = new Ber(varbinds.next(0x30));
    first.next(0x06);
    assertEquals("my host", new String(first.next(0x04)));
    Ber second = new Ber(varbinds.next(0x30));
    second.next(0x06);
    assertEquals(3, second.integer(0x02));
    Ber third = new Ber(varbinds.next(0x30));
    third.next(0x06);
    assertEquals(LONG, new String(third.next(0x04)));
    Ber fourth = new Ber(varbinds.next(0x30));
    fourth.next(0x06);
    assertArrayEquals(new byte[] { 0x2b, 6, 1, 4, 1, (byte) 0x81, 0x68, (byte) 0xd5, 0x7b }, fourth.next(0x06));
    assertEquals("the list ends at the first null", list.length, varbinds.pos);
  }

  @Test
  public void trapReachesALoopbackReceiver() throws Exception
  {
    DatagramSocket receiver = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
    try
    {
      receiver.setSoTimeout(5000);
      byte[] msg = build();
      SNMPtrap.sendSNMPTrap(null, msg, "id_1");
      SNMPtrap.sendSNMPTrap("127.0.0.1:" + receiver.getLocalPort(), msg, "id_1");
      DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
      receiver.receive(p);
      assertArrayEquals(msg, Arrays.copyOf(p.getData(), p.getLength()));
    }
    finally
    {
      receiver.close();
    }
  }
}
