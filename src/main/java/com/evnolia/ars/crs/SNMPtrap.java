package com.evnolia.ars.crs;

import com.evnolia.ars.logging.SystemLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Builds and sends SNMPv1 traps (the service traps), encoded with SNMPvarbind.
 */
public class SNMPtrap
{
  public static final int TRAP_PORT = 162;
  public static final byte TRAP_PDU = (byte) 0xA4;

  /**
   * The trap message: SEQUENCE { INTEGER 0 (version 1), OCTET STRING community, Trap-PDU {
   * enterprise OID, IpAddress agent, INTEGER generic, INTEGER specific, TimeTicks, SEQUENCE of
   * varbinds } }. Each varbind is "oid TYPE value" (value may be empty or hold spaces, "#." stands
   * for 1.3.6.1.4.1); the list ends at its end or at the first null. Synchronized: SNMPvarbind
   * encodes through static scratch buffers.
   */
  public static synchronized byte[] buildSNMPTrapMsg(String community, String enterpriseOID, String agentIP,
    String generic, String specific, String timeticks, String[] varbinds)
  {
    ByteArrayOutputStream list = new ByteArrayOutputStream();
    for (int i = 0; i < varbinds.length && varbinds[i] != null; i++)
    {
      String[] parts = varbinds[i].split(" ", 3);
      String value = parts.length > 2 ? parts[2] : "";
      list.writeBytes(SNMPvarbind.toBer(parts[0], SNMPvarbind.getType(parts[1]), value));
    }

    ByteArrayOutputStream pdu = new ByteArrayOutputStream();
    pdu.writeBytes(SNMPvarbind.OIDtoBer(enterpriseOID));
    pdu.writeBytes(SNMPvarbind.IPtoBer(agentIP));
    pdu.writeBytes(SNMPvarbind.INTtoBer(generic));
    pdu.writeBytes(SNMPvarbind.INTtoBer(specific));
    pdu.writeBytes(SNMPvarbind.UINTtoBer(timeticks, SNMPvarbind.TIMETICKS));
    pdu.writeBytes(tlv(SNMPvarbind.SEQUENCE, list.toByteArray()));

    ByteArrayOutputStream message = new ByteArrayOutputStream();
    message.writeBytes(SNMPvarbind.INTtoBer("0"));
    message.writeBytes(SNMPvarbind.STRINGtoBer(community));
    message.writeBytes(tlv(TRAP_PDU, pdu.toByteArray()));
    return tlv(SNMPvarbind.SEQUENCE, message.toByteArray());
  }

  /**
   * Sends the trap as one UDP datagram to host (a "host:port" entry names its port, else 162). A
   * null host (a duplicate entry of the host list) is skipped; a failure is logged, so the other
   * hosts of the caller's list are still served.
   */
  public static void sendSNMPTrap(String host, byte[] msg, String messageID)
  {
    if (host == null)
      return;
    String name = host;
    int port = TRAP_PORT;
    int colon = host.indexOf(':');
    if (colon > 0 && colon == host.lastIndexOf(':'))
    {
      name = host.substring(0, colon);
      port = Integer.parseInt(host.substring(colon + 1));
    }
    try
    {
      DatagramSocket socket = new DatagramSocket();
      try
      {
        socket.send(new DatagramPacket(msg, msg.length, InetAddress.getByName(name), port));
      }
      finally
      {
        socket.close();
      }
      SystemLog.info(messageID, "Service trap sent to " + name + ":" + port);
    }
    catch (IOException e)
    {
      SystemLog.error(messageID, "Service trap to " + host + " failed", e);
    }
  }

  private static byte[] tlv(byte type, byte[] content)
  {
    byte[] length = new byte[9];
    int lengthSize = SNMPvarbind.lengthToBytes(length, content.length);
    byte[] rval = new byte[1 + lengthSize + content.length];
    rval[0] = type;
    System.arraycopy(length, 0, rval, 1, lengthSize);
    System.arraycopy(content, 0, rval, 1 + lengthSize, content.length);
    return rval;
  }
}
