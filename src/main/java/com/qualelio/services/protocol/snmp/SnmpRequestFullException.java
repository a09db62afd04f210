package com.qualelio.services.protocol.snmp;

/**
 * The invoice or its encoded PDU has no room for another variable (25 OIDs or 484 bytes).
 */
public class SnmpRequestFullException extends Exception
{
  public SnmpRequestFullException()
  {
    super("SNMP request full");
  }
}
