package com.evnolia.ars.crs;

/**
 * Test launcher for SNMP traps: runs the service (CRSmain.main) and, once Detector.start has started the
 * native trap listener thread with SnmpIH subscribed, hands each trap given as an argument to
 * snmpJNI.receiveTrap as the native listener does. An argument is
 * "enterpriseOID,generic,specific,community,oid=value;oid=value...".
 */
public class TrapDriver
{
  public static void main(String[] args) throws Exception
  {
    new Thread(() -> CRSmain.main(new String[0])).start();
    while (Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("SNMPNativeThread")))
    {
      Thread.sleep(100);
    }
    for (String trap : args)
    {
      String[] f = trap.split(",", 5);
      snmpJNI.getInstance().receiveTrap("127.0.0.1", "trapagent", "127.0.0.1", f[3], f[0], Integer.parseInt(f[1]),
        Integer.parseInt(f[2]), 4711, f[4].split(";"));
    }
  }
}
