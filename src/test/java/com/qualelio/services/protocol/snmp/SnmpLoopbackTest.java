/*
 * Runs SNMP inspection and modification clerks through one shared SnmpShipper over UDP. The agent
 * is a thread in the test that answers from a TreeMap of OIDs; a further test decodes a hand-built
 * v1 trap and matches it against trap profiles. Every delivery to m_customer, success or failure,
 * stores a result under its index and releases one permit, and the tests wait for the expected
 * number of permits before checking results. The agent counts each datagram it receives, which
 * lets the tests check request packing and retries.
 */
package com.qualelio.services.protocol.snmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The service entry (SnmpServiceLocalImpl) ends the JVM on the expired licence, so these tests
 * drive the loading dock, shipper and clerks behind it against a v1 agent on 127.0.0.1.
 */
public class SnmpLoopbackTest
{
  /**
   * These are string keys in m_mib, so GETNEXT order is string order: DESCR (…1.0) < CONTACT
   * (…4.0) < NAME (…5.0) < LOCATION (…6.0). This matches SNMP order only while the arcs being
   * compared have equal digit counts.
   */
  private static final String SYS_DESCR = "1.3.6.1.2.1.1.1.0";
  private static final String SYS_CONTACT = "1.3.6.1.2.1.1.4.0";
  private static final String SYS_NAME = "1.3.6.1.2.1.1.5.0";
  private static final String SYS_LOCATION = "1.3.6.1.2.1.1.6.0";

  private static InetAddress s_local;
  /**
   * One shipper serves the whole class; each test starts its own agent on a new port.
   */
  private static SnmpShipper s_shipper;

  /**
   * Assigned by startAgent or by the trap test; stopAgent closes it after every test, which also
   * ends the agent thread's receive loop.
   */
  private DatagramSocket m_agent;
  private TreeMap<String, SnmpVarBind> m_mib = new TreeMap<String, SnmpVarBind>();
  /**
   * Incremented for every datagram received, whether or not the agent answers.
   */
  private AtomicInteger m_requests = new AtomicInteger();
  /**
   * Maps an index to the delivered SnmpVarBind, or to the Integer status of a failed order. It is
   * a concurrent map because deliveries may come from a thread other than the test's.
   */
  private Map<Integer, Object> m_results = new ConcurrentHashMap<Integer, Object>();
  /**
   * One permit per delivery; tryAcquire(n, timeout) waits until n deliveries have arrived.
   */
  private Semaphore m_delivered = new Semaphore(0);

  private SnmpCustomer m_customer = new SnmpCustomer()
  {
    public void deliverSuccessfulOrder(int index, SnmpVarBind varBind)
    {
      m_results.put(index, varBind);
      m_delivered.release();
    }

    public void deliverFailedOrder(int index, int status)
    {
      m_results.put(index, status);
      m_delivered.release();
    }
  };

  @BeforeClass
  public static void startDock() throws Exception
  {
    s_local = InetAddress.getByName("127.0.0.1");
    s_shipper = new SnmpShipper(new SnmpLoadingDock());
  }

  @After
  public void stopAgent()
  {
    m_agent.close();
  }

  /**
   * Agent answering GET, GETNEXT and SET from m_mib, or (answer false) a port that never answers.
   */
  private int startAgent(final boolean answer) throws Exception
  {
    // The MIB belongs to the test instance, so each agent starts from these three values;
    // SYS_LOCATION is absent until a SET adds it.
    put(SYS_DESCR, "Linux");
    put(SYS_CONTACT, "nobody");
    put(SYS_NAME, "agent");
    // Port 0 gives a free port on the loopback address, which is returned to the caller.
    m_agent = new DatagramSocket(0, s_local);
    Thread thread = new Thread()
    {
      public void run()
      {
        // The buffer is reused, and each datagram is fully decoded before the next receive
        // overwrites it.
        byte[] buffer = new byte[1500];
        try
        {
          while (true)
          {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            m_agent.receive(packet);
            // Counted before the answer check, so the silent agent still counts each retry.
            m_requests.incrementAndGet();
            if (answer)
            {
              SnmpRequestResponsePdu request = new SnmpRequestResponsePdu(packet);
              SnmpEncoder response = new SnmpEncoder("public", SnmpConstants.SNMP_GET_RESP);
              for (int i = 0; i < request.getNumberOfVarBinds(); i++)
              {
                SnmpVarBind vb = request.getVarBind(i);
                if (request.getType() == SnmpConstants.SNMP_SET)
                {
                  // A SET stores the varbind exactly as sent and echoes it back unchanged.
                  m_mib.put(vb.getName(), vb);
                }
                else
                {
                  // GETNEXT answers the first OID after the requested one; higherEntry has nothing
                  // past the last OID, so requests must name an OID that has a successor.
                  vb = (request.getType() == SnmpConstants.SNMP_GET_NEXT) ?
                    m_mib.higherEntry(vb.getName()).getValue() : m_mib.get(vb.getName());
                }
                response.encodeOIDWithValue(vb.getName(), vb.getType(), vb.getValue());
              }
              // The request id is copied so the shipper can match the answer to its request.
              response.encodeRequestID(request.getRequestID());
              response.prepareForNetwork();
              m_agent.send(new DatagramPacket(response.getBytes(), response.getLength(),
                packet.getSocketAddress()));
            }
          }
        }
        catch (Exception e)
        {
          // socket closed at the end of the test
        }
      }
    };
    // Daemon, so a thread still blocked in receive cannot keep the JVM alive.
    thread.setDaemon(true);
    thread.start();
    return m_agent.getLocalPort();
  }

  private void put(String oid, String value)
  {
    // Values are OCTET STRINGs encoded with the platform's default charset.
    m_mib.put(oid, new SnmpVarBind(oid, SnmpConstants.ASN_OCTSTR, value.getBytes()));
  }

  /**
   * One-second timeout; retries and timeout passed in the order SnmpServiceLocalImpl uses.
   */
  private void inspect(int port, int retries, byte pduType, String oid, int index)
  {
    // Retries come before the timeout of 1; the index passed to addCustomer is the key the result
    // is stored under.
    new SnmpInspectionClerk(s_shipper, s_local, port, retries, 1, pduType, "public", oid)
      .addCustomer(m_customer, index, 0);
  }

  private Object value(int index)
  {
    // Only for successful orders: a failed index holds an Integer, and the cast would throw.
    return ((SnmpVarBind)m_results.get(index)).getValue();
  }

  @Test
  public void getsArePackedAndGetNextAnswersTheFollowingOid() throws Exception
  {
    int port = startAgent(true);
    // Three orders go to one agent, two GETs and a GETNEXT, and all three deliveries must arrive
    // within 5 seconds.
    inspect(port, 0, SnmpConstants.SNMP_GET, SYS_NAME, 0);
    inspect(port, 0, SnmpConstants.SNMP_GET, SYS_DESCR, 1);
    inspect(port, 0, SnmpConstants.SNMP_GET_NEXT, SYS_CONTACT, 2);
    assertTrue(m_delivered.tryAcquire(3, 5, TimeUnit.SECONDS));

    assertArrayEquals("agent".getBytes(), (byte[])value(0));
    assertArrayEquals("Linux".getBytes(), (byte[])value(1));
    // GETNEXT on sysContact answers sysName, the next key in m_mib.
    assertEquals(SYS_NAME, ((SnmpVarBind)m_results.get(2)).getName());
    // the two GETs for the same agent went in one PDU
    assertEquals(2, m_requests.get());
  }

  @Test
  public void setStoresValuesAndFailsOnlyTheUnsupportedType() throws Exception
  {
    int port = startAgent(true);
    SnmpClerk[] clerks = {new SnmpModificationClerk(m_customer, 4),
      new SnmpModificationClerk(m_customer, 5), new SnmpModificationClerk(m_customer, 6)};
    // Zero retries, a 1-second timeout and community "private"; each OID is paired by position
    // with a type byte and a value.
    s_shipper.shipModifiers(clerks, s_local, port, 0, 1, "private", false,
      new String[] {SYS_CONTACT, SYS_NAME, SYS_LOCATION},
      new byte[] {SnmpConstants.ASN_OCTSTR, (byte)0x30, SnmpConstants.ASN_INTEGER},
      new Object[] {"ops".getBytes(), "x", BigInteger.valueOf(7)}, 0);
    assertTrue(m_delivered.tryAcquire(3, 5, TimeUnit.SECONDS));

    assertArrayEquals("ops".getBytes(), (byte[])value(4));
    // Only the varbind with type byte 0x30 fails; the other two are still set and delivered, the
    // INTEGER coming back as the BigInteger 7 it was sent as.
    assertEquals(SnmpConstants.SNMP_ERR_UNSUPPORTED_TYPE, m_results.get(5));
    assertEquals(BigInteger.valueOf(7), value(6));
    // The contact changed and the name kept "agent", so the rejected varbind never reached the
    // agent.
    assertArrayEquals("ops".getBytes(), (byte[])m_mib.get(SYS_CONTACT).getValue());
    assertArrayEquals("agent".getBytes(), (byte[])m_mib.get(SYS_NAME).getValue());
  }

  @Test
  public void silentAgentIsRetriedThenTimesOut() throws Exception
  {
    int port = startAgent(false);
    // With one retry the request is sent twice, waiting 1 second each time, so nothing is
    // delivered by 1.5 s and SNMP_ERR_TIMEOUT arrives within the next 3 s.
    inspect(port, 1, SnmpConstants.SNMP_GET, SYS_NAME, 0);
    assertFalse(m_delivered.tryAcquire(1, 1500, TimeUnit.MILLISECONDS));
    assertTrue(m_delivered.tryAcquire(1, 3, TimeUnit.SECONDS));

    assertEquals(SnmpConstants.SNMP_ERR_TIMEOUT, m_results.get(0));
    // Two datagrams: the first try plus one retry.
    assertEquals(2, m_requests.get());
  }

  /**
   * Builds one BER TLV from a tag byte, a single length byte and the parts. One length byte is BER
   * short form, so each body must stay under 128 bytes; the whole trap below is about 58.
   */
  private static byte[] tlv(int tag, byte[]... parts)
  {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    for (byte[] part : parts)
    {
      body.write(part, 0, part.length);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(tag);
    out.write(body.size());
    out.write(body.toByteArray(), 0, body.size());
    return out.toByteArray();
  }

  private static byte[] bytes(int... values)
  {
    // Each int keeps only its low 8 bits, so values 0 to 255 are written as given.
    byte[] b = new byte[values.length];
    for (int i = 0; i < values.length; i++)
    {
      b[i] = (byte)values[i];
    }
    return b;
  }

  @Test
  public void v1TrapReachesTheListenerWhoseProfileFits() throws Exception
  {
    // The trap port is held in m_agent so that stopAgent closes it.
    m_agent = new DatagramSocket(0, s_local);
    int port = m_agent.getLocalPort();
    // v1 trap from enterprise 1.3.6.1.4.1.99, agent 127.0.0.1, specific 7, uptime 100, sysName
    byte[] trap = tlv(0x30, tlv(0x02, bytes(0)), tlv(0x04, "public".getBytes()),
      tlv(0xA4, tlv(0x06, bytes(0x2B, 6, 1, 4, 1, 99)), tlv(0x40, bytes(127, 0, 0, 1)),
        tlv(0x02, bytes(6)), tlv(0x02, bytes(7)), tlv(0x43, bytes(100)),
        tlv(0x30, tlv(0x30, tlv(0x06, bytes(0x2B, 6, 1, 2, 1, 1, 5, 0)),
          tlv(0x04, "host".getBytes())))));
    // In BER, 0x2B is 43 = 40 × 1 + 3, the first two arcs "1.3" packed into one byte. Version 0 is
    // SNMPv1, and generic trap type 6 is enterpriseSpecific.
    DatagramSocket sender = new DatagramSocket(0, s_local);
    sender.send(new DatagramPacket(trap, trap.length, s_local, port));
    sender.close();
    // The datagram waits in the receiving socket's buffer, so sending before receive is called
    // still delivers it.
    DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
    m_agent.receive(packet);
    // The event is built from the raw datagram and the port it came in on.
    SnmpTrapEvent event = new SnmpTrapEvent(packet, port);

    SnmpTrapProfileFactory factory = new SnmpTrapProfileFactoryLocalImpl();
    // Both profiles are for the same port. fits asks for enterprise …99 and specific type 7, while
    // other asks only for specific type 8, so only fits should match.
    SnmpTrapProfileLocalImpl fits = (SnmpTrapProfileLocalImpl)factory.createSnmpTrapProfile(port);
    fits.addEnterpriseOID("1.3.6.1.4.1.99");
    fits.addSpecificTrapType(7);
    SnmpTrapProfileLocalImpl other = (SnmpTrapProfileLocalImpl)factory.createSnmpTrapProfile(port);
    other.addSpecificTrapType(8);
    final Vector<SnmpTrapEvent> received = new Vector<SnmpTrapEvent>();
    SnmpTrapListener listener = new SnmpTrapListener()
    {
      public void trapReceived(SnmpTrapEvent e)
      {
        received.add(e);
      }
    };
    // what SnmpServiceLocalImpl.incomingTrap does for each registered profile
    for (SnmpTrapProfileLocalImpl profile : new SnmpTrapProfileLocalImpl[] {other, fits})
    {
      // other is tried first and must not match; a single delivery shows that only fits matched.
      if (profile.doesTrapFitProfile(event))
      {
        listener.trapReceived(event);
      }
    }

    assertEquals(1, received.size());
    SnmpTrapEvent got = received.get(0);
    assertEquals(s_local, got.getAgentAddress());
    assertEquals("1.3.6.1.4.1.99", got.getEnterpriseOID());
    assertEquals(Integer.valueOf(6), got.getGenericTrapType());
    assertEquals(Integer.valueOf(7), got.getSpecificTrapType());
    assertEquals(Integer.valueOf(100), got.getTimeStamp());
    assertEquals(SYS_NAME, got.getVarBind(0).getName());
    assertArrayEquals("host".getBytes(), (byte[])got.getVarBind(0).getValue());
  }
}
