package com.qualelio.services.protocol.snmp;

/**
 * A received PDU or trap does not follow the expected ASN.1/BER encoding.
 */
public class Asn1Exception extends Exception
{
  public Asn1Exception(String message)
  {
    super(message);
  }
}
