package com.qualelio.services.protocol.snmp;

/**
 * The ASN.1 type given for a SET value cannot be encoded.
 */
public class SnmpUnsupportedTypeException extends Exception
{
  public SnmpUnsupportedTypeException(String message)
  {
    super(message);
  }
}
